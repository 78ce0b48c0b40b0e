// Stand-in for the Play Store in-app billing helper (outside code, not available here): it answers unpaid;
// only a test's own call to setPurchased(true) makes it answer purchased.
package berserker.android.apps.sshdroid;

import android.app.Activity;
import android.content.Context;

public class BillingHelper {

	private static boolean purchased = false;

	public BillingHelper(final Context context) {
	}

	/** For tests only: whether the next purchase flows answer purchased. */
	public static void setPurchased(final boolean value) {
		purchased = value;
	}

	public void startSetup(final com.android.vending.b.l listener) {
		listener.a(new com.android.vending.b.n(0, "Setup successful."));
	}

	public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode, final com.android.vending.b.k listener) {
		if (purchased) {
			listener.a(new com.android.vending.b.n(0, "Success"), new com.android.vending.b.p(sku));
		} else {
			listener.a(new com.android.vending.b.n(1, "Not paid"), null);
		}
	}
}
