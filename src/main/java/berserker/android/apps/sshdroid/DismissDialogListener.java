/*
 * Button handler that closes the dialog, whichever button was pressed.
 */
package berserker.android.apps.sshdroid;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener{
	
	public void onClick(final DialogInterface dialog, final int which){
		
		dialog.dismiss();
	}
}
