/*
 * Same dismiss handling as the edit listener: waitForWorker runs only while the activity's dialog
 * field is non-null.
 */
package berserker.android.apps.sshdroid;

import android.content.DialogInterface;

class KeyImportDismissListener implements DialogInterface.OnDismissListener {
  final KeysActivity activity;

  KeyImportDismissListener(KeysActivity activity) {
    this.activity = activity;
  }

  public void onDismiss(DialogInterface dialog) {
    if (activity.dialog != null)
      activity.waitForWorker();
  }
}
