/*
 * Keeps one key pair per process, drawn at random on the first getInstance, so the key and its
 * self-signed certificate differ on every run. sign hashes with digest and signs that hash with
 * signDigest, which computes s = (1 + d)^-1 (k - r d) mod n and draws a new k while r is 0, r + k
 * equals n or s is 0.
 */
package com.almetix.signatureserver;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for the SM2 key and certificate held by the signing server, the national stamp system
 * and the phone TEE (one software key for all three): SM3 with the default user ID, SM2 signatures
 * as DER SEQUENCE { r, s }.
 */
public class SoftSM2 {
	private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
	private static SoftSM2 instance;

	private final SecureRandom random = new SecureRandom();
	private final BigInteger d;
	private final ECPoint q;
	private final byte[] cert;

	public static synchronized SoftSM2 getInstance() {
		if (instance == null)
			instance = new SoftSM2();
		return instance;
	}

	private SoftSM2() {
		d = BigIntegers.createRandomInRange(BigInteger.ONE, X9.getN().subtract(BigInteger.ONE), random);
		q = X9.getG().multiply(d).normalize();
		try {
			AlgorithmIdentifier algorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
			X500Name name = new X500Name("CN=SM2 Test,O=KG Test");
			long now = System.currentTimeMillis();
			V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
			generator.setSerialNumber(new ASN1Integer(now));
			generator.setSignature(algorithm);
			generator.setIssuer(name);
			generator.setSubject(name);
			generator.setStartDate(new Time(new Date(now - 86400000L)));
			generator.setEndDate(new Time(new Date(now + 3650 * 86400000L)));
			generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(
					new ECPublicKeyParameters(q, new ECNamedDomainParameters(GMObjectIdentifiers.sm2p256v1, X9))));
			TBSCertificate tbs = generator.generateTBSCertificate();
			cert = new DERSequence(new ASN1Encodable[] { tbs, algorithm, new DERBitString(sign(tbs.getEncoded())) }).getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] getCert() {
		return cert;
	}

	/** SM3(Z || msg), Z from the default user ID "1234567812345678" and the public key */
	public byte[] digest(byte[] msg) {
		SM3Digest sm3 = new SM3Digest();
		byte[] id = "1234567812345678".getBytes();
		sm3.update((byte) 0);
		sm3.update((byte) (id.length * 8));
		sm3.update(id, 0, id.length);
		ECFieldElement[] values = { X9.getCurve().getA(), X9.getCurve().getB(), X9.getG().getAffineXCoord(),
				X9.getG().getAffineYCoord(), q.getAffineXCoord(), q.getAffineYCoord() };
		for (ECFieldElement value : values) {
			byte[] b = value.getEncoded();
			sm3.update(b, 0, b.length);
		}
		byte[] z = new byte[32];
		sm3.doFinal(z, 0);
		sm3.update(z, 0, z.length);
		sm3.update(msg, 0, msg.length);
		byte[] e = new byte[32];
		sm3.doFinal(e, 0);
		return e;
	}

	/** SM2 signature of a digest from digest() */
	public byte[] signDigest(byte[] hash) {
		BigInteger n = X9.getN();
		BigInteger e = new BigInteger(1, hash);
		BigInteger k, r, s;
		do {
			k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
			r = e.add(X9.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
		try {
			return StandardDSAEncoding.INSTANCE.encode(n, r, s);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public byte[] sign(byte[] msg) {
		return signDigest(digest(msg));
	}
}
