/*
 * Closes the KeysActivity dialog when its view is clicked, so the key file and list stay as they
 * were.
 */
package berserker.android.apps.sshdroid;

import android.view.View;

class ImportKeyCancelListener implements View.OnClickListener {
  final KeysActivity activity;

  ImportKeyCancelListener(KeysActivity activity) {
    this.activity = activity;
  }

  /**
   * Only closes the activity's current dialog. No key task is started.
   */
  public void onClick(View v) {
    activity.dismissDialog();
  }
}
