/*
 * Posted by LicenseCallback. It toasts the message when an id was given and then always resets the
 * activity, so a null id means reset only.
 */
package berserker.android.apps.sshdroid;

import berserker.android.corelib.AndroidUtils;

class ShowMessageTask implements Runnable{
	
	final LicenseCallback callback;
	
	private final Integer messageId;
	
	ShowMessageTask(final LicenseCallback callback, final Integer messageId){
		
		this.callback = callback;
		this.messageId = messageId;
	}

	@Override
	public void run() {
		
		if(this.messageId != null){
			AndroidUtils.showToast(callback.activity, this.messageId.intValue());
		}
		callback.activity.reset();
	}
}
