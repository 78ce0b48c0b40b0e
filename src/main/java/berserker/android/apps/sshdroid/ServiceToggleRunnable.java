/*
 * Runnable that either starts the server with its persistent flag or stops it, chosen by the start
 * flag fixed at construction.
 */
package berserker.android.apps.sshdroid;

class ServiceToggleRunnable implements Runnable
{
	final SSHService service;
	private final boolean start;
	private final boolean persistent;

	ServiceToggleRunnable(SSHService service, boolean start, boolean persistent)
	{
		this.service = service;
		this.start = start;
		this.persistent = persistent;
	}

	@Override
	public void run()
	{
		if (this.start)
			service.startServer(this.persistent);
		else
			service.stopServer();
	}

}
