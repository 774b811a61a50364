/*
 * Notified when a Bluetooth connection succeeds or drops.
 */
package com.talbevel.mtoken.k5.calllback;

/**
 * 蓝牙连接状态回调
 */
public interface ConnectedCallBack {
	void success();

	void disconnect();
}
