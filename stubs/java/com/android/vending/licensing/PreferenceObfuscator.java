// Stand-in for the Play Store licence library's obfuscated preference store (outside code, not available
// here): values are kept encrypted by the AESObfuscator in the given shared preferences.
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {

	private final SharedPreferences preferences;
	private final AESObfuscator obfuscator;
	private SharedPreferences.Editor editor = null;

	public PreferenceObfuscator(final SharedPreferences preferences, final AESObfuscator obfuscator) {
		this.preferences = preferences;
		this.obfuscator = obfuscator;
	}

	public void putString(final String key, final String value) {
		if (editor == null) {
			editor = preferences.edit();
		}
		editor.putString(key, obfuscator.obfuscate(value, key));
	}

	/** The stored value, or defValue when there is none or it does not decrypt. */
	public String getString(final String key, final String defValue) {
		final String value = preferences.getString(key, null);
		if (value != null) {
			final String result = obfuscator.unobfuscate(value, key);
			// A null result means the value did not decrypt, whereas the library catches a
			// ValidationException.
			if (result != null) {
				return result;
			}
		}
		return defValue;
	}

	public void commit() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
