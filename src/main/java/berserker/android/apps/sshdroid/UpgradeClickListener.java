/*
 * Upgrade button handler: it dismisses the dialog and opens the purchase screen, passing along the
 * caller's class name.
 */
package berserker.android.apps.sshdroid;

import android.content.Context;
import android.content.Intent;
import android.view.View;

class UpgradeClickListener implements View.OnClickListener {
  final UpgradeDialog dialog;

  UpgradeClickListener(UpgradeDialog dialog) {
    this.dialog = dialog;
  }

  public void onClick(View v) {
    dialog.dismiss();
    Context context = dialog.getContext();
    // The context is read after dismiss. With no context, nothing is started.
    if (context != null) {
      Intent intent = PurchaseActivity.createIntent(context, dialog.callerClassName);
      context.startActivity(intent);
    }
  }
}
