/*
 * Applies the option picked from the home-directory list. The first three options write a fixed
 * path into the activity's settings and refresh the summaries. The custom option opens a text
 * input dialog whose answer arrives in DirectoryChooserCallback.
 */
package berserker.android.apps.sshdroid;

import android.content.DialogInterface;

import berserker.android.corelib.AndroidUtils;

class HomeDirectoryDialogListener implements DialogInterface.OnClickListener{

	final HomeDirectoryClickListener listener;

	HomeDirectoryDialogListener(final HomeDirectoryClickListener listener){

		this.listener = listener;
	}

	public void onClick(final DialogInterface dialog, final int which){

		switch (which){

			case 0:
				this.listener.activity.settings.getHomeDirectory().setValue(Preferences.getDefaultHomeDirectory());
				this.listener.activity.refreshSummaries();
				break;

			case 1:
				this.listener.activity.settings.getHomeDirectory().setValue(AndroidUtils.getExternalStoragePath());
				this.listener.activity.refreshSummaries();
				break;

			case 2:
				this.listener.activity.settings.getHomeDirectory().setValue("/");
				this.listener.activity.refreshSummaries();
				break;

			case 3:
				final String homeDirectory = (String)this.listener.activity.settings.getHomeDirectory().getValue();
				// The input starts blank when the current value is empty or equals the default, so
				// only a custom path is prefilled.
				AndroidUtils.showInputDialog(this.listener.activity, listener.activity.getString(R.string.preference_home_directory_chooser_title), null, Preferences.isDefaultHomeDirectory(homeDirectory) ? null : homeDirectory, new DirectoryChooserCallback(this));
				break;

			// Any other index leaves the setting unchanged.
			default:
				break;
		}
	}
}
