/*
 * Opens the file picker to choose a file for import. It starts in external storage when that is
 * available and at the root otherwise.
 */
package berserker.android.apps.sshdroid;

import android.content.Intent;
import android.view.View;

import berserker.android.corelib.AndroidUtils;
import berserker.android.uilib.FilePicker;

class ImportFileClickListener implements View.OnClickListener {
  final KeysActivity activity;

  ImportFileClickListener(KeysActivity activity) {
    this.activity = activity;
  }

  public void onClick(View view) {
    try {
      Intent intent = new Intent(activity, FilePicker.class);
      intent.putExtra("START_PATH", AndroidUtils.isExternalStorageAvailable() ? AndroidUtils.getExternalStoragePath() : "/");
      // Selection mode 0 here, while the select-file listener uses 1. The two differ only in this
      // mode, the title and the request code.
      intent.putExtra("SELECTION_MODE", 0);
      intent.putExtra("TITLE", activity.getString(R.string.keys_activity_file_import));
      // request code 1001: file chosen for import
      activity.startActivityForResult(intent, 1001);
    }
    catch (Exception e) {
      // Any failure to launch the picker is shown as a toast with the exception message instead of
      // being thrown.
      AndroidUtils.showToast(activity, e.getMessage());
    }
  }
}
