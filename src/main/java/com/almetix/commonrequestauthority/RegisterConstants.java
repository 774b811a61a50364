/*
 * Holds the constants shared by the registration classes, which implement this interface to use
 * them unqualified. They cover preference keys, the date pattern, service addresses, license type
 * codes, the license file name, result and error codes, and network timeouts. The error codes are
 * the keys of AppRegister's message table and the values matched in its onPostExecute switch.
 */
package com.almetix.commonrequestauthority;

/**
 * 注册组件常量用于管理，注册模块的常量设置
 */

interface RegisterConstants {
	/**
	 * sharedPreferences 密码key
	 */
	public static final String PREF_PASSWORD_KEY = "password";
	
	/**
	 * codePassword
	 */
	public static final String PREF_CODE_PASSWORD_KEY = "code_password";
	
	/**
	 *  期限授权时间格式
	 */
	public static final String DATE_PATTERN = "yyyy/MM/dd";
	
	
	/**
	 * 产品为期限类型常量
	 */
	public static final String LIC_TYPE_TERM = "1";
	
	/**
	 * 注册地址
	 */

	public static final String REGISTER_URL = "http://www.register.example:8080/register";
	
	public static final String API_BASE_URL = "http://api.register.example";
	
	
	
	/**
	 * 永久许可
	 */
	public static final String LIC_TYPE_PERMANENT = "0";
	/**
	 * 期限许可
	 */
	public static final String LIC_TYPE_TERM_VALUE = "1";
	/**
	 * 无限许可
	 */
	public static final String LIC_TYPE_UNLIMITED = "2";
	/**
	 * 试用许可
	 */
	public static final String LIC_TYPE_TRIAL = "3";
	
	/**
	 * 授权文件名
	 */
	public static final String LIC_FILE_NAME ="iApp.lic";
	
	/**
	 * 产品使用已到期，请联系供应商！
	 */
	public static final int ERR_PRODUCT_EXPIRED = 100;
	
	/**
	 * 授权文件时间无效，且网络异常！
	 */
	public static final int ERR_AUTH_TIME_NET_ERROR = 101;
	
	/**
	 * 期限许可已到期，请联系供应商！
	 */
	public static final int ERR_TERM_EXPIRED = 102;
	
	/**
	 * 授权文件时间无效！
	 */
	public static final int ERR_AUTH_TIME_INVALID = 103;
	
	/**
	 * 注册失败
	 */
	public static final int ERR_REGISTER_FAILED = 104;
	
	/**
	 * 单位名称、授权码、设备唯一号匹配不成功！
	 */
	public static final int ERR_UNIT_MISMATCH = 105;
	
	/**
	 * 由于网络异常，注册失败！
	 */
	public static final int ERR_NET_REGISTER_FAILED = 106;
	
	/**
	 * 注册授权信息为空！
	 */
	public static final int ERR_AUTH_INFO_EMPTY = 107;
	
	/**
	 * 产品不匹配！
	 */
	public static final int ERR_PRODUCT_MISMATCH = 108;
	
	/**
	 * 本地授权文件异常
	 */
	public static final int ERR_LOCAL_LIC_INVALID = 109;
	
	/**
	 * 注册授权信息异常！
	 */
	public static final int ERR_AUTH_INFO_EXCEPTION = 110;
	
	/**
	 * 期限许可未生效，请联系供应商！
	 */
	public static final int ERR_TERM_NOT_STARTED = 111;
	
	/**
	 * 期限许可已到期，因网络异常续期时间获取失败
	 */
	public static final int ERR_TERM_EXPIRED_NET = 112;
	
	/**
	 * 期限许可即将到期，因网络异常续期时间获取失败
	 */
	public static final int ERR_TERM_NEAR_EXPIRY_NET= 113;
	
	/**
	 * OFD功能未启用
	 */
	public static final int ERR_OFD_DISABLED = 114;
	
	/**
	 * On success the result value carries a day count, which is turned into an expiry reminder
	 * instead of a failure message.
	 */
	public static final int RESULT_OK = 200;
	
	
	/**
	 * Codes 201 to 203 end the flow in onPostExecute with no dialog.
	 */
	public static final int RESULT_CODE_201 = 201;
	
	public static final int RESULT_CODE_202 = 202;
	
	public static final int RESULT_CODE_203 = 203;
	
	/**
	 * 注册失败
	 */
	public static final int ERR_REGISTER_FAILED_EXT = 300;
	
	/**
	 * 网络连接超时 毫秒
	 */
	public static final int CONNECT_TIMEOUT_MS = 3000;
	/**
	 * 网络读取超时 毫秒
	 */
	public static final int READ_TIMEOUT_MS = 5000;
	
	/**
	 * 授权失败
	 */
	public static final int ERR_AUTH_FAILED = 301;
	
	public static final int CODE_400 = 400;

	public static final int CODE_401 = 401;

	public static final int CODE_402 = 402;

	public static final int CODE_403 = 403;


	
}
