package berserker.android.apps.sshdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import berserker.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class EventsReceiverTest {
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<SSHService> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		ProVersionHelper.storeProFlag(app, false);
	}

	/** Sends the broadcast to the receivers the manifest declares; returns the service intent they sent, if any. */
	private Intent broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void startAndStopBroadcastsRunAndEndTheServer() throws Exception {
		SSHServiceTest.setWifi(true);
		ProVersionHelper.storeProFlag(app, true);
		Intent start = broadcast(EventsReceiver.getStartAction());
		assertEquals(SSHService.class.getName(), start.getComponent().getClassName());
		controller = Robolectric.buildService(SSHService.class, start).create().startCommand(0, 1);
		final SSHService service = controller.get();
		SSHServiceTest.await(() -> service.getState() == 1 && new File(service.getServer().getPidFile()).exists());
		String pid = FileUtils.readFile(service.getServer().getPidFile()).trim();

		Intent stop = broadcast(EventsReceiver.getStopAction());
		assertTrue(stop.getBooleanExtra("STOP", false));
		controller.withIntent(stop).startCommand(0, 2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, service.getState());
		assertFalse(new File("/proc/" + pid).exists());
	}

	@Test
	public void receiverRules() throws Exception {
		// free: commands only show the pro warning
		assertNull(broadcast(EventsReceiver.getStartAction()));
		assertEquals(app.getString(R.string.warning_pro_version_required), ShadowToast.getTextOfLatestToast());
		assertNull(broadcast(EventsReceiver.getStopAction()));
		// boot starts only with auto_start_boot
		assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
		Preferences prefs = new Preferences(app);
		prefs.getAutoStartBoot().setValue(true);
		assertTrue(broadcast(Intent.ACTION_BOOT_COMPLETED).getBooleanExtra("START", false));
		// Wi-Fi changes start by SSHService.canStart, and tell the service the connection changed
		prefs.getAutoStartWifi().setValue(true);
		assertNull(broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		SSHServiceTest.setWifi(true);
		Intent intent = broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
		assertTrue(intent.getBooleanExtra("START", false) && intent.getBooleanExtra("CONNECTION_CHANGED", false));
	}
}
