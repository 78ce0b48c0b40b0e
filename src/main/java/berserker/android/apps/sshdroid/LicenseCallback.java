/*
 * Receives the license check outcome for MainActivity and reports it through the activity's
 * handler. Each outcome posts a ShowMessageTask, which may toast a message and then resets the
 * activity. A positive outcome first stores the pro flag.
 */
package berserker.android.apps.sshdroid;

/**
* Implementation of license callback
*/
class LicenseCallback implements com.android.vending.licensing.LicenseCheckerCallback{

	final MainActivity activity;
	
	private com.android.vending.licensing.u licenseChecker;
	
	public LicenseCallback(final MainActivity activity, final com.android.vending.licensing.u licenseChecker){

		this.activity = activity;
		this.licenseChecker = licenseChecker;
	}
	
	/**
	 * Posting through the handler moves the toast and the reset onto the handler's thread instead
	 * of the callback's.
	 */
	private void showMessage(final Integer messageId){
		
		activity.handler.post(new ShowMessageTask(this, messageId));
	}
	
	@Override
	public void allow(){
		
		ProVersionHelper.storeProFlag(activity, true);
		
		showMessage(R.string.pro_version_upgraded);
	}

	@Override
	public void applicationError(final com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode applicationErrorCode){
		
		showMessage(R.string.pro_version_license_check_error);
	}

	@Override
	public void dontAllow(){
		// A message is shown only when a checker is present and its b() equals NOT_LICENSED.
		// Otherwise a null id posts a task that only resets.
		final boolean notLicensed =	this.licenseChecker != null && 
									this.licenseChecker.b() == com.android.vending.licensing.r.NOT_LICENSED;
		
		final Integer messageId = notLicensed ? Integer.valueOf(R.string.pro_version_license_check_error) : null;
		
		showMessage(messageId);
	}
}
