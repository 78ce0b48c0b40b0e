// Stand-in for the Play Store licence checker (outside code, not available here): it always refuses.
package com.android.vending.licensing;

import android.content.Context;

public class u {

	private r response = null;

	public u(final Context context) {
	}

	/** Checks the licence: always answers not licensed. */
	public void a(final LicenseCheckerCallback callback) {
		response = r.NOT_LICENSED;
		callback.dontAllow();
	}

	/** The last response. */
	public r b() {
		return response;
	}
}
