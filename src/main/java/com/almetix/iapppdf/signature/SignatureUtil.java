/*
 * A single shared instance routes signing to one of several key back-ends, chosen by the current
 * SignMode: PFXUtil for SOF, the SOF_AppLib device library for TF and BLE, and TeeManager for
 * OFDTEE. Setters store key and container names, TEE handles, server addresses and GM seal data on
 * that instance, and the signing methods read them, so these values must be set before signing.
 * The instance also verifies PKCS#7 signatures and SM2 seal signatures embedded in a PDF, and
 * converts DER-encoded SM2 signatures to raw 64-byte r||s form. It computes a document hash by
 * serialising page contents, annotations and resources into a KGMessageDigest; getKGHash collects
 * referenced stream objects into indirectRefs, and getKGNewHash later consumes and clears them, so
 * the two must run in that order on this instance.
 */
package com.almetix.iapppdf.signature;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.core.kgsignature.KGMessageDigest;
import com.sydanor.pdf.core.kgsignature.cosobject.PdfArray;
import com.sydanor.pdf.core.kgsignature.cosobject.PdfBoolean;
import com.sydanor.pdf.core.kgsignature.cosobject.PdfDictionary;
import com.sydanor.pdf.core.kgsignature.cosobject.PdfIndirectReference;
import com.sydanor.pdf.core.kgsignature.cosobject.PdfName;
import com.sydanor.pdf.core.kgsignature.cosobject.PdfNumber;
import com.sydanor.pdf.core.kgsignature.cosobject.PdfObject;
import com.sydanor.pdf.core.kgsignature.cosobject.PdfStream;
import com.sydanor.pdf.core.kgsignature.cosobject.PdfString;
import com.almetix.signatureserver.ConnectStampSystemUtil;
import com.almetix.signatureserver.SM2;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;
import com.almetix.tee.TeeManager;
import com.almetix.tee.entity.CertResult;
import com.almetix.tee.entity.PhandleResult;
import com.talbevel.security.plugin.SOF_AppLib;
import com.talbevel.security.plugin.SOF_DeviceLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.kg.bouncycastle.jce.PKCS7SignedData;
import org.bouncycastle.util.encoders.Hex;
import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1Set;
import org.kg.bouncycastle.asn1.ASN1TaggedObject;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DLSequence;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.kg.bouncycastle.crypto.digests.SM3Digest;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Every piece of state lives in fields of the one object that getInstance returns, so all callers
 * share the same mode, key names, handles, last signature length and running hash.
 */
public class SignatureUtil {

	public static String TAG = "SignatureUtil";

	/**
	 * In every method here that dispatches on the mode, NONE and CA produce null.
	 */
	public static  enum SignMode {	NONE,  // 此时不能签名
									BLE, // 蓝牙KEY
									CA,  // CA证书 暂不支持
									TF,
									SOF,
									OFDMGSYS,
									OFDTEE
								}

	public static  enum SignType {
		DIGITALLY, KGSEAL, PDFGM, PDFGB
	}

	public  static enum SignAlgo{
		RSA, SM2
	}
	private boolean debug= false;
	private String serverUrl;
	private String checkGBSealUrl;
	private SignatureInfo signatureInfo;
	private byte[] sealData;
	/**
	 * Length of the last non-null result from sign, signP7Old, signP1 or getP7DataByP1. It stays 0
	 * until one of them succeeds and is read only through getLength.
	 */
	private int lastSignLength;
	private byte[] gmCertData;
	private byte[] gmSignatureData;
	private ConnectStampSystemUtil gbConnectStampUtil;

	/**
	 * Starts at NONE, so every signing call returns null until setMode picks a back-end.
	 */
	private SignMode signMode=SignMode.NONE;
	private SignType signType=SignType.DIGITALLY;

	private SignAlgo signAlgo= SignAlgo.RSA;
	private String keyName;
	private String containerName="";
	/**
	 * A value of 0 means not set; getTeeCert and getTeeSign return null while the handle they need
	 * is 0.
	 */
	private long teeContainerHandle;
	private long teeDeviceHandle;
	/**
	 * Keyed by PDF object number. Insertion order is kept, so getKGNewHash replays streams in the
	 * order they were first met, and a number that is already present is not added again.
	 */
	private LinkedHashMap<Integer, PdfIndirectReference> indirectRefs = new LinkedHashMap<Integer, PdfIndirectReference>();
	/**
	 * Running digest shared by hashDocument, hashPage and getKGNewHash. getKGHash replaces it with
	 * a new object, while getKGNewHash creates one only when none exists and otherwise keeps
	 * feeding the existing object.
	 */
	private KGMessageDigest hashDigest;
	private static SignatureUtil instance;
	private final static String emptyStringA = "";
	private final static String emptyStringB = "";

	/**
	 * Passed unchanged as the algorithm argument to SOF_DigestData and SOF_SignData, and as the
	 * fver argument of hashObject, where it selects row 2 of the spacing tables below.
	 */
	private final int digestType = 2;
	public final static String KG_BASE64 = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private final static String base64Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	private final static String altBase64Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-";
	/**
	 * Indexed by the hashObject version. It gives the starting value of backSpace, meaning whether
	 * the first element written may be preceded by a space; for version 2 that value is false.
	 */
	private final static boolean[] spaceAfterFlags = new boolean[] {false, true, false}; 
	/**
	 * Maps a PdfObject.type() code (0 to 10) to a column of the two spacing tables. For example
	 * type 5 (array) goes to column 6, type 4 (name) to column 4 and type 10 (reference) to column
	 * 9.
	 */
	private final static int[] typeIndexMap = new int[] {0, 0, 1, 3, 4, 6, 7, 8, 5, 0, 9}; 
	/**
	 * Row = version, column = typeIndexMap value; true lets a space be written before an array
	 * element of that kind. In row 2, strings (column 3), names (column 4) and the kinds in
	 * columns 6 to 8 get no leading space.
	 */
	private final static boolean[][] spaceBeforeTable = new boolean[][] {
		{true, true, true, true, true, true, true, true, true, true},
		{true, true, true, false, false, true, true, true, true, true},
		{true, true, true, false, false, true, false, false, false, true}
	};
	/**
	 * Same layout as the table above. It records whether the element just written allows a space
	 * before the next one; in row 2 a number (column 1) allows one and a string (column 3) does
	 * not.
	 */
	private final static boolean[][] spaceAfterTable = new boolean[][] {
		{true, true, true, true, true, true, true, true, true, true},
		{true, true, true, false, true, true, true, true, true, true},
		{true, true, true, false, true, true, false, false, false, true}
	};	
	private SignatureUtil() {
		
	}
	
	/**
	 * Created lazily on first call, with no locking.
	 */
	public static SignatureUtil getInstance()
	{
		if (instance == null) 
		{
			instance = new SignatureUtil();
		}
		return instance;
	}


	public void setDebug(boolean isDeBug)
	{
		debug = isDeBug;
	}


	/**
	 * Produces a PKCS#7 result for SOF (PFXUtil.signP7New) and for TF/BLE (the device key wrapped
	 * by getP7DataByP1). For OFDTEE it returns the TEE signature as produced. Every other mode
	 * gives null, and lastSignLength is updated only when the result is non-null.
	 */
	public byte[] sign(byte[] origData)
	{
	
		if(getMode() == SignMode.SOF)
		{
			// The PFXUtil instance must already hold a PFX, loaded earlier through setPFXInfo.
			byte[] res = PFXUtil.getInstance().signP7New(origData);
			if(res != null)
			{
			    lastSignLength= res.length;
			}
			return res;
		}
		else if(getMode()== SignMode.TF || getMode() == SignMode.BLE)
		{
			// The stored keyName and containerName are passed in, so whatever the setters stored
			// is used here.
			byte[] res= getLMSignData(origData, keyName, containerName);
			if(res != null)
			{
			    lastSignLength=res.length;
			}
			return res;
		}
		else if(getMode()==SignMode.CA)
		{
			return null;
		}
		else if(getMode() == SignMode.OFDTEE)
		{
			byte[] res= getTeeSign(origData);
			if(res != null)
			{
			    lastSignLength=res.length;
			}
			return res;
		}
		return null;
	}


	/**
	 * Follows the same dispatch as sign; the only difference is that the SOF branch calls
	 * PFXUtil.signP7 instead of signP7New.
	 */
	public byte[] signP7Old(byte[] origData) {
		if (getMode() == SignMode.SOF) {
			byte[] res = PFXUtil.getInstance().signP7(origData);
			if (res != null) {
				lastSignLength = res.length;
			}
			return res;
		} else if (getMode() == SignMode.TF || getMode() == SignMode.BLE) {
			byte[] res = getLMSignData(origData, keyName, containerName);
			if (res != null) {
				lastSignLength = res.length;
			}
			return res;
		} else if (getMode() == SignMode.CA) {
			return null;
		} else if (getMode() == SignMode.OFDTEE) {
			byte[] res = getTeeSign(origData);
			if (res != null) {
				lastSignLength = res.length;
			}
			return res;
		}
		return null;
	}

	/**
	 * Returns a bare P1 signature with no PKCS#7 wrapper. Only SOF and TF/BLE produce a value;
	 * OFDTEE and every other mode fall through to null.
	 */
	public byte[] signP1(byte[] origData) {

		if(getMode() == SignMode.SOF)
		{
			byte[] res = PFXUtil.getInstance().signP1(origData);
			if(res != null)
			{
				lastSignLength= res.length;
			}
			return res;
		}
		else if(getMode()== SignMode.TF || getMode() == SignMode.BLE)
		{
			Log.i(TAG,"====sign p1");
			byte[] res= getLMP1SignData(origData, keyName, containerName);
			if(res != null)
			{
				lastSignLength=res.length;
			}
			return res;
		}
		else if(getMode()==SignMode.CA)
		{
			return null;
		}
		return null;
	}
	
	public int setPFXInfo(String pfxPath, String pfxPwd)
	{
		return PFXUtil.getInstance().setPFXInfo(pfxPath,pfxPwd);
	}
	
	/**
	 * Returns the stored PFX password only when the type is DIGITALLY and the mode is SOF; any
	 * other combination yields null.
	 */
	public String getPFXPassword()
	{
		if(signType == SignType.DIGITALLY && signMode == SignMode.SOF)
		{
			return PFXUtil.getInstance().getPfxPassword();
		}
		return null;
	}
	
	/**
	 * Takes the subject DN from the PFX for SOF or from the exported device certificate for
	 * TF/BLE; every other mode, OFDTEE included, returns null.
	 */
	public String getSubjectName()
	{
		if(getMode() == SignMode.SOF)
		{
			return PFXUtil.getInstance().getSubjectNameByPfx();
		}
		else if(getMode()== SignMode.TF || getMode() == SignMode.BLE)
		{
			return getLMCertSubjectName();
		}
		else if(getMode()==SignMode.CA)
		{
			return null;
		}
		return null;
	}
	
	/**
	 * Returns DER certificate bytes from the back-end that matches the current mode, or null for
	 * NONE, CA and OFDMGSYS.
	 */
	public byte[] getCert()
	{
		if(getMode() == SignMode.SOF)
		{
			return PFXUtil.getInstance().getCert();
		}
		else if(getMode()== SignMode.TF || getMode() == SignMode.BLE)
		{
			return getLMCert();
		}
		else if(getMode()==SignMode.CA)
		{
			return null;
		}
		else if(getMode() == SignMode.OFDTEE)
		{
			return getTeeCert();
		}
		return null;
	}
	
	/**
	 * 
	 * 根据证书和P1签名值生成符合PDF要求的PKCS7签名数据
	 * 
	 * @param cert_data 证书数据
	 * @param cert_length 证书数据长度
	 * @param p1_data P1签名值
	 * @param p1_data_length P1签名值长度
	 * @return PKCS7签名数据
	 */
	public byte[] getP7DataByP1(byte[] cert_data,int cert_length,byte[] p1_data, int p1_data_length)
	{
		try {

			// Only the first cert_length bytes are parsed, because callers pass a fixed 4096-byte
			// export buffer of which only that prefix is filled.
			InputStream inStream = new ByteArrayInputStream(cert_data, 0,cert_length);
			CertificateFactory cf = CertificateFactory.getInstance("");
			X509Certificate x509 = (X509Certificate) cf.generateCertificate(inStream);
			inStream.close();
			Certificate[] certs=new Certificate[]{x509};
			// Builds a PKCS#7 signer around the single certificate. The P1 value, trimmed to
			// p1_data_length bytes by the copy below, is handed to getEncoded, which returns the
			// encoded structure.
			PKCS7SignedData pkcs7tool= new PKCS7SignedData(certs,"SHA1");
			byte[] digest= new byte[p1_data_length];
			System.arraycopy(p1_data, 0, digest, 0, p1_data_length);
			byte[] pkcs7 = pkcs7tool.getEncoded(digest);
			if(pkcs7  != null)
			{
			    // The PKCS#7 length is recorded here as well, so a direct call also affects
			    // getLength.
			    lastSignLength=pkcs7.length;
				return pkcs7;
			}
			else
			{
				if(debug)
				{
					Log.v(TAG,"");
				}
			}
		} catch (SecurityException e) {
		    Log.e(TAG, "SecurityException:" + e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchProviderException:" + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "IOException:" + e.toString());
		} catch (CertificateException e) {
			Log.e(TAG, "CertificateException:" + e.toString());
		}
		// Every caught failure ends here as null after being logged.
		return null;
	}
	
	
    /**
     * 根据源文件原文进行PKCS7签名，轻量级应用
     * 
     * @param src
     *            签名原文
     * @return 签名结果（PKCS7结构）
     */
    public byte[] getLMSignData(byte[] src,String keyName,String containerName) {
    	// Non-empty arguments overwrite the stored names. The check below tests the parameters,
    	// not the fields, so a null argument makes this call return null even when a name was
    	// stored earlier through a setter.
    	if(!TextUtils.isEmpty(keyName))
        {
			this.keyName = keyName;
        }

        if(!TextUtils.isEmpty(containerName))
        {
           this. containerName=containerName;
        }
        
        if(TextUtils.isEmpty(keyName) || TextUtils.isEmpty(containerName) )
       {
    	   if(debug)
    	   {
    	      Log.v(TAG, "keyName or containerName is null");
    	   }
           return null;
       }

        // Looks up the device library by key name; null means no library is registered for that
        // name.
        SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(keyName);
       if(appLib == null)
       {
           return null;
       }

		if(TextUtils.isEmpty(keyName) || TextUtils.isEmpty(containerName) )
		{
			return null;
		}
        
        // The device API reports output sizes through one-element int arrays. The hash is written
        // into a 128-byte buffer and its real length into hashValLen[0].
        byte[] hashVal  = new byte[128];
	    int[] hashValLen = new int[1];
	    // A non-zero return code is treated as failure; the device's last error code is logged and
	    // null returned.
	    int rtn = appLib.SOF_DigestData(digestType, src, src.length, hashVal, hashValLen);
	    if(rtn != 0){
	    	Log.e(TAG, "SOF_DigestData error,错误码：" + appLib.SOF_GetLastError());
	    	return null;
	    }
	    
	    byte[] p1_signature = new byte[2048];
	    int[] p1_signLen= new int[1];
	    // Signs the digest with the named container's key into a 2048-byte buffer; p1_signLen[0]
	    // receives the real signature length.
	    rtn = appLib.SOF_SignData(containerName, 1, digestType, hashVal,
                hashValLen[0], p1_signature, p1_signLen);
        if (rtn == 0) 
        {
        	byte[] cert = new byte[4096];
    		int[] certLen = new int[1]; 		
    		// The certificate is exported into a 4096-byte buffer. certLen[0] then limits how many
    		// bytes getP7DataByP1 parses before it combines the certificate and the P1 value into
    		// PKCS#7.
    		appLib.SOF_ExportUserCert(containerName, 1, cert, certLen);
        	return getP7DataByP1(cert,certLen[0],p1_signature,p1_signLen[0]);
        }
        else
        {
        	Log.e(TAG, "SOF_SignData error,错误码：" + appLib.SOF_GetLastError());
        	return null;
        }
        
    }
    
    /**
     * Performs the same name handling, digest and device signing as getLMSignData, but returns the
     * bare P1 value instead of PKCS#7.
     */
    public byte[] getLMP1SignData(byte[] src,String keyName,String containerName) {
    	if(!TextUtils.isEmpty(keyName))
        {
			this.keyName = keyName;
        }
 
        if(!TextUtils.isEmpty(containerName))
        {
           this. containerName=containerName;
        }
        
        if(TextUtils.isEmpty(keyName) || TextUtils.isEmpty(containerName) )
       {
    	   if(debug)
    	   {
    	      Log.v(TAG, "keyName or containerName is null");
    	   }
           return null;
       }

        SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(keyName);
       if(appLib == null)
       {
           return null;
       }

		if(TextUtils.isEmpty(keyName) || TextUtils.isEmpty(containerName) )
		{
			return null;
		}
        
        byte[] hashVal  = new byte[128];
	    int[] hashValLen = new int[1];
	    int rtn = appLib.SOF_DigestData(digestType, src, src.length, hashVal, hashValLen);
	    if(rtn != 0){
	    	Log.e(TAG, "SOF_DigestData error,错误码：" + appLib.SOF_GetLastError());
	    	return null;
	    }
	    
	    byte[] p1_signature = new byte[2048];
	    int[] p1_signLen= new int[1];
	    rtn = appLib.SOF_SignData(containerName, 1, digestType, hashVal,
                hashValLen[0], p1_signature, p1_signLen);
        if (rtn == 0) 
        {
        	 Log.i(TAG,"====sign p1 return data");
        	// Trims the 2048-byte buffer to the reported length; a reported length of 64, for
        	// example, gives a 64-byte array.
        	return Arrays.copyOf(p1_signature, p1_signLen[0]);
        }
        else
        {
        	Log.e(TAG, "SOF_SignData error,错误码：" + appLib.SOF_GetLastError());
        	return null;
        }
        
    }
    
    
    
    
    
    /**
     * 对签名结果进行验证
     *
     * @param signatureData
     *            签名结果（PKCS7结构）
     * @param fileData
     *            源文件数据
     * @return 成功返回0，失败返回-1
     */
     public int verifyP7SignData(byte[] signatureData, byte[] fileData) {
    	 // Detached verification: the file bytes are fed to the parsed PKCS#7 before verify. Any
    	 // exception, including malformed input, yields -1, exactly like a failed check.
    	 boolean res =false;
    	int flag = -1;
    	try
    	{     		   
    		 PKCS7SignedData pkcs7sd1=new PKCS7SignedData(signatureData);
    		 pkcs7sd1.update(fileData, 0, fileData.length);
    		 res = pkcs7sd1.verify();
    	}
    	catch (Exception e) {
    	    Log.e(TAG,""+ e.toString());
    	}
    	flag =(res == true)?0:-1;
		return flag;
	}

     
     /**
 	 * 
 	 * P7校验
 	 * 
 	 * @param cert,签名证书
 	 * @param signData
 	 *            ,签名原始数据
 	 * @param original
 	 *            ,签名原文
 	 * @param algorithm
 	 *            ,签名算法.如：SHA1WithRSAEncryption
 	 * @return boolean ,正确返回true;错误返回false;
 	 */
     public boolean verifyP7(byte[] cert,byte[] signData, byte[] original, String algorithm) {
 		byte[] digest = null;
 		// Walks the DER by hand. The outer sequence must be a ContentInfo: an OID at index 0 and
 		// the tagged SignedData at index 1. A mismatch throws IllegalArgumentException instead of
 		// returning false.
 		ASN1InputStream din = new ASN1InputStream(new ByteArrayInputStream(signData));
 		ASN1Primitive pkcs;
 		try {
 			pkcs = din.readObject();
 		} catch (IOException e) {
 			throw new IllegalArgumentException("");
 		}
 		if (!(pkcs instanceof ASN1Sequence))
 			throw new IllegalArgumentException("not.a.valid.pkcs.7.object.not.a.sequence");
 		ASN1Sequence signedData = (ASN1Sequence) pkcs;
 		ASN1ObjectIdentifier objId = (ASN1ObjectIdentifier) signedData.getObjectAt(0);
 		if (!(objId.getId().equals("")))
 			throw new IllegalArgumentException("not.a.valid.pkcs.7.object.not.signed.data");
 		ASN1Sequence content = (ASN1Sequence) ((ASN1TaggedObject) signedData.getObjectAt(1)).getObject();

 		// skip the tagged fields from position 3 on; the next object is the SET of signerInfos
 		int next;
 		// Index 3 is the first slot after version, digest algorithms and content. If certificates
 		// sit at index 3 as a tagged item and there are no CRLs, next stops at 4, the signerInfos
 		// set.
 		for (next = 3; content.getObjectAt(next) instanceof ASN1TaggedObject; next++) {
 		}

 		ASN1Set signerInfos = (ASN1Set) content.getObjectAt(next);
 		// and fail if there are more than one
 		if (signerInfos.size() != 1)
 			throw new IllegalArgumentException("this.pkcs.7.object.has.multiple.signerinfos.only.one.is.supported.at.this.time");

 		// Expects a SignerInfo without authenticated attributes, where index 4 holds the encrypted
 		// digest. If an attribute block shifts the positions, the cast below throws.
 		ASN1Sequence signerInfo = (ASN1Sequence) signerInfos.getObjectAt(0);
 		// an octet string which represents the signature
 		digest = ((ASN1OctetString) signerInfo.getObjectAt(4)).getOctets();

 		try {
 			CertificateFactory cf = CertificateFactory.getInstance("");
 			X509Certificate oCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
 			PublicKey publicKey = oCert.getPublicKey();
 			try {
 				// Verifies the extracted signature over original with the certificate's public key
 				// and the algorithm name the caller supplies. Errors here are rethrown as
 				// RuntimeException, while a certificate parse error is printed and gives false.
 				Signature signature = Signature.getInstance(algorithm,new BouncyCastleProvider());
 				signature.initVerify(publicKey);
 				signature.update(original);
 				boolean verify = signature.verify(digest);
 				return verify;
 			} catch (Exception e) {
 				throw new RuntimeException(e);
 			}
 		} catch (CertificateException e1) {
 			e1.printStackTrace();
 		}
 		return false;
 	}
     
     /**
      * Returns normally only when every check passes; any failure throws RuntimeException. In
      * order it checks the SM2 signature over the signed info, the SM3 hash of the signed byte
      * ranges, that the signer certificate is in the list, that the signing time lies within the
      * certificate's validity, and the seal's own signature and validity period.
      */
     public void verifySM2(SPSignature spSignature, byte[] contents, String filePath) throws IOException, ParseException {

    	GMSignSealInfo gmSignSealInfo = Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(contents));
    	String esid = gmSignSealInfo.getEsId();
 		// Only a 14-digit numeric seal ID triggers the online status check, which needs
 		// checkGBSealUrl and throws if it is empty. The returned code and message are only logged
 		// and do not change the result.
 		if(esid.length() == 14 && esid.matches("[0-9]+")){  //校验国办印章
 			if(TextUtils.isEmpty(checkGBSealUrl)){
 				throw  new RuntimeException("无法校验国办印章，校验国办印章服务地址为空！");
			}
 			String contentsBase64 = Base64.encodeToString(contents, Base64.NO_WRAP);
			Map<String,Object> map = SignatureServer.checkGBSealStats(checkGBSealUrl,contentsBase64);
			String code = (String) map.get("code");
			String message = (String) map.get("message");
			Log.i(TAG, "====verifySM2 code:"+code);
			Log.i(TAG, "====verifySM2 message:"+message);
		}

 		// Reads the file bytes covered by the signature's byte range and hashes them with SM3 into
 		// a 32-byte value, which is compared further down with the hash stored in the seal.
 		byte[] data = spSignature.getByteFromRange(spSignature.getByteRange(),filePath);
 		SM3Digest digest = new SM3Digest();
 		digest.update(data, 0, data.length);

 		byte[] digestValue =new byte[digest.getDigestSize()];
 		digest.doFinal(digestValue, 0);

 		ASN1Sequence certSeq = (ASN1Sequence)ASN1Primitive.fromByteArray(gmSignSealInfo.getCert());
 		TBSCertificateStructure tbsCert = TBSCertificateStructure.getInstance(certSeq.getObjectAt(0));
 		SubjectPublicKeyInfo subPublicKeyInfo =  tbsCert.getSubjectPublicKeyInfo();
 		byte[] pubkey = subPublicKeyInfo.getPublicKeyData().getBytes();
 		// The public key bit string holds a leading format byte followed by 32-byte X and 32-byte
 		// Y coordinates; copying 64 bytes from offset 1 gives the X||Y form that SM2.Verify takes.
 		byte[] pk = new byte[64];
 		System.arraycopy(pubkey, 1, pk, 0, 64);

 		byte[] signature = gmSignSealInfo.getSignData();
 		// A 64-byte value is taken as raw r||s; any other length is assumed to be DER and
 		// converted.
 		if(signature.length != 64){
			signature = derToRawSignature(signature);
		}
 		SM2 sm2 = new SM2(true);
 		// This signature covers getTosignData, not the document bytes. The document is tied in
 		// only by the hash comparison that follows.
 		if (!sm2.Verify(gmSignSealInfo.getTosignData(), signature, pk)){
 			throw new RuntimeException("");
 		}
 		if (! Arrays.equals(digestValue, gmSignSealInfo.getHash()))
 			throw new RuntimeException("");
 		//国密签章中附加证书是否在签章人证书列表中
 		byte[] signCert = gmSignSealInfo.getCert();
 		DLSequence certListSequence = gmSignSealInfo.getCertList();
 		int certListSequenceSize = certListSequence.size();
 		boolean isInList = false;
 		String certType = "1";
 		// Header version 4 carries its own certificate type; other versions use type "1". Type "1"
 		// compares whole certificates with the octet strings in the list, and any other type
 		// compares the certificate's SM3 digest with element 1 of each list entry.
 		if(gmSignSealInfo.getHeaderVer().equals("4")){
 			certType = gmSignSealInfo.getCertType();
		}else{
 			certType = "1";
		}
 		if(certType.equals("1")){
 			for(int i=0;i<certListSequenceSize;i++){
 				DEROctetString certString = (DEROctetString)certListSequence.getObjectAt(i);
 				byte[] certByte = certString.getOctets();
 				boolean equal = Arrays.equals(signCert, certByte);
 				if(equal){
 					isInList = equal;
 					break;
				}
				// isInList is true only when a match breaks out of the loop. An empty list leaves
				// it false, so the check below throws.
				isInList = equal;
			}
		}else{
 			SM3Digest cerDigest = new SM3Digest();
			cerDigest.update(signCert, 0, signCert.length);

			byte[] certDigestValue =new byte[cerDigest.getDigestSize()];
			cerDigest.doFinal(certDigestValue, 0);
			for(int i=0;i<certListSequenceSize;i++){
				ASN1Sequence certDigestObjSequence = (ASN1Sequence)certListSequence.getObjectAt(i);
				DEROctetString sealCertDigestValue = (DEROctetString)certDigestObjSequence.getObjectAt(1);
				byte[] sealCertDigest = sealCertDigestValue.getOctets();
				boolean equal = Arrays.equals(certDigestValue, sealCertDigest);
				if(equal){
					isInList = equal;
					break;
				}
				isInList = equal;
				Log.i(TAG, "====checkCertIsInList digest equals:"+equal);
			}
		}
 		if(!isInList){
 			throw new RuntimeException("签章人证书不存在于签章人证书列表中！");
		}

 		//检查证书有效期和签章时间

 		Date signDate = DateUtil.parseZ2Date(gmSignSealInfo.getSignDate());
		boolean res = false;
		String startTime = tbsCert.getStartDate().getTime();
		String endTime = tbsCert.getEndDate().getTime();
		Date startDate = DateUtil.parseGMT2Date(startTime);
		Date endDate = DateUtil.parseGMT2Date(endTime);
 		// Both comparisons here are strict, while the seal-validity check further down accepts
 		// zero results (<= and >=).
 		if(DateUtil.compareDate(startDate, signDate)<0 && DateUtil.compareDate(endDate, signDate) >0){
			res = true;
		}
		if(!res){
 			throw new RuntimeException("签章时间不在签章证书有效期范围内！");
		}

		//校验印章
		GMSealInfo sealInfo = Asn1GMSealDecode.getSealInfo(gmSignSealInfo.getEseal());

 		// Any signature algorithm identifier other than the one matched here ends in the
 		// "unsupported algorithm" exception in the else branch.
 		if("".equals(sealInfo.getSignatureAlgorithm())){
			byte[] toSign = null;
			// Version 4 seals sign the encoded seal info alone. Older versions sign a DER sequence
			// of seal info, seal certificate as an octet string and algorithm OID, so that
			// structure is rebuilt here before verifying.
			if(sealInfo.getVersion()==4){
				toSign = sealInfo.getSesSealInfo().getEncoded();
			}else{
				ASN1EncodableVector tosignVector = new ASN1EncodableVector();
				tosignVector.add(sealInfo.getSesSealInfo());
				tosignVector.add(new DEROctetString(sealInfo.getCert()));
				tosignVector.add(new ASN1ObjectIdentifier(sealInfo.getSignatureAlgorithm()));
				toSign = new DERSequence(tosignVector).getEncoded();
			}
			ASN1Sequence sealCertSeq = (ASN1Sequence)ASN1Primitive.fromByteArray(sealInfo.getCert());
			TBSCertificateStructure sealTbsCert = TBSCertificateStructure.getInstance(sealCertSeq.getObjectAt(0));
			SubjectPublicKeyInfo sealSubPublicKeyInfo =  sealTbsCert.getSubjectPublicKeyInfo();
			byte[] sealPubkey = sealSubPublicKeyInfo.getPublicKeyData().getBytes();
			byte[] sealPk = new byte[64];
			// The seal's public key is extracted the same way as the signer key above: 64 bytes
			// from offset 1.
			System.arraycopy(sealPubkey, 1, sealPk, 0, 64);
			SM2 sealsm2 = new SM2(true);
			byte[] sealSignData = sealInfo.getSignData();
			if(sealSignData.length != 64){
				sealSignData = derToRawSignature(sealSignData);
			}
			if (!sealsm2.Verify(toSign, sealSignData, sealPk)){
				throw new RuntimeException("电子印章结构体数字签名无效！");
			}
			//印章有效期
			Date sealStartDate = sealInfo.getValidStart();
			Date sealEndDate = sealInfo.getValidEnd();
			String gmsignDate = gmSignSealInfo.getSignDate();
			Date date = DateUtil.parseZ2Date(gmsignDate);
			// The empty branch means the check passed; only a date outside the seal's validity
			// period throws.
			if(DateUtil.compareDate(sealStartDate, date)<=0 && DateUtil.compareDate(sealEndDate, date) >=0){
			}else{
				throw new RuntimeException("签章时间不在印章有效期范围内！");
			}
		}else{
 			throw new RuntimeException("不支持的签名算法标识！");
		}
	}
     
     /**
	 *  
	 * 对数据进行SHA1摘要
	 * 
	 * @param data
	 *            源数据
	 * @param len
	 *            源数据的长度
	 * @return 摘要值，失败返回null
	 */
	public byte[] digest(byte[] data,int len)
	{
		 // Hashes only the first len bytes of data. A missing algorithm is logged and gives null.
		 MessageDigest hash = null;
		try {
			hash = MessageDigest.getInstance("SHA1");
		    hash.update(data, 0, len);
		    byte[] digest= hash.digest();
		    return digest;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.toString());
		}
	    return null;
	}

	public int getLength()
	{
		// Scales the last signature length by 1.5 and truncates: 1000 gives 1500 and 1001 gives
		// 1501. Before any successful signing it is 0.
		return (int)(lastSignLength * 1.5);
	}

	/**
	 * Returns the certificate re-encoded after parsing, so the unused tail of the 4096-byte buffer
	 * is dropped. A missing library, an empty name or a parse error gives null.
	 */
	public byte[] getLMCert()
	{
		SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(keyName);
		if(appLib == null)
		{
			return null;
		}

		if(TextUtils.isEmpty(keyName) || TextUtils.isEmpty(containerName) )
		{
			return null;
		}

		byte[] cert = new byte[4096];
		int[] certLen = new int[1];

		appLib.SOF_ExportUserCert(containerName, 1, cert, certLen);

		InputStream inStream = new ByteArrayInputStream(cert, 0,certLen[0]);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("");
			X509Certificate x509 = (X509Certificate) cf.generateCertificate(inStream);
			inStream.close();
			return x509.getEncoded();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Uses the same export and parse steps as getLMCert but returns the subject DN string.
	 */
	public String getLMCertSubjectName()
	{
		SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(keyName);
		if(appLib == null)
		{
			return null;
		}

		if(TextUtils.isEmpty(keyName) || TextUtils.isEmpty(containerName) )
		{
			return null;
		}

		byte[] cert = new byte[4096];
		int[] certLen = new int[1];

		appLib.SOF_ExportUserCert(containerName, 1, cert, certLen);

		InputStream inStream = new ByteArrayInputStream(cert, 0,certLen[0]);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("");
			X509Certificate x509 = (X509Certificate) cf.generateCertificate(inStream);
			String name= x509.getSubjectDN().getName();
			inStream.close();
			return name;
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public void setTeeContainerHandle(long teeContainerHandle)
	{
		this.teeContainerHandle = teeContainerHandle;
	}

	public long getTeeContainerHandle()
	{
		return teeContainerHandle;
	}

	public void setTeeDeviceHandle(long teeDeviceHandle)
	{
		this.teeDeviceHandle = teeDeviceHandle;
	}

	public long getTeeDeviceHandle()
	{
		return teeDeviceHandle;
	}

	/**
	 * Needs a non-zero container handle; the certificate is returned only when the TEE result
	 * reports success.
	 */
	public byte[] getTeeCert()
	{
		if(teeContainerHandle == 0)
		{
			return null;
		}
		CertResult certResult = TeeManager.getInstance().exportPublicKey(teeContainerHandle, true);
		if(certResult.isSAROK())
		{
			byte[] cert = certResult.getCert();
			return cert;
		}
		return null;
	}

	/**
	 * Three TEE steps: open a digest session on the device, hash src, then sign that digest with
	 * the container key. A failure at any step gives null, and CertResult carries both the digest
	 * and the final signature.
	 */
	public byte[] getTeeSign(byte[] src)
	{

		if(teeDeviceHandle == 0 || teeContainerHandle == 0)
		{
			return null;
		}

		PhandleResult phandleResult = TeeManager.getInstance().digestInit(teeDeviceHandle);
		if(phandleResult.isSAROK())
		{
			CertResult certResult = TeeManager.getInstance().digest(phandleResult.getHandle(), src, 2048);
		  	if(certResult.isSAROK())
			{
				certResult = TeeManager.getInstance().signData(teeContainerHandle, certResult.getCert(),certResult.getCertLen(), 128);
				if(certResult.isSAROK())
				{
					byte[] sig = certResult.getCert();
					return sig;
				}
			}

		}
		return null;
	}

	/**
	 * Turns a DER SEQUENCE of two INTEGERs into 64 bytes r||s. Each encoded INTEGER includes its
	 * two tag and length bytes: 35 bytes means a leading zero pad before 32 value bytes, 34 means
	 * exactly 32 value bytes, and anything shorter is right-aligned.
	 */
	public byte[] ofdDealSignData(byte[] sign) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(sign);
		ASN1InputStream asn1InputStream = new ASN1InputStream(bis);
		byte[] signature = null;
		try {
			ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
			// R
			signature = new byte[64];
			byte[] temp1 = sequence.getObjectAt(0).toASN1Primitive().getEncoded();
			if(temp1.length == 35){
				System.arraycopy(temp1, 3, signature, 0, 32);
			}else if(temp1.length==34){
				System.arraycopy(temp1, 2, signature, 0, 32);
			}else{
				// Example: a 33-byte encoding holds 31 value bytes, which are copied to offset 32
				// - 31 = 1, leaving byte 0 zero.
				System.arraycopy(temp1, 2, signature, 32 - (temp1.length - 2), temp1.length - 2);
			}
			// S
			byte[] temp2 = sequence.getObjectAt(1).toASN1Primitive().getEncoded();
			if(temp2.length == 35){
				System.arraycopy(temp2, 3, signature, 32, 32);
			}else if(temp2.length==34){
				System.arraycopy(temp2, 2, signature, 32, 32);
			}else{
				System.arraycopy(temp2, 2, signature, 64 - (temp2.length - 2), temp2.length - 2);
			}
		} finally {
			asn1InputStream.close();
		}
		return signature;
	}

	/**
	 * BigInteger.toByteArray gives minimal two's-complement bytes. A 33-byte value carries a zero
	 * sign byte, so its last 32 bytes are taken; a shorter value is left-padded with zeros.
	 */
	private byte[] derToRawSignature(byte[] signData) throws IOException{
		ASN1Sequence sequense = ASN1Sequence.getInstance(signData);
		ASN1Integer ans1Int0 = (ASN1Integer)sequense.getObjectAt(0);
		ASN1Integer ans1Int1 = (ASN1Integer)sequense.getObjectAt(1);

		byte[] sig1 = ans1Int0.getValue().toByteArray();
		byte[] sig2 = ans1Int1.getValue().toByteArray();

		byte[] buff = new byte[64];
		if(sig1.length<32){
			// Example: a 31-byte r is copied to offset 1 of buff, and a 33-byte s is read from
			// srcPos 1 into buff[32..63].
			int dest = 32 - sig1.length;
			System.arraycopy(sig1, 0, buff, dest, sig1.length);
		}else{
			int srcPos = sig1.length==32?0:(sig1.length-32);
			System.arraycopy(sig1, srcPos, buff, 0, 32);
		}

		if(sig2.length<32){
			int dest = 64 - sig2.length;
			System.arraycopy(sig2, 0, buff, dest, sig2.length);
		}else{
			int srcPos = sig2.length==32?0:(sig2.length-32);
			System.arraycopy(sig2, srcPos, buff, 32, 32);
		}
		return buff;
	}

	public void setMode(SignMode mode)
	{
		this.signMode=mode;
	}
	
	public SignMode getMode()
	{
		return signMode;
	}
	
	public void setSignType(SignType type)
	{
		this.signType=type;
	}
	
	public SignType getSignType()
	{
		return signType;
	}
	
	public void setKeyName(String keyName)
	{
		this.keyName=keyName;
	}

	public void setContainerName(String containerName)
	{
		this.containerName=containerName;
	}

	/**
	 * 
	 * 获取PKCS7的签名证书信息()
	 * 返回数组的下标说明 0:证书的签发者信息， 1:证书的起始日期 ， 2:证书的终止日期 ， 3:证书的持有者信息
	 * 
	 * @param signData
	 *            待一个获取信息的PKCS7原始数据
	 * @return 证书信息数组，出错时未取得的元素为null
	 */
	public String[] getSignatureCertficateInfo(byte[] signData) {
		// Slots are filled in order: issuer, notBefore, notAfter, subject. An exception leaves the
		// slots already filled and null in the rest, so a parse failure returns four nulls.
		String[] infos = new String[4];
		try {
			PKCS7SignedData pkcs7 = new PKCS7SignedData(signData);

			X509Certificate x509 = pkcs7.getSigningCertificate();
			infos[0] = x509.getIssuerDN().getName();
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
			infos[1] = dateformat.format(x509.getNotBefore());
			infos[2] = dateformat.format(x509.getNotAfter());
			infos[3] = x509.getSubjectDN().getName();
		} catch (Exception e) {
			Log.e(TAG, "getSignatureCertficateInfo:" + e.toString());
		}
		return infos;
	}

	public void setSealData(byte[] sealData)
	{
		this.sealData = sealData;
	}

	public void setGMCertData(byte[] cert)
	{
		this.gmCertData = cert;
	}

	public void setSignatureInfo(SignatureInfo signatureInfo)
	{
		this.signatureInfo=signatureInfo;
	}

	public void setServerUrl(String serverUrl)
	{
		this.serverUrl=serverUrl;
	}

	public void setGMSignatureData(byte[] gmSignatureData)
	{
		this.gmSignatureData =gmSignatureData;
	}

	public byte[] getSealData()
	{
		return this.sealData;
	}

	public byte[] getGMCertData()
	{
		return this.gmCertData;
	}

	public SignatureInfo getSignatureInfo()
	{
		return this.signatureInfo;
	}

	public String getServerUrl()
	{
		return this.serverUrl;
	}

	public byte[] getGMSignatureData()
	{
		return gmSignatureData;
	}

	public void setGBConnectStampUtil(ConnectStampSystemUtil gbConnectStampUtil)
	{
		this.gbConnectStampUtil = gbConnectStampUtil;
	}

	public ConnectStampSystemUtil getGBConnectStampUtil()
	{
		return this.gbConnectStampUtil;
	}

	public void setCheckGBSealUrl(String checkGBSealUrl)
	{
		this.checkGBSealUrl =checkGBSealUrl;
	}

	public String getCheckGBSealUrl()
	{
		return this.checkGBSealUrl;
	}

	public String base64(byte[] hash){
		// A fresh KGBase64 with its alphabet set from emptyStringA. debase64 and hashPage use
		// emptyStringB instead.
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(emptyStringA);
		return base64.encode(hash);
	}
	public byte[] debase64(String strMD5){
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(emptyStringB);
		return base64.decode(strMD5);
	}
	/**
	 * 获取kghash算法
	 */
	public String getKGHash(SPDocument doc){
		// A new digest and a cleared map stop an earlier document's state from mixing into this
		// hash. hashDocument fills indirectRefs for a later getKGNewHash.
		hashDigest  = new KGMessageDigest();
		indirectRefs.clear();
		byte[] hash = hashDocument(doc);
		return base64(hash);
	}

	/**
	 * 在旧哈希基础上计算新的KG哈希
	 * @param oldhash
	 * @param doc
	 * @param sealAnnot 印章对象
	 * @param baseInfo  签章基本参数
	 */
	public String getKGNewHash(String oldhash,SPDocument doc, SPAnnotation sealAnnot, byte[] baseInfo)
	{
		// Continues the digest left by getKGHash when one exists. It feeds, in this order: the old
		// hash string, every collected stream, the seal annotation and baseInfo.
		if(hashDigest == null)
		{
			hashDigest=new KGMessageDigest();
		}
		Log.i(TAG,"====getKGNewHash fun oldhash:"+oldhash);
		byte[] refOlderHash = oldhash.getBytes();
		hashDigest.update(refOlderHash);
		Log.i(TAG,"====refsMap size:"+indirectRefs.size());
		for (Map.Entry<Integer,PdfIndirectReference> entry : indirectRefs.entrySet()) {
			PdfIndirectReference ref = entry.getValue();
			try {
				// With outRef false, digestStream true and no map, hashObject's reference branch
				// hashes the referenced stream in full.
				hashObject(ref, digestType, false, hashDigest, true,null);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		hashAnnotation(hashDigest,sealAnnot);
		hashDigest.update(baseInfo);

		// Unlike getKGHash, this result is hex-encoded. The map is then cleared, so a second call
		// with no getKGHash in between hashes no collected streams.
		String newHash = new String(Hex.encode(hashDigest.digest()));
		indirectRefs.clear();
		return newHash;
	}

	private void hashAnnotation(KGMessageDigest md, SPAnnotation sealAnnot)
	{
		SPRect rect = sealAnnot.getRect();
		DecimalFormat decimalFormat=new DecimalFormat("0.00");
		// Each coordinate is written with the "0.00" pattern, so (10, 20.5, 110, 120.456) gives
		// "10.00 20.50 110.00 120.46".
		String annotRect = decimalFormat.format(rect.llx)+" "+decimalFormat.format(rect.lly)+" "+decimalFormat.format(rect.urx)+" "+decimalFormat.format(rect.ury);
		Log.i(TAG,"====annotRect:"+annotRect);
		md.update(annotRect.getBytes());

		float[] bbox = sealAnnot.getBBox();
		annotRect = decimalFormat.format(bbox[0])+" "+decimalFormat.format(bbox[1])+" "+decimalFormat.format(bbox[2])+" "+decimalFormat.format(bbox[3]);
		Log.i(TAG,"====annotBBox:"+annotRect);
		md.update(annotRect.getBytes());

		float[] matrix = sealAnnot.getMatrix();
		String imgMatix = emptyStringB;
		if (matrix != null) {
            // Each matrix entry is truncated toward zero and the values are joined with single
            // spaces, the trailing one removed: {1.9, 0, 0, 1, 100.7, 50} gives "1 0 0 1 100 50".
            for(int i = 0; i < matrix.length; ++i) {
                Float eachCoord = Float.valueOf(matrix[i]);
                imgMatix += String.valueOf(eachCoord.intValue()) + " ";
            }
            imgMatix = imgMatix.substring(0, imgMatix.length() - 1);
        } else {
        	imgMatix=emptyStringB;
        }

		Log.i(TAG, "====annotMatrix:" + imgMatix);
		md.update(imgMatix.getBytes());

		byte[] nstream = sealAnnot.getNStream();
		md.update(nstream);

		byte[] image = sealAnnot.getImage();
		md.update(image);
	}
	/**
	 * A page with no ID gets one derived from a digest of its object number, base64-encoded and
	 * stored with setPageId so later calls reuse it. Any exception returns null.
	 */
	private String resolvePageId(SPPage page) {
		String id = page.getPageId();
		try {
			if (TextUtils.isEmpty(id)) {
				String objNum = page.getPageObjectNum();
				MessageDigest md = MessageDigest.getInstance("");
				md.update(objNum.getBytes());
				id = base64(md.digest());
				page.setPageId(id);
			}
		}catch (Exception e) {
			return null;
		}
		return id;
	}

	private byte[] hashDocument(SPDocument doc) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			// Each page adds its ID followed by "$", the page hash and CRLF to the buffer. A page
			// hash of null is written as the text "null" by string concatenation.
			for (int i = 0; i < doc.getPages().getCount(); i++) {
				SPPage page = doc.getPages().getPage(i);
				page.load();
				byte [] data = (resolvePageId(page)).getBytes();

				byteArrayOutputStream.write(data);
				String str = hashPage(page, hashDigest);
				String value = "$" + str+"\r\n";
				byteArrayOutputStream.write(value.getBytes(""));
			}
			// The buffer is fed into the same hashDigest that hashPage used. Any exception,
			// including a null page ID, makes the whole result null.
			hashDigest.update(byteArrayOutputStream.toByteArray());
			return hashDigest.digest();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Hashes the page's content stream, or each item of a contents array, then its annotations and
	 * resources, and returns the KGBase64 encoding of md.digest(). Any exception returns null.
	 */
	private String hashPage(SPPage page,KGMessageDigest md) {
		try {
			Log.d(TAG,"hashPageByIndex start index："+page.getIndex());
			//添加page内容
			PdfObject contents = page.getPageObjectContents();
			if (contents != null) {
				if (contents.isStream()){
					md.update(contents.getBytes());
				} else {
					if (contents.isArray()) {
						PdfArray array = (PdfArray)contents;
						for (int k = 0; k < array.size(); k++) {
							PdfObject item =  array.getPdfObject(k);
							md.update(item.getBytes());
						}
					}
				}
			}
			ArrayList<SPAnnotation> annotList = new ArrayList<SPAnnotation>();
			SPAnnotation rootAnnot = page.loadAnnotation();
			while(rootAnnot!=null){
				annotList.add(rootAnnot);
				rootAnnot = rootAnnot.getNext();
			}
			Log.i(TAG,"====annot.size:"+annotList.size());

			// Annotations are hashed last-to-first. Those with the seal subtype tested here, or
			// the field-type name tested here, are skipped.
			for(int i=annotList.size()-1;i>=0;i--){
				SPAnnotation annot = annotList.get(i);
				String annotSubType = annot.getSubtype();
				String ftName =  annot.getAnnotFTName();
				if(annotSubType.equals("GoldGrid:AddSeal") || ftName.equals("")){
					continue;
				}
				//Annotation字典对象
				PdfObject obj = annot.getAnnotObjectContents();
				Log.i(TAG,"====annot hash annot title:"+ annot.getTitle());
				 // A non-null indirectRefs makes referenced streams get recorded for getKGNewHash
				 // instead of being hashed here.
				 hashObject(obj, digestType, false, md, false, indirectRefs);
			}

			//resources对象
			ArrayList<PdfObject> resources = page.getResObjectContents();//获取page字典中的Resources字典
			// For dictionaries only the values are hashed, in key-set order; the keys themselves
			// are not.
			for (int i = 0; i < resources.size(); i++) {
				PdfObject resource = resources.get(i);
				if (resource.isArray()) {
					PdfArray ar = (PdfArray)resource;
					for (int k = 0; k < ar.size(); k++) {
						PdfObject objItem = ar.getPdfObject(k);
						hashObject(objItem, digestType, false, md, false, indirectRefs);
					}
				} else if (resource.isDictionary()) {
					PdfDictionary dict = (PdfDictionary)resource;
					Set<PdfName> dictPdfNames = dict.getKeys();
					Iterator<PdfName> dictIterator = dictPdfNames.iterator();
					while (dictIterator.hasNext()) {
						PdfObject o1 = dict.get(dictIterator.next());
						hashObject(o1, digestType, false, md, false, indirectRefs);
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "has exception");
			e.printStackTrace();
			return null;
		}
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(emptyStringB);
		return base64.encode(md.digest());
	}

	private void hashObject(PdfObject obj, int fver, boolean outRef, KGMessageDigest md, boolean digestStream, LinkedHashMap<Integer,PdfIndirectReference> refsMap) throws IOException
	{
		// Writes a canonical text form of obj into md, recursing into containers. The absolute
		// value of fver selects the row in the spacing tables.
		int ver = Math.abs(fver);
		boolean backSpace = spaceAfterFlags[ver];

		switch (obj.type()) {
			case 2: // number
				PdfNumber objNum = (PdfNumber)obj;
				String onstr = objNum.toString();
				// Trailing zeros after the point are dropped but one digit is kept: "1.500"
				// becomes "1.5", "2.0" stays "2.0" and "3.250" becomes "3.25". Numbers without a
				// point go through intValue.
				int index = onstr.indexOf('.');
				if (index != -1) {
					index++;
					for (int i = onstr.length() - 1; i > index; i--) {
						if (onstr.charAt(i) != '0') {
							index = i;
							break;
						}
					}
					onstr = onstr.substring(0, index + 1);
				} else {
					onstr = String.valueOf(objNum.intValue());
				}
				md.update(onstr.getBytes(emptyStringA));
				break;
			case 3: // string
				PdfString objStr = (PdfString)obj;
				// 十六进制写法直接取十六进制文本，否则逐字符处理特殊字符
				byte[] bytefmt = objStr.getBytes();
				// Hex strings are written as upper-case hex in angle brackets, so bytes 0x0A 0xFF
				// give "<0AFF>". Literal strings are written character by character as ISO-8859-1.
				if (objStr.isHexWriting()){

					String st = "<" + new String(Hex.encode(bytefmt)).toUpperCase() + ">";

					md.update(st.getBytes("ISO-8859-1"));

				} else {
					String st = objStr.toString();

					md.update(new byte[]{});
					for (int k = 0; k < st.length(); k++) {
						char cc = st.charAt(k);
						switch (cc) {
							case '\b':
								md.update(new byte[]{});
								break;
							case '\t':
								md.update(new byte[]{});
								break;
							case '\n':
								md.update(new byte[]{});
								break;
							case '\f':
								md.update(new byte[]{});
								break;
							case '\r':
								md.update(new byte[]{});
								break;
							case '(':
								md.update(new byte[]{});
								break;
							case ')':
								md.update(new byte[]{});
								break;
							// No break here, so a backslash falls through to the default branch
							// and its own byte is written.
							case '\\':
								md.update(new byte[]{});
							default:
								md.update((new String(new char[] {cc})).getBytes("ISO-8859-1"));
								break;
						}
					}
					md.update(new byte[]{});
				}
				break;
			case 4: // name
				// 名称中的#xx十六进制转义逐段处理
				PdfName objName = (PdfName)obj;
				String name;
				if (!objName.isStringUTF()){
					name = "/" + objName.toString();
				} else {
					name = objName.toString();
				}

				// Bytes before each '#' are written, and the two hex digits after it choose a
				// listed branch or are decoded to one byte. Hashing then resumes after the escape:
				// "/A#42C" writes "/A", byte 0x42, then "C".
				for (int name_index = -1; (name_index = name.indexOf('#')) != -1; name = name.substring(name_index + 3)) {
					String prefix = name.substring(0, name_index);
					md.update(prefix.getBytes("ISO-8859-1"));
					String hex = name.substring(name_index + 1, name_index + 3);
					if (hex.equalsIgnoreCase("00"))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase("09"))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase("20"))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase("25"))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase("28"))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase("29"))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else if (hex.equalsIgnoreCase(""))
						md.update(new byte[] {});
					else
						md.update(Hex.decode(hex));
				}
				md.update(name.getBytes("ISO-8859-1"));
				break;
			case 5: // array
				md.update("[".getBytes(emptyStringA));
				PdfArray objArray = (PdfArray)obj;
				ArrayList<PdfObject> objs = objArray.getArrayList();
				for (Iterator<PdfObject> it=objs.iterator ();  it.hasNext ();)
				{
					PdfObject obj1 = (PdfObject)it.next ();
					// A space is written only when the previous element allows one and this
					// element's type accepts one. With version 2, [1 2] gives "[1 2]", while [/A
					// /B] gives "[/A/B]" because names take no leading space in row 2.
					boolean bool = spaceBeforeTable[ver][typeIndexMap[obj1.type()]];
					if (bool && backSpace) {
						md.update(" ".getBytes(emptyStringA));
					}
					backSpace = spaceAfterTable[ver][typeIndexMap[obj1.type()]];
					hashObject(obj1, fver, outRef, md, digestStream,refsMap);
				}
				md.update("]".getBytes(emptyStringA));

				break;
			case 6: // dictionary
				md.update("<<".getBytes(emptyStringA));
				PdfDictionary objDict = (PdfDictionary)obj;

				// Entries are written key then value, in getKeyValSet order. A CRLF between
				// entries is added only for version 0.
				for (Map.Entry entry : objDict.getKeyValSet()) {
					PdfName key = (PdfName) entry.getKey();
					hashObject(key, fver, outRef, md, digestStream,refsMap);
					PdfObject value = (PdfObject) entry.getValue();
					if (spaceBeforeTable[ver][typeIndexMap[value.type()]])
						md.update(new byte[] {});
					hashObject(value, fver, outRef, md, digestStream,refsMap);
					if (backSpace && ver == 0)
						md.update("\r\n".getBytes(emptyStringA));
					backSpace = true;
				}
				md.update(">>".getBytes(emptyStringA));
				break;
			case 7: // stream
				// The stream dictionary is copied into a plain PdfDictionary so it is hashed by
				// the dictionary case, followed by "stream", CRLF, the raw bytes, CRLF and
				// "endstream".
				PdfStream objStm = (PdfStream)obj;
				PdfDictionary objStmDict = new PdfDictionary();
				objStmDict.merge(objStm);
				hashObject(objStmDict, fver, outRef, md, digestStream,refsMap);
				md.update("stream\r\n".getBytes(emptyStringA));

				md.update(objStm.getBytes());
				md.update("\r\nendstream".getBytes(emptyStringA));

				break;
			case 8: // null
				md.update("null".getBytes(emptyStringA));
				break;
			case 1: // boolean
				PdfBoolean objBool = (PdfBoolean) obj;
				String sfmt = objBool.booleanValue() ? "true" : "false";
				md.update(sfmt.getBytes(emptyStringA));
				break;
			case 10: // indirect reference
				Log.i(TAG, "====hash Indirect call");
				PdfIndirectReference objRef = (PdfIndirectReference)obj;
				// Every call in this class passes outRef false, so the reference text itself is
				// never written. Non-stream targets add nothing; a stream target is either
				// recorded in refsMap or, when there is no map and digestStream is true, hashed
				// inline.
				if (outRef) {
					md.update(objRef.toString().getBytes(emptyStringA));
					Log.i(TAG, "====hash Indirect update");
				}
				Log.i(TAG, "====PdfIndirectReference number:"+objRef.getNumber());
				PdfObject refObj = objRef.getStreamObject();
				if (refObj != null && refObj.type() == 7) {
					if (refsMap != null)
					{
						Log.i(TAG, "====hash Indirect put map");
						if(!refsMap.containsKey(objRef.getNumber())){
							refsMap.put(objRef.getNumber(), objRef);
						}

					}
					else if (digestStream)
					{
						Log.i(TAG, "====hash Indirect digest");
						hashObject(refObj, fver, outRef, md, digestStream,refsMap);
					}
				}
				break;
			// Type codes with no case here, such as 0 and 9, add nothing to the digest.
			default:
				break;
		}
	}
}
