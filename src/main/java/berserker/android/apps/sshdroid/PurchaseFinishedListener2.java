/*
 * Handles the end of a purchase flow for PurchaseActivity. When result.a() is 0 or 7, it records
 * the pro unlock and shows a message. Any other value restarts setup with an error text that
 * carries result.b().
 */
package berserker.android.apps.sshdroid;

import android.util.Log;

class PurchaseFinishedListener2 implements com.android.vending.b.k{

	final PurchaseActivity activity;
	
	PurchaseFinishedListener2(final PurchaseActivity activity){

		this.activity = activity;
	}

	public void a(final com.android.vending.b.n result, final com.android.vending.b.p purchase){
		
		Log.d("SSHDroid", "Purchase finished: " + result);
		
		switch (result.a()){
			case 0:
				Log.d("SSHDroid", "Purchase successful");
				ProVersionHelper.applyPurchase(activity, purchase);
				activity.showError(R.string.purchase_activity_message_purchase_completed);
				break;
				
			case 7:
				Log.d("SSHDroid", "Purchase restored");
				
				// With a null purchase the flag is set directly, since applyPurchase ignores null.
				if (purchase != null){
					ProVersionHelper.applyPurchase(activity, purchase);
				}
				else{
					ProVersionHelper.setProUnlocked(activity, true);
				}
				activity.showError(R.string.purchase_activity_message_purchase_restored);
				break;
				
			default:
				Log.d("SSHDroid", "Purchase failed");
				activity.startSetup(activity.getString(R.string.error_in_app_billing_purchase_error, new Object[] { result.b() }));
		}
	}
}
