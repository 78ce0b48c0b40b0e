/*
 * Shows the SSH authorized keys as an expandable list and lets the user add, edit, import, delete
 * or clear keys through dialogs and confirmations, with a contextual action mode for
 * multi-selection in which a row counts as selected when it is expanded in keyAdapter. Dialog and
 * confirmation paths first dismiss the current dialog held in the dialog field and join
 * loaderThread, so a new one never opens while a previous task is still running. The lock object
 * guards keyAdapter refreshes and keyLoader size reads. Most features are gated on
 * ProVersionHelper, and updateViewState recomputes background and enabled states on resume and
 * menu preparation.
 */
package berserker.android.apps.sshdroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import berserker.android.corelib.AndroidUtils;
import berserker.android.uilib.FloatingActionButton;
import berserker.android.uilib.adapters.wrapper.ExpandableWrapperAdapter;
import berserker.android.uilib.slideexpandablelistview.SlideExpandableAdapter;
import berserker.android.uilib.switchwidget.Switch;
import berserker.util.FileUtils;
import berserker.util.StringUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class KeysActivity extends SherlockListActivity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Joined and reset to null by waitForWorker; the dialog and confirmation paths call that
	 * first, so they block until a running task ends.
	 */
	KeyTaskThread loaderThread = null;

	/**
	 * Guards keyAdapter notification in refreshKeys and the keyLoader size read in
	 * updateViewState.
	 */
	Object lock = new Object();
	AuthorizedKeys keyLoader = null;
	DropbearManager keyStore = null;
	/**
	 * The single dialog currently shown; dismissDialog clears it, and onActivityResult writes a
	 * chosen file path into it.
	 */
	Dialog dialog = null;
	Handler handler = new Handler();

	private SlideExpandableAdapter slideHelper = null;
	/**
	 * Non-null while the selection action mode is active; item clicks use it to choose between
	 * toggling selection and expanding a row.
	 */
	ActionMode actionMode = null;
	MenuItem editMenuItem = null;
	private KeysListAdapter keyAdapter = null;
	private Preferences settings = null;
	private ListView listView = null;
	private MenuItem importMenuItem = null;
	private MenuItem clearMenuItem = null;

	FloatingActionButton buttonAdd = null;

	/**
	 * Expanding the row marks it selected; an action mode is started only when none is active, so
	 * a later long press does not start a second one.
	 */
	private void startSelection(int pos) {
		keyAdapter.setExpanded(pos, true);
		if (actionMode == null) {
			actionMode = startActionMode(new SelectionActionModeCallback(this));
		}
	}

	/**
	 * The free version always shows the switch as off, whatever the stored setting holds.
	 */
	private void setupActionBar(Preferences current) {

		// Actionbar
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.keys_activity_header_label);

		View actionBar = getLayoutInflater()
				.inflate(R.layout.key_actionbar, null);
		Switch settingsSwitcher = (Switch) actionBar
				.findViewById(R.id.keys_activity_toggle_enabled);
		boolean isPro = ProVersionHelper.isPro(this);
		boolean keysEnabled = isPro ? ((Boolean) current.getEnableAuthorizedKeys().getValue()).booleanValue()
				: false;
		settingsSwitcher.setChecked(keysEnabled);
		settingsSwitcher
				.setOnCheckedChangeListener(new KeySwitchListener(this,
						current, settingsSwitcher));

		ab.setCustomView(actionBar);
		ab.setDisplayShowCustomEnabled(true);

	}

	/**
	 * A null key means a new key. Free users return without any dialog.
	 */
	private void showKeyDialog(SshKey key) {

		if (ProVersionHelper.isFree(this))
			return;

		// Dismissing before waiting keeps the dialog field from being overwritten while an older
		// dialog is still showing.
		dismissDialog();
		waitForWorker();

		dialog = new Dialog(this, R.style.dialog_theme);
		dialog.setOnDismissListener(new KeyEditDismissListener(this));
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.key_dialog);

		// Text viewer
		TextView titleLabel = (TextView) dialog
				.findViewById(R.id.key_dialog_title);
		CharSequence titleTxt = null;
		// For an existing key only the alias stays editable; file, type, format and import
		// controls are disabled below.
		if (key != null) {
			titleTxt = getString(R.string.keys_activity_dialog_edit_key_title,
					key.getDecodedComment());
		} else {
			titleTxt = getText(R.string.keys_activity_dialog_new_key_title);
		}
		titleLabel.setText(titleTxt);

		final EditText aliasEdit = (EditText) dialog
				.findViewById(R.id.key_dialog_alias);
		final EditText fileEdit = (EditText) dialog
				.findViewById(R.id.key_dialog_file);

		// Key type
		Spinner typeSpinner = (Spinner) dialog
				.findViewById(R.id.key_dialog_type);
		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter
				.createFromResource(this, R.array.ssh_key_type,
						android.R.layout.simple_spinner_item);

		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);

		// Key format
		Spinner formatSpinner = (Spinner) dialog
				.findViewById(R.id.key_dialog_format);
		ArrayAdapter<CharSequence> formatAdapter = ArrayAdapter
				.createFromResource(this, R.array.ssh_key_format,
						android.R.layout.simple_spinner_item);
		formatAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formatSpinner.setAdapter(formatAdapter);

		// Browse button
		Button browseBtn = (Button) dialog.findViewById(R.id.key_dialog_browse);
		browseBtn.setOnClickListener(new SelectFileClickListener(this));

		// Import key
		CheckBox importChk = (CheckBox) dialog
				.findViewById(R.id.key_dialog_import);

		//
		// Details
		//
		if (key != null) {
			aliasEdit.setText(key.getDecodedComment());
			importChk.setEnabled(false);
			fileEdit.setEnabled(false);
			typeSpinner.setEnabled(false);
			formatSpinner.setEnabled(false);
		} else { // New key
			// A new key starts with the default alias and the first unused priv<n>.key path.
			aliasEdit.setText(R.string.keys_activity_dialog_new_key_default_alias);
			fileEdit.setText(defaultKeyPath());
		}

		Button okBtn = (Button) dialog.findViewById(R.id.key_dialog_ok);
		okBtn.setOnClickListener(new EditKeyClickListener(this, key,
				aliasEdit, fileEdit, typeSpinner, formatSpinner, importChk));

		Button cancelBtn = (Button) dialog.findViewById(R.id.key_dialog_cancel);
		cancelBtn.setOnClickListener(new EditKeyCancelListener(this));

		// Selecting the alias before showing means typing replaces it; focus is requested once the
		// dialog is visible.
		aliasEdit.selectAll();
		dialog.show();
		aliasEdit.requestFocus();

	}

	/**
	 * Returns false for unknown ids so onOptionsItemSelected falls back to the superclass. The
	 * home item restarts MainActivity with CLEAR_TOP.
	 */
	boolean handleMenuItem(MenuItem item) {

		boolean success = true;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			Intent startActivity = new Intent(this, MainActivity.class);
			startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startActivity);
		} else if (id == R.id.keys_activity_menu_add) {
			addKey();
		} else if (id == R.id.keys_activity_menu_import) {
			importKey();
		} else if (id == R.id.keys_activity_menu_clear) {
			clearKeys();
		} else if (id == R.id.keys_activity_menu_selection_item_edit) {
			editSelectedKey();
		} else if (id == R.id.keys_activity_menu_selection_item_delete) {
			deleteSelectedKeys();
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Always returns true; does nothing when no action mode is active, and otherwise optionally
	 * collapses all rows before resetActionMode clears the references.
	 */
	private boolean finishSelection(boolean clearSelection) {

		if (actionMode != null) {
			actionMode.finish();
			if (clearSelection)
				clearSelection();
			resetActionMode();
		}
		return true;
	}

	/**
	 * Probes priv1.key, priv2.key and so on under external storage and returns the first path that
	 * does not exist; if priv1.key and priv2.key exist, the result ends in priv3.key. An empty
	 * storage path yields an empty string. The loop ends only when a free name is found.
	 */
	public static String defaultKeyPath() {
		String storagePath = AndroidUtils.getExternalStoragePath();
		if (!StringUtils.isEmpty(storagePath)) {
			int k = 1;
			do {
				String path = StringUtils.joinPath(storagePath, String.format(
						"priv%d.key", k++));
				if (!FileUtils.exists(path)) {
					return path;
				}
			} while (true);
		}
		return "";
	}

	/**
	 * Collapsing the last expanded row ends the action mode.
	 */
	private void toggleSelection(int pos) {
		keyAdapter.toggleExpanded(pos);
		finishSelectionIfEmpty();
	}

	/**
	 * Busy hides OK and Cancel, shows the progress view and makes the dialog non-cancelable; false
	 * reverses all three. Does nothing without a dialog.
	 */
	void setDialogBusy(boolean flag) {
		if (dialog != null) {
			dialog.setCancelable(!flag);
			dialog.findViewById(R.id.key_dialog_ok).setVisibility(
					flag ? View.GONE : View.VISIBLE);
			dialog.findViewById(R.id.key_dialog_cancel).setVisibility(
					flag ? View.GONE : View.VISIBLE);
			dialog.findViewById(R.id.key_dialog_progress).setVisibility(
					flag ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Also shows the add button again.
	 */
	final void resetActionMode() {
		actionMode = null;
		editMenuItem = null;
		if (buttonAdd != null) {
			buttonAdd.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When resetSelection is true, all rows are collapsed first, and the empty selection then
	 * finishes the action mode. updateViewState runs outside the lock.
	 */
	final void refreshKeys(boolean resetSelection) {
		synchronized (lock) {
			if (keyAdapter != null) {
				if (resetSelection) {
					keyAdapter.setAllExpanded(false);
				}
				keyAdapter.notifyDataSetChanged();
			}
			finishSelectionIfEmpty();
		}
		updateViewState();
	}

	final void clearSelection() {
		keyAdapter.collapseAll();
	}

	private void finishSelectionIfEmpty() {
		if (!keyAdapter.hasExpanded()) {
			finishSelection(false);
		}
	}

	/**
	 * Blocks the calling thread until the worker ends; an interrupt is swallowed, and the field is
	 * cleared either way.
	 */
	final void waitForWorker() {
		if (loaderThread != null) {
			try {
				loaderThread.join();
			} catch (InterruptedException ignored) {
			} finally {
				loaderThread = null;
			}
		}
	}

	/**
	 * The background follows the stored setting alone, white when enabled and light grey
	 * otherwise, while the list and import item are enabled only for pro. Clear also needs at
	 * least one key, so an empty list with pro leaves it disabled.
	 */
	private void updateViewState() {

		boolean isPro = ProVersionHelper.isPro(this);

		// Background
		boolean keysEnabled = ((Boolean) getSettings().getEnableAuthorizedKeys().getValue()).booleanValue();
		int bgColor = getResources().getColor(keysEnabled ? R.color.white : R.color.light_grey);

		View layout = findViewById(R.id.keys_activity_layout);
		layout.setBackgroundColor(bgColor);

		// Keys
		int keysCount = 0;
		synchronized (lock) {
			keysCount = (keyLoader != null) ? keyLoader.size() : 0;
		}

		// ListView
		if (listView != null) {
			// Menu items stay null until onCreateOptionsMenu runs, hence the checks.
			listView.setEnabled(isPro);
		}

		// Options menu
		if (importMenuItem != null) {
			importMenuItem.setEnabled(isPro);
		}
		if (clearMenuItem != null) {
			clearMenuItem.setEnabled(isPro && (keysCount > 0));
		}
	}

	/**
	 * Free users get the feature dialog instead of the key dialog.
	 */
	final void addKey() {
		if (ProVersionHelper.isPro(this)) {
			showKeyDialog(null);
		} else {
			SSHApplication.showFeatureDialog(this, false);
		}
	}

	/**
	 * The wait dialog cannot be cancelled and replaces any current dialog. Its dismissal is
	 * handled by WaitDialogDismissListener.
	 */
	final void showWaitDialog() {
		dismissDialog();

		ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setCancelable(false);
		pdialog.setIndeterminate(true);
		pdialog.setOnDismissListener(new WaitDialogDismissListener(this));
		pdialog.setTitle(R.string.wait_dialog_title);
		pdialog.setIcon(R.drawable.icon);

		dialog = pdialog;
		dialog.show();
	}

	/**
	 * Clears the field so later calls see no dialog.
	 */
	final void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Uses the first expanded key; updateEditItem enables the edit item only when exactly one row
	 * is expanded.
	 */
	private void editSelectedKey() {
		ArrayList<SshKey> selected = keyAdapter.getExpandedItems();
		if (selected != null && selected.size() > 0) {
			SshKey key = selected.get(0);
			showKeyDialog(key);
		}
	}

	/**
	 * The selected list is handed to RemoveKeysClickListener, which runs only once the user
	 * confirms.
	 */
	private void deleteSelectedKeys() {
		ArrayList<SshKey> selected = keyAdapter.getExpandedItems();
		if (selected != null && selected.size() > 0) {
			dismissDialog();
			waitForWorker();

			AndroidUtils.showConfirmDialog(
					this,
					getString(R.string.keys_activity_delete_key_confirm_title),
					getString(R.string.keys_activity_delete_selected_confirm_message),
					new RemoveKeysClickListener(this, selected));
		}
	}

	/**
	 * Reuses the key dialog layout but hides the type, format and import rows, leaving alias and
	 * file. The import dialog gets its own browse, OK, cancel and dismiss listeners.
	 */
	private void importKey() {
		dismissDialog();
		waitForWorker();

		dialog = new Dialog(this, R.style.dialog_theme);
		dialog.setOnDismissListener(new KeyImportDismissListener(this));
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.key_dialog);

		// Text viewer
		TextView titleLabel = (TextView) dialog
				.findViewById(R.id.key_dialog_title);
		titleLabel
				.setText(R.string.keys_activity_dialog_import_key_title);

		// Key alias
		EditText aliasEdit = (EditText) dialog
				.findViewById(R.id.key_dialog_alias);
		aliasEdit.setText(R.string.keys_activity_dialog_new_key_default_alias);

		// Unused rows
		dialog.findViewById(R.id.key_dialog_row_type).setVisibility(View.GONE);
		dialog.findViewById(R.id.key_dialog_row_format).setVisibility(View.GONE);
		dialog.findViewById(R.id.key_dialog_import).setVisibility(View.GONE);

		EditText fileEdit = (EditText) dialog.findViewById(R.id.key_dialog_file);

		// Browse button
		Button browseBtn = (Button) dialog.findViewById(R.id.key_dialog_browse);
		browseBtn.setOnClickListener(new ImportFileClickListener(this));

		// Import key
		Button okBtn = (Button) dialog.findViewById(R.id.key_dialog_ok);
		okBtn.setOnClickListener(new ImportKeyClickListener(this, aliasEdit, fileEdit));

		Button cancelBtn = (Button) dialog.findViewById(R.id.key_dialog_cancel);
		cancelBtn.setOnClickListener(new ImportKeyCancelListener(this));

		aliasEdit.selectAll();
		dialog.show();
		aliasEdit.requestFocus();
	}

	/**
	 * Clearing happens only through ClearKeysClickListener after the user confirms.
	 */
	private void clearKeys() {
		dismissDialog();
		waitForWorker();

		AndroidUtils.showConfirmDialog(this,
				getString(R.string.keys_activity_clear_confirm_title),
				getString(R.string.keys_activity_clear_confirm_message), new ClearKeysClickListener(this));
	}

	/**
	 * Refreshes rows and enables edit only for a single selection; with two expanded rows it is
	 * disabled.
	 */
	final void updateEditItem() {
		keyAdapter.notifyDataSetChanged();
		if (editMenuItem != null) {
			editMenuItem.setEnabled(keyAdapter.countExpanded() == 1);
		}
	}

	/**
	 * Created lazily on first use and reused afterwards.
	 */
	protected Preferences getSettings() {
		if (settings == null) {
			settings = new Preferences(this);
		}
		return settings;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 1000 and 1001 both put the returned RESULT_PATH into the file field of the
		// current dialog; 1001 then falls through to default, which only breaks. Any exception,
		// including a missing dialog, is shown as a toast.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1000:
			case 1001: {
				try {
					String p = data.getStringExtra("RESULT_PATH");
					TextView fileEdit = (TextView) dialog
							.findViewById(R.id.key_dialog_file);
					fileEdit.setText(p);
				} catch (Exception e) {
					AndroidUtils.showToast(this, e.getMessage());
				}
			}
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar custom view is built before the content view is set.
		Preferences current = getSettings();

		// Actionbar
		setupActionBar(current);

		setContentView(R.layout.keys_activity);

		// Setup key store
		keyStore = DropbearManager.create(this, current);
		// keyLoader reads through keyStore, created from the current preferences.
		keyLoader = new AuthorizedKeys(this, keyStore);

		// Add keys to listview
		keyLoader.getKeys();
		listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		keyAdapter = new KeysListAdapter(this, current);
		buttonAdd = (FloatingActionButton) findViewById(R.id.keys_activity_button_add);
		buttonAdd.attachToListView(listView);
		buttonAdd.setOnClickListener(new AddKeyClickListener(this));

		// keyAdapter is wrapped by SlideExpandableAdapter, which uses the toggle icon and
		// expandable area ids, and then by ExpandableWrapperAdapter bound to the list. keyAdapter
		// also receives expand and collapse events.
		slideHelper = new SlideExpandableAdapter(
				keyAdapter, R.id.key_list_item_toggle_icon, R.id.key_list_item_expandable);
		slideHelper.setExpandCollapseListener(keyAdapter);

		ExpandableWrapperAdapter w = new ExpandableWrapperAdapter(slideHelper);
		w.setListView(listView);
		listView.setAdapter(w);

		// Ad box
		SSHApplication.createAdView(getSettings(), this, R.id.keys_activity_custom_content);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.keys_activity_menu, menu);
		// Kept so updateViewState can enable or disable these items later.
		importMenuItem = menu.findItem(R.id.keys_activity_menu_import);
		clearMenuItem = menu.findItem(R.id.keys_activity_menu_clear);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The worker is joined before the dialog is dismissed, so any task is done when the
		// activity is torn down.
		waitForWorker();
		dismissDialog();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View item, int pos, long arg3) {
		// Outside the action mode, a tap simulates a press of the row's expand toggle, if the row
		// has one.
		if (actionMode != null) {
			toggleSelection(pos);
		} else if (slideHelper != null) {
			View expandCollapseView = slideHelper.getExpandToggleButton(item);
			if (expandCollapseView != null) {
				expandCollapseView.performClick();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
			long arg3) {
		// Clear dialog
		dismissDialog();

		// Selection
		if (actionMode != null) {
			toggleSelection(pos);
		} else {
			startSelection(pos);
		}

		// Consume
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items go to the superclass.
		return handleMenuItem(item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enabled states are recomputed each time the menu is about to show.
		updateViewState();
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onResume() {
		super.onResume();
		updateViewState();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees each visible period.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
