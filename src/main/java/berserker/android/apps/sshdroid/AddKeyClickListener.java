/*
 * Routes a click on its view to the addKey method of the KeysActivity it was built with.
 */
package berserker.android.apps.sshdroid;

import android.view.View;

class AddKeyClickListener implements View.OnClickListener {
  final KeysActivity activity;

  AddKeyClickListener(KeysActivity activity) {
    this.activity = activity;
  }

  /**
   * Delegates to addKey and keeps no state of its own.
   */
  public void onClick(View v) {
    activity.addKey();
  }
}
