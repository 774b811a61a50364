package com.almetix.iapppdf.signature;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import org.kg.bouncycastle.jce.PKCS7SignedData;

/**
 * PKCS#7 签名数据 (不含原文): 用外部算好的 P1 签名值生成, 或读入后对原文验签
 */
public class PKCS7Sign extends PKCS7SignedData {

	/**
	 * Set only by setExternalDigest; stays null until that call.
	 */
	private byte[] externalDigest;

	public PKCS7Sign(Certificate[] certChain, String hashAlgorithm, String provider) throws NoSuchAlgorithmException {
		super(certChain, hashAlgorithm);
	}

	public PKCS7Sign(byte[] p7) throws NoSuchAlgorithmException {
		super(p7);
	}

	/**
	 * @param digest P1 签名值
	 * @param RSAdata 签名原文 (不放入 PKCS#7)
	 * @param digestEncryptionAlgorithm 签名证书的密钥算法
	 */
	public void setExternalDigest(byte[] digest, byte[] RSAdata, String digestEncryptionAlgorithm) {
		externalDigest = digest;
	}

	/**
	 * Encodes with the P1 value from setExternalDigest; before that call it passes null.
	 */
	public byte[] getEncodedPKCS7() {
		return getEncoded(externalDigest);
	}
}
