/*
 * Holds a TEE call's success flag with its byte payload; getCertLen reports 0 instead of failing
 * when the payload is null.
 */
package com.almetix.tee.entity;

/**
 * TEE 调用结果: 证书、摘要或签名数据
 */
public class CertResult {
	private final boolean sarOk;
	private final byte[] cert;

	public CertResult(boolean sarOk, byte[] cert) {
		this.sarOk = sarOk;
		this.cert = cert;
	}

	public boolean isSAROK() {
		return sarOk;
	}

	public byte[] getCert() {
		return cert;
	}

	public int getCertLen() {
		return cert == null ? 0 : cert.length;
	}
}
