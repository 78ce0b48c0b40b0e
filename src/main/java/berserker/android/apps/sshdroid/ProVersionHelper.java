/*
 * Keeps the pro unlock flag as "1" or "0" under key opt1 in an AES-based store over the "data"
 * shared preferences, keyed with the package name and the device id. Reads go through a static
 * cache filled from the store, writes update both the store and the cache, and one lock guards the
 * cache. Billing inventory and purchase results reach storeProFlag through applyInventory and
 * applyPurchase.
 */
package berserker.android.apps.sshdroid;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import berserker.android.corelib.AndroidUtils;
import berserker.util.StringUtils;

public class ProVersionHelper{

	/**
	 * Null means not loaded yet or a failed load; loadCache tries again while it is null.
	 */
	private static String cachedOption = null;
	private static com.android.vending.licensing.PreferenceObfuscator licenseStore = null;
	private static final Object lock = new Object();
	
	/**
	 * Returns null when the context or the store is missing.
	 */
	private static String getPreference(final Context context, final String key){
		
		String value = null;
		
		if(context != null){
			final com.android.vending.licensing.PreferenceObfuscator licenseStore = getLicenseStore(context);
			if(licenseStore != null){
				value = licenseStore.getString(key, "");
			}
		}
		
		return value;
	}
	
	public static void applyInventory(final Context context, final com.android.vending.b.o inventory){
		
		if (inventory != null){
			// The boolean from b("1") is stored as is, so false also clears the flag.
			final boolean proUnlocked = inventory.b("1");
			storeProFlag(context, proUnlocked);
		}
	}
	
	public static void applyPurchase(final Context context, final com.android.vending.b.p purchasedItem){
		
		// Only an item whose b() equals "1" sets the flag; any other item is ignored and never
		// clears it.
		if(purchasedItem != null && purchasedItem.b().equals("1")){
			storeProFlag(context, true);
		}
	}
	
	public static void setProUnlocked(final Context context, final boolean unlocked){
		
		ProVersionHelper.storeProFlag(context, unlocked);
	}
	
	public static boolean isFree(final Context context){
		
		return !isPro(context);
	}

	private static boolean writePreference(final Context context, final String key, final String value){
		
		if(context != null){
			final com.android.vending.licensing.PreferenceObfuscator licenseStore = getLicenseStore(context);
			if(licenseStore != null){
				licenseStore.putString(key, value);
				licenseStore.commit();
				return true;
			}
		}
		
		return false;
	}
	
	public static void storeProFlag(final Context context, final boolean unlocked){
		
		// The cache is updated even when the write throws, so the new value holds in this process
		// until the next store.
		synchronized (ProVersionHelper.lock) {
			final String value = unlocked ? "1" : "0";
			try{
				writePreference(context, "opt1", value);
			}catch(Exception e){
				Log.e("SSHDroid", e.getMessage());
			}
			ProVersionHelper.cachedOption = value;
		}
	}
	
	public static boolean isPro(final Context context){
		
		// While ServiceStatus.running is set, this returns true without reading the store.
		if(ServiceStatus.running){
			return true;
		}
		
		synchronized (ProVersionHelper.lock) {
			loadCache(context);
			return StringUtils.isEqual(ProVersionHelper.cachedOption, "1");
		} 
	}
	
	public static boolean isLocked(final Context context){
		
		return !isPro(context);
	}
	
	public static boolean isNotSet(final Context context){
		
		boolean notSet;
		
		synchronized (ProVersionHelper.lock) {
			loadCache(context);
			notSet = !StringUtils.isEmpty(ProVersionHelper.cachedOption);
		} 
		
		return notSet;
	}
	
	private static com.android.vending.licensing.PreferenceObfuscator getLicenseStore(final Context context){
		
		// Built from the first context passed in and reused after that, so later contexts do not
		// change it.
		if(ProVersionHelper.licenseStore == null){
			final byte[] key = AndroidUtils.SALT;
			final String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
			ProVersionHelper.licenseStore = new com.android.vending.licensing.PreferenceObfuscator(context.getSharedPreferences("data", Context.MODE_PRIVATE),  new com.android.vending.licensing.AESObfuscator(key, context.getPackageName(), deviceId));
		}
		
		return ProVersionHelper.licenseStore;
	}
	
	private static void loadCache(final Context context){
		
		// Loads only while the cache is null, so a failed read is retried on the next call. A
		// stored empty string is cached and not read again.
		if (ProVersionHelper.cachedOption == null){
			try{
				ProVersionHelper.cachedOption = getPreference(context, "opt1");
			}catch(Exception e){
				ProVersionHelper.cachedOption = null;
				Log.e("SSHDroid", e.getMessage());
			}
		}
	}
}
