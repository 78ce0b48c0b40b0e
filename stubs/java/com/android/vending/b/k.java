// Stand-in for the in-app billing helper's purchase-finished listener (outside code, not available here).
package com.android.vending.b;

public interface k {

	/** Called when a purchase flow ends; purchase is null unless it succeeded. */
	void a(n result, p purchase);
}
