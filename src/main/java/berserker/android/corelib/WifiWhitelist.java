/*
 * Holds the whitelisted Wi-Fi networks in an insertion-ordered map keyed by normalised BSSID and
 * moves them to and from one string preference as JSON. Call load to fill the map from storage,
 * change it through put, clear or the live map from getEntries, then save to write it back.
 */
package berserker.android.corelib;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Networks allowed to run the server, by BSSID, stored as JSON ({"bssid":{"ssid":"..."}}) in a preference.
 */
public class WifiWhitelist{

	private final PreferenceItem item;

	/**
	 * Insertion order is kept, so save writes networks in the order they were added or loaded.
	 */
	private final LinkedHashMap<String, WifiSettings> entries = new LinkedHashMap<String, WifiSettings>();

	public WifiWhitelist(final PreferenceItem item){

		this.item = item;
	}

	/**
	 * Lower case without surrounding blanks, so one network reported in several forms has one key.
	 */
	public static String normalizeBssid(final String bssid){

		// For example " AA:BB:CC:DD:EE:FF " becomes "aa:bb:cc:dd:ee:ff"; null stays null.
		return bssid == null ? null : bssid.trim().toLowerCase();
	}

	public void load() throws JSONException{

		// Cleared first, so on malformed JSON the entries read before the exception stay and the
		// rest are lost.
		this.entries.clear();
		final String value = (String)this.item.getValue();
		// A missing or empty preference leaves the whitelist empty.
		if (value != null && value.length() > 0){
			final JSONObject json = new JSONObject(value);
			for (final Iterator<String> keys = json.keys(); keys.hasNext();){
				final String bssid = keys.next();
				final WifiSettings settings = new WifiSettings();
				// A network object without "ssid" gets an empty SSID; a value that is not an
				// object makes getJSONObject throw.
				settings.setSsid(json.getJSONObject(bssid).optString("ssid", ""));
				// Goes through put so stored keys are normalised again on every load.
				put(bssid, settings);
			}
		}
	}

	public void save() throws JSONException{

		final JSONObject json = new JSONObject();
		for (final Map.Entry<String, WifiSettings> entry : this.entries.entrySet()){
			json.put(entry.getKey(), new JSONObject().put("ssid", entry.getValue().getSsid()));
		}
		// The whole map replaces the stored string; an empty map is saved as {}.
		this.item.setValue(json.toString());
	}

	public int size(){

		return this.entries.size();
	}

	public boolean contains(final String bssid){

		// The query is normalised too, so any case or padding of a stored BSSID matches.
		return this.entries.containsKey(normalizeBssid(bssid));
	}

	public void clear(){

		this.entries.clear();
	}

	public void put(final String bssid, final WifiSettings settings){

		// A BSSID already present, in any form, has its settings replaced.
		this.entries.put(normalizeBssid(bssid), settings);
	}

	public LinkedHashMap<String, WifiSettings> getEntries(){

		// The live map, not a copy: changes made through it are what save writes.
		return this.entries;
	}
}
