package berserker.android.apps.sshdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric as a user would: Wi-Fi at 127.0.0.1, MainActivity from the
 * launcher intent, which binds SSHService and starts the server. It prints the status page once
 * the server runs, then stops the server. It asserts nothing; run it with
 * mvn -o test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SSHServiceTest.setWifi(true);

		// Binding SSHService hands the activity the service's own binder.
		ServiceController<SSHService> service = Robolectric.buildService(SSHService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSHService.class),
				service.get().onBind(null));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity activity = controller.get();

		print(activity, waitFor(activity, app.getString(R.string.main_status_running)));
		activity.findViewById(R.id.service_toggle).performClick();
		print(activity, waitFor(activity, app.getString(R.string.main_status_stopped)));

		controller.pause().stop().destroy();
		service.destroy();
	}

	/** Runs the main looper until the status page shows the state, at most 60 s. */
	private static boolean waitFor(MainActivity activity, String state) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (state.equals(text(activity, R.id.service_status_label))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static void print(MainActivity activity, boolean reached) {
		System.out.println("Status:  " + text(activity, R.id.service_status_label) + (reached ? "" : " (timed out)"));
		System.out.println("Wi-Fi:   " + text(activity, R.id.wifi_connection_value));
		System.out.println("Address: " + text(activity, R.id.address_value));
		System.out.println("Hint:    " + text(activity, R.id.service_status_hint));
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
