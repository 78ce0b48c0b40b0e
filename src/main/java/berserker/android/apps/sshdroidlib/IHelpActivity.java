package berserker.android.apps.sshdroidlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import berserker.android.corelib.WifiUtils;

/**
 * Help screen showing how to connect, using the current user, IP and port.
 */
public abstract class IHelpActivity extends Activity implements AppComponent
{
	private Preferences prefs;

    /**
     * Find the text view indicated by {@code id} and sets its text to {@code text}.
     */
    private void setTextById(int id, String text)
    {
        TextView editText = (TextView)findViewById(id);
        editText.setText(text);
    }

    /**
     * When the activity is created we create the preferences object and show the help layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = new Preferences(this);

        // Must come before setContentView, and the layout must be set before any findViewById.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.help);
        setTextById(ViewIds.app_name, getAppName());
    }

    /**
     * When the activity is re-shown in the front this method fills the help texts with the
     * user name, the IP and the port.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Filled in onResume so IP and port are current each time the screen returns. "<ip>" is
        // shown when Wi-Fi has no address.
        String ip = WifiUtils.getWifiIpAddress(this);

        if (ip == null)
        	ip = "<ip>";

        // The user name shown is always root.
        String username = "root";
        Integer port = Integer.valueOf((String)prefs.getPort().getValue());

        setTextById(ViewIds.help_line_one, getString(Strings.help_line_one, username, ip, port));
        setTextById(ViewIds.help_line_two, getString(Strings.help_line_two, username, ip, port));
        setTextById(ViewIds.help_line_three, getString(Strings.help_line_three, username, ip, port));
        setTextById(ViewIds.help_line_four, getString(Strings.help_line_four, username, ip, port));
    }
}
