package com.talbevel.security.plugin;

import android.content.Context;

import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;
import com.talbevel.security.plugin.driver.tf.TFDriver;

import java.util.List;

/**
 * SOF 设备接口: 按 SOF_LoadLibrary 加载的驱动转到 TF 卡驱动或 K5 蓝牙 KEY (SOF_K5DeviceLib)
 */
public class SOF_DeviceLib {

	private static String driverClass;
	private static String appName;

	/**
	 * 加载设备驱动。
	 * @param type 设备类型 ("0" TF 卡, "2" 蓝牙)
	 * @param name 设备类型名称
	 * @param driverClass 驱动类名
	 * @param appName 设备上的应用名称
	 * @param params 驱动参数
	 * @return
	 */
	public static int SOF_LoadLibrary(Context context, String type, String name, String driverClass, String appName,
			String[] params) {
		// Only records the choice and always returns 0; no driver is loaded or checked.
		SOF_DeviceLib.driverClass = driverClass;
		SOF_DeviceLib.appName = appName;
		return 0;
	}

	/**
	 * Any other driver class, including null before SOF_LoadLibrary, routes calls to
	 * SOF_K5DeviceLib.
	 */
	private static boolean isTF() {
		return TFDriver.class.getName().equals(driverClass);
	}

	public static int SOF_EnumDevices(Context context, List<String> devNames) {
		return isTF() ? TFDriver.SOF_EnumDevices(context, devNames) : SOF_K5DeviceLib.SOF_EnumDevices(context, devNames);
	}

	public static int SOF_Connect(String devName, String PIN) {
		return isTF() ? TFDriver.SOF_Connect(devName, PIN) : SOF_K5DeviceLib.SOF_Connect(devName, PIN);
	}

	public static int SOF_Disconnect() {
		return isTF() ? TFDriver.SOF_Disconnect() : SOF_K5DeviceLib.SOF_Disconnect();
	}

	/**
	 * 枚举设备上的应用: 即加载驱动时给出的应用。
	 */
	public static int SOF_EnumApplication(List<String> appNames) {
		// Adds only the one loaded name, null if SOF_LoadLibrary was never called, and does not
		// clear the list first.
		appNames.add(appName);
		return 0;
	}

	public static SOF_AppLib SOF_GetInstance(String appName) {
		return isTF() ? TFDriver.SOF_GetInstance(appName) : SOF_K5DeviceLib.SOF_GetInstance(appName);
	}

	public static int SOF_GetLastError() {
		return isTF() ? TFDriver.SOF_GetLastError() : SOF_K5DeviceLib.SOF_GetLastError();
	}
}
