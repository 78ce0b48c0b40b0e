/*
 * Per-network data the whitelist stores; the SSID starts empty, never null.
 */
package berserker.android.corelib;

/**
 * What the Wi-Fi whitelist keeps for one network.
 */
public class WifiSettings{

	private String ssid = "";

	public String getSsid(){

		return this.ssid;
	}

	public void setSsid(final String ssid){

		this.ssid = ssid;
	}
}
