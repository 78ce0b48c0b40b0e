/*
 * An image button that can follow a list's scrolling: attachToListView installs a scroll listener
 * that compares first visible rows and calls slide, which animates the button out below its parent
 * or back to its place, guarded by the shown flag so each change animates once.
 */
package berserker.android.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;

/**
 * Round action button floating over a list. Attached to a list, it slides out of sight while the
 * list scrolls down and comes back when it scrolls up.
 */
public class FloatingActionButton extends ImageButton {

	/**
	 * Tracks the last requested state, so repeated scroll events in one direction start no new
	 * animation.
	 */
	private boolean shown = true;

	public FloatingActionButton(Context context) {
		super(context);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void attachToListView(AbsListView listView) {
		// Replaces any scroll listener the list already had.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastFirst = 0;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only a change of first visible row counts; a smaller index means the list moved
				// up, which shows the button.
				if (firstVisibleItem != lastFirst) {
					slide(firstVisibleItem < lastFirst);
					lastFirst = firstVisibleItem;
				}
			}
		});
	}

	private void slide(boolean show) {
		if (show != shown) {
			shown = show;
			View parent = (View) getParent();
			// Moves the button just past the parent's bottom; for example with parent height 800
			// and top 700 it moves 100 down. Without a parent its own height is used.
			int offset = (parent != null) ? parent.getHeight() - getTop() : getHeight();
			// A translation of 0 returns the button to its laid-out place.
			animate().translationY(show ? 0 : offset).setDuration(200);
		}
	}
}
