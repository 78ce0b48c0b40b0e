/*
 * Shows the preference screen, wires the entries that open other screens, and keeps the summaries
 * current by listening to the same shared preferences file that Preferences wraps. Changes go to
 * Preferences first, then refreshSummaries rereads them. The listener registered in onCreate is
 * removed in onDestroy.
 */
package berserker.android.apps.sshdroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings screen. Its entries are stored in the "preferences" file that Preferences reads.
 */
public class OptionsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Created after the preferences are loaded and read for every summary.
	 */
	Preferences settings = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		// Set before addPreferencesFromResource so the entries read and write the file Preferences uses.
		getPreferenceManager().setSharedPreferencesName("preferences");
		addPreferencesFromResource(R.xml.preferences);
		this.settings = new Preferences(this);

		// These keys must exist in R.xml.preferences, or findPreference returns null here.
		findPreference("home_directory").setOnPreferenceClickListener(new HomeDirectoryClickListener(this));
		findPreference("authorized_keys").setIntent(new Intent(this, KeysActivity.class));
		findPreference("wifi_whitelist_screen").setOnPreferenceClickListener(new WifiWhitelistClickListener(this));
		findPreference("purchase").setOnPreferenceClickListener(new OpenPurchaseListener(this));

		// Paired with the unregister in onDestroy.
		this.settings.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		refreshSummaries();

		// Free users are offered the pro version the first time they open the options.
		if (ProVersionHelper.isFree(this) && ((Integer)this.settings.getOptionsLaunchNumber().getValue()).intValue() == 0){
			final UpgradeDialog dialog = new UpgradeDialog(this, true, android.R.style.Theme_Dialog);
			dialog.setOnDismissListener(new LaunchCountDismissListener(this, this.settings.getOptionsLaunchNumber()));
			dialog.show();
		}
	}

	@Override
	protected void onDestroy(){

		this.settings.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key){

		// The default port follows the root setting.
		this.settings.onSharedPreferenceChanged(sharedPreferences, key);
		// Runs after Preferences has handled the change, so the summaries show the new values.
		refreshSummaries();
	}

	/**
	 * Shows the current port and home directory under their entries.
	 */
	void refreshSummaries(){

		findPreference("port").setSummary((String)this.settings.getPort().getValue());
		findPreference("home_directory").setSummary((String)this.settings.getHomeDirectory().getValue());
		// The password entry is editable only while password login is on.
		findPreference("real_password").setEnabled(((Boolean)this.settings.getEnablePassword().getValue()).booleanValue());
	}
}
