package berserker.android.apps.sshdroidlib;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import berserker.android.servicelib.IServiceActivity;

public abstract class IDaemonActivity
        extends IServiceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, AppComponent
{
    private Preferences prefs = null;
    private SharedPreferences sharedPrefs = null;
    private DaemonStub daemon = null;
    private RemoteCallback callback = null;

    /**
     * Before the daemon is disconnected we unregister the callback that was bound to it.
     */
    @Override
    protected void onServiceDisconnected(ComponentName className)
    {
        // Unregister errors are ignored. The finally block still clears both fields, so the next
        // connect creates a fresh callback.
        try
        {
            if (daemon != null && callback != null)
                daemon.unregisterCallback(callback);
        }
        catch (RemoteException e)
        {}
        finally
        {
            daemon = null;
            callback = null;
        }
    }

    /**
     * When the daemon is connected we create a callback (once) and register it via
     * {@link DaemonStub#registerCallback(RemoteCallback)}.
     */
    @Override
    protected void onServiceConnected(ComponentName className, IBinder service)
    {
        try
        {
            daemon = DaemonProxyFactory.asInterface(service);

            if (daemon != null)
            {
                // The callback is created only when none exists. A second connect without a
                // disconnect in between reuses the same object.
                daemon.registerCallback(callback == null ? (callback = createCallback()) : callback);
            }
        }
        catch (RemoteException e)
        {}
    }

    /**
     * Returns the service class this activity binds to.
     */
    @Override
    protected final Class getBindServiceClass()
    {
        return getServiceClass();
    }

    /**
     * Creates the {@code RemoteCallback} that is registered with the daemon once the service is
     * connected. The same callback is reused until the service disconnects, when it is
     * unregistered via {@link DaemonStub#unregisterCallback(RemoteCallback)}.
     */
    public abstract RemoteCallback createCallback();

    /**
     * @return the {@link DaemonStub} object of the daemon that the activity is bound against.
     */
    public final DaemonStub getDaemon()
    {
        return daemon;
    }

    /**
     * @return the {@link Preferences} object of this activity, created on first use.
     */
    protected final Preferences getPreferences()
    {
        // Created lazily so onCreate and subclasses share one instance.
        if (prefs == null)
            prefs = new Preferences(this);
		
        return prefs;
    }

    /**
     * @return the status of the daemon, as reported by {@link DaemonStub#getStatus()}, or 2 when
     * no daemon is bound.
     */
    public final int getDaemonStatus()
    {
        try
        {
            if (daemon != null)
                return daemon.getStatus();
        }
        catch (RemoteException e)
        {}

        // 2 is the service's not-running state. An unbound daemon, or one whose call failed,
        // therefore reads as stopped.
        return 2;
    }

    /**
     * Create the {@link Preferences} object and register this component as a listener on changes.
     */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        Preferences prefs = getPreferences();

        if (prefs != null)
        {
            // Kept so onDestroy unregisters from the same instance it registered with.
            sharedPrefs = prefs.getSharedPreferences();

            if (sharedPrefs != null)
                sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Unregister as a listener of preference changes.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (sharedPrefs != null)
        {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            // Cleared so the unregister runs at most once.
            sharedPrefs = null;
        }
    }

    /**
     * Sub-classes should override this method to react on preference changes when needed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {}
}
