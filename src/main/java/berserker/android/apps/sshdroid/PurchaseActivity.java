/*
 * Started with an extra naming the calling activity's class, it runs the billing setup at once;
 * setup failures come back through startSetup with a message. Every message dialog, when
 * dismissed, runs a RetryPurchaseTask, and returnToCaller restarts the saved caller by class name
 * and finishes this activity.
 */
package berserker.android.apps.sshdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Buys the pro version through in-app billing, shows the outcome, then returns to the screen that opened it.
 */
public class PurchaseActivity extends Activity{

	private static final String EXTRA_CALLER = "caller";

	/** The sku of the pro version. */
	private static final String SKU = "1";

	final com.android.vending.b.k purchaseListener = new PurchaseFinishedListener2(this);

	public static Intent createIntent(final Context context, final String callerClassName){

		final Intent intent = new Intent(context, PurchaseActivity.class);
		// The caller is kept as a class name so returnToCaller can rebuild an intent for it.
		intent.putExtra(EXTRA_CALLER, callerClassName);
		return intent;
	}

	public static Intent createCallerIntent(final Activity caller){

		// The caller's runtime class name, subclass included.
		return createIntent(caller, getActivityClassName(caller));
	}

	public static String getActivityClassName(final Activity activity){

		return activity.getClass().getName();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		// A null message means a first attempt: setup starts instead of an error being shown.
		startSetup(null);
	}

	/**
	 * Starts the billing setup, which launches the purchase; after a failure, the error message is shown instead.
	 */
	void startSetup(final String errorMessage){

		if (errorMessage != null){
			showMessage(errorMessage);
		}
		else{
			final BillingHelper helper = new BillingHelper(this);
			// The listener is given the helper and the sku so it can launch the purchase once
			// setup ends.
			helper.startSetup(new PurchaseSetupListener(this, helper, SKU));
		}
	}

	void showError(final int messageId){

		showMessage(getString(messageId));
	}

	/**
	 * Closing the message returns to the caller.
	 */
	private void showMessage(final String message){

		final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, new DismissDialogListener()).create();
		// Runs the task on any dismissal, whether by the button or by back.
		dialog.setOnDismissListener(new RunOnDismissListener(new RetryPurchaseTask(this)));
		dialog.show();
	}

	/**
	 * Brings the calling screen back (recreated, so it shows the pro state) and closes this one.
	 */
	void returnToCaller(){

		final String caller = getIntent().getStringExtra(EXTRA_CALLER);
		// Without a recorded caller this screen just closes.
		if (caller != null){
			final Intent intent = new Intent();
			intent.setClassName(this, caller);
			// An existing instance of the caller is reused, and the activities above it are
			// removed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
}
