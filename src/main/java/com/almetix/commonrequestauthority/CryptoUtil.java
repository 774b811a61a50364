package com.almetix.commonrequestauthority;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding; the key is the UTF-8 bytes of the key text, zero-padded or cut to 16 bytes.
 * The cipher text is Base64 text written with android.util.Base64 flags {@code mode}.
 */
class CryptoUtil {

	public static byte[] encrypt(String plainText, String key, int mode) throws Exception {
		byte[] cipherBytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes("UTF-8"));
		// Returns the Base64 text as bytes; decrypt must use the same flags.
		return Base64.encode(cipherBytes, mode);
	}

	/**
	 * @return the plain text, or null when the text cannot be decoded or decrypted with this key
	 */
	public static String decrypt(String cipherText, String key, int mode) {
		try {
			// A wrong key, flags or padding all end in the catch and give null.
			byte[] plainBytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, mode));
			return new String(plainBytes, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int opmode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// copyOf pads with zero bytes or cuts: key "abc" becomes 3 bytes plus 13 zeros, a 20-byte
		// key keeps its first 16.
		cipher.init(opmode, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES"));
		return cipher;
	}
}
