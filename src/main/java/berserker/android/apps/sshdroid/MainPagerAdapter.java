/*
 * Supplies the two pages of the main screen: the status fragment at position 0 and the log
 * fragment at position 1. Titles are read from the activity.
 */
package berserker.android.apps.sshdroid;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter{
	
	final MainActivity activity;
	
	public MainPagerAdapter(final MainActivity activity, final FragmentManager fm) {
		super(fm);
		
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(final int position) {
		
		Fragment fragment;
		
		switch(position)
		{
			case 0:
				fragment = new MainActivityStatus();
				break;
			// Any position other than 0 yields the log fragment.
			case 1:
			default:
				fragment = new MainActivityLog();
				break;
		}
		
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		
		CharSequence title;
		
		switch(position)
		{
			case 0:
				title = activity.getString(R.string.main_service);
				break;
			case 1:
				// The log title takes its dirty form while activity.logDirty is set, and the flag
				// is read each time a title is requested.
				title = activity.getString(activity.logDirty ? R.string.main_log_dirty : R.string.main_log);
				break;
			default:
				title = "";
				break;
		}
		
		return title;
	}
}
