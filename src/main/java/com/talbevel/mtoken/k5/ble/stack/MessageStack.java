package com.talbevel.mtoken.k5.ble.stack;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.calllback.Receiver;

/**
 * 数据收发通道
 */
public abstract class MessageStack implements Receiver {

	/** 通用命令发送与接收 */
	public static final int UART_OP_GENERIC_APDU 	= 0x00;
	/** 密态下发送安全通讯类型的命令 */
	public static final int UART_OP_SECURITY_APDU	= 0x80;
	/** 蓝牙密钥协商 */
	public static final int UART_OP_KEYEXCHG		= 0xF0;
	/** 蓝牙取内部认证数据 */
	public static final int UART_OP_INTERNALAUTH 	= 0xF1;
	/** 销毁会话 */
	public static final int UART_OP_DESTROYSESSION 	= 0xF2;
	/** 串口设置内容指令解析器 */
	public static final int UART_OP_SETPPS			= 0xFF;

	/**
	 * 设置数据连接, 并注册为数据接收回调器
	 * @param bleDrive 蓝牙连接控制器
	 */
	public abstract void setGattDrive(BleGattDrive bleDrive);

	/**
	 * 获取最大等待时间
	 * @return 最大等待时间
	 */
	public abstract int getTimeOut();

	/**
	 * 设置最大等待时间
	 * @param timeOut 最大等待时间
	 */
	public abstract void setTimeOut(int timeOut);

	/**
	 * 发送数据
	 * @param buffer 有效载荷
	 * @return 成功为 0; 失败为非零错误代码;
	 */
	public abstract int write(byte[] buffer);

	/**
	 * 发送数据
	 * @param buffer 有效载荷
	 * @param offset 有效载荷起始偏移量
	 * @param length 有效载荷长度
	 * @param protocol 数据帧协议对象
	 * @return 成功为 0; 失败为非零错误代码;
	 */
	public abstract int write(byte[] buffer, int offset, int length, int protocol);

	/**
	 * 接收数据
	 * @return 通道内部所接收到的响应数据包中的有效载荷
	 */
	public abstract byte[] read();

	/**
	 * 接收数据
	 * @param protocol 所接收数据包的协议类型
	 * @return 通道内部所接收到的响应数据包中的有效载荷
	 */
	public abstract byte[] read(int protocol);

	/**
	 * 栈数据清空复位
	 */
	public abstract void init();

	/**
	 * 栈释放
	 */
	public abstract void destroy() ;

}
