/*
 * Provides static helpers used by the activities: a fixed expiry answer, the upgrade dialog, and
 * an ad placed in a given container. The ad appears only for the free version when the hosts check
 * finds no ad host entry, and only if the layout has that container.
 */
package berserker.android.apps.sshdroid;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.google.ads.AdView;

import berserker.android.util.AdMobHostsChecker;

public class SSHApplication extends Application{

	/**
	 * This build has no expiry date, so it never expires.
	 */
	public static boolean isExpired(){

		return false;
	}

	/**
	 * Shows the upgrade dialog, whose upgrade button opens the purchase screen.
	 */
	public static void showFeatureDialog(final Activity activity, final boolean pro){

		new UpgradeDialog(activity, pro, android.R.style.Theme_Dialog).show();
	}

	/**
	 * Free users get an ad in the screen's container, unless the hosts file blocks the ad server.
	 */
	public static void createAdView(final Preferences settings, final Activity activity, final int containerId){

		// Both must hold: a free copy, and no ad host entry found by the hosts check.
		if (ProVersionHelper.isFree(activity) && !AdMobHostsChecker.hasAdMobHost()){
			final ViewGroup container = (ViewGroup)activity.findViewById(containerId);
			// A layout without the container simply shows no ad.
			if (container != null){
				container.addView(new AdView(activity));
			}
		}
	}
}
