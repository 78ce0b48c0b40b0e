/*
 * On confirmation, shows the wait dialog and starts a worker that removes the given list of keys.
 */
package berserker.android.apps.sshdroid;

import android.content.DialogInterface;

import java.util.ArrayList;

class RemoveKeysClickListener implements DialogInterface.OnClickListener {
  final KeysActivity activity;
  private final ArrayList keys;

  RemoveKeysClickListener(KeysActivity activity, ArrayList keys) {
    this.activity = activity;
    this.keys = keys;
  }

  public void onClick(DialogInterface dialog, int which) {
    activity.loaderThread = new KeyTaskThread(activity, KeyTask.taskRemoveKeys);
    // The list is set before start, so the thread already has it when it runs.
    activity.loaderThread.keyList = keys;
    activity.showWaitDialog();
    activity.loaderThread.start();
  }
}
