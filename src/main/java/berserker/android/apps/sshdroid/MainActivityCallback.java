/*
 * Turns each service notification into a Message whose what, arg1 and obj carry what
 * MainActivity.handleMessage switches on; the arguments string travels as obj.
 */
package berserker.android.apps.sshdroid;

/**
 * The main screen's callback from SSHService. Calls may come from the service's worker thread, so
 * each one goes to the activity's handler, with the callback's transaction code as message.
 */
class MainActivityCallback extends RemoteCallbackStub {

	final MainActivity activity;

	MainActivityCallback(final MainActivity activity) {

		this.activity = activity;
	}

	@Override
	public void notifyStatus(final int status) {

		activity.handler.obtainMessage(1, status, 0).sendToTarget();
	}

	@Override
	public void notifyStarted() {

		activity.handler.obtainMessage(2).sendToTarget();
	}

	@Override
	public void notifyMessage(final int msgId, final String arguments) {

		activity.handler.obtainMessage(3, msgId, 0, arguments).sendToTarget();
	}
}
