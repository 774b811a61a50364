/*
 * Wraps a security device library in one shared instance whose methods return int status codes
 * instead of throwing. Each call forwards to SOF_DeviceLib, or to the SOF_AppLib handle looked up
 * by application name. On failure it returns either the library's last error or one of this
 * class's codes 20 to 23. getMessageByCode turns any of these results into display text. The two
 * device-listing methods load a driver and then enumerate, and appContext is the only state kept.
 */
package com.almetix.iapppdf.signature;

import android.content.Context;

import com.talbevel.security.plugin.SOF_AppLib;
import com.talbevel.security.plugin.SOF_DeviceLib;

import java.util.List;

public class TFUtil {
    public static String TAG = "TFUtil";

    private static TFUtil instance;
    private Context appContext;

    /**
     * Created lazily on the first call; later calls return the same instance and ignore their
     * context argument.
     */
    public static TFUtil getInstance(Context context) {
        if (instance == null) {
            instance = new TFUtil(context.getApplicationContext());
        }
        return instance;
    }

    private TFUtil(Context context) {
        // Only the application context is stored, so the static instance does not keep an Activity
        // alive.
        appContext = context.getApplicationContext();
    }

    /**
     * 0 means success here and in the library. Codes 20 to 23 lie above the library codes 0x00 to
     * 0x13 mapped in getMessageByCode, so both sets share one switch without clashing.
     */
    public final static int SUCCESS_CODE = 0;
    public final static int GETAPPLIBINSTANCE_ERROR_CODE = 20;
    public final static int LOGIN_PIN_ERROR_CODE = 21;
    public final static int LOADLIBRARY_ERROR_CODE = 22;
    public final static int ENUMDEVICES_ERROR_CODE = 23;

    /**
     * 连接设备
     *
     * @param devName 设备名称
     */
    public int connect(String devName) {
        int rtn = SOF_DeviceLib.SOF_Connect(devName, "");
        // The nonzero return value is dropped and SOF_GetLastError() is returned instead, the same
        // pattern used by enumApplication, enumContainer and getContainerInfo.
        if (rtn != SUCCESS_CODE) {
            return SOF_DeviceLib.SOF_GetLastError();
        }
        return SUCCESS_CODE;
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        SOF_DeviceLib.SOF_Disconnect();
    }

    /**
     * 枚举应用列表
     *
     * @param applist 存储枚举到的应用列表
     */
    public int enumApplication(List<String> applist) {
        int rtn = SOF_DeviceLib.SOF_EnumApplication(applist);
        if (rtn != SUCCESS_CODE) {
            return SOF_DeviceLib.SOF_GetLastError();
        }
        return SUCCESS_CODE;
    }

    /**
     * 枚举容器列表
     *
     * @param containers   存储枚举到的容器名称列表
     * @param key_app_name 容器所在应用名称
     */
    public int enumContainer(List<String> containers, String key_app_name) {
        // The application handle is looked up by name on every call. A null handle yields
        // GETAPPLIBINSTANCE_ERROR_CODE, whose message then appends the library's last error.
        SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(key_app_name);
        if (appLib == null) {
            return GETAPPLIBINSTANCE_ERROR_CODE;
        }
        int rtn = appLib.SOF_EnumContainers(containers);
        if (rtn != SUCCESS_CODE) {
            return SOF_DeviceLib.SOF_GetLastError();
        }
        return SUCCESS_CODE;
    }

    /**
     * 获取容器信息
     *
     * @param key_app_name  所在应用名称
     * @param containerName 容器名称
     * @param containerType 容器类型
     * @param signKeyLen    签名密钥长度
     * @param exchKeyLen    加密密钥长度
     * @param signCertFlag  签名证书标志
     * @param exchCertFlag  加密证书标志
     */
    public int getContainerInfo(String key_app_name, String containerName, int[] containerType,
                                int[] signKeyLen, int[] exchKeyLen, int[] signCertFlag, int[] exchCertFlag) {
        SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(key_app_name);
        if (appLib == null) {
            return GETAPPLIBINSTANCE_ERROR_CODE;
        }
        // The five arrays are passed straight to the library call; this method reads none of them.
        int rtn = appLib.SOF_GetContainerInfo(containerName, containerType, signKeyLen, exchKeyLen, signCertFlag, exchCertFlag);
        if (rtn != SUCCESS_CODE) {
            return SOF_DeviceLib.SOF_GetLastError();
        }
        return SUCCESS_CODE;
    }

    /**
     * 登录设备
     *
     * @param key_app_name 应用名称
     * @param login_pwd    应用登录口令
     */
    public int login(String key_app_name, String login_pwd) {
        SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(key_app_name);
        if (appLib == null) {
            return GETAPPLIBINSTANCE_ERROR_CODE;
        }
        int[] nRetryCount = new int[1];
        int rtn = appLib.SOF_Login(login_pwd, nRetryCount);
        // Any nonzero login result becomes LOGIN_PIN_ERROR_CODE, so the text shown is the
        // wrong-password message rather than the library's own error.
        if (rtn != SUCCESS_CODE) {
            return LOGIN_PIN_ERROR_CODE;
        }
        return SUCCESS_CODE;
    }

    /**
     * 根据错误码获取错误信息
     */
    public String getMessageByCode(int code) {
        String msg = "";
        // Codes 0x00 to 0x13 have fixed text. Code 1 and every unmatched code give the same
        // unknown-error text.
        switch (code) {
            case 0X00000001:
                msg = "未知错误";
                break;
            case 0X00000000:
                msg = "成功";
                break;
            case 0X00000002:
                msg = "数据格式或类型错误";
                break;
            case 0X00000003:
                msg = "无效的密钥对";
                break;
            case 0X00000004:
                msg = "未知算法";
                break;
            case 0X00000005:
                msg = "系统版本过低，或不支持";
                break;
            case 0X00000006:
                msg = "未知设备 或不合法的未知设备";
                break;
            case 0X00000007:
                msg = "无效连接";
                break;
            case 0X00000008:
                msg = "生成 APDU 失败";
                break;
            case 0X00000009:
                msg = "未发现驱动程序 未发现驱动程序";
                break;
            case 0X0000000A:
                msg = "未发配置文件";
                break;
            case 0X0000000B:
                msg = "IO错误";
                break;
            case 0X0000000C:
                msg = "未发现设备";
                break;
            case 0X0000000D:
                msg = "连接失败";
                break;
            case 0X0000000E:
                msg = "写数据失败";
                break;
            case 0X0000000F:
                msg = "读数据失败";
                break;
            case 0X00000010:
                msg = "安全认证失败";
                break;
            case 0X00000011:
                msg = "权限不足";
                break;
            case 0X00000012:
                msg = "通讯协议异常";
                break;
            case 0X00000013:
                msg = "初始化错误";
                break;
            case GETAPPLIBINSTANCE_ERROR_CODE:
                // For codes 20, 22 and 23, the local text is followed by the message for the
                // library's current last error, through a recursive call. For example, 22 with
                // last error 0x0C gives the load-failure text followed by the device-not-found
                // text.
                msg = "获取应用失败,请初始化设备," + getMessageByCode(SOF_DeviceLib.SOF_GetLastError());
                break;
            case LOGIN_PIN_ERROR_CODE:
                msg = "密码验证失败,请输入正确的密码 ";
                break;
            case LOADLIBRARY_ERROR_CODE:
                msg = "加载驱动失败，" + getMessageByCode(SOF_DeviceLib.SOF_GetLastError());
                break;
            case ENUMDEVICES_ERROR_CODE:
                msg = "扫描设备失败，" + getMessageByCode(SOF_DeviceLib.SOF_GetLastError());
                break;
            default:
                msg = "未知错误";
                break;
        }
        return msg;
    }

    /**
     * 获取到TF卡设备
     *
     * @param deviceNames 获取到的设备名称
     */
    public int getDeviceList(List<String> deviceNames) {
        // A load failure returns LOADLIBRARY_ERROR_CODE at once and skips enumeration. The driver
        // is loaded again on every call.
        int load_rtn = SOF_DeviceLib.SOF_LoadLibrary(appContext, "0", "mToken TF/SD Card",
                "com.talbevel.security.plugin.driver.tf.TFDriver", "TFKRSA", new String[0]);
        if (load_rtn != SUCCESS_CODE) {
            return LOADLIBRARY_ERROR_CODE;
        }
        int rtn = SOF_DeviceLib.SOF_EnumDevices(appContext, deviceNames);
        if (rtn != SUCCESS_CODE) {
            // The library's enumeration result is replaced by ENUMDEVICES_ERROR_CODE; the detail
            // comes back only through getMessageByCode reading the last error.
            return ENUMDEVICES_ERROR_CODE;
        }
        return SUCCESS_CODE;
    }

    /**
     * 获取到BLE设备
     *
     * @param deviceNames 获取到的BLE设备名称
     */
    public int getBLEDeviceList(List<String> deviceNames) {
        // Same load-then-enumerate sequence as getDeviceList, differing only in the driver
        // arguments passed to SOF_LoadLibrary.
        int load_rtn = SOF_DeviceLib.SOF_LoadLibrary(appContext, "2", "mToken K5 Bluetooth",
                "com.talbevel.security.plugin.driver.ble.BLEDriver", "K5RSA", new String[0]);
        if (load_rtn != SUCCESS_CODE) {
            return LOADLIBRARY_ERROR_CODE;
        }
        int rtn = SOF_DeviceLib.SOF_EnumDevices(appContext, deviceNames);
        if (rtn != SUCCESS_CODE) {
            return ENUMDEVICES_ERROR_CODE;
        }
        return SUCCESS_CODE;
    }
}
