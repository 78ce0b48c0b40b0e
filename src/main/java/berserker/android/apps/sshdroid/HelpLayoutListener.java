/*
 * Keeps a view's top padding equal to the action bar height, checking again on every global layout
 * pass.
 */
package berserker.android.apps.sshdroid;

import android.view.View;
import android.view.ViewTreeObserver;

class HelpLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final HelpActivity activity;
  private final View view;

  HelpLayoutListener(HelpActivity activity, View view) {
    this.activity = activity;
    this.view = view;
  }

  @Override
  public void onGlobalLayout() {
    // Only when the padding changes, else every layout pass would start another.
    if (view.getPaddingTop() != activity.getSupportActionBar().getHeight()) {
      // Left, right and bottom padding are set to zero, not kept from before.
      view.setPadding(0, activity.getSupportActionBar().getHeight(), 0, 0);
      // This extra layout pass triggers this listener again, which then finds the padding already
      // matches.
      view.requestLayout();
    }
  }
}
