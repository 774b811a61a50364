/*
 * Receives a device name and an int state during a scan.
 */
package com.talbevel.mtoken.k5.calllback;

/**
 * 异步扫描设备回调
 */
public interface ScanCallBack {
	void onReceive(String devName, int state);
}
