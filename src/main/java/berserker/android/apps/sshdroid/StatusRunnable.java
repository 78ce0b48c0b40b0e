/*
 * Runnable that passes its fixed status to service.broadcastState when run, so the broadcast can
 * be posted elsewhere.
 */
package berserker.android.apps.sshdroid;

class StatusRunnable implements Runnable
{
	final SSHService service;

	private final int status;

	StatusRunnable(SSHService service, int status)
	{
		this.service = service;
		this.status = status;
	}

	@Override
	public void run()
	{
		service.broadcastState(this.status);
	}
}
