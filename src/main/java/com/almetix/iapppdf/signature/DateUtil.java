/*
 * Each call builds its own SimpleDateFormat, so no formatter is shared between calls.
 */
package com.almetix.iapppdf.signature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates of GM seals and certificates: the sign time "yyyyMMddHHmmss'Z'" and BouncyCastle's
 * certificate time "yyyyMMddHHmmssGMT+hh:mm".
 */
public class DateUtil {

	public static Date parseZ2Date(String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(date);
	}

	public static Date parseGMT2Date(String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// From index 14 on is the zone id, e.g. "yyyyMMddHHmmssGMT+08:00" gives "GMT+08:00". An id
		// the zone lookup doesn't know falls back to GMT.
		format.setTimeZone(TimeZone.getTimeZone(date.substring(14)));
		return format.parse(date.substring(0, 14));
	}

	public static int compareDate(Date date1, Date date2) {
		// Negative, zero or positive as date1 is before, equal to or after date2.
		return date1.compareTo(date2);
	}
}
