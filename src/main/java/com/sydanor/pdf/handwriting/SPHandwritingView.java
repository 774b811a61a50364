/*
 * Turns finger or stylus input into smoothed handwriting on an offscreen bitmap, and keeps each
 * stroke as a list of timed points for undo, redo and erasing. In draw mode, onTouchEvent passes
 * every raw and historical sample to addPoint. addPoint keeps the last four samples in a ring,
 * derives Bezier control points with calculateCurveControlPoints and hands each segment to
 * drawCurve, which paints dots into cacheCanvas and records them with their widths in
 * currentStroke. onDraw only copies that bitmap to the screen; undo, redo and the eraser change
 * the stroke lists, and redrawStrokes then rebuilds the bitmap from the recorded points. An
 * optional OnSignedListener hears when the view becomes empty or non-empty and can convert each
 * recorded point's coordinates, and separate helpers build inverse page and zoom matrices from an
 * SPView.
 */
package com.sydanor.pdf.handwriting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.view.MotionEvent;
import android.view.View;

import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

import java.util.Iterator;
import java.util.LinkedList;

public class SPHandwritingView extends View {
    private static final String TAG       = "SPHandwritingView";

    /**
     * DRAW sends touches to stroke capture; ERASER sends them to handleEraserEvent.
     */
    public static enum Mode {
        DRAW,
        ERASER
    };

    /**
     * Scale applied to widths when painting; recorded widths stay unscaled, so redrawStrokes
     * multiplies them again by whatever value is current then.
     */
    private float viewZoom  = 1.0f;

    /**
     * Lower bound used by strokeWidth, and half of the average that seeds startWidth after a
     * clear.
     */
    private float           minWidth        = 0;
    private float           penWidth        = 3.0f;
    private float           velocityFilterWeight = 1.0f;
    /**
     * Ring of the last four samples, indexed by pointCount % 4; addPoint needs four of them to
     * draw the segment between the middle two.
     */
    private SPTimedPoint[]   recentPoints        = new SPTimedPoint[4];
    /**
     * Tool type of the latest touch; the value 2 (MotionEvent.TOOL_TYPE_STYLUS) makes widths
     * follow pressure.
     */
    private int             toolType             = -1;
    /**
     * Width at the start of the next segment, carried over from the end of the previous one so
     * widths change smoothly; touch down does not reset it.
     */
    private float startWidth;
    private int             penColor   = Color.BLACK;

    /**
     * Strokes taken away by undo, newest last; redo takes from the end.
     */
    private LinkedList<SPStrokeTimedPoint>  redoStrokes       = new LinkedList<SPStrokeTimedPoint>();  
    /**
     * Finished strokes in drawing order; redrawStrokes replays this list and getStrokes hands it
     * out.
     */
    private LinkedList<SPStrokeTimedPoint>  strokes           = new LinkedList<SPStrokeTimedPoint>();
    /**
     * Stroke being recorded; it is created on touch down and appended to strokes only on touch up.
     */
    private SPStrokeTimedPoint              currentStroke;
    private OnSignedListener signedListener;
    /**
     * Reused buffer handed to cvtCoor, so recording a point does not allocate one.
     */
    private PointF           tmpPoint        = new PointF();
    /**
     * Scratch points that every calculateCurveControlPoints call overwrites.
     */
    private SPTimedPoint      midPoint1       = new SPTimedPoint(0,0,0,0,0);
    private SPTimedPoint      midPoint2       = new SPTimedPoint(0,0,0,0,0);
    private SPTimedPoint      blendPoint      = new SPTimedPoint(0,0,0,0,0);
    private SPTimedPoint      control1Buffer  = new SPTimedPoint(0,0,0,0,0);
    private SPTimedPoint      control2Buffer  = new SPTimedPoint(0,0,0,0,0);
    /**
     * Output buffers for the first control-point call in addPoint; they are kept apart from
     * secondControl so its c2 survives the second call.
     */
    private SPControlTimedPoints control        = new SPControlTimedPoints(control1Buffer, control2Buffer);
    // Point buffers for when two calls to `calculateCurveControlPoints` are
    // needed (i.e where we need the curve between three points)
    private SPTimedPoint      control3Buffer  = new SPTimedPoint(0,0,0,0,0);
    private SPTimedPoint      control4Buffer  = new SPTimedPoint(0,0,0,0,0);
    private SPControlTimedPoints secondControl  = new SPControlTimedPoints(control3Buffer, control4Buffer);

    /**
     * One segment object, re-aimed with update for every segment drawn; update replaces its null
     * points before they are read.
     */
    private SPBezier       curve;
    /**
     * downX and downY anchor invalidRect for the current gesture.
     */
    private float           downX, downY, lastWidth;
    /**
     * Samples placed in recentPoints for the current stroke, with the first sample counted twice.
     */
    private int             pointCount;
    /**
     * True while no ink has been drawn since the last clear; changes go through setIsEmpty so the
     * listener hears them.
     */
    private boolean mIsEmpty;
    private Paint           paint    = new Paint();
    /**
     * Offscreen image holding all ink; ensureBitmap creates it lazily at the view's size, and
     * clearing or redrawing recycles it.
     */
    Bitmap  cacheBitmap     = null;
    Canvas  cacheCanvas     = null;
    private Mode mode = Mode.DRAW;

    private Region    eraserRegion;
    private Paint     eraserPaint;
    /**
     * Half the side, in pixels, of the square erased around each touch position.
     */
    private int       eraserRadius = 10;
    /**
     * Area touched by the current gesture; it is padded by penWidth when invalidating.
     */
    private RectF     invalidRect;
    /**
     * Bounding box of the ink since the last clear or redraw, exposed through getDirtyRect.
     */
    private RectF     dirtyRect;
    private int pageIndex;
    private SPView pdfView;
    /**
     * After updatePageMapping, pageMatrix and zoomMatrix hold inverted transforms that
     * convertPoint uses to map view positions back to the page.
     */
    private Matrix pageMatrix;
    private Matrix zoomMatrix;
    private RectF pageViewBounds;
    private float offsetX;
    private float offsetY;
    /**
     * Scratch array for Matrix.getValues in transformPoint.
     */
    private float[] matrixValues = new float[9];
    
    public SPHandwritingView(Context context) {
        super(context);
        curve = new SPBezier(null, null, null, null);
        eraserRegion = new Region();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(penColor);
        eraserPaint = createEraserPaint();
        invalidRect = new RectF();
        dirtyRect = new RectF();
        // Runs last because it empties dirtyRect, which must already exist. mIsEmpty starts false,
        // so this flips it to true while there is still no listener to notify.
        doClearHandwriteInfo();
    }

    /**
     * Alpha 0 with DST_IN keeps destination pixels scaled by the source alpha, so anything drawn
     * with this paint turns the covered pixels fully transparent.
     */
    private Paint createEraserPaint() {
        Paint paint = new Paint();

        paint.setAlpha(0x000);
        paint.setXfermode(new PorterDuffXfermode(
           PorterDuff.Mode.DST_IN));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10);

        return paint;
    }
 
    /**
     * Adds one sample to the ring and, from the fourth sample on, draws the segment between the
     * second and third newest, so drawing lags one sample behind the finger. Example: after touch
     * down, slots 0 and 1 hold the start and pointCount is 2; the next sample goes to slot 2
     * (pointCount becomes 3), and the one after goes to slot 3 and draws from slot 1 to slot 2.
     */
    public void addPoint(SPTimedPoint newPoint) {
        if (pointCount == 0) {
            recentPoints[0] = recentPoints[1] = newPoint;
            pointCount = pointCount + 2;
        } else {
            // Index pointCount % 4 overwrites the oldest slot.
            recentPoints[pointCount % 4] = newPoint;
            if (pointCount >= 3) {
                // The three samples ending at the segment's start give its leaving control point;
                // only c2 is kept from this call.
                SPControlTimedPoints tmp = calculateCurveControlPoints(control, recentPoints[(pointCount - 3) % 4], recentPoints[(pointCount - 2) % 4], recentPoints[(pointCount - 1) % 4]);
                SPTimedPoint c2 = tmp.c2;
                // The three samples ending at the newest give c3, the control point entering the
                // segment's end, so neighbouring segments share tangents.
                tmp = calculateCurveControlPoints(secondControl, recentPoints[(pointCount - 2) % 4], recentPoints[(pointCount - 1) % 4], recentPoints[pointCount % 4]);
                SPTimedPoint c3 = tmp.c1;
                curve.update(recentPoints[(pointCount - 2) % 4], c2, c3, recentPoints[(pointCount - 1) % 4]);
                SPTimedPoint endPoint = curve.endPoint;
                float newWidth = 0;
                // TYPE_STYLUS = 2;
                if (toolType == 2) {
                    // Example: pressure 0.5 with penWidth 3 gives width 1.5.
                    newWidth = endPoint.p * penWidth;
                } else {
                    newWidth = penWidth;
                }
                drawCurve(curve, startWidth, newWidth);
                startWidth = newWidth;
            }
            pointCount++;
        }
    }

    /**
     * Paints a segment as a row of round dots, one per whole unit of curve length, with widths
     * interpolated linearly from startWidth to endWidth, and records each dot in currentStroke
     * with its unzoomed width in p. The end point is left for the next segment to start from.
     * Example: length 4.7 with widths 2 to 4 gives dots at t 0, 0.25, 0.5 and 0.75 with widths 2,
     * 2.5, 3 and 3.5.
     */
    private void drawCurve(SPBezier curve, float startWidth, float endWidth) {
        ensureBitmap();
        // Saves the paint width so it can be put back after the per-dot widths are set.
        float originWidth = paint.getStrokeWidth()/viewZoom;
        float widthDelta = endWidth - startWidth;
        float drawSteps = (float)Math.floor(curve.length());
        // For the first segment of a stroke its start is recorded here, and the loop below records
        // the same position again at i == 0.
        if (currentStroke.getTimedPoints().size() <= 0) {
            if (null != signedListener) {
                tmpPoint.set(curve.startPoint.x, curve.startPoint.y);
                // A false result from cvtCoor drops the segment before anything is drawn or
                // recorded.
                if (!signedListener.cvtCoor(tmpPoint)) {
                    return;
                }
                currentStroke.add(new SPTimedPoint(curve.startPoint.x, curve.startPoint.y, endWidth,tmpPoint.x,tmpPoint.y,0,toolType));
            } else {
                currentStroke.add(new SPTimedPoint(curve.startPoint.x, curve.startPoint.y, endWidth,0,toolType));
            }
        } 
        
        // A curve shorter than one unit becomes a single dot at its end, painted with endWidth but
        // recorded with startWidth.
        if (0 == Float.compare(drawSteps, 0)) {
            paint.setStrokeWidth(endWidth*viewZoom);
            cacheCanvas.drawPoint(curve.endPoint.x, curve.endPoint.y, paint);
            if (null != signedListener) {
                tmpPoint.set(curve.endPoint.x, curve.endPoint.y);
                if (!signedListener.cvtCoor(tmpPoint)) {
                    return;
                }
                currentStroke.add(new SPTimedPoint(curve.endPoint.x, curve.endPoint.y, startWidth,tmpPoint.x,tmpPoint.y,2,toolType));
            } else {
                currentStroke.add(new SPTimedPoint(curve.endPoint.x, curve.endPoint.y, startWidth,2,toolType));
            }
            expandInvalidRect(curve.endPoint.x, curve.endPoint.y);
        } else {
            // i stops at drawSteps - 1, so t stays below 1.
            for (int i = 0; i < drawSteps; i++) {
                // Calculate the Bezier (x, y) coordinate for this step.
                float t = ((float) i) / drawSteps;
                float x = (float)curve.point(t, curve.startPoint.x,curve.control1.x, curve.control2.x, curve.endPoint.x);
                float y = (float)curve.point(t, curve.startPoint.y,curve.control1.y, curve.control2.y, curve.endPoint.y);
                paint.setStrokeWidth((startWidth + t*widthDelta)*viewZoom);
                cacheCanvas.drawPoint(x, y, paint);
                if (null != signedListener) {
                    tmpPoint.set(x, y);
                    // At this point the dot is already painted, so a false result leaves it on the
                    // bitmap but out of the stroke, and ends the segment.
                    if (!signedListener.cvtCoor(tmpPoint)) {
                        return;
                    }
                    // The first and last dots carry the a value of the curve's start and end
                    // samples (0 for the down sample, 2 for moves); inner dots get 2.
                    if (i == 0) {
                        currentStroke.add(new SPTimedPoint(x, y, startWidth + t*widthDelta,tmpPoint.x,tmpPoint.y,curve.startPoint.a,toolType));
                    } else if (i == drawSteps-1) {
                        currentStroke.add(new SPTimedPoint(x, y, startWidth + t*widthDelta,tmpPoint.x,tmpPoint.y,curve.endPoint.a,toolType));
                    } else {
                        currentStroke.add(new SPTimedPoint(x, y, startWidth + t*widthDelta,tmpPoint.x,tmpPoint.y,2,toolType));
                    }
                } else {
                    if (i == 0) {
                        currentStroke.add(new SPTimedPoint(x, y, startWidth + t*widthDelta,curve.startPoint.a,toolType));
                    } else if (i == drawSteps-1) {
                        currentStroke.add(new SPTimedPoint(x, y, startWidth + t*widthDelta,curve.endPoint.a,toolType));
                    } else {
                        currentStroke.add(new SPTimedPoint(x, y, startWidth + t*widthDelta,2,toolType));
                    }
                }
                expandInvalidRect(x, y);
            }
        }
        paint.setStrokeWidth(originWidth*viewZoom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is shown until the first segment creates the bitmap.
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap,0,0,paint);
        }
    }

    /**
     * Finds the two control points around s2 that keep a curve through s2 smooth. It takes the
     * midpoints of s1-s2 and s2-s3, picks a blend point on the line between them weighted by the
     * segment lengths, and shifts both midpoints by the offset that moves the blend point onto s2;
     * pressure and timestamp are blended the same way. Example: s1 (0,0), s2 (10,0), s3 (10,10)
     * give midpoints (5,0) and (10,5), k 0.5, blend (7.5,2.5) and offset (2.5,-2.5), so c1 is
     * (7.5,-2.5) and c2 is (12.5,2.5). Results are written into ctps, which is returned.
     */
    public SPControlTimedPoints calculateCurveControlPoints(SPControlTimedPoints ctps, SPTimedPoint s1, SPTimedPoint s2, SPTimedPoint s3) {
        float dx1 = s1.x - s2.x;
        float dy1 = s1.y - s2.y;
        float dx2 = s2.x - s3.x;
        float dy2 = s2.y - s3.y;

        midPoint1.update((s1.x + s2.x) / 2.0f, (s1.y + s2.y) / 2.0f, (s1.p + s2.p) / 2.0f,  (s1.timestamp + s2.timestamp) / 2,2,toolType);
        midPoint2.update((s2.x + s3.x) / 2.0f, (s2.y + s3.y) / 2.0f, (s2.p + s3.p) / 2.0f,  (s2.timestamp + s3.timestamp) / 2,2,toolType);

        float l1 = (float)Math.sqrt(dx1*dx1 + dy1*dy1);
        float l2 = (float)Math.sqrt(dx2*dx2 + dy2*dy2);
        
        float dxm = midPoint1.x - midPoint2.x;
        float dym = midPoint1.y - midPoint2.y;
        float dpm = midPoint1.p - midPoint2.p;
        float dtm = midPoint1.timestamp - midPoint2.timestamp;

        // If all three points are the same, l1 + l2 is 0, so the blend point is taken halfway.
        float k = (l1 + l2) > 0 ? l2 / (l1 + l2) : 0.5f;
        // k is the second segment's share of the total length, so a longer s2-s3 pulls the blend
        // point toward midPoint1.
        blendPoint.update(midPoint2.x + dxm * k, midPoint2.y + dym * k,(midPoint2.p + dpm * k),(long)(midPoint2.timestamp + dtm * k),2,toolType);
        
        float tx = s2.x - blendPoint.x;
        float ty = s2.y - blendPoint.y;
        float tp = s2.p - blendPoint.p;
        float tt = s2.timestamp - blendPoint.timestamp;
        
        // c1 lies on the s1 side of s2 and c2 on the s3 side.
        ctps.c1.update(midPoint1.x + tx, midPoint1.y + ty, midPoint1.p + tp, (long)(midPoint1.timestamp + tt),2,toolType);
        ctps.c2.update(midPoint2.x + tx, midPoint2.y + ty, midPoint2.p + tp, (long)(midPoint2.timestamp + tt),2,toolType);

        return ctps;
    }
    
    // Returns the width of the next line segment for the given velocity,
    // never less than the minimum width.
    public float strokeWidth(float velocity) {
        // Example: penWidth 3 at velocity 2 gives 1.0; at velocity 0 the result is penWidth
        // itself.
        return Math.max(penWidth / (velocity + 1), minWidth);
    }
    
    /**
     * Empties both stroke lists and each stroke's own point list, so a stroke object a caller kept
     * from getStrokes is emptied as well. Afterwards the next stroke starts at the mean of
     * minWidth and penWidth (1.5 with the defaults), the bitmap is recycled and dropped, and the
     * listener gets onClear if the view was not already empty.
     */
    public void doClearHandwriteInfo() {
        for (SPStrokeTimedPoint strokeTimedPoint : redoStrokes) {
            strokeTimedPoint.clear();
        }
        redoStrokes.clear();
        
        for (SPStrokeTimedPoint strokeTimedPoint : strokes) {
            strokeTimedPoint.clear();
        }
        strokes.clear();
        
        lastWidth = 0;
        startWidth = (minWidth+penWidth)/2.0f;
        if (null != cacheBitmap) {
            cacheBitmap.recycle();
            cacheBitmap = null;
            cacheCanvas = null;
        }
        dirtyRect.setEmpty();
        setIsEmpty(true);
        invalidate();
    }

    @SuppressLint({ "NewApi", "ClickableViewAccessibility" })
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        float eventP = event.getPressure();
        if (mode == Mode.DRAW) {
            SPTimedPoint timedPoint = null;
            // The tool of the pointer behind this event decides the width rule for every point
            // added below.
            toolType = event.getToolType(event.getActionIndex());
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // Resetting the ring keeps the new stroke from joining the previous one.
                pointCount = 0;
                downX = eventX;
                downY = eventY;
                currentStroke = new SPStrokeTimedPoint();
                timedPoint = new SPTimedPoint(eventX, eventY, eventP,0,toolType);
                addPoint(timedPoint);
                // On an empty view, dirtyRect is seeded with the touch point; otherwise the
                // min/max updates would stretch it to the zero corners that setEmpty left.
                if (isEmpty()) {
                    dirtyRect.left = eventX;
                    dirtyRect.top = eventY;
                    dirtyRect.right = eventX;
                    dirtyRect.bottom = eventY;
                }
                setIsEmpty(false);
                // fall through: the down position is also added as a move point
            case MotionEvent.ACTION_MOVE:
                // Rebuilds invalidRect from the down point to this event and grows dirtyRect.
                updateDirtyBounds(eventX, eventY);
                float eventHX = 0;
                float eventHY = 0;
                float eventHP = 0;
                int N = event.getHistorySize();
                // Use historical points to produce smooth Bezier curves.
                for (int i = 0; i < N; i++) {
                    eventHX = event.getHistoricalX(i);
                    eventHY = event.getHistoricalY(i);
                    eventHP = event.getHistoricalPressure(i);
                    expandInvalidRect(eventHX, eventHY);
                    timedPoint = new SPTimedPoint(eventHX, eventHY, eventHP,2,toolType);
                    addPoint(timedPoint);
                }
                timedPoint = new SPTimedPoint(eventX, eventY, eventP, 2,toolType);
                addPoint(timedPoint);
                
                break;
                
            case MotionEvent.ACTION_UP:
                updateDirtyBounds(eventX, eventY);
                timedPoint = new SPTimedPoint(eventX, eventY, eventP, 1,toolType);
                // This still draws the segment ending at the previous sample. For a tap, that
                // segment joins two copies of the down sample, and drawCurve paints it as one dot
                // when its length is below one.
                addPoint(timedPoint);
                // The stroke joins strokes only here, which makes it undoable and replayable; the
                // up sample only shapes the last segment's control point and is never a drawn
                // segment end.
                strokes.add(currentStroke);
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
                
            case MotionEvent.ACTION_CANCEL:
            default:
                return false;
            }
        } else if (Mode.ERASER == mode) {
            handleEraserEvent(event);
        }
        // Example: invalidRect (100,50)-(120,80) with penWidth 3 invalidates (97,47)-(123,83).
        invalidate((int) (invalidRect.left - penWidth), (int) (invalidRect.top - penWidth),
           (int) (invalidRect.right + penWidth), (int) (invalidRect.bottom + penWidth));
        return true;
    }

    /**
     * Shifts touch coordinates by the view's scroll offset before erasing.
     */
    private void handleEraserEvent(MotionEvent ev) {
        float eventX = ev.getX();
        float eventY = ev.getY();

        eventX += getScrollX();
        eventY += getScrollY();
        
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            eraserTouchDown(eventX, eventY);
            invalidate();
        // There is no break above, so a down event also runs the move step.
        case MotionEvent.ACTION_MOVE:
            eraserTouchMove(eventX, eventY, ev);
            invalidate();
            break;
            
        case MotionEvent.ACTION_UP:
            eraserTouchUp(eventX, eventY);
            invalidate();
            break;
        }
    }
    
    /**
     * Grows invalidRect to include a point; the else branches rely on left <= right and top <=
     * bottom, which updateDirtyBounds sets up at touch down.
     */
    private void expandInvalidRect(float historicalX, float historicalY) {
        if (historicalX < invalidRect.left) {
            invalidRect.left = historicalX;
        } else if (historicalX > invalidRect.right) {
            invalidRect.right = historicalX;
        }
        if (historicalY < invalidRect.top) {
            invalidRect.top = historicalY;
        } else if (historicalY > invalidRect.bottom) {
            invalidRect.bottom = historicalY;
        }
    }

    /**
     * invalidRect is rebuilt from the down point on every call, while dirtyRect only grows until
     * the next clear or redraw.
     */
    private void updateDirtyBounds(float eventX, float eventY) {
        invalidRect.left = Math.min(downX, eventX);
        invalidRect.right = Math.max(downX, eventX);
        invalidRect.top = Math.min(downY, eventY);
        invalidRect.bottom = Math.max(downY, eventY);
        dirtyRect.left = Math.min(dirtyRect.left, eventX);
        dirtyRect.right = Math.max(dirtyRect.right, eventX);
        dirtyRect.top = Math.min(dirtyRect.top, eventY);
        dirtyRect.bottom = Math.max(dirtyRect.bottom, eventY);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        signedListener = listener;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }
    
    /**
     * The listener hears only real changes, so the many touches of a drawing send onSigned once.
     */
    private void setIsEmpty(boolean newValue) {
        if (mIsEmpty != newValue) {
            mIsEmpty = newValue;
            if (null != signedListener) {
                if (mIsEmpty) {
                    signedListener.onClear();
                } else {
                    signedListener.onSigned();
                }
            }
        }
    }

    /**
     * Creates the bitmap once at the view's current size; Bitmap.createBitmap rejects a zero width
     * or height, so the view must already be laid out.
     */
    private void ensureBitmap() {
        if (null == cacheBitmap) {
            cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        }
    }
    
    /**
     * Returns a new bitmap with the ink drawn over white; the cache bitmap keeps its transparent
     * background.
     */
    public Bitmap getSignatureBitmap() {
        ensureBitmap();
        Bitmap whiteBgBitmap = Bitmap.createBitmap(cacheBitmap.getWidth(),cacheBitmap.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(whiteBgBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
        return whiteBgBitmap;
    }

    /**
     * The new colour applies to dots painted from now on and, because redrawStrokes uses the same
     * paint, to every stroke on the next redraw.
     */
    public void setPenColor(int color) {
        if (color != penColor) {
            paint.setColor(color);
            penColor = color;
        }
    }
    public int getPenColor() {
        return penColor;
    }
    
    /**
     * Takes effect from the next segment and the next invalidate padding; startWidth stays as it
     * is.
     */
    public void setPenWidth(float fWidth) {
        penWidth = fWidth;
    }
    
    public float getPenWidth() {
        return penWidth;
    }
    
    /**
     * Returns the live rectangle, which later strokes and redraws keep changing.
     */
    public RectF getDirtyRect() {
        return dirtyRect;
    }

    /**
     * Returns the live list; changes made to it show up on the next redrawStrokes.
     */
    public LinkedList<SPStrokeTimedPoint> getStrokes() {
        return strokes;
    }

    /**
     * Rebuilds the bitmap by replaying every recorded point of every stroke, in order, as a dot of
     * width p times the current viewZoom in the current paint colour. dirtyRect is recomputed from
     * those points, and that box padded by penWidth is invalidated. startWidth becomes 0, so the
     * first segment of the next stroke starts from width 0.
     */
    private void redrawStrokes() {
        lastWidth = 0;
        startWidth = 0;
        if (null != cacheBitmap) {
            cacheBitmap.recycle();
            cacheBitmap = null;
            System.gc();
        }
        invalidate();
        dirtyRect.setEmpty();

        // The first point seeds dirtyRect, so the empty rect's zero corners are kept out of the
        // min/max.
        boolean bFirst = true;
        ensureBitmap();
        for (SPStrokeTimedPoint strokeTimedPoint : strokes) {
            for (SPTimedPoint timedPoint : strokeTimedPoint.getTimedPoints()) {
                paint.setStrokeWidth(timedPoint.p * viewZoom);
                cacheCanvas.drawPoint(timedPoint.x, timedPoint.y, paint);

                if (!bFirst) {
                    dirtyRect.left = Math.min(dirtyRect.left, timedPoint.x);
                    dirtyRect.right = Math.max(dirtyRect.right, timedPoint.x);
                    dirtyRect.top = Math.min(dirtyRect.top, timedPoint.y);
                    dirtyRect.bottom = Math.max(dirtyRect.bottom, timedPoint.y);
                } else {
                    dirtyRect.left = timedPoint.x;
                    dirtyRect.top = timedPoint.y;
                    dirtyRect.right = timedPoint.x;
                    dirtyRect.bottom = timedPoint.y;
                    bFirst = false;
                }
            }
        }

        invalidate((int) (dirtyRect.left - penWidth), (int) (dirtyRect.top - penWidth),
           (int) (dirtyRect.right + penWidth), (int) (dirtyRect.bottom + penWidth));

    }

    /**
     * Moves the newest stroke onto the redo stack and repaints; returns false when there is
     * nothing to undo.
     */
    public boolean doUndoHandwriteInfo() {
        if (strokes.size() <= 0) {
            return false;
        } else {
            redoStrokes.add(strokes.removeLast());
            redrawStrokes();
        }
        return true;
    }

    /**
     * Moves the most recently undone stroke back to the end of strokes; returns false when the
     * redo stack is empty.
     */
    public boolean doRedoHandwriteInfo() {
        if (redoStrokes.size() <= 0) {
            return false;
        } else {
            strokes.add(redoStrokes.removeLast());
            redrawStrokes();
        }
        return true;
    }

    /**
     * onSigned and onClear follow changes to the empty state through setIsEmpty. cvtCoor converts
     * a point in place for recording, and a false result makes drawCurve stop the current segment.
     */
    public static interface OnSignedListener {
        void onSigned();
        void onClear();
        boolean cvtCoor(PointF x);
    }

    /**
     * Does not repaint; only later dots and redraws use the new zoom.
     */
    public void setViewZoom(float zoom) {
        viewZoom = zoom;
    }

    /**
     * True once at least one finished stroke exists; a stroke still being drawn does not count.
     */
    public boolean canSave() {
        if (strokes.size() != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Starts a new erase region as a square of side 2 * eraserRadius around the point, e.g. 40..60
     * on both axes for (50,50) with radius 10. Those pixels are cleared at once if a bitmap
     * exists.
     */
    public void eraserTouchDown(float evX, float evY) {
        eraserRegion.set((int)evX - eraserRadius, (int)evY - eraserRadius, 
           (int)evX + eraserRadius, (int)evY + eraserRadius);
        if (cacheCanvas != null) {
            RegionIterator iter = new RegionIterator(eraserRegion);
            Rect r = new Rect();
            while (iter.next(r)) {
                r.set(r.left, r.top, r.right, r.bottom);
                cacheCanvas.drawRect(r, eraserPaint);
            }
        }
    }

    /**
     * Adds the current and historical positions to the region and repaints the whole region once
     * per historical sample. With no history, the current square is only painted by a later call.
     */
    public void eraserTouchMove(float evX, float evY, MotionEvent event) {
        eraserRegion.op((int)evX - eraserRadius, (int)evY - eraserRadius, 
           (int)evX + eraserRadius, (int)evY + eraserRadius, Region.Op.UNION);
        int N = event.getHistorySize();
        float eventHX = 0;
        float eventHY = 0;
        for (int i = 0; i < N; i++) {
            eventHX = event.getHistoricalX(i);
            eventHY = event.getHistoricalY(i);
            eraserRegion.op((int)eventHX - eraserRadius, (int)eventHY - eraserRadius, 
               (int)eventHX + eraserRadius, (int)eventHY + eraserRadius, Region.Op.UNION);
            if (cacheCanvas != null) {
                RegionIterator iter = new RegionIterator(eraserRegion);
                Rect r = new Rect();
                while (iter.next(r)) {
                    r.set(r.left, r.top, r.right, r.bottom);
                    cacheCanvas.drawRect(r, eraserPaint);
                }
            }
        }
    }

    /**
     * Adds the last square and clears it, then deletes every stroke that has a recorded point
     * inside the region, tested at integer-truncated coordinates. Deleted strokes do not go to the
     * redo stack. redrawStrokes then replaces the bitmap, so only the remaining strokes are left,
     * each drawn whole.
     */
    public void eraserTouchUp(float evX, float evY) {
        eraserRegion.op((int)evX - eraserRadius, (int)evY - eraserRadius, 
           (int)evX + eraserRadius, (int)evY + eraserRadius, Region.Op.UNION);
        if (cacheCanvas != null) {
            RegionIterator iter = new RegionIterator(eraserRegion);
            Rect r = new Rect();
            while (iter.next(r)) {
                r.set(r.left, r.top, r.right, r.bottom);
                cacheCanvas.drawRect(r, eraserPaint);
            }
        }

        boolean isRemove = false;
        Iterator<SPStrokeTimedPoint> iterator = strokes.iterator();
        while (iterator.hasNext()) {
            SPStrokeTimedPoint strokeTimedPoint = iterator.next();
            for (SPTimedPoint timedPoint : strokeTimedPoint.getTimedPoints()) {
                if(eraserRegion.contains((int)timedPoint.x, (int)timedPoint.y)) {
                    isRemove = true;
                    break;
                }
            }
            if(isRemove) {
                iterator.remove();
            }
            // Reset for each stroke so one hit does not remove the strokes after it.
            isRemove = false;
        }
        redrawStrokes();
    }

    // 判断工具状态 获取是否处于橡皮擦擦除状态
    public boolean getEarseState() {
        if (mode == Mode.ERASER) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends touches back to drawing; strokes and bitmap stay as they are.
     */
    public void cancelEarseHandwriteInfo() {
        mode = Mode.DRAW;
    }

    /**
     * Sends later touches to the eraser without changing any stroke.
     */
    public void doEarseHandwriteInfo() {
        mode = Mode.ERASER;
    }
    
    /**
     * Finds the page under pt through pdfView and, for a non-negative index, prepares
     * convertPoint. pageMatrix maps the crop box flipped vertically and rotated by the negative
     * page rotation, zoomMatrix scales the page's view size by its zoom, and both are then
     * inverted. The offsets add pdfView's scroll and subtract the page's left and top. For a
     * negative index every field keeps its earlier value.
     */
    private void updatePageMapping(PointF pt) {
        pageIndex = pdfView.pageIndexFromPoint(pt.x,pt.y);
        if(pageIndex >= 0) {
            SPRect mediaBox = pdfView.getDocument().getPageBounds(pageIndex,SPBoxEnum.CROP);
            int rotate = (int) pdfView.getDocument().getPageRotate(pageIndex);
            RectF rect = new RectF(mediaBox.llx,mediaBox.lly,mediaBox.urx,mediaBox.ury);
            pageMatrix = buildMatrix(rect, 1, -1, -rotate);
            pageViewBounds = pdfView.getPageViewBounds(pageIndex);
            float zoom = pdfView.getPageRealZoom(pageIndex);
            rect.set(0,0,pageViewBounds.width(),pageViewBounds.height());
            zoomMatrix = buildMatrix(rect, zoom, zoom, 0);
            offsetX = pdfView.getScrollX() - pageViewBounds.left;
            offsetY = pdfView.getScrollY() - pageViewBounds.top;
            // Inverting in place means both matrices now map back toward the page instead of
            // forward.
            pageMatrix.invert(pageMatrix);
            zoomMatrix.invert(zoomMatrix);
            setViewZoom(zoom);
        }
    }
    
    
    /**
     * Rotates, then scales, then translates so that the transformed rect's top-left lands at the
     * origin; rect is overwritten with its transformed bounds. Example: rect (0,0)-(600,800) with
     * scales 1 and -1 and no rotation maps to bounds (0,-800)-(600,0), the translation is (0,800),
     * and page point (0,0) lands at (0,800), which flips y to a top-left origin. The last scale by
     * (1,1) leaves the matrix unchanged.
     */
    private Matrix buildMatrix(RectF rect, float hdpi, float vdpi, int rotate) {
        Matrix ctm = new Matrix();
        Matrix ctm2 = new Matrix();
        ctm.postRotate(rotate);
        ctm2.postScale(hdpi, vdpi);
        ctm.postConcat(ctm2);
        ctm.mapRect(rect);
        ctm2.reset();
        ctm2.postTranslate(-rect.left, -rect.top);
        ctm.postConcat(ctm2);
        ctm2.reset();
        ctm2.postScale(1, 1);
        ctm.postConcat(ctm2);
        return ctm;
    }

    /**
     * Applies the offsets, then the inverted zoom matrix, then the inverted page matrix, so
     * updatePageMapping must have found a page first; it always returns true.
     */
    private boolean convertPoint(PointF pt) {
        pt.x += offsetX;
        pt.y += offsetY;
        mapToView(pt);
        mapToPage(pt);
        return true;
    }

    /**
     * Applies only the affine entries 0 to 5 (scale, skew and translate). x and y are passed as
     * separate values, so point.y still uses the original x even though point.x is written first.
     */
    private void transformPoint(Matrix m, PointF point, float x, float y) {
        m.getValues(matrixValues);
        point.x = x * matrixValues[0] + y * matrixValues[1]
           + matrixValues[2];
        point.y = x * matrixValues[3] + y * matrixValues[4]
           + matrixValues[5];
    }

    private void mapToView(PointF point) {
        transformPoint(zoomMatrix, point, point.x, point.y);
    }
    
    private void mapToPage(PointF point) {
        transformPoint(pageMatrix, point, point.x, point.y);
    }
    
    /**
     * Must be called before updatePageMapping, which reads the page layout from this view.
     */
    public void setSPView(SPView view) {
        pdfView = view;
    }
}
