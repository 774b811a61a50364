package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import java.util.List;

@SuppressWarnings("deprecation")
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

	private static final String TAG2 = "IAppPDFView";

	private View overlayView;

	private ImageView mImageView;
	/** 矢量签名提示框 */
	private LocateSignatureView locateSignatureView;
	/** 按钮框 */
	private PopupWindow btnPopupWindow;

	/** 用户屏幕上可见的pdf区域 */
	private RectF locateBounds;

	private boolean hasPendingAnnotation = false;


	/**
	 * 打开手写板
	 *
	 * @param layout 手写板布局
	 * @param view 手写控件
	 */
	public void openHandWriteAnnotation(View layout, PDFHandWriteView view){
		// This method does nothing in read-only mode.
		Log.d(TAG2, "openHandWriteAnnotation(): called");
		if(isReadOnly){
			return;
		}
		// The back action runs before the null check, so it happens even when no view is given.
		super.onBackPressed();
		if(view == null){
			return;
		}
		// Only one overlay is kept. A previous handwriting layout is removed before the new one is
		// added.
		if(overlayView!=null){
			rootLayout.removeView(overlayView);
			overlayView = null;
		}
		overlayView = layout;
		applyHandwriteSettings(view);
		rootLayout.addView(layout);
	}

	/**
	 * 设置擦除 KGHandWriteView
	 */
	public void setKgHandwriteViewEraserAnnot(PDFHandWriteView view) {
		Log.d(TAG2, "setKgHandwriteViewEraserAnnot(): called");
		if(isReadOnly){
			return;
		}
		if (view != null) {
			// This touch listener returns false, so the handwriting view still handles each event
			// itself. The PDF view only mirrors events while erasing.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					PDFHandWriteView handwriteview =(PDFHandWriteView) v;
					if(handwriteview.getEarseState()){
						pdfView.eraserEvent(event);
					}
					return false;
				}
			});
		}
	}
	/**
	 * 更新手写板
	 * @param pdfHandWriteView
	 */
	private void applyHandwriteSettings(PDFHandWriteView pdfHandWriteView) {
		// Pen width, colour and type are read first and set again after the handwrite bounds are
		// assigned, so the current pen is kept across the update.
		pdfHandWriteView.setCopyRight(null, "");
		float size = pdfHandWriteView.getPenWidth();
		int color = pdfHandWriteView.getPenColor();
		int penType = pdfHandWriteView.getPenType();
		List<Rect> arra_out_rect = pdfView.getHandwriteBounds();
		pdfHandWriteView.setHandwriteBounds(arra_out_rect);
		pdfHandWriteView.setPenColor(color);
		pdfHandWriteView.setPenSize(size);
		pdfHandWriteView.setPenType(penType);
	}

	/**
	 * 打开文本注释
	 */
	public void openTextAnnotation() {
		Log.d(TAG2, "openTextAnnotation(): called");
		if(isReadOnly){
			return;
		}
		// This only arms text-annotation mode and prompts the user. The annotation is placed by a
		// later tap.
		isAnnotation = true;
		ToastUtils.showToast(mContext, SPStringConstant.TEXT_COMMENT_POS);
	}

	/**
	 * 打开语音注释
	 */
	public void openSoundAnnotation(){
		Log.d(TAG2, "openSoundAnnotation(): called");
		if(isReadOnly){
			return;
		}
		// This only arms sound-annotation mode and prompts the user for a position.
		isSound = true;
		ToastUtils.showToast(mContext, SPStringConstant.SOUND_COMMENT_POS);
	}


	/**
	 * 定位签
	 *
	 * @param scale 缩放的大小
	 * @param color 按钮框的背景颜色
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
			float scale, int color) {
		Log.d(TAG2, "openLocateSignature(): called");
		if(isReadOnly){
			return null;
		}
		// 获取当前页的显示区域
		int mCurPageNo = getCurrentPageNo();
		RectF page_rect = pdfView.getPageViewBounds(mCurPageNo);
		Log.i(TAG2, "====locate bounds:(" + page_rect.left + ", " + page_rect.top + ", " + page_rect.right +
				", " + page_rect.bottom + ")");
		RectF rectF = pdfView.getViewRect();
		RectF visibleRectF = new RectF(pdfView.getViewRect());
		Log.i(TAG2, "====locate visibleRect:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		// The view rect is narrowed to the part of the current page that is on screen. If the two
		// do not overlap, intersect returns false and leaves visibleRectF as the full view rect.
		visibleRectF.intersect(page_rect);
		Log.i(TAG2, "====locate visibleRect after:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		int offset_y = 0;

		// 看是否需要偏移
		if (visibleRectF.left == rectF.left && visibleRectF.top == rectF.top) {
			offset_y = 0;
			locateBounds = new RectF(0, 0, visibleRectF.width(), visibleRectF.height());
		} else if (visibleRectF.left == page_rect.left && visibleRectF.top == page_rect.top) {
			int offsetY = pdfView.getScrollY();
			offset_y = (int) page_rect.top - offsetY;
			locateBounds = new RectF(page_rect.left, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		} else {
			offset_y = getHeight() - (int) visibleRectF.height();
			locateBounds = new RectF(0, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		}

		int width = (int) visibleRectF.width();
		int height = (int) visibleRectF.height();
		Log.i(TAG2, "====locate w&h:(" + width + ", " + height + ")");
		// The default frame is a square of side width / scale, centred across and in the upper two
		// thirds. With width 900, height 1200 and scale 3, x0 is 300, x1 is 300 and y1 is (800 -
		// 300) / 2 = 250 plus offset_y. height * 2 / 3 is integer division.
		float x0 = width / scale;
		float x1 = (width - x0) / 2;
		float y1 = (height * 2 / 3 - x0) / 2 + offset_y;
		float x2 = x1 + x0;
		float y2 = y1 + x0;

		// 原图保持不变
		if (scale == 0 || scale == 1) {
			int w = signatureBitmap.getWidth();
			int h = signatureBitmap.getHeight();
			x1 = (width - w) / 2;
			y1 = (height * 2 / 3 - h) / 2 + offset_y;
			x2 = x1 + w;
			y2 = y1 + h;
			Log.i(TAG2, "====locate rect:(" + x1 + ", " + y1 + ", " + x2 + ", " + y1 + ")");
			Log.i(TAG2, "====signatureBitmap width & height:(" + signatureBitmap.getWidth() + ", " + signatureBitmap.getHeight() + ")");
		}

		RectF locate_rectF = new RectF(x1, y1, x2, y2);

		return showLocateSignature(signatureBitmap, locate_rectF, color, false);
	}

	/**
	 * 定位签
	 *
	 * @param scale 缩放的大小
	 * @param color 按钮框的背景颜色
	 * @param isShowBtnPopup 是否显示按钮
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
												   float scale, int color, boolean isShowBtnPopup) {
		Log.d(TAG2, "openLocateSignature(): called");
		if(isReadOnly){
			return null;
		}
		// 获取当前页的显示区域
		int mCurPageNo = getCurrentPageNo();
		RectF page_rect = pdfView.getPageViewBounds(mCurPageNo);
		Log.i(TAG2, "====locate bounds:" + page_rect);
		RectF rectF = pdfView.getViewRect();
		RectF visibleRectF = new RectF(pdfView.getViewRect());
		Log.i(TAG2, "====locate visibleRect:" + visibleRectF);
		visibleRectF.intersect(page_rect);
		Log.i(TAG2, "====locate visibleRect after:" + visibleRectF);
		int offset_y = 0;

		// 看是否需要偏移
		if (visibleRectF.left == rectF.left && visibleRectF.top == rectF.top) {
			offset_y = 0;
			locateBounds = new RectF(0, 0, visibleRectF.width(), visibleRectF.height());
		} else if (visibleRectF.left == page_rect.left && visibleRectF.top == page_rect.top) {
			int offsetY = pdfView.getScrollY();
			offset_y = (int) page_rect.top - offsetY;
			locateBounds = new RectF(page_rect.left, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		} else {
			offset_y = getHeight() - (int) visibleRectF.height();
			locateBounds = new RectF(0, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		}

		int width = (int) visibleRectF.width();
		int height = (int) visibleRectF.height();
		Log.i(TAG2, "====locate w&h:(" + width + ", " + height + ")");
		// The default frame is a square of side width / scale, centred across and in the upper two
		// thirds. With width 900, height 1200 and scale 3, x0 is 300, x1 is 300 and y1 is (800 -
		// 300) / 2 = 250 plus offset_y.
		float x0 = width / scale;
		float x1 = (width - x0) / 2;
		float y1 = (height * 2 / 3 - x0) / 2 + offset_y;
		float x2 = x1 + x0;
		float y2 = y1 + x0;

		// 原图保持不变
		if (scale == 0 || scale == 1) {
			int w = signatureBitmap.getWidth();
			int h = signatureBitmap.getHeight();
			x1 = (width - w) / 2;
			y1 = (height * 2 / 3 - h) / 2 + offset_y;
			x2 = x1 + w;
			y2 = y1 + h;
			Log.i(TAG2, "====locate rect:(" + x1 + ", " + y1 + ", " + x2 + ", " + y1 + ")");
			Log.i(TAG2, "====signatureBitmap width & height:(" + signatureBitmap.getWidth() + ", " + signatureBitmap.getHeight() + ")");
		}

		RectF locate_rectF = new RectF(x1, y1, x2, y2);

		return showLocateSignature(signatureBitmap, locate_rectF, color, isShowBtnPopup);
	}


	/**
	 * 定位签
	 *
	 * @param w 宽度
	 * @param h 高度
	 * @param color 按钮框的背景颜色
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
			float w, float h, int color) {
		Log.d(TAG2, "openLocateSignature(): called");
		if(isReadOnly){
			return null;
		}
		// 获取当前页的显示区域
		int mCurPageNo = getCurrentPageNo();
		RectF page_rect = pdfView.getPageViewBounds(mCurPageNo);
		Log.i(TAG2, "====locate bounds:(" + page_rect.left + ", " + page_rect.top + ", " + page_rect.right +
				", " + page_rect.bottom + ")");
		RectF rectF = pdfView.getViewRect();
		RectF visibleRectF = new RectF(pdfView.getViewRect());
		Log.i(TAG2, "====locate visibleRect:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		visibleRectF.intersect(page_rect);
		Log.i(TAG2, "====locate visibleRect after:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		int offset_y = 0;

		// 看是否需要偏移
		if (visibleRectF.left == rectF.left && visibleRectF.top == rectF.top) {
			offset_y = 0;
			locateBounds = new RectF(0, 0, visibleRectF.width(), visibleRectF.height());
		} else if (visibleRectF.left == page_rect.left && visibleRectF.top == page_rect.top) {
			int offsetY = pdfView.getScrollY();
			offset_y = (int) page_rect.top - offsetY;
			locateBounds = new RectF(page_rect.left, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		} else {
			offset_y = getHeight() - (int) visibleRectF.height();
			locateBounds = new RectF(0, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		}

		int width_locate = (int) visibleRectF.width();
		int height_locate = (int) visibleRectF.height();
		Log.i(TAG2, "====locate w&h:(" + width_locate + ", " + height_locate + ")");
		Log.i(TAG2, "====outside w&h:(" + w + ", " + h + ")");
		// w and h are floats, so this centring keeps fractions. With a locate width of 900 and w
		// 300, x1 is 300.0.
		float x1 = (width_locate - w) / 2;
		float y1 = (height_locate * 2 / 3 - h) / 2 + offset_y;
		float x2 = x1 + w;
		float y2 = y1 + h;
		Log.i(TAG2, "====locate rect:(" + x1 + ", " + y1 + ", " + x2 + ", " + y1 + ")");

		RectF locate_rectF = new RectF(x1, y1, x2, y2);
		return showLocateSignature(signatureBitmap, locate_rectF, color, false);
	}
	/**
	 * 定位签
	 *
	 * @param w 宽度
	 * @param h 高度
	 * @param color 按钮框的背景颜色
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
												   float w, float h, int color,boolean isShowBtnPopup) {
		Log.d(TAG2, "openLocateSignature(): called");
		if(isReadOnly){
			return null;
		}
		// 获取当前页的显示区域
		int mCurPageNo = getCurrentPageNo();
		RectF page_rect = pdfView.getPageViewBounds(mCurPageNo);
		Log.i(TAG2, "====locate bounds:(" + page_rect.left + ", " + page_rect.top + ", " + page_rect.right +
				", " + page_rect.bottom + ")");
		RectF rectF = pdfView.getViewRect();
		RectF visibleRectF = new RectF(pdfView.getViewRect());
		Log.i(TAG2, "====locate visibleRect:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		visibleRectF.intersect(page_rect);
		Log.i(TAG2, "====locate visibleRect after:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		int offset_y = 0;

		// 看是否需要偏移
		if (visibleRectF.left == rectF.left && visibleRectF.top == rectF.top) {
			offset_y = 0;
			locateBounds = new RectF(0, 0, visibleRectF.width(), visibleRectF.height());
		} else if (visibleRectF.left == page_rect.left && visibleRectF.top == page_rect.top) {
			int offsetY = pdfView.getScrollY();
			offset_y = (int) page_rect.top - offsetY;
			locateBounds = new RectF(page_rect.left, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		} else {
			offset_y = getHeight() - (int) visibleRectF.height();
			locateBounds = new RectF(0, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		}

		int width_locate = (int) visibleRectF.width();
		int height_locate = (int) visibleRectF.height();
		Log.i(TAG2, "====locate w&h:(" + width_locate + ", " + height_locate + ")");
		Log.i(TAG2, "====outside w&h:(" + w + ", " + h + ")");
		// w and h are floats, so this centring keeps fractions. The top sits at the middle of the
		// upper two thirds minus half of h, plus offset_y.
		float x1 = (width_locate - w) / 2;
		float y1 = (height_locate * 2 / 3 - h) / 2 + offset_y;
		float x2 = x1 + w;
		float y2 = y1 + h;
		Log.i(TAG2, "====locate rect:(" + x1 + ", " + y1 + ", " + x2 + ", " + y1 + ")");

		RectF locate_rectF = new RectF(x1, y1, x2, y2);
		return showLocateSignature(signatureBitmap, locate_rectF, color, isShowBtnPopup);
	}

	/**
	 * 跳转到定位签功能
	 *
	 * @param color 按钮框的背景颜色
	 */
	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings({"deprecation", "NewApi"})
	private LocateSignatureView showLocateSignature(Bitmap signatureBitmap,
			RectF locate_rectF, int color, boolean showBtnPopup){
		// Any earlier frame and image are removed first, so only one locate signature is on screen
		// at a time.
		if (locateSignatureView != null) {
			rootLayout.removeView(locateSignatureView);
		}
		if(mImageView != null){
			rootLayout.removeView(mImageView);
		}

		// locateBounds was set by the calling openLocateSignature just before this call, so it
		// must be computed before this method runs.
		locateSignatureView = new LocateSignatureView(mContext, this,
				getWidth(), getHeight(), locate_rectF, this, showBtnPopup, locateBounds);

		mImageView = new ImageView(mContext);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setImageBitmap(signatureBitmap);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) locate_rectF.width(), (int) locate_rectF.height());
		params.leftMargin = (int) locate_rectF.left;
		params.topMargin = (int) locate_rectF.top;
		// The image is added before the frame view so that the frame lies on top and receives the
		// touches that move or resize it.
		rootLayout.addView(mImageView, params);
		rootLayout.addView(locateSignatureView);

		if(showBtnPopup){
			showBtnPopup(mImageView, locate_rectF, 0, color);
			int popWidth = 0;
			if(btnPopupWindow!=null){
				View contentView = btnPopupWindow.getContentView();
				// The popup content is measured unconstrained to get its natural width. That width
				// becomes the frame's minimum, so the frame is never narrower than the buttons.
				contentView.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
				popWidth = contentView.getMeasuredWidth();
				Log.i(TAG2, "====popWidth:" + popWidth);
				locateSignatureView.setMinScaleWidth(popWidth);
			}
		}

		locateSignatureView.setLocatePosition(new LocateSignatureView.ILocatePosition() {
			@Override
			public void setLocatePosition(RectF new_rectF, int scaleType) {
				// Type 2 only moves and resizes the image. Type 1 does the same and also re-shows
				// the button popup at the new place.
				if(scaleType == 2){
					RelativeLayout.LayoutParams relay_image_params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
					relay_image_params.leftMargin = (int) new_rectF.left;
					relay_image_params.topMargin = (int) new_rectF.top;
					relay_image_params.height = (int) new_rectF.height();
					relay_image_params.width = (int) new_rectF.width();
					mImageView.setLayoutParams(relay_image_params);
				}else if(scaleType == 1){
					RelativeLayout.LayoutParams relay_image_params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
					relay_image_params.leftMargin = (int) new_rectF.left;
					relay_image_params.topMargin = (int) new_rectF.top;
					relay_image_params.height = (int) new_rectF.height();
					relay_image_params.width = (int) new_rectF.width();
					mImageView.setLayoutParams(relay_image_params);
					if (showBtnPopup) {
						showBtnPopup(mImageView, new_rectF, 0, color);
					}
				}
			}
		});

		locateSignatureView.setOnClickViewBtnListener(new LocateSignatureView.ClickViewBtnListener() {
			@Override
			public void onClickViewBtn(RectF locate_rectF, int state) {
				// State 64 ends without saving (false) and 128 ends with saving (true). Both
				// remove the overlay views and the popup before handing over the final rect.
				if (state == 64) {
					RectF areaRectF = locate_rectF;
					rootLayout.removeView(locateSignatureView);
					rootLayout.removeView(mImageView);
					dismissPopWindow();
					handleLocateButtonClick(false, areaRectF);
				} else if (state == 128) {
					RectF areaRectF = locate_rectF;
					rootLayout.removeView(locateSignatureView);
					rootLayout.removeView(mImageView);
					dismissPopWindow();
					handleLocateButtonClick(true, areaRectF);
				}
			}
		});

		return locateSignatureView;
	}

	//显示按钮框
	public void showBtnPopup(View relative_layout, RectF locate_rectF, int autoWidth, int color) {
		Log.d(TAG2, "showBtnPopup(): called");
		if(isReadOnly){
			return;
		}
		// The popup is built once and reused. Later calls only reposition it. Its buttons act on
		// whatever locateSignatureView and mImageView hold at click time.
		if (btnPopupWindow != null) {
			//显示PopWindow的位置，左上角
			int[] contentPoint = computePopupPosition(locate_rectF, btnPopupWindow.getContentView());
			int[] pdfViewLocationOnScreen = new int[2];
			getLocationOnScreen(pdfViewLocationOnScreen);
			// With no anchor given, mImageView is used, so it must already be attached.
			if(relative_layout==null){
				btnPopupWindow.showAtLocation(mImageView, Gravity.NO_GRAVITY,
						contentPoint[0] + pdfViewLocationOnScreen[0], contentPoint[1] + pdfViewLocationOnScreen[1]);
			}else{
				btnPopupWindow.showAtLocation(relative_layout, Gravity.NO_GRAVITY,
						contentPoint[0] + pdfViewLocationOnScreen[0], contentPoint[1] + pdfViewLocationOnScreen[1]);
			}
		} else {
			int padding = SPLayoutUtil.dip2px(mContext, 8);
			GradientDrawable cancel_drawable = new GradientDrawable();
			cancel_drawable.setCornerRadius(2);
			cancel_drawable.setColor(Color.parseColor("#A0000000"));

			TextView cancel_btn = new TextView(mContext);
			cancel_btn.setText("取消");
			cancel_btn.setTextColor(Color.WHITE);
			cancel_btn.setTextSize(16);
			cancel_btn.setPadding(padding, padding, padding, padding);
			cancel_btn.setBackgroundDrawable(cancel_drawable);
			LinearLayout.LayoutParams cancel_btn_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cancel_btn_params.topMargin = SPLayoutUtil.dip2px(mContext, 2);
			cancel_btn.setLayoutParams(cancel_btn_params);
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View views) {
					// The frame rect is read before the views are removed, so it gives the last
					// position the user set.
					btnPopupWindow.dismiss();
					RectF areaRectF = locateSignatureView.getFloatFrame();
					rootLayout.removeView(locateSignatureView);
					rootLayout.removeView(mImageView);
					handleLocateButtonClick(false, areaRectF);
				}
			});
			TextView ok_btn = new TextView(mContext);
			ok_btn.setText("保存");
			ok_btn.setTextColor(Color.WHITE);
			ok_btn.setTextSize(16);
			ok_btn.setPadding(padding, padding, padding, padding);
			ok_btn.setBackgroundDrawable(cancel_drawable);
			ok_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View views) {
					if (btnPopupWindow != null) {
						btnPopupWindow.dismiss();
					}

					RectF areaRectF = locateSignatureView.getFloatFrame();
					rootLayout.removeView(locateSignatureView);
					rootLayout.removeView(mImageView);
					handleLocateButtonClick(true, areaRectF);
				}
			});

			LinearLayout ll_popup = new LinearLayout(mContext);
			ll_popup.setOrientation(LinearLayout.VERTICAL);
			ll_popup.setBackgroundColor(Color.TRANSPARENT);
			ll_popup.setPadding(0, SPLayoutUtil.dip2px(mContext, 2), 0, 0);
			ll_popup.addView(ok_btn);
			ll_popup.addView(cancel_btn);

			btnPopupWindow = new PopupWindow(ll_popup, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A non-null background is given to the popup window. This matters on older Android
			// releases, where popup touch handling depends on having a background.
			btnPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// The popup is not focusable, so touches outside it still reach the frame beneath.
			btnPopupWindow.setFocusable(false);
			//显示PopWindow的位置，左上角
			int[] contentPoint = computePopupPosition(locate_rectF, btnPopupWindow.getContentView());
			int[] pdfViewLocationOnScreen = new int[2];
			getLocationOnScreen(pdfViewLocationOnScreen);
			if(relative_layout==null){
				btnPopupWindow.showAtLocation(mImageView, Gravity.NO_GRAVITY,
						contentPoint[0] + pdfViewLocationOnScreen[0], contentPoint[1] + pdfViewLocationOnScreen[1]);
			}else{
				btnPopupWindow.showAtLocation(relative_layout, Gravity.NO_GRAVITY,
						contentPoint[0] + pdfViewLocationOnScreen[0], contentPoint[1] + pdfViewLocationOnScreen[1]);
			}
		}
	}

}
