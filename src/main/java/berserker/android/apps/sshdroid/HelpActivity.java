/*
 * Shows the help screen, with example connection commands filled in with the device's current IP
 * address and configured port. onCreate requests the overlay action bar feature before
 * super.onCreate and setContentView. It then styles the bar, loads the layout, and on Ice Cream
 * Sandwich and later attaches a HelpLayoutListener to the content view. onResume refreshes the
 * four command texts each time the screen returns, so a changed IP address or port shows up. The
 * home button goes back to MainActivity, and analytics tracking starts and stops with the
 * activity.
 */
package berserker.android.apps.sshdroid;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;

public class HelpActivity extends SherlockActivity {

    private Preferences settings;
    
    /**
     * Expects the id to name a TextView in the current layout, so it works only after
     * setContentView.
     */
    private void setTextById(int id, String text) {
        TextView view = (TextView)findViewById(id);
        view.setText(text);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    // Window features must be requested before super.onCreate and setContentView. The overlay
	    // action bar is used only on API 14 and later.
	    boolean newSdk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	    if (newSdk) {
	        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	    }		
		super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        Drawable d = getResources().getDrawable(R.drawable.overlay_dark_grey);
        // An alpha of 200 out of 255 makes the action bar background about 78% opaque, so content
        // under the overlay shows through.
        d.setAlpha(200);
        ab.setBackgroundDrawable(d);
        
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.help_activity_header_label);
        
        settings = new Preferences(this);
		
		setContentView(R.layout.help_activity);
		
		if (newSdk) {
    		View view = findViewById(R.id.help_activity_content);        
    		ViewTreeObserver vto = view.getViewTreeObserver();
    		// The listener gets the content view so it can act once layout has been done, and it
    		// is attached only when the overlay action bar is in use.
    		vto.addOnGlobalLayoutListener(new HelpLayoutListener(this, view));
    	}

		SSHApplication.createAdView(settings, this, R.id.help_activity_custom_content);
	}

  
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
	        case android.R.id.home:
	            Intent intent = new Intent(this, MainActivity.class);
	            // CLEAR_TOP closes any activities above an existing MainActivity and brings it
	            // forward instead of stacking a new copy.
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity( intent );
	            result = true;
	            break;
        }
		// Items other than home fall through to the superclass handling.
		return result ? true : super.onOptionsItemSelected(item);
    }   

    @Override
    public void onResume() {
        super.onResume();
        // Without an IP address, the commands show the literal placeholder "<ip>".
        String host = Preferences.getIpAddress(this);
        if (host == null) {
            host = "<ip>";
        }
        // The port is stored as a string and parsed with Integer.valueOf, which throws
        // NumberFormatException on non-numeric text. For example, "22" becomes 22, and it is
        // passed with the user "root" and the host into each of the four format strings.
        String port = (String) settings.getPort().getValue();
        
        setTextById(R.id.help_activity_command1, getString(R.string.help_activity_str14, 
                "root", host, Integer.valueOf(port)));
        setTextById(R.id.help_activity_command2, getString(R.string.help_activity_str16, 
                "root", host, Integer.valueOf(port)));
        setTextById(R.id.help_activity_command3, getString(R.string.help_activity_str18, 
                "root", host, Integer.valueOf(port)));
        setTextById(R.id.help_activity_command4, getString(R.string.help_activity_str20, 
                "root", host, Integer.valueOf(port)));
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
      }
}
