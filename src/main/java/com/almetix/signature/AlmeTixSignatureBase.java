/*
 * Base class for a signature pop-up. Construction inflates a layout chosen by the subclass, makes
 * this object the click and touch listener for its buttons, and wraps the result in a focusable
 * PopupWindow. Subclasses supply the layout id and the handwriting canvas, and implement the pen,
 * undo, redo, clear and save checks. Dragging the button bar moves the window through the shared
 * offsetX and offsetY. Saving writes the canvas image through FileUtils, reports the geometry
 * scaled to actWidth to the listener, and stores the pen width and color in SharedPreferences.
 */
package com.almetix.signature;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almetix.iapppdf.R;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.signature.commen.FileUtils;
import com.almetix.signature.commen.Size;

/**
 * 签名窗体基类，提供关闭、移动、保存签名图片等功能
 */
public abstract class AlmeTixSignatureBase implements OnClickListener,
		OnTouchListener {

	protected OnSignatureListener signatureListener = null;

	/**
	 * Handwriting canvas, typed as Object. saveSignature casts it to AlmeTixView, so whatever
	 * assigns it must use that type.
	 */
	protected Object mCanvasView = null;
	protected Object mSettingView = null;
	/**
	 * 0 when the caller gives a window size, 1 when the window spans the display; the value is
	 * passed to FileUtils.saveImage.
	 */
	protected int fullscreenflag = 0;
	/**
	 * Layout resource that InitLayOut must set, because InitView inflates it immediately
	 * afterwards.
	 */
	protected int layoutres = 0;
	protected Context mContext = null;
	protected View view = null;
	protected View settingView = null;
	protected PopupWindow mWindow = null;
	protected PopupWindow mSettingWindow = null;
	protected RelativeLayout layout_btns = null;
	protected Button btn_pen = null,btn_commonSign = null, btn_close = null, btn_clear = null, btn_save = null,
			btn_undo = null, btn_redo = null;
	protected boolean bDraging = false;
	/**
	 * Raw screen position of the last ACTION_DOWN on the button bar; each drag delta is measured
	 * from it.
	 */
	protected float lastX;
	protected float lastY;

	/**
	 * Committed window offset from center. show sets it, and each finished drag adds its delta to
	 * it.
	 */
	protected int offsetX, offsetY;
	
	protected Size size = null;
	
	protected String fileName = null;
	
	protected CompressFormat imageFormat = CompressFormat.JPEG;
	
	/**
	 * Width and height supplied by the caller; actWidth is the target width that reported
	 * signature sizes are scaled to.
	 */
	protected float actWidth, actHeight;

	protected SeekBar seekBar;
	protected TextView lineshow;

	protected Button closeButton;

	protected int changeColor;
	
	protected float changeWidth;
	
	protected View byView;
	
	protected int topHeight;
	
	//企业名称
	public String companyName;

	public interface OnSignatureListener {
		/**
		 * Receives the signature's position and size, the canvas size scaled to actWidth, and the
		 * raw view size in pixels.
		 */
		public void onSignatureSave(float startX, float startY,
				float actSignWidth, float actSignHeight, float actCanvasWidth,
				float actCanvasHeight, float viewWidth,float viewHeight);

		public void onExit();
		
		public void onUseCommenSign();
	}

	public AlmeTixSignatureBase(Activity activity, int mWidth, int mHeight,String company_name) {
		this.mContext = activity;
		this.fullscreenflag = 0;
		this.companyName = company_name;
		this.actWidth = mWidth;
		this.actHeight = mHeight;

		// In this form the window takes the caller's size, not the screen's.
		InitView(mWidth, mHeight);
	}

	public AlmeTixSignatureBase(Activity activity, float actWidth,
			float actHeight, int topHeight,String company_name) {
		this.mContext = activity;
		this.actWidth = actWidth;
		this.actHeight = actHeight;

		this.topHeight = topHeight;
		this.fullscreenflag = 1;
		this.companyName = company_name;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// In this form the window spans the full display, while actWidth and actHeight only affect
		// the reported geometry.
		InitView(dm.widthPixels, dm.heightPixels);
		view.setBackgroundColor(0xffffff);
	}

	protected abstract void InitLayOut();

	protected abstract void InitHandWriteView(Context context, View view);

	public abstract void setPenColor(int color);
	
	public abstract int getPenColor();
	
	public abstract void setPenType(int type);

	public abstract void setPenWidth(float width);
	
	public abstract float getPenWidth();

	public abstract void setPenProperties(View view);

	public abstract void setProgress(int progress);

	public abstract void reDoSignature();

	public abstract void unDoSignature();

	protected abstract Bitmap getCanvasBitmap();

	public abstract void clearSignature();

	public abstract boolean canSave();

	public abstract void closeSetting();

	public abstract void setBackgroundColor(int color);


	protected void useCommenSign(){
		if (signatureListener != null) {
			signatureListener.onUseCommenSign();
		}
	}

	protected void closeSignature() {
		Log.d("Kevin","mWindow");
		if (mWindow != null)
		{	
			Log.d("Kevin","mWindow1");
			mWindow.dismiss();
			Log.d("Kevin","mWindow2");
		}
		
		if (signatureListener != null) {
			signatureListener.onExit();
		}
	}

	protected void InitView(int mWidth, int mHeight) {
		// Must run first so that layoutres is set before inflation.
		this.InitLayOut();
		view = LayoutInflater.from(this.mContext).inflate(layoutres, null);
		layout_btns = (RelativeLayout) view.findViewById(R.id.layout_btns);
		layout_btns.setOnTouchListener(this);

		btn_pen = (Button) view.findViewById(R.id.btn_pen);
		btn_pen.setOnClickListener(this);

		btn_commonSign = (Button) view.findViewById(R.id.btn_commensign);
		// Hidden here, but its listener is still attached so a subclass can show it.
		btn_commonSign.setVisibility(View.GONE);
		btn_commonSign.setOnClickListener(this);

		btn_close = (Button) view.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(this);

		btn_clear = (Button) view.findViewById(R.id.btn_clear);
		btn_clear.setEnabled(true);
		btn_clear.setOnClickListener(this);

		btn_save = (Button) view.findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);

		btn_redo = (Button) view.findViewById(R.id.btn_redo);

		btn_redo.setEnabled(true);
		btn_redo.setOnClickListener(this);

		btn_undo = (Button) view.findViewById(R.id.btn_undo);

		btn_undo.setEnabled(true);
		btn_undo.setOnClickListener(this);

		// Runs after every button is wired and before the window exists, so subclasses can still
		// adjust the inflated view.
		this.InitHandWriteView(this.mContext, view);

		mWindow = new PopupWindow(view, mWidth, mHeight);
		mWindow.setFocusable(true);
		// Focusable and not outside-touchable, so the pop-up keeps input until it is dismissed.
		mWindow.setOutsideTouchable(false);

		TextView company_textView = (TextView) view.findViewById(R.id.company_name);

		company_textView.setText(companyName);


	}

	public void show(View parent, int offsetX, int offsetY) {
		if (parent != null) {
			// The anchor and offsets are kept; the offsets are the starting point for dragging.
			byView = parent;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			mWindow.showAtLocation(parent, Gravity.CENTER, offsetX, offsetY);
			mWindow.update();
		}

	}
	
	protected void showSettingView(View parent,int offsetX,int offsetY)
	{
		if (parent != null) {
			Log.d("Kevin","setFocusable");
			mSettingWindow.showAtLocation(parent, Gravity.CENTER, offsetX, offsetY);
			Log.d("Kevin","showAtLocation");
			mSettingWindow.update();
		}
	}

	public void show(View parent) {
		show(parent, 0, 0);
	}

	/**
	 * Dismisses both windows and clears the references. Unlike closeSignature, it does not notify
	 * the listener.
	 */
	public void close() {
		if (mWindow != null) {
			this.mWindow.dismiss();
			this.mWindow = null;
		}
		
		if (mSettingWindow != null) {
			this.mSettingWindow.dismiss();
			this.mSettingWindow = null;
		}
		

	}

	public void setPenButtonVisible(int visible) {
		if (btn_pen != null) {
			btn_pen.setVisibility(visible);
		}
	}

  public void setSize(Size size){
	  this.size = size;
  }
  
	protected void saveSignature() {
		((AlmeTixView)mCanvasView).setBackgroundColor(Color.TRANSPARENT);
		
		Bitmap bitmap = getCanvasBitmap();
		
		FileUtils.signInfo = FileUtils.createNewSign(bitmap,((AlmeTixView)mCanvasView).getCoordinatesInfo());
		
		
		// The file is written from the bitmap stored in FileUtils.signInfo, not from the local
		// bitmap, so later reads of signInfo match the saved image.
		boolean save_flag = FileUtils.saveImage(fullscreenflag,FileUtils.signInfo.getBitmap(), fileName, imageFormat, size);
		
		if (save_flag) {
			if (signatureListener != null) {
				// Every size is scaled by actWidth / view width, including the height. Example:
				// actWidth 600, a 1200×800 view and a 400×300 signature report 200×150 and a
				// 600×400 canvas.
				signatureListener
						.onSignatureSave(FileUtils.signInfo.getX(), FileUtils.signInfo.getY(),
								FileUtils.signInfo.getWidth()*actWidth/view.getWidth(),FileUtils.signInfo.getHeight()*actWidth/view.getWidth(),
								actWidth, view.getHeight()*actWidth/view.getWidth(),
								(float) view.getWidth(),
								(float) view.getHeight());
				
				Log.d("move",
						"1:" +actWidth
								+ "   2:" + view.getHeight()*actWidth/view.getWidth()
								+ "   3:" + (float) view.getWidth() + "   4:" + (float) view.getHeight());
				
				// Pen settings are stored only when the save succeeded and a listener is set.
				setPenInfo(getPenWidth(), getPenColor());
			}
		}
		else
		{
			Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void setPenInfo(float penWidth, int penColor) {
		SharedPreferences sharedPreferences = mContext
				.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		
		// Two separate commits under "pen_info"; the keys are penColor and penMaxSize.
		sharedPreferences.edit().putInt("penColor", penColor).commit();
		sharedPreferences.edit().putFloat("penMaxSize", penWidth).commit();

	}

	public boolean onTouch(View v, MotionEvent event) {
		// Handles only the button bar; returning false for other views lets them process their own
		// touches.
		if (R.id.layout_btns == v.getId()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// position pressed_down
				lastX = event.getRawX();
				lastY = event.getRawY();
				bDraging = true;
			} else if (MotionEvent.ACTION_MOVE == event.getAction()) {

				if (bDraging) {
					if (mWindow != null && mWindow.isShowing()) {
						int x = (int) (event.getRawX() - lastX);
						int y = (int) (event.getRawY() - lastY);
						// While the finger moves, the window sits at the committed offset plus the
						// current delta; the offset itself changes only on ACTION_UP.
						mWindow.update(offsetX + x, offsetY + y, -1, -1);
					}

				}

			} else if (MotionEvent.ACTION_UP == event.getAction()) {

				bDraging = false;
				int x = (int) (event.getRawX() - lastX);
				int y = (int) (event.getRawY() - lastY);
				// Commits the drag. Example: offsetX 10, down at raw x 100, up at 150 gives
				// offsetX 60.
				offsetX += x;
				offsetY += y;
			}
			return true;
		}

		return false;

	}

	@SuppressWarnings("deprecation")
	public void onClick(View v) {
		if (R.id.btn_pen == v.getId()) {
			setPenProperties(v);
		} else if (R.id.btn_save == v.getId()) {
			if(!canSave())
			{
				Toast.makeText(mContext, R.string.hint_nosigned, Toast.LENGTH_SHORT).show();
			}
			else 
			{
				// A save failure that throws is only printed; the window is still dismissed below,
				// and the listener is not told about the exit.
				try {
					saveSignature();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mWindow.dismiss();
			}

		} else if (R.id.btn_redo == v.getId()) {
			reDoSignature();

		} else if (R.id.btn_undo == v.getId()) {
			unDoSignature();

		} else if (R.id.btn_close == v.getId()) {
			// Dismisses without clearing mWindow and then calls the listener's onExit.
			closeSignature();
		} else if (R.id.btn_close_setting == v.getId()) {
			closeSetting();
		} else if (R.id.btn_clear == v.getId()) {
			Log.d("abc","clearSignature");
			clearSignature();
		} else if (R.id.btn_commensign == v.getId()) {
			useCommenSign();
		}
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setImageFormat(CompressFormat imageFormat) {
		this.imageFormat = imageFormat;
	}

	public OnSignatureListener getSignatureListener() {
		return signatureListener;
	}

	public void setSignatureListener(OnSignatureListener signatureListener) {
		this.signatureListener = signatureListener;
	}
	
	/**
	 * Returns the canvas supplied by the subclass, still typed as Object.
	 */
	public Object getView()
	{	
		return mCanvasView;
	}
	
}
