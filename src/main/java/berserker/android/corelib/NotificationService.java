/*
 * Base for services that post notifications: subclasses show or remove one by its numeric id
 * through the system notification manager, fetched again on each call.
 */
package berserker.android.corelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

/**
 * A service that shows and cancels its own notifications by id.
 */
public abstract class NotificationService extends Service{

	protected void showNotification(final int id, final Notification notification){
		
		// Showing again with the same id replaces the notification already shown.
		getNotificationManager().notify(id, notification);
	}
	
	protected void cancelNotification(final int id){
		
		getNotificationManager().cancel(id);
	}
	
	private NotificationManager getNotificationManager(){
		
		return (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
