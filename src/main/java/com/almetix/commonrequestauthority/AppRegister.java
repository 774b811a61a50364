/*
 * Runs a license registration check as an Android AsyncTask and reports the outcome in a dialog.
 * The six-argument constructor prepares the license file path, the code-to-message table and the
 * preferences, picks a delegate task and starts itself. doInBackground forwards to that delegate,
 * and onPostExecute turns the first result code into a dialog. The context, preferences and
 * license path are static, so all instances share them and the latest constructor call wins.
 * initEnvironment must run before the decrypt test, because that test reads the code password it
 * stores.
 */
package com.almetix.commonrequestauthority;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class AppRegister extends AsyncTask<Void, Integer, SparseArray<String>> implements RegisterConstants {
		
	public static final String TAG = "AppRegister";
	
	/**
	 * 调试模式
	 */
	public static boolean DEBUG = true;
	
	/**
	 * 上下文
	 */
	protected static Context context;
	
	/**
	 * 注册错误信息列表
	 */
	protected SparseArray<String> error_info;
	
	/**
	 * 期限授权天数
	 */
	protected long validTime;
	
	private String extsInfo;
	
	private String offLineAuthUrl;
	/**
	 * 警告对话框
	 */
	protected AlertDialog alertDialog;	

	/**
	 * Opened by initEnvironment and stays null until the six-argument constructor has run it.
	 */
	protected static SharedPreferences preferences;
	
	/**
	 * 授权文件存储路径
	 */
	protected static String licFilePath;// 授权文件路径
	
	/**
	 * Delegate that does the real background work: an AppRegister subtype chosen in the
	 * constructor and read by doInBackground.
	 */
	private AppRegister registerTask;
	
	public static boolean requestCheckOfdType = false;
	
	/**
	 * 对话框回调接口类
	 */
	public interface ProgressDialogListener {
		/**
		 * 退出
		 */
		public void onExitDialog();
	}

	/**
	 * Receives the exit-button press from showDialog; when it is null the press does nothing.
	 */
	protected ProgressDialogListener progressDialogListener;														// 对话框回调接口类
	
	/**
	 * Does no setup: error_info and registerTask stay null and no task is started.
	 */
	public AppRegister() {
		
	}
	
	/**
	 * 注册组件 新签权码
	 * @param context 上下文
	 * @param copyright 版权信息
	 * @param mRegisterProductTypeValue 产品类型
	 * @param mRegisterTypeValue 注册类型
	 * @param extsInfo 扩展信息
	 * @param offLineAuthUrl 离线授权地址
	 */
	public AppRegister(Context context,String copyright,String mRegisterProductTypeValue,String mRegisterTypeValue,String extsInfo, String offLineAuthUrl) {	
		// Stored statically before initEnvironment, which needs it for the package name and the
		// preferences.
		AppRegister.context = context;	
		initEnvironment();
		
		if(!TextUtils.isEmpty(copyright)){			
			try{
				boolean isNewRegister = true;
				// A non-null decrypt with the stored code password selects the new authorizer, and
				// a null result selects the older permit manager. Any exception goes to the catch
				// below, which shows an error dialog instead of starting the task.
				if (CryptoUtil.decrypt(copyright, preferences.getString(RegisterConstants.PREF_CODE_PASSWORD_KEY, ""), 0) != null )
				{
					isNewRegister = true;
				}
				else
				{
					isNewRegister = false;
				}
				Log.d(TAG, "preferences1 = " + preferences);
				if(!isNewRegister){ //老注册逻辑
					Log.v("AppRegister", "AlmeTixPermitManage");
					// The delegate receives the shared license path built by initEnvironment.
					registerTask = new AlmeTixPermitManage(context, copyright, licFilePath);
					
				
				}else{
					Log.v("AppRegister", "AppRegisterTask");
					registerTask = AppAuthorizer.getInstance(context, copyright, licFilePath, mRegisterProductTypeValue, mRegisterTypeValue, extsInfo, offLineAuthUrl);
				
				}
				// Starts this task, so the constructor must run on the main thread. The work runs
				// in doInBackground through registerTask, and the result returns to onPostExecute
				// on the main thread.
				execute();
			}catch(Exception e){
				Log.e(TAG, "AppRegister Exception="+e.toString());
				this.showDialog("提示","注册异常："+e.toString() , true, false);
			}
		}else{
			this.showDialog("提示", "注册授权信息为空！", true, false);
		}
	}
	
	/**
	 * 注册组件
	 * @param context 上下文
	 * @param copyright 版权信息
	 * @param productType 产品类型
	 * @param registerType 注册类型
	 * @param extsInfo 扩展信息
	 */
	public AppRegister(Context context,String copyright, String productType, String registerType, String extsInfo) {
		// Delegates with an empty offline authorization address.
		this(context, copyright, productType, registerType,  extsInfo, "");
	}
	
	public AppRegister(Context context,String copyright, String productType, String registerType) {
		// Delegates with empty extension info, which in turn passes an empty offline address.
		this(context, copyright, productType, registerType, "");
	}
	
	/**
	 * 注册错误信息列表初始化
	 */
	private void initEnvironment() {

		// Builds the license directory under external storage from the package name and creates it
		// on first use.
		String path = "/sdcard/Android/data/"+context.getPackageName();
		File file = new File(path);

		if (!file.exists()) {
			file.mkdirs();
		}
		licFilePath = path + File.separator + RegisterConstants.LIC_FILE_NAME;
		
		//加载错误信息
		error_info = new SparseArray<String>();
		// Keys match the error codes in RegisterConstants, and onPostExecute looks messages up
		// here. For 104, 300 and 301 it appends the detail text from the result to these prefixes.
		// Code 113 has no entry because onPostExecute builds that message itself.
		error_info.put(100, "产品使用已到期，请联系供应商！");
		error_info.put(101, "授权文件时间无效，且网络异常！");
		error_info.put(102, "期限许可已到期，请联系供应商！");
		error_info.put(103, "授权文件时间无效！");
		error_info.put(104, "注册失败，原因：");
		error_info.put(105, "单位名称、授权码、设备唯一号匹配不成功！");
		error_info.put(106, "由于网络异常，注册失败！");
		error_info.put(107, "注册授权信息为空！");
		error_info.put(110, "注册授权信息异常！");
		error_info.put(300, "注册失败，原因：");
		error_info.put(108, "产品不匹配！");
		error_info.put(109, "本地授权文件异常，请手动删除后再操作！");
		error_info.put(111, "期限许可未生效，请联系供应商！");
		error_info.put(301, "授权失败：");
		error_info.put(112, "期限许可已到期，因网络异常，期限许可续期时间获取失败！");
		error_info.put(114, "OFD功能未启用！");
	
		
		// Both keys are overwritten with fixed values on every construction. commit writes
		// synchronously, so the constructor's decrypt test can read the code password straight
		// after.
		preferences = context.getSharedPreferences("AppRegister", Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = preferences.edit();
		localEditor.putString(RegisterConstants.PREF_PASSWORD_KEY, "PASSWORD_PLACEHOLDER");
		localEditor.putString(RegisterConstants.PREF_CODE_PASSWORD_KEY, "CODE_PASSWORD_PLACEHOLDER");
		localEditor.commit();
		Log.d(TAG, "new app register");
		
	}
	
	@Override
	protected SparseArray<String> doInBackground(Void... params) {
		// Runs on the background thread and returns what the delegate produces; onPostExecute
		// reads the first entry of it.
		return registerTask.doInBackground(params);
	}
	
	protected boolean checkNetConnected() {
		// Performs a blocking HTTP request against the default registration address, so it belongs
		// on a background thread.
		return AuthorityUtils.checkNetwork();
	}
	
	/**
	 * 设置监听
	 * @param mProgressDialogListener
	 */
	public void setDialogListener(ProgressDialogListener mProgressDialogListener) {
		progressDialogListener = mProgressDialogListener;
	}
	
	/**
	 * 关闭对话框
	 * @param activity
	 */
	public void closeDialog(Activity activity) {
		// Dismisses the last dialog built by showDialog, if there is one, then always finishes the
		// given activity.
		if (alertDialog != null) {
			alertDialog.dismiss();			
		}
		activity.finish();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(SparseArray<String> array) {
		super.onPostExecute(array);
		String alertDialogTitle = "";															// 对话框标题
		String alertDialogMessage = "";															// 对话框信息
		boolean needAddExitBtn = false;															// 是否添加“退出”按钮
		boolean showRegistrationFailedDialog = true ;
		boolean cancelable = false;
		// Only the entry at index 0 is read. Its value is comma-separated: the third field is the
		// detail text when there are more than two fields, otherwise the first field is used. For
		// example "a,b,30" gives res "30", and "30" alone also gives "30".
		int register_result_key = array.keyAt(0);
		String register_result_value = array.valueAt(0);
		String [] arrays = register_result_value.split(",");
		String res = arrays.length > 2 ? arrays[2]: arrays[0];
		if (DEBUG) {
			Log.v(TAG, "test register_result_key:" + register_result_key
					+ ",register_result_value==" + register_result_value);
		}
		switch (register_result_key) {
		case RegisterConstants.RESULT_CODE_201:
		case RegisterConstants.RESULT_CODE_202:
		case RegisterConstants.RESULT_CODE_203:
			// Codes 201 to 203 end silently with no dialog.
			showRegistrationFailedDialog = false;
			break;
			
		case RegisterConstants.RESULT_OK:
		case RegisterConstants.ERR_TERM_NEAR_EXPIRY_NET:
			// Here res must be a whole number of remaining days, or parseLong throws. The expiry
			// date is today plus that many days: 30 adds 30*24*60*60*1000 = 2,592,000,000 ms. This
			// is computed in long because validTime is a long, so large day counts do not overflow
			// int.
			validTime = Long.parseLong(res);
			alertDialogTitle = "温馨提示";
			Date d = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
			if (DEBUG) {
				Log.i(TAG, "今天的日期：" + df.format(d));//打印今天的日期
			}
			String expire_time = df.format(new Date(d.getTime() + validTime * 24 * 60
					* 60 * 1000));
			if (register_result_key == RegisterConstants.ERR_TERM_NEAR_EXPIRY_NET) {
				alertDialogMessage = "您的产品使用期限即将到期，因网络异常，期限许可续期时间获取失败,到期日仍为"
						+ expire_time + "！";
			} else {
				alertDialogMessage = "您的产品使用期限即将到期，到期日为" + expire_time
						+ "，请您及时联系供应商！";
			}
			// Reminder dialogs can be dismissed and have no exit button; the failure dialogs below
			// are the opposite.
			cancelable = true;
			needAddExitBtn = false;
			break;
			
		case RegisterConstants.ERR_REGISTER_FAILED_EXT: // 注册失败，原因：XXXXXXX
		case RegisterConstants.ERR_AUTH_FAILED:
		case RegisterConstants.ERR_REGISTER_FAILED:
			alertDialogTitle = "注册失败";
			// The stored prefix for 104, 300 or 301 is followed by the detail text in res.
			alertDialogMessage = error_info.get(register_result_key) + res;
			cancelable = false;
			needAddExitBtn = true;
			break;
		default:
			alertDialogTitle = "提示";
			// Any other code shows its table message, or a generic unknown-error text when the
			// code has no entry.
			if(!TextUtils.isEmpty(error_info.get(register_result_key))){
				alertDialogMessage = error_info.get(register_result_key);// 对话框信息
			}else{
				alertDialogMessage = "未知异常";// 对话框信息
			}
			cancelable = false;
			needAddExitBtn = true;
			break;
		}
		if (showRegistrationFailedDialog) {
			this.showDialog(alertDialogTitle, alertDialogMessage, needAddExitBtn,
				cancelable);
		}
		
	}
	
	/**
	 * Builds and shows the dialog on the static context, which must be an Activity context for
	 * show to succeed.
	 */
	private void showDialog(String title, String msg, boolean needAddExitBtn, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setTitle(title);
		if (needAddExitBtn) {
			// A null listener is enough here because the real click handler is attached after
			// show.
			builder.setPositiveButton("退出", null);
		} 
		alertDialog = builder.create();
		alertDialog.setCancelable(cancelable);
		boolean isActivityRunning = true;
		if (isActivityRunning) {
			alertDialog.show();
			// getButton returns the button only after show. A View listener set on it replaces the
			// dialog's own handler, so a press calls onExitDialog without dismissing, and
			// closeDialog is left to dismiss it.
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					if(progressDialogListener!=null){
						progressDialogListener.onExitDialog();
					}				
				}
			});
		}
	}
	
	
	/**
	 * 判断当前应用是否运行于运行中的任务中
	 * @param ctx
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private boolean isAppRunning(Context ctx){
		// Returns true as soon as any running task's base activity belongs to this package.
		// getRunningTasks is deprecated and on newer systems may report only the caller's own
		// tasks.
		boolean isAlertDialogShow = true;
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am
				.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo task : taskList
				) {
			if (ctx.getPackageName().equalsIgnoreCase(
					task.baseActivity.getPackageName())) {
				return isAlertDialogShow;
			}
		}
		return false;
	}
	

	protected String getAuthorizationType(String licType){
		String type = "";
		// Maps license type codes "0" to "3" to display labels. Any other code gives an empty
		// string, and a null licType throws NullPointerException.
		if(licType.equals(RegisterConstants.LIC_TYPE_PERMANENT)){
			type = "永久许可";
		}else if(licType.equals(RegisterConstants.LIC_TYPE_TERM_VALUE)){
			type = "期限许可";
		}else if(licType.equals(RegisterConstants.LIC_TYPE_UNLIMITED)){
			type = "无限许可";
		}else if(licType.equals(RegisterConstants.LIC_TYPE_TRIAL)){
			type = "试用许可";
		}
		return type;
	}
}
