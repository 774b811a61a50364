package com.almetix.ireader.core;

/**
 * Wrapper over a native signature handle. Every getter also needs the document handle that the
 * signature was queried from.
 */
public class KgOfdSignature {
    // native signature handle
    private long mNativeSig;
    /**
     * constructor for sig handle input
     * @param sigHandle input sig handle
     */
    public KgOfdSignature(long sigHandle) {
        this.mNativeSig = sigHandle;
    }

    /**
     * get the error code for signature's verification
     */
    public long sigVerify(long docHandle, int sti) {
        return verify(docHandle, this.mNativeSig, sti);
    }

    /**
     * get the certificate binary data of this signature
     */
    public byte[] getSigCertData(long docHandle) {
        return getCertData(docHandle, this.mNativeSig);
    }
    
    /**
     * get the name of this signature
     */
    public String getSigName(long docHandle) {
        return getName(docHandle, this.mNativeSig);
    }
    
    /**
     * get the library version of this signature
     */
    public String getSigLibVersion(long docHandle) {
        return getLibversion(docHandle, this.mNativeSig);
    }
    
    /**
     * get the version of this signature
     */
    public String getSigVersion(long docHandle) {
        return getVersion(docHandle, this.mNativeSig);
    }
    
    /**
     * get the signature flag of this signature
     */
    public String getSigFlag(long docHandle) {
        return getFlag(docHandle, this.mNativeSig);
    }
    
    /**
     * get the signature type of this signature
     */
    public String getSigType(long docHandle) {
        return getType(docHandle, this.mNativeSig);
    }
    
    /**
     * get the started valid date of this signature
     */
    public String getSigStartDate(long docHandle) {
        return getStartDate(docHandle, this.mNativeSig);
    }
    
    /**
     * get the end valid date of this signature
     */
    public String getSigEndDate(long docHandle) {
        return getEndDate(docHandle, this.mNativeSig);
    }
    
    /**
     * get the signature method of this signature
     */
    public String getSigMethod(long docHandle) {
        return getSignMethod(docHandle, this.mNativeSig);
    }
    
    /**
     * get the company name of this signature
     */
    public String getSigCompany(long docHandle) {
        return getCompany(docHandle, this.mNativeSig);
    }
    
    /**
     * get the date and time of signed for this signature
     */
    public String getSigSignedDate(long docHandle) {
        return getSignedDate(docHandle, this.mNativeSig);
    }
    
    /**
     * get the signer of this signature
     */
    public String getSigSigner(long docHandle) {
        return getSigner(docHandle, this.mNativeSig);
    }
    
    /**
     * get the error code for signature's verification
     */
    public native long verify(long docHandle, long sigHandle, int sti);
    
    /**
     * get the certificate binary data of this signature
     */
    public native byte[] getCertData(long docHandle, long sigHandle);
    
    /**
     * get the name of this signature
     */
    public native String getName(long docHandle, long sigHandle);
    
    /**
     * get the library version of this signature
     */
    public native String getLibversion(long docHandle, long sigHandle);
    
    /**
     * get the version of this signature
     */
    public native String getVersion(long docHandle, long sigHandle);
    
    /**
     * get the signature flag of this signature
     */
    public native String getFlag(long docHandle, long sigHandle);
    
    /**
     * get the signature type of this signature
     */
    public native String getType(long docHandle, long sigHandle);
    
    /**
     * get the started valid date of this signature
     */
    public native String getStartDate(long docHandle, long sigHandle);
    
    /**
     * get the end valid date of this signature
     */
    public native String getEndDate(long docHandle, long sigHandle);
    
    /**
     * get the signature method of this signature
     */
    public native String getSignMethod(long docHandle, long sigHandle);
    
    /**
     * get the company name of this signature
     */
    public native String getCompany(long docHandle, long sigHandle);
    
    /**
     * get the date and time of signed for this signature
     */
    public native String getSignedDate(long docHandle, long sigHandle);
    
    /**
     * get the signer of this signature
     */
    public native String getSigner(long docHandle, long sigHandle);
}
