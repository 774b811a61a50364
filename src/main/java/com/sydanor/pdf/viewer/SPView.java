/*
 * Lays out every page of a PDF or OFD document in one scrollable Android view, either stacked
 * vertically (SERIAL) or side by side with each page centred in a screen-wide slot (SINGLE). It
 * handles drag, fling, page-turn and pinch zoom. Each page is a PageHandwritingView held in a
 * SparseArray keyed by page index. Layout, scroll limits, hit tests and the view/page/user
 * coordinate conversions all read the bounds and aspect ratio those page views store. showDocument
 * must be called first: it posts document initialisation, which builds the page views and sets
 * isInitialized, and layout and page jumps need that flag. Text-search hits are kept as
 * content-space rects and rescaled when the zoom changes. Handwriting has two separate histories:
 * strokes owned by the page views, and a view-level stroke list replayed into an offscreen bitmap,
 * each with its own undo and redo lists.
 */
package com.sydanor.pdf.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPHandwritingImageInfo;
import com.sydanor.pdf.handwriting.SPStrokeInfo;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.zoom.SPMultiTouchZoom;
import com.sydanor.pdf.viewer.zoom.SPZoomListener;
import com.sydanor.pdf.viewer.zoom.SPZoomModel;
import com.almetix.handwriting.render.HandwritingRenderer;
import com.almetix.handwriting.render.PenListener;
import com.almetix.handwriting.render.PenListenerFactory;
import com.almetix.handwriting.render.PenPoint;
import com.almetix.handwriting.render.PenStroke;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdPage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 阅读器展示View类
 */
public class SPView extends View implements SPZoomListener {
	private static final String TAG = "SPView";
	/**
	 * Measured in milliseconds between the event times of two ACTION_DOWN events; a second press
	 * inside this window puts the gesture into DBCLICK, so the following moves do not drag.
	 */
	private static final int DOUBLE_CLICK_INTERVAL = 500; // 双击判断，500毫秒

	/**
	 * Unscaled gap in pixels; layoutPages multiplies it by the zoom, so at zoom 2 adjacent pages
	 * sit 10 px apart.
	 */
	private static final int PAGE_GAP = 5; // 页面之间的间隙

	/**
	 * 文档类型 PDF/OFD
	 */
	public static enum DocType {
		PDF, OFD
	}

	/**
	 * View移动、缩放、尺寸变化的监听
	 */
	public interface OnSPViewMovedListener {
		/**
		 * Receives the clamped change in scroll position, not the absolute position; scrollTo
		 * calls it before the scroll is applied.
		 */
		void onSPViewMoved(int offsetX, int offsetY);

		/**
		 * zoomChanged passes the new/old zoom ratio for both axes, e.g. 1.5 to 3.0 gives 2.0, 2.0.
		 */
		void onSPViewZoomChanged(float scaleX, float scaleY);

		/**
		 * adjustAfterLayout passes landscapeWidth / portraitWidth, or 1 while portraitWidth is
		 * still zero.
		 */
		void onSPViewSizeChanged(float scale);
	}

	/**
	 * 触摸状态
	 */
	private enum TouchState {
		/**
		 * MOVE lets ACTION_MOVE drag the content; ZOOM is set while the multi-touch helper
		 * consumes events; DBCLICK is set by a second press inside DOUBLE_CLICK_INTERVAL;
		 * ACTION_UP returns the state to IDLE.
		 */
		IDLE, MOVE, ZOOM, DBCLICK
	}

	// 模型的相关属性
	private Context context;
	/**
	 * Set by the PDF constructor or setDocument; the coordinate, field and annotation helpers
	 * dereference it, so they apply to PDF documents.
	 */
	private SPDocument pdfDocument;
	/**
	 * Gates layoutPages, goToPage and adjustAfterLayout; it is set at the end of
	 * initPdfDocument/initOfdDocument and cleared by reLoadView.
	 */
	private boolean isInitialized = false; // 文档是否已经初始化
	// 保存新浏览的页码,滚动保存
	private int currentPage;
	// 惰性加载视图
	private final SparseArray<PageHandwritingView> pageViews;
	// 视图的可视矩形区域,可以滚动/缩放的矩形区域
	private RectF viewRect;
	// 前一次点击点
	private float lastX;
	private float lastY;
	// 最后一次点击的时间，用来判断是否是双击
	private long lastClickTime;
	// 决定缩放级别的变化模型
	private final SPZoomModel zoomModel;
	// 多点触摸处理
	private SPMultiTouchZoom multiTouchZoom;
	// 是否正在进行缩放
	private boolean isZooming;
	// 当前阅读器加载的所有文档页面内容宽
	private float contentWidth;
	// 当前阅读器加载的所有文档页面内容高
	private float contentHeight;

	// 内部状态变量
	private TouchState touchState = TouchState.IDLE;
	/**
	 * Replaced as a whole from the document's field rects, at PDF init when isHighLightField is
	 * set and again by reLoadFieldRects.
	 */
	public TreeMap<Integer, ArrayList<SPRect>> mFieldsRect = new TreeMap<Integer, ArrayList<SPRect>>();
	/**
	 * 连续视图和单页视图
	 */
	private ReadMode readMode = ReadMode.SERIAL;
	/**
	 * 文档类型
	 */
	public DocType mDocType = DocType.PDF;
	// handwriting 模式
	private boolean isHandwritingMode = false;
	/**
	 * When true, every touch goes to the eraser, whatever the tool type.
	 */
	private boolean isEraserMode = false;
	/**
	 * Lets a stylus eraser end (TOOL_TYPE_ERASER) erase even when isEraserMode is off.
	 */
	private boolean canEraser = false;

	/**
	 * 手写批注层
	 */
	private PageHandwritingView handwritingPageView;

	/**
	 * While true, onScrollChanged does not recompute currentPage from the scroll position, so the
	 * page chosen by goToPage survives the scroll it triggers; scrollToPage clears it.
	 */
	private boolean isGotoPending = false; // 是否正在跳转页面
	/**
	 * Keyed by page index; the rects are in content coordinates (page origin already added) and
	 * are rescaled in place by refreshSearchTextRect on every zoom change.
	 */
	public HashMap<Integer, ArrayList<RectF>> mSearchTextRect = new HashMap<Integer, ArrayList<RectF>>();// 保存整本书的搜索字符串位置
	/**
	 * Index into mRectLists of the hit that is currently highlighted.
	 */
	private int currentSearchIndex;
	public RectF mCurrRect;
	/**
	 * All hits in page order, holding the same RectF objects as mSearchTextRect; set to null when
	 * a search finds nothing.
	 */
	public ArrayList<RectF> mRectLists;
	/**
	 * One cache instance is handed to every page view created during initialisation.
	 */
	private BitmapCacheTool pageLoader = new BitmapCacheTool();
	// 以下几个属性是用来通过监听变化，调节缓存界面的
	private OnSPViewMovedListener movedListener;
	private OnPageChangeListener pageChangeListener;
	private OnPageLoadFinishListener pageLoadFinishListener;
	private OnViewMovedListener viewMovedListener;
	private OnSingleViewSaveListener singleViewSaveListener;
	/**
	 * Reset to 0 by PDF initialisation; searchText overwrites it only when given a non-zero
	 * colour.
	 */
	public int highLightColor;

	/**
	 * Starts at -1 so the first serial-mode scroll always reports a page to pageChangeListener.
	 */
	private int lastReportedPage = -1;
	private int lastScrollY = 0;

	int spareIndex = 0;

	public String mUserName;
	public boolean isHighLightField = false;
	private boolean isZoomEnabled = true;
	private boolean isAnnotLocked = false;
	/**
	 * Captured from the view width on the first layout pass and kept until resetRotateParams;
	 * landscapeWidth is refreshed on every pass, and their ratio becomes screenScale.
	 */
	private int portraitWidth;
	private int landscapeWidth;
	private float screenScale;
	public String timeLine;

	/**
	 * Only records the document and prepares the zoom machinery; no pages exist until showDocument
	 * posts initialisation.
	 */
	public SPView(Context context, SPDocument doc, String userName) {
		super(context);
		Log.i(TAG, "====pdf new SPView");
		this.context = context;
		pageViews = new SparseArray<PageHandwritingView>();
		zoomModel = new SPZoomModel();
		pdfDocument = doc;
		mUserName = userName;
		scroller = new Scroller(getContext());
		setKeepScreenOn(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(Color.LTGRAY); // 比背景颜色深一点或者浅一点即可

		// 准备多点触摸类
		setupMultiTouchZoom(zoomModel);

		// 监听变化
		zoomModel.addEventListener(this);
	}

	/**
	 * Same setup as the PDF constructor, but stores the document in ofdDocument and leaves
	 * pdfDocument null.
	 */
	public SPView(Context context, KgOfdDocument doc, String userName) {
		super(context);
		Log.i(TAG, "====ofd new SPView");
		this.context = context;
		pageViews = new SparseArray<PageHandwritingView>();
		zoomModel = new SPZoomModel();
		ofdDocument = doc;
		mUserName = userName;
		scroller = new Scroller(getContext());
		setKeepScreenOn(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(Color.LTGRAY);

		// 准备多点触摸类
		setupMultiTouchZoom(zoomModel);

		// 监听变化
		zoomModel.addEventListener(this);
	}

	/**
	 * Drives flings and animated jumps; computeScroll steps it and routes every position through
	 * scrollTo, so clamping and listeners apply to animated scrolls too.
	 */
	private final Scroller scroller;
	/**
	 * Obtained lazily on the first plain touch of a gesture and recycled on ACTION_UP.
	 */
	private VelocityTracker velocityTracker;

	/**
	 * 设置PDF文档
	 * 
	 * @param doc
	 */
	public void setDocument(SPDocument doc) {
		pdfDocument = doc;
	}
	
	public void setDocument(KgOfdDocument doc) {
		ofdDocument = doc;
	}

	/**
	 * 通过反射创建多点触摸缩放的实现类
	 * 
	 * @param zoomModel
	 */
	private void setupMultiTouchZoom(SPZoomModel zoomModel) {
		// The implementation class is loaded by reflection; on any failure multiTouchZoom stays
		// null, and onTouchEvent and setMaxZoom check for null, so gestures fall back to drag and
		// fling.
		try {
			Class<?> implClass = Class
					.forName("com.sydanor.pdf.viewer.zoom.SPMultiTouchZoomImpl");
			Constructor constructor = implClass
					.getConstructor(new Class[] { SPZoomModel.class });
			multiTouchZoom = (SPMultiTouchZoom) constructor
					.newInstance(zoomModel);
		} catch (Exception e) {
			Log.i(TAG, "Multi touch zoom is not available: " + e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The scroll ratio is read before layoutPages because it divides by page 0's old bounds, which
	 * layoutPages overwrites. adjustAfterLayout then scales the scroll offsets by it, and
	 * commitZoom refreshes field rects and clears isZooming.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.i(TAG, "====onLayout called");
		super.onLayout(changed, l, t, r, b);
		float scrollScaleRatio = getScrollScaleRatio();
		layoutPages();
		adjustAfterLayout(scrollScaleRatio);
		commitZoom();
	}

	public SPDocument getDocument() {
		return pdfDocument;
	}
	
	public KgOfdDocument getOFDDocument(){
		return ofdDocument;
	}
	
	/**
	 * Before page 0 has bounds this returns 0, which would scale the scroll position to the
	 * origin. In SERIAL mode it is the new width times zoom over the old page width: after
	 * rotation from width 800 to 1200 at zoom 1 the ratio is 1.5, so scrollY 1000 becomes 1500.
	 * SINGLE mode uses heights, including the vertical centring margins on both sides.
	 */
	private float getScrollScaleRatio() {
		PageHandwritingView pageView = pageViews.get(0);
		if (pageView == null || pageView.pageBounds == null)
			return 0;

		float zoom = zoomModel.getZoom();
		float scrollScaleRatio = 0.0f;
		if (readMode == ReadMode.SERIAL) {
			scrollScaleRatio = getWidth() * zoom / (pageView.pageBounds.width());
		} else if (readMode == ReadMode.SINGLE) {
			Point viewOffset = subScreenSizeOffset(
					(int) (pageView.pageBounds.width()),
					(int) (pageView.pageBounds.height()));
			scrollScaleRatio = getHeight() * zoom
					/ (pageView.pageBounds.height() + viewOffset.y * 2);

		}
		return scrollScaleRatio;
	}

	/**
	 * Skipped during zoom because layout is mid-change. In SERIAL mode the current page is the
	 * last page whose top lies at or above the view's vertical midpoint: height 1000, scrollY
	 * 1200, tops 0/805/1610 gives 1700 ≥ 1610, so page 2. SINGLE mode leaves currentPage to
	 * flipPage, snapToPage and scrollToRect.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (isZooming) {
			return;
		}

		if (readMode == ReadMode.SERIAL) {
			if (!isGotoPending) {
				int distance = getHeight() / 2;
				for (int i = 0; i < pageViews.size(); ++i) {
					if (getScrollY() + distance >= pageViews.get(i)
							.getPageBounds2().top) {
						currentPage = i;
					} else {
						break;
					}
				}
				lastScrollY = getScrollY();
			}

			// The listener is told only when the page actually changes, and receives the index as
			// a string.
			if (lastReportedPage != currentPage) {
				lastReportedPage = currentPage;
				if (pageChangeListener != null) {
					pageChangeListener.onPageChange(String.valueOf(currentPage));
				}
			}
		}

		// Posted so the page views update their field rects after the scroll has been applied.
		post(new Runnable() {
			@Override
			public void run() {
				updateVisiblePages();
			}
		});
	}

	/**
	 * 得到滚动区域
	 * 
	 * @return
	 */
	public int getTopLimit() {
		return 0;
	}

	public int getLeftLimit() {
		return 0;
	}

	public int getBottomLimit() {
		// In SINGLE mode this uses only the current page's height, so a page shorter than the view
		// cannot scroll vertically. In SERIAL mode, content shorter than the view has
		// contentHeight raised to the view height by layoutPages, which also yields 0.
		if (readMode == ReadMode.SINGLE) {
			RectF currPageBounds = getPageViewBounds(currentPage);
			float pageHeight = currPageBounds.height();
			if (pageHeight < getHeight()) {
				return 0;
			}
			return Math.round(pageHeight) - getHeight();
		} else {
			return Math.round(contentHeight) - getHeight();
		}
	}

	/**
	 * In SERIAL mode contentWidth is the view width times zoom, so at zoom 1 this is 0 and
	 * horizontal scrolling is locked.
	 */
	public int getRightLimit() {
		return Math.round(contentWidth) - getWidth();
	}

	/**
	 * 放大后的边距
	 * 
	 * @return
	 */
	private int getZoomRightLimit() {
		// When a SINGLE page is zoomed in, flings are bounded by the current page's right edge
		// minus the view width, keeping them inside that page; otherwise the whole content width
		// applies.
		if (readMode == ReadMode.SINGLE && getZoom() > 1.0f) {
			RectF currPageBounds = getPageViewBounds(currentPage);
			float pageWidth = currPageBounds.right;
			if (pageWidth < getWidth()) {
				return 0;
			}
			return Math.round(pageWidth) - getWidth();
		} else {
			return Math.round(contentWidth) - getWidth();
		}
	}

	/**
	 * Left bound for zoomed SINGLE-mode flings: the current page's left edge, or 0 when that edge
	 * is still inside the first screen width.
	 */
	private int getZoomLeftLimit() {
		if (readMode == ReadMode.SINGLE && getZoom() > 1.0f) {
			RectF currPageBounds = getPageViewBounds(currentPage);
			float pageWidth = currPageBounds.left;
			if (pageWidth < getWidth()) {
				return 0;
			}
			return Math.round(pageWidth);
		} else {
			return 0;
		}

	}

	/**
	 * Every scroll, including drags, flings and jumps, passes through this clamp. The two
	 * listeners receive the clamped delta, one before and one after the actual scroll.
	 */
	@Override
	public void scrollTo(int x, int y) {
		int scrollx = Math.min(Math.max(x, getLeftLimit()), getRightLimit());
		int scrolly = Math.min(Math.max(y, getTopLimit()), getBottomLimit());

		int offsetx = scrollx - getScrollX();
		int offsety = scrolly - getScrollY();

		// 主要是处理里面的view的移动
		if (movedListener != null) {
			movedListener.onSPViewMoved(offsetx, offsety);
		}

		super.scrollTo(scrollx, scrolly);

		// 主要是处理整个View的滚动
		if (viewMovedListener != null) {
			viewMovedListener.onViewMoved(offsetx, offsety);
		}

		// Dropping the cache makes the next getViewRect rebuild the rect from the new scroll
		// position.
		viewRect = null;
	}

	/**
	 * 得到视图的可视矩形区域,可以滚动/缩放的矩形区域通过本类计算得到
	 * 
	 * @return
	 */
	public RectF getViewRect() {
		// The cached rect is returned by reference and reused until the next scrollTo, so callers
		// should not modify it.
		if (viewRect == null) {
			viewRect = new RectF(getScrollX(), getScrollY(), getScrollX()
					+ getWidth(), getScrollY() + getHeight());
		}
		return viewRect;
	}

	/**
	 * Set on ACTION_UP and cleared, with a log entry, once the scroller reports it has finished.
	 */
	private boolean isScrollEnd = false;

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		} else if (isScrollEnd) {
			isScrollEnd = false;
			Log.i(TAG, "====scroll end computeScroll");
		}
	}

	/**
	 * Each page view draws itself onto the scrolled canvas in page order.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 画出激活的视图
		int count = pageViews.size();
		for (int i = 0; i < count; ++i) {
			PageHandwritingView view = pageViews.get(i);
			view.draw(canvas);
		}
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	/**
	 * Events are routed in this priority order: eraser, stylus handwriting, multi-finger save in
	 * SINGLE mode, pinch zoom, then single-finger drag and fling. The method returns true in every
	 * case, so the whole gesture keeps coming here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		performClick();
		// Custom-tag highlight rects set by gotoCustomtag are dropped on the next touch of any
		// kind.
		if (mOfdCustomtagRect != null) {
				mOfdCustomtagRect.clear(); // 触摸时清除自定义标签区域
				mOfdCustomtagRect = null;
		}
		// A stylus eraser end needs canEraser, while isEraserMode sends every tool to the eraser.
		if ((ev.getToolType(ev.getActionIndex()) == MotionEvent.TOOL_TYPE_ERASER && canEraser)
				|| isEraserMode) {

			eraserEvent(ev);

			return true;
		} else if (isHandwritingMode
				&& ev.getToolType(ev.getActionIndex()) == MotionEvent.TOOL_TYPE_STYLUS) {
			handleHandwritingTouch(ev);
			return true;
		}

		// In SINGLE mode a gesture with two or more pointers is handed to the save callback
		// whenever canSave allows it, before zoom is considered.
		if (ev.getPointerCount() >= 2 && singleViewSaveListener != null
				&& readMode == ReadMode.SINGLE
				&& singleViewSaveListener.canSave()) {
			singleViewSaveListener.onSingleViewSave();
			return true;
		}

		if (multiTouchZoom != null && isZoomEnabled) {
			if (multiTouchZoom.onTouchEvent(ev)) {
				// 禁用其它动作
				touchState = TouchState.ZOOM;
				return true;
			}

			// 从多点触摸过来的，需要设置当前的点
			if (multiTouchZoom.isResetLastPointAfterZoom()) {
				// After a pinch ends the stored point is resynced, so the next drag delta does not
				// jump by the distance the fingers travelled during the zoom.
				setLastPosition(ev);
				multiTouchZoom.setResetLastPointAfterZoom(false); // reset
			}
		}

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}

		velocityTracker.addMovement(ev);

		// getAction is compared unmasked, so only plain down, move and up match; secondary-pointer
		// events reach no case and only cause a redraw.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: // 停止滚动
			stopScroll();
			setLastPosition(ev);

			// lastClickTime advances only on presses that are not double clicks, so presses at 0,
			// 300 and 700 ms give DBCLICK for the second press and MOVE for the third, because 700
			// − 0 ≥ 500.
			if (ev.getEventTime() - lastClickTime < DOUBLE_CLICK_INTERVAL) {
				touchState = TouchState.DBCLICK;
			} else {
				lastClickTime = ev.getEventTime();
				touchState = TouchState.MOVE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == TouchState.MOVE) {
				// The previous point minus the current point is used: a finger moving up 30 px
				// scrolls the content down 30 px.
				scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
				setLastPosition(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			isScrollEnd = true;
			// Velocity is in pixels per second; above 10 on either axis the release counts as a
			// fling.
			velocityTracker.computeCurrentVelocity(1000);
			if (Math.abs(velocityTracker.getXVelocity()) > 10
					|| Math.abs(velocityTracker.getYVelocity()) > 10) {
				// Velocities are negated because the scroll offset moves opposite to the finger.
				if (readMode == ReadMode.SERIAL) {
					scroller.fling(getScrollX(), getScrollY(), (int) -velocityTracker.getXVelocity(), (int) -velocityTracker.getYVelocity(), getLeftLimit(),
						            getRightLimit(), getTopLimit(), getBottomLimit());
				} else if (readMode == ReadMode.SINGLE) {
					// A zoomed SINGLE page first flings within itself while there is room in the
					// direction of travel; a negative X velocity (finger moving left) needs room
					// to the right.
					if (getZoom() > 1.0f && getScrollX() < getZoomRightLimit()
							&& velocityTracker.getXVelocity() < 0) {
						scroller.fling(getScrollX(), getScrollY(), (int) -velocityTracker.getXVelocity(), (int) -velocityTracker.getYVelocity(),
								getZoomLeftLimit(), getZoomRightLimit(), getTopLimit(),
					            getBottomLimit());
					} else if (getZoom() > 1.0f
							&& getScrollX() > getZoomLeftLimit()
							&& velocityTracker.getXVelocity() > 0) {
						scroller.fling(getScrollX(), getScrollY(), (int) -velocityTracker.getXVelocity(), (int) -velocityTracker.getYVelocity(),
								getZoomLeftLimit(), getZoomRightLimit(), getTopLimit(),
					            getBottomLimit());
					} else {
						// 到下一个页面
						if (Math.abs(velocityTracker.getXVelocity()) > 1000) {
							// Faster than 1000 px/s horizontally turns the page; slower drags snap
							// back or on to a neighbour.
							flipPage(); // 惯性定位

						} else if (Math.abs(velocityTracker.getXVelocity()) < 1000
								&& touchState == TouchState.MOVE) {
							// 处理往回拖的操作
							snapToPage();
						}
					}
				}

			} else {
				// A slow release in SINGLE mode snaps to a page, so the view does not rest between
				// two pages.
				if (touchState == TouchState.MOVE) {
					Log.i(TAG, "====scroll end touch up ");
					if (readMode == ReadMode.SINGLE) {
						if (getZoom() > 1.0f
								&& getScrollX() >= getZoomRightLimit()) {
							// 处理往回拖的操作
							snapToPage();
						}
						// 处理往回拖的操作
						snapToPage();
					}
				}
			}
			// Recycled here and recreated at the next touch, so each gesture measures its own
			// velocity.
			velocityTracker.recycle();
			velocityTracker = null;
			touchState = TouchState.IDLE;
			break;
		}

		invalidate(); // 重新画视图
		return true;
	}

	private void setLastPosition(MotionEvent ev) {
		lastX = ev.getX();
		lastY = ev.getY();
	}

	/**
	 * The target scroll x is the neighbour's left edge minus its centring margin: with width 1080,
	 * a 900-wide page at left 2000 gives margin 90, so the scroll goes to 1910. A negative X
	 * velocity turns forward. currentPage changes as soon as the animation starts, and at the
	 * first or last page nothing happens because getPageViewBounds returns null.
	 */
	private void flipPage() {
		RectF nextPageBounds = getPageViewBounds(currentPage + 1);
		RectF prePageBounds = getPageViewBounds(currentPage - 1);
		Point nextViewOffset = null;
		Point preViewOffset = null;
		if (nextPageBounds != null) {
			nextViewOffset = subScreenSizeOffset(
					(int) (nextPageBounds.width()),
					(int) (nextPageBounds.height()));
		}
		if (prePageBounds != null) {
			preViewOffset = subScreenSizeOffset(
					(int) (prePageBounds.width()),
					(int) (prePageBounds.height()));
		}

		if (velocityTracker.getXVelocity() < 0) { // 下一页
			if (nextPageBounds != null) {
				int dx = (int) nextPageBounds.left - nextViewOffset.x;
				scroller.startScroll(getScrollX(), getScrollY(),
						dx - getScrollX(), 0);
				currentPage++;
			}
		} else if (velocityTracker.getXVelocity() > 0) { // 上一页
			if (prePageBounds != null) {
				int dx = (int) prePageBounds.left - preViewOffset.x;
				scroller.startScroll(getScrollX(), getScrollY(),
						dx - getScrollX(), 0);
				currentPage--;
			}
		}
	}

	/**
	 * The checks run in order: move to the next page once the view's right edge is more than half
	 * a screen past that page's left edge; move to the previous page when the view has moved back
	 * by the mirror amount; otherwise pull the view back so the current page and its margins fill
	 * it. The jump is immediate, not animated.
	 */
	private void snapToPage() {
		RectF nextPageBounds = getPageViewBounds(currentPage + 1);
		RectF prePageBounds = getPageViewBounds(currentPage - 1);
		RectF currPageBounds = getPageViewBounds(currentPage);
		Point nextViewOffset = null;
		Point preViewOffset = null;
		Point currViewOffset = null;
		if (nextPageBounds != null) {
			nextViewOffset = subScreenSizeOffset(
					(int) (nextPageBounds.width()),
					(int) (nextPageBounds.height()));
		}
		if (prePageBounds != null) {
			preViewOffset = subScreenSizeOffset(
					(int) (prePageBounds.width()),
					(int) (prePageBounds.height()));
		}
		if (currPageBounds != null) {
			currViewOffset = subScreenSizeOffset(
					(int) (currPageBounds.width()),
					(int) (currPageBounds.height()));
		}
		if (nextPageBounds != null
				&& getScrollX() + getWidth() > nextPageBounds.left
						+ getWidth() / 2) {
			int x = (int) nextPageBounds.left - nextViewOffset.x;
			scrollTo(Math.min(Math.max(x, getLeftLimit()), getRightLimit()),
					Math.min(Math.max(getScrollY(), getTopLimit()),
							getBottomLimit()));
			currentPage++;
		} else if (prePageBounds != null
				&& getScrollX() < prePageBounds.right + preViewOffset.x
						- getWidth() / 2) {
			int x = (int) prePageBounds.left - preViewOffset.x;
			scrollTo(Math.min(Math.max(x, getLeftLimit()), getRightLimit()),
					Math.min(Math.max(getScrollY(), getTopLimit()),
							getBottomLimit()));
			currentPage--;
		} else if (currPageBounds != null
				&& getScrollX() + getWidth() > currPageBounds.right
						+ currViewOffset.x) {
			int x = (int) currPageBounds.right + currViewOffset.x - getWidth();
			scrollTo(Math.min(Math.max(x, getLeftLimit()), getRightLimit()),
					Math.min(Math.max(getScrollY(), getTopLimit()),
							getBottomLimit()));
		} else if (currPageBounds != null
				&& getScrollX() < currPageBounds.left - currViewOffset.x) {
			int x = (int) currPageBounds.left - currViewOffset.x;
			scrollTo(Math.min(Math.max(x, getLeftLimit()), getRightLimit()),
					Math.min(Math.max(getScrollY(), getTopLimit()),
							getBottomLimit()));
		}
	}

	/**
	 * Gives the margin that centres a page of the given size, per axis, and 0 when the page is
	 * larger. A 1080x1920 view with a 900x1600 page gives (90, 160), using integer division.
	 */
	public Point subScreenSizeOffset(int viewWidth, int viewHeight) {
		return new Point(Math.max((getWidth() - viewWidth) / 2, 0),
				Math.max((getHeight() - viewHeight) / 2, 0));
	}

	/**
	 * 通过View的可滚动区域更新显示页面
	 */
	private void updateVisiblePages() {
		// Every page view refreshes its field rects; the first visible page is located only for
		// logging.
		PageHandwritingView page = null;
		boolean first = false;
		for (int i = 0; i < pageViews.size(); ++i) {
			page = pageViews.get(i);
			// 第一个可见页
			if (!first && page.isInViewport()) {
				if(readMode == ReadMode.SERIAL){
					Log.i(TAG, "====updateVisible mCurrentPage: " + currentPage);
				}
				first = true;
			}
			page.updateFieldRects();
		}
	}

	/**
	 * 跳转到指定页
	 * 
	 * @param toPage
	 *            需要跳转的页码
	 */
	private void scrollToPage(int toPage) {
		// In SERIAL mode the horizontal scroll resets to 0; in SINGLE mode the vertical scroll
		// resets to 0 and the page is centred using its margin. The caller must have checked the
		// index, because pageView is used unguarded.
		PageHandwritingView pageView = pageViews.get(toPage);
		if (readMode == ReadMode.SERIAL) {
			scrollTo(0, pageView.getPixelTop());
		} else if (readMode == ReadMode.SINGLE) {
			Point viewOffset = subScreenSizeOffset(
					(int) (pageView.getPageBounds2().width()),
					(int) (pageView.getPageBounds2().height()));
			scrollTo(pageView.getPixelLeft() - viewOffset.x, 0);
		}
		isGotoPending = false;
	}

	/**
	 * 跳转到指定页
	 * 
	 * @param toPage
	 *            需要跳转的页码
	 */
	public void goToPage(int toPage) {
		// Calls made before initialisation, or with an index out of range, return without touching
		// currentPage. Initialisation itself ends with goToPage(currentPage), so a page set by
		// reLoadView or by earlier scrolling is restored.
		if (!isInitialized || toPage < 0 || toPage >= pageViews.size())
			return;

		currentPage = toPage;
		isGotoPending = true;
		scrollToPage(toPage);
	}

	/*
	 * 获取当前页
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * 初始化PDF文档的页面视图
	 */
	private void initPdfDocument() {
		// For each page the crop box is used, falling back to the media box when the crop box has
		// zero width or height. After reducing the rotation modulo 360, a value of 90 or 270 swaps
		// width and height, so a 612x792 page rotated 450 degrees is laid out as 792x612. Layout
		// and the jump to currentPage follow once every page view exists.
		if (isInitialized) {
			return;
		}

		int viewWidth = getWidth();
		int viewHeight = getHeight();

		long pageCount = pdfDocument.getPages().getCount();
		Log.i(TAG, "====pdf init count:" + pageCount);
		for (int index = 0; index < pageCount; ++index) {
			PageHandwritingView pageView = new PageHandwritingView(this,
					index, pageLoader);
			pageViews.put(index, pageView);

			SPRect pageRect = pdfDocument.getPageBounds(index, SPBoxEnum.CROP);

			if (pageRect.width() == 0 || pageRect.height() == 0) {
				pageRect = pdfDocument.getPageBounds(index, SPBoxEnum.MEDIA);
			}

			long pageRotate = pdfDocument.getPageRotate(index);
			pageRotate %= 360;
			float pageHeight;
			float pageWidth;
			if (pageRotate == 90 || pageRotate == 270) {
				pageWidth = pageRect.height();
				pageHeight = pageRect.width();
			} else {
				pageHeight = pageRect.height();
				pageWidth = pageRect.width();
			}
			pageView.setPageSize(pageWidth, pageHeight);
			// 计算Zoom
			pageView.setAspectRatio(computeAspectRatio(viewWidth, pageWidth,
					viewHeight, pageHeight));
		}
		isInitialized = true;
		layoutPages();
		goToPage(currentPage);
		if (isHighLightField) { // 标注所有未签字域
			mFieldsRect = pdfDocument.getFields().getFieldsRects();
		}
		highLightColor = 0; // first search , need clear color
		
		Log.i(TAG, "====pdf init end");
	}
	
	/**
	 * SERIAL mode fits the page width; SINGLE mode fits the whole page by taking the smaller
	 * ratio. For a 1080x1920 view and a 612x792 page, both modes give 1.765; for a 792x612 page,
	 * SINGLE gives min(1.364, 3.137) = 1.364.
	 */
	private float computeAspectRatio(int viewWidth,float pageWidth,int viewHeight,float pageHeight){
		float aspectRatio = 0.0f;
		if (this.readMode == ReadMode.SERIAL) {
			aspectRatio = viewWidth / pageWidth;
		} else if (this.readMode == ReadMode.SINGLE) {
			float wRatio = viewWidth / pageWidth;
			float hRatio = viewHeight / pageHeight;
			aspectRatio = wRatio < hRatio ? wRatio : hRatio;
		}
		return aspectRatio;
	}
	
	private KgOfdDocument ofdDocument;

	/**
	 * Unlike PDF initialisation, this applies no rotation swap and loads no field rects. setDpi is
	 * called before any bounds are read, and elements 2 and 3 of each bounds array are taken as
	 * width and height.
	 */
	private void initOfdDocument() {
		Log.i(TAG, "====ofd init start");
		if (isInitialized) {
			return;
		}

		int viewWidth = getWidth();
		int viewHeight = getHeight();

		int pageCount = ofdDocument.countPages();
		ofdDocument.setDpi(1.0f, 0.0f);
		Log.i(TAG, "====ofd initOFD count:" + pageCount);
		for (int index = 0; index < pageCount; ++index) {
			PageHandwritingView pageView = new PageHandwritingView(this,
					index, pageLoader);
			pageViews.put(index, pageView);
			float[] rect = ofdDocument.getPageBounds(index);
			float pageWidth = rect[2];
			float pageHeight = rect[3];
			Log.i(TAG, "====ofd initOFD w & h: (" + pageWidth + ", "
					+ pageHeight + ")");
			pageView.setPageSize(pageWidth, pageHeight);
			// 计算Zoom
			pageView.setAspectRatio(computeAspectRatio(viewWidth, pageWidth,
					viewHeight, pageHeight));
		}
		isInitialized = true;
		layoutPages();
		goToPage(currentPage);
		Log.i(TAG, "====ofd init end");
	}

	/**
	 * reset the view parameters
	 */
	private void layoutPages() {
		// The aspect ratio is recomputed on every pass because the view size may have changed
		// since initialisation. In SERIAL mode pages are full content width and stacked with
		// zoomed gaps, and the trailing gap is removed: three pages of height 1400 at zoom 1 get
		// tops 0, 1405 and 2810, and contentHeight is 4210. In SINGLE mode each page is centred in
		// a slot as wide as the screen, and the slots run left to right.
		if (!isInitialized) {
			return;
		}
		int viewWidth = getWidth();
		landscapeWidth = viewWidth;
		// Stays at the first width seen until resetRotateParams copies the current width into it.
		if (portraitWidth == 0) {
			portraitWidth = landscapeWidth;
		}
		Log.i(TAG, "====landscapeWidth: " + landscapeWidth);
		Log.i(TAG, "====portraitWidth:" + portraitWidth);
		int viewHeight = getHeight();
		float zoom = getZoom();

		if (readMode == ReadMode.SERIAL) {
			float heightAccum = 0.0f;
			// 始终设置为屏幕宽度
			contentWidth = viewWidth * zoom;
			float zoomGap = PAGE_GAP * zoom;
			for (int index = 0; index < pageViews.size(); ++index) {
				PageHandwritingView pageView = pageViews.get(index);
				// 主要处理旋转的情况
				float pageAspectRatio = pageView.getAspectRatio();
				float newAspectRatio = computeAspectRatio(viewWidth,
						pageView.getPageWidth(),viewHeight,pageView.getPageHeight());
				if (pageView.getAspectRatio() == 0
						|| pageAspectRatio != newAspectRatio) {
					pageView.setAspectRatio(newAspectRatio);
				}

				float pageHeight = pageView.getScaledHeight(zoom);
				pageView.setPageBounds(new RectF(0, heightAccum, contentWidth,
						heightAccum + pageHeight));
				Log.i(TAG, "====invalidatePageSize page " + index + " bounds:("
						+ 0 + ", " + heightAccum + ", " + contentWidth + ", "
						+ (heightAccum + pageHeight) + ")");

				heightAccum += pageHeight;
				heightAccum += zoomGap;
			}
			// Removes the gap that the loop added after the last page.
			heightAccum -= zoomGap;
			// 设置整个容器的大小
			contentHeight = heightAccum;

			// 内容不足一屏时，将所有页面垂直居中
			if (viewHeight > heightAccum) {
				// When all the pages are shorter than the view, they are laid out again from a top
				// margin so the stack is centred vertically, and contentHeight is set to the view
				// height so the bottom limit becomes 0.
				float margin = (viewHeight - heightAccum) / 2;
				heightAccum = margin;
				for (int index = 0; index < pageViews.size(); ++index) {
					PageHandwritingView pageView = pageViews.get(index);
					float pageHeight = pageView.getScaledHeight(zoom);
					pageView.setPageBounds(new RectF(0, heightAccum,
							contentWidth, heightAccum + pageHeight));
					heightAccum += pageHeight;
					heightAccum += zoomGap;
				}
				contentHeight = viewHeight;
			}
		} else if (readMode == ReadMode.SINGLE) {
			float widthAccum = 0.0f;
			float zoomGap = PAGE_GAP * zoom;
			for (int index = 0; index < pageViews.size(); ++index) {
				PageHandwritingView pageView = pageViews.get(index);
				// 主要处理旋转的情况
				float pageAspectRatio = pageView.getAspectRatio();
				float newAspectRatio = computeAspectRatio(viewWidth,
						pageView.getPageWidth(),viewHeight,pageView.getPageHeight());
				if (pageView.getAspectRatio() == 0
						|| pageAspectRatio != newAspectRatio) {
					pageView.setAspectRatio(newAspectRatio);
				}

				float pageWidth = pageView.getScaledWidth(zoom);
				float pageHeight = pageView.getScaledHeight(zoom);
				int vCenter = 0;
				int hCenter = 0;
				if (pageHeight < viewHeight) {
					vCenter = (viewHeight - (int) pageHeight) / 2;
					
				}
				if (pageWidth < viewWidth) {
					hCenter = (viewWidth - (int) pageWidth) / 2;
					
				}
				// Ends up as the last page's height; getBottomLimit in SINGLE mode uses the
				// current page's bounds instead.
				contentHeight = pageHeight ;
				pageView.setPageBounds(new RectF(widthAccum + hCenter,
						0 + vCenter, widthAccum + hCenter + pageWidth,
						pageHeight + vCenter));
				 System.out
						 .println("====invalidatePageSize pageView "
						 + index + " bounds:(" +(widthAccum + hCenter) +
						 ", " + vCenter + ", " +
						 (widthAccum + hCenter + pageWidth) + ", " +
						 (pageHeight + vCenter) +
						 ")");

				// A 900-wide page in a 1080-wide view gets hCenter 90 and a 1080 slot; with gap 5
				// the next page's left edge is 1085 plus its own margin.
				widthAccum += pageWidth + hCenter*2;
				widthAccum += zoomGap;
			}
			widthAccum -= zoomGap;
			contentWidth = widthAccum;
		}
	}

	/**
	 * 布局变化（如旋转屏幕）后，按比例调整滚动位置
	 * 
	 * @param ratio
	 */
	private void adjustAfterLayout(float ratio) {
		// The moved listener is told the portrait/landscape width ratio first. The scroll is then
		// scaled by the ratio captured before layout. In SINGLE mode the current page is
		// re-centred horizontally; a page wider than the view is centred on its middle, so a
		// 2000-wide page at left 3000 in a 1080 view scrolls to 3460.
		if (!isInitialized) {
			return;
		}
		float scale = 1.0f;
		if (movedListener != null) {
			if(portraitWidth != 0){
				screenScale = (float)landscapeWidth/(float)portraitWidth;
				scale = screenScale;
			}
			movedListener.onSPViewSizeChanged(scale);
		}
		stopScroll();
		PageHandwritingView pageView = pageViews.get(0);
		if (pageView == null || pageView.pageBounds == null)
			return;

		scrollTo((int) (getScrollX() * ratio), (int) (getScrollY() * ratio));
		if (readMode == ReadMode.SINGLE) {
			RectF currPageBounds = getPageViewBounds(currentPage);
			Point currViewOffset = subScreenSizeOffset(
					(int) (currPageBounds.width()),
					(int) (currPageBounds.height()));
			int newX = (int) currPageBounds.left - currViewOffset.x ;
			if (currPageBounds.width() > getWidth()) {
				int offsetX = (int) (currPageBounds.width() - getWidth()) / 2;
				newX += offsetX;
			}
			scrollTo(Math.min(Math.max(newX, getLeftLimit()), getRightLimit()),
					Math.min(Math.max(getScrollY(), getTopLimit()),
							getBottomLimit()));
		}

	}

	private void stopScroll() {
		if (!scroller.isFinished())
			scroller.abortAnimation();
	}

	public float getZoom() {
		return zoomModel.getZoom();
	}

	public void setZoom(float zoom) {
		zoomModel.setZoom(zoom);
	}

	/**
	 * 缩放变化时重新布局，并按新旧缩放的比值调整滚动位置
	 * 
	 * @param newZoom
	 * @param oldZoom
	 */
	@Override
	public void zoomChanged(float newZoom, float oldZoom) {
		// isZooming stays true until commitZoom and keeps onScrollChanged from changing the page
		// mid-zoom. Layout runs first so the new bounds exist, then the search rects are rescaled,
		// and the scroll is chosen to keep the view centre fixed: with scrollX 0, width 1000 and
		// zoom 1 to 2, x = 500 × 2 − 500 = 500. In SINGLE mode the current page is then re-centred
		// in the same way as adjustAfterLayout.
		isZooming = true;
		stopScroll();
		float ratio = newZoom / oldZoom ;
		layoutPages();
		refreshSearchTextRect(newZoom,oldZoom,ratio);
		if (movedListener != null) {
			movedListener.onSPViewZoomChanged(ratio, ratio);
		}

		if (viewMovedListener != null) {
			viewMovedListener.onViewZoomChanged(newZoom, oldZoom);
		}

		// 以视图中心为基准，设置一下滚动条的位置
		int x = (int) ((getScrollX() + (getWidth() / 2)) * ratio - (getWidth() / 2));
		int y = (int) ((getScrollY() + (getHeight() / 2)) * ratio - (getHeight() / 2));
		scrollTo(x, y);
		if (readMode == ReadMode.SINGLE) {
			RectF currPageBounds = getPageViewBounds(currentPage);
			Point currViewOffset = subScreenSizeOffset(
					(int) (currPageBounds.width()),
					(int) (currPageBounds.height()));
			int newX = (int) currPageBounds.left - currViewOffset.x ;
			if (currPageBounds.width() > getWidth()) {
				int offsetX = (int) (currPageBounds.width() - getWidth()) / 2;								
				newX += offsetX;
			}
			scrollTo(Math.min(Math.max(newX, getLeftLimit()), getRightLimit()),
					Math.min(Math.max(getScrollY(), getTopLimit()),
							getBottomLimit()));
		}
		Log.d(TAG, "zoomChanged + " + newZoom);
	}

	/**
	 * ZoomListener接口的实现方法
	 * 
	 */
	@Override
	public void commitZoom() {
		// Called by the zoom model when a gesture ends, and after every layout; it reloads each
		// page's field rects, then lets onScrollChanged track pages again.
		for (int i = 0; i < pageViews.size(); ++i) {
			PageHandwritingView pageView = pageViews.get(i);
			pageView.onFieldRectsReady();
			pageView.updateFieldRects();
		}
		isZooming = false;
		invalidate();

		Log.d(TAG, "zoomChanged - commitZoom");
	}

	/**
	 * 刷新，用在保存签字以后图片刷新
	 */
	public void refresh(int pageIndex) {
		// Only the given page's field-rect state is reloaded; an index with no page view just
		// redraws.
		PageHandwritingView pageView = pageViews.get(pageIndex);
		if (pageView != null) {
			pageView.onFieldRectsReady();
		}
		invalidate();
	}

	/*
	 * 显示文档
	 */
	public void showDocument(ReadMode readMode, DocType type) {
		// Initialisation is posted so it runs after the view has been laid out, because the aspect
		// ratios come from getWidth and getHeight. The load-finished listener fires after the page
		// views exist.
		Log.d(TAG, "showDocument");
		this.readMode = readMode;
		mDocType = type;
		post(new Runnable() {
			@Override
			public void run() {
				if (mDocType == DocType.PDF) {
					initPdfDocument();
				} else if (mDocType == DocType.OFD) {
					initOfdDocument();
				}
				updateVisiblePages();
				if (pageLoadFinishListener != null) {
					pageLoadFinishListener.onPageLoadFinish();
				}
			}
		});
	}

	/**
	 * Used when the screen is rotated: resets the portrait width to the
	 * current view width.
	 */
	public void resetRotateParams() {
		portraitWidth = landscapeWidth;
	}

	/*
	 * 这里应该有一个方法管理这些坐标的一致性。在该管理器中，我们应该可以把 view coordinator→page
	 * coordinator→user coordinator 相互之间转换
	 */
	public SPAnnotation annotationOnTouch(PointF pt) {
		// pt is in view (screen) coordinates and is overwritten with user coordinates. The result
		// is null off any page or while the document is rendering.
		int index = pageIndexFromPoint(pt);
		Log.d(TAG, "pageIndex is " + index);
		if (index < 0)
			return null;

		if (pdfDocument.isRendering()) {
			return null;
		}

		coordinateViewToUser(index, pt);
		SPAnnotation annot = pdfDocument.getPages().getPage(index)
				.annotationFromPoint(pt.x, pt.y);
		return annot;
	}

	/**
	 * Converts with coordinateViewToPage (page units = device pixels ÷ aspect × zoom) and
	 * truncates to int before the hit test; pt is overwritten.
	 */
	public KgOfdAnnotation ofdAnnotationOnTouch(PointF pt){
		int index = pageIndexFromPoint(pt);
		Log.d(TAG, "pageIndex is " + index);
		if (index < 0)
			return null;

		if (ofdDocument.isRendering()) {
			return null;
		}

		coordinateViewToPage(index, pt);
		KgOfdAnnotation annot = ofdDocument.getPages().getPage(index)
				.annotationFromPoint((int)pt.x, (int)pt.y);
		return annot;
	}
	
	/**
	 * Same path as annotationOnTouch, but hit-tests only stamp annotations.
	 */
	public SPAnnotation stampAnnotationOnTouch(PointF pt) {
		int index = pageIndexFromPoint(pt);
		Log.d(TAG, "pageIndex is " + index);
		if (index < 0)
			return null;

		if (pdfDocument.isRendering()) {
			return null;
		}

		coordinateViewToUser(index, pt);
		SPAnnotation annot = pdfDocument.getPages().getPage(index)
				.stampAnnotationFromPoint(pt.x, pt.y);
		return annot;
	}

	/**
	 * 根据触发点得到field
	 */
	public SPField fieldOnTouch(PointF pt) {
		// Walks the field list from the root, skipping invisible fields and other pages. After the
		// first hit, a later hit replaces it only if it lies strictly inside it, so the innermost
		// of nested fields wins: A(0,0,100,100) then B(10,10,50,50) at point (20,20) returns B.
		// Overlapping fields that are not nested keep the earlier hit.
		int index = pageIndexFromPoint(pt);
		Log.d(TAG, "pageIndex is " + index);
		if (index < 0)
			return null;

		if (pdfDocument.isRendering()) {
			return null;
		}

		coordinateViewToUser(index, pt);
		SPFields fields = pdfDocument.getFields();
		SPField fieldLast = null;
		SPRect rcLast = null;
		for (SPField field = fields.getRootField(); field != null; field = field
				.getNext()) {
			if (field.isInvisible() || field.getPageIndex() != index)
				continue;

			SPRect rect = field.getRect();
			if (pt.x < rect.llx || pt.x > rect.urx || pt.y < rect.lly
					|| pt.y > rect.ury)
				continue; // 空白处

			// 已有命中的域时，只取完全包含在其中的域
			if (fieldLast != null) {
				if (!(rect.llx > rcLast.llx && rect.urx < rcLast.urx
						&& rect.lly > rcLast.lly && rect.ury < rcLast.ury)) {
					continue;
				}
			}

			fieldLast = field;
			rcLast = rect;
		}

		return fieldLast;
	}

	/**
	 * 根据点坐标，获取页码(这个页码是获得View时候的页码，不是真正的PageIndex)
	 * 
	 * @param pt
	 * @return
	 */
	public int pageIndexFromPoint(PointF pt) {
		// Screen coordinates are turned into content coordinates by adding the scroll offset. The
		// result is -1 in gaps between pages and, in SINGLE mode, in the centring margins, which
		// lie outside the page bounds.
		float curX = getScrollX();
		float curY = getScrollY();

		curX += pt.x;
		curY += pt.y;

		for (int i = 0; i < pageViews.size(); i++) {
			PageHandwritingView pageView = pageViews.get(i);
			RectF bds = pageView.getPageBounds2();
			if (bds.contains(curX, curY)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Besides the float test, a bounds rect truncated to ints is checked, so a point such as x
	 * 10.5 against a left edge of 10.7 still matches, because both truncate to 10.
	 */
	public int pageIndexFromPoint(float x, float y) {
		float curX = getScrollX();
		float curY = getScrollY();

		curX += x;
		curY += y;

		for (int i = 0; i < pageViews.size(); i++) {
			PageHandwritingView pageView = pageViews.get(i);
			RectF bds = pageView.getPageBounds2();
			Rect bd = new Rect((int)bds.left, (int)bds.top, (int)bds.right,(int)bds.bottom);  // 增加坐标转换
			if (bds.contains(curX, curY)) {
				return i;
			}
			
			if(bd.contains((int)curX, (int)curY)){
				return i;
			}
		}

		return -1;
	}
	
	
	/**
	 * Takes content coordinates directly, with no scroll offset added; the eraser, handwriting and
	 * scrollToRect pass points that already include the scroll.
	 */
	public int pageIndexFromPagePoint(float x, float y) {
		for (int i = 0; i < pageViews.size(); i++) {
			PageHandwritingView pageView = pageViews.get(i);
			RectF bds = pageView.getPageBounds2();    // 多页的时候，通过x,y的点，处理在某一页上的点
			Rect bd = new Rect((int)bds.left, (int)bds.top, (int)bds.right,(int)bds.bottom);  // 增加坐标转换
			if (bds.contains(x, y)) {
				return i;
			}
			
			if(bd.contains((int)x, (int)y)){
				return i;
			}
		}

		return -1;
	}

	/**
	 * 转换点的坐标系 view coordinator→page coordinator
	 * 
	 * @param pageIndex
	 * @param pt
	 */
	public void coordinateViewToPage(int pageIndex, PointF pt) {
		// Subtracts the page origin and divides by aspect ratio × zoom: with scrollY 2000, pt
		// (100, 300), page top 1405 and aspect 1.765 at zoom 1, the result is (56.7, 507.1). An
		// index out of range leaves pt unchanged.
		if (pageIndex < 0 || pageIndex >= pageViews.size())
			return;

		float curX = getScrollX();
		float curY = getScrollY();

		curX += pt.x;
		curY += pt.y;

		PageHandwritingView pageView = pageViews.get(pageIndex);
		RectF bds = pageView.getPageBounds2();
		curX -= bds.left;
		curY -= bds.top;

		float zoom = pageView.getAspectRatio() * getZoom(); // 更新
		curX /= zoom;
		curY /= zoom;

		pt.set(curX, curY);
	}

	/**
	 * Inverse of coordinateViewToPage, but the result is in content coordinates (no scroll
	 * subtracted); the index is not range-checked.
	 */
	public void coordinatePageToView(int pageIndex, float[] apt) {
		PageHandwritingView pageView = pageViews.get(pageIndex);
		RectF bds = pageView.getPageBounds2();
		float zoom = pageView.getAspectRatio() * getZoom(); // 更新
		apt[0] *= zoom;
		apt[1] *= zoom;
		apt[0] += bds.left;
		apt[1] += bds.top;
	}

	/**
	 * 转换点的坐标系,这里我们先将点放入PageView的坐标系
	 * 
	 * @param pageIndex
	 * @param pt
	 */
	public void coordinateViewToUser(int pageIndex, PointF pt) {
		// The device-to-page transform uses scale aspect × zoom and rotation 0, then page-to-user.
		// If the page fails to load, pt keeps its unconverted value.
		if (pageIndex < 0 || pageIndex >= pageViews.size())
			return;
		float curX = getScrollX();
		float curY = getScrollY();

		curX += pt.x;
		curY += pt.y;

		PageHandwritingView pageView = pageViews.get(pageIndex);
		RectF bds = pageView.getPageBounds2();
		curX -= bds.left;
		curY -= bds.top;

		float zoom = pageView.getAspectRatio() * getZoom(); // 更新

		float[] point = new float[2];
		point[0] = curX;
		point[1] = curY;
		SPPage page = pdfDocument.getPages().getPage(pageIndex);
		if (page.load()) {
			page.transformDevToPage(zoom, 0, point);
			page.transformPointPageToUser(point);
			pt.set(point[0], point[1]);
		}
	}
	
	/**
	 * Expects pt already relative to the page origin in device pixels: no scroll offset or page
	 * origin is removed.
	 */
	public void coorViewToUser(int pageIndex, PointF pt) {
		if (pageIndex < 0 || pageIndex >= pageViews.size())
			return;
		float curX = pt.x;
		float curY = pt.y;

		PageHandwritingView pageView = pageViews.get(pageIndex);

		float zoom = pageView.getAspectRatio() * getZoom(); // 更新

		float[] point = new float[2];
		point[0] = curX;
		point[1] = curY;
		SPPage page = pdfDocument.getPages().getPage(pageIndex);
		if (page.load()) {
			page.transformDevToPage(zoom, 0, point);
			page.transformPointPageToUser(point);
			pt.set(point[0], point[1]);
		}
	}

	/**
	 * 将point的点从view coordinate 转换到 user coordinate
	 * 
	 * @param pageIndex
	 * @param apt
	 *            通过该点，转换出
	 * @see SPView.coordinateViewToUser
	 */
	public void coordinateViewToUser(int pageIndex, float[] apt) {
		PointF pt = new PointF(apt[0], apt[1]);
		coordinateViewToUser(pageIndex, pt);
		apt[0] = pt.x;
		apt[1] = pt.y;
	}

	/**
	 * The two corners are converted independently, and the rect is set from them without
	 * reordering.
	 */
	public void coordinateViewToUser(int pageIndex, RectF rect) {
		PointF ptlt = new PointF(rect.left, rect.top);
		PointF ptrb = new PointF(rect.right, rect.bottom);
		coordinateViewToUser(pageIndex, ptlt);
		coordinateViewToUser(pageIndex, ptrb);

		rect.set(ptlt.x, ptlt.y, ptrb.x, ptrb.y);
	}

	/**
	 * user coordinate →view coordinate
	 * 
	 * @param pageIndex
	 * @param apt
	 */
	public void coordinateUserToView(int pageIndex, float[] apt) {
		// With no PDF document the user/page transforms are skipped, so only the page origin is
		// added to apt.
		PageHandwritingView pageView = pageViews.get(pageIndex);
		RectF bds = pageView.getPageBounds2();
		float zoom = pageView.getAspectRatio() * getZoom(); // 更新

		if (pdfDocument != null) {
			SPPage page = pdfDocument.getPages().getPage(pageIndex);
			if (page.load()) {
				page.transformPointUserToPage(apt);
				page.transformPageToDev(zoom, 0, apt);
			}
		}
		apt[0] += bds.left;
		apt[1] += bds.top;
	}

	/**
	 * 得到真正的缩放数值
	 * 
	 * @param pageIndex
	 * @return
	 */
	public float getPageRealZoom(int pageIndex) {
		// Multiplies the page's fit ratio by the user zoom, the same scale the coordinate
		// conversions use.
		PageHandwritingView pageView = pageViews.get(pageIndex);
		return pageView.getAspectRatio() * getZoom();
	}

	/**
	 * 返回当前的View页面，以及它在当前View下的位置，注意这里的rect也是被缩放过的
	 * 
	 * @param pageIndex
	 * @return
	 */
	public RectF getPageViewBounds(int pageIndex) {
		// Returns null outside the page range; flipPage and snapToPage rely on this at the first
		// and last pages.
		if (pageIndex < 0 || pageIndex >= pageViews.size())
			return null;
		return pageViews.get(pageIndex).getPageBounds2();
	}

	public int getPageCounts() {
		if (pageViews != null) {
			return pageViews.size();
		}
		return 0;
	}

	/**
	 * 得到的位置，在第一个PageView中位置 [0,0]
	 * 
	 * @param pageIndex
	 * @return
	 */
	public RectF getPageView1fBounds(int pageIndex) {
		return pageViews.get(pageIndex).getScaledBounds();
	}

	public void refreshUnsignedRect(int pageIndex) {
		PageHandwritingView pageView = pageViews.get(pageIndex);
		pageView.loadUnsignedFieldRects();
		pageView.onFieldRectsReady();
	}

	/**
	 * All page views are discarded and rebuilt through showDocument; currentPage is kept unless
	 * isGotoTop, so initialisation jumps back to it.
	 */
	public void reLoadView(ReadMode mode, boolean isGotoTop) {
		readMode = mode;
		pageViews.clear();
		isInitialized = false;
		stopScroll();
		if (isGotoTop)
			currentPage = 0;
		showDocument(readMode, mDocType);
	}

	public void reLoadFieldRects() {
		mFieldsRect.clear();
		mFieldsRect = pdfDocument.getFields().getFieldsRects();
	}

	public void stopVelocity() {
		if (velocityTracker != null) {
			velocityTracker.clear();
		}
	}

	/**
	 * 通过destnation跳转
	 * 
	 * @param dest
	 */
	public void gotoDestination(SPDestination dest) {
		// Only GOTO destinations are followed. All four coordinates at the default value means a
		// plain page jump. Otherwise missing left/bottom become 0, missing right/top copy them,
		// and negatives clamp to 0. The animation starts at (0,0) and moves by the converted
		// point, so it runs from the origin rather than from the current scroll, and isGotoPending
		// is not set.
		if (dest == null
				|| dest.getType() != SPDestination.DestType.GOTO.ordinal())
			return;

		int pageIndex = dest.getGotoPageIndex();
		SPRect rect = dest.getGotoPageRect();
		if (pageIndex < 0 || pageIndex >= pdfDocument.getPages().getCount())
			return; // invalid page index

		if (rect.llx == SPDestination.DEST_USE_DEFAULT
				&& rect.lly == SPDestination.DEST_USE_DEFAULT
				&& rect.urx == SPDestination.DEST_USE_DEFAULT
				&& rect.ury == SPDestination.DEST_USE_DEFAULT) {
			goToPage(pageIndex);
			return;
		}

		if (rect.llx == SPDestination.DEST_USE_DEFAULT) {
			rect.llx = 0;
		}
		if (rect.lly == SPDestination.DEST_USE_DEFAULT) {
			rect.lly = 0;
		}

		if (rect.urx == SPDestination.DEST_USE_DEFAULT) {
			rect.urx = rect.llx;
		}
		if (rect.ury == SPDestination.DEST_USE_DEFAULT) {
			rect.ury = rect.lly;
		}

		if (rect.llx < 0) {
			rect.llx = 0;
		}

		if (rect.lly < 0) {
			rect.lly = 0;
		}

		if (rect.urx < 0) {
			rect.urx = 0;
		}

		if (rect.ury < 0) {
			rect.ury = 0;
		}
		float[] pt = new float[2];
		pt[0] = rect.llx;
		pt[1] = rect.ury; // reset to left top
		coordinateUserToView(pageIndex, pt);

		// 目标位置过于靠近下一页时，向上调整
		if (pageIndex + 1 < pageViews.size()) {
			int distance = getHeight() / 2;
			PageHandwritingView pageView = pageViews.get(pageIndex + 1);
			float top = pageView.getPageBounds2().top;
			float centerLine = pt[1] + distance;
			if (centerLine >= top) {
				pt[1] -= centerLine - top + 3;
			}
		}
		scroller.startScroll(0, 0, (int) pt[0], (int) pt[1]);
		invalidate();
	}

	/**
	 * Any previous results are cleared first. A non-zero colour replaces highlightColor. Each hit
	 * is converted to a content-space rect from its top-left and bottom-right corners and stored
	 * both per page and in the flat list. The first hit is scrolled into view; with no hits the
	 * method returns null.
	 */
	public ArrayList<RectF> searchText(String text, int highLightColorSearch) {
		if (highLightColorSearch != 0) {
			highLightColor = highLightColorSearch;
		}
		mRectLists = new ArrayList<RectF>();
		if (mSearchTextRect.size() != 0) {
			mSearchTextRect.clear();
		}
		if (mCurrRect != null) {
			mCurrRect = null;
			currentSearchIndex = 0;
		}

		float[][] points = new float[2][2];

		if (mDocType == DocType.PDF) {
			SPRect rect = null;
		
			for (int i = 0; i < pdfDocument.getPages().getCount(); i++) {
				ArrayList<RectF> viewRects = new ArrayList<RectF>();
				pdfDocument.getPages().getPage(i)
						.searchFirst(text, false, false);
				// For PDF pages a result rect is read only after searchNext returns true.
				while (pdfDocument.getPages().getPage(i).searchNext()) {
					rect = pdfDocument.getPages().getPage(i).searchResultRect();
					points[0][0] = rect.llx;
					points[0][1] = rect.ury;
					points[1][0] = rect.urx;
					points[1][1] = rect.lly;
					coordinateUserToView(i, points[0]);
					coordinateUserToView(i, points[1]);
					RectF viewRC = new RectF(points[0][0], points[0][1],
							points[1][0], points[1][1]);
					viewRects.add(viewRC);
				}
				if (viewRects.size() != 0) {
					mSearchTextRect.put(i, viewRects);
					mRectLists.addAll(viewRects);
				}
			}
		} else if (mDocType == DocType.OFD) {
			for (int i = 0; i < ofdDocument.countPages(); i++) {
				ArrayList<RectF> viewRects = new ArrayList<RectF>();
				Log.i(TAG, "====search Text page");
				KgOfdPage page = ofdDocument.getPages().getPage(i);
				page.searchFirst(text, false, false, false);
				// For OFD pages the first result is read right after searchFirst, and further
				// results are read after each searchNext; elements 0–1 and 2–3 give the two
				// corners.
				float[] rectFirst = page.searchResultRect();
				if (rectFirst != null) {
					points[0][0] = rectFirst[0];
					points[0][1] = rectFirst[1];
					points[1][0] = rectFirst[2];
					points[1][1] = rectFirst[3];
					coordinatePageToView(i, points[0]);
					coordinatePageToView(i, points[1]);
					RectF viewRC = new RectF(points[0][0], points[0][1],
							points[1][0], points[1][1]);
					viewRects.add(viewRC);
					while (page.searchNext()) {
						float[] rect = page.searchResultRect();
						points[0][0] = rect[0];
						points[0][1] = rect[1];
						points[1][0] = rect[2];
						points[1][1] = rect[3];
						coordinatePageToView(i, points[0]);
						coordinatePageToView(i, points[1]);
						RectF viewRC2 = new RectF(points[0][0], points[0][1],
								points[1][0], points[1][1]);
						viewRects.add(viewRC2);
					}
				}
				if (viewRects.size() != 0) {
					mSearchTextRect.put(i, viewRects);
					mRectLists.addAll(viewRects);
				}
			}
		}

		if (mSearchTextRect.size() != 0 && mRectLists.size() != 0) {
			mCurrRect = mRectLists.get(0);
			currentSearchIndex = 0;
			scrollToRect(mCurrRect);
		} else {
			mRectLists = null;
		}

		invalidate();
		return mRectLists;

	}

	/*
	 * 搜索文档的下一个字符串
	 * 
	 * @param isLoopSearch 搜索完成后是否循环到第一个
	 * 
	 */
	public int searchTextNext(boolean isLoopSearch) {
		// Returns -1 when there are no results. At the last hit without looping, the index stays
		// and nothing scrolls; with looping, index 2 of 3 wraps to 0.
		if (mRectLists == null || mRectLists.size() == 0) {
			return -1;
		}
		if (mCurrRect == null) {
			mCurrRect = new RectF();
		}
		if ((currentSearchIndex + 1) < mRectLists.size()) {
			currentSearchIndex++;
			mCurrRect = mRectLists.get(currentSearchIndex);
			scrollToRect(mCurrRect);
			invalidate();
		} else if (isLoopSearch) {
			if ((currentSearchIndex + 1) >= mRectLists.size()) {
				currentSearchIndex = 0;
				mCurrRect = mRectLists.get(currentSearchIndex);
				scrollToRect(mCurrRect);
				invalidate();
			}
		}

		return currentSearchIndex;
	}

	/*
	 * 搜索文档的前一个字符串
	 * 
	 * @param isLoopSearch 搜索完成后是否循环到最后一个
	 * 
	 */
	public int searchTextPrevious(boolean isLoopSearch) {

		// Mirrors searchTextNext: at index 0 with looping it wraps to the last hit; without
		// looping it stays at 0.
		if (mRectLists == null || mRectLists.size() == 0) {
			return -1;
		}

		if ((currentSearchIndex - 1) >= 0) {

			currentSearchIndex--;
			mCurrRect = mRectLists.get(currentSearchIndex);
			scrollToRect(mCurrRect);
			invalidate();
		} else if (isLoopSearch) {
			if ((currentSearchIndex - 1) < 0) {
				currentSearchIndex = mRectLists.size() - 1;
				mCurrRect = mRectLists.get(currentSearchIndex);
				scrollToRect(mCurrRect);
				invalidate();
			}
		}

		return currentSearchIndex;
	}

	/**
	 * 滚动到当前矩形
	 * 
	 * @param rectF
	 */
	private void scrollToRect(RectF rectF) {

		// In SERIAL mode the rect's top-left corner is centred in the view, and scrollTo clamps
		// the result. In SINGLE mode the page is found from that corner, x is clamped to the
		// page's slot (page plus margins) so a neighbour page is not shown, and currentPage
		// follows the hit.
		if (readMode == ReadMode.SERIAL) {
			scrollTo(Math.round(rectF.left - getWidth() / 2),
					Math.round(rectF.top) - getHeight() / 2);
		} else if (readMode == ReadMode.SINGLE) {
			int pageIndex = pageIndexFromPagePoint(rectF.left, rectF.top);
			RectF bounds = getPageViewBounds(pageIndex);
			Point offset = subScreenSizeOffset((int) bounds.width(),
					(int) bounds.height());

			int x = Math.round(rectF.left - getWidth() / 2);
			int leftLimit = (int) bounds.left - offset.x;
			int y = Math.round(rectF.top) - getHeight() / 2;
			int rightLimit = (int) bounds.right + offset.x - getWidth();
			scrollTo(Math.min(Math.max(x, leftLimit), rightLimit),
					Math.min(Math.max(y, getTopLimit()), getBottomLimit()));
			currentPage = pageIndex;
		}
	}

	/**
	 * Cleared and set to null by the next touch event.
	 */
	public HashMap<Integer, ArrayList<RectF>> mOfdCustomtagRect = new HashMap<Integer, ArrayList<RectF>>();

	/**
	 * The caller's map itself is stored, so clearing it on the next touch also empties the
	 * caller's map.
	 */
	public void gotoCustomtag(HashMap<Integer, ArrayList<RectF>> rectMaps,
			RectF rectF) {
		mOfdCustomtagRect = rectMaps;
		scrollToRect(rectF);
		invalidate();
	}
	/**
	 * 设置View的滚动监听器
	 * 
	 * @param listener
	 */
	public void setSPViewMovedListener(OnSPViewMovedListener listener) {
		movedListener = listener;
	}

	/**
	 * 设置单页视图大图保存监听
	 */
	public void setOnSingleViewSaveListener(OnSingleViewSaveListener listener) {
		// The same listener is also handed to the multi-touch helper.
		singleViewSaveListener = listener;
		multiTouchZoom.setSingleViewSaveListener(listener);
	}

	public float getPageViewAspectRatio(int pageIndex) {
		PageHandwritingView pageView = pageViews.get(pageIndex);
		return pageView.getAspectRatio();
	}

	/**
	 * 设置SPView给了PageChangeListener
	 * 
	 * @param listener
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	/**
	 * 设置阅读器文档加载完成监听
	 * 
	 * @param listener
	 */
	public void setOnPageLoadFinishListener(OnPageLoadFinishListener listener) {
		pageLoadFinishListener = listener;
	}

	/**
	 * 设置阅读器View移动事件监听
	 * 
	 * @param listener
	 */
	public void setOnViewMovedListener(OnViewMovedListener listener) {
		viewMovedListener = listener;
	}

	/**
	 * 切换手写模式
	 * 
	 * @param b
	 */
	public void setHandwritingStatus(boolean b) {
		isHandwritingMode = b;
	}

	/**
	 * 
	 * @param b
	 */
	public void setEraserStatus(boolean b) {
		isEraserMode = b;
	}

	/**
	 * 
	 * @return
	 */
	public boolean getEraserStatus() {

		return isEraserMode;
	}

	/**
	 * 
	 * @param b
	 */
	public void setCanEraser(boolean b) {
		canEraser = b;
	}

	/**
	 * 允许撤销的笔迹列表
	 */
	public LinkedList<PenStroke> mRedoStrokes = new LinkedList<PenStroke>();
	// -- 保存图像，保存文件，画笔数据 引用保存
	private Bitmap signatureBitmap;
	/**
	 * Backed by a bitmap the size of the view; strokes are drawn into it at content position ×
	 * zoom minus the visible rect origin.
	 */
	private Canvas signatureCanvas;

	/**
	 * undo handwriting,移出最后一笔，加入mRedoStrokes，重绘所有笔迹
	 */
	public void undoHandwriting() {
		// Two histories are undone together. handwritingPage names the page that owns the most
		// recent page-level stroke, and that page's last stroke moves to redoStrokes. Separately,
		// the last view-level stroke moves to mRedoStrokes, and the bitmap is rebuilt for the
		// visible area.
		if (handwritingPage.size() > 0) {
			int index = handwritingPage.removeLast();
			PageHandwritingView pageView = pageViews.get(index);
			if (pageView.strokes.size() > 0) {
				redoStrokes.add(new SPStrokeInfo(index, pageView.strokes.removeLast()));
				pageView.renderHandwriting();
			}
		}
		if (mKGHandwritingStrokes.size() > 0) {
			mRedoStrokes.add(mKGHandwritingStrokes.removeLast());
			// 重新绘制
			renderHandwriting(getViewRect());
			invalidate();
		}
	}

	/**
	 * Mirrors undoHandwriting: the page index is pushed back onto handwritingPage with the stroke,
	 * and the view-level stroke is appended and re-rendered.
	 */
	public void redoHandwriting() {
		if (redoStrokes.size() > 0) {
			SPStrokeInfo info = redoStrokes.removeLast();
			handwritingPage.add(info.getPageIndex());
			pageViews.get(info.getPageIndex()).strokes.add(info.getStroke());
			pageViews.get(info.getPageIndex()).renderHandwriting();
		}
		if (mRedoStrokes.size() > 0) {
			mKGHandwritingStrokes.add(mRedoStrokes.removeLast());
			// 重新绘制
			renderHandwriting(getViewRect());
			invalidate();
		}
	}

	/**
	 * eraser event for eraser earse the handwriting
	 * 
	 * @param ev
	 */
	public void eraserEvent(MotionEvent ev) {
		// Coordinates are made content-relative before the page lookup. The page view receives
		// erase calls only when the point is on a page, while eraseAt runs for view-level strokes
		// in every case.
		float eventX = ev.getX() + getScrollX();
		float eventY = ev.getY() + getScrollY();
		int index = pageIndexFromPagePoint(eventX, eventY);
		PageHandwritingView pageView = index < 0 ? null : pageViews.get(index);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (pageView != null) {
				pageView.eraseTouchDown(eventX, eventY, ev);
			}
			eraseAt(eventX, eventY, ev);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (pageView != null) {
				pageView.eraseTouchUp(eventX, eventY, ev);
			}
			eraseAt(eventX, eventY, ev);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (pageView != null) {
				pageView.eraseTouchMove(eventX, eventY, ev, getScrollY());
			}
			eraseAt(eventX, eventY, ev);
			invalidate();
			break;
		}
	}

	/**
	 * 手写模式下处理手写笔的触摸事件，按下、移动、抬起时分别绘制笔迹
	 * 
	 * @param ev
	 */
	private void handleHandwritingTouch(MotionEvent ev) {
		// The page is chosen on ACTION_DOWN and kept for the whole stroke, so a stroke that
		// crosses into another page stays with the first one. Each point goes both to the page
		// view and to the view-level stroke list; timedPoint is passed as null.
		int scrollX = getScrollX();
		int scrollY = getScrollY();

		float eventX = ev.getX() + scrollX; // view coordinate
		float eventY = ev.getY() + scrollY;
		float eventP = ev.getPressure();
		SPTimedPoint timedPoint = null;
		int toolType = ev.getToolType(ev.getActionIndex());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int index = pageIndexFromPagePoint(eventX, eventY);
			handwritingPageView = index < 0 ? null : pageViews.get(index);
			if (handwritingPageView != null) {
				handwritingPageView.startStroke(ev, eventX, eventY, eventP, toolType, timedPoint);
			}
			touch_down(ev, eventX, eventY, eventP, toolType, timedPoint,
					scrollX, scrollY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (handwritingPageView != null) {
				handwritingPageView.moveStroke(eventX, eventY, eventP, toolType, timedPoint, ev, scrollX, scrollY);
			}
			touch_move(eventX, eventY, eventP, toolType, timedPoint, ev,
					scrollX, scrollY);
			break;
		case MotionEvent.ACTION_UP:
			if (handwritingPageView != null) {
				handwritingPageView.endStroke(ev, eventX, eventY, eventP,
						toolType, timedPoint);
			}
			touch_up(ev, eventX, eventY, eventP, toolType, timedPoint, scrollX,
					scrollY);
			break;
		}
		invalidate();
	}

	/* allow clear the paint */
	private Paint clearPaint = new Paint();
	/**
	 * Bounds of the stroke being drawn, in zoom-independent coordinates; touch_down resets it.
	 */
	public RectF mDirtyStrokeRect = new RectF();

	HandwritingRenderer handwritingRenderer;
	private PenStroke currentStroke;
	/**
	 * View-level strokes in drawing order; rendering replays them from first to last.
	 */
	public LinkedList<PenStroke> mKGHandwritingStrokes = new LinkedList<PenStroke>();
	/**
	 * Also used as padding around dirty rects so that thick stroke edges are cleared and redrawn.
	 */
	public float mMaxWidth = 10.0f;
	public int mPenType = 0;
	public int mColor = Color.BLACK;
	private PenStroke lastStroke; // 记录上次绘画的stroke

	private Path strokePath = new Path();
	private Paint strokePaint = createStrokePaint();
	public static final int ID_ONPREPAREPATH = 0;
	public static final int ID_ONADDMOVETO = 1;
	public static final int ID_ONADDBEZIERPATH = 2;
	public static final int ID_ONCLOSEPATH = 3;
	public static final int ID_ONFILLPATH = 4;

	private boolean isRenderLocked = false;

	/*
	 * 创建绘画参数信息
	 */
	private Paint createStrokePaint() {
		// The SRC mode makes fills replace pixels instead of blending. Because field initialisers
		// run in textual order, mColor is already BLACK when this runs; drawStroke resets the
		// colour for each stroke.
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(mColor);
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		return strokePaint;
	}

	/**
	 * 确保笔迹画布的存在
	 */
	public void ensureSignatureBitmap() {
		// Created once at the current view size. clearPaint is transparent with SRC mode, so
		// drawing a rect with it erases that area.
		if (signatureBitmap == null) {
			signatureBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			signatureCanvas = new Canvas(signatureBitmap);
			signatureCanvas
					.setDrawFilter(new PaintFlagsDrawFilter(0,
							Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

			// 初始化一些基本信息
			clearPaint.setColor(Color.TRANSPARENT);
			clearPaint.setStyle(Paint.Style.FILL);
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}
	}

	/**
	 * 当条第一次点击的时候，执行的操作
	 * 
	 * @param event
	 * @param evX
	 * @param evY
	 * @param evP
	 * @param toolType
	 * @param timedPoint
	 * @param scrollX
	 * @param scrollY
	 */
	public void touch_down(MotionEvent event, float evX, float evY, float evP,
			int toolType, SPTimedPoint timedPoint, int scrollX, int scrollY) {
		// 设置临时笔画，当移动的时候，保存轨迹，当释放的时候，完成笔迹的保存
		// 设置canvas
		ensureHandwritingRenderer();
		// The renderer's draw listener is pointed at the bitmap canvas, shared path and paint.
		// Points are stored divided by zoom so strokes are independent of zoom: a press at content
		// (400, 600) at zoom 2 is stored as (200, 300), with action 0. The stroke is appended at
		// press time so redraws during the move already include it.
		ensureSignatureBitmap();
		PenListener drawListener = PenListenerFactory.getInstance()
				.createListener(PenListenerFactory.ListenerType.DRAW);
		drawListener.setCanvas(signatureCanvas);
		drawListener.setPath(strokePath);
		drawListener.setPaint(strokePaint);
		handwritingRenderer.setListener(drawListener);

		mDirtyStrokeRect.setEmpty();

		float zoom = getZoom();

		currentStroke = new PenStroke();
		currentStroke.setPenType(mPenType); // setting pentype
		currentStroke.setColor(mColor); // 绘画颜色
		currentStroke.setZoom(zoom);

		// 画笔宽度，默认maxWidth 10
		currentStroke.setMaxWidth(mMaxWidth);

		Log.i(TAG, "====touchDown x&y:" + evX + "," + evY);
		float x = evX / zoom;
		float y = evY / zoom;
		// 点类型：0 按下，2 移动，1 抬起
		currentStroke.addPoint(new PenPoint(x, y, evP, 0.0f));

		expandDirtyRect(x, y);
		mKGHandwritingStrokes.add(currentStroke);
	}

	/* touch move point */
	public void touch_move(float evX, float evY, float evP, int toolType,
			SPTimedPoint timedPoint, MotionEvent event, int scrollX, int scrollY) {
		// Historical samples batched into the event are added first, so fast movement keeps every
		// point. They are offset by the scroll captured for this event, and then the dirty area is
		// redrawn.
		Log.i(TAG, "====touchMove called.");
		float eventHX = 0;
		float eventHY = 0;
		float eventHP = 0;

		int historySize = event.getHistorySize();
		float zoom = getZoom();
		for (int i = 0; i < historySize; i++) {
			eventHX = event.getHistoricalX(i) + scrollX;
			eventHY = event.getHistoricalY(i) + scrollY;
			eventHP = event.getHistoricalPressure(i);
			currentStroke.addPoint(new PenPoint(eventHX / zoom, eventHY / zoom,
					eventHP, 2.0f));
		}
		currentStroke.addPoint(new PenPoint(evX / zoom, evY / zoom, evP, 2.0f));

		expandDirtyRect(evX / zoom, evY / zoom);
		currentStroke.setBounds(mDirtyStrokeRect);

		// 移动画笔
		drawDirtyStrokes();
	}

	/**
	 * 当松开的时候，结束绘画，保存相关信息
	 * 
	 * @param event
	 * @param evX
	 * @param evY
	 * @param evP
	 * @param toolType
	 * @param timedPoint
	 * @param scrollX
	 * @param scrollY
	 */
	public void touch_up(MotionEvent event, float evX, float evY, float evP,
			int toolType, SPTimedPoint timedPoint, int scrollX, int scrollY) {
		// 绘画当前笔迹,同时将划动的轨迹最后一个点绘制出来
		float zoom = getZoom();
		// The final point uses action 1; after the redraw currentStroke is cleared, so the next
		// stroke needs a new touch_down.
		currentStroke.addPoint(new PenPoint(evX / zoom, evY / zoom, evP, 1.0f));

		expandDirtyRect(evX / zoom, evY / zoom);

		currentStroke.setBounds(mDirtyStrokeRect);
		drawDirtyStrokes();

		currentStroke = null;
	}

	/**
	 * 绘制修改的线条
	 */
	private void drawDirtyStrokes() {
		// The stroke bounds are converted to bitmap space and padded by mMaxWidth: bounds
		// (100,100,150,120) at zoom 2 with view origin (0,100) and width 10 give (190,90,310,150).
		// That area is cleared, then every stroke whose padded bounds are not rejected by the clip
		// is replayed, so older strokes under the new one reappear.
		signatureCanvas.save();

		float zoom = getZoom();
		RectF visibleRect = getViewRect();

		RectF dirtyRect = new RectF(currentStroke.getBounds());
		dirtyRect.set(dirtyRect.left * zoom - mMaxWidth - visibleRect.left,
				dirtyRect.top * zoom - mMaxWidth - visibleRect.top,
				dirtyRect.right * zoom + mMaxWidth - visibleRect.left,
				dirtyRect.bottom * zoom + mMaxWidth - visibleRect.top);
		signatureCanvas.clipRect(dirtyRect);

		signatureCanvas.drawRect(dirtyRect, clearPaint);

		for (PenStroke stroke : mKGHandwritingStrokes) {
			lastStroke = stroke;

			RectF orgStrokeRect =  new RectF(stroke.getBounds());
			RectF strokeRect = new RectF(orgStrokeRect.left * zoom - mMaxWidth - visibleRect.left,
					orgStrokeRect.top * zoom - mMaxWidth - visibleRect.top,
					orgStrokeRect.right * zoom + mMaxWidth - visibleRect.left,
					orgStrokeRect.bottom * zoom + mMaxWidth - visibleRect.top);
			if (!signatureCanvas.quickReject(strokeRect,
					Canvas.EdgeType.AA)) {
				handwritingRenderer.setPenStyle(stroke.getPenStyle());
				for (PenPoint point : stroke.getPoints()) {
					if (point.action == 0.0f) {
						handwritingRenderer.startStroke(point.x * zoom
								- visibleRect.left, point.y * zoom
								- visibleRect.top, point.pressure);
					} else if (point.action == 2.0f) {
						handwritingRenderer.addPoint(point.x * zoom
								- visibleRect.left, point.y * zoom
								- visibleRect.top, point.pressure, false);
					} else if (point.action == 1.0f) {
						handwritingRenderer.endStroke(point.x * zoom
								- visibleRect.left, point.y * zoom
								- visibleRect.top, point.pressure, false);
					}
				}
				handwritingRenderer.drawPath();
			}
		}

		signatureCanvas.restore();
		RectF orgDirtyRect =  new RectF(currentStroke.getBounds());
		Rect rect = new Rect ((int)(orgDirtyRect.left * zoom),
								(int)(orgDirtyRect.top * zoom),
								(int)(orgDirtyRect.right * zoom),
								(int)(orgDirtyRect.bottom * zoom));
		invalidate(rect);
	}

	/**
	 * A singleton renderer is kept even when init fails; anti-aliasing and width are applied only
	 * after a successful init.
	 */
	private void ensureHandwritingRenderer() {
		if (handwritingRenderer != null)
			return;

		handwritingRenderer = HandwritingRenderer.getInstance();
		if (handwritingRenderer.init()) {
			handwritingRenderer.setAntiAlias(true); // antiAlias
			handwritingRenderer.setMaxWidth(mMaxWidth);
		}
	}

	/**
	 * 移动过程中，扩展笔迹的脏矩形
	 * 
	 * @param historicalX
	 *            已除以缩放比例的x坐标
	 * @param historicalY
	 *            已除以缩放比例的y坐标
	 */
	private void expandDirtyRect(float historicalX, float historicalY) {
		// A rect with all four edges zero is treated as empty and seeded with the point; otherwise
		// it grows, e.g. (10,10,10,10) with point (5,20) becomes (5,10,10,20).
		if (mDirtyStrokeRect.left == 0 && mDirtyStrokeRect.top == 0
				&& mDirtyStrokeRect.right == 0
				&& mDirtyStrokeRect.bottom == 0) {
			mDirtyStrokeRect.left = historicalX;
			mDirtyStrokeRect.top = historicalY;
			mDirtyStrokeRect.right = historicalX;
			mDirtyStrokeRect.bottom = historicalY;
		} else {
			if (historicalX < mDirtyStrokeRect.left) {
				mDirtyStrokeRect.left = historicalX;
			} else if (historicalX > mDirtyStrokeRect.right) {
				mDirtyStrokeRect.right = historicalX;
			}

			if (historicalY < mDirtyStrokeRect.top) {
				mDirtyStrokeRect.top = historicalY;
			} else if (historicalY > mDirtyStrokeRect.bottom) {
				mDirtyStrokeRect.bottom = historicalY;
			}
		}
	}

	/**
	 * 重新创建画布并绘制所有笔迹
	 * 
	 * @param visibleRect
	 */
	private void renderHandwriting(RectF visibleRect) {
		// The old bitmap is recycled and a blank one created, then each view-level stroke that
		// meets visibleRect is replayed. Each stroke gets a fresh draw listener.
		if (isRenderLocked) {
			return;
		}
		Log.i(TAG, "====renderCanvas");
		if (signatureBitmap != null) {
			signatureBitmap.recycle();
			signatureBitmap = null;
			System.gc();
		}
		ensureSignatureBitmap();

		// 只绘制可见区域
		float zoom = getZoom();

		RectF visibleRectF = visibleRect;
		Log.i(TAG, "====renderCanvas visibleRectF:" + visibleRectF);

		Log.i(TAG, "====renderCanvas strokes size:"
				+ mKGHandwritingStrokes.size());
		for (PenStroke stroke : mKGHandwritingStrokes) {
			PenListener drawListener = PenListenerFactory.getInstance()
					.createListener(PenListenerFactory.ListenerType.DRAW);
			drawListener.setCanvas(signatureCanvas);
			drawListener.setPath(strokePath);
			drawListener.setPaint(strokePaint);
			handwritingRenderer.setListener(drawListener);

			// 绘制该笔迹
			drawStroke(stroke, true, zoom, visibleRectF);
		}
		Log.i(TAG, "====renderCanvas end");
	}

	/**
	 * Strokes whose zoomed bounds (without width padding) miss the visible area are skipped.
	 * Pressure is scaled by the current zoom over the stroke's recorded zoom: a stroke drawn at
	 * zoom 1 and shown at zoom 2 passes pressure × 2.
	 */
	private void drawStroke(PenStroke stroke, boolean isDrawPath,
			float zoom, RectF visibleRectF) {
		// 首先判断笔迹是否在可视区域内
		RectF dirtyRect = stroke.getBounds();
		RectF scaleDirtyRect = new RectF(dirtyRect.left * zoom
				- visibleRectF.left, dirtyRect.top * zoom - visibleRectF.top,
				dirtyRect.right * zoom - visibleRectF.left,
				dirtyRect.bottom * zoom - visibleRectF.top);
		RectF newVisibleRect = new RectF(0, 0, visibleRectF.width(),
				visibleRectF.height());
		if (RectF.intersects(scaleDirtyRect, newVisibleRect)) {
			float scaleZoom = zoom / stroke.getZoom();

			strokePaint.setColor(stroke.getColor());
			handwritingRenderer.setPenStyle(stroke.getPenStyle());

			/* 非区域绘制需要将坐标转换到当前可视区域 */
			for (PenPoint point : stroke.getPoints()) {
				float tempX = point.x * zoom - visibleRectF.left;
				float tempY = point.y * zoom - visibleRectF.top;
				if (point.action == 0.0f) {
					handwritingRenderer.startStroke(tempX, tempY, point.pressure
							* scaleZoom);
				} else if (point.action == 2.0f) {
					handwritingRenderer.addPoint(tempX, tempY, point.pressure
							* scaleZoom, false);
				} else if (point.action == 1.0f) {
					handwritingRenderer.endStroke(tempX, tempY, point.pressure
							* scaleZoom, false);
				}
			}

			if (isDrawPath)
				handwritingRenderer.drawPath();

		}

	}

	/* eraser handwriting */
	private void eraseAt(float eventX, float eventY, MotionEvent ev) {
		// The eraser listener only builds strokePath and draws nothing. Visible strokes are
		// replayed newest first; if the region of the replayed path contains the eraser point (in
		// bitmap space), that stroke moves to mRedoStrokes and the bitmap is rebuilt. Iterating
		// downward keeps removals from shifting the indices still to be visited.
		ensureHandwritingRenderer();

		PenListener eraserListener = PenListenerFactory.getInstance()
				.createListener(PenListenerFactory.ListenerType.ERASER);
		eraserListener.setPath(strokePath);
		handwritingRenderer.setListener(eraserListener);

		if (mKGHandwritingStrokes != null && mKGHandwritingStrokes.size() > 0) {
			RectF visibleRectF = getViewRect();
			float zoom = getZoom();

			for (int i = mKGHandwritingStrokes.size() - 1; i >= 0; i--) {
				Log.i(TAG, "====eraseHandwriting for i:" + i);
				PenStroke stroke = mKGHandwritingStrokes.get(i);

				// 检查对象是否相交
				RectF dirtyRect = stroke.getBounds();
				Log.i(TAG, "====eraseHandwriting for i:" + i + " diryRect\uff1a"
						+ dirtyRect);

				/* 先确定是否有交集 */
				RectF scaleDirtyRect = new RectF(dirtyRect.left * zoom
						- visibleRectF.left, dirtyRect.top * zoom
						- visibleRectF.top, dirtyRect.right * zoom
						- visibleRectF.left, dirtyRect.bottom * zoom
						- visibleRectF.top);
				RectF newVisibleRect = new RectF(0, 0, visibleRectF.width(),
						visibleRectF.height());
				if (RectF.intersects(scaleDirtyRect, newVisibleRect)) {
					Log.i(TAG,
							"====eraseHandwriting intersects for i:"
									+ i);
					float scaleZoom = zoom / stroke.getZoom();
					for (PenPoint point : stroke.getPoints()) {
						float tempX = point.x * zoom - visibleRectF.left;
						float tempY = point.y * zoom - visibleRectF.top;
						if (point.action == 0.0f) {
							handwritingRenderer.startStroke(tempX, tempY, point.pressure
									* scaleZoom);
						} else if (point.action == 2.0f) {
							handwritingRenderer.addPoint(tempX, tempY, point.pressure
									* scaleZoom, false);
						} else if (point.action == 1.0f) {
							handwritingRenderer.endStroke(tempX, tempY, point.pressure
									* scaleZoom, true);
						}
					}

					// detect intersects
					Log.i(TAG, "====eraseHandwriting start contains i:"
							+ i);
					RectF bounds = new RectF();
					strokePath.computeBounds(bounds, true);
					Log.i(TAG,
							"====eraseHandwriting start contains path bounds:"
									+ bounds);
					Region region = new Region();
					region.setPath(
							strokePath,
							new Region((int) bounds.left, (int) bounds.top,
									(int) bounds.right, (int) bounds.bottom));
					if (region.contains((int) (eventX - visibleRectF.left),
							(int) (eventY - visibleRectF.top))) {

						Log.i(TAG, "====eraseHandwriting contains i:"
								+ i);
						mRedoStrokes.add(mKGHandwritingStrokes.remove(i));
						renderHandwriting(visibleRectF);

						// renderHandwriting installs draw listeners, so the eraser listener is
						// reinstalled before the remaining strokes are tested.
						handwritingRenderer
								.setListener(PenListenerFactory.getInstance().createListener(
										PenListenerFactory.ListenerType.ERASER));
					}
				}
			}
		}
	}

	/* 保存当前page对应的笔迹 */
	public ArrayList<Integer> saveHandwriting(String userName,
			String uniqueName, String annotInfo, boolean isBlendMode) {
		// Each page first converts its stroke coordinates and then tries to save them as a stamp.
		// The indices of pages that saved are returned, or null when none did.
		ArrayList<Integer> pageIndexs = new ArrayList<Integer>();
		int count = pageViews.size();
		for (int i = 0; i < count; ++i) {
			PageHandwritingView view = pageViews.get(i);
			view.updateStrokeCoords();
			boolean saved = view.saveAsStamp(userName, uniqueName, annotInfo,
					isBlendMode);
			if (saved) {
				pageIndexs.add(i);
			}
		}

		return pageIndexs.size() != 0 ? pageIndexs : null;
	}

	/* 是否有笔迹 */
	public boolean isHaveHandwriting() {
		// Looks only at page-level strokes; view-level strokes are not counted.
		int count = pageViews.size();
		for (int i = 0; i < count; ++i) {
			PageHandwritingView view = pageViews.get(i);
			if (view.strokes.size() != 0) {
				return true;
			}
		}

		return false;
	}

	/*
	 * 清除所有笔迹
	 */
	public void clearHandwriting(boolean isRefresh) {
		// Clears page-level strokes and their undo/redo lists; the view-level stroke list and
		// mRedoStrokes are left as they are.
		int count = pageViews.size();
		for (int i = 0; i < count; ++i) {
			PageHandwritingView view = pageViews.get(i);
			view.clearStrokes();
		}
		handwritingPage.clear();
		redoStrokes.clear();
		if (isRefresh) {
			invalidate();
		}
	}

	/**
	 * 将各页笔迹导出为图片保存到指定路径
	 * 
	 * @param filePath
	 */
	public SparseArray<SPHandwritingImageInfo> getBitmapFilePath(String filePath) {
		// mkdir creates only the last directory. Names are the current time formatted as
		// yyyyMMddkkmmss plus "_" and the page index, appended directly to filePath, so filePath
		// needs a trailing separator. Pages whose export returns null get no entry.
		int count = pageViews.size();
		// 如果文件载体不存在
		File path = new File(filePath);
		if (false == path.exists()) {
			path.mkdir();
		}
		SparseArray<SPHandwritingImageInfo> imageInfos = new SparseArray<SPHandwritingImageInfo>();
		for (int i = 0; i < count; ++i) {
			PageHandwritingView view = pageViews.get(i);
			final long dateTaken = System.currentTimeMillis();
			String fileName = DateFormat
					.format("yyyyMMddkkmmss", dateTaken).toString() + "_" + i;
			SPHandwritingImageInfo handwritingImgInfo = view.exportImage(filePath + fileName);
			if (handwritingImgInfo != null) {
				handwritingImgInfo.setImageName(fileName);
				imageInfos.put(i,handwritingImgInfo);
			}
		}

		return imageInfos;
	}

	/**
	 * 设置画笔颜色
	 * 
	 * @param color
	 */
	public void setPenColor(int color) {
		// Forwarded to the page views only; mColor for view-level strokes is not changed.
		int count = pageViews.size();
		for (int i = 0; i < count; ++i) {
			PageHandwritingView view = pageViews.get(i);
			view.setPenColor(color);
		}
	}

	/**
	 * 设置画笔宽度
	 * 
	 * @param width
	 */
	public void setPenWidth(float width) {
		int count = pageViews.size();
		for (int i = 0; i < count; ++i) {
			PageHandwritingView view = pageViews.get(i);
			view.setPenWidth(width);
		}
	}

	/**
	 * 设置画笔类型
	 * 
	 * @param penType
	 */
	public void setPenType(int penType) {
		int count = pageViews.size();
		for (int i = 0; i < count; ++i) {
			PageHandwritingView view = pageViews.get(i);
			view.setPenType(penType);
		}
	}

	/**
	 * 通过InputStream的形式从assets创建bitmap，兼容一些机器点的方式.
	 * 
	 * @param strFilePath
	 * @return
	 */
	public Bitmap getBitmapByStream(String strFilePath) {
		// Opens the asset through the view's context; on IOException the result is null.
		Bitmap bitmap = null;
		InputStream is;
		try {
			is = context.getAssets().open(strFilePath);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public ReadMode getReadMode() {
		return readMode;
	}

	public void setHighlightField(boolean isHighlight) {
		isHighLightField = isHighlight;
	}

	public void setZoomState(boolean isZoom) {
		isZoomEnabled = isZoom;
	}

	public void setAnnotLock(boolean isLock) {
		isAnnotLocked = isLock;
	}

	public boolean getAnnotLock() {
		return isAnnotLocked;
	}

	/**
	 * Ignored when the multi-touch helper could not be created.
	 */
	public void setMaxZoom(float maxZoom) {
		if (multiTouchZoom != null) {
			multiTouchZoom.setMaxZoom(maxZoom);
		}
	}

	/**
	 * One page index per page-level stroke, in drawing order; undo pops the last to find the
	 * owning page, and redo pushes it back.
	 */
	public LinkedList<Integer> handwritingPage = new LinkedList<Integer>();

	/**
	 * Holds page-level strokes removed by undo, with their page index; redo takes from the tail.
	 */
	public LinkedList<SPStrokeInfo> redoStrokes = new LinkedList<SPStrokeInfo>();

	/**
	 * True when any page view still has a stroke; view-level strokes are not considered.
	 */
	public boolean canUndo() {
		for (int i = 0; i < pageViews.size(); ++i) {
			PageHandwritingView pageView = pageViews.get(i);
			if (pageView.getStrokes().size() > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean canRedo() {
		if (redoStrokes.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The unscaled gap; on screen it is multiplied by the current zoom.
	 */
	public int getGap() {
		return PAGE_GAP;
	}

	/**
	 * Returns landscapeWidth / portraitWidth as last computed in adjustAfterLayout; it stays 0
	 * until that runs with a moved listener set.
	 */
	public float getScreenRotate() {
		return screenScale;
	}

	public enum ReadMode {
		SERIAL, SINGLE
	}

	public void setTimeLine(String timeLine) {
		this.timeLine = timeLine;
	}

	/**
	 * Both strings are parsed as yyyy-MM-dd HH:mm:ss. The result is true only when annotTime is
	 * strictly later than timeLine; equal times, empty input or unparsable input give false.
	 */
	public boolean isTimeAfterTimeLine(String timeLine, String annotTime) {
		boolean result = false;
		try {
			String creatTime = annotTime;
			Log.i(TAG, "====isTimeAfterTimeLine timeLine:" + timeLine);
			Log.i(TAG, "====isTimeAfterTimeLine annotTime:" + annotTime);
			if (!TextUtils.isEmpty(creatTime) && !TextUtils.isEmpty(timeLine)) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date1 = sdf.parse(creatTime);
				Date curDate = sdf.parse(timeLine);
				Log.i(TAG, "====isTimeAfterTimeLine date1:" + date1);
				Log.i(TAG, "====isTimeAfterTimeLine curDate:" + curDate);
				result = curDate.before(date1);
				Log.i(TAG, "====isTimeAfterTimeLine first result:" + result);
			} else {
				result = false;
				Log.i(TAG, "====isTimeAfterTimeLine second result:" + result);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			result = false;
			Log.i(TAG, "====isTimeAfterTimeLine execption result:" + result);
		}

		return result;
	}

	/**
	 * Returns a list of the bounds of visible handwriting pages.
	 * 
	 * @return a list of the bounds of visible pages
	 */
	public List<Rect> getHandwriteBounds() {
		// For each visible page this returns a screen-relative rect spanning the full view width.
		// Top and bottom are clamped at 0 but not at the view height.
		List<Rect> visibleBounds = new ArrayList<Rect>();
		int y = getScrollY();
		int width = getWidth();
		for (int i = 0; i < pageViews.size(); i++) {
			PageHandwritingView pageView = pageViews.get(i);

			if (pageView.isInViewport()) {
				RectF pageBounds = pageView.getPageBounds2();

				visibleBounds.add(new
						Rect(
					0,
					(int)Math.max(pageBounds.top - y, 0),
					width,
					(int)Math.max(pageBounds.bottom - y, 0)));
			}
		}
		return visibleBounds;
	}
	
	/**
	 * Rects are scaled in place, and mRectLists and mCurrRect share these objects, so they move
	 * too. In SERIAL mode coordinates scale by the ratio. In SINGLE mode the centring margins do
	 * not scale with zoom, so each preceding slot's old margins are removed and the new ones
	 * added, using this page's margins for every preceding page: index 1, old margin 90, new 0,
	 * ratio 2 turns left 1500 into 3000 − 360 − 180 = 2460.
	 */
	public void refreshSearchTextRect(float newZoom,float oldZoom,float ratio){
		for (Map.Entry<Integer, ArrayList<RectF>> entry : mSearchTextRect.entrySet()) {
			int index = entry.getKey();
			ArrayList<RectF> rects = entry.getValue();
			int size = rects.size();
			for (int i = 0; i < size; ++i) {
				RectF rc = rects.get(i);
				if(ratio != 1.0f){
					if(getReadMode() == ReadMode.SERIAL){
						rc.left *= ratio;
						rc.top *= ratio;
						rc.right *= ratio;
						rc.bottom *= ratio;
					}else if(getReadMode() == ReadMode.SINGLE){
						// 根据旧的和新的缩放比例设置
						PageHandwritingView pageView = pageViews.get(index);
						float lastPageW = pageView.getScaledWidth(oldZoom);
						float lastPageH = pageView.getScaledHeight(oldZoom);
						Point lastOffset = subScreenSizeOffset(
								(int) lastPageW, (int) lastPageH);
						int sideGapx = lastOffset.x * 2;

						float curPageW = pageView.getScaledWidth(newZoom);
						float curPageH = pageView.getScaledHeight(newZoom);
						Point curOffset = subScreenSizeOffset(
								(int) curPageW, (int) curPageH);
						int curSideGapx = curOffset.x * 2;
						float left = 0;
						if (index == 0) {
							left = rc.left * ratio - (lastOffset.x) * ratio
									+ (curOffset.x);
						} else {
							left = rc.left * ratio - index * sideGapx
									* ratio - (lastOffset.x) * ratio
									+ (index * curSideGapx + curOffset.x);
						}
						// The vertical margin is handled the same way, without the per-page term,
						// because pages in SINGLE mode do not stack vertically.
						float top = rc.top * ratio - (lastOffset.y)
								* ratio + (curOffset.y);
						float right = left + rc.width() * ratio;
						float bottom = top + rc.height() * ratio;
						rc.left = left;
						rc.top = top;
						rc.right = right;
						rc.bottom = bottom;
					}
				}
			}
		}
	}
}
