/*
 * Runnable holding a status code and message, passed to service.logMessage when it runs, so the
 * call can be posted elsewhere.
 */
package berserker.android.apps.sshdroid;

class NotifyRunnable implements Runnable
{
	final SSHService service;
	private final int status;
	private final String message;

	NotifyRunnable(SSHService service, int status, String message)
	{
		this.service = service;
		this.status = status;
		this.message = message;
	}

	@Override
	public void run()
	{
		service.logMessage(this.status, this.message);
	}
}
