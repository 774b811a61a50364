/*
 * Carries the three strings a signing-service reply yields. The caller sets each one and reads it
 * back unchanged; nothing here decodes or checks them.
 */
package com.almetix.signatureserver;

/**
 * 签名服务的签名结果
 */
public class CertificateInfo {
	private String signResult;
	private String certContext;
	private String gbSignature;

	/** @return 签名值 (Base64) */
	public String getSignResult() {
		return signResult;
	}

	public void setSignResult(String signResult) {
		this.signResult = signResult;
	}

	/** @return 签名证书 (Base64) */
	public String getCertContext() {
		return certContext;
	}

	public void setCertContext(String certContext) {
		this.certContext = certContext;
	}

	/** @return 国标签章数据 (KGBase64) */
	public String getGbSignature() {
		return gbSignature;
	}

	public void setGbSignature(String gbSignature) {
		this.gbSignature = gbSignature;
	}
}
