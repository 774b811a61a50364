package com.almetix.signatureserver;

import com.almetix.iapppdf.signature.Asn1EncodingFile;
import com.sydanor.pdf.core.kgsignature.KGBase64;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for the client of the national stamp system: it holds the seal given to it and signs
 * in process with the SM2 key of SoftSM2 (no server), building a version 4 SES_Signature.
 */
public class ConnectStampSystemUtil {
	private final byte[] sealData;

	public ConnectStampSystemUtil(byte[] sealData) {
		this.sealData = sealData;
	}

	/**
	 * @param sm3 SM3 摘要
	 * @return gbSignature: KGBase64 of the SES_Signature
	 */
	public CertificateInfo textSign(byte[] sm3) throws NoSuchAlgorithmException, JSONException, IOException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		byte[] toSign = new Asn1EncodingFile(new ByteArrayInputStream(sealData), sm3, "hash", format.format(new Date())).getToSignDataV4();
		SoftSM2 key = SoftSM2.getInstance();
		byte[] signature = new Asn1EncodingFile(toSign, key.getCert(), key.sign(toSign)).getDatFileDataV4();
		CertificateInfo info = new CertificateInfo();
		info.setGbSignature(new KGBase64().encode(signature));
		return info;
	}
}
