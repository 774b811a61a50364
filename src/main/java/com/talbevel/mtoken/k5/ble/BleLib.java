/*
 * Command surface of a K5 Bluetooth key: commands return an int status and pass results back
 * through caller-supplied arrays and lists. The GATT driver and message stack are handed in
 * through setBleGattDrive and setMessageStack. Most commands repeat the parameters of a same-named
 * SKF_CMDPacker request and response, sometimes with a length argument added or dropped. A
 * last-error value is kept apart from the return codes, read and written through BLE_GetLastError
 * and BLE_SetLastError.
 */
package com.talbevel.mtoken.k5.ble;

import android.bluetooth.BluetoothDevice;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * K5 蓝牙 KEY 的 SKF 命令接口 (BleMessageService 的公共接口)
 */
public interface BleLib {
	void setBleGattDrive(BleGattDrive bleGattDrive);

	void setMessageStack(MessageStack messageStack);

	/**
	 * Takes an auth code alongside the device, while BleGattDrive.connection takes a
	 * ConnectedCallBack instead.
	 */
	int BLE_Connect(BluetoothDevice remoteDevice, byte[] authCode);

	int BLE_Disconnect();

	int BLE_DeriveCommSessionKey(byte[] sessionKey,int keyLen);

	int BLE_DeviceInternalAuth();

	int BLE_OpenApp(byte[] szAppName, int[] reAppID);

	/**
	 * Random bytes come back in the array named reLen, the place SKF_GenRandom_Response gives to
	 * random.
	 */
	int BLE_GenRandom(int iLen, byte[] reLen);

	/**
	 * First of two overloads: here the PIN type arrives in an int array; the next one takes it as
	 * an int and returns a retry count, matching SKF_VerifyPIN_Request and its Response.
	 */
	int BLE_Login(int hApplication, byte[] rndPin, byte[] Pin, int[] uPinType);

	int BLE_Login(int hApplication, int uPinType, byte[] rndPin, byte[] Pin, int[] uPinRetryCount);

	int BLE_ClearSecureState(int hApplication);

	/**
	 * Unlike the next overload and SKF_ChangePIN_Request, this one has no uPinType argument.
	 */
	int BLE_ChangePin(int hApplication, byte[] rndPin, byte[] oldPin, byte[] newPin, int[] uRemainCount);

	int BLE_ChangePin(int hApplication,int uPinType,byte[] rndPin, byte[] oldPin, byte[] newPin, int[] uRemainCount);

	/**
	 * Returns names as a List, whereas SKF_EnumContainer_Response yields one byte buffer and its
	 * length.
	 */
	int BLE_EnumContainers(int hApplication, List<String> vecContainerName);

	int BLE_OpenContainer(int hApplication, byte[] szContainerName, int[] hContainer);

	int BLE_CloseContainer(int hApplication, int hContainer);

	/**
	 * Reports the type, both key sizes and both certificate lengths through five int arrays in one
	 * call.
	 */
	int BLE_GetContainerType(int hApplication, byte[] szContainerName, int[] uContainerType, int[] uSignKeyBits, int[] uExchKeyBits, int[] uSignCertLen, int[] uExchCertLen);

	int BLE_ExportCertificate(int hApplication, int hContainer, int bSignFlag, byte[] pbCert, int[] pulCertLen) throws IllegalArgumentException;

	/**
	 * This method, BLE_RSAVerify and BLE_ExtRSAVerify declare NoSuchAlgorithmException, which
	 * callers must catch or rethrow.
	 */
	int BLE_RSASignData(int hApplication, int hContainer, int keySpec, int inputEncodeType, byte[] inData, int inDataLen, byte[] pbSignature, int[] pulSignLen) throws NoSuchAlgorithmException;

	int BLE_RSAVerify(int hApplication, int hContainer, int keySpec, int inputEncodeType, byte[] inData, int inDataLen, byte[] pbSignature, int uiSignLen) throws NoSuchAlgorithmException;

	int BLE_SetSymtricKey(int hApplication, int hContainer, int algId, byte[] pbKey, int ulAlgKeyLen, int[] pulKeyId);

	int BLE_DestroySymtricKey(int hApplication, int hContainer, int hSymKeyID);

	/**
	 * Init takes the IV and algorithm mode; the Update and Final calls below carry data for the
	 * same hSymKeyID and return output with its length through arrays.
	 */
	int BLE_EncryptInit(int hApplication, int hContainer, int hSymKeyID, byte[] IV, int usIVLen, int usAlgMode);

	int BLE_EncryptUpdate(int hApplication, int hContainer, int hSymKeyID, byte[] inData, int ulDataLen, byte[] pbEncryptedData, int[] ulEncryptedLen);

	int BLE_EncryptFinal(int hApplication, int hContainer, int hSymKeyID, byte[] inData, int ulDataLen, byte[] pbEncryptedData, int[] ulEncryptedLen);

	int BLE_DecryptInit(int hApplication, int hContainer, int hSymKeyID, byte[] IV, int usIVLen, int usAlgMode);

	int BLE_DecryptUpdate(int hApplication, int hContainer, int hSymKeyID, byte[] encryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen);

	int BLE_DecryptFinal(int hApplication, int hContainer, int hSymKeyID, byte[] encryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen);

	/**
	 * Digest calls take no application or container handle, and BLE_DigestFinal accepts data as
	 * well as returning the hash.
	 */
	int BLE_DigestInit(int ulAlgID);

	int BLE_DigestUpdate(byte[] inData, int ulDataLen);

	int BLE_DigestFinal(byte[] inData, int ulDataLen, byte[] pbHashData, int[] pulHashLen);

	/**
	 * Label and serial number fill caller arrays; the memory size comes back in an int array.
	 */
	int BLE_GetDevInfo(byte[] pbLabel, byte[] pbSN, int[] ulMemorySize);

	int BLE_RSAExportPublicKey(int hApplication, int hContainer, int bSignFlag, byte[] publicKey, int[] pulBlobLen);

	/**
	 * Takes blobLen, which SKF_ExtRSAEncrypt_Request lacks.
	 */
	int BLE_ExtRSAEncrypt(byte[] pubKeyBlob, int blobLen, byte[] data, int dataLen, byte[] encData, int[] encDataLen);

	int BLE_RSADecrypt(int hApplication, int hContainer, int keySpec, byte[] EncryptedData, int EncryptedDataLen, byte[] Data, int[] DataLen);

	int BLE_ExtRSAVerify(byte[] pubKeyBlob, int blobLen, int iEncodeType, byte[] pbData, int dataLen, byte[] pbSignature, int signatureLen) throws NoSuchAlgorithmException;

	/**
	 * Has no userId length, though SKF_ECCSignData_Request takes userIdLen, and inputEncodeType
	 * comes before keySpec, the reverse of BLE_RSASignData.
	 */
	int BLE_ECCSignData(int hApplication, int hContainer, int inputEncodeType, int keySpec, byte[] userId, byte[] pbData, int ulDataLen, byte[] pbSignature, int[] pulSignLen);

	/**
	 * Takes a key blob with its length; SKF_ECCVerify_Request takes the key without one.
	 */
	int BLE_ECCVerify(byte[] pubKeyBlob, int blobLen, byte[] pbData, int dataLen, byte[] pbSignature, int signatureLen);

	int BLE_ExtECCEncrypt(byte[] pubKeyBlob, int blobLen, byte[] pbPlainText, int PlainTextLen, byte[] CipherText, int[] CipherTextLen);

	int BLE_ECCPrivateDecrypt(int hApplication, int hContainer, int keySpec, byte[] CipherText, int CipherTextLen, byte[] PlainText, int[] PlainTextLen);

	/**
	 * Like BLE_EnumContainers, returns a List where SKF_EnumFiles_Response yields a byte buffer.
	 */
	int BLE_EnumFiles(int hApplication, List<String> vecFileName);

	int BLE_GetFileInfo(int hApplication, byte[] szFileName, int[] uFileSize, int[] uReadRights, int[] uWriteRights);

	/**
	 * Takes an offset and a requested size; the length of what was read comes back in uResultLen.
	 */
	int BLE_ReadFile(int hApplication, byte[] szFileName, int uOffset, int uReSize, byte[] pbData, int[] uResultLen);

	int BLE_WriteFile(int hApplication, byte[] szFileName, int uOffset, byte[] pbData, int uSize);

	int BLE_GetLastError();

	void BLE_SetLastError(int errorCode);

	/**
	 * Work state and APDU mode are plain ints with no named values defined here.
	 */
	int getWorkState();

	void setWorkState(int state);

	int BLE_CreaterFile(int hApplication, byte[] szFileName, int uSize, int uReadRights, int uWriteRights);

	int BLE_DeleteFile(int hApplication, byte[] szFileName);

	int BLE_SetLabel(byte[] szLabel);

	int BLE_GetPINInfo(int hApplication, int uPINType, int[] uMaxRetryCount, int[] uRemainRetryCount, int[] bDefaultPin);

	int BLE_UnblockPIN(int hApplication, byte[] rndPin, byte[] SOPin, byte[] newUpin, int[] remainCount);

	int BLE_CreateContainer(int hApplication, byte[] szConName, int[] hContainer);

	int BLE_DeleteContainer(int hApplication, byte[] szConName);

	int BLE_ImportCertificate(int hApplication, int hContainer, int bSignFlag, int bCalculate, byte[] pbCert, int ulCertLen);

	int BLE_GenRSAKeyPair(int hApplication, int hContainer, int bSignFlag, int nModulusLen, byte[] pbDERRSAPublicKey, int[] pulDERKeyLen);

	/**
	 * Parameters match SKF_ImportRSAKeyPair_Request minus the buffer, including the phase argument
	 * and both the wrapped key and the encrypted data.
	 */
	int BLE_ImportRSAKeyPair(int appId, int containerId, int algId, int phase, int bitLen, byte[] wrappedKey, int wrappedKeyLen, byte[] encryptedData, int encryptedDataLen);

	int BLE_GenECCKeyPair(int hApplication, int hContainer, int bSignFlag, int nModulusLen, byte[] pbDERRSAPublicKey, int[] pulDERKeyLen);

	int BLE_ImportECCKeyPair(int hApplication, int hContainer, byte[] pbWrappedKey, int ulWrappedKeyLen);

	int BLE_ImportExtRSAKeyPair(int hApplication, int hContainer, int bSignFlag, int bCalculate, byte[] pbCert, int blobLen);

	int BLE_LedControl(int blflash, int interval);

	int BLE_ECCExportPublicKey(int hApplication, int hContainer, int bSignFlag, byte[] pbBlob, int[] pulBlobLen);

	/**
	 * A single call with no request and response split, like SKF_SM3Digest.
	 */
	int BLE_SM3Digest(byte[] pbData, int ulDataLen, byte[] pbHashData, int[] pulHashLen);

	/**
	 * Takes hDev and hEncrypt in place of the application and container handles the other commands
	 * use.
	 */
	int BLE_RSAEncrypt(int hDev, int hEncrypt, int keySpec, byte[] src, int srcLen, byte[] dest, int[] destLen);

	/**
	 * Paired here with getApduMode, while SKF_CMDPacker offers SKF_SetApduMode with no getter.
	 */
	void setApduMode(int mode);

	int getApduMode();
}
