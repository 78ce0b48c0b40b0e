// Stand-in for the Play Store licence checker's response codes (outside code, not available here).
package com.android.vending.licensing;

public enum r {
	NOT_LICENSED
}
