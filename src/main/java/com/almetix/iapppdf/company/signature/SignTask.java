package com.almetix.iapppdf.company.signature;

import android.text.TextUtils;
import android.util.Log;

import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.kg.bouncycastle.jce.PKCS7SignedData;

public class SignTask{
	
	private final static String TAG = "SignTask";

	private SOF_K5AppLib app;
	private final int signFlag = 1;
	private final int hashAlgo = 2;
	private String containerName = "";
	private int len;
	
	private byte[] verifyFileBuff;
	private byte[] verifySignData;

	// 使用完毕记得断开设备以免占用
	public void deviceDisconnect() {
		SOF_K5DeviceLib.SOF_Disconnect();
	}

	private byte[] getSignatureData(byte[] buff) {
		if (app == null || TextUtils.isEmpty(containerName)) {
			return null;
		} else {
			byte[] rgbData = new byte[128];
			int[] pulDataLen = new int[1];
			
			rgbData = SignTask.digest(buff, buff.length);
			
			pulDataLen[0] = rgbData.length;
			byte[] buffSigned = new byte[2048];
			int[] signLen = new int[1];
			int rtn = app.SOF_SignData(containerName, signFlag, hashAlgo, rgbData, pulDataLen[0], buffSigned, signLen);
			if (rtn != 0 || signLen[0] <= 0) {
				return null;
			}
			
			try {
				// 获取证书做验签需要
                byte[] certEncoded = new byte[4096];
            	int[] uiCertLen = new int[1];
                app.SOF_ExportUserCert(containerName, 1, certEncoded, uiCertLen);
                
    			InputStream inStream = new ByteArrayInputStream(certEncoded, 0, uiCertLen[0]);
    			CertificateFactory cf = CertificateFactory.getInstance("X.509");
    			X509Certificate x509 = (X509Certificate) cf.generateCertificate(inStream);
    			inStream.close();
    			
    			Certificate[] cs = new Certificate[1];
    			cs[0] = x509;
    			
				PKCS7SignedData pkcs7tool = new PKCS7SignedData(cs, "SHA1");
				
				byte[] buffSigned2 = new byte[signLen[0]];
				System.arraycopy(buffSigned, 0, buffSigned2, 0, signLen[0]);
				
				return pkcs7tool.getEncoded(buffSigned2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private byte[] getSignatureData(SOF_K5AppLib sof_K5AppLib, String container_name, byte[] buff) {
		if (sof_K5AppLib == null || TextUtils.isEmpty(container_name)) {
			return null;
		} else {
			app = sof_K5AppLib;
			containerName = container_name;
			
			byte[] rgbData = new byte[128];
			int[] pulDataLen = new int[1];
			
			rgbData = SignTask.digest(buff, buff.length);
			
			pulDataLen[0] = rgbData.length;
			byte[] buffSigned = new byte[2048];
			int[] signLen = new int[1];
			int rtn = app.SOF_SignData(containerName, signFlag, hashAlgo, rgbData, pulDataLen[0], buffSigned, signLen);
			if (rtn != 0 || signLen[0] <= 0) {
				return null;
			}
			
			try {
				// 获取证书做验签需要
                byte[] certEncoded = new byte[4096];
            	int[] uiCertLen = new int[1];
                app.SOF_ExportUserCert(containerName, 1, certEncoded, uiCertLen);
                
    			InputStream inStream = new ByteArrayInputStream(certEncoded, 0, uiCertLen[0]);
    			CertificateFactory cf = CertificateFactory.getInstance("X.509");
    			X509Certificate x509 = (X509Certificate) cf.generateCertificate(inStream);
    			inStream.close();
    			
    			Certificate[] cs = new Certificate[1];
    			cs[0] = x509;
    			
				PKCS7SignedData pkcs7tool = new PKCS7SignedData(cs, "SHA1");
				
				byte[] buffSigned2 = new byte[signLen[0]];
				System.arraycopy(buffSigned, 0, buffSigned2, 0, signLen[0]);
				
				return pkcs7tool.getEncoded(buffSigned2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public int verifyP7SignData() {
		int res = -1;
		boolean ok = false;
		
		try {
			PKCS7SignedData pkcs7sd1 = new PKCS7SignedData(verifySignData);
			pkcs7sd1.update(verifyFileBuff, 0, verifyFileBuff.length);
			ok = pkcs7sd1.verify();
		} catch (Exception e) {
			Log.e(TAG, "verifyP7SignData:" + e.toString());
		}
		if(ok){
			res = 0;
		}else{
			res = -1;
		}
		return res;
	}

	public byte[] getP7SignatureData(byte[] buff) {
		return getSignatureData(buff);
	}

	public byte[] getP7SignatureDataByKey(SOF_K5AppLib sof_K5AppLib, String container_name, byte[] buff) {
		byte[] data = getSignatureData(sof_K5AppLib, container_name, buff);
		len = data != null ? data.length : 0;
		return data;
	}

	public int getLength(){
		return (int)(len * 1.5);
	}
	
	public void setSignatureData(byte[] data){
		verifySignData = data;
	}
	
	public void setFileData(byte[] data){
		verifyFileBuff = data;
	}
	
	/**
	 * 将byte转换为一个十六进制的字符串
	 */
	private static String Byte2HexStr(byte[] buf, int length) {

		StringBuffer sb = new StringBuffer();
		String hex;

		for (int n = 0; n < length; n++) {
			hex = Integer.toHexString(buf[n] & 0XFF);

			if (hex.length() == 1) {
				hex = '0' + hex;
			}

			sb.append(hex.toUpperCase());
		}

		return sb.toString();
	}

	public static byte[] digest(byte[] rgbData, int ulDataLen) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(rgbData, 0, ulDataLen);
		return md.digest();
	}

	public byte[] stringToByte(String str, String charEncode) {
		byte[] destObj = null;
		try {
			if (str == null || str.trim().equals("")) {
				destObj = new byte[0];
				return destObj;
			} else {
				destObj = str.getBytes(charEncode);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return destObj;
	}

	public String byteToString(byte[] srcObj, String charEncode) {
		String destObj = null;
		try {
			destObj = new String(srcObj, charEncode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 将空字符替换为空格
		destObj = destObj.replaceAll("\u0000", " ");
		return destObj;
	}
}
