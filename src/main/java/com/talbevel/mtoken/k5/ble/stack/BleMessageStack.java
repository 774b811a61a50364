/*
 * Frames APDU payloads into @STX…@ETX packets, writes them to a BLE characteristic, and hands the
 * device's matching response back to the caller. Incoming notifications reach onReceive, which
 * appends the bytes to a shared pool and wakes a worker thread. The worker extracts whole packets,
 * checks the echoed counter byte and the error code, then sets the static send state, stores the
 * packet in readBuffer and notifies send_lock. write blocks on send_lock after each send and
 * retries up to three times; read then unpacks readBuffer. setGattDrive must be called before
 * init, and init starts the worker only while the connection state is 3.
 */
package com.talbevel.mtoken.k5.ble.stack;

import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.util.Int2Bytes;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 数据收发的栈, 负责数据的打包和解包 (关于接口函数的描述, 请参考接口)
 */
public class BleMessageStack extends MessageStack {

	/** 日志标识 */
	private static final String TAG	= BleMessageStack.class.getSimpleName();
	/** 发送成功 */
	private static final int SEND_OK	= 0;
	/** 发送中 */
	private static final int SEND_ING	= 1;
	/** 已写入请求等待响应 */
	private static final int SEND_WAIT	= 2;
	/** 超时 */
	private static final int SEND_TIMEOUT	= 3;
	/** 写入数据失败 */
	private static final int SEND_DATA		= 4;
	/** 协议失败 (密钥协商失败) */
	private static final int SEND_PROTOCOL	= 5;
	/**
	 * 数据包尾部自增量
	 */
	private static volatile byte	counter	= -128;
	/**
	 * 缓冲池
	 * 接收数据时: 将蓝牙读出的数据放入
	 * 发送数据时: 被线程取走解析, 放入 readBuffer
	 */
	private ByteArrayOutputStream pool;
	/**
	 * 工作线程解析出的完整响应数据包, 由 read() 解包取出有效载荷
	 */
	private byte[] readBuffer;
	/** 蓝牙连接控制器 */
	private BleGattDrive bleDrive;
	/** 数据包的头 */
	private static final byte[] _STX = "@STX".getBytes();
	/** 数据包的尾 */
	private static final byte[] _ETX = "@ETX".getBytes();
	/** 最长等待时间 */
	private int timeOut;
	/** 发送状态机 */
	private static int sendState	= SEND_OK;
	/** 用于发送线程的同步锁 */
	private static final Object send_lock	= new Object();
	/** 数据解析接收线程唤起器 */
	private WorkThread work;

	/**
	 * Registers this stack as the driver's receive callback before storing the driver; write, init
	 * and bleSendApdu all dereference bleDrive, so this must run first.
	 */
	@Override
	public void setGattDrive(BleGattDrive bleDrive) {
		/** 在驱动中注册该对象, 以侦测 BLE 数据接收事件 */
		bleDrive.registerReceive(this);
		this.bleDrive = bleDrive;
	}

	@Override
	public int getTimeOut() {
		LogUtil.d(TAG, "getTimeOut()");
		return timeOut;
	}

	@Override
	public void setTimeOut(int timeOut) {
		LogUtil.d(TAG, "setTimeOut() timeOut:"+timeOut);
		this.timeOut = timeOut;
	}

	/**
	 * The pool is written under this object's monitor, the same one extract and destroy hold, so
	 * the worker never reads a half-appended chunk. signaled is set before notify so a wake-up
	 * sent while the worker is busy is still seen at its next wait check. Throws
	 * IllegalStateException while pool is null, that is before init or after destroy.
	 */
	@Override
	public  void onReceive(byte[] buffer,String random) throws IOException{
		LogUtil.d(TAG, "onReceive() - buffer:"
								+ Byte2HexStr(buffer, buffer.length) + " random: " + random);
		if (pool != null) {
			synchronized(this) {
				pool.write(buffer); // 将读取到的缓冲区内容放入到缓冲池中
			}
			synchronized(work) {
				LogUtil.d(TAG, "WorkThread.notify() - random:"+random);
				work.signaled = true;
				work.notify(); // 唤醒工作进程
			}
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Sends the whole array as a secure APDU with offset 0.
	 */
	@Override
	public int write(byte[] apdu) {
		LogUtil.d(TAG, "write()");
		return write(apdu, 0, apdu.length, UART_OP_SECURITY_APDU);
	}

	/**
	 * Returns 0 on success; 1 when padding gives null; 2 for an unknown protocol or no connection;
	 * 3 when bleSendApdu fails; 4 if interrupted; 5 if the connection drops while waiting; 6 on
	 * key exchange failure; 7 on an unexpected state; 8 after three tries without success.
	 */
	@Override
	public int write(byte[] apdu, int off, int len, int protocol) {
		LogUtil.d(TAG, "writeEx()");
		/** 打包 */
		byte[] cmd = padding(apdu, off, len);
		if (cmd == null) {
			return 1;
		}
		switch(protocol) {
			/** 通用命令发送与接收 */
			case UART_OP_GENERIC_APDU:
				/** 密态下发送安全通讯类型的命令 */
			case UART_OP_SECURITY_APDU:
				/** 串口设置内容指令解析器 */
			case UART_OP_SETPPS:
				/** 蓝牙密钥协商 */
			case UART_OP_KEYEXCHG:
				/** 蓝牙取内部认证数据 */
			case UART_OP_INTERNALAUTH:
				/** 销毁会话 */
			case UART_OP_DESTROYSESSION:
				// Byte 4 is the protocol slot, which padding leaves zero.
				cmd[4] = (byte)protocol;
				break;
			default:
				return 2;
		}
		/**
		 * 蓝牙连接器有效 (连接状态为 3)
		 */
		if (bleDrive.getConnState() == 3) {
			/** 最多尝试 3 次 */
			for (int trys = 0; trys < 3; trys++) {
				// counter is a byte starting at -128, so the first frame carries -127, and after
				// 127 it wraps to -128. Each retry gets a new value, and the worker accepts only a
				// response whose byte 5 equals the current counter. Answers to earlier tries are
				// therefore dropped.
				cmd[5] = ++counter; // 打包包尾自增量
				LogUtil.w(TAG, Byte2HexStr(cmd, cmd.length));
				int rtn = bleSendApdu(cmd);
				if (rtn != SEND_OK) {
					return 3;
				}
				/** 等待接收线程的响应 */
				synchronized(send_lock) {
					try {
						LogUtil.d(TAG, "send_lock.waiting()");
						// Object.wait(0) has no time limit, so a timeOut of 0 blocks until the
						// worker notifies. If nothing changes sendState in time, it stays
						// SEND_WAIT and is handled as a timeout.
						send_lock.wait(timeOut);  // 仅等待 timeOut 毫秒
						LogUtil.d(TAG, "send_lock.waited()");
					} catch (InterruptedException e) {
						LogUtil.e(TAG, "send_lock.wait()", e);
						return SEND_DATA;
					}
				}
				// SEND_WAIT and SEND_DATA leave the switch and start the next try with a new
				// counter; every other state ends the call.
				switch(sendState) {
					case SEND_OK:			// 发送成功
						LogUtil.d(TAG, "Send success");
						return SEND_OK;
					case SEND_WAIT:			// 已发送数据, 未等到响应
						if (bleDrive.getConnState() != 3) {
							LogUtil.d(TAG, "The connection is not valid.");
							// 不合法的 BLE 连接
							return SEND_PROTOCOL;
						}
						LogUtil.w(TAG, "Send timeout " + trys);
						break;
					case SEND_DATA:			// 写入数据失败
						LogUtil.w(TAG, "Send failed");
						break;
					case SEND_PROTOCOL:		// 密钥协商失败
						LogUtil.w(TAG, "Key exchange failed");
						return 6;
					default:
						return 7;
				}
			}
			return 8;
		} else {
			return 2;
		}
	}

	@Override
	public byte[] read() {
		LogUtil.d(TAG, "read()");
		return read(UART_OP_SECURITY_APDU);
	}

	/**
	 * Returns the payload of the last response packet the worker stored, or null when that
	 * packet's error code is non-zero.
	 */
	@Override
	public byte[] read(int protocol) {
		LogUtil.d(TAG, "readEx()");
		return unpadding(readBuffer);
	}

	/**
	 * 通过 BLE 连接发送数据
	 * @param cmd 数据内容
	 * @return 发送状态
	 */
	public int bleSendApdu(byte[] cmd) {
		// Sends the frame in the layout padding builds. Example: a 45-byte payload gives a 61-byte
		// frame, sent as 8 header bytes, two 20-byte pieces, one 5-byte piece, then 8 trailer
		// bytes. Codes 1 to 5 mark the step that failed and leave sendState at SEND_ING; success
		// leaves it at SEND_WAIT.
		LogUtil.d(TAG, "bleSendApdu()  counter: " + counter);
		/** 将当前工作状态设定为"发送中" */
		sendState = SEND_ING;
		/** 获取蓝牙写特征对象 */
		BluetoothGattCharacteristic writeCharacteristic = bleDrive.getWriteCharacteristic();
		if (writeCharacteristic == null) {
			return 1;
		}
		/** 提取数据包头发送 */
		byte[] stx = new byte[8];
		System.arraycopy(cmd, 0, stx, 0, 8);
		writeCharacteristic.setValue(stx);
		boolean sendFlag = bleDrive.writeCharacteristic(writeCharacteristic);
		if (!sendFlag) {
			return 2;
		}
		/** 提取数据包真实有效载荷数据 */
		byte[] data = new byte[cmd.length - 16];
		System.arraycopy(cmd, 8, data, 0, data.length);
		/** 完整的 20 字节分包数 */
		int nCount = data.length / 20;
		/** 循环剩余字节数 */
		int left = data.length %20;
		/** 按每包 20 个字节的规则写入蓝牙 */
		for (int i = 0; i < nCount; i++) {
			byte[] tmp = new byte[20];
			System.arraycopy(data, i * 20, tmp, 0, 20);
			writeCharacteristic.setValue(tmp);
			sendFlag = bleDrive.writeCharacteristic(writeCharacteristic);
			if (!sendFlag) {
				return 3;
			}
		}
		/** 写入数据包中用不满 20 字节的剩余数据内容*/
		if (left > 0 ) {
			byte[] tmp = new byte[left];
			System.arraycopy(data, nCount * 20, tmp, 0 ,left);
			writeCharacteristic.setValue(tmp);
			sendFlag = bleDrive.writeCharacteristic(writeCharacteristic);
			if (!sendFlag) {
				return 4;
			}
		}
		/** 写入包尾, 标志数据包传输结束 */
		byte[] etx = new byte[8];
		// The last 8 bytes are the four-byte error-code slot followed by @ETX.
		System.arraycopy(cmd, cmd.length - 8, etx, 0, 8);
		writeCharacteristic.setValue(etx);
		sendFlag = bleDrive.writeCharacteristic(writeCharacteristic);
		if (!sendFlag) {
			return 5;
		}
		/** 发送完毕, 将状态更改为"等待返回" */
		sendState = SEND_WAIT;
		return SEND_OK;
	}

	/**
	 * Stops any previous worker before replacing the pool, then clears readBuffer so bytes from an
	 * earlier session are not parsed.
	 */
	@Override
	public void init() {
		LogUtil.d(TAG, "init()");
		if (bleDrive.getConnState() == 3) {
			if (work != null) { // 如果有必要, 则关闭之前已经存在的工作线程
				work.cancel();
				work = null;
			}
			pool = new ByteArrayOutputStream(4096);
			readBuffer = null;
			work = new WorkThread(); // 拉起数据接收线程
			work.start();
		}
	}

	/**
	 * Synchronized with onReceive's pool write and with extract. After this runs, onReceive throws
	 * IllegalStateException until init runs again.
	 */
	@Override
	public synchronized void destroy()  {
		LogUtil.d(TAG, "destroy()");
		if(work!= null) {
			work.cancel();
			work = null;
		}
		pool = null;
		readBuffer = null;
	}

	/**
	 * 提取缓冲池中一个完整的数据包.
	 * 递归算法
	 */
	private synchronized byte[] extract() {
		// Finds the first @ETX, then the nearest @STX at or before it, so junk or an earlier
		// unmatched header is discarded. Example: "@STX..A..@STX..B..@ETX" yields only the second
		// frame. Bytes after @ETX stay in the pool for the next call.
		LogUtil.d(TAG, "extract()");
		byte[] buffer = pool.toByteArray();
		/** 定位包尾位置 */
		int endIndex = indexOf(buffer, _ETX);
		/** 未找到包尾 */
		if (endIndex == -1) {
			// 半个包没到, 吊起来
			return null;
		}
		/** 获取余下字节数组的长度 */
		int extarlen = buffer.length - (endIndex + 4);
		/** 定位到包头位置 */
		int beginIndex = lastIndexOf(buffer, _STX, endIndex);
		/** 未找到包头, 将包尾后的数据存放至缓冲池 */
		if ( beginIndex == -1) {
			// With no header before the first trailer, everything through that trailer is dropped.
			// It recurses only if at least 16 bytes remain, the size of a frame with an empty
			// payload.
			pool.reset();
			pool.write(buffer, endIndex + 4, extarlen);
			/** 如果剩余的数量够一个包, 再取一次 */
			if (extarlen >= 16) {
				return extract();
			} else {
				return null;
			}
		}
		/** 找到完整包 */
		ByteArrayOutputStream _tmp = new ByteArrayOutputStream();
		// The length includes the 4 bytes of @ETX.
		int len = endIndex - beginIndex + 4;
		_tmp.write(buffer, beginIndex, len);
		/** 清空缓冲池, 将包尾后的数据存放至缓冲池 */
		pool.reset();
		pool.write(buffer, endIndex + 4, extarlen);
		/** 返回缓冲内容 */
		return _tmp.toByteArray();
	}

	/**
	 * 在数组中查找 SubArray
	 * @param buffer 数组
	 * @param value SubArray
	 * @return 首次出现的索引位置, 没有找到则返回 -1  ( 未找到有效包头/尾 )
	 */
	private int indexOf(byte[] buffer, byte[] value) {
		// buff_len is the last start index where a full match still fits. When buffer is shorter
		// than value it is negative, the loop is skipped and -1 is returned.
		int buff_len = buffer.length - value.length;
		int val_len = value.length;
		int i, j;
		/** 穷举算法 */
		for (i = 0; i <= buff_len; i++) { // 循环至有效遍历终点
			if (buffer[i] == value[0]) {
				if (val_len > 1) {
					for (j = 1; j < val_len; j++) {
						if (buffer[i + j] != value[j]) {
							break;
						} else if (j == val_len - 1) {
							return i;
						}
					}
				} else {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 在数组中从指定位置向前查找 SubArray
	 * @param buffer 数组
	 * @param value SubArray
	 * @param fromIndex 起始搜索位置
	 * @return 不晚于起始位置的最后一次出现的索引位置, 没有找到则返回 -1  ( 未找到有效包头/尾 )
	 */
	private int lastIndexOf(byte[] buffer, byte[] value, int fromIndex) {
		int val_len = value.length; // 子序列长度
		int i, j;
		// Clamps the start so that i + j stays inside buffer; extract passes endIndex, so a header
		// beginning exactly at the trailer is never matched.
		if (fromIndex > buffer.length - val_len) {
			fromIndex = buffer.length - val_len; // 比较起始位置为: 源长度-子序列长度
		}
		/** 穷举算法 */
		for (i = fromIndex; i >= 0; i--) { // 循环至有效遍历终点
			 // 如果第一个字符相同才继续判断，否则直接前移一位
			if (buffer[i] == value[0]) {
				if (val_len > 1) {
					for (j = 1; j < val_len; j++) {
						if (buffer[i + j] != value[j]) {
							break; // 判断是否每位都相等
						} else if (j == val_len - 1) {
							return i;
						}
					}
				} else {
					return i;
				}
			}
		}
		return -1; // 索引返回-1表示未匹配到
	}

	/**
	 *  数据包打包方法
	 * @param apdu 源数据
	 * @return 被打包进蓝牙 Gatt 通讯协议包的输出数据
	 */
	public static byte[] padding(byte[] apdu, int off, int length) {
		// The frame is payload + 16 bytes. Bytes 0-3 hold @STX, 4 the protocol and 5 the counter
		// (both set by write), 6-7 the two-byte length, then the payload from 8. Four zero bytes
		// follow, then @ETX. Example: a 3-byte payload gives a 19-byte frame with @ETX at index
		// 15.
		LogUtil.d(TAG, "padding()");
		byte[] BLELen = Int2Bytes.int2byte(length,2, false);
		byte[] CMD = new byte[_STX.length + 4 + length+4+_ETX.length];
		System.arraycopy(_STX, 0, CMD, 0, 4);
		System.arraycopy(BLELen, 0, CMD, 6, 2);
		System.arraycopy(apdu, off, CMD, 8, length);
		System.arraycopy(_ETX, 0, CMD, 8+length+4, 4);
		return CMD;
	}

	/**
	 * 从数据包中提取有效载荷的方法
	 * @param CMD 输入的数据包
	 * @return 数据包中的有效载荷
	 */
	public static byte[] unpadding(byte[] CMD) {
		// Reuses the error-code check, so a frame with a bad header, too few bytes or a non-zero
		// code yields null. Otherwise it copies length bytes from offset 8.
		LogUtil.d(TAG, "unpadding()");
		/** 获取错误码 */
		int e = getApduErrorCode(CMD);
		if (e != 0) {
			return null;
		}
		/** 获取有效载荷的长度 */
		byte[] BLELen = new byte[2];
		BLELen[0] = CMD[6];
		BLELen[1] = CMD[7];
		int length = Int2Bytes.bytes2int(BLELen, false);
		/** 提取有效载荷数据 */
		byte[] apdu = new byte[length];
		System.arraycopy(CMD, 8, apdu, 0, length);
		return apdu;
	}

	/**
	 * 解析数据包中响应码
	 * @param cmd 蓝牙 Gatt 通讯协议数据包
	 * @return 响应码
	 */
	public static int getApduErrorCode(byte[] cmd) {
		// The code is the four bytes right after the payload, at index 8 + len, decoded in the
		// same byte order as the length. Returns -6 when the frame doesn't start with @STX, and
		// -11 when those bytes lie past the end.
		LogUtil.d(TAG, "getApduErrorCode() - cmd: " + Byte2HexStr(cmd, cmd.length));
		String recv_data = new String(cmd);
		if (!recv_data.startsWith("@STX")) {
			return -6;
		}
		/** 提取数据包中有效载荷的长度 */
		byte[] BLELen = new byte[2];
		BLELen[0] = cmd[6];
		BLELen[1] = cmd[7];
		int _BLELen = Int2Bytes.bytes2int(BLELen,false);
		/** 提取数据包中的响应码 */
		byte[] ErrorCode = new byte[4];
		try {
			ErrorCode[0] = cmd[_STX.length + BLELen.length + 2 + _BLELen];
			ErrorCode[1] = cmd[_STX.length + BLELen.length + 2 + _BLELen+1];
			ErrorCode[2] = cmd[_STX.length + BLELen.length + 2 + _BLELen+2];
			ErrorCode[3] = cmd[_STX.length + BLELen.length + 2 + _BLELen+3];
		} catch (Exception e) {
			return -11;
		}
		return Int2Bytes.bytes2int(ErrorCode, false);
	}

	/**
	 * 字节数组转换成十六进制字符串
	 * @param buf 字节数组
	 * @return 对应的字符串
	 */
	public static String Byte2HexStr(byte[] buf, int length){
        // Each byte is masked with 0xFF to 0..255, then padded to two uppercase hex digits: 10
        // becomes "0A" and -1 becomes "FF".
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < length; i++) {
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if(hex.length() == 1){
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

	/**
	 * 数据解析工作线程
	 * <p>
	 * 不断从缓冲池取出完整数据包, 校验包尾自增量与响应码后唤醒发送线程
	 * </p>
	 */
	private class WorkThread extends Thread {

		/** 日志标识 */
		private String TAG	= BleMessageStack.class.getSimpleName();
		/** 线程执行状态 */
		private boolean runState	= false;
		/** 是否有未处理的唤醒通知 */
		private boolean signaled	= false;

		/**
		 * 工作线程的构造方法, 需要手动运行
		 */
		public WorkThread() {
			runState = true;
		}

		/**
		 * Other error codes leave sendState at SEND_WAIT, so the writer is still woken but treats
		 * the result as a timeout and retries.
		 */
		@Override
		public void run() {
			LogUtil.w(TAG, "WorkThread run");
			while (runState) {
				byte[] cmd = extract();
				if (cmd != null) {
					// A counter mismatch means the response belongs to an earlier try; it is
					// logged and the writer is not woken.
					if (cmd[5] == counter) {
						int e = getApduErrorCode(cmd);
						switch (e) {
							case 0:
								/** 将完整响应数据包置于接收缓冲区 */
								readBuffer = cmd;
								/** 将发送状态置于发送成功 */
								sendState = SEND_OK;
								break;
							case 1:
							case 2:
							case 3:
								/** 将发送状态置于数据发送失败 */
								sendState = SEND_DATA;
								break;
							case 225:
							case 226:
							case 227:
							case 228:
							case 229:
							case 239:
								/** 将发送状态置于协议失败 */
								sendState = SEND_PROTOCOL;
								break;
							default:
								break;
						}
						/** 唤醒发送线程 */
						synchronized (send_lock) {
							LogUtil.d(TAG, "send_lock.notify()");
							send_lock.notify();
						}
					} else {
						LogUtil.w(TAG, "counter:" + cmd[5] + " do not match.");
						LogUtil.w(TAG, Byte2HexStr(cmd, cmd.length));
					}
				} else {
					LogUtil.w(TAG, "extract() is null");
				}
				// Waits only when nothing was extracted and no signal is pending. After a
				// successful extract it loops straight away to drain further frames already in the
				// pool. signaled is cleared after every pass.
				synchronized(this) {
					try {
						if (cmd == null && !signaled) {
							LogUtil.d(TAG, "WorkThread.waiting()");
							wait();
							LogUtil.d(TAG, "WorkThread.waited()");
						}
						signaled = false;
					} catch (InterruptedException e) {
						LogUtil.e(TAG, "WorkThread.wait()", e);
					}
				}
			}
			LogUtil.w(TAG, "WorkThread end");
		}

		/**
		 * 工作线程的析构方法, 应当在析构数据栈的时候手动调用
		 */
		public void cancel() {
			// runState is cleared before notify, so a worker blocked in wait wakes, sees false and
			// leaves its loop.
			LogUtil.d(TAG, "WorkThread cancel()");
			runState = false;
			synchronized(this) {
				LogUtil.d(TAG, "WorkThread.notify()");
				signaled = true;
				notify();
			}
		}

	}
}
