/*
 * Collects the parts of one seal signature as plain mutable properties. These are the data to be
 * signed and its hash, the signature value, two certificates, a timestamp and its raw data, and
 * header identifiers. They also cover the seal identity, type and name, the certificate list, seal
 * dates, the seal data and the complete signature bytes. Unlike GMSealInfo, every date and type
 * here is a String and only version is an int, so no parsing or range check happens on assignment.
 * Properties are independent: setting one never changes another.
 */
package com.almetix.iapppdf.signature;

import org.kg.bouncycastle.asn1.DLSequence;

/**
 * Every field starts null, and version starts at 0, until set; getters return whatever was stored,
 * including null.
 */
public class GMSignSealInfo {
    //签章组件版本
    private String signatureVer;
    //时间戳数据
    private byte[] timeData;
    //时间戳
    private String timeStamp;
    //需签名数据
    private byte[] tosignData;
    //签名数据
    private byte[] signData;
    //证书值
    private byte[] cert;
    //版本
    private int version;
    //签章时间
    private String signDate;
    //证书
    private byte[] zcert;
    //印章ID
    private String esId;
    //标识信息
    private String headerbs;
    //版本
    private String headerVer;
    //设备商标识
    private String headerfacVer;
    //印章类型
    private String sealType;
    //印章名称
    private String sealName;
    //证书类型
    private String certType;
    //证书列表
    private DLSequence certList;
    //印章制作时间
    private String createDate;
    //印章有效期开始
    private String validStart;
    //印章有效期结束
    private String validEnd;
    //哈希
    private byte[] hash;
    //印章数据
    private byte[] eseal;
    //原始签名结果
    private byte[] sesSignature;

    public String getSignatureVer() {
        return signatureVer;
    }

    public void setSignatureVer(String signatureVer) {
        this.signatureVer = signatureVer;
    }

    public byte[] getTimeData() {
        return timeData;
    }

    public void setTimeData(byte[] timeData) {
        this.timeData = timeData;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public byte[] getTosignData() {
        return tosignData;
    }

    /**
     * tosignData, hash and signData are stored separately; nothing here computes the hash from
     * tosignData or checks the signature against either, so a caller that changes the input must
     * refresh the other two itself.
     */
    public void setTosignData(byte[] tosignData) {
        this.tosignData = tosignData;
    }

    public byte[] getSignData() {
        return signData;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getSignDate() {
        return signDate;
    }

    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }

    public byte[] getZcert() {
        return zcert;
    }

    /**
     * zcert and cert are distinct byte arrays with no link between them; setting one leaves the
     * other as it was.
     */
    public void setZcert(byte[] zcert) {
        this.zcert = zcert;
    }

    public String getEsId() {
        return esId;
    }

    public void setEsId(String esId) {
        this.esId = esId;
    }

    public String getHeaderbs() {
        return headerbs;
    }

    public void setHeaderbs(String headerbs) {
        this.headerbs = headerbs;
    }

    public String getHeaderVer() {
        return headerVer;
    }

    public void setHeaderVer(String headerVer) {
        this.headerVer = headerVer;
    }

    public String getHeaderfacVer() {
        return headerfacVer;
    }

    public void setHeaderfacVer(String headerfacVer) {
        this.headerfacVer = headerfacVer;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public DLSequence getCertList() {
        return certList;
    }

    /**
     * Holds the DLSequence reference as given; certType is a separate String property and is not
     * derived from it.
     */
    public void setCertList(DLSequence certList) {
        this.certList = certList;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getValidStart() {
        return validStart;
    }

    public void setValidStart(String validStart) {
        this.validStart = validStart;
    }

    public String getValidEnd() {
        return validEnd;
    }

    /**
     * The validity bounds are free-form strings, so nothing compares validStart with validEnd or
     * checks their format.
     */
    public void setValidEnd(String validEnd) {
        this.validEnd = validEnd;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public byte[] getEseal() {
        return eseal;
    }

    public void setEseal(byte[] eseal) {
        this.eseal = eseal;
    }

    public byte[] getSesSignature() {
        return sesSignature;
    }

    /**
     * Keeps the array reference without copying, so writes to the caller's array afterwards change
     * what getSesSignature returns.
     */
    public void setSesSignature(byte[] sesSignature) {
        this.sesSignature = sesSignature;
    }
}
