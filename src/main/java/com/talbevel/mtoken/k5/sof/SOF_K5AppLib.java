/*
 * Implements SOF_AppLib for one application on a K5 Bluetooth key by turning each call into BleLib
 * device commands addressed with the application id fixed at construction. Certificate export and
 * signing open the container by name, run one command and close it again. Digesting runs locally
 * through MessageDigest. On a nonzero result the caller reads the detail from SOF_GetLastError,
 * which asks BleLib for its last error; SOF_DigestData records its own error there too.
 */
package com.talbevel.mtoken.k5.sof;

import com.talbevel.mtoken.k5.ble.BleLib;
import com.talbevel.mtoken.k5.util.LogUtil;
import com.talbevel.security.plugin.SOF_AppLib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * <p>Title: SOFSDK应用接口</p>
 * 已打开的 K5 应用; 返回 0 为成功, 失败时错误码由 SOF_GetLastError 取得
 */
public class SOF_K5AppLib implements SOF_AppLib {
	private static final String TAG = SOF_K5AppLib.class.getSimpleName();

	// 摘要算法
	public static final int SGD_SHA1 = 2;

	private final BleLib ble;
	private final String appName;
	/**
	 * Device-side id of this application, passed on every BleLib call made here, while appName
	 * only appears in log lines.
	 */
	private final int appId;

	public SOF_K5AppLib(BleLib ble, String appName, int appId) {
		this.ble = ble;
		this.appName = appName;
		this.appId = appId;
	}

	/**
	 * 校验用户口令。
	 * @param pin 用户口令
	 * @param retryCount 口令错误时返回剩余重试次数
	 * @return
	 */
	public int SOF_Login(String pin, int[] retryCount) {
		LogUtil.d(TAG, "SOF_Login() - app:" + appName);
		// The login command needs 8 random bytes from the key itself, so a failed random request
		// ends the login with that request's code before the PIN is sent.
		byte[] random = new byte[8];
		int rtn = ble.BLE_GenRandom(random.length, random);
		if (rtn != 0) {
			return rtn;
		}
		// The PIN goes out as bytes in the platform default charset.
		return ble.BLE_Login(appId, random, pin.getBytes(), retryCount);
	}

	public int SOF_EnumContainers(List<String> containers) {
		LogUtil.d(TAG, "SOF_EnumContainers()");
		return ble.BLE_EnumContainers(appId, containers);
	}

	/**
	 * 获取容器信息; 证书标志为 1 表示容器中有该证书。
	 */
	public int SOF_GetContainerInfo(String containerName, int[] containerType, int[] signKeyLen, int[] exchKeyLen,
			int[] signCertFlag, int[] exchCertFlag) {
		LogUtil.d(TAG, "SOF_GetContainerInfo() - container:" + containerName);
		int rtn = ble.BLE_GetContainerType(appId, containerName.getBytes(), containerType, signKeyLen, exchKeyLen,
				signCertFlag, exchCertFlag);
		// The device's flags are folded to 0 or 1, so 3 becomes 1, and this runs even when rtn
		// reports a failure.
		signCertFlag[0] = signCertFlag[0] > 0 ? 1 : 0;
		exchCertFlag[0] = exchCertFlag[0] > 0 ? 1 : 0;
		return rtn;
	}

	/**
	 * 导出容器中的证书。
	 * @param signFlag 1 为签名证书, 0 为加密证书
	 */
	public int SOF_ExportUserCert(String containerName, int signFlag, byte[] cert, int[] certLen) {
		LogUtil.d(TAG, "SOF_ExportUserCert() - container:" + containerName);
		int[] container = new int[1];
		int rtn = ble.BLE_OpenContainer(appId, containerName.getBytes(), container);
		if (rtn != 0) {
			return rtn;
		}
		rtn = ble.BLE_ExportCertificate(appId, container[0], signFlag, cert, certLen);
		// Closed whatever the export returned; the close result is dropped so the export code is
		// what the caller sees.
		ble.BLE_CloseContainer(appId, container[0]);
		return rtn;
	}

	/**
	 * 用容器中的 RSA 私钥签名。
	 * @param inData hashAlg 算法的摘要值
	 */
	public int SOF_SignData(String containerName, int keySpec, int hashAlg, byte[] inData, int inDataLen,
			byte[] signature, int[] signLen) {
		LogUtil.d(TAG, "SOF_SignData() - container:" + containerName);
		int[] container = new int[1];
		int rtn = ble.BLE_OpenContainer(appId, containerName.getBytes(), container);
		if (rtn != 0) {
			return rtn;
		}
		try {
			rtn = ble.BLE_RSASignData(appId, container[0], keySpec, hashAlg, inData, inDataLen, signature, signLen);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e(TAG, "SOF_SignData()", e);
			// A missing hash algorithm on the signing path comes back as code 4 instead of an
			// exception.
			rtn = 4;
		}
		ble.BLE_CloseContainer(appId, container[0]);
		return rtn;
	}

	/**
	 * 计算摘要 (SGD_SHA1)。
	 */
	public int SOF_DigestData(int hashAlg, byte[] inData, int inDataLen, byte[] digest, int[] digestLen) {
		LogUtil.d(TAG, "SOF_DigestData() - alg:" + hashAlg);
		try {
			if (hashAlg != SGD_SHA1) {
				throw new NoSuchAlgorithmException("alg " + hashAlg);
			}
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(inData, 0, inDataLen);
			byte[] hash = md.digest();
			// digest must have room for the 20-byte SHA-1 value.
			System.arraycopy(hash, 0, digest, 0, hash.length);
			digestLen[0] = hash.length;
			return 0;
		} catch (NoSuchAlgorithmException e) {
			ble.BLE_SetLastError(0x04); // 未知算法
			return 1;
		}
	}

	public int SOF_GetLastError() {
		return ble.BLE_GetLastError();
	}
}
