/*
 * Implements the device command API over a Bluetooth LE link. Most public BLE_ operations ask the
 * SKF_CMDPacker to encode a request into a scratch buffer, trim it to the returned length, send it
 * through the MessageStack, read one reply, and then have the packer decode that reply and its
 * status value. BLE_Connect opens the GATT link through BleGattDrive and blocks on a monitor until
 * the connection callback fires or ten seconds pass. It then runs init, which enables
 * notifications, picks the static apduMode from the device version and, for version 2, derives a
 * session key. Failures are reported twice: as a small per-method return code, and as a value
 * stored in lastErrorCode under errorCodeLock. The drive and the message stack must be injected
 * through their setters before connecting.
 */
package com.talbevel.mtoken.k5.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;
import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;
import com.talbevel.mtoken.k5.skf.SKF_CMDPacker;
import com.talbevel.mtoken.k5.skf.ndk.SKF_BleCMDPackerService;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Each instance holds its own drive, message stack and packer, but apduMode is static and so is
 * shared by every instance in the process. Each device command blocks the calling thread for its
 * send and read calls.
 */
public class BleMessageService implements BleLib {
    private static final String TAG = BleMessageService.class.getSimpleName();
    /**
     * Provides connection, service discovery, notification setup and connection state. It is set
     * only by setBleGattDrive and read by every connection-checked command, so it must be set
     * before any of them runs.
     */
    private BleGattDrive bleGattDrive;
    /**
     * Carries request bytes out and reply bytes back for send. BLE_Connect's callback calls init()
     * on it when the link comes up and destroy() when the link drops.
     */
    private MessageStack messageStack;
    /**
     * Encodes requests into caller-supplied buffers and decodes replies. It is created once in the
     * constructor and initialised with SKF_Init during init. Its mode is changed only through
     * setApduMode.
     */
    private SKF_CMDPacker packer;
    /**
     * Because this is static, a value chosen by any instance's init or setApduMode applies to all
     * instances. send(data) and send(data, timeOut) pass it as the protocol. init sets 0 for
     * device version 1 and 128 for version 2.
     */
    private static int apduMode;// 控制消息发送模式

    /**
     * Stored and returned only by setWorkState and getWorkState. Nothing else in this class reads
     * or writes it, and no lock guards it.
     */
    private int workState;

    /**
     * The last error reported to callers. Every write goes through setLastError or
     * BLE_SetLastError under errorCodeLock. Most commands reset it to 0 on entry, so a nonzero
     * value after a call was produced by that call.
     */
    private int lastErrorCode;
    
    /**
     * Monitor for lastErrorCode, so reads and writes from different threads happen one at a time.
     */
    private Object errorCodeLock = new Object();
    /**
     * BLE_Connect waits on this monitor for up to 10000 ms. notifyConn, run from the success
     * callback, wakes it.
     */
    private Object notifyConnLock = new Object();
    /**
     * BLE_Disconnect waits on this monitor for up to 100 ms. notifyDisConn, run from the
     * disconnect callback, wakes it.
     */
    private Object notifyDisConnLock = new Object();
    
    /**
     * Only the packer is created here. The drive and message stack arrive through their setters,
     * so a new instance cannot run device commands until both are set.
     */
    public BleMessageService(){
    	packer = new SKF_BleCMDPackerService();
    }
    
    /**
     * Replaces the drive reference without disconnecting the previous one. Every call made
     * afterwards, including connection-state checks, uses the new drive.
     */
    @Override
    public void setBleGattDrive(BleGattDrive bleGattDrive) {
        LogUtil.d(TAG,"setBleGattDrive()");
        this.bleGattDrive = bleGattDrive;
    }

    /**
     * Replaces the stack used by send. The connection callbacks read this field at the moment they
     * run, so callbacks from an earlier BLE_Connect also use the latest stack.
     */
    @Override
    public void setMessageStack(MessageStack messageStack) {
        LogUtil.d(TAG,"setMessageStack()");
        this.messageStack = messageStack;
    }
    
    /**
     * Returns 0 when the link is up and initialised, 1 for a null device, and 2 when the drive
     * does not start connecting. It returns 3 when the link is not in state 3 after the wait, and
     * 4 when init fails and the link has been dropped again. lastErrorCode holds the detail: -3
     * for link failures, -11 for an interrupted wait, otherwise whatever init or the commands it
     * ran stored.
     */
    @Override
    public int BLE_Connect(BluetoothDevice remoteDevice, byte[] authCode) {
        LogUtil.d(TAG,"BLE_Connect()");
        // Clears any earlier error so that the value left after return describes this attempt
        // only.
        setLastError(0);
        // A null device returns 1 before any work, with lastErrorCode still 0.
        if(remoteDevice == null)
            return 1;
        // On success the callback prepares the message stack before waking the waiter, so commands
        // sent right after the wait find a ready stack. On disconnect it tears the stack down
        // before waking BLE_Disconnect.
        int rtn = bleGattDrive.connection(remoteDevice, new ConnectedCallBack() {
            
            @Override
            public void success() {
                messageStack.init();
                notifyConn();
            }
            
            @Override
            public void disconnect() {
                messageStack.destroy();
                notifyDisConn();
            }
        });
        // A nonzero result means the drive did not begin connecting. The method skips the wait and
        // returns 2 with -3.
        if(rtn != 0) {
            setLastError(-3);
            return 2;
        }
        try {
            synchronized (notifyConnLock) {
                // A bounded wait: it returns after 10000 ms even without a notify. A slow or
                // failed connection is therefore caught by the state check below, not by the wait
                // itself.
                notifyConnLock.wait(10000);
            }
        } catch (InterruptedException e) {
            // An interrupt is recorded as -11 but does not return. The state check still decides
            // the outcome, so a link that did come up continues into init.
            setLastError(-11);
            LogUtil.e(TAG, "BLE_Connect() InterruptedException", e);
        }
        // State 3 is the only value treated as connected. Anything else, including a connection
        // still pending after the timeout, gives 3 with -3.
        if(bleGattDrive.getConnState() != 3) {
            setLastError(-3);
            return 3;
        }
        // Discovery, notification setup and the version-dependent handshake run only after the
        // link is up. authCode is used only when the device reports version 2.
        rtn = init(authCode);
        if(rtn != 0) {
            // A failed init drops the link again so the caller does not keep a connection whose
            // setup stopped part way. The error that init stored is kept, and 4 is returned.
            bleGattDrive.disconnect();
            return 4;
        }
        return 0;
    }
    
    /**
     * Returns 0 on success, or 1 to 7 for the first failing step, in the order of the checks
     * below. The order is fixed: services are discovered before characteristics are looked up.
     * Notifications are enabled and the packer initialised before the first send. The session key
     * is derived last.
     */
    private int init(byte[] authCode) {
        // A discovery failure stores -3, the same code BLE_Connect uses for link failures.
        int rtn = bleGattDrive.discoverServices();
        if(rtn != 0) {
            this.setLastError(-3);
            return 1;
        }
        // The version decides both apduMode and which notify characteristics to enable. Only
        // versions 1 and 2 get past the switch.
        int version = bleGattDrive.getRemoteDeviceVersion();
        // Example: a device reporting 2 sets apduMode to 128, which later makes init send the 0x01
        // setup message and derive the session key. A device reporting 1 sets 0 and skips both
        // steps.
        switch (version) {
            case 1:
                apduMode = 0;
                break;
            case 2:
                apduMode = 128;
                break;
            // Any other version stores -13 and returns 2 before any notification is enabled. The
            // static apduMode keeps its previous value.
            default:
                this.setLastError(-13);
                return 2;
        }
        // An empty list skips the loop, so no notification is enabled, and init carries on to the
        // packer setup.
        List<String> list = bleGattDrive.getNotifyAttributes(version);
        for(String notify_UUID : list) {
            BluetoothGattCharacteristic characteristic = bleGattDrive.getCharacteristic(notify_UUID);
            // A UUID that the drive cannot resolve stops setup with -13 and return 3.
            // Characteristics enabled earlier in the loop are left enabled.
            if(characteristic == null) {
                LogUtil.w(TAG, "No find Characteristic "+notify_UUID);
                this.setLastError(-13);
                return 3;
            }
            // If enabling notifications on the characteristic fails, the method stores -11 and
            // returns 4.
            boolean flag = bleGattDrive.setCharacteristicNotification(characteristic, true);
            if(!flag) {
                LogUtil.w(TAG, "set Characteristic "+notify_UUID+" failure");
                this.setLastError(-11);
                return 4;
            }
        }
        // The packer is initialised once per BLE_Connect, before any request is encoded or sent.
        packer.SKF_Init();
        if(version == 2) {
            // Version 2 only: a one-byte 0x01 message is sent with a 5000 ms timeout and protocol
            // 255 rather than apduMode. The first byte of the reply must echo 0x01.
            byte[] apdu = send(new byte[]{0x01}, 5000, 255);
            // send has already stored -1, -2 or -20. That value is overwritten with -13 here.
            if(apdu == null) {
                LogUtil.w(TAG, "set notify return number failure");
                this.setLastError(-13);
                return 5;
            }
            // A reply whose first byte is not 0x01 returns 6 without storing an error of its own.
            if(apdu[0] != 0x01)
                return 6;
        }
        // After the switch above, apduMode is 128 only when the version is 2, so this step runs
        // only for version 2 devices. authCode must then be non-null, because its length is read.
        if(apduMode == 128) {
            // The auth code is passed as the session key material, with its full array length.
            // BLE_DeriveCommSessionKey resets lastErrorCode to 0 first and stores its own code on
            // failure.
            rtn = BLE_DeriveCommSessionKey(authCode,authCode.length);
            if(rtn != 0)
                return 7;
        }
        return 0;
    }
    
    /**
     * Object.notify must be called while holding the monitor, which the synchronized block
     * provides. It wakes at most one thread waiting in BLE_Connect.
     */
    private void notifyConn() {
        LogUtil.d(TAG, "notifyConn()");
        synchronized (notifyConnLock) {
            notifyConnLock.notify();
        }
    }
    
    /**
     * The same pattern for the wait in BLE_Disconnect. It is called from the disconnect callback
     * after the message stack has been destroyed.
     */
    private void notifyDisConn() {
        LogUtil.d(TAG, "notifyDisConn()");
        synchronized (notifyDisConnLock) {
            LogUtil.d(TAG, "notifyDisConnLock.notify");
            notifyDisConnLock.notify();
        }
    }
    
    /**
     * Picks the timeout from the request size: under 512 bytes waits 5000 ms, and 512 bytes or
     * more waits 10000 ms. Example: a 300-byte request gets 5000 ms and a 512-byte one gets 10000
     * ms. Most commands in this class use this overload.
     */
    private byte[] send(byte[] data) {
        if(data.length < 512)
            return send(data, 5000);
        return send(data, 10000);
    }
    
    /**
     * Uses the current static apduMode as the protocol, so the framing follows whatever init or
     * setApduMode chose last.
     */
    private byte[] send(byte[] data, int timeOut) {
        return send(data, timeOut, apduMode);
    }
    
    /**
     * Sends the whole array as one message and reads one reply using the same protocol value. On
     * failure it returns null after storing an error. Callers return at once on null and keep that
     * error.
     */
    private byte[] send(byte[] data, int timeOut, int protocol) {
        // The timeout is set on the message stack before the write, so it is in place for this
        // exchange's write and read.
        this.messageStack.setTimeOut(timeOut);
        int rtn = this.messageStack.write(data, 0, data.length, protocol);
        if(rtn != 0) {
            // A write result of 6 maps to -20. Every other nonzero write result maps to -1.
            if(rtn == 6)
                this.setLastError(-20);
            else 
                this.setLastError(-1);
            return null;
        }
        byte[] apdu = this.messageStack.read(protocol);
        // A missing reply after a successful write stores -2.
        if(apdu == null) {
            this.setLastError(-2);
            return null;
        }
        return apdu;
    }
    
    /**
     * Returns 0 if the link was not in state 3, doing nothing and leaving lastErrorCode untouched.
     * It also returns 0 when the link reaches state 0 after disconnecting. It returns 1 with -9 if
     * the state is still not 0 after a wait of at most 100 ms.
     */
    @Override
    public int BLE_Disconnect() {
        LogUtil.d(TAG,"BLE_Disconnect()");
        if(bleGattDrive.getConnState() == 3) {
            bleGattDrive.disconnect();
            try {
                LogUtil.d(TAG, "notifyDisConnLock.wait");
                synchronized (notifyDisConnLock) {
                    // This short wait gives the disconnect callback a chance to run. It returns
                    // after 100 ms even without a notify, and the state check below decides the
                    // result.
                    notifyDisConnLock.wait(100);
                }
                LogUtil.d(TAG, "notifyDisConnLock.waited");
            } catch (InterruptedException e) {
                // An interrupt stores -11 and falls through to the state check, which can still
                // return 0.
                setLastError(-11);
                LogUtil.e(TAG, "BLE_Connect() InterruptedException", e);
            }
            if(bleGattDrive.getConnState() != 0) {
                this.setLastError(-9);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Follows the pattern shared by the device commands below. It returns 1 with -10 if the link
     * is not in state 3, and 2 with -14 if the packer encodes no bytes. It returns 3 if send
     * returns null, keeping send's error, and 4 with the packer's code if the reply cannot be
     * decoded. It returns 5 with the status value if the decoded status is not 36864, and 0
     * otherwise. Unlike the rest, it always sends with protocol 0xf0 and 5000 ms, whatever
     * apduMode is.
     */
    @Override
    public int BLE_DeriveCommSessionKey(byte[] sessionKey,int keyLen) {
        LogUtil.d(TAG,"BLE_DeriveCommSessionKey()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        // A fixed 512-byte scratch buffer. The packer returns the number of bytes it wrote, and a
        // result of 0 or less is treated as an encoding failure.
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_DeriveCommSessionKey_Request(sessionKey, keyLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        // The request is copied into an array of exactly buff_length bytes because send transmits
        // the full array length. Example: a 40-byte request leaves 472 unused buffer bytes that
        // must not be sent.
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu,5000,0xf0);
        if(apdu == null)
            return 3;
        
        // One-element arrays serve as out-parameters filled by the packer's decode call.
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DeriveCommSessionKey_Response(apdu, errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        // 36864 (0x9000) is the only status accepted as success. Any other status value becomes
        // lastErrorCode itself.
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;
    }
    
    /**
     * Takes no arguments beyond the scratch buffer passed to the packer. Success is judged only by
     * decoding and the status value, and send(data) picks the timeout from the request size.
     */
    @Override
    public int BLE_DeviceInternalAuth() {
        LogUtil.d(TAG,"BLE_DeviceInternalAuth()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_DeviceInternalAuth_Request(buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DeviceInternalAuth_Response(apdu, errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;
    }
    
    /**
     * szAppName is encoded into a 512-byte request. reAppID is handed to the decode step, so rely
     * on its content only when 0 is returned.
     */
    @Override
    public int BLE_OpenApp(byte[] szAppName, int[] reAppID) {
        LogUtil.d(TAG,"BLE_OpenApp()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_OpenApplication_Request(szAppName, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_OpenApplication_Response(apdu, errorCode, reAppID);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;
    }

    /**
     * The argument check runs before lastErrorCode is reset. An IllegalArgumentException for a
     * null or too-short reLen therefore leaves the previous error in place. The random bytes are
     * written into reLen by the decode step.
     */
    @Override
    public int BLE_GenRandom(int iLen, byte[] reLen) {
        LogUtil.d(TAG,"BLE_GenRandom() - length:"+iLen);
        // Example: iLen 16 needs reLen to hold at least 16 bytes, so an 8-byte array throws before
        // anything is sent.
        if(reLen == null || reLen.length < iLen)
            throw new IllegalArgumentException();
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_GenRandom_Request(iLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int[] length = new int[1];
        int rtn = packer.SKF_GenRandom_Response(apdu, errorCode, reLen, length);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;
    }
    
    /**
     * Delegates to the five-argument overload with PIN type 1. The int[] named uPinType here is
     * passed through as the array that overload hands to SKF_VerifyPIN_Response.
     */
    @Override
    public int BLE_Login(int hApplication, byte[] rndPin, byte[] Pin,
            int[] uPinType) {
        LogUtil.d(TAG,"BLE_LogUtilin()");
        return BLE_Login(hApplication, 1, rndPin, Pin, uPinType);
    }
    /**
     * rndPin and Pin go together into one request for the given PIN type. uPinRetryCount is passed
     * to the decode step, which runs before the status check.
     */
    @Override
    public int BLE_Login(int hApplication, int uPinType, byte[] rndPin, byte[] Pin,
            int[] uPinRetryCount) {
        LogUtil.d(TAG, "BLE_LogUtilin()");
        this.setLastError(0);
        if (this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_VerifyPIN_Request(hApplication, uPinType,
                rndPin, Pin, buffer);

        if (buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }

        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if (apdu == null)
            return 3;

        int[] errorCode = new int[1];
        int rtn = packer.SKF_VerifyPIN_Response(apdu, errorCode, uPinRetryCount);
        if (rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if (errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;
    }
    
    /**
     * Sends only the application handle, using a 512-byte buffer and the size-based timeout. The
     * result is status only.
     */
    @Override
    public int BLE_ClearSecureState(int hApplication) {
        LogUtil.d(TAG,"BLE_ClearSecureState()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_ClearSecureState_Request(hApplication, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ClearSecureState_Response(apdu, errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;
    }

    /**
     * The same delegation as the four-argument BLE_Login: PIN type 1 is fixed and every other
     * argument passes through unchanged.
     */
    @Override
    public int BLE_ChangePin(int hApplication, byte[] rndPin, byte[] oldPin,
            byte[] newPin, int[] uRemainCount) {
        LogUtil.d(TAG,"BLE_ChangePin()");
        return BLE_ChangePin(hApplication, 1, rndPin, oldPin, newPin, uRemainCount);
    }
    /**
     * rndPin, oldPin and newPin are encoded together into one 512-byte request. uRemainCount goes
     * to the decode step, which runs before the status check.
     */
    @Override
    public int BLE_ChangePin(int hApplication,int uPinType,byte[] rndPin, byte[] oldPin,
            byte[] newPin, int[] uRemainCount) {
        LogUtil.d(TAG, "BLE_ChangePin()");
        this.setLastError(0);
        if (this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_ChangePIN_Request(hApplication, uPinType,
                rndPin, oldPin, newPin, buffer);

        if (buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }

        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if (apdu == null)
            return 3;

        int[] errorCode = new int[1];
        int rtn = packer.SKF_ChangePIN_Response(apdu, errorCode, uRemainCount);
        if (rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if (errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Names are appended to vecContainerName, which is never cleared first. Entries already in the
     * list stay ahead of the new ones, and a failure before the parse leaves the list unchanged.
     */
    @Override
    public int BLE_EnumContainers(int hApplication,
            List<String> vecContainerName) {
        LogUtil.d(TAG,"BLE_EnumContainers()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_EnumContainer_Request(hApplication, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        // The names area is given the reply's length as its capacity. Only the first length[0]
        // bytes are parsed.
        byte[] namesBuff = new byte[apdu.length];
        int[] length = new int[1];
        int rtn = packer.SKF_EnumContainer_Response(apdu, errorCode, namesBuff, length);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        // Splits the first length[0] bytes at zero bytes, and each non-empty run becomes one
        // string decoded with the platform default charset. Example: bytes a, b, 0, c, 0 with
        // length 5 give "ab" at i=2 and "c" at i=4. A zero at the current start index adds nothing
        // and does not move the start. Bytes after the last zero in range are not added.
        int index = 0;
        for(int i = 0;i<length[0];i++) {
            if(namesBuff[i] == 0
                    && index != i) {
                byte[] name = new byte[i - index];
                System.arraycopy(namesBuff, index, name, 0, i - index);
                vecContainerName.add(new String(name));
                index = i + 1;
            }
        }
        return 0;
    }

    /**
     * szContainerName is passed to the packer as given. hContainer receives the decoded container
     * handle.
     */
    @Override
    public int BLE_OpenContainer(int hApplication, byte[] szContainerName,
            int[] hContainer) {
        LogUtil.d(TAG,"BLE_OpenContainer()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_OpenContainer_Request(hApplication, szContainerName, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_OpenContainer_Response(apdu,errorCode,hContainer);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Takes two handles and returns status only; nothing is written back to the caller.
     */
    @Override
    public int BLE_CloseContainer(int hApplication, int hContainer) {
        LogUtil.d(TAG,"BLE_CloseContainer()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_CloseContainer_Request(hApplication, hContainer, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_CloseContainer_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * A single decode fills five one-element arrays: the container type, the two key sizes and the
     * two certificate lengths.
     */
    @Override
    public int BLE_GetContainerType(int hApplication, byte[] szContainerName,
            int[] uContainerType, int[] uSignKeyBits, int[] uExchKeyBits,
            int[] uSignCertLen, int[] uExchCertLen) {
        LogUtil.d(TAG,"BLE_GetContainerType()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_GetContainerType_Request(hApplication, szContainerName, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_GetContainerType_Response(apdu,errorCode,uContainerType,uSignKeyBits,uExchKeyBits,uSignCertLen,uExchCertLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * May take several round trips. Each round sends a fresh request and appends the returned
     * chunk to certBos. Status 27294 keeps the loop going, 36864 ends it, and any other status
     * returns 5. Every round uses a 10000 ms timeout. Example: chunks of 200 and then 150 bytes
     * give pulCertLen[0] = 350, copied into pbCert if it holds at least 350 bytes.
     */
    @Override
    public int BLE_ExportCertificate(int hApplication, int hContainer,
            int bSignFlag, byte[] pbCert, int[] pulCertLen) throws IllegalArgumentException {
        LogUtil.d(TAG,"BLE_ExportCertificate()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        
        boolean whileFlag = false;
        ByteArrayOutputStream certBos = new ByteArrayOutputStream();
        int isFirst = 1;
        do {
            byte[] buffer = new byte[512];
            int buff_length = packer.SKF_ExportCertificate_Request(hApplication, hContainer, bSignFlag, buffer);

            if (buff_length <= 0) {
                this.setLastError(-14);
                return 2;
            }

            byte[] apdu = new byte[buff_length];
            System.arraycopy(buffer, 0, apdu, 0, buff_length);
            apdu = send(apdu,10000);
            if (apdu == null)
                return 3;

            int[] errorCode = new int[1];
            int[] length = new int[1];
            // Each round decodes into a new buffer with the reply's length as capacity. Only
            // length[0] bytes of it are kept.
            byte[] _certTmp = new byte[apdu.length];
            int rtn = packer.SKF_ExportCertificate_Response(apdu, isFirst, errorCode,_certTmp, length);
            if (rtn != 0) {
                this.setLastError(rtn);
                return 4;
            }
            // The first decode gets isFirst 1, and every later round passes 0.
            isFirst = 0;
            // 27294：还有后续数据，继续读取
            if(errorCode[0] == 27294) {
                certBos.write(_certTmp, 0, length[0]);
                whileFlag = true;
            } else if(errorCode[0] != 36864) {
                this.setLastError(errorCode[0]);
                return 5;
            } else {
                certBos.write(_certTmp, 0, length[0]);
                // The total size is checked only at the end. A certificate larger than pbCert
                // throws IllegalArgumentException after all chunks have been read, with pulCertLen
                // untouched and lastErrorCode still 0.
                if(certBos.size() > pbCert.length)
                    throw new IllegalArgumentException();
                System.arraycopy(certBos.toByteArray(), 0, pbCert, 0, certBos.size());
                pulCertLen[0] = certBos.size();
                whileFlag = false;
            }
        }while(whileFlag);
        return 0;
    }
    /**
     * The data to sign, its length, the key spec and the encode type go into a 512-byte request.
     * pbSignature and pulSignLen are filled by the decode step.
     */
    @Override
    public int BLE_RSASignData(int hApplication, int hContainer, int keySpec,
            int inputEncodeType, byte[] inData, int inDataLen,
            byte[] pbSignature, int[] pulSignLen)
            throws NoSuchAlgorithmException {
        LogUtil.d(TAG,"BLE_RSASignData()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_RSASignData_Request(hApplication, hContainer, keySpec, inputEncodeType, inData, inDataLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_RSASignData_Response(apdu,errorCode,pbSignature,pulSignLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Takes no output arrays: a return of 0 is the only sign that the status was 36864. Data and
     * signature share one 512-byte request buffer.
     */
    @Override
    public int BLE_RSAVerify(int hApplication, int hContainer, int keySpec,
            int inputEncodeType, byte[] inData, int inDataLen,
            byte[] pbSignature, int uiSignLen)
            throws NoSuchAlgorithmException {
        LogUtil.d(TAG,"BLE_RSAVerify()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_RSAVerify_Request(hApplication, hContainer, keySpec, inputEncodeType, inData, inDataLen,
                pbSignature, uiSignLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_RSAVerify_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * The key bytes and their length travel in the request. pulKeyId is filled by the decode step,
     * which runs before the status check.
     */
    @Override
    public int BLE_SetSymtricKey(int hApplication, int hContainer, int algId,
            byte[] pbKey, int ulAlgKeyLen, int[] pulKeyId) {
        LogUtil.d(TAG,"BLE_SetSymtricKey()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_SetSymtricKey_Request(hApplication, hContainer, algId, pbKey, ulAlgKeyLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_SetSymtricKey_Response(apdu,errorCode,pulKeyId);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Identified by application, container and key id. The result is status only.
     */
    @Override
    public int BLE_DestroySymtricKey(int hApplication, int hContainer,
            int hSymKeyID) {
        LogUtil.d(TAG,"BLE_DestroySymtricKey()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_DestroySymtricKey_Request(hApplication, hContainer, hSymKeyID,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DestroySymtricKey_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;
    }

    /**
     * Both IV and usIVLen are passed to the encoder along with the mode. The result is status
     * only, using a 512-byte buffer.
     */
    @Override
    public int BLE_EncryptInit(int hApplication, int hContainer,
            int hSymKeyID, byte[] IV, int usIVLen, int usAlgMode) {
        LogUtil.d(TAG,"BLE_EncryptInit()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_EncryptInit_Request(hApplication, hContainer, hSymKeyID, IV,usIVLen,usAlgMode,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_EncryptInit_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * The encoder gets a 2048-byte scratch buffer here, and send still picks 5000 or 10000 ms from
     * the encoded length. pbEncryptedData and ulEncryptedLen are filled by decoding.
     */
    @Override
    public int BLE_EncryptUpdate(int hApplication, int hContainer,
            int hSymKeyID, byte[] inData, int ulDataLen, byte[] pbEncryptedData,
            int[] ulEncryptedLen) {
        LogUtil.d(TAG,"BLE_EncryptUpdate()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_EncryptUpdate_Request(hApplication, hContainer, hSymKeyID,
                inData, ulDataLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_EncryptUpdate_Response(apdu,errorCode,pbEncryptedData,ulEncryptedLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Same shape as BLE_EncryptUpdate, with a 2048-byte buffer. The decode step writes the last
     * output into pbEncryptedData and its length into ulEncryptedLen.
     */
    @Override
    public int BLE_EncryptFinal(int hApplication, int hContainer,
            int hSymKeyID, byte[] inData, int ulDataLen, byte[] pbEncryptedData,
            int[] ulEncryptedLen) {
        LogUtil.d(TAG,"BLE_EncryptFinal()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_EncryptFinal_Request(hApplication, hContainer, hSymKeyID,
                inData, ulDataLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_EncryptFinal_Response(apdu,errorCode,pbEncryptedData,ulEncryptedLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Decryption counterpart of BLE_EncryptInit: same arguments, 512-byte buffer and status-only
     * result.
     */
    @Override
    public int BLE_DecryptInit(int hApplication, int hContainer,
            int hSymKeyID, byte[] IV, int usIVLen, int usAlgMode) {
        LogUtil.d(TAG,"BLE_DecryptInit()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_DecryptInit_Request(hApplication, hContainer, hSymKeyID, IV,usIVLen,usAlgMode,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DecryptInit_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Decryption counterpart of BLE_EncryptUpdate, with a 2048-byte buffer. pbData and pulDataLen
     * are filled by decoding.
     */
    @Override
    public int BLE_DecryptUpdate(int hApplication, int hContainer,
            int hSymKeyID, byte[] encryptedData, int ulEncryptedLen,
            byte[] pbData, int[] pulDataLen) {
        LogUtil.d(TAG,"BLE_DecryptUpdate()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_DecryptUpdate_Request(hApplication, hContainer, hSymKeyID,
                encryptedData, ulEncryptedLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DecryptUpdate_Response(apdu,errorCode,pbData,pulDataLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Decryption counterpart of BLE_EncryptFinal. Its output goes to pbData and pulDataLen.
     */
    @Override
    public int BLE_DecryptFinal(int hApplication, int hContainer,
            int hSymKeyID, byte[] encryptedData, int ulEncryptedLen,
            byte[] pbData, int[] pulDataLen) {
        LogUtil.d(TAG,"BLE_DecryptFinal()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_DecryptFinal_Request(hApplication, hContainer, hSymKeyID,
                encryptedData, ulEncryptedLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DecryptFinal_Response(apdu,errorCode,pbData,pulDataLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Only the algorithm id is encoded; no data is sent, and the result is status only.
     */
    @Override
    public int BLE_DigestInit(int ulAlgID) {
        LogUtil.d(TAG,"BLE_DigestInit()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_DigestInit_Request(ulAlgID, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DigestInit_Response(apdu, errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Sends one chunk of ulDataLen bytes in a 2048-byte buffer and gets back only a status.
     */
    @Override
    public int BLE_DigestUpdate(byte[] inData, int ulDataLen) {
        LogUtil.d(TAG,"BLE_DigestUpdate()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_DigestUpdate_Request(inData, ulDataLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DigestUpdate_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Sends the last chunk and receives the hash into pbHashData, with its length in pulHashLen.
     */
    @Override
    public int BLE_DigestFinal(byte[] inData, int ulDataLen, byte[] pbHashData,
            int[] pulHashLen) {
        LogUtil.d(TAG,"BLE_DigestFinal()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_DigestFinal_Request(inData, ulDataLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DigestFinal_Response(apdu,errorCode,pbHashData,pulHashLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Uses an explicit 5000 ms timeout with the current apduMode, so even a 512-byte request does
     * not get the longer wait. Label, serial and memory size are filled by decoding.
     */
    @Override
    public int BLE_GetDevInfo(byte[] pbLabel, byte[] pbSN,
            int[] ulMemorySize) {
        LogUtil.d(TAG,"BLE_GetDevInfo()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_GetDevInfo_Request(buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu,5000);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_GetDevInfo_Response(apdu,errorCode,pbLabel,pbSN,ulMemorySize);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Selects the key by application, container and bSignFlag. The key blob and its length are
     * written by decoding.
     */
    @Override
    public int BLE_RSAExportPublicKey(int hApplication, int hContainer,
            int bSignFlag, byte[] publicKey, int[] pulBlobLen) {
        LogUtil.d(TAG,"BLE_RSAExportPublicKey()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_RSAExportPublicKey_Request(hApplication, hContainer, bSignFlag,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_RSAExportPublicKey_Response(apdu,errorCode,publicKey,pulBlobLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Rejects a dataLen above 512 with -6 before encoding, which shifts the later return codes up
     * by one: 3 for encoding, 4 for send, 5 for decode and 6 for status. Example: 512 passes and
     * 513 returns 2.
     */
    @Override
    public int BLE_ExtRSAEncrypt(byte[] pubKeyBlob, int blobLen,
            byte[] data, int dataLen, byte[] encData, int[] encDataLen) {
        LogUtil.d(TAG,"BLE_ExtRSAEncrypt()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        // 输入数据不能大于512
        if (dataLen > 512) {
            this.setLastError(-6);
            return 2;
        }

        // Only the first blobLen bytes of pubKeyBlob are encoded. System.arraycopy throws
        // IndexOutOfBoundsException if the array is shorter than blobLen.
        byte[] key = new byte[blobLen];
        System.arraycopy(pubKeyBlob, 0, key, 0, blobLen);
        
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ExtRSAEncrypt_Request(key, data, dataLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 3;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 4;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ExtRSAEncrypt_Response(apdu,errorCode,encData,encDataLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 5;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 6;
        }
        return 0;        
    }

    /**
     * Uses the device-held key chosen by keySpec. Output goes to Data and DataLen, with the usual
     * 1 to 5 return codes.
     */
    @Override
    public int BLE_RSADecrypt(int hApplication, int hContainer, int keySpec,
            byte[] EncryptedData, int EncryptedDataLen, byte[] Data,
            int[] DataLen) {
        LogUtil.d(TAG,"BLE_RSADecrypt()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_RSADecrypt_Request(hApplication, hContainer,keySpec,EncryptedData,EncryptedDataLen,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_RSADecrypt_Response(apdu,errorCode,Data,DataLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Copies blobLen key bytes in the same way as BLE_ExtRSAEncrypt but has no data length limit,
     * so its codes stay at 1 to 5.
     */
    @Override
    public int BLE_ExtRSAVerify(byte[] pubKeyBlob, int blobLen, int iEncodeType,
            byte[] pbData, int dataLen, byte[] pbSignature, int signatureLen)
            throws NoSuchAlgorithmException {
        LogUtil.d(TAG,"BLE_ExtRSAVerify()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] blob = new byte[blobLen];
        System.arraycopy(pubKeyBlob, 0, blob, 0, blobLen);
        
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ExtRSAVerify_Request(blob, iEncodeType, pbData, dataLen, pbSignature,signatureLen,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ExtRSAVerify_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Limits ulDataLen to 1024 (-6, return 2), so the codes run 1 to 6. Example: 1024 passes and
     * 1025 is rejected. The full length of userId is sent as its length, so userId must not be
     * null.
     */
    @Override
    public int BLE_ECCSignData(int hApplication, int hContainer,
            int inputEncodeType, int keySpec, byte[] userId, byte[] pbData,
            int ulDataLen, byte[] pbSignature, int[] pulSignLen) {
        LogUtil.d(TAG,"BLE_ECCSignData()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        if(ulDataLen>1024){
            this.setLastError(-6);
            return 2;
        }
        
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ECCSignData_Request(hApplication, hContainer,inputEncodeType,keySpec,userId,userId.length,pbData,ulDataLen,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 3;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 4;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ECCSignData_Response(apdu,errorCode,pbSignature,pulSignLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 5;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 6;
        }
        return 0;        
    }

    /**
     * Same 1024 limit, applied to dataLen, and the same blobLen copy of the public key. Success is
     * shown only by a return of 0.
     */
    @Override
    public int BLE_ECCVerify(byte[] pubKeyBlob, int blobLen, byte[] pbData,
            int dataLen, byte[] pbSignature, int signatureLen) {
        LogUtil.d(TAG,"BLE_ECCVerify()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        if(dataLen>1024){
            this.setLastError(-6);
            return 2;
        }
        
        byte[] key = new byte[blobLen];
        System.arraycopy(pubKeyBlob, 0, key, 0, blobLen);
        
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ECCVerify_Request(key, pbData, dataLen, pbSignature,signatureLen,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 3;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 4;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ECCVerify_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 5;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 6;
        }
        return 0;        
    }

    /**
     * The 1024 limit applies to PlainTextLen. CipherText and CipherTextLen are filled by decoding,
     * and codes run 1 to 6.
     */
    @Override
    public int BLE_ExtECCEncrypt(byte[] pubKeyBlob, int blobLen,
            byte[] pbPlainText, int PlainTextLen, byte[] CipherText,
            int[] CipherTextLen) {
        LogUtil.d(TAG,"BLE_ExtECCEncrypt()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        if (PlainTextLen > 1024) {
            this.setLastError(-6);
            return 2;
        }

        byte[] key = new byte[blobLen];
        System.arraycopy(pubKeyBlob, 0, key, 0, blobLen);
        
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ExtECCEncrypt_Request(key, pbPlainText,PlainTextLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 3;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 4;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ExtECCEncrypt_Response(apdu,errorCode,CipherText,CipherTextLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 5;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 6;
        }
        return 0;        
    }

    /**
     * Decrypts with the container key chosen by keySpec. There is no input length check, so codes
     * stay at 1 to 5.
     */
    @Override
    public int BLE_ECCPrivateDecrypt(int hApplication, int hContainer,
            int keySpec, byte[] CipherText, int CipherTextLen, byte[] PlainText,
            int[] PlainTextLen) {
        LogUtil.d(TAG,"BLE_ECCPrivateDecrypt()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ECCPrivateDecrypt_Request(hApplication, hContainer,keySpec,CipherText,CipherTextLen,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ECCPrivateDecrypt_Response(apdu,errorCode,PlainText,PlainTextLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }
    /**
     * Parses the name list in the same way as BLE_EnumContainers and appends to vecFileName
     * without clearing it.
     */
    @Override
    public int BLE_EnumFiles(int hApplication, List<String> vecFileName) {
        LogUtil.d(TAG,"BLE_EnumFiles()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_EnumFiles_Request(hApplication, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        byte[] filesBuff = new byte[apdu.length];
        int[] length = new int[1];
        int rtn = packer.SKF_EnumFiles_Response(apdu, errorCode, filesBuff, length);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        int index = 0;
        for(int i = 0;i<length[0];i++) {
            if(filesBuff[i] == 0
                    && index != i) {
                byte[] file = new byte[i - index];
                System.arraycopy(filesBuff, index, file, 0, i - index);
                vecFileName.add(new String(file));
                index = i + 1;
            }
        }
        return 0;
    }

    /**
     * The file size and both access rights are filled by one decode of the reply.
     */
    @Override
    public int BLE_GetFileInfo(int hApplication, byte[] szFileName,
            int[] uFileSize, int[] uReadRights, int[] uWriteRights) {
        LogUtil.d(TAG,"BLE_GetFileInfo()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_GetFileInfo_Request(hApplication, szFileName, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_GetFileInfo_Response(apdu,errorCode,uFileSize,uReadRights,uWriteRights);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Uses a fixed 10000 ms timeout. The offset and requested size go in the request, and pbData
     * and uResultLen receive the bytes read.
     */
    @Override
    public int BLE_ReadFile(int hApplication, byte[] szFileName, int uOffset,
            int uReSize, byte[] pbData, int[] uResultLen) {
        LogUtil.d(TAG,"BLE_ReadFile()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_ReadFile_Request(hApplication, szFileName, uOffset, uReSize, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu,10000); 
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ReadFile_Response(apdu,errorCode, pbData,uResultLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * The data goes in a 2048-byte request, and send picks the timeout from its encoded length.
     * The result is status only.
     */
    @Override
    public int BLE_WriteFile(int hApplication, byte[] szFileName, int uOffset,
            byte[] pbData, int uSize) {
        LogUtil.d(TAG,"BLE_WriteFile()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_WriteFile_Request(hApplication, szFileName, uOffset, pbData, uSize, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_WriteFile_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Reads under errorCodeLock. The value is whatever the most recent setter call, from any
     * thread, left there.
     */
    @Override
    public int BLE_GetLastError() {
        LogUtil.d(TAG,"BLE_GetLastError()");
        synchronized (errorCodeLock) {
            return this.lastErrorCode;
        }
    }

    /**
     * Lets callers overwrite the stored error. It uses the same lock as setLastError and differs
     * only in its log text.
     */
    @Override
    public void BLE_SetLastError(int errorCode) {
        LogUtil.d(TAG, "BLE_SetLastError() - errorCode:" + errorCode);
        synchronized (errorCodeLock) {
            this.lastErrorCode = errorCode;
        }
    }
    
    /**
     * Returns the value last passed to setWorkState, or 0 if it was never called.
     */
    @Override
    public int getWorkState() {
        LogUtil.d(TAG,"getWorkState()");
        return this.workState;
    }
    /**
     * Stores the value without a lock and without checking it.
     */
    @Override
    public void setWorkState(int state) {
        LogUtil.d(TAG,"setWorkState()");
        this.workState = state;
    }
    /**
     * Every internal failure path stores its code through this method. It is public, so other code
     * can set the value too.
     */
    public void setLastError(int errorCode) {
        LogUtil.d(TAG,"setLastError() errorCode:"+errorCode);
        synchronized (errorCodeLock) {
            this.lastErrorCode = errorCode;
        }
    }

    /**
     * Encodes the name, size and both rights into a 2048-byte request. The result is status only.
     */
    @Override
    public int BLE_CreaterFile(int hApplication, byte[] szFileName, int uSize,
            int uReadRights, int uWriteRights) {
        LogUtil.d(TAG,"BLE_CreaterFile()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_CreaterFile_Request(hApplication, szFileName, uSize,uReadRights,uWriteRights,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_CreaterFile_Response(apdu, errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Sends the file name in a 2048-byte request; status only.
     */
    @Override
    public int BLE_DeleteFile(int hApplication, byte[] szFileName) {
        LogUtil.d(TAG,"BLE_DeleteFile()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_DeleteFile_Request(hApplication, szFileName, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DeleteFile_Response(apdu, errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Sends the label bytes as given; status only.
     */
    @Override
    public int BLE_SetLabel(byte[] szLabel) {
        LogUtil.d(TAG,"BLE_SetLabel()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_SetLabel_Request(szLabel, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_SetLabel_Response(apdu, errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * The maximum count, the remaining count and the default-PIN flag are filled by one decode.
     */
    @Override
    public int BLE_GetPINInfo(int hApplication, int uPINType,
            int[] uMaxRetryCount, int[] uRemainRetryCount, int[] bDefaultPin) {
        LogUtil.d(TAG,"BLE_GetPINInfo()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_GetPINInfo_Request(hApplication, uPINType, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_GetPINInfo_Response(apdu, errorCode, uMaxRetryCount,uRemainRetryCount,bDefaultPin);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * rndPin, SOPin and newUpin go into one request. remainCount is handed to the decode step.
     */
    @Override
    public int BLE_UnblockPIN(int hApplication, byte[] rndPin, byte[] SOPin,
            byte[] newUpin, int[] remainCount) {
        LogUtil.d(TAG,"BLE_UnblockPIN()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_UnblockPIN_Request(hApplication, rndPin, SOPin, newUpin,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_UnblockPIN_Response(apdu,errorCode,remainCount);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Encodes the container name, and hContainer receives the decoded handle.
     */
    @Override
    public int BLE_CreateContainer(int hApplication, byte[] szConName,
            int[] hContainer) {
        LogUtil.d(TAG,"BLE_CreateContainer()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_CreateContainer_Request(hApplication, szConName, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_CreateContainer_Response(apdu,errorCode,hContainer);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Sends the name in a 2048-byte request; status only.
     */
    @Override
    public int BLE_DeleteContainer(int hApplication, byte[] szConName) {
        LogUtil.d(TAG,"BLE_DeleteContainer()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_DeleteContainer_Request(hApplication, szConName, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_DeleteContainer_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * The whole certificate must fit in one 2048-byte encoded request. There is no chunking like
     * in BLE_ExportCertificate.
     */
    @Override
    public int BLE_ImportCertificate(int hApplication, int hContainer,
            int bSignFlag, int bCalculate, byte[] pbCert, int ulCertLen) {
        LogUtil.d(TAG,"BLE_ImportCertificate()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ImportCertificate_Request(hApplication, hContainer, bSignFlag, bCalculate, pbCert, ulCertLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ImportCertificate_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * The timeout depends on the modulus length, not on the request size.
     */
    @Override
    public int BLE_GenRSAKeyPair(int hApplication, int hContainer,
            int bSignFlag, int nModulusLen, byte[] pbDERRSAPublicKey,
            int[] pulDERKeyLen) {
        LogUtil.d(TAG,"BLE_GenRSAKeyPair()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_GenRSAKeyPair_Request(hApplication, hContainer, bSignFlag,nModulusLen,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        // Example: nModulusLen 1024 waits 10000 ms, and 2048 waits 30000 ms.
        if(nModulusLen < 1025){
            apdu = send(apdu,10000);
        }else{
            apdu = send(apdu,30000);
        }
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_GenRSAKeyPair_Response(apdu,errorCode,pbDERRSAPublicKey,pulDERKeyLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * All key parts, including wrappedKey and encryptedData with their lengths plus phase and
     * bitLen, go into one 2048-byte request. The result is status only.
     */
    @Override
    public int BLE_ImportRSAKeyPair(int appId, int containerId, int algId, int phase, int bitLen, byte[] wrappedKey,
            int wrappedKeyLen, byte[] encryptedData, int encryptedDataLen) {
        LogUtil.d(TAG,"BLE_ImportRSAKeyPair()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ImportRSAKeyPair_Request(appId, containerId, algId, phase, bitLen, wrappedKey, wrappedKeyLen, encryptedData, encryptedDataLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ImportRSAKeyPair_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Uses the size-based timeout of send(data), unlike BLE_GenRSAKeyPair. The output parameters
     * keep their RSA names but receive this call's decoded public key.
     */
    @Override
    public int BLE_GenECCKeyPair(int hApplication, int hContainer,
            int bSignFlag, int nModulusLen, byte[] pbDERRSAPublicKey,
            int[] pulDERKeyLen) {
        LogUtil.d(TAG,"BLE_GenECCKeyPair()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_GenECCKeyPair_Request(hApplication, hContainer, bSignFlag, nModulusLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_GenECCKeyPair_Response(apdu,errorCode,pbDERRSAPublicKey,pulDERKeyLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Sends the wrapped key with its length; status only.
     */
    @Override
    public int BLE_ImportECCKeyPair(int hApplication, int hContainer,
            byte[] pbWrappedKey, int ulWrappedKeyLen) {
        LogUtil.d(TAG,"BLE_ImportECCKeyPair()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ImportECCKeyPair_Request(hApplication, hContainer, pbWrappedKey, ulWrappedKeyLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ImportECCKeyPair_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Sends the blob of blobLen bytes with the sign and calculate flags; status only.
     */
    @Override
    public int BLE_ImportExtRSAKeyPair(int hApplication, int hContainer,
            int bSignFlag, int bCalculate, byte[] pbCert, int blobLen) {
        LogUtil.d(TAG,"BLE_ImportExtRSAKeyPair()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_ImportExtRSAKeyPair_Request(hApplication, hContainer, bSignFlag,bCalculate,pbCert,blobLen,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ImportExtRSAKeyPair_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Encodes the flash flag and interval into a 2048-byte request. The result is status only.
     */
    @Override
    public int BLE_LedControl(int blflash, int interval) {
        LogUtil.d(TAG,"BLE_LedControl() - state:"+blflash+" interval:"+interval);
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_LedControl_Request(blflash, interval,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_LedControl_Response(apdu,errorCode);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }

    /**
     * Same flow as BLE_RSAExportPublicKey, with a 512-byte buffer. pbBlob and pulBlobLen are
     * filled by decoding.
     */
    @Override
    public int BLE_ECCExportPublicKey(int hApplication, int hContainer,
            int bSignFlag, byte[] pbBlob, int[] pulBlobLen) {
        LogUtil.d(TAG,"BLE_ECCExportPublicKey()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }
        byte[] buffer = new byte[512];
        int buff_length = packer.SKF_ECCExportPublicKey_Request(hApplication, hContainer, bSignFlag,buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_ECCExportPublicKey_Response(apdu,errorCode,pbBlob,pulBlobLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0;        
    }
    
    /**
     * No connection check, lastErrorCode reset or device round trip happens here. The result is
     * whatever packer.SKF_SM3Digest returns.
     */
    @Override
    public int BLE_SM3Digest(byte[] pbData, int ulDataLen, byte[] pbHashData, int[] pulHashLen) {
        LogUtil.d(TAG,"BLE_SM3Digest()");
        return this.packer.SKF_SM3Digest(pbData, ulDataLen, pbHashData, pulHashLen);
    }

    /**
     * Encodes src with the given key spec into a 2048-byte request. dest and destLen are filled by
     * decoding.
     */
    @Override
    public int BLE_RSAEncrypt(int hDev, int hEncrypt, int keySpec, byte[] src, int srcLen, byte[] dest, int[] destLen) {
        LogUtil.d(TAG,"BLE_RSAEncrypt()");
        this.setLastError(0);
        if(this.bleGattDrive.getConnState() != 3) {
            this.setLastError(-10);
            return 1;
        }

        byte[] buffer = new byte[2048];
        int buff_length = packer.SKF_RSAEncrypt_Request(hDev, hEncrypt, keySpec, src, srcLen, buffer);
        
        if(buff_length <= 0) {
            this.setLastError(-14);
            return 2;
        }
        
        byte[] apdu = new byte[buff_length];
        System.arraycopy(buffer, 0, apdu, 0, buff_length);
        apdu = send(apdu);
        if(apdu == null)
            return 3;
        
        int[] errorCode = new int[1];
        int rtn = packer.SKF_RSAEncrypt_Response(apdu,errorCode, dest, destLen);
        if(rtn != 0) {
            this.setLastError(rtn);
            return 4;
        }
        if(errorCode[0] != 36864) {
            this.setLastError(errorCode[0]);
            return 5;
        }
        return 0; 
    }
    
    /**
     * Updates both the static field that send uses as its protocol and the packer's own mode. The
     * version switch in init changes only the static field.
     */
    @Override
    public void setApduMode(int mode) {
        BleMessageService.apduMode = mode;
        packer.SKF_SetApduMode(mode);
    }
    
    /**
     * Reads the static field, so it reports the last value set by any instance.
     */
    @Override
    public int getApduMode() {
        return BleMessageService.apduMode;
    }
}
