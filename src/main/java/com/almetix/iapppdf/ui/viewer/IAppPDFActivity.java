package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ebensz.eink.api.PennableLayout;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.common.settings.AppSettings;
import com.almetix.iapppdf.common.settings.types.BookRotationType;
import com.almetix.iapppdf.company.common.CrashHandler;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.company.signature.SignTask;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.emdev.ui.gl.GLConfiguration;
import com.almetix.iapppdf.emdev.utils.LayoutUtils;
import com.almetix.iapppdf.ui.viewer.dialogs.NoteDialog;
import com.almetix.iapppdf.ui.viewer.stubs.ViewStub;
import com.almetix.iapppdf.ui.viewer.viewers.GLView;
import com.almetix.iapppdf.ui.viewer.views.AdjustableSizeEditText;
import com.almetix.iapppdf.ui.viewer.views.MyCombox;
import com.almetix.iapppdf.ui.viewer.views.MyRectView;
import com.almetix.iapppdf.ui.viewer.views.PageViewZoomControls;
import com.almetix.iapppdf.ui.viewer.views.SearchControls;
import com.almetix.kgpdfService.PDFServiceForBDE;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.kinggridsign.Point;
import com.almetix.kinggridsign.VectorInfo;
import com.almetix.pdfservice.Annotation;
import com.almetix.pdfservice.PageViewMode;
import com.almetix.pdfservice.SignaturePosition;
import com.almetix.signature.AlmeTixSignatureBase;
import com.almetix.signature.AlmeTixSignatureDuplex;
import com.almetix.signature.AlmeTixSignaturePortable;
import com.almetix.signature.AlmetixSignConfig;
import com.umeng.analytics.MobclickAgent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Viewer activity that loads a document into a GL view, reads its options from the launching
 * intent and adds a handwriting overlay. Much of its state lives in static fields, so a second
 * instance shares and overwrites the values of the first.
 */
@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant{
	ImageView ebenRect = null;

	MyRectView graphicsRectView = null;
	MyRectView myRectView = null;

	private static final String TAG = "IAppPDFActivity";
	protected Context context;

	public static boolean loadPDFReaderCache = true;
	public static int delVertorFlag = 0;
	public static int insertVertorFlag = 0;
	public static final DisplayMetrics DM = new DisplayMetrics();
	public static float screenWidth;
	public static float screenHeight;
	public static float densityCoefficient;
	public IView view;
	private Toast pageNumberToast;
	public PDFEditManager pdfEditManager;
	public static String fileName;

	public int localFlag;

	public String copyRight = "";
	public static PageViewMode pageViewMode = PageViewMode.VSCROLL;

	// 是否允许矢量签名
	public boolean isVectorSign = false;
	public static String userName = "admin";
	public static String companyName = "";
	public static String licType = "";
	public static String licTime = "";

	public String signatureField1 = "Signature1";
	public String signatureField2 = "Signature2";
	public String photo = "photo";

	public static BookRotationType rotation;// 旋转角度

	public AlmeTixSignatureBase mSignatureWindows;

	public static String signaturePath = FILEDIR_PATH + "/tempsignatures/";// 签章存储的路径
	public static float actWidth = 0;
	public static float actHeight = 0;
	public static int rotate = 0;
	public static float imagezoom = 0;

	/** Xml 标注 */
	public ArrayList<Annotation> annotationsList;
	/** 签名标注 */
	public ArrayList<SignaturePosition> signaturePosition_list;

	private Toast zoomToast;

	public static boolean isSound = false; // 录音标注
	public static boolean isFinger = false; // 手指选择标注
	public static boolean isAnnotation = false;// del annotation flag

	public boolean isFullSign = false;// flag of whether has full signature view

	public boolean isLocked = false;// flag of lock screen.

	public Bitmap handwriteBitmap;

	// 插入批注的位置
	public int insertPageNo;

	// 手写板
	public Object handwriteView;

	private AlmetixSignConfig almetixSignConfig;
	private String kgSignSizeName = "penMaxSize";
	private String kgSignColorName = "penColor";
	private String kgSignTypeName = "penType";

	private RelativeLayout bottomBar;

	public Object settingView;

	private View handwriteLayout;// handwrite layout
	private PennableLayout mPennable;// eben pen layout

	public boolean canLockScreen = false;// flag of turn on Lock screen ,default turn off.

	private String mModel;// 设备型号

	public Button btnClose, btnClear, btnUndo, btnRedo, btnSave, btnPen;

	private TextView company_textView;
	public static boolean insertAnnot = false;

	public long currAnnotation;
	private View text_rect_options_view;
	private Button delete_btn;

	private LayoutInflater layoutInflater;

	private AdjustableSizeEditText adjustableSizeEditText;
	private MyCombox combox;
	private Button commonsign_btn;
	private String old_filedContent = "";// 填写项内容
	public static boolean isFieldEidt = false;// 是否可以编辑

	public static boolean isSignEdit = true;// 是否能签名

	public static boolean isSaveVector = true;

	protected String textContent;
	protected float imgScale;
	protected int penWidthProgress;
	MyHandler myHandler = new MyHandler(this);
	protected PopupWindow settingPopupWindow = null;
	protected View settingWindow = null;
	protected SeekBar seekBar;
	protected TextView lineshow;
	protected Button closeButton;
	protected int changeColor;
	protected float changeWidth;
	private NoteDialog dlg;
	private static PDFServiceForBDE mBDEService;
	public static int offset;
	public String jsondata;
	private String tempImagePath;
	static ServiceHandler handler;
	public String savePath;
	public static String signature_server_url;

	public String field = signatureField2;

	private PageViewZoomControls zoomControls;
	private SearchControls searchControls;

	public static int progressBarStatus = 0;
	private ViewGroup parentLayout;

	public boolean isSupportEbenT7Mode = false;
	public boolean isEbenT9 = false;
	public boolean isSupportImmediatelyGetVector = false;// 是否支持立即获取矢量数据

	public boolean isUseEbenSDK = false;// 是否用ebensdk

	public boolean isRunningOnOtherThread = false;

	public boolean isAnnotProtect = false;
	public int msgLoadingStringId;// 加载时显示的内容
	
	public AlmeTixSignaturePortable mAreaHandwriteWindow;
	public AlmeTixSignatureDuplex mDuplexHandwriteWindow;

	private OnAlmetixSignListener almetixSignListener = null;
	private OnPageChangeListener pageChangeListener = null;

	public static interface OnAlmetixSignListener {
		public void onSaveSign();

		public void onCloseSign();

		public void onClearSign();
	}

	public void setLoadingText(int msgLoadingStringId) {
		this.msgLoadingStringId = msgLoadingStringId;
	}

	public static interface OnPageChangeListener {  
        public void onPageChange(String pageInfo); 
    }  
	private boolean onTouchPageFlag=false;

	private static SignTask signTask = new SignTask();
	public static CrashHandler crashHandler = null;
	public Dialog vectorDialog;
	public ProgressBar insert_progress;
	public RelativeLayout layout_2;
	public boolean isUndoHandwriteInfo;
	public static HashMap<Integer, Integer> pageRatotes;
	public static Map<Long, HashMap<Integer, Integer>> docRatotes;
	public static HashMap<Integer, RectF> pageBounds;
	public static Map<Long, HashMap<Integer, RectF>> docBounds;

	public static final int SIGNATURE_NOT = 0; // 不使用签章
	public static final int SIGNATURE_CLIENT = 1; // 客户端签章
	public static final int SIGNATURE_SERVERCONVERT = 2; // 服务器端转换签章
	public static final int SIGNATURE_MIX = 3; // 混合使用

	public static final int SIGNATURE_LOCATION_MODE_FIELD = 0;
	public static final int SIGNATURE_LOCATION_MODE_TEXT = 1;
	public static final int SIGNATURE_LOCATION_MODE_POSITION = 2;

	public IAppPDFActivity() {
		// The numeric arguments are passed unchanged to the base activity. Their meaning is
		// defined there.
		super(false, 4, 64, 256, 1024, 4096);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public void setField(String field) {
		this.field = field;
	}

	/**
	 * Setup hide menu toolbar
	 * 
	 * @param isHidden
	 */
	public void setMenuBarVisibility(boolean isHidden) {
		AppSettings appSettings = AppSettings.current();

		Log.d("Kevin", "menu ： " + isHidden + " , appSettings.showTitle : " + appSettings.showTitle);
		// Toggles only when the current title state disagrees with the request. Calling it twice
		// with the same value therefore leaves the title unchanged instead of flipping it back.
		if (isHidden && appSettings.showTitle || !isHidden && !appSettings.showTitle) {
			AppSettings.toggleTitleVisibility();
		}
	}

	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		// These static maps are replaced on every create, so rotation and bounds data recorded by
		// an earlier instance is dropped.
		pageRatotes = new HashMap<Integer, Integer>();
		docRatotes = new HashMap<Long, HashMap<Integer, Integer>>();

		pageBounds = new HashMap<Integer, RectF>();
		docBounds = new HashMap<Long, HashMap<Integer, RectF>>();

		progressBarStatus = 0;
		// Fills the shared DM metrics before the screen size statics are read from it. Other code
		// that reads screenWidth, screenHeight or densityCoefficient depends on this having run.
		getWindowManager().getDefaultDisplay().getMetrics(DM);
		
		screenHeight = (float) DM.heightPixels;
		screenWidth = (float) DM.widthPixels;
		densityCoefficient = DM.density;
		Log.v("tbz", "screen denisity is " + DM.density + "screen width = " + screenWidth + ", height = " + screenHeight);

		context = this;

		layoutInflater = getLayoutInflater();
		// 删除tempfiles
		deleteFileDir(this.getFilesDir() + "/iAppPDF");

		createTmpFileDir();

		// 程序崩溃时记录日志
		crashHandler = CrashHandler.getInstance();
		// The log directory passed here is the same one createTmpFileDir has just created.
		crashHandler.init(context, FILEDIR_PATH + "/log/", "");

		handler = new ServiceHandler();

		// initTextRect uses layoutInflater, so it must come after layoutInflater is assigned.
		initTextRect();

		// Placeholder view until initPDFView installs the GL view.
		view = ViewStub.STUB;

	}

	/**
	 * Adds the GL view and the zoom controls to the parent, then applies the intent options and
	 * the handwriting overlay. Any error while creating the GL view is only logged. In that case
	 * view stays the stub and parentLayout stays unset until initHandWriteView assigns it.
	 */
	public void initPDFView(ViewGroup parent) {
		Intent intent = getIntent();
		try { 
			GLConfiguration.checkConfiguration();
			view = new GLView(this.getController());

			LayoutUtils.fillInParent(parent, view.getView());
			parent.addView(view.getView());
			parent.addView(getZoomControls());
			parentLayout = parent;
		} catch (Throwable e) { 
			Log.v("IAppPDFActivity", "initPDFView method found error");
		}
		// This runs even when the GL view failed, so the intent options are still read.
		initPDFAttributeWithIntent(intent);
		initHandWriteView(parent);

	}

	/**
	 * 根据启动的intent 设置参数
	 * 
	 * @param intent
	 */
	private void initPDFAttributeWithIntent(Intent intent) {
		// Options missing from the intent keep their current values, which for statics may come
		// from an earlier launch. Only userName, the three field names and isVectorSign are reset
		// to defaults when absent.
		if (intent.hasExtra("local_flag")) {
			localFlag = intent.getExtras().getInt("local_flag");
		}
		if (intent.hasExtra("isCanField_edit")) {
			isFieldEidt = intent.getExtras().getBoolean("isCanField_edit");
		}

		if (intent.hasExtra("isSupportEbenT7Mode")) {
			isSupportEbenT7Mode = intent.getExtras().getBoolean("isSupportEbenT7Mode");
		}

		if (intent.hasExtra("isUseEbenSDK")) {
			isUseEbenSDK = intent.getExtras().getBoolean("isUseEbenSDK");
		}
		if (intent.hasExtra("isSupportImmediatelyGetVector")) {
			isSupportImmediatelyGetVector = intent.getExtras().getBoolean("isSupportImmediatelyGetVector");
		}
		if (copyRight.equals("") && intent.hasExtra("copyRight"))
			copyRight = intent.getStringExtra("copyRight");
		// 认证码
		final AppRegister appRegister = new AppRegister(context, copyRight, "1", "") {

			@Override
			protected void onPostExecute(SparseArray<String> result) { 
				super.onPostExecute(result);
				// valueAt(0) assumes the result holds at least one entry.
				String getcompanyname_value_arr[] = result.valueAt(0).split(",");
				licType = getcompanyname_value_arr.length > 0 ? getcompanyname_value_arr[0] : "";
				companyName = getcompanyname_value_arr.length > 1 ? getcompanyname_value_arr[1] : "";
				licTime = getcompanyname_value_arr.length > 2 ? getcompanyname_value_arr[2] : "";

			}
		};

		appRegister.setDialogListener(new AppRegister.ProgressDialogListener() {

			@Override
			public void onExitDialog() {
				appRegister.closeDialog(IAppPDFActivity.this);
			}

		});

		if (intent.hasExtra("saveVector")) {
			isSaveVector = intent.getExtras().getBoolean("saveVector");
		}

		if (intent.hasExtra("insertPos")) {// 插入批注的位置
			insertPos = intent.getExtras().getInt("insertPos");
		}

		if (intent.hasExtra("userName")) {
			userName = intent.getExtras().getString("userName");
		} else {
			userName = "admin";// 如果没有传入 默认是admin
		}

		if (intent.hasExtra("signatureField1")) {
			signatureField1 = intent.getExtras().getString("signatureField1");
		} else {
			signatureField1 = "Signature1";// 如果没有传入 默认是Signature1
		}

		if (intent.hasExtra("signatureField2")) {
			signatureField2 = intent.getExtras().getString("signatureField2");
		} else {
			signatureField2 = "Signature2";// 如果没有传入 默认是Signature2
		}

		if (intent.hasExtra("photoField")) {
			photo = intent.getExtras().getString("photoField");
		} else {
			photo = "photo";// 如果没有传入 默认是photo
		}

		if (intent.hasExtra("isVectorSign")) {
			isVectorSign = intent.getExtras().getBoolean("isVectorSign");
		} else {
			isVectorSign = false;// 如果没有传入 默认是false
		}

		if (intent.hasExtra("isAnnotProtect")) {
			isAnnotProtect = intent.getExtras().getBoolean("isAnnotProtect");
		}

		if (intent.hasExtra("pageViewMode")) {
			pageViewMode = (PageViewMode) intent.getParcelableExtra("pageViewMode");
		}

		if (intent.hasExtra("loadPDFReaderCache")) {
			loadPDFReaderCache = intent.getExtras().getBoolean("loadPDFReaderCache");
		}

		if (intent.hasExtra("bookRotation")) {
			int r = intent.getExtras().getInt("bookRotation");
			// Only 0 and 1 are mapped. Any other value leaves rotation unchanged.
			if (r == 0) {
				rotation = BookRotationType.LANDSCAPE;
			} else if (r == 1) {
				rotation = BookRotationType.PORTRAIT;
			}
		}

		// 设置录音标注显示样式
		if (intent.hasExtra("soundAnnotStyle")) {
			soundAnnotStyle = intent.getExtras().getInt("soundAnnotStyle");
		}
	}

	public int soundAnnotStyle = 0;// 录音标注显示样式
	private VectorInfo vectorInfo;
	private AlertDialog key_dialog;
	/**
	 * -100 is the value used when the intent gives no insertPos.
	 */
	public int insertPos = -100;
	private float old_zoom;

	public void initTextRect() {
		text_rect_options_view = layoutInflater.inflate(R.layout.text_rect_options, null);
		delete_btn = (Button) text_rect_options_view.findViewById(R.id.btn3);
		// Deleting an annotation also removes every overlay that is currently shown. The note side
		// options are hidden only when the eben rectangle was present.
		delete_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "OC2_PDF_MEMO_DELETE", "长按删除注释次数");
				// currAnnotation must already refer to the selected annotation, and pdfEditManager
				// must be set before this button is pressed.
				pdfEditManager.deleteOneSignature(currAnnotation);
				pdfEditManager.refreshDocument();
				// 删除时移除相关控件
				parentLayout.removeView(text_rect_options_view);
				if (graphicsRectView != null) {
					parentLayout.removeView(graphicsRectView);
				}
				if (myRectView != null) {
					parentLayout.removeView(myRectView);
				}
				if(ebenRect!=null){
					parentLayout.removeView(ebenRect);
					hiddenNoteRightOptions();
				}
			}
		});

	}

	private void deleteFileDir(String filepath) {
		File dir = new File(filepath);
		// 如果文件存在,则删除所有文件
		if (dir.exists()) {
			File[] deleteFiles = dir.listFiles();
			// listFiles can return null, for example when the path is not a directory.
			for (int i = 0; i < deleteFiles.length; i++) {
				deleteFiles[i].delete();
			}
		} else {
			return;
		}
	}

	/**
	 * 创建存储所需的文件类型路径
	 */
	private void createTmpFileDir() {
		// Creates the root folder and every temp subfolder the viewer writes to. Folders that
		// already exist are left as they are.
		File dir = new File(FILEDIR_PATH);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		// temppdf
		File temppdf = new File(FILEDIR_PATH + "/temppdf");
		if (!temppdf.exists()) {
			temppdf.mkdirs();
		}

		// tempsignatures
		File tempsign = new File(FILEDIR_PATH + "/tempsignatures");
		if (!tempsign.exists()) {
			tempsign.mkdirs();
		}

		// tempsound
		File tempsound = new File(FILEDIR_PATH + "/tempsounds");
		if (!tempsound.exists()) {
			tempsound.mkdirs();
		}

		// tempphoto
		File tempphoto = new File(FILEDIR_PATH + "/tempphotos");
		if (!tempphoto.exists()) {
			tempphoto.mkdirs();
		}

		// log
		File log = new File(FILEDIR_PATH + "/log");
		if (!log.exists()) {
			log.mkdirs();
		}

		// almetix signature
		File almetixSign = new File(FILEDIR_PATH + "/commonsigns");
		if (!almetixSign.exists()) {
			almetixSign.mkdirs();
		}

	}

	@Override
	protected ViewerActivityController createController() {
		return new ViewerActivityController(this);
	}

	/**
	 * initHandWriteView: handwriteLayout: for embed eben SDK handWriteView: for almetix scrawl
	 * 
	 * @param parent
	 */
	public void initHandWriteView(ViewGroup parent) { 
		// Only the first four characters of the upper-cased model are compared. A model shorter
		// than four characters is compared whole, so substring never goes out of range. For
		// example, a model string of "EBEN T7" gives "EBEN", which keeps T7 mode.
		int length = 0;
		// check屏幕类型
		mModel = Build.MODEL.toUpperCase(Locale.ENGLISH);

		if (mModel.length() >= 4)
			length = 4;
		else
			length = mModel.length();
		Log.e(TAG, "mModel==" + mModel);
		String sub_model = mModel.substring(0, length);
		// T7 mode is switched off on any device that is not eben, even if the intent asked for it.
		// That is why initPDFAttributeWithIntent must run before this method.
		if (!sub_model.equals("EBEN")) {
			isSupportEbenT7Mode = false;
		}

		int resourceId = -1;
		// ---check if use eben SDK
		if (isUseEbenSDK) {
			resourceId = R.layout.scrawl;
		} else {
			resourceId = R.layout.signature_almetix_full;
		}

		handwriteLayout = View.inflate(this, resourceId, null);
		LayoutUtils.fillInParent(parent, handwriteLayout);
		parent.addView(handwriteLayout);
		// Keeps the parent when initPDFView failed before it could set parentLayout.
		if (parentLayout == null) {
			parentLayout = parent;
		}

		if (isUseEbenSDK) {
			mPennable = (PennableLayout) handwriteLayout.findViewById(R.id.ink);
		} else {
			// ----not use eben SDK
			initBtnView();
			handwriteView = findViewById(R.id.v_canvas);
			((AlmeTixView) handwriteView).setOnDrawListener(new AlmeTixView.OnDrawListener() {

				@Override
				public void setOnDrawListener(Point point) {
				}
			});
			almetixSignConfig = new AlmetixSignConfig(context, (AlmeTixView) handwriteView, kgSignSizeName, kgSignColorName,
					kgSignTypeName, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Outside T7 mode the handwriting layer stays hidden until it is shown on demand. In
			// T7 mode it stays visible, its own controls are hidden, and the saved pen settings
			// are applied.
			if (!isSupportEbenT7Mode) {
				handwriteLayout.setVisibility(View.GONE);// default Gone on other equipment
			}

			// A transparent background lets the document show through beneath the strokes.
			handwriteLayout.setBackgroundColor(0);// 设置透明

			if (isSupportEbenT7Mode) {
				btnClose.setVisibility(View.GONE);
				btnClear.setVisibility(View.GONE);
				btnUndo.setVisibility(View.GONE);
				btnRedo.setVisibility(View.GONE);
				btnSave.setVisibility(View.GONE);
				btnPen.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
				float penWidth = getPenWidth();
				int penColor = getPenColor();
				int penType = getPenType();
				if (handwriteView != null) {
					((AlmeTixView) handwriteView).setPenColor(penColor);
					((AlmeTixView) handwriteView).setPenSize(penWidth);
					((AlmeTixView) handwriteView).setPenType(penType);
					((AlmeTixView) handwriteView).setSupportEbenT7Mode(true);
				}
			}
		}

	}

}
