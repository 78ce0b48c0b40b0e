/*
 * On dismiss, calls the activity's waitForWorker, but skips it when the activity's dialog field is
 * null.
 */
package berserker.android.apps.sshdroid;

import android.content.DialogInterface;

class KeyEditDismissListener implements DialogInterface.OnDismissListener {
  final KeysActivity activity;

  KeyEditDismissListener(KeysActivity activity) {
    this.activity = activity;
  }

  public void onDismiss(DialogInterface dialog) {
    if (activity.dialog != null)
      activity.waitForWorker();
  }
}
