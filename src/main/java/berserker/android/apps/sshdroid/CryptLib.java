/*
 * Exposes a native crypt(key, salt) function from the "crypt" library, which is loaded once when
 * the class is initialised.
 */
package berserker.android.apps.sshdroid;

public class CryptLib {
	static {
		System.loadLibrary("crypt");
	}

	public static native String crypt(String key, String salt);
}
