/*
 * Bluetooth GATT link to the key: it connects with a callback, discovers services, writes to a
 * characteristic and hands incoming data to a registered Receiver.
 */
package com.talbevel.mtoken.k5.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;
import com.talbevel.mtoken.k5.calllback.Receiver;

import java.util.List;

/**
 * 蓝牙 GATT 连接控制器; 连接状态 3 为已连接, 0 为未连接
 */
public interface BleGattDrive {
	void registerReceive(Receiver receiver);

	int getConnState();

	BluetoothGattCharacteristic getWriteCharacteristic();

	/**
	 * Reports success as a boolean, unlike the int-returning connect and discovery calls.
	 */
	boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);

	int connection(BluetoothDevice device, ConnectedCallBack callBack);

	void disconnect();

	int discoverServices();

	int getRemoteDeviceVersion();

	/**
	 * Takes a version number, such as the one getRemoteDeviceVersion returns.
	 */
	List<String> getNotifyAttributes(int version);

	BluetoothGattCharacteristic getCharacteristic(String uuid);

	boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);
}
