/*
 * A custom Android View that captures stylus and finger handwriting, paints it into an InkLayer,
 * and keeps every drawn dot in a newest-first point list. That list drives undo, redo, rectangle
 * erase, bounds tracking, bitmap export and PDF-style vector text. Touch events flow from
 * onTouchEvent into StrokeHandler's buffer, then to plot, then to PenStroker.strokeTo, which
 * interpolates dots between samples, stores them with addPoint and draws them. Undo, erase and
 * redraw run on worker threads and report back through messageHandler, while the ready, busy and
 * locked flags hold off touches and painting until they finish. Drawing is enabled only once
 * setAuthorization marks the view authorized, and optional grid cells confine each stroke to the
 * cell it starts in.
 */
package com.almetix.kinggridsign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.almetix.commonrequestauthority.AppRegister;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AlmeTixView extends View {
	/**
	 * Verbose per-point logging stays on until setDebug(false) is called.
	 */
	private boolean debugEnabled = true;
	private static final String TAG = "AlmeTixView";

	// 笔型
	public static final int TYPE_BALLPEN = 0;
	/**
	 * Pen type codes select both the shape drawn in PenStroker.drawDot and the alpha set in
	 * applyPenType.
	 */
	public static final int TYPE_BRUSHPEN = 1;
	public static final int TYPE_PENCIL = 2;
	public static final int TYPE_WATERPEN = 3;

	// 手写内容自动保存的消息标志
	public static final int MSG_WHAT_AUTOSAVECONTENT = 2015;
	/**
	 * Target for every dot; onSizeChanged creates it once, and reset or a reinitializing redraw
	 * replaces it.
	 */
	private InkLayer inkLayer;
	private PressureMapper pressureMapper;
	/**
	 * True when no ink is shown; accepted touches set it false, and clearCanvas and
	 * MSG_RESET_STATE recompute it.
	 */
	private boolean empty;
	private boolean canDraw = false;
	/**
	 * False while a redraw thread replays points; onTouchEvent ignores input and onDraw skips
	 * painting until MSG_RESET_STATE sets it back.
	 */
	private boolean ready = true;
	/**
	 * Set by setAuthorization; setCanDraw can only enable drawing once this is true.
	 */
	private boolean authorized = false;
	private boolean vectorOutput = false; // 矢量数据开关
	private boolean clearing = false;
	private boolean autoSaveContent = false; // 是否需要自动保存手写内容的开关
	private boolean inView = true;
	private Context context;
	private Rect clipRect;
	private final RectF drawRect = new RectF();
	private StrokeHandler strokeHandler;
	private int penColor = Color.BLACK;
	private int penType;
	private VelocityTracker velocityTracker;
	private float penSize;
	private float minRadius;
	private float maxRadius;
	/**
	 * Every stored dot, newest at index 0 because points are always inserted at the front, so a
	 * stroke reads backwards from its up marker to its DOWN point.
	 */
	private LinkedList<Point> points;
	/**
	 * Scan state shared by undo and eraseByRect: the first up marker and the first DOWN seen from
	 * the front delimit the newest stroke, and resetEraseState returns them to false and -1.
	 */
	private boolean upStateFound = false;
	private boolean locked = false;
	private boolean downStateFound = false;
	private int upIndex = -1;
	private int downIndex = -1;
	/**
	 * Strokes removed by undo, keyed 1, 2, 3 by undoIndex; redo replays the entry under the
	 * current key and steps the key down.
	 */
	private SparseArray<LinkedList<Point>> undoStack = new SparseArray<LinkedList<Point>>();
	private int undoIndex = 0;
	/**
	 * Stored on a stroke's final point in place of the MotionEvent action, so scans can find where
	 * strokes end.
	 */
	public final static int MY_ACTION_UP_STATE = -1;
	/**
	 * Ink bounding box in view pixels, widened per dot by its radius and rebuilt from scratch by
	 * updateBounds when boundsDirty is set.
	 */
	private float boundTop = 0;
	private float boundBottom = 0;
	private float boundLeft = 0;
	private float boundRight = 0;
	/**
	 * Box swept by an erasing gesture; it is reset on ACTION_DOWN and handed to eraseByRect on
	 * lift.
	 */
	private float eraseTop = 0;
	private float eraseBottom = 0;
	private float eraseLeft = 0;
	private float eraseRight = 0;
	/**
	 * When true the next stored dot seeds the bounding box instead of extending it.
	 */
	private boolean boundsUnset = true;
	private boolean supportEbenT7 = false;
	/**
	 * Set by setIsHignResolution; doubles the non-stylus radius ceiling in toRadius.
	 */
	private boolean highResolution = false;
	/**
	 * Set by refreshCanvas so the next down or up event rebuilds StrokeHandler with the current
	 * pen settings.
	 */
	private boolean pendingReset = false;
	/**
	 * Set when a touch arrives while the view is locked, so the first MOVE after unlocking is
	 * treated as a DOWN.
	 */
	private boolean interruptPending = false;
	private Bitmap brushTexture = null;
	private Bitmap pencilTexture = null;
	private VectorInfo vectorInfo;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Operator text appended per stored dot by addPoint while vector output is on; drained by
	 * getVertorInfoByPoint and trimmed by eraseByRect.
	 */
	private StringBuffer vectorBuffer = new StringBuffer("");
	private Point lastVectorPoint = null; // 矢量点
	private float viewScale = (float) 1;
	/**
	 * Scroll offset recorded for each point passed to redrawPoint with isListener true, looked up
	 * per point by redrawCanvas.
	 */
	private Map<Point, Float> scrollOffsets;
	private float density = 1;
	/**
	 * True while a redraw thread runs; redo and refreshCanvas do not start another redraw
	 * meanwhile.
	 */
	private boolean redrawing = false;
	/**
	 * True while an undo or erase thread runs; further undo and erase requests return at once.
	 */
	private boolean busy = false;
	/**
	 * Divisor applied to raw stylus pressure in toRadius.
	 */
	private float pressureFactor = (float) 1.0;
	// -------------------request-----------------------
	private String companyName;

	/**
	 * setCanAutoSaveContent creates the timer and stores the receiving handler; each stroke end
	 * schedules a task, and any new touch cancels it.
	 */
	private Timer autoSaveTimer;
	private TimerTask autoSaveTask;
	private Handler autoSaveHandler;
	private float adjustiveValue = 0; // 用户设置的调整截图值的参数
	private long autoSaveTime = 1000; // 自动保存时间间隔，默认1000ms

	// 可接受的参数(默认为0，即不对可接受参数进行操作)
	private float moveThreshold = 0;

	/**
	 * With erasureMode on, gestures select whole strokes to erase instead of drawing.
	 */
	private boolean erasureMode;
	private boolean erasing;

	// 读写锁
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();
	private Lock readLock = rwLock.readLock();
	/**
	 * Taken by undo while it copies the newest stroke out of points and removes it.
	 */
	private Lock writeLock = rwLock.writeLock();
	/**
	 * Set after undo and redo change points, so bounds readers call updateBounds before using the
	 * box.
	 */
	private boolean boundsDirty = false;

	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Grid cells a stroke may be confined to; setHandwriteBounds keeps the caller's list object
	 * itself.
	 */
	private List<Rect> handwriteBounds = new ArrayList<Rect>();
	/**
	 * Cell picked by the first dot of a stroke; later samples outside it end the stroke.
	 */
	private Rect currentBounds = new Rect();
	private boolean hasBound;
	private float gridSpace; // 表格间隔Spacing
	/**
	 * When true, stylus touches ask the parent not to intercept the gesture.
	 */
	private boolean requestDisallowIntercept = false;
	/**
	 * Records that a DOWN fell outside the current cell, so the next accepted MOVE is relabelled
	 * DOWN and opens a new stroke.
	 */
	private boolean pendingDown = false;

	/**
	 * hasBound survives only if the new list holds a Rect equal to the current cell, so an
	 * identical grid keeps confinement, while a changed grid makes the next stroke pick its cell
	 * afresh.
	 */
	public void setHandwriteBounds(List<Rect> bounds) {
		hasBound = false; // 每次设置新的表格边界时，重置hasBound标志
		for (Rect r : bounds) {
			if (r.equals(currentBounds)) {
				hasBound = true;
			}
		}
		this.handwriteBounds = bounds;
	}

	public AlmeTixView(Context c, AttributeSet as) {
		super(c, as);
		initView(c);
	}

	public AlmeTixView(Context c) {
		super(c);
		initView(c);
	}

	@SuppressLint("NewApi")
	private void initView(Context mContext) {
		this.context = mContext;
		this.empty = true;
		this.strokeHandler = new StrokeHandler();
		points = new LinkedList<Point>();
		this.displayMetrics = context.getResources().getDisplayMetrics();
		density = displayMetrics.density;
		pressureMapper = new PressureMapper(context);
		gridSpace = 50 * displayMetrics.density;
		setFocusable(true);
		setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			boolean HWLAYER = true;
			boolean SWLAYER = false;
			if (HWLAYER) {
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else if (SWLAYER) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} else {
				setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}
		setPenSize(31.949999F);
		setPenColor(Color.BLACK);
		setPenType(AlmeTixView.TYPE_BALLPEN);
	}

	/**
	 * While locked, onTouchEvent swallows events; the undo and erase threads lock while they
	 * rewrite points.
	 */
	public void lockView() {
		locked = true;
	}

	public void unLockView() {
		locked = false;
	}

	public boolean isEmpty() {

		return empty;
	}

	/**
	 * Undo is offered only when ink is shown and no redraw is running.
	 */
	public boolean isCanUndo() { // 是否可以执行撤销操作
		if (isEmpty()) {
			return false;
		}
		return ready;
	}

	/**
	 * Redo is possible while undoIndex names a stored stroke.
	 */
	public boolean isCanRedo() { // 是否可以执行恢复操作
		if (undoStack != null && undoStack.size() > 0 && undoIndex > 0) {
			return true;
		}
		return false;
	}

	/**
	 * maxPenSize is a diameter and the radii are its halves. Below 13 the thin end drops from
	 * 2.6625 to 0.6656: size 10 gives radii 0.3328 to 5, and size 31.95 gives 1.331 to 15.975.
	 */
	public void setPenSize(float maxPenSize) {// 设置笔的粗细
		penSize = maxPenSize;
		float min = 2.6625F;
		if (maxPenSize < 13) {
			min = 0.6656F;
		}
		minRadius = 0.5f * min;
		maxRadius = 0.5f * maxPenSize;
	}

	/**
	 * Width comes from the display metrics. Height comes from the metrics below API 13, and
	 * otherwise from getRealHeight on API 13 or getRawHeight above it, looked up by reflection. If
	 * reflection fails the height stays 0, so only a width over 800 marks high resolution.
	 */
	public void setIsHignResolution(Display defaultDispla) {
		if (defaultDispla != null) {
			int screen_w = 0;
			int screen_h = 0;
			int sdk_version = Build.VERSION.SDK_INT;
			DisplayMetrics dm = new DisplayMetrics();
			defaultDispla.getMetrics(dm);
			screen_w = dm.widthPixels;

			if (sdk_version < Build.VERSION_CODES.HONEYCOMB_MR2) {
				screen_h = dm.heightPixels;
			} else if (sdk_version == Build.VERSION_CODES.HONEYCOMB_MR2) {
				try {
					Method mt = defaultDispla.getClass().getMethod(
							"getRealHeight");
					screen_h = (Integer) mt.invoke(defaultDispla);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (sdk_version > Build.VERSION_CODES.HONEYCOMB_MR2) {
				try {
					Method mt = defaultDispla.getClass().getMethod(
							"getRawHeight");
					screen_h = (Integer) mt.invoke(defaultDispla);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (screen_w > 800 || screen_h > 1280) {
				// 高分屏检测
				highResolution = true;
			}
		}

	}

	public void setPenColor(int color) {// 设置笔的颜色
		penColor = color;
		strokeHandler.setColor(color);
	}

	/**
	 * Textures are loaded from assets the first time brush or pencil is chosen and then kept;
	 * other types need none. The stroker's alpha is updated at once.
	 */
	public void setPenType(int penType) { // 设置笔的类型
		this.penType = penType;

		if (penType == AlmeTixView.TYPE_BRUSHPEN) {
			if (brushTexture == null) {
				brushTexture = BrushTextureLoader.loadAsset(context, "fghijklmnopqr");
			}
		} else if (penType == AlmeTixView.TYPE_PENCIL) {
			if (pencilTexture == null) {
				pencilTexture = BrushTextureLoader.loadAsset(context,
						"stuvwxyz01234567");
			}
		}

		strokeHandler.setPenShape(penType);
	}

	public float getPenSize() {
		return this.penSize;
	}

	public int getPenType() {
		return this.penType;
	}

	public int getPenColor() {
		return this.penColor;
	}

	/**
	 * Does nothing when there is no layer yet or no ink. Setting clearing first makes a running
	 * redraw thread stop at its next point; then pixels, points, undo history and pending vector
	 * text are all dropped.
	 */
	public void clear() { // 清除
		if (inkLayer == null || empty) {
			return;
		}
		this.clearing = true;
		clearCanvas(); // 清除界面
		clearAll(); // 清除数据
		vectorBuffer = new StringBuffer("");
	}

	/**
	 * Bounds are marked unset even when there is nothing to wipe, so the next dot starts a fresh
	 * box; points and undo history stay.
	 */
	private void resetCanvas() { // 重置画布

		boundsUnset = true;
		if (inkLayer == null || empty) {
			return;
		}

		clearCanvas(); // 清除界面
	}

	private void clearCanvas() { // 清除画布
		this.empty = true;
		this.inkLayer.clearTiles();
		invalidate();
	}

	/**
	 * Acts only when a cell is chosen. It empties the list stored by setHandwriteBounds, which is
	 * the caller's own object, and drops the chosen cell.
	 */
	public void clearViewBounds() {
		if (!hasBound) {
			return;
		} else {
			hasBound = false;
			handwriteBounds.clear();
			currentBounds = null;
		}
	}

	/**
	 * A worker thread copies points into an array and scans from the newest end for the first up
	 * marker and the first DOWN, then moves that index range into a new undoStack entry and
	 * removes it from points. Example: [up, move, move, down, up, …] gives upIndex 0 and downIndex
	 * 3, so four points are undone. MSG_REDRAW then repaints what remains.
	 */
	public void undo() { // 撤销
		// undo_list里包含的可能是笔锋等点，因为是一个面，一次删除
		if (!ready) {
			return;
		}
		if (busy) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				if (points.size() > 0) {
					busy = true;
					lockView();
					Point point;
					Point[] points_temp = points.toArray(new Point[points
							.size()]);
					int up_point_count = 0;
					for (int i = 0; i < points.size(); i++) {
						point = points_temp[i];
						if (point.getState() == MY_ACTION_UP_STATE) { // up
							up_point_count++;
							if (!upStateFound) {
								upIndex = i;
								upStateFound = true;
							}
						}

						if (point.getState() == MotionEvent.ACTION_DOWN
								|| point.getState() == MotionEvent.ACTION_POINTER_DOWN) { // down
							if (!downStateFound) {
								downIndex = i;
								downStateFound = true;
							}
						}

						if (debugEnabled) {
							Log.d(TAG, "up_point_count = " + up_point_count);
							Log.d(TAG, "point index = " + i);
							Log.d(TAG, "indexOfUpState = " + upStateFound
									+ ", indexOfDownState = " + downStateFound);
						}

						if (debugEnabled) {
							Log.d(TAG, "indexOfDownState1 = " + downStateFound);
							Log.d(TAG, "down_point_index = " + downIndex
									+ ", up_point_index = " + upIndex);
						}
						// Both ends found: subList(upIndex, downIndex + 1) is the whole newest
						// stroke, its DOWN point included.
						if (upIndex != -1 && downIndex != -1) {
							LinkedList<Point> undo_list = new LinkedList<Point>();
							// 删除批注点
							writeLock.lock();
							undo_list.addAll(0,
									points.subList(upIndex, downIndex + 1));
							if (debugEnabled) {
								Log.d(TAG,"undo_list length = " + undo_list.size());
							}
							undoIndex++;
							undoStack.put(undoIndex, undo_list);

							// removePoints drops every element equal to one in the undo list,
							// matched by value rather than by position.
							removePoints(points, undo_list);
							writeLock.unlock();
							messageHandler.sendEmptyMessage(MSG_REDRAW);
							break;
						}

					}
					// Flags are reset even when no stroke was found, so the next undo or erase
					// scans afresh; boundsDirty makes readers rebuild the box without the removed
					// stroke.
					unLockView();
					busy = false;
					// 重置状态
					resetEraseState();
					boundsDirty = true;
				}
			}
		}).start();

	}

	/**
	 * 擦除之后重置删除参数
	 */
	private void resetEraseState() {
		downStateFound = false; // 重置按下标志位
		upStateFound = false; // 重置抬起标志位
		upIndex = -1; // 重置起始index
		downIndex = -1; // 重置结束index
	}

	/**
	 * Codes for messageHandler; worker threads post them so list and view updates run on the
	 * handler's thread.
	 */
	private final int MSG_RESET_STATE = 1; // 消息标志
	private final int MSG_DELETE_POINTS = 2; // 消息标志
	private final int MSG_REDRAW = 3; // 消息标志
	private final int MSG_CLEAR = 4; // 消息标志

	/**
	 * Bound to the looper of the thread that constructs the view; worker threads route their
	 * results through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESET_STATE:
				// Sent by the redraw thread after its newest point, restoring touch and painting
				// and recomputing empty from the list.
				ready = true;
				empty = (points.size() > 0) ? false : true;
				invalidate();
				break;
			case MSG_DELETE_POINTS:
				LinkedList<Point> del_list = (LinkedList<Point>) msg.obj;
				if (del_list.size() > 0 && del_list.size() <= points.size()) { // 如果是分页，在redraw的线程未结束的时候进行删除，list的size可能小于del_list
					// When every point is to go, the list is cleared directly instead of matching
					// each point.
					if (del_list.size() == points.size()) {
						points.clear();
					} else {
						removePoints(points, del_list);
					}

					// refreshCanvas repaints from what is left, or wipes the canvas when nothing
					// remains.
					refreshCanvas(); // 重绘图像
				}
				break;
			case MSG_REDRAW:
				// After undo, the remaining points are replayed on a fresh layer; when none remain
				// the canvas is wiped.
				if (points.size() > 0) {

					redrawCanvas(points, true);
				} else {
					resetCanvas();
				}
				break;
			case MSG_CLEAR:
				// Autosave posts this after handing off its bitmap, so the captured ink is erased.
				clear();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Removes from src every element contained in other, using Point's equals and hashCode through
	 * a HashSet, in one pass over src.
	 */
	private void removePoints(LinkedList<Point> src, LinkedList<Point> other) {
		HashSet<Point> othHash = new HashSet<Point>(other);
		Iterator<Point> iter = src.iterator();
		while (iter.hasNext()) {
			if (othHash.contains(iter.next())) {
				iter.remove();
			}
		}
	}

	// 重绘画面
	public void redrawCanvas(final LinkedList<Point> redrawPoints,
			boolean initCanvas) {

		// With initCanvas, a non-empty view gets a new InkLayer of the saved size, dropping all
		// pixels; an empty view keeps its layer. Without it, as in redo, points are drawn over
		// what is already there.
		if (initCanvas) {
			if (inkLayer != null) {
				if (!empty) {
					inkLayer = new InkLayer(viewWidth, viewHeight);
				}
			}
		}
		// The thread walks from the last index to 0, oldest to newest, so overlapping dots stack
		// as written. ready stays false meanwhile, and a clear() aborts the loop through the
		// clearing flag.
		new Thread(new Runnable() {
			public void run() {
				redrawing = true;
				ready = false;
				if (debugEnabled) {
					Log.d(TAG, "isClearState = " + clearing);
				}
				Point[] redraw_points = redrawPoints.toArray(new Point[redrawPoints
						.size()]);
				Point p;
				int i = redrawPoints.size() - 1;
				for (; i >= 0; i--) {
					if (clearing) {
						redrawing = false;
						ready = true;
						return;
					}
					p = redraw_points[i];
					float scroll_y = 0;
					// Offsets exist only for points handed over through redrawPoint; each point is
					// shifted by the scroll it was recorded with.
					if (scrollOffsets != null) {
						Float offset = scrollOffsets.get(p);
						scroll_y = (offset != null) ? offset : 0;
					}

					if (debugEnabled) {
						Log.d(TAG, "redrawPoint start");
					}
					redrawPoint(p, viewScale, false, scroll_y);

					// Posted once, after the newest point is drawn, to restore ready on the
					// handler's thread.
					if (i == 0) {
						messageHandler.sendEmptyMessage(MSG_RESET_STATE);
					}
				}
				redrawing = false;
			}
		}).start();
	}

	// 重绘点
	public void redrawPoint(Point point, float scale, boolean isListener,
			float scrollY) {
		// Draws one point at its coordinates times scale, shifted down by scrollY: (100, 40) with
		// scale 1.5 and scrollY 20 lands at (150, 80). With isListener true the point is also
		// stored as newest, widens the bounds, marks the view non-empty, and has scrollY
		// remembered for later redraws.
		if (this.viewScale != scale) {
			this.viewScale = scale;
		}

		if (isListener) {
			points.add(0, point);
			if (boundsUnset) {
				boundTop = point.getY() - point.getRadius();
				boundBottom = point.getY() + point.getRadius();
				boundLeft = point.getX() - point.getRadius();
				boundRight = point.getX() + point.getRadius();
				boundsUnset = false;
			}
			if (point.getY() - point.getRadius() < boundTop) {
				boundTop = point.getY() - point.getRadius();
			}
			if (point.getY() + point.getRadius() > boundBottom) {
				boundBottom = point.getY() + point.getRadius();
			}
			if (point.getX() - point.getRadius() < boundLeft) {
				boundLeft = point.getX() - point.getRadius();
			}
			if (point.getX() + point.getRadius() > boundRight) {
				boundRight = point.getX() + point.getRadius();
			}

			if (empty) {
				empty = false;
			}
			if (clearing) {
				clearing = false;
			}

			if (isListener) {
				if (scrollOffsets == null) {
					scrollOffsets = new HashMap<Point, Float>();
				}
				scrollOffsets.put(point, scrollY);
			}
		}
		// Goes straight to drawDot, without grid confinement or interpolation.
		strokeHandler.penStroker.drawDot(inkLayer, point.getX() * scale,
				point.getY() * scale + scrollY, point.getRadius() * scale,
				point.getColor(), point.getPenType(), new RectF());

	};

	/**
	 * Replays the stroke under undoIndex over the current canvas and puts its points back at the
	 * front of points, where undo took them from. While a redraw runs the step is skipped and
	 * undoIndex is left unchanged.
	 */
	public void redo() { // 恢复操作（undo）
		if (undoStack != null && undoStack.size() > 0 && undoIndex > 0) {

			LinkedList<Point> redo_list = undoStack.get(undoIndex);
			if (redo_list != null && redo_list.size() > 0) {
				if (!redrawing) {
					redrawCanvas(redo_list, false);
					points.addAll(0, redo_list);
					undoIndex--;
				}
			}

			// empty and boundsDirty are refreshed even when the replay was skipped.
			empty = (points.size() > 0) ? false : true;
			if (!empty) {
				boundsUnset = false;
			}
			boundsDirty = true;
		}

	}

	/**
	 * Returns the live list, newest point first; changes made by the caller affect undo, erase and
	 * export.
	 */
	public LinkedList<Point> getWritePoints() { // 返回存储的点集合
		return points;
	}

	public int getPointsCount() { // 返回存储点集合的大小
		return points.size();
	}

	// 返回矢量数据
	public String getVertorInfo(int viewWidth, float density,
			float vector_imagezoom, float actWidth, float left, float bottom,
			float right, float top, float zoomFactor, int rotate) {
		// Turns all stored points into PDF-style content operators. Each stroke becomes a q … Q
		// group in a Handwriting BMC/EMC block, with RG colour, round joins and caps (1 j 1 J),
		// and one w, m, l, S segment per pair of consecutive points. Points are shifted by left,
		// flipped against bottom, scaled, divided by zoomFactor and rotated. It consumes the data:
		// clearAll at the end drops the points and undo history.
		StringBuffer vertor_info = new StringBuffer("");

		// scale maps view pixels to output units, and width_scale is its reciprocal. Example: view
		// width 1000, zoom 1, actWidth 595 gives scale 0.595, so radius 5 becomes a line width of
		// 10 * 0.595 = 5.95; points and widths are both divided by zoomFactor.
		float scale = actWidth / (viewWidth * vector_imagezoom);
		float width_scale = viewWidth / (actWidth / vector_imagezoom);
		if (points.size() > 0) {
			Point[] points_temp = points.toArray(new Point[points.size()]);
			// Walks from the oldest point toward the newest, pairing each point with the next one
			// in time at i - 1.
			for (int i = points.size() - 1; i > 0; i--) {

				Point first = points_temp[i];
				Point second = points_temp[i - 1];

				int pre_state = 0;
				if (i != points.size() - 1) {
					Point pre_first = points_temp[i + 1];
					pre_state = pre_first.getState();
				}
				if (debugEnabled) {
					Log.d(TAG," fist state = " + first.getState() + ", i = " + i
							+ ", second state = " + second.getState() + "");
				}
				// A group opens on a DOWN point, on the oldest point, or when the previous point
				// in time ended a stroke, so relabelled stroke starts still get a header.
				if (first.getState() == MotionEvent.ACTION_DOWN
						|| first.getState() == MotionEvent.ACTION_POINTER_DOWN
						|| i == points.size() - 1
						|| (i != points.size() - 1 && (pre_state == MotionEvent.ACTION_UP
								|| pre_state == MotionEvent.ACTION_POINTER_UP || pre_state == MY_ACTION_UP_STATE))) {
					int color = first.getColor();
					// Channels 0..255 become fractions: 255 gives 1.0 and 51 gives 0.2.
					float r = (float) Color.red(color) / 255.0f;
					float g = (float) Color.green(color) / 255.0f;
					float b2 = (float) Color.blue(color) / 255.0f;

					String out_str = "q \n/Handwriting BMC\n" + r + " " + g
							+ " " + b2 + " RG \n1 j 1 J \n";
					vertor_info.append(out_str);
				}

				// Diameter converted to output units: with width_scale 2 and zoomFactor 1, radius
				// 3 gives width 3.
				float first_point_width = first.getRadius() * (float) 2.0
						/ width_scale / zoomFactor;

				// 绘制面
				boolean isLastActionMove = first.getState() == MotionEvent.ACTION_MOVE
						&& (second.getState() == MotionEvent.ACTION_DOWN || second
								.getState() == MotionEvent.ACTION_POINTER_DOWN);
				// When the next point is the DOWN of a new stroke, the segment collapses to a
				// zero-length line at first, so no line joins two strokes. Rotation 90 maps (x, y)
				// to (bottom - y, right - x), 180 to (right - x, y - top), and 270 to (y - top, x
				// - left), scaled as for 0; other values add no segment.
				switch (rotate) {
				case 0:
					if (isLastActionMove) {
						// 当前点与下一个点相同时，再添加一个重复点，目的是保证最后一点绘制方式跟之前一致
						vertor_info
								.append(""
										+ first_point_width
										+ " w \n"
										+ ((first.getX() - left) * scale / zoomFactor)
										+ " "
										+ ((bottom - first.getY()) * scale / zoomFactor)
										+ " m \n"
										+ ((first.getX() - left) * scale / zoomFactor)
										+ " "
										+ ((bottom - first.getY()) * scale / zoomFactor)
										+ " l \nS f \n");
					} else {
						vertor_info
								.append(""
										+ first_point_width
										+ " w \n"
										+ ((first.getX() - left) * scale / zoomFactor)
										+ " "
										+ ((bottom - first.getY()) * scale / zoomFactor)
										+ " m \n"
										+ ((second.getX() - left) * scale / zoomFactor)
										+ " "
										+ ((bottom - second.getY()) * scale / zoomFactor)
										+ " l \nS f \n");
					}
					break;
				case 90:
					if (isLastActionMove) {
						vertor_info
								.append(""
										+ first_point_width
										+ " w \n"
										+ ((bottom - first.getY()) * scale / zoomFactor)
										+ " "
										+ ((right - left - (first.getX() - left))
												* scale / zoomFactor)
										+ " m \n"
										+ ((bottom - first.getY()) * scale / zoomFactor)
										+ " "
										+ ((right - left - (first.getX() - left))
												* scale / zoomFactor)
										+ " l \nS f \n");
						break;
					}
					vertor_info
							.append(""
									+ first_point_width
									+ " w \n"
									+ ((bottom - first.getY()) * scale / zoomFactor)
									+ " "
									+ ((right - left - (first.getX() - left))
											* scale / zoomFactor)
									+ " m \n"
									+ ((bottom - second.getY()) * scale / zoomFactor)
									+ " "
									+ ((right - left - (second.getX() - left))
											* scale / zoomFactor)
									+ " l \nS f \n");
					break;
				case 180:
					if (isLastActionMove) {
						vertor_info
								.append(""
										+ first_point_width
										+ " w \n"
										+ ((right - left - (first.getX() - left))
												* scale / zoomFactor)
										+ " "
										+ ((bottom - top - (bottom - first.getY()))
												* scale / zoomFactor)
										+ " m \n"
										+ ((right - left - (first.getX() - left))
												* scale / zoomFactor)
										+ " "
										+ ((bottom - top - (bottom - first.getY()))
												* scale / zoomFactor) + " l \nS f \n");
						break;
					}
					vertor_info
							.append(""
									+ first_point_width
									+ " w \n"
									+ ((right - left - (first.getX() - left))
											* scale / zoomFactor)
									+ " "
									+ ((bottom - top - (bottom - first.getY()))
											* scale / zoomFactor)
									+ " m \n"
									+ ((right - left - (second.getX() - left))
											* scale / zoomFactor)
									+ " "
									+ ((bottom - top - (bottom - second
											.getY()))
											* scale / zoomFactor) + " l \nS f \n");
					break;
				case 270:
					if (isLastActionMove) {
						vertor_info
								.append(""
										+ first_point_width
										+ " w \n"
										+ ((bottom - top - (bottom - first.getY()))
												* scale / zoomFactor)
										+ " "
										+ ((first.getX() - left) * scale / zoomFactor)
										+ " m \n"
										+ ((bottom - top - (bottom - first.getY()))
												* scale / zoomFactor)
										+ " "
										+ ((first.getX() - left) * scale / zoomFactor)
										+ " l \nS f \n");
						break;
					}
					vertor_info
							.append(""
									+ first_point_width
									+ " w \n"
									+ ((bottom - top - (bottom - first.getY()))
											* scale / zoomFactor)
									+ " "
									+ ((first.getX() - left) * scale / zoomFactor)
									+ " m \n"
									+ ((bottom - top - (bottom - second.getY()))
											* scale / zoomFactor)
									+ " "
									+ ((second.getX() - left) * scale / zoomFactor)
									+ " l \nS f \n");
					break;
				}
				// An up-marked next point closes the group; i-- then skips the pair formed by that
				// up point and the next stroke's first point.
				if (second.getState() == MY_ACTION_UP_STATE) { // up
					vertor_info.append("EMC\n");
					vertor_info.append("Q \n");
					i--;

				} else if (first.getState() == MotionEvent.ACTION_MOVE
						&& (i == 1
								|| second.getState() == MotionEvent.ACTION_DOWN || second
								.getState() == MotionEvent.ACTION_POINTER_DOWN)) {
					if (debugEnabled) {
						Log.d("tbz", "add Q");
					}
					vertor_info.append("EMC\n");
					vertor_info.append("Q \n");
				}
			}
			clearAll();
		}
		return vertor_info.toString();
	}

	/***
	 * 获取矢量数据-按点方式，通过控制点控制宽度
	 * 
	 * @param vertorPointList
	 *            需要写入到输出流中的矢量点
	 * @param viewWidth
	 *            批注控件宽
	 * @param density
	 *            分辨率密度
	 * @param vector_imagezoom
	 *            像素密度
	 * @param actWidth
	 *            实际宽度
	 * 
	 * @param zoomFactor
	 *            放大倍数
	 * @return 矢量数据的字符串
	 */
	public String getVertorInfoByPoints(LinkedList<Point> vertorPointList,
			int viewWidth, float density, float vector_imagezoom,
			float actWidth, float zoomFactor) {
		// Points are only scaled by scale / zoomFactor, with no shift, flip or rotation, and the
		// list is left intact. A group opens on a DOWN point and closes after an up-marked point,
		// which is then skipped as a segment start.
		StringBuffer vertor_info = new StringBuffer("");

		float scale = actWidth / (viewWidth * vector_imagezoom);
		float width_scale = viewWidth / (actWidth / vector_imagezoom);
		if (vertorPointList.size() > 0) {
			Point[] points_temp = vertorPointList.toArray(new Point[vertorPointList.size()]);
			for (int i = vertorPointList.size() - 1; i > 0; i--) {

				Point first = points_temp[i];
				Point second = points_temp[i - 1];

				if (first.getState() == MotionEvent.ACTION_DOWN
						|| first.getState() == MotionEvent.ACTION_POINTER_DOWN) {
					int color = first.getColor();
					float r = (float) Color.red(color) / 255.0f;
					float g = (float) Color.green(color) / 255.0f;
					float b2 = (float) Color.blue(color) / 255.0f;

					String out_str = "q \n" + r + " " + g + " " + b2
							+ " RG \n1 j 1 J \n";
					vertor_info.append(out_str);
				}
				// 两点之间插入附加点
				int point_count = 6;
				// Each pair is cut into 6 equal sub-segments: from (0, 0) to (12, 6) the steps are
				// 2 and 1, giving (0, 0)-(2, 1) through (10, 5)-(12, 6). Widths step linearly from
				// the first point's, so the last sub-segment uses five sixths of the way to the
				// second width.
				float temp_x = (second.getX() - first.getX()) / point_count;
				float temp_y = (second.getY() - first.getY()) / point_count;

				float first_point_width = first.getRadius() * (float) 2.0
						/ width_scale / zoomFactor;
				float second_point_width = second.getRadius() * (float) 2.0
						/ width_scale / zoomFactor;
				float temp_width = (second_point_width - first_point_width)
						/ point_count;

				float child_point_x;
				float child_point_y;

				float child_point_x1;
				float child_point_y1;
				float child_point_width;

				for (int j = 0; j < point_count; j++) {
					child_point_x = first.getX() + temp_x * j;
					child_point_y = first.getY() + temp_y * j;

					child_point_x1 = first.getX() + temp_x * (j + 1);
					child_point_y1 = first.getY() + temp_y * (j + 1);
					child_point_width = first_point_width + temp_width * j;
					vertor_info.append(""
							+ child_point_width
							+ " w \n"
							+ (child_point_x * scale / zoomFactor)
							+ " "
							+ (child_point_y * scale / zoomFactor) + " m \n"
							+ (child_point_x1 * scale / zoomFactor) + " "
							+ (child_point_y1 * scale / zoomFactor)
							+ " l \nS f \n");
				}
				if (second.getState() == MY_ACTION_UP_STATE) { // up
					vertor_info.append("Q \n");
					i--;
				}
			}
		}
		return vertor_info.toString();
	}

	/**
	 * Drops points, undo history and scan state and marks bounds unset; pixels and vector text
	 * stay.
	 */
	private void clearAll() { // 清除所有点、状态等数据
		boundsUnset = true;
		undoIndex = 0;
		if (undoStack != null) {
			undoStack.clear();
		}
		points.clear(); // 清除所有点
		resetEraseState();
	}

	/**
	 * The layer is built only on the first size change; later resizes keep the old layer and size,
	 * so reset(w, h) is needed to replace it.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (this.inkLayer != null) {
			return;
		} else {
			viewHeight = h;
			viewWidth = w;
			this.inkLayer = new InkLayer(w, h);
		}

	}

	/**
	 * A request to enable drawing is refused until authorized is true.
	 */
	public void setCanDraw(boolean mCanDraw) {
		if (mCanDraw && authorized) {
			this.canDraw = true;
		} else {
			this.canDraw = false;
		}
	}

	/**
	 * 设置手写内容自动保存参数，自动保存功能使用时先调用此接口
	 * 
	 * @param canAutoSavaContent
	 *            是否需要自动保存手写内容
	 * @param handler
	 *            接受自动保存消息的handle
	 */
	public void setCanAutoSaveContent(boolean canAutoSavaContent, Handler handler) {
		autoSaveContent = canAutoSavaContent;
		if (autoSaveContent) {
			// Each enabling call creates a new Timer; it must exist before a stroke ends, because
			// onTouchEvent schedules on it whenever autoSaveContent is true.
			autoSaveTimer = new Timer();
		}
		this.autoSaveHandler = handler;
	}

	private boolean saveAllArea = false;
	private RectF saveAreaRect = null;
	private boolean saveTopAndBottom = false;

	/**
	 * 设置自动保存时是否截取整个可用表格区域
	 * 
	 * @param saveAllArea
	 *            保存整个可用表格区域
	 * @param allAreaRect
	 *            指定的保存区域，为null时根据内容区域计算
	 */
	public void isSaveAllAreaInGrid(boolean saveAllArea, RectF allAreaRect) {
		this.saveAllArea = saveAllArea;
		this.saveAreaRect = allAreaRect;
	}

	/**
	 * 设置自动保存时截图是否包含上下区域（纵向取整个控件高度）
	 * 
	 * @param isSaveTopAndBottom
	 *            是否要保存图片上下区域
	 */
	public void isSaveTopAndBottom(boolean isSaveTopAndBottom) {
		this.saveTopAndBottom = isSaveTopAndBottom;
	}

	/**
	 * Extra width added to the right edge of autosave captures; it starts at 50 dp.
	 */
	public void setGridSpace(float grid_space) {
		gridSpace = grid_space;
	}

	/**
	 * 取消内容自动保存
	 */
	public void cancelAutoSaveContent() {
		// Cancels only the pending task and keeps the timer; clear() then drops all ink and
		// points.
		if (autoSaveContent) {
			if (autoSaveTask != null) {
				autoSaveTask.cancel();
			}
		}
		clear();
	}

	/**
	 * 设置内容自动保存的时间间隔,不设置的话默认时间为1s
	 * 
	 * @param time
	 *            时间间隔，单位ms
	 */
	public void setAutoSaveTime(long time) {
		autoSaveTime = time;
	}

	/**
	 * 设置可接受的偏移参数
	 * 
	 * @param value
	 *            偏移阈值值(默认0,在该值范围内对相同半椭圆点进行过滤，提高绘制效率)
	 */
	public void setAcceptableParam(float value) {
		// At 0 any movement stores the interpolated points; larger values make strokeTo draw but
		// not store segments whose end changes less than this in x, y and radius.
		moveThreshold = value;
	}

	/**
	 * 设置授权信息，授权成功后获取公司名称
	 */
	public void setAuthorization(final Activity activity, final Context context,
			String mCopyRight, String mRegisterProductTypeValue,
			String mRegisterTypeValue, String extsInfo) {
		setAuthorization(activity, context, mCopyRight, mRegisterProductTypeValue,
				mRegisterTypeValue, extsInfo, "");
	}

	/**
	 * 设置授权信息，授权成功后获取公司名称
	 */
	public void setAuthorization(final Activity activity, final Context context,
			String mCopyRight, String mRegisterProductTypeValue,
			String mRegisterTypeValue, String extsInfo, String offLineAuthUrl) {
		// Product type "1" authorizes at once. Otherwise authorization and drawing are enabled in
		// the AppRegister callback onPostExecute, which splits the first result value on commas
		// and keeps the second field as companyName, or an empty string when there is none.
		if (mRegisterProductTypeValue != null
				&& mRegisterProductTypeValue.equals("1")) { // 产品类型为"1"时不需要注册
			authorized = true;
			canDraw = true;
		} else {
			final AppRegister appRegister = new AppRegister(context, mCopyRight, mRegisterProductTypeValue, mRegisterTypeValue, extsInfo, offLineAuthUrl){
				
				@Override
				protected void onPostExecute(SparseArray<String> result) {
					super.onPostExecute(result);
					String getcompanyname_value = result.valueAt(0);
					String[] getcompanyname_value_arr = getcompanyname_value
							.split(",");
					companyName = getcompanyname_value_arr.length > 1 ? getcompanyname_value_arr[1]
							: "";
					authorized = true;
					canDraw = true;
				}
			};
			
			appRegister.setDialogListener(new AppRegister.ProgressDialogListener() {
				
				@Override
				public void onExitDialog() {
					// Closing the dialog needs an activity; with null the exit request is ignored.
					if(activity !=null){
						appRegister.closeDialog(activity);
					}
				}
			});
		}

	}

	public boolean hasAuthorization() {
		return authorized;
	}

	/**
	 * 设置是否支持EbenT7手写笔模式
	 * 
	 * @param mIsSupportEbenT7Mode
	 *            是否支持EbenT7手写笔模式
	 */
	public void setSupportEbenT7Mode(boolean mIsSupportEbenT7Mode) {
		supportEbenT7 = mIsSupportEbenT7Mode;
	}

	/**
	 * 获得内容坐标信息
	 * 
	 * @return float数组，依次为内容顶部坐标，底部坐标，左边坐标，右边坐标 (top, bottom, left,
	 *         right)
	 */
	public float[] getCoordinatesInfo() {
		// Returns {top, bottom, left, right}, or null when empty. The clamping to the view is
		// written back into the bound fields, so later reads see it too: boundTop -4 and
		// boundRight 1100 in a 1080-wide view give 0 and 1080.
		float[] coordinatesInfo;
		if (boundsDirty) {
			updateBounds();
		}
		if (!isEmpty()) {
			coordinatesInfo = new float[4];
			if (boundTop < 0) {
				boundTop = 0;
			}
			if (boundBottom > getHeight()) {
				boundBottom = getHeight();
			}
			if (boundLeft < 0) {
				boundLeft = 0;
			}
			if (boundRight > getWidth()) {
				boundRight = getWidth();
			}
			coordinatesInfo[0] = boundTop;
			coordinatesInfo[1] = boundBottom;
			coordinatesInfo[2] = boundLeft;
			coordinatesInfo[3] = boundRight;
			return coordinatesInfo;
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is painted before drawing is authorized or while a redraw replays; otherwise the
		// layer is copied to the canvas at the origin.
		if (!canDraw || !ready) {
			return;
		}
		if (this.inkLayer == null) {
			return;
		}
		this.inkLayer.drawTo(canvas, 0.0F, 0.0F);
	}

	private boolean hasToolTypeSupport() {
		// getToolType and getButtonState are available from API 14.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? true : false;
	}


	/**
	 * 索引位pointer的index的点的type值
	 * 
	 * @param motionEvent
	 *            触摸事件。
	 * @param index
	 *            事件中某一点，即pointer的index。
	 * @return 返回工具类型，值为1,2,3,4。
	 *         <ul>
	 *         <li>{@link MotionEvent#TOOL_TYPE_FINGER}=1;
	 *         <li>{@link MotionEvent#TOOL_TYPE_STYLUS}=2;
	 *         <li>{@link MotionEvent#TOOL_TYPE_MOUSE}=3;
	 *         <li>{@link MotionEvent#TOOL_TYPE_ERASER}=4
	 *         <ul/>
	 */
	@SuppressLint("NewApi")
	private int getToolType(MotionEvent motionEvent, int index) {
		if (hasToolTypeSupport()) {
			return motionEvent.getToolType(index);
		}
		// Before API 14 one hardware value is special-cased: contacts of size 0.1 or less count as
		// a stylus; everything else counts as a finger.
		if ("flyer".equals(Build.HARDWARE)
				&& (motionEvent.getSize(index) <= 0.1f))
			return MotionEvent.TOOL_TYPE_STYLUS;
		return MotionEvent.TOOL_TYPE_FINGER;
	}

	/**
	 * 获取事件的按键状态
	 * 
	 * @param motionEvent
	 *            触摸事件。
	 * @param index
	 *            事件中某一点，即pointer的index。
	 * @return 按键状态，不支持时返回-1
	 */
	@SuppressLint("NewApi")
	private int getButtonState(MotionEvent motionEvent, int index) {
		if (hasToolTypeSupport()) {
			return motionEvent.getButtonState();
		}
		// -1 never equals BUTTON_SECONDARY, so these devices never report a side button.
		return -1;
	}

	/**
	 * pendingReset makes the next down or up rebuild the stroke handler. A redraw already running
	 * is not restarted, so then only the flag is set.
	 */
	private void refreshCanvas() {
		pendingReset = true;
		if (points != null) {
			if (points.size() > 0) {
				if (!redrawing) {
					redrawCanvas(points, true);
				}
			} else {
				resetCanvas();
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent event) {
		// Order matters: replays swallow input first, multi-finger down and move are dropped, a
		// locked view swallows input and notes the interruption, then tool and side button choose
		// between erasing and drawing.
		if (!ready) {
			return true;
		}
		// event_action and action hold the same masked action; only action is rewritten below.
		int event_action = event.getAction() & MotionEvent.ACTION_MASK; // 当前Action事件
		int pointerCount = event.getPointerCount(); // 当前触摸点的个数
		int action = event.getActionMasked(); // 当前多点触摸的Action事件
		if (debugEnabled) {
			Log.d(TAG, "EVENT ACTION : " + action);
			Log.d(TAG, "EVENT POINTEER : " + pointerCount);
		}

		/**
		 * 根据事件Action 及 多点触摸的点数判断是否要过滤 现过滤掉了多点按下或移动事件
		 */
		if (pointerCount > 1
				&& ((event_action == MotionEvent.ACTION_DOWN)
						|| (event_action == MotionEvent.ACTION_POINTER_DOWN) || (event_action == MotionEvent.ACTION_MOVE))) {
			return true;
		}
		// While undo or erase rewrites points, events are consumed; interruptPending lets the
		// resumed gesture restart cleanly.
		if (locked) {
			if (!interruptPending) {
				interruptPending = true;
			}
			return true;
		}

		int toolType = getToolType(event, event.getActionIndex());
		boolean isFinger = (toolType == MotionEvent.TOOL_TYPE_FINGER);
		if (interruptPending) {
			interruptPending = false;
			// A MOVE after an interruption becomes DOWN, so it opens a new stroke instead of
			// joining the one cut off.
			if (action == MotionEvent.ACTION_MOVE)
				action = MotionEvent.ACTION_DOWN;
		}
		// In the supportEbenT7 branch a stylus with its secondary button held is handled like a
		// finger.
		boolean isSide = (getButtonState(event, event.getActionIndex()) == MotionEvent.BUTTON_SECONDARY);

		boolean isPenTounch = (toolType == MotionEvent.TOOL_TYPE_STYLUS) && !isSide;// 侧键按下时视为副笔
		// requestDisallowInterceptTouchEvent
		if (requestDisallowIntercept && isPenTounch) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		// 如果设置支持EbenT7的触摸笔开关为true,则对eben的触摸笔做单独处理
		if (supportEbenT7) {

			boolean isEraser = (toolType == MotionEvent.TOOL_TYPE_ERASER);

			/**
			 * 判断笔的状态、type值
			 */
			if (isPenTounch && !isFinger && penTouchListener != null) { // 主笔落下时的下笔事件
				if (action == MotionEvent.ACTION_DOWN) {
					penTouchListener.onPenTouchDown();
				} else if (action == MotionEvent.ACTION_UP) { // 提笔事件
					penTouchListener.onPenTouchUp();
				}
			}

			if (debugEnabled) {
				Log.d(TAG, "isPenTounch = " + isPenTounch);
				Log.d(TAG, "isFinger = " + isFinger);
				Log.d(TAG, "isEraser = " + isEraser);
			}

			// 如果不是画笔，但是手指或侧键有效，且删除状态为关状态，则不需要进行状态的判断。
			if ((!isPenTounch && isFinger) || (isSide) || (isEraser)) {
				if (erasureMode || isEraser) { // 手写删除
					if (empty) {
						// With nothing to erase the event goes back to the parent.
						return false;
					}
				} else { // 手指触摸屏幕传递给上层View处理
					return false;
				}

				// The erase box starts at the down point and grows with each later event: down at
				// (50, 80), then (20, 120) and (70, 60), gives left 20, right 70, top 60, bottom
				// 120. On lift the strokes inside it are removed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					eraseBottom = event.getY();
					eraseTop = event.getY();
					eraseLeft = event.getX();
					eraseRight = event.getX();
				}

				if (event.getY() < eraseTop) {
					eraseTop = event.getY();
				}
				if (event.getY() > eraseBottom) {
					eraseBottom = event.getY();
				}
				if (event.getX() < eraseLeft) {
					eraseLeft = event.getX();
				}
				if (event.getX() > eraseRight) {
					eraseRight = event.getX();
				}

				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
					eraseByRect(eraseTop, eraseLeft, eraseBottom, eraseRight);
				}

				return true;
			}

		} else {
			// 不支持EbenT7模式时，手指与笔同等处理
			if (erasureMode) {
				if (debugEnabled) {
					Log.d(TAG,"inErasureMode = " + erasureMode + ", mEmpty = "
							+ empty);
				}
				// In this branch an empty view still consumes the event.
				if (empty) {
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					eraseBottom = event.getY();
					eraseTop = event.getY();
					eraseLeft = event.getX();
					eraseRight = event.getX();
				}

				if (event.getY() < eraseTop) {
					eraseTop = event.getY();
				}
				if (event.getY() > eraseBottom) {
					eraseBottom = event.getY();
				}
				if (event.getX() < eraseLeft) {
					eraseLeft = event.getX();
				}
				if (event.getX() > eraseRight) {
					eraseRight = event.getX();
				}

				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
					if (debugEnabled) {
						Log.d(TAG, "deletePointByRect start");
					}
					eraseByRect(eraseTop, eraseLeft, eraseBottom, eraseRight);
					if (debugEnabled) {
						Log.d(TAG,"deletePointByRect end");
					}
				}
				return true;
			}
		}

		float x = event.getX();
		float y = event.getY();
		boolean isActionUp = (action == MotionEvent.ACTION_UP)
				|| (action == MotionEvent.ACTION_POINTER_UP)
				|| (action == MotionEvent.ACTION_CANCEL);
		// Samples on or beyond the edge are refused unless they end the gesture; an ending event
		// outside still finishes the stroke but is not stored as a point.
		if ((x <= 0) || (y <= 0) || (x >= getWidth()) || (y >= getHeight())) {
			if (!isActionUp) {
				return false;
			}
			inView = false;
		} else {
			inView = true;
		}

		try {
			int N = event.getHistorySize();
			float pressure;
			float size;
			long time = event.getEventTime();
			int index = event.getActionIndex();
			int pointerId = event.getPointerId(index);

			empty = false;
			clearing = false;
			// Each gesture gets a fresh or cleared VelocityTracker, which feeds getFitPressure for
			// fingers.
			if ((action == MotionEvent.ACTION_DOWN)
					|| (action == MotionEvent.ACTION_POINTER_DOWN)) {
				if (velocityTracker == null) {
					this.velocityTracker = VelocityTracker.obtain();
				} else {
					this.velocityTracker.clear();
				}
				velocityTracker.addMovement(event);
			}
			if ((action == MotionEvent.ACTION_DOWN)
					|| (action == MotionEvent.ACTION_POINTER_DOWN)
					|| (action == MotionEvent.ACTION_UP)
					|| (action == MotionEvent.ACTION_POINTER_UP)) { // 当前事件是按下或抬起事件

				index = event.getActionIndex();
				pressure = event.getPressure(index);
				// fitSize zeroes the contact size when pressure is positive, so pressure + size is
				// the pressure unless the device reports none.
				size = fitSize(event.getSize(index), pressure);
				// Down and up samples use flag true, halving a finger's speed-derived pressure.
				pressure = getFitPressure(pressure, pointerId, true, isFinger);
				// A rebuilt StrokeHandler starts with fresh stroke state; colour, type and size
				// are reapplied to it.
				if (pendingReset) {
					pendingReset = false;
					strokeHandler = new StrokeHandler();
					setPenColor(penColor);
					setPenType(penType);
					setPenSize(penSize);
				}
				if (inView) {
					strokeHandler.bufferPoint(new Point(event.getX(index), event
							.getY(index), size, pressure + size, time,
							getToolType(event, index), penColor, action,
							penType));
				}
				// Any new down or up cancels a scheduled autosave, so capture waits until writing
				// pauses.
				if (autoSaveContent) { // 是否设置支持手写内容自动保存
					if (autoSaveTask != null) {
						autoSaveTask.cancel();
					}
				}

				if ((action == MotionEvent.ACTION_UP)
						|| (action == MotionEvent.ACTION_POINTER_UP)) { // 是否是抬起事件

					// Flushes buffered points and makes the next sample start a new stroke.
					strokeHandler.finishStroke(time);

					if (autoSaveContent) { // 是否需要写完后自动发送Bitmap消息
						// The timer thread only posts to messageHandler, so the capture runs on
						// the handler's thread.
						autoSaveTask = new TimerTask() {
							@Override
							public void run() {
								messageHandler.post(new Runnable() {
								@Override
								public void run() {
								// cancel() is the TimerTask's: it returns false once a new touch
								// has cancelled the task, so a stale run exits; returning true
								// also stops further repeats.
								if (!cancel()) { // 已被新的书写取消
									return;
								}
								Message message = new Message();
								message.what = MSG_WHAT_AUTOSAVECONTENT;
								Bitmap data_bmp = null;
								if (saveAllArea) { // 整个表格区域
									if (saveAreaRect != null) {
										data_bmp = exportToBitmapArea(saveAreaRect);
									} else {
										// Without a given area the capture runs from the content's
										// left to its right plus gridSpace, and vertically covers
										// at least the middle 60%: height 1000 with content
										// 250..500 gives 200..800.
										RectF coordinates_rect = getCoordinatesRect();
										int top = (int) (AlmeTixView.this
												.getHeight() * 0.2);
										int bottom = (int) (AlmeTixView.this
												.getHeight() * 0.8);
										RectF pre_rect = new RectF(
												coordinates_rect.left,
												(top > coordinates_rect.top ? coordinates_rect.top
														: top),
												coordinates_rect.right
														+ gridSpace,
												(bottom > coordinates_rect.bottom ? bottom
														: coordinates_rect.bottom));
										data_bmp = exportToBitmapArea(pre_rect);
									}
								} else if (saveTopAndBottom) { // 上下区域
									// Full view height; horizontally the adjusted content box plus
									// gridSpace.
									RectF area_rect = getAdjustiveCoordinatesRect(adjustiveValue);
									RectF export_rect = new RectF(
											area_rect.left,
											0,
											area_rect.right + gridSpace,
											getHeight());
									data_bmp = exportToBitmapArea(export_rect);
								} else { // 当前中间区域
									data_bmp = exportToBitmapArea(getAdjustiveCoordinatesRect(adjustiveValue));
								}

								// Unless AlmeTixEditText.isNeedAddManually is set, the bitmap also
								// goes to AlmeTixEditText.addInputBitmap.
								if(!AlmeTixEditText.isNeedAddManually) { // 连写添加图片
									AlmeTixEditText.addInputBitmap(data_bmp);
								}
								// The receiver gets the bitmap under "bitmap" and the point count
								// under "point_size", read before MSG_CLEAR empties the list.
								Bundle data = new Bundle();
								data.putParcelable("bitmap", data_bmp);
								data.putInt("point_size", points.size());
								message.setData(data);
								autoSaveHandler.sendMessage(message);
								setDrawingCacheEnabled(false);
								messageHandler
										.sendEmptyMessage(MSG_CLEAR);
								autoSaveTask.cancel();
								}
								});
							}
						};
						// First run after autoSaveTime ms, then every autoSaveTime ms until
						// cancelled.
						autoSaveTimer.schedule(autoSaveTask, autoSaveTime,
								autoSaveTime);
					}
				}
			}

			if ((action == MotionEvent.ACTION_MOVE) ){ // 移动事件
				// computeCurrentVelocity(1000) yields pixels per second, the unit getFitPressure
				// clamps to 500..12000.
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				if (autoSaveContent) { // 是否设置支持手写内容自动保存
					if (autoSaveTask != null) {
						autoSaveTask.cancel();
					}
				}

				// 处理历史点
				int i = 0;
				// Historical samples are buffered before the current one, so the stroke follows
				// the recorded path in time order.
				while (i < N) {
					for (int j = 0; j < pointerCount; j++) {
						pressure = event.getHistoricalPressure(j, i);
						size = fitSize(event.getHistoricalSize(j, i), pressure);
						pressure = getFitPressure(pressure, pointerId, false,
								isFinger);
						strokeHandler.bufferPoint(new Point(event
								.getHistoricalX(j, i), event.getHistoricalY(j,
								i), size, pressure + size, event
								.getHistoricalEventTime(i), getToolType(event,
								j), penColor, action, penType));
					}
					i++;
				}

				// 处理当前点
				for (int j = 0; j < pointerCount; j++) {
					pressure = event.getPressure(j);
					size = fitSize(event.getSize(j), pressure);
					pressure = getFitPressure(pressure, pointerId, false,
							isFinger);

					strokeHandler.bufferPoint(new Point(
							event.getX(j),
							event.getY(j),
							size, pressure + size, time, getToolType(event, j),
							penColor, action, penType));
				}
			}
			// Cancel and final up both end the stroke, release the tracker and notify the finish
			// listener.
			if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
				for (int j = 0; j < pointerCount; j++) {
					strokeHandler.finishStroke(time);
				}
				velocityTracker.recycle();
				velocityTracker = null;
				if (strokeFinishListener != null) {
					strokeFinishListener.onStrokeFinish();
				}
				return true;
			}
		} catch (Exception e) {
		}

		return true;
	}

	private void eraseByRect(final float erase_top, final float erase_left,
			final float erase_bottom, final float erase_right) {
		// 删除区域的top, left, bottom, right
		if (busy) {
			return;
		}
		// Off the UI thread, strokes are delimited as in undo, newest first, and any stroke with a
		// point inside the box, edges included, is queued whole. resetEraseState after each stroke
		// lets the scan move on to the next. MSG_DELETE_POINTS applies the deletions on
		// messageHandler and repaints.
		new Thread(new Runnable() {
			public void run() {
				if (points.size() > 0) {
					busy = true;
					lockView();
					throwloop: {
						LinkedList<Point> del_list = new LinkedList<Point>();
						Point[] points_temp = points.toArray(new Point[points
								.size()]);
						Point p;
						int i = 0;
						for (; i < points.size(); i++) {
							// A clear during the scan ends it without posting any deletion.
							if (empty) {
								busy = false;
								unLockView();
								break throwloop;
							}
							int state = points_temp[i].getState();
							if (state == MY_ACTION_UP_STATE
									&& !upStateFound) {
								upIndex = i;
								upStateFound = true;
							}
							if ((state == MotionEvent.ACTION_DOWN || state == MotionEvent.ACTION_POINTER_DOWN)
									&& !downStateFound) {
								downIndex = i;
								downStateFound = true;
							}

							if (debugEnabled) {
								Log.v(TAG, "up_point_index =  "
										+ upIndex
										+ ", down_point_index = "
										+ downIndex);
							}
							if (upIndex != -1 && downIndex != -1) { // 一个面

								for (int j = upIndex; j < downIndex + 1; j++) {
									if (debugEnabled) {
										Log.v(TAG,"1111111111");
									}

									if (j >= 0 && j < points.size()) {
										p = points_temp[j];

										if (debugEnabled) {
											Log.v(TAG,
													"point X = " + p.getX()
															+ ", Y = "
															+ p.getY());
											Log.v(TAG,
													"erase_left = "
															+ erase_left
															+ ", erase_right = "
															+ erase_right);
											Log.v(TAG,
													"erase_top = "
															+ erase_top
															+ ", erase_bottom = "
															+ erase_bottom);
										}

										if (p.getX() >= erase_left
												&& p.getX() <= erase_right
												&& p.getY() >= erase_top
												&& p.getY() <= erase_bottom) { // 在擦除区域，删除该笔的所有点

											if (debugEnabled) {
												Log.v(TAG,"222222222222");
											}
											if (downIndex + 1 <= points.size()) {
												del_list.addAll(
														0,
														points.subList(
																upIndex,
																downIndex + 1));

												if (debugEnabled) {
													Log.v(TAG,
															"del_list size =  "
																	+ del_list
																			.size());
												}
												// 删除矢量点：重新生成该笔的矢量数据并从缓存中移除
												if (vectorOutput) {
													LinkedList<Point> temp_list = new LinkedList<Point>();
													temp_list
															.addAll(0,
																	points.subList(
																			upIndex,
																			downIndex + 1));
													StringBuffer del_vertor_info = new StringBuffer(
															"");
													if (temp_list.size() > 0) {
														// The stroke's vector text is rebuilt oldest point
														// first, the order addPoint produced it in, so the
														// same text can be found in vectorBuffer and cut
														// out.
														for (int k = temp_list
																.size() - 1; k >= 0; k--) {
															appendVectorPoint(
																	temp_list
																			.get(k),
																	del_vertor_info);
														}
													}
													if (!TextUtils
															.isEmpty(del_vertor_info)) {
														// replace removes every occurrence of that text, not
														// only the one indexOf found.
														int del_vector_index = vectorBuffer
																.indexOf(del_vertor_info
																		.toString());
														if (del_vector_index != -1) {
															vectorBuffer = new StringBuffer(
																	vectorBuffer
																			.toString()
																			.replace(
																					del_vertor_info,
																					""));
														}
													}
												}
											}
											// One hit is enough; leaving the point loop keeps the
											// stroke from being queued twice.
											break;
										}
									}
								}
								resetEraseState();
							}
						}

						unLockView();
						busy = false;
						Message msg = new Message();
						msg.what = MSG_DELETE_POINTS;
						msg.obj = del_list;
						messageHandler.sendMessage(msg);

					}
				}
			}

		}).start();

	}

	private float getFitPressure(float pressure, int pointerId, boolean flag,
			boolean isFinger) {
		// Only fingers are remapped: speed in pixels per second is clamped to 500..12000 and
		// mapped to 1 - v/12000, so faster strokes are thinner. 500 gives 0.958, 6000 gives 0.5,
		// 12000 gives 0; down and up samples are then halved. Other tools keep the device
		// pressure.
		if (isFinger) {
			pressure = (float) Math.sqrt(Math.pow(
					velocityTracker.getXVelocity(pointerId), 2.0D)
					+ Math.pow(velocityTracker.getYVelocity(pointerId), 2.0D));
			if (pressure < 500.0F)
				pressure = 500.0F;
			else if (pressure > 12000.0F)
				pressure = 12000.0F;
			pressure = (100.0F - pressure / 120.0F) / 100.0F;
			if (flag)
				pressure /= 2.0F;

		}
		if (debugEnabled) {
			Log.v(TAG, "getFitPressure be called , return pressure is "
					+ pressure);
		}
		return pressure;
	}

	private float fitSize(float size, float initPressure) {
		// Keeps the raw contact size only when pressure is zero or negative.
		if (initPressure >= 1.0) {
			size = 0.0F;
		} else if (initPressure > 0.0F && initPressure < 1.0F) {
			size = 0.0F;
		}
		return size;
	}

	// 线性插值：用来根据计算得出的线段长度求出线段首尾点之间的点
	private float lerp(float start, float end, float fraction) {
		// Fraction 0 gives start and 1 gives end; lerp(2, 10, 0.25) is 4.
		return start + fraction * (end - start);
	}

	/**
	 * 获取导出的Bitmap（可全屏、可裁剪，默认透明背景）
	 * 
	 * @param isCut
	 *            裁剪将留白部分裁掉
	 * @param format
	 *            导出格式
	 * @param bgWhite
	 *            true表示背景是白色
	 * @return 导出的位图，裁剪后无内容时为null
	 */
	public Bitmap exportToBitmap(boolean isCut,
			Bitmap.CompressFormat format, boolean bgWhite) {
		// Reads the view through its drawing cache; cropping can yield null for a blank view. Only
		// JPEG output is redrawn into a new bitmap, filled white first when asked, since JPEG
		// stores no alpha.
		setDrawingCacheEnabled(true);
		buildDrawingCache(true);
		Bitmap bmp = getDrawingCache(true);
		if (bmp != null) {
			if (isCut) {
				bmp = cropBitmap(bmp);
			}
			if (bmp != null && format.equals(Bitmap.CompressFormat.JPEG)) { // 导出JPEG时重新绘制到新位图，可选白色背景
				Bitmap newBitmap = null;
				newBitmap = Bitmap.createBitmap(bmp.getWidth(),
						bmp.getHeight(), bmp.getConfig());

				Canvas canvas = new Canvas(newBitmap);

				if (bgWhite) {
					canvas.drawColor(Color.WHITE);
				}
				canvas.drawBitmap(bmp, 0, 0, null);
				setDrawingCacheEnabled(false);
				return newBitmap;
			}
		}
		return bmp;
	}

	/**
	 * Replaces the layer with a blank one of the given size; stored points remain and can be
	 * replayed with redrawCanvas.
	 */
	public void reset(int w, int h) {
		this.viewWidth = w;
		this.viewHeight = h;
		this.inkLayer = new InkLayer(w, h);
	}

	/**
	 * 裁剪Bitmap四周的透明部分
	 * 
	 * @param bitmap
	 *            原位图
	 * @return 裁剪后的位图，无内容时为null
	 */
	private static Bitmap cropBitmap(Bitmap bitmap) {
		// Scans columns and rows inward from each side until a pixel other than 0 (fully
		// transparent black) appears. left and top stop on the last empty line before the ink,
		// right and bottom on the first empty one after it. Width 10 with ink in columns 3..6
		// gives left 2, right 7, width 5, covering columns 2..6; a blank bitmap gives null.
		if ((bitmap.getWidth() > 0) && (bitmap.getHeight() > 0)) {
			int left = 0;
			int top = 0;
			int right = bitmap.getWidth() - 1;
			int bottom = bitmap.getHeight() - 1;

			for (int i = 0; i < bitmap.getWidth(); i++) { // 裁剪左边
				int pix = 0;
				for (int j = 0; j < bitmap.getHeight(); j++) {
					if (bitmap.getPixel(i, j) == 0) {
						continue;
					}
					pix = bitmap.getPixel(i, j);
					break;
				}
				if (pix != 0) {
					break;
				}
				left = i;
			}

			for (int i = 0; i < bitmap.getHeight(); i++) { // 裁剪上边
				int pix = 0;
				for (int j = 0; j < bitmap.getWidth(); j++) {
					if (bitmap.getPixel(j, i) == 0) {
						continue;
					}
					pix = bitmap.getPixel(j, i);

					break;
				}
				if (pix != 0) {
					break;
				}
				top = i;
			}

			for (int i = bitmap.getWidth() - 1; i >= 0; i--) { // 裁剪右边
				int pix = 0;
				for (int j = 0; j < bitmap.getHeight(); j++) {
					if (bitmap.getPixel(i, j) == 0) {
						continue;
					}
					pix = bitmap.getPixel(i, j);
					break;
				}
				if (pix != 0) {
					break;
				}
				right = i;
			}

			for (int i = bitmap.getHeight() - 1; i >= 0; i--) { // 裁剪bottom
				int pix = 0;
				for (int j = 0; j < bitmap.getWidth(); j++) {
					if (bitmap.getPixel(j, i) == 0) {
						continue;
					}
					pix = bitmap.getPixel(j, i);
					break;
				}
				if (pix != 0) {
					break;
				}
				bottom = i;
			}
			if ((right - left > 0) && (bottom - top > 0)) {
				return Bitmap.createBitmap(bitmap, left, top, right - left,
						bottom - top);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The first sample of a stroke becomes one dot; each later sample is joined to the previous
	 * one by dots spaced along the segment with interpolated radius. lastX, lastY and lastRadius
	 * carry the previous sample, and lastRadius -1 marks a new stroke.
	 */
	private class PenStroker {
		private float lastX = 0;
		private float lastY = 0;
		private float strokeLength = 0;
		private float lastRadius = -1;
		private float[] pointScratch = new float[2];
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int penColor;
		private int penShape;

		public PenStroker() {
			this.paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

		}

		private int alpha = 0xFF;

		/**
		 * Transparent ink erases, since DST_OUT removes what lies under each dot. Other colours
		 * paint black at the pen's alpha, tinted by a SRC_ATOP colour filter, so textures take the
		 * pen colour and keep their shape.
		 */
		public void applyColor(int color) {
			penColor = color;

			if (color == Color.TRANSPARENT) { // 判断擦除条件
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT)); // 设置Xfermode
				paint.setColor(Color.BLACK);

			} else {
				paint.setXfermode(null);
				paint.setColor(Color.BLACK);
				paint.setAlpha(alpha);
				paint.setColorFilter(new PorterDuffColorFilter(color,
						PorterDuff.Mode.SRC_ATOP));

			}
		}

		/**
		 * Alpha is 255 for ballpoint and pencil, 120 for brush and 16 for water pen, and unknown
		 * types keep the previous alpha; the colour is reapplied so the paint uses it.
		 */
		public void applyPenType(int type) {

			penShape = type;
			switch (type) {
			case TYPE_BALLPEN:
				alpha = 0xFF;
				break;
			case TYPE_BRUSHPEN:
				alpha = 120;
				break;
			case TYPE_PENCIL:
				alpha = 0xFF;
				break;
			case TYPE_WATERPEN:
				alpha = 16;
				break;
			}

			applyColor(penColor);

		}

		/**
		 * Marks the next sample as the start of a new stroke.
		 */
		public void resetStrokeState() {
			pointScratch[1] = pointScratch[0] = lastY = lastX = 0.0F;
			lastRadius = -1.0F;
		}

		final float distance(float x1, float y1, float x2, float y2) {
			x2 -= x1;
			y2 -= y1;
			return (float) Math.sqrt(x2 * x2 + y2 * y2);
		}

		/**
		 * An empty list means everything was removed, so undo history and bounds restart before
		 * storing. Non-normal points are stamped as the up marker on the caller's object before
		 * the copy goes to the front. The copy then reaches the draw listener and the vector
		 * buffer and widens the bounds by its radius.
		 */
		void addPoint(boolean nomalAction, Point point) {
			Point add_point = null;
			if (points.size() == 0) {
				clearAll();
			}
			if (nomalAction) {
				add_point = new Point(point);
				points.add(0, add_point);
			} else {
				point.setState(MY_ACTION_UP_STATE);
				add_point = new Point(point);
				points.add(0, add_point);
			}

			if (drawListener != null) {
				drawListener.setOnDrawListener(add_point);
			}

			// 统计矢量点
			if (vectorOutput) {
				appendVectorPoint(add_point, vectorBuffer);
			}

			if (boundsUnset) {
				boundTop = add_point.getY() - add_point.getRadius();
				boundBottom = add_point.getY() + add_point.getRadius();
				boundLeft = add_point.getX() - add_point.getRadius();
				boundRight = add_point.getX() + add_point.getRadius();
				boundsUnset = false;
			}

			if (add_point.getY() - add_point.getRadius() < boundTop) {
				boundTop = add_point.getY() - add_point.getRadius();
			}
			if (add_point.getY() + add_point.getRadius() > boundBottom) {
				boundBottom = add_point.getY() + add_point.getRadius();
			}
			if (add_point.getX() - add_point.getRadius() < boundLeft) {
				boundLeft = add_point.getX() - add_point.getRadius();
			}
			if (add_point.getX() + add_point.getRadius() > boundRight) {
				boundRight = add_point.getX() + add_point.getRadius();
			}

		}

		/**
		 * Paint is reset per dot, so replayed points draw in their own colour and type. Ballpoint
		 * and unknown types draw a circle, water pen a square, and brush and pencil their texture
		 * stretched over the 2r square, or nothing if it did not load; the square joins dirty.
		 */
		final void drawDot(StrokeCanvas canvas, float x, float y, float r,
				int color, int penType, RectF dirty) {
			applyPenType(penType);
			applyColor(color);

			switch (penType) { // 根據不同的筆形繪制筆形
			case TYPE_BALLPEN: // 普通的筆繪制，圓形
				canvas.drawCircle(x, y, r, paint);
				break;
			case TYPE_BRUSHPEN:
				drawRect.set(x - r, y - r, x + r, y + r);
				if (brushTexture != null) {
					clipRect = new Rect(0, 0, brushTexture.getWidth(),
							brushTexture.getHeight());
					if (clipRect != null) {
						canvas.drawBitmap(brushTexture, clipRect, drawRect, paint);
					}
				}
				break;
			case TYPE_PENCIL:
				drawRect.set(x - r, y - r, x + r, y + r);
				if (pencilTexture != null) {
					clipRect = new Rect(0, 0, pencilTexture.getWidth(),
							pencilTexture.getHeight());

					if (clipRect != null) {
						canvas.drawBitmap(pencilTexture, clipRect, drawRect, paint);
					}
				}

				break;
			case TYPE_WATERPEN:
				canvas.drawRect(x - r, y - r, x + r, y + r, paint);
				break;
			default:
				canvas.drawCircle(x, y, r, paint);
				break;
			}

			dirty.union(x - r, y - r, x + r, y + r);
		}

		private final RectF dirtyRect = new RectF();

		public RectF strokeTo(StrokeCanvas canvas, float x, float y, float r,
				int color, int penType, boolean isNormalAction, Point point) {

			// Returns the area drawn, or null when the sample left the current grid cell.
			RectF rectF = this.dirtyRect;
			rectF.setEmpty();

			// Bounds are refreshed here because undo and redo only mark them dirty.
			if (boundsDirty) {
				updateBounds();
				boundsDirty = false;
			}

			// Leaving the cell ends the stroke: the newest stored point becomes an up marker, the
			// listener is told, and a DOWN landing outside sets pendingDown so the next accepted
			// sample opens a new stroke.
			if (!handwriteBounds.isEmpty() && hasBound) {
				if (!currentBounds.contains((int) x, (int) y)) {

					if (doubleSpreadListener != null) {
						doubleSpreadListener.onDoubleSpread();
					}

					Point pf = null;
					pf = points.getFirst();
					if (pf.getState() != MotionEvent.ACTION_UP
							&& pf.getState() != MotionEvent.ACTION_POINTER_UP
							&& pf.getState() != MY_ACTION_UP_STATE) {
						pf.setState(MY_ACTION_UP_STATE); // 强制加入一个ACTION_UP
															// 状态
						points.set(0, pf);
					}
					if (point.getState() == MotionEvent.ACTION_DOWN
							|| point.getState() == MotionEvent.ACTION_POINTER_DOWN) {
						pendingDown = true;
					}
					return null;
				}
			}

			// First sample of a stroke: stored and drawn as one dot, and its position picks the
			// grid cell when none is chosen.
			if (lastRadius < 0.0F) {
				if (debugEnabled) {
					Log.d(TAG, "stroketo point1 state = " + point.getState());
				}
				if (point.getState() == MotionEvent.ACTION_MOVE && pendingDown) { // out_of_down
																					// 超出down状态，修改为down状态
					if (debugEnabled) {
						Log.d(TAG, "mLastR < 0  && out_of_down");
					}
					point.setState(MotionEvent.ACTION_DOWN);

					pendingDown = false;
				}
				addPoint(isNormalAction, new Point(point));
				drawDot(canvas, x, y, r, color, penType, rectF);
				if ((!handwriteBounds.isEmpty()) && (!hasBound)) {
					// 查找笔触起始点位于哪一个表格中
					for (Rect rect : handwriteBounds) {
						if (rect.contains((int) x, (int) y)) {
							currentBounds = rect;
							hasBound = true;
							if (debugEnabled) {
								Log.d(TAG, "bound = " + currentBounds);
							}
							break;
						}
					}

				}

				this.lastX = x;
				this.lastY = y;
				this.lastRadius = r;
				return rectF;
			}

			this.strokeLength = distance(this.lastX, this.lastY, x, y);

			float s = 0.0F; // 表示当前所求点，在线段上的相对位置
			// Dots run from the previous sample toward this one. s = 0 uses the previous position
			// and the loop runs at least once, so a zero-length move draws one dot without
			// dividing by zero.
			do {
				float frac;
				if (s == 0.0F) {
					frac = 0.0F;
				} else {
					frac = s / strokeLength;
				}
				float radius = lerp(lastRadius, r, frac);
				float pointX = lerp(lastX, x, frac);
				float pointY = lerp(lastY, y, frac);

				// Inside a cell only the vertical position is clamped, to the cell's top and
				// bottom.
				if (!handwriteBounds.isEmpty() && hasBound) {
					if (pointY < currentBounds.top) {
						pointY = currentBounds.top;
					}
					if (pointY > currentBounds.bottom) {
						pointY = currentBounds.bottom;
					}
				}

				point.setX(pointX);
				point.setY(pointY);
				point.setRadius(radius);
				if (!isNormalAction) {
					point.setState(MY_ACTION_UP_STATE);
				}

				// The threshold compares the whole segment's end change, so every interpolated dot
				// of a segment is stored or none is; up samples are always stored, and dots are
				// drawn either way.
				if ((Math.abs(r - lastRadius) > moveThreshold)
						|| ((Math.abs(x - lastX) > moveThreshold) || (Math
								.abs(y - lastY) > moveThreshold))
						|| (!isNormalAction)) {
					if (point.getState() == MotionEvent.ACTION_MOVE
							&& pendingDown) {// out_of_down
												// 超出down状态，修改为down状态,跟前面自动加up标识对应
						if (debugEnabled) {
							Log.d(TAG, "out_of_down_111");
						}

						point.setState(MotionEvent.ACTION_DOWN);
						pendingDown = false;
					}
					Point add_point = new Point(point);
					addPoint(isNormalAction, add_point);
					if (debugEnabled) {
						Log.d(TAG, "stroketo point2 state = " + point.getState());
					}
				}

				drawDot(canvas, pointX, pointY, radius, color, penType, rectF);

				// The step is 1 px while the radius is at most 16, else sqrt(0.1 (r - 16)^2 + 1):
				// radius 26 steps about 3.32 px, spacing large dots wider.
				float MIN = 1.0F;
				float THRESH = 16.0F;
				float SLOPE = 0.1F;
				if (radius <= THRESH) {
					s += MIN;
				} else {
					s = (float) (s + Math.sqrt(SLOPE
							* Math.pow(radius - THRESH, 2.0D) + 1.0D));
				}
			} while (s <= this.strokeLength);

			// The sample itself, not the last interpolated dot, starts the next segment.
			lastY = y;
			lastX = x;
			lastRadius = r;
			return rectF;

		}

	}

	/**
	 * 笔型处理：包含移动、按笔过程
	 */
	private class StrokeHandler implements PointSink {
		/**
		 * StrokeBuffer collects samples from bufferPoint and hands them to plot through PointSink;
		 * penStroker draws them.
		 */
		private StrokeBuffer buffer;
		private PenStroker penStroker;

		public StrokeHandler() {
			this.buffer = new StrokeBuffer(this);
			this.penStroker = new PenStroker();
		}

		@Override
		public void plot(Point point, boolean nomalAction) {
			// The stored pressure becomes the radius via toRadius. A normal sample whose dot would
			// cross a view edge is dropped, but up samples pass, so the stroke's end marker is
			// still stored.
			float Pressure = point.getPressure();
			float radius = toRadius(Pressure, point.getTool());
			point.setRadius(radius);
			float point_top = point.getY() - point.getRadius();
			float point_bottom = point.getY() + point.getRadius();
			float point_left = point.getX() - point.getRadius();
			float point_right = point.getX() + point.getRadius();

			// 点超出控件边界时，只处理非正常动作（抬起）的点
			if ((point_top < 0) || (point_left < 0)
					|| (point_right > AlmeTixView.this.getWidth())
					|| (point_bottom > AlmeTixView.this.getHeight())) {
				if (nomalAction) {

					return;
				}
			}

			this.penStroker.strokeTo(AlmeTixView.this.inkLayer, point.getX(),
					point.getY(), point.getRadius(), point.getColor(),
					point.getPenType(), nomalAction, point);
			AlmeTixView.this.invalidate();
		}

		public void setColor(int color) {
			this.penStroker.applyColor(color);
		}

		public void finishStroke(long time) {
			// The stroker is reset only after the flush, so points the flush delivers still join
			// the current stroke.
			this.buffer.flush();
			this.penStroker.resetStrokeState();
		}

		public void bufferPoint(Point point) {
			this.buffer.add(point);
		}

		public void setPenShape(int shape) {
			this.penStroker.applyPenType(shape);
		}

	}

	/**
	 * Stylus pressure is divided by pressureFactor without clamping, so values above the factor
	 * exceed maxRadius. Other tools use pressureMapper, falling back to raw pressure in 0..1, else
	 * 0.1 or 1. Radius is lerp(minRadius, max, p²): size 31.95 and p 0.5 give 1.331 + 0.25 ×
	 * 14.644 ≈ 4.99.
	 */
	private float toRadius(float pressure, int tool) { // 压力转换为笔迹尺寸
		float pressureNorm;
		float max_size = maxRadius;
		// 点笔和移动手指的处理是不同的.

		if (tool == MotionEvent.TOOL_TYPE_STYLUS) {

			pressureNorm = pressure / pressureFactor;
		} else {
			pressureNorm = pressureMapper.normalize(pressure);

			// 针对高分屏的处理，把maxRadius调大一倍
			if (highResolution) {
				max_size = maxRadius*2;
			}

			// 映射结果超出范围时，原始压力在0到1之间则直接使用原始压力
			if (pressureNorm < 0.1) {
				if ((pressure >= 0) && (pressure <= 1))
					pressureNorm = pressure;
				else
					pressureNorm = 0.1f;
			} else if (pressureNorm > 1) {
				if ((pressure >= 0) && (pressure <= 1))
					pressureNorm = pressure;
				else
					pressureNorm = 1;
			}
		}
		return lerp(minRadius, max_size, (float) Math.pow(pressureNorm, 2.0));
	}

	/**
	 * A stylus reporting up to 2 needs factor 2 to reach the full radius.
	 */
	public void setPressureFactor(float pressureFactor) {
		this.pressureFactor = pressureFactor;
	}

	/**
	 * 设置矢量数据
	 * 
	 * @param vectorInfo
	 *            矢量参数
	 */
	public void setVectorParam(VectorInfo vectorInfo) {
		// Enables per-dot vector output; scale maps view pixels to page units along the aligned
		// axis, so actWidth 595 over viewWidth 1190 gives 0.5.
		if (vectorInfo != null) {
			vectorOutput = true;
			this.vectorInfo = vectorInfo;

			if (vectorInfo.isPageAlign_WIDTH()) {
				this.vectorInfo.setScale((vectorInfo.getActWidth() / vectorInfo
						.getViewWidth()));
			} else {
				this.vectorInfo
						.setScale((vectorInfo.getActHeight() / vectorInfo
								.getViewHeight()));
			}
		}
	}

	/**
	 * 每个点的矢量数据
	 * 
	 * @return 每个点的矢量数据
	 */
	public String getVertorInfoByPoint() {
		// Drains the buffer, so each call returns only text added since the previous call.
		String vector_str = vectorBuffer.toString();
		vectorBuffer = new StringBuffer("");
		return vector_str;
	}

	/**
	 * 输出矢量点
	 * 
	 * @param vector_point
	 *            矢量点
	 * @param return_info
	 *            追加输出的缓存
	 */

	private void appendVectorPoint(Point vector_point, StringBuffer return_info) {

		// A DOWN opens q with its RG colour and becomes the segment start; an up marker closes
		// with Q; any other point draws one segment from lastVectorPoint to itself. A non-DOWN
		// point needs an earlier DOWN so lastVectorPoint is set.
		if (vectorInfo != null) {
			if (vector_point.getState() == MotionEvent.ACTION_DOWN
					|| vector_point.getState() == MotionEvent.ACTION_POINTER_DOWN) {
				int color = vector_point.getColor();
				float r = (float) Color.red(color) / 255.0f;
				float g = (float) Color.green(color) / 255.0f;
				float b = (float) Color.blue(color) / 255.0f;

				String out_str = "q \n" + r + " " + g + " " + b
						+ " RG \n1 j 1 J \n";
				return_info.append(out_str);
				lastVectorPoint = vector_point;
			} else if (vector_point.getState() == MY_ACTION_UP_STATE) { // up
				return_info.append("Q \n");
			} else {
				// Page coordinate is view coordinate / imagezoom / zoomFactor × scale: x 200,
				// imagezoom 1, zoomFactor 2, scale 0.5 gives 50.
				float first_normal_point_x = lastVectorPoint.getX()
						/ vectorInfo.getVector_imagezoom()
						/ vectorInfo.getZoomFactor();
				float first_normal_point_y = lastVectorPoint.getY()
						/ vectorInfo.getVector_imagezoom()
						/ vectorInfo.getZoomFactor();

				float second_normal_point_x = vector_point.getX()
						/ vectorInfo.getVector_imagezoom()
						/ vectorInfo.getZoomFactor();
				float second_normal_point_y = vector_point.getY()
						/ vectorInfo.getVector_imagezoom()
						/ vectorInfo.getZoomFactor();

				float first_pdf_point_x = first_normal_point_x
						* vectorInfo.getScale();
				float first_pdf_point_y = first_normal_point_y
						* vectorInfo.getScale();
				float second_pdf_point_x = second_normal_point_x
						* vectorInfo.getScale();
				float second_pdf_point_y = second_normal_point_y
						* vectorInfo.getScale();

				float first_point_width = lastVectorPoint.getRadius()
						* (float) 2.0
						/ vectorInfo.getVector_imagezoom()
						/ vectorInfo.getZoomFactor()
						* vectorInfo.getScale();
				// 绘制面

				switch (vectorInfo.getRotate()) {
				// Rotation 0 flips y against the page height, 90 swaps the axes, 180 mirrors x
				// against the page width, and 270 swaps and mirrors both; other values emit
				// nothing but still advance lastVectorPoint.
				case 0:
					return_info.append(""
							+ first_point_width
							+ " w \n"

							+ (first_pdf_point_x)
							+ " "

							+ (vectorInfo.getActHeight() - first_pdf_point_y)
							+ " m \n"

					+ (second_pdf_point_x + " ")
					+ (vectorInfo.getActHeight() - second_pdf_point_y + " l \nS f \n"));
					break;
				case 90:
					return_info.append(""
							+ first_point_width
							+ " w \n"

							+ (first_pdf_point_y)
							+ " "

							+ (first_pdf_point_x)
							+ " m \n"

							+ (second_pdf_point_y) + " "

							+ (second_pdf_point_x) + " l \nS f \n");
					break;
				case 180:
					return_info.append(""
							+ first_point_width
							+ " w \n"

							+ (vectorInfo.getActWidth() - first_pdf_point_x)
							+ " "

							+ (first_pdf_point_y)
							+ " m \n"

							+ (vectorInfo.getActWidth() - second_pdf_point_x)
							+ " "

							+ (second_pdf_point_y) + " l \nS f \n");
					break;
				case 270:
					return_info.append(""
							+ first_point_width
							+ " w \n"

							+ (vectorInfo.getActHeight() - first_pdf_point_y)
							+ " "

							+ (vectorInfo.getActWidth() - first_pdf_point_x)
							+ " m \n"

							+ (vectorInfo.getActHeight() - second_pdf_point_y)
							+ " "

							+ (vectorInfo.getActWidth() - second_pdf_point_x)
							+ " l \nS f \n");
					break;
				}
				lastVectorPoint = vector_point;
			}
		}
	}
	
	public interface DrawStrokeFinishListener {
		/**
		 * 一笔书写完成
		 */
		public void onStrokeFinish();
	}

	/**
	 * Fired from strokeTo each time a sample leaves the current grid cell.
	 */
	public interface OnDoubleSpreadListener {
		/**
		 * 跨两列书写
		 */
		public void onDoubleSpread();
	}

	/**
	 * Called only in the supportEbenT7 branch, for stylus down and up without the side button.
	 */
	public interface OnPenTouchListener {
		/**
		 * 主笔落下时的下笔事件
		 */
		public void onPenTouchDown();

		/**
		 * 提笔事件
		 */
		public void onPenTouchUp();
	}

	private OnDoubleSpreadListener doubleSpreadListener;
	private OnPenTouchListener penTouchListener;
	/**
	 * Receives every stored point copy from addPoint.
	 */
	private OnDrawListener drawListener;
	private DrawStrokeFinishListener strokeFinishListener;

	/**
	 * 设置跨两列书写事件回调接口
	 * 
	 * @param onDoubleSpreadListener
	 *            回调接口
	 */
	public void setOnDoubleSpreadListener(
			OnDoubleSpreadListener onDoubleSpreadListener) {
		doubleSpreadListener = onDoubleSpreadListener;
	}

	/**
	 * 设置触摸笔的接触屏幕及在平板中的行为的监听接口。 只适用于EbenT7模式
	 * 
	 * @param onPenTouchListener
	 *            监听接口
	 */
	public void setOnPenTouchListener(OnPenTouchListener onPenTouchListener) {
		penTouchListener = onPenTouchListener;
	}

	/**
	 * 设置内容书写点绘制监听接口。
	 * 
	 * @param onDrawListener
	 *            监听接口
	 */
	public void setOnDrawListener(OnDrawListener onDrawListener) {
		drawListener = onDrawListener;
	}

	/**
	 * Unlike getCoordinatesInfo, this box is not clamped and is returned even when empty.
	 */
	public RectF getCoordinatesRect() {

		if (boundsDirty) {
			updateBounds();
		}

		return new RectF(boundLeft, boundTop, boundRight, boundBottom);
	}

	/**
	 * Rescans every point; with no points the previous box is kept.
	 */
	private void updateBounds() {
		if (points.size() > 0) {
			Point[] points_temp = points.toArray(new Point[points.size()]);
			float check_top = points_temp[0].getY() - points_temp[0].getRadius();
			float check_bottom = points_temp[0].getY() + points_temp[0].getRadius();
			float check_left = points_temp[0].getX() - points_temp[0].getRadius();
			float check_right = points_temp[0].getX() + points_temp[0].getRadius();

			for (int i = 0; i < points_temp.length; i++) {
				if (points_temp[i].getY() - points_temp[i].getRadius() < check_top) {
					check_top = points_temp[i].getY()
							- points_temp[i].getRadius();
				}
				if (points_temp[i].getY() + points_temp[i].getRadius() > check_bottom) {
					check_bottom = points_temp[i].getY()
							+ points_temp[i].getRadius();
				}
				if (points_temp[i].getX() - points_temp[i].getRadius() < check_left) {
					check_left = points_temp[i].getX()
							- points_temp[i].getRadius();
				}
				if (points_temp[i].getX() + points_temp[i].getRadius() > check_right) {
					check_right = points_temp[i].getX()
							+ points_temp[i].getRadius();
				}
			}
			boundLeft = check_left;
			boundTop = check_top;
			boundRight = check_right;
			boundBottom = check_bottom;
		}

	}

	/**
	 * 获得内容调整后的坐标信息
	 * 
	 * @param adjustive_value
	 *            非负数
	 * @return RectF 包含内容调整后的左、上、右、下边界组成的矩形.坐标系以左上角为原点
	 */
	public RectF getAdjustiveCoordinatesRect(float adjustive_value) {

		// Grows the box by the value on every side, then clamps to the chosen cell or the view:
		// boundLeft 30 with value 20 gives 10, and a cell whose left is 25 lifts it to 25.
		if (boundsDirty) {
			updateBounds();
		}
		float new_left = boundLeft - adjustive_value;
		float new_top = boundTop - adjustive_value;
		float new_right = boundRight + adjustive_value;
		float new_bottom = boundBottom + adjustive_value;

		if (currentBounds != null && hasBound) {
			if (new_left < currentBounds.left) {
				new_left = currentBounds.left;
			}
			if (new_top < currentBounds.top) {
				new_top = currentBounds.top;
			}
			if (new_right > currentBounds.right) {
				new_right = currentBounds.right;
			}
			if (new_bottom > currentBounds.bottom) {
				new_bottom = currentBounds.bottom;
			}
		} else {
			if (new_left < 0) {
				new_left = 0;
			}
			if (new_top < 0) {
				new_top = 0;
			}
			if (new_right > getWidth()) {
				new_right = getWidth();
			}
			if (new_bottom > getHeight()) {
				new_bottom = getHeight();
			}
		}

		return new RectF(new_left, new_top, new_right, new_bottom);
	}

	/**
	 * 设置调整值
	 * 
	 * @param adjustive_value
	 *            截图区域的调整值
	 */
	public void setAdjustiveValue(float adjustive_value) {
		adjustiveValue = adjustive_value;
	}

	/**
	 * Corners are clamped to the cache size before cropping; Bitmap.createBitmap needs width and
	 * height of at least 1, so the rect must cover a pixel of the view. Left -5 and right 1200 on
	 * a 1080-wide cache give x 0 and width 1080.
	 */
	public Bitmap exportToBitmapArea(RectF rect) {
		setDrawingCacheEnabled(true);
		buildDrawingCache(true);
		Bitmap src_bmp = getDrawingCache(true);

		/**
		 * x, y: The x location of the upper left corner of the resulting
		 * bitmap.
		 * 
		 * width, height: The width and height of the resulting bitmap.
		 * 
		 * x + width must be <= bitmap.width() y + height must be <=
		 * bitmap.height()
		 */
		int x = clampInt((int) rect.left, 0, src_bmp.getWidth());
		int y = clampInt((int) rect.top, 0, src_bmp.getHeight());
		int width = clampInt((int) rect.right, 0, src_bmp.getWidth())
				- clampInt((int) rect.left, 0, src_bmp.getWidth());
		int height = clampInt((int) rect.bottom, 0, src_bmp.getHeight())
				- clampInt((int) rect.top, 0, src_bmp.getHeight());

		Bitmap area_bmp = Bitmap.createBitmap(src_bmp, x, y, width, height);
		setDrawingCacheEnabled(false);
		return area_bmp;
	}

	/**
	 * Values below min become 0, which equals min for every caller here.
	 */
	private int clampInt(int value, int min, int max) {
		if (value < min) {
			value = 0;
		}
		if (value > max) {
			value = max;
		}
		return value;
	}

	/**
	 * 区域删除功能开关
	 * 
	 * @param mode
	 *            是否开启区域删除
	 */
	public void setErasureMode(boolean mode) {
		this.erasureMode = mode;
	}

	public void setDebug(boolean isDebug) {
		debugEnabled = isDebug;
	}

	/**
	 * 设置 请求父类不拦截触摸事件参数
	 * 
	 * @param isRequest
	 *            是否请求父类不拦截触摸事件
	 */
	public void setRequestDisallowInterceptTouchEvent(boolean isRequest) {
		this.requestDisallowIntercept = isRequest;
	}

	public interface OnDrawListener {

		/**
		 * Called back real-time parameters when drawing, including coordinates,
		 * size, color, pen type.
		 * 
		 * 在绘制时回调实时参数，包括坐标，尺寸,颜色,笔型。
		 */
		public void setOnDrawListener(Point point);
	}

	/**
	 * Called from onTouchEvent after ACTION_UP or ACTION_CANCEL, once the stroke is finished.
	 */
	public void setOnStrokeFinishListener(DrawStrokeFinishListener listener) {
		this.strokeFinishListener = listener;
	}
}
