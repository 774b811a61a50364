/*
 * Static entry point for a Bluetooth LE token. It scans for devices, connects to one with a PIN,
 * opens named apps on it and forwards device commands. All calls share one BleLib, one
 * BleGattDrive and one MessageStack, which the static block wires together. A synchronous scan
 * fills the devices map keyed by name, and the name-based connect looks names up there, so an
 * enumeration must come before connecting by name. Opened apps are cached in Apps until
 * disconnect. Most int methods return 0 on success and a small positive code on failure; some
 * failures also record a last-error value for SOF_GetLastError.
 */
package com.talbevel.mtoken.k5.sof;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.talbevel.mtoken.k5.ble.BleLib;
import com.talbevel.mtoken.k5.ble.BleMessageService;
import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.ble.gatt.BleGattDriveService;
import com.talbevel.mtoken.k5.ble.stack.BleMessageStack;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;
import com.talbevel.mtoken.k5.calllback.ScanCallBack;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Title: SOFSDK接口</p>
 */

public class SOF_K5DeviceLib {
	private static final String TAG = SOF_K5DeviceLib.class.getSimpleName();

	// 应用的安全状态
	public static final int SECURE_NEVER_ACCOUNT = 0x00;//从不进行控制、不安全状态
	public static final int SECURE_ADM_ACCOUNT = 0x01;//超级用户安全状态
	public static final int SECURE_USER_ACCOUNT = 0x10;//用户安全状态
	public static final int SECURE_EVERYONE_ACCOUNT = 0xFF;//任何用户安全

	// 登录类型
	public static final int ADMIN_TYPE = 0x00;
	public static final int USER_TYPE = 0x01;

	// 当前系统API版本
	private static final int currentapiVersion = Build.VERSION.SDK_INT;

	// 类库版本
	private static final String VERSION_2 = "2.0.1";

	// 应用名称
	private static final String APPNAME = "K5RSA";

	// 蓝牙扫描信号起点
	private static final int RSII = -85;

	/**
	 * Background scan started by SOF_WaitForDevEvent. It is cancelled before a synchronous scan,
	 * before a device connect and before a new background scan starts.
	 */
	private static LeScanThread scanThread = null;

	// 设备和应用接口
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Filled by mLeScanCallback and keyed by advertised name. A later device with the same name
	 * replaces the earlier entry.
	 */
	private static Map<String, BluetoothDevice> devices = new ConcurrentHashMap<String, BluetoothDevice>();
	/**
	 * App instances keyed by app name. Cleared by SOF_Disconnect.
	 */
	private static Map<String, SOF_K5AppLib> Apps = new ConcurrentHashMap<String, SOF_K5AppLib>();

	private static final BleLib ble = new BleMessageService();
	private static final BleGattDrive bleGattDrive = new BleGattDriveService();
	private static final MessageStack messageStack = new BleMessageStack();

	// 静态初始化对象
	static {
		// The stack and BleLib get the same GATT driver, and BleLib is given the stack to send
		// through. This must run before any entry point uses ble.
		messageStack.setGattDrive(bleGattDrive);
		messageStack.setTimeOut(6000);
		ble.setBleGattDrive(bleGattDrive);
		ble.setMessageStack(messageStack);
	}

	/**
	 * 获取接口函数库的版本信息。
	 * @return
	 */
	public static String SOF_GetVersion() {
		LogUtil.d(TAG, "SOF_GetVersion()");
		return VERSION_2;
	}

	/**
	 * 获取设备的状态。
	 * @return
	 */
	public static int SOF_GetDevState() {
		LogUtil.d(TAG, "SOF_GetDevState()");
		return bleGattDrive.getConnState();
	}

	/**
	 * 扫描周围的蓝牙设备。
	 * @param context
	 * @param devNames
	 * @return
	 */
	public static int SOF_EnumDevices(Context context, List<String> devNames) {
		// Default scan length is 3000, which SOF_EnumDevices passes to Thread.sleep, so the scan
		// lasts three seconds.
		return SOF_EnumDevices(context, devNames, 3000);
	}

	/**
	 * 扫描周围的蓝牙设备。
	 * <p>参数devNames不能为null；扫描时长低于100毫秒时返回错误。</p>
	 * <p>执行成功后，devNames中将追加扫描到的设备名称。</p>
	 * @param context
	 * @param devNames
	 * @param timeOut
	 * @return
	 */
	public static int SOF_EnumDevices(Context context, List<String> devNames, int timeOut) {
		LogUtil.d(TAG, "SOF_EnumDevices() - timeOut:" + timeOut);
		// Stops any background scan so its callback does not run alongside the synchronous one.
		if (scanThread != null) {
			scanThread.cancel();
			scanThread = null;
		}
		// startLeScan exists only from API 18 (JELLY_BEAN_MR2). Of the checks before the adapter
		// lookup, only this one records a last error; codes 2 to 4 set none.
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble.BLE_SetLastError(-19);
			return 1;
		}
		if (context == null) {
			return 2;
		}
		if (devNames == null) {
			return 3;
		}
		if (timeOut < 100) {
			return 4;
		}

		// Only devices seen in this scan can later be connected by name.
		devices.clear();

		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			ble.BLE_SetLastError(-15);
			return 5;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			ble.BLE_SetLastError(-16);
			return 6;
		}

		mBluetoothAdapter.startLeScan(mLeScanCallback);

		// Blocks the calling thread for timeOut milliseconds while the callback fills devices. An
		// interrupt during the wait returns 7.
		try {
			Thread.sleep(timeOut);
		} catch (InterruptedException e) {
			return 7;
		}

		mBluetoothAdapter.stopLeScan(mLeScanCallback);

		// Names are appended to the caller's list, not replacing what it already holds.
		if (devices.size() > 0) {
			devNames.addAll(devices.keySet());
		}

		return 0;
	}

	// 枚举设备回调函数
	private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			LogUtil.d(SOF_K5DeviceLib.TAG, "name: " + device.getName() + " mac: " + device.getAddress());

			// A device with no advertised name is keyed by its MAC address, so it can still be
			// connected with that string.
			String name = device.getName();
			if (name == null) {
				name = device.getAddress();
			}
			devices.put(name, device);
		}
	};

	/**
	 * 连接设备。<p>真正意义上的连接，并不是只验证密码。</p>
	 * @param devName 设备名称（如：DEV_531F9394）
	 * @param PIN 验证密码
	 * @return
	 */
	public static int SOF_Connect(String devName, String PIN) {
		LogUtil.d(TAG, "SOF_Connect() - devName:" + devName);
		// A null or empty PIN becomes an empty byte array. getBytes uses the platform default
		// charset.
		if (TextUtils.isEmpty(PIN)) {
			PIN = "";
		}
		return SOF_Connect(devName, PIN.getBytes());
	}

	/**
	 * 连接设备。<p>真正意义上的连接，并不是只验证密码。</p>
	 * @param devName 设备名称（如：DEV_531F9394）
	 * @param pinBytes 验证密码-byte数组
	 * @return
	 */
	public static int SOF_Connect(String devName, byte[] pinBytes) {
		LogUtil.d(TAG, "SOF_Connect() - devName:" + devName);
		// Both a missing name and a name not found in the last scan record -13, but they return 5
		// and 6 respectively.
		if (TextUtils.isEmpty(devName)) {
			ble.BLE_SetLastError(-13);
			return 5;
		}
		BluetoothDevice device = devices.get(devName);
		if (device == null) {
			ble.BLE_SetLastError(-13);
			return 6;
		}
		return SOF_Connect(device, pinBytes);
	}

	/**
	 * 连接设备。<p>真正意义上的连接，并不是只验证密码。</p>
	 * @param device
	 * @param PIN 验证密码-字符串
	 * @return
	 */
	public static int SOF_Connect(BluetoothDevice device, String PIN) {
		if (TextUtils.isEmpty(PIN)) {
			PIN = "";
		}
		return SOF_Connect(device, PIN.getBytes());
	}

	/**
	 * 连接设备。<p>真正意义上的连接，并不是只验证密码。</p>
	 * @param device
	 * @param pinBytes 验证密码-byte数组
	 * @return
	 */
	public static int SOF_Connect(BluetoothDevice device, byte[] pinBytes) {
		LogUtil.d(TAG, "SOF_Connect()");
		if (scanThread != null) {
			scanThread.cancel();
			scanThread = null;
		}
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble.BLE_SetLastError(-19);
			return 1;
		}
		if (device == null) {
			ble.BLE_SetLastError(-13);
			return 2;
		}
		// A null PIN is sent as an empty array.
		if (pinBytes == null) {
			pinBytes = new byte[0];
		}

		// Connection state 3 counts as already connected, so the method returns 3 instead of
		// connecting again.
		if (bleGattDrive.getConnState() == 3) { // 已经连接
			ble.BLE_SetLastError(-10);
			return 3;
		}

		// Any nonzero result from BLE_Connect becomes 4; the underlying code is not returned.
		int rtn = ble.BLE_Connect(device, pinBytes);

		if (rtn != 0) {
			return 4;
		}

		return 0;
	}

	/**
	 * 获得已连接SOF_Token的操作实例。
	 * @param appName
	 * @return
	 */
	public static SOF_K5AppLib SOF_GetInstance(String appName) {
		LogUtil.d(TAG, "SOF_GetInstance() - policyName:" + appName);
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble.BLE_SetLastError(-19);
			return null;
		}
		// An empty name falls back to APPNAME, so the null and empty cases share one cached
		// instance.
		if (TextUtils.isEmpty(appName)) {
			appName = APPNAME;
			LogUtil.d(TAG, "SOF_GetInstance() - "+ appName);
		}
		SOF_K5AppLib app = Apps.get(appName);
		if (app == null) {
			LogUtil.d(TAG, "Apps.get() - app: null");
			// One-element array used as an out parameter for the app id from BLE_OpenApp.
			int[] appId = new int[1];
			int rtn = ble.BLE_OpenApp(appName.getBytes(), appId);

			// A failed open returns null and caches nothing, so the next call tries again.
			if (rtn != 0) {
				LogUtil.d(TAG, "BLE_OpenApp() - return: " + rtn);
				return null;
			} else {
				app = new SOF_K5AppLib(ble, appName, appId[0]);
				Apps.put(appName, app);
			}
		}
		return app;
	}

	/**
	 * 获取上一次错误值。
	 * @return
	 */
	public static int SOF_GetLastError() {
		LogUtil.d(TAG, "SOF_GetLastError()");
		return ble.BLE_GetLastError();
	}

	/**
	 * 获取随机数。
	 * @param length
	 * @param random
	 * @return
	 */
	public static int SOF_GenRandom(int length, byte[] random) {
		LogUtil.d(TAG, "SOF_GenRandom() - length:" + length);
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble.BLE_SetLastError(-19);
			return 1;
		}

		// length and random are passed through unchecked; any nonzero result becomes 2.
		int rtn = ble.BLE_GenRandom(length, random);

		if (rtn != 0) {
			return 2;
		}

		return 0;
	}

	/**
	 * 获取Token信息。
	 * @param label
	 * @param serialNumber
	 * @param version
	 * @return
	 */
	public static int SOF_GetDeviceInfo(byte[] label, byte[] serialNumber, int[] version) {
		LogUtil.d(TAG, "SOF_GetDeviceInfo()");
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble.BLE_SetLastError(-19);
			return 1;
		}

		// label, serialNumber and version are out buffers filled by BLE_GetDevInfo.
		int rtn = ble.BLE_GetDevInfo(label, serialNumber, version);

		if (rtn != 0) {
			return 2;
		}

		return 0;
	}

	/**
	 * 设置设备Label（即设备昵称）。
	 * @param label
	 * @return
	 */
	public int SOF_SetLabel(byte[] label) {
		// Unlike the other entry points this method is not static, so it needs an instance of the
		// class.
		LogUtil.d(TAG, "SOF_SetLabel()");
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble.BLE_SetLastError(-19);
			return 1;
		}

		int rtn = ble.BLE_SetLabel(label);

		if (rtn != 0) {
			return 2;
		}

		return 0;
	}

	/**
	 * 关闭连接。
	 */
	public static int SOF_Disconnect() {
		LogUtil.d(TAG, "SOF_Disconnect()");
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble.BLE_SetLastError(-19);
			return 1;
		}
		// The cache is cleared before disconnecting, even when the disconnect then fails. A later
		// SOF_GetInstance opens the app again.
		Apps.clear();

		int rtn = ble.BLE_Disconnect();

		if (rtn != 0) {
			return 2;
		}

		return 0;
	}

	/**
	 * 设置LED状态。
	 * @param state LED状态
	 * @param onTime 闪烁间隔
	 * @return
	 */
	public static int SOF_LedControl(int state, int onTime) {
		LogUtil.d(TAG, "SOF_LedControl() - state:" + state + " interval:" + onTime);
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble.BLE_SetLastError(-19);
			return 1;
		}

		int rtn = ble.BLE_LedControl(state, onTime);

		if (rtn != 0) {
			return 2;
		}

		return 0;
	}

	/**
	 * 异步方式扫描设备，扫描到的设备名称通过回调返回。
	 * @param context
	 * @param cBack
	 * @return
	 */
	public static int SOF_WaitForDevEvent(Context context, ScanCallBack cBack) {
		// Unlike SOF_EnumDevices there is no time limit; the scan runs until
		// SOF_CancelWaitForDevEvent or another cancelling call. cBack is not checked for null.
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble.BLE_SetLastError(-19);
			return 1;
		}
		if (context == null) {
			return 2;
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			ble.BLE_SetLastError(-15);
			return 5;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			ble.BLE_SetLastError(-16);
			return 6;
		}

		// An earlier background scan is stopped before its handle is replaced, so it cannot be
		// left running without a handle.
		if (scanThread != null) {
			scanThread.cancel();
			scanThread = null;
		}

		scanThread = new LeScanThread(mBluetoothAdapter, cBack);
		scanThread.start();
		return 0;
	}

	/**
	 * Always returns 0, whether or not a scan was running.
	 */
	public static int SOF_CancelWaitForDevEvent() {
		if (scanThread != null) {
			scanThread.cancel();
			scanThread = null;
		}
		return 0;
	}

	static class LeScanThread extends Thread {

		private BluetoothAdapter adapter;

		ScanCallBack callBack;

		public LeScanThread(BluetoothAdapter adapter, ScanCallBack cBack) {
			this.adapter = adapter;
			callBack = cBack;
		}

		@Override
		public void run() {
			// run returns right after starting the scan; results arrive later through leScan.
			adapter.startLeScan(leScan);
		}

		private BluetoothAdapter.LeScanCallback leScan = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				// Every advertisement is reported, including repeats and null names, with 0 as the
				// second argument. Nothing is deduplicated, unlike the devices map.
				callBack.onReceive(device.getName(), 0);
			}
		};

		public void cancel() {
			// stopLeScan needs the same callback instance that startLeScan was given, which is why
			// leScan is kept as a field.
			adapter.stopLeScan(leScan);
		}
	}

}
