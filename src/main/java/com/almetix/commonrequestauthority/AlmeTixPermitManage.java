/*
 * Decides whether the app is licensed by decrypting the media string given to the constructor and
 * acting on the license type inside it. Depending on that type, it checks expiry locally, compares
 * the local license file with the media fields and device ID, or posts an encrypted registration
 * request to the server. doInBackground is the entry point, and every branch returns a
 * single-entry SparseArray whose key is a status code and whose value is a comma-joined text. The
 * decrypted fields, the license parsed in init and the inherited validTime are shared state, so
 * the media must be decrypted before any company or time check runs.
 */
package com.almetix.commonrequestauthority;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 应用授权的同步网络请求类
 *
 */
public class AlmeTixPermitManage extends AppRegister implements AlmetixConstant {
	
	private static final boolean DEBUG = true;
	private static final String TAG = "AlmeTixPermitManage";

	/**
	 * The current time is appended after the trailing "UUID=" on every request, so each request
	 * URL differs.
	 */
	private String URL = "http://license-server.example:8080/iWebRegister/AppRegister?AuthCode=YOUR_AUTH_CODE&UUID="; // 授权URL
	private String companySn; // 注册时，单位信息的拼装值
	private String authCode; // 注册码
	private String regDate; // 注册时间
	private String expireDate; // 过期时间
	private String licType;// 0：永久，用户指定 1：限时间，用户指定 2：永久，默认值 3：时间试用
	private String companyName; // 解析注册信息中，获得单位名称
	/**
	 * These four are static, so every instance shares them and each constructor overwrites the
	 * hardware values for all.
	 */
	private static String hardwareSN; //硬件ID
	private static String hardwareInfo; //硬件其他信息
	private static String copyRight; // copyRight 信息
	/**
	 * Parsed from the local file in init; resultForRequestAuthority replaces it whenever the
	 * server returns a non-empty reply, and later checks read the replacement.
	 */
	private ResponceLic responceLic;
	private static File file; // license.xml文件

	/**
	 * Set only when a request fails and no usable local file exists; it is read back when building
	 * the FAILED_REASON text.
	 */
	private String register_failed_reason; // 注册失败的原因


	/**
	 * 同步认证
	 * @param context 上下文对象
	 * @param mCopyRight 介质信息。请调用ControlSign类中的getCopyRight接口，来获得的字符串。
	 * @param licPath License文件保存路径。
     */
	public AlmeTixPermitManage(Context context,String mCopyRight, String licPath){

		hardwareSN = CommonMethod.getIMEI(context);

		hardwareInfo = CommonMethod.getHardwareInfo(context);

		if(!TextUtils.isEmpty(mCopyRight)){
			copyRight = mCopyRight;
		}

		// licFilePath is inherited; an empty licPath leaves its current value, which init then
		// opens.
		if(!TextUtils.isEmpty(licPath)){
			licFilePath = licPath;
		}

		// init has to follow the path assignment because it opens licFilePath immediately.
		init();

	}


	@Override
	protected boolean checkNetConnected() {
		// Every branch that contacts the server first calls this and returns NET_ERROR when it is
		// false.
		return AuthorityUtils.checkNetConnected(PING_URL);
	}

	private void init(){
		file = new File(licFilePath);
		// A missing file leaves responceLic null, and so does an empty file, because
		// getXMLResponceLic returns null for empty text.
		if (file.exists()) {
			this.responceLic = CommonMethod.getXMLResponceLic(CommonMethod.file2String(file), false, "");
		}

	}

	@Override
	/** 返回注册过程中的信息*/
	protected SparseArray<String> doInBackground(Void... params) {
		if (!TextUtils.isEmpty(copyRight)) {
			Log.v(TAG, "doAppRegister(...) has licCode");
			return doAppRegister_hasLicCode(copyRight);
		}

		SparseArray<String> doAppRegister_value = new SparseArray<>();
		doAppRegister_value.put(COPYRIGHTISNULL, "");
		return doAppRegister_value;
	}
	
	/**
	 * 试用时间是否有效
	 * 
	 * @param onlyNeedTime
	 *            为true，就不管公司信息是否正确
	 * @return
	 */
	private boolean checkTimeIsValid(boolean onlyNeedTime) {
		/** 当checkCompanyIsOK返回的是true时，才会判断时间 */
		boolean isValid = false;
		// When company checking is on, a mismatch returns false before any time is read, so
		// validTime keeps its previous value.
		if (!onlyNeedTime) {
			boolean isCompanyOk = checkCompanyIsOK();

			if (!isCompanyOk) {
				return false;
			}
		}

		if (responceLic != null) {
			String currentTime = CommonMethod.getNowTime(TIMEFORMAT);
			String xmlTime = CommonMethod.getXMLTime(responceLic,
					responceLic.getLicType());
			Log.v(TAG, "currentTime" + currentTime + "====xmlTime:" + xmlTime);
			// "true" is what getXMLTime returns for license type "0", which has no expiry date;
			// validTime -1 records that.
			if (xmlTime.equals("true")) {
				isValid = true;
				validTime = -1;
			} else {
				// For an expiry ten days after today, getDays returns 10, so validTime becomes 10.
				long validDays = CommonMethod.getDays(xmlTime,
						currentTime);
				Log.v(TAG, "validDays:" + validDays);
				// Zero or fewer days, or an unparseable date such as the "0" returned for an empty
				// expiry, leaves isValid false.
				if (validDays >= 1) {
					isValid = true;
					validTime = validDays;
				}
			}
		}
		return isValid;
	}
	
	/**
	 * 检查单位信息是否正确
	 * 
	 * @return 公司信息、注册码和硬件ID 是否完全正确
	 */
	private boolean checkCompanyIsOK() {
		boolean companySNOK = false;
		boolean licCodeOK = false;
		boolean hardSnOK = false;
		boolean isComplete = false;

		// Needs companySn and authCode, which are filled by decrypting the media, and hardwareSN
		// from the constructor, to be non-null. Comparisons ignore surrounding whitespace.
		if (responceLic != null) {
			companySNOK = responceLic.getCompanySn().trim()
					.equals(companySn.trim());
			licCodeOK = responceLic.getLicCode().trim()
					.equals(authCode.trim());

			hardSnOK = responceLic.getHardSn().trim()
					.equals(hardwareSN.trim());

			if (DEBUG) {
				if (!companySNOK) {
					Log.v(TAG, "File companySn:"
							+ responceLic.getCompanySn().trim()
							+ "==App companySn:" + companySn.trim());
				} else if (!licCodeOK) {
					Log.v(TAG,
							"File licCode:" + responceLic.getLicCode().trim()
									+ "==App licCode:" + authCode.trim());
				} else if (!hardSnOK) {
					Log.v(TAG,
							"File hardSn:" + responceLic.getHardSn().trim()
									+ "==App hardSn:" + hardwareSN.trim());
				}
				Log.v(TAG, "File companySn:" + companySNOK + licCodeOK + hardSnOK);
			}
			isComplete = companySNOK && licCodeOK && hardSnOK;
		}

		return isComplete;
	}
	
	/**
	 * 这里是请求授权和分析请求后的结果的封装
	 * 
	 * @param exts
	 *            额外信息，每项编码后追加到请求中
	 * @return 请求后反馈信息（true表示申请的授权成功，反之-失败）
	 */
	private String resultForRequestAuthority(String... exts) {
		String result = "";
		Base64 base64 = new Base64();
		String base64Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
		base64.setBase64Table(base64Table);

		// The request is semicolon-separated: unit info and auth code in plain text, then each
		// hardware, time and extra field Base64-encoded, each followed by ";".
		String requestLic = companySn + ";" + authCode + ";";

		try {

			// 硬件ID
			requestLic += Base64.encode(hardwareSN.getBytes("UTF-8"))
					+ ";";
			
			// 硬件其他信息
			requestLic += Base64.encode(hardwareInfo.getBytes("UTF-8"))
					+ ";";

			// 当前时间
			requestLic += Base64.encode(CommonMethod.getNowTime("yyyyMMddHHmmsss")
					.getBytes("UTF-8")) + ";";

			if (exts != null) {
				for (String ext : exts) {
					requestLic += Base64.encode(ext.getBytes("UTF-8")) + ";";
				}
			}

			// The whole request string is encrypted with PASSWORD before it is sent.
			String requestStr = Crypto.Encrypt(requestLic, PASSWORD);

			String requestUrl = URL + CommonMethod.getNowTime("yyyyMMddHHmmsss");
			Log.e("bb", "requestLic = " + requestLic);
			// requestAuthority returns null on any network error, and isEmpty treats that like an
			// empty reply, so result stays "".
			String returnLic = CommonMethod.requestAuthority(requestStr, requestUrl, "");

			if (!TextUtils.isEmpty(returnLic)) {
				responceLic = new ResponceLic(returnLic, false, "");
				// Only a success reply is written to the license file, overwriting it; any other
				// reply returns the server's error text instead of "true".
				if (responceLic.getResult().equals(PERMIT_SUCCESS_CODE)) {
					result = "true";
					CommonMethod.writeBytes2File(licFilePath, returnLic.getBytes("UTF-8"));
				} else {
					result = responceLic.getErrorMsg();
				}
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * 有licCode则尝试解析licCode所传入的信息
	 *
	 * @param copyRight
	 *            传入的licCode
	 * @return 业务逻辑判断，然后返回
	 */
	private SparseArray<String> doAppRegister_hasLicCode(String copyRight) {
		SparseArray<String> doAppRegister_hasLicCode_value = new SparseArray<>();
		int code_key = 0;
		String value = "";


		try { // 解密介质信息
			String afterDecryptCopyRight = Crypto.Decrypt(copyRight, CODE_PASSWORD);

			Log.e("bb", "doAppRegister_hasLicCode(...)" + afterDecryptCopyRight);

			// Media fields are ";"-separated in this order: type, auth code, registration date,
			// expiry date, unit info. Missing trailing fields become "".
			String[] params = afterDecryptCopyRight.split(";");
			licType = params.length > 0 ? params[0] : "";
			authCode = params.length > 1 ? params[1] : "";
			regDate = params.length > 2 ? params[2] : "";
			expireDate = params.length > 3 ? params[3] : "";
			companySn = params.length > 4 ? params[4] : "";

			companyName = CommonMethod.getUnitName(companySn);

			Log.d("bb", "cc licType=" + licType);
			Log.d("bb", "cc authCode=" + authCode);
			Log.d("bb", "cc regDate=" + regDate);
			Log.d("bb", "cc expireDate=" + expireDate);
			Log.d("bb", "cc companySn=" + companySn);

			Log.e(TAG, "doAppRegister_hasLicCode(...)");

		} catch (Exception e) {
			Log.e(TAG, "doAppRegister_hasLicCode(...) error:" + e.toString());
		}

		Log.v(TAG, "licType:" + licType + ",authCode:" + authCode + ",regDate:"
				+ regDate + ",expireDate:" + expireDate);

		if (!TextUtils.isEmpty(licType)) {
			// The value starts as "type,unitName," and the probation branch appends the day count,
			// for example "…,name,12".
			value += getAuthorizationType(licType) + ",";
			value += companyName + ",";


			// 无限制类型
			if (licType.equals(LICTYPE_UNLIMIT)) {
				code_key = SUCCESS_UNLIMIT_TYPE;
			} else if (licType.equals(LICTYPE_PROBATION)) {

				// Dashes are turned into slashes because getDays parses the yyyy/MM/dd form.
				long validDays = CommonMethod.getDays(
						expireDate.replaceAll("-", "/"),
						CommonMethod.getNowTime(TIMEFORMAT));

				Log.v(TAG, "validDays:" + validDays);
				if (validDays >= 1) {

					validTime = validDays;

					// More than 30 days left gives SUCCESS_COMPANY, for example 45 becomes 201; 1
					// to 30 days gives SUCCESS_VALIDTIMEANDCOMPANY, for example 10 becomes 200.
					if (validTime > 30 || validTime == -1) {
						code_key = SUCCESS_COMPANY;
					} else {
						code_key = SUCCESS_VALIDTIMEANDCOMPANY;
					}
					value += validTime;
				} else {
					// 说明试用时间已经过了,过期了
					code_key = PROBATION_TIME_INVALID;
				}

			} else if (licType.equals(LICTYPE_FOREVER)
					|| licType.equals(LICTYPE_LIMIT)) {

				if (DEBUG)
					Log.v(TAG, "file.exists()==" + file.exists());

				// 这里判断文件是否存在
				if (file.exists()) {
					return doAppRegister_hasLicCode_and_hasLicFile();
				} else {
					return doAppRegister_hasLicCode_and_noLicFile();
				}
			} else {
				// 说明其他错误
				code_key = COPYRIGHTISERROR;
			}
		} else {
			// 介质信息有问题
			code_key = COPYRIGHTISERROR;
		}

		doAppRegister_hasLicCode_value.put(code_key, value);
		return doAppRegister_hasLicCode_value;
	}


	/**
	 * 有额外信息 本地也有License.xml文件
	 *
	 */
	private SparseArray<String> doAppRegister_hasLicCode_and_hasLicFile() {
		SparseArray<String> doAppRegister_hasLicCode_and_hasLicFile_value = new SparseArray<>();
		int code_key = 0;
		String value = "";
		// A null license here yields code 0 with an empty value.
		if (responceLic != null) {

			String file_licType = responceLic.getLicType();

			// The branch uses the license type stored in the file, not the one in the media.
			if (!TextUtils.isEmpty(file_licType)) {
				Log.v(TAG,
						"has exts and has file,the licType==" + file_licType);

				/** 根据不同的授权类型，判断授权是否有效 */
				code_key = doAppRegister_hasLicCode_and_hasLicFile_and_hasLicType(file_licType);

			} else {
				// 文件里面没有授权类型
				code_key = doAppRegister_hasLicCode_and_hasLicFile_and_noLicType();

			}

			Log.v(TAG, "doAppRegister_hasLicCode_and_hasLicFile,code_key==" + code_key);
			// Only the two success codes and FAILED_REASON get a text; every other code is
			// returned with an empty value.
			switch (code_key) {
			case SUCCESS_COMPANY:
				value += getAuthorizationType(responceLic.getLicType()) + ",";
				value += CommonMethod.getUnitName(responceLic.getCompanySn()) + ",";
				value += validTime;
				break;
			case SUCCESS_VALIDTIMEANDCOMPANY:
				value += getAuthorizationType(responceLic.getLicType()) + ",";
				value += CommonMethod.getUnitName(responceLic.getCompanySn()) + ",";
				value += validTime;
				break;
			case FAILED_REASON:
				value += register_failed_reason;
				break;
			}

		} else {
			Log.v(TAG, "doAppRegister_hasLicCode_and_hasLicFile() responceLic is null");
		}
		doAppRegister_hasLicCode_and_hasLicFile_value.put(code_key, value);
		return doAppRegister_hasLicCode_and_hasLicFile_value;
	}

	/**
	 * 有额外信息 本地有License.xml文件 本地授权类型有值
	 * 
	 * @param licType
	 * @return
	 */
	private int doAppRegister_hasLicCode_and_hasLicFile_and_hasLicType(String licType) {

		// 限时间
		if (licType.equals(LICTYPE_LIMIT)) {
			return doLicTypeIsLimit();
		}
		// 永久注册
		else if (licType.equals(LICTYPE_FOREVER)) {
			return doLicTypeIsForever();

		} else {
			// 其他未识别的授权类型
			if (DEBUG)
				Log.v(TAG, "doAppRegister_hasLicCode_and_hasLicFile_and_hasLicType is other");
			// Unknown file types return 0, which matches no constant and is passed to the caller
			// as is.
			return 0;
		}
	}

	private int excuteRegister(boolean licFileValid) {


		String returnStr;

		// The two extra values are Base64-encoded and added as the last request fields.
		returnStr = resultForRequestAuthority("ext1", "ext2");

        boolean requestAuthoritySuccess = returnStr.equals("true");

		// After a successful registration responceLic holds the server reply, so time and company
		// are checked against it, and failure gives AFTER_REGISTER_TIME_INVALID.
		if (requestAuthoritySuccess) {

			return checkTimeAndCompanyIsValid(false, AFTER_REGISTER_TIME_INVALID);
		} else if (licFileValid) {
			Log.i(TAG,"failed:" + returnStr + ",and read the local file.");
			return checkTimeAndCompanyIsValid(false, FILE_TIME_INVALID);
		} else {
			register_failed_reason = returnStr;

			return FAILED_REASON;

		}
	}

	/**
	 *
	 * @param noCompanyCheck
	 *            为true，就不管公司信息是否正确
     * @return
     */
	private int checkTimeAndCompanyIsValid(boolean noCompanyCheck, int promptInfo_key) {
		// The flag is passed straight on as onlyNeedTime, so false means company info is checked
		// as well.
		if (checkTimeIsValid(noCompanyCheck)) {
			if (validTime > 30 || validTime == -1) {
				return SUCCESS_COMPANY;
			} else {
				return SUCCESS_VALIDTIMEANDCOMPANY;
			}
		} else {
			return promptInfo_key;
		}
	}

	private int doLicTypeIsLimit() {

		// A license that is still valid locally skips the network; otherwise registration is
		// retried online.
		if (checkTimeIsValid(false)) {
			if (validTime > 30 || validTime == -1) {
				return SUCCESS_COMPANY;
			} else {
				return SUCCESS_VALIDTIMEANDCOMPANY;
			}
		} else {
			if (checkNetConnected()) {
				return excuteRegister(true);
			} else {
				return NET_ERROR;
			}
		}
	}

	private int doLicTypeIsForever() {

		// Permanent licenses need only the company, code and hardware match; no date is checked.
		boolean isCompanyOk = checkCompanyIsOK();
		if (isCompanyOk) {
			validTime = -1;
			return SUCCESS_COMPANY;
		} else {
			return COMPANY_ERROR;
		}
	}


	private int doAppRegister_hasLicCode_and_hasLicFile_and_noLicType() {
		// A file with no license type is handled like having no usable file, so the local check is
		// not retried.
		if (checkNetConnected()) {
			return excuteRegister(false);
		} else {
			return NET_ERROR;
		}
	}

	/**
	 * 有额外信息 本地没有License.xml文件
	 *
	 */
	private SparseArray<String> doAppRegister_hasLicCode_and_noLicFile() {
		SparseArray<String> doAppRegister_hasLicCode_and_noLicFile_value = new SparseArray<>();
		int code = 0;
		String value = "";

		if (checkNetConnected()) {
			code = excuteRegister(false);
		} else {
			code = NET_ERROR;
		}

		// The type and unit name come from the media, not from the server reply, and a NET_ERROR
		// value is just "type,name,".
		value += getAuthorizationType(licType) + ",";
		value += companyName + ",";
		switch (code) {
		case SUCCESS_VALIDTIMEANDCOMPANY:
			value += validTime;
			break;
		case SUCCESS_COMPANY:
			value += validTime;
			break;
		case FAILED_REASON:
			value += register_failed_reason;
			break;

		}

		Log.v(TAG, "doAppRegister_hasLicCode_and_noLicFile(),code==" + code + ",value==" + value);

		doAppRegister_hasLicCode_and_noLicFile_value.put(code, value);
		return doAppRegister_hasLicCode_and_noLicFile_value;
	}


}
