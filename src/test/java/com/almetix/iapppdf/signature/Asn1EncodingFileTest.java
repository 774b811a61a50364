package com.almetix.iapppdf.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.almetix.signatureserver.CertificateInfo;
import com.almetix.signatureserver.SM2;
import com.almetix.signatureserver.SignatureServer;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DERUTCTime;
import org.kg.bouncycastle.asn1.DERUTF8String;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;

public class Asn1EncodingFileTest {
	private static final String URL = "http://127.0.0.1/sign";

	/** The seal (ESeal) of the given version: header, esID, property with the signer's certificate, picture. */
	public static byte[] seal(int version, byte[] cert) throws Exception {
		ASN1EncodableVector property = new ASN1EncodableVector();
		property.add(new DERInteger(1));
		property.add(new DERUTF8String("测试专用章"));
		if (version == 4)
			property.add(new DERInteger(1));
		property.add(new DERSequence(new DEROctetString(cert)));
		for (String time : new String[] { "20200101000000Z", "20200101000000Z", "20991231000000Z" })
			property.add(version == 4 ? new DERGeneralizedTime(time) : new DERUTCTime(time.substring(2)));
		ASN1Encodable[] info = { new DERSequence(new ASN1Encodable[] { new DERIA5String("ES"), new DERInteger(version), new DERIA5String("KG") }),
				new DERIA5String("1101000000001"), new DERSequence(property),
				new DERSequence(new ASN1Encodable[] { new DERIA5String("png"), new DEROctetString(new byte[] { 1 }), new DERInteger(40), new DERInteger(40) }) };
		return new DERSequence(new DERSequence(info)).getEncoded();
	}

	@Test
	public void gmSealSignaturesReadBackAndVerify() throws Exception {
		byte[] cert = Base64.getDecoder().decode(SignatureServer.ofdServerGetCer(URL, "keySN", "auth"));
		byte[] key = TBSCertificateStructure.getInstance(((ASN1Sequence) ASN1Primitive.fromByteArray(cert)).getObjectAt(0))
				.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		byte[] pk = Arrays.copyOfRange(key, 1, 65);
		byte[] sm3 = new byte[32];
		String time = "20250101120000Z";
		for (int version : new int[] { 2, 4 }) {
			ByteArrayInputStream seal = new ByteArrayInputStream(seal(version, cert));
			byte[] toSign = version == 4 ? new Asn1EncodingFile(seal, sm3, "hash", time).getToSignDataV4()
					: new Asn1EncodingFile(seal, sm3, cert, "hash", time).getToSignData();
			CertificateInfo signed = SignatureServer.sign("keySN", URL, "signSN", toSign);
			byte[] signature = Base64.getDecoder().decode(signed.getSignResult());
			byte[] sesSignature = version == 4 ? new Asn1EncodingFile(toSign, cert, signature).getDatFileDataV4()
					: new Asn1EncodingFile(toSign, signature).getDatFileData();

			GMSignSealInfo info = Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(sesSignature));
			assertEquals(String.valueOf(version), info.getHeaderVer());
			assertEquals("测试专用章", info.getSealName());
			assertArrayEquals(cert, info.getCert());
			assertEquals(time, info.getSignDate());
			byte[] raw = SignatureUtil.getInstance().ofdDealSignData(info.getSignData());
			assertTrue(new SM2(true).Verify(info.getTosignData(), raw, pk));
			byte[] changed = info.getTosignData().clone();
			changed[changed.length - 1] ^= 1;
			assertFalse(new SM2(true).Verify(changed, raw, pk));
		}
	}
}
