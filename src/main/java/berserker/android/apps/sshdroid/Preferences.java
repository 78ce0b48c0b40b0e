/*
 * Typed settings for the SSH service, kept in the "preferences" store of BasePreferences. Each
 * getter creates its PreferenceItem with a key and a default on first call and then caches it, so
 * each default is fixed at that moment. The root setting decides both the shell the server runs in
 * and the default port. The change listener drops the cached port item so that its default is
 * worked out again. Without the pro version, the constructor forces password login on and
 * authorized keys off.
 */
package berserker.android.apps.sshdroid;

import android.content.Context;
import android.content.SharedPreferences;

import berserker.android.corelib.AndroidUtils;
import berserker.android.corelib.BasePreferences;
import berserker.android.corelib.PreferenceItem;
import berserker.android.corelib.ShellCommand;
import berserker.android.corelib.ShellManager;
import berserker.android.corelib.WifiLocker;
import berserker.util.StringUtils;

public class Preferences extends BasePreferences implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	public Preferences(final Context context) {
		
		super(context, "preferences");

		// This runs on every construction, so a free install cannot keep authorized keys enabled
		// or password login disabled.
		if (!ProVersionHelper.isPro(context)){
			getEnablePassword().setValue(Boolean.valueOf(true));
			getEnableAuthorizedKeys().setValue(Boolean.valueOf(false));
		}
	}
	
	public static String getIpAddress(final Context context){
		
		return AndroidUtils.getDeviceIpAddress(context);
	}
	
	/**
	 * True for null, for an empty string, or for a path equal to the current default. The custom
	 * path dialog uses it to decide whether to prefill the input.
	 */
	public static boolean isDefaultHomeDirectory(final String homeDirectory) {

		return StringUtils.isEmpty(homeDirectory) || homeDirectory.equals(getDefaultHomeDirectory());
	}
	
	/**
	 * Derived from DropbearManager for the package that ServiceStatus reports, rather than being a
	 * fixed string.
	 */
	public static String getDefaultHomeDirectory(){
		
		return DropbearManager.getHomeDir(ServiceStatus.getPackage());
	}
	
	private PreferenceItem autoStartService = null;
	
	public PreferenceItem getAutoStartService(){
		
		// The item is created lazily on first use. Every getter below follows this pattern, with
		// the key string as the stored name and the second argument as the default.
		if (this.autoStartService == null){
			this.autoStartService = createPreference("auto_start_service", Boolean.TRUE);
		}
		
		return this.autoStartService;
	}
	
	private PreferenceItem autoStartBoot = null;
	
	public PreferenceItem getAutoStartBoot(){
		
		if (this.autoStartBoot == null){
			this.autoStartBoot = createPreference("auto_start_boot", Boolean.FALSE);
		}
		
		return this.autoStartBoot;
	}
	
	private PreferenceItem autoStartWifi = null;
	
	public PreferenceItem getAutoStartWifi(){
		
		if (this.autoStartWifi == null){
			this.autoStartWifi = createPreference("auto_start_wifi", Boolean.FALSE);
		}
		
		return this.autoStartWifi;
	}
	
	private PreferenceItem enableAuthorizedKeys = null;
	
	public PreferenceItem getEnableAuthorizedKeys(){
		
		if (this.enableAuthorizedKeys == null){
			this.enableAuthorizedKeys = createPreference("enable_authorized_keys", Boolean.TRUE);
		}
		
		return this.enableAuthorizedKeys;
	}
	
	private PreferenceItem enablePassword = null;
	
	public PreferenceItem getEnablePassword(){
		
		if (this.enablePassword == null){
			this.enablePassword = createPreference("enable_password", Boolean.TRUE);
		}
		
		return this.enablePassword;
	}
	
	
	private PreferenceItem showcaseMainActivity = null;
	
	public PreferenceItem getShowcaseMainActivity(){
		
		if (this.showcaseMainActivity == null){
			this.showcaseMainActivity = createPreference("showcase_main_activity", Boolean.TRUE);
		}
		
		return this.showcaseMainActivity;
	}
	
	/**
	 * Root is used only when the setting is on and ShellManager reports root available. With the
	 * setting off, availability is never checked.
	 */
	public boolean isRootServiceEnabled(){
		
		if((Boolean)getEnableRoot().getValue())
		{
			return ShellManager.isRootAvailable();
		}
		
		return false;
	}
	
	/**
	 * The server shell follows isRootServiceEnabled and falls back to the plain shell.
	 */
	public ShellCommand getServerShell(){
				
		return isRootServiceEnabled() ? ShellManager.getRootShell() : ShellManager.getShell();
	}
	
	private PreferenceItem port = null;
	
	public PreferenceItem getPort(){
		
		if (this.port == null){
			// The default is 22 when root is in use and 2222 otherwise; for example, it is 2222
			// with root switched off or unavailable. It is computed only when the item is created.
			this.port = createPreference("port", String.valueOf(isRootServiceEnabled() ? 22 : 2222));
		}
		
		return this.port;
	}
	
	private PreferenceItem realPassword = null;
	
	public PreferenceItem getRealPassword(){
		
		if (this.realPassword == null){
			this.realPassword = createPreference("real_password", "admin");
		}
		
		return this.realPassword;
	}
	
	private PreferenceItem passwordAlert = null;
	
	public PreferenceItem getPasswordAlert(){
		
		if (this.passwordAlert == null){
			this.passwordAlert = createPreference("password_alert", Boolean.TRUE);
		}
		
		return this.passwordAlert;
	}
	
	private PreferenceItem homeDirectory = null;
	
	public PreferenceItem getHomeDirectory(){
		
		if (this.homeDirectory == null){
			this.homeDirectory = createPreference("home_directory", getDefaultHomeDirectory());
		}
		
		return this.homeDirectory;
	}
	
	private PreferenceItem requireWifi = null;
	
	public PreferenceItem getRequireWifi(){
		
		if (this.requireWifi == null){
			this.requireWifi = createPreference("require_wifi", Boolean.TRUE);
		}
		
		return this.requireWifi;
	}
	
	private PreferenceItem wakeLock = null;
	
	public PreferenceItem getWakeLock(){
		
		if (this.wakeLock == null){
			this.wakeLock = createPreference("wake_lock", Boolean.TRUE);
		}
		
		return this.wakeLock;
	}
	
	/**
	 * Only a change to enable_root has an effect: clearing port makes the next getPort call
	 * rebuild the item with a default that matches the new root state. This only runs once the
	 * object is registered as a listener on the shared preferences.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

		// the default port depends on the root setting
		if(key != null){
			if(key.equals("enable_root")){
				this.port = null;
			}
		}
	}
	
	private PreferenceItem wifiWakeLock = null;
	
	public PreferenceItem getWifiWakeLock(){
		
		if (this.wifiWakeLock == null){
			this.wifiWakeLock = createPreference("wifi_wake_lock", Boolean.TRUE);
		}
		
		return this.wifiWakeLock;
	}
	
	/**
	 * Returns null when the wifi wake lock setting is off; otherwise returns
	 * WifiLocker.getWifiMode boxed as an Integer.
	 */
	public Integer getWifiLockType(){
		
		Integer lockType = null;
		
		if(((Boolean)getWifiWakeLock().getValue()).booleanValue()){
			
			lockType = Integer.valueOf(WifiLocker.getWifiMode());
		}
		
		return lockType;
	}
	
	private PreferenceItem enableLoginBanner = null;
	
	public PreferenceItem getEnableLoginBanner(){
		
		if (this.enableLoginBanner == null){
			this.enableLoginBanner = createPreference("enable_login_banner", Boolean.TRUE);
		}
		
		return this.enableLoginBanner;
	}
	
	private PreferenceItem enableApplicationIcon = null;
	
	public PreferenceItem getEnableApplicationIcon(){
		
		if (this.enableApplicationIcon == null){
			this.enableApplicationIcon = createPreference("enable_application_icon", Boolean.TRUE);
		}
		
		return this.enableApplicationIcon;
	}
	
	private PreferenceItem enableVerboseLog = null;
	
	public PreferenceItem getEnableVerboseLog(){
		
		if (this.enableVerboseLog == null){
			this.enableVerboseLog = createPreference("enable_verbose_log", Boolean.FALSE);
		}
		
		return this.enableVerboseLog;
	}
	
	private PreferenceItem enableRoot = null;
	
	public PreferenceItem getEnableRoot(){
		
		if (this.enableRoot == null){
			this.enableRoot = createPreference("enable_root", Boolean.TRUE);
		}
		
		return this.enableRoot;
	}
	
	private PreferenceItem enableZeroconf = null;
	
	public PreferenceItem getEnableZeroconf(){
		
		if (this.enableZeroconf == null){
			this.enableZeroconf = createPreference("enable_zeroconf", Boolean.TRUE);
		}
		
		return this.enableZeroconf;
	}
	
	private PreferenceItem wifiWhitelist = null;
	
	public PreferenceItem getWifiWhitelist(){
		
		if (this.wifiWhitelist == null){
			this.wifiWhitelist = createPreference("wifi_whitelist", "");
		}
		
		return this.wifiWhitelist;
	}
	
	private PreferenceItem userShell = null;
	
	public PreferenceItem getUserShell(){
		
		if (this.userShell == null){
			this.userShell = createPreference("user_shell", "");
		}
		
		return this.userShell;
	}
	
	private PreferenceItem optionsLaunchNumber = null;
	
	public PreferenceItem getOptionsLaunchNumber(){
		
		if (this.optionsLaunchNumber == null){
			// The default is an Integer, which LaunchCountDismissListener expects when it adds one
			// to such an item.
			this.optionsLaunchNumber = createPreference("options_launch_number", Integer.valueOf(0));
		}
		
		return this.optionsLaunchNumber;
	}
}
