package berserker.android.apps.sshdroidlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import berserker.android.corelib.IntentPreference;
import berserker.android.corelib.Utils;

abstract public class IOptionsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AppComponent {
	
	private Preferences prefs = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		// Inflate the activity.
		super.onCreate(icicle);
		// Set before addPreferencesFromResource so the inflated entries read and write this file.
		getPreferenceManager().setSharedPreferencesName("preferences");
		addPreferencesFromResource(R.xml.preferences);
		prefs = new Preferences(this);
		// Add non-constant preferences.
		final Preference websPref = Utils.createLinkPreference(this);
		websPref.setTitle(R.string.website_title);
		websPref.setSummary(R.string.website_summary);
		final PreferenceCategory linksCat = (PreferenceCategory) getPreferenceScreen()
				.findPreference("links_category"); // from xml
		linksCat.addPreference(websPref);
		linksCat.addPreference(Utils.createAboutPreference(this));
		// Authorized keys entry opens the keys activity.
		Preference keysPref = new IntentPreference(this, new Intent(this, getKeysActivityClass()));
		keysPref.setKey("authorized_keys");
		// Not persisted. The entry only opens the keys activity.
		keysPref.setPersistent(false);
		keysPref.setTitle(R.string.authorized_keys_title);
		keysPref.setSummary(R.string.authorized_keys_summary);
		final PreferenceCategory sshCat = (PreferenceCategory) getPreferenceScreen()
				.findPreference("ssh_category"); // from xml
		sshCat.addPreference(keysPref);
		// Manage changes to preferences.
		SharedPreferences prefs_ = prefs.getSharedPreferences();
		prefs_.registerOnSharedPreferenceChangeListener(this);
		// A null key refreshes every dependent entry once at startup. The app icon warning checks
		// for a non-null key, so it appears only on a real change.
		onSharedPreferenceChanged(prefs_, null);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		super.onDestroy();
		SharedPreferences prefs_ = prefs.getSharedPreferences();
		prefs_.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Update password preference availability according to password status.
		if (key == null || key.equals("enable_password")) {
			// The password field is editable only while password login is enabled.
			findPreference("real_password").setEnabled(
					(Boolean) prefs.getEnablePassword().getValue());
		}
		// Update port preference with selected value.
		if (key == null || key.equals("port")) {
			findPreference("port")
					.setSummary((CharSequence) prefs.getPort().getValue());
		}
		// Check if disabling application icon, since this can make the daemon not accessible anymore.
		if (key != null && key.equals("enable_application_icon")) {
			if (!((Boolean) prefs.getShowAppIcon().getValue())) {
				Utils.showMessageResource(this, R.string.app_icon_warning);
			}
		}
		// Update auto start preference availability according to Wi-Fi requirement.
		if (key  == null || key.equals("require_wifi")) {
			// The auto start option is available only when Wi-Fi is required.
			findPreference("auto_start_wifi")
					.setEnabled((Boolean) prefs.getRequireWifi().getValue());
		}
	}
}
