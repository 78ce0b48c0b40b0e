/*
 * Takes the path typed into the custom home-directory input dialog and stores it in the options
 * activity's home directory setting. It reaches that activity through the dialog listener that
 * created it and that listener's click listener. Cancelling leaves the setting as it was.
 */
package berserker.android.apps.sshdroid;

import berserker.android.corelib.AndroidUtils;
import berserker.android.corelib.DirectoryChooserListener;
import berserker.util.FileUtils;
import berserker.util.StringUtils;

class DirectoryChooserCallback implements DirectoryChooserListener{
	
	final HomeDirectoryDialogListener dialogListener;
	
	DirectoryChooserCallback(final HomeDirectoryDialogListener dialogListener){
		
		this.dialogListener = dialogListener;
	}
	
	@Override
	public void onDirectoryChosen(final String result){
		
		String value = StringUtils.nullToEmpty(result);
		
		// A null or empty entry falls back to the default home directory instead of storing an
		// empty path.
		if (StringUtils.isEmpty(value)){
			value = Preferences.getDefaultHomeDirectory();
		}
		else if (!FileUtils.isDirectory(value)){
			// A path that is not a directory is still stored below; the toast only warns.
			AndroidUtils.showToast(this.dialogListener.listener.activity, this.dialogListener.listener.activity.getString(R.string.error_invalid_directory, value));
		}
		
		this.dialogListener.listener.activity.settings.getHomeDirectory().setValue(value);
		this.dialogListener.listener.activity.refreshSummaries();
	}
	
	@Override
	public void onCancel(){
	
		//nop
	}
}
