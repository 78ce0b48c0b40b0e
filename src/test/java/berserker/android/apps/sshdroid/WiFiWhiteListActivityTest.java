/*
 * Tests the pro-only Wi-Fi whitelist screen and WifiWhitelist storage. The screen merges the
 * stored whitelist, the current connection, scan results and configured networks by BSSID into
 * activity.entries; entry() finds one by exact BSSID and stored() reloads what was saved. The back
 * key saves the checked entries and finishes, and a free user sees the screen close at once.
 * tearDown clears the pro flag the tests set.
 */
package berserker.android.apps.sshdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import berserker.android.corelib.WifiSettings;
import berserker.android.corelib.WifiWhitelist;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WiFiWhiteListActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ProVersionHelper.storeProFlag(app, false);
	}

	private static ScanResult scan(String bssid, String ssid) {
		ScanResult result = new ScanResult();
		result.BSSID = bssid;
		result.SSID = ssid;
		return result;
	}

	/**
	 * Matches with equals, so callers pass the lower-case form the activity holds.
	 */
	private static WhiteListEntry entry(WiFiWhiteListActivity activity, String bssid) {
		for (Object entry : activity.entries) {
			if (((WhiteListEntry) entry).bssid.equals(bssid)) {
				return (WhiteListEntry) entry;
			}
		}
		return null;
	}

	private static WifiWhitelist stored() throws Exception {
		// A new Preferences and load() read back what save() wrote, not an in-memory copy.
		WifiWhitelist list = new WifiWhitelist(new Preferences(RuntimeEnvironment.getApplication()).getWifiWhitelist());
		list.load();
		return list;
	}

	/** Connected, scanned, configured and stored networks merge by BSSID; toggle all, uncheck one, back saves. */
	@Test
	public void listsNetworksAndSavesCheckedOnBack() throws Exception {
		ProVersionHelper.storeProFlag(app, true);
		WifiWhitelist list = stored();
		WifiSettings home = new WifiSettings();
		home.setSsid("Home");
		// Stored in upper case; it must merge with the lower-case Home scan into one entry.
		list.put("AA:00:00:00:00:01", home);
		list.save();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setBSSID("aa:00:00:00:00:02");
		shadowOf(wm).setConnectionInfo(info);
		// 01 is stored and scanned, 02 only the connection, 03 only a scan, 04 only configured:
		// four distinct BSSIDs give four entries.
		shadowOf(wm).setScanResults(Arrays.asList(scan("aa:00:00:00:00:01", "Home"), scan("aa:00:00:00:00:03", "Cafe")));
		WifiConfiguration configured = new WifiConfiguration();
		configured.BSSID = "aa:00:00:00:00:04";
		configured.SSID = "Lab";
		wm.addNetwork(configured);

		WiFiWhiteListActivity activity = Robolectric.setupActivity(WiFiWhiteListActivity.class);
		assertEquals(4, activity.entries.size());
		// Stored networks start checked, the connected one is marked in range, and an unstored
		// scan starts unchecked.
		assertTrue(entry(activity, "aa:00:00:00:00:01").checked);
		assertTrue(entry(activity, "aa:00:00:00:00:02").inRange);
		assertFalse(entry(activity, "aa:00:00:00:00:03").checked);

		// A hand-built ActionMenuItem carrying only the toggle id is enough for
		// onOptionsItemSelected.
		ActionMenuItem toggle = new ActionMenuItem(activity, 0, R.id.wifi_whitelist_activity_menu_toggle_selection, 0, 0, "");
		// With a mixed selection the first toggle checks all, the second unchecks all and the
		// third checks all again before the row click.
		activity.onOptionsItemSelected(toggle);
		assertTrue(entry(activity, "aa:00:00:00:00:03").checked && entry(activity, "aa:00:00:00:00:04").checked);
		activity.onOptionsItemSelected(toggle);
		assertFalse(entry(activity, "aa:00:00:00:00:01").checked);
		activity.onOptionsItemSelected(toggle);

		ListView view = (ListView) activity.findViewById(R.id.wifi_whitelist_activity_endpoints);
		int cafe = activity.entries.indexOf(entry(activity, "aa:00:00:00:00:03"));
		// getView with no row to reuse builds a fresh one for Cafe; clicking it unchecks Cafe.
		View row = view.getAdapter().getView(cafe, null, view);
		row.performClick();
		// the row, reused for another network, leaves Cafe unchecked
		view.getAdapter().getView(activity.entries.indexOf(entry(activity, "aa:00:00:00:00:01")), row, view);
		// Back saves 01, 02 and 04, so three are stored and Cafe is gone; Home keeps the SSID it
		// was stored with.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(activity.isFinishing());
		list = stored();
		assertEquals(3, list.size());
		assertFalse(list.contains("aa:00:00:00:00:03"));
		assertEquals("Home", list.getEntries().get("aa:00:00:00:00:01").getSsid());
	}

	/** Without scan results (Wi-Fi off) the stored networks are still listed, and back keeps them. */
	@Test
	public void listsStoredNetworksWithoutScanResults() throws Exception {
		ProVersionHelper.storeProFlag(app, true);
		WifiWhitelist list = stored();
		list.put("aa:00:00:00:00:01", new WifiSettings());
		list.save();
		// Null scan results, as when Wi-Fi is off, must not stop stored networks from appearing.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(null);

		WiFiWhiteListActivity activity = Robolectric.setupActivity(WiFiWhiteListActivity.class);
		assertTrue(entry(activity, "aa:00:00:00:00:01").checked);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(stored().contains("aa:00:00:00:00:01"));
	}

	@Test
	public void freeUserScreenCloses() {
		// Without the pro flag the activity finishes during setup.
		assertTrue(Robolectric.setupActivity(WiFiWhiteListActivity.class).isFinishing());
	}

	/** BSSIDs are normalized on put and contains; an empty setting is an empty list; clear and save empty it. */
	@Test
	public void whitelistRules() throws Exception {
		WifiWhitelist list = stored();
		assertEquals(0, list.size());
		// Normalizing trims spaces and lower-cases.
		assertEquals("aa:bb:cc:dd:ee:ff", WifiWhitelist.normalizeBssid(" AA:BB:CC:DD:EE:FF "));
		list.put("AA:BB:CC:DD:EE:FF", new WifiSettings());
		list.save();
		// contains normalizes its argument too, so mixed case still matches.
		assertTrue(stored().contains("aa:bb:cc:dd:ee:FF"));
		assertFalse(stored().contains("aa:bb:cc:dd:ee:00"));
		// Clearing and then saving leaves nothing stored.
		list.clear();
		list.save();
		assertEquals(0, stored().size());
	}
}
