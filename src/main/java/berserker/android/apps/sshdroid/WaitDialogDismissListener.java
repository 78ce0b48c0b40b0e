/*
 * Links a dialog's dismissal to the keys screen: when a dialog closes while the activity still
 * holds one in its dialog field, the activity waits for its worker.
 */
package berserker.android.apps.sshdroid;

import android.content.DialogInterface;

class WaitDialogDismissListener implements DialogInterface.OnDismissListener {
  final KeysActivity activity;

  WaitDialogDismissListener(KeysActivity activity) {
    this.activity = activity;
  }

  /**
   * Waits for the worker only while activity.dialog is still set.
   */
  public void onDismiss(DialogInterface dialog) {
    if (activity.dialog != null)
      activity.waitForWorker();
  }
}
