/*
 * Adapts the activity's keyLoader to a list, reading it only under activity.lock because
 * KeyTaskThread reloads it from another handoff. The slide-expand helper reports finished expands
 * and collapses through onExpandEnd and onCollapseEnd, which record them in a BitSet and tell the
 * activity to update its edit item. getExpandedItems turns that BitSet into the keys a remove task
 * works on.
 */
package berserker.android.apps.sshdroid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import berserker.android.uilib.slideexpandablelistview.ExpandCollapseListener;
import berserker.util.StringUtils;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Shows the activity's authorized keys, one row each: alias and type, with the fingerprint in the
 * expandable part. Expanded rows are the selection.
 */
class KeysListAdapter extends BaseAdapter implements ExpandCollapseListener {

	final KeysActivity activity;
	private final Preferences settings;
	private final LayoutInflater inflater;
	/**
	 * Bit i set means row i is open; it is indexed by position, not by key.
	 */
	private final BitSet expanded = new BitSet();

	KeysListAdapter(KeysActivity activity, Preferences settings) {
		this.activity = activity;
		this.settings = settings;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		synchronized (activity.lock) {
			// keyLoader is null before the first load, and the list then shows no rows.
			return (activity.keyLoader != null) ? activity.keyLoader.size() : 0;
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (activity.lock) {
			return activity.keyLoader.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SshKey key = (SshKey) getItem(position);
		// A recycled row is refilled in full below, so no field from its previous key survives.
		View v = (convertView != null) ? convertView : inflater.inflate(R.layout.key_list_item, null);
		boolean open = expanded.get(position);

		TextView alias = (TextView) v.findViewById(R.id.key_list_item_alias);
		alias.setText(key.getDecodedComment());
		// Aliases are greyed while authorized keys are switched off in the settings.
		alias.setEnabled(((Boolean) settings.getEnableAuthorizedKeys().getValue()).booleanValue());
		((TextView) v.findViewById(R.id.key_list_item_type)).setText(key.getType().toString());
		((TextView) v.findViewById(R.id.key_list_item_fingerprint)).setText(StringUtils.nullToEmpty(key.getFingerprint()));
		((ImageView) v.findViewById(R.id.key_list_item_toggle_icon))
				.setImageResource(open ? R.drawable.collapse_dark : R.drawable.expand_dark);
		v.findViewById(R.id.key_list_item_expandable).setVisibility(open ? View.VISIBLE : View.GONE);
		return v;
	}

	void setExpanded(int position, boolean flag) {
		expanded.set(position, flag);
		// Each change is followed by updateEditItem so the activity can match its edit action to
		// the new selection.
		activity.updateEditItem();
	}

	void toggleExpanded(int position) {
		expanded.flip(position);
		activity.updateEditItem();
	}

	/**
	 * Changes the state only; the caller refreshes the list.
	 */
	void setAllExpanded(boolean flag) {
		expanded.clear();
		if (flag)
			expanded.set(0, getCount());
	}

	void collapseAll() {
		expanded.clear();
		notifyDataSetChanged();
	}

	boolean hasExpanded() {
		return !expanded.isEmpty();
	}

	int countExpanded() {
		return expanded.cardinality();
	}

	ArrayList<SshKey> getExpandedItems() {
		ArrayList<SshKey> result = new ArrayList<SshKey>();
		int count = getCount();
		// Stops at the current count, so bits left from a longer list are skipped: with two rows
		// and bits {1, 4}, only row 1 is returned.
		for (int i = expanded.nextSetBit(0); i >= 0 && i < count; i = expanded.nextSetBit(i + 1))
			result.add((SshKey) getItem(i));
		return result;
	}

	@Override
	public void onExpandStart(int position) {
	}

	@Override
	public void onCollapseStart(int position) {
	}

	@Override
	public void onExpandEnd(int position) {
		// Only finished animations change the state; the start callbacks above do nothing.
		setExpanded(position, true);
	}

	@Override
	public void onCollapseEnd(int position) {
		setExpanded(position, false);
	}
}
