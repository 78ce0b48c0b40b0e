package berserker.android.apps.sshdroid;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
  final KeysActivity activity;

  RefreshClickListener(KeysActivity activity) {
    this.activity = activity;
  }

  /**
   * Only dismisses the activity's dialog. No refresh is started here.
   */
  public void onClick(View v) {
    activity.dismissDialog();
  }
}
