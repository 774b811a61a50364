/*
 * Keeps one process-wide set of server-sign settings: callers fill it through the setters, and
 * later callers of getInstance read the same values.
 */
package com.almetix.signatureserver;

/**
 * OFD 服务器签章的设置: 授权码, KEY 序列号, 取证书和签名的服务地址
 */
public class OfdServerSignInfo {
	private static OfdServerSignInfo instance;
	private String authcode;
	private String keysn;
	private String cerUrlPath;
	private String signUrlPath;

	/**
	 * The first call creates the instance with every field null; later calls return that same
	 * object.
	 */
	public static OfdServerSignInfo getInstance() {
		if (instance == null) {
			instance = new OfdServerSignInfo();
		}
		return instance;
	}

	public String getAuthcode() {
		return authcode;
	}

	public void setAuthcode(String authcode) {
		this.authcode = authcode;
	}

	public String getKeysn() {
		return keysn;
	}

	public void setKeysn(String keysn) {
		this.keysn = keysn;
	}

	public String getCerUrlPath() {
		return cerUrlPath;
	}

	public void setCerUrlPath(String cerUrlPath) {
		this.cerUrlPath = cerUrlPath;
	}

	public String getSignUrlPath() {
		return signUrlPath;
	}

	public void setSignUrlPath(String signUrlPath) {
		this.signUrlPath = signUrlPath;
	}
}
