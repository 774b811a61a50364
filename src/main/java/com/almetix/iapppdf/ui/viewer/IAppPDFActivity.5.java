package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.ui.viewer.viewers.GLView;
import com.almetix.kgpdfService.PDFServiceForBDE;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.pdfservice.SignaturePosition;
import com.almetix.signature.AlmeTixSignatureBase;
import com.almetix.signature.AlmeTixSignatureDuplex;
import com.almetix.signature.AlmeTixSignaturePortable;
import com.almetix.signature.Signature_KINGGRIDSIGN;
import com.almetix.signature.commen.FileUtils;
import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant {

	public static final DisplayMetrics DM = new DisplayMetrics();
	
	public static float screenWidth;
	
	public static float screenHeight;
	
	public IView view;
	
	/*****PDFEditManager 实例**********/
	public PDFEditManager pdfEditManager;
	
	/******批注版本  true为矢量签名 *********/
	public boolean isVectorSign = false;
	/******用户唯一标识*******/
	public static String userName = "admin";
	
	/******使用者名字*****/
	public static String companyName = "";
	
	public String signatureField2 = "Signature2";
	
	/******签名系统*********/
	public AlmeTixSignatureBase mSignatureWindows;

	/******本地签名缓存目录*********/
	public static String signaturePath = FILEDIR_PATH + "/tempsignatures/";

	/*****实际的宽度**********/
	public static float actWidth = 0;

	/******签章位置的缩放比例**********/
	public static float imagezoom = 0;
	/******Signature2坐标集合**********/
	public ArrayList<SignaturePosition> signaturePosition_list;
	
	/******手写所得图片**********/
	public Bitmap handwriteBitmap;
	
	public int insertPageNo;
	
	public Object handwriteView;	

	protected String textContent;
	
	protected float imgScale;
	
	protected int penWidthProgress;
	private static PDFServiceForBDE mBDEService = null;
	public String jsondata;
	private String tempImagePath;
	
	static ServiceHandler handler;
	public static String signature_server_url;

	//设置控件根
	private ViewGroup parentLayout;
	public AlmeTixSignaturePortable mAreaHandwriteWindow;
	
	public AlmeTixSignatureDuplex mDuplexHandwriteWindow;
	
	ImageView  delete= null;

	public void doSaveDuplexHandwriteInfo() {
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
		// The name carries only second resolution, so two saves within the same second resolve to
		// the same path and the older file is deleted below.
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
				// In vector mode the bitmap is saved but nothing is inserted into the document and
				// the screen is not unlocked here.
				if (!isVectorSign) {
					float[] insertXY = getInsertXY(0, 0, true, 0);
					float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
					//冠章前四个参数为相对pdf文档的左上角起的坐标，在PDF中。
					pdfEditManager.insertImageByPos(currentPath, insertPageNo, insertXY[0], insertXY[1], 
							actWidth / imagezoom, 
							duplexBitmap.getHeight() * actWidth / view.getWidth() / imagezoom,
							userName);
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
	
	/**
	 * Any open duplex window is closed first so only one handwriting window exists; the screen
	 * stays locked until onCancle or a save path calls unLockScreen.
	 */
	public void openDuplexHandwrite(int originalHeight, int magniferHeight, int rightMagrin){

		if (mDuplexHandwriteWindow != null) {
			mDuplexHandwriteWindow.close();
		}

		mDuplexHandwriteWindow = new AlmeTixSignatureDuplex(this, originalHeight, magniferHeight, rightMagrin);// 要锁定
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
			
			@Override
			public void onOriginalSignSave() {
				
			}

			
			@Override
			public void onCancle() {
				unLockScreen();
			}
		});

	}
	
	/**
	 * Opens an area handwriting window as wide as the screen; on save the drawn frame is mapped to
	 * page coordinates and inserted as a vector annotation or an image.
	 */
	public void openAreaHandwrite(int height,boolean isEditShow,boolean needAddSignature) {
		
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
				// A fresh manager is created on each save so it is bound to the current intent and
				// controller.
				pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
				pdfEditManager.setActWAndH();
				float left = 0, bottom = 0, nWidth =0, nHeight =0;
				if (isVectorSign ) {
					if (!(((AlmeTixView)mAreaHandwriteWindow.getView()).isEmpty()))
					{
						
						
						float[] rect = ((AlmeTixView)mAreaHandwriteWindow.getView()).getCoordinatesInfo();
						// getCoordinatesInfo is read as top, bottom, left, right; the stroke
						// bounds stay zero when the view is empty, which makes both ratios zero.
						left = rect[2];
						bottom = rect[1];
						nWidth = (rect[3] - rect[2]) * actWidth / view.getWidth();
						nHeight = (rect[1] - rect[0]) * actWidth / view.getWidth();
					}
					// 从手写控件获得区域图片的屏幕全局坐标
					RectF r = mAreaHandwriteWindow.getAreaFrameView().getFloatFrameRect();
					// The 4 px offset is subtracted from the frame's top-left before conversion to
					// page coordinates.
					float[] insertXY = getInsertXY(r.left - 4, r.top - 4, true, 0);
					// An x of -1 means the point is not on a page; the save is abandoned and the
					// screen is left locked.
					if (insertXY[0] == -1) {
						return;
					}
						
					float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
					float fWidth =(r.right - r.left) * actWidth / view.getWidth();
					float fHeight = (r.bottom - r.top) * actWidth / view.getWidth();
					// The larger of the two ratios is passed as the scale so the strokes fit
					// inside the frame in both directions.
					float wRatio = nWidth / fWidth;
					float hRatio = nHeight / fHeight;
					// 签名结束后，把笔画数据转化为一个jsonobejct，作为返回的批注信息
					String vertor_info = ((AlmeTixView)mAreaHandwriteWindow.getView()).getVertorInfo(view.getView().getWidth(), DM.density, imagezoom, actWidth, left , 
							  bottom, 0f, 0f,Math.max(wRatio, hRatio), 0);
					
					pdfEditManager.insertVectorByPos(vertor_info, insertPageNo,
							insertXY[0],insertXY[1], fWidth / imagezoom, fHeight / imagezoom, userName, "");
					
					pdfEditManager.refreshDocument();
					
				}else{
					
					Log.v("tbz", "insert image");
					handwriteBitmap = ((AlmeTixView)mAreaHandwriteWindow.getView()).exportToBitmap(false, Bitmap.CompressFormat.JPEG, false);
					Log.v("tbz", "handwriteBitmap = "+handwriteBitmap);
					if (handwriteBitmap != null) {
						// The coordinates come from handwriteView, not from the area window's
						// view, so handwriteView must already hold a AlmeTixView here.
						FileUtils.signInfo = FileUtils.createNewSign(handwriteBitmap , ((AlmeTixView)handwriteView).getCoordinatesInfo());
					}
					Log.v("tbz", "createNewSign opration");
					RectF r = mAreaHandwriteWindow.getAreaFrameView().getFloatFrameRect();
					float[] insertXY = getInsertXY(r.left - 4, r.top - 4, true, 0);
					if (insertXY[0] == -1) {
						return;
					}
					float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
					// needAddSignature chooses between inserting as a signature and inserting as a
					// plain positioned image; both use the same page-unit conversion as the vector
					// branch.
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
				unLockScreen();
			}

			
			@Override
			public void onCancle() {
				unLockScreen();
			}
		});
	}
	
	/**
	 * signatureMode picks the insert action (0 by location, 1 dialog, 2 field insert with the flag
	 * set, 3 server certificate download); locationMode 0 targets the Signature2 field, 1 text, 2
	 * the stored position list.
	 */
	public void openSignature(final int signatureMode, int width, int height, int color, final int locationMode) {
		
		pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		final long fieldHandle = pdfEditManager.hasFieldInDocument(signatureField2 );
		//判断是否有Signature2domain
		if(fieldHandle == 1 && signaturePosition_list == null && locationMode != 1){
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
			
			// Only one dimension is clamped: if the width exceeds the screen, the height is not
			// checked.
			if(width > 0 && height >0){
				if(width> screenWidth){
					width = (int) screenWidth;
				}else if(height>screenHeight){
					height = (int) screenHeight;
				}
			}else{
				// Without a requested size the pad is 700 x 525 on wide screens, otherwise screen
				// width minus 20 at a 1.3 ratio; e.g. a 500 px screen gives 480 x 369.
				if(screenWidth > 700){
					width = 700;
					height = 525;
				}else{
					width = (int) (screenWidth - 20);
					height = (int) ((screenWidth-20)/1.3);
				}
			}
			
			mSignatureWindows = new Signature_KINGGRIDSIGN(this, width, height,companyName);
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
			// The stored pen-width progress is applied only for image placement by position list.
			if(signatureMode == 0 && locationMode == 2){
				mSignatureWindows.setProgress(penWidthProgress);
			}

			mSignatureWindows.show(getCurrentFocus(),20,20);
		
			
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
					if (isVectorSign && locationMode == 0 ) {
						
						
						/**获取所画矢量图形的实际Bound实际位置**/	
						if (!(((AlmeTixView)mSignatureWindows.getView()).isEmpty())){
							
							
							float[] rect = ((AlmeTixView)mSignatureWindows.getView()).getCoordinatesInfo();
							left = rect[2];
							bottom = rect[1];
							nWidth = (rect[3] - rect[2]) * actWidth / view.getWidth();
							nHeight = (rect[1] - rect[0]) * actWidth  / view.getWidth();
							
						}
						
						/**获取域实际宽高**/
						float[] rect = pdfEditManager.getFieldRect(fieldHandle);
						
						// The field rect is read as x1, y1, x2, y2, so width and height come from
						// the differences of opposite corners.
						float fWidth = rect[2] - rect[0];
						
						float fHeight = rect [3] - rect[1];

						float wRatio = nWidth / fWidth;
						float hRatio = nHeight / fHeight;
						
						/**图形宽高比大于域宽高，等比例放大至不越界**/
						float imagezoom = getController().getZoomModel().getZoom();
						Log.d(IAppPDFActivity.class.getSimpleName()," vertor_info: " + nWidth+" , " +fWidth+" , " + nHeight+" , " +fHeight+" , " + left+" , " + bottom);
						
						String vertor_info = ((AlmeTixView)mSignatureWindows.getView()).getVertorInfo(view.getView().getWidth(), DM.density, imagezoom, actWidth, left , 
								  bottom, 0f, 0f,Math.max(wRatio, hRatio), 0);
						String vertorPointListStr = "";
						pdfEditManager.insertVector(signatureField2, vertor_info, vertorPointListStr);
						pdfEditManager.refreshDocument();
						
					}else{
						
						Log.d("Kevin", "signatureMode : " + signatureMode);
						switch(signatureMode){
						case 0:
							switch(locationMode){
							case 0:
								pdfEditManager.insertImageInField(currentPath, signatureField2, false);
								break;
							case 1:
								insertSignatureInText(currentPath, textContent, imgScale);
								break;
							case 2:
								pdfEditManager.insertImageByPos(currentPath, imgScale, signaturePosition_list);
								pdfEditManager.refreshDocument();
								break;
							}
							break;
						case 1:
							showSignatureDialog(currentPath);
							break;
						case 2:
							pdfEditManager.insertImageInField(currentPath,signatureField2, true);
							break;
						case 3:

							tempImagePath = currentPath;
							// The service is static and created lazily, so it is shared by all
							// instances of this activity.
							if (mBDEService == null) {
								mBDEService = new PDFServiceForBDE();
							}
							// The download runs off the UI thread; its result is delivered through
							// the static handler, which must be set before this point.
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
					// The screen is unlocked at once for every mode, including the asynchronous
					// download in mode 3.
					unLockScreen();
					
				}

				@Override
				public void onUseCommenSign() {
					

				}
			});
		}
	}
	
}
