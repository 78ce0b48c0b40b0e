/*
 * Confirmation handler that starts a worker thread to clear the keys.
 */
package berserker.android.apps.sshdroid;

import android.content.DialogInterface;

class ClearKeysClickListener implements DialogInterface.OnClickListener {
  final KeysActivity activity;

  ClearKeysClickListener(KeysActivity activity) {
    this.activity = activity;
  }

  public void onClick(DialogInterface arg0, int arg1) {
    // The worker is stored on the activity first, and it is started only after the wait dialog is
    // shown.
    activity.loaderThread = new KeyTaskThread(activity, KeyTask.taskClearKeys);
    activity.showWaitDialog();
    activity.loaderThread.start();
  }
}
