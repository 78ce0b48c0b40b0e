/*
 * List adapter that shows the activity's whitelist entries, one row per entry. Every call reads
 * activity.entries directly, so the count and rows always follow that shared list rather than a
 * copy. Each row's checkbox reports changes back to the activity, and tapping the row toggles the
 * checkbox.
 */
package berserker.android.apps.sshdroid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import berserker.util.StringUtils;

class WhiteListAdapter extends BaseAdapter {
  final WiFiWhiteListActivity activity;
  private LayoutInflater inflater = null;

  public WhiteListAdapter(WiFiWhiteListActivity activity) {
    super();
    this.activity = activity;
    inflater = LayoutInflater.from(activity);
  }

  /**
   * The position indexes straight into activity.entries, with no bounds check here.
   */
  private WhiteListEntry getEntry(int position) {
    return (WhiteListEntry)activity.entries.get(position);
  }

  @Override
  public int getCount() {
    return activity.entries.size();
  }

  @Override
  public Object getItem(int position) {
    return getEntry(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an entry's id changes whenever the list is reordered.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    WhiteListEntry entry = (WhiteListEntry)getItem(position);
    // A null entry yields no view at all.
    if (entry == null)
      return null;
    // Reuses the recycled row when one is given, and otherwise inflates a new one without
    // attaching it to the parent.
    View result = convertView != null ? convertView : inflater.inflate(R.layout.wifi_whitelist_activity_item, null);
    // Forced visible, because a recycled row keeps whatever visibility it had before.
    result.setVisibility(View.VISIBLE);
    ImageView icon = (ImageView)result.findViewById(R.id.wifi_whitelist_activity_item_icon);
    CheckBox control = (CheckBox)result.findViewById(R.id.wifi_whitelist_activity_item_selection);
    TextView ssid = (TextView)result.findViewById(R.id.wifi_whitelist_activity_item_ssid);
    TextView bssid = (TextView)result.findViewById(R.id.wifi_whitelist_activity_item_bssid);

    // In-range entries get the selected icon and all others the dark one.
    icon.setImageResource(entry.inRange ? R.drawable.wifi_selected : R.drawable.wifi_dark);
    // Rebound on every call, before the state is set, so the listener carries this position's
    // entry, not the one the recycled row last showed.
    control.setOnCheckedChangeListener(new ItemCheckedListener(this, entry));
    // Because the listener is already set, this call can fire it when a recycled row's old state
    // differs, which calls setEntryChecked with the entry's own current value.
    control.setChecked(entry.checked);
    ssid.setText(StringUtils.nullToEmpty(entry.ssid));
    bssid.setText(entry.bssid);

    // A new click listener is set on each call. It toggles this row's checkbox, which then fires
    // the change listener bound above.
    result.setOnClickListener(new ItemClickListener(this, control));
    return result;
  }
}
