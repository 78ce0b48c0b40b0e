/*
 * Passes a whitelist row's checkbox change to the activity, together with the entry that row was
 * bound to.
 */
package berserker.android.apps.sshdroid;

import android.widget.CompoundButton;

class ItemCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final WhiteListAdapter adapter;
  private final WhiteListEntry entry;

  ItemCheckedListener(WhiteListAdapter adapter, WhiteListEntry entry) {
    this.adapter = adapter;
    this.entry = entry;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Reaches the activity through the adapter.
    adapter.activity.setEntryChecked(entry, isChecked);
  }
}
