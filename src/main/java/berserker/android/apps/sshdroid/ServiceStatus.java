/*
 * Process-wide static state. status starts at 2, and its setter and getter synchronize on the
 * class; running is a plain static flag. getPackage gives the package DropbearManager uses to
 * derive paths.
 */
package berserker.android.apps.sshdroid;

import android.util.Log;

public abstract class ServiceStatus
{
	public static Package getPackage()
	{
		return ServiceStatus.class.getPackage();
	}

	public static boolean running = false;

	public static int status = 2;

	public static synchronized void setStatus(int status)
	{
		Log.d("SSHDroid", "ServiceStatus: " + String.valueOf(status));
		ServiceStatus.status = status;
	}

	public static synchronized int getStatus()
	{
		return status;
	}
}
