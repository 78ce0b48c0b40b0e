package berserker.android.uilib.adapters.wrapper;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * Hands every call on to the wrapped adapter. With a list view set, a row that grows (for example
 * when it expands) near the bottom is scrolled fully into view.
 */
public class ExpandableWrapperAdapter implements WrapperListAdapter {

	private final ListAdapter wrapped;
	private ListView listView = null;

	public ExpandableWrapperAdapter(ListAdapter adapter) {
		this.wrapped = adapter;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = wrapped.getView(position, convertView, parent);
		if (view != null && view != convertView && listView != null) {
			view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int grown = (bottom - top) - (oldBottom - oldTop);
					int below = bottom - listView.getHeight();
					if (grown > 0 && below > 0)
						listView.smoothScrollBy(Math.min(grown, below), 300);
				}
			});
		}
		return view;
	}

	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		wrapped.registerDataSetObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}

	public int getCount() {
		return wrapped.getCount();
	}

	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	public boolean isEmpty() {
		return wrapped.isEmpty();
	}
}
