/*
 * Drives OptionsActivity under Robolectric by calling preference click listeners directly and
 * answering the dialogs they open, then checks what reaches Preferences, preference summaries,
 * toasts and started intents. Each test builds its own activity with setupActivity. The click and
 * choose helpers drain the main looper after acting, so posted dialogs and activity starts are in
 * place before the assertions. tearDown clears the pro flag, so a test that grants pro leaves
 * later tests on the free path.
 */
package berserker.android.apps.sshdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

	@After
	public void tearDown() {
		ProVersionHelper.storeProFlag(RuntimeEnvironment.getApplication(), false);
	}

	/**
	 * Calls the listener itself instead of clicking a view, so it works on a preference that has
	 * no bound row; a preference with no click listener makes this throw NullPointerException.
	 */
	private static void click(OptionsActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		// Runs posted main-looper work, so a dialog or activity start triggered by the listener is
		// visible to the caller.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Entries store under the keys Preferences reads; the port shows as its summary. */
	@Test
	public void storesSettings() {
		// setupActivity runs create, start and resume, so the preference screen exists before
		// findPreference is called.
		OptionsActivity activity = Robolectric.setupActivity(OptionsActivity.class);
		((CheckBoxPreference) activity.findPreference("auto_start_boot")).setChecked(true);
		((EditTextPreference) activity.findPreference("port")).setText("2022");

		// A new Preferences object sees the values the two widgets wrote, which shows both sides
		// use the same keys.
		Preferences prefs = new Preferences(activity);
		assertEquals(Boolean.TRUE, prefs.getAutoStartBoot().getValue());
		assertEquals("2022", prefs.getPort().getValue());
		assertEquals("2022", activity.findPreference("port").getSummary());
	}

	/**
	 * Opens the home-directory chooser and picks an item by position; when typed is non-null it
	 * fills the follow-up input dialog and confirms it, and null means the chosen item asks for
	 * nothing.
	 */
	private static void choose(OptionsActivity activity, int item, String typed) {
		click(activity, "home_directory");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		if (typed != null) {
			// After the item click the latest alert dialog is the input dialog, not the chooser.
			AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(input).getView()).setText(typed);
			input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fixed choices, a typed directory, an empty one (default) and an invalid one (message). */
	@Test
	public void homeDirectoryChooser() {
		OptionsActivity activity = Robolectric.setupActivity(OptionsActivity.class);
		// Item 2 is a fixed choice that stores "/" without asking for input.
		choose(activity, 2, null);
		assertEquals("/", activity.settings.getHomeDirectory().getValue());
		assertEquals("/", activity.findPreference("home_directory").getSummary());

		// The JVM temp directory exists on the test machine, so it passes the directory check.
		String dir = System.getProperty("java.io.tmpdir");
		choose(activity, 3, dir);
		assertEquals(dir, activity.settings.getHomeDirectory().getValue());
		// An empty entry falls back to Preferences.getDefaultHomeDirectory() rather than storing
		// an empty path.
		choose(activity, 3, "");
		assertEquals(Preferences.getDefaultHomeDirectory(), activity.settings.getHomeDirectory().getValue());
		// A directory that does not exist is answered with a toast that names it.
		choose(activity, 3, "/no/such/dir");
		assertEquals(activity.getString(R.string.error_invalid_directory, "/no/such/dir"), ShadowToast.getTextOfLatestToast());
	}

	/** Free: pro is offered on the first opening only; the whitelist needs pro; purchase opens its screen. */
	@Test
	public void entries() {
		Application app = RuntimeEnvironment.getApplication();
		OptionsActivity activity = Robolectric.setupActivity(OptionsActivity.class);
		// On the free version the upgrade offer appears as the screen opens, and after dismissal
		// the launch counter reads 1.
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer instanceof UpgradeDialog);
		offer.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.settings.getOptionsLaunchNumber().getValue());

		click(activity, "wifi_whitelist_screen");
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
		// The whitelist click opened a new upgrade dialog, not the first offer again, and started
		// no activity.
		assertNotSame(offer, ShadowDialog.getLatestDialog());
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		click(activity, "purchase");
		assertEquals(PurchaseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Granting pro needs no new activity: the same instance now opens the whitelist screen.
		ProVersionHelper.storeProFlag(app, true);
		click(activity, "wifi_whitelist_screen");
		assertEquals(WiFiWhiteListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The authorized-keys entry works through its intent rather than a click listener, so only
		// the intent's target is checked.
		assertEquals(KeysActivity.class.getName(), activity.findPreference("authorized_keys").getIntent().getComponent().getClassName());
	}
}
