package berserker.android.apps.sshdroid;

import android.view.View;

class OptionsClickListener2 implements View.OnClickListener {
  final KeysActivity activity;

  OptionsClickListener2(KeysActivity activity) {
    this.activity = activity;
  }

  /**
   * Delegates to addKey and keeps no state of its own.
   */
  public void onClick(View v) {
    activity.addKey();
  }
}
