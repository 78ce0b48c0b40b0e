/*
 * Base activity that binds to SSHService through the service library, keeps the IRemoteService
 * proxy and registers a callback that the subclass supplies through createCallback. On connect it
 * wraps the binder and registers the callback, which is created lazily. On disconnect it
 * unregisters the callback and clears both references. It also listens for shared preference
 * changes from onCreate until onDestroy and forwards them to its Preferences object.
 */
package berserker.android.apps.sshdroid;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import berserker.android.servicelib.IServiceFragmentActivity;

public abstract class IDaemonActivity extends IServiceFragmentActivity 
									  implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created on first use by getPreferences. onDestroy and onSharedPreferenceChanged do nothing
     * while it is still null.
     */
    private Preferences preferences = null;
    
    protected IRemoteService   service = null;
    private   IRemoteCallback callback = null;
    
    
    public abstract IRemoteCallback   createCallback();
    

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// A RemoteException during unregistering is ignored. The finally block still clears both
		// references, so getService returns null afterwards.
		try {            
			if (service != null && callback != null) {
				service.unregisterCallback( callback );
			}
		} 
		catch (RemoteException re) {            
		}
		finally {
			service = null;
			callback = null;
		}		
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService) {
	    try {
	    	// If asInterface yields null, no callback is registered and service stays null.
	    	service = RemoteServiceStub.asInterface(boundService);
	    	if (service != null) {
	    		service.registerCallback(getCallback());
	    	}
	    }
	    catch (RemoteException re) {	        
	    }
	}

	public IRemoteService getService() {
		return service;
	}
	
	/**
	 * The callback is created once and then reused, so the object registered on connect is the
	 * same one unregistered on disconnect.
	 */
	protected IRemoteCallback getCallback() {
		if (callback == null) {
			callback = createCallback();
		}
		return callback;
	}
	
	protected Preferences getPreferences() {
		if (preferences == null) {
			preferences = new Preferences(this);
		}
		return preferences;
	}
	
	/**
	 * The same fallback of 2 is also returned when getState throws RemoteException.
	 */
	public int getServiceState() {
        try {
            if (service != null) {
            	return service.getState();
            }
        } catch (RemoteException e) {
        }
        // state reported when no service is bound
        return 2;
	}
	
	@Override
	public Class<?> getServiceClass() {
		return SSHService.class;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Preferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences pref = prefs.getSharedPreferences();
			if (pref != null) {
				pref.registerOnSharedPreferenceChangeListener(this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (preferences != null) {			
			SharedPreferences pref = preferences.getSharedPreferences();
			if (pref != null) {
				pref.unregisterOnSharedPreferenceChangeListener(this);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {		
		if (preferences != null) {
			preferences.onSharedPreferenceChanged(pref, key);
		}
	} 
}
