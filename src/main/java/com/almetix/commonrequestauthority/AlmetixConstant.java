/*
 * Constants shared by implementing classes: keys, the date format, license type strings, network
 * timeouts, and result codes where 1xx are failures, 2xx successes and 300 carries a server
 * reason.
 */
package com.almetix.commonrequestauthority;

public interface AlmetixConstant {
	
	final String PASSWORD = "REPLACE_WITH_KEY";
	final String CODE_PASSWORD = "REPLACE_CODE_KEY";
	final String TIMEFORMAT = "yyyy/MM/dd";

	/**
	 * Compared with the result field of a parsed server reply.
	 */
	final String PERMIT_SUCCESS_CODE = "1"; // 成功授权码，请求授权成功后，返回的信息里有一项是"1"表示成功
	final String PING_URL = "http://license-server.example:8080/iWebRegister";
	
	/**
	 * These strings are compared with the first media field and with the type stored in the
	 * license file.
	 */
	final String LICTYPE_FOREVER = "0";// 0：永久，用户指定
	final String LICTYPE_LIMIT = "1";// 1：限时间，用户指定
	final String LICTYPE_UNLIMIT = "2";// 2：无限制类型，默认值
	final String LICTYPE_PROBATION = "3";// 3：试用类型
	
	String LOCAL_LICFILEPATH="iApp.lic";
	
	/**
	 * Returned as SparseArray keys together with their text values.
	 */
	final int PROBATION_TIME_INVALID = 100;
	final int NET_ERROR_AND_TIME_INVALID = 101;
	/** 联网授权有网络，且成功，但是时间验证失败*/
	final int AFTER_REGISTER_TIME_INVALID = 102;
	final int FILE_TIME_INVALID = 103;
	final int REGISTER_FAILED = 104;
	final int COMPANY_ERROR = 105;
	final int NET_ERROR = 106;
	final int COPYRIGHTISNULL = 107;
	final int PRODUCT_MATCH_FAILED = 108;
	final int LOCAL_LIC_FILE_ERROR = 109;
	//传入的介质参数错误
	final int COPYRIGHTISERROR = 110;
	/** 离线授权，到了注册时间开始与结束的间隔内*/
	final int BEFORE_REGISTER_TIME_INVALID = 111;
	
	final int SUCCESS_VALIDTIMEANDCOMPANY = 200;
	final int SUCCESS_COMPANY = 201;
	final int SUCCESS_UNLIMIT_TYPE = 202;
	final int FAILED_REASON = 300;
	
	/**
	 * Timeouts in milliseconds applied to the registration POST.
	 */
	final int CONNECTTIMEOUT = 3000; // 连接超时
	final int READTIMEOUT = 5000;// 数据读取超时
	
}
