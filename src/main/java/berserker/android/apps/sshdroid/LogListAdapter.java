/*
 * Feeds the application log, read straight from the AppLog singleton, into a slide-expandable
 * list. Each row splits an entry's message with the fragment's logPattern into a title and a
 * description, and keeps the full text in a hidden content view. It also records which view was
 * last bound to each position, so the expand and collapse callbacks can flip that row's toggle
 * icon.
 */
package berserker.android.apps.sshdroid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.regex.Matcher;

import berserker.android.corelib.AppLog;
import berserker.android.corelib.LogEntry;
import berserker.android.uilib.slideexpandablelistview.ExpandCollapseListener;

class LogListAdapter extends BaseAdapter implements ExpandCollapseListener{
	
	final MainActivityLog fragment;
	
	private LayoutInflater inflater = null;
	
	/**
	 * Maps each position to the view last returned for it by getView. Entries are overwritten as
	 * views get recycled, and null is stored when there is no entry.
	 */
	private HashMap viewsByPosition = new HashMap();
	

	public LogListAdapter(final MainActivityLog fragment){
		
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(fragment.getActivity());
	}
	
	/**
	 * A null view is ignored, which covers positions with no recorded row.
	 */
	private void setToggleIcon(final View v, final boolean expanded){
		
        if(v != null){
        	final ImageView toggle = (ImageView)v.findViewById(R.id.log_list_item_toggle_icon);
    		toggle.setImageResource(expanded ? R.drawable.collapse_dark : R.drawable.expand_dark);
        }
	}
	
    /**
     * Returns null when AppLog has no entry at the position; otherwise it reuses convertView when
     * one is given.
     */
    public View bindItemView(final int position, View convertView, final ViewGroup parent) {
    	
    	final LogEntry item = getLogEntry(position);
        final View v;
        
    	if(item == null){
    		
    		v = null;
    	}
        else
        {
        	boolean update = true;
        	
        	if(convertView == null){
        		v = inflater.inflate(R.layout.log_list_item, null);
        		update = false;
        	}
            else{
            	v = convertView;
            }
        	
            v.setVisibility(View.VISIBLE);
           
			final String message = item.getMessage();
			final Matcher matcher = this.fragment.logPattern.matcher(message);
			
			String title, description;
			
			// Group 1 becomes the title and group 2 the description, so logPattern needs at least
			// two groups. A message with no match shows "?" above the whole message.
			if(matcher.find()){
				title = matcher.group(1);
				description = matcher.group(2);
			}else{
				title = "?";
				description = message;
			}
			
			final TextView titleTextView = (TextView)v.findViewById(R.id.log_list_item_title);
			titleTextView.setText(title);
			final TextView descriptionTextView = (TextView)v.findViewById(R.id.log_list_item_description);
			descriptionTextView.setText(description);
			
			final TextView contentTextView = (TextView)v.findViewById(R.id.log_list_item_content);
			contentTextView.setText(message);
			// a bound row shows collapsed, as its toggle icon says
			contentTextView.setVisibility(View.GONE);
			
			// a recycled view must be measured again for its new content
			if(update){
				contentTextView.requestLayout();
			}
			
			setToggleIcon(v, false);
        }
    	
    	return v;
    }
    
    /**
     * Entries and the count are read from AppLog on every call, so the list follows the log as it
     * grows.
     */
    public LogEntry getLogEntry(final int position){
    	
    	return AppLog.getInstance().getEntry(position);
    }

    @Override
    public int getCount() {
    	
        return AppLog.getInstance().getCount();
    }

    @Override
    public Object getItem(final int position) {
    	
        return getLogEntry(position);
    }

    @Override
    public long getItemId(final int position) {
    	
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

    	final View v = bindItemView(position, convertView, parent);
    	
		// Recorded after binding, so that onExpandEnd and onCollapseEnd find the row for their
		// position.
		viewsByPosition.put(position, v);
		
		return v;
    }

	@Override
	public void onExpandStart(int position) {
		
		//nop
	}

	@Override
	public void onCollapseStart(int position) {
		
		//nop
	}

	@Override
	public void onExpandEnd(final int position) {
		
		setToggleIcon((View)viewsByPosition.get(position), true);
	}

	@Override
	public void onCollapseEnd(final int position) {
		
		setToggleIcon((View)viewsByPosition.get(position), false);
	}
}
