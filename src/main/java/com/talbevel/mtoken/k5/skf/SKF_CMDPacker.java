/*
 * Builds and parses the K5 key's SKF command messages and has no transport methods of its own.
 * Each operation is a pair: the Request packs arguments into the caller's buffer, the packed bytes
 * travel to the device, and the reply goes to the matching Response as apdu, which writes decoded
 * values into the caller's arrays. SKF_Init, SKF_SM3Digest and SKF_SetApduMode are the only
 * members outside this pairing. Request parameters mostly repeat those of the same-named BleLib
 * command plus the trailing buffer.
 */
package com.talbevel.mtoken.k5.skf;

/**
 * SKF 命令打包器: *_Request 把命令打包进 buffer 并返回长度 (小于等于 0 为失败),
 * *_Response 解析设备的应答, 返回 0 为成功, errorCode 返回状态字 (0x9000 为成功)
 */
public interface SKF_CMDPacker {
	/**
	 * Takes no arguments and returns nothing, so it has no way to report failure.
	 */
	void SKF_Init();

	/**
	 * keyLen travels with sessionKey, the same pair BLE_DeriveCommSessionKey takes.
	 */
	int SKF_DeriveCommSessionKey_Request(byte[] sessionKey, int keyLen, byte[] buffer);

	int SKF_DeriveCommSessionKey_Response(byte[] apdu, int[] errorCode);

	int SKF_DeviceInternalAuth_Request(byte[] buffer);

	int SKF_DeviceInternalAuth_Response(byte[] apdu, int[] errorCode);

	int SKF_OpenApplication_Request(byte[] szAppName, byte[] buffer);

	/**
	 * Besides errorCode, returns the application id through reAppID.
	 */
	int SKF_OpenApplication_Response(byte[] apdu, int[] errorCode, int[] reAppID);

	int SKF_GenRandom_Request(int iLen, byte[] buffer);

	/**
	 * Fills random and writes a length into length.
	 */
	int SKF_GenRandom_Response(byte[] apdu, int[] errorCode, byte[] random, int[] length);

	/**
	 * Its parameters, minus buffer, are those of the second BLE_Login overload; the Response
	 * returns the retry count.
	 */
	int SKF_VerifyPIN_Request(int hApplication, int uPinType, byte[] rndPin, byte[] Pin, byte[] buffer);

	int SKF_VerifyPIN_Response(byte[] apdu, int[] errorCode, int[] uPinRetryCount);

	int SKF_ClearSecureState_Request(int hApplication, byte[] buffer);

	int SKF_ClearSecureState_Response(byte[] apdu, int[] errorCode);

	/**
	 * Takes uPinType, which the first BLE_ChangePin overload does not supply.
	 */
	int SKF_ChangePIN_Request(int hApplication, int uPinType, byte[] rndPin, byte[] oldPin, byte[] newPin, byte[] buffer);

	int SKF_ChangePIN_Response(byte[] apdu, int[] errorCode, int[] uRemainCount);

	int SKF_EnumContainer_Request(int hApplication, byte[] buffer);

	/**
	 * Container names come back packed in namesBuff with a length, not as a list.
	 */
	int SKF_EnumContainer_Response(byte[] apdu, int[] errorCode, byte[] namesBuff, int[] length);

	int SKF_OpenContainer_Request(int hApplication, byte[] szContainerName, byte[] buffer);

	int SKF_OpenContainer_Response(byte[] apdu, int[] errorCode, int[] hContainer);

	int SKF_CloseContainer_Request(int hApplication, int hContainer, byte[] buffer);

	int SKF_CloseContainer_Response(byte[] apdu, int[] errorCode);

	int SKF_GetContainerType_Request(int hApplication, byte[] szContainerName, byte[] buffer);

	/**
	 * The only Response with five int outputs: container type, two key sizes and two certificate
	 * lengths.
	 */
	int SKF_GetContainerType_Response(byte[] apdu, int[] errorCode, int[] uContainerType, int[] uSignKeyBits, int[] uExchKeyBits, int[] uSignCertLen, int[] uExchCertLen);

	int SKF_ExportCertificate_Request(int hApplication, int hContainer, int bSignFlag, byte[] buffer);

	/**
	 * The only Response with an extra int, isFirst, placed before errorCode.
	 */
	int SKF_ExportCertificate_Response(byte[] apdu, int isFirst, int[] errorCode, byte[] pbCert, int[] length);

	/**
	 * inDataLen is passed apart from inData, as in BLE_RSASignData.
	 */
	int SKF_RSASignData_Request(int hApplication, int hContainer, int keySpec, int inputEncodeType, byte[] inData, int inDataLen, byte[] buffer);

	int SKF_RSASignData_Response(byte[] apdu, int[] errorCode, byte[] pbSignature, int[] pulSignLen);

	int SKF_RSAVerify_Request(int hApplication, int hContainer, int keySpec, int inputEncodeType, byte[] inData, int inDataLen, byte[] pbSignature, int uiSignLen, byte[] buffer);

	/**
	 * Has no output array beyond errorCode, so the outcome lies in the return value and status
	 * word.
	 */
	int SKF_RSAVerify_Response(byte[] apdu, int[] errorCode);

	int SKF_SetSymtricKey_Request(int hApplication, int hContainer, int algId, byte[] pbKey, int ulAlgKeyLen, byte[] buffer);

	/**
	 * The new key id comes back through pulKeyId.
	 */
	int SKF_SetSymtricKey_Response(byte[] apdu, int[] errorCode, int[] pulKeyId);

	int SKF_DestroySymtricKey_Request(int hApplication, int hContainer, int hSymKeyID, byte[] buffer);

	int SKF_DestroySymtricKey_Response(byte[] apdu, int[] errorCode);

	/**
	 * Init, Update and Final each have their own pair, so one cipher operation spans several
	 * exchanges with the device.
	 */
	int SKF_EncryptInit_Request(int hApplication, int hContainer, int hSymKeyID, byte[] IV, int usIVLen, int usAlgMode, byte[] buffer);

	int SKF_EncryptInit_Response(byte[] apdu, int[] errorCode);

	/**
	 * The Update and Final requests share one parameter list, as do their Responses.
	 */
	int SKF_EncryptUpdate_Request(int hApplication, int hContainer, int hSymKeyID, byte[] inData, int ulDataLen, byte[] buffer);

	int SKF_EncryptUpdate_Response(byte[] apdu, int[] errorCode, byte[] pbEncryptedData, int[] ulEncryptedLen);

	int SKF_EncryptFinal_Request(int hApplication, int hContainer, int hSymKeyID, byte[] inData, int ulDataLen, byte[] buffer);

	int SKF_EncryptFinal_Response(byte[] apdu, int[] errorCode, byte[] pbEncryptedData, int[] ulEncryptedLen);

	int SKF_DecryptInit_Request(int hApplication, int hContainer, int hSymKeyID, byte[] IV, int usIVLen, int usAlgMode, byte[] buffer);

	int SKF_DecryptInit_Response(byte[] apdu, int[] errorCode);

	/**
	 * Decryption mirrors the encryption trio, with encryptedData going in and pbData coming out.
	 */
	int SKF_DecryptUpdate_Request(int hApplication, int hContainer, int hSymKeyID, byte[] encryptedData, int ulEncryptedLen, byte[] buffer);

	int SKF_DecryptUpdate_Response(byte[] apdu, int[] errorCode, byte[] pbData, int[] pulDataLen);

	int SKF_DecryptFinal_Request(int hApplication, int hContainer, int hSymKeyID, byte[] encryptedData, int ulEncryptedLen, byte[] buffer);

	int SKF_DecryptFinal_Response(byte[] apdu, int[] errorCode, byte[] pbData, int[] pulDataLen);

	/**
	 * Digest requests carry no application or container handle.
	 */
	int SKF_DigestInit_Request(int ulAlgID, byte[] buffer);

	int SKF_DigestInit_Response(byte[] apdu, int[] errorCode);

	int SKF_DigestUpdate_Request(byte[] inData, int ulDataLen, byte[] buffer);

	int SKF_DigestUpdate_Response(byte[] apdu, int[] errorCode);

	/**
	 * Final takes data too, and only its Response returns the hash.
	 */
	int SKF_DigestFinal_Request(byte[] inData, int ulDataLen, byte[] buffer);

	int SKF_DigestFinal_Response(byte[] apdu, int[] errorCode, byte[] pbHashData, int[] pulHashLen);

	int SKF_GetDevInfo_Request(byte[] buffer);

	/**
	 * Label and serial number fill caller arrays; the memory size goes into ulMemorySize.
	 */
	int SKF_GetDevInfo_Response(byte[] apdu, int[] errorCode, byte[] pbLabel, byte[] pbSN, int[] ulMemorySize);

	int SKF_RSAExportPublicKey_Request(int hApplication, int hContainer, int bSignFlag, byte[] buffer);

	int SKF_RSAExportPublicKey_Response(byte[] apdu, int[] errorCode, byte[] publicKey, int[] pulBlobLen);

	/**
	 * Takes the key with no length, while BLE_ExtRSAEncrypt also passes blobLen.
	 */
	int SKF_ExtRSAEncrypt_Request(byte[] key, byte[] data, int dataLen, byte[] buffer);

	int SKF_ExtRSAEncrypt_Response(byte[] apdu, int[] errorCode, byte[] encData, int[] encDataLen);

	int SKF_RSADecrypt_Request(int hApplication, int hContainer, int keySpec, byte[] EncryptedData, int EncryptedDataLen, byte[] buffer);

	int SKF_RSADecrypt_Response(byte[] apdu, int[] errorCode, byte[] Data, int[] DataLen);

	/**
	 * Like the encrypt request, takes the blob without the blobLen that BLE_ExtRSAVerify carries.
	 */
	int SKF_ExtRSAVerify_Request(byte[] blob, int iEncodeType, byte[] pbData, int dataLen, byte[] pbSignature, int signatureLen, byte[] buffer);

	int SKF_ExtRSAVerify_Response(byte[] apdu, int[] errorCode);

	/**
	 * Takes userIdLen, which BLE_ECCSignData does not pass.
	 */
	int SKF_ECCSignData_Request(int hApplication, int hContainer, int inputEncodeType, int keySpec, byte[] userId, int userIdLen, byte[] pbData, int ulDataLen, byte[] buffer);

	int SKF_ECCSignData_Response(byte[] apdu, int[] errorCode, byte[] pbSignature, int[] pulSignLen);

	/**
	 * The key goes in without a length, though BLE_ECCVerify supplies blobLen.
	 */
	int SKF_ECCVerify_Request(byte[] key, byte[] pbData, int dataLen, byte[] pbSignature, int signatureLen, byte[] buffer);

	int SKF_ECCVerify_Response(byte[] apdu, int[] errorCode);

	int SKF_ExtECCEncrypt_Request(byte[] key, byte[] pbPlainText, int PlainTextLen, byte[] buffer);

	int SKF_ExtECCEncrypt_Response(byte[] apdu, int[] errorCode, byte[] CipherText, int[] CipherTextLen);

	int SKF_ECCPrivateDecrypt_Request(int hApplication, int hContainer, int keySpec, byte[] CipherText, int CipherTextLen, byte[] buffer);

	int SKF_ECCPrivateDecrypt_Response(byte[] apdu, int[] errorCode, byte[] PlainText, int[] PlainTextLen);

	int SKF_EnumFiles_Request(int hApplication, byte[] buffer);

	int SKF_EnumFiles_Response(byte[] apdu, int[] errorCode, byte[] filesBuff, int[] length);

	int SKF_GetFileInfo_Request(int hApplication, byte[] szFileName, byte[] buffer);

	/**
	 * File size and the read and write rights come back through three int arrays.
	 */
	int SKF_GetFileInfo_Response(byte[] apdu, int[] errorCode, int[] uFileSize, int[] uReadRights, int[] uWriteRights);

	/**
	 * Takes an offset and a requested size; the Response returns data with its length in
	 * uResultLen.
	 */
	int SKF_ReadFile_Request(int hApplication, byte[] szFileName, int uOffset, int uReSize, byte[] buffer);

	int SKF_ReadFile_Response(byte[] apdu, int[] errorCode, byte[] pbData, int[] uResultLen);

	int SKF_WriteFile_Request(int hApplication, byte[] szFileName, int uOffset, byte[] pbData, int uSize, byte[] buffer);

	int SKF_WriteFile_Response(byte[] apdu, int[] errorCode);

	/**
	 * Takes the size and the read and write rights, the same three values SKF_GetFileInfo_Response
	 * returns.
	 */
	int SKF_CreaterFile_Request(int hApplication, byte[] szFileName, int uSize, int uReadRights, int uWriteRights, byte[] buffer);

	int SKF_CreaterFile_Response(byte[] apdu, int[] errorCode);

	int SKF_DeleteFile_Request(int hApplication, byte[] szFileName, byte[] buffer);

	int SKF_DeleteFile_Response(byte[] apdu, int[] errorCode);

	int SKF_SetLabel_Request(byte[] szLabel, byte[] buffer);

	int SKF_SetLabel_Response(byte[] apdu, int[] errorCode);

	int SKF_GetPINInfo_Request(int hApplication, int uPINType, byte[] buffer);

	int SKF_GetPINInfo_Response(byte[] apdu, int[] errorCode, int[] uMaxRetryCount, int[] uRemainRetryCount, int[] bDefaultPin);

	/**
	 * Takes no PIN type, unlike SKF_VerifyPIN_Request and SKF_ChangePIN_Request; the Response
	 * returns a remaining count.
	 */
	int SKF_UnblockPIN_Request(int hApplication, byte[] rndPin, byte[] SOPin, byte[] newUpin, byte[] buffer);

	int SKF_UnblockPIN_Response(byte[] apdu, int[] errorCode, int[] remainCount);

	int SKF_CreateContainer_Request(int hApplication, byte[] szConName, byte[] buffer);

	int SKF_CreateContainer_Response(byte[] apdu, int[] errorCode, int[] hContainer);

	int SKF_DeleteContainer_Request(int hApplication, byte[] szConName, byte[] buffer);

	int SKF_DeleteContainer_Response(byte[] apdu, int[] errorCode);

	/**
	 * Passes bCalculate as an int flag next to bSignFlag; the Response holds only errorCode.
	 */
	int SKF_ImportCertificate_Request(int hApplication, int hContainer, int bSignFlag, int bCalculate, byte[] pbCert, int ulCertLen, byte[] buffer);

	int SKF_ImportCertificate_Response(byte[] apdu, int[] errorCode);

	int SKF_GenRSAKeyPair_Request(int hApplication, int hContainer, int bSignFlag, int nModulusLen, byte[] buffer);

	int SKF_GenRSAKeyPair_Response(byte[] apdu, int[] errorCode, byte[] pbDERRSAPublicKey, int[] pulDERKeyLen);

	/**
	 * Carries a phase number with both the wrapped key and the encrypted data, each with its own
	 * length.
	 */
	int SKF_ImportRSAKeyPair_Request(int appId, int containerId, int algId, int phase, int bitLen, byte[] wrappedKey, int wrappedKeyLen, byte[] encryptedData, int encryptedDataLen, byte[] buffer);

	int SKF_ImportRSAKeyPair_Response(byte[] apdu, int[] errorCode);

	int SKF_GenECCKeyPair_Request(int hApplication, int hContainer, int bSignFlag, int nModulusLen, byte[] buffer);

	/**
	 * Returns the key through the same pbDERRSAPublicKey and pulDERKeyLen names as the RSA pair.
	 */
	int SKF_GenECCKeyPair_Response(byte[] apdu, int[] errorCode, byte[] pbDERRSAPublicKey, int[] pulDERKeyLen);

	int SKF_ImportECCKeyPair_Request(int hApplication, int hContainer, byte[] pbWrappedKey, int ulWrappedKeyLen, byte[] buffer);

	int SKF_ImportECCKeyPair_Response(byte[] apdu, int[] errorCode);

	int SKF_ImportExtRSAKeyPair_Request(int hApplication, int hContainer, int bSignFlag, int bCalculate, byte[] pbCert, int blobLen, byte[] buffer);

	int SKF_ImportExtRSAKeyPair_Response(byte[] apdu, int[] errorCode);

	int SKF_LedControl_Request(int blflash, int interval, byte[] buffer);

	int SKF_LedControl_Response(byte[] apdu, int[] errorCode);

	int SKF_ECCExportPublicKey_Request(int hApplication, int hContainer, int bSignFlag, byte[] buffer);

	int SKF_ECCExportPublicKey_Response(byte[] apdu, int[] errorCode, byte[] pbBlob, int[] pulBlobLen);

	/**
	 * Takes data and fills the hash directly, with no apdu, errorCode or buffer.
	 */
	int SKF_SM3Digest(byte[] pbData, int ulDataLen, byte[] pbHashData, int[] pulHashLen);

	/**
	 * Takes hDev and hEncrypt rather than application and container handles.
	 */
	int SKF_RSAEncrypt_Request(int hDev, int hEncrypt, int keySpec, byte[] src, int srcLen, byte[] buffer);

	int SKF_RSAEncrypt_Response(byte[] apdu, int[] errorCode, byte[] dest, int[] destLen);

	/**
	 * Has no getter here; BleLib pairs its setApduMode with getApduMode.
	 */
	void SKF_SetApduMode(int mode);
}
