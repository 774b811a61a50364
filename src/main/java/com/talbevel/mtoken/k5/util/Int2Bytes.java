/*
 * Converts between an int and a byte array of up to four bytes, in big- or little-endian order.
 */
package com.talbevel.mtoken.k5.util;

public class Int2Bytes {
	/**
	 * 将int转换成byte(小于等于4字节）
	 * 
	 * @param Value
	 * @param len
	 * @param IsBigEnd
	 *            若为true，则使用高字节在前（大端模式）排列，反之为低字节在前（小端模式）
	 * @return
	 */
	public static byte[] int2byte(int Value,int len,boolean IsBigEnd)
	{
		byte []abyte;
		abyte=new byte[len];
		// For example, int2byte(0x1234, 2, true) gives {0x12, 0x34}; with false it gives {0x34,
		// 0x12}.
		if(IsBigEnd)
			for(int i=0;i<len;i++)
				abyte[len-i-1]=(byte)((Value>>(i*8))&0xFF);
		else
			for(int i=0;i<len;i++)
				abyte[i]=(byte)((Value>>(i*8))&0xFF);
		return abyte;
	}
	/**
	 * 将byte转换成int，不超过4字节
	 * 
	 * @param val
	 * @param isMSB
	 *            若为true，则使用高字节在前（大端模式）排列，反之为低字节在前（小端模式）
	 * @return
	 */
	public static int bytes2int(byte[] val, boolean isMSB) {
		int bytesLen = val.length;
		// The first byte seeds the result, so an empty array throws
		// ArrayIndexOutOfBoundsException.
		int retVal = val[0]&0xFF;

		if (isMSB) {

			for (int i = 1; i < bytesLen; i++) {
				int temp = val[i]&0xFF;
				// Each byte shifts the earlier ones up, so {0x12, 0x34} becomes 0x1234.
				retVal = (retVal << 8) | temp;
			}
		} else {
			for (int i = 1; i < bytesLen; i++) {
				// Byte i lands at bit 8*i, so {0x34, 0x12} becomes 0x1234.
				int temp = (val[i]&0xFF) << (8 * i);
				retVal = (retVal | temp);
			}
		}
		return retVal;
	}

}
