package berserker.android.apps.sshdroid;

import java.util.ArrayList;

/**
 * Builds the arguments, installs if needed and starts the server. Every path ends in state 2,
 * except when manager is null.
 */
class StartThread extends Thread
{

	final SSHService service;

	private DropbearManager manager = null;

	public StartThread(SSHService service, DropbearManager manager)
	{
		super();
		this.service = service;
		this.manager = manager;
	}

	@Override
	public void run()
	{
		super.run();

		if (this.manager == null)
			return;

		try
		{
			// Arguments are built before state 0, so a config error never shows up as a start.
			ArrayList args = this.manager.buildCommandArgs();
			boolean readyToStart = true;

			if (!this.manager.isReady())
			{
				this.service.changeState(0);
				readyToStart = this.manager.installSafely();
				if (!readyToStart)
					this.service.postMessage(6,
							this.manager.getLastError());
			}

			if (readyToStart)
			{
				this.service.changeState(1);
				this.manager.startServer(args);
			}
		}
		catch (ConfigException e)
		{
			// ConfigException shows an error; other failures, such as a non-numeric port, post
			// message 6.
			this.service.showError(0, e.getMessage());
		}
		catch (Exception e)
		{
			this.service.postMessage(6, e.getMessage());
		}

		this.service.changeState(2);
	}
}
