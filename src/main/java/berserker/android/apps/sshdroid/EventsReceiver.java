/*
 * Turns system broadcasts and the app's own START and STOP command broadcasts into a start or stop
 * request for SSHService. onReceive picks a target state for each action. Boot completion starts
 * the service only when the auto-start preference is set, and Wi-Fi and network changes ask
 * resolveState. The commands act only on a pro install and otherwise show a toast. When a state is
 * chosen, the service intent carries START or STOP, plus CONNECTION_CHANGED or GIVE_FEEDBACK flags
 * when they apply.
 */
package berserker.android.apps.sshdroid;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import berserker.android.corelib.AndroidUtils;

public class EventsReceiver extends BroadcastReceiver {
  
	private static final String LOG_TAG = "SSHDroid";

	/**
	 * The command action names are built from the name of the package that
	 * ServiceStatus.getPackage() returns, with ".command.START" or ".command.STOP" appended.
	 */
	public static String getStartAction() {
		return ServiceStatus.getPackage().getName() + ".command.START";
	}
	
	public static String getStopAction() {
		return ServiceStatus.getPackage().getName() + ".command.STOP";
	}
	
	private boolean canStart(Context context, Preferences prefs) {
		return SSHService.canStart(context, prefs) && !DropbearManager.create(context, prefs).isRunning();
	}
	
	private boolean canStop(Context context, Preferences prefs) {
		return SSHService.shouldStop(context, prefs) && DropbearManager.create(context, prefs).isRunning(); 
	}
	
	/**
	 * Returns TRUE when the service may start and the daemon is not running, FALSE when it should
	 * stop and the daemon is running, and null otherwise. Connection events therefore only send a
	 * request that changes the daemon's state. Start is checked first, so it wins if both
	 * conditions hold.
	 */
	private Boolean resolveState(Context context, Preferences prefs) {
		return canStart(context, prefs) ? Boolean.TRUE : 
				canStop(context, prefs) ? Boolean.FALSE : null;
	}
	
	private Intent createServiceIntent(Context context) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context, SSHService.class));
		return intent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// This is set only by the START command, so STOP requests and connection events never
		// carry GIVE_FEEDBACK.
		boolean feedback = false;
		boolean connectionChanged = false; 
		// Stays null when the action is not recognised or leads to no change, and in that case no
		// service intent is sent.
		Boolean active = null;

		String start = getStartAction();
		String stop  = getStopAction();		
		String action = intent.getAction();
		
		Preferences prefs = new Preferences(context);
		
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.v(LOG_TAG, "EventsReceiver: ACTION_BOOT_COMPLETED");
			// The auto-start preference value is cast straight to Boolean, so it must be stored as
			// one.
			if ((Boolean) prefs.getAutoStartBoot().getValue()) {
				active = Boolean.TRUE;
			}
		} else
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			connectionChanged = true;
			Log.v(LOG_TAG, "EventsReceiver: WIFI_STATE_CHANGED_ACTION " + 
						  "(exists: " + String.valueOf(AndroidUtils.getWifiInfo(context) != null) + ", " + 
						  "connected: " + String.valueOf(AndroidUtils.isWifiConnected(context)) + ")");             
			active = resolveState(context, prefs);			
		} else
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			connectionChanged = true;
			Log.v(LOG_TAG, "EventsReceiver: NETWORK_STATE_CHANGED_ACTION " + 
						  "(exists: " + String.valueOf(AndroidUtils.getWifiInfo(context) != null) + ", " + 
						  "connected: " + String.valueOf(AndroidUtils.isWifiConnected(context)) + ")");            
			active = resolveState(context, prefs);
		} else 
		if (action.equals(start)) {
			Log.d(LOG_TAG, "START command received");
			feedback = true;
			if (ProVersionHelper.isPro(context)) {
				active = Boolean.TRUE;
			} else {
				AndroidUtils.showToast(context, R.string.warning_pro_version_required);
			}   
		} else
		if (action.equals(stop)) {
			Log.d(LOG_TAG, "STOP command received");       
			if (ProVersionHelper.isPro(context)) {
				active = Boolean.FALSE;
			} else {
				AndroidUtils.showToast(context, R.string.warning_pro_version_required);
			}
		}
		
		if (active != null) {
			Intent service = createServiceIntent(context);
			// Unboxing active picks the extra key: TRUE sends START=true and FALSE sends
			// STOP=true.
			service.putExtra(active ? "START" : "STOP", true);
			if (connectionChanged) {
				service.putExtra("CONNECTION_CHANGED", true);
			}
			if (feedback) {
				service.putExtra("GIVE_FEEDBACK", true);
			}
			context.startService( service );
		}  
	}

}
