/*
 * Receives the billing setup result for PurchaseActivity. When result.c() is true, it starts the
 * purchase flow for the stored sku, and the activity's purchaseListener receives the outcome.
 * Otherwise it restarts setup with an error text.
 */
package berserker.android.apps.sshdroid;

import android.util.Log;

class PurchaseSetupListener implements com.android.vending.b.l{

	final PurchaseActivity activity;

	private final BillingHelper helper;
	private final String sku;
	
	PurchaseSetupListener(final PurchaseActivity activity, final BillingHelper helper, final String sku){

		this.activity = activity;

		this.helper = helper;
		this.sku = sku;
	}

	public void a(final com.android.vending.b.n result){

		Log.d("SSHDroid", "Setup finished.");

		if (result.c()){

			Log.d("SSHDroid", "Setup successful, launching purchase");
			
			this.helper.launchPurchaseFlow(activity, sku, 10001, activity.purchaseListener);
		}
		else{

			activity.startSetup(activity.getString(R.string.error_in_app_billing_setup_error, new Object[] { result.b()}));
		}
	}
}
