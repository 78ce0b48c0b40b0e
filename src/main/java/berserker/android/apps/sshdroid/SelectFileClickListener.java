/*
 * Opens the file picker to choose a key file. It starts in external storage when available and at
 * the root otherwise.
 */
package berserker.android.apps.sshdroid;

import android.content.Intent;
import android.view.View;

import berserker.android.corelib.AndroidUtils;
import berserker.android.uilib.FilePicker;

class SelectFileClickListener implements View.OnClickListener {
  final KeysActivity activity;

  SelectFileClickListener(KeysActivity activity) {
    this.activity = activity;
  }

  public void onClick(View view) {
    try {
      Intent intent = new Intent(activity, FilePicker.class);
      intent.putExtra("START_PATH", AndroidUtils.isExternalStorageAvailable() ? AndroidUtils.getExternalStoragePath() : "/");
      // Selection mode 1, where the import listener uses 0.
      intent.putExtra("SELECTION_MODE", 1);
      intent.putExtra("TITLE", activity.getString(R.string.keys_activity_file_select));
      // request code 1000: key file selected
      activity.startActivityForResult(intent, 1000);
    }
    catch (Exception e) {
      // A failure to launch the picker becomes a toast showing the exception message.
      AndroidUtils.showToast(activity, e.getMessage());
    }
  }
}
