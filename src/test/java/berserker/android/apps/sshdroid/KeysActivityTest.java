package berserker.android.apps.sshdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import berserker.android.uilib.FilePicker;
import berserker.android.uilib.switchwidget.Switch;
import berserker.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeysActivityTest {

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private String keysFile;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ProVersionHelper.storeProFlag(app, true);
		keysFile = DropbearManager.create(app, new Preferences(app)).getAuthorizedKeysFile();
		new File(keysFile).getParentFile().mkdirs();
	}

	@After
	public void tearDown() {
		ProVersionHelper.storeProFlag(app, false);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu as the activity creates and prepares it. */
	private static Menu menu(KeysActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Clicks OK in the open key dialog and lets its task finish. */
	private static void ok(KeysActivity activity) {
		activity.dialog.findViewById(R.id.key_dialog_ok).performClick();
		activity.waitForWorker();
		idle();
	}

	private static EditText field(KeysActivity activity, int id) {
		return (EditText) activity.dialog.findViewById(id);
	}

	private static String row(KeysActivity activity, int pos) {
		ListView list = activity.getListView();
		android.view.View v = list.getAdapter().getView(pos, null, list);
		return ((TextView) v.findViewById(R.id.key_list_item_alias)).getText() + " "
				+ ((TextView) v.findViewById(R.id.key_list_item_type)).getText();
	}

	/** New key: checks, dropbearkey + dropbearconvert, authorized under the alias; the import box reads it back. */
	@Test
	public void generatesNewKey() throws Exception {
		KeysActivity activity = Robolectric.setupActivity(KeysActivity.class);
		String key = new File(tmp.getRoot(), "id_laptop").getPath();
		activity.findViewById(R.id.keys_activity_button_add).performClick();
		field(activity, R.id.key_dialog_alias).setText("");
		field(activity, R.id.key_dialog_file).setText(key);
		ok(activity);
		assertEquals(app.getString(R.string.key_dialog_alias_invalid), ShadowToast.getTextOfLatestToast());
		assertNull(activity.loaderThread);
		field(activity, R.id.key_dialog_alias).setText("laptop");
		field(activity, R.id.key_dialog_file).setText("");
		ok(activity);
		assertEquals(app.getString(R.string.key_dialog_file_invalid), ShadowToast.getTextOfLatestToast());

		field(activity, R.id.key_dialog_file).setText(key);
		ok(activity);
		assertTrue(read(key).startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"));
		String saved = read(keysFile);
		assertTrue(saved, saved.matches("ssh-rsa AAAA\\S+ laptop"));
		assertNull(activity.dialog);
		assertEquals("laptop RSA", row(activity, 0));

		// The existing OpenSSH key at the path gives the same public part: a duplicate.
		activity.addKey();
		field(activity, R.id.key_dialog_alias).setText("again");
		field(activity, R.id.key_dialog_file).setText(key);
		((CheckBox) activity.dialog.findViewById(R.id.key_dialog_import)).setChecked(true);
		ok(activity);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The key already exists"));
		assertEquals(saved, read(keysFile));
		assertNotNull(activity.dialog);
	}

	/** Import: browse returns the path, a missing file and a duplicate are refused. */
	@Test
	public void importsPublicKeyFile() throws Exception {
		File pub = tmp.newFile("id.pub");
		FileUtils.writeFile(pub.getPath(), "ssh-dss QUJD someone@host\n");
		KeysActivity activity = Robolectric.setupActivity(KeysActivity.class);
		shadowOf(activity).clickMenuItem(R.id.keys_activity_menu_import);
		field(activity, R.id.key_dialog_alias).setText("phone");
		field(activity, R.id.key_dialog_file).setText(pub.getPath() + ".missing");
		ok(activity);
		assertEquals(app.getString(R.string.key_dialog_file_invalid), ShadowToast.getTextOfLatestToast());
		assertNull(activity.loaderThread);

		activity.dialog.findViewById(R.id.key_dialog_browse).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(FilePicker.class.getName(), picker.getComponent().getClassName());
		assertEquals(0, picker.getIntExtra("SELECTION_MODE", -1));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", pub.getPath()));
		assertEquals(pub.getPath(), field(activity, R.id.key_dialog_file).getText().toString());
		ok(activity);
		assertEquals("ssh-dss QUJD phone", read(keysFile));
		assertEquals("phone DSS", row(activity, 0));

		shadowOf(activity).clickMenuItem(R.id.keys_activity_menu_import);
		field(activity, R.id.key_dialog_file).setText(pub.getPath());
		ok(activity);
		assertEquals(app.getString(R.string.sshkeys_key_already_exists, "QUJD"), ShadowToast.getTextOfLatestToast());
	}

	/** Rows expand and collapse; long press selects; edit only with one key selected; edit alias, then delete the selection. */
	@Test
	public void editsAndDeletesSelectedKeys() throws Exception {
		FileUtils.writeFile(keysFile, "ssh-rsa QUJD one\r\nssh-rsa REVG two");
		KeysActivity activity = Robolectric.setupActivity(KeysActivity.class);
		ListView list = activity.getListView();
		android.view.View item = list.getAdapter().getView(0, null, list);
		activity.onItemClick(list, item, 0, 0);
		assertEquals(android.view.View.VISIBLE, item.findViewById(R.id.key_list_item_expandable).getVisibility());
		activity.onItemClick(list, item, 0, 0);
		assertEquals(android.view.View.GONE, item.findViewById(R.id.key_list_item_expandable).getVisibility());

		activity.onItemLongClick(list, null, 0, 0);
		assertNotNull(activity.actionMode);
		assertTrue(activity.editMenuItem.isEnabled());
		activity.onItemClick(list, null, 1, 1);
		assertFalse(activity.editMenuItem.isEnabled());
		activity.onItemClick(list, null, 1, 1);
		assertTrue(activity.editMenuItem.isEnabled());

		activity.handleMenuItem(activity.editMenuItem);
		assertEquals("one", field(activity, R.id.key_dialog_alias).getText().toString());
		field(activity, R.id.key_dialog_alias).setText("work");
		ok(activity);
		assertEquals("ssh-rsa QUJD work\r\nssh-rsa REVG two", read(keysFile));
		assertNull(activity.actionMode);

		activity.onItemLongClick(list, null, 0, 0);
		activity.handleMenuItem(activity.actionMode.getMenu().findItem(R.id.keys_activity_menu_selection_item_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		activity.waitForWorker();
		idle();
		assertEquals("ssh-rsa REVG two", read(keysFile));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("two RSA", row(activity, 0));
	}

	/** Clear all after confirmation; the clear item needs keys. */
	@Test
	public void clearsAllKeys() throws Exception {
		FileUtils.writeFile(keysFile, "ssh-rsa QUJD one\r\nssh-rsa REVG two");
		KeysActivity activity = Robolectric.setupActivity(KeysActivity.class);
		shadowOf(activity).clickMenuItem(R.id.keys_activity_menu_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		activity.waitForWorker();
		idle();
		assertEquals("", read(keysFile));
		assertEquals(0, activity.getListView().getAdapter().getCount());
		assertFalse(menu(activity).findItem(R.id.keys_activity_menu_clear).isEnabled());
	}

	/** The switch stores the setting and colours the screen; free users get the upgrade dialog instead. */
	@Test
	public void switchFollowsSettingAndProState() {
		KeysActivity activity = Robolectric.setupActivity(KeysActivity.class);
		Switch toggle = (Switch) activity.getSupportActionBar().getCustomView().findViewById(R.id.keys_activity_toggle_enabled);
		assertTrue(toggle.isChecked());
		toggle.setChecked(false);
		assertEquals(Boolean.FALSE, new Preferences(app).getEnableAuthorizedKeys().getValue());
		assertEquals(app.getResources().getColor(R.color.light_grey),
				((ColorDrawable) activity.findViewById(R.id.keys_activity_layout).getBackground()).getColor());

		ProVersionHelper.storeProFlag(app, false);
		activity = Robolectric.setupActivity(KeysActivity.class);
		toggle = (Switch) activity.getSupportActionBar().getCustomView().findViewById(R.id.keys_activity_toggle_enabled);
		toggle.setChecked(true);
		idle();
		assertFalse(toggle.isChecked());
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
		assertEquals(Boolean.FALSE, new Preferences(app).getEnableAuthorizedKeys().getValue());
		assertFalse(menu(activity).findItem(R.id.keys_activity_menu_import).isEnabled());
		activity.findViewById(R.id.keys_activity_button_add).performClick();
		assertNull(activity.dialog);
	}

	/** The picker walks into directories and returns the file clicked (or, in mode 1, the name typed). */
	@Test
	public void filePickerReturnsChosenPath() throws Exception {
		File dir = tmp.newFolder("keys");
		File file = new File(dir, "a.pub");
		file.createNewFile();
		Intent in = new Intent(app, FilePicker.class).putExtra("START_PATH", tmp.getRoot().getPath()).putExtra("SELECTION_MODE", 0);
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, in).setup().get();
		ListView list = picker.getListView();
		list.performItemClick(null, 1, 1); // keys/
		list.performItemClick(null, 1, 1); // a.pub
		assertTrue(picker.isFinishing());
		assertEquals(file.getPath(), shadowOf(picker).getResultIntent().getStringExtra("RESULT_PATH"));

		picker = Robolectric.buildActivity(FilePicker.class, new Intent(in).putExtra("SELECTION_MODE", 1)).setup().get();
		((EditText) picker.findViewById(R.id.file_picker_name)).setText("new.key");
		picker.findViewById(R.id.file_picker_select).performClick();
		assertEquals(new File(tmp.getRoot(), "new.key").getPath(), shadowOf(picker).getResultIntent().getStringExtra("RESULT_PATH"));
	}
}
