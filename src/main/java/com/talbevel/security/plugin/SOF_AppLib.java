/*
 * Declares the calls made on one application of a connected device: login, listing and inspecting
 * containers, exporting certificates, signing and digesting. Results come back through one-element
 * arrays and caller-supplied buffers.
 */
package com.talbevel.security.plugin;

import java.util.List;

/**
 * 已连接设备上一个应用的 SOF 接口; 返回 0 为成功
 */
public interface SOF_AppLib {
	int SOF_Login(String pin, int[] retryCount);

	int SOF_EnumContainers(List<String> containers);

	int SOF_GetContainerInfo(String containerName, int[] containerType, int[] signKeyLen, int[] exchKeyLen,
			int[] signCertFlag, int[] exchCertFlag);

	int SOF_ExportUserCert(String containerName, int signFlag, byte[] cert, int[] certLen);

	int SOF_SignData(String containerName, int keySpec, int hashAlg, byte[] inData, int inDataLen, byte[] signature,
			int[] signLen);

	int SOF_DigestData(int hashAlg, byte[] inData, int inDataLen, byte[] digest, int[] digestLen);

	int SOF_GetLastError();
}
