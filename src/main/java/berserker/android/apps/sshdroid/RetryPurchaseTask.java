/*
 * Runnable that sends the purchase activity back to its caller when run.
 */
package berserker.android.apps.sshdroid;

class RetryPurchaseTask implements Runnable {
	
	final PurchaseActivity activity;
	
	RetryPurchaseTask(final PurchaseActivity activity){

		this.activity = activity;
	}

	public void run(){
		
		this.activity.returnToCaller();
	}
}
