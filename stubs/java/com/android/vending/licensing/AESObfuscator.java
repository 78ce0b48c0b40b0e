// Stand-in for the Play Store licence library's AES obfuscator (outside code, not available here): encrypts
// stored values with AES, the key derived from the salt, the application id and the device id.
package com.android.vending.licensing;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {

	private static final byte[] IV = new byte[16];

	private final SecretKeySpec secret;

	public AESObfuscator(final byte[] salt, final String applicationId, final String deviceId) {
		try {
			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			final PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private Cipher cipher(final int mode) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, secret, new IvParameterSpec(IV));
		return cipher;
	}

	/** Encrypts the value bound to its key. */
	String obfuscate(final String original, final String key) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal((key + "|" + original).getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Decrypts a value; null if it is not a value stored under this key. */
	String unobfuscate(final String obfuscated, final String key) {
		// Any failure or a value stored under another key gives null here; the licence library
		// throws ValidationException.
		try {
			final String result = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(obfuscated)), "UTF-8");
			return result.startsWith(key + "|") ? result.substring(key.length() + 1) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
