/*
 * Wraps one Wi-Fi lock of a chosen mode and tag: acquire creates and takes it once, release drops
 * it and forgets it, so the pair can be called repeatedly in any order.
 */
package berserker.android.corelib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Keeps the Wi-Fi radio awake while held.
 */
public class WifiLocker{

	/**
	 * A WifiManager lock mode, such as the one getWifiMode returns.
	 */
	private final int type;
	
	private final String tag;
	
	private WifiManager.WifiLock lock = null;
	
	public WifiLocker(final int type, final String tag){
		
		this.type = type;
		this.tag = tag;
	}
	
	/**
	 * The high performance lock exists from API 12 on.
	 */
	public static int getWifiMode(){
		
		// For example API 12 or later gives WIFI_MODE_FULL_HIGH_PERF; earlier levels fall back to
		// WIFI_MODE_FULL.
		return SdkVersion.isAtLeast(Build.VERSION_CODES.HONEYCOMB_MR1) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
	}
	
	public void acquire(final Context context){
		
		// A second acquire while holding the lock does nothing, so no extra lock count builds up.
		if (this.lock == null){
			final WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			this.lock = wifiManager.createWifiLock(this.type, this.tag);
			this.lock.acquire();
		}
	}
	
	public void release(){
		
		if (this.lock != null){
			// Checked first so a lock no longer held is not released a second time.
			if (this.lock.isHeld()){
				this.lock.release();
			}
			this.lock = null;
		}
	}
}
