// Stand-in for the in-app billing helper's setup-finished listener (outside code, not available here).
package com.android.vending.b;

public interface l {

	/** Called when the billing setup ends. */
	void a(n result);
}
