/*
 * Gathers the key dialog's fields into a key-edit worker thread, validates them, and starts the
 * worker from the activity if they pass. A failed check shows a toast and returns, so the dialog
 * stays open and is not marked busy.
 */
package berserker.android.apps.sshdroid;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import berserker.android.corelib.AndroidUtils;
import berserker.util.StringUtils;

class EditKeyClickListener implements View.OnClickListener {
  final KeysActivity activity;
  private final SshKey key;
  private final EditText aliasField;
  private final EditText pathField;
  private final Spinner typeSpinner;
  private final Spinner formatSpinner;
  private final CheckBox importBox;

  EditKeyClickListener(KeysActivity activity, SshKey key, EditText aliasField, EditText pathField, Spinner typeSpinner, Spinner formatSpinner, CheckBox importBox) {
    this.activity = activity;
    this.key = key;
    this.aliasField = aliasField;
    this.pathField = pathField;
    this.typeSpinner = typeSpinner;
    this.formatSpinner = formatSpinner;
    this.importBox = importBox;
  }

  public void onClick(View v) {
    KeyTaskThread taskThread = new KeyTaskThread(activity, KeyTask.taskEditKey);
    // key may be null, and in that case a file path becomes required (checked below).
    taskThread.keyInfo = key;
    taskThread.comment = aliasField.getText().toString();
    taskThread.keyPath = pathField.getText().toString();
    // Spinner position 0 means RSA and any other position means DSS. The format spinner works the
    // same way: 0 is openssh, anything else is dropbear.
    taskThread.keyType = (typeSpinner.getSelectedItemPosition() == 0) ? KeyType.RSA : KeyType.DSS;
    taskThread.keyFormat = (formatSpinner.getSelectedItemPosition() == 0) ? SshImplementation.openssh : SshImplementation.dropbear;
    taskThread.parseFile = importBox.isChecked();
    // Validation runs after the thread is built but before it is stored or started, so a rejected
    // click simply discards the unstarted thread.
    if (StringUtils.isEmpty(taskThread.comment)) {
      AndroidUtils.showToast(activity, R.string.key_dialog_alias_invalid);
      return;
    }
    // The path is only required when key is null. When editing an existing key, an empty path
    // passes.
    if (key == null && StringUtils.isEmpty(taskThread.keyPath)) {
      AndroidUtils.showToast(activity, R.string.key_dialog_file_invalid);
      return;
    }
    // The dialog is marked busy before the worker is stored and started.
    activity.setDialogBusy(true);
    activity.loaderThread = taskThread;
    activity.loaderThread.start();
  }
}
