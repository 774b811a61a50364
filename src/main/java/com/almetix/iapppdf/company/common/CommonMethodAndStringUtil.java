package com.almetix.iapppdf.company.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CommonMethodAndStringUtil {

	/**
	 * PDF time (yyyyMMddHHmmss, optionally after "D:") to display time yyyy-MM-dd HH:mm:ss. Text
	 * that does not parse is returned unchanged.
	 */
	public static String formatDateTime(String dateTime) {
		// dateTime must not be null. Only the 14 digits at the start are read, so "D:" plus 14
		// digits plus "+08'00'" parses, and the offset is ignored.
		String time = dateTime.startsWith("D:") ? dateTime.substring(2) : dateTime;
		return convert(time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss", dateTime);
	}

	/**
	 * Display time yyyy-MM-dd HH:mm:ss to PDF time yyyyMMddHHmmss. Text that does not parse is
	 * returned unchanged.
	 */
	public static String formatDateTimeToPDF(String dateTime) {
		return convert(dateTime, "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", dateTime);
	}

	private static String convert(String time, String from, String to, String original) {
		try {
			// New formatters on each call, because SimpleDateFormat keeps parse state and can't be
			// shared between threads.
			return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(time));
		} catch (ParseException e) {
			return original;
		}
	}

	public static class MD5EncodeUtil {

		/**
		 * MD5 of the string's UTF-8 bytes as 32 lower-case hex digits.
		 */
		public static String md5String(String text) {
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
				StringBuilder hex = new StringBuilder();
				for (byte b : digest) {
					// Masking to 0..255 keeps every byte at exactly two digits, so a byte of -1
					// becomes "ff".
					hex.append(String.format("%02x", b & 0xff));
				}
				return hex.toString();
			} catch (NoSuchAlgorithmException e) {
				// Every Java platform must provide MD5, so this is not expected here.
				throw new IllegalStateException(e);
			}
		}
	}
}
