/*
 * Captures a status and text so the call to broadcastMessage can be queued and run later on
 * another thread.
 */
package berserker.android.apps.sshdroid;

/**
 * Hands broadcastMessage a fixed status and message on whichever thread runs it.
 */
class MessageRunnable implements Runnable
{
	final SSHService service;

	private final int status;
	private final String message;

	MessageRunnable(SSHService service, int status, String message)
	{
		this.service = service;
		this.status = status;
		this.message = message;
	}

	@Override
	public void run()
	{
		service.broadcastMessage(this.status, this.message);
	}
}
