package com.almetix.tee;

import com.almetix.signatureserver.SoftSM2;
import com.almetix.tee.entity.CertResult;
import com.almetix.tee.entity.PhandleResult;

import java.util.Base64;

/**
 * Stand-in for the phone TEE SDK: every device and container handle reaches the SM2 key of
 * SoftSM2. The certificate and signatures come back as Base64 text, digests raw.
 */
public class TeeManager {
	private static TeeManager instance;

	public static synchronized TeeManager getInstance() {
		if (instance == null)
			instance = new TeeManager();
		return instance;
	}

	public CertResult exportPublicKey(long containerHandle, boolean sign) {
		return new CertResult(true, Base64.getEncoder().encode(SoftSM2.getInstance().getCert()));
	}

	public PhandleResult digestInit(long deviceHandle) {
		return new PhandleResult(true, 1);
	}

	/** SM3 with the key's Z value, ready for signData */
	public CertResult digest(long digestHandle, byte[] data, int blockSize) {
		return new CertResult(true, SoftSM2.getInstance().digest(data));
	}

	public CertResult signData(long containerHandle, byte[] digest, int digestLen, int flags) {
		byte[] hash = new byte[digestLen];
		System.arraycopy(digest, 0, hash, 0, digestLen);
		return new CertResult(true, Base64.getEncoder().encode(SoftSM2.getInstance().signDigest(hash)));
	}
}
