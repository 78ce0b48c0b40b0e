/*
 * Looks up the status screen's views once from the given root view and keeps them in public
 * fields, so the status fragment can update them without searching again. The root must contain
 * every id looked up here, or the matching field is null.
 */
package berserker.android.apps.sshdroid;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StatusViewHolder{
	
	final MainActivityStatus fragment;
	
	public View wifiConnectionRow;
	
	public TextView wifiConnectionValue;
	
	public TextView addressValue;

	public TextView serviceStatusLabel;
	
	public ProgressBar serviceStatusProgress;
	
	public TextView serviceStatusHint;
	
	public StatusViewHolder(final MainActivityStatus fragment, final View view){
		
		this.fragment = fragment;
		
		this.wifiConnectionRow = view.findViewById(R.id.row_wifi_connection);
		
		this.wifiConnectionValue = (TextView)view.findViewById(R.id.wifi_connection_value);
		this.addressValue = (TextView)view.findViewById(R.id.address_value);
		this.serviceStatusLabel = (TextView)view.findViewById(R.id.service_status_label);
		this.serviceStatusProgress = (ProgressBar)view.findViewById(R.id.service_status_progress);
		this.serviceStatusHint = (TextView)view.findViewById(R.id.service_status_hint);
	}
}
