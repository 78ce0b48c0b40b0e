/*
 * Wraps a native crypt function from the crypt library, which is loaded when the class
 * initializes.
 */
package berserker.android.apps.sshdroidlib;

public class CryptLib
{
    static
    {
        System.loadLibrary("crypt");
    }

    public static native String crypt(String new_key, String salt);
}
