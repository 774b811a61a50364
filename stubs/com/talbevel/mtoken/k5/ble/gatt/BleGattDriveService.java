/*
 * The connection callback and each reply are delivered on a new thread after a 50 ms sleep, so
 * callers always see them asynchronously. Writes are refused until connection sets state 3.
 * Replies come from answer, which works on the unpacked request fields and returns status 0x6A82
 * when the application name or container does not match, and 0x6D00 for any command byte it does
 * not handle.
 */
package com.talbevel.mtoken.k5.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.ble.stack.BleMessageStack;
import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;
import com.talbevel.mtoken.k5.calllback.Receiver;
import com.talbevel.mtoken.k5.util.Int2Bytes;
import com.talbevel.security.plugin.driver.SoftToken;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static com.talbevel.mtoken.k5.skf.ndk.SKF_BleCMDPackerService.*;

/**
 * Stand-in for the K5 key's GATT driver and for the key at the other end of the link: the frames
 * BleMessageStack writes go to a software token (version 1 link, no session key), which answers
 * each command of SKF_BleCMDPackerService through the registered Receiver.
 */
public class BleGattDriveService implements BleGattDrive {
	private static final String APP_NAME = "K5RSA";
	private static final int SW_OK = 0x9000;
	private static final String WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
	private static final String NOTIFY_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";

	private final SoftToken token = new SoftToken("K5_TEST");
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final SecureRandom random = new SecureRandom();
	private final BluetoothGattCharacteristic writeCharacteristic = getCharacteristic(WRITE_UUID);
	private Receiver receiver;
	private ConnectedCallBack callBack;
	private volatile int connState;

	public void registerReceive(Receiver receiver) {
		this.receiver = receiver;
	}

	public int getConnState() {
		return connState;
	}

	public BluetoothGattCharacteristic getWriteCharacteristic() {
		return writeCharacteristic;
	}

	public int connection(BluetoothDevice device, final ConnectedCallBack callBack) {
		this.callBack = callBack;
		frame.reset();
		connState = 3;
		later(new Runnable() {
			public void run() {
				callBack.success();
			}
		});
		return 0;
	}

	public void disconnect() {
		connState = 0;
		token.logout();
		callBack.disconnect();
	}

	public int discoverServices() {
		return 0;
	}

	public int getRemoteDeviceVersion() {
		return 1;
	}

	public List<String> getNotifyAttributes(int version) {
		return Collections.singletonList(NOTIFY_UUID);
	}

	public BluetoothGattCharacteristic getCharacteristic(String uuid) {
		return new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		return true;
	}

	/**
	 * Collects the head, payload chunks and tail of one frame; when it is complete the token's
	 * answer goes back with the same protocol and counter bytes.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (connState != 3)
			return false;
		byte[] value = characteristic.getValue();
		frame.write(value, 0, value.length);
		byte[] cmd = frame.toByteArray();
		if (cmd.length < 8 || cmd.length < 16 + Int2Bytes.bytes2int(new byte[] { cmd[6], cmd[7] }, false))
			return true;
		frame.reset();
		byte[] answer = answer(Arrays.copyOfRange(cmd, 8, cmd.length - 8));
		final byte[] reply = BleMessageStack.padding(answer, 0, answer.length);
		reply[4] = cmd[4];
		reply[5] = cmd[5];
		later(new Runnable() {
			public void run() {
				try {
					receiver.onReceive(reply, "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return true;
	}

	/** A device answers after the sender has begun to wait. */
	private static void later(final Runnable runnable) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
				runnable.run();
			}
		}.start();
	}

	private byte[] answer(byte[] apdu) {
		byte[][] f = unpack(apdu, 1);
		boolean container = f.length > 1 && SoftToken.CONTAINER.equals(new String(f[1]));
		switch (apdu[0]) {
			case OPEN_APPLICATION:
				return APP_NAME.equals(new String(f[0])) ? pack(SW_OK, 2, toBytes(1)) : pack(0x6A82, 2);
			case GEN_RANDOM:
				byte[] rnd = new byte[toInt(f[0])];
				random.nextBytes(rnd);
				return pack(SW_OK, 2, rnd);
			case VERIFY_PIN:
				int left = token.login(new String(f[3]));
				return left < 0 ? pack(SW_OK, 2, toBytes(SoftToken.MAX_RETRY)) : pack(left > 0 ? 0x63C0 | left : 0x6983, 2, toBytes(left));
			case ENUM_CONTAINER:
				return pack(SW_OK, 2, (SoftToken.CONTAINER + "\0").getBytes());
			case GET_CONTAINER_TYPE:
				return container ? pack(SW_OK, 2, toBytes(1), toBytes(SoftToken.KEY_BITS), toBytes(0), toBytes(token.getCert().length), toBytes(0)) : pack(0x6A82, 2);
			case OPEN_CONTAINER:
				return container ? pack(SW_OK, 2, toBytes(1)) : pack(0x6A82, 2);
			case CLOSE_CONTAINER:
				return pack(SW_OK, 2);
			case EXPORT_CERTIFICATE:
				return pack(SW_OK, 2, token.getCert());
			case RSA_SIGN_DATA:
				byte[] signature = toInt(f[3]) == 2 ? token.signHash(f[4]) : null;
				return signature != null ? pack(SW_OK, 2, signature) : pack(0x6982, 2);
			default:
				return pack(0x6D00, 2);
		}
	}
}
