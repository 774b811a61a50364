package com.almetix.commonrequestauthority;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class AppRegisterTask extends AppRegister {
	
	private static final String TAG = "AppRegisterTask";
	
	private String companySn = "";
	private String licType = "";
	private String productTypeFromCopyRight = "";
	private String expireDate = "";
	private String companyName = "";
	private String hardwareSN;
	private String hardwareInfo;
	/**
	 * Sent unchanged as the expire-register value in every registration request.
	 */
	private String expireRegisterValue = "0";
	/**
	 * These static fields are shared by all instances, so a value set by one task stays visible to
	 * later ones.
	 */
	private static String copyRight;
	private static String registerProductTypeValue;
	private static String registerTypeValue;
	private ResponceLic responceLic;
	private String URL = "http://register.example:8080/iWebRegister/register/app2Register.htm?os=1&UUID=";
	private String register_failed_reason;
	private static File file;
	/**
	 * Both flags start true and are rewritten only by checkCompanyIsOK; doLicTypeIsLimit reads
	 * them to choose between 102 and 105.
	 */
	private boolean companySNOK = true;
	private boolean hardSnOK = true;
	

	public AppRegisterTask(Context context, String mCopyRight,
			String licPath, String mRegisterProductTypeValue, String mRegisterTypeValue) {
		super();
		hardwareSN = CommonMethod.getIMEI(context);
		hardwareInfo = CommonMethod.getHardwareInfo(context);
		// An empty argument leaves the field unchanged, so the static fields keep whatever an
		// earlier instance stored.
		if (!TextUtils.isEmpty(mCopyRight)) {
			copyRight = mCopyRight;
		}
		if (!TextUtils.isEmpty(licPath)) {
			licFilePath = licPath;
		}
		if (!TextUtils.isEmpty(mRegisterProductTypeValue)) {
			registerProductTypeValue = mRegisterProductTypeValue;
		}
		
		if (!TextUtils.isEmpty(mRegisterTypeValue)) {
			registerTypeValue = mRegisterTypeValue;
		}
		// init reads licFilePath, so it must run after the assignments above.
		init();
	}
	
	private void init() {
		// file is static, so the path from the most recently built instance is the one that every
		// existence check and deletion uses.
		file = new File(licFilePath);
		if (file.exists()) {
			// When no file exists, responceLic stays null until a successful registration fills
			// it.
			responceLic = CommonMethod.getXMLResponceLic(
					CommonMethod.file2String(file),true,registerProductTypeValue);
		}
	}

	//doAppRegister的结果代码:
	//200-授权有效，剩余有效期不超过30天
	//201-授权有效，剩余有效期超过30天或永久有效
	//202-授权类型为2
	//100-有效期已过
	//110-授权码校验失败或未知的授权类型
	//111-系统时间调整了
	//102-授权已过期(注册成功后或本地授权文件)
	//103-注册失败，采用本地授权文件
	//105-授权信息与企业或硬件信息不一致
	//106-网络不通
	//107-授权码为空
	//109-本地文件异常
	//300-请求授权时发生错误:错误信息
	
	@Override
	protected SparseArray<String> doInBackground(Void... params) {
		if (!TextUtils.isEmpty(copyRight)) {
			if (DEBUG) Log.v(TAG, "doAppRegister(...) has licCode");
			return doAppRegister_hasLicCode(copyRight);
		} else {
			SparseArray<String> doAppRegister_value = new SparseArray<String>();
			doAppRegister_value.put(107, "");
			return doAppRegister_value;
		}
	}

	private SparseArray<String> doAppRegister_hasLicCode(String copyRight) {
		SparseArray<String> doAppRegister_hasLicCode_value = new SparseArray<String>();
		int code_key = 0;
		String value = "";
		try {
			// A decrypt or parse failure, or a missing node (selectSingleNode returning null),
			// throws here and is caught, leaving licType empty so the result is 110.
			String afterDecryptCopyRight = CryptoUtil.decrypt(copyRight,
					"<COPYRIGHT_KEY>", 0);
			if (!TextUtils.isEmpty(afterDecryptCopyRight)) {
				Document document = XMLParse.getXmlParse()
						.getDocumentFromString(afterDecryptCopyRight);
				if (document != null) {
					companySn = document.selectSingleNode(
							"/k/b" + "/csn").getText();
					companyName = CommonMethod.getUnitName(companySn);
					// Selects the p element whose pc child equals the product value; for product 5
					// the path is "/k/p[pc=5]/pt".
					licType = document.selectSingleNode(
							"/k/p[pc=" + registerProductTypeValue + "]/pt").getText();
					expireDate = document.selectSingleNode(
							"/k/p[pc=" + registerProductTypeValue + "]/ed").getText();
					productTypeFromCopyRight = registerProductTypeValue;
					registerTypeValue = licType;
					Log.d("bb", "copyright companySn= "+companySn);
					Log.d("bb", "copyright licType= "+licType);
					Log.d("bb", "copyright expireDate= "+expireDate);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "doAppRegister_hasLicCode(...) error:" + e.toString());
		}
		if (DEBUG)Log.v(TAG, "licType:"+licType+",expireDate:"+expireDate+",companyName:"+companyName);
		if (!TextUtils.isEmpty(licType)) {
			// The value is built as "authorization type,company name," and a day count is appended
			// only for valid type-3 licenses.
			value += getAuthorizationType(licType) + ",";
			value += companyName + ",";
			if (licType.equals("2")) {
				code_key = 202;
			} else if(licType.equals("3")) {//限制版本
				long validDays = CommonMethod.getDays(expireDate.replaceAll("-", "/"), CommonMethod.getNowTime("yyyy/MM/dd"));
				if (DEBUG) Log.v(TAG, "validDays:" + validDays);
				// A count below 1 yields 100, unless validTime already holds -1, in which case the
				// count is stored and reported as valid.
				if (validDays < 1 && validTime != -1L) {
					code_key = 100;
				} else {
					validTime = validDays;
					if (validTime <= 30 && validTime != -1L) {
						code_key = 200;
					} else {
						code_key = 201;
					}
					value += validTime;
				}
			} else if (licType.equals("1") || licType.equals("0")) {
				if (DEBUG) Log.v(TAG, "file.exists()==" + file.exists());
				if (file.exists()) {//本地授权信息存在
					// The cached license is reused only if its product type matches
					// case-insensitively and its license type matches exactly; otherwise the
					// device registers again.
					if (responceLic != null && registerProductTypeValue.equalsIgnoreCase(responceLic.getProductType()) 
							&& licType.equals(responceLic.getLicType())) {//上次授权信息可用
						return doAppRegister_hasLicCode_and_hasLicFile();
					} else {
						return doAppRegister_hasLicCode_and_noLicFile();
					}
				} else {//本地授权信息不存在
					return doAppRegister_hasLicCode_and_noLicFile();
				}
			} else {//未知的授权码
				code_key = 110;
			}
		} else {//授权码信息错误
			code_key = 110;
		}
		doAppRegister_hasLicCode_value.put(code_key, value);
		return doAppRegister_hasLicCode_value;
	}

	private SparseArray<String> doAppRegister_hasLicCode_and_noLicFile() {
		SparseArray<String> doAppRegister_hasLicCode_and_noLicFile_value = new SparseArray<String>();
		int code = 0;
		String value = "";
		if (checkNetConnected()) {//本地无上次授权
			// Passing false means a failed request always becomes 300 carrying the server's text,
			// never a fallback to the file.
			code = excuteRegister(false);//联网进行注册
		} else {
			code = 106;//网络不通
		}
		value += getAuthorizationType(licType)+",";
		value += companyName + ",";
		// For codes such as 102, 106 or 111 the value ends with a trailing comma and no day count.
		switch (code) {
		case 201:
			value += validTime;
			break;
		case 200:
			value += validTime;
			break;
		case 300://请求授权时发生错误,后面携带错误信息
			value += register_failed_reason;
			break;
		default:
			break;
		}
		if (DEBUG) Log.v(TAG, "doAppRegister_hasLicCode_and_noLicFile(),code==" + code + ",value==" + value);
		doAppRegister_hasLicCode_and_noLicFile_value.put(code, value);
		return doAppRegister_hasLicCode_and_noLicFile_value;
	}
	
	private SparseArray<String> doAppRegister_hasLicCode_and_hasLicFile() {
		SparseArray<String> doAppRegister_hasLicCode_and_hasLicFile_value = new SparseArray<String>();
		int code_key = 0;
		String value = "";
		if (responceLic != null) {//授权文档非空
			// Types 1 and 0 are checked here; any other type yields 0, which leaves the value
			// empty.
			code_key = doAppRegister_hasLicCode_and_hasLicFile_and_hasLicType(licType);//按授权类型校验本地授权文件
			if (DEBUG) Log.v(TAG, "doAppRegister_hasLicCode_and_hasLicFile,code_key==" + code_key);
			switch (code_key) {
			case 201:
				value += getAuthorizationType(licType)+",";
				value += CommonMethod.getUnitName(responceLic.getCompanySn())+",";
				value += validTime;
				break;
			case 200:
				value += getAuthorizationType(licType)+",";
				value += CommonMethod.getUnitName(responceLic.getCompanySn())+",";
				value += validTime;
				break;
			case 300://请求授权时发生错误，后面携带错误信息
				value = register_failed_reason;
				break;
			default:
				break;
			}
		} else {//本地授权文件异常
			if (DEBUG) Log.v(TAG, "doAppRegister_hasLicCode_and_hasLicFile() responceLic is null");
			code_key = 109;
			value = "本地授权文件异常，请手动删除后再操作！";
		}
		doAppRegister_hasLicCode_and_hasLicFile_value.put(code_key, value);
		return doAppRegister_hasLicCode_and_hasLicFile_value;
	}

	private int excuteRegister(boolean licFileValid) {
		String returnStr = resultForRequestAuthority("ext1", "ext2");
		// Only the exact string "true" counts as success; an error message or an empty result is
		// treated as a failure.
		boolean requestAuthoritySuccess = returnStr.equals("true");
		Log.d("bb", "requestAuthoritySuccess="+requestAuthoritySuccess);
		Log.d("bb", "licFileValid="+licFileValid);
		if (requestAuthoritySuccess) {
			// After a successful registration, 102 means the new license failed the time or
			// company check.
			return checkTimeAndCompanyIsValid(false,102);//  注册成功后在获取授权信息
		} else {
			if (licFileValid) {
				Log.i(TAG, "failed:" + returnStr + ",and read the local file.");
				return checkTimeAndCompanyIsValid(false,103);
			} else {
				register_failed_reason = returnStr;
				return 300;//请求授权服务发生错误
			}
		}
	}
	
	/**
	 * Returns "true" on success, the server's error message on rejection, a fixed message on an
	 * empty reply, or an empty string if an exception occurs.
	 */
	private String resultForRequestAuthority(String... requestAuthorityResultParams) {
		String result = "";
		Base64 base64 = new Base64();
		base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=");
		try {
			XMLNote xmlNote = new XMLNote();
			xmlNote.setVersionValue("2.0");
			xmlNote.setAuthCodeValue("<AUTH_CODE>");
			xmlNote.setCompanySnValue(companySn);
			// Hardware serial and info are sent Base64-encoded from their UTF-8 bytes.
			xmlNote.setHardSnValue(Base64.encode(hardwareSN.getBytes("UTF-8")));
			xmlNote.setOsTypeValue("1");
			xmlNote.setHardInfoValue(Base64.encode(hardwareInfo.getBytes("UTF-8")));
			xmlNote.setTransactionIdValue(CommonMethod.getNowTime("yyyyMMddHHmmsss"));
			xmlNote.setRegisterProductTypeValue(registerProductTypeValue);
			xmlNote.setRegisterTypeValue(registerTypeValue);
			xmlNote.setExpireRegisterValue(expireRegisterValue);
			String requestLic = XMLParse.getXmlParse().generateXml(xmlNote);
			if (DEBUG) Log.v(TAG, "requestLic:" + requestLic);
			// The XML request is encrypted before sending, and the timestamp appended to the URL
			// differs per request.
			String requestStr = new String(CryptoUtil.encrypt(requestLic,
					"<LICENSE_KEY>", 0), "UTF-8");
			String requestUrl = URL + CommonMethod.getNowTime("yyyyMMddHHmmsss");
			String returnLicFromNet = CommonMethod.requestAuthority(requestStr,
					requestUrl,
					"requestStr=");
			// Retries at most 10 more times, pausing one second after each retry, and stops early
			// on a non-empty reply or an interrupt.
			int j = 0;
			while (j < 10) {
				if (TextUtils.isEmpty(returnLicFromNet)) {
					returnLicFromNet = CommonMethod.requestAuthority(requestStr,
							requestUrl,
							"requestStr=");
				} else {
					break;
				}
				j++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (!TextUtils.isEmpty(returnLicFromNet)) {
				// Replaces responceLic, so the checks that follow validate the server's license
				// rather than the file loaded at startup.
				responceLic = new ResponceLic(returnLicFromNet,true,registerProductTypeValue);
				if (responceLic.getResult().equals("1")) {
					if (DEBUG) Log.v(TAG, "注册成功！过期日期:"
							+ responceLic.getExpireDate());
					// result is set before the file is updated, so an exception while merging
					// still returns "true".
					result = "true";
					File file = new File(licFilePath);
					//添加到本地已有授权文件,去重，label_product_type相同的字段用新的替换掉旧的
					if (file.exists()) {
						String oldLic = CryptoUtil.decrypt(CommonMethod
								.file2String(new File(licFilePath)),
								"<LICENSE_KEY>", 0);
						if (oldLic == null) {
							// A file that cannot be decrypted is replaced with the response as
							// received, which is the encrypted form decrypted further below.
							CommonMethod.writeBytes2File(licFilePath,
									returnLicFromNet.getBytes("UTF-8"));
						} else {
							Document oldDoc = XMLParse.getXmlParse().getDocumentFromString(oldLic);
							Node node = oldDoc.selectSingleNode("/ks/k/rp[rpc="+productTypeFromCopyRight+"]");
							boolean exist = node != null;
							if(exist) {
								node.selectSingleNode("rt").setText(responceLic.getLicType());
								node.getParent().selectSingleNode("rr/rd").setText(responceLic.getRegDate());
								node.getParent().selectSingleNode("rr/ed").setText(responceLic.getExpireDate());
							} else {
								String newLic = CryptoUtil.decrypt(returnLicFromNet,
										"<LICENSE_KEY>", 0);
								Document newDoc = XMLParse.getXmlParse().getDocumentFromString(newLic);
								Node k_node = newDoc.selectSingleNode("/ks/k");
								// Otherwise the first k element of the new license is copied under
								// the old root, so one file can hold licenses for several
								// products.
								oldDoc.getRootElement().add((Element) k_node.clone());
							}
							CommonMethod.writeBytes2File(licFilePath, CryptoUtil.encrypt(
									oldDoc.asXML(), "<LICENSE_KEY>", 0));
						}
					} else {
						CommonMethod.writeBytes2File(licFilePath,
								returnLicFromNet.getBytes("UTF-8"));
					}
				} else {
						result = responceLic.getErrorMsg();
						Log.e(TAG, "注册失败！错误信息:"
								+ responceLic.getErrorMsg());
				}
			} else {
				result = "服务器返回注册数据为空";
			}
		} catch (UnsupportedEncodingException e) {
			// Exceptions leave result empty, which excuteRegister treats as a failed request.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 注册授权有效性检查
	 * @param onlyNeedTime 如果为false就要检查授权信息与客户端信息是否相符
	 * @return 200/201: 授权有效; <br>
	 * 111: 系统时间改变了; <br>
	 * 其他情况返回promptInfo_key <br>
	 */
	private int checkTimeAndCompanyIsValid(boolean onlyNeedTime,int promptInfo_key) {
		// Example: a valid license with 20 days left returns 200, and a permanent one (validTime
		// -1) returns 201.
		if (checkTimeIsValid(onlyNeedTime)) {
			if(validTime <= 30 && validTime != -1L) {
				return 200;
			} else {
				return 201;
			}
		} else {
			if (validTime == -2L) {//系统时间不对
				return 111;
			} else {
				return promptInfo_key;
			}
		}
	}
	
	private boolean checkTimeIsValid(boolean onlyNeedTime) {
		boolean isValid = false;
		// With onlyNeedTime false, a company or hardware mismatch fails immediately, and
		// checkCompanyIsOK may already have deleted the file.
		if (!onlyNeedTime && !checkCompanyIsOK()) {
			return isValid;
		}
		if (responceLic != null) {
			String currentTime = CommonMethod.getNowTime("yyyy/MM/dd");
			String xmlTime = CommonMethod.getXMLTime(responceLic,licType);
			String regTime = CommonMethod.getXMLRegisterDate(responceLic,licType);
			if (DEBUG) Log.v(TAG, "currentTime" + currentTime
					+ "====xmlTime:" + xmlTime);
			// A value of "true" from getXMLTime marks a permanent license, stored as validTime -1.
			if(xmlTime.equals("true")) {
				isValid = true;
				validTime = -1L;
			} else {
				long validDays = CommonMethod.getDays(xmlTime,
						currentTime,
						regTime);
				// -2 is kept in validTime so that callers can report 111 for a changed system
				// clock.
				if(validDays == -2L) {
					validTime = -2L;
				}
				if (DEBUG) Log.v(TAG, "validDays:" + validDays);
				// Counts of 0, or negatives other than -2, fail the check and leave validTime
				// unchanged from its earlier value.
				if (validDays >= 1) {
					isValid = true;
					validTime = validDays;
				}
			}
		}
		return isValid;
	}
	
	/**
	 * 校验授权信息中的企业序列号和硬件序列号，不符时删除本地授权文件
	 * @return 校验是否通过
	 */
	private boolean checkCompanyIsOK() {
		boolean companyIsOK = false;
		if (responceLic != null) {
			try {
				// Both serials are trimmed before comparing; a null field throws and counts as a
				// mismatch.
				companySNOK = responceLic.getCompanySn().trim()
						.equals(companySn.trim());
				hardSnOK = responceLic.getHardSn().trim()
						.equals(hardwareSN.trim());
				// Only the first mismatch is logged, though both flags are updated.
				if (!companySNOK) {
					Log.v(TAG, "File companySn:" + responceLic.getCompanySn().trim()
							+ "==App companySn:" + companySn.trim());
				} else if (!hardSnOK){
					Log.v(TAG, "File hardSn:" + responceLic.getHardSn().trim()
							+ "==App hardSn:" + hardwareSN.trim());
				}
				companyIsOK = companySNOK && hardSnOK;
			} catch(Exception e) {
				companyIsOK = false;
			}
		}
		// The file is also deleted when responceLic is null, so a file that cannot be parsed is
		// removed on the next check.
		if (!companyIsOK && file.exists()) {
			file.delete();//删除不合法或不匹配的授权文件
		}
		return companyIsOK;
	}
	
	private int doAppRegister_hasLicCode_and_hasLicFile_and_hasLicType(String licType) {
		if (licType.equals("1")) {
			return doLicTypeIsLimit();
		} else if(licType.equals("0")) {
			return doLicTypeIsForever();
		} else {//未知的授权类型
			if (DEBUG) Log.v(TAG, "doAppRegister_hasLicCode_and_hasLicFile_and_hasLicType is other");
			return 0;
		}
	}
	
	
	/**
	 * 限期授权的本地授权文件检查
	 * @return 200/201: 授权有效; <br>
	 * 111: 系统时间改变了; <br>
	 * 102: 授权信息相符但本地授权已过期; <br>
	 * 105: 授权信息与企业或硬件信息不相符
	 */
	private int doLicTypeIsLimit() {
		//检查授权文件的授权有效期
		if (checkTimeIsValid(false)) {
			//判断本地过期时间距当前时间是否>30天
			if (validTime <= 30 && validTime != -1L) {
				return 200;
			} else {
				return 201;
			}
		} else {
			if (validTime == -2L) {//系统时间不对
				return 111;
			} else if (companySNOK && hardSnOK){//本地授权信息符合授权要求，本地授权文件过期
				return 102;//本地过期
			} else {//授权信息不一致
				return 105;
			}
		}
	}
	
	/**
	 * 永久授权的本地授权文件检查
	 * 
	 * @return 201代表授权有效且永久有效;<br>
	 *         105代表授权信息与企业或硬件信息不相符; <br>
	 */
	private int doLicTypeIsForever() {
		//校验返回的授权文件
		if (checkCompanyIsOK()) {//永远有效
			// -1 keeps later 200/201 checks from treating the license as expiring soon.
			validTime = -1L;//表示有效时间为永远
			return 201;//授权有效，且有效期大于30天
		} else {
			return 105;//与返回的授权信息的公司ID或者硬件ID不相符
		}
	}
}
