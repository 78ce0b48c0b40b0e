/*
 * Wraps one call that starts the server with persistent set to false, so the start can be handed
 * over as a Runnable and run later on whichever thread runs it.
 */
package berserker.android.apps.sshdroid;

/**
 * Deferred call to service.startServer with persistent set to false.
 */
class ServiceStartRunnable implements Runnable
{
	final SSHService service;

	ServiceStartRunnable(SSHService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		service.startServer(false);
	}
}
