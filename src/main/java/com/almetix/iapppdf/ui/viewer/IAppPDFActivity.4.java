package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.common.settings.types.PageAlign;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.ui.viewer.viewers.GLView;
import com.almetix.iapppdf.ui.viewer.views.MyRectView;
import com.almetix.signature.AlmeTixSignatureDuplex;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant{
    
	protected Context context;
    public IView view;
    public PDFEditManager pdfEditManager;
    

    public static float actWidth = 0;
    public static float actHeight = 0;
    public int insertPageNo;
    public  long currAnnotation;
    private  View text_rect_options_view;
    private Button delete_btn;
    private  ViewGroup parentLayout ;
	public AlmeTixSignatureDuplex mDuplexHandwriteWindow;
	/**
	 * Collects the vector data of signature and stamp annotations across all pages, one string per
	 * annotation. Annotations with empty vector data are skipped.
	 */
	public ArrayList<String> getVectorData(String author_id) {
		MuPdfDocument muPdfDocument =(MuPdfDocument) ((DecodeServiceBase)getController().getDecodeService()).document;
		int num_pages = muPdfDocument.getPageCount();
		MuPdfPage mupPage = null;
		ArrayList<String> af = new ArrayList<String>();
		long []annot_handles;
		for(int i = 0;i<num_pages;i++){
			mupPage = (MuPdfPage) muPdfDocument.getPage(i);
			long pageHandle = mupPage.getPageHandle();
			// An empty author_id selects every "Sign" annotation; any other value selects the
			// annotations of that author. The author_id must not be null.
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
						// Each entry has the form
						// author;page(1-based);x;y;width;height;vectorData, where width and height
						// come from the user-space rectangle. For example, rect [10,20,110,70] on
						// the first page gives "a;1;10.0;20.0;100.0;50.0;...".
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
						af.add(annotVectorDataBuilder.toString());
					}
				}
			}
		}
		return af;
	}
	public long getAnnotHandleByRect(float top, float bottom, float left, float right) {
		if (pdfEditManager == null) {
			pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		}
		float[] result = null;

		// The conversion depends on the page alignment: HEIGHT alignment uses the single-page
		// variant and all other alignments use getInsertXY.
		if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT)) {
			 result = getInsertXY(left,top,true,0); 

		}else{
			 result = getInsertXYForSinglePage(left,top,true,0);  

		}
		// A first coordinate of -1 means the point is on no page; the method then returns -1 and
		// currAnnotation keeps its old value.
		if(result[0] == -1){
		  return -1;
		}
		if (pdfEditManager != null) {
				// Converts the on-screen width to document units: it is scaled by actWidth over
				// the view width and divided by the zoom. For example, 200 px on a 1000 px view
				// with actWidth 600 at zoom 2 gives 60.
				float w = (right - left)*actWidth / view.getView().getWidth() / getController().getZoomModel().getZoom();
				// The height is scaled by actWidth as well, not actHeight, so both sides use the
				// same horizontal scale factor.
				float h =  (bottom - top)*actWidth / view.getView().getWidth() / getController().getZoomModel().getZoom() ;

			   currAnnotation = pdfEditManager.getAnnotHandleByRect(insertPageNo, result[1],  result[1]+h,result[0]
			,result[0]+w);
		}
		return  currAnnotation;
	}
	public long[] getAnnotHandleListByRect(float top, float bottom, float left, float right) {
		if (pdfEditManager == null) {
			pdfEditManager = new PDFEditManager(getIntent(),this,getController());
		}
		float[] result = null;

		if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT)) {
			 result = getInsertXY(left,top,true,0); 

		}else{
			 result = getInsertXYForSinglePage(left,top,true,0);  

		}
		// Returns null, not an empty array, when the point is on no page.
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
		final float widthNote  = rectFloat[2] - rectFloat[0];
		final float heightNote = rectFloat[3] - rectFloat[1];
		float[] resultRect = getScreenRectByDocumentRect(insertPageNoText, rectFloat);
		float x0,y0,x1,y1;
		if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT)) {
			x0 = resultRect[0]- 5 >= 0 ? resultRect[0] - 5:0 ;
		}else{
			// With HEIGHT alignment the screen x is also moved by getDelta(); both branches pad
			// the rectangle by 5 px and stop at 0.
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
		int btn_height=48;
		int btn_width=64;
		// Keeps the options bar horizontally within the view: it is right-aligned to x1 and
		// clamped at either side.
		if (x1 - btn_width < 0) {
			buttonX= 2;
		} else if (x1 > view.getWidth()) {
			buttonX= view.getWidth() - btn_width;
		} else {
			buttonX = x1 -btn_width ;
		}
		// The options bar goes 2.25 button widths (144 px) above the rectangle; if there is no
		// room above, it goes near the bottom edge instead.
		if (y0 - btn_width*2.25f < 0) {
			buttonY = y1 - btn_height*2 +10;
		} else {
			buttonY = y0 - btn_width*2.25f ;
		}
			showNoteRightOptions(false,buttonX, buttonY);
								myRectView.setClickable(true);
								delete_btn.bringToFront();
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
											// On release the outline and the options bar are
											// removed before the note's position is written back.
											parentLayout.removeView(myRectView);
											parentLayout.removeView(text_rect_options_view );
											hiddenNoteRightOptions();
											// Original rectangle origin shifted by the total drag distance
											float updateXY[] = getInsertXY(lastX + x0 - firstX, lastY + y0 - firstY, true, insertPageNoText);
											// A move is applied only while insertPageNo, as set by
											// the last coordinate conversion, still equals the
											// page the note was opened on; otherwise nothing is
											// updated and a prompt is shown.
											if (insertPageNo == insertPageNoText) {
												// Same clamping as for graphics notes: the origin
												// goes no lower than 0 and the far edge goes no
												// further than actWidth or actHeight.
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
										// Returning false leaves the event to the view's own
										// handling, for example its click behaviour.
										return false;
									}
								};
								myRectView.setOnTouchListener(onDragTouchListener);
							}
	MyRectView graphicsRectView = null;
	MyRectView myRectView = null;
	@SuppressLint("NewApi")
	private  void showNoteRightOptions(boolean isTextNote,float left,float top) {
		if(!isTextNote){
			text_rect_options_view .setVisibility(View.VISIBLE);
			text_rect_options_view.setX(left);
			text_rect_options_view.setY(top);
		}
	}
	private void addGraphicsNoteRect(final PDFEditManager pdfEditManager,
			final int insertPageNoGraphics, float rectFloat[]) {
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
										// Straight-line distance between press and release; e.g. a
										// press at (100,100) and a release at (103,104) gives 5,
										// which counts as a move.
										float d = (float) Math.sqrt(Math.abs(lastX1 - firstX) * Math.abs(lastX1 - firstX) 
												+ Math.abs(lastY1 - firstY) * Math.abs(lastY1 - firstY));
										if(d >= 3){
											isMoved = true;
										}else{
											isMoved = false;
										}
										Log.d("rect", "d : " + d);

										graphicsRectView.setVisibility(View.GONE);
										// The tap-versus-drag test is done on the raw release
										// point, not the last move point; releasing under 3 pixels
										// from the press point leaves the signature where it was.
										hiddenNoteRightOptions();
										// Original rectangle origin shifted by the total drag distance
										float updateXY[] = getInsertXY(lastX + x0 - firstX, lastY + y0 - firstY,
												true, insertPageNoGraphics);
										if (insertPageNo == insertPageNoGraphics) {
											if(isMoved){
												// Clamps the new origin so the whole note, widthNote
												// by heightNote, stays within actWidth by actHeight;
												// an origin at or below zero snaps to 0.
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
		// The page count comes from the document model, while the pages themselves come from the
		// MuPdf document; the two counts are assumed to match.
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
					// Bit 128 is set only when it is clear, so the page is redrawn only for
					// annotations whose flag actually changes.
					if ((flag & 128) == 0) {
						flag = flag | 128;
						MuPdfDocument.setAnnotFlag(annoHandle, flag);
						MuPdfDocument.updatePage(
								muPdfDocument.getDocumentHandle(), m);
					}
				} else {
					if ((flag & 128) == 128) {
						// XOR is used only after checking that the bit is set, so here it always
						// clears bit 128.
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
		// Opens the signature with all arguments at their defaults; the fourth argument, -1, is
		// passed in place of a page or handle index.
		openSignature(0, 0, 0, -1, 0);
	}
	
	/**
	 * Element-wise comparison with a tolerance under 2 units; the same reference, or two arrays
	 * both null, counts as equal, and arrays of different lengths never do.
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
	
}
