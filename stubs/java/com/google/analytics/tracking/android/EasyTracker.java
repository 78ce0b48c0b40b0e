// Stand-in for the Google Analytics tracker (outside code, not available here): records nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public void activityStart(final Activity activity) {
	}

	public void activityStop(final Activity activity) {
	}
}
