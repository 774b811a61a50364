package com.talbevel.security.plugin.driver;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.kg.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Stand-in for the secure chip of the K5 Bluetooth key and of the TF card: a user PIN with a retry
 * counter and one container holding a software RSA key and its self-signed certificate.
 */
public class SoftToken {
	public static final String PIN = "123456";
	public static final String CONTAINER = "KGContainer";
	public static final int MAX_RETRY = 10;
	public static final int KEY_BITS = 2048;
	/** DigestInfo header of a SHA-1 hash */
	private static final byte[] SHA1_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	private final KeyPair keyPair;
	private final byte[] cert;
	private int retry = MAX_RETRY;
	private boolean loggedIn;

	public SoftToken(String name) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(KEY_BITS);
			keyPair = generator.generateKeyPair();
			X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
			X500Principal subject = new X500Principal("CN=" + name + ",O=KG Test");
			long now = System.currentTimeMillis();
			certGenerator.setSerialNumber(BigInteger.valueOf(now));
			certGenerator.setIssuerDN(subject);
			certGenerator.setSubjectDN(subject);
			certGenerator.setNotBefore(new Date(now - 86400000L));
			certGenerator.setNotAfter(new Date(now + 3650 * 86400000L));
			certGenerator.setPublicKey(keyPair.getPublic());
			certGenerator.setSignatureAlgorithm("SHA256WithRSAEncryption");
			cert = certGenerator.generate(keyPair.getPrivate()).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return -1 when the PIN is right, else the retries left (0: locked)
	 */
	public synchronized int login(String pin) {
		loggedIn = retry > 0 && PIN.equals(pin);
		retry = loggedIn ? MAX_RETRY : Math.max(retry - 1, 0);
		return loggedIn ? -1 : retry;
	}

	public synchronized void logout() {
		loggedIn = false;
	}

	public byte[] getCert() {
		return cert;
	}

	/**
	 * PKCS#1 v1.5 signature of a SHA-1 hash; null before login
	 */
	public synchronized byte[] signHash(byte[] sha1) {
		if (!loggedIn || sha1.length != 20)
			return null;
		try {
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(keyPair.getPrivate());
			signature.update(SHA1_INFO);
			signature.update(sha1);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
