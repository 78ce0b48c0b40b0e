/*
 * Thin wrapper over Android's Base64 decoder.
 */
package berserker.android.corelib;

import android.util.Base64;

public class CodecUtils{

	/**
	 * Decodes Base64 text, such as the body of a public key line.
	 */
	public static byte[] decode(final String data){
		
		// DEFAULT accepts line breaks in the input; malformed text makes Base64.decode throw
		// IllegalArgumentException.
		return Base64.decode(data, Base64.DEFAULT);
	}
}
