/*
 * Shows the stored SSH keys in a ListView backed by KeyListAdapter and runs every key action
 * through one dialog held in the dialog field. A short click opens the edit dialog and a long
 * click opens an edit/delete menu. The options menu opens the new-key, load-key and delete-all
 * dialogs. The new, edit, load, delete and delete-all paths first call dismissDialog and then
 * joinLoadThread, so any running loadThread has ended before the next key operation starts. Button
 * and dismiss handlers are separate listener classes that are given this activity. refreshKeyList
 * and onPrepareOptionsMenu share the lock monitor around the adapter and keyManager.
 */
package berserker.android.apps.sshdroidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import berserker.android.corelib.FileUtils;
import berserker.android.corelib.PathUtils;
import berserker.android.corelib.Utils;

abstract public class IKeysActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AppComponent {
	
	/**
	 * Monitor that guards access to keyAdapter in refreshKeyList and to keyManager in
	 * onPrepareOptionsMenu.
	 */
	Object lock = new Object();
	KeyManager keyManager = null;
	DaemonController daemonBinder = null;
	private Preferences prefs = null;
	/**
	 * The dialog currently open. dismissDialog closes it and sets it to null, and onActivityResult
	 * writes the browsed path into its key_path view.
	 */
	Dialog dialog = null;
	Handler handler = new Handler();
	/**
	 * Background key-loading thread. joinLoadThread blocks on it and clears it, and the key and
	 * load dialogs are opened only after that join.
	 */
	KeyThread loadThread = null;
	KeyListAdapter keyAdapter = null;
	
	/**
	 * Kept from onCreateOptionsMenu so that onPrepareOptionsMenu can enable it only while keys
	 * exist. It stays null until the menu is first created.
	 */
	private MenuItem deleteMenuItem = null;

	// Swaps the dialog buttons for the progress indicator while busy.
	void setDialogBusy(final boolean busy) {
		// Does nothing when no dialog is open. The ok, cancel and progress ids must exist in the
		// current dialog's layout, because findViewById returns null for a missing view.
		if (dialog != null) {
			// Only a busy dialog ignores the back key.
			dialog.setCancelable(!busy);
			dialog.findViewById(R.id.ok_button).setVisibility(busy ? View.GONE : View.VISIBLE);
			dialog.findViewById(R.id.cancel_button).setVisibility(busy ? View.GONE : View.VISIBLE);
			dialog.findViewById(R.id.progress).setVisibility(!busy ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Has two modes. With k null it creates a new key and prefills a default name and the next
	 * free file path. With k set it edits that key: only the name stays editable, and path, type,
	 * bits and export are disabled. KeyOkListener receives k and all the input views.
	 */
	final void showKeyDialog(final SshKey k) {
		dismissDialog(); // Dismiss previous dialog (if any).
		joinLoadThread(); // Wait for loading key to finish.
		dialog = new Dialog(IKeysActivity.this);
		dialog.setOnDismissListener(new KeyDialogDismissListener(this));
		// Window flags and features must be set before setContentView, or Android throws, so these
		// calls stay above it.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.key_dialog);
		// Set title.
		final TextView titleText = (TextView) dialog.findViewById(R.id.dialog_title);
		if (k != null) {
			titleText.setText(getString(R.string.key_edit_title, k.getName()));
		} else {
			titleText.setText(R.string.key_new_title);
		}
		final EditText nameText = (EditText) dialog.findViewById(R.id.key_name);
		final EditText pathText = (EditText) dialog.findViewById(R.id.key_path);
		final Spinner typeSpinner = ((Spinner) dialog.findViewById(R.id.key_type));
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.key_types, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter1);
		
		final Spinner bitSpinner = ((Spinner) dialog.findViewById(R.id.key_bits));
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.key_bits, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bitSpinner.setAdapter(adapter);
		final Button button01 = (Button) dialog.findViewById(R.id.browse_button);
		button01.setOnClickListener(new KeyBrowseListener(this));
		final CheckBox exportBox = (CheckBox) dialog.findViewById(R.id.key_checkbox);
		if (k != null) {
			nameText.setText(k.getName());
			exportBox.setEnabled(false);
			pathText.setEnabled(false);
			typeSpinner.setEnabled(false);
			bitSpinner.setEnabled(false);
		} else {
			nameText.setText(R.string.key_default_name);
			// The path is an empty string when the keys directory is unknown; see newKeyFileName.
			pathText.setText(newKeyFileName());
		}
		final Button loadButton = (Button) dialog.findViewById(R.id.ok_button);
		loadButton.setOnClickListener(new KeyOkListener(this, k, nameText, pathText, typeSpinner, bitSpinner, exportBox));
		final Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new KeyCancelListener(this));
		nameText.selectAll();
		dialog.show();
		nameText.requestFocus();
	}

	/**
	 * Closes any open dialog and waits for loading before asking. With a null key, no confirmation
	 * is shown. DeleteKeyListener receives the key to act on if the user confirms.
	 */
	void confirmDeleteKey(final SshKey k) {
		dismissDialog();
		joinLoadThread();
		if (k != null) {
			Utils.confirm(this, getString(R.string.key_delete_title), getString(R.string.key_delete_message, k.getName()),
					new DeleteKeyListener(this, k));
		}
	}

	/**
	 * Tells the adapter to redraw its rows. It does nothing before onCreate has set keyAdapter.
	 */
	void refreshKeyList() {
		synchronized (lock) {
			if (keyAdapter != null) {
				keyAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Probes priv1.key, priv2.key and so on in the keys directory and returns the first path that
	 * does not exist. For example, if priv1.key and priv2.key exist, the result is the directory
	 * combined with priv3.key. The loop has no upper bound and ends only when it finds a free
	 * name. It returns an empty string when the keys directory is empty.
	 */
	public static String newKeyFileName() {
		final String keyHome = Utils.getKeysDirectory();
		if (!Utils.isEmpty(keyHome)) {
			String fileName = "";
			for (int i = 1;; ++i) {
				fileName = PathUtils.combine(keyHome, String.format("priv%d.key", i));
				if (!FileUtils.exists(fileName)) {
					break;
				}
			}
			return fileName;
		} else {
			return "";
		}
	}

	/**
	 * Blocks the calling thread until loadThread ends. An interrupt is swallowed, and the field is
	 * cleared in finally either way, so a second call returns at once.
	 */
	final void joinLoadThread() {
		if (loadThread != null) {
			try {
				loadThread.join();
			} catch (InterruptedException e) {
			} finally {
				loadThread = null;
			}
		}
	}

	final void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Replaces any open dialog with a progress dialog that the back key cannot close.
	 * ProgressDismissListener receives this activity.
	 */
	void showProgressDialog() {
		dismissDialog();
		dialog = new Dialog(this);
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new ProgressDismissListener(this));
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progress_dialog);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker leaves the dialog's path unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// Check to see which dialog we are returning from.
		switch (requestCode) {
		// Both request codes are handled the same way: the RESULT_PATH extra is copied into the
		// key_path field of the open dialog. Any exception is caught and its message is shown to
		// the user.
		case 1000:
		case 1001:
			try {
				final TextView pathText = (TextView) dialog.findViewById(R.id.key_path);
				pathText.setText(data.getStringExtra("RESULT_PATH"));
			} catch (Exception e) {
				Utils.showMessage(this, e.getMessage());
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.keys);
		// Preferences is built once. DaemonController needs it and KeyManager needs the
		// controller, so this order must hold.
		if (prefs == null) {
			prefs = new Preferences(this);
		}
		daemonBinder = DaemonController.create(this, this, prefs);
		keyManager = new KeyManager(this, daemonBinder);
		// An empty key store only shows a notice; the list is still set up below.
		if (keyManager.getKeys().size() == 0) {
			Utils.showMessageResource(this, R.string.no_keys);
		}
		((TextView) findViewById(R.id.title)).setText(getAppName());
		// Setup list view.
		final ListView listView = (ListView) this.findViewById(R.id.key_list);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		keyAdapter = new KeyListAdapter(this);
		listView.setAdapter(keyAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids FIRST, FIRST+1 and FIRST+2 are the cases matched in onOptionsItemSelected,
		// so changing one means changing the other.
		menu.add(Menu.NONE, Menu.FIRST, 1, R.string.menu_new_key).setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, Menu.FIRST + 1, 2, R.string.menu_load_key).setIcon(android.R.drawable.ic_menu_search);
		deleteMenuItem = menu.add(Menu.NONE, Menu.FIRST + 2, 3, R.string.menu_delete_keys).setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Waits for the load thread before closing the dialog, so loading has ended before the
		// activity is torn down.
		joinLoadThread();
		dismissDialog();
		super.onDestroy();
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
		// A click on a row for which the adapter returns a key opens that key in edit mode.
		// Positions without a key are ignored.
		if (keyAdapter != null) {
			final SshKey k2 = keyAdapter.getKey(position);
			if (k2 != null) {
				showKeyDialog(k2);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, final int position, long id) {
		dismissDialog();
		if (keyAdapter != null) {
			final SshKey _k2 = keyAdapter.getKey(position);
			if (_k2 != null) {
				// Item order matters: index 0 is edit and index 1 is delete when the choice
				// reaches KeyOptionsListener.
				ArrayList<String> items = new ArrayList<String>();
				items.add(getResources().getString(R.string.key_edit));
				items.add(getResources().getString(R.string.key_delete));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(_k2.getLabel());
				builder.setIcon(R.drawable.key);
				builder.setItems((CharSequence[]) (items.toArray(new String[items.size()])), new KeyOptionsListener(this, _k2)).create();
				AlertDialog alertDialog = builder.create();
				// Stored in the shared field so that dismissDialog can close it like the other
				// dialogs.
				dialog = alertDialog;
				dialog.show();
			}
		}
		
		// Returning true consumes the long press even when no key was found, so the click handler
		// does not fire as well.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case Menu.FIRST:
			showKeyDialog(null); // Show generate key dialog.
			break;
		case Menu.FIRST + 1:
			dismissDialog(); // Dismiss previous dialog (if any).
			joinLoadThread(); // Wait for loading key to finish.
			// Create dialog to load keys.
			dialog = new Dialog(IKeysActivity.this);
			dialog.setOnDismissListener(new LoadDialogDismissListener(this));
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.key_dialog);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(R.string.key_load_title);
			final EditText nameText = (EditText) dialog.findViewById(R.id.key_name);
			nameText.setText(R.string.key_default_name);
			dialog.findViewById(R.id.key_type_row).setVisibility(View.GONE);
			dialog.findViewById(R.id.key_bits_row).setVisibility(View.GONE);
			dialog.findViewById(R.id.key_checkbox).setVisibility(View.GONE);
			final EditText pathText = (EditText) dialog.findViewById(R.id.key_path);
			final Button button02 = (Button) dialog.findViewById(R.id.browse_button);
			button02.setOnClickListener(new LoadBrowseListener(this));
			// Setup load button.
			final Button loadButton = (Button) dialog.findViewById(R.id.ok_button);
			loadButton.setOnClickListener(new LoadOkListener(this, nameText, pathText));
			// Setup cancel button.
			final Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
			cancelButton.setOnClickListener(new LoadCancelListener(this));
			nameText.selectAll();
			dialog.show();
			nameText.requestFocus();
			break;
		case Menu.FIRST + 2:
			dismissDialog(); // Dismiss previous dialog (if any).
			joinLoadThread(); // Wait for loading key to finish.
			// Delete all keys when requested by user.
			Utils.confirm(this, getString(R.string.delete_all_title), getString(R.string.delete_all_message),
					new DeleteAllKeysListener(this));
			break;
		default:
			handled = false;
	}
	return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Available key count.
		int keyCount = 0;
		// Reads the count under lock. keyCount stays 0 when keyManager is null, which disables the
		// delete-all item.
		synchronized (lock) {
			if (keyManager != null) {
				keyCount = keyManager.getKeyCount();
			}
		}
		// Enable/disable controls depending on key count.
		if (deleteMenuItem != null) {
			deleteMenuItem.setEnabled(keyCount > 0);
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
