package com.almetix.signatureserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the signing-server client: it talks to no server (the URLs are not used) and signs
 * in process with the SM2 key of SoftSM2; the password for deleting a signature is PASSWORD.
 */
public class SignatureServer {
	public static final String PASSWORD = "123456";

	/**
	 * @return signResult: Base64 of the DER SM2 signature of toSign; certContext: Base64 of the certificate
	 */
	public static CertificateInfo sign(String keySN, String url, String signSN, byte[] toSign) {
		CertificateInfo info = new CertificateInfo();
		info.setSignResult(ofdServerSign(url, keySN, null, toSign));
		info.setCertContext(ofdServerGetCer(url, keySN, null));
		return info;
	}

	public static String ofdServerGetCer(String url, String keySN, String authCode) {
		return Base64.getEncoder().encodeToString(SoftSM2.getInstance().getCert());
	}

	public static String ofdServerSign(String url, String keySN, String authCode, byte[] toSign) {
		return Base64.getEncoder().encodeToString(SoftSM2.getInstance().sign(toSign));
	}

	/**
	 * @return "code" "0" and "message": every seal is reported valid
	 */
	public static Map<String, Object> checkGBSealStats(String url, String signatureBase64) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("code", "0");
		map.put("message", "印章状态正常");
		return map;
	}

	public static boolean checkNetConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean verifyPassword(String keySN, String password, String url) {
		return PASSWORD.equals(password);
	}
}
