/*
 * Builds the widget's single view from the server status read from ServiceStatus and pushes it to
 * every widget id at once. The system calls onUpdate, which goes through the same static method,
 * so all widgets are drawn the same way.
 */
package berserker.android.apps.sshdroid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget: shows the server's state and opens the main screen when touched.
 */
public class Widget extends AppWidgetProvider {

	/**
	 * State 0 is starting, 1 running and 2 stopped, as in SSHService.
	 */
	public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Read once, so the text and the colour below agree even if the status changes meanwhile;
		// for example 0 gives the starting text in the normal colour.
		int status = ServiceStatus.getStatus();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.widget_state, context.getString((status == 1) ? R.string.main_status_running
				: (status == 0) ? R.string.main_status_starting : R.string.main_status_stopped));
		// Only the running state uses the ok colour; starting and stopped share the normal one.
		views.setTextColor(R.id.widget_state, context.getResources().getColor((status == 1) ? R.color.ok : R.color.normal));
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed because a widget starts the activity from outside any activity;
		// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		views.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(context, 0, intent, 0));
		// One RemoteViews is applied to all the ids, so every widget shows the same state.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}
}
