/*
 * Forwards each piece of received output to the service as message code 4; name, path and handler
 * go to OutputReceiver.
 */
package berserker.android.apps.sshdroid;

import android.os.Handler;

import berserker.android.servicelib.OutputReceiver;

class OutputCallback extends OutputReceiver
{
	final SSHService service;

	public OutputCallback(SSHService service, String name, String path, Handler handler)
	{
		super(name, path, handler);
		this.service = service;
	}

	@Override
	public void onOutput(String data)
	{
		service.postMessage(4, data);
	}
}
