/*
 * Static helpers for the registration flow: day arithmetic on yyyy/MM/dd strings, display text
 * from a parsed license response, blocking HTTP POST calls with fixed timeouts, small file reads
 * and writes, and the choice of a device identifier. The methods share no state; each takes what
 * it needs from its arguments or from RegisterConstants. Failures in the date, network, file,
 * decoding and reflection helpers are caught inside and logged or printed. They report through a
 * null, empty, zero or false result instead of an exception, so callers must check those values.
 * The network helpers block and belong off the main thread.
 */
package com.almetix.commonrequestauthority;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class AuthorityUtils implements RegisterConstants{
	/**
	 * 获取当前日期
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatCurrentDate(String myDateFormat) {
		Date now = new Date();
		// A fresh formatter per call means concurrent callers never share one SimpleDateFormat,
		// which is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat(myDateFormat);
		return dateFormat.format(now);
	}

	
	/**
	 * 生成期限授权过期日期显示字符串
	 */
	public static String getExpireTimeText(LicenseResponse responceLic,String licType){
			// Permanent licenses yield the literal "true" instead of a date, and an empty expiry
			// yields "0". Dashes become slashes so a dashed date matches DATE_PATTERN. A null
			// licType throws.
			String xmlTime = "";
         if (licType.equals(RegisterConstants.LIC_TYPE_PERMANENT))
         {
        	 xmlTime = "true";
         }
         else
         {
             xmlTime= responceLic.getExpireDate();
         }
         if (TextUtils.isEmpty(xmlTime))
         {
        	 xmlTime ="0";
         }
         return xmlTime.replaceAll("-", "/");
	}
	/**
	 * 生成注册日期显示字符串
	 */
	public static String getRegisterTimeText(LicenseResponse responceLic,String licType){
			String xmlTime = "";
         // Uses the same empty-to-"0" and dash-to-slash handling as the expiry text; licType is
         // not consulted.
         xmlTime = responceLic.getRegDate();
         if (TextUtils.isEmpty(xmlTime))
         {
        	 xmlTime ="0";
         }
         return xmlTime.replaceAll("-", "/");
		
	}
	
	

	/**
	 * 
	 * @param toTime
	 * @param currentTime
	 * @param regTime
	 * @return 当前日期早于注册日期时返回 -10000，否则返回距到期日的天数
	 */
	@SuppressLint("SimpleDateFormat")
	public static long getDaysBetweenWithRegister(String toTime, String currentTime,String regTime) {

		long days = 0;
		final String strDateFormat = RegisterConstants.DATE_PATTERN;
		SimpleDateFormat format = new SimpleDateFormat(strDateFormat);
		try {
			// 与注册日期比较
			Date date1 = format.parse(regTime);
			Date date2 = format.parse(currentTime);
			days = date2.getTime() - date1.getTime();
	
			// A current date earlier than regTime returns the sentinel -10000 before the expiry is
			// looked at. Callers must tell it apart from a real negative day count. An unparseable
			// regTime or currentTime returns 0.
			if (days < 0) {
				return -10000;
			}
			//与到期日期比较
			Date date3 = format.parse(toTime);
			days = date3.getTime() - date2.getTime();
			// Converts milliseconds to whole days, truncated toward zero: 36 hours ahead gives 1,
			// 36 hours past gives -1, and the same day gives 0.
			days = days / 1000 / 60 / 60 / 24;		
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}


	/**
	 * 
	 * @param toTime
	 * @param currentTime
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static long getDaysBetween(String toTime, String currentTime) {

		// Returns 0 when either date fails to parse, which cannot be told apart from two dates on
		// the same day.
		long days = 0;
		final String strDateFormat = RegisterConstants.DATE_PATTERN;
		SimpleDateFormat format = new SimpleDateFormat(strDateFormat);
		try {
			// 与到期日期比较
			Date date1 = format.parse(toTime);
			Date date2 = format.parse(currentTime);
			// Positive while toTime is still ahead of currentTime, with the same truncation as
			// above.
			days = date1.getTime() - date2.getTime();
			days = days / 1000 / 60 / 60 / 24;		
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}
	
	/**
	 * 解析授权信息
	 * @param context
	 * @param fileLic
	 * @param isXMLMode
	 * @param registerProductTypeValue 
	 * @return
	 */
	public static LicenseResponse loadResponseLic(Context context, String fileLic, boolean isXMLMode, String registerProductTypeValue)
	{
		// A null or empty fileLic returns null without constructing a response.
		LicenseResponse responceLic = null;
		if(AppRegister.DEBUG) {
			Log.d(AppRegister.TAG,"getXMLResponceLic fileLic == "+fileLic);
		}
		if(!TextUtils.isEmpty(fileLic)){
			responceLic = new LicenseResponse(context,fileLic,isXMLMode,registerProductTypeValue);			
		}
		return responceLic;
	}
	
	/**
	 * 将输入流转换成字符串
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public static String readStream(InputStream inputStream) throws IOException {
		String result = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int ch = -1;
		// Reads one byte at a time until end of stream and leaves the input stream open for the
		// caller; toString decodes with the platform default charset.
		while ((ch = inputStream.read()) != -1) {
			baos.write(ch);
		}
		result = baos.toString();
		baos.close();
		return result;
	}
	
	public static void writeBytesToFile(String filePath,byte[] file_bytes) {
		try {
			// Creates or overwrites the file. Any failure, including a missing directory, is
			// logged and swallowed, so the caller gets no signal.
			OutputStream fos = new FileOutputStream(filePath);
			OutputStream os = new BufferedOutputStream(fos); 
			os.write(file_bytes); 
			os.close();
		} catch (Exception e) {
			{
				Log.e(AppRegister.TAG,"writeBytes2File(...) error:" + e.toString());
			}
		}
	}
	
	/**
	 * 请求后台服务许可服务方法
	 * @param requestStr
	 * @return
	 */
	public static String requestAuthority2(String requestStr,String url_str, String head) {
		String result = null;
		try {
			URL url = new URL(url_str);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);

			// The body is head followed by the URL-encoded request, sent as UTF-8. head itself is
			// not encoded, so it must already be in the form the server expects.
			ByteArrayInputStream is = new ByteArrayInputStream(
					(head + URLEncoder.encode(requestStr, "UTF-8"))
							.getBytes("utf-8"));
			OutputStream out = conn.getOutputStream();
			int nRead = 0;
			byte[] buffer = new byte[8192];
			while ((nRead = is.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, nRead);
			}
			out.flush();
			out.close();

			// getInputStream throws on HTTP error statuses, so those, like timeouts and connection
			// failures, end in the catch and return null.
			InputStream isResult = (InputStream) conn.getInputStream();
			result = AuthorityUtils.readStream(isResult);
		} catch (Exception e) {
			Log.e(AppRegister.TAG,"requestAuthority(...) error:" + e.toString());	
		}
		return result;
	}

	
	@SuppressWarnings("resource")
	public static String readFileText(File file) {
		if (file.exists()) {
			try {
				BufferedReader bufferedReader = new BufferedReader(
						new FileReader(file));
				StringBuilder stringBuilder = new StringBuilder();
				String content;
				// readLine strips line endings, so a multi-line file comes back joined with no
				// separators. A missing file or a read error returns null.
				while ((content = bufferedReader.readLine()) != null) {
					stringBuilder.append(content);
				}
				bufferedReader.close();
				return stringBuilder.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}
	
	public static String decodeUnitName(String companySn) {
		String decodeUnitName = "";
		// Strings of 65 characters or fewer return an empty string. Longer ones are split after
		// character 65: the prefix goes to init on a fresh codec, and the rest is Base64-decoded
		// and read as GBK text. A decode failure also returns an empty string.
		if (companySn.length() > 65) {
			String baseStr = companySn.substring(0, 65);
			String baseUnitNamee = companySn.substring(65, companySn.length());
			Base64Codec codec = new Base64Codec();
			codec.init(baseStr);
			byte[] unitNamesBytes;
			
				try {
					unitNamesBytes = Base64Codec.decode(baseUnitNamee);
					decodeUnitName = new String(unitNamesBytes,"GBK");
				} catch (Exception e1) {
					e1.printStackTrace();
				} 
				
		}
		return decodeUnitName;
	}
	
	
	@SuppressLint("NewApi")
	public static String getDeviceSerial(Context context) {
		String deviceSerialResult = null;				
		String device=Build.MODEL;
		device=device.toUpperCase(Locale.ENGLISH);
		Log.d(AppRegister.TAG, "deivce is "+device);
		// Models whose uppercased name contains this marker try the system serial property first.
		if (device!=null&&device.contains("EBEN")) {
			deviceSerialResult = AuthorityUtils.getSystemSerial();
			Log.v(AppRegister.TAG, "deivce is eben, android sn==" + deviceSerialResult);
		}

		// Below API level 29 the IMEI and then the wlan0 MAC address are tried; from 29 on these
		// steps are skipped. ANDROID_ID is the last fallback. The first non-null source wins, and
		// the result can still be null if every source fails.
		if(Build.VERSION.SDK_INT < 29){
			if (deviceSerialResult == null) {
				deviceSerialResult = AuthorityUtils.getImei(context);
			}
	
			if (deviceSerialResult == null) {
				deviceSerialResult = AuthorityUtils.getMacAddress(context);
			}
		}
		if (deviceSerialResult == null ) {
			deviceSerialResult = AuthorityUtils.getAndroidId(context);
		}
		Log.d(AppRegister.TAG, "getIMEI:" + deviceSerialResult);
		return deviceSerialResult;
	}

	/**
	 * 获取手机的IMEI
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getImei(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs the phone-state permission, and the call is deprecated on newer API levels.
		return tm.getDeviceId();
	}

	@SuppressLint("NewApi")
	public static String getAndroidId(Context mContext) {
		return Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * 获取主板mac地址
	 * 
	 * @param mContext
	 * @return
	 */
	@SuppressLint("NewApi")
	public static String getMacAddress(Context mContext) {
		String strMacAddr= null;
		StringBuffer buf = new StringBuffer();

		{
			NetworkInterface netWorkInterface =null;
			try{
				// Only the wlan0 interface is read; if it is absent, null is returned.
				netWorkInterface = NetworkInterface.getByName("wlan0");
				if (netWorkInterface == null)
				{
					return null;
				}
				byte[] addr = netWorkInterface.getHardwareAddress();
				// Each byte becomes two uppercase hex digits and a colon, and the trailing colon
				// is dropped: bytes 0x0A and 0xFF give "0A:FF". A null hardware address fails in
				// the loop and returns null through the catch.
				for (byte b : addr) {
					buf.append(String.format("%02X:", b));
				}
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				strMacAddr = buf.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		Log.d(AppRegister.TAG, "getMacAddress:" + strMacAddr);
		return strMacAddr;
	}

	/**
	 * 获取wifi ip信息
	 * 
	 * @param context
	 * @return
	 */
	public static String getIpInfo(Context context) {
		StringBuilder builder = new StringBuilder();
		builder.append("IP:" + getWifiIp(context));
		return builder.toString();
	}

	/**
	 * 获取wifiip
	 * 
	 * @param context
	 * @return
	 */
	private static String getWifiIp(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return formatIp(ipAddress);
	}

	/**
	 * 转换成成ip地址
	 * 
	 * @param ip
	 * @return
	 */
	private static String formatIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
				+ ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
	}

	public static boolean checkNetwork() {
		// Checks the default registration address.
		return checkNetConnected(null);
	}

	public static boolean checkNetConnected(String url) {
		boolean isConn = false;
		HttpURLConnection urlConn = null;
		if(AppRegister.DEBUG)
		{
			Log.d(AppRegister.TAG, "checkNetConnected url = " + url);
		}
		try {
			URL objUrl = null;
			// A null or empty url falls back to REGISTER_URL.
			if(!TextUtils.isEmpty(url))
			{
				objUrl = new URL(url);
			}
			else
			{
				objUrl = new URL(REGISTER_URL);
			}
			urlConn = (HttpURLConnection) objUrl.openConnection();
			// A POST with no body. getResponseCode makes the connection and blocks for up to the
			// connect and read timeouts.
			urlConn.setRequestMethod("POST");
			urlConn.setConnectTimeout(RegisterConstants.CONNECT_TIMEOUT_MS);
			urlConn.setReadTimeout(RegisterConstants.READ_TIMEOUT_MS);
			if(AppRegister.DEBUG)
			{
				Log.d(AppRegister.TAG, "checkNetConnected start connect!");
			}
			int responseCode = urlConn.getResponseCode();
			if(AppRegister.DEBUG)
			{
				Log.d(AppRegister.TAG, "checkNetConnected responseCode = " + responseCode + ", responseMessage = " + urlConn.getResponseMessage());
				if(302 == responseCode)
				{
					Log.d(AppRegister.TAG, "checkNetConnected location = " + urlConn.getHeaderField("Location"));
				}
			}
			// Only status 200 counts as connected; redirects, error statuses and any exception all
			// give false.
			if (responseCode == 200) {
				isConn = true;
			}
		} catch (Exception e) {
			if(AppRegister.DEBUG)
			{
				Log.d(AppRegister.TAG, "checkNetConnected catch exception!");
			}
			e.printStackTrace();
		}
		return isConn;
	}

	/**
	 * 通过java反射机制调用被隐藏的SystemProperties获取序列号
	 * 
	 * @return
	 */
	public static String getSystemSerial() {
		String serial = null;
		try {
			// SystemProperties is a hidden class, so it is reached by reflection. get is static,
			// so the receiver passed to invoke is ignored.
			Class<?> propsClass = Class.forName("android.os.SystemProperties");
			Method get = propsClass.getMethod("get", String.class);
			serial = (String) get.invoke(propsClass, "persist.sys.sn");
			// A null or blank first property falls back to the second key. A reflection failure
			// returns the value found so far, which may be null.
			if (serial == null || serial.trim().equals("")) { // 如果没有获取到序列号，尝试通过"gsm.scril.sn"获取
				serial = (String) get.invoke(propsClass, "gsm.scril.sn");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serial;
	}
}
