/*
 * Shows a PDF in a GLView and adds editing on top of it: handwritten ink, vector and image
 * signatures, text and sound notes, form filling, certificate signing, and queries over the
 * document's annotations and fields. onCreateImpl prepares shared state, and initPDFView then
 * builds the view stack and reads the launch extras into many static and instance flags that later
 * branches test. Screen touches become document coordinates through getInsertXY or
 * getInsertXYForSinglePage, chosen by the book's PageAlign. Both set insertPageNo, actWidth,
 * actHeight and rotate as side effects, and the caller reads them right after. Edits go through a
 * PDFEditManager that many methods create anew, and background threads report back through
 * MyHandler and ServiceHandler. lockScreen and unLockScreen bracket signing, handwriting and form
 * sessions to pin the book orientation.
 */
package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.almetix.iapppdf.common.bitmaps.ByteBufferBitmap;
import com.almetix.iapppdf.common.cache.CacheManager;
import com.almetix.iapppdf.common.settings.SettingsManager;
import com.almetix.iapppdf.common.settings.books.BookSettings;
import com.almetix.iapppdf.common.settings.types.PageAlign;
import com.almetix.iapppdf.common.settings.types.ToastPosition;
import com.almetix.iapppdf.company.common.AlmetixSignMethod;
import com.almetix.iapppdf.company.common.CommonMethodAndStringUtil;
import com.almetix.iapppdf.company.common.PDFPageToBMP;
import com.almetix.iapppdf.company.signature.CertInfoDialog;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.core.Page;
import com.almetix.iapppdf.core.ViewState;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.emdev.ui.uimanager.IUIManager;
import com.almetix.iapppdf.emdev.utils.LengthUtils;
import com.almetix.iapppdf.ui.viewer.views.MyPrintDocumentAdapter;
import com.almetix.iapppdf.ui.viewer.views.SignManageView;
import com.almetix.signature.Signature_KINGGRIDSIGN;
import com.almetix.signature.commen.FileUtils;
import com.ebensz.epen.Strokes;
import com.ebensz.util.PenUtils;
import com.ebensz.widget.ExportData;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant{
	/**
	 * ebenRect, graphicsRectView and myRectView hold the temporary overlay drawn around the note
	 * or stamp being moved; the delete button handler in initTextRect removes whichever of them is
	 * present from parentLayout.
	 */
	ImageView ebenRect = null;

	MyRectView graphicsRectView = null;
	MyRectView myRectView = null;

	private static final String TAG = "IAppPDFActivity";
	protected Context context;

	public static boolean loadPDFReaderCache = true;
	public static int delVertorFlag = 0;
	public static int insertVertorFlag = 0;
	/**
	 * Filled once in onCreateImpl from the default display; screenWidth, screenHeight and
	 * densityCoefficient are copied from it there and later size the signature pads and pad the
	 * note rectangles.
	 */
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

	/**
	 * Every captured signature image is written here as userName + "_" + a yyyyMMddkkmmss stamp;
	 * getAnnotations also builds image paths from this folder plus the annotation type.
	 */
	public static String signaturePath = FILEDIR_PATH + "/tempsignatures/";// 签章存储的路径
	/**
	 * These four statics are shared scratch values, not per-page state: getInsertXY,
	 * getInsertXYForSinglePage, getScreenRectByDocumentRect, getMuPDFInfo and getMuPDFPageInfo
	 * overwrite them, and callers read them right after the call that set them, so a later read
	 * may see another page's size.
	 */
	public static float actWidth = 0;
	public static float actHeight = 0;
	public static int rotate = 0;
	public static float imagezoom = 0;

	/** Xml 标注 */
	public ArrayList<Annotation> annotationsList;
	/** 签名标注 */
	public ArrayList<SignaturePosition> signaturePosition_list;

	private Toast zoomToast;

	/**
	 * The three mode flags are kept exclusive: each open...Annotation method first clears all of
	 * them through setAnnotOpeFalse and then sets its own.
	 */
	public static boolean isSound = false; // 录音标注
	public static boolean isFinger = false; // 手指选择标注
	public static boolean isAnnotation = false;// del annotation flag

	public boolean isFullSign = false;// flag of whether has full signature view

	/**
	 * Set true by openHandwriteAnnotation and back to false once a handwriting session is saved or
	 * closed.
	 */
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

	/**
	 * True only when lockScreen pinned the orientation itself; unLockScreen resets the book
	 * rotation in that case only, so a rotation the book already had stays in place.
	 */
	public boolean canLockScreen = false;// flag of turn on Lock screen ,default turn off.

	private String mModel;// 设备型号

	/**
	 * Assigned in initBtnView, which runs only when the pen SDK is not used; in SDK mode these
	 * buttons stay null.
	 */
	public Button btnClose, btnClear, btnUndo, btnRedo, btnSave, btnPen;

	private TextView company_textView;
	/**
	 * While true, openAnnotationList does nothing.
	 */
	public static boolean insertAnnot = false;

	/**
	 * Handle of the annotation found by the last hit test; the delete button and the drag
	 * listeners act on this value, so a new hit test retargets them.
	 */
	public long currAnnotation;
	private View text_rect_options_view;
	private Button delete_btn;

	private LayoutInflater layoutInflater;

	private AdjustableSizeEditText adjustableSizeEditText;
	private MyCombox combox;
	private Button commonsign_btn;
	/**
	 * Field text captured when editing started; doAddTextToPDFAndRemoveView writes the edit box
	 * back only when its text differs from this.
	 */
	private String old_filedContent = "";// 填写项内容
	public static boolean isFieldEidt = false;// 是否可以编辑

	public static boolean isSignEdit = true;// 是否能签名

	public static boolean isSaveVector = true;

	protected String textContent;
	protected float imgScale;
	protected int penWidthProgress;
	/**
	 * Bound to the looper of the thread that constructs the activity; the save, erase, note list
	 * and signing threads post their results here so UI changes happen on that thread.
	 */
	MyHandler myHandler = new MyHandler(this);
	protected PopupWindow settingPopupWindow = null;
	protected View settingWindow = null;
	protected SeekBar seekBar;
	protected TextView lineshow;
	protected Button closeButton;
	protected int changeColor;
	protected float changeWidth;
	private NoteDialog dlg;
	/**
	 * Static and created lazily in three places, so all instances share one service object.
	 */
	private static PDFServiceForBDE mBDEService;
	/**
	 * Set by setPDFSignatureRangeMix and read by ServiceHandler when the server signature arrives,
	 * to place it inside the saved file.
	 */
	public static int offset;
	public String jsondata;
	private String tempImagePath;
	/**
	 * Static but replaced in every onCreateImpl, so server replies go to the ServiceHandler of the
	 * activity created last.
	 */
	static ServiceHandler handler;
	public String savePath;
	public static String signature_server_url;

	/**
	 * Initialised from signatureField2 while the object is built, so it holds "Signature2" unless
	 * setField changes it; launch extras that later change signatureField2 do not reach it.
	 * ServiceHandler inserts the server-signed image into this field.
	 */
	public String field = signatureField2;

	private PageViewZoomControls zoomControls;
	private SearchControls searchControls;

	/**
	 * Reset to 0 in onCreateImpl; vector updates, handwriting saves, bulk deletes and photo
	 * inserts go ahead only while it is 0.
	 */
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

	/**
	 * onSaveSign fires after a handwriting save finishes (insertVectorAnnot and MyHandler's finish
	 * messages), onCloseSign from doCloseHandwriteInfo, and onClearSign only when
	 * doClearHandwriteInfo actually removed ink.
	 */
	public static interface OnAlmetixSignListener {
		public void onSaveSign();

		public void onCloseSign();

		public void onClearSign();
	}

	public void setLoadingText(int msgLoadingStringId) {
		this.msgLoadingStringId = msgLoadingStringId;
	}

	/**
	 * Receives only the page number before the "/" of the page text, for example "3" from "3/10".
	 */
	public static interface OnPageChangeListener {  
        public void onPageChange(String pageInfo); 
    }  
	/**
	 * The page change listener is called only after setPageListenerFlag has run once; nothing in
	 * this class sets the flag back to false.
	 */
	private boolean onTouchPageFlag=false;

	/**
	 * Static, so the instance signing dialog and the static pdfSignature, getPDFSignatureLength
	 * and verifySignature calls all share one SignTask.
	 */
	private static SignTask signTask = new SignTask();
	public static CrashHandler crashHandler = null;
	public Dialog vectorDialog;
	public ProgressBar insert_progress;
	public RelativeLayout layout_2;
	public boolean isUndoHandwriteInfo;
	/**
	 * Fresh maps in every onCreateImpl; this class reads pageRatotes and pageBounds with keys
	 * equal to the page index plus one.
	 */
	public static HashMap<Integer, Integer> pageRatotes;
	public static Map<Long, HashMap<Integer, Integer>> docRatotes;
	public static HashMap<Integer, RectF> pageBounds;
	public static Map<Long, HashMap<Integer, RectF>> docBounds;

	public static final int SIGNATURE_NOT = 0; // 不使用签章
	public static final int SIGNATURE_CLIENT = 1; // 客户端签章
	public static final int SIGNATURE_SERVERCONVERT = 2; // 服务器端转换签章
	public static final int SIGNATURE_MIX = 3; // 混合使用

	/**
	 * Location modes choose where openSignature's save callback puts the image: FIELD into
	 * signatureField2, TEXT at matches of textContent, POSITION at signaturePosition_list.
	 */
	public static final int SIGNATURE_LOCATION_MODE_FIELD = 0;
	public static final int SIGNATURE_LOCATION_MODE_TEXT = 1;
	public static final int SIGNATURE_LOCATION_MODE_POSITION = 2;

	public IAppPDFActivity() {
		super(false, 4, 64, 256, 1024, 4096);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Changes the field that ServiceHandler uses for server-signed images.
	 */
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
		// Toggles only when the current state differs from the request, that is hiding while the
		// title shows or showing while it is hidden. Example: isHidden true with showTitle already
		// false leaves the settings untouched.
		if (isHidden && appSettings.showTitle || !isHidden && !appSettings.showTitle) {
			AppSettings.toggleTitleVisibility();
		}
	}

	/**
	 * Builds state that everything later relies on: fresh bounds and rotation maps, display
	 * metrics, the temp folder tree, the crash log folder and the service handler. The page view
	 * starts as ViewStub.STUB until initPDFView replaces it.
	 */
	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		pageRatotes = new HashMap<Integer, Integer>();
		docRatotes = new HashMap<Long, HashMap<Integer, Integer>>();

		pageBounds = new HashMap<Integer, RectF>();
		docBounds = new HashMap<Long, HashMap<Integer, RectF>>();

		progressBarStatus = 0;
		// getMetrics fills the shared DM instance in place, so every static size copied below
		// matches the current display.
		getWindowManager().getDefaultDisplay().getMetrics(DM);
		
		screenHeight = (float) DM.heightPixels;
		screenWidth = (float) DM.widthPixels;
		densityCoefficient = DM.density;
		Log.v("tbz", "screen denisity is " + DM.density + "screen width = " + screenWidth + ", height = " + screenHeight);

		context = this;

		layoutInflater = getLayoutInflater();
		// 删除tempfiles
		deleteFileDir(this.getFilesDir() + "/iAppPDF");

		// Rebuilds the folder tree under FILEDIR_PATH; signatures, sounds, photos and logs written
		// later assume these folders exist.
		createTmpFileDir();

		// 程序崩溃时记录日志
		crashHandler = CrashHandler.getInstance();
		// The log folder passed here was created by createTmpFileDir just above.
		crashHandler.init(context, FILEDIR_PATH + "/log/", "");

		// Created on the lifecycle thread, so server replies posted to it are handled there.
		handler = new ServiceHandler();

		// initTextRect needs layoutInflater, which is assigned above.
		initTextRect();

		view = ViewStub.STUB;

	}

	/**
	 * Adds the GL page view and zoom controls to parent, then reads launch extras and adds the
	 * handwriting layer. Views added later draw over earlier ones, and initHandWriteView reads
	 * flags that initPDFAttributeWithIntent sets, so the order matters.
	 */
	public void initPDFView(ViewGroup parent) {
		Intent intent = getIntent();
		// Any failure here, including GLConfiguration.checkConfiguration throwing, is only logged;
		// view then stays the stub and parentLayout stays null until initHandWriteView sets it.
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
		initPDFAttributeWithIntent(intent);
		initHandWriteView(parent);

	}

	/**
	 * 根据启动的intent 设置参数
	 * 
	 * @param intent
	 */
	private void initPDFAttributeWithIntent(Intent intent) {
		// Flags with no extra keep their current value, except userName, the two signature field
		// names, photo and isVectorSign, which fall back to fixed defaults on every call.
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
				// The first result value is split on commas into licType, companyName and licTime
				// in that order, and missing parts become empty. Example: "A,B" gives licType A,
				// companyName B and licTime empty.
				String getcompanyname_value_arr[] = result.valueAt(0).split(",");
				licType = getcompanyname_value_arr.length > 0 ? getcompanyname_value_arr[0] : "";
				companyName = getcompanyname_value_arr.length > 1 ? getcompanyname_value_arr[1] : "";
				licTime = getcompanyname_value_arr.length > 2 ? getcompanyname_value_arr[2] : "";

			}
		};

		// Closing the progress dialog goes back through the registration object itself.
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
			// Only 0 and 1 are mapped, to LANDSCAPE and PORTRAIT; any other number leaves rotation
			// as it was.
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
	 * Stays -100 when the launch has no insertPos extra.
	 */
	public int insertPos = -100;
	private float old_zoom;

	/**
	 * Inflates the floating options bar once; addEbenNoteRect, addTextNoteRect and
	 * addGraphicsNoteRect add this same view again each time they show a note overlay.
	 */
	public void initTextRect() {
		text_rect_options_view = layoutInflater.inflate(R.layout.text_rect_options, null);
		delete_btn = (Button) text_rect_options_view.findViewById(R.id.btn3);
		delete_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "OC2_PDF_MEMO_DELETE", "长按删除注释次数");
				// Deletes the currently picked annotation, redraws the document, then tears down
				// whichever overlay is showing; hiddenNoteRightOptions is only needed for the
				// pen-mode image overlay.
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

	/**
	 * Deletes only the direct children of the folder and keeps the folder; File.delete returns
	 * false for a non-empty subfolder, which is then left in place. A missing folder is a no-op.
	 */
	private void deleteFileDir(String filepath) {
		File dir = new File(filepath);
		// 如果文件存在,则删除所有文件
		if (dir.exists()) {
			File[] deleteFiles = dir.listFiles();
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
		// mkdirs also creates missing parents, so this first check builds FILEDIR_PATH itself;
		// folders that already exist are left untouched.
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
		// Only models whose upper-cased name starts with "EBEN" keep T7 mode. Example: "eben t7"
		// becomes "EBEN T7", its first four characters match and the flag is kept; a model named
		// "Pix" is shorter than four, the whole name is compared and T7 mode is turned off.
		int length = 0;
		// check屏幕类型
		mModel = Build.MODEL.toUpperCase(Locale.ENGLISH);

		if (mModel.length() >= 4)
			length = 4;
		else
			length = mModel.length();
		Log.e(TAG, "mModel==" + mModel);
		String sub_model = mModel.substring(0, length);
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
		// Covers the case where initPDFView failed before setting parentLayout.
		if (parentLayout == null) {
			parentLayout = parent;
		}

		if (isUseEbenSDK) {
			// In SDK mode only mPennable is set; handwriteView, the buttons and almetixSignConfig
			// stay null, so methods that cast handwriteView to AlmeTixView need the non-SDK mode.
			mPennable = (PennableLayout) handwriteLayout.findViewById(R.id.ink);
		} else {
			// ----not use eben SDK
			initBtnView();
			// findViewById searches the activity's views, which now include handwriteLayout added
			// just above.
			handwriteView = findViewById(R.id.v_canvas);
			((AlmeTixView) handwriteView).setAuthorization(this, context, copyRight, "1", "", "用户名：" + userName);
			((AlmeTixView) handwriteView).setOnDrawListener(new AlmeTixView.OnDrawListener() {

				@Override
				public void setOnDrawListener(Point point) {
				}
			});
			// Given the same three key names that getPenWidth, getPenColor and getPenType read, so
			// the settings window and those getters refer to the same pen values.
			almetixSignConfig = new AlmetixSignConfig(context, (AlmeTixView) handwriteView, kgSignSizeName, kgSignColorName,
					kgSignTypeName, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Outside T7 mode the layer starts hidden and openHandwriteAnnotation shows it; in T7
			// mode it stays visible with its toolbar hidden, so ink can be captured without
			// opening it first.
			if (!isSupportEbenT7Mode) {
				handwriteLayout.setVisibility(View.GONE);// default Gone on other equipment
			}

			handwriteLayout.setBackgroundColor(0);// 设置透明

			if (isSupportEbenT7Mode) {
				btnClose.setVisibility(View.GONE);
				btnClear.setVisibility(View.GONE);
				btnUndo.setVisibility(View.GONE);
				btnRedo.setVisibility(View.GONE);
				btnSave.setVisibility(View.GONE);
				btnPen.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
				// Pushes the stored pen width, colour and type into the view so it starts with the
				// user's last pen settings.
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

    /**
     * 传递必要的（获取手写数据时生成笔迹和缩放等调用的）参数
     *
     */
    public void setAlmeTixSignVectorInfoParam()
    {
        // All three conditions must hold: T7 mode is on, immediate vector capture is on, and the
        // Eben SDK is not used. Otherwise handwriteView may not be a AlmeTixView.
        if (!this.isSupportEbenT7Mode)
            return;

        if (!this.isSupportImmediatelyGetVector)
            return;

        if (this.isUseEbenSDK)
            return;

        // Fills actWidth, actHeight, rotate and imagezoom from the current page before they are
        // packed into VectorInfo.
        getMuPDFInfo();
        boolean empty = ((AlmeTixView)this.handwriteView).isEmpty();
        // Parameters are replaced only while the view holds no ink, so strokes already drawn keep
        // the scale they were captured with.
        if (!empty)
            return;

        boolean isPageAlign_WIDTH = true;

        // The zoom factor is fixed at 1 and the width-fit flag is always true here, whatever the
        // book's PageAlign is.
        float zoomFactor = 1.0f;

        vectorInfo = new VectorInfo(actWidth,
                actHeight, imagezoom, zoomFactor, rotate,view.getWidth(),view.getHeight(),isPageAlign_WIDTH);
        ((AlmeTixView)this.handwriteView).setVectorParam(vectorInfo);
    }

    /**
     * Makes the first movePennable call record the current zoom as its baseline, so that call
     * scales by exactly 1.
     */
    private boolean firstSetZoom = true;

    /**
     * 针对笔记滑块在放大缩小拖动进行处理
     * @param translate_x
     * @param translate_y
     * @param isThread
     */
    public void movePennable(float translate_x, float translate_y ,boolean isThread){
        // Keeps the pen layer's transform in step with the page by scaling by new zoom over old
        // zoom and then moving. Example: old_zoom 1.0 and a zoom of 1.5 scale by 1.5 and store
        // 1.5, so a following call at the same zoom scales by 1 and only moves.
        if (!this.isUseEbenSDK)
            return;

        // With isThread the same steps are posted to the UI thread because the transform belongs
        // to a view; the else branch assumes the caller is already on that thread.
        if (isThread){
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mPennable != null){
                        float new_zoom = getController().getZoomModel().getZoom();

                        if (firstSetZoom){
                            firstSetZoom = false ;
                            old_zoom = getController().getZoomModel().getZoom();
                        }

                        float scale = new_zoom / old_zoom;
                        mPennable.getTransform().scale(scale,scale);

                        if (new_zoom != old_zoom){
                            old_zoom = new_zoom;
                        }

                        mPennable.getTransform().move(translate_x,translate_y);
                    }
                }
            });
        }else {
            if(mPennable != null){
                float new_zoom = getController().getZoomModel().getZoom();

                if (firstSetZoom){
                    firstSetZoom = false ;
                    old_zoom = getController().getZoomModel().getZoom();
                }

                float scale = new_zoom / old_zoom;
                mPennable.getTransform().scale(scale,scale);

                if (new_zoom != old_zoom){
                    old_zoom = new_zoom;
                }

                mPennable.getTransform().move(translate_x,translate_y);
            }
        }
    }

    /**
     * Copies the current page's size, rotation and zoom into the static fields that
     * setAlmeTixSignVectorInfoParam passes to VectorInfo.
     */
    private void getMuPDFInfo() {
        BookSettings bookSettings = getController().getBookSettings();
        int pageNum = bookSettings.getCurrentPage().docIndex;
        // Looks up the maps with the document index plus one; example: docIndex 0 reads key 1. A
        // missing key makes get return null and the method throw.
        RectF page_rectF = IAppPDFActivity.pageBounds.get(pageNum + 1);
        IAppPDFActivity.actWidth = page_rectF.right - page_rectF.left;
        IAppPDFActivity.actHeight = page_rectF.bottom - page_rectF.top;
        IAppPDFActivity.rotate = IAppPDFActivity.pageRatotes.get(pageNum + 1);
        // imagezoom comes from the book settings here, not from the live zoom model.
        IAppPDFActivity.imagezoom = bookSettings.getZoom();
    }


    public void getMuPDFPageInfo(int page_num){
        // Same lookup for a given page index, but imagezoom is left as it was.
        RectF page_rectF = IAppPDFActivity.pageBounds.get(page_num + 1);
        IAppPDFActivity.actWidth = page_rectF.right - page_rectF.left;
        IAppPDFActivity.actHeight = page_rectF.bottom - page_rectF.top;
        IAppPDFActivity.rotate = IAppPDFActivity.pageRatotes.get(page_num + 1);

    }

    private void initBtnView() {
        // Wires the six toolbar buttons of the non-SDK handwriting layout; it uses findViewById,
        // so that layout must already be in the activity's views.
        btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCloseHandwriteInfo();
            }
        });

        btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves on a new thread after showVectorDialog; doSaveHandwriteInfo reports
                // through MyHandler, which unlocks the view and updates the UI. insertVertorFlag
                // is set to 1 here and reset by the error path.
                Runnable r2 = new Runnable() {
                    public void run() {
                        insertVertorFlag = 1;
                        doSaveHandwriteInfo(true);
                    }
                };
                showVectorDialog();
                Thread thread2 = new Thread(r2);
                thread2.start();
            }
        });

        btnUndo = (Button) findViewById(R.id.btn_undo);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUndoHandwriteInfo();
            }
        });

        btnRedo = (Button) findViewById(R.id.btn_redo);
        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRedoHandwriteInfo();
            }
        });

        btnClear = (Button) findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClearHandwriteInfo();
            }
        });

        btnPen = (Button) findViewById(R.id.btn_pen);
        btnPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSettingHandwriteInfo();
            }
        });

        company_textView = (TextView) findViewById(R.id.company_name);
        // setText copies the current companyName; later changes to the static are not shown.
        company_textView.setText(companyName);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom);
    }

    protected void hideHandwriteView() {
        // Only changes visibility; ink in the view is kept.
        if (handwriteLayout != null && handwriteLayout.getVisibility() == View.VISIBLE) {
            handwriteLayout.setVisibility(View.GONE);
        }

    }

    /**
     * To show handwriting view.
     */
    protected void showHandwriteView() {
        // Reapplies the T7 setup each time the layer is shown, so pen settings changed elsewhere
        // are picked up.
        if (handwriteLayout != null && handwriteLayout.getVisibility() != View.VISIBLE) {
            handwriteLayout.setVisibility(View.VISIBLE);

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
                if (this.handwriteView != null) {

                    ((AlmeTixView)this.handwriteView).setPenColor(penColor);
                    ((AlmeTixView)this.handwriteView).setPenSize(penWidth);
                    ((AlmeTixView)this.handwriteView).setPenType(penType);

                    ((AlmeTixView)this.handwriteView).setSupportEbenT7Mode(true);
                }
            }
        }

    }

    /**
     * Empty here; loadFieldTemplates, windowToFullScreen and closeApplication do nothing in this
     * class.
     */
    protected void loadFieldTemplates() {


    }

    public void windowToFullScreen() {

    }

    protected void closeApplication() {
    }

    public void showVectorDialog() {
        // Shows the progress overlay only in isEbenT9 mode and adds it once; a non-null layout_2
        // means it is already in parentLayout. In other modes this method and dismissVectorDialog
        // do nothing.
        if (isEbenT9) {
            if (layout_2 == null) {
                layout_2 = (RelativeLayout) layoutInflater.inflate(com.almetix.iapppdf.R.layout.insert_progress, null);
                parentLayout.addView(layout_2);
            }
        }
    }

    public void dismissVectorDialog() {
        if (isEbenT9) {
            parentLayout.removeView(layout_2);
            layout_2 = null;
        }
    }

    protected void jumpToPage(int pageIndex) {
        // The page index is passed on with zero offsets and false as the last argument.
        MobclickAgent.onEvent(context, "OC2_PDF_TO_PAGE", "2_PDF页跳转次数");
        getController().jumpToPage(pageIndex, 0.0f, 0.0f, false);
    }

    protected boolean isDocumentModified() {
        // Creates the edit manager on first use; any non-zero code counts as modified.
        if (pdfEditManager == null) {
            pdfEditManager = new PDFEditManager(getIntent(), this, getController());
        }

        int code = pdfEditManager.isDocumentModified();
        Log.v("tbz", "code = " + code);
        if (code == 0)
            return false;
        else
            return true;

    }



    protected boolean saveAsDocument(String savePath) {
        if (pdfEditManager == null) {
            pdfEditManager = new PDFEditManager(getIntent(), this, getController());
        }

        // -1 means failure; any other value broadcasts the new file's path.
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped apps get it as well.
        int success = pdfEditManager.saveAsDocument(savePath);
        if (success == -1)
            return false;
        else {
            //发广播，通知有新文件生成
            Intent broadIntent = new Intent("com.almetix.iapppdf.broadcast.saveaspdf");
            broadIntent.putExtra("filePath",savePath);
            broadIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(broadIntent);
            return true;
        }
    }

    protected void resetDeleteButton() {
        // Undoes the size addEbenNoteRect gives the delete button, restoring its drawable, empty
        // text and zero margins.
        if (delete_btn != null) {
            delete_btn.setBackgroundResource(R.drawable.btn_delete);
            delete_btn.setText("");

            ViewGroup.LayoutParams param =delete_btn.getLayoutParams();
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(param);
            rl.setMargins(0,0,0,0);

            delete_btn.setLayoutParams(rl);
        }

    }

    protected void addEbenNoteRect(final PDFEditManager pdfEditManager, final int insertPageNoEben, final float[] rectFloat, String annotType) {
        // Shows a movable flag over a text or sound note in pen mode, plus the delete bar;
        // dragging the flag and releasing it moves the note in the document.
        Log.v("tbz", "addEbenNoteRect");

        // Note size in document units, used on drop to keep the moved note inside the page.
        final float widthNote = rectFloat[2] - rectFloat[0];
        final float heightNote = rectFloat[3] - rectFloat[1];

        final float x0;
        final float y0;
        final float x1;
        final float y1;

        // Also sets actWidth and actHeight to this page's size; the drop handler's getInsertXY
        // sets them again before the clamp reads them.
        float[] resultRect = getScreenRectByDocumentRect(insertPageNoEben, rectFloat);
        // Pads the rectangle by 10 dp and clamps the left and top edges at 0. Example: density 2
        // and a screen left of 15 give 15 - 20 < 0, so x0 is 0; a right edge of 200 gives x1 =
        // 220.
        x0 = (resultRect[0] - 10 * densityCoefficient) >= 0 ? (resultRect[0] - 10 * densityCoefficient) : 0;
        x1 = (resultRect[2] + 10 * densityCoefficient);
        y0 = (resultRect[1] - 10 * densityCoefficient) >= 0 ? (resultRect[1] - 10 * densityCoefficient) : 0 ;
        y1 = (resultRect[3] + 10 * densityCoefficient);

        Log.d("Kevin", "v_x : " + x0 + "    v_y : " + y0);

        //创建一个imageview
        ebenRect = new ImageView(context);

        // Only Text and Sound get a flag image; any other type leaves the ImageView empty.
        if (annotType.equals("Text")) {
            ebenRect.setImageResource(R.drawable.flag_text);
        } else if (annotType.equals("Sound")) {
            ebenRect.setImageResource(R.drawable.flag_sound);
        }

        ebenRect.setLayoutParams(new FrameLayout.LayoutParams((int) Math.abs(x1 -x0), (int) Math.abs(y1 - y0)));
        ebenRect.setX(x0);
        ebenRect.setY(y0);
        parentLayout.addView(ebenRect);

        //右上角删除按钮赋值
        delete_btn.setText("");
        delete_btn.setBackgroundResource(R.drawable.btn_delete);
        // The delete bar is sized from the padded rectangle: 1.4 times its width and 0.8 times its
        // height.
        delete_btn.setLayoutParams(new RelativeLayout.LayoutParams((int)(Math.abs(x1 - x0) * 1.4),
                (int)(Math.abs( y1 - y0) * 0.8)));
        parentLayout.addView(text_rect_options_view);
        text_rect_options_view.setVisibility(View.VISIBLE);

        //点击空白处，要将笔记矩形和右上角删除按钮去除
        text_rect_options_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v("tbz", "custom::onTouch");
                float pointX = event.getRawX(), pointY = event.getRawY();
                if (v.getVisibility() == View.VISIBLE) {
                    if ((pointX > x1) || (pointX < x0) || (pointY > y1) || (pointY < y0)) {
                        parentLayout.removeView(ebenRect);
                        parentLayout.removeView(text_rect_options_view);
                        hiddenNoteRightOptions();
                        return true;
                    }
                }
                return false;
            }
        });

        float centerX = (x1 + x0) / 2;

        Log.v("tbz", "centerX = " + centerX);
        float buttonX = 0;
        float buttonY = 0;

        Log.v("tbz", "x0 = " + x0 + " x1 = " + x1);
        // Centres the bar over the note, shifting it left when it would pass the view's right
        // edge. Example: x0 100 and x1 200 give centerX 150 and buttonX 150 - 70 = 80, unless 70 +
        // 150 exceeds the view width.
        if (x0 > 0) {
            if (Math.abs(x1 - x0) * 0.7 + centerX > view.getWidth()) {
                buttonX = (float) (view.getWidth() - Math.abs(x1 - x0) * 1.4);
            } else {
                buttonX = (float) (centerX - Math.abs(x1 - x0) * 0.7);
            }
        } else {
            buttonX = 2 ;
        }
        Log.v("tbz", "buttonX = " + buttonX);

        // The bar goes above the note unless that would cross the top of the screen, then it goes
        // 5 dp below. Example: y0 50 and y1 130 give 50 - 64 - 10 < 0, so it goes below.
        if (y0 - Math.abs(y1 - y0) * 0.8 - 10 < 0) {
            buttonY = y1 + 5 * densityCoefficient;
        } else {
            buttonY = (float) (y0 - 5 * densityCoefficient - Math.abs(y1 - y0) * 0.8);
        }

        Log.v("tbz", "buttonY = " + buttonY);

        delete_btn.setX(buttonX);
        delete_btn.setY(buttonY);

        ebenRect.setClickable(true);

        delete_btn.bringToFront();

        // On MOVE the view is re-laid out by the delta since the last event and lastX/lastY move
        // on, so the deltas do not add up twice; firstX/firstY keep the ACTION_DOWN point for the
        // total drag.
        View.OnTouchListener onDragTouchListener = new View.OnTouchListener() {
            private int lastX;//上次x坐标
            private int lastY = 0;// 上次y坐标
            private int firstX; //本次拖动，第一次down的x坐标
            private int firstY; //本次拖动，第一次down的y坐标

            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        firstX = lastX;
                        firstY = lastY;
                        break;
                    case MotionEvent.ACTION_UP:
                        parentLayout.removeView(ebenRect);
                        parentLayout.removeView(text_rect_options_view);
                        hiddenNoteRightOptions();

                        // The dropped origin is the original padded corner plus the total drag
                        // since ACTION_DOWN; getInsertXY turns it into document units and sets
                        // insertPageNo.
                        float[] updateXY = getInsertXY(lastX + x0 - firstX, lastY + y0 - firstY, true,insertPageNoEben);
                        // -1 means there was no current page, and nothing changes.
                        if (updateXY[0] != -1) {
                            // A note moves only when dropped on its own page; otherwise a toast
                            // shows and the note keeps its place.
                            if (insertPageNo == insertPageNoEben) {

                                // Clamps the new origin so the note stays on the page. Example:
                                // actWidth 600, widthNote 50 and x 580 give 550; a negative x
                                // gives 0.
                                if (updateXY[0] <= 0) {
                                    updateXY[0] = 0;
                                } else if (updateXY[0] + widthNote > actWidth) {
                                    updateXY[0] = actWidth - widthNote;
                                }

                                if (updateXY[1] <= 0) {
                                    updateXY[1] = 0;
                                } else if (updateXY[1] + heightNote > actHeight) {
                                    updateXY[1] = actHeight - heightNote;
                                }

                                pdfEditManager.updateAnnotRect(currAnnotation, insertPageNoEben, updateXY[0], updateXY[1]);
                                MobclickAgent.onEvent(context, "OC2_PDF_NOTE_MOVE", "3_PDF注释移动次数");
                            } else {
                                Toast.makeText(IAppPDFActivity.this, getString(R.string.move_note_propmt), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();

                        // 计算偏移量
                        int moveX = nowX - lastX;
                        int moveY = nowY - lastY;
                        Log.v("tbz", "nowX = " + nowX + ", nowY = " + nowY + ", lastX = " + lastX + ", lastY = " + lastY);
                        // 在当前left、top、right、bottom的基础上加上偏移量
                        top = v.getTop() + moveY;
                        bottom = v.getBottom() + moveY;
                        left = v.getLeft() + moveX;
                        right = v.getRight() + moveX;

                        Log.v("tbz", "left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
                        v.layout(left, top, right, bottom);
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    default:
                        break;
                }

                // Always returns false, so the view's own click handling still sees the events.
                return false;
            }

        };
        ebenRect.setOnTouchListener(onDragTouchListener);
    }

    ImageView delete = null;

    /**
     * 显示手写工具栏、保存，取消
     *
     * @param parent
     * @param x
     * @param y
     */
    protected void showSettingView(View parent, int x, int y) {
        // Does nothing when parent is null; otherwise shows settingPopupWindow centred, offset by
        // x and y.
        if (parent != null) {
            Log.d("Kevin", "setFocusable");
            settingPopupWindow.showAtLocation(parent, Gravity.CENTER, x, y);
            Log.d("Kevin", "showAtLocation");
            settingPopupWindow.update();
        }
    }

    /**
     * The cast fails in pen SDK mode, where handwriteView is never set to an AlmeTixView.
     */
    public AlmeTixView getHandWriteView() {
        return (AlmeTixView)this.handwriteView;
    }

    @Override
    protected void onStartImpl() {
        super.onStartImpl();
    }

    @Override
    protected void onResumeImpl() {
        // The pen layer's task bar icon is shown and the current pen colour and width for this
        // package are read again, so changes made while paused take effect.
        IUIManager.instance.onResume(this);
        if (mPennable != null) {
            mPennable.showPenIconOnTaskBar(true);

            mPennable.setStrokeColor(PenUtils.getCurrentPenColor(getPackageName()));
            mPennable.setStrokeWidth(PenUtils.getCurrentPenWidth(getPackageName()));
        }

    }

    @Override
    protected void onPauseImpl(boolean finishing) {
        // Hides the pen icon while the activity is not in front.
        IUIManager.instance.onPause(this);
        if (mPennable != null) {
            mPennable.showPenIconOnTaskBar(false);
        }
    }

    @Override
    protected void onDestroyImpl(boolean finishing) {
        // Forwards to the current view, which is either the stub or the GLView.
        view.onDestroy();
    }



    @Override
    protected void onPostCreateImpl(Bundle savedInstanceState) {
        super.onPostCreateImpl(savedInstanceState);
    }

    public Handler getHandler() {
        return myHandler;
    }

    public void setPageListenerFlag() {
        // Set once and never cleared here; from then on currentPageChanged notifies
        // pageChangeListener.
        if (!onTouchPageFlag) {
            onTouchPageFlag = true;
        }
    }

	public void currentPageChanged(String pageText, String bookTitle) {
		// Empty text is ignored. With the title visible and page-in-title on, the title becomes
		// "(pageText) bookTitle" and the listener gets the part before "/", which it expects to be
		// present; example: "3/10" passes "3". Otherwise a reused toast shows the page unless its
		// position is Invisible. isEbenT9 mode shows neither.
		if(LengthUtils.isEmpty(pageText)) return;
		AppSettings app = AppSettings.current();
		if (!isEbenT9)
		{
			if (IUIManager.instance.isTitleVisible(this) && app.pageInTitle) {
				if(onTouchPageFlag&&pageChangeListener!=null) {
					pageChangeListener.onPageChange(pageText.substring(0,pageText.indexOf("/")));
				}
				getWindow().setTitle(new StringBuilder("(").append(pageText).append(") ").append(bookTitle).toString());
			} else if (app.pageNumberToastPosition != ToastPosition.Invisible) {
				if (pageNumberToast != null) {
					pageNumberToast.setText(pageText);
				} else {
					pageNumberToast = Toast.makeText(this, pageText, Toast.LENGTH_SHORT);
				}
				pageNumberToast.setGravity(app.pageNumberToastPosition.position, 0, 0);
				pageNumberToast.show();
			}
		}
	}
	
	public float getPageZoom() {
		// Reads the zoom stored in the book settings; setPageZoom changes the zoom model and
		// commits it.
		return getController().getBookSettings().getZoom();
	}
	
	public void setPageZoom(float zoom) {
		getController().getZoomModel().setZoom(zoom);
		getController().getZoomModel().commit();
	}
	
	public void zoomChanged(float zoom) {
		// Skipped while the on-screen zoom controls are visible, when the toast position is
		// Invisible, and in isEbenT9 mode. Example: zoom 1.5 shows "1.50x".
		if (getZoomControls().isShown()) return;
		
		AppSettings app = AppSettings.current();
		if (app.zoomToastPosition == ToastPosition.Invisible)
			return;
		if (!isEbenT9)
		{
			String zoomText = String.valueOf(String.format("%.2f", zoom)) + "x";
			if (zoomToast != null) {
				zoomToast.setText(zoomText);
			} else
				zoomToast = Toast.makeText(this, zoomText, Toast.LENGTH_SHORT);
			zoomToast.setGravity(app.zoomToastPosition.position, 0, 0);
			zoomToast.show();
		}
	}
	
	private PageViewZoomControls getZoomControls() {
		// Created on first use and anchored bottom-right; initPDFView adds it to the layout.
		if (zoomControls == null) {
			zoomControls = new PageViewZoomControls(this, getController().getZoomModel());
			zoomControls.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		}
		return zoomControls;
	}
	
	protected SearchControls getSearchControls() {
		if (searchControls == null) {
			searchControls = new SearchControls(this);
		}
		return searchControls;
	}

	protected void refreshDocument() {
		// A new PDFEditManager is built from the current intent, which MyHandler replaces after
		// signing into a new file, so the refresh uses that file.
		pdfEditManager = new PDFEditManager(this.getIntent(),this,this.getController());
		pdfEditManager.refreshDocument();
	}
	
	protected void refreshPage(int pageNo) {
		pdfEditManager = new PDFEditManager(this.getIntent(),this,this.getController());
		pdfEditManager.refreshPage(pageNo);
	}
	
	protected int getPageCount() {
		return getController().getDocumentModel().getPageCount();
	}
	
	protected int getCurrentPageNo() {
		return getController().getDocumentModel().getCurrentDocPageIndex();
	}
	
	/**
	 * 一键保存所有签章
	 */
	public void saveAllSignAndDocument() {
		// With the pen SDK and modified ink, the ink is exported page by page on a background
		// thread, turned into vector annotations, and MSG_SAVE_SIGN_AND_DISMISS_DIALOG then saves
		// and broadcasts on the handler thread. In every other case the document is saved and
		// savesignfinish is broadcast at once.
		if(isUseEbenSDK)
		{
			pdfEditManager = new PDFEditManager(this.getIntent(),this,this.getController());
			if (mPennable != null && mPennable.isDataModified())
			{
				mPennable.setVisibility(View.GONE);
				// Both transforms are reset to the identity matrix before any export.
				mPennable.setTransform(new Matrix());
				mPennable.getTransform().setExportTransform(new Matrix());
				// isEbenT9 is forced true because showVectorDialog shows its overlay only in that
				// mode.
				isEbenT9 = true;
				showVectorDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						int pageNos = getController().getDocumentModel().getPageCount();
						for(int i = 0 ; i < pageNos ; i++)
						{
							Page page = getController().getDocumentModel().getPageByDocIndex(i);
							// Bounds at zoom 1; pages with no strokes intersecting them are
							// skipped.
							RectF rectF = page.getBounds(1.0f);
							if(mPennable.select(rectF, PennableLayout.SelectMode.INTERSECT).length == 0)
			                {
								continue;
			                }
							List<Point> points = new ArrayList<Point>(); 
							ExportData[] datas = mPennable.exportData(rectF);
							
							float current_rect_height = 0;
							RectF cut_rectF = null;
							// Page height used for the y ratio: for page 0 its own bottom, for
							// later pages its bottom minus the previous page's bottom, which
							// includes any gap. Example: previous bottom 1000 and this bottom 2010
							// give 1010.
							if(i == 0)
							{
								cut_rectF = getController().getDocumentModel().getPageByDocIndex(0).getBounds(1.0f);
								current_rect_height = cut_rectF.bottom;
							}
			                else
			                {
			                	cut_rectF = getController().getDocumentModel().getPageByDocIndex(i - 1).getBounds(1.0f);
								current_rect_height = rectF.bottom - cut_rectF.bottom;
			                }
							
						    for(int j = 0 ; j < datas.length ; j++)
						    {
						      ExportData data = datas[j];
						      int color = data.getColor();
						      float width = data.getWidth();
						      Strokes strokes = (Strokes) data.getData();
						      // The raw points of each page are written to a text file named with
						      // the page index; the vector text below is written the same way.
						      AlmetixSignMethod.saveStringToFile(Arrays.toString(strokes.getPoints()), "mnt/sdcard/epen_points" + i + ".txt");
						      // Points come as x,y pairs, so k steps by two and the pressure index
						      // is k/2; y moves to the page's own origin by subtracting the
						      // previous page's bottom. Example: previous bottom 1000 and a y of
						      // 1250 give 250.
						      for(int k = 0 ; k < strokes.getPoints().length - 1 ; k+=2){
						    	  
						    	  float x  = strokes.getPoints()[k];
						    	  
						    	  float y = 0f;
						    	  if(i == 0)
						    	  {
						    		  y = strokes.getPoints()[k + 1];
						    	  }
						    	  else
						    	  {
						    		  y = strokes.getPoints()[k + 1] -  cut_rectF.bottom;
						    	  }
						    	  
						    	  // Within each exported stroke set the first point gets 0, the
						    	  // last -1 and the rest 2. Example: six values give three points
						    	  // with states 0, 2, -1.
						    	  int state = 2;
						          if(k == 0) state = 0;
						          if(k == strokes.getPoints().length - 2) state = -1;
						          
						          Point point = new Point(x, y, color, state , 
						          	AlmetixSignMethod.getPointRadius(strokes.getPressures()[k/2],width));
						          points.add(point);
						      }
						    }
						    
						    // getMuPDFInfo supplies imagezoom, then getMuPDFPageInfo overwrites
						    // size and rotation with page i's, so the order matters.
						    getMuPDFInfo();
						    getMuPDFPageInfo(i);
						    String vector =  AlmetixSignMethod.getVertorInfoByPoints(points , actWidth , actHeight, rotate , actWidth / view.getWidth() , actHeight / current_rect_height , DM.density , imagezoom);
						    AlmetixSignMethod.saveStringToFile(vector, "mnt/sdcard/epen_vector" + i + ".txt");
						    
						    isSaveVector = false;							
							// The vector is placed at the page origin spanning the whole page.
							pdfEditManager.insertVectorByPos(vector, i, 0f, 0f, IAppPDFActivity.actWidth, IAppPDFActivity.actHeight, userName,"");
						}
						myHandler.sendEmptyMessage(MSG_SAVE_SIGN_AND_DISMISS_DIALOG);
					}
				}).start();
			}
			else
			{
				saveDocument();
				Intent broadIntent = new Intent("com.almetix.iapppdf.broadcast.savesignfinish"); 
				sendBroadcast(broadIntent);
			}
		}
		else
		{
			saveDocument();
			Intent broadIntent = new Intent("com.almetix.iapppdf.broadcast.savesignfinish");
			sendBroadcast(broadIntent);
		}
	}
	
	public boolean saveDocument() {
		// Always returns true; the broadcast carries success "TRUE" and the current userName.
		pdfEditManager = new PDFEditManager(getIntent(),this,this.getController());
		pdfEditManager.saveDocument();
		
		Intent broadIntent = new Intent("com.almetix.iapppdf.broadcast.savepdf");
		broadIntent.putExtra("success", "TRUE");
		broadIntent.putExtra("userName", IAppPDFActivity.userName);
		broadIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendBroadcast(broadIntent); 
		return true;
	}
	
	/**
	 * 打开文本批注模式
	 */
	public void openTextAnnotation() {
		// Switches tap handling to text-note mode; openSoundAnnotation and openFingerAnnotation
		// below do the same for their modes, and none of them toasts in isEbenT9 mode.
		setAnnotOpeFalse();
		isAnnotation = true;
		if (!isEbenT9)
		{
			Toast.makeText( IAppPDFActivity.this, getResources().getString(R.string.note_add),Toast.LENGTH_SHORT).show();
		}
	}
	
	public void setAnnotOpeFalse() {
		isSound = false;
		isAnnotation = false;
		isFinger = false;
	}
	/**
	 * 打开录音批注模式
	 */
	public void openSoundAnnotation() {
		setAnnotOpeFalse();
		isSound = true;
		if (!isEbenT9)
		{
			Toast.makeText( IAppPDFActivity.this, getResources().getString(R.string.sound_add),Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 打开手写批注模式
	 */
	public void openFingerAnnotation() {
		setAnnotOpeFalse();
		isFinger = true;
		if (!isEbenT9)
		{
			Toast.makeText( IAppPDFActivity.this, getResources().getString(R.string.finger_add),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 取得文档矩阵在当前视野矩阵中的大小
	 * @param insertPageNo 页码
	 * @param rect 文档矩阵位置
	 * @return 屏幕上的矩形位置，页面不存在时各项均为-1
	 */
	private float[] getScreenRectByDocumentRect(int insertPageNo , float[] rect)
	{   float[] result = new float[4];
	    // The scale is the page's screen height at the current zoom divided by its document
	    // height, i.e. screen pixels per document unit. Example: a page 800 units high drawn 1600
	    // px tall gives 2, so rect [50,100,150,200] with no scroll, page top 300 and width-fit
	    // maps to [100,500,300,700].
	    MuPdfDocument document = (MuPdfDocument) ((DecodeServiceBase ) getController().getDocumentModel().decodeService).document;
	    MuPdfPage muPdfPage= (MuPdfPage) document.getPage(insertPageNo);
	    // Side effect: actWidth and actHeight become this page's size.
	    actWidth=muPdfPage.getWidth();
	    actHeight=muPdfPage.getHeight();
	    float imagezoom =((GLView)view).getBase().getZoomModel().getZoom();
	    Page  page=getController().getDocumentModel().getPageByDocIndex(insertPageNo);
	    // A page missing from the document model gives -1 in all four slots.
	    if(page==null){
	    	 result[0] = -1;
	         result[1] = -1;
	         result[2] = -1;
	         result[3] = -1;
	    	return result;
	    }
	    RectF rectF = page.getBounds(imagezoom);
	    float top = rectF.top;
	    float bottom = rectF.bottom;
        float left = rectF.left;
        float right = rectF.right;
        // In width-fit layouts x only subtracts the horizontal scroll. With PageAlign.HEIGHT, at
        // zero scroll the side margin from getDelta is added; when scrolled, the scroll is
        // measured from the page's left edge.
        if((getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))==false){
        	 result[0] = rect[0]*(bottom - top) / actHeight- ((GLView)view).getScrollX();
    		}
    		else{
    		
    		if(((GLView)view).getScrollX()==0){
    			 result[0] = rect[0]*(bottom - top) / actHeight+ getDelta()- ((GLView)view).getScrollX();
    		
    		}
    		else
        result[0] = rect[0]*(bottom - top) / actHeight - (view.getView().getScrollX()-left);
    		}
   
        // Pages stack vertically, so y adds the page's top and subtracts the vertical scroll.
        result[1] = rect[1]*(bottom - top) / actHeight-((GLView)view).getScrollY()+top;
        result[2] = (rect[2]-rect[0])*(bottom - top) / actHeight + result[0];
        result[3] = (rect[3]-rect[1])*(bottom - top) / actHeight + result[1];
        Log.d("rect", "result : "+result[0]+","+result[1]+","+result[2]+","+result[3]);
		return result;
}
	/*******************************************矢量删除批注功能开始*****************************************************/
	/**
	 * view的隐藏时，手写的预览框也消失
	 */
	private void hiddenNoteRightOptions() {

		// Only hides the bar; callers remove it from parentLayout themselves.
		if (text_rect_options_view.getVisibility() == View.VISIBLE) {
			text_rect_options_view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 去掉起点落在给定矩形内的笔画，返回剩余的矢量信息
	 */
	public String cutVertorInfo(String oldVertorInfo, float x0, float y0,
			float x1, float y1) {
		// Vector text is split into blocks ending in "Q \n". A block is dropped when any line
		// containing " m" after its first character has its first two numbers inside the
		// rectangle, with corners in either order. Kept blocks get their "Q \n" back, so an empty
		// result means every block was cut. Example: block "10 20 m" with corners (0,0) and
		// (50,50) is dropped.
		String out = "";
		String[] inputQ = oldVertorInfo.split("Q \n");
		for (int i = 0; i < inputQ.length; i++) {
			boolean result = false;
			String[] lines = inputQ[i].split("\n");
			for (int j = 0; j < lines.length; j++) {
				String line = lines[j];
				System.out.println("每行数据：" + line);
				if(line != null && !"".equals(line)&&line.indexOf(" m")>0)
				{
					double xx = Double.parseDouble(line.split(" ")[0]);
					double yy = Double.parseDouble(line.split(" ")[1]);
					// Covers both corner orders on each axis, so callers may pass x0 greater than
					// x1 or y0 greater than y1.
					if(x0 >= xx && xx >= x1){
						if(y0 >= yy && yy >= y1){
							result = true;
							break;
						}else if(y0 <= yy && yy <= y1){
							result = true;
							break;
						}
					}else if(x0 <= xx && xx <= x1){
						if(y0 <= yy && yy <= y1){
							result = true;
							break;
						}else if(y0 >= yy && yy >= y1){
							result = true;
							break;
						}
					}
				}
				// A block is kept only once its last line is checked without a hit; a hit breaks
				// out before this check, so the block is dropped.
				if(j == lines.length-1 && !result)
					out += inputQ[i] + "Q \n";
			}
		}
		return out;
	}
	
	/**
	 * 删除擦除区的可书写区域内矢量信息
	 */
	public class ClearVectorThread implements Runnable {
		/**
		 * Erase rectangle edges in screen pixels, converted to document units inside run.
		 */
		private float erase_top, erase_bottom, erase_left, erase_right;
		public ClearVectorThread(float erase_top , 
				float erase_bottom , 
				float erase_left , 
				float erase_right){
			 this.erase_top = erase_top;
			 this.erase_bottom = erase_bottom;
			 this.erase_left = erase_left;
			 this.erase_right = erase_right;
		}
		public void run() {
			synchronized (this) {
				// Hit test on the page that getInsertXY chooses; null, returned when the point is
				// off every page, becomes an empty list.
				long[] del_list = getAnnotHandleListByRect(erase_top, erase_bottom,
						erase_left, erase_right);
				if (del_list == null)
					del_list = new long[0];
				Log.d("Kevin", "del_list currAnnotation : ");
				int count = 0 ;
				 ((AlmeTixView)handwriteView).lockView();
				for (int id = 0; id <del_list.length; id++) {
					// -1 entries are skipped.
					if(del_list[id] != -1L){
						delVertorFlag = 1;
						String authorname = pdfEditManager.getAnnotAuthor(del_list[id]);
						// Only the current user's annotations are changed; others are not counted,
						// which leads to DIFFERENTUSER when nothing else changed.
						if (authorname.equals(userName)) {
							pdfEditManager.getPage().getHeight();
							String vector_data = pdfEditManager.getAnnotVerctorData(del_list[id]);
							pdfEditManager.getPage().getHeight();
							if(!TextUtils.isEmpty(vector_data)){
								float[] rect = pdfEditManager.getAnnotRect(del_list[id]);
								 Log.d("Kevin", "del_list currAnnotation : "+ del_list[id]);
								 if (!TextUtils.isEmpty(vector_data)) {
									Log.d("Kevin","del_list vector_data : " + vector_data.length());
									// 删除用户擦除矩形内的矢量信息
									float[] coord_leftbottom;
									float[] coord_righttop;
									// Erase corners are converted with the helper matching the
									// page alignment.
									if(!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
							    	{
										coord_leftbottom=getInsertXY(erase_left ,erase_bottom, true, 0);
										coord_righttop =getInsertXY(erase_right , erase_top , true , 0);
							    	}
									else
									{ 
										coord_leftbottom=getInsertXYForSinglePage(erase_left ,erase_bottom, true, 0);
										coord_righttop =getInsertXYForSinglePage(erase_right , erase_top , true , 0);
									}
									// Corners are made relative to the annotation: x minus its
									// left edge rect[0], y measured down from rect[3]. Example:
									// rect[0] 100 and rect[3] 500 turn a corner at (130,420) into
									// (30,80).
									vector_data = cutVertorInfo(vector_data,
												coord_leftbottom[0]-rect[0],
												rect[3]-coord_leftbottom[1],
												coord_righttop[0]-rect[0],
												rect[3]-coord_righttop[1]);

									if (!TextUtils.isEmpty(vector_data)) {
										// The reduced vector is written only while
										// progressBarStatus is 0; otherwise this annotation is
										// neither updated nor counted.
										if (progressBarStatus == 0) {
											pdfEditManager.getPage().getHeight();
											pdfEditManager.updateVector("", vector_data,
													insertPageNo, del_list[id]);
											count++;
										}
									} else {
										// 笔画全部被擦除时删除整条批注
										pdfEditManager.deleteOneSignature(del_list[id]);
										count++;
									}
								}
							}
							else{
								// An annotation of this user with no vector data is deleted whole.
								pdfEditManager.deleteOneSignature(del_list[id]);
								count++;
							}
						}
					}
				}
				// Any change sends CUT_FINISHED with the page to refresh; hits that changed
				// nothing send DIFFERENTUSER.
				if(count!=0){
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("pageNo", insertPageNo);
					msg.setData(data);
					msg.what = VERTORDATA_CUT_FINISHED;
					myHandler.sendMessage(msg);
				}else if(del_list.length!=0){
					Message msg = new Message();
					msg.what=VERTORDATA_DIFFERENTUSER;
					myHandler.sendMessage(msg);
				}
			}
		}
	}
	
	
	/**
	 * Shows the progress overlay, then erases on a new thread; the result comes back through
	 * MyHandler.
	 */
	public void doDeletePostilByErase(float erase_top , 
			float erase_bottom , 
			float erase_left , 
			float erase_right){
		
		ClearVectorThread cvThread = new ClearVectorThread(erase_top, erase_bottom, erase_left, erase_right);
		showVectorDialog();
		 Thread thread = new Thread(cvThread);
         thread.start();
	}
	
	/*******************************************矢量删除批注功能结束*****************************************************/

	public ArrayList<String> getVectorData(String author_id) {
		// Collects one record per Sign or Stamp annotation that has vector data, in the form
		// "author;page;x;y;width;height;vector" with 1-based pages. Example: author "" on page
		// index 0 with rect [10,20,110,70] gives ";1;10.0;20.0;100.0;50.0;" followed by the data.
		MuPdfDocument muPdfDocument =(MuPdfDocument) ((DecodeServiceBase)getController().getDecodeService()).document;
		int num_pages = muPdfDocument.getPageCount();
		MuPdfPage mupPage = null;
		ArrayList<String> vectorDataList = new ArrayList<String>();
		long []annot_handles;
		for(int i = 0;i<num_pages;i++){
			mupPage = (MuPdfPage) muPdfDocument.getPage(i);
			long pageHandle = mupPage.getPageHandle();
			// An empty author fetches only "Sign" annotations on each page; a given author fetches
			// all of theirs, which the check below narrows to Sign and Stamp.
			if(author_id.equals("")){
				annot_handles = MuPdfDocument.getAllAnnotationsBySubType(pageHandle,"Sign");
			}else{
				annot_handles = MuPdfDocument.getAnnotations(pageHandle,author_id);
			}
			Log.v("IAppPDFActivity", "getVectorData::length = "+annot_handles.length);
			for(int j=0;j<annot_handles.length;j++){
				String annotSubType = MuPdfDocument.getAnnotSubType(annot_handles[j]);
				Log.v("IAppPDFActivity", "getVectorData::annotSubType = "+annotSubType);
				if(annotSubType.equals("Sign")||annotSubType.equals("Stamp")){
					String vector_data = MuPdfDocument.getAnnotVerctorData(annot_handles[j]);
					Log.v("IAppPDFActivity", "getVectorData::vector_data = "+vector_data);
					//判断 vector_data为空表示没有签名和笔迹。
					if(!TextUtils.isEmpty(vector_data)){
						StringBuilder annotVectorDataBuilder = new StringBuilder();
						annotVectorDataBuilder.append(author_id);
						Log.d("Kevin", "getAnnotType : " +MuPdfDocument.getAnnotType(annot_handles[j]));
						annotVectorDataBuilder.append(";");
						annotVectorDataBuilder.append(String.valueOf(i + 1));
						annotVectorDataBuilder.append(";");
						float[] f = MuPdfDocument.getAnnotRectToUser(pageHandle, annot_handles[j]);
						annotVectorDataBuilder.append(String.valueOf(f[0]));
						annotVectorDataBuilder.append(";");
						annotVectorDataBuilder.append(String.valueOf(f[1]));
						annotVectorDataBuilder.append(";");
						annotVectorDataBuilder.append(String.valueOf(f[2] - f[0]));
						annotVectorDataBuilder.append(";");
						annotVectorDataBuilder.append(String.valueOf(f[3] - f[1]));
						annotVectorDataBuilder.append(";");
						annotVectorDataBuilder.append(vector_data);
						vectorDataList.add(annotVectorDataBuilder.toString());
					}
				}
			}
		}
		return vectorDataList;
	}
	public long getAnnotHandleByRect(float top, float bottom, float left, float right) {
		// Converts a screen rectangle to document units and returns the annotation under it, also
		// storing it in currAnnotation; -1 when the corner lies off every page.
		if (pdfEditManager == null) {
			pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		}
		float[] result = null;

		if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT)) {
			 result = getInsertXY(left,top,true,0); 

		}else{
			 result = getInsertXYForSinglePage(left,top,true,0);  

		}
		if(result[0] == -1){
		  return -1;
		}
		if (pdfEditManager != null) {
				// Screen size becomes document size through actWidth over view width and zoom.
				// Example: 100 px with actWidth 600, view width 1200 and zoom 2 gives 25. Height
				// uses the same width-based factor.
				float w = (right - left)*actWidth / view.getView().getWidth() / getController().getZoomModel().getZoom();
				float h =  (bottom - top)*actWidth / view.getView().getWidth() / getController().getZoomModel().getZoom() ;

			   // Arguments go as page, top, bottom, left, right in document units.
			   currAnnotation = pdfEditManager.getAnnotHandleByRect(insertPageNo, result[1],  result[1]+h,result[0]
			,result[0]+w);
		}
		return  currAnnotation;
	}
	public long[] getAnnotHandleListByRect(float top, float bottom, float left, float right) {
		// Same conversion as getAnnotHandleByRect but returns every handle under the rectangle, or
		// null when the corner lies off every page.
		if (pdfEditManager == null) {
			pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		}
		float[] result = null;

		if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT)) {
			 result = getInsertXY(left,top,true,0); 

		}else{
			 result = getInsertXYForSinglePage(left,top,true,0);  

		}
		if(result[0] == -1){
		  return null;
		}
		long[] currAnnotations = null;
		if (pdfEditManager != null) {
				float w = (right - left)*actWidth / view.getView().getWidth() / getController().getZoomModel().getZoom();
				float h =  (bottom - top)*actWidth / view.getView().getWidth() / getController().getZoomModel().getZoom() ;

				currAnnotations = pdfEditManager.getAnnotHandleListByRect(insertPageNo, result[1],  result[1]+h,result[0]
			,result[0]+w);
		}
		return  currAnnotations;
	}
	private    void addTextNoteRect(final PDFEditManager pdfEditManager,final int insertPageNoText,float[] rectFloat) {
		// Shows a movable frame over a text or sound note with the delete bar; releasing the frame
		// moves the note to the dropped place.
		final float widthNote  = rectFloat[2] - rectFloat[0];
		final float heightNote = rectFloat[3] - rectFloat[1];
		float[] resultRect = getScreenRectByDocumentRect(insertPageNoText, rectFloat);
		float x0,y0,x1,y1;
		// Pads the frame by 5 px; with PageAlign.HEIGHT getDelta is also subtracted from x. Left
		// and top are clamped at 0.
		if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT)) {
			x0 = resultRect[0]- 5 >= 0 ? resultRect[0] - 5:0 ;
		}else{
			x0 = resultRect[0]- 5 - getDelta() >= 0 ? resultRect[0] - 5 -getDelta():0 ;
		}
		y0 = resultRect[1]-5 >= 0 ? resultRect[1] - 5:0;
		x1 = resultRect[2]+5;
		y1 = resultRect[3]+5;
		myRectView = new MyRectView(this,x0,y0,x1,y1, false,((GLView)view).getWidth(),((GLView)view).getHeight());
		parentLayout.addView(myRectView);
		parentLayout .addView(text_rect_options_view);
		text_rect_options_view.setVisibility(View.VISIBLE);
		float buttonX,buttonY;
		// The bar is placed with fixed 64 by 48 px estimates. Example: x1 300 on a wide view gives
		// buttonX 236; y0 100 gives 100 - 144 < 0, so buttonY becomes y1 - 96 + 10.
		int btn_height=48;
		int btn_width=64;
		if (x1 - btn_width < 0) {
			buttonX= 2;
		} else if (x1 > view.getWidth()) {
			buttonX= view.getWidth() - btn_width;
		} else {
			buttonX = x1 -btn_width ;
		}
		if (y0 - btn_width*2.25f < 0) {
			buttonY = y1 - btn_height*2 +10;
		} else {
			buttonY = y0 - btn_width*2.25f ;
		}
			showNoteRightOptions(false,buttonX, buttonY);
								myRectView.setClickable(true);
								delete_btn.bringToFront();
								// Drag works as in addEbenNoteRect; on release the note rectangle
								// is updated whenever the drop lands on the same page, even with
								// no movement.
								View.OnTouchListener onDragTouchListener = new View.OnTouchListener() {
									private int lastX = 0, lastY = 0;
									private int firstX, firstY;
									int top = 0;
									int bottom = 0;
									int left = 0;
									int right = 0;
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											lastX = (int) event.getRawX();
											lastY = (int) event.getRawY();
											firstX = lastX;
											firstY = lastY;
											break;
										case MotionEvent.ACTION_MOVE:
											int dx = (int) event.getRawX() - lastX;
											int dy = (int) event.getRawY() - lastY;
											top = v.getTop() + dy;
											bottom = v.getBottom() + dy;
											left = v.getLeft() + dx;
											right = v.getRight() + dx;
											v.layout(left, top, right, bottom);
											lastX = (int) event.getRawX();
											lastY = (int) event.getRawY();
											break;
										case MotionEvent.ACTION_UP:
											parentLayout.removeView(myRectView);
											parentLayout.removeView(text_rect_options_view );
											hiddenNoteRightOptions();
											// Original rectangle origin shifted by the total drag distance
											float updateXY[] = getInsertXY(lastX + x0 - firstX, lastY + y0 - firstY, true, insertPageNoText);
											if (insertPageNo == insertPageNoText) {
												if(updateXY[0] <= 0){
													updateXY[0] = 0;
												}else if(updateXY[0] + widthNote > actWidth){
													updateXY[0] = actWidth-widthNote;
												}
												if(updateXY[1] <= 0){
													updateXY[1] = 0;
												}else if(updateXY[1] + heightNote > actHeight){
													updateXY[1] = actHeight-heightNote;
												}
												pdfEditManager.updateAnnotRect(currAnnotation, insertPageNoText, updateXY[0]  , updateXY[1]);
											} else {
												Toast.makeText(IAppPDFActivity.this,getString(R.string.move_note_propmt), Toast.LENGTH_SHORT)
														.show();
											}
											break;
										}
										return false;
									}
								};
								myRectView.setOnTouchListener(onDragTouchListener);
							}

	@SuppressLint("NewApi")
	private  void showNoteRightOptions(boolean isTextNote,float left,float top) {
		// Acts only for false, which is what both callers pass.
		if(!isTextNote){
			text_rect_options_view .setVisibility(View.VISIBLE);
			text_rect_options_view.setX(left);
			text_rect_options_view.setY(top);
		}
	}
	private void addGraphicsNoteRect(final PDFEditManager pdfEditManager,
			final int insertPageNoGraphics, float rectFloat[]) {
		// Frame over a stamp, signature or other non-note annotation, without padding; a real drag
		// moves the annotation with updateSignatureRect.
		final float widthNote = rectFloat[2] - rectFloat[0];
		final float heightNote = rectFloat[3] - rectFloat[1];
		float[] resultRect = getScreenRectByDocumentRect(insertPageNoGraphics, rectFloat);
		float x0, y0, x1, y1;
		x0 = resultRect[0];
		y0 = resultRect[1];
		x1 = resultRect[2];
		y1 = resultRect[3];
		graphicsRectView = new MyRectView(this, x0, y0, x1, y1, true,
				((GLView) view).getWidth(), ((GLView) view).getHeight());
		parentLayout.addView(graphicsRectView);
		parentLayout .addView(text_rect_options_view);
		text_rect_options_view.setVisibility(View.VISIBLE);
		float buttonX,buttonY;
		int btn_height=48;
		int btn_width=64;
		if (x1 - btn_width < 0) {
			buttonX= 2;
		} else if (x1 > view.getWidth()) {
			buttonX= view.getWidth() - btn_width;
		} else {
			buttonX = x1 -btn_width ;
		}
		if (y0 - btn_width*2.25f < 0) {
			buttonY = y1 - btn_height*2 +10;
		} else {
			buttonY = y0 - btn_width*2.25f ;
		}
					showNoteRightOptions(false,buttonX, buttonY);
							graphicsRectView.setClickable(true);
							delete_btn.bringToFront();
							View.OnTouchListener onDragTouchListener = new View.OnTouchListener() {
								private int lastX = 0, lastY = 0;
								private int lastX1 = 0, lastY1 = 0;
								private int firstX, firstY;
								int top = 0;
								int bottom = 0;
								int left = 0;
								int right = 0;
								boolean isMoved = false;
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
										lastX = (int) event.getRawX();
										lastY = (int) event.getRawY();
										Log.d("rect", "lastX : " + lastX + ", lastY : " + lastY);
										firstX = lastX;
										firstY = lastY;
										break;
									case MotionEvent.ACTION_MOVE:
										int dx = (int) event.getRawX() - lastX;
										int dy = (int) event.getRawY() - lastY;
										top = v.getTop() + dy;
										bottom = v.getBottom() + dy;
										left = v.getLeft() + dx;
										right = v.getRight() + dx;
										v.layout(left, top, right, bottom);
										lastX = (int) event.getRawX();
										lastY = (int) event.getRawY();
										break;
									case MotionEvent.ACTION_UP:
										lastX1 = (int) event.getRawX();
										lastY1 = (int) event.getRawY();
										Log.d("rect", "lastX1 : " + lastX1 + ", lastY1 : " + lastY1);
										// A release less than 3 px from the press counts as a tap
										// and changes nothing. Example: press (100,100) and
										// release (102,102) give about 2.83.
										float d = (float) Math.sqrt(Math.abs(lastX1 - firstX) * Math.abs(lastX1 - firstX) 
												+ Math.abs(lastY1 - firstY) * Math.abs(lastY1 - firstY));
										if(d >= 3){
											isMoved = true;
										}else{
											isMoved = false;
										}
										Log.d("rect", "d : " + d);

										// The frame is hidden at once and removed from the layout
										// at the end of this case.
										graphicsRectView.setVisibility(View.GONE);
										hiddenNoteRightOptions();
										// Original rectangle origin shifted by the total drag distance
										float updateXY[] = getInsertXY(lastX + x0 - firstX, lastY + y0 - firstY,
												true, insertPageNoGraphics);
										if (insertPageNo == insertPageNoGraphics) {
											if(isMoved){
												if(updateXY[0] <= 0){
													updateXY[0] = 0;
												}else if(updateXY[0] + widthNote > actWidth){
													updateXY[0] = actWidth-widthNote;
												}
												if(updateXY[1] <= 0){
													updateXY[1] = 0;
												}else if(updateXY[1] + heightNote > actHeight){
													updateXY[1] = actHeight-heightNote;
												}
												pdfEditManager.updateSignatureRect(currAnnotation, insertPageNoGraphics, updateXY[0], updateXY[1]);
												isMoved =false;
												MobclickAgent.onEvent(context, "OC2_PDF_NOTE_MOVE", "3_PDF注释移动次数");
											}
										} else {
											Toast.makeText(IAppPDFActivity.this,getString(R.string.move_note_propmt), Toast.LENGTH_SHORT)
													.show();
										}
										parentLayout.removeView(text_rect_options_view );
										parentLayout.removeView(graphicsRectView);
										break;
									}
									return false;
								}
							};
							graphicsRectView.setOnTouchListener(onDragTouchListener);
	}

	/**
	 * Sets (isOnlyRead) or clears flag bit 0x80 on every annotation of the document.
	 */
	public void setAllAnnotationsOnlyRead(boolean isOnlyRead) {
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController()
				.getDecodeService()).document;
		int pagesNum = getController().getDocumentModel().getPageCount();
		for (int m = 0; m < pagesNum; m++) {
			MuPdfPage mupPage = (MuPdfPage) muPdfDocument.getPage(m);
			long pageHandle = mupPage.getPageHandle();
			long[] annot_handles = MuPdfDocument.getAllAnnotations(pageHandle);
			for (int i = 0; i < annot_handles.length; i++) {
				long annoHandle = annot_handles[i];
				int flag = MuPdfDocument.getAnnotFlag(annoHandle);
				Log.v("tbz", "flag = " + flag);
				if (isOnlyRead) {
					// Example: flag 5 becomes 133 when set, and clearing with XOR happens only
					// when the bit is present, so 133 goes back to 5 while a flag without the bit
					// stays as it is. The page is updated after every change.
					if ((flag & 128) == 0) {
						flag = flag | 128;
						MuPdfDocument.setAnnotFlag(annoHandle, flag);
						MuPdfDocument.updatePage(
								muPdfDocument.getDocumentHandle(), m);
					}
				} else {
					if ((flag & 128) == 128) {
						flag = flag ^ 128;
						MuPdfDocument.setAnnotFlag(annoHandle, flag);
						MuPdfDocument.updatePage(
								muPdfDocument.getDocumentHandle(), m);
					}
				}

			}
		}
	}

	public void openSignature() {
		// Opens the signature with all arguments at their defaults; the colour -1 leaves the
		// pad's background unset.
		openSignature(0, 0, 0, -1, SIGNATURE_LOCATION_MODE_FIELD);
	}
	
	/**
	 * Arrays count as equal when every pair differs by less than 2. Example: [10,20] and [11.5,20]
	 * are equal; [10] and [12] are not.
	 */
	private boolean equalsFloat(float[] base, float[] target) {

		if (base == target) {
			return true;
		}
		if (base == null || target == null || base.length != target.length) {
			return false;
		}
		for (int i = 0; i < base.length; i++) {
			if (Math.abs(base[i] - target[i]) >= 2)
				return false;
		}
		return true;
	}


	/**
	 * These duplex helpers only forward to mDuplexHandwriteWindow and do nothing while no duplex
	 * pad is open.
	 */
	public void doRedoDuplexHandwriteInfo() {
		if (mDuplexHandwriteWindow != null){
			mDuplexHandwriteWindow.reDoSignature();
		} 
		
	}


	public void doUndoDuplexHandwriteInfo() {
		if (mDuplexHandwriteWindow != null) {
			mDuplexHandwriteWindow.unDoSignature();
		} 
		
	}


	public void doClearDuplexHandwriteInfo() {

		if (mDuplexHandwriteWindow != null)
			mDuplexHandwriteWindow.clearSignature(true);
		
	}


	public void doCloseDuplexHandwriteInfo() {
		if (mDuplexHandwriteWindow != null)
			mDuplexHandwriteWindow.close();
		
	}


	public void doSettingDuplexHandwriteInfo(int eraser) {
		if (mDuplexHandwriteWindow != null)
			mDuplexHandwriteWindow.setPenProperties(eraser);
		
		
	}


	public void doSettingDuplexHandwriteDelayTime(long processDelay) {
		
		if (mDuplexHandwriteWindow != null)
			mDuplexHandwriteWindow.setTime(processDelay);
	}

	public void doSaveDuplexHandwriteInfo() {
		// Without an open duplex pad the save fails with a toast.
		if(mDuplexHandwriteWindow == null) {
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		if (pdfEditManager == null) {
			pdfEditManager = new PDFEditManager(getIntent(), this,
					getController());
		}
		pdfEditManager.setActWAndH();
		long dateTaken = System.currentTimeMillis();
		// Two saves within the same second produce the same name, so an existing file is deleted
		// first.
		final String currentPath = signaturePath + userName
				+ "_"
				+ DateFormat.format("yyyyMMddkkmmss", dateTaken).toString();
		final File file = new File(currentPath);
		if (file.exists()) {
			file.delete();
		}
		mDuplexHandwriteWindow.setFileName(currentPath);

		// 图片保存
		Bitmap duplexBitmap = mDuplexHandwriteWindow.getCanvasBitmap();
		if(duplexBitmap != null) {
			boolean save_flag = FileUtils.saveImage(1, duplexBitmap, currentPath, Bitmap.CompressFormat.JPEG, null);
			if (save_flag) {
				if (!isVectorSign) {
					// The image is placed at the document point of the screen origin, sized to
					// actWidth over zoom, with the height scaled by the same factor. Example:
					// actWidth 600, view width 1200, zoom 1 and a 400 px bitmap give width 600 and
					// height 200.
					float[] insertXY = getInsertXY(0, 0, true, 0);
					float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
					//冠章前四个参数为相对pdf文档的左上角起的坐标，在PDF中。
					pdfEditManager.insertImageByPos(currentPath, insertPageNo, insertXY[0], insertXY[1], 
							actWidth / imagezoom, 
							duplexBitmap.getHeight() * actWidth / view.getWidth() / imagezoom,
							userName);
					// Only the image path unlocks the screen here; with isVectorSign the screen
					// stays locked.
					unLockScreen();
				}
				// 保存手写笔信息
				mDuplexHandwriteWindow.setPenInfo(getPenWidth(), getPenColor());
			} else {
				Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void openDuplexHandwrite(int originalHeight, int magniferHeight, int rightMagrin){

		// Opening a new duplex pad closes the previous one first.
		if (mDuplexHandwriteWindow != null) {
			mDuplexHandwriteWindow.close();
		}

		mDuplexHandwriteWindow = new AlmeTixSignatureDuplex(this, originalHeight, magniferHeight, rightMagrin);// 要锁定
		// The orientation is pinned before the pad is shown; cancelling the pad releases it.
		lockScreen();

		float penWidth = getPenWidth();
		int penColor = getPenColor();
		int penType = getPenType();
		mDuplexHandwriteWindow.setPenColor(penColor);
		mDuplexHandwriteWindow.setPenWidth(penWidth);
		mDuplexHandwriteWindow.setPenType(penType);
		
		Log.v("Kevin", " duplexhandwrite penwidth: " + penWidth + ", penColor: " + penColor+ ", penType: " + penType);

		mDuplexHandwriteWindow.show(this.parentLayout);
        
        mDuplexHandwriteWindow.setOriginalSignListener(new AlmeTixSignatureDuplex.OnOriginalSignListener() {
			
			// This save callback does nothing here.
			@Override
			public void onOriginalSignSave() {
				
			}

			
			@Override
			public void onCancle() {
				unLockScreen();
			}
		});

	}
	
	public void openAreaHandwrite(int height,boolean isEditShow,boolean needAddSignature) {
		
		// Opens a full-width pad of the given height; on save the ink goes to the frame's place as
		// a vector or as an image.
		if(mAreaHandwriteWindow != null){
			mAreaHandwriteWindow.close();
		}
		
		long dateTaken = System.currentTimeMillis();
		final String currentPath = signaturePath + userName
				+ "_"
				+ DateFormat.format("yyyyMMddkkmmss", dateTaken).toString();
		final File file = new File(currentPath);
		if (file.exists()) {
			file.delete();
		}
		
		
		// The pad is as wide as the screen.
		mAreaHandwriteWindow = new AlmeTixSignaturePortable(this,(int)screenWidth,height,isEditShow);//要锁定
		lockScreen();
		
		float penWidth = getPenWidth();
		int penColor = getPenColor();
		int penType = getPenType();
		
		
		mAreaHandwriteWindow.setFileName(currentPath);
		mAreaHandwriteWindow.setPenColor(penColor);
		mAreaHandwriteWindow.setPenWidth(penWidth);
		mAreaHandwriteWindow.setPenType(penType);
		
		mAreaHandwriteWindow.show(this.parentLayout);
		
		// 点击保存进行返回
		mAreaHandwriteWindow.setSignListener(new AlmeTixSignaturePortable.OnSignListener() {

			
			@Override
			public void onSignSave() {
				// A fresh manager is built because the document may have changed since the pad
				// opened.
				pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
				pdfEditManager.setActWAndH();
				float left = 0, bottom = 0, nWidth =0, nHeight =0;
				if (isVectorSign ) {
					if (!(((AlmeTixView)mAreaHandwriteWindow.getView()).isEmpty()))
					{
						
						
						float[] rect = ((AlmeTixView)mAreaHandwriteWindow.getView()).getCoordinatesInfo();
						left = rect[2];
						bottom = rect[1];
						nWidth = (rect[3] - rect[2]) * actWidth / view.getWidth();
						nHeight = (rect[1] - rect[0]) * actWidth / view.getWidth();
					}
					// 从手写控件获得区域图片的屏幕全局坐标
					RectF r = mAreaHandwriteWindow.getAreaFrameView().getFloatFrameRect();
					// The 4 px offsets cancel the 4 px that getInsertXY adds. Example: a frame
					// left of 100 is passed as 96 and read as 100.
					float[] insertXY = getInsertXY(r.left - 4, r.top - 4, true, 0);
					if (insertXY[0] == -1) {
						return;
					}
						
					float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
					float fWidth =(r.right - r.left) * actWidth / view.getWidth();
					float fHeight = (r.bottom - r.top) * actWidth / view.getWidth();
					// Ratio of the ink's bounds to the frame, both in document units; the larger
					// one is passed as the scale. Example: ink 50 by 20 in a 100 by 100 frame
					// gives 0.5 and 0.2, so 0.5.
					float wRatio = nWidth / fWidth;
					float hRatio = nHeight / fHeight;
					// 签名结束后，把笔画数据转化为一个jsonobejct，作为返回的批注信息
					String vertor_info = ((AlmeTixView)mAreaHandwriteWindow.getView()).getVertorInfo(view.getView().getWidth(), DM.density, imagezoom, actWidth, left , 
							  bottom, 0f, 0f,Math.max(wRatio, hRatio), 0);
					
					// The frame size is divided by the current zoom to get its size in document
					// units.
					pdfEditManager.insertVectorByPos(vertor_info, insertPageNo,
							insertXY[0],insertXY[1], fWidth / imagezoom, fHeight / imagezoom, userName, "");
					
					pdfEditManager.refreshDocument();
					
				}else{
					
					Log.v("tbz", "insert image");
					handwriteBitmap = ((AlmeTixView)mAreaHandwriteWindow.getView()).exportToBitmap(false, Bitmap.CompressFormat.JPEG, false);
					Log.v("tbz", "handwriteBitmap = "+handwriteBitmap);
					if (handwriteBitmap != null) {
						FileUtils.signInfo = FileUtils.createNewSign(handwriteBitmap , ((AlmeTixView)mAreaHandwriteWindow.getView()).getCoordinatesInfo());
					}
					Log.v("tbz", "createNewSign opration");
					RectF r = mAreaHandwriteWindow.getAreaFrameView().getFloatFrameRect();
					float[] insertXY = getInsertXY(r.left - 4, r.top - 4, true, 0);
					if (insertXY[0] == -1) {
						return;
					}
					float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
					// needAddSignature chooses insertImageToSignature; otherwise the image is a
					// plain positioned image.
					if (needAddSignature) {
						pdfEditManager.insertImageToSignature(currentPath, insertPageNo, insertXY[0], insertXY[1], 
								(r.right - r.left) * actWidth / view.getWidth() / imagezoom, 
								(r.bottom- r.top) * actWidth / view.getWidth() / imagezoom, userName);
					} else {
						pdfEditManager.insertImageByPos(currentPath, insertPageNo, insertXY[0], insertXY[1], 
								(r.right - r.left) * actWidth / view.getWidth() / imagezoom, 
								(r.bottom- r.top) * actWidth / view.getWidth() / imagezoom, userName);
					}
					
					
				}
				// The screen is unlocked after either branch, but not after the early returns
				// above.
				unLockScreen();
			}

			
			@Override
			public void onCancle() {
				unLockScreen();
			}
		});
	}
	
	public void openSignature(final int signatureMode, int width, int height, int color, final int locationMode) {
		
		// Opens the signature pad; the save callback places the result according to signatureMode
		// and locationMode.
		pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		final long fieldHandle = pdfEditManager.hasFieldInDocument(signatureField2 );
		//判断是否有Signature2domain
		if(fieldHandle == 1 && signaturePosition_list == null && locationMode != SIGNATURE_LOCATION_MODE_TEXT){
			Toast.makeText(this.getApplicationContext(), R.string.no_signature2, Toast.LENGTH_SHORT).show();
		}else{
			if(mSignatureWindows != null){
				mSignatureWindows.close();
			}
			
			long dateTaken = System.currentTimeMillis();
			final String currentPath = signaturePath + userName
					+ "_"
					+ DateFormat.format("yyyyMMddkkmmss", dateTaken).toString();
			final File file = new File(currentPath);
			if (file.exists()) {
				file.delete();
			}
			
			// Only one side is capped per call: width when wider than the screen, otherwise
			// height. Without a size, screens wider than 700 get 700 by 525, and others get
			// screenWidth - 20 with a 1.3 ratio. Example: screenWidth 480 gives 460 by 353.
			if(width > 0 && height >0){
				if(width> screenWidth){
					width = (int) screenWidth;
				}else if(height>screenHeight){
					height = (int) screenHeight;
				}
			}else{
				if(screenWidth > 700){
					width = 700;
					height = 525;
				}else{
					width = (int) (screenWidth - 20);
					height = (int) ((screenWidth-20)/1.3);
				}
			}
			
			mSignatureWindows = new Signature_KINGGRIDSIGN(this, width, height,companyName);
			((AlmeTixView) mSignatureWindows.getView()).setAuthorization(this, context, copyRight, "1", "", "用户名：" + userName);
			lockScreen();
			
			float penWidth = getPenWidth();
			int penColor = getPenColor();
			int penType = getPenType();
			

			mSignatureWindows.setFileName(currentPath);
			mSignatureWindows.setImageFormat(Bitmap.CompressFormat.JPEG);
			mSignatureWindows.setPenColor(penColor);
			mSignatureWindows.setPenWidth(penWidth);
			mSignatureWindows.setPenType(penType);
			mSignatureWindows.setSize(null);
			//设置画板背景颜色
			if(color != -1){
				mSignatureWindows.setBackgroundColor(color);
			}
			// The pen slider progress is restored only for image mode 0 with POSITION placement.
			if(signatureMode == 0 && locationMode == SIGNATURE_LOCATION_MODE_POSITION){
				mSignatureWindows.setProgress(penWidthProgress);
			}

			mSignatureWindows.show(parentLayout,20,20);
		
			
			// 点击保存进行返回
			mSignatureWindows.setSignatureListener(new AlmeTixSignatureBase.OnSignatureListener() {

				
				@Override
				public void onExit() {
					unLockScreen();
				}

				@Override
				public void onSignatureSave(float X, float Y,
						float signWidth, float signHeight, float width, float height,
						float imagewidth, float imageheight) 
				{
					
					pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
					pdfEditManager.setActWAndH();
					
					float left = 0, bottom = 0, nWidth = 0, nHeight =0;
					Log.d("Kevin", "isVectorSign : " + isVectorSign);
					
					/***判断是矢量签名还是仅仅是一张图片***/
					if (isVectorSign && locationMode == SIGNATURE_LOCATION_MODE_FIELD ) {
						
						
						/**获取所画矢量图形的实际Bound实际位置**/	
						if (!(((AlmeTixView)mSignatureWindows.getView()).isEmpty())){
							
							
							// Ink bounds come as top, bottom, left, right; they are turned into
							// document units with actWidth over view width.
							float[] rect = ((AlmeTixView)mSignatureWindows.getView()).getCoordinatesInfo();
							left = rect[2];
							bottom = rect[1];
							nWidth = (rect[3] - rect[2]) * actWidth / view.getWidth();
							nHeight = (rect[1] - rect[0]) * actWidth  / view.getWidth();
							
						}
						
						/**获取域实际宽高**/
						float[] rect = pdfEditManager.getFieldRect(fieldHandle);
						
						// Size of the Signature2 field found when the pad opened.
						float fWidth = rect[2] - rect[0];
						
						float fHeight = rect [3] - rect[1];

						float wRatio = nWidth / fWidth;
						float hRatio = nHeight / fHeight;
						
						/**图形宽高比大于域宽高，等比例放大至不越界**/
						float imagezoom = getController().getZoomModel().getZoom();
						Log.d(IAppPDFActivity.class.getSimpleName()," vertor_info: " + nWidth+" , " +fWidth+" , " + nHeight+" , " +fHeight+" , " + left+" , " + bottom);
						
						// The ratio scales the vector into the field.
						String vertor_info = ((AlmeTixView)mSignatureWindows.getView()).getVertorInfo(view.getView().getWidth(), DM.density, imagezoom, actWidth, left , 
								  bottom, 0f, 0f,Math.max(wRatio, hRatio), 0);
						String vertorPointListStr = "";
						pdfEditManager.insertVector(signatureField2, vertor_info, vertorPointListStr);
						pdfEditManager.refreshDocument();
						
					}else{
						
						Log.d("Kevin", "signatureMode : " + signatureMode);
						// Mode 0 places the image by locationMode, mode 1 signs with a chosen
						// certificate, mode 2 puts the image in Signature2, and mode 3 asks the
						// server for certificate data.
						switch(signatureMode){
						case 0:
							switch(locationMode){
							case SIGNATURE_LOCATION_MODE_FIELD:
								pdfEditManager.insertImageInField(currentPath, signatureField2, 1.0f);
								break;
							case SIGNATURE_LOCATION_MODE_TEXT:
								insertSignatureInText(currentPath, textContent, imgScale);
								break;
							case SIGNATURE_LOCATION_MODE_POSITION:
								pdfEditManager.insertImageByPos(currentPath, imgScale, signaturePosition_list);
								pdfEditManager.refreshDocument();
								break;
							}
							break;
						case 1:
							showSignatureDialog(currentPath);
							break;
						case 2:
							pdfEditManager.insertImageInField(currentPath,signatureField2, 1.0f);
							break;
						case 3:

							// Mode 3 stores the image path; ServiceHandler's
							// MSG_CERTDATA_RECEIVE_COMPLETE later inserts it with the downloaded
							// certificate.
							tempImagePath = currentPath;
							if (mBDEService == null) {
								mBDEService = new PDFServiceForBDE();
							}
							new Thread(new Runnable() {
								@Override
								public void run() {
									mBDEService.downloadCertDataFromServer(handler, "pfx", jsondata,
											signature_server_url);
								}
							}).start();
							break;
						}
					}
					// Unlocks after every mode, before any server reply arrives.
					unLockScreen();
					
				}

				@Override
				public void onUseCommenSign() {
					

				}
			});
		}
	}

    private void showSignatureDialog(final String signPath) {
        // Lists key certificates; choosing one signs on a background thread while a non-cancelable
        // progress dialog shows.
        CertInfoDialog certInfoDialog = new CertInfoDialog(context);
        certInfoDialog.getKeyCertList();
        certInfoDialog.setOnItemClickListener(new CertInfoDialog.CertItemClickInterface() {
            @Override
            public void onItemClick(final SOF_K5AppLib app, final String containerName) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Signing the fixed bytes "test" checks that the key can sign; null
                        // dismisses the dialog and stops.
                        if (signTask.getP7SignatureDataByKey(app, containerName, "test".getBytes()) == null) {
                            myHandler.post(new Runnable() {
                                public void run() {
                                    key_dialog.dismiss();
                                }
                            });
                            return;
                        }
                        String intent_path = getIntent().getData().getPath();
                        String path = "";
                        Message msg = new Message();
                        // When getSignFlag is true the signature goes into the open file and
                        // MyHandler refreshes it; otherwise into a new file that MyHandler then
                        // opens.
                        if(pdfEditManager.getSignFlag()) {
                            path = intent_path;
                            msg.what = MSG_REFRESH_SIGNATURE_PDF;
                        }else {
                            // save the signed copy next to the original with a timestamp in its name
                            String suffix = intent_path.substring(intent_path.length()-4);
                            String pdf_name = intent_path.substring(0,intent_path.length()-4);
                            // Example: "/sdcard/a.pdf" becomes "/sdcard/a" + current milliseconds
                            // + ".pdf".
                            path = pdf_name + System.currentTimeMillis() + suffix;
                            msg.obj = path;
                            msg.what = MSG_OPEN_SIGNATURE_PDF;
                        }
                        pdfEditManager.insertSignature(signPath, signatureField2, path, "123456", null, 1);
                        myHandler.sendMessage(msg);
                    }
                }).start();

                // progress dialog shown while signing
                View load_view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
                TextView tv_title = (TextView) load_view.findViewById(R.id.tv_title);
                tv_title.setText(R.string.warmPrompt);
                TextView tv_alert = (TextView) load_view.findViewById(R.id.tv_alert);
                tv_alert.setText(R.string.signForAWhile);
                key_dialog = new AlertDialog.Builder(context).create();
                key_dialog.setView(load_view);
                key_dialog.show();
                key_dialog.setCancelable(false);

            }
        });
    }

    public static byte[] pdfSignature(byte[] data){
        // Signs data with the shared SignTask; getPDFSignatureLength reports its length.
        byte[] signatureData = signTask.getP7SignatureData(data);
        return signatureData;
    }

    public static int getPDFSignatureLength(){
        return signTask.getLength();
    }

    private static byte[] digest(byte[] message,int len)
    {
        MessageDigest hash = null;
        try {
            // SHA1 over the first len bytes.
            hash = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        hash.update(message,0,len);
        byte[] digest = hash.digest();
        return digest;
    }

    /**
     * Replaces any existing file; I/O errors are only printed.
     */
    private static void writeTxt(byte[] data,String path){
        try{
            File file = new File(path);
            if(file.exists()){
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
    }

    /**
     * Two upper-case hex digits per byte, zero-padded. Example: 0x0A and 0xFF give "0AFF".
     */
    private static String Byte2HexStr(byte[] buf, int length){
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++){
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1){
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    public static void setPDFSignatureRangeMix(int offs, final byte[] data){
        // Keeps offset for ServiceHandler, which writes the server signature into savePath at that
        // offset.
        offset = offs;
        // java.io.tmpdir is the app's own cache folder, which other apps cannot read
        writeTxt(data,System.getProperty("java.io.tmpdir") + "/testpdf.txt");
        // The digest covers the whole data array.
        final byte[] digest = digest(data,data.length);
        writeTxt(digest,System.getProperty("java.io.tmpdir") + "/testdigest.txt");
        // ask the signature server to sign the digest; the result goes to handler
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mBDEService == null){
                    mBDEService = new PDFServiceForBDE();
                }

                try{
                    // Sends {"id":"bde","digest":hex} with type "sign"; the reply arrives as
                    // MSG_SIGNDATA_RECEIVE_COMPLETE.
                    JSONObject data = new JSONObject();
                    data.put("id","bde");
                    data.put("digest",Byte2HexStr(digest,digest.length));
                    mBDEService.downloadCertDataFromServer(handler, "sign", data.toString(),signature_server_url);

                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        }).start();
    }

    public static int getPDFSignatureLengthMix()
    {
        // Fixed value of 4096.
        return 4096;
    }

    public byte[] getByteFromRange(int[] ranges){

        // Reads the whole file of the intent's path into memory, then keeps only the two ranges.
        ByteArrayOutputStream out = null;
        ByteArrayOutputStream out1 = new ByteArrayOutputStream(4096);
        try{
            FileInputStream in = new FileInputStream(getIntent().getData().getPath());
            out = new ByteArrayOutputStream(4096);
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1){
                out.write(b, 0, n);
            }
            in.close();
            out.close();

            byte[] data = out.toByteArray();

            // ranges holds two (offset, length) pairs of the signed byte range
            out1.write(data,ranges[0],ranges[1]);
            // Example: ranges [0,100,300,50] give 150 bytes: 0 to 99 then 300 to 349. On a read
            // error the bytes gathered so far are returned, possibly none.
            out1.write(data,ranges[2],ranges[3]);
            out1.close();

        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }

        return out1.toByteArray();
    }

    public int verifySignature(byte[] buff,byte[] data){
        // Hands the signed bytes and the signature to the shared SignTask and returns its code.
        signTask.setFileData(buff);
        signTask.setSignatureData(data);
        int code = signTask.verifyP7SignData();

        return code;
    }


    public void openSignature(int bgwidth,int bgheight,int color) {
        // Same as the full openSignature with mode 0 and FIELD placement, but with a chosen pad
        // size and colour.
        openSignature(0, bgwidth, bgheight, color, SIGNATURE_LOCATION_MODE_FIELD);
    }

    public void unLockScreen() {
        // Resets the rotation only when lockScreen set it.
        if (canLockScreen) {
            SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.UNSPECIFIED);
            canLockScreen = false;
        }
    }

    public void showToastText(int duration,int resId, Object... args) {
        // The resource string is formatted with args.
        Toast.makeText(getApplicationContext(), getResources().getString(resId, args), duration).show();

    }

    public void openOutlineList(){
        getController().showOutline();
    }

    @SuppressWarnings("unchecked")
    public List<OutlineLink> getOutlineList(){
        // The outline list is cast without a check.
        List<OutlineLink> links = (List<OutlineLink>) ((DecodeServiceBase) getController().getDecodeService()).getOutline();

        return links;
    }

    public void gotoOutlineItem(OutlineLink link){
        getController().gotoOutlineItem(link);
    }

    protected void openSignatureInText(String text,float fontscale){
        // Stores the text and scale that the save callback reads in TEXT mode.
        textContent = text;
        imgScale = fontscale;
        openSignature(0,0,0,-1,SIGNATURE_LOCATION_MODE_TEXT);
    }

    protected void openSignatureInText(String text,float fontscale,int type){

        // The type becomes the signatureMode.
        textContent = text;
        imgScale = fontscale;
        openSignature(type,0,0,-1,SIGNATURE_LOCATION_MODE_TEXT);
    }

    protected void openSignatureByPos(List<SignaturePosition> list,float scale,int width,int height,int progress){
        // The list must be an ArrayList because it is cast to one; the progress is restored only
        // in this mode.
        signaturePosition_list = (ArrayList<SignaturePosition>)list;
        imgScale = scale;
        penWidthProgress = progress;
        openSignature(0,width,height,-1,SIGNATURE_LOCATION_MODE_POSITION);
    }

    public void openAnnotationList(final int annotType)
    {
        // 1 to 4 map to Stamp, Text, Sign and Sound; any other number does nothing.
        String unAnnotType = null;
        switch(annotType)
        {
            case 1:
                unAnnotType = "Stamp";
                break;
            case 2:
                unAnnotType = "Text";
                break;
            case 3:
                unAnnotType = "Sign";
                break;
            case 4:
                unAnnotType = "Sound";
                break;
        }
        if (!insertAnnot) {
            if (unAnnotType != null) {
                refleshNoteListView(unAnnotType);
            }
        }
    }

    private void refleshNoteListView(final String unAnnotType)
    {
        // The dialog shows at once and is filled when the background load posts
        // MSG_LOAD_ANNOT_LIST; an empty userName shows nothing.
        if(userName != null && !TextUtils.isEmpty(userName))
        {
            dlg = new NoteDialog(this,getController(),unAnnotType);
            dlg.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An empty author loads the given type from all authors.
                    ArrayList<Annotation> newNoteList = getAnnotations("",unAnnotType);

                    Message msg = new Message();
                    msg.what = MSG_LOAD_ANNOT_LIST;
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("annot_list", newNoteList);
                    msg.setData(bundle);
                    myHandler.sendMessage(msg);

                }
            }).start();
        }
    }

    protected int getAnnotationCount(String userName)
    {
        // Sums, over all pages, the annotations of that author.
        DecodeServiceBase decode = (DecodeServiceBase) getController().getDecodeService();
        MuPdfDocument muPdfDocument = (MuPdfDocument) decode.document;
        MuPdfPage muPdfPage;
        int pageCount = getController().getDocumentModel().getPageCount();
        int count = 0;
        for (int i = 0; i < pageCount; i++)
        {
            muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
            long mu_page = muPdfPage.getPageHandle();
            long[] mu_annots_arr = muPdfDocument.getAnnotations(mu_page, userName);
            count += mu_annots_arr.length;
        }
        return count;
    }

    protected ArrayList<Annotation> getAnnotationsForList(String userName,String subType)
    {

        DecodeServiceBase decode = (DecodeServiceBase) getController().getDecodeService();
        MuPdfDocument muPdfDocument = (MuPdfDocument) decode.document;
        long[] mu_annots_arr = null;

        MuPdfPage muPdfPage;
        ArrayList<Annotation> annotationsList = new ArrayList<Annotation>();

        int pageCount = getController().getDocumentModel().getPageCount();
        for (int i = 0; i < pageCount; i++)
        {
            muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
            long mu_page = muPdfPage.getPageHandle();
            // The subtype filter applies only when userName is empty; with a name all of that
            // author's annotations are listed, then narrowed to the five types below.
            if (userName.equals("")) {
                if (!subType.equals("")) {
                    mu_annots_arr = muPdfDocument.getAllAnnotationsBySubType(mu_page, subType);
                } else {
                    mu_annots_arr = muPdfDocument.getAllAnnotations(mu_page);
                }
            } else {
                mu_annots_arr = muPdfDocument.getAnnotations(mu_page, userName);
            }
            Log.v("IAppPDFActivity","getAnnotationsForList length = "+mu_annots_arr.length);
            for (int j = 0; j < mu_annots_arr.length; j++)
            {
                String um_subtype = muPdfDocument.getAnnotSubType(mu_annots_arr[j]);
                String userAndTime_info = muPdfDocument.getAnnotInfo(mu_annots_arr[j]);
                Log.d("AnnotDebug", "List getAnnotInfo : "+ userAndTime_info + " , "+um_subtype);

                String author_Name = "";
                // the annotation info carries the author name
                if (!TextUtils.isEmpty(userAndTime_info)) {
                    if (pdfEditManager==null){
                        pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
                    }
                    // The author is the second field of the parsed info.
                    String[] userAndTime = pdfEditManager.parseAnnotInfo2String(userAndTime_info);
                    author_Name = userAndTime[1];
                }

                // Only these five subtypes are listed; other annotations are skipped.
                if (um_subtype.equals("Postil") || um_subtype.equals("Text") || um_subtype.equals("Sign") || um_subtype.equals("Stamp") || um_subtype.equals("Sound")) {
                    Annotation annotation = new Annotation();

                    if (um_subtype.equals("Text")) {
                        String um_text = muPdfDocument.getAnnotText(mu_annots_arr[j]);
                        annotation.setAnnoContent(um_text);
                    }

                    if (!author_Name.equals("")){
                        annotation.setAuthorName(author_Name);
                    }else {
                        String um_username = muPdfDocument.getAnnotAuthor(mu_annots_arr[j]);
                        annotation.setAuthorName(um_username);
                    }

                    annotation.setPageNo(String.valueOf(i + 1));
                    annotation.setStyleName(um_subtype);

                    String annotDateTime = muPdfDocument.getAnnotCreateTime(mu_annots_arr[j]);
                    annotDateTime = CommonMethodAndStringUtil.formatDateTime(annotDateTime);
                    annotation.setCreateTime(annotDateTime);
                    annotationsList.add(annotation);
                }
            }
        }
        return annotationsList;
    }

    protected ArrayList<Annotation> getAnnotationList(int annotType)
    {
        // Unknown numbers give an empty type, which lists all types of the current user.
        String unAnnotType = "";

        switch (annotType)
        {
            case 1:
                unAnnotType = "Stamp";
                break;
            case 2:
                unAnnotType = "Text";
                break;
            case 3:
                unAnnotType = "Sign";
                break;
            case 4:
                unAnnotType = "Sound";
                break;
        }

        return getAnnotations(userName, unAnnotType);
    }

    protected ArrayList<Annotation> getAnnotationNewList(String userName,int annotType)
    {

        // Same mapping as getAnnotationList, but for the given user.
        String unAnnotType = "";

        switch (annotType)
        {
            case 1:
                unAnnotType = "Stamp";
                break;
            case 2:
                unAnnotType = "Text";
                break;
            case 3:
                unAnnotType = "Sign";
                break;
            case 4:
                unAnnotType = "Sound";
        }

        return getAnnotations(userName, unAnnotType);
    }

    private synchronized ArrayList<Annotation> getAnnotations(String userName,String unAnnotType)
    {
        // Synchronized because refleshNoteListView calls it from a background thread.
        DecodeServiceBase decode = (DecodeServiceBase) getController().getDecodeService();
        MuPdfDocument muPdfDocument = (MuPdfDocument) decode.document;
        long[] mu_annots_arr = null;

        MuPdfPage muPdfPage = null;
        ArrayList<Annotation> annotationsList = new ArrayList<Annotation>();

        int pageCount = muPdfDocument.getPageCount();
        for (int i = 0; i < pageCount; i++)
        {
            muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
            long mu_page = muPdfPage.getPageHandle();

            if (userName.equals(""))
            {
                if (!unAnnotType.equals("")){
                    mu_annots_arr = muPdfDocument.getAllAnnotationsBySubType(mu_page,unAnnotType);
                }else {
                    mu_annots_arr = muPdfDocument.getAllAnnotations(mu_page);
                }
            }
            else {
                mu_annots_arr = muPdfDocument.getAnnotations(mu_page, userName);
            }
            Log.v("IAppPDFActivity","length = "+mu_annots_arr.length);
            for (int j = 0; j < mu_annots_arr.length; j++)
            {
                String um_subtype = muPdfDocument.getAnnotSubType(mu_annots_arr[j]);
                // The subtype filter is applied again after fetching, so it also holds when
                // fetching by author.
                if (!unAnnotType.equals("") && !um_subtype.equals(unAnnotType)) {
                    continue;
                }

                String userAndTime_info = muPdfDocument.getAnnotInfo(mu_annots_arr[j]);
                Log.d("AnnotDebug", "getAnnotInfo : "+ userAndTime_info + " , "+um_subtype);

                String author_Name = "";
                // the annotation info carries the author name
                if (!TextUtils.isEmpty(userAndTime_info)) {
                    if (pdfEditManager==null){
                        pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
                    }
                    String[] userAndTime = pdfEditManager.parseAnnotInfo2String(userAndTime_info);
                    author_Name = userAndTime[1];
                }

                if (um_subtype.equals("Postil") || um_subtype.equals("Text") || um_subtype.equals("Sign") || um_subtype.equals("Stamp") || um_subtype.equals("Sound")) {
                    Annotation annotation = new Annotation();
                    if (um_subtype.equals("Text")) {
                        String um_text = muPdfDocument.getAnnotText(mu_annots_arr[j]);
                        annotation.setAnnoContent(um_text);
                    }
                    else if(um_subtype.equals("Sound"))
                    {
                        // Sound notes carry their format values and raw data.
                        int sound_rate = muPdfDocument.getAnnotSoundRate(mu_annots_arr[j]);
                        int sound_channels = muPdfDocument.getAnnotSoundChannels(mu_annots_arr[j]);
                        int sound_bitspersample = muPdfDocument.getAnnotSoundBitspersample(mu_annots_arr[j]);
                        byte[] sound_rawdata = muPdfDocument.getAnnotSoundRaw(mu_annots_arr[j]);
                        annotation.setSoundRate(sound_rate);
                        annotation.setSoundChannels(sound_channels);
                        annotation.setSoundBitspersample(sound_bitspersample);
                        annotation.setSoundData(sound_rawdata);
                    }
                    else {

                        String um_text = muPdfDocument.getAnnotText(mu_annots_arr[j]);
                        // Content starting with "q" is kept as vector text; any other content is
                        // replaced by an image path.
                        if (um_text.startsWith("q")){
                            annotation.setAnnoContent(um_text);
                        }else {
                            // content refers to a signature image file named by the annotation type
                            String um_type = muPdfDocument.getAnnotType(mu_annots_arr[j]);
                            annotation.setAnnoContent(signaturePath + um_type);
                            annotation.annotSignature = null;
                        }

                    }
                    if (!author_Name.equals("")){
                        annotation.setAuthorName(author_Name);
                    }else {
                        String um_username = muPdfDocument.getAnnotAuthor(mu_annots_arr[j]);
                        annotation.setAuthorName(um_username);
                    }

                    // The modify time goes to CurDateTime and the create time below goes to
                    // CreateTime.
                    String date = muPdfDocument.getAnnotModifyTime(mu_annots_arr[j]);
                    date = CommonMethodAndStringUtil.formatDateTime(date);
                    annotation.setCurDateTime(date);

                    annotation.setPageNo(String.valueOf(i + 1));
                    annotation.setStyleName(um_subtype);
                    annotation.setUnType(muPdfDocument.getAnnotType(mu_annots_arr[j]));
                    Log.d("AnnotDebug", "getAnnotType : " + muPdfDocument.getAnnotType(mu_annots_arr[j]));
                    // Position and size come from the rectangle in user units and are stored as
                    // strings.
                    float[] um_rect = muPdfDocument.getAnnotRectToUser(mu_page, mu_annots_arr[j]);
                    annotation.setX(String.valueOf(um_rect[0]));
                    annotation.setY(String.valueOf(um_rect[1]));
                    annotation.setWidth(String.valueOf((um_rect[2] - um_rect[0])));
                    annotation.setHeight(String.valueOf((um_rect[3] - um_rect[1])));
                    annotation.setAnnotHandle(mu_annots_arr[j]);
                    annotation.setAuthorId("");

                    String annotDateTime = muPdfDocument.getAnnotCreateTime(mu_annots_arr[j]);
                    annotDateTime = CommonMethodAndStringUtil.formatDateTime(annotDateTime);
                    annotation.setCreateTime(annotDateTime);

                    annotationsList.add(annotation);
                }
            }
        }
        return annotationsList;
    }


    protected void setAllAnnotationsVisible(boolean is_visible)
    {
        // Shows or hides every annotation, page by page.
        DecodeServiceBase decode = (DecodeServiceBase) getController().getDecodeService();
        MuPdfDocument muPdfDocument = (MuPdfDocument) decode.document;
        int pageCount = muPdfDocument.getPageCount();
        for (int i = 0; i < pageCount; i++)
        {
            muPdfDocument.setAllAnnotVisibleInPage(muPdfDocument.getDocumentHandle(), i, is_visible);
        }
    }

    protected void setAnnotationsVisible(boolean visibleFlag, String userName)
    {
        MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
        int pageCount = muPdfDocument.getPageCount();
        MuPdfPage muPdfPage = null;
        for (int i = 0; i < pageCount; i++)
        {
            muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
            long pageHandle = muPdfPage.getPageHandle();
            // Only that user's annotations are fetched.
            long[] annotHandles = MuPdfDocument.getAnnotations(pageHandle, userName);
            if (pdfEditManager == null)
            {
                pdfEditManager = new PDFEditManager(getIntent(), this, getController());
            }
            for (int j = 0; j < annotHandles.length; j++)
            {
                String annotInfo = MuPdfDocument.getAnnotInfo(annotHandles[j]);
                String author_Name = "";
                if (!TextUtils.isEmpty(annotInfo))
                {
                    String[] annotInfo_array = pdfEditManager.parseAnnotInfo2String(annotInfo);
                    author_Name = annotInfo_array[1];
                }
                if (author_Name.equals(""))
                {
                    author_Name = MuPdfDocument.getAnnotAuthor(annotHandles[j]);
                }
                // Only annotations with an author are toggled: flag 0 shows, flag 2 hides
                if (!author_Name.equals(""))
                {
                    if (visibleFlag)
                    {
                        MuPdfDocument.setAnnotFlag(annotHandles[j], 0);
                    }
                    else
                    {
                        MuPdfDocument.setAnnotFlag(annotHandles[j], 2);
                    }
                }
            }
            // Each page is updated even if none of its flags changed.
            pdfEditManager.updatePage(i);
        }
    }


    public float[] getInsertXY(float x, float y, boolean addAnnotFlag, int annotPage)
    {
        // Turns a screen point into document units and picks the page it lies on; sets
        // insertPageNo, actWidth, actHeight and rotate. Returns -1s when there is no current page.
        float[] result = new float[2];
        int pageNo = getController().getDocumentModel().getCurrentViewPageIndex();
        float imagezoom = getController().getZoomModel().getZoom();
        Page page = getController().getDocumentModel().getCurrentPageObject();
        int pagecount = getController().getDocumentModel().getPageCount();
        if (page == null)
        {
            result[0] = -1;
            result[1] = -1;
            return result;
        }
        RectF rectF = page.getBounds(imagezoom);

        Log.d("Marlow", "rectF : " + rectF.toString());
        float top = rectF.top;
        float bottom = rectF.bottom;
        float left = rectF.left;
        float right = rectF.right;
        // A point above the current page's top goes to the previous page, clamped at 0; below its
        // bottom goes to the next page, clamped at the last.
        if (view.getView().getScrollY() + y < rectF.top)
        {
            insertPageNo = pageNo - 1;
            if (insertPageNo < 0) insertPageNo = 0;
            page = getController().getDocumentModel().getPageByDocIndex(insertPageNo);
            rectF = page.getBounds(imagezoom);
            top = rectF.top;
            bottom = rectF.bottom;
        }
        else if (view.getView().getScrollY() + y > bottom)
        {
            insertPageNo = pageNo + 1;
            Log.d("Marlow", "insertPageNo : " + insertPageNo);
            if (insertPageNo == pagecount) insertPageNo = pagecount - 1;
            page = getController().getDocumentModel().getPageByDocIndex(insertPageNo);
            rectF = page.getBounds(imagezoom);
            top = rectF.top;
            bottom = rectF.bottom;
        }
        else
        {
            insertPageNo = pageNo;

        }
        // Size and rotation come from the chosen page.
        MuPdfPage muPdfPage = (MuPdfPage) (((MuPdfDocument) ((DecodeServiceBase) getController().getDocumentModel().decodeService).document)).getPage(insertPageNo);
        actWidth = muPdfPage.getWidth();
        actHeight = muPdfPage.getHeight();
        rotate = muPdfPage.getRatote();
        // Example: scrollX 0, x 50, scrollY 2000, y 100, page top 1800, bottom 2800 and actHeight
        // 800 give x (0+50+4)*0.8 = 43.2 and y (2000+100+4-1800)*0.8 = 243.2.
        result[0] = (view.getView().getScrollX() + x + 4) * actHeight / (bottom - top);
        result[1] = ((view.getView().getScrollY() + y + 4) - top) * actHeight / (bottom - top);

        return result;
    }


    public float[] getInsertXYForSinglePage(float x, float y, boolean addAnnotFlag, int annotPage)
    {
        // Always uses the current page and scales by actWidth over the page's screen width; sets
        // insertPageNo, actWidth, actHeight and rotate.
        float[] result = new float[2];
        insertPageNo = getController().getDocumentModel().getCurrentViewPageIndex();
        float imagezoom = getController().getZoomModel().getZoom();
        Page page = getController().getDocumentModel().getCurrentPageObject();
        if (page == null)
        {
            result[0] = -1;
            result[1] = -1;
            return result;
        }

        RectF rectF = page.getBounds(imagezoom);
        Log.d("Marlow", "rectF : " + rectF.toString());
        float top = rectF.top;
        float bottom = rectF.bottom;
        float left = rectF.left;
        float right = rectF.right;
        float delta = getDelta();
        Log.v("tbz", "delta = " + delta + " PageActWidth = " + (right - left));
        MuPdfPage muPdfPage = (MuPdfPage) (((MuPdfDocument) ((DecodeServiceBase) getController().getDocumentModel().decodeService).document)).getPage(insertPageNo);
        actWidth = muPdfPage.getWidth();
        actHeight = muPdfPage.getHeight();
        rotate = muPdfPage.getRatote();
        Log.d("Marlow", "rectF : " + actWidth + "       h : " + actHeight);
        // x is measured from the page's left edge. Example: page width on screen 600, actWidth
        // 600, left 100, x 150 and no scroll give 54.
        if (view.getView().getScrollX() == 0)
        {
            result[0] = (((actWidth) * ((x - left) + 4)) / (right - left));
        }
        else
        {
            result[0] = (((actWidth) * (((x + view.getView().getScrollX()) - left) + 4)) / (right - left));
        }

        // y uses the same scale and adds the vertical scroll without subtracting a page top.
        result[1] = (actWidth) * ((y + view.getView().getScrollY()) + 4) / (right - left);
        Log.d("Marlow", " x : " + view.getView().getScrollX() + "       y : " + view.getView().getScrollY() + "     delta : " + (delta * imagezoom));
        return result;
    }


    /**
     * Undo, redo and settings act on the non-SDK ink view only.
     */
    public void doUndoHandwriteInfo()
    {
        ((AlmeTixView) handwriteView).undo();
    }


    public void doRedoHandwriteInfo()
    {
        ((AlmeTixView) handwriteView).redo();
    }


    public void doSettingHandwriteInfo()
    {
        almetixSignConfig.showSettingWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Returns false without clearing when there is no ink; onClearSign fires only after an actual
     * clear.
     */
    public boolean doClearHandwriteInfo()
    {
        if (((AlmeTixView) handwriteView).isEmpty())
            return false;
        ((AlmeTixView) handwriteView).clear();
        if (almetixSignListener != null)
            almetixSignListener.onClearSign();
        return true;
    }


    /**
     * The listener hears about the close first; the screen is then unlocked, the layer hidden
     * outside T7 mode, and the ink cleared.
     */
    public void doCloseHandwriteInfo()
    {
        if (almetixSignListener != null)
            almetixSignListener.onCloseSign();
        isLocked = false;
        unLockScreen();
        if (!isSupportEbenT7Mode)
            handwriteLayout.setVisibility(View.GONE);
        this.doClearHandwriteInfo();
    }


    public int doSaveHandwriteInfo(boolean isRefresh)
    {
        return doSaveHandwriteInfo(isRefresh, false);
    }


    public int doSaveHandwriteInfo(boolean isRefresh, boolean isPng)
    {
        // Returns 1 when nothing was saved, 0 on success. No ink or a busy flag returns before the
        // view is locked; after lockView every path sends INSERT_ERROR or INSERT_FINISHED, which
        // unlocks it in MyHandler.
        Message msg = new Message();
        if ((((AlmeTixView) handwriteView).isEmpty()) || progressBarStatus != 0)
            return 1;

        if (pdfEditManager == null)
        {
            pdfEditManager = new PDFEditManager(getIntent(), this, getController());
        }
        ((AlmeTixView) handwriteView).lockView();
        // An image is saved when not in T7 mode and not in vector mode, or whenever the pen type
        // is not 0; otherwise the ink is saved as a vector.
        if ((!isSupportEbenT7Mode && !isVectorSign) || getPenType() != 0)
        {
            long dateTaken = System.currentTimeMillis();
            // Two saves within the same second share a name, so an existing file is deleted first.
            String currentPath = new StringBuilder(String.valueOf(signaturePath)).append(userName).append("_").append(DateFormat.format("yyyyMMddkkmmss", dateTaken).toString()).toString();
            File file = new File(currentPath);
            if (file.exists())
            {
                file.delete();
            }
            handwriteBitmap = ((AlmeTixView) handwriteView).exportToBitmap(false, isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, false);
            if (handwriteBitmap == null)
            {
                msg.what = VERTORDATA_INSERT_ERROR;
                myHandler.sendMessage(msg);
                return 1;
            }
            // FileUtils.signInfo holds the bitmap and ink bounds; its position and size are read
            // below.
            FileUtils.signInfo = FileUtils.createNewSign(
                    handwriteBitmap, ((AlmeTixView) handwriteView).getCoordinatesInfo());
            boolean save_flag = FileUtils.saveImage(1,
                    FileUtils.signInfo.getBitmap(),
                    currentPath,
                    isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    null);
            Log.v("tbz", "save_flag = " + save_flag);
            if (!save_flag)
            {
                msg.what = VERTORDATA_INSERT_ERROR;
                myHandler.sendMessage(msg);
                return 1;
            }
            float insertW;
            float insertH;
            float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
            float[] insertXY = null;
            if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
            {
                insertXY = getInsertXY(FileUtils.signInfo.getX(), FileUtils.signInfo.getY(), true, 0);
                // Example: 200 px of ink with actWidth 600, view width 1200 and zoom 1 gives 100
                // document units.
                insertW = (FileUtils.signInfo.getWidth()) * actWidth / view.getWidth() / imagezoom;
                insertH = (FileUtils.signInfo.getHeight()) * actWidth / view.getWidth() / imagezoom;
            }
            else
            {
                insertXY = getInsertXYForSinglePage(FileUtils.signInfo.getX(), FileUtils.signInfo.getY(), true, 0);
                // With PageAlign.HEIGHT the page's screen width is the view width minus both
                // margins. Example: view 1920 with delta 582 gives 756 px.
                insertW = (FileUtils.signInfo.getWidth()) * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
                insertH = (FileUtils.signInfo.getHeight()) * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
            }
            if (insertXY[0] == -1)
            {
                msg.what = VERTORDATA_INSERT_ERROR;
                myHandler.sendMessage(msg);
                return 1;
            }

            byte[] data = null;

            // PNG saves also pass the bitmap as packed RGB bytes.
            if (isPng)
            {
                data = getImageData(FileUtils.signInfo.getBitmap());
            }

            if (isPng)
            {
                // The raw pixel size goes along with the document size.
                pdfEditManager.insertImageByPosWithPNG(currentPath, insertPageNo, insertXY[0], insertXY[1], insertW, insertH, (int) FileUtils.signInfo.getWidth(), (int) FileUtils.signInfo.getHeight(), userName, data, 8);
            }
            else
            {
                pdfEditManager.insertImageByPos(currentPath, insertPageNo, insertXY[0], insertXY[1], insertW, insertH, userName);
            }

        }
        else
        {
            float insertW;
            float insertH;
            float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
            float left = 0, bottom = 0, top = 0, right = 0;
            String vertor_info = null;
            float[] insertXY = null;
            // rect holds top, bottom, left, right
            float[] rect = ((AlmeTixView) handwriteView).getCoordinatesInfo();
            left = rect[2];
            bottom = rect[1];
            right = rect[3];
            top = rect[0];
            if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
            {
                // The insert point is the ink's left and top.
                insertXY = getInsertXY(rect[2], rect[0], true, 0);
                insertW = (rect[3] - rect[2]) * actWidth / view.getWidth() / imagezoom;
                insertH = (rect[1] - rect[0]) * actWidth / view.getWidth() / imagezoom;
                // The vector is built from the ink bounds, the view width, density, zoom and
                // rotation, at scale 1.
                vertor_info = ((AlmeTixView) handwriteView).getVertorInfo(
                        view.getView().getWidth(),
                        DM.density, getController().getZoomModel().getZoom(),
                        actWidth, left, bottom, right, top,
                        1.0F,
                        rotate);
            }
            else
            {
                insertXY = getInsertXYForSinglePage(rect[2], rect[0], true, 0);
                insertW = (rect[3] - rect[2])
                        * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
                insertH = (rect[1] - rect[0])
                        * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
                vertor_info = ((AlmeTixView) handwriteView).getVertorInfo(
                        (int) (view.getView().getWidth() - 2 * getDelta()),
                        DM.density, getController().getZoomModel().getZoom(),
                        actWidth, left, bottom, right, top,
                        1.0F,
                        rotate);
            }

            if (insertXY[0] == -1)
            {
                msg.what = VERTORDATA_INSERT_ERROR;
                myHandler.sendMessage(msg);
                return 1;
            }
            pdfEditManager.insertVectorByPos(vertor_info, insertPageNo, insertXY[0], insertXY[1], insertW, insertH,
                    userName, "");
        }
        // The page and refresh choice travel with the message so MyHandler can redraw that page.
        Bundle data = new Bundle();
        data.putInt("pageNo", insertPageNo);
        data.putBoolean("isRefresh", isRefresh);
        msg.setData(data);
        msg.what = VERTORDATA_INSERT_FINISHED;
        myHandler.sendMessage(msg);
        return 0;
    }


    public void doSaveVectorInfoImmediately(boolean isRefresh)
    {
        // Like doSaveHandwriteInfo, but when vectorInfo is set it places the ink as a vector
        // spanning the whole page, offset by the scroll; returns nothing.
        Message msg = new Message();
        if ((((AlmeTixView) handwriteView).isEmpty()) || progressBarStatus != 0)
            return;
        ((AlmeTixView) handwriteView).lockView();
        if (pdfEditManager == null)
        {
            pdfEditManager = new PDFEditManager(getIntent(), this, getController());
        }
        // With no vectorInfo, outside T7 and vector modes, or with a pen type other than 0, the
        // ink is saved as an image.
        if (vectorInfo == null || (!isSupportEbenT7Mode && !isVectorSign) || getPenType() != 0)
        {
            long dateTaken = System.currentTimeMillis();
            String currentPath = new StringBuilder(String.valueOf(signaturePath)).append(userName).append("_").append(DateFormat.format("yyyyMMddkkmmss", dateTaken).toString()).toString();
            File file = new File(currentPath);
            if (file.exists())
            {
                file.delete();
            }
            handwriteBitmap = ((AlmeTixView) handwriteView).exportToBitmap(false, Bitmap.CompressFormat.JPEG, false);
            if (handwriteBitmap == null)
            {
                msg.what = VERTORDATA_INSERT_ERROR;
                myHandler.sendMessage(msg);
                return;
            }
            FileUtils.signInfo = FileUtils.createNewSign(
                    handwriteBitmap, ((AlmeTixView) handwriteView).getCoordinatesInfo());
            boolean save_flag = FileUtils.saveImage(1,
                    FileUtils.signInfo.getBitmap(),
                    currentPath,
                    Bitmap.CompressFormat.JPEG,
                    null);
            if (!save_flag)
            {
                msg.what = VERTORDATA_INSERT_ERROR;
                myHandler.sendMessage(msg);
                return;
            }
            float insertW;
            float insertH;
            float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
            float[] insertXY = null;
            if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
            {
                insertXY = getInsertXY(FileUtils.signInfo.getX(), FileUtils.signInfo.getY(), true, 0);
                insertW = (FileUtils.signInfo.getWidth()) * actWidth / view.getWidth() / imagezoom;
                insertH = (FileUtils.signInfo.getHeight()) * actWidth / view.getWidth() / imagezoom;
            }
            else
            {
                insertXY = getInsertXYForSinglePage(FileUtils.signInfo.getX(), FileUtils.signInfo.getY(), true, 0);
                insertW = (FileUtils.signInfo.getWidth()) * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
                insertH = (FileUtils.signInfo.getHeight()) * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
            }
            if (insertXY[0] == -1)
            {
                msg.what = VERTORDATA_INSERT_ERROR;
                myHandler.sendMessage(msg);
                return;
            }
            pdfEditManager.insertImageByPos(currentPath, insertPageNo, insertXY[0], insertXY[1], insertW, insertH, userName);
        }
        else
        {

            float insert_x = 0;
            float insert_y = 0;
            // The page is chosen the same way getInsertXY chooses it, from the top of the ink.
            Page page = getController().getDocumentModel().getCurrentPageObject();
            float imagezoom = getController().getZoomModel().getZoom();
            RectF rectF = page.getBounds(imagezoom);
            int pagecount = getController().getDocumentModel().getPageCount();
            int pageNo = getController().getDocumentModel().getCurrentViewPageIndex();
            float[] rect = ((AlmeTixView) handwriteView).getCoordinatesInfo();
            float y = rect[0];
            if (view.getView().getScrollY() + y < rectF.top)
            {
                insertPageNo = pageNo - 1;
                if (insertPageNo < 0) insertPageNo = 0;
            }
            else if (view.getView().getScrollY() + y > rectF.bottom)
            {
                insertPageNo = pageNo + 1;
                if (insertPageNo == pagecount) insertPageNo = pagecount - 1;
            }
            else
            {
                insertPageNo = pageNo;
            }
            // The scroll is turned into document units through actWidth over view width, then
            // divided by the stored zoom and zoom factor. Example: scrollX 120, actWidth 600, view
            // width 1200, zoom 2 and factor 1 give 30.
            insert_x = ((float) view.getScrollX() * (actWidth / (float) view.getWidth())) / vectorInfo.getVector_imagezoom() / vectorInfo.getZoomFactor();
            // y is measured from the previous page's bottom, so it becomes an offset within the
            // chosen page.
            if (insertPageNo > 0)
            {
                RectF r = getController().getDocumentModel().getPageByDocIndex(insertPageNo - 1).getBounds(imagezoom);
                insert_y = ((float) (view.getScrollY() - r.bottom) * (actWidth / (float) view.getWidth())) / vectorInfo.getVector_imagezoom() / vectorInfo.getZoomFactor();
            }
            else
            {
                insert_y = ((float) (view.getScrollY()) * (actWidth / (float) view.getWidth())) / vectorInfo.getVector_imagezoom() / vectorInfo.getZoomFactor();
            }
            // The chosen page's size is read before insertion, so the vector covers exactly that
            // page.
            this.getMuPDFPageInfo(insertPageNo);
            ((AlmeTixView) handwriteView).lockView();
            String vertor_info = ((AlmeTixView) handwriteView).getVertorInfoByPoint();
            pdfEditManager.insertVectorByPos(vertor_info, insertPageNo, insert_x, insert_y, actWidth, actHeight,
                    userName, "");
        }

        Bundle data = new Bundle();
        data.putInt("pageNo", insertPageNo);
        data.putBoolean("isRefresh", isRefresh);
        msg.setData(data);
        msg.what = VERTORDATA_INSERT_FINISHED;
        myHandler.sendMessage(msg);
    }

	// Packs the bitmap into RGB bytes; transparent pixels become white
	private byte[] getImageData(Bitmap b)
	{
		// Rows are packed top to bottom, three bytes each in red, green, blue order; alpha is
		// dropped. Example: a 2 by 1 bitmap gives 6 bytes.
		int w = b.getWidth();
		int h = b.getHeight();

		byte[] buffer = new byte[w * h * 3];
		int data;

		int offset = 0;

		for (int i = 0; i < h; i++)
		{
			for (int j = 0; j < w; j++)
			{
				data = b.getPixel(j, i);
				if (data == Color.TRANSPARENT)
					data = Color.rgb(255, 255, 255);
				buffer[offset]     = (byte)((data >> 16) & 0xFF);
				buffer[offset + 1] = (byte)((data >> 8) & 0xFF);
				buffer[offset + 2] = (byte)((data >> 0) & 0xFF);

				offset += 3;
			}
		}
		return buffer;
	}

	private float getDelta()
	{
		// Half the horizontal space left beside a page fitted to the view height. Example: view
		// 1920 by 1080 with aspect ratio 0.7 gives (1920 - 756) / 2 = 582.
		float aspectRatio = getController().getDocumentModel().getCurrentPageObject().getAspectRatio();
		float delta = (view.getWidth() - (aspectRatio * (float)view.getHeight())) / 2;
		return delta;
	}

	private void clearHandwriteSignInfo(){
		// Resets the stored pen to the config values, or to fixed fallbacks when the config is
		// null.
		float width = 10;
		int color = 0xFF000000;
		int type = 0;
		if(almetixSignConfig!=null){
			width = almetixSignConfig.getPenMaxSizeFromXML(kgSignSizeName);
			color = almetixSignConfig.getPenColorFromXML(kgSignColorName);
			type = almetixSignConfig.getPenTypeFromXML(kgSignTypeName);
		}else{
			width = 31.949999f;
			color = 0xFF000000;
			type = 0;
			Log.v("IAppPDFActivity", "almetixSignConfig is null, peninfo change to default");
		}
		setPenInfo(width, color, type);
	}

	public void doAddAnnotationRectForEben(float view_x, float view_y)
	{
		// Pen-mode hit test: ignored while the options bar is showing, and only the author's own
		// text or sound notes get a movable flag.
		if(text_rect_options_view.getVisibility() == View.VISIBLE)
		{
			Log.v("tbz", "text_rect_options_view VISIBLE");
			return;
		}

		hiddenSignEditView();

		if(pdfEditManager == null)
		{
			pdfEditManager = new PDFEditManager(getIntent(), this, getController());
		}
		float[] documentXY = null;
		if(!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
			documentXY = getInsertXY(view_x, view_y, true, 0);
		else
			documentXY = getInsertXYForSinglePage(view_x, view_y, true, 0);
		if(documentXY[0]==-1)
		{
			Log.v("tbz", "documentXY[0] == -1f");
			return; 
		}

		// Hit test at the document point on the page just chosen.
		currAnnotation = pdfEditManager.getAnnotHandle(insertPageNo, documentXY[0], documentXY[1]);
		if(currAnnotation!=-1)
		{
			String annotSubType = pdfEditManager.getAnnotSubType(currAnnotation);
			String authorName = pdfEditManager.getAnnotAuthor(currAnnotation);
			String annotInfo = pdfEditManager.getAnnotInfo(currAnnotation);

			String author_Name = "";
			if (!TextUtils.isEmpty(annotInfo))
			{
				String[] annotInfo_array = pdfEditManager.parseAnnotInfo2String(annotInfo);
				author_Name = annotInfo_array[1];
			}

			// The user counts as author when either the annotation's author or the second field of
			// its info matches.
			if (!authorName.equals(userName) && !author_Name.equals(userName))
			{
				Toast.makeText(context, R.string.username_different_edit, Toast.LENGTH_SHORT).show();
			}
			else
			{
				float[] rectFloat = pdfEditManager.getAnnotRect(currAnnotation);
				Log.d("Kevin", "v_x : "+view_x+"    v_y : "+view_y);

				// Other subtypes do nothing in pen mode.
				if(annotSubType.equals("Text") || annotSubType.equals("Sound")) 
				{
					addEbenNoteRect(pdfEditManager, insertPageNo, rectFloat, annotSubType);
				}
			}
		} 
	}

	public void savePDFReadSettings()
	{
		// storeBookSettings keeps the current book settings; clearPDFReadSettings deletes every
		// stored book.
		SettingsManager.storeBookSettings(getController().getBookSettings());
	}

	public void clearPDFReadSettings()
	{
		SettingsManager.deleteAllBookSettings();
	}


	/**
	 * A book that already has a rotation keeps it; otherwise the current orientation is pinned,
	 * and canLockScreen records that unLockScreen may undo it.
	 */
	public void lockScreen() {
		// 如果文档中有旋转，则屏幕方向不改变； 
		if (getController().getBookSettings().rotation != BookRotationType.UNSPECIFIED)
		{
			canLockScreen = false;
		} else
		{
			canLockScreen = true;
			Display display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			boolean isPortrait = display.getWidth() < display.getHeight();
			if (isPortrait)
				SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.PORTRAIT);
			else
				SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.LANDSCAPE);
		}
	}

	public void setScreenPort()
	{
		SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.PORTRAIT);
	}

	public void setScreenLand()
	{
		SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.LANDSCAPE);
	}

	private void insertVectorAnnot(String vector_info)
	{
		// Runs on the handler thread for MSG_INSERT_ANNOT_VECTOR_FINISHED: inserts the vector at
		// the ink's bounds, redraws the page, resets the pen and closes the layer.
		float[] rect = ((AlmeTixView)handwriteView).getCoordinatesInfo();
		float[] insertXY = getInsertXY(rect[2], rect[0], true, 0);
		if (insertXY[0]==-1f)	return;

		float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
		pdfEditManager.insertVectorByPos(vector_info, insertPageNo, insertXY[0], insertXY[1], (rect[3] - rect[2])*actWidth/view.getWidth()/imagezoom, (rect[1] - rect[0])*actWidth/view.getWidth()/imagezoom, userName ,"");

		pdfEditManager.refreshPage(insertPageNo); 
		isRunningOnOtherThread = false;
		// Pen settings go back to the config values, or fixed fallbacks without a config, the same
		// as clearHandwriteSignInfo.
		float width = 10;
		int color = 0xFF000000;
		int styleType = 0;
		if(almetixSignConfig!=null){
			width = almetixSignConfig.getPenMaxSizeFromXML(kgSignSizeName);
			color = almetixSignConfig.getPenColorFromXML(kgSignColorName);
			styleType = almetixSignConfig.getPenTypeFromXML(kgSignTypeName);
		}else{
			width = 31.949999f;
			color = 0xFF000000;
			styleType = 0;
			Log.v("IAppPDFActivity", "almetixSignConfig is null, peninfo change to default");
		}
		setPenInfo(width, color, styleType);
		isLocked = false;
		if(!isSupportEbenT7Mode)
		{
			handwriteLayout.setVisibility(View.GONE);
			unLockScreen();
		}
		doClearHandwriteInfo();
		if(almetixSignListener!=null)
			almetixSignListener.onSaveSign();
		Log.v("tbz", "insert annot end");
	}
	
	public void openHandwriteAnnotation()
	{
		// In T7 mode the layer is always shown, so there is nothing to open.
		if(isSupportEbenT7Mode) {
			return;
		}

		isLocked = true;
		Log.d("Kevin", "MenuItem1 : "+isLocked);
		lockScreen();
		handwriteLayout.setVisibility(View.VISIBLE);
		handwriteLayout.bringToFront();
		float penWidth = getPenWidth();
		int penColor = getPenColor();
		int penType = getPenType();
		Log.d("Kevin", "penWidth : "+penWidth+", penColor : "+penColor+", penType: "+penType);
		if(handwriteView!=null)
		{
			((AlmeTixView)handwriteView).setPenColor(penColor);
			((AlmeTixView)handwriteView).setPenSize(penWidth);
			((AlmeTixView)handwriteView).setPenType(penType);
		}
	}


	private void deleteAnnotWithAuthor(String subType, String authorId)
	{
		// Deletes annotations matching subType, chosen by author or over all authors, then redraws
		// once at the end.
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		MuPdfPage muPdfPage = null;
		PDFEditManager pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		for (int i = 0; i < pageCount; i++)
		{
			muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
			long pageHandle = muPdfPage.getPageHandle();
			long[] annotHandles;
			if (authorId.equals(""))
			{
				if (subType.equals(""))
				{
					annotHandles = MuPdfDocument.getAllAnnotations(pageHandle);
				}
				else
				{
					annotHandles = MuPdfDocument.getAllAnnotationsBySubType(pageHandle, subType);
				}
			}
			else
			{
				annotHandles = MuPdfDocument.getAnnotations(pageHandle, authorId);
			}

			for (int j = 0; j < annotHandles.length; j++)
			{
				String annotSubType = MuPdfDocument.getAnnotSubType(annotHandles[j]);
				String annotInfo = MuPdfDocument.getAnnotInfo(annotHandles[j]);
				Log.d("Kevin", "getAnnotInfo : "+annotInfo+" , "+annotSubType);
				String sub_Type = "";
				if (!TextUtils.isEmpty(annotInfo))
				{
					String[] annotInfo_array = pdfEditManager.parseAnnotInfo2String(annotInfo);
					sub_Type = annotInfo_array[0];
					// With info present, a match is the info's first field equal to subType or to
					// "Convert2Signature".
					if (sub_Type.equals(subType) || sub_Type.equals("Convert2Signature"))
					{
						pdfEditManager.deleteOneSignature(annotHandles[j]);
					}
				}
				else
				{
					// Without info, deleting Stamp also removes Postil annotations; otherwise the
					// subtype must match.
					if(subType.equals("Stamp") && annotSubType.equals("Postil"))
					{
						pdfEditManager.deleteOneSignature(annotHandles[j]);
					} else if (annotSubType.equals(subType))
					{
						pdfEditManager.deleteOneSignature(annotHandles[j]);
					}
				}
			}
		}
		pdfEditManager.refreshDocument();
	} 

	public void deleteAllAnnotations(int type)
	{
		// 1 to 4 map to Stamp, Text, Sign and Sound for the current user; other numbers, or a
		// non-zero progressBarStatus, do nothing.
		String annoType = null;
		String name = userName;
		switch (type)
		{
		case 1:
			annoType = "Stamp";
			break;
		case 2:
			annoType = "Text";
			break;
		case 3:
			annoType = "Sign";
			break;
		case 4:
			annoType = "Sound";
			break;
		default:
			break;
		}
		if (annoType != null && progressBarStatus == 0)
		{
			deleteAnnotWithAuthor(annoType, name);
		}
	}

	protected class SignPosition
	{
		/**
		 * pageno is 1-based; height is the page height so callers can flip the rectangle's y.
		 */
		public int pageno;
		public int height;
		public float[] rect;

		public SignPosition() {}
	}
	protected List<SignPosition> getSignPositionInField(String fieldName)
	{
		// One entry per signature annotation of the named field, in page order.
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		List<SignPosition> positions = new ArrayList<>();
		for(int i=0; i<pageCount; i++)
		{
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
			int height = muPdfPage.getHeight();
			long[] annotHandles = MuPdfDocument.getAnnotSignatures(muPdfPage.getPageHandle(),fieldName);
			Log.d("Kevin","getJsonData::annotHandles:"+annotHandles.length);
			for (int j = 0; j < annotHandles.length; j++)
			{
				float[] annotRect = MuPdfDocument.getAnnotRect(annotHandles[j]);
				SignPosition sp = new SignPosition();
				sp.pageno = i+1;
				sp.height = height;
				sp.rect = annotRect;
				positions.add(sp);
			}
		}
		return positions;
	}
	protected List<SignPosition> getSignPositionInText(String textContent)
	{
		// One entry per text match, in page order, holding the match's left, top, right and
		// bottom.
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		List<SignPosition> positions = new ArrayList<>();
		for(int i=0; i<pageCount; i++)
		{
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
			int height = muPdfPage.getHeight();
			List<RectF> textRectF = muPdfPage.searchText(textContent);
			for (int j = 0; j < textRectF.size(); j++)
			{
				SignPosition sp = new SignPosition();
				sp.pageno = i+1;
				sp.height = height;
				sp.rect = new float[4];
				sp.rect[0] = textRectF.get(j).left;
				sp.rect[1] = textRectF.get(j).top;
				sp.rect[2] = textRectF.get(j).right;
				sp.rect[3] = textRectF.get(j).bottom;
				positions.add(sp);
			}
		}
		return positions;
	}


	public void insertPhotoIntoPDF(String imagePath, String fieldPhoto)
	{
		// A missing image file stops here.
		File signaturePhoto = new File(imagePath);
		if (!signaturePhoto.exists())
		{
			Log.d("Kevin", "图片文件不存在！");
			return;
		}

		if (progressBarStatus == 0)
		{
			String utf8String = null;
			try
			{
				// The name is encoded with the default charset and decoded as UTF-8; on Android
				// the default is UTF-8, so the name comes back unchanged.
				utf8String = new String(fieldPhoto.getBytes(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
			long fieldHandle = pdfEditManager.hasFieldInDocument(utf8String);
			// 1 is treated as no such field and shows the picture-region toast.
			if (fieldHandle != 1)
			{
				pdfEditManager.insertImageInField(imagePath, fieldPhoto, 1.0f);
			}
			else
			{
				Toast.makeText(context, R.string.pictureRegion, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void insertImageByPosWithType(int page_num, File image_file, float x, float y, float image_width, float image_height, String type)
	{
		// Creates the manager on first use and forwards the call.
		if (pdfEditManager == null)
		{
			pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		}
		pdfEditManager.insertImageByPosWithType(page_num, image_file, x, y, image_width, image_height, type);
	}

	// Clamps the center point so that a box of the given size stays inside the page
	public float[] getCriticalPointXY(float x, float y, float width, float height)
	{
		// Example: width 100 and x 30 give 50; with actWidth 600, x 580 gives 550.
		float[] finalXY = new float[2];
		if((x - width/2) <=0)
			x = width/2;
		else if((x+width/2)>=actWidth)
			x=actWidth-width/2;

		if((y - height/2) <=0)
			y = height/2;
		else if((y+height/2)>=actHeight)
			y=actHeight-height/2;

		finalXY[0] = x;
		finalXY[1] = y;
		return finalXY;
	}

	public void doAddSignEditView(final float touchX, final float touchY, final float document_x, final float document_y, final PDFEditManager editManager)
	{
		// The button is created once and starts GONE; later calls reuse it.
		if(commonsign_btn == null)
		{
			commonsign_btn = new Button(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			commonsign_btn.setLayoutParams(params);
			commonsign_btn.setText(R.string.addCustomSign);
			commonsign_btn.setBackgroundResource(R.drawable.almetix_bg_menu_sub);
			commonsign_btn.setTextColor(Color.BLACK);
			parentLayout.addView(commonsign_btn);
			commonsign_btn.setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// getWidth and getHeight are 0 before the first layout, so the first call centres on
			// the raw touch point.
			float[] commonsign_btn_xy = getCriticalPointXY(touchX, touchY, commonsign_btn.getWidth(), commonsign_btn.getHeight());
			commonsign_btn.setX(commonsign_btn_xy[0]-commonsign_btn.getWidth()/2);
			commonsign_btn.setY(commonsign_btn_xy[1]-commonsign_btn.getHeight()/2);
			commonsign_btn.setVisibility(View.VISIBLE);
		}
		commonsign_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenSignEditView();
				SignManageView signManageView = new SignManageView(IAppPDFActivity.this, getPenWidth(), getPenColor(), screenWidth, companyName);
				
				signManageView.setSignatureListener(new SignManageView.OnSignatureListener() 
				{

					@Override
					public void onCloseWidndow(String sign_file_path, int sign_img_width, int sign_img_height)
					{
						
						// The image is centred on the clamped document point; its size is scaled
						// by actWidth over view width and zoom.
						float[] sign_img_xy = getCriticalPointXY(document_x, document_y, sign_img_width, sign_img_height);
						float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
						editManager.insertImageByPos(sign_file_path, insertPageNo, sign_img_xy[0]-(sign_img_width/2), sign_img_xy[1]-(sign_img_height/2), sign_img_width*actWidth/view.getWidth()/imagezoom, sign_img_height*actWidth/view.getWidth()/imagezoom, userName);
						editManager.refreshDocument();
					}
				});
					
			}
		});
	}

	public void hiddenSignEditView()
	{
		if(commonsign_btn!=null && commonsign_btn.getVisibility() == View.VISIBLE)
			commonsign_btn.setVisibility(View.GONE);
	}

	public void hiddenInputDialog()
	{

		// The keyboard closes only when some view has focus.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		View focusView = getCurrentFocus();
		if (focusView != null)
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);

		if(adjustableSizeEditText!=null && adjustableSizeEditText.getVisibility()==View.VISIBLE)
			adjustableSizeEditText.setVisibility(View.GONE);
	}

	public void doAddAnnotationRectOrSignEditView(float view_x, float view_y) {
		// Non-pen hit test: read-only annotations show a toast, the author's own notes get a text
		// frame, other types a graphics frame, and other authors get a toast.
		hiddenSignEditView();
		if(pdfEditManager == null)
			pdfEditManager = new PDFEditManager(getIntent(), this,getController());

			float[] documentXY = null;
			if(!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT)){
			documentXY = getInsertXY(view_x, view_y, true, 0);
	        }else{
			 documentXY = getInsertXYForSinglePage(view_x, view_y, true, 0);
	        }
		if (documentXY[0] == -1) {
			return;
		}

		currAnnotation = pdfEditManager.getAnnotHandle(insertPageNo,
				documentXY[0], documentXY[1]);

		if (currAnnotation != -1) {
			// Bit 0x80 set counts as read-only, the same bit setAllAnnotationsOnlyRead writes.
			if ((MuPdfDocument.getAnnotFlag(currAnnotation) & 0x80) == 128) {
				Toast.makeText(context, R.string.read_only, Toast.LENGTH_SHORT).show();
			} else {

				String annotSubType = pdfEditManager
						.getAnnotSubType(currAnnotation);
				String authorName = pdfEditManager
						.getAnnotAuthor(currAnnotation);
				String annotInfo = pdfEditManager.getAnnotInfo(currAnnotation);
				String[] annotInfo_array = null;
				String author_Name = "";

				if (!TextUtils.isEmpty(annotInfo)) {
					annotInfo_array = pdfEditManager
							.parseAnnotInfo2String(annotInfo);
					author_Name = annotInfo_array[1];
				}

				if (authorName.equals(userName)
						|| author_Name.equals(userName)) {

					float[] rectFloat = pdfEditManager
							.getAnnotRect(currAnnotation);

					if (annotSubType.equals("Text") || annotSubType.equals("Sound")) {
						// Text and sound notes get no frame in isEbenT9 mode.
						if (!isEbenT9){
							addTextNoteRect(pdfEditManager, insertPageNo,
									rectFloat);
						}
					} else {
						addGraphicsNoteRect(pdfEditManager, insertPageNo,
								rectFloat);
					}
				} else {
					Toast.makeText(context, R.string.username_different_edit,
							Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	public void doAddFormEditText(final PDFEditManager myEditManager, int actHeight,
			float[] fieldRect, final long fieldHandle) {


		 // The first conversion gives the field's screen size; fieldRect is then flipped and
		 // converted again for its screen position.
		 float[] rect = getScreenRectByDocumentRect(insertPageNo,
		 fieldRect);

		int field_height = (int) (rect[3] - rect[1]);
		int field_width = (int) (rect[2] - rect[0]);

		// fieldRect is changed in place. Example: actHeight 800 and [100,600,300,650] become
		// [100,150,300,200].
		float fieldBottom = fieldRect[1];
		fieldRect[1] = actHeight - fieldRect[3];
		fieldRect[3] = actHeight - fieldBottom;
		 float[] resultRect =getScreenRectByDocumentRect(insertPageNo,
		 fieldRect);

		final float x0 = resultRect[0];
		final float y0 = resultRect[1];

		// Type 1 toggles the check state and redraws; 3 opens an edit box over the field; 4 opens
		// a list of the field's data names; other types do nothing.
		switch (myEditManager.getFieldType(fieldHandle)) {
		case 1:
			   myEditManager.setCheckFieldState(insertPageNo, fieldHandle);
			   myEditManager.refreshDocument();

			break;
		case 3:

			myEditManager.getFieldContentType(fieldHandle);
			myEditManager.getFieldContentFormat(fieldHandle);
			View view;

				view = layoutInflater.inflate(com.almetix.iapppdf.R.layout.adjustablesize_edittext_layout,null);
				adjustableSizeEditText = (AdjustableSizeEditText) view.findViewById(com.almetix.iapppdf.R.id.adjustablesize_edittext);

				adjustableSizeEditText.setWidth(field_width + 8);
				int height = field_height + 8;
				adjustableSizeEditText.setHeight(height);
				// The box is 8 px larger than the field and its text size is half its height, in
				// dip.
				adjustableSizeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, height / 2);
  
				 adjustableSizeEditText.init();
				
 				old_filedContent = TextUtils.isEmpty(myEditManager.getFieldContent(
						fieldHandle)) ? "": myEditManager.getFieldContent(
								fieldHandle);

				if (!TextUtils.isEmpty(old_filedContent))
					adjustableSizeEditText.setText(old_filedContent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adjustableSizeEditText.setX(x0 - 4);
					adjustableSizeEditText.setY(y0 - 4);
					// The tag carries the field handle that doAddTextToPDFAndRemoveView writes
					// back to.
					adjustableSizeEditText.setTag(fieldHandle);

					parentLayout.addView(adjustableSizeEditText);
					
					adjustableSizeEditText.setVisibility(View.VISIBLE);
					adjustableSizeEditText.requestFocus();
					if(adjustableSizeEditText.getVisibility() == View.VISIBLE ){
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
					}

				}

			break;
		case 4:
			final String[] content = myEditManager.getDataNameArr(fieldHandle);

			View combox_view = layoutInflater.inflate(
					com.almetix.iapppdf.R.layout.combox_layout, null);

			combox = (MyCombox) combox_view
					.findViewById(com.almetix.iapppdf.R.id.combox);
			combox.setWidth(field_width + 8);
			int combox_height = field_height + 8;
			combox.setHeight(combox_height);
			combox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, combox_height/2);
			// The tag holds the number of choices.
			combox.setTag(content.length);
			combox.init(context,content);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				combox.setX(x0 - 4);
				combox.setY(y0 - 4);
				parentLayout.addView(combox);
			}

			combox.setListViewOnClickListener(new MyCombox.ListViewItemClickListener() {
				@Override
				public void onItemClick(int postion) {

						// Choosing an item writes it straight into the field and redraws.
						myEditManager.setFieldEditContent(fieldHandle,
								content[postion], insertPageNo);
						myEditManager.refreshDocument();

				}

			});

			break;
		}
	}

	public boolean doFormField(float touchX, float touchY) {
		// Locks the screen, converts the touch point, and looks for a field there, flipping y with
		// the page height.
		final PDFEditManager myEditManager = new PDFEditManager(getIntent(), this,getController());
		lockScreen();

		float[] insertXY = getInsertXY(touchX, touchY, true, 0);

		if (insertXY[0] == -1) {
			return false;
		}

		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
	      MuPdfPage muPdfPage = (MuPdfPage)muPdfDocument.getPage(insertPageNo);
	      int actHeight = muPdfPage.getHeight();

		// Example: page height 800 and a y of 150 give 650.
		final long fieldHandle = myEditManager.getFieldInRect(insertPageNo,
				insertXY[0], actHeight - insertXY[1]);
		


		if (fieldHandle != -1) {
			float[] fieldRect = myEditManager.getFieldRect(fieldHandle);
			doAddFormEditText(myEditManager, actHeight, fieldRect, fieldHandle);
			return true;
		}

		return false;
	}
	public void doAddTextToPDFAndRemoveView(){
		// Writes only changed text; both overlays are removed when they are visible.
		if(adjustableSizeEditText !=null){
		if (adjustableSizeEditText.getVisibility() == View.VISIBLE) {
		      String insert_text = adjustableSizeEditText.getText().toString();
			if (!insert_text.equals(old_filedContent)) {
				PDFEditManager myEditManager = new PDFEditManager(getIntent(),this,getController());
				myEditManager.setFieldEditContent((Long) adjustableSizeEditText.getTag(),insert_text,insertPageNo);
				
			}
			parentLayout.removeView(adjustableSizeEditText);
		}}
		if(combox !=null){
		if (combox.getVisibility() == View.VISIBLE) {
			parentLayout.removeView(combox);
		}}
	}

	protected float getPenWidth() {
		// Values below 2 become 10, as does a missing value.
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("pen_info", MODE_PRIVATE);

		float penSize = sharedPreferences.getFloat(kgSignSizeName, 10);
		if (penSize < 2.0) {
			penSize = 10;
		} else {
			penSize = sharedPreferences.getFloat(kgSignSizeName, 10);
		}
		return penSize;
	}

	protected int getPenColor() {
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("pen_info", MODE_PRIVATE);
		// A stored 0 becomes opaque black.
		return sharedPreferences.getInt(kgSignColorName, 0xff000000) == 0 ? 0xff000000
				: sharedPreferences.getInt(kgSignColorName, 0xff000000);
	}

	protected int getPenType() {
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("pen_info", MODE_PRIVATE);
		// Returns the stored pen type, or 0 when none is stored.
		return sharedPreferences.getInt(kgSignTypeName, 0) == 0 ? 0
				: sharedPreferences.getInt(kgSignTypeName, 0);
	}
	
	public void setPenInfo(float penSize, int penColor, int penType) {
		// Each pen type has a minimum size. Example: TYPE_BRUSHPEN at density 2 raises anything
		// below 40 to 40.
		switch (penType) {
		case AlmeTixView.TYPE_BALLPEN:
			if (penSize < 2.0f) {
				penSize = 2.0f;
			}
			break;
		case AlmeTixView.TYPE_BRUSHPEN:
			if (penSize < 20.0f * densityCoefficient) {
				penSize = 20.0f * densityCoefficient;
			}
			break;
		case AlmeTixView.TYPE_PENCIL:
			if (penSize < 5.0f) {
				penSize = 5.0f;
			}
			break;
		case AlmeTixView.TYPE_WATERPEN:
			if (penSize < 6.0f * densityCoefficient) {
				penSize = 6.0f * densityCoefficient;
			}
			break;
		default:
			break;
		}
		
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("pen_info", MODE_PRIVATE);
		// Each value is committed separately, then pushed into the ink view when present.
		sharedPreferences.edit().putInt(kgSignColorName, penColor).commit();
		sharedPreferences.edit().putFloat(kgSignSizeName, penSize).commit();
		sharedPreferences.edit().putInt(kgSignTypeName, penType).commit();

		if (handwriteView != null) {
				((AlmeTixView) handwriteView).setPenColor(penColor);
				((AlmeTixView) handwriteView).setPenSize(penSize);
				((AlmeTixView) handwriteView).setPenType(penType);
		}
	}

	protected void deletePhotos(File[] file_arr) {
		// A null or empty array does nothing.
		if (file_arr != null && file_arr.length > 0) {
			for (int i = 0; i < file_arr.length; i++) {
				file_arr[i].delete();
			}
		} else
			return;
	}

	

	public void insertSignatureInText(String imagePath, String content,
			float scale) {
		// Only the bounds are decoded, not the pixels. Example: 200 by 100 at scale 0.5 gives 100
		// by 50.
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, op);
		op.inJustDecodeBounds = false;
		float w = op.outWidth * scale;
		float h = op.outHeight * scale;
		Log.v("tbz", "image width = " + op.outWidth + "height = " + op.outHeight);
		pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		pdfEditManager.insertImageInText(imagePath, content, w, h);
	}

	protected void insertSignatureInField(String imagePath, float scale) {
		// Uses signatureField1, while the server-signed overload below ends up in field.
		pdfEditManager = new PDFEditManager(getIntent(),this, getController());
		pdfEditManager.insertImageInField(imagePath, signatureField1, scale);
	}

	protected void insertSignatureInField(String imagePath) {
		// Stores the path; ServiceHandler inserts it once the certificate data arrives.
		tempImagePath = imagePath;	
		if(mBDEService == null){
			mBDEService = new PDFServiceForBDE();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
 				mBDEService.downloadCertDataFromServer(handler, "pfx",
						jsondata, signature_server_url);
			}
		}).start();
	}
	
	/**
	 * These batch helpers each build a fresh manager and forward; date strings go through
	 * formatDateTimeToPDF.
	 */
	protected void insertTextAnnotation(int pageNo, float x, float y,
			String content, String userName, String signatueName,
			String textID) {
		pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		pdfEditManager.insertAnnotByPosBat(userName, content, pageNo, x, y,
				CommonMethodAndStringUtil.formatDateTimeToPDF(signatueName), textID);
	}

	protected void insertHandWriteAnnotationWithPNG(int pageNo, float x,
			float y, float w, float h, String imagePath, Bitmap bmp,
			String userName, String textName) {
		pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		pdfEditManager.insertImageByPosBatWithPNG(imagePath, pageNo, x, y, w, h,
				bmp.getWidth(), bmp.getHeight(), userName, textName,
				getImageData(bmp), 8);
	}

	protected void insertHandWriteAnnotation(int pageNo, float x, float y,
			float w, float h, String imagePath, String userName,
			String signatueName) {
		pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		 pdfEditManager.insertImageByPosBat(imagePath, pageNo, x, y, w, h,
		 userName,CommonMethodAndStringUtil.formatDateTimeToPDF(signatueName));
	}
	
	protected void insertHandWriteAnnotation(int pageNo, float x, float y,
			float w, float h, String imagePath, String userName,
			String signatueName, int TrueWidth){
		pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		pdfEditManager.insertImageByPosBat(imagePath, pageNo, x, y, w, h,
		 userName,CommonMethodAndStringUtil.formatDateTimeToPDF(signatueName),TrueWidth);
	}
	
	protected void insertSoundAnnotation(String soundFileName, int pageNo, float x, float y,String userName,
			byte[] pcmbuffer, int Rate, int Channels, int BitsPerSample, String createTime) {
		pdfEditManager = new PDFEditManager(getIntent(),this,getController());

		pdfEditManager.insertSoundByPosNewBat(soundFileName, pageNo, x, y, userName,
				pcmbuffer, Rate, Channels, BitsPerSample, CommonMethodAndStringUtil.formatDateTimeToPDF(createTime));
	}

	protected void insertVectorAnnotation(int pageNo, float x, float y,
			float w, float h, String line_point_list, String userName,
			String createTime, int TrueWidth) {
		pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		pdfEditManager.insertVectorByPosBat(line_point_list, pageNo, x, y, w, h,
				userName, "",
				 createTime, TrueWidth);

	}

	protected void setFieldContent(String fieldName, String fieldValue) {
		// 1 is treated as no such field, and then nothing is written.
		String name_utf8 = null;
		try {
			name_utf8 = new String (fieldName.getBytes(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		long fieldHandle = pdfEditManager.hasFieldInDocument(name_utf8);
		if (fieldHandle != 1) {
			pdfEditManager.setFieldContent(fieldHandle, fieldValue);
		}else
			Log.d("Kevin", "field : " + fieldName + " not found ");
	}

	private synchronized String getAnnotationsHex() {
		// Joins every annotation's position, size and, for text, content, and returns an MD5 of
		// that, or "" when there are no annotations.
		String annotHex = new String();
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;

		ArrayList<Annotation> annotationsList = new ArrayList<Annotation>();
		int pageCount = muPdfDocument.getPageCount();
		MuPdfPage muPdfPage = null;

		for (int i = 0; i < pageCount; i++) {
			muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
			long pageHandle = muPdfPage.getPageHandle();
			long[] annotHandles = MuPdfDocument.getAllAnnotations(pageHandle);
			for (int j = 0; j < annotHandles.length; j++) {
				String annotSubType = MuPdfDocument
						.getAnnotSubType(annotHandles[j]);
				Annotation annotation = new Annotation();
				if (annotSubType.equals("Text"))
					annotation.setAnnoContent(MuPdfDocument
							.getAnnotText(annotHandles[j]));
				else
					annotation.setAnnoContent("");
				annotation.setStyleName(annotSubType);

				float[] rect = MuPdfDocument.getAnnotRectToUser(pageHandle,
						annotHandles[j]);
				annotation.setX(String.valueOf(rect[0]));
				annotation.setY(String.valueOf(rect[1]));
				annotation.setWidth(String.valueOf(rect[2] - rect[0]));
				annotation.setHeight(String.valueOf(rect[3] - rect[1]));

				annotationsList.add(annotation);
			}
		}

		Log.v("IAppPDFActivity", "annotationsList size = "
				+ annotationsList.size());
		for (int i = 0; i < annotationsList.size(); i++) {
			annotHex += (annotationsList.get(i).getX()
					+ annotationsList.get(i).getY()
					+ annotationsList.get(i).getWidth() + annotationsList
					.get(i).getHeight());
			if (annotationsList.get(i).getStyleName().equals("Text"))
				annotHex += (annotationsList.get(i).getAnnoContent());
		}

		if (annotHex.equals(""))
			return annotHex;
		else
			return CommonMethodAndStringUtil.MD5EncodeUtil.md5String(annotHex);
	}

	private synchronized String getFieldsHex() {
		StringBuffer fieldHex = new StringBuffer("");
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;

		long[] fieldHandles = MuPdfDocument.getFieldsIndocument(muPdfDocument
				.getDocumentHandle());

		for (int j = 0; j < fieldHandles.length; j++) {
			float[] rect = MuPdfDocument.getFieldRect(fieldHandles[j]);
			// The four floats are added as numbers before the content is appended. Example:
			// [10,20,110,40] with "abc" adds "180.0abc".
			fieldHex.append(rect[0] + rect[1] + rect[2] + rect[3]
					+ MuPdfDocument.getFieldContent(fieldHandles[j]));
			MuPdfDocument.getFieldType(fieldHandles[j]);
		}

		if (fieldHex.toString().equals(""))
			return fieldHex.toString();
		else
			return CommonMethodAndStringUtil.MD5EncodeUtil
					.md5String(fieldHex.toString());
	}

	public String getDocumentHex() {
		// An MD5 of both parts, so any change to annotations or fields changes the result.
		String annotationsHex = getAnnotationsHex();
		String fieldsHex = getFieldsHex();
		return CommonMethodAndStringUtil.MD5EncodeUtil.md5String(annotationsHex
				+ fieldsHex);
	}

	protected ArrayList<String> getAllFieldContent() {
		// One entry per field, in the order getFieldsIndocument returns them.
		String fieldContent = "";
		ArrayList<String> allFieldContent = new ArrayList<String>();
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		PDFEditManager pdfEditManager = new PDFEditManager(getIntent(),this,
				getController());
		long[] fieldHandles = MuPdfDocument.getFieldsIndocument(muPdfDocument
				.getDocumentHandle());

		for (int j = 0; j < fieldHandles.length; j++) {
			fieldContent = pdfEditManager.getFieldContent(fieldHandles[j]);
			allFieldContent.add(fieldContent);

		}
		return allFieldContent;
	}

	protected String getFieldContent(String fieldName) {
		// Returns null when the field is not found, which the code marks by a handle of 1.
		String name_utf8 = null;
		try {
			name_utf8 = new String(fieldName.getBytes(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		pdfEditManager = new PDFEditManager(getIntent(), this, getController());
		long fieldHandle = pdfEditManager.hasFieldInDocument(name_utf8);
		if (fieldHandle != 1) {
			String fieldContent = pdfEditManager.getFieldContent(fieldHandle);
			return fieldContent;
		}
		return null;
	}

	/**
	 * Writes every page as a BMP file named dir + pageNumber + ".bmp", numbered from 1, on a
	 * background thread, then broadcasts "com.almetix.pages.bmp.save". The method returns before
	 * any file is written. dir is joined directly to the number, so it needs a trailing separator
	 * to put the files inside the folder.
	 */
	protected synchronized void getPagesImage(final String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
				int pageCount = muPdfDocument.getPageCount();
				MuPdfPage muPdfPage = null;
				// Every page is rendered at the current page's zoom-1 size, over the whole page.
				Page page = getController().getDocumentModel().getCurrentPageObject();
				ViewState viewState = ViewState.get(getController().getDocumentController());
				RectF rectF = page.getBounds(1f);
				RectF rectf = new RectF(0, 0, 1, 1);

				for (int i = 1; i <= pageCount; i++) {
					muPdfPage = (MuPdfPage) muPdfDocument.getPage(i - 1);
					ByteBufferBitmap bmp = muPdfPage.renderBitmap(viewState, (int) rectF.width(),
							(int) rectF.height(), rectf);
					PDFPageToBMP pdfPageToBMP = new PDFPageToBMP();
					byte[] buffer = pdfPageToBMP.createBMPBuffer(bmp.toBitmap().getBitmap());
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(dir + i + ".bmp");
						fos.write(buffer);
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				/** 集合图片转换完后，发送广播。 */
				Intent intent = new Intent("com.almetix.pages.bmp.save");
				sendBroadcast(intent);
			}
		}).start();
	}

	protected synchronized ArrayList<Bitmap> pagesToBitmaps() {
		// Every page is rendered into memory at the current page's zoom-1 size.
		ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		Page page = getController().getDocumentModel().getCurrentPageObject();
		ViewState viewState = ViewState.get(getController().getDocumentController());
		RectF rectF = page.getBounds(1f);
		RectF rectf = new RectF(0, 0, 1, 1);
		MuPdfPage muPdfPage = null;
		for (int i = 1; i <= pageCount; i++) {
			muPdfPage = (MuPdfPage) muPdfDocument.getPage(i - 1);
			ByteBufferBitmap bmp = muPdfPage.renderBitmap(viewState, (int) rectF.width(), (int) rectF.height(),
					rectf);
			bmpList.add(bmp.toBitmap().getBitmap());
		}
		return bmpList;
	}
	
	public synchronized Bitmap pageToBitmap(int pageNo) {
		// pageNo is 0-based; values at or past the page count give null.
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		Page page = getController().getDocumentModel().getCurrentPageObject();
		ViewState viewState = ViewState.get(getController().getDocumentController());
		RectF rectF = page.getBounds(1f);
		RectF rectf = new RectF(0, 0, 1, 1);
		MuPdfPage muPdfPage = null;
		if(pageNo < pageCount){
			muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNo);
			ByteBufferBitmap bmp = muPdfPage.renderBitmap(viewState, (int) rectF.width(), (int) rectF.height(),
					rectf);
			return bmp.toBitmap().getBitmap();
		} else {
			return null;
		}
	}
	
	/**
	 * Holds the activity weakly, so queued messages do not keep it alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<IAppPDFActivity> mActivity;

		MyHandler(IAppPDFActivity activity) {
			mActivity = new WeakReference<IAppPDFActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			IAppPDFActivity theActivity = mActivity.get();
			Log.v("tbz", "theActivity class:: " + theActivity.getClass());
			switch (msg.what) {
			/** 批注消息 */
			case MSG_LOAD_ANNOT_LIST: {
				// Fills the note dialog opened by refleshNoteListView.
				ArrayList<Annotation> list = msg.getData().getParcelableArrayList("annot_list");
				theActivity.dlg.updateView(list);
				break;
			}
			case MSG_INSERT_ANNOT_VECTOR_FINISHED:
				theActivity.insertVectorAnnot((String) msg.obj);
				break;
			// 打开新生成的文档
			case MSG_OPEN_SIGNATURE_PDF: {
				// Dismisses the signing dialog, opens the newly signed file and replaces the
				// intent, so later PDFEditManager instances use the new file.
				theActivity.key_dialog.dismiss();
				String pdf_path = (String) msg.obj;
				File pdf_file = new File(pdf_path);
				Uri pdf_Uri = Uri.fromFile(pdf_file);
				theActivity.getController().afterCreate(theActivity, pdf_Uri);
				theActivity.getController().startDecoding("");
				theActivity.setIntent(new Intent(Intent.ACTION_VIEW, pdf_Uri));
				break;
			}
			case MSG_REFRESH_SIGNATURE_PDF:
				theActivity.key_dialog.dismiss();
				// The file was signed in place, so it is reloaded.
				theActivity.refreshDocument();// 更新文档，重载解析文档方法
				break;
			// 保存文档并发送保存完成广播
			case MSG_SAVE_SIGN_AND_DISMISS_DIALOG: {
				// Ends saveAllSignAndDocument on the handler thread.
				theActivity.dismissVectorDialog();
				theActivity.saveDocument();
				Intent intent = new Intent("com.almetix.iapppdf.broadcast.savesignfinish");
				theActivity.sendBroadcast(intent);
				break;
			}
			// 删除矢量签名后刷新页面
			case VERTORDATA_CUT_FINISHED:
			// Unlocks the view, redraws the page and clears delVertorFlag.
			case VERTORDATA_CUT_ISEMPTY:
			case VERTORDATA_ISNOT: {
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				int pageNo = msg.getData().getInt("pageNo");
				PDFEditManager pdfEditManager = new PDFEditManager(theActivity.getIntent(), theActivity,
						theActivity.getController());
				pdfEditManager.refreshPage(pageNo);
				IAppPDFActivity.delVertorFlag = 0;
				theActivity.dismissVectorDialog();
				break;
			}
			case VERTORDATA_DIFFERENTUSER:
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				IAppPDFActivity.delVertorFlag = 0;
				theActivity.dismissVectorDialog();
				Toast.makeText(theActivity.context, R.string.username_different_edit, Toast.LENGTH_SHORT).show();
				break;

			// 签名保存成功后的操作
			case VERTORDATA_INSERT_FINISHED: {
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				// Closes the handwriting session after a save: unlocks the screen outside T7 mode,
				// clears the ink and tells the listener.
				theActivity.isLocked = false;
				if (!theActivity.isSupportEbenT7Mode) {
					theActivity.handwriteLayout.setVisibility(View.GONE);
					theActivity.unLockScreen();
				}
				theActivity.doClearHandwriteInfo();
				if (theActivity.almetixSignListener != null) {
					theActivity.almetixSignListener.onSaveSign();
				}
				int pageNo = msg.getData().getInt("pageNo");
				boolean isRefresh = msg.getData().getBoolean("isRefresh");
				if (isRefresh) {
					Log.v("tbz", "refresh page start");
					PDFEditManager pdfEditManager = new PDFEditManager(theActivity.getIntent(), theActivity,
							theActivity.getController());
					pdfEditManager.refreshPage(pageNo);
					Log.v("tbz", "pageNo = " + pageNo);
					Log.v("tbz", "refresh page end");
				}
				theActivity.dismissVectorDialog();
				break;
			}
			case VERTORDATA_INSERT_ERROR:
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				theActivity.dismissVectorDialog();
				IAppPDFActivity.insertVertorFlag = 0;
				Toast.makeText(theActivity.context, R.string.insertHandwrittenFailed, Toast.LENGTH_SHORT).show();
				break;
			case VERTORDATA_INSERT_ANDSAVEDOCUMENT: {
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				theActivity.clearHandwriteSignInfo();
				theActivity.isLocked = false;
				if (!theActivity.isSupportEbenT7Mode) {
					theActivity.handwriteLayout.setVisibility(View.GONE);
					theActivity.unLockScreen();
				}
				theActivity.doClearHandwriteInfo();
				if (theActivity.almetixSignListener != null) {
					theActivity.almetixSignListener.onSaveSign();
				}
				int pageNo = msg.getData().getInt("pageNo");
				boolean isRefresh = msg.getData().getBoolean("isRefresh");
				if (isRefresh) {
					PDFEditManager pdfEditManager = new PDFEditManager(theActivity.getIntent(), theActivity,
							theActivity.getController());
					pdfEditManager.refreshPage(pageNo);
				}
				IAppPDFActivity.insertVertorFlag = 0;
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Inner class, so replies act on the activity that created it.
	 */
	class ServiceHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			/* 在线签名时获取证书的消息 */
			case MSG_CERTDATA_RECEIVE_COMPLETE:
				// Inserts the image with the downloaded certificate into a new file under
				// mnt/sdcard named with the current milliseconds; that path is kept in savePath.
				byte[] certdata = msg.getData().getByteArray("cert");
				Log.v("tbz", "ServiceHandler certdata = " + certdata);

				if (pdfEditManager == null) {
					pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
				}
				savePath = "mnt/sdcard/test" +System.currentTimeMillis()+ ".pdf";	
				pdfEditManager.insertSignature(tempImagePath, field, savePath, "123456", certdata, 2);
				pdfEditManager.refreshDocument();
				break;

			case MSG_SIGNDATA_RECEIVE_COMPLETE:
				// The server signature is written into savePath at offset.
				String signresult = msg.getData().getString("sign");
				Log.v("tbz", "signresult = " + signresult);

				replace(savePath, signresult, offset);

				break;

			default:
				break;
			}
		}

	}

	private void replace(String path, String sign, int offset) {
		// A missing file is skipped.
		File file = new File(path);
		if (!file.exists()) {
			Log.v("tbz", "file no exist");
			return;
		}
		byte[] replace;
		try {
			replace = sign.getBytes("UTF-8");
			int replace_length = replace.length;

			FileInputStream fis = new FileInputStream(file);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len;
			while ((len = fis.read(b)) != -1) {
				out.write(b, 0, len);
			}
			byte[] filebyte = out.toByteArray();
			byte[] temp = new byte[filebyte.length];
			// Bytes up to and including offset are kept, the signature follows, and the rest of
			// the file fills the remainder, so the length is unchanged. Example: offset 100 and a
			// 10-byte signature replace bytes 101 to 110. The signature must fit before the end of
			// the file.
			System.arraycopy(filebyte, 0, temp, 0, offset + 1);
			System.arraycopy(replace, 0, temp, offset + 1, replace_length);
			System.arraycopy(filebyte, offset + replace_length + 1, temp, offset + replace_length + 1, temp.length
					- offset - replace_length - 1);

			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			writeBytesToFile(temp, file);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void writeBytesToFile(byte[] data, File file) {
		// Both streams are closed in finally; errors are only printed.
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public static interface OnSaveListener {
		public void onSaveExit();

	}

	private OnSaveListener saveListener = null;

	public OnSaveListener getSaveListener() {
		return saveListener;
	}

	public void setSaveListener(OnSaveListener saveListener) {
		this.saveListener = saveListener;
	}

	public void setOnAlmetixSignListener(OnAlmetixSignListener onAlmetixSignListener) {
		this.almetixSignListener = onAlmetixSignListener;
	}

	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.pageChangeListener = onPageChangeListener;
	}

	public OnPageChangeListener getOnPageChangeListener() {
		return pageChangeListener;
	}

	/** 刷新文档状态 */
	public void update() {
		// Refreshes the document state through a fresh manager.
		this.pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		this.pdfEditManager.updateState();
	}

	public void printDocument(int pageWidth, int pageHeight) {
		// Printing needs KitKat or later; on older versions nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
			String jobName = "iAppPDF Document";
			Toast.makeText(this, R.string.print, Toast.LENGTH_SHORT).show();
			printManager.print(jobName, new MyPrintDocumentAdapter(this, getPageCount(), pageWidth, pageHeight),
					new PrintAttributes.Builder().build());
		}
	}

	/**
	 * pdf加密保存文档方法
	 */
	public void encryptionDocument(String pwd) {
		// Encrypts the document with the given password through a fresh manager.
		this.pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		this.pdfEditManager.encryptionDocument(pwd);
	}
	
	/**
	 * 添加一个空白页
	 */
	public void addBlankPage(int insertPos) {
		// Adds a blank page at insertPos through a fresh manager.
		this.pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		this.pdfEditManager.addBlankPage(insertPos);
	}

	/**
	 * 重新打开文档
	 */
	public void reopenDocument(IAppPDFActivity activity, Uri uri, String password) {
		// Reloads decoding for the given file and password without replacing the intent.
		getController().afterCreate(activity, uri);
		getController().startDecoding(password);
	}

	/**
	 * 清除文档信息 工作项：文档解析时，保留的文档信息
	 */
	public void clearDocumentInfo() {
		// Clears only the bounds maps; the rotation maps are kept.
		pageBounds.clear();
		docBounds.clear();
	}

	/**
	 * 清除缓存信息
	 */
	public void clearCacheInfo() {
		// Clears the shared page cache.
		CacheManager.clear();
	}

	public static interface OnViewTouchListener {
		public void onTouch(float x, float y);
	}

	public OnViewTouchListener viewTouchListener;

	public void setOnViewTouchListener(OnViewTouchListener touchListener) {
		this.viewTouchListener = touchListener;
	}
}
