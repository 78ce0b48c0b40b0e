/*
 * When the wifi whitelist preference is clicked, opens the whitelist screen for pro users and
 * shows the feature dialog otherwise. Either way the click counts as handled.
 */
package berserker.android.apps.sshdroid;

import android.content.Intent;
import android.preference.Preference;

class WifiWhitelistClickListener implements Preference.OnPreferenceClickListener{
	
	final OptionsActivity activity;
	
	WifiWhitelistClickListener(final OptionsActivity activity){

		this.activity = activity;
	}
	
	public boolean onPreferenceClick(final Preference preference){
		
		if(ProVersionHelper.isPro(activity)){
			activity.startActivity(new Intent(activity, WiFiWhiteListActivity.class));
		}
		else{
			SSHApplication.showFeatureDialog(activity, false);
		}
		
		return true;
	}
}
