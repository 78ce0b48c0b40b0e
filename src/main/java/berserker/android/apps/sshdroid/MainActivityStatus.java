/*
 * Draws the server state whenever MainActivity calls update, and its button calls back into
 * MainActivity.toggleService. The fragment registers itself as statusPage once its views exist and
 * unregisters when they go, and it sets holder to null then, so a late update is a no-op. update
 * rebuilds every field from the state, the preferences and the current Wi-Fi, so calls can come in
 * any order or repeat.
 */
package berserker.android.apps.sshdroid;

import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import berserker.android.corelib.AndroidUtils;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The status page: server state, Wi-Fi, address, hint and the start/stop button.
 */
public class MainActivityStatus extends SherlockFragment implements View.OnClickListener {

	/**
	 * Null before the view exists and after it is destroyed; update returns at once then.
	 */
	private StatusViewHolder holder = null;

	private Button toggleButton = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		return inflater.inflate(R.layout.main_status, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		holder = new StatusViewHolder(this, view);
		toggleButton = (Button) view.findViewById(R.id.service_toggle);
		toggleButton.setOnClickListener(this);

		((MainActivity) getActivity()).statusPage = this;
	}

	@Override
	public void onResume() {

		super.onResume();

		// Reads the state directly, so the page is right after resuming without waiting for the
		// next notification.
		update(((MainActivity) getActivity()).getServiceState());
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		final MainActivity activity = (MainActivity) getActivity();
		if (activity != null && activity.statusPage == this) {
			activity.statusPage = null;
		}
		holder = null;
	}

	@Override
	public void onClick(final View v) {

		((MainActivity) getActivity()).toggleService();
	}

	/**
	 * Shows the given server state (0 starting, 1 running, 2 stopped).
	 */
	void update(final int status) {

		if (holder == null) {
			return;
		}

		final MainActivity activity = (MainActivity) getActivity();
		final Preferences prefs = activity.getPreferences();
		final Resources res = getResources();

		// The Wi-Fi row is shown while the server requires Wi-Fi.
		holder.wifiConnectionRow.setVisibility((Boolean) prefs.getRequireWifi().getValue() ? View.VISIBLE : View.GONE);
		final WifiInfo info = AndroidUtils.getWifiInfo(activity);
		// Shows an SSID only when Wi-Fi info exists and Wi-Fi is connected; otherwise "-" in the
		// error color.
		final boolean wifi = info != null && AndroidUtils.isWifiConnected(activity);
		holder.wifiConnectionValue.setText(wifi ? info.getSSID() : "-");
		holder.wifiConnectionValue.setTextColor(res.getColor(wifi ? R.color.ok : R.color.error));

		// Any state other than 0 or 1 is shown as stopped.
		holder.serviceStatusLabel.setText(status == 1 ? R.string.main_status_running
				: (status == 0 ? R.string.main_status_starting : R.string.main_status_stopped));
		holder.serviceStatusLabel.setTextColor(res.getColor(status == 1 ? R.color.ok
				: (status == 0 ? R.color.normal : R.color.error)));
		holder.serviceStatusProgress.setVisibility(status == 0 ? View.VISIBLE : View.GONE);

		// While running: sftp://root@IP, with the port unless it is 22.
		final String host = Preferences.getIpAddress(activity);
		if (status == 1 && host != null) {
			final String port = (String) prefs.getPort().getValue();
			holder.addressValue.setText("sftp://root@" + host + ("22".equals(port) ? "" : ":" + port));
			holder.addressValue.setTextColor(res.getColor(R.color.ok));
		} else {
			// Stopped, starting or without an address: no link is shown.
			holder.addressValue.setText("-");
			holder.addressValue.setTextColor(res.getColor(R.color.error));
		}

		holder.serviceStatusHint.setText(status == 1 ? R.string.main_hint_running
				: (status == 0 ? R.string.main_hint_starting : R.string.main_hint_stopped));

		toggleButton.setText(status == 1 ? R.string.main_stop : R.string.main_start);
		// Disabled while starting, matching toggleService, which ignores state 0.
		toggleButton.setEnabled(status != 0);
	}
}
