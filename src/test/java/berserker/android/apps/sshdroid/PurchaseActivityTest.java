/*
 * Follows the purchase flow against BillingHelper, whose static purchased flag decides whether
 * launchPurchaseFlow answers paid or unpaid. The unpaid test goes the whole way from a caller's
 * upgrade dialog to PurchaseActivity and back to the caller; the paid test starts PurchaseActivity
 * from its createIntent factory. tearDown resets the static flag and the stored pro flag so
 * neither leaks into later tests.
 */
package berserker.android.apps.sshdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		BillingHelper.setPurchased(false);
		ProVersionHelper.storeProFlag(app, false);
	}

	/** Upgrade dialog opens the purchase; unpaid: the error is shown, then the caller comes back, still free. */
	@Test
	public void unpaidPurchaseReturnsToCaller() {
		HelpActivity caller = Robolectric.setupActivity(HelpActivity.class);
		// showFeatureDialog opens the upgrade dialog over the caller; the intent its upgrade
		// button starts carries the caller, so PurchaseActivity can return there.
		SSHApplication.showFeatureDialog(caller, false);
		ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_version_dialog_upgrade).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());

		// setup() runs the purchase flow during creation, so the unpaid answer has already
		// produced the error dialog.
		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The billing result's message, "Not paid", is formatted into the error string.
		assertEquals(purchase.getString(R.string.error_in_app_billing_purchase_error, "Not paid"), shadowOf(error).getMessage());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Confirming the error finishes the purchase screen and starts the caller again, without
		// storing the pro flag.
		assertTrue(purchase.isFinishing());
		assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(ProVersionHelper.isPro(app));
	}

	/** A purchase the test makes the billing stand-in answer as paid stores the pro flag. */
	@Test
	public void paidPurchaseUnlocksPro() {
		// Set before the activity is built, because the flow runs during setup.
		BillingHelper.setPurchased(true);
		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
				PurchaseActivity.createIntent(app, HelpActivity.class.getName())).setup().get();
		assertEquals(purchase.getString(R.string.purchase_activity_message_purchase_completed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(ProVersionHelper.isPro(app));
	}
}
