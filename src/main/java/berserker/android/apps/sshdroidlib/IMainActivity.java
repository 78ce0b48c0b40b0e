/*
 * Drives the main daemon screen. applyStatus turns the status from getDaemonStatus into the status
 * text, sftp address, progress bar, hint, progress dialog and wake lock. startService and
 * stopService call the stub from getDaemon. A start requested before binding is recorded in
 * pendingStart and carried out in onServiceConnected. LogStore calls onLogUpdated, which posts a
 * LogUpdateRunnable to the handler. appendLog pulls entries after lastLogTime into the log drawer.
 * While running is true, setRunning and pulseStatusIcon blink the log icon every 750 ms.
 */
package berserker.android.apps.sshdroidlib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import berserker.android.corelib.Edition;
import berserker.android.corelib.LogEntry;
import berserker.android.corelib.LogListener;
import berserker.android.corelib.LogStore;
import berserker.android.corelib.Utils;
import berserker.android.corelib.WakeLockHolder;

// Daemon status values: 0 = starting, 1 = running, 2 = stopped.
abstract public class IMainActivity extends IDaemonActivity implements LogListener {
	
	MainLayout layout;
	private ProgressDialog progressDialog = null;
	private MenuItem connectMenuItem = null;
	private MenuItem clearLogMenuItem = null;
	private WakeLockHolder wakeLockHolder = null;
	Handler handler = new Handler();
	/**
	 * True while the log icon is blinking. setRunning changes it, and pulseStatusIcon stops
	 * rescheduling once it is false.
	 */
	private boolean running = false;
	/**
	 * Phase of the blink: pulseStatusIcon shows the highlighted icon when this is true and then
	 * inverts it.
	 */
	private boolean logUpdated = false;
	/**
	 * Set when a log line is appended and cleared by clearLog; it enables the Clear log menu item.
	 */
	private boolean hasNewLog = false;
	private Object logLock = new Object();
	/**
	 * Time of the last entry shown. It is passed back to LogStore.getEntries on the next appendLog
	 * call and is null until an entry has been shown.
	 */
	private Long lastLogTime = null;
	/**
	 * Set when a start is requested before the daemon is bound. It is guarded by pendingLock
	 * because onServiceConnected consumes it.
	 */
	private boolean pendingStart = false;
	private Object pendingLock = new Object();
	
	/**
	 * Holds the wake lock only while the daemon is starting (0) or running (1) and the wake_lock
	 * preference is on. Every other case, including missing preferences, releases it. The holder
	 * is created lazily and then reused.
	 */
	private void updateStatus(final int status) {
		// Setup wake lock.
		boolean enableWakeLock = false;
		if (status == 0 || status == 1) {
			Preferences prefs = getPreferences();
			enableWakeLock = prefs != null && (Boolean) prefs.getWakeLock().getValue();
		}
		if (enableWakeLock) {
			if (wakeLockHolder == null) {
				wakeLockHolder = new WakeLockHolder(getAppName(), (byte) 0);
			}
			wakeLockHolder.acquire(this);
		} else {
			releaseWakeLock();
		}
	}

	// Either toggles the log drawer or the daemon, depending on the click preference.
	void handleStatusClick(final boolean longClick) {
		// With click action "0", a short click toggles the log drawer and a long click toggles the
		// daemon; any other value swaps the two. For example, with "1" and longClick false the
		// condition is false, so toggleService runs. Nothing happens when preferences are
		// unavailable.
		final Preferences prefs = getPreferences();
		if (prefs != null) {
			if (((String) prefs.getClickAction().getValue()).equals("0") ? !longClick : longClick) {
				if (layout.logDrawer.isOpened()) {
					layout.logDrawer.animateClose();
				} else {
					layout.logDrawer.animateOpen();
				}
			} else {
				toggleService();
			}
		}
	}
	
	/**
	 * Called by refreshUi on each status refresh. Status 0 queues a progress message, and any
	 * other status first dismisses an open progress dialog.
	 */
	private void applyStatus(final int status) {
		// Update network information.
		updateNetworkInfo();
		// Update UI according to status.
		String progressMessage = null;
		if (status == 0) {
			progressMessage = getString(R.string.starting_message);
		} else {
			dismissProgress();
		}
		updateStatus(status);
		// Show UI controls according to status.
		final Preferences prefs = getPreferences();
		// hostName stays null without preferences, which makes the address show "-".
		final String hostName = prefs != null ? Utils.getLocalAddress(this) : null;
		layout.statusText.setText(status == 1 ? R.string.status_running : 
			(status == 0 ? R.string.status_starting : R.string.status_stopped));
		switch (status) {
		case 1:
			layout.statusText.setTextColor(getResources().getColor(R.color.ok));
			break;
		case 2:
			layout.statusText.setTextColor(getResources().getColor(R.color.error));
			break;
		default:
			layout.statusText.setTextColor(getResources().getColor(R.color.normal));
			break;
		}
		if (status == 1 && hostName != null && prefs != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("sftp://").append("root").append("@").append(hostName);
			final String portValue = (String) prefs.getPort().getValue();
			if (!portValue.equals("22")) {
				sb.append(":").append(portValue);
			}
			layout.addressText.setTextColor(getResources().getColor(R.color.ok));
			layout.addressText.setText(sb.toString());
		} else {
			layout.addressText.setTextColor(getResources().getColor(R.color.error));
			layout.addressText.setText("-");
		}
		// Set wait indicator.
		final ProgressBar progress_bar01 = (ProgressBar) findViewById(R.id.progress_bar);
		if (status == 0) {
			progress_bar01.setVisibility(View.VISIBLE);
		} else {
			progress_bar01.setVisibility(View.GONE);
		}
		// Set hint text.
		TextView textView01 = (TextView) findViewById(R.id.hint_text);
		textView01.setText(
				status == 1 ? R.string.hint_running :
				(status == 0 ? R.string.hint_starting : R.string.hint_stopped));
		// Setup progress dialogs if any.
		if (progressMessage != null) {
			dismissProgress();
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.please_wait);
			progressDialog.setIcon(R.drawable.icon);
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Acts only on a change. Turning on sets logUpdated so the first pulse shows the highlighted
	 * icon, then starts the blink. Turning off resets the icon and label, and after that
	 * pulseStatusIcon draws nothing more.
	 */
	final void setRunning(final boolean running) {
		if (this.running != running) {
			this.running = running;
			if (this.running) {
				this.logUpdated = true;
				pulseStatusIcon();
			} else {
				layout.logIcon.setImageResource(R.drawable.log_off);				
				layout.logLabel.setTextColor(getResources().getColor(R.color.normal));
			}
		}
	}
	
	/**
	 * Runs under logLock, which clearLog also holds, so clearing cannot interleave with appending.
	 * Each entry becomes "LEVEL: message"; for example, a warning becomes "WARN: disk full". With
	 * doScroll false, as from onResume, lines are appended without starting the blink.
	 */
	final void appendLog(boolean doScroll) {
		synchronized (logLock) {
			// Get new log entries.
			ArrayList<LogEntry> logs = new ArrayList<LogEntry>();
			LogStore.getInstance().getEntries(lastLogTime, logs);
			// Show new log entries.
			for (LogEntry log : logs) {
				if (log != null) {
					// Advanced for each entry, so the last entry in the batch becomes the next
					// query point.
					this.lastLogTime = log.getTime();
					// Format log message.
					String msgFormat = "";
					switch (log.getLevel()) {
					case android.util.Log.VERBOSE:
						msgFormat += "VERBOSE";
						break;
					case android.util.Log.DEBUG:
						msgFormat += "DEBUG";
						break;
					case android.util.Log.INFO:
						msgFormat += "INFO";
						break;
					case android.util.Log.WARN:
						msgFormat += "WARN";
						break;
					case android.util.Log.ERROR:
						msgFormat += "ERROR";
						break;
					case android.util.Log.ASSERT:
						msgFormat += "ASSERT";
						break;
					default:
						msgFormat += "UNKNOWN";
						break;
					}
					msgFormat += ": " + log.getMessage();
					// Append to log view if it exists.
					if (layout.logText != null) {
						if (!Utils.isEmpty(msgFormat)) {
							layout.logText.append(msgFormat + "\n");
							this.hasNewLog = true;
							// Flash the log indicator while the drawer is closed.
							if (doScroll && layout.logDrawer != null && !layout.logDrawer.isOpened()) {
								setRunning(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads and clears the flag in one locked step, so each recorded start is consumed by only one
	 * caller.
	 */
	private boolean takePendingStart() {
		boolean _pendingStart;
		synchronized (pendingLock) {
			_pendingStart = pendingStart;
			pendingStart = false;
		}
		return _pendingStart;
	}
	
	@Override
	protected final void onServiceConnected(final ComponentName className, final IBinder service) {
		super.onServiceConnected(className, service);
		// Initial update of UI state according to connection status.
		refreshUi();
		// A start requested while unbound runs now, without the stop and log clear of the restart
		// path.
		if (takePendingStart()) {
			startService(false);
		}
	}

	@Override
	protected final void onServiceDisconnected(final ComponentName className) {
		super.onServiceDisconnected(className);
		refreshUi();
	}

	private void releaseWakeLock() {
		if (wakeLockHolder != null) {
			wakeLockHolder.release();
		}
	}
	
	/**
	 * Updates only the wake lock, not the rest of the UI. It is used on resume and when the
	 * wake_lock preference changes.
	 */
	private void refreshStatus() {
		final int status = getDaemonStatus();
		updateStatus(status);
	}
	
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Does nothing without preferences. An SSID is shown only when Wi-Fi info exists and has a
	 * non-zero IP address; otherwise "-" appears in the error colour.
	 */
	private void updateNetworkInfo() {
		final Preferences prefs = getPreferences();
		if (prefs != null) {
			// Update network icon visibility.
			layout.wifiIcon.setVisibility(
					((Boolean) prefs.getRequireWifi().getValue()).booleanValue() ? View.VISIBLE : View.GONE);
			// Update network status.
			String ssid = null;
			final WifiInfo info = Utils.getWifiInfo(this);
			if (info != null && info.getIpAddress() != 0) {
				ssid = info.getSSID();
			}
			if (ssid != null) {
				layout.ssidText.setTextColor(getResources().getColor(R.color.ok));
				layout.ssidText.setText(ssid);
			} else {
				layout.ssidText.setTextColor(getResources().getColor(R.color.error));
				layout.ssidText.setText("-");
			}
		}
	}
	
	protected abstract boolean isServiceAvailable();
	
	@Override
	public final void onLogUpdated() {
		// The handler was created with the activity on its thread, so the posted runnable runs
		// there rather than on the thread that notified.
		handler.post(new LogUpdateRunnable(this));
	}
	
	@Override
	public final RemoteCallback createCallback() {
		return new DaemonCallback(this);
	}

	/**
	 * Each call inverts logUpdated, so successive calls 750 ms apart switch the icon between
	 * log_on and log_off.
	 */
	final void pulseStatusIcon() {
		if (running) {
			layout.logIcon.setImageResource(logUpdated ? R.drawable.log_on : R.drawable.log_off);
			layout.logLabel.setTextColor(getResources().getColor(logUpdated ? R.color.highlight : R.color.normal));
			logUpdated = !logUpdated;
			handler.postDelayed(new BlinkRunnable(this), 750);
		}
	}
	
	final void refreshUi() {
		applyStatus(getDaemonStatus());
	}
	
	/**
	 * A starting daemon (0) is left alone. A running one is stopped. A stopped one goes through
	 * startService(true), which first stops it and clears the log.
	 */
	final void toggleService() {
		final int status = getDaemonStatus();
		switch (status) {
		case 1:
			stopService(false);
			break;
		case 2:
			startService(true);
			break;
		}
	}

	/**
	 * Clearing also disables the Clear log item through hasNewLog and stops the blink.
	 */
	private void clearLog() {
		synchronized (logLock) {
			if (layout.logText != null) {
				layout.logText.setText("");
			}
			this.hasNewLog = false;
			setRunning(false);
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		layout = new MainLayout(this, this);
		
		boolean isPro = Edition.isPro();
		layout.titleText.setText(getAppName());
		layout.editionText.setText(isPro ? R.string.edition_pro : R.string.edition_free);
		layout.statusPanel.setOnClickListener(new StatusClickListener(this));
		layout.statusPanel.setOnLongClickListener(new StatusLongClickListener(this));
		layout.logDrawer.setOnDrawerOpenListener(new LogDrawerOpenListener(this));
		// Register with logger.
		LogStore.getInstance().addListener(this);
		
		// Start the daemon unless the first-run message is shown.
		if (isServiceAvailable()) {
			// When preferences are missing, the empty branch falls through and the daemon is still
			// started. On first run, the message is shown instead and the daemon is not started
			// here.
			final Preferences prefs = getPreferences();
			boolean startedFirstTime = false;
			if (prefs == null) {
			} else if ((Boolean) prefs.getFirstRun().getValue()) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getAppName());
				alertDialog.setMessage(getString(R.string.first_run_message, getAppName()));
				alertDialog.setButton(getString(R.string.ok), new FirstRunListener(this, prefs));
				alertDialog.show();
				// Do not try to start the daemon now.
				startedFirstTime = true;
			}
			if (!startedFirstTime) {
				startService(false);
			}
		}
		
		updateNetworkInfo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The title is left empty here; onPrepareOptionsMenu sets Start or Stop from the current
		// status.
		connectMenuItem = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "");
		connectMenuItem.setIcon(android.R.drawable.ic_menu_manage);
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.menu_keys)
				.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE,
				getResources().getString(R.string.menu_options))
				.setIcon(android.R.drawable.ic_menu_preferences);
		clearLogMenuItem = menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE,
				getResources().getString(R.string.menu_clear_log))
				.setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, Menu.FIRST + 4, Menu.NONE,
				getResources().getString(R.string.menu_help))
				.setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, Menu.FIRST + 5, Menu.NONE,
				getResources().getString(R.string.menu_exit))
				.setIcon(android.R.drawable.ic_lock_power_off);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Deregister from logger.
		LogStore.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case Menu.FIRST:
			toggleService();
			break;
		case Menu.FIRST + 1:
			startActivity(new Intent(this, getKeysActivityClass()));
			break;
		case Menu.FIRST + 2:
			startActivity(new Intent(this, getOptionsActivityClass()));
			break;
		case Menu.FIRST + 3:
			clearLog();
			break;
		case Menu.FIRST + 4:
			startActivity(new Intent(this, getHelpActivityClass()));
			break;
		case Menu.FIRST + 5:
			// Kill service and exit UI.
			stopService(true);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}	

	@Override
	public void onPause() {
		super.onPause();
		// This holder's wake lock is released whenever the screen is paused; onResume decides
		// again through refreshStatus.
		dismissProgress();
		releaseWakeLock();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update connect menu item according to status.
		if (connectMenuItem != null) {
			// Status of the daemon.
			final int status = getDaemonStatus();
			// Disabled while the daemon is starting. Any status other than 1 offers Start.
			connectMenuItem.setEnabled(status != 0);
			connectMenuItem.setTitle(
					status == 1 ? R.string.menu_stop
							: R.string.menu_start);
		}
		// Update log menu clear item.
		if (clearLogMenuItem != null) {
			clearLogMenuItem.setEnabled(hasNewLog);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshStatus();
		// Passing false means that catching up on entries missed while paused does not start the
		// blink.
		appendLog(false);
		// Initial update of UI state according to connection status.
		refreshUi();
	}

	/**
	 * showProgress true is the restart path used by toggleService: it stops the daemon and clears
	 * the log before starting. With no stub yet, pendingStart is set before bindDaemon so that
	 * onServiceConnected can finish the start. A RemoteException from start is ignored.
	 */
	protected final void startService(final boolean showProgress) {
		// Restart: stop the daemon and clear the log first.
		if (showProgress) {
			stopService(false);
			clearLog();
		}
		// Start the service.
		if (isServiceAvailable()) {
			final DaemonStub stub = getDaemon();
			if (stub != null) {
				try {
					stub.start();
				} catch (RemoteException e) {
				}
			} else {
				// getDaemon() returned null, so we wait for
				// onServiceConnected() to fire and start it there.
				synchronized (pendingLock) {
					pendingStart = true;
				}
				bindDaemon();
			}
		}
	}

	/**
	 * The stop call is skipped when there is no stub. With exit set, the daemon is also shut down
	 * through shutdownDaemon(true), whether or not a stub existed.
	 */
	protected final void stopService(final boolean exit) {
		try {
			final DaemonStub stub = getDaemon();
			if (stub != null) {
				stub.stop();
			}
		} catch (RemoteException e) {
		}
		if (exit) {
			shutdownDaemon(true);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		if (key != null) {
			// The Wi-Fi keys refresh the network row, and wake_lock re-runs the wake-lock
			// decision. Other keys only reach the base handler.
			if (key.equals("auto_start_wifi") || key.equals("require_wifi")) {
				updateNetworkInfo();
			} else if (key.equals("wake_lock")) {
				// Update wake lock activation status.
				refreshStatus();
			}
		}
	}
}
