package berserker.android.apps.sshdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import berserker.android.corelib.AppLog;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<SSHService> service;
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
	}

	/** Opens the app from the launcher intent, binding it to a real SSHService. */
	private MainActivity launch() {
		service = Robolectric.buildService(SSHService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSHService.class),
				service.get().onBind(null));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String status(MainActivity activity) {
		return text(activity.getWindow().getDecorView(), R.id.service_status_label);
	}

	/** Runs the main looper until the status page shows the state, at most 60 s. */
	private boolean waitFor(MainActivity activity, int state) throws InterruptedException {
		for (int i = 0; i < 600 && !app.getString(state).equals(status(activity)); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return app.getString(state).equals(status(activity));
	}

	/** With auto start off the app opens stopped; the button starts and stops the server. */
	@Test
	public void startStop() throws Exception {
		SSHServiceTest.setWifi(true);
		new Preferences(app).getAutoStartService().setValue(Boolean.FALSE);
		MainActivity activity = launch();
		View page = activity.getWindow().getDecorView();
		assertEquals(app.getString(R.string.main_status_stopped), status(activity));
		assertEquals("-", text(page, R.id.address_value));
		assertEquals("\"test\"", text(page, R.id.wifi_connection_value));

		page.findViewById(R.id.service_toggle).performClick();
		assertTrue(waitFor(activity, R.string.main_status_running));
		assertEquals("sftp://root@127.0.0.1:2222", text(page, R.id.address_value));
		assertEquals(app.getString(R.string.main_hint_running), text(page, R.id.service_status_hint));
		assertEquals(app.getString(R.string.main_stop), text(page, R.id.service_toggle));
		// "keep the device awake" (on by default) holds a wake lock while running, none once off
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		new Preferences(app).getWakeLock().setValue(Boolean.FALSE);
		assertFalse(lock.isHeld());
		new Preferences(app).getWakeLock().setValue(Boolean.TRUE);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		page.findViewById(R.id.service_toggle).performClick();
		assertTrue(waitFor(activity, R.string.main_status_stopped));
		assertEquals("-", text(page, R.id.address_value));
		assertEquals(app.getString(R.string.main_start), text(page, R.id.service_toggle));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * A free copy without Wi-Fi: the licence check refuses (its message, still free) and the
	 * automatic start is refused with the service's message.
	 */
	@Test
	public void refusedStartAndLicenceMessages() throws Exception {
		MainActivity activity = launch();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.pro_version_license_check_error)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.errors_no_wifi_connection)));
		assertTrue(ProVersionHelper.isFree(app));
		assertEquals(app.getString(R.string.main_status_stopped), status(activity));
		assertEquals("-", text(activity.getWindow().getDecorView(), R.id.wifi_connection_value));
	}

	/** Server lines reach the log page, split by logPattern; the tab marks them until seen. */
	@Test
	public void logPage() throws Exception {
		new Preferences(app).getAutoStartService().setValue(Boolean.FALSE);
		MainActivity activity = launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.main_pager);
		assertEquals(app.getString(R.string.main_log), pager.getAdapter().getPageTitle(1));

		service.get().postMessage(4, "[4242] Jan 02 10:11:12 Not backgrounding");
		service.get().postMessage(4, "plain line");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.main_log_dirty), pager.getAdapter().getPageTitle(1));

		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.main_log), pager.getAdapter().getPageTitle(1));

		ListView list = (ListView) activity.findViewById(R.id.main_log_list);
		int last = AppLog.getInstance().getCount() - 1;
		assertEquals(last + 1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(last - 1, null, list);
		assertEquals("[4242] Jan 02 10:11:12", text(row, R.id.log_list_item_title));
		assertEquals("Not backgrounding", text(row, R.id.log_list_item_description));
		assertEquals("[4242] Jan 02 10:11:12 Not backgrounding", text(row, R.id.log_list_item_content));
		row = list.getAdapter().getView(last, null, list);
		assertEquals("?", text(row, R.id.log_list_item_title));
		assertEquals("plain line", text(row, R.id.log_list_item_description));

		// A row expands to the whole line and collapses again.
		View content = row.findViewById(R.id.log_list_item_content);
		assertEquals(View.GONE, content.getVisibility());
		row.findViewById(R.id.log_list_item_toggle_icon).performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		row.findViewById(R.id.log_list_item_toggle_icon).performClick();
		assertEquals(View.GONE, content.getVisibility());
		// an expanded row, reused for another line, shows collapsed
		row.findViewById(R.id.log_list_item_toggle_icon).performClick();
		assertEquals(View.GONE, list.getAdapter().getView(last - 1, row, list).findViewById(R.id.log_list_item_content).getVisibility());
	}

	/** The drawer lists keys, options and help (icon, title) and opens the screen picked. */
	@Test
	public void drawer() throws Exception {
		new Preferences(app).getAutoStartService().setValue(Boolean.FALSE);
		MainActivity activity = launch();
		ListView drawer = (ListView) activity.findViewById(R.id.main_drawer);
		assertEquals(3, drawer.getAdapter().getCount());
		View row = drawer.getAdapter().getView(1, null, drawer);
		assertEquals(app.getString(R.string.main_drawer_options), text(row, R.id.main_list_item_name));
		drawer.performItemClick(row, 1, 1);
		assertEquals(OptionsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
