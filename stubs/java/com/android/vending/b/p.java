// Stand-in for the in-app billing helper's purchase record (outside code, not available here).
package com.android.vending.b;

public class p {

	private final String sku;

	public p(final String sku) {
		this.sku = sku;
	}

	/** The sku of the bought item. */
	public String b() {
		return sku;
	}
}
