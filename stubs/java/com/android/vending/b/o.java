// Stand-in for the in-app billing helper's inventory of bought items (outside code, not available here).
package com.android.vending.b;

import java.util.HashSet;
import java.util.Set;

public class o {

	private final Set<String> purchases = new HashSet<String>();

	/** Whether the item with this sku was bought. */
	public boolean b(final String sku) {
		// Always false here, since nothing fills the set; a real billing inventory reports the
		// items bought.
		return purchases.contains(sku);
	}
}
