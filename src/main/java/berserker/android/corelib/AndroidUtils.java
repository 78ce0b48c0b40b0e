/*
 * Static helpers over Android system services shared by the app: storage paths and a media rescan,
 * the Wi-Fi address and connection state, an MD5 hex digest, and small dialogs and toasts. No
 * state is kept between calls; each method fetches the system service it needs from the given
 * context.
 */
package berserker.android.corelib;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;

public class AndroidUtils{

	/**
	 * Salt of the obfuscator that keeps the app's stored flags.
	 */
	public static final byte[] SALT = new byte[]{
		-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};
	
	/**
	 * Asks the media scanner to look at the external storage again, so files changed over SFTP show up.
	 */
	public static void broadcastMediaMounted(final Context context){
		
		try{
			// The whole external storage root is named, so the scanner walks everything below it
			// rather than one file.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		}catch(SecurityException e){
			// a protected broadcast from API 19 on
		}
	}
	
	/**
	 * The data directory of the package, beside the running app's own: <data>/data/<package name>.
	 */
	public static String getAppDataPath(final Package pkg){
		
		// Works from the running application, not the argument, so it needs
		// ActivityThread.currentApplication() to be set; the package's directory is assumed to sit
		// beside the app's own under the same parent.
		final File appDataDir = new File(ActivityThread.currentApplication().getApplicationInfo().dataDir);
		return new File(appDataDir.getParentFile(), pkg.getName()).getAbsolutePath();
	}
	
	/**
	 * Dotted IPv4 address on Wi-Fi, or null without one.
	 */
	public static String getDeviceIpAddress(final Context context){
		
		final WifiInfo wifiInfo = getWifiInfo(context);
		// A missing WifiInfo is treated like an unset address, so both end in null.
		final int ip = (wifiInfo != null) ? wifiInfo.getIpAddress() : 0;
		if (ip == 0){
			return null;
		}
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}
	
	public static String getExternalStoragePath(){
		
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static boolean isExternalStorageAvailable(){
		
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static WifiInfo getWifiInfo(final Context context){
		
		// The application context is used so that the manager is not tied to a short-lived
		// activity.
		final WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
	}
	
	public static boolean isWifiConnected(final Context context){
		
		final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager or no Wi-Fi network entry both count as not connected.
		final NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		return (networkInfo != null) && networkInfo.isConnected();
	}
	
	/**
	 * Upper case hex digest, or null when MD5 is missing.
	 */
	public static String md5(final byte[] data){
		
		try{
			// MD5 always yields 16 bytes, so the result is 32 hex characters.
			final byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			final StringBuilder sb = new StringBuilder();
			for (final byte b : digest){
				// The mask turns the signed byte into 0..255; for example 10 gives "0A" and -1
				// gives "FF", always two digits.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * The listener gets the positive answer only; the negative one just closes the dialog.
	 */
	public static void showConfirmDialog(final Context context, final String title, final String message, final DialogInterface.OnClickListener listener){
		
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	/**
	 * A one-line text dialog: OK hands the text to the listener, cancel or back calls onCancel.
	 */
	public static void showInputDialog(final Context context, final String title, final String message, final String value, final DirectoryChooserListener listener){
		
		// The text field is built here and read in the OK handler, which closes over it.
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		if (value != null){
			input.setText(value);
		}
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setView(input)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(final DialogInterface dialog, final int which){
					listener.onDirectoryChosen(input.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(final DialogInterface dialog, final int which){
					listener.onCancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(final DialogInterface dialog){
					listener.onCancel();
				}
			})
			.show();
	}
	
	public static void showToast(final Context context, final int resId){
		
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToast(final Context context, final String message){
		
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
