/*
 * Connects to a token device and collects display information for each certificate container on
 * it, working on a background thread. One run disconnects any old session, enumerates devices,
 * connects to the first one, gets an application instance, logs in with the password, lists the
 * containers, and turns each container's details into a map of localized label strings. Progress
 * and the outcome are reported as handler messages. The lists and appLib are written by the worker
 * thread, so callers should read them through the getters only after LOADCERTINFOFINISH arrives.
 */
package com.almetix.iapppdf.company.signature;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertInfoController
{
	/**
	 * Receives every progress and result message from the worker thread as Message.what codes.
	 */
	private Handler handler;
	/**
	 * Each run first sends LOADINGCERTLIST. Every early return sends one failure code, and a
	 * complete run ends with LOADCERTINFOFINISH.
	 */
	public static final int LOADINGCERTLIST = 201501;
	public static final int LOADCERTFAILED = 201502;
	public static final int LOADINGCERTINFO = 201503;
	public static final int LOADCERTINFOFAILED = 201504;
	public static final int LOADCERTINFOFINISH = 201505;
	public static final int LOADKEYFAILED = 201506;
	public static final int CONNECTDEVICEFAILED = 201507;
	public static final int LOGINFAILED = 201508;
	
	/**
	 * This stays null until a connect succeeds, and it keeps its value even if the later login
	 * fails.
	 */
	private SOF_K5AppLib appLib;
	
	/**
	 * Filled by the worker thread and cleared before each enumeration.
	 */
	private List<String> containerList = new ArrayList<String>();
	/**
	 * One map per container, keyed by container_name, container_type, is_sign, sign_length,
	 * is_exch and exch_length.
	 */
	private List<Map<String, String>> containerInfoList = new ArrayList<Map<String, String>>();
	private Context context;
	public CertInfoController(Context mContext, Handler h)
	{
		context = mContext;
		handler = h;
	}
	public SOF_K5AppLib getSOF_K5AppLib()
	{
		return appLib;
	}
	public List<Map<String, String>> getContainerInfoList(){
		return containerInfoList;
	}
	public List<String> getContainerList(){
		return containerList;
	}
	/**
	 * 说明：在后台线程中连接key、登录并读取所有证书所在的容器信息，进度和结果通过handler发送
	 * **/
	public void startGetKeyCertList(final String auth, final String pwd)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				handler.obtainMessage(LOADINGCERTLIST).sendToTarget();
				//先断开连接，再连接、登录、读取
				SOF_K5DeviceLib.SOF_Disconnect();
				List<String> devices = new ArrayList<String>();
				SOF_K5DeviceLib.SOF_EnumDevices(context, devices);
				if( devices.size() <= 0 )
				{
					handler.obtainMessage(LOADKEYFAILED).sendToTarget();
					return;
				}

				// Only the first enumerated device is used, and auth is passed to it when
				// connecting.
				int rtn = SOF_K5DeviceLib.SOF_Connect(devices.get(0), auth);
				if (rtn != 0) {
					handler.obtainMessage(CONNECTDEVICEFAILED).sendToTarget();
					return;
				}
				appLib = SOF_K5DeviceLib.SOF_GetInstance("K5RSA");
				if (appLib == null) {
					// Failures after a successful connect here and at login disconnect before the
					// failure is reported.
					SOF_K5DeviceLib.SOF_Disconnect();
					handler.obtainMessage(LOADCERTINFOFAILED).sendToTarget();
					return;
				}
				// A single-element array acts as an out-parameter that the login call fills.
				int[] retryCountRef = new int[1];

				rtn = appLib.SOF_Login(pwd, retryCountRef);
				if (rtn != 0) {
					SOF_K5DeviceLib.SOF_Disconnect();
					handler.obtainMessage(LOGINFAILED).sendToTarget();
					return;
				}
				// The lists are cleared only at this point, so a failure before it leaves the
				// previous results in place.
				containerList.clear();
				containerInfoList.clear();
				rtn = appLib.SOF_EnumContainers(containerList);
				if (rtn != 0) {
					handler.obtainMessage(LOADCERTFAILED).sendToTarget();
					return;
				}
				Resources res =context.getResources();
				String pkgName = context.getPackageName();
				// Label resources are looked up by name against the app's package at run time.
				int tipId = res.getIdentifier("CertificateType", "string", pkgName);   
				int SignCertificateId = res.getIdentifier("signatureCertificate", "string", pkgName);   
				int keyLengthId = res.getIdentifier("keylength", "string", pkgName);   
				int interChangeCertificateId = res.getIdentifier("interchangeCertificate", "string", pkgName);   
				int hasSignCertificateId = res.getIdentifier("hasSignCertificate", "string", pkgName);   
				int freeSignCertificateId = res.getIdentifier("freeSignCertificate", "string", pkgName);   
				
				String tip = CertInfoController.this.context.getString(tipId);//证书类型
				String SignCertificate = CertInfoController.this.context.getString(SignCertificateId);//签名证书
				String keyLength = CertInfoController.this.context.getString(keyLengthId) ;//密钥长度
				String interchangeCertificate = CertInfoController.this.context.getString(interChangeCertificateId);//交换证书
				String hasSignCertificate = CertInfoController.this.context.getString(hasSignCertificateId);//有证书
				String freeSignCertificate = CertInfoController.this.context.getString(freeSignCertificateId);//无证书
				
				handler.obtainMessage(LOADINGCERTINFO).sendToTarget();
				// If any container lookup fails the loop aborts, leaving containerInfoList partly
				// filled.
				for (int i=0;i<containerList.size();i++) {
					int[] containerType = new int[1];
					int[] signKeyLen = new int[1];
					int[] exchKeyLen = new int[1];
					int[] signCertFlag = new int[1];
					int[] exchCertFlag = new int[1];
					rtn = appLib.SOF_GetContainerInfo(containerList.get(i),
							containerType, signKeyLen, exchKeyLen, signCertFlag,
							exchCertFlag);
					if (rtn != 0) {
						handler.obtainMessage(LOADCERTINFOFAILED).sendToTarget();
						return;
					}
					Map<String,String> map = new HashMap<String,String>();
					map.put("container_name", containerList.get(i));
					
					// A type other than 0, 1 or 2 leaves the container_type key absent from the
					// map.
					if (containerType[0] == 0) {
						map.put("container_type", tip+"NULL");//"证书类型:NULL"
					} else if (containerType[0] == 1) {
						map.put("container_type", tip+"RSA");//证书类型:RSA
					} else if (containerType[0] == 2) {
						map.put("container_type", tip+"ECC");
					}
					if (signCertFlag[0] == 0) {
						map.put("is_sign", SignCertificate+freeSignCertificate);
					}else{
						map.put("is_sign", SignCertificate+hasSignCertificate);
					}
					// The key length label is concatenated with the decimal number, so a length of
					// 1024 appends "1024".
					map.put("sign_length", keyLength+signKeyLen[0]);
					if (exchCertFlag[0] == 0) {
						map.put("is_exch", interchangeCertificate+freeSignCertificate);
					} else{
						map.put("is_exch", interchangeCertificate+hasSignCertificate);
					}
					map.put("exch_length", keyLength+exchKeyLen[0]);
					containerInfoList.add(map);
				}
				handler.obtainMessage(LOADCERTINFOFINISH).sendToTarget();
			}
		}.start();
	} 
}
