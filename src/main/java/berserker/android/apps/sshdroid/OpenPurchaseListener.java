/*
 * Starts PurchaseActivity with the intent it builds for its caller when the purchase preference is
 * clicked, and reports the click as handled.
 */
package berserker.android.apps.sshdroid;

import android.preference.Preference;

class OpenPurchaseListener implements Preference.OnPreferenceClickListener{
	
	final OptionsActivity activity;
	
    OpenPurchaseListener(final OptionsActivity activity){

		this.activity = activity;
	}
    
	public boolean onPreferenceClick(final Preference preference){
		
		activity.startActivity(PurchaseActivity.createCallerIntent(activity));
		
		return true;
	}
}
