/*
 * Wraps a native signature annotation handle with its form field handle and forwards naming,
 * location, signing, saving and verification to native methods. Verification and invalidation use
 * the field handle; the other calls use the signature handle. getByteFromRange works on the file
 * alone, extracting the byte ranges a signature covers.
 */
package com.sydanor.pdf.core;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class SPSignature {

	/**
	 * Signature handle; free() resets it to 0, so a second call does not free it again.
	 */
	private long mNativeSig;
	private long mNativeField;
	private String mCommonName;

	public SPSignature(long field, long sigAnnot) {
		mNativeSig = sigAnnot;
		mNativeField = field;
	}

	public void free() {
		if (mNativeSig != 0)
			nativeSigFree(mNativeSig);
		mNativeSig = 0;
	}

	public String getVerifiedCertCN() {
		return mCommonName;
	}

	public long setName(String name) {
		return nativeSigSetName(mNativeSig, name);
	}

	public long signSave(String NewPath, String KeyFile, String KeyPwd) {
		return nativeSigSaveByFile(mNativeSig, NewPath, KeyFile, KeyPwd);
	}

	/**
	 * Same as the path overload, except the key material is passed as bytes instead of a file
	 * path.
	 */
	public long signSave(String NewPath, byte[] KeyFile, String KeyPwd) {
		return nativeSigSaveByMem(mNativeSig, NewPath, KeyFile, KeyPwd);
	}

	/**
	 * Needs both handles, the field and the signature annotation, plus the path of the file to
	 * check.
	 */
	public long signVerify(String FilePath) {
		return nativeSigVerify(mNativeField, mNativeSig, FilePath);
	}

	public String getSubFilter() {
		return nativeSigGetSubFilter(mNativeSig);
	}

	public long signSavePKCS1(String NewPath, byte[] pubKey, String KeyPwd) {
		return nativeSigSavePKCS1(mNativeSig, NewPath, pubKey, KeyPwd);
	}

	public int[] getByteRange() {
		return nativeSigGetByteRange(mNativeSig);
	}

	public long signSavePKCS7(String saveAsPath, String pwd) {
		return nativeSigSavePKCS7(mNativeSig, saveAsPath, pwd);
	}

	public long signSaveSM2() {
		return nativeSigSaveSM2(mNativeSig);
	}

	public long mergeSignature(byte[] sig) {
		return nativeSigMergeSignature(mNativeSig, sig);
	}

	public byte[] getSignatureContent() {
		return nativeSigGetSignatureContent(mNativeSig);
	}

	/**
	 * Maps the flag to 1 or 0 and applies it through the field handle rather than the signature
	 * handle.
	 */
	public void setSignatureInvalid(boolean isModified) {
		int tag = isModified ? 1 : 0;
		nativeSigInvalid(mNativeField, tag);
	}

	// Reads the file and concatenates the two signed segments given as (offset, length) pairs.
	public byte[] getByteFromRange(int[] byteRange, String file) {

		// Stays empty if the file cannot be opened or read, so I/O errors give callers an empty
		// array instead of an exception.
		ByteArrayOutputStream tempFile = new ByteArrayOutputStream(4096);
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
			int n = 0;
			byte[] b = new byte[4096];
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
			in.close();
			out.close();
			byte[] buf = out.toByteArray();
			// For byteRange {0, 100, 200, 50} this keeps bytes 0 to 99 and 200 to 249, 150 bytes
			// in all; offsets past the file size throw IndexOutOfBoundsException, which is not
			// caught here.
			tempFile.write(buf, byteRange[0], byteRange[1]);
			tempFile.write(buf, byteRange[2], byteRange[3]);
			tempFile.close();
			return tempFile.toByteArray();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tempFile.toByteArray();
	}

	public long setLocation(String location) {
		return nativeSigSetLocation(mNativeSig, location);
	}

	public native long nativeSigFree(long sig);
	public native long nativeSigSetName(long sig, String name);

	public native long nativeSigSaveByFile(long sig, String newPath, String crtPath, String crtPwd);

	public native long nativeSigSaveByMem(long sig, String newPath, byte[] crtBuff, String crtPwd);
	public native long nativeSigVerify(long field, long sig, String filePath);
	public native String nativeSigGetSubFilter(long sig);

	private native long nativeSigSavePKCS1(long sig, String newPath, byte[] crtBuff, String crtPwd);

	private native long nativeSigSavePKCS7(long sig, String saveAsPath, String pwd);

	private native int[] nativeSigGetByteRange(long sig);

	private native byte[] nativeSigGetSignatureContent(long sig);

	private native long nativeSigSaveSM2(long sig);

	private native long nativeSigMergeSignature(long sig, byte[] signature);

	private native long nativeSigInvalid(long field, int invalid);
	public native long nativeSigSetLocation(long sig, String location);
}
