/*
 * Both public methods walk the network interfaces in the order the system lists them and take the
 * first address that is not loopback and has four bytes. The MAC method then looks up the
 * interface that holds that address. A socket error in either method ends in an empty string.
 */
package com.almetix.iapppdf.util;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's own address for the signature record: the first non-loopback IPv4 address and the
 * hardware address of the interface that holds it. "" when there is none.
 */
public class IPInfoUtil {

	public static String getIpAddress(Context context) {
		InetAddress address = findAddress();
		return address == null ? "" : address.getHostAddress();
	}

	public static String getMacAddressFromIp(Context context) {
		InetAddress address = findAddress();
		try {
			NetworkInterface ni = address == null ? null : NetworkInterface.getByInetAddress(address);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				// Each byte is masked to 0..255 and written as two upper-case hex digits, with
				// colons between them, for example 0A:1B:2C:3D:4E:5F.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (SocketException e) {
			return "";
		}
	}

	private static InetAddress findAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Four bytes means IPv4; IPv6 addresses have sixteen bytes and are skipped.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address;
					}
				}
			}
		} catch (SocketException e) {
		}
		// Reached when no address matches or when listing the interfaces fails.
		return null;
	}
}
