/*
 * Receives incoming bytes with a random string and may throw IOException.
 */
package com.talbevel.mtoken.k5.calllback;

import java.io.IOException;

/**
 * 蓝牙数据接收回调
 */
public interface Receiver {
	void onReceive(byte[] buffer, String random) throws IOException;
}
