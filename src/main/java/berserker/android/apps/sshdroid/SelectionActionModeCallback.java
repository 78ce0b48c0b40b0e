/*
 * Runs the key list's selection action mode. It inflates the selection menu, stores the edit item
 * on the activity, sends item clicks to the activity's menu handler, and clears the selection when
 * the mode ends.
 */
package berserker.android.apps.sshdroid;

import android.view.View;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

final class SelectionActionModeCallback implements ActionMode.Callback {
  final KeysActivity activity;

  SelectionActionModeCallback(KeysActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return activity.handleMenuItem(item);
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    MenuInflater inflater = activity.getSupportMenuInflater();
    inflater.inflate(R.menu.keys_activity_menu_selection, menu);
    // Stored on the activity each time the mode is created, replacing any earlier item.
    activity.editMenuItem = menu.findItem(R.id.keys_activity_menu_selection_item_edit);
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    activity.clearSelection();
    // The identity check stops a mode the activity has already replaced from resetting the newer
    // one. The selection is cleared either way.
    if (activity.actionMode == mode)
      activity.resetActionMode();
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    if (activity.buttonAdd != null) {
      activity.buttonAdd.setVisibility(View.GONE);
    }
    // Only hides buttonAdd. Returning false reports that the menu itself was not changed.
    return false;
  }
}
