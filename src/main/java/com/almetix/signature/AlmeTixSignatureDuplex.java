/*
 * Builds an enlarged handwriting pad whose strokes are copied onto a full-size transparent canvas
 * over a document view, with a movable frame (the optic view) marking where on the page the pad
 * writes. Each point drawn on the magnifier canvas is replayed onto the page canvas through
 * redrawPoint, using scale (originalHeight / magniferHeight) and the frame's last Y. When a stroke
 * reaches the x position view width minus magrin, where a red line is drawn, a delayed message is
 * armed. After the pen lifts, that message scrolls the pad and steps the frame right, or back to
 * its start column on the next row. The constructor builds the views and show attaches them;
 * close, closeSignature or a successful save detach them again.
 */
package com.almetix.signature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;
import com.almetix.iapppdf.ui.viewer.viewers.GLView;
import com.almetix.iapppdf.ui.viewer.views.MyHorizontalScrollView;
import com.almetix.iapppdf.ui.viewer.views.OpticView;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.kinggridsign.Point;

public class AlmeTixSignatureDuplex implements View.OnClickListener
{
	/**
	 * Both canvases are held as Object and cast to AlmeTixView at each use; the magnifier comes
	 * from the inflated layout and the page canvas is created in initView.
	 */
	protected Object magnifer_mCanvasView = null;
	protected Object original_mCanvasView = null;
	protected ViewGroup parentLayout;
	protected Context mContext = null;
	protected OpticView opticView;
	protected Button magnifer_btn_close = null;
	protected Button magnifer_btn_save = null;
	protected Button magnifer_btn_pen = null;
	protected Button magnifer_btn_clear = null;
	protected Button magnifer_btn_undo = null;
	protected Button magnifer_btn_redo = null;
	protected Button magnifer_btn_move = null;
	/**
	 * duplex_layout is the inflated pad panel added to the parent; the heights of toolbar and hsv
	 * together set how far up it may be dragged.
	 */
	protected RelativeLayout duplex_layout,toolbar;
	public IAppPDFActivity activity;
	/**
	 * The document view's width and height size the frame, the page canvas, the marker line and
	 * the drag limits.
	 */
	private GLView view;
	private MyHorizontalScrollView hsv;
	private int originalHeight;
	private int magniferHeight ;
	/**
	 * Page pixels per magnifier pixel: heights 100 and 400 give 0.25, so the magnifier is four
	 * times larger than the page.
	 */
	private float scale ;
	/**
	 * The constructor overwrites this default with paddingRight.
	 */
	private int magrin = 200;
	/**
	 * Y of the last touch on the move button, relative to the button, used as the base for each
	 * drag step.
	 */
	private int duplex_layout_y;

	protected OnOriginalSignListener originalSignListener = null;
	protected String fileName = null;
	
	/**
	 * Scroll of hsv in magnifier pixels; set from startPos / scale and advanced by view width
	 * minus magrin for each step right.
	 */
	private int offsetX;
	
	private boolean isOverLine = false;
	private boolean isMoving = false;
	/**
	 * isListener is only ever passed unchanged to redrawPoint.
	 */
	private boolean isListener = true;
	/**
	 * True between pen down and pen up on the magnifier; the handler skips its step while it is
	 * set.
	 */
	private boolean isWriting = false;
	/**
	 * Delay in milliseconds between pen lift and the advance step; stays 0 until setTime is
	 * called.
	 */
	public long delaytime ;
	/**
	 * Frame X recorded when the frame was last dragged; a new row starts back at this column.
	 */
	private int startPos = 0;
	
	private boolean isSendMessage = false;
	private ImageView line;

	/**
	 * The activity must be an IAppPDFActivity or the cast throws ClassCastException. The heights
	 * are divided as floats, so 100 and 400 give 0.25 rather than 0. initView sizes everything
	 * from the document view's current width and height, which are zero if that view has not been
	 * laid out yet.
	 */
	public AlmeTixSignatureDuplex(Activity activityParam, int originalHeight, int magniferHeight, int paddingRight){
		this.mContext = activityParam;
		this.activity = (IAppPDFActivity) activityParam;
		this.originalHeight = originalHeight;
		this.magniferHeight = magniferHeight;
		scale = (float) originalHeight / magniferHeight;
		this.magrin = paddingRight;
		initView();
	}

	@SuppressLint("NewApi") 
	private void initView() {
		view = (GLView)activity.getController().getView();
		// The frame covers the magnifier's writable width in page pixels: width 1080, magrin 200
		// and scale 0.25 give 0.25 * 880 = 220.
		int opticWidth = (int) (scale * (view.getWidth() - magrin));
		opticView = new OpticView(mContext, opticWidth, originalHeight, 0, 0, view);
		// The panel is inflated with no parent, so it has no layout params until show adds it.
		duplex_layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.duplex_annot_layout, null);
		hsv = (MyHorizontalScrollView) duplex_layout.findViewById(R.id.handwrite_hsv);
		toolbar = (RelativeLayout) duplex_layout.findViewById(R.id.handwrite_toolbar);

		magnifer_btn_close = (Button) duplex_layout.findViewById(R.id.magnifer_close);
		magnifer_btn_close.setOnClickListener(this);

		magnifer_btn_save = (Button) duplex_layout.findViewById(R.id.magnifer_save);
		magnifer_btn_save.setOnClickListener(this);

		magnifer_btn_clear = (Button) duplex_layout.findViewById(R.id.magnifer_clear);
		magnifer_btn_clear.setOnClickListener(this);

		magnifer_btn_pen = (Button) duplex_layout.findViewById(R.id.magnifer_pen);
		magnifer_btn_pen.setOnClickListener(this);

		magnifer_btn_undo = (Button) duplex_layout.findViewById(R.id.magnifer_undo);
		magnifer_btn_undo.setOnClickListener(this);

		magnifer_btn_redo = (Button) duplex_layout.findViewById(R.id.magnifer_redo);
		magnifer_btn_redo.setOnClickListener(this);
		
		magnifer_btn_move = (Button) duplex_layout.findViewById(R.id.magnifer_move);
		// Dragging this button moves the whole pad panel vertically; returning false also leaves
		// the event to the button's own handling.
		magnifer_btn_move.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int widgetHieght = toolbar.getHeight() + hsv.getHeight();
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					duplex_layout_y = (int) event.getY();
					isMoving = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if(isMoving)
					{
						
						if(duplex_layout != null)
						{
							int top = duplex_layout.getTop();
					        int bottom = duplex_layout.getBottom();
					        //控制边界
					        int moveY = (int) (event.getY() - duplex_layout_y);
					        // New edges are the old ones shifted by the finger's travel since the
					        // last event. Clamping keeps top at least widgetHieght minus the view
					        // height (300 and 1920 give -1620) and bottom at most the view height.
					        // When one edge is clamped, the other is moved by the panel height so
					        // the panel keeps its size.
					        top = top + moveY;
							bottom = bottom + moveY;
							if(top < widgetHieght - view.getHeight())
							{
								top = widgetHieght - view.getHeight();
								bottom = top + duplex_layout.getHeight();
							}else if(bottom > view.getHeight())
							{
								bottom = view.getHeight();
								top = bottom - duplex_layout.getHeight();
							}
							duplex_layout.layout(duplex_layout.getLeft(),top,duplex_layout.getRight(),bottom);
							// The button has moved with the panel, so the base Y is re-read in its
							// new position for the next step.
							duplex_layout_y = (int) event.getY();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					isMoving = false;
					break;
				}
				return false;
			}
		});

		// The page canvas is transparent so the document shows through; show gives it its size.
		original_mCanvasView = new AlmeTixView(mContext);
		((AlmeTixView)original_mCanvasView).setBackgroundColor(Color.TRANSPARENT);
		magnifer_mCanvasView = duplex_layout.findViewById(R.id.handwrite_magnifer);
		((AlmeTixView) original_mCanvasView).setAuthorization(activity, mContext, activity.copyRight, "1", "", "用户名：" + IAppPDFActivity.userName);
		((AlmeTixView) magnifer_mCanvasView).setAuthorization(activity, mContext, activity.copyRight, "1", "", "用户名：" + IAppPDFActivity.userName);
		((AlmeTixView)magnifer_mCanvasView).setOnDrawListener(new AlmeTixView.OnDrawListener() {

					// Each magnifier point is replayed onto the page canvas with scale and the
					// frame's last Y, then the page canvas is invalidated so it redraws.
					@Override
					public void setOnDrawListener(Point point) {

						Log.v("tbz","point y = " + point.getY());
						Log.v("tbz","opticview last y = " + opticView.getLastY());
						((AlmeTixView)original_mCanvasView).redrawPoint(point, scale, isListener, opticView.getLastY());
						((AlmeTixView) original_mCanvasView).invalidate();
					}
				});

		// The cast assumes the magnifier sits in a FrameLayout in the layout. Its width of view
		// width / scale (1080 / 0.25 = 4320) makes it wider than the view, so hsv scrolls across
		// it.
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) ((AlmeTixView)magnifer_mCanvasView).getLayoutParams();
		flp.width = (int) (view.getWidth() / scale);
		Log.v("tbz","magnifer width = " + flp.width);
		flp.height = magniferHeight;
		((AlmeTixView) magnifer_mCanvasView).setLayoutParams(flp);
		((AlmeTixView) magnifer_mCanvasView).requestLayout();

		((AlmeTixView) magnifer_mCanvasView).setOnTouchListener(outOfBoundListener);
		// Dragging the frame clears only the magnifier, so strokes already copied to the page
		// remain. It also scrolls the magnifier to the matching column: lastX 110 at scale 0.25
		// gives offsetX 440.
		opticView.setOnMoveListener(new OpticView.onMoveListener() {

			@Override
			public void onMove() {
				clearSignature(false);
				startPos = opticView.getLastX();
				offsetX = (int) (startPos / scale);
			
				Log.v("tbz","startPos1 = " + startPos);
				Log.v("tbz","hsv y = " + hsv.getY());
				hsv.scrollTo(offsetX, hsv.getY());
			}
		});
		// The line is added before setLineLayout, which casts the RelativeLayout params that
		// addView assigns.
		line = new ImageView(mContext);
		line.setBackgroundColor(Color.parseColor("#60FF0000"));
		duplex_layout.addView(line);
		setLineLayout();
	}

	/**
	 * A null parent is ignored. The add order sets stacking (panel, then page canvas, then frame),
	 * and bringToFront then raises the panel above both. setLayoutParams runs after addView
	 * because its casts rely on the params the parent assigns when the child is added.
	 */
	public void show(ViewGroup parent){
		if(parent == null){
			return;
		}
		parentLayout = parent;
		parentLayout.addView(duplex_layout);
		parentLayout.addView((AlmeTixView) original_mCanvasView);
		setLayoutParams(parentLayout);
        parentLayout.addView(opticView);
        opticView.setClickable(true);
        duplex_layout.bringToFront();
	}

	//关闭
	public void close()
	{
		// Pending advance steps are dropped first because the handler uses opticView, which is
		// nulled below. The method does nothing if show was never called.
		if(parentLayout != null){
			handler.removeMessages(0);
			parentLayout.removeView(opticView);
			parentLayout.removeView(duplex_layout);
		    parentLayout.removeView((AlmeTixView) original_mCanvasView);
		    opticView=null;
		    duplex_layout=null;
		    original_mCanvasView=null;
		}
	}

	//关闭签名板
	protected void closeSignature()
	{
		// Unlike close, this leaves the fields set and pending messages queued, so the same views
		// can be shown again.
		if(parentLayout != null){
			parentLayout.removeView(opticView);
		    parentLayout.removeView(duplex_layout);
		    parentLayout.removeView((AlmeTixView) original_mCanvasView);
		}
	}
	
	/**
	 * The line is two density units wide and as tall as the magnifier, bottom-aligned. Its left
	 * margin is view width minus magrin, the same threshold the magnifier touch listener compares
	 * raw X against.
	 */
	private void setLineLayout() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) line.getLayoutParams();
		lp.width = (int) (2 * IAppPDFActivity.densityCoefficient);
		int toolbarHeight = magniferHeight;
		lp.height = toolbarHeight;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.leftMargin = view.getWidth() - magrin;
		line.setLayoutParams(lp);
		line.requestLayout();
	}

	/**
	 * Each branch casts to the params class of the parent's type and sets the page canvas to the
	 * document view's full size. In the RelativeLayout branch, requestLayout comes before
	 * setLayoutParams, which also requests layout.
	 */
	@SuppressLint("NewApi") 
	private void setLayoutParams(ViewGroup parent) {
		if(parent instanceof FrameLayout)
		{
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((AlmeTixView)original_mCanvasView).getLayoutParams();
			lp.width = view.getWidth();
			lp.height = view.getHeight();
			((AlmeTixView) original_mCanvasView).setLayoutParams(lp);
			((AlmeTixView) original_mCanvasView).requestLayout();
		}else if(parent instanceof LinearLayout){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((AlmeTixView)original_mCanvasView).getLayoutParams();
			lp.width = view.getWidth();
			lp.height = view.getHeight();
			((AlmeTixView) original_mCanvasView).setLayoutParams(lp);
			((AlmeTixView) original_mCanvasView).requestLayout();
		}else if(parent instanceof RelativeLayout){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((AlmeTixView)original_mCanvasView).getLayoutParams();
			lp.width = view.getWidth();
			lp.height = view.getHeight();
			((AlmeTixView) original_mCanvasView).requestLayout();
			((AlmeTixView) original_mCanvasView).setLayoutParams(lp);
		}else{
			ViewGroup.LayoutParams lp = ((AlmeTixView)original_mCanvasView).getLayoutParams();
			lp.width = view.getWidth();
			lp.height = view.getHeight();
			((AlmeTixView) original_mCanvasView).setLayoutParams(lp);
			((AlmeTixView) original_mCanvasView).requestLayout();
		}
	}

	/**
	 * Buttons are matched by id: close detaches the views without clearing strokes, and pen opens
	 * the settings window with progress 10.
	 */
	public void onClick(View v) {

		if(R.id.magnifer_close == v.getId())
		{
			closeSignature();
		}else if(R.id.magnifer_save == v.getId())
		{
			// Saving is refused when neither the magnifier nor the page canvas holds strokes.
			if(!canSave()){
				Toast.makeText(mContext, R.string.hint_nosigned, Toast.LENGTH_SHORT).show();
				return;
			}
			// If the activity's save throws, a toast is shown and the views stay attached.
			try{
				activity.doSaveDuplexHandwriteInfo();
				
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The views are detached once the save has gone through.
			parentLayout.removeView(opticView);
			parentLayout.removeView(duplex_layout);
		    parentLayout.removeView((AlmeTixView) original_mCanvasView);

		}else if(R.id.magnifer_pen == v.getId())
		{
			setPenProperties(10);
		}else if(R.id.magnifer_undo == v.getId())
		{
			unDoSignature();
		}else if(R.id.magnifer_redo == v.getId())
		{
			reDoSignature();
		}else if(R.id.magnifer_clear == v.getId())
		{
			clearSignature(true);
		}
	}
	
	/**
	 * Redo is applied to both canvases without any check.
	 */
	public void reDoSignature()
	{
		((AlmeTixView) magnifer_mCanvasView).redo();
		((AlmeTixView)original_mCanvasView).redo();

	}

	public void unDoSignature()
	{
		// The page canvas is undone only when the magnifier has a stroke to undo.
		if(((AlmeTixView) magnifer_mCanvasView).isCanUndo())
			((AlmeTixView)original_mCanvasView).undo();
		((AlmeTixView) magnifer_mCanvasView).undo();
	}

	/**
	 * Passing false clears only the magnifier, so strokes already copied to the page survive.
	 * Frame drags and new rows pass false; the clear button passes true.
	 */
	public void clearSignature(boolean isSynch)
	{
		((AlmeTixView) magnifer_mCanvasView).clear();
		if(isSynch){
			((AlmeTixView)original_mCanvasView).clear();
		}
	}

	protected void saveSignature()
	{
	}
	
	/**
	 * The Handler is bound to the constructing thread's looper; message 0 is the advance step
	 * posted after a stroke crosses the marker line.
	 */
	@SuppressLint("NewApi")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Log.v("tbz","222222222");
			// A stroke in progress makes the step do nothing. The next pen down resets isOverLine,
			// so the following pen up decides again.
			if(!isWriting){
			// The row ends when the frame, moved one width right, would pass the view's right
			// edge: lastX 900 and frame width 220 give 900 + 440 = 1340 > 1080.
			if(opticView.getLastX() + 2 * opticView.getViewWidth() > view.getWidth())
			{
				// New row: the magnifier is cleared and scrolled back to the startPos column, and
				// the frame goes to startPos one row lower. If a further row would not fit by the
				// same test on heights, the frame goes to the top instead.
				AlmeTixSignatureDuplex.this.clearSignature(false);
				offsetX = (int) (startPos / scale);
				Log.v("tbz","startPos1 = " + startPos);
				hsv.scrollTo(offsetX, hsv.getY());
				if(opticView.getLastY() + 2 * opticView.getViewHeight() > view.getHeight())
				{
					opticView.setXY(startPos, 0);
				}else{
					opticView.setXY(startPos, opticView.getLastY() + opticView.getViewHeight());
				}
		 }else{
		 // Same row: scroll one writable width (1080 - 200 = 880 magnifier pixels, 220 page pixels
		 // at 0.25) and move the frame right by its width.
		 offsetX += (view.getWidth() - magrin);
		 Log.v("tbz","offsetX = " + offsetX);
		 hsv.scrollTo(offsetX, hsv.getY());
		 opticView.setXY(opticView.getLastX() + opticView.getViewWidth(), opticView.getLastY());
		 }
		
					// Either branch unlocks the frame again.
					isOverLine = false;
					opticView.setMoveable(true);
			}
			
		}
		
	};
	
	/**
	 * Attached to the magnifier; returning false lets the canvas still receive every event and
	 * draw.
	 */
	View.OnTouchListener outOfBoundListener = new View.OnTouchListener() {
		
		@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// The frame is locked so it cannot be dragged during a stroke.
				opticView.setMoveable(false);
				isOverLine = false;
				isWriting = true;
				break;
			case MotionEvent.ACTION_UP:
				if(isOverLine)
				{
					// Any earlier queued step is removed, so one pen lift posts at most one
					// advance.
					if(handler.hasMessages(0))
					{
						handler.removeMessages(0);
					}
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessageDelayed(msg, delaytime);
				}else{
					opticView.setMoveable(true);
				}
				isWriting = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw X is relative to the screen and is compared with the view's width minus
				// magrin.
				float nowX = event.getRawX();
				if(!isOverLine && nowX >= view.getWidth() - magrin)
				{
					isOverLine = true;
				}
				break;
			}
			return false;
		}
	};


	/**
	 * Sets the delay used by the next advance message.
	 */
	public void setTime(long delaytime) {
		this.delaytime = delaytime;
	}


	//获取原始的画布
	public Bitmap getCanvasBitmap()
	{
		// Exports only the page canvas, so it throws NullPointerException after close has nulled
		// that canvas.
		return ((AlmeTixView) original_mCanvasView).exportToBitmap(false, Bitmap.CompressFormat.JPEG, true);
	}
	public Bitmap bitmap;
	public Bitmap getBitmap(){
		return bitmap;
	}

	//是否可以保存
	public boolean canSave()
	{
		// True when either canvas holds strokes; the page canvas is null-checked because close
		// nulls it.
		return !((AlmeTixView) magnifer_mCanvasView).isEmpty()
				|| (original_mCanvasView != null && !((AlmeTixView) original_mCanvasView).isEmpty());
	}
	public OnOriginalSignListener getoriginalSignListener()
	{
		return originalSignListener;
	}
	public void setOriginalSignListener(OnOriginalSignListener originalSignListener)
	{
		this.originalSignListener = originalSignListener;
		Log.v("tbz", "signListener = " + this.originalSignListener);
	}
	
	public Object getView(){
		return original_mCanvasView;
	}
	public interface OnOriginalSignListener
	{
		void onOriginalSignSave();
		void onCancle();
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void setPenColor(int color)
    {
		((AlmeTixView) magnifer_mCanvasView).setPenColor(color);
    	(((AlmeTixView)original_mCanvasView)).setPenColor(color);
    }

	public void setPenType(int type)
    {
		((AlmeTixView) magnifer_mCanvasView).setPenType(type);
    	(((AlmeTixView)original_mCanvasView)).setPenType(type);
    }

	/**
	 * Only the magnifier pen changes, scaled up: width 8 at scale 0.25 sets 32.
	 */
	public void setPenWidth(float width)
    {
		((AlmeTixView) magnifer_mCanvasView).setPenSize(width / scale);
    }

	public void setPenInfo(float size, int color)
	{
		// Each value is written in its own edit and committed synchronously. The keys match those
		// passed to AlmetixSignConfig.
		SharedPreferences penInfo = mContext.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		penInfo.edit().putInt("penColor", color).commit();
		penInfo.edit().putFloat("penMaxSize", size).commit();
	}
	
	public float getPenWidth()
	{
		return getPenMaxSizeFromXML();
	}
	
	public int getPenColor()
	{
		return getPenColorFromXML();
	}
	
	private int getPenColorFromXML()
	  {
	    return getSharedPreferences().getInt("penColor", Color.BLACK);
	  }
	private float getPenMaxSizeFromXML()
	  {
	    // With nothing stored, the width defaults to 31.95 and the color to black.
	    return getSharedPreferences().getFloat("penMaxSize", Float.parseFloat("31.95"));
	  }
	private SharedPreferences getSharedPreferences()
	  {
	    return mContext.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
	  }

	public void setPenProperties(int progress) 
    {
        // Does nothing if either canvas is null. Otherwise it passes both canvases, the same
        // preference key names setPenInfo writes, progress and scale to the settings window.
        if(((AlmeTixView) magnifer_mCanvasView) == null||((AlmeTixView)original_mCanvasView) == null)
        	return;
        
    	AlmetixSignConfig config = new AlmetixSignConfig(mContext,((AlmeTixView) magnifer_mCanvasView),
				(((AlmeTixView)original_mCanvasView)), "penMaxSize",
				"penColor", "penType", -2, -2, progress, scale);
    	config.showSettingWindow(-2, -2);
    }
}
