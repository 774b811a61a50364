/*
 * Holds the seal data and naming details for one seal operation and checks the seal against the
 * signer: the seal's validity period, the signer certificate's validity period, and whether the
 * certificate is in the seal's list. Each check throws a RuntimeException with a message on
 * failure and returns quietly otherwise. The seal checks and getSealVersion decode the seal data
 * on every call, so setOFDSealData must come first.
 */
package com.almetix.signatureserver;

import com.almetix.iapppdf.signature.Asn1GMSealDecode;
import com.almetix.iapppdf.signature.GMSealInfo;

import java.util.Arrays;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.crypto.digests.SM3Digest;

/**
 * 国密印章签章信息: 印章数据 (GM/T 0031) 及印章、KEY 的编号与名称, 由调用方设置
 */
public class SignatureInfo {
	private byte[] ofdSealData;
	private String keySN;
	private String signSN;
	private String fileName;
	private String compName;
	private String userName;
	private int width;
	private int height;

	/**
	 * 检查印章数据能否解析, 且当前时间在印章有效期内
	 */
	public void checkOFDSealData() {
		if (ofdSealData == null) {
			throw new RuntimeException("印章数据为空！");
		}
		GMSealInfo seal = Asn1GMSealDecode.getSealInfo(ofdSealData);
		Date now = new Date();
		// Both ends are inclusive: a time equal to the start or the end passes, since only a time
		// before the start or after the end fails.
		if (now.before(seal.getValidStart()) || now.after(seal.getValidEnd())) {
			throw new RuntimeException("印章不在有效期内！");
		}
	}

	/**
	 * 检查当前时间在签章人证书有效期内
	 */
	public void checkCert(X509CertificateStructure cert) {
		Date now = new Date();
		// The same inclusive test as the seal's period, applied to the certificate's dates.
		if (now.before(cert.getStartDate().getDate()) || now.after(cert.getEndDate().getDate())) {
			throw new RuntimeException("签章人证书不在有效期内！");
		}
	}

	/**
	 * 检查签章人证书在印章的证书列表中 (版本 4 证书类型不为 1 时列表中是证书的 SM3 摘要)
	 */
	public void checkCertIsInList(byte[] cert) {
		// The seal data must already be set; checkOFDSealData is the method that tests it for
		// null.
		GMSealInfo seal = Asn1GMSealDecode.getSealInfo(ofdSealData);
		byte[] value = cert;
		// Only version 4 with a list type other than 1 compares SM3 digests; any other version or
		// type compares the raw certificate bytes.
		if (seal.getVersion() == 4 && seal.getCertListType() != 1) {
			SM3Digest digest = new SM3Digest();
			digest.update(cert, 0, cert.length);
			value = new byte[digest.getDigestSize()];
			digest.doFinal(value, 0);
		}
		for (int i = 0; i < seal.getCertList().size(); i++) {
			Object item = seal.getCertList().getObjectAt(i);
			// A list item is either a sequence whose second element holds the octets, or the octet
			// string itself.
			ASN1OctetString listed = (ASN1OctetString) (item instanceof ASN1Sequence ? ((ASN1Sequence) item).getObjectAt(1) : item);
			if (Arrays.equals(value, listed.getOctets())) {
				return;
			}
		}
		// Reached when no entry matched, including when the list is empty.
		throw new RuntimeException("签章人证书不存在于签章人证书列表中！");
	}

	public byte[] getOFDSealData() {
		return ofdSealData;
	}

	public void setOFDSealData(byte[] ofdSealData) {
		this.ofdSealData = ofdSealData;
	}

	/**
	 * @return 印章版本号, 如 "4"
	 */
	public String getSealVersion() {
		return String.valueOf(Asn1GMSealDecode.getSealInfo(ofdSealData).getVersion());
	}

	public String getKeySN() {
		return keySN;
	}

	public void setKeySN(String keySN) {
		this.keySN = keySN;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCompName() {
		return compName;
	}

	public void setCompName(String compName) {
		this.compName = compName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
