/*
 * Handles the switch that turns on authorized keys. In the free version, switching on shows the
 * feature dialog and flips the switch back; otherwise the setting is saved and the key list
 * refreshed.
 */
package berserker.android.apps.sshdroid;

import android.widget.CompoundButton;

import berserker.android.uilib.switchwidget.Switch;

class KeySwitchListener implements CompoundButton.OnCheckedChangeListener {
  final KeysActivity activity;
  private final Preferences preferences;
  private final Switch toggle;

  KeySwitchListener(KeysActivity activity, Preferences preferences, Switch toggle) {
    this.activity = activity;
    this.preferences = preferences;
    this.toggle = toggle;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (ProVersionHelper.isFree(activity)) {
      if (isChecked) {
        SSHApplication.showFeatureDialog(activity, false);
        // The reset is posted rather than run here, so setChecked(false) happens after this
        // callback returns. Switching off in the free version does nothing.
        activity.handler.post(new ResetSwitchRunnable(this, toggle));
      }
    }
    else {
      preferences.getEnableAuthorizedKeys().setValue(isChecked);
      activity.refreshKeys(false);
    }
  }
}
