/*
 * Data for one whitelist row: a network's BSSID and SSID, whether it is checked, and whether it is
 * in range. ssid may be null, and both the adapter and the comparator treat null as empty.
 */
package berserker.android.apps.sshdroid;

class WhiteListEntry {
  final WiFiWhiteListActivity owner;
  public String bssid;
  public String ssid;
  public boolean checked;
  public boolean inRange;

  public WhiteListEntry(WiFiWhiteListActivity owner, String bssid, String ssid, boolean checked, boolean inRange) {
    this.owner = owner;
    this.bssid = bssid;
    this.ssid = ssid;
    this.checked = checked;
    this.inRange = inRange;
  }
}
