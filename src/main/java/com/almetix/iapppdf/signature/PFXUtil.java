/*
 * Signs data with a private key held in a PKCS#12 file whose path and password live on a shared
 * singleton. setPFXInfo must be called first: it records both and returns a status code telling
 * whether the file opens with that password. The other public methods reopen the file on every
 * call through loadKeyStore, pick an alias with findKeyAlias, and read the certificate chain and
 * key from it. signP1 returns the raw signature, signP7 wraps it with buildPkcs7, and signP7New
 * uses the BouncyCastle provider with a fixed SHA256withRSA algorithm.
 */
package com.almetix.iapppdf.signature;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import com.almetix.iapppdf.util.AlmetixConstant;

import org.kg.bouncycastle.jce.PKCS7SignedData;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

public class PFXUtil {

	private static final String TAG = "PFXUtil";


	private String pfxPath;

	private String pfxPassword;

	private static PFXUtil instance;

	private PFXUtil() {
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards, so the path and
	 * password set by one caller are the ones every later caller signs with.
	 */
	public static PFXUtil getInstance() {
		if (instance == null) {
			instance = new PFXUtil();
		}
		return instance;
	}

	/**
	 * 设置签名证书信息
	 * 
	 * @param pfxPath
	 *            证书路径
	 * @param pfxPassword
	 *            证书密码
	 * @return 返回操作结果。
	 */
	public int setPFXInfo(String pfxPath, String pfxPassword) {
		// Path and password are stored before the check, so they stay set even when verifyPassword
		// reports an error; a return of 0 means the file opened with that password.
		this.pfxPath = pfxPath;
		this.pfxPassword = pfxPassword;
		try {
			return verifyPassword(new FileInputStream(this.pfxPath), this.pfxPassword);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return AlmetixConstant.PFX_FILE_NOT_FOUND;
		}
	}

	public String getPfxPassword() {
		return pfxPassword;
	}

	/**
	 * Returns the DER encoding of the first certificate in the chain under the alias findKeyAlias
	 * picks. It returns null when path or password is empty or when any step throws, including a
	 * missing chain.
	 */
	public byte[] getCert() {
		if (TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword))
			return null;

		FileInputStream pfxInputStream;
		try {
			pfxInputStream = new FileInputStream(pfxPath);
			KeyStore keyStore = loadKeyStore(pfxInputStream, pfxPassword);
			if (keyStore == null)
				return null;
			String keyAlias = findKeyAlias(keyStore);
			Certificate[] certs = keyStore.getCertificateChain(keyAlias);

			X509Certificate xcert = (X509Certificate) certs[0];
			return xcert.getEncoded();

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Follows the same steps as getCert and returns the same bytes for the same file.
	 */
	public byte[] getX509Cert() {
		if (TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword))
			return null;

		FileInputStream pfxInputStream;
		try {
			pfxInputStream = new FileInputStream(pfxPath);
			KeyStore keyStore = loadKeyStore(pfxInputStream, pfxPassword);
			if (keyStore == null)
				return null;
			String keyAlias = findKeyAlias(keyStore);
			Certificate[] certs = keyStore.getCertificateChain(keyAlias);

			X509Certificate xcert = (X509Certificate) certs[0];
			return xcert.getEncoded();

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Signs with the algorithm the certificate itself names in getSigAlgName, using the private
	 * key under the same alias. It returns the PKCS#7 encoding from buildPkcs7, or null when path
	 * or password is empty or any step fails.
	 */
	public byte[] signP7(byte[] src_data) {
		byte[] sign_result = null;
		// 加载证书，并取出私钥
		FileInputStream pfxInputStream;
		if (TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword))
			return null;
		try {
			pfxInputStream = new FileInputStream(pfxPath);
			// 解析pfx文件需要提供的密码, 解析失败时候我们需要返回
			KeyStore keyStore = loadKeyStore(pfxInputStream, pfxPassword);
			if (keyStore != null) {
				String keyAlias = findKeyAlias(keyStore);
				Certificate[] certs = keyStore.getCertificateChain(keyAlias);
				X509Certificate xcert = (X509Certificate) certs[0];
				PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias,
						pfxPassword.toCharArray());

				// *************************P7签名********************************
				String sigAlgName = xcert.getSigAlgName();
				System.out.println("====PFXUtil sigAlgName: "+sigAlgName);
				try {
					Signature signature = Signature
							.getInstance(sigAlgName);
					signature.initSign(privateKey);
					signature.update(src_data);
					byte[] p1_data = signature.sign();
					// The digest name passed on is the part of the algorithm name before with, so
					// SHA256withRSA gives SHA256. A name without with makes substring throw; the
					// outer catch logs it and the method returns null.
					sign_result = buildPkcs7(certs , p1_data, sigAlgName.substring(0, sigAlgName.indexOf("with")));
				} catch (InvalidKeyException e) {
					Log.e(TAG, e.toString());
				} catch (NoSuchAlgorithmException e) {
					Log.e(TAG, e.toString());
				} catch (SignatureException e) {
					Log.e(TAG, e.toString());
				}
			}

		} catch (KeyStoreException e) {
			Log.e(TAG, e.toString());
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return sign_result;
	}

	/**
	 * Chooses the key and algorithm the same way as signP7, but returns the raw bytes from
	 * Signature.sign without any wrapping.
	 */
	public byte[] signP1(byte[] src_data) {
		byte[] sign_result = null;
		// 加载证书，并取出私钥
		FileInputStream pfxInputStream;
		if (TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword))
			return null;
		try {
			pfxInputStream = new FileInputStream(pfxPath);
			// 解析pfx文件需要提供的密码, 解析失败时候我们需要返回
			KeyStore keyStore = loadKeyStore(pfxInputStream, pfxPassword);
			if (keyStore != null) {
				String keyAlias = findKeyAlias(keyStore);
				Certificate[] certs = keyStore.getCertificateChain(keyAlias);
				X509Certificate xcert = (X509Certificate) certs[0];
				PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias,
						pfxPassword.toCharArray());

				String sigAlgName = xcert.getSigAlgName();
				try {
					Signature signature = Signature
							.getInstance(sigAlgName);
					signature.initSign(privateKey);
					signature.update(src_data);
					byte[] p1_data = signature.sign();
					sign_result = p1_data;
				} catch (InvalidKeyException e) {
					Log.e(TAG, e.toString());
				} catch (NoSuchAlgorithmException e) {
					Log.e(TAG, e.toString());
				} catch (SignatureException e) {
					Log.e(TAG, e.toString());
				}
			}
		} catch (KeyStoreException e) {
			Log.e(TAG, e.toString());
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return sign_result;
	}

	/**
	 * Passes a same-length copy of the signature value to PKCS7SignedData, together with the chain
	 * and digest name. Null input, or a SecurityException or NoSuchAlgorithmException from the
	 * encoder, yields null.
	 */
	private byte[] buildPkcs7(Certificate[] certs, byte[] p1_data, String digestAlg) {
		if(p1_data==null){
			return null;
		}
		try{
			PKCS7SignedData pkcs7tool = new PKCS7SignedData(certs,digestAlg);
			byte[] digest = new byte[p1_data.length];
			System.arraycopy(p1_data, 0, digest, 0, digest.length);
			return pkcs7tool.getEncoded(digest);
		}catch(SecurityException e){
			Log.e("PFXUtil","SecurityException:"+e.toString());
		}catch(NoSuchAlgorithmException e){
			Log.e("PFXUtil","NoSuchAlgorithmException:"+e.toString());
		}
		return null;
	}



	private boolean checkKeyUsage(boolean[] keyusage, int bitmask) {
		if (bitmask == 0 || keyusage == null)
			return true;

		for (int i = 0; i < Math.min(keyusage.length, 32); i++) {
			if (((1 << i) & bitmask) != 0 && !keyusage[i])
				return false;
		}
		return true;
	}

	/**
	 * Returns null only when no PKCS12 KeyStore type is available. A failure inside load is logged
	 * and the store is still returned, so the failure then surfaces as an exception from the next
	 * call on the store, which each caller catches.
	 */
	private KeyStore loadKeyStore(InputStream pfxInputStream, String strEncode) {
		KeyStore store = null;
		try {
			store = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException ex) {
			Log.e(TAG, "不能正确解析pfx文件! ");
			return null;
		}

		try {
			store.load(pfxInputStream, strEncode.toCharArray());
		} catch (CertificateException ex) {
			Log.e(TAG, " 证书格式问题! ");
		} catch (NoSuchAlgorithmException ex) {
			Log.e(TAG, " 算法不支持! ");
		} catch (FileNotFoundException ex) {
			Log.e(TAG, " pfx文件没找到 ");
		} catch (IOException ex) {
			Log.e(TAG, " 读取pfx有误! ");
		}

		return store;
	}

	/**
	 * Maps each load failure to its own status code and returns 0 on success.
	 * FileNotFoundException has to be caught before its parent IOException, and any other
	 * IOException, which KeyStore.load throws for a wrong password, is reported as a password
	 * error.
	 */
	public int verifyPassword(InputStream pfxInputStream, String pfxPassord) {
		KeyStore store = null;
		try {
			store = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException ex) {
			Log.e(TAG, "不能正确解析pfx文件! ");
			return AlmetixConstant.PFX_READ_ERROR;
		}

		try {
			store.load(pfxInputStream, pfxPassord.toCharArray());
		} catch (CertificateException ex) {
			Log.e(TAG, " 证书格式问题! ");
			return AlmetixConstant.PFX_CERT_FORMAT_ERROR;
		} catch (NoSuchAlgorithmException ex) {
			Log.e(TAG, " 算法不支持! ");
			return AlmetixConstant.PFX_ALGO_ERROR;
		} catch (FileNotFoundException ex) {
			Log.e(TAG, " pfx文件没找到 ");
			return AlmetixConstant.PFX_FILE_NOT_FOUND;
		} catch (IOException ex) {
			Log.e(TAG, " 读取pfx有误!（密码不正确）");
			return AlmetixConstant.PFX_PWD_ERROR;
		}
		return 0;

	}

	/**
	 * Walks every alias and keeps the last one in enumeration order, whether or not it holds a
	 * key; returns an empty string when there are none or when listing throws.
	 */
	private String findKeyAlias(KeyStore keyStore) {
		String alias = "";
		try {
			Enumeration<String> enums = keyStore.aliases();
			while (enums.hasMoreElements()) {
				alias = enums.nextElement();
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return alias;
	}

	/**
	 * Only null is checked here, not empty strings. It reads the subject from the certificate
	 * under the chosen alias and returns an empty string rather than null when loading or reading
	 * fails.
	 */
	public String getSubjectNameByPfx() {
		android.util.Log.d(TAG,"====getSubjectNameByPfx");
		// 加载证书
		FileInputStream pfxInputStream;
		if (pfxPath == null || pfxPassword == null)
			return null;
			String subjectName = "";
		try {
			pfxInputStream = new FileInputStream(pfxPath);
			// 解析pfx文件需要提供的密码, 解析失败时候我们需要返回
			KeyStore keyStore = loadKeyStore(pfxInputStream, pfxPassword);
			if (keyStore != null) {
				String keyAlias = findKeyAlias(keyStore);
				Certificate cert = keyStore.getCertificate(keyAlias);
				X509Certificate x509Certificate = (X509Certificate) cert;
				subjectName = x509Certificate.getSubjectDN().getName();
				android.util.Log.d(TAG,"====getSubjectNameByPfx : "+subjectName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subjectName;
	}

	/**
	 * 新增p7生成方法
	 * @param data
	 * @return
	 */
	public byte[] signP7New(byte[] data) {
		try{
			//取出私钥和证书链
			Security.addProvider(new BouncyCastleProvider());
			// Adding the provider on each call does no harm, because Security.addProvider ignores
			// a provider that is already installed.
			KeyStore ks =KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
			// A null path throws here and the catch returns null; unlike the other signing
			// methods, no empty-value check runs first.
			InputStream is=new FileInputStream(pfxPath);
			ks.load(is, pfxPassword.toCharArray());
			PrivateKey privateKey=null;
			String alias=null;
			Enumeration enumeration = ks.aliases();
			// Takes the first alias whose getKey returns a private key; if none does, privateKey
			// stays null, initSign then throws and the method returns null.
			while (privateKey==null){
				if (enumeration.hasMoreElements()){
					alias=(String) enumeration.nextElement();
					privateKey=(PrivateKey) ks.getKey(alias, pfxPassword.toCharArray());
				} else {
					break;
				}
			}
			Certificate []chain=ks.getCertificateChain(alias);
			//用SHA256withRSA签名数据
			Signature signature = Signature.getInstance("SHA256withRSA", BouncyCastleProvider.PROVIDER_NAME);
			signature.initSign(privateKey);
			signature.update(data);
			byte[] signData = signature.sign();
			//转换成PKCS#7
			PKCS7Sign p7Sign = new PKCS7Sign(chain,"SHA256",BouncyCastleProvider.PROVIDER_NAME);
			p7Sign.setExternalDigest(signData, data, "RSA");
			return p7Sign.getEncodedPKCS7();
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
