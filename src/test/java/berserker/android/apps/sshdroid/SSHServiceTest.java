/*
 * Exercises SSHService and DropbearManager under Robolectric with a real server process on the
 * host. Tests bind through the binder that onBind returns, record the states and messages the
 * service reports, and wait on log entries, pid files and /proc entries, so they assume a Linux
 * host. setWifi fakes the network through Robolectric shadows, and await drives the main looper
 * while server threads run. tearDown destroys the service that bind built and clears the pro flag.
 */
package berserker.android.apps.sshdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import berserker.android.corelib.AppLog;
import berserker.android.corelib.PreferenceItem;
import berserker.android.corelib.WifiSettings;
import berserker.android.corelib.WifiWhitelist;
import berserker.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class SSHServiceTest {
	/**
	 * BSSID of the fake connection; the whitelist test adds it to allow the current network.
	 */
	static final String BSSID = "00:11:22:33:44:55";
	final Context ctx = RuntimeEnvironment.getApplication();
	ServiceController<SSHService> controller;
	/**
	 * Synchronized, since the callback can add entries while await polls from the test thread.
	 */
	final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/** The shadow Wi-Fi at 127.0.0.1, connected or not. */
	static void setWifi(boolean connected) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Loopback address, which the notification URL and the mDNS client both rely on.
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setBSSID(BSSID);
		shadowOf(info).setSSID("test");
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Only the connection state switches; the address, BSSID and SSID stay the same either
		// way.
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	/** Runs the main looper until the condition holds; fails after 60 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		// Deadline is 60 s from the call; each round idles the main looper so posted service work
		// runs, then sleeps 50 ms so server threads can progress.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	static boolean logged(String text) {
		// Scans from the newest entry to the oldest, so any earlier entry also counts, not only
		// ones logged after the call.
		for (int i = AppLog.getInstance().getCount() - 1; i >= 0; i--) {
			if (AppLog.getInstance().getEntry(i).getMessage().contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Creates the service as Android does and binds a client that records states and messages. */
	IRemoteService bind() throws Exception {
		// create() runs onCreate only; onBind is then called by hand and its binder wrapped, as a
		// bound client would receive it.
		controller = Robolectric.buildService(SSHService.class).create();
		IRemoteService remote = RemoteServiceStub.asInterface(controller.get().onBind(new Intent(ctx, SSHService.class)));
		// States are recorded as integers and messages as "msgId:arguments" strings, the forms the
		// tests compare against.
		remote.registerCallback(new RemoteCallbackStub() {
			public void notifyStarted() {}
			public void notifyStatus(int status) { states.add(status); }
			public void notifyMessage(int msgId, String arguments) { messages.add(msgId + ":" + arguments); }
		});
		return remote;
	}

	@After
	public void tearDown() {
		// Null when the test never called bind, as in the command-line and Wi-Fi rule tests.
		if (controller != null) {
			controller.destroy();
		}
		ProVersionHelper.storeProFlag(ctx, false);
	}

	@Test
	public void startRunsServerLogsOutputRestartsOnChangeAndStops() throws Exception {
		setWifi(true);
		Preferences prefs = new Preferences(ctx);
		prefs.getPort().setValue("2345");
		AppWidgetManager widgets = AppWidgetManager.getInstance(ctx);
		int widget = shadowOf(widgets).createWidget(Widget.class, R.layout.widget);
		IRemoteService remote = bind();
		final SSHService service = controller.get();
		remote.start();
		await(() -> logged("listening on port 2345"));
		// The client sees exactly 0 then 1, getState matches the last one, and the widget shows
		// the running text.
		assertEquals(Arrays.asList(0, 1), states);
		assertEquals(1, remote.getState());
		assertEquals(ctx.getString(R.string.main_status_running),
				((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_state)).getText().toString());
		assertTrue(new File(service.getServer().getVersionFile()).exists());
		assertTrue(new File(DropbearManager.getBinDir(ServiceStatus.getPackage()), "ls").exists());
		// the login banner is unpacked with the package and handed to the server
		assertTrue(logged("-b " + service.getServer().getBannerFile()) && new File(service.getServer().getBannerFile()).exists());
		// Message 4 carries a bracketed argument list that includes the port.
		assertTrue(messages.toString().contains("4:[") && messages.toString().contains("port 2345"));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 0 shows an sftp URL built from the Wi-Fi address and the configured port.
		assertEquals("sftp://root@127.0.0.1:2345",
				String.valueOf(shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The pid file names a live process, checked through /proc.
		final String pid = FileUtils.readFile(service.getServer().getPidFile()).trim();
		assertTrue(new File("/proc/" + pid).exists());

		// a changed port restarts the running server on the new port
		prefs.getPort().setValue("2346");
		// The old process is gone as soon as setValue returns, so the change stops the server
		// synchronously; the new start needs the looper.
		assertFalse(new File("/proc/" + pid).exists());
		// Advances the looper clock by a second so work posted with a delay up to that long runs.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		await(() -> logged("listening on port 2346"));
		final String pid2 = FileUtils.readFile(service.getServer().getPidFile()).trim();
		// mDNS announces the new port only
		JmDNS client = JmDNS.create(InetAddress.getByName("127.0.0.1"), "client");
		try {
			await(() -> mdnsPorts(client, "_ssh._tcp.local.").equals(Arrays.asList(2346))
					&& mdnsPorts(client, "_sftp-ssh._tcp.local.").equals(Arrays.asList(2346)));
		} finally {
			// Closed in finally so its threads and sockets do not outlive a timed-out await.
			client.close();
		}

		remote.stop();
		// Stop is synchronous: state 2, the second process gone and the notification removed right
		// after it returns.
		assertEquals(2, remote.getState());
		assertFalse(new File("/proc/" + pid2).exists());
		assertEquals(0, shadowOf(nm).size());
	}

	private static List<Integer> mdnsPorts(JmDNS client, String type) {
		List<Integer> ports = new ArrayList<Integer>();
		// Each listed instance adds its port, so two instances on one port would make the list
		// [2346, 2346] and fail the equals check.
		for (ServiceInfo info : client.list(type, 1000)) {
			ports.add(info.getPort());
		}
		return ports;
	}

	/** A first start (nothing installed yet) with an empty port is refused and stays stopped; a valid port then runs. */
	@Test
	public void emptyPortOnFirstStartIsRefusedThenAValidPortRuns() throws Exception {
		setWifi(true);
		Preferences prefs = new Preferences(ctx);
		prefs.getPort().setValue("");
		IRemoteService remote = bind();
		remote.start();
		// The same range message the command-line test expects for "", 1024 and 65536.
		final String message = ctx.getString(R.string.errors_invalid_port_range, 1025);
		await(() -> messages.contains("0:" + message));
		// No state reported, getState 2 and no pid file: the refusal comes before any server
		// starts.
		assertTrue(states.isEmpty());
		assertEquals(2, remote.getState());
		assertTrue(logged(message));
		assertFalse(new File(controller.get().getServer().getPidFile()).exists());

		// The same bound service accepts a second start once the port is valid.
		prefs.getPort().setValue("2347");
		remote.start();
		await(() -> logged("listening on port 2347"));
	}

	@Test
	public void noWifiWithRequireWifiTellsClientsAndRunsNothing() throws Exception {
		// Without setWifi the shadow's default network state applies, and the test expects it to
		// count as no Wi-Fi.
		IRemoteService remote = bind();
		remote.start();
		// One looper pass suffices: the refusal arrives without waiting on server threads.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("0:" + ctx.getString(R.string.errors_no_wifi_connection)), messages);
		assertEquals(2, remote.getState());
		assertTrue(states.isEmpty());
	}

	/**
	 * Passes only if buildCommandArgs throws ConfigException with exactly this message; a returned
	 * list fails. The value stays set afterwards, so later checks see it.
	 */
	private static void assertRefused(DropbearManager manager, PreferenceItem item, Object value, String message) {
		item.setValue(value);
		try {
			manager.buildCommandArgs();
			fail("accepted " + value);
		} catch (ConfigException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void commandLineRefusesBadSettings() throws Exception {
		Preferences prefs = new Preferences(ctx);
		// Builds the command line without starting anything, so settings are checked directly.
		DropbearManager manager = DropbearManager.create(ctx, prefs);
		String range = ctx.getString(R.string.errors_invalid_port_range, 1025);
		assertRefused(manager, prefs.getPort(), "", range);
		assertRefused(manager, prefs.getPort(), "1024", range);
		assertRefused(manager, prefs.getPort(), "65536", range);
		// port 22 needs root, which this machine (no su) does not have, even with enable_root on
		assertRefused(manager, prefs.getPort(), "22", ctx.getString(R.string.errors_invalid_port_22));
		// The port is checked before the password, so port 22 would still be reported; 65535, the
		// top of the range, lets the password check run.
		prefs.getPort().setValue("65535");
		assertRefused(manager, prefs.getRealPassword(), " \t", ctx.getString(R.string.errors_invalid_password));

		// Surrounding spaces are trimmed before hashing, as the crypt check against "secret"
		// shows.
		prefs.getRealPassword().setValue(" secret ");
		List<?> args = manager.buildCommandArgs();
		assertEquals("65535", args.get(args.indexOf("-p") + 1));
		// The -Y value is a quoted MD5-crypt string: "$1$", an 8-character salt, "$", hash.
		// substring(1, 12) takes "$1$" plus the salt after the quote, and crypting the trimmed
		// password with it must give the unquoted string.
		String hash = (String) args.get(args.indexOf("-Y") + 1);
		assertTrue(hash, hash.matches("'\\$1\\$[./0-9A-Za-z]{8}\\$.+'"));
		assertEquals(hash.substring(1, hash.length() - 1), CryptLib.crypt("secret", hash.substring(1, 12)));

		ProVersionHelper.storeProFlag(ctx, true);
		prefs = new Preferences(ctx);
		// With pro on, turning off both password and authorized-key login is refused.
		prefs.getEnablePassword().setValue(false);
		assertRefused(DropbearManager.create(ctx, prefs), prefs.getEnableAuthorizedKeys(), false,
				ctx.getString(R.string.errors_invalid_authentication_method));
	}

	/** Reading the pid file leaves no descriptor open on it. */
	@Test
	public void readFileClosesTheFile() throws Exception {
		// Ten reads would leave descriptors open if any read leaked; /proc/self/fd links are
		// compared with the real path because the temp path may go through symlinks.
		File pid = File.createTempFile("pid", null);
		pid.deleteOnExit();
		FileUtils.writeFile(pid.getPath(), "42\n");
		for (int i = 0; i < 10; i++) {
			assertEquals("42\n", FileUtils.readFile(pid.getPath()));
		}
		int open = 0;
		for (String fd : new File("/proc/self/fd").list()) {
			try {
				// A descriptor closed between listing and reading its link throws and is skipped.
				open += Files.readSymbolicLink(Paths.get("/proc/self/fd", fd)).equals(pid.toPath().toRealPath()) ? 1 : 0;
			} catch (IOException closed) {
			}
		}
		assertEquals(0, open);
	}

	@Test
	public void wifiRulesDecideAutoStartAndStop() throws Exception {
		Preferences prefs = new Preferences(ctx);
		setWifi(true);
		// Connected but with auto start on Wi-Fi off, canStart is false; shouldStop is false while
		// connected.
		assertFalse(SSHService.canStart(ctx, prefs));
		assertFalse(SSHService.shouldStop(ctx, prefs));
		prefs.getAutoStartWifi().setValue(true);
		assertTrue(SSHService.canStart(ctx, prefs));
		// Losing Wi-Fi both blocks auto start and asks a running server to stop.
		setWifi(false);
		assertFalse(SSHService.canStart(ctx, prefs));
		assertTrue(SSHService.shouldStop(ctx, prefs));

		// pro: a network outside a non-empty whitelist may not run the server, even without auto start
		setWifi(true);
		ProVersionHelper.storeProFlag(ctx, true);
		// The whitelist holds only another network, so the current BSSID is outside it.
		WifiWhitelist whitelist = new WifiWhitelist(prefs.getWifiWhitelist());
		whitelist.put("AA:BB:CC:DD:EE:FF", new WifiSettings());
		whitelist.save();
		assertFalse(SSHService.canStart(ctx, prefs));
		// Checked with auto start off, showing the whitelist alone forces a stop.
		prefs.getAutoStartWifi().setValue(false);
		assertTrue(SSHService.shouldStop(ctx, prefs));
		// Adding the current BSSID lets auto start and running both pass again.
		whitelist.put(BSSID, new WifiSettings());
		whitelist.save();
		prefs.getAutoStartWifi().setValue(true);
		assertTrue(SSHService.canStart(ctx, prefs));
		assertFalse(SSHService.shouldStop(ctx, prefs));
	}
}
