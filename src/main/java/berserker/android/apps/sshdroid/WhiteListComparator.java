/*
 * Orders whitelist entries by SSID, ignoring case. A null SSID is treated as empty, so it sorts
 * before any non-empty name.
 */
package berserker.android.apps.sshdroid;

import java.util.Comparator;

import berserker.util.StringUtils;

class WhiteListComparator implements Comparator {
  final WiFiWhiteListActivity activity;

  WhiteListComparator(WiFiWhiteListActivity activity) {
    this.activity = activity;
  }

  public int compareEntries(WhiteListEntry a, WhiteListEntry b) {
    String a2 = StringUtils.nullToEmpty(a.ssid);
    String b2 = StringUtils.nullToEmpty(b.ssid);
    return a2.compareToIgnoreCase(b2);
  }

  @Override
  public int compare(Object a, Object b) {
    // Both arguments are cast, so anything that is not a WhiteListEntry throws ClassCastException.
    return compareEntries(((WhiteListEntry)a), ((WhiteListEntry)b));
  }

}
