/*
 * Opens a list dialog of home-directory choices when the home directory preference is clicked. The
 * picked index goes to HomeDirectoryDialogListener, which reaches the activity through this
 * object's field.
 */
package berserker.android.apps.sshdroid;

import android.app.AlertDialog;
import android.preference.Preference;

import java.util.ArrayList;

class HomeDirectoryClickListener implements Preference.OnPreferenceClickListener{

	final OptionsActivity activity;

	HomeDirectoryClickListener(final OptionsActivity activity){

		this.activity = activity;
	}

	public boolean onPreferenceClick(final Preference preference){

		// The order of these four entries fixes the indexes 0 to 3 that
		// HomeDirectoryDialogListener switches on, so adding or reordering entries means changing
		// both classes.
		final ArrayList<String> options = new ArrayList<String>();

		options.add(this.activity.getString(R.string.preference_home_directory_option_default));
		options.add(this.activity.getString(R.string.preference_home_directory_option_external_storage));
		options.add(this.activity.getString(R.string.preference_home_directory_option_root_folder));
		options.add(this.activity.getString(R.string.preference_home_directory_option_custom));

		final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

		builder.setItems(options.toArray(new String[options.size()]), new HomeDirectoryDialogListener(this)).create();
		builder.show();

		// Returning true marks the click as handled.
		return true;
	}
}
