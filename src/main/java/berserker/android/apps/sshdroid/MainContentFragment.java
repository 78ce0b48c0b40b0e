/*
 * Fragment that holds the main content layout. Once its view exists, it asks the hosting
 * MainActivity to set up its views, so that activity must be the host.
 */
package berserker.android.apps.sshdroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

public class MainContentFragment extends SherlockFragment{
	
	@Override
	public void onCreate(final Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		// The instance is kept across configuration changes instead of being recreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		
		return inflater.inflate(R.layout.main_content, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		((MainActivity)getActivity()).setupViews();
	}
}
