/*
 * Runs the daemon as a service that shows a notification. It builds a DaemonController in
 * onCreate, starts the daemon through a TaskRunner with a StartTask, stops it directly, and
 * mirrors an int state to bound clients. Each state change goes through setState, which refreshes
 * the ongoing notification and Wi-Fi lock and then sends onStateChanged to every registered
 * RemoteCallback. Start and stop requests arrive as intent extras in onStartCommand or follow from
 * preference changes, and are weighed against the Wi-Fi rules in canStart and canStop. Task
 * classes post their updates to a handler bound to the looper of the thread that constructed the
 * service.
 */
package berserker.android.apps.sshdroidlib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import berserker.android.corelib.NotificationService;
import berserker.android.corelib.WifiLockHolder;
import berserker.android.corelib.WifiUtils;

import java.io.File;

public abstract class IDaemonService
        extends NotificationService
        implements SharedPreferences.OnSharedPreferenceChangeListener, AppComponent
{
    /**
     * Client callbacks that receive state and connection broadcasts; onDestroy kills this list.
     */
    RemoteCallbackList callbacks = null;
    Handler handler = null;
    private Preferences prefs = null;
    private DaemonController controller = null;
    private berserker.android.servicelib.TaskRunner notifier = new berserker.android.servicelib.TaskRunner();
    private berserker.android.corelib.WifiLockHolder wakeLock = null;
    private fs.watch.dir.tree.monitor.DirectoryWatcher fileTask = null;
    /**
     * Last running flag applied to the notification; it stays null until the first
     * updateNotification call, so that call always records its value and then shows or cancels.
     */
    private Boolean running = null;
    private Object stateLock = new Object();
    /**
     * Read and written under daemonLock; isRunningState treats 0 and 1 as running, and startDaemon
     * proceeds only from 2, which is also the starting value.
     */
    private int state = 2;
    private Object daemonLock = new Object();
    /**
     * Serializes startDaemon and stopDaemon, so preparing, starting and stopping the controller
     * never interleave.
     */
    private Object startLock = new Object();
    /**
     * A ServiceBinder over this service; onBind hands this same instance to every client.
     */
    private final DaemonProxyFactory binder;
    
    public IDaemonService()
    {
        callbacks = new RemoteCallbackList();
        binder = new ServiceBinder(this);
        handler = new Handler();
    }

    /**
     * Queues a StatusMessage on the handler instead of showing it here, so callers on any thread
     * can report.
     */
    private void postStatusMessage(int type, String text)
    {
        synchronized(stateLock)
        {
            handler.post(new StatusMessage(this, type, text));
        }
    }

    // Used by the service's task classes to post a state change on the handler.
    static void postState(IDaemonService service, int state)
    {
        service.handler.post(new StateUpdateTask(service, state));
    }

    // Used by the service's task classes to show a status message.
    static void showStatusMessage(IDaemonService service, int type, String text)
    {
        service.postStatusMessage(type, text);
    }

    /**
     * Holds a WifiLockHolder only while the server runs, a lock mode is set and Wi-Fi is
     * connected, and releases it otherwise. An existing lock is kept as it is, so a new mode
     * applies only after releaseWakeLock, which the wifi_wake_lock preference branch calls first.
     */
    private void updateWakeLock(boolean serverRunning)
    {
        // Despite its name, port holds the Wi-Fi lock mode from the preferences; when it is null,
        // no lock is acquired.
        Integer port = prefs != null ? prefs.getWifiLockMode() : null;
        boolean If = serverRunning && port != null &&
                WifiUtils.isWifiConnected(this);
        
        if (If)
        {
            if (wakeLock == null)
            {
                wakeLock = new WifiLockHolder(port.intValue(), getAppName());
                wakeLock.acquire(this);
            }
        }
        else
        {
            releaseWakeLock();
        }
    }

    /**
     * States 0 and 1 count as running; every other value, including 2, does not.
     */
    private static boolean isRunningState(int state)
    {
        switch(state)
        {
            case 0:
            case 1: return true;
            default: return false;
        }
    }

    /**
     * True only when Wi-Fi is required, Wi-Fi auto-start is on and Wi-Fi is connected; it returns
     * false when there are no preferences or either flag is off.
     */
    public static boolean canStart(Context ctx, Preferences prefs)
    {
        if (prefs == null)
            return false;
        
        boolean requireWiFi = ((Boolean)prefs.getRequireWifi().getValue()).booleanValue();
        
        if (!requireWiFi)
            return false;
        
        boolean enableAutoStart = ((Boolean)prefs.getAutoStartWifi().getValue()).booleanValue();
        
        if (!enableAutoStart)
            return false;
        
        return WifiUtils.isWifiConnected(ctx);
    }

    /**
     * A repeated state is ignored. The new value is stored under daemonLock, but the notification
     * update and the callback broadcast run outside that lock, so no remote call happens while it
     * is held.
     */
    private void setState(int state)
    {
        synchronized (daemonLock)
        {
            if (this.state == state)
                return;

            this.state = state;
        }

        updateNotification(isRunningState(state));

        int count = callbacks.beginBroadcast();

        // Walks the callbacks from the last index down; a RemoteException from one callback is
        // swallowed so the remaining callbacks are still notified.
        while (count > 0)
        {
            count--;

            try
            {
                ((RemoteCallback)callbacks.getBroadcastItem(count)).onStateChanged(state);
            }
            catch (RemoteException e)
            {}
        }

        // Every beginBroadcast has to be paired with finishBroadcast, or the next beginBroadcast
        // on this list fails.
        callbacks.finishBroadcast();
    }

    // Used by the service's task classes to apply a new daemon state.
    static void applyState(IDaemonService service, int state)
    {
        service.setState(state);
    }

    /**
     * First refreshes the Wi-Fi lock using the running value as passed in. When the
     * enable-application-icon preference is false, running is then forced to false, which cancels
     * the notification. The notification is rebuilt only when this value differs from the last
     * one, so two calls with true in a row show it once.
     */
    private void updateNotification(boolean running)
    {
        updateWakeLock(running);

        boolean enableIcon = prefs != null && !((Boolean)prefs.getEnableApplicationIcon().getValue()).booleanValue();

        if (enableIcon)
            running = false;

        if (this.running == null)
            this.running = new Boolean(running);
        else
        {
            if (this.running.booleanValue() == running)
                return;

            this.running = new Boolean(running);
        }

        if (running)
        {
            String text = getString(Strings.notification_title, getAppName());
            Notification notification = new Notification(Drawables.notification_icon, text, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            StringBuilder extraInfo = new StringBuilder();
            // Address and port go into the text only when a Wi-Fi IP is known; otherwise the
            // notification body is empty.
            String ip = WifiUtils.getWifiIpAddress(this);

            if (ip != null)
            {
                int port = Integer.valueOf((String)prefs.getPort().getValue()).intValue();
                extraInfo.append(getString(Strings.notification_text, ip, port));
            }

            Intent notificationIntent = new Intent(this, getMainActivityClass());
            // CLEAR_TOP together with SINGLE_TOP reuses an existing main activity instead of
            // stacking a new one; NEW_TASK is set because the intent is launched from a service
            // context.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(getApplicationContext(), text, extraInfo.toString(), contentIntent);
            showNotification(notification);
        }
        else
        {
            cancelNotification();
        }
    }

    /**
     * True only when Wi-Fi is required and not connected, so with Wi-Fi not required the network
     * never stops the daemon.
     */
    public static boolean canStop(Context ctx, Preferences prefs)
    {
        if (prefs == null)
            return false;
        
        boolean requireWiFi = ((Boolean)prefs.getRequireWifi().getValue()).booleanValue();
        
        if (!requireWiFi)
            return false;
        
        return !WifiUtils.isWifiConnected(ctx);
    }

    /**
     * With changingState true, the Wi-Fi rule in canStart must also allow the start; in either
     * case the daemon must not already be running. shouldStop mirrors this with canStop.
     */
    private boolean shouldStart(boolean changingState)
    {
        return (!changingState || canStart(this, prefs)) &&
               !isRunningState(getState());
    }

    private boolean shouldStop(boolean changingState)
    {
        return (!changingState || canStop(this, prefs)) &&
               isRunningState(getState());
    }

    private void releaseWakeLock()
    {
        if (wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public final int getState()
    {
        synchronized (daemonLock)
        {
            return state;
        }
    }

    /**
     * Returns early unless the state is 2 and preferences exist, and posts status type 6 instead
     * of starting when Wi-Fi is required but not connected. Under startLock it prepares the
     * controller and starts a directory watcher on the controller's watched path while fileTask is
     * null, so at most one watcher exists until onDestroy clears it. It then hands the actual
     * start to the TaskRunner.
     */
    public final void startDaemon()
    {
        if (getState() != 2)
            return;

        if (prefs == null)
            return;

        boolean requireWiFi = ((Boolean)prefs.getRequireWifi().getValue()).booleanValue();

        if (requireWiFi && !WifiUtils.isWifiConnected(this))
        {
            postStatusMessage(6, getString(Strings.wifi_required));
            return;
        }

        synchronized (startLock)
        {
            DaemonController controller = this.controller;

            if (controller == null)
                return;

            controller.prepare();

            if (this.controller != null && fileTask == null)
            {
                String fileName = this.controller.getWatchedPath();
                File dir = new File(fileName);
                DaemonFileSession session = new DaemonFileSession(this, "", fileName, handler);
                fs.watch.dir.tree.monitor.DirectoryWatcher task = new fs.watch.dir.tree.monitor.DirectoryWatcher(dir, session);

                Thread thread = new Thread(task);
                // As a daemon thread, the watcher does not keep the JVM alive; onDestroy halts it
                // through fileTask.stop.
                thread.setDaemon(true);
                thread.start();

                fileTask = task;
            }

            notifier.start(new StartTask(this, controller));
        }
    }

    /**
     * Returns true when there is no controller, or when controller.stop succeeds, in which case
     * any pending start task is also cancelled. It returns false when stop fails, and
     * onSharedPreferenceChanged then skips its restart.
     */
    public final boolean stopDaemon()
    {
        boolean result = true;

        synchronized (startLock)
        {
            DaemonController controller = this.controller;

            if (controller != null)
            {
                if (!controller.stop())
                    result = false;
                else
                    notifier.cancel();
            }

            return result;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Creates the preferences and registers as their listener only once, then gets the controller.
     * It sets state 1 when the controller already runs, which updates the notification and the
     * callbacks; otherwise setState(2) matches the initial value and does nothing.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        if (prefs == null)
        {
            if (prefs == null)
            {
                prefs = new Preferences(this);
                prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            }

            controller = DaemonController.getInstance(this, this, prefs);
            setState(controller.isRunning() ? 1 : 2);
        }
    }

    /**
     * Stops the daemon first, then the watcher, the preference listener and the notification, and
     * kills the callback list last.
     */
    @Override
    public void onDestroy()
    {
        stopDaemon();

        if (fileTask != null)
        {
            fileTask.stop();
            fileTask = null;
        }

        if (prefs != null)
        {
            prefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            prefs = null;
        }

        cancelNotification();

        callbacks.kill();
        super.onDestroy();
    }

    // This is called when the shared preferences change, so we can respond to the new preferences
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        boolean updateNotification = false;
        boolean daemonChanged = false;
        // Sampled once on entry, so every branch below acts on the state as it was before any
        // start or stop.
        boolean running = isRunningState(getState());

        if (key != null)
        {
            // These keys change the daemon's configuration and trigger a restart below, but only
            // while it runs.
            if (key.equals("port") ||
               key.equals("enable_authorized_keys") ||
               key.equals("enable_password") ||
               key.equals("enable_login_banner"))
            {
                daemonChanged = true;
            }
            else if (key.equals("real_password"))
            {
                daemonChanged = true;
            }
            else if (key.equals("auto_start_wifi") ||
                     key.equals("require_wifi") ||
                     key.equals("enable_application_icon"))
            {
                updateNotification = true;
            }
            else if (key.equals("wifi_wake_lock"))
            {
                // The lock is released first so that a changed mode takes effect; it is
                // re-acquired only if a mode is still set.
                releaseWakeLock();
                if (prefs != null && prefs.getWifiLockMode() != null)
                    updateWakeLock(running);
            }
            else if (key.equals("enable_custom_profile"))
            {
                DaemonController controller = this.controller;
                if (controller != null)
                    controller.updateCustomProfile();
            }
        }

        // startDaemon runs only if stopDaemon reported success, and it still requires state 2
        // before it does anything.
        if (daemonChanged && running)
        {
            if (stopDaemon())
                startDaemon();
        }
        else if (updateNotification)
        {
            // For Wi-Fi and icon keys, a start is checked before a stop; when neither applies, the
            // notification is only refreshed. Example: require_wifi is turned on while Wi-Fi is
            // down and the daemon runs, so shouldStop(true) is true, the daemon is stopped and the
            // notification is updated with false.
            Boolean requestedState = null;

            if (shouldStart(true))
                requestedState = true;
            else if (shouldStop(true))
                requestedState = false;

            if (requestedState != null)
            {
                if (requestedState.booleanValue())
                    startDaemon();
                else
                    stopDaemon();

                updateNotification(requestedState.booleanValue());
            }
            else
                updateNotification(running);
        }
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Legacy entry point, forwarded to onStartCommand with flags 0.
        onStartCommand(intent, 0, startId);
    }

    /**
     * START wins over STOP, and each is honored only when the daemon is not already in the
     * requested running state; no Wi-Fi rule is checked here. The change itself is posted as a
     * StateChangeTask instead of being done inline.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Boolean requestedState = null;
        boolean running = isRunningState(getState());
        boolean connectionChanged = false;
        boolean updateNotification = false;

        if (intent != null)
        {
            if (intent.getBooleanExtra("START", false))
            {
                if (shouldStart(false))
                    requestedState = true;
            }
            else if (intent.getBooleanExtra("STOP", false))
            {
                if (shouldStop(false))
                    requestedState = false;
            }

            connectionChanged = intent.getBooleanExtra("CONNECTION_CHANGED", false);
        }

        if (requestedState != null)
        {
            if (requestedState.booleanValue() != running)
                handler.post(new StateChangeTask(this, requestedState.booleanValue()));

            updateNotification = true;
        }

        // The events receiver sets CONNECTION_CHANGED on its network-driven requests; every client
        // is told onConnectionChanged and the notification is refreshed.
        if (connectionChanged)
        {
            int count = callbacks.beginBroadcast();

            while (count > 0)
            {
                count--;

                try
                {
                    ((RemoteCallback)callbacks.getBroadcastItem(count)).onConnectionChanged();
                }
                catch (RemoteException e)
                {}
            }

            callbacks.finishBroadcast();
            updateNotification = true;
        }

        // Uses the running flag from entry, not the requested state.
        if (updateNotification)
            updateNotification(running);

        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent, which the null check above allows for.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
}
