package berserker.android.apps.sshdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ProVersionHelper.storeProFlag(app, false);
	}

	private static String text(HelpActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The commands carry root, the Wi-Fi address (or <ip>) and the port; only free users get the ad. */
	@Test
	public void commandsAndAd() throws Exception {
		new Preferences(app).getPort().setValue("2022");
		HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
		assertEquals("ssh root@<ip> -p 2022", text(activity, R.id.help_activity_command1));
		ViewGroup ad = (ViewGroup) activity.findViewById(R.id.help_activity_custom_content);
		assertTrue(ad.getChildAt(0) instanceof AdView);

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ProVersionHelper.storeProFlag(app, true);
		activity = Robolectric.setupActivity(HelpActivity.class);
		assertEquals("ssh root@127.0.0.1 -p 2022", text(activity, R.id.help_activity_command1));
		assertEquals("sftp -P 2022 root@127.0.0.1", text(activity, R.id.help_activity_command2));
		assertEquals("scp -P 2022 FILE root@127.0.0.1:", text(activity, R.id.help_activity_command3));
		assertEquals("rsync -e \"ssh -p 2022\" FILE root@127.0.0.1:", text(activity, R.id.help_activity_command4));
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.help_activity_custom_content)).getChildCount());
	}
}
