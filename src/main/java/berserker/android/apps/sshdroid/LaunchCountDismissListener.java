/*
 * Adds one to the launch counter held in the given preference item each time the watched dialog is
 * dismissed.
 */
package berserker.android.apps.sshdroid;

import android.content.DialogInterface;

import berserker.android.corelib.PreferenceItem;

class LaunchCountDismissListener implements DialogInterface.OnDismissListener{
	
	final OptionsActivity activity;
	
	private final PreferenceItem launchNumber;
	
	LaunchCountDismissListener(final OptionsActivity activity, final PreferenceItem launchNumber){
		
		this.activity = activity;
		
		this.launchNumber = launchNumber;
	}
	
	public void onDismiss(final DialogInterface dialog){

		// The stored value must be an Integer; for example, 3 becomes 4.
		this.launchNumber.setValue(Integer.valueOf(((Integer)this.launchNumber.getValue()).intValue() + 1));
	}
}
