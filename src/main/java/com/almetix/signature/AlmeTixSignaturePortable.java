/*
 * Shows a floating handwriting pad with a tool bar, an optional text line and an area frame over
 * the viewer's GLView, then saves the pad's content as a JPEG image. The constructor inflates and
 * wires everything, and show adds the pad to a parent layout. Tool bar clicks go through onClick,
 * and dragging the move button goes through onTouch. On save, the pad bitmap goes into the static
 * FileUtils.signInfo; when the text line is shown, a timestamp and the typed text are stacked
 * around it with groupBitmap. The saved file is then reported to the OnSignListener. Pen colour
 * and width persist in the "pen_info" preferences under the keys "penColor" and "penMaxSize".
 */
package com.almetix.signature;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;
import com.almetix.iapppdf.ui.viewer.viewers.GLView;
import com.almetix.iapppdf.ui.viewer.views.AreaView;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.kinggridsign.Point;
import com.almetix.signature.commen.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Floating handwriting pad with a tool bar, an optional text line and an area frame, shown over
 * the PDF viewer's GLView. The pad is always used through a AlmeTixView cast, so the
 * handwrite_kgview layout entry must be one.
 */
public class AlmeTixSignaturePortable implements View.OnClickListener,View.OnTouchListener{
	
	protected ViewGroup parentLayout;
	protected RelativeLayout containerLayout;
	protected FrameLayout handwriteLayout;
	protected RelativeLayout btnsLayout;
	
	/**
	 * Held as Object and cast to the handwriting view class on every use, so the inflated
	 * handwrite_kgview must be that class or each call throws ClassCastException.
	 */
	protected Object mCanvasView = null;
	
	protected Context mContext = null;
	
	protected String fileName = null;
	
	protected Button btn_close = null;
	protected Button btn_save = null;
	protected Button btn_pen = null;
	protected Button btn_clear = null;
	protected Button btn_undo = null;
	protected Button btn_redo = null;
	protected Button btn_move = null;
	protected Button btn_switch = null;
	
	protected EditText port_edit = null;
	
	protected PopupWindow mSettingWindow = null;

	/**
	 * Null until setSignListener is called; every use checks for null first.
	 */
	protected OnSignListener signListener = null;
	
	/**
	 * Tracks whether the text line is visible; it picks both the toggle icon and which image
	 * saveSignature builds.
	 */
	private boolean isShow;
	/**
	 * Drag state for the move button: the last raw Y seen and whether a drag started with
	 * ACTION_DOWN.
	 */
	float lastY;
	int top;
	int bottom;
	private boolean isMoving;
    /*** * 区域框视图 ***/
    public AreaView mAreaFrameView;
	
	public IAppPDFActivity activity;
	
	private GLView view;
	/**
	 * Height of tool bar, pad and text line, recomputed on every touch of the move button and used
	 * as the upward drag limit.
	 */
	private int widgetHieght;
	
	/**
	 * The context is cast to IAppPDFActivity, so passing any other Activity throws
	 * ClassCastException; mWidth and mHeight size only the pad frame.
	 */
	public AlmeTixSignaturePortable(Activity context, int mWidth, int mHeight,boolean isShow) {
		this.mContext = context;
		this.activity = (IAppPDFActivity) context;
		this.isShow = isShow;
		
		initView(mWidth, mHeight);
	}

	/**
	 * The area frame is sized from the GLView's width and height read once here, so it does not
	 * follow later size changes.
	 */
	private void initView(int mWidth, int mHeight) {
		view = (GLView) activity.getController().getView();
		 /*** * 区域框 ***/
		mAreaFrameView = new AreaView(mContext,view, view.getWidth(),
				view.getHeight());
		
		// Inflated with no root, so the container has no layout params until show adds it to a
		// parent.
		containerLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.area_annot_layout, null);
		
		handwriteLayout = (FrameLayout) containerLayout.findViewById(R.id.handwrite_container);
		
		// The pad frame's params come from the inflated XML under its RelativeLayout parent, which
		// is why the RelativeLayout cast holds.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) handwriteLayout.getLayoutParams();
		lp.width = mWidth;
		lp.height = mHeight;
		
		handwriteLayout.setLayoutParams(lp);
		handwriteLayout.requestLayout();
		
		port_edit = (EditText) containerLayout.findViewById(R.id.port_edit);
		// Only makes the text line visible; when isShow is false it keeps whatever visibility the
		// layout gives it.
		if (isShow) {
			port_edit.setVisibility(View.VISIBLE);
		}
		
		btnsLayout = (RelativeLayout) containerLayout.findViewById(R.id.btns_container);
		
		btn_close = (Button) containerLayout.findViewById(R.id.port_close);
		btn_close.setOnClickListener(this);
		
		btn_save = (Button) containerLayout.findViewById(R.id.port_save);
		btn_save.setOnClickListener(this);
		
		btn_clear = (Button) containerLayout.findViewById(R.id.port_clear);
		btn_clear.setOnClickListener(this);
		
		btn_pen = (Button) containerLayout.findViewById(R.id.port_pen);
		btn_pen.setOnClickListener(this);
		
		btn_undo = (Button) containerLayout.findViewById(R.id.port_undo);
		btn_undo.setOnClickListener(this);
		
		btn_redo = (Button) containerLayout.findViewById(R.id.port_redo);
		btn_redo.setOnClickListener(this);
		
		btn_move = (Button) containerLayout.findViewById(R.id.port_move);
		// The move button gets a touch listener rather than a click listener, so drags reach
		// onTouch and onClick never sees port_move.
		btn_move.setOnTouchListener(this);
		
		btn_switch = (Button) containerLayout.findViewById(R.id.port_edit_switch);
		btn_switch.setOnClickListener(this);
		
		mCanvasView = containerLayout.findViewById(R.id.handwrite_kgview);
		((AlmeTixView) mCanvasView).setAuthorization(activity, mContext, activity.copyRight, "1", "", "用户名：" + IAppPDFActivity.userName);
		((AlmeTixView)mCanvasView).setOnDrawListener(new AlmeTixView.OnDrawListener() {
			@Override
			public void setOnDrawListener(Point point) {
			}
		});
	}
	
	// 将手写板view显示在父布局上
	public void show(ViewGroup layout) {
		// A null layout is ignored, which leaves parentLayout unset, so close and closeSignature
		// then do nothing to the views. The container is brought to front after the area frame is
		// added so the pad stays above it.
		if (null != layout) {
			this.parentLayout = layout;
			parentLayout.addView(containerLayout);
			/*** * 区域框 ***/
			parentLayout.addView(mAreaFrameView);
			mAreaFrameView.setClickable(true);  
			containerLayout.bringToFront();
		}

	}
	
	// 将手写板view移除
	public void close(){
		// Also nulls both views, after which getAreaFrameView returns null.
		if (null != parentLayout) {
			parentLayout.removeView(containerLayout);
			parentLayout.removeView(mAreaFrameView);
			containerLayout = null;
			mAreaFrameView = null;
		}
	}
	
	/**
	 * Unlike close, keeps both views referenced and tells the listener through onCancle.
	 */
	protected void closeSignature(){
		if (null != parentLayout) {
			parentLayout.removeView(containerLayout);
			parentLayout.removeView(mAreaFrameView);
		}
		
		if (null != signListener) {
			signListener.onCancle();
		}
	}

	/**
	 * Flips isShow; the collapse icon marks the hidden state and the expand icon the shown one.
	 */
	protected void showEditText(){
		if (isShow) {
			isShow = false;
			port_edit.setVisibility(View.GONE);
			btn_switch.setBackgroundResource(R.drawable.almetix_outline_list_collapse);
		}else{
			isShow = true;
			port_edit.setVisibility(View.VISIBLE);
			btn_switch.setBackgroundResource(R.drawable.almetix_outline_list_expand);
		}
	}
	
	//保存操作
	protected void saveSignature() {
		// The background is made transparent before export so only the strokes are captured; it is
		// not restored afterwards.
		boolean save_flag = false;
		((AlmeTixView) mCanvasView).setBackgroundColor(Color.TRANSPARENT);
		//获取画板内容
		Bitmap bitmap = getCanvasBitmap();
		
		//生成签名信息
		FileUtils.signInfo = FileUtils.createNewSign(bitmap, ((AlmeTixView)mCanvasView).getCoordinatesInfo());
		// With the text line on, the stack is text on top, then the handwriting, then the
		// timestamp, because groupBitmap always puts its second argument above its first.
		if (isShow) {
			//添加水印
			Bitmap handwriteBitmap = addWaterMark(FileUtils.signInfo.getBitmap());
			// Empty text skips the text bitmap, so only handwriting and timestamp are saved.
			Bitmap new_bitmap = port_edit.length() > 0 ? groupBitmap(handwriteBitmap, getTextBitmap()) : handwriteBitmap;
			save_flag = FileUtils.saveImage(0, new_bitmap, fileName,Bitmap.CompressFormat.JPEG,null);
			recycle(new_bitmap);
		}else{
			save_flag = FileUtils.saveImage(0, FileUtils.signInfo.getBitmap(), fileName,Bitmap.CompressFormat.JPEG,null);
		}
		
		// A failed save only shows a toast; the listener is not called and the pen settings are
		// not stored.
		if(save_flag){
			if (null != signListener) {
				Log.d("tbz", "signListener.onSignSave()");
				signListener.onSignSave();
				// Writes back the colour and width read from the same preferences, defaulting to
				// black and 31.949999f, so both keys exist after the first successful save.
				setPenInfo(getPenWidth(), getPenColor());
			}
		}else{
			Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void reDoSignature() {
		((AlmeTixView) mCanvasView).redo();
	}

	public void unDoSignature() {
		((AlmeTixView) mCanvasView).undo();
	}

	public void clearSignature() {
		((AlmeTixView) mCanvasView).clear();
	}
	
	/**
	 * The view argument is unused; the settings window gets the same key names this class stores
	 * in "pen_info".
	 */
	public void setPenProperties(View view) {
		if (null != mCanvasView) {
			AlmetixSignConfig sc = new AlmetixSignConfig(mContext, (AlmeTixView)mCanvasView, "penMaxSize", "penColor", "penType", -2, -2);
			sc.showSettingWindow(-2, -2);
		}
	}
	
	protected Bitmap addWaterMark(Bitmap bitmap){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		Date curDate =  new Date(System.currentTimeMillis());
		String data_text = formatter.format(curDate);
		// The timestamp is drawn at size 22, centred, then placed under the given bitmap by
		// groupBitmap and scaled to the wider of the two widths.
		Bitmap waterMarkBitmap = paintText(data_text,22, true);
		return groupBitmap(waterMarkBitmap, bitmap);
	}
	
	/**
	 * Height is the text size plus 8 times the density coefficient, and the baseline sits at half
	 * of it; with size 22 and coefficient 2 that gives a height of 38 and a baseline at y 19.
	 */
	protected Bitmap paintText(String text, float textsize, boolean isAlignCenter){
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.BLACK);
		p.setAlpha(100);
		p.setTextSize(textsize);
		if(isAlignCenter){
			p.setTextAlign(Paint.Align.CENTER);
		}else{
			p.setTextAlign(Paint.Align.LEFT);
		}
		// Width is the measured width of the text, rounded up, and at least one pixel so that an
		// empty string still gives a bitmap createBitmap accepts.
		int width = Math.max(1, (int)Math.ceil(p.measureText(text)));
		Log.v("tbz", "width = "+width);
		int height = (int)(p.getTextSize()+8*IAppPDFActivity.densityCoefficient);
		Bitmap textBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(textBmp);
		
		c.drawColor(Color.TRANSPARENT);
		float x = 0;
		// height/2 is integer division, so an odd height rounds the baseline down.
		float y = height/2;
		
		if(isAlignCenter){
			// With centre alignment, x is the midpoint, so the text spreads evenly both ways from
			// it.
			x = width/2;
		}
		c.drawText(text, x, y, p);
		c.save();
		c.restore();
		return textBmp;
	}
	
	/**
	 * Typed text is drawn left-aligned at size 24.
	 */
	protected Bitmap getTextBitmap(){
		String text = port_edit.getEditableText().toString();
		return paintText(text,24, false);
	}

	private void recycle(Bitmap bmp){
		if(null!=bmp && !bmp.isRecycled()){
			bmp.recycle();
			bmp = null;
		}
	}
	
	/**
	 * Stacks secondBmp above firstBmp after scaling the narrower one to the wider one's width,
	 * keeping its aspect ratio. Both inputs and the scaled copy are recycled, so callers must not
	 * use them afterwards. For example, first 300x100 and second 150x30 give scale 2, second
	 * becomes 300x60, and the result is 300x160.
	 */
	protected Bitmap groupBitmap(Bitmap firstBmp, Bitmap secondBmp){
		Log.v("tbz", "first bmp width = "+firstBmp.getWidth() +", second bmp width = "+secondBmp.getWidth());
		// Equal widths count as not using the text width, so secondBmp is scaled by 1.
		boolean useTextWidth = firstBmp.getWidth()<secondBmp.getWidth()?true:false;
		Log.v("tbz", "useTextWidth = "+useTextWidth);
		int width = useTextWidth?secondBmp.getWidth():firstBmp.getWidth();
		Log.v("tbz", "grouBitmap width = "+width);
		float scale = 1;
		int height = 0;
		Bitmap scaleBitmp = null;
		if(useTextWidth){
			scale = (float)secondBmp.getWidth()/(float)firstBmp.getWidth();
			scaleBitmp = scaleBitmap(firstBmp, scale);
			Log.v("tbz", "scaleBmp width = "+scaleBitmp.getWidth());
			height = secondBmp.getHeight()+scaleBitmp.getHeight();
		}else{
			scale = (float)firstBmp.getWidth()/(float)secondBmp.getWidth();
			scaleBitmp = scaleBitmap(secondBmp, scale);
			Log.v("tbz", "scaleBmp width = "+scaleBitmp.getWidth());
			height = firstBmp.getHeight()+scaleBitmp.getHeight();
		}
		Log.v("tbz", "scale = "+scale);
		Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBmp);
		// In both branches the second bitmap, scaled or not, is drawn at y 0, and the first is
		// drawn directly below it.
		if(useTextWidth){
			canvas.drawBitmap(secondBmp, 0, 0, null);
			canvas.drawBitmap(scaleBitmp, 0, secondBmp.getHeight(), null);
		}else{
			canvas.drawBitmap(scaleBitmp, 0, 0, null);
			canvas.drawBitmap(firstBmp, 0, scaleBitmp.getHeight(), null);
		}
		canvas.save(Canvas.ALL_SAVE_FLAG );
		canvas.restore();
		recycle(firstBmp);
		recycle(secondBmp);
		recycle(scaleBitmp);
		return newBmp;
	}
	
	/**
	 * Scales both axes by the same factor with filtering, returning a new bitmap and leaving the
	 * source untouched.
	 */
	private Bitmap scaleBitmap(Bitmap bmp, float scale) {
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		Bitmap newBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), m, true);
		return newBitmap;
	}
	
	// 获取手写内容
	protected Bitmap getCanvasBitmap() {
		// Exports the pad content as a bitmap; saveSignature builds the saved image from this.
		return ((AlmeTixView) mCanvasView).exportToBitmap(false, Bitmap.CompressFormat.JPEG, false);
	}
	
	// 手写板内容是否为空
	public boolean canSave() {
		// onClick checks this before saving, so an empty pad only shows the hint toast.
		return !((AlmeTixView) mCanvasView).isEmpty();
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * Uses two separate commits on the same "pen_info" file that getSharedPreferences opens.
	 */
	private void setPenInfo(float penWidth, int penColor) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt("penColor", penColor).commit();
		sharedPreferences.edit().putFloat("penMaxSize", penWidth).commit();
	}
	
    public void setPenColor(int color) {
    	 ((AlmeTixView)mCanvasView).setPenColor(color);
    }
    
    public void setPenType(int type) {
    	 ((AlmeTixView)mCanvasView).setPenType(type);
    }
    
    public void setPenWidth(float width) {
    	 ((AlmeTixView)mCanvasView).setPenSize(width);
    }
    
    public float getPenWidth(){
    	return getPenMaxSizeFromXML();
    }
    
    public int getPenColor(){
    	return getPenColorFromXML();
    }
    
    private int getPenColorFromXML() {
		return getSharedPreferences().getInt("penColor", Color.BLACK);
	}

	private void setPenColorToXML(int penColor) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt("penColor", penColor);
		editor.commit();
	}

	private float getPenMaxSizeFromXML() {
		// Falls back to 31.949999f when no width has been stored.
		return getSharedPreferences().getFloat("penMaxSize", 31.949999f);
	}

	private void setPenMaxSizeToXML(float penMaxSize) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putFloat("penMaxSize", penMaxSize);
		editor.commit();
	}
	
	private SharedPreferences getSharedPreferences() {
		return mContext.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
	}
	
	public void setBackgroundColor(int color) {
		((AlmeTixView)mCanvasView).setBackgroundColor(color);
	}
	
	/**
	 * Returns the pad as a plain Object; callers must cast it themselves.
	 */
	public Object getView() {
		return mCanvasView;
	}
	
	/*** 获取区域框 ***/
	public AreaView getAreaFrameView() {
		return mAreaFrameView;
	}
	
	public OnSignListener getSignListener() {
		return signListener;
	}

	public void setSignListener(OnSignListener listener) {
		this.signListener = listener;
		Log.v("tbz", "signListener = "+this.signListener);
	}
	
    public interface OnSignListener {
		public void onCancle();
		public void onSignSave();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by resource id; port_move is absent because the move button has only a
		// touch listener.
		if(R.id.port_close == v.getId()){
			closeSignature();
		}else if(R.id.port_save == v.getId()){
			if(!canSave()){
				Toast.makeText(mContext, R.string.hint_nosigned, Toast.LENGTH_SHORT).show();
				return;
			}
			// Exceptions from saving are printed and reported with a toast, and the pad stays open.
			try {
				saveSignature();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			// Runs whenever saveSignature returns without throwing, including after a failed write
			// that only showed a toast; onCancle is not called here.
			parentLayout.removeView(mAreaFrameView);
			parentLayout.removeView(containerLayout);
		}else if(R.id.port_pen == v.getId()){
			setPenProperties(v);
		}else if(R.id.port_undo == v.getId()){
			unDoSignature();
		}else if(R.id.port_redo == v.getId()){
			reDoSignature();
		}else if(R.id.port_clear == v.getId()){
			clearSignature();
		}else if(R.id.port_edit_switch == v.getId()){
			showEditText();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Events on the move button are always consumed (true), so the button never gets its own
		// click handling; other views return false.
		if(R.id.port_move == v.getId()){
			widgetHieght = btnsLayout.getHeight()+handwriteLayout.getHeight()+port_edit.getHeight();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getRawY();
				isMoving = true;
				break;
			case MotionEvent.ACTION_MOVE:
			{
				if (isMoving && containerLayout != null) {
					// dy is measured from the previous event's raw Y, so each move shifts the
					// container by the step since the last event.
					int dy = (int) (event.getRawY() - lastY);
					Log.v("tbz", "dy = "+dy);
					top = containerLayout.getTop() + dy;
					bottom = containerLayout.getBottom() + dy;
					Log.v("tbz", "top = "+top+", bottom = "+bottom +" widgetHieght = "+widgetHieght);
					// The top may go up to widgetHieght minus the GLView height, and the bottom
					// may not pass the GLView height. With a GLView height of 1000, the top is
					// held at -400 or lower when the widget is 600 tall.
					if (top < widgetHieght-view.getHeight()) {
						top = widgetHieght-view.getHeight();
						bottom = top + containerLayout.getHeight();
					} else if (bottom > view.getHeight()) {
						bottom = view.getHeight();
						top = bottom - containerLayout.getHeight();
					}
					// Positions the container directly with layout(), leaving its layout params
					// unchanged.
					containerLayout.layout(containerLayout.getLeft(), top,
							containerLayout.getRight(), bottom);
					lastY = event.getRawY();
				}
			}
				break;
			case MotionEvent.ACTION_UP:
				isMoving = false;
				break;
			}
			
			return true;
		}
		return false;
	}
}
