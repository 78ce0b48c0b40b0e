/*
 * Ties an activity's life to a service: onCreate starts the service and binds this activity as its
 * connection, and onDestroy reports the disconnection and unbinds. Subclasses name the service and
 * receive it through the ServiceConnection callbacks.
 */
package berserker.android.servicelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Activity bound to the service named by getServiceClass() from onCreate to onDestroy. The
 * service is also started, so it outlives the activity.
 */
public abstract class IServiceFragmentActivity extends SherlockFragmentActivity implements ServiceConnection {

	/**
	 * The service this activity binds to.
	 */
	public abstract Class<?> getServiceClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = new Intent(this, getServiceClass());
		// Started before binding, so unbinding in onDestroy does not end the service.
		startService(intent);
		// BIND_AUTO_CREATE creates the service for the binding if it is not running.
		bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// unbindService does not call onServiceDisconnected, so the subclass is told here.
		onServiceDisconnected(new ComponentName(this, getServiceClass()));
		// Unbinds only after the subclass has been told, so it can drop its reference first.
		unbindService(this);
		super.onDestroy();
	}
}
