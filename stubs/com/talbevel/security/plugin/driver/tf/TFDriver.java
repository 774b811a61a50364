/*
 * Imitates the TF card driver with a single device whose application signs SHA-1 hashes with a
 * software token; the token, connection flag and last error code are static, so SOF_Connect must
 * come before SOF_GetInstance, and the application's calls then share that one token.
 */
package com.talbevel.security.plugin.driver.tf;

import android.content.Context;

import com.talbevel.security.plugin.SOF_AppLib;
import com.talbevel.security.plugin.driver.SoftToken;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Stand-in for the mToken TF/SD card driver and the card: one card "TF_TEST" whose application
 * "TFKRSA" is a software token. Error codes are those TFUtil.getMessageByCode names.
 */
public class TFDriver {
	private static final String DEVICE = "TF_TEST";
	private static final String APP_NAME = "TFKRSA";

	private static SoftToken token;
	private static boolean connected;
	private static int lastError;

	public static int SOF_EnumDevices(Context context, List<String> devNames) {
		devNames.add(DEVICE);
		return 0;
	}

	public static int SOF_Connect(String devName, String pin) {
		connected = DEVICE.equals(devName);
		if (connected && token == null)
			token = new SoftToken(DEVICE);
		return result(connected, 0x0C); // 未发现设备
	}

	public static int SOF_Disconnect() {
		connected = false;
		if (token != null)
			token.logout();
		return 0;
	}

	public static SOF_AppLib SOF_GetInstance(String appName) {
		if (!connected || !APP_NAME.equals(appName)) {
			lastError = 0x07; // 无效连接
			return null;
		}
		return app;
	}

	public static int SOF_GetLastError() {
		return lastError;
	}

	private static int result(boolean ok, int error) {
		lastError = ok ? 0 : error;
		return ok ? 0 : 1;
	}

	private static final SOF_AppLib app = new SOF_AppLib() {
		public int SOF_Login(String pin, int[] retryCount) {
			int left = token.login(pin);
			retryCount[0] = left < 0 ? SoftToken.MAX_RETRY : left;
			return result(left < 0, 0x10); // 安全认证失败
		}

		public int SOF_EnumContainers(List<String> containers) {
			containers.add(SoftToken.CONTAINER);
			return 0;
		}

		public int SOF_GetContainerInfo(String containerName, int[] containerType, int[] signKeyLen, int[] exchKeyLen,
				int[] signCertFlag, int[] exchCertFlag) {
			containerType[0] = 1;
			signKeyLen[0] = SoftToken.KEY_BITS;
			signCertFlag[0] = 1;
			return result(SoftToken.CONTAINER.equals(containerName), 0x02);
		}

		public int SOF_ExportUserCert(String containerName, int signFlag, byte[] cert, int[] certLen) {
			certLen[0] = token.getCert().length;
			System.arraycopy(token.getCert(), 0, cert, 0, certLen[0]);
			return result(SoftToken.CONTAINER.equals(containerName) && signFlag == 1, 0x02);
		}

		public int SOF_SignData(String containerName, int keySpec, int hashAlg, byte[] inData, int inDataLen,
				byte[] signature, int[] signLen) {
			byte[] hash = new byte[inDataLen];
			System.arraycopy(inData, 0, hash, 0, inDataLen);
			byte[] sig = hashAlg == 2 ? token.signHash(hash) : null;
			if (sig != null) {
				System.arraycopy(sig, 0, signature, 0, sig.length);
				signLen[0] = sig.length;
			}
			return result(sig != null, 0x11); // 权限不足
		}

		public int SOF_DigestData(int hashAlg, byte[] inData, int inDataLen, byte[] digest, int[] digestLen) {
			try {
				MessageDigest md = MessageDigest.getInstance(hashAlg == 2 ? "SHA-1" : "?");
				md.update(inData, 0, inDataLen);
				byte[] hash = md.digest();
				System.arraycopy(hash, 0, digest, 0, hash.length);
				digestLen[0] = hash.length;
				return 0;
			} catch (NoSuchAlgorithmException e) {
				return result(false, 0x04); // 未知算法
			}
		}

		public int SOF_GetLastError() {
			return lastError;
		}
	};
}
