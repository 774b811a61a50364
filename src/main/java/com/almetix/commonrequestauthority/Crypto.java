package com.almetix.commonrequestauthority;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the UTF-8 bytes of a 16-byte key; the cipher text is upper-case hex.
 * Decrypt throws on text that is not hex or does not decrypt with the key.
 */
class Crypto {

	public static String Encrypt(String plainText, String key) throws Exception {
		// The key's UTF-8 form must be a valid AES key length or init throws; a 3-byte plaintext
		// pads to one 16-byte block.
		byte[] cipherBytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipherBytes) {
			// Two hex digits per byte, so 16 cipher bytes give 32 characters.
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}

	public static String Decrypt(String cipherText, String key) throws Exception {
		// Two digits make one byte; either letter case parses, and an odd last digit is not read.
		byte[] cipherBytes = new byte[cipherText.length() / 2];
		for (int i = 0; i < cipherBytes.length; i++) {
			cipherBytes[i] = (byte) Integer.parseInt(cipherText.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(cipherBytes), "UTF-8");
	}

	private static Cipher cipher(int opmode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(opmode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher;
	}
}
