/*
 * Starts a key-import worker from the import dialog's alias and path fields, but only once the
 * path names an existing file.
 */
package berserker.android.apps.sshdroid;

import android.view.View;
import android.widget.EditText;

import berserker.android.corelib.AndroidUtils;
import berserker.util.FileUtils;
import berserker.util.StringUtils;

class ImportKeyClickListener implements View.OnClickListener {
  final KeysActivity activity;
  private final EditText aliasInput;
  private final EditText pathInput;

  ImportKeyClickListener(KeysActivity activity, EditText aliasInput, EditText pathInput) {
    this.activity = activity;
    this.aliasInput = aliasInput;
    this.pathInput = pathInput;
  }

  public void onClick(View v) {
    KeyTaskThread taskThread = new KeyTaskThread(activity, KeyTask.taskImportKey);
    taskThread.comment = aliasInput.getText().toString();
    taskThread.keyPath = pathInput.getText().toString();
    // Only the path is checked, and an empty alias goes to the worker as it is. An empty or
    // nonexistent path shows a toast and leaves the dialog open and idle.
    if (StringUtils.isEmpty(taskThread.keyPath) || !FileUtils.exists(taskThread.keyPath)) {
      AndroidUtils.showToast(activity, R.string.key_dialog_file_invalid);
      return;
    }
    // The dialog is marked busy and the worker stored on the activity before start is called.
    activity.setDialogBusy(true);
    activity.loaderThread = taskThread;
    activity.loaderThread.start();
  }
}
