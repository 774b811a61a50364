/*
 * Each request method packs through request, which copies the frame into the caller's buffer and
 * returns its length, or -1 when the buffer is too small. Each response method puts the two-byte
 * status into errorCode[0] and copies fields out. Field lengths are unsigned 16-bit big-endian
 * values, and ints are four big-endian bytes, so toBytes(256) gives 00 00 01 00. The implemented
 * response methods return 0 whatever the status word is.
 */
package com.talbevel.mtoken.k5.skf.ndk;

import com.talbevel.mtoken.k5.skf.SKF_CMDPacker;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the K5 key's native APDU packer. Its own format: a request is the command byte,
 * a reply the status word (2 bytes), each followed by fields of 2-byte length and bytes (ints as
 * 4 bytes). Only the commands the SOF calls use are packed; the others return -1. The software
 * key behind BleGattDriveService answers in the same format.
 */
public class SKF_BleCMDPackerService implements SKF_CMDPacker {

	public static final int OPEN_APPLICATION = 1;
	public static final int GEN_RANDOM = 2;
	public static final int VERIFY_PIN = 3;
	public static final int ENUM_CONTAINER = 4;
	public static final int GET_CONTAINER_TYPE = 5;
	public static final int OPEN_CONTAINER = 6;
	public static final int CLOSE_CONTAINER = 7;
	public static final int EXPORT_CERTIFICATE = 8;
	public static final int RSA_SIGN_DATA = 9;

	public static byte[] pack(int head, int headLen, byte[]... fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = headLen - 1; i >= 0; i--)
			out.write(head >> (8 * i));
		for (byte[] field : fields) {
			out.write(field.length >> 8);
			out.write(field.length);
			out.write(field, 0, field.length);
		}
		return out.toByteArray();
	}

	public static byte[][] unpack(byte[] apdu, int off) {
		List<byte[]> fields = new ArrayList<byte[]>();
		while (off + 2 <= apdu.length) {
			int len = (apdu[off] & 0xFF) << 8 | apdu[off + 1] & 0xFF;
			fields.add(Arrays.copyOfRange(apdu, off + 2, off + 2 + len));
			off += 2 + len;
		}
		return fields.toArray(new byte[0][]);
	}

	public static byte[] toBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static int toInt(byte[] b) {
		return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
	}

	private static int request(byte[] buffer, int cmd, byte[]... fields) {
		byte[] apdu = pack(cmd, 1, fields);
		if (apdu.length > buffer.length)
			return -1;
		System.arraycopy(apdu, 0, buffer, 0, apdu.length);
		return apdu.length;
	}

	private static byte[][] response(byte[] apdu, int[] errorCode) {
		errorCode[0] = (apdu[0] & 0xFF) << 8 | apdu[1] & 0xFF;
		return unpack(apdu, 2);
	}

	private static int field(byte[][] fields, int index, byte[] out, int[] outLen) {
		if (fields.length > index) {
			System.arraycopy(fields[index], 0, out, 0, fields[index].length);
			outLen[0] = fields[index].length;
		}
		return 0;
	}

	public void SKF_Init() { }
	public int SKF_DeriveCommSessionKey_Request(byte[] sessionKey, int keyLen, byte[] buffer) { return -1; }
	public int SKF_DeriveCommSessionKey_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_DeviceInternalAuth_Request(byte[] buffer) { return -1; }
	public int SKF_DeviceInternalAuth_Response(byte[] apdu, int[] errorCode) { return -1; }

	public int SKF_OpenApplication_Request(byte[] szAppName, byte[] buffer) {
		return request(buffer, OPEN_APPLICATION, szAppName);
	}

	public int SKF_OpenApplication_Response(byte[] apdu, int[] errorCode, int[] reAppID) {
		byte[][] f = response(apdu, errorCode);
		if (f.length > 0)
			reAppID[0] = toInt(f[0]);
		return 0;
	}

	public int SKF_GenRandom_Request(int iLen, byte[] buffer) {
		return request(buffer, GEN_RANDOM, toBytes(iLen));
	}

	public int SKF_GenRandom_Response(byte[] apdu, int[] errorCode, byte[] random, int[] length) {
		return field(response(apdu, errorCode), 0, random, length);
	}

	public int SKF_VerifyPIN_Request(int hApplication, int uPinType, byte[] rndPin, byte[] Pin, byte[] buffer) {
		return request(buffer, VERIFY_PIN, toBytes(hApplication), toBytes(uPinType), rndPin, Pin);
	}

	public int SKF_VerifyPIN_Response(byte[] apdu, int[] errorCode, int[] uPinRetryCount) {
		uPinRetryCount[0] = toInt(response(apdu, errorCode)[0]);
		return 0;
	}

	public int SKF_ClearSecureState_Request(int hApplication, byte[] buffer) { return -1; }
	public int SKF_ClearSecureState_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_ChangePIN_Request(int hApplication, int uPinType, byte[] rndPin, byte[] oldPin, byte[] newPin, byte[] buffer) { return -1; }
	public int SKF_ChangePIN_Response(byte[] apdu, int[] errorCode, int[] uRemainCount) { return -1; }

	public int SKF_EnumContainer_Request(int hApplication, byte[] buffer) {
		return request(buffer, ENUM_CONTAINER, toBytes(hApplication));
	}

	public int SKF_EnumContainer_Response(byte[] apdu, int[] errorCode, byte[] namesBuff, int[] length) {
		return field(response(apdu, errorCode), 0, namesBuff, length);
	}

	public int SKF_OpenContainer_Request(int hApplication, byte[] szContainerName, byte[] buffer) {
		return request(buffer, OPEN_CONTAINER, toBytes(hApplication), szContainerName);
	}

	public int SKF_OpenContainer_Response(byte[] apdu, int[] errorCode, int[] hContainer) {
		byte[][] f = response(apdu, errorCode);
		if (f.length > 0)
			hContainer[0] = toInt(f[0]);
		return 0;
	}

	public int SKF_CloseContainer_Request(int hApplication, int hContainer, byte[] buffer) {
		return request(buffer, CLOSE_CONTAINER, toBytes(hApplication), toBytes(hContainer));
	}

	public int SKF_CloseContainer_Response(byte[] apdu, int[] errorCode) {
		response(apdu, errorCode);
		return 0;
	}

	public int SKF_GetContainerType_Request(int hApplication, byte[] szContainerName, byte[] buffer) {
		return request(buffer, GET_CONTAINER_TYPE, toBytes(hApplication), szContainerName);
	}

	public int SKF_GetContainerType_Response(byte[] apdu, int[] errorCode, int[] uContainerType, int[] uSignKeyBits, int[] uExchKeyBits, int[] uSignCertLen, int[] uExchCertLen) {
		byte[][] f = response(apdu, errorCode);
		int[][] outs = { uContainerType, uSignKeyBits, uExchKeyBits, uSignCertLen, uExchCertLen };
		for (int i = 0; i < f.length; i++)
			outs[i][0] = toInt(f[i]);
		return 0;
	}

	public int SKF_ExportCertificate_Request(int hApplication, int hContainer, int bSignFlag, byte[] buffer) {
		return request(buffer, EXPORT_CERTIFICATE, toBytes(hApplication), toBytes(hContainer), toBytes(bSignFlag));
	}

	public int SKF_ExportCertificate_Response(byte[] apdu, int isFirst, int[] errorCode, byte[] pbCert, int[] length) {
		return field(response(apdu, errorCode), 0, pbCert, length);
	}

	public int SKF_RSASignData_Request(int hApplication, int hContainer, int keySpec, int inputEncodeType, byte[] inData, int inDataLen, byte[] buffer) {
		return request(buffer, RSA_SIGN_DATA, toBytes(hApplication), toBytes(hContainer), toBytes(keySpec),
				toBytes(inputEncodeType), Arrays.copyOf(inData, inDataLen));
	}

	public int SKF_RSASignData_Response(byte[] apdu, int[] errorCode, byte[] pbSignature, int[] pulSignLen) {
		return field(response(apdu, errorCode), 0, pbSignature, pulSignLen);
	}

	public int SKF_RSAVerify_Request(int hApplication, int hContainer, int keySpec, int inputEncodeType, byte[] inData, int inDataLen, byte[] pbSignature, int uiSignLen, byte[] buffer) { return -1; }
	public int SKF_RSAVerify_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_SetSymtricKey_Request(int hApplication, int hContainer, int algId, byte[] pbKey, int ulAlgKeyLen, byte[] buffer) { return -1; }
	public int SKF_SetSymtricKey_Response(byte[] apdu, int[] errorCode, int[] pulKeyId) { return -1; }
	public int SKF_DestroySymtricKey_Request(int hApplication, int hContainer, int hSymKeyID, byte[] buffer) { return -1; }
	public int SKF_DestroySymtricKey_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_EncryptInit_Request(int hApplication, int hContainer, int hSymKeyID, byte[] IV, int usIVLen, int usAlgMode, byte[] buffer) { return -1; }
	public int SKF_EncryptInit_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_EncryptUpdate_Request(int hApplication, int hContainer, int hSymKeyID, byte[] inData, int ulDataLen, byte[] buffer) { return -1; }
	public int SKF_EncryptUpdate_Response(byte[] apdu, int[] errorCode, byte[] pbEncryptedData, int[] ulEncryptedLen) { return -1; }
	public int SKF_EncryptFinal_Request(int hApplication, int hContainer, int hSymKeyID, byte[] inData, int ulDataLen, byte[] buffer) { return -1; }
	public int SKF_EncryptFinal_Response(byte[] apdu, int[] errorCode, byte[] pbEncryptedData, int[] ulEncryptedLen) { return -1; }
	public int SKF_DecryptInit_Request(int hApplication, int hContainer, int hSymKeyID, byte[] IV, int usIVLen, int usAlgMode, byte[] buffer) { return -1; }
	public int SKF_DecryptInit_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_DecryptUpdate_Request(int hApplication, int hContainer, int hSymKeyID, byte[] encryptedData, int ulEncryptedLen, byte[] buffer) { return -1; }
	public int SKF_DecryptUpdate_Response(byte[] apdu, int[] errorCode, byte[] pbData, int[] pulDataLen) { return -1; }
	public int SKF_DecryptFinal_Request(int hApplication, int hContainer, int hSymKeyID, byte[] encryptedData, int ulEncryptedLen, byte[] buffer) { return -1; }
	public int SKF_DecryptFinal_Response(byte[] apdu, int[] errorCode, byte[] pbData, int[] pulDataLen) { return -1; }
	public int SKF_DigestInit_Request(int ulAlgID, byte[] buffer) { return -1; }
	public int SKF_DigestInit_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_DigestUpdate_Request(byte[] inData, int ulDataLen, byte[] buffer) { return -1; }
	public int SKF_DigestUpdate_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_DigestFinal_Request(byte[] inData, int ulDataLen, byte[] buffer) { return -1; }
	public int SKF_DigestFinal_Response(byte[] apdu, int[] errorCode, byte[] pbHashData, int[] pulHashLen) { return -1; }
	public int SKF_GetDevInfo_Request(byte[] buffer) { return -1; }
	public int SKF_GetDevInfo_Response(byte[] apdu, int[] errorCode, byte[] pbLabel, byte[] pbSN, int[] ulMemorySize) { return -1; }
	public int SKF_RSAExportPublicKey_Request(int hApplication, int hContainer, int bSignFlag, byte[] buffer) { return -1; }
	public int SKF_RSAExportPublicKey_Response(byte[] apdu, int[] errorCode, byte[] publicKey, int[] pulBlobLen) { return -1; }
	public int SKF_ExtRSAEncrypt_Request(byte[] key, byte[] data, int dataLen, byte[] buffer) { return -1; }
	public int SKF_ExtRSAEncrypt_Response(byte[] apdu, int[] errorCode, byte[] encData, int[] encDataLen) { return -1; }
	public int SKF_RSADecrypt_Request(int hApplication, int hContainer, int keySpec, byte[] EncryptedData, int EncryptedDataLen, byte[] buffer) { return -1; }
	public int SKF_RSADecrypt_Response(byte[] apdu, int[] errorCode, byte[] Data, int[] DataLen) { return -1; }
	public int SKF_ExtRSAVerify_Request(byte[] blob, int iEncodeType, byte[] pbData, int dataLen, byte[] pbSignature, int signatureLen, byte[] buffer) { return -1; }
	public int SKF_ExtRSAVerify_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_ECCSignData_Request(int hApplication, int hContainer, int inputEncodeType, int keySpec, byte[] userId, int userIdLen, byte[] pbData, int ulDataLen, byte[] buffer) { return -1; }
	public int SKF_ECCSignData_Response(byte[] apdu, int[] errorCode, byte[] pbSignature, int[] pulSignLen) { return -1; }
	public int SKF_ECCVerify_Request(byte[] key, byte[] pbData, int dataLen, byte[] pbSignature, int signatureLen, byte[] buffer) { return -1; }
	public int SKF_ECCVerify_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_ExtECCEncrypt_Request(byte[] key, byte[] pbPlainText, int PlainTextLen, byte[] buffer) { return -1; }
	public int SKF_ExtECCEncrypt_Response(byte[] apdu, int[] errorCode, byte[] CipherText, int[] CipherTextLen) { return -1; }
	public int SKF_ECCPrivateDecrypt_Request(int hApplication, int hContainer, int keySpec, byte[] CipherText, int CipherTextLen, byte[] buffer) { return -1; }
	public int SKF_ECCPrivateDecrypt_Response(byte[] apdu, int[] errorCode, byte[] PlainText, int[] PlainTextLen) { return -1; }
	public int SKF_EnumFiles_Request(int hApplication, byte[] buffer) { return -1; }
	public int SKF_EnumFiles_Response(byte[] apdu, int[] errorCode, byte[] filesBuff, int[] length) { return -1; }
	public int SKF_GetFileInfo_Request(int hApplication, byte[] szFileName, byte[] buffer) { return -1; }
	public int SKF_GetFileInfo_Response(byte[] apdu, int[] errorCode, int[] uFileSize, int[] uReadRights, int[] uWriteRights) { return -1; }
	public int SKF_ReadFile_Request(int hApplication, byte[] szFileName, int uOffset, int uReSize, byte[] buffer) { return -1; }
	public int SKF_ReadFile_Response(byte[] apdu, int[] errorCode, byte[] pbData, int[] uResultLen) { return -1; }
	public int SKF_WriteFile_Request(int hApplication, byte[] szFileName, int uOffset, byte[] pbData, int uSize, byte[] buffer) { return -1; }
	public int SKF_WriteFile_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_CreaterFile_Request(int hApplication, byte[] szFileName, int uSize, int uReadRights, int uWriteRights, byte[] buffer) { return -1; }
	public int SKF_CreaterFile_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_DeleteFile_Request(int hApplication, byte[] szFileName, byte[] buffer) { return -1; }
	public int SKF_DeleteFile_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_SetLabel_Request(byte[] szLabel, byte[] buffer) { return -1; }
	public int SKF_SetLabel_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_GetPINInfo_Request(int hApplication, int uPINType, byte[] buffer) { return -1; }
	public int SKF_GetPINInfo_Response(byte[] apdu, int[] errorCode, int[] uMaxRetryCount, int[] uRemainRetryCount, int[] bDefaultPin) { return -1; }
	public int SKF_UnblockPIN_Request(int hApplication, byte[] rndPin, byte[] SOPin, byte[] newUpin, byte[] buffer) { return -1; }
	public int SKF_UnblockPIN_Response(byte[] apdu, int[] errorCode, int[] remainCount) { return -1; }
	public int SKF_CreateContainer_Request(int hApplication, byte[] szConName, byte[] buffer) { return -1; }
	public int SKF_CreateContainer_Response(byte[] apdu, int[] errorCode, int[] hContainer) { return -1; }
	public int SKF_DeleteContainer_Request(int hApplication, byte[] szConName, byte[] buffer) { return -1; }
	public int SKF_DeleteContainer_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_ImportCertificate_Request(int hApplication, int hContainer, int bSignFlag, int bCalculate, byte[] pbCert, int ulCertLen, byte[] buffer) { return -1; }
	public int SKF_ImportCertificate_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_GenRSAKeyPair_Request(int hApplication, int hContainer, int bSignFlag, int nModulusLen, byte[] buffer) { return -1; }
	public int SKF_GenRSAKeyPair_Response(byte[] apdu, int[] errorCode, byte[] pbDERRSAPublicKey, int[] pulDERKeyLen) { return -1; }
	public int SKF_ImportRSAKeyPair_Request(int appId, int containerId, int algId, int phase, int bitLen, byte[] wrappedKey, int wrappedKeyLen, byte[] encryptedData, int encryptedDataLen, byte[] buffer) { return -1; }
	public int SKF_ImportRSAKeyPair_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_GenECCKeyPair_Request(int hApplication, int hContainer, int bSignFlag, int nModulusLen, byte[] buffer) { return -1; }
	public int SKF_GenECCKeyPair_Response(byte[] apdu, int[] errorCode, byte[] pbDERRSAPublicKey, int[] pulDERKeyLen) { return -1; }
	public int SKF_ImportECCKeyPair_Request(int hApplication, int hContainer, byte[] pbWrappedKey, int ulWrappedKeyLen, byte[] buffer) { return -1; }
	public int SKF_ImportECCKeyPair_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_ImportExtRSAKeyPair_Request(int hApplication, int hContainer, int bSignFlag, int bCalculate, byte[] pbCert, int blobLen, byte[] buffer) { return -1; }
	public int SKF_ImportExtRSAKeyPair_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_LedControl_Request(int blflash, int interval, byte[] buffer) { return -1; }
	public int SKF_LedControl_Response(byte[] apdu, int[] errorCode) { return -1; }
	public int SKF_ECCExportPublicKey_Request(int hApplication, int hContainer, int bSignFlag, byte[] buffer) { return -1; }
	public int SKF_ECCExportPublicKey_Response(byte[] apdu, int[] errorCode, byte[] pbBlob, int[] pulBlobLen) { return -1; }
	public int SKF_SM3Digest(byte[] pbData, int ulDataLen, byte[] pbHashData, int[] pulHashLen) { return -1; }
	public int SKF_RSAEncrypt_Request(int hDev, int hEncrypt, int keySpec, byte[] src, int srcLen, byte[] buffer) { return -1; }
	public int SKF_RSAEncrypt_Response(byte[] apdu, int[] errorCode, byte[] dest, int[] destLen) { return -1; }
	public void SKF_SetApduMode(int mode) { }
}
