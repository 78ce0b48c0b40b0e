/*
 * Lets a tap anywhere on a whitelist row toggle its checkbox, which in turn fires that checkbox's
 * change listener.
 */
package berserker.android.apps.sshdroid;

import android.view.View;
import android.widget.CheckBox;

class ItemClickListener implements View.OnClickListener {
  final WhiteListAdapter adapter;
  private final CheckBox checkBox;

  ItemClickListener(WhiteListAdapter adapter, CheckBox checkBox) {
    this.adapter = adapter;
    this.checkBox = checkBox;
  }


  public void onClick(View v) {
    checkBox.toggle();
  }
}
