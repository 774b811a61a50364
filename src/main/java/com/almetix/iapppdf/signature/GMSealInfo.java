/*
 * Holds the decoded fields of one electronic seal as plain mutable properties. These are the
 * identifiers, version, type and name, and the certificate list with an int telling its kind. They
 * also cover creation and validity dates, the seal picture with its type, width and height, a
 * certificate, a signature algorithm name, a signature value and the seal-info ASN.1 sequence
 * itself. Each property is set and read on its own, and nothing checks values or ties one field to
 * another, so whoever fills the object keeps them consistent.
 */
package com.almetix.iapppdf.signature;

import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DLSequence;

/**
 * There is only the default constructor, so every reference field starts null and every int field
 * starts at 0 until its setter is called.
 */
public class GMSealInfo {
    //印章信息标识
    private String id;
    //版本
    private int version;
    //供应商标识
    private String vid;
    //印章标识
    private String esID;
    //印章类型
    private int type;
    //印章名称
    private String name;
    //证书列表
    private DLSequence certList;
    //印章制作时间
    private Date createDate;
    //印章有效期开始
    private Date validStart;
    //印章有效期结束
    private Date validEnd;
    //签章图片类型
    private String picType;
    //签章图片数据
    private byte[] picData;
    //签章图片宽度
    private int width;
    //签章图片高度
    private int height;
    //证书
    private byte[] cert;
    //证书算法
    private String signatureAlgorithm;
    //签名值
    private byte[] signData;

    //sesSealInfo原始数据
    private ASN1Sequence sesSealInfo;

    //certList类型
    private int certListType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getEsID() {
        return esID;
    }

    public void setEsID(String esID) {
        this.esID = esID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DLSequence getCertList() {
        return certList;
    }

    /**
     * Keeps the given DLSequence object itself; certListType is a separate field that is not
     * updated here, so callers set both.
     */
    public void setCertList(DLSequence certList) {
        this.certList = certList;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Date objects are kept by reference, so mutating the passed Date later changes the stored
     * creation or validity time.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public String getPicType() {
        return picType;
    }

    public void setPicType(String picType) {
        this.picType = picType;
    }

    public byte[] getPicData() {
        return picData;
    }

    /**
     * Stores the array reference without copying, so later writes to the caller's array show
     * through getPicData; setCert and setSignData behave the same way.
     */
    public void setPicData(byte[] picData) {
        this.picData = picData;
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

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public byte[] getSignData() {
        return signData;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }

    public ASN1Sequence getSesSealInfo() {
        return sesSealInfo;
    }

    /**
     * Keeps the raw ASN1Sequence next to the decoded fields; nothing here re-derives the other
     * properties from it or checks them against it.
     */
    public void setSesSealInfo(ASN1Sequence sesSealInfo) {
        this.sesSealInfo = sesSealInfo;
    }

    public int getCertListType() {
        return certListType;
    }

    public void setCertListType(int certListType) {
        this.certListType = certListType;
    }
}
