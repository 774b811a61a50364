/*
 * Builds and checks a detached PKCS#7 SignedData with a single signer. The chain constructor only
 * records certificates and a normalised digest name, and getEncoded wraps a signature made
 * elsewhere into DER with no signed attributes. The byte-array constructor parses an encoded
 * structure and prepares a MessageDigest and a Signature set to verify with the signer's public
 * key. The signed content is then fed through update, and verify is called once at the end.
 */
package org.kg.bouncycastle.jce;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1Encoding;
import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Set;
import org.kg.bouncycastle.asn1.DERNull;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSet;
import org.kg.bouncycastle.asn1.cms.AttributeTable;
import org.kg.bouncycastle.asn1.cms.CMSAttributes;
import org.kg.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.kg.bouncycastle.asn1.cms.ContentInfo;
import org.kg.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.kg.bouncycastle.asn1.cms.SignedData;
import org.kg.bouncycastle.asn1.cms.SignerIdentifier;
import org.kg.bouncycastle.asn1.cms.SignerInfo;
import org.kg.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * PKCS#7 detached SignedData with one signer: built from a certificate chain and a P1 signature
 * made elsewhere (PFX, token), or read back and verified against the signed data.
 */
public class PKCS7SignedData {

	/**
	 * Supported digest names paired with their OIDs, with names in the upper-case, dash-free form
	 * both constructors use; lookups go either way through this table.
	 */
	private static final String[][] DIGESTS = { { "SHA1", "1.3.14.3.2.26" }, { "SHA256", "2.16.840.1.101.3.4.2.1" },
			{ "SHA384", "2.16.840.1.101.3.4.2.2" }, { "SHA512", "2.16.840.1.101.3.4.2.3" } };

	private Certificate[] certs;
	private X509Certificate signCert;
	private String digestAlgorithm;
	private byte[] digest;
	/**
	 * Signed attributes of the parsed signer, or null when it has none; this decides where update
	 * sends the data.
	 */
	private ASN1Set authenticatedAttributes;
	private MessageDigest messageDigest;
	private Signature signature;

	public PKCS7SignedData(Certificate[] certChain, String hashAlgorithm) throws NoSuchAlgorithmException {
		certs = certChain;
		signCert = (X509Certificate) certChain[0];
		// For example "sha-256" becomes "SHA256"; the oid lookup below rejects names outside the
		// table with NoSuchAlgorithmException.
		digestAlgorithm = hashAlgorithm.toUpperCase().replace("-", "");
		oid(digestAlgorithm);
	}

	public PKCS7SignedData(byte[] p7) throws NoSuchAlgorithmException {
		try {
			ContentInfo contentInfo = ContentInfo.getInstance(new ASN1InputStream(p7).readObject());
			SignedData signedData = SignedData.getInstance(contentInfo.getContent());
			SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
			// Only the first SignerInfo is read, and its identifier must be issuer and serial
			// number.
			IssuerAndSerialNumber sid = IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId());
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			ASN1Set certSet = signedData.getCertificates();
			certs = new Certificate[certSet.size()];
			for (int i = 0; i < certs.length; i++) {
				certs[i] = factory.generateCertificate(new ByteArrayInputStream(certSet.getObjectAt(i).toASN1Primitive().getEncoded()));
				// The signer certificate is picked by serial number alone; if none matches,
				// signCert stays null and the Signature setup below fails, surfacing as
				// IllegalArgumentException.
				if (((X509Certificate) certs[i]).getSerialNumber().equals(sid.getSerialNumber().getValue()))
					signCert = (X509Certificate) certs[i];
			}
			String oid = signerInfo.getDigestAlgorithm().getAlgorithm().getId();
			for (String[] d : DIGESTS) {
				// An OID missing from the table leaves digestAlgorithm null, which oid() then
				// rejects.
				if (d[1].equals(oid))
					digestAlgorithm = d[0];
			}
			oid(digestAlgorithm);
			digest = signerInfo.getEncryptedDigest().getOctets();
			authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
			messageDigest = MessageDigest.getInstance(digestAlgorithm);
			signature = Signature.getInstance(signatureAlgorithm());
			// Verification state is set up only here, so update and verify work only on instances
			// built from an encoded structure.
			signature.initVerify(signCert.getPublicKey());
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchanged so an unsupported digest stays distinguishable from malformed
			// input.
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("not a PKCS#7 SignedData: " + e, e);
		}
	}

	private static ASN1ObjectIdentifier oid(String digestAlgorithm) throws NoSuchAlgorithmException {
		for (String[] d : DIGESTS) {
			if (d[0].equals(digestAlgorithm))
				return new ASN1ObjectIdentifier(d[1]);
		}
		throw new NoSuchAlgorithmException("unknown digest algorithm " + digestAlgorithm);
	}

	private String signatureAlgorithm() {
		String keyAlgorithm = signCert.getPublicKey().getAlgorithm();
		// For example SHA256 with an RSA key gives "SHA256withRSA", and with an EC key
		// "SHA256withECDSA".
		return digestAlgorithm + "with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm);
	}

	public X509Certificate getSigningCertificate() {
		return signCert;
	}

	public void update(byte[] buf, int off, int len) {
		try {
			// Without signed attributes the signature covers the content itself; with them the
			// content only feeds the digest checked in verify.
			if (authenticatedAttributes == null)
				signature.update(buf, off, len);
			else
				messageDigest.update(buf, off, len);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean verify() throws GeneralSecurityException {
		if (authenticatedAttributes != null) {
			// Takes the first value of the messageDigest attribute, which must equal the content
			// digest before the signature is checked; calling digest() also resets messageDigest.
			ASN1Encodable value = new AttributeTable(authenticatedAttributes).get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0);
			if (!Arrays.equals(messageDigest.digest(), ASN1OctetString.getInstance(value).getOctets()))
				return false;
			try {
				// The signature then covers the attributes re-encoded in DER, not the content.
				signature.update(authenticatedAttributes.getEncoded(ASN1Encoding.DER));
			} catch (IOException e) {
				throw new GeneralSecurityException(e);
			}
		}
		return signature.verify(digest);
	}

	/**
	 * @param p1Signature 用签名证书的私钥对原文做的 P1 签名
	 * @return DER 编码的 PKCS#7 (不含原文)
	 */
	public byte[] getEncoded(byte[] p1Signature) {
		try {
			AlgorithmIdentifier digestAlgorithmId = new AlgorithmIdentifier(oid(digestAlgorithm), DERNull.INSTANCE);
			ASN1EncodableVector certVector = new ASN1EncodableVector();
			for (Certificate cert : certs) {
				certVector.add(new ASN1InputStream(cert.getEncoded()).readObject());
			}
			org.kg.bouncycastle.asn1.x509.Certificate signer = org.kg.bouncycastle.asn1.x509.Certificate.getInstance(signCert.getEncoded());
			AlgorithmIdentifier keyAlgorithm = SubjectPublicKeyInfo.getInstance(signCert.getPublicKey().getEncoded()).getAlgorithm();
			// Issuer and serial number come from the signer certificate, the signature algorithm
			// field is the key's own algorithm identifier, and both attribute sets are left out.
			SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(signer)), digestAlgorithmId,
					(ASN1Set) null, keyAlgorithm, new DEROctetString(p1Signature), (ASN1Set) null);
			// The encapsulated content is id-data with no content, which makes the result
			// detached.
			SignedData signedData = new SignedData(new DERSet(digestAlgorithmId), new ContentInfo(CMSObjectIdentifiers.data, null),
					new DERSet(certVector), null, new DERSet(signerInfo));
			return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw new SecurityException(e);
		}
	}
}
