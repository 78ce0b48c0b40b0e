/*
 * Runs a given action when a dialog is dismissed. A null action makes dismissal do nothing, so
 * callers may pass null.
 */
package berserker.android.apps.sshdroid;

import android.content.DialogInterface;

class RunOnDismissListener implements DialogInterface.OnDismissListener{
	
	private final Runnable onDismissAction;

	RunOnDismissListener(final Runnable onDismissAction){

		this.onDismissAction = onDismissAction;
	}
	
	public void onDismiss(final DialogInterface dialog){

		if (this.onDismissAction != null){
			this.onDismissAction.run();
		}
	}
}
