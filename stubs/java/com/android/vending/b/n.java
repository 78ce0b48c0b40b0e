// Stand-in for the in-app billing helper's result (response code and message; outside code, not available here).
package com.android.vending.b;

public class n {

	private final int response;
	private final String message;

	public n(final int response, final String message) {
		this.response = response;
		this.message = message;
	}

	/** The response code; 0 is success. */
	public int a() {
		return response;
	}

	/** The message. */
	public String b() {
		return message;
	}

	/** Whether the call succeeded. */
	public boolean c() {
		return response == 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (" + response + ")";
	}
}
