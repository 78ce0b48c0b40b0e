package berserker.android.uilib.slideexpandablelistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import berserker.android.uilib.adapters.wrapper.ExpandableWrapperAdapter;

/**
 * Wraps a list adapter so that a click on a row's toggle view shows or hides the row's expandable
 * view. The wrapped adapter sets the expandable view's visibility when it binds a row, so it owns
 * the open state; it learns of every toggle through the ExpandCollapseListener.
 */
public class SlideExpandableAdapter extends ExpandableWrapperAdapter {

	private final int toggleId;
	private final int expandableId;
	private ExpandCollapseListener expandCollapseListener = null;

	public SlideExpandableAdapter(ListAdapter adapter, int toggleId, int expandableId) {
		super(adapter);
		this.toggleId = toggleId;
		this.expandableId = expandableId;
	}

	public void setExpandCollapseListener(ExpandCollapseListener listener) {
		expandCollapseListener = listener;
	}

	/**
	 * Returns the view inside the row that opens and closes it, or null.
	 */
	public View getExpandToggleButton(View parent) {
		return parent.findViewById(toggleId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (view != null) {
			final int pos = position;
			final View target = view.findViewById(expandableId);
			View toggle = getExpandToggleButton(view);
			if (toggle != null && target != null) {
				toggle.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toggle(target, pos);
					}
				});
			}
		}
		return view;
	}

	private void toggle(View target, int position) {
		boolean expand = target.getVisibility() != View.VISIBLE;
		if (expandCollapseListener != null) {
			if (expand)
				expandCollapseListener.onExpandStart(position);
			else
				expandCollapseListener.onCollapseStart(position);
		}
		target.setVisibility(expand ? View.VISIBLE : View.GONE);
		if (expandCollapseListener != null) {
			if (expand)
				expandCollapseListener.onExpandEnd(position);
			else
				expandCollapseListener.onCollapseEnd(position);
		}
	}
}
