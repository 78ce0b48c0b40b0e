/*
 * Turns the activity's menuEntries array of DrawerItem objects into drawer rows showing each
 * item's icon and title. Setting the public empty flag makes the list report no rows without
 * touching the array.
 */
package berserker.android.apps.sshdroid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class MainMenuAdapter extends BaseAdapter{

	final MainActivity activity;
	
	/**
	 * While true, getCount returns 0, so no rows show even though getItem still reads the array.
	 */
	public boolean empty = false;
	
	private LayoutInflater inflater = null;
	

	public MainMenuAdapter(final MainActivity activity){
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
	}
	
    public int getCount() {
    	
    	if(empty){
    		return 0;
    	}
    	
        return activity.menuEntries.length;
    }

    public Object getItem(int position) {
    	
        return activity.menuEntries[position];
    }

    public long getItemId(int position) {
    	
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {

    	final DrawerItem menuEntry = (DrawerItem)getItem(position);
        final View v;
        
    	// A null slot in menuEntries yields a null row view.
    	if(menuEntry == null){
    		
    		v = null;
    	}
        else
        {
        	// convertView is reused as is; the icon and title are both reset below, so no stale
        	// content remains.
        	if (convertView == null)
            {
        		v = inflater.inflate(R.layout.main_list_item, null);
            }
        	else
            {
            	v = convertView;
            }

        	v.setVisibility(View.VISIBLE);
        	
            final ImageView icon = (ImageView)v.findViewById(R.id.main_list_item_icon);
            icon.setImageResource(menuEntry.iconRes);

            final TextView name = (TextView)v.findViewById(R.id.main_list_item_name);
            name.setText(menuEntry.titleRes);
        }
    	
    	return v;
    }
}
