/*
 * Turns boot and Wi-Fi broadcasts into START or STOP intents for the app's daemon service. After
 * boot it starts the daemon when start-on-boot is enabled. Wi-Fi state and network changes go
 * through evaluateNetworkAction, which applies the service's canStart and canStop rules to whether
 * the controller already runs, and those intents also carry CONNECTION_CHANGED. No intent is sent
 * when no action results.
 */
package berserker.android.apps.sshdroidlib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import berserker.android.corelib.WifiUtils;

public abstract class IEventsReceiver extends BroadcastReceiver implements AppComponent
{
	/**
	 * Returns true to start, false to stop, or null for no change; a stop is considered only when
	 * no start applies. Example: with Wi-Fi required but disconnected and the controller running,
	 * the result is false.
	 */
	private Boolean evaluateNetworkAction(Context context, Preferences prefs)
    {
        Boolean action = null;
        DaemonController controller;
        
        if (IDaemonService.canStart(context, prefs))
        {
            controller = DaemonController.getInstance(context, this, prefs);
            if (!controller.isRunning())
                action = Boolean.valueOf(true);
        }
        
        if (action == null && IDaemonService.canStop(context, prefs))
        {
            controller = DaemonController.getInstance(context, this, prefs);
            if (controller.isRunning())
                action = Boolean.valueOf(false);
        }
        
        return action;
    }
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
        boolean extra = false;
        // A new Preferences is built for each broadcast, since the receiver keeps no state between
        // calls.
        Preferences prefs = new Preferences(context);
        Boolean startStop = null;

        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            Log.v("SSHDroid", "EventsReceiver: ACTION_BOOT_COMPLETED");

            if (((Boolean)prefs.getStartOnBoot().getValue()).booleanValue())
                startStop = true;
        }
        else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
        {
            Log.v("SSHDroid", "EventsReceiver: WIFI_STATE_CHANGED_ACTION (exists: " +
                    String.valueOf(WifiUtils.getWifiInfo(context) != null) +
                    ", connected: " + String.valueOf(WifiUtils.isWifiConnected(context)) + ")");

            startStop = evaluateNetworkAction(context, prefs);
            extra = true;
        }
        else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            Log.v("SSHDroid", "EventsReceiver: NETWORK_STATE_CHANGED_ACTION (exists: " +
                    String.valueOf(WifiUtils.getWifiInfo(context) != null) +
                    ", connected: " + String.valueOf(WifiUtils.isWifiConnected(context)) + ")");

            startStop = evaluateNetworkAction(context, prefs);
            extra = true;
        }

        if (startStop != null)
        {
            Intent daemonIntent = new Intent();
            daemonIntent.setComponent(new ComponentName(context, getServiceClass()));
            daemonIntent.putExtra(startStop.booleanValue() ? "START" : "STOP", true);

            // Only network events carry CONNECTION_CHANGED, so a start after boot sends no
            // onConnectionChanged to clients.
            if (extra)
                daemonIntent.putExtra("CONNECTION_CHANGED", true);

            context.startService(daemonIntent);
        }
	}
}
