/*
 * Closes the dialog of the KeysActivity it was built with whenever its view is clicked, changing
 * nothing else.
 */
package berserker.android.apps.sshdroid;

import android.view.View;

class EditKeyCancelListener implements View.OnClickListener {
  final KeysActivity activity;

  EditKeyCancelListener(KeysActivity activity) {
    this.activity = activity;
  }

  /**
   * Only dismisses the activity's dialog. No refresh is started here.
   */
  public void onClick(View v) {
    activity.dismissDialog();
  }
}
