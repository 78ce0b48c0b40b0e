// Stand-in for the Play Store licence checker's callback interface (outside code, not available here).
package com.android.vending.licensing;

/**
 * The library's ApplicationErrorCode lists error codes; this one is empty.
 */
public interface LicenseCheckerCallback {

	/** Error codes of a failed check; the stand-in checker reports none. */
	public enum ApplicationErrorCode {
	}

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode applicationErrorCode);
}
