/*
 * Checks an app's license for one product type and reports the outcome as a one-entry SparseArray
 * that maps a result code to a text, usually "type,company," followed by the days left or an error
 * message. A background run decrypts a license code and parses it as XML to get the company,
 * license type and expiry date. Type 2 is reported at once, type 3 by the days left before expiry,
 * and type 0 with an offline ID through a device-ID exchange with a server. Types 1 and 0
 * otherwise go through a local license file, which online verify and register requests can create
 * or merge into. Static fields keep the code, product type and file between calls to getInstance,
 * which hands back one shared instance while the code and product type stay the same. Remaining
 * days pass between the helpers in the inherited validTime, and server errors pass in failResult.
 */
package com.almetix.commonrequestauthority;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class AppAuthorizer extends AppRegister {
	private static String licCode; // 授权码
	private static String licTypeValue; // 授权类型
	private static File licFile; // 授权文件
	private static String productType;
	/**
	 * Set when getInstance returns the existing instance; doInBackground then reloads the license
	 * file once and clears the flag.
	 */
	private static boolean instanceReused;
	private static AppAuthorizer sharedInstance;

	/**
	 * Parsed license data, loaded from the file at construction or replaced by each online
	 * request; null means there is no usable license data.
	 */
	private LicenseResponse responseLic;
	private String hardSn;
	private String buildSerial;
	private String deviceImei;
	private String androidId;
	private String extsInfo2;
	private String offLineAuthUrl2 = ""; // 离线授权地址
	/**
	 * Stays -1 unless parseExtInfo finds an ofdAuthType entry; when requestCheckOfdType is set,
	 * any value other than 1 ends the check with code 114.
	 */
	private int ofdAuthType = -1; // OFD授权类型，为1时可用
	private String offLineId; // 离线授权ID
	private String extContent; // 授权拓展内容
	private String companySn = "";
	/**
	 * Filled from the decrypted license code; "0", "1", "2" and "3" pick the branch in
	 * checkLicCode, and an empty value gives code 110.
	 */
	private String licType = ""; // 授权码中的授权类型
	private String savedProductType = "";
	private String expireDate = "";
	private String companyName = "";
	/**
	 * Sent as the expire-register value of every request and never reassigned in this class.
	 */
	private String renewFlag = "0";
	/**
	 * Limits the renewal attempt inside the 30-day window to one per instance; later checks in
	 * that window return 200 directly.
	 */
	private boolean expireWarned; // 是否已在30天内做过续期检测

	private String failResult; // 错误信息
	// 注册的url
	private String registerUrl = "http://www.authority.example:8080/iWebRegister/register/app2Register.htm?os=1&UUID=";
	// 验证的url
	private String verifyUrl = "http://www.authority.example:8080/iWebRegister/register/app2RegisterVerify.htm?os=1&UUID=";
	private String apiRegisterUrl = "http://api.authority.example/register/app2Register?os=1";
	private String apiVerifyUrl = "http://api.authority.example/register/app2RegisterVerify?os=1";
	/**
	 * Both flags start true and are rewritten by checkCompany; resolveType1Code reads them after
	 * isLicValid to choose between 112 and 105.
	 */
	private boolean companyMatches = true;
	private boolean hardSnMatches = true;
	/**
	 * Set from the license code; it switches both the request URLs and the host used for
	 * connectivity checks.
	 */
	private boolean v5Auth; // 对接v5授权

	/**
	 * Reads the device identifiers that isHardSnMatch later compares with the file's hardware
	 * serial, then loads any existing license file.
	 */
	private AppAuthorizer(Context context, String licCode, String licPath, String productType,
			String licTypeValue, String extsInfo, String offLineAuthUrl) {
		hardSn = AuthorityUtils.getDeviceSerial(context);
		// On API 29 and above buildSerial stays null, so it can never equal a file serial in
		// isHardSnMatch.
		if (Build.VERSION.SDK_INT < 29) {
			buildSerial = AuthorityUtils.getImei(context);
		}
		deviceImei = AuthorityUtils.getMacAddress(context);
		androidId = AuthorityUtils.getAndroidId(context);
		extsInfo2 = extsInfo;
		// Empty arguments leave the static values from an earlier instance in place, so a new
		// instance can inherit an older code, path, product type or license type.
		if (!TextUtils.isEmpty(licCode)) {
			AppAuthorizer.licCode = licCode;
		}
		if (!TextUtils.isEmpty(licPath)) {
			licFilePath = licPath;
		}
		if (!TextUtils.isEmpty(productType)) {
			AppAuthorizer.productType = productType;
		}
		if (!TextUtils.isEmpty(licTypeValue)) {
			AppAuthorizer.licTypeValue = licTypeValue;
		}
		if (!TextUtils.isEmpty(offLineAuthUrl)) {
			offLineAuthUrl2 = offLineAuthUrl;
		}
		initEnvironment();
	}

	/**
	 * Builds a new instance when none exists or when the license code or product type differs from
	 * the stored statics; with equal values the old instance is returned and marked as reused,
	 * keeping its earlier device data and URLs.
	 */
	public static AppAuthorizer getInstance(Context context, String licCode, String licFilePath, String productType,
			String licTypeValue, String extsInfo, String offLineAuthUrl) {
		if (sharedInstance == null || !TextUtils.equals(AppAuthorizer.licCode, licCode)
				|| !TextUtils.equals(AppAuthorizer.productType, productType)) {
			sharedInstance = new AppAuthorizer(context, licCode, licFilePath, productType, licTypeValue,
					extsInfo, offLineAuthUrl);
		} else {
			instanceReused = true;
		}
		return sharedInstance;
	}

	private void initEnvironment() {
		// Needs licFilePath to be set; if the file is absent, responseLic stays null and later
		// checks go online.
		licFile = new File(licFilePath);
		if (licFile.exists()){
			responseLic = AuthorityUtils.loadResponseLic(context, AuthorityUtils.readFileText(licFile), true, productType);
			if (DEBUG && responseLic != null)
				Log.d("AppRegister", "ResponceLic licType == " + responseLic.getLicType());
		}
	}

	@Override
	protected SparseArray<String> doInBackground(Void... params) {
		if (!TextUtils.isEmpty(licCode)) { // has licCode
			if (DEBUG)
				Log.v("AppRegister", "doAppRegister(...) has licCode");
			// 如果复用了实例，则重新读取授权文件
			if (instanceReused && licFile.exists() ){
				responseLic = AuthorityUtils.loadResponseLic(context, AuthorityUtils.readFileText(licFile), true, productType);
				instanceReused = false;
			}
			return checkLicCode(licCode);
		} else { // no licCode
			SparseArray<String> doAppRegister_value = new SparseArray<>();
			doAppRegister_value.put(107, "");
			return doAppRegister_value;
		}
	}

	/**
	 * The file is used only when its product type matches ignoring case and its license type
	 * equals the code's exactly; every other case falls back to the online path.
	 */
	private SparseArray<String> authWithLicFile() {
		if (DEBUG)
			Log.v("AppRegister", "file.exists()==" + licFile.exists());
		if (licFile.exists()) {
			if (responseLic != null) {
				if (productType.equalsIgnoreCase(responseLic.getProductType())
						&& licType.equals(responseLic.getLicType())) {
					if (DEBUG)
						Log.v("AppRegister", "解码成功:" + productType + "---" + responseLic.getProductType() + ",and licType is "
								+ licType + "---" + responseLic.getLicType());
					return authWithMatchedLicFile();

				} else {
					if (DEBUG)
						Log.v("AppRegister", "file.exists,and responceLic is not null,but match failed: productTypeValue is "
								+ productType + "---" + responseLic.getProductType() + ",and licType is " + licType
								+ "---" + responseLic.getLicType());
				}
			} else {
				if (DEBUG)
					Log.v("AppRegister", "file.exists,but responceLic is null ");
			}
			return authWithoutLicFile();
		} else {
			return authWithoutLicFile();
		}

	}

	/**
	 * Decrypts the code with the "code_password" preference and parses it with SAXXMLParser. Any
	 * exception is only logged, so a code that does not decrypt or parse leaves licType empty and
	 * yields 110.
	 */
	private SparseArray<String> checkLicCode(String copyRight) { // has licCode
		SparseArray<String> doAppRegister_hasLicCode_value = new SparseArray<>();
		int code_key = 0;
		String value = "";
		try {
			Log.d("AppRegister", "preferences = " + preferences);
			String afterDecryptCopyRight = CryptoUtil.decrypt(copyRight,
					preferences.getString("code_password", ""), 0);
			if (!TextUtils.isEmpty(afterDecryptCopyRight)) {
				
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
				SAXXMLParser handler = new SAXXMLParser(productType);
				xmlReader.setContentHandler(handler);
				xmlReader.parse(new InputSource(new StringReader(afterDecryptCopyRight)));
				companySn = handler.getCompanySn();
				// 公司名称由companySn解码得到
				companyName = AuthorityUtils.decodeUnitName(companySn);
				licType = handler.getLicType();
				expireDate = handler.getExpireDate();
				// 记录下当前的授权类型
				savedProductType = productType;
				licTypeValue = licType;
				offLineId = handler.getOffLineId();
				if (requestCheckOfdType) {
					extContent = handler.getExtContent();
					parseExtInfo(extContent);
				}
				// parseExtInfo can throw before this point, and the catch below then skips the
				// v5Auth setting.
				if (!TextUtils.isEmpty(handler.getV5Auth()) && handler.getV5Auth().equals("1")) {
					v5Auth = true;
				}
			}
		} catch (Exception e) {
			Log.e("AppRegister", "doAppRegister_hasLicCode(...) error:" + e.toString());
		}

		if (DEBUG)
			Log.v("AppRegister", "licType:" + licType + ",expireDate:" + expireDate + ",companyName:" + companyName + ",isV5Auth:" + v5Auth);
		if (!TextUtils.isEmpty(licType)) {
			// Every coded result below starts with "type,company,".
			value += new String(getAuthorizationType(licType) + ",");
			value += (companyName + ",");
			if (requestCheckOfdType) {
				// With the OFD check on, only ofdAuthType 1 lets the check go on.
				if (ofdAuthType != 1) {
					code_key = 114;
					doAppRegister_hasLicCode_value.put(code_key, value);
					return doAppRegister_hasLicCode_value;
				}
			}
			if (licType.equals("2")) {
				code_key = 202;
			} else if (licType.equals("3")) {
				String curretDate = AuthorityUtils.formatCurrentDate("yyyy/MM/dd");
				// Dashes in the expiry become slashes so both dates share the "yyyy/MM/dd" form
				// used for today.
				long validDays = AuthorityUtils.getDaysBetween(expireDate.replaceAll("-", "/"), curretDate);
				if (DEBUG)
					Log.v("AppRegister", "validDays:" + validDays);
				// A count below 1 is reported as expired (100) only while validTime is not -1;
				// with -1, as isLicValid and resolveType0Code set for a permanent license, the
				// count goes to the else branch.
				if (validDays < 1 && validTime != -1){
					// 过期
					code_key = 100;
				}
				else{
					validTime = validDays;
					// Example: 12 days left gives 200 and a text ending in ",12"; 45 days gives
					// 201 and ",45".
					if (validTime <= 30 && validTime != -1)  // 30天内
						code_key = 200;
					else
						code_key = 201;

					value += validTime; // 授权剩余天数
				}
			} else if (licType.equals("1")) {
				return authWithLicFile();
			} else if (licType.equals("0")) { // 离线授权
				if (!TextUtils.isEmpty(offLineId)) { // 唯一码不为空，可能执行离线授权
					if (DEBUG)
						Log.i("AppRegister", "唯一码不为空，可能执行离线授权");
					// A non-empty offline ID switches to the offline check, whose texts hold only
					// an error message.
					return authOffLine(offLineId, companyName);
				} else {
					if (DEBUG)
						Log.i("AppRegister", "永久许可，唯一码为空，走正常授权流程");
					return authWithLicFile();// 走正常授权流程
				}
			} else
				code_key = 110; // 授权类型错误
		} else
			code_key = 110;
		doAppRegister_hasLicCode_value.put(code_key, value);
		return doAppRegister_hasLicCode_value;
	}

	/**
	 * 在没有授权文件的情况下通过xml文件请求授权
	 */
	private SparseArray<String> authWithoutLicFile() {
		SparseArray<String> doAppRegister_hasLicCode_and_noLicFile_value = new SparseArray<>();
		int code = 0;
		String value = "";
		if (AuthorityUtils.checkNetConnected(getServerBaseUrl())) {
			code = resolveRegister(false, false);
		} else
			code = 106;
		value += new String(getAuthorizationType(licType) + ",");
		value += (companyName + ",");

		switch (code) {
		case 200: // 30天内
			value += validTime; // 授权剩余天数
			break;
		case 201: 
			value += validTime; // 授权剩余天数
			break;
		case 300: 
			value += failResult;
			break;
		}
		if (DEBUG)
			Log.v("AppRegister", "doAppRegister_hasLicCode_and_noLicFile(),code==" + code + ",value==" + value);
		doAppRegister_hasLicCode_and_noLicFile_value.put(code, value);
		return doAppRegister_hasLicCode_and_noLicFile_value;
	}

	/**
	 * 在有授权文件并且匹配的情况下，根据授权文件检查授权
	 */
	private SparseArray<String> authWithMatchedLicFile() {
		SparseArray<String> doAppRegister_hasLicCode_and_hasLicFile_value = new SparseArray<>();
		int code_key = 0;
		String value = "";
		if (responseLic != null) {
			code_key = codeForLicType(licType);
			if (DEBUG)
				Log.v("AppRegister", "doAppRegister_hasLicCode_and_hasLicFile,code_key==" + code_key);
			switch (code_key) {
			case 113:
				value += new String(getAuthorizationType(licType) + ",");
				value += (AuthorityUtils.decodeUnitName(responseLic.getCompanySn()) + ",");
				value += validTime; // 授权剩余天数
				break;
			case 200: 
				value += new String(getAuthorizationType(licType) + ",");
				value += (AuthorityUtils.decodeUnitName(responseLic.getCompanySn()) + ",");
				value += validTime; // 授权剩余天数
				break;

			case 201: 
				value += new String(getAuthorizationType(licType) + ",");
				value += (AuthorityUtils.decodeUnitName(responseLic.getCompanySn()) + ",");
				value += validTime; // 授权剩余天数
				break;

			case 300: 
				value = failResult;
				break;
			}
		} else {
			if (DEBUG)
				Log.v("AppRegister", "doAppRegister_hasLicCode_and_hasLicFile() responceLic is null");
			code_key = 109; // 本地文件异常
			value = "本地授权文件异常，请手动删除后再操作！";
		}
		doAppRegister_hasLicCode_and_hasLicFile_value.put(code_key, value);

		return doAppRegister_hasLicCode_and_hasLicFile_value;
	}


	/**
	 * 离线授权
	 * 
	 * @param value 离线授权唯一码
	 * @param companyName 公司名称
	 */
	@SuppressLint("NewApi")
	private SparseArray<String> authOffLine(String value, String companyName) {
		SparseArray<String> doOffLineAuthResult = new SparseArray<>();
		int code_key = 0;
		String devId = value;
		String value2 = "";
		if (!TextUtils.isEmpty(devId)) { // 唯一码不为空
			// licFile文件存在
			if (licFile.exists()) {
				String fileSource = AuthorityUtils.readFileText(licFile);
				if (!TextUtils.isEmpty(fileSource)) { // licFile文件不为空
					String fileDevId = fileSource;
					// The content is compared as read, without trimming, so a trailing newline in
					// the file makes the check fail.
					if (devId.equals(fileDevId)) {
						code_key = 203; // 离线
						
					} else { // 不匹配
						if (DEBUG)
							Log.i("AppRegister", "lic文件存在，但不匹配:" + devId + "===" + fileDevId);
						code_key = 301;
						value2 = "离线授权检测不通过";
					}
				}
			} else { // licFile文件不存在
				String httpNetResult = "";
				if (!TextUtils.isEmpty(offLineAuthUrl2)) {// 获取离线授权地址
					String serverDevId = "";
					try {
						// NO_WRAP keeps the encoded name on one line so it fits in the query
						// string.
						String companyName2 = Base64.encodeToString(companyName.getBytes("UTF-8"), Base64.NO_WRAP);
						// 拼接url
						String offLineRegiserIdUrl = offLineAuthUrl2 + "?username=" + companyName2 + "&id=" + hardSn;
						// 向服务器发送请求
						httpNetResult = postRequest(offLineRegiserIdUrl);

					} catch (UnsupportedEncodingException e1) {
						Log.e("AppRegister", "doOffLineAuth:" + e1.toString());
					}
					// 获取服务器返回的数据
					serverDevId = httpNetResult;
					if (!TextUtils.isEmpty(serverDevId)) {// 服务器获取的授权信息不为空
						// 与生成的唯一id比对，相同则保存文件
						if (devId.equals(serverDevId)) { // 匹配
							code_key = 203;
							try {
								// An existing file is removed first so no older content stays
								// behind the newly written ID.
								File file = new File(licFilePath);
								if (file.exists()) {
									file.delete();
								}
								file.createNewFile();
								AuthorityUtils.writeBytesToFile(licFilePath, serverDevId.getBytes("UTF-8"));
							} catch (Exception e) {
								e.printStackTrace();
								if (DEBUG)
									Log.i("AppRegister", "离线注册时保存lic文件失败！");
							}
						} else { // 不匹配
							if (DEBUG)
								Log.i("AppRegister", "不匹配:" + devId + "===" + serverDevId);
							code_key = 301;
							value2 = "离线授权检测不通过";
						}
					} else { // 服务器返回的离线唯一标识为空
						code_key = 301;
						value2 = "离线授权服务器返回数据为空，请检查网络后重试";
					}
				} else { // 服务器地址为空
					code_key = 301;
					value2 = "离线授权服务器地址为空";
				}
			}
		} else { // 机器唯一码为空
			code_key = 301;
			value2 = "离线授权唯一码为空";
		}
		doOffLineAuthResult.put(code_key, value2);
		return doOffLineAuthResult;
	}

	/**
	 * 发送post请求
	 * 
	 * @param strURL url 地址
	 * @return 响应内容
	 */
	private String postRequest(String strURL) {
		String result = null;
		try {
			URL url = new URL(strURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			InputStream isResult = conn.getInputStream();
			result = AuthorityUtils.readStream(isResult);
		} catch (Exception e) {
			Log.e("AppRegister", "requestAuthority(...) error:" + e.toString());
		}
		return result;
	}

	/**
	 * Sends a verify request first to learn whether this device is already registered, then a
	 * register request whose hardware field follows that answer. Success is turned into a code by
	 * resolveCode with fallback 102; on failure the server text goes to failResult and 300 is
	 * returned, since every caller here passes false for licFileValid.
	 */
	private int resolveRegister(boolean licFileValid, boolean renew) {
		if (DEBUG)
			Log.d("AppRegister", "hardSn = " + hardSn + ", androidId = " + androidId);
		String result = registerOnline(new String[] { "true", "false" });
		if (DEBUG)
			Log.i("AppRegister", "判断是否注册过，result = " + result);

		String returnStr = null;
		// registerOnline returns "" rather than null when it fails with an exception, so equals
		// always gets a string here.
		if (result.equals("true"))
			returnStr = registerOnline(new String[] { "false", "true" });
		else
			returnStr = registerOnline(new String[] { "false", "false" });

		boolean requestAuthoritySuccess = returnStr.equals("true");
		if (requestAuthoritySuccess) {
			return resolveCode(false, 102);
		} else {
			if (licFileValid) { // 注册失败后还有本地数据文件，则使用本地旧数据继续授权流程
				Log.i("AppRegister", "failed:" + returnStr + ",and read the local file.");
				return resolveCode(false, 103);
			} else {
				failResult = returnStr;
				return 300;
			}
		}
	}

	/**
	 * exts[0] "true" means a verify request, which uses the verify URL and saves nothing. The
	 * hardware field is the Base64 Android ID when either flag is "true", and the device serial
	 * otherwise. Returns "true" on server result "1", the server's error text on other results, a
	 * fixed message on an empty reply, and "" after an exception.
	 */
	private String registerOnline(String... exts) {
		String result = "";
		Base64Codec base64 = new Base64Codec();
		base64.setAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=");
		try {
			XMLNote xmlNote = new XMLNote();
			xmlNote.setVersionValue("2.0");
			xmlNote.setAuthCodeValue("YOUR_APP_KEY");
			xmlNote.setCompanySnValue(companySn);
			if (exts[0].equals("true") || exts[1].equals("true")) {
				String base64AndroidId = Base64Codec.encode(androidId.getBytes("UTF-8"));
				xmlNote.setHardSnValue(base64AndroidId);
			}else {
				String base64HardSn = Base64Codec.encode(hardSn.getBytes("UTF-8"));
				xmlNote.setHardSnValue(base64HardSn);
			}
			xmlNote.setOsTypeValue("1");
			String base64ExtsInfo = Base64Codec.encode(extsInfo2.getBytes("UTF-8"));
			xmlNote.setHardInfoValue(base64ExtsInfo);
			xmlNote.setTransactionIdValue(AuthorityUtils.formatCurrentDate("yyyyMMddHHmmsss"));
			// 请求注册/授权时设置参数
			xmlNote.setRegisterProductTypeValue(productType);
			xmlNote.setRegisterTypeValue(licTypeValue);
			xmlNote.setExpireRegisterValue(renewFlag);
			String requestLic = XmlDocHelper.getInstance().toXml(xmlNote);
			
			// The request XML is encrypted with the "password" preference, the same key used later
			// to read and rewrite the license file.
			String requestStr = new String(CryptoUtil.encrypt(requestLic, preferences.getString("password", ""), 0), "UTF-8");
			String requestUrl;
			if (v5Auth) {
				requestUrl = exts[0].equals("true") ? apiVerifyUrl : apiRegisterUrl;
			} else {
				// The older URLs end with a UUID parameter, so a timestamp is appended; the api
				// URLs are used as they are.
				requestUrl = (exts[0].equals("true") ? verifyUrl : registerUrl) + AuthorityUtils.formatCurrentDate("yyyyMMddHHmmsss");
			}
			String returnLicFromNet = AuthorityUtils.requestAuthority2(requestStr, requestUrl, "requestStr=");
			// Example: if the first reply is empty, up to 10 more requests follow, each followed
			// by a 1 s pause, so at most 11 requests and about 10 s of waiting; an interrupt stops
			// the retries.
			for (int i = 0; i < 10 && TextUtils.isEmpty(returnLicFromNet); i++) {
				returnLicFromNet = AuthorityUtils.requestAuthority2(requestStr, requestUrl, "requestStr=");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
			Log.d("AppRegister", "returnLicFromNet = " + returnLicFromNet);
			if (!TextUtils.isEmpty(returnLicFromNet)) {
				// The parsed reply replaces responseLic for verify requests as well as for
				// register requests.
				responseLic = new LicenseResponse(context, returnLicFromNet, true, productType);
				if (DEBUG && responseLic != null)
					Log.d("AppRegister", "ResponceLic licType1 == " + responseLic.getLicType());
				if (responseLic.getResult().equals("1")) {
					if (DEBUG)
						Log.v("AppRegister", "注册成功！过期日期:" + responseLic.getExpireDate());
					result = "true";

					if (exts[0].equals("false")) { // verify == false
						File file = new File(licFilePath);
						// Without a file, the raw reply is written as received.
						if (!file.exists()) {
							AuthorityUtils.writeBytesToFile(licFilePath, returnLicFromNet.getBytes("UTF-8"));
						} else {
							String oldFileContent = AuthorityUtils.readFileText(new File(licFilePath));
							String oldLic = CryptoUtil.decrypt(oldFileContent, preferences.getString("password", ""), 0);
							// An old file that cannot be decrypted is overwritten with the new
							// reply.
							if (oldLic == null) {
								AuthorityUtils.writeBytesToFile(licFilePath, returnLicFromNet.getBytes("UTF-8"));
							} else {
								// 先更新 RT，更新RR（ed，rd）
								Document oldDoc = XmlDocHelper.getInstance().parseDoc(oldLic);
								// Looks up the entry for the product type recorded in
								// checkLicCode.
								Node node = XMLNodeUtil.getRpcNode(oldDoc, savedProductType);

								boolean exist = node != null;
								// For a known product, the rt text becomes the new license type
								// and the rd and ed texts in the sibling rr node get the new
								// register and expire dates; a missing text node is created.
								if (exist) { // 包含这个节点,更新RT节点 RT
									Node rtNode = XMLNodeUtil.getNodeBySiblingNode(node, "rt");
									if (rtNode.getFirstChild() != null)
										rtNode.getFirstChild().setNodeValue(responseLic.getLicType());
									else rtNode.appendChild(oldDoc.createTextNode(responseLic.getLicType()));
									Node rdNode = XMLNodeUtil.getNodeByParentNode(XMLNodeUtil.getNodeBySiblingNode(node.getParentNode(),"rr"), "rd");
									if (rdNode != null) {
										if (rdNode.getFirstChild() != null)
											rdNode.getFirstChild().setNodeValue(responseLic.getRegDate());
										else rdNode.appendChild(oldDoc.createTextNode(responseLic.getRegDate()));
									}
									Node edNode = XMLNodeUtil.getNodeByParentNode(XMLNodeUtil.getNodeBySiblingNode(node.getParentNode(),"rr"), "ed");
									if (edNode != null) {
										if (edNode.getFirstChild() != null)
											edNode.getFirstChild().setNodeValue(responseLic.getExpireDate());
										else edNode.appendChild(oldDoc.createTextNode(responseLic.getExpireDate()));
									}
								} else { // 不包含这个节点，需要插入节点
									// For a new product, the k element of the decrypted reply is
									// copied into the old document, so one file can hold entries
									// for several products.
									String newLic = CryptoUtil.decrypt(returnLicFromNet, preferences.getString("password", ""), 0);
									Document newDoc = XmlDocHelper.getInstance().parseDoc(newLic);
									Node k = XMLNodeUtil.getNodeByName(newDoc, "k");
									
									Node importK = oldDoc.importNode(k, true);
									oldDoc.getDocumentElement().appendChild(importK);
								}
								//在上面对xml的改变保存入文件
								DOMSource domSource = new DOMSource(oldDoc);
								StringWriter writer = new StringWriter();
								StreamResult streamresult = new StreamResult(writer);
								TransformerFactory tf = TransformerFactory.newInstance();
								Transformer transformer = tf.newTransformer();
								transformer.transform(domSource, streamresult);
								AuthorityUtils.writeBytesToFile(licFilePath,CryptoUtil.encrypt(writer.toString(), preferences.getString("password", ""), 0));
							}
						}
					}
				} else {
					result = responseLic.getErrorMsg();
					Log.e("AppRegister", "注册失败！错误信息:" + responseLic.getErrorMsg());
					// A failed register request clears responseLic so later checks see no license;
					// a failed verify request keeps it.
					if (exts[0].equals("false"))
						responseLic = null;
				}
			} else {
				result = "服务器返回注册数据为空";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Example: a valid license with validTime 12 gives 200, and one with validTime 45 or -1
	 * (permanent) gives 201. An invalid one gives 111 when validTime is the -10000 marker, and
	 * otherwise promptInfo_key.
	 */
	private int resolveCode(boolean noCompanyCheck, int promptInfo_key) { // 授权文件有效时根据剩余天数返回结果码，否则返回传入的提示码
		if (isLicValid(noCompanyCheck)) { // licFile valid
			if (validTime <= 30 && validTime != -1) // 在30天内
				return 200;
			else
				return 201;

		} else { // licFile invalid
			if (validTime == -10000)
				return 111;

			else
				return promptInfo_key;
		}
	}

	/**
	 * With onlyNeedTime false, the company and hardware check runs first and can delete the file.
	 * An expiry text of "true" means permanent and sets validTime to -1; otherwise a count of 1 or
	 * more makes the license valid and is stored in validTime. For other counts except -10000,
	 * validTime keeps its earlier value.
	 */
	private boolean isLicValid(boolean onlyNeedTime) {
		boolean isValid = false;
		if (!onlyNeedTime && !checkCompany())
			return false;
		if (responseLic != null) {
			String currentTime = AuthorityUtils.formatCurrentDate("yyyy/MM/dd");
			String xmlTime = AuthorityUtils.getExpireTimeText(responseLic, licType);
			String regTime = AuthorityUtils.getRegisterTimeText(responseLic, licType);
			if (DEBUG)
				Log.v("AppRegister", "currentTime" + currentTime + "====xmlTime:" + xmlTime + "regTime = " + regTime);
			// 比较当前时间和授权文件中时间
			if (xmlTime.equals("true")) { // 永久授权
				isValid = true;
				validTime = -1;
			}
			else {
				long validDays = AuthorityUtils.getDaysBetweenWithRegister(xmlTime, currentTime, regTime);
				if (validDays == -10000)
					validTime = -10000;
				if (DEBUG)
					Log.v("AppRegister", "validDays:" + validDays);
				if (validDays >= 1) {
					isValid = true;
					validTime = validDays;
				}
			}
		}
		return isValid;
	}

	/**
	 * Tries the candidates in order: the system serial (only on models whose name contains
	 * "EBEN"), then buildSerial, deviceImei and androidId. A null file value never matches.
	 */
	private boolean isHardSnMatch(String file_hardSN) {
		boolean result = false;
		if (file_hardSN != null) {
			// Locale.ENGLISH keeps the upper-casing from changing with the device language.
			String device = Build.MODEL.toUpperCase(Locale.ENGLISH);
			if (device != null && device.contains("EBEN"))
				result = file_hardSN.equals(AuthorityUtils.getSystemSerial());
			if (!result)
				result = file_hardSN.equals(buildSerial);
			if (!result)
				result = file_hardSN.equals(deviceImei);
			if (!result)
				result = file_hardSN.equals(androidId);
		}

		return result;
	}

	/**
	 * 检测当前app与授权文件中的公司信息和硬件信息是否一致，不一致时删除授权文件
	 */
	private boolean checkCompany() {
		boolean companyIsOK = false;
		if (responseLic != null) {
			try {
				companyMatches = responseLic.getCompanySn().trim().equals(companySn.trim()); // 比较App运行环境获取的companySn和responceLic的companySn是否一致
				hardSnMatches = isHardSnMatch(responseLic.getHardSn().trim()); // 验证授权文件和机器硬件序列号是否匹配
				if (!companyMatches) {
					Log.v("AppRegister", "File companySn:" + responseLic.getCompanySn().trim() + "==App companySn:" + companySn.trim());
				} else if (!hardSnMatches) {
					Log.v("AppRegister", "File hardSn:" + responseLic.getHardSn().trim() + "==App hardSn:" + hardSn.trim());
				}
				companyIsOK = companyMatches && hardSnMatches;
				
			} catch (Exception e) {
				Log.v("AppRegister", "checkCompanyIsOK failed,error info:" + e.toString());
				companyIsOK = false;
			}
		}
		
		// The file is also deleted when responseLic is null, so a file that cannot be parsed is
		// cleared by the first check that reaches here.
		if (!companyIsOK && licFile.exists()) { 
			licFile.delete();
		}
		return companyIsOK;
	}

	/**
	 * Any type other than "1" or "0" returns 0, which authWithMatchedLicFile stores with an empty
	 * text.
	 */
	private int codeForLicType(String typeValue) {
		if (typeValue.equals("1")) // 1
			return resolveType1Code();
		else if (typeValue.equals("0")) // 0
			return resolveType0Code();
		else { // other
			if (DEBUG)
				Log.v("AppRegister", "doAppRegister_hasLicCode_and_hasLicFile_and_hasLicType is other");
			return 0;
		}
	}

	/**
	 * A valid license within 30 days triggers one renewal request (113 if offline) and 200 after
	 * that; over 30 days or permanent gives 201. An invalid license gives 111 for the -10000
	 * marker, and otherwise a new register request; offline, it gives 112 when company and
	 * hardware matched and 105 when they did not.
	 */
	private int resolveType1Code() {
		if (isLicValid(false)) { // 授权文件有效
			if (validTime <= 30 && validTime != -1) { // 小于30天

				if (!expireWarned) { // 是否发生过过期检测
					expireWarned = true;
					if (AuthorityUtils.checkNetConnected(getServerBaseUrl()))
						return resolveRegister(false, true);
					else
						return 113;
				} else
					return 200; // 30天内

			} else
				return 201;
		} else { // 文件无效
			if (validTime == -10000)
				return 111;
			else if (companyMatches && hardSnMatches) { // company valid
				if (AuthorityUtils.checkNetConnected(getServerBaseUrl()))
					return resolveRegister(false, true);
				else
					return 112;

			} else { // company invalid
				if (AuthorityUtils.checkNetConnected(getServerBaseUrl()))
					return resolveRegister(false, true);
				else
					return 105;
			}
		}
	}

	/**
	 * Type 0 has no expiry here: passing the company and hardware check counts as permanent, and a
	 * failed check is followed by a register request when online or 105 when offline.
	 */
	private int resolveType0Code() {
		if (checkCompany()) { // 现有的文件有效
			validTime = -1;
			return 201;
		} else {
			if (AuthorityUtils.checkNetConnected(getServerBaseUrl()))
				return resolveRegister(false, true);
			else
				return 105;
		}
	}

	/**
	 * Reads "key=value" pairs split by ';' and keeps only ofdAuthType; "ofdAuthType=1;a=b" sets it
	 * to 1. A pair without '=' or a non-numeric value throws, and the exception reaches the catch
	 * in checkLicCode.
	 */
	private void parseExtInfo(String ext) {
		if (!TextUtils.isEmpty(ext)) {
			String infos[] = ext.split(";");
			for (int i = 0; i < infos.length; i++) {
				String info = infos[i];
				String type[] = info.split("=");
				if (!TextUtils.isEmpty(type[0])) {
					if (type[0].equals("ofdAuthType")) {
						ofdAuthType = Integer.parseInt(type[1]);
					}
				}
			}
		}
	}

	/**
	 * Used only for connectivity checks, so the host checked matches the one the requests will
	 * use.
	 */
	private String getServerBaseUrl() {
		return v5Auth ? "http://api.authority.example" : "http://www.authority.example:8080/iWebRegister";
	}

}
