/*
 * Wraps a JDK MD5 MessageDigest: update feeds bytes and digest returns the 16-byte hash, which
 * also resets it for the next message.
 */
package com.sydanor.pdf.core.kgsignature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest behind the KG seal hash.
 */
public class KGMessageDigest {
	private final MessageDigest md;

	public KGMessageDigest() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public byte[] digest() {
		return md.digest();
	}
}
