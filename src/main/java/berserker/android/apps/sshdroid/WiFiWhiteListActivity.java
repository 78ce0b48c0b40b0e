/*
 * Lets a pro user choose which Wi‑Fi networks, by BSSID, SSHService treats as whitelisted.
 * loadWhitelist reads the stored whitelist. refreshEntries merges the connected network, scan
 * results, configured networks and stored entries into one sorted list, one entry per normalized
 * BSSID. Taps and the toggle-selection menu flip the checked flags. Back or home then write the
 * checked entries back through saveWhitelist and close the activity. The free version closes at
 * once.
 */
package berserker.android.apps.sshdroid;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import berserker.android.corelib.AndroidUtils;
import berserker.android.corelib.WifiSettings;
import berserker.android.corelib.WifiWhitelist;
import berserker.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class WiFiWhiteListActivity extends SherlockActivity implements AdapterView.OnItemClickListener {		
	private Preferences prefs = null;
	private WifiWhitelist wifiWhitelist = null;
	private WhiteListAdapter adapter = null;
	List entries = new ArrayList();	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The free version leaves before any loading or layout.
    	if (ProVersionHelper.isFree(this)) {    
    		finish();
    		return;
    	}

        // Entries are loaded before the list view and adapter exist. setEntryChecked and
        // toggleSelection therefore check adapter for null.
        loadWhitelist();
        initView();
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.wifi_whitelist_activity_header_label);
           
        ListView mainListView = (ListView) findViewById(R.id.wifi_whitelist_activity_endpoints);      
        mainListView.setOnItemClickListener(this);
        this.adapter = new WhiteListAdapter(this);
        mainListView.setAdapter(this.adapter);				        
    }

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (this.entries != null) {
			// position is used directly as an index into entries.
			WhiteListEntry item = (WhiteListEntry)this.entries.get(position);
			if (item != null) {
				toggleEntry(item);				
			}
		}
	}
	
	private void toggleEntry(WhiteListEntry entry) {
		if (entry != null) {
			setEntryChecked(entry, !entry.checked);
		}
	}
	
	/**
	 * Changes the flag in place and asks the adapter to redraw the list.
	 */
	final void setEntryChecked(WhiteListEntry entry, boolean checked) {
		if (entry != null) {		
			entry.checked = checked;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}						
		}
	}

	/**
	 * Merges by normalized BSSID, and a BSSID equal to the all-zero address is skipped. On a match
	 * the SSID is filled only if empty, and checked and inRange can only go from false to true.
	 * For example, a scanned network that is unchecked, then found again as a stored entry, ends
	 * up checked.
	 */
	private void addOrUpdateEntry(String bssid, String ssid, boolean checked, boolean inRange) {
		if (bssid != null) {		
			bssid = WifiWhitelist.normalizeBssid(bssid);
			if (!bssid.equals("00:00:00:00:00:00")) {
				WhiteListEntry result = null;
				for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
					WhiteListEntry entry = (WhiteListEntry)iterator.next();
					if (entry.bssid.equals(bssid)) {
						result = entry;
						break;
					}
				}
				if (result != null) {
					if (StringUtils.isEmpty(result.ssid)) {
						result.ssid = StringUtils.nullToEmpty(ssid);
					}
					if (!result.checked) {
						result.checked = checked;
					}
					if (!result.inRange) {
						result.inRange = inRange;
					}
				} else {
					entries.add(new WhiteListEntry(this, bssid, ssid, checked, inRange));
				}
			}
		}
	}
	
	private void initView() {
		setContentView(R.layout.wifi_whitelist_activity);		
		SSHApplication.createAdView(getPrefs(), this, R.id.wifi_whitelist_activity_custom_content);

	}    		
				
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {			
		this.getSupportMenuInflater().inflate(R.menu.wifi_whitelist_activity_menu, menu);		
		return super.onCreateOptionsMenu(menu);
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
		
    /**
     * Saves before the event reaches super, so back saves and then leaves the activity as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
    	  saveAndFinish();
      }

      return super.onKeyDown(keyCode, event);
    }	
    
    private void saveAndFinish() {
		try {
			saveWhitelist();
		} catch (Exception e) {
			AndroidUtils.showToast(this, e.getMessage());
		}
    	finish();
    }
    
	/**
	 * Rebuilds the whitelist from scratch, so unchecked entries are dropped. Only checked entries
	 * with a BSSID are kept, with a null SSID stored as empty. A JSONException is caught by
	 * saveAndFinish and shown as a toast.
	 */
	private void saveWhitelist() throws JSONException {
		if (wifiWhitelist != null) {
			wifiWhitelist.clear();
			for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
				WhiteListEntry entry = (WhiteListEntry)iterator.next();
				if ((entry.checked) && (!StringUtils.isEmpty(entry.bssid))) {		
					WifiSettings ws = new WifiSettings();
					ws.setSsid(StringUtils.nullToEmpty(entry.ssid));
					wifiWhitelist.put(entry.bssid, ws);									
				}				
			}
			wifiWhitelist.save();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			saveAndFinish();			
		} else if (itemId ==  R.id.wifi_whitelist_activity_menu_toggle_selection) {
			toggleSelection();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * If all entries share one state it is inverted, and a mixed list is all checked. For example,
	 * [checked, checked] becomes both unchecked, while [checked, unchecked] becomes both checked.
	 * An empty list is left as it is.
	 */
	private void toggleSelection() {
		Boolean state = null;
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			WhiteListEntry entry = (WhiteListEntry)iterator.next();
			if (state == null) {
				state = entry.checked;
			} else if (state.booleanValue() != entry.checked) {
				state = null;
				break;
			}
		}
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			WhiteListEntry entry = (WhiteListEntry)iterator.next();
			entry.checked = (state != null) ? !state.booleanValue() : true;
		}		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void loadWhitelist()
	{
		try {
			// If loading throws, wifiWhitelist stays null. refreshEntries then leaves the list
			// empty and saveWhitelist does nothing.
			wifiWhitelist = null;
			WifiWhitelist tempWhitelist = new WifiWhitelist(getPrefs().getWifiWhitelist());
			tempWhitelist.load();
			wifiWhitelist = tempWhitelist;
		} catch (Exception e) {
			AndroidUtils.showToast(this, e.getMessage());
		}
		try {
			refreshEntries();		
		} catch (Exception e) {
			AndroidUtils.showToast(this, e.getMessage());
		}
	}
	
	/**
	 * Sources are merged in order: the connected network, scan results, configured networks, then
	 * stored entries. The first source to supply a BSSID sets its SSID, and the final sort decides
	 * what is shown.
	 */
	private void refreshEntries() {
		entries.clear();
		if (wifiWhitelist != null) {
			LinkedHashMap whitelistedWiFis = wifiWhitelist.getEntries();
			if (whitelistedWiFis != null) {
				WifiManager wm = (WifiManager)getSystemService(android.content.Context.WIFI_SERVICE);
				if (wm != null) {
					WifiInfo wi = wm.getConnectionInfo();
					if (wi != null) {
						// The connected network counts as in range when it has a non-zero IP
						// address.
						addOrUpdateEntry(wi.getBSSID(), wi.getSSID(), whitelistedWiFis.containsKey(wi.getBSSID()), wi.getIpAddress() != 0);		    		
					}
					List<ScanResult> scanResults = wm.getScanResults();
					if (scanResults != null) {
						for (Iterator iterator = scanResults.iterator(); iterator.hasNext();) {
							ScanResult scanResult = (ScanResult)iterator.next();
							if (scanResult != null) {
								addOrUpdateEntry(scanResult.BSSID, scanResult.SSID, whitelistedWiFis.containsKey(scanResult.BSSID), false);
							}	        	
						}	
					}
					List<WifiConfiguration> confNetworks = wm.getConfiguredNetworks();
					if (confNetworks != null) {
						for (Iterator iterator = confNetworks.iterator(); iterator.hasNext();) {
							WifiConfiguration configuration = (WifiConfiguration)iterator.next();
							if (configuration != null) {
								addOrUpdateEntry(configuration.BSSID, configuration.SSID, whitelistedWiFis.containsKey(configuration.BSSID), false);
							}	        	
						}	
					}
				}
				// Every stored entry is added as checked, so whitelisted networks that were not
				// found are still listed.
				for (Iterator iterator = whitelistedWiFis.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, WifiSettings> element = (Map.Entry<String, WifiSettings>) iterator.next();
					addOrUpdateEntry(element.getKey(), element.getValue().getSsid(), true, false);
				}				
			}
		}
		Collections.sort(entries, new WhiteListComparator(this));
	}
	
    /**
     * Creates the preferences on first use and reuses them after that.
     */
    protected Preferences getPrefs() {
    	if (this.prefs == null) {    	
    		this.prefs = new Preferences(this);
    	}
    	return this.prefs;
    }	
}
