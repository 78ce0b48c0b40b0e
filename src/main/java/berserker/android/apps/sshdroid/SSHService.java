/*
 * Runs the SSH server held by a DropbearManager as an Android service and keeps it in line with
 * the user's preferences and the Wi‑Fi state. onCreate calls initServer, which builds the server
 * and the preferences and sets the first state. Start and stop requests then come from intents in
 * onStartCommand, from preference changes and from restarts, and lead to startServer or
 * stopServer. Every state change goes through changeState, which updates the Wi‑Fi lock, the
 * notification, mDNS, bound clients and widgets. The state is guarded by stateLock, and start and
 * stop run under serverLock.
 */
package berserker.android.apps.sshdroid;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import berserker.android.corelib.AndroidUtils;
import berserker.android.corelib.AppLog;
import berserker.android.corelib.NotificationService;
import berserker.android.corelib.SdkVersion;
import berserker.android.corelib.WifiLocker;
import berserker.android.corelib.WifiWhitelist;
import berserker.android.servicelib.ServerTaskRunner;
import berserker.android.ssh.MdnsManager;
import berserker.android.ssh.MdnsService;
import berserker.util.StringUtils;

import org.apache.commons.io.input.Tailer;

import java.io.File;

public class SSHService extends NotificationService implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Bound clients' IRemoteCallback listeners. Each broadcast pairs beginBroadcast with
	 * finishBroadcast, and shutdown kills the list.
	 */
	RemoteCallbackList clients = null;
	private final RemoteServiceStub binder;
	private Handler handler = null;
	public Preferences prefs = null;
	private DropbearManager server = null;	
	private ServerTaskRunner serverTaskRunner = new ServerTaskRunner();
	private WifiLocker wifiLock = null;
	private Tailer logTailer = null;
	/**
	 * Stays null until the first updateNotification, so that first call always builds or cancels
	 * the notification. After that, a call that would show the same visibility returns early.
	 */
	private Boolean notificationShown = null;
	private Object statusLock = new Object();
	/**
	 * 0 and 1 count as running (see isRunningState) and 2 as stopped, which is also the starting
	 * value. It is read and written only under stateLock.
	 */
	private int state = 2;
	private Object stateLock = new Object();	
	/**
	 * Makes startServer and stopServer exclusive, so a cleanup-and-start cannot interleave with a
	 * stop.
	 */
	private Object serverLock = new Object(); 
	/**
	 * The registered mDNS announcements, or null when nothing is announced. updateMdns clears them
	 * on every non-running update.
	 */
	private MdnsService sshMdns = null;
	private MdnsService sftpMdns = null;
	
	public SSHService() {
		super();		
		this.clients = new RemoteCallbackList();
		this.binder = new ServiceBinder(this);
		// Handler() binds to the looper of the constructing thread, the main thread for a service,
		// so all posted runnables run there.
		this.handler = new Handler();
	}
	
	/**
	 * Two runnables are queued, a NotifyRunnable first and then a MessageRunnable, and they run
	 * later in that order on the handler's thread.
	 */
	void postMessage(int exitCode, String message) {				
		postMessageLocked(exitCode, message);
		handler.post(new MessageRunnable(this, exitCode, message));
	}
	
	/**
	 * Bound clients show the message to the user.
	 */
	void showError(int exitCode, String message) {
		postMessage(exitCode, message);
	}
	
	/**
	 * Allows a start only when auto-start on Wi‑Fi is on and Wi‑Fi is connected. In the pro
	 * version the current network must also be whitelisted. Null prefs give false.
	 */
	public static boolean canStart(Context context, Preferences prefs) {
		if (prefs != null) {	
			if ((Boolean) prefs.getAutoStartWifi().getValue()) {    						
				if (AndroidUtils.isWifiConnected(context)) {
					if ((ProVersionHelper.isPro(context)) && (!isWhitelisted(context, prefs))) {
						Log.d("SSHDroid", "WiFi not whitelisted, start disabled");
						return false;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks clients from the highest index down. A RemoteException from one client is ignored so
	 * the others still get the message. finishBroadcast must follow every beginBroadcast.
	 */
	void broadcastMessage(int code, String message) {
		int broadcastCount = clients.beginBroadcast();
		while (broadcastCount > 0) {
			broadcastCount--;
			try {
				((IRemoteCallback)clients.getBroadcastItem(broadcastCount)).notifyMessage(code, message);
			} catch (RemoteException e) {				
			}
		}
		clients.finishBroadcast();
	}				
	
	/**
	 * The pro whitelist check comes first and does not depend on the auto-start setting. For
	 * example, a pro user with auto-start off, connected to a network missing from a non-empty
	 * whitelist, gets true.
	 */
	public static boolean shouldStop(Context context, Preferences prefs) {	
		if (prefs != null) {
			if ((ProVersionHelper.isPro(context)) && (!isWhitelisted(context, prefs))) {
				Log.d("SSHDroid", "WiFi not whitelisted, stopping");
				return true;
			}
			if ((Boolean) prefs.getAutoStartWifi().getValue()) {    				
				if (!AndroidUtils.isWifiConnected(context)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Repeating the current value returns at once, so the side effects fire only on real
	 * transitions. Only the field and ServiceStatus are updated under stateLock; the notification,
	 * client and widget updates follow after it is released. A widget failure is logged, not
	 * thrown.
	 */
	void changeState(int value) {
		synchronized(stateLock) {
			if (state == value) {
				return;
			}
			state = value;
			ServiceStatus.setStatus(value);
		}						
		updateAll(isRunningState(value));
		broadcastState(value);
		
	    try
	    {
	      updateWidgets(value);
	    } catch (Exception ex) {
	    	Log.e("SSHDroid", StringUtils.nullToEmpty(ex.getMessage()));
	    }
	}
		
	private void postMessageLocked(int exitCode, String message) {		
		synchronized(statusLock) {
			handler.post(new NotifyRunnable(this, exitCode, message));
		}
	}
	
	/**
	 * The line is trimmed first, so a line of only whitespace is not logged.
	 */
	final void logMessage(int exitCode, String fullLine) {
		fullLine = fullLine.trim();
		if (!StringUtils.isEmpty(fullLine)) {
			AppLog.getInstance().log(exitCode, "SSHDroid", fullLine);
		}
	}

	@SuppressLint("NewApi")
	private void updateNotification(boolean isRunning) {		
		// Example: when running with the icon preference on, show is true; a second call with the
		// same result then returns at the check below without rebuilding the notification.
		boolean show = isRunning && ((prefs == null) || ((Boolean) prefs.getEnableApplicationIcon().getValue()));
		if (notificationShown == null) {
			notificationShown = show;
		} else if (notificationShown != show) {		
			notificationShown = show;
		} else {
			return;
		}
		Notification notification = null;
		if (show) {
			String notificationTitle = getNotificationTitle();		
			StringBuilder notificationContent = new StringBuilder();
			String ipAddress = Preferences.getIpAddress(this);			
			if (ipAddress != null) {
				// The port preference is stored as a String; StartThread refuses an empty or
				// non-numeric one before the first running state.
				notificationContent.append(getString(R.string.notification_content, ipAddress, Integer.valueOf((String) prefs.getPort().getValue())));
			}			
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);		
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);						
			// Jelly Bean and later use Notification.Builder. Only pro adds the Stop and Options
			// actions.
			if (SdkVersion.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {   
				Notification.Builder builder = new Notification.Builder(this);
				builder.setContentIntent(contentIntent)
						.setSmallIcon(R.drawable.notification_icon)
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
						.setTicker(notificationTitle)
						.setWhen(System.currentTimeMillis())
						.setOngoing(true)
						.setContentTitle(notificationTitle)
						.setContentText(notificationContent.toString());
				if (ProVersionHelper.isPro(this)) {				
					Intent stopIntent = new Intent(this, SSHService.class);
					// onStartCommand handles this extra through canAutoStop(false), which stops
					// the server if it is active.
					stopIntent.putExtra("STOP", true);
					builder.addAction(R.drawable.stop_light, getString(R.string.menu_stop), PendingIntent.getService(this, 0, stopIntent, 0));		
					Intent settingsIntent = new Intent(this, OptionsActivity.class);
					settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					builder.addAction(R.drawable.settings_light, getString(R.string.menu_options), PendingIntent.getActivity(this, 0, settingsIntent, 0));	
				}
				notification = builder.build();												
			} else {
				// Older platforms take the direct Notification constructor and setLatestEventInfo.
				notification = new Notification(R.drawable.notification_icon, notificationTitle, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.setLatestEventInfo(getApplicationContext(), notificationTitle, notificationContent.toString(), contentIntent);
			}
		}
		if (notification != null)
		{
			showNotification(0, notification);
		}
		else
		{
			cancelNotification(0);	
		}
	}
	
	private void postState(int state) {
		handler.post(new StatusRunnable(this, state));			
	}
	
	private void updateAll(boolean isRunning) {
		updateWifiLock(isRunning);
		updateNotification(isRunning);		
		updateMdns(isRunning);		
	}
		
	/**
	 * Returns true to start, false to stop and null to leave things as they are. canAutoStart
	 * needs the server inactive and canAutoStop needs it active, so at most one of them can be
	 * true.
	 */
	private Boolean desiredState(boolean wifiChanged) {
		if (canAutoStart(wifiChanged)) {
			return true;
		}
		if (canAutoStop(wifiChanged)) {
			return false;
		}
		return null;
	}
	
	private boolean canAutoStart(boolean wifiChanged) {
		// When wifiChanged is false, only inactivity is checked. A START intent therefore starts a
		// stopped server whatever the Wi‑Fi state.
		return ((!wifiChanged) || (canStart(this, prefs))) && (!isActive());
	}
	
	/**
	 * Follows the server's log file with a Tailer that feeds lines to OutputCallback. Only one
	 * tailer exists at a time.
	 */
	private void startWatcher() {
		if (server != null) {
			if (logTailer == null) {
				String logPath = server.getLogFile();				
				OutputCallback callback = new OutputCallback(this, "", logPath, handler);
				logTailer = Tailer.create(new File(logPath), callback);								
			}
		}
	}
	
	private boolean canAutoStop(boolean wifiChanged) {
		return ((!wifiChanged) || (shouldStop(this, prefs))) && (isActive());
	}
	
	private void stopWatcher() {		
		if (logTailer != null) {
			logTailer.stop();
			logTailer = null;
		}
	}
	
	/**
	 * Called from onDestroy after stopServer. It stops log tailing, unregisters the preference
	 * listener, removes the notification, drops all clients and stops mDNS.
	 */
	private void shutdown() {
		stopWatcher();
		releasePrefs();
		cancelNotification(0);
		clients.kill();
		MdnsManager.getInstance().shutdown();
	}
	
	/**
	 * Each mDNS service is created and registered once a run. The port is read at the moment of
	 * registration, and a stop forgets both, so a restart announces the port it runs on.
	 */
	private void updateMdns(boolean running)
	{
		// ensurePrefs recreates and re-registers the preferences if they were released.
		Preferences currentPrefs = ensurePrefs();
		if ((currentPrefs != null) && running && ((Boolean) currentPrefs.getEnableZeroconf().getValue()) && (AndroidUtils.isWifiConnected(this)))
		{
			if (sshMdns == null)
			{
				sshMdns = new MdnsService("_ssh._tcp.local.", Integer.valueOf((String) currentPrefs.getPort().getValue()).intValue());
				MdnsManager.getInstance().register(sshMdns);
			}
			if (sftpMdns == null)
			{
				sftpMdns = new MdnsService("_sftp-ssh._tcp.local.", Integer.valueOf((String) currentPrefs.getPort().getValue()).intValue());
				MdnsManager.getInstance().register(sftpMdns);
			}
			MdnsManager.getInstance().start();
		} else
		{
			MdnsManager.getInstance().shutdown();
			sshMdns = null;
			sftpMdns = null;
		}
	}
	
	private void releaseWifiLock() {
		if (wifiLock != null) {			
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	private void acquireWifiLock(int wifiLockType) {
		if (wifiLock == null) {
			wifiLock = new WifiLocker(wifiLockType, "SSHDroid");
			wifiLock.acquire(this);
		}
	}
	
	/**
	 * The lock is held only while running, with a lock type set and Wi‑Fi connected. Otherwise it
	 * is released. A lock already held keeps its type, which is why the wifi_wake_lock handler
	 * releases it first.
	 */
	private void updateWifiLock(boolean isRunning) {
		Integer wifiLockType = null;
		if (prefs != null) {
			wifiLockType = prefs.getWifiLockType();
		}
		boolean acquireWifiLock = (isRunning && (wifiLockType != null) && (AndroidUtils.isWifiConnected(this)));
		if (acquireWifiLock) {		
			acquireWifiLock(wifiLockType);
		} else {
			releaseWifiLock();
		}
	}
			
	/**
	 * Returns false when there is no context or no Wi‑Fi info, or when loading the whitelist
	 * throws. Otherwise the current BSSID is checked against the stored whitelist.
	 */
	private static boolean isWhitelisted(Context context, Preferences prefs) {
		if (context != null) {
			try
			{
				WifiInfo wi = AndroidUtils.getWifiInfo(context);
				if (wi != null) {									
					WifiWhitelist wifiWhitelist = new WifiWhitelist(prefs.getWifiWhitelist());
					wifiWhitelist.load();
					// an empty whitelist allows every network
					if (wifiWhitelist.size() == 0) {
						return true;
					} else {
						return wifiWhitelist.contains(wi.getBSSID());
					}
				}
			} catch (Exception e)
			{
				Log.d("SSHDroid", e.getMessage());
			}
		}
		return false;
	}
	
	private void updateWidgets(int state) {
		// Gets the ids of every placed Widget and has Widget refresh them all.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		ComponentName thisWidget = new ComponentName(this, Widget.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);					
		Widget.updateWidgets(this, appWidgetManager, appWidgetIds);											
	}
	
	void broadcastState(int state) {	
		int broadcastCount = clients.beginBroadcast();
		while (broadcastCount > 0) {
			broadcastCount--;
			try {
				IRemoteCallback broadcastItem = (IRemoteCallback)clients.getBroadcastItem(broadcastCount);
				broadcastItem.notifyStatus(state);
			} catch (RemoteException e) {				
			}
		}
		clients.finishBroadcast();
	}
	

	
	/**
	 * Calls notifyStarted on each client. onStartCommand triggers it for the CONNECTION_CHANGED
	 * extra.
	 */
	private void broadcastChanged() {
		int broadcastCount = clients.beginBroadcast();
		while (broadcastCount > 0) {
			broadcastCount--;
			try {
				((IRemoteCallback)clients.getBroadcastItem(broadcastCount)).notifyStarted();
			} catch (RemoteException e) {				
			}
		}
		clients.finishBroadcast();
	}
	
	
	private void broadcastMediaMounted() {
		AndroidUtils.broadcastMediaMounted(this);
	}
	
	/**
	 * Runs after a Wi‑Fi related setting changes, so desiredState(true) goes through canStart and
	 * shouldStop. updateAll gets the target state at once, before the server's own state change
	 * arrives.
	 */
	private void reconcileStart() {
		Boolean newState = desiredState(true);
		if (newState != null) {
			boolean value = newState;
			if (value) {
				startServer(false);
			} else {
				stopServer();
			}
			updateAll(value);		
		}
	}
	
	/**
	 * Lazily creates the preferences and registers this service for their changes. releasePrefs
	 * undoes both.
	 */
	private Preferences ensurePrefs() {
		if (prefs == null) {
			prefs = new Preferences(this);
			prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		return prefs;
	}
	
	private void releasePrefs() {
		if (prefs != null) {
			prefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			prefs = null;
		}
	}

	public DropbearManager getServer() {
		return this.server;
	}		

	/**
	 * Acts only when not expired, with state 2 (stopped), prefs loaded, and Wi‑Fi connected if it
	 * is required. The tailer is stopped before cleanup and made again after it, and StartThread
	 * then runs on serverTaskRunner. When Wi‑Fi is missing, clients get the message, and a toast
	 * is shown only when all is true.
	 */
	public void startServer(final boolean all) {
		if (!SSHApplication.isExpired()) {
			if (getState() == 2) {
				if (prefs != null) {
					boolean require = (Boolean) prefs.getRequireWifi().getValue();
					if ((!require) || (AndroidUtils.isWifiConnected(this))) {
						synchronized(serverLock) {
							DropbearManager curServer = getServer();
							if (curServer != null) {
								stopWatcher();
								curServer.cleanup();
								startWatcher();
								serverTaskRunner.execute(new StartThread(SSHService.this, curServer));
							}						
						}
					} else {
						String message = getString(R.string.errors_no_wifi_connection);
						broadcastMessage(0, message);
						if (all) {
							AndroidUtils.showToast(this, message);
						}
					}
				}
			}
		}
	}	

	public boolean isRunningState(int serverState) {		
		return ((serverState == 0) || (serverState == 1));
	}

	public boolean isActive() {
		return isRunningState(getState());
	}

	public int getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	public String getNotificationTitle() {
		return getString(R.string.notification_title, getString(R.string.app_name));
	}

	/**
	 * With no server it returns true and changes nothing. A failed stop cancels the task runner
	 * and returns false, while a successful one finishes it and broadcasts media mounted. Both
	 * paths post state 2.
	 */
	public boolean stopServer() {		
		synchronized(serverLock) {
			DropbearManager curServer = getServer();
			if (curServer != null) {
				if (!curServer.stop()) {
					serverTaskRunner.cancel();
					postState(2);
					return false;
				}
				serverTaskRunner.finish();
				postState(2);				
				broadcastMediaMounted();				
			}
		}
		return true;
	}
			

	/**
	 * Stops the server and starts it again 1000 ms later, only if stopServer returned true.
	 */
	public void restartServer() {
		if (stopServer()) {
			handler.postDelayed(new ServiceStartRunnable(this), 1000);
		}
	}

	/**
	 * Only does work while prefs is null, which is the first call. The first state is 1 if the
	 * server is already running, else 2. It always returns true.
	 */
	public boolean initServer() {
		if (prefs == null) {
			DropbearManager newServer = DropbearManager.create(this, ensurePrefs());
			server = newServer;
			changeState(newServer.isRunning() ? 1 : 2);
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		initServer();
	}

	@Override
	public void onDestroy() {
		// The server is stopped before shutdown drops the clients and the preferences.
		stopServer();
		shutdown();
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The change is forwarded first so the values read below are current. running is taken
		// before any handling.
		if (prefs != null) {
			prefs.onSharedPreferenceChanged(sharedPreferences, key);
		}
		
		boolean stopFirst = false;
		boolean wifiSettingChanged = false;
		boolean running = isActive();

		if (key != null) {
			if (key.equals("port")) {
				stopFirst = true;
			} else if (key.equals("enable_authorized_keys")) {
				stopFirst = true;
			} else if (key.equals("enable_password")) {
				stopFirst = true;
			} else if (key.equals("enable_login_banner")) {
				stopFirst = true;
			} else if (key.equals("real_password")) {
				stopFirst = true;
			} else if (key.equals("enable_root")) {
				stopFirst = true;
			} else if (key.equals("home_directory")) {
				stopFirst = true;				
			} else if ((key.equals("auto_start_wifi")) || (key.equals("require_wifi")) || (key.equals("wifi_whitelist"))) {
				wifiSettingChanged = true;
			} else if (key.equals("enable_application_icon")) {		
				updateNotification(running);
			} else if (key.equals("wifi_wake_lock")) {
				// Releasing first lets a new lock type take effect. The lock is taken again only
				// when a type is set.
				releaseWifiLock();
				if ((prefs != null) && (prefs.getWifiLockType() != null)) {
					updateWifiLock(running);
				}
			} else if ((key.equals("home_directory")) && (server != null)) {
				server.reload(true);
			}
		}		
		// The keys that need a restart restart only a running server. Wi‑Fi keys go through
		// reconcileStart.
		if ((stopFirst) && (running)) {
			restartServer();			
		} else if (wifiSettingChanged) {
			reconcileStart();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The older callback goes to onStartCommand, so both follow one path.
		onStartCommand(intent, 0, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Example: a START extra while stopped gives requestedState true, which differs from
		// wasActive false. A ServiceToggleRunnable is then posted, and updateAll(false) refreshes
		// the current state.
		Boolean requestedState = null;

		boolean notifyChange = false;
		boolean doFeedback = false;

		boolean ret = false;

		boolean wasActive = isActive();
		if (intent != null) {
			// START is checked before STOP, so an intent carrying both is treated as a start.
			if (intent.getBooleanExtra("START", false)) {
				if (canAutoStart(false)) {
					requestedState = new Boolean(true);
				}
			} else if (intent.getBooleanExtra("STOP", false)) {
				if (canAutoStop(false)) {
					requestedState = new Boolean(false);
				}
			}

			notifyChange = intent.getBooleanExtra("CONNECTION_CHANGED", notifyChange);
			if (notifyChange) {
				ret = true;
			}

			if (intent.getBooleanExtra("GIVE_FEEDBACK", doFeedback)) {
				doFeedback = true;
			}
		}

		if (requestedState != null) {
			boolean newValue = requestedState.booleanValue();
			if (newValue != wasActive) {
				handler.post(new ServiceToggleRunnable(this, newValue, doFeedback));
			}
			ret = true;
		}

		if (notifyChange) {
			broadcastChanged();
			ret = true;
		}

		// Runs only if a start or stop was requested or the connection changed. It uses the state
		// from before the request, since the toggle runs later.
		if (ret) {			
			updateAll(wasActive);
		}		
		// Always asks to be restarted, with a null intent, if the process is killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}
}
