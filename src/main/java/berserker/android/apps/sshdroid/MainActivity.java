/*
 * Binds to SSHService through IDaemonActivity and gets its notifications as Messages on handler,
 * which handleMessage dispatches to updateStatus and showServiceMessage. updateStatus both takes
 * or drops the wake lock and forwards the state to the status page, if one is showing. The two
 * page fragments register themselves in statusPage and logPage when their views are made and clear
 * them when destroyed, so every use here checks for null. The drawer is a plain ListView shown or
 * hidden by the home button, back, and a row click.
 */
package berserker.android.apps.sshdroid;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import berserker.android.corelib.AndroidUtils;
import berserker.util.StringUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * The app's start: a pager with the status and log pages, and a drawer with the other screens.
 * Server states: 0 starting, 1 running, 2 stopped.
 */
public class MainActivity extends IDaemonActivity
		implements Handler.Callback, AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Runs the service's callbacks (message codes as in IRemoteCallback) and the licence answer on
	 * the UI thread.
	 */
	final Handler handler = new Handler(this);

	/**
	 * Set while the log page has lines not seen yet; its tab title then marks them.
	 */
	boolean logDirty = false;

	/**
	 * onItemClick indexes this array by the clicked row position.
	 */
	final DrawerItem[] menuEntries = {
			new DrawerItem(R.drawable.main_drawer_keys, R.string.main_drawer_keys, KeysActivity.class),
			new DrawerItem(R.drawable.main_drawer_options, R.string.main_drawer_options, OptionsActivity.class),
			new DrawerItem(R.drawable.main_drawer_help, R.string.main_drawer_help, HelpActivity.class) };

	/**
	 * Null until the status fragment's view exists and again after it is destroyed.
	 */
	MainActivityStatus statusPage = null;

	MainActivityLog logPage = null;

	/**
	 * Both stay null until MainContentFragment calls setupViews.
	 */
	private ViewPager pager = null;

	private MainPagerAdapter pagerAdapter = null;

	private ListView drawer = null;

	private com.android.vending.licensing.u licenseChecker = null;

	/**
	 * Held while the server starts or runs and the wake_lock setting is on.
	 */
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public IRemoteCallback createCallback() {
		// The callback forwards every service notification to handler.
		return new MainActivityCallback(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The home button opens and closes the drawer.
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);

		drawer = (ListView) findViewById(R.id.main_drawer);
		drawer.setAdapter(new MainMenuAdapter(this));
		drawer.setOnItemClickListener(this);

		// The content fragment is retained; it calls setupViews once its view exists.
		if (savedInstanceState == null) {
			// Only on first creation; on recreation the fragment manager restores the fragment,
			// and adding it again would put a second copy in the frame.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_content_frame, new MainContentFragment()).commit();
		}

		SSHApplication.createAdView(getPreferences(), this, R.id.main_custom_content);

		// A free copy asks the licence checker whether it was bought; LicenseCallback answers.
		if (savedInstanceState == null && ProVersionHelper.isFree(this)) {
			licenseChecker = new com.android.vending.licensing.u(this);
			licenseChecker.a(new LicenseCallback(this, licenseChecker));
		}
	}

	/**
	 * Called by MainContentFragment once the pager exists.
	 */
	void setupViews() {
		pager = (ViewPager) findViewById(R.id.main_pager);
		pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
	}

	/**
	 * Ends the licence check once its answer was shown.
	 */
	void reset() {
		licenseChecker = null;
	}

	/**
	 * Starts a stopped server and stops a running one; a starting one is left alone.
	 */
	void toggleService() {
		try {
			if (service != null) {
				switch (getServiceState()) {
					case 1:
						service.stop();
						break;
					case 2:
						service.start();
						break;
				}
			}
		} catch (RemoteException e) {
		}
	}

	void updateStatus(final int status) {
		// Starting or running with the setting on: the lock is created and acquired once, so a
		// later status 1 after 0 does not acquire it a second time.
		if ((status == 0 || status == 1) && (Boolean) getPreferences().getWakeLock().getValue()) {
			if (wakeLock == null) {
				wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SSHDroid");
				wakeLock.acquire();
			}
		} else {
			// Stopped, or the setting is off: any held lock is released.
			releaseWakeLock();
		}
		if (statusPage != null) {
			statusPage.update(status);
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		super.onSharedPreferenceChanged(pref, key);
		if ("wake_lock".equals(key)) {
			// Switching the setting takes effect at once by rerunning updateStatus with the
			// current state.
			updateStatus(getServiceState());
		}
	}

	/**
	 * Code 4 is a line of the server's output, which is in AppLog by now; any other code carries a
	 * message for the user, such as why a start was refused.
	 */
	private void showServiceMessage(final int msgId, final String text) {
		if (msgId == 4) {
			if (logPage != null) {
				logPage.refresh();
			}
			// Marks the log tab once: only while another page is shown and no mark is set yet, so
			// a burst of lines does not redraw the titles for each one.
			if (pager != null && pager.getCurrentItem() != 1 && !logDirty) {
				logDirty = true;
				// Makes the pager reread its page titles, which show the mark.
				pagerAdapter.notifyDataSetChanged();
			}
		} else if (!StringUtils.isEmpty(text)) {
			AndroidUtils.showToast(this, text);
		}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		// Code 1 carries the state in arg1; code 2 has none, so the state is read from the
		// service; code 3 carries a message id and text.
		switch (msg.what) {
			case 1:
				updateStatus(msg.arg1);
				break;
			case 2:
				updateStatus(getServiceState());
				break;
			case 3:
				showServiceMessage(msg.arg1, (String) msg.obj);
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService) {
		super.onServiceConnected(className, boundService);
		// Opening the app starts the server when the setting asks for it.
		try {
			if (service != null && (Boolean) getPreferences().getAutoStartService().getValue()) {
				service.start();
			}
		} catch (RemoteException e) {
		}
		// Runs whether or not a start was asked for, so the page shows the service's real state on
		// connection.
		updateStatus(getServiceState());
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		super.onServiceDisconnected(className);
		updateStatus(getServiceState());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The drawer is hidden first so it is closed when the user comes back.
		drawer.setVisibility(View.GONE);
		startActivity(new Intent(this, menuEntries[position].activityClass));
	}

	@Override
	public void onPageSelected(int position) {
		// The log page is seen: its title loses the mark.
		if (position == 1 && logDirty) {
			logDirty = false;
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The drawer is toggled by visibility alone.
			drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer instead of leaving the screen.
		if (drawer.getVisibility() == View.VISIBLE) {
			drawer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
