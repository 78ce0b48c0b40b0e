/*
 * Turns the given switch off when run. KeySwitchListener posts it to undo a switch-on in the free
 * version.
 */
package berserker.android.apps.sshdroid;

import berserker.android.uilib.switchwidget.Switch;

class ResetSwitchRunnable implements Runnable {
  final KeySwitchListener listener;
  private final Switch toggle;

  ResetSwitchRunnable(KeySwitchListener listener, Switch toggle) {
    this.listener = listener;
    this.toggle = toggle;
  }

  public void run() {
    toggle.setChecked(false);
  }
}
