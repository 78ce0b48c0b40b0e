/*
 * Button handler that only dismisses the upgrade dialog it was built with and starts nothing else.
 */
package berserker.android.apps.sshdroid;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
  final UpgradeDialog dialog;

  CancelClickListener(UpgradeDialog dialog) {
    this.dialog = dialog;
  }

  public void onClick(View arg0) {
    dialog.dismiss();
  }
}
