/*
 * Verifies SM2 signatures with the BouncyCastle SM2Signer. It rebuilds the public key point on the
 * sm2p256v1 curve from raw coordinates, hashes with SM3 and checks a plain r||s signature.
 */
package com.almetix.signatureserver;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * SM2 验签 (sm2p256v1 曲线, SM3, 默认用户标识)
 */
public class SM2 {

	public SM2(boolean flag) {
	}

	/**
	 * @param msg 签名原文
	 * @param signature 签名值 r||s (64 字节)
	 * @param publicKey 公钥 x||y (64 字节)
	 * @return 验签是否通过
	 */
	public boolean Verify(byte[] msg, byte[] signature, byte[] publicKey) {
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		// The 0x04 prefix marks an uncompressed point, the encoding decodePoint needs for raw
		// x||y. A key shorter than 64 bytes makes arraycopy throw.
		byte[] point = new byte[65];
		point[0] = 0x04;
		System.arraycopy(publicKey, 0, point, 1, 64);
		ECPublicKeyParameters key = new ECPublicKeyParameters(x9.getCurve().decodePoint(point), new ECDomainParameters(x9));
		// PlainDSAEncoding reads the signature as two fixed-length integers rather than DER,
		// matching the 64-byte r||s input.
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
		// false selects verification rather than signing.
		signer.init(false, key);
		signer.update(msg, 0, msg.length);
		return signer.verifySignature(signature);
	}
}
