/*
 * Binder stub that forwards remote start, stop and state queries to SSHService, with start passing
 * false to startServer. It also registers and unregisters client callbacks, ignoring nulls.
 */
package berserker.android.apps.sshdroid;

class ServiceBinder extends RemoteServiceStub
{
	final SSHService service;

	ServiceBinder(SSHService service)
	{
		this.service = service;
	}

	@Override
	public void start()
	{
		this.service.startServer(false);
	}

	@Override
	public void registerCallback(IRemoteCallback callback)
	{
		if (callback != null)
			this.service.clients.register(callback);
	}

	@Override
	public void stop()
	{
		this.service.stopServer();
	}

	@Override
	public void unregisterCallback(IRemoteCallback callback)
	{
		if (callback != null)
			this.service.clients.unregister(callback);
	}

	@Override
	public int getState()
	{
		return this.service.getState();
	}
}
