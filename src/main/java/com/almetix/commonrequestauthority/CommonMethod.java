/*
 * Static helpers for the licensing class: date formatting and day counting, parsing license text,
 * file read and write, the HTTP POST to the server, decoding the unit name, and reading the device
 * ID and Wi-Fi IP. Date strings are passed around in the yyyy/MM/dd form, with dashes turned into
 * slashes before parsing. Errors are logged and turned into defaults such as null, "" or 0 rather
 * than thrown.
 */
package com.almetix.commonrequestauthority;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公共方法类
 *
 */
class CommonMethod implements AlmetixConstant {
	private static final String TAG = "CommonMethodAndString";
	
	@SuppressLint("SimpleDateFormat")
	public static String getNowTime(String myDateFormat) {
		Date now = new Date();
		// A new formatter is built on each call, so no formatter instance is shared between
		// threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat(myDateFormat);
		String time = dateFormat.format(now);
		return time;
	}
	
	
	/**
	 * 从xml中获得使用截止时间
	 * 
	 * @param responceLic
	 * @param licType
	 * @return 永久类型返回"true"，无截止时间返回"0"
	 */
	public static String getXMLTime(ResponceLic responceLic, String licType) {

		String xmlTime = "";
		// Type "0" yields "true" instead of a date. An empty expiry becomes "0", which getDays
		// cannot parse and so counts as 0 days.
		if (licType.equals("0")) {
			xmlTime = "true";
		} else {
			xmlTime = responceLic.getExpireDate();
		}

		if (TextUtils.isEmpty(xmlTime)) {
			xmlTime = "0";
		} else {
			xmlTime = xmlTime.replaceAll("-", "/");
		}

		return xmlTime;
	}
	
	/**
	 * 从xml中获得注册时间
	 * 
	 * @param responceLic
	 * @return
	 */
	public static String getXMLRegisterDate(ResponceLic responceLic, String licType) {
		String regTime = responceLic.getRegDate();
		if (TextUtils.isEmpty(regTime)) {
			regTime = "0";
		} else {
			regTime = regTime.replaceAll("-", "/");
		}
		return regTime;
	}
	
	/**
	 * 获取xml有效期天数
	 * 
	 * @return 返回-2为系统时间早于注册时间，否则为剩余天数
	 */
	@SuppressLint("SimpleDateFormat")
	public static long getDays(String toTime, String currentTime,String regTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		long days = 0;
		try {
			Date date1 = format.parse(regTime); 
			Date date2 = format.parse(currentTime);

			// Returns -2 if the current date is before the registration date; otherwise it counts
			// the days from the current date to toTime.
			days = date2.getTime() - date1.getTime();
			if (days < 0) {
				return -2;
			} else {
				Date date3 = format.parse(toTime);
				days = date3.getTime() - date2.getTime();
			}
			
			// Integer division truncates, so a difference of ten midnights, 864,000,000 ms,
			// becomes 10.
			days = days / 1000 / 60 / 60 / 24;

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}
	
	/**
	 * 获取xml有效期天数
	 * 
	 * @return 剩余天数
	 */
	@SuppressLint("SimpleDateFormat")
	public static long getDays(String toTime, String currentTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		long days = 0;
		try {
			Date date1 = format.parse(toTime);
			Date date2 = format.parse(currentTime);
			// days is only assigned after both parses succeed, so any parse failure returns 0.
			days = date1.getTime() - date2.getTime();
			days = days / 1000 / 60 / 60 / 24;
			Log.d("bb", "getDayse-----e" + days);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Log.d("bb", "getDaysee" + days);
		return days;
	}

	/**
	 * 解析授权信息
	 * 
	 * @param fileLic
	 * @param isXMLMode
	 * @param registerProductTypeValue
	 * @return 授权信息为空时返回null
	 */
	public static ResponceLic getXMLResponceLic(String fileLic,
			boolean isXMLMode, String registerProductTypeValue) {
		ResponceLic responceLic_local = null;
		if (!TextUtils.isEmpty(fileLic)) {
			// Returns null for null or empty text, which callers treat as having no license.
			responceLic_local = new ResponceLic(fileLic, isXMLMode, registerProductTypeValue);
		}
		return responceLic_local;

	}

	/**
	 * 将InputStream转换成String
	 * 
	 * @param inputStream
	 *            InputStream
	 * @return String
	 * @throws IOException
	 * 
	 */
	public static String InputStream2String(InputStream inputStream)
			throws IOException {
		String result = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = -1;
		// Reads one byte at a time, and toString decodes the bytes with the platform default
		// charset; the input stream is left open.
		while ((i = inputStream.read()) != -1) {
			baos.write(i);
		}
		result = baos.toString();
		baos.close();
		return result;
	}

	/**
	 * 把Bytes写到File中
	 * 
	 */
	public static void writeBytes2File(String path, byte[] data) {
		Log.e("bb", "writeBytes2File(...)");
		try {
			// Overwrites any existing file; write errors are logged and not reported to the
			// caller.
			OutputStream fos = new FileOutputStream(path);
			OutputStream os = new BufferedOutputStream(fos);
			os.write(data);
			os.close();
		} catch (Exception e1) {
			Log.e(TAG,"writeBytes2File(...) error:" + e1.toString());
		}
	}
	
	/**
	 * 向服务器发送请求
	 * 
	 */
	public static String requestAuthority(String requestStr, String strURL,
			String head) {
		String result = null;
		try {
			Log.d("bb", "strURL=" + strURL);
			URL url = new URL(strURL);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false); 
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECTTIMEOUT); // 设置连接超时为3秒
			conn.setReadTimeout(READTIMEOUT); // 设置读取数据超时为5秒

			// The body is head followed by the URL-encoded request; callers pass "" as head.
			String base64Str = head + URLEncoder.encode(requestStr, "UTF-8");
			ByteArrayInputStream requestBytes = new ByteArrayInputStream(
					base64Str.getBytes("utf-8"));

			OutputStream out = conn.getOutputStream();
			int bytesOut = 0;
			byte[] bufferOut = new byte[8192];
			while ((bytesOut = requestBytes.read(bufferOut, 0, bufferOut.length)) != -1) {
				out.write(bufferOut, 0, bytesOut);
			}
			out.flush();
			out.close();

			InputStream isResult = conn.getInputStream();
			result = InputStream2String(isResult);
			Log.e(TAG, "requestAuthority(...) result:" + result);
		} catch (Exception e) {
			// Any failure, including the 3 s connect or 5 s read timeout, returns null.
			Log.e(TAG, "requestAuthority(...) error:" + e.toString());
		}

		return result;
	}
	
	
	public static String file2String(File file) {
		if (file.exists()) {
			try {
				BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
				String content;
				StringBuilder stringBuilder = new StringBuilder();
				// readLine drops line breaks, so the lines are joined with no separators.
				while ((content = bufferedReader.readLine()) != null) {
					stringBuilder.append(content);
				}
				bufferedReader.close();
				return stringBuilder.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns null for a missing file or a read error.
		return null;
	}
	
	/**
	 * 根据拼接的字符串，获得单位名称和部门名称
	 * @param companySn
     * @return
     */
	public static String getUnitName(String companySn){
		String decodeUnitName = "";
		// Text longer than 65 characters is split: the first 65 become the Base64 table and the
		// rest is decoded with it as GBK. Shorter input returns "".
		if(companySn.length()> 65){
			String baseStr = companySn.substring(0, 65);
			String baseUnitNamee = companySn.substring(65, companySn.length());
			Base64 base64 = new Base64();
			base64.setBase64Table(baseStr);
			try {
				decodeUnitName = new String(Base64.decode(baseUnitNamee), "GBK");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return decodeUnitName;
	}

	/**
	 * 获取硬件唯一标识
	 * @param context
	 * @return
     */
	public static String getIMEI(Context context){
		// Returns the Settings.Secure ANDROID_ID value, which is sent as the hardware ID.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId;
	}

	/**
	 * 获取硬件其他相关信息
	 * @param context
	 * @return
     */
	public static String getHardwareInfo(Context context){
		String ip = "IP:" + getMyIP(context);
		return ip;
	}


	private static String getMyIP(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); //获取wifi服务
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return intToIp(ipAddress);
	}

	private static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}
}
