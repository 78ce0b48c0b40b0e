package berserker.android.apps.sshdroid;

/**
 * Deferred call to service.startServer with persistent set to false.
 */
class ServiceStopRunnable implements Runnable
{
	final SSHService service;

	ServiceStopRunnable(SSHService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		service.startServer(false);
	}
}
