/*
 * Draws one document page and captures freehand ink on it. draw paints the background, the page
 * content through PageRenderer, field highlights, an offscreen ink bitmap and search or tag
 * highlights, and rebuilds a missing bitmap on a background task. startStroke, moveStroke and
 * endStroke turn touch samples into page-relative points, which addPoint smooths into Bezier
 * segments that are drawn into the bitmap and recorded at zoom 1 in the stroke list. The erase
 * calls clear ink and drop touched strokes; on PDF pages without strokes they trim the user's
 * stamp annotations instead. saveAsStamp stores the strokes as a PDF stamp and exportImage as a
 * JPEG, and setPageBounds must run before any of these.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPBezier;
import com.sydanor.pdf.handwriting.SPControlTimedPoints;
import com.sydanor.pdf.handwriting.SPHandwritingImageInfo;
import com.sydanor.pdf.handwriting.SPStrokeInfo;
import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.handwriting.SPTimedPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

public class PageHandwritingView {
    private static final String LOG_TAG = "SPPageView";
    /**
     * Index of this page in the document. It is the key into the view's per-page rect maps and
     * handwritingPage, and it is passed to every page lookup on the document.
     */
    int pageIndex;
    /**
     * Page rectangle in the view's scrolled content space at the current zoom. Touch positions
     * become page-relative by subtracting its left and top, and draw anchors the ink bitmap at its
     * top-left.
     */
    RectF pageBounds;
    private float pageWidth;
    private float pageHeight;
    /**
     * Extra scale applied on top of page size and zoom. getScaledWidth and getScaledHeight
     * multiply by it, stroke widths are multiplied by it when drawn, and convertToUser passes it
     * as the device scale.
     */
    private float aspectRatio;
    private SPView documentView;
    private PageRenderer pageRenderer;
    /**
     * Zoom at which field rects were last converted. It starts at 0, so the first updateFieldRects
     * call on a visible page converts whenever the zoom is nonzero.
     */
    float lastZoom;

    /**
     * Paints are built once per instance. draw and drawHighlightRects retint or restyle these
     * shared objects in place, so their settings carry over from one call to the next.
     */
    private final Paint fillPaint = createFillPaint();
    private final Paint fieldPaint = createFieldPaint();
    private final Paint rectMapPaint = createHighlightPaint();
    private final Paint searchRectPaint = createSearchRectPaint();
    /**
     * Scratch pair reused for converting a field rect. Row 0 holds the user-space top-left (llx,
     * ury) and row 1 the bottom-right (urx, lly), and coordinateUserToView converts each row in
     * place.
     */
    private float[][] coordBuffer = new float[2][2];
    private final Paint signPaint = createSignPaint();
    /**
     * View-space rects of unsigned signature fields on this page, refilled by
     * loadUnsignedFieldRects and drawn with a label and a dashed outline.
     */
    private ArrayList<RectF> unsignedFieldRects = new ArrayList<>();
    /**
     * View-space rects of this page's entries in mFieldsRect, rebuilt by updateFieldRects whenever
     * the zoom changes.
     */
    private ArrayList<RectF> fieldRects = new ArrayList<>();
    // Page bounds scaled back to zoom 1.0
    private RectF scaledBounds;
    private RectF previousBounds;    // Previous bounds the page was drawn at
    private RectF pendingRect;
    /**
     * Background job that rebuilds the ink bitmap. draw starts one only when none is running and
     * cancels it when the page scrolls out; renderHandwriting polls its cancel flag between
     * points.
     */
    private AsyncTask<Void, Void, Void> renderTask;
    private boolean rendering = false;
    /**
     * Offscreen ARGB ink layer sized to scaledBounds, which is the page at zoom 1; draw scales it
     * by the zoom. It is freed when the page leaves the viewport, after erase-up, after save and
     * in clearStrokes, and ensureBitmap re-creates it on demand.
     */
    public Bitmap bitmap;
    /**
     * Canvas bound to bitmap. All live ink and erasing goes through it, and it is dropped along
     * with the bitmap.
     */
    private Canvas bitmapCanvas;
    /**
     * Clears bitmap pixels under each erased rectangle; see createEraserPaint.
     */
    private Paint eraserPaint = createEraserPaint();
    /**
     * Half-size, in zoom-1 pixels, of the square each erase event adds; 10 gives a 20 by 20 square
     * around the touch.
     */
    private int eraserRadius = 10;
    /**
     * Union of the erase squares of the current gesture, in zoom-1 pixels. eraseTouchDown resets
     * it, move and up grow it, and eraseTouchUp tests stroke points against it.
     */
    Region eraserRegion = new Region();
    /**
     * Color for new strokes. renderHandwriting switches it per stroke during replay and restores
     * it afterwards.
     */
    public int penColor = Color.BLACK;
    /**
     * Pen style stored on each new stroke. drawPoint branches on it: 0 draws round dots and 1
     * stamps the pen bitmap.
     */
    public int penType = 0;
    /**
     * Only read by clearStrokes, which seeds lastWidth with the mean of this value and penWidth.
     */
    public float initialWidth = 0;
    /**
     * Base stroke width. addPoint multiplies it by sample pressure, and the dirty-rect code pads
     * ink by twice this value.
     */
    public float penWidth = 3.0F;
    private Paint strokePaint = createStrokePaint();
    /**
     * Count of samples fed to addPoint in the current stroke. It jumps to 2 on the first sample
     * because that sample fills two ring slots.
     */
    private int pointCount;
    /**
     * Page-relative start of the stroke, used by expandDirtyRect as one corner of strokeBounds.
     */
    private float downX;
    private float downY;
    /**
     * Width at the end of the last drawn segment, used as the next segment's start width so
     * thickness changes smoothly. startStroke does not reset it, so a new stroke starts from the
     * previous stroke's final width or from the clearStrokes seed.
     */
    private float lastWidth;
    /**
     * Stroke being drawn between startStroke and endStroke, and null otherwise. drawBezierSegment
     * appends to it, so addPoint may only be called in between.
     */
    private SPStrokeTimedPoint currentStroke;
    /**
     * Finished strokes not yet saved or cleared. Their points are in zoom-1 page pixels, and their
     * p field holds the drawn width, not raw pressure.
     */
    public LinkedList<SPStrokeTimedPoint> strokes = new LinkedList<SPStrokeTimedPoint>();
    /**
     * When true, the next startStroke seeds dirtyRect from its down point. It goes back to true
     * only when the stroke list is emptied, so later strokes only grow the existing rect.
     */
    private boolean updateDirtyRect = true;
    /**
     * Bounding box of the current stroke, reset by expandDirtyRect and widened by
     * expandStrokeBounds.
     */
    public RectF strokeBounds = new RectF();
    /**
     * Box around all ink in zoom-1 pixels, padded by twice penWidth. saveAsStamp derives the stamp
     * rect from it, and getStrokeRect derives the export crop.
     */
    private RectF dirtyRect = new RectF();
    /**
     * Ring of the four most recent samples, indexed by pointCount modulo 4.
     */
    private SPTimedPoint[] recentPoints = new SPTimedPoint[4];
    /**
     * The curve and scratch points are reused so that no objects are allocated per sample.
     * computeControlPoints overwrites the midpoints and the center point on every call.
     */
    private SPBezier bezierCurve = new SPBezier(null, null, null, null);
    private SPTimedPoint midPoint1 = new SPTimedPoint(0, 0, 0.0f, 0, 0);
    private SPTimedPoint midPoint2 = new SPTimedPoint(0, 0, 0.0f, 0, 0);
    private SPTimedPoint centerPoint = new SPTimedPoint(0, 0, 0.0f, 0, 0);
    private SPTimedPoint bezierStart = new SPTimedPoint(0, 0, 0.0f, 0, 0);
    private SPTimedPoint bezierEnd = new SPTimedPoint(0, 0, 0.0f, 0, 0);
    /**
     * Two separate holders are needed because addPoint keeps c2 from the first
     * computeControlPoints call while making the second; a single shared holder would be
     * overwritten.
     */
    private SPControlTimedPoints controlPoints1 = new SPControlTimedPoints(bezierStart, bezierEnd);
    private SPTimedPoint bezierStart2 = new SPTimedPoint(0, 0, 0.0f, 0, 0);
    private SPTimedPoint bezierEnd2 = new SPTimedPoint(0, 0, 0.0f, 0, 0);
    private SPControlTimedPoints controlPoints2 = new SPControlTimedPoints(bezierStart2, bezierEnd2);
    /**
     * Inverted page and view transforms, built by updateMatrices and applied by mapToPage and
     * mapToView.
     */
    private Matrix pageMatrix;
    private Matrix viewMatrix;
    /**
     * Multiplier applied to widths while drawing live segments. drawBezierSegment resets it to the
     * aspect ratio, and updateMatrices sets it to the aspect ratio times lastZoom.
     */
    private float strokeScale = 1.0f;
    /**
     * Scratch array for applyMatrix, shared by every call.
     */
    private float[] matrixValues = new float[9];
    public RectF invalidRect = new RectF();

    /**
     * Binds the page to its view and creates its renderer with an initial unit rect and scale 1.
     * OFD documents start with pen width 1 instead of 3.
     */
    PageHandwritingView(SPView documentView, int pageIndex, BitmapCacheTool cacheBitmapTool) {
        super();
        this.documentView = documentView;
        this.pageIndex = pageIndex;
        this.pageRenderer = new PageRenderer(documentView, new RectF(0, 0, 1, 1), this, 1, null, cacheBitmapTool);

        lastZoom = 0.0f;

        if (documentView.mDocType == SPView.DocType.OFD) {
            this.penWidth = 1.0f;
        }
    }

    public RectF getPageBounds2() {
        return pageBounds;
    }

    public RectF getScaledBounds() {
        return scaledBounds;
    }

    /**
     * Page height times aspect ratio times zoom; height 842, ratio 1.2 and zoom 2 give 2020.8.
     * getScaledWidth follows the same rule.
     */
    public float getScaledHeight(float mZoom) {
        return pageHeight * aspectRatio * mZoom;
    }

    public float getScaledWidth(float mZoom) {
        return pageWidth * aspectRatio * mZoom;
    }

    /**
     * These four getters round the float bounds to whole pixels, so 10.5 becomes 11 and 10.4
     * becomes 10.
     */
    public int getPixelTop() {
        return Math.round(pageBounds.top);
    }

    public int getPixelBottom() {
        return Math.round(pageBounds.bottom);
    }

    public int getPixelLeft() {
        return Math.round(pageBounds.left);
    }

    public int getPixelRight() {
        return Math.round(pageBounds.right);
    }

    /**
     * Draws given page to Canvas specified
     *
     * @param canvas The canvas to render page to
     */
    public void draw(Canvas canvas) {
        // Off-screen pages give up their ink memory. cancel(false) does not interrupt a running
        // render, but renderHandwriting sees the flag at its next point and returns.
        if (!isInViewport()) {
            if (null != renderTask) {
                if (renderTask.getStatus() != AsyncTask.Status.FINISHED) {
                    renderTask.cancel(false);
                }
            }
            // This is the same lock renderHandwriting holds, so recycling waits until a render in
            // progress has returned.
            synchronized (this) {
                if (null != bitmap) {
                    bitmap.recycle();
                    bitmapCanvas = null;
                    bitmap = null;
                    System.gc();
                }
            }
            return;
        }
        float mZoom = documentView.getZoom();

        // Draw white background of page
        canvas.drawRect(pageBounds, fillPaint);

        // Page content goes over the white fill and under all the overlays drawn below.
        pageRenderer.draw(canvas);

        // Draw fields
        if (documentView.isHighLightField) {
            // mFieldsRect rects are drawn only when the page has a key there. Every unsigned
            // signature field then gets a fill, its label at the lower-left corner and a dashed
            // red outline.
            if (documentView.mFieldsRect.containsKey(pageIndex)) {
                for (int j = 0; j < fieldRects.size(); j++) {
                    RectF rc = fieldRects.get(j);
                    canvas.drawRect(rc, fieldPaint);
                }
            }
            for (int j = 0; j < unsignedFieldRects.size(); j++) {
                RectF rc = unsignedFieldRects.get(j);
                canvas.drawRect(rc, fieldPaint);

                canvas.drawText("在此处签名", rc.left, rc.bottom, signPaint);
                // Dash pattern of 5 on and 5 off with phase 1. The effect is removed right after,
                // so the next label's text is not dashed.
                float[] intervals = new float[]{5f, 5f, 5f, 5f};
                DashPathEffect effects = new DashPathEffect(intervals, 1);
                signPaint.setPathEffect(effects);
                canvas.drawRect(rc, signPaint);
                signPaint.setPathEffect(null);
            }
        }
        // Draw the image
        if (null != bitmap) {
            // The bitmap is sized for zoom 1, so it is scaled by the zoom and moved to the page's
            // top-left; at zoom 2 a 600 pixel wide bitmap covers 1200 view pixels.
            if (mZoom != 1.0f) {
                Matrix mtx = new Matrix();
                mtx.setScale(mZoom, mZoom);
                mtx.postTranslate(pageBounds.left, pageBounds.top);
                canvas.drawBitmap(bitmap, mtx, null);
            } else {
                canvas.drawBitmap(bitmap, pageBounds.left, pageBounds.top, null);
            }
        } else {
            // With no bitmap, ink present and no render running, the bitmap is rebuilt off the UI
            // thread. Nothing appears this frame; the invalidate after completion or cancellation
            // triggers a later draw that picks the bitmap up.
            if (strokes.size() != 0 && (null == renderTask
                    || renderTask.getStatus() == AsyncTask.Status.FINISHED)) {
                renderTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Render picture
                        renderHandwriting();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        documentView.invalidate();
                    }

                    @Override
                    protected void onCancelled() {
                        documentView.invalidate();
                    }
                };
                renderTask.execute();
            }
        }
        // draw rect

        drawHighlightRects(canvas, documentView.mSearchTextRect,
                documentView.mCurrRect);

        // Search matches are highlighted with the current match emphasized. Custom tag rects use
        // the same paint but have no current rect.
        drawHighlightRects(canvas, documentView.mOfdCustomtagRect, null);
    }

    /**
     * Fills every rect listed for this page, then curRect. A nonzero highLightColor retints the
     * shared paints, with alpha 50 for listed rects and 100 for curRect; with 0 they keep their
     * last color.
     */
    private void drawHighlightRects(Canvas canvas,
                                    HashMap<Integer, ArrayList<RectF>> rectMaps, RectF curRect) {
        if (null != rectMaps) {
            if (rectMaps.containsKey(pageIndex)) {
                Log.i(LOG_TAG, "====rectMaps not null index:" + pageIndex);
                if (this.documentView.highLightColor != 0) {
                    int red = Color.red(this.documentView.highLightColor);
                    int green = Color.green(this.documentView.highLightColor);
                    int blue = Color.blue(this.documentView.highLightColor);
                    rectMapPaint.setARGB(50, red, green, blue);
                }
                ArrayList<RectF> rects = rectMaps.get(pageIndex);
                int size = rects.size();
                for (int index = 0; index < size; index++) {
                    RectF rc = rects.get(index);
                    Log.i(LOG_TAG, "====rectMaps draw rect index:" + pageIndex);
                    Log.i(LOG_TAG, "====rectMaps draw rect :" + rc);
                    canvas.drawRect(rc, rectMapPaint);
                }
            }
        }
        if (null != curRect) {

            if (this.documentView.highLightColor != 0) {
                int red = Color.red(this.documentView.highLightColor);
                int green = Color.green(this.documentView.highLightColor);
                int blue = Color.blue(this.documentView.highLightColor);
                searchRectPaint.setARGB( 100,  red,  green,  blue);
            }
            Log.i(LOG_TAG, "====searchRect before: " + curRect);
            {
                RectF rc = curRect;
                Log.i(LOG_TAG, "====searchRect after: " + rc);
                canvas.drawRect(rc, searchRectPaint);
            }
        }
    }

    /**
     * DST_IN keeps destination pixels scaled by the source alpha, so a fully transparent source
     * makes every pixel it covers transparent. This wipes ink without painting any color.
     */
    private Paint createEraserPaint() {
        Paint paint = new Paint();
        paint.setAlpha(0);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10.0F);
        return paint;
    }

    /**
     * Runs during field initialization, after penColor and penType have their initial values, so
     * it yields an opaque black round-capped stroke paint. Later color comes from applyPenColor
     * and alpha from drawPoint.
     */
    private Paint createStrokePaint() {
        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(penColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        switch (penType) {
            case 0://钢笔
                strokePaint.setAlpha(255);
                break;
            case 1://毛笔
                strokePaint.setAlpha(100);
                break;
            case 2:
                strokePaint.setAlpha(200);
                break;
            case 3:
                strokePaint.setAlpha(200);
                break;
            default:
                break;
        }
        return strokePaint;
    }

    /**
     * Default translucent fill for the current search rect, retinted when highLightColor is set.
     */
    private Paint createSearchRectPaint() {
        Paint paint = new Paint();
        paint.setARGB(100, 34, 132, 34);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Default translucent fill for listed highlight rects.
     */
    private Paint createHighlightPaint() {
        Paint paint = new Paint();
        paint.setARGB(80, 49, 206, 49);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private Paint createFillPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Translucent blue fill for form field rects.
     */
    private Paint createFieldPaint() {
        Paint paint = new Paint();
        paint.setARGB(50, 105, 158, 255);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Red bold paint used for the field label text and, with a dash effect, for the outline.
     */
    private Paint createSignPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(10);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.STROKE);

        return paint;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float ratio) {
        if (this.aspectRatio != ratio) {
            this.aspectRatio = ratio;
        }
    }

    // Is this page currently visible?
    public boolean isInViewport() {
        // RectF.intersects requires strict overlap, so a page whose edge only touches the visible
        // area counts as off-screen.
        return RectF.intersects(documentView.getViewRect(), pageBounds);
    }

    // This page bounds in real size
    void setPageBounds(RectF bounds) {
        // Stores the new bounds and derives scaledBounds, the same page at zoom 1, which sizes the
        // ink bitmap. At zoom 1 the same object is stored, not a copy.
        previousBounds = pageBounds;
        pageBounds = bounds;
        if (previousBounds == null) {
            previousBounds = pageBounds;
        }
        if (documentView.getZoom() == 1.0) {
            scaledBounds = bounds;
        } else {
            float mZoom = documentView.getZoom();
            float left = 0;
            float top = 0;
            float right = 0;
            float bottom = 0;
            // Page 0 is pinned to the origin 0,0. With zoom 2 and bounds (20, 10, 1220, 1710),
            // page 0 gets (0, 0, 610, 855) and any other page gets (10, 5, 610, 855).
            if (pageIndex == 0) {
                left = 0;
                top = 0;
                right = pageBounds.right / mZoom;
                bottom = pageBounds.bottom / mZoom;
            } else {
                left = pageBounds.left / mZoom;
                top = pageBounds.top / mZoom;
                right = pageBounds.right / mZoom;
                bottom = pageBounds.bottom / mZoom;
            }
            scaledBounds = new RectF(left, top, right, bottom);
        }
        // Only the renderer's cache is dropped here; the ink bitmap is left as it is.
        pageRenderer.invalidateCache();
    }

    // Page size
    void setPageSize(float width, float height) {

        pageWidth = width;
        pageHeight = height;
    }

    public float getPageWidth() {
        return pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    // Convert form rects such as signed and unsigned rects
    public void updateFieldRects() {
        // The renderer is refreshed on every call. Field rects are rebuilt only when the page is
        // visible and the zoom differs from lastZoom.
        pageRenderer.refresh();

        if (isInViewport() && (lastZoom != documentView.getZoom())) {
            // fieldRects is emptied on the calling thread before the task refills it. lastZoom is
            // updated up front, so repeated calls at the same zoom do not queue more tasks.
            fieldRects.clear();
            lastZoom = documentView.getZoom();

            AsyncTask<Void, Void, Void> coodConvter = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Nothing is converted unless field highlighting is on. Unsigned rects are
                    // reloaded first, then each mFieldsRect entry for this page is converted
                    // corner by corner.
                    if (documentView.isHighLightField) {
                        loadUnsignedFieldRects();
                        if (documentView.mFieldsRect.containsKey(pageIndex)) {
                            ArrayList<SPRect> rcs = documentView.mFieldsRect.get(pageIndex);
                            for (int j = 0; j < rcs.size(); j++) {
                                SPRect rc = rcs.get(j);
                                // User space has y pointing up, so after conversion (llx, ury) is
                                // the visual top-left and (urx, lly) the bottom-right.
                                coordBuffer[0][0] = rc.llx;
                                coordBuffer[0][1] = rc.ury;
                                coordBuffer[1][0] = rc.urx;
                                coordBuffer[1][1] = rc.lly;
                                documentView.coordinateUserToView(pageIndex, coordBuffer[0]);
                                documentView.coordinateUserToView(pageIndex, coordBuffer[1]);
                                RectF viewRC = new RectF();
                                viewRC.set(coordBuffer[0][0], coordBuffer[0][1], coordBuffer[1][0], coordBuffer[1][1]);
                                fieldRects.add(viewRC);
                            }

                            return null;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // Runs on the UI thread after the background conversion and reloads the
                    // renderer so the new rects appear.
                    onFieldRectsReady();
                }
            };
            coodConvter.execute();
        }
    }

    public void onFieldRectsReady() {
        pageRenderer.reload();
    }

    /**
     * mScrollX and mScrollY are the touch in content coordinates, made page-relative here at the
     * current zoom. event and point are not read.
     */
    public void startStroke(MotionEvent event, float mScrollX, float mScrollY,
                            float eventP, int toolType, SPTimedPoint point) {
        pointCount = 0;
        float x = mScrollX - pageBounds.left;
        float y = mScrollY - pageBounds.top;
        downX = x;
        downY = y;
        // Create a new stroke
        currentStroke = new SPStrokeTimedPoint();
        currentStroke.setStrokeColor(penColor);
        currentStroke.setPenType(penType);
        SPTimedPoint p = new SPTimedPoint(x, y, eventP, 0,
                toolType);

        // Pen types 1 and 2 load their tip bitmaps once, by stream name, from the view.
        switch (penType) {
            case 0: // normal
                break;
            case 1:
                if (penBitmap == null) {
                    penBitmap = documentView.getBitmapByStream("mb");
                }
                break;
            case 2:
                if (secondPenBitmap == null) {
                    secondPenBitmap = documentView.getBitmapByStream("qb");
                }

                break;
        }
        // The first sample only fills the ring; nothing is drawn until a third sample arrives.
        addPoint(p);
        // Seeds dirtyRect in zoom-1 pixels, only for the first stroke since the list was last
        // emptied. x 300 at zoom 2 with pen width 3 gives left 144 and right 156.
        if (updateDirtyRect) {
            dirtyRect.left = x / documentView.getZoom()
                    - penWidth * 2;
            dirtyRect.top = y / documentView.getZoom()
                    - penWidth * 2;
            dirtyRect.right = x / documentView.getZoom()
                    + penWidth * 2;
            dirtyRect.bottom = y / documentView.getZoom()
                    + penWidth * 2;
        }
        setUpdateDirtyRect(false);
    }

    public void moveStroke(float scrollX, float scrollY, float eventP,
                           int toolType, SPTimedPoint point, MotionEvent event,
                           int mScrollX, int mScrollY) {

        // Position is page-relative at the current zoom; the dirty rect is grown by the same point
        // divided by the zoom.
        float x = scrollX - pageBounds.left;
        float y = scrollY - pageBounds.top;

        expandDirtyRect(x / documentView.getZoom(),
                y / documentView.getZoom());

        float eventHX = 0;
        float eventHY = 0;
        float eventHP = 0;
        // Add the historical points of this move event first
        int N = event.getHistorySize();
        // MotionEvent batches intermediate samples. Historical coordinates are relative to the
        // view, so the integer scroll offsets are added before the page origin is subtracted. They
        // are fed in time order ahead of the current sample, so the smoothing sees a chronological
        // sequence.
        for (int i = 0; i < N; i++) {
            eventHX = event.getHistoricalX(i) + mScrollX;
            eventHY = event.getHistoricalY(i) + mScrollY;
            eventHP = event.getHistoricalPressure(i);
            expandStrokeBounds(eventHX - pageBounds.left, eventHY
                    - pageBounds.top);

            // Flag 2 marks a sample that continues the current path; startStroke creates the one
            // input sample with flag 0.
            point = new SPTimedPoint(eventHX - pageBounds.left,
                    eventHY - pageBounds.top, eventHP, 2,
                    toolType);
            addPoint(point);
        }
        point = new SPTimedPoint(x, y, eventP, 2,
                toolType);
        addPoint(point);
    }

    /**
     * The last sample is added before the stroke is filed. Each segment is drawn only when the
     * sample after it arrives, so this final sample shapes the last curve but its own stretch is
     * not drawn. A tap with just down and up adds two samples and files a stroke with no recorded
     * points.
     */
    public void endStroke(MotionEvent event, float scrollX, float scrollY,
                          float eventP, int toolType, SPTimedPoint point) {
        float x = scrollX - pageBounds.left;
        float y = scrollY - pageBounds.top;

        expandDirtyRect(x / documentView.getZoom(),
                y / documentView.getZoom());
        point = new SPTimedPoint(x, y, eventP, 2,
                toolType);
        addPoint(point);

        strokes.add(currentStroke);
        currentStroke = null;

        // Records this page in the view's set of pages with unsaved ink.
        documentView.handwritingPage.add(pageIndex);
    }

    private boolean dirtyFlag = false;

    /**
     * findAnnotationIndex searches this list by object number.
     */
    private ArrayList<AnnotationHolder> annotationHolders = new ArrayList<>();

    /**
     * With ink present, erases ink pixels at once; stroke removal waits for eraseTouchUp. Without
     * ink, and only in PDF documents, the touch targets a stamp annotation instead.
     */
    public void eraseTouchDown(float scrollX, float scrollY, MotionEvent event) {
        Log.i(LOG_TAG, "====SPPageView eraserTouchDown index:" + pageIndex);
        if (strokes != null && strokes.size() != 0) {
            // Erase coordinates are in zoom-1 pixels, matching the bitmap and the stored points. A
            // touch at content x 420 on a page starting at 20, at zoom 2, centers the square at x
            // 200.
            float newEvX = (scrollX - pageBounds.left) / documentView.getZoom();
            float newEvY = (scrollY - pageBounds.top) / documentView.getZoom();
            // set discards the previous gesture's region before starting this one.
            eraserRegion.set((int) newEvX - eraserRadius,
                    (int) newEvY - eraserRadius, (int) newEvX + eraserRadius,
                    (int) newEvY + eraserRadius);
            if (bitmapCanvas != null) {
                // RegionIterator yields the region as non-overlapping rectangles, and each one is
                // cleared with the eraser paint.
                RegionIterator iter = new RegionIterator(eraserRegion);
                Rect r = new Rect();
                while (iter.next(r)) {
                    r.set(r.left, r.top, r.right, r.bottom);
                    bitmapCanvas.drawRect(r, eraserPaint);
                }
            }
        } else {
            if (documentView.mDocType != SPView.DocType.PDF) {
                return;
            }

            // Annotation hit testing uses the raw view coordinates of the event, not the scrolled
            // coordinates used for ink.
            PointF point = new PointF(event.getX(), event.getY());
            SPAnnotation annot = documentView.stampAnnotationOnTouch(point);
            if (null != annot && (annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())) {
                // With a time line set, only stamps whose creation date isTimeAfterTimeLine
                // accepts can be erased. With none, any stamp under the touch is a candidate,
                // subject to the ownership check in eraseAnnotationAt.
                if (!TextUtils.isEmpty(documentView.timeLine)) {
                    if (documentView.isTimeAfterTimeLine(documentView.timeLine, annot.getCreationDate())) {
                        //delete
                        eraseAnnotationAt(annot, point);
                    }
                } else {
                    Log.i(LOG_TAG, "====eraserAnnotDown call");
                    //delete
                    eraseAnnotationAt(annot, point);
                }
            }
        }
    }

    public void eraseTouchMove(float scrollX, float scrollY, MotionEvent event, float mScrollY) {

        if (strokes != null && strokes.size() != 0) {
            float newEvX = (scrollX - pageBounds.left) / documentView.getZoom();
            float newEvY = (scrollY - pageBounds.top) / documentView.getZoom();
            // UNION grows the gesture's region, and the whole region is cleared again on each
            // move.
            eraserRegion.op((int) newEvX - eraserRadius,
                    (int) newEvY - eraserRadius, (int) newEvX + eraserRadius,
                    (int) newEvY + eraserRadius, Region.Op.UNION);
            if (bitmapCanvas != null) {
                RegionIterator iter = new RegionIterator(eraserRegion);
                Rect r = new Rect();
                while (iter.next(r)) {
                    r.set(r.left, r.top, r.right, r.bottom);
                    bitmapCanvas.drawRect(r, eraserPaint);
                }
            }
        } else {
            if (documentView.mDocType != SPView.DocType.PDF) {
                return;
            }

            PointF point = new PointF(event.getX(), event.getY());
            SPAnnotation annot = documentView.stampAnnotationOnTouch(point);
            if (null != annot && (annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())) {
                if (!TextUtils.isEmpty(documentView.timeLine)) {
                    if (documentView.isTimeAfterTimeLine(documentView.timeLine, annot.getCreationDate())) {
                        //delete
                        eraseAnnotationAt(annot, point);
                    }
                } else {
                    Log.i(LOG_TAG, "====eraserAnnotMove call");
                    //delete
                    eraseAnnotationAt(annot, point);
                }
            }
        }


    }

    public void eraseTouchUp(float scrollX, float scrollY, MotionEvent event) {
        if (strokes != null && strokes.size() != 0) {
            float newEvX = (scrollX - pageBounds.left) / documentView.getZoom();
            float newEvY = (scrollY - pageBounds.top) / documentView.getZoom();
            eraserRegion.op((int) newEvX - eraserRadius,
                    (int) newEvY - eraserRadius, (int) newEvX + eraserRadius,
                    (int) newEvY + eraserRadius, Region.Op.UNION);
            if (bitmapCanvas != null) {
                RegionIterator iter = new RegionIterator(eraserRegion);
                Rect r = new Rect();
                while (iter.next(r)) {
                    r.set(r.left, r.top, r.right, r.bottom);
                    bitmapCanvas.drawRect(r, eraserPaint);
                }
            }

            // A stroke with at least one recorded point inside the region is removed whole and
            // queued on the view's redoStrokes with this page index.
            boolean isRemove = false;
            for (Iterator<SPStrokeTimedPoint> iterator = strokes.iterator(); iterator
                    .hasNext(); ) {
                SPStrokeTimedPoint strokeTimedPoint = iterator.next();
                for (SPTimedPoint timedPoint : strokeTimedPoint.getTimedPoints()) {
                    if (eraserRegion.contains((int) timedPoint.x,
                            (int) timedPoint.y)) {
                        isRemove = true;
                        break;
                    }
                }
                if (isRemove) {
                    iterator.remove();
                    SPStrokeInfo info = new SPStrokeInfo(pageIndex, strokeTimedPoint);
                    documentView.redoStrokes.add(info);
                }

                isRemove = false;
            }
            // The bitmap is rebuilt synchronously from the remaining strokes. Strokes that kept
            // all their points are redrawn in full, even where the eraser cleared their pixels.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                bitmapCanvas = null;
            }
            renderHandwriting();
        }else {
            if (documentView.mDocType != SPView.DocType.PDF) {
                return;
            }

            PointF point = new PointF(event.getX(), event.getY());
            SPAnnotation annot = documentView.stampAnnotationOnTouch(point);
            if (null != annot && (annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())) {
                if (!TextUtils.isEmpty(documentView.timeLine)) {
                    if (documentView.isTimeAfterTimeLine(documentView.timeLine, annot.getCreationDate())) {
                        //delete
                        eraseAnnotationAt(annot, point);
                    }
                } else {
                    Log.i(LOG_TAG, "====eraserAnnotUp call");
                    //delete
                    eraseAnnotationAt(annot, point);
                }
            }
        }
    }

    /**
     * Trims the pen path of an owned stamp near the touch. deletePenNear returns -1 both for
     * stamps the user does not own and when the annotation itself reports -1; the title check
     * below keeps the first case from deleting anything.
     */
    private void eraseAnnotationAt(SPAnnotation annot, PointF point) {
        int index = annot.getPageIndex();
        Log.i(LOG_TAG, "====deleteAnnotPenPoint annot index:" + index);
        // 8 is the hit tolerance, passed as the pen width argument.
        int i = deletePenNear(annot, point.x, point.y, 8);

        Log.i(LOG_TAG, "====deleteAnnotPenPoint i:" + i);
        // 0 means points were removed: the annotation is rewritten and the page reloaded. -1 on an
        // owned stamp deletes the whole annotation, and any other value changes nothing.
        if (i == 0) {
            //update
            annot.updatePenPoint();
            Log.i(LOG_TAG, "====updatePenPoint");
            documentView.getDocument().refreshPage(index, false);
            documentView.refresh(index);
        } else if (i == -1) {
            String annotTitle = annot.getTitle();
            String userName = documentView.mUserName;
            if (annotTitle.equalsIgnoreCase(userName)) {
                //delete
                annot.delete();
                Log.i(LOG_TAG, "====delete");
                documentView.getDocument().refreshPage(index, false);
                documentView.refresh(index);
            }
        }
    }

    /**
     * Smooths samples into cubic Bezier segments. Trace: sample A fills slots 0 and 1 (count 2), B
     * goes to slot 2 (count 3), C goes to slot 3 and draws the curve A to B, and D goes to slot 0
     * and draws B to C.
     */
    public void addPoint(SPTimedPoint newPoint) {
        if (pointCount == 0) {
            recentPoints[0] = recentPoints[1] = newPoint;
            pointCount += 2;
        } else {
            recentPoints[pointCount % 4] = newPoint;

            // The inner controls are c2 from the triple before the segment and c1 from the triple
            // after it. Adjacent segments therefore share a tangent line at each join.
            if (pointCount >= 3) {
                // 1. Build the Bezier curve
                SPControlTimedPoints tmp = computeControlPoints(
                        controlPoints1,
                        recentPoints[(pointCount - 3) % 4],
                        recentPoints[(pointCount - 2) % 4],
                        recentPoints[(pointCount - 1) % 4]);
                SPTimedPoint c2 = tmp.c2;
                tmp = computeControlPoints(controlPoints2,
                        recentPoints[(pointCount - 2) % 4],
                        recentPoints[(pointCount - 1) % 4],
                        recentPoints[pointCount % 4]);
                SPTimedPoint c3 = tmp.c1;

                bezierCurve.update(recentPoints[(pointCount - 2) % 4], c2, c3,
                        recentPoints[(pointCount - 1) % 4]);
                SPTimedPoint endPoint = bezierCurve.endPoint;

                // 2. Draw the curve and add its points to the current stroke

                float newWidth = 0;
                // The end width is the end sample's pressure times penWidth; pressure 0.5 and
                // width 3 give 1.5. The segment tapers from lastWidth to it.
                newWidth = endPoint.p * penWidth;

                drawBezierSegment(bezierCurve, lastWidth, newWidth);
                lastWidth = newWidth;
            }
            pointCount++;
        }
    }

    /**
     * Draws a segment as a run of dots about one current-zoom pixel apart. Each dot is recorded in
     * the current stroke, divided by the zoom, with its unscaled width as p.
     */
    private void drawBezierSegment(SPBezier curve, float startWidth,
                                   float endWidth) {
        ensureBitmap();
        // Recovers the paint's unscaled width so that it can be rescaled at the end by the current
        // strokeScale.
        float originalWidth = strokePaint.getStrokeWidth() / strokeScale;
        float widthDelta = endWidth - startWidth;

        // A curve 10.7 pixels long gives 10 steps at t = 0, 0.1 … 0.9. t never reaches 1, so the
        // end point is drawn as the start of the next segment.
        float drawSteps = (float) Math.floor(curve.length());

        // The stroke's first recorded point is the curve start with flag 0, which saveAsStamp
        // reads as the start of a path.
        if (currentStroke.getTimedPoints().size() <= 0) {
            strokeScale = getAspectRatio();

            currentStroke.add(new SPTimedPoint(curve.startPoint.x
                    / documentView.getZoom(), curve.startPoint.y
                    / documentView.getZoom(), endWidth, 0, 2));
        }
        // A segment shorter than one pixel gives zero steps, so a single dot is drawn at the end
        // point and recorded with startWidth.
        if (Float.compare(drawSteps, 0.0f) == 0) {
            float px = curve.endPoint.x / documentView.getZoom();
            float py = curve.endPoint.y / documentView.getZoom();
            drawPoint(px, py, (endWidth * strokeScale), penType);
            strokeScale = getAspectRatio();
            currentStroke.add(new SPTimedPoint(px, py, startWidth, 2, 2));
            expandStrokeBounds(px, py);
        }

        for (int i = 0; i < drawSteps; i++) {
            // Calculate the Bezier (x, y) coordinate for this step.
            float t = ((float) i) / drawSteps;

            float x = (float) curve.point(t, curve.startPoint.x, curve.control1.x,
                    curve.control2.x, curve.endPoint.x);
            float y = (float) curve.point(t, curve.startPoint.y, curve.control1.y,
                    curve.control2.y, curve.endPoint.y);

            float px = x / documentView.getZoom();
            float py = y / documentView.getZoom();

            // Set the incremental stroke width and draw.
            drawPoint(px, py, (startWidth + t * widthDelta)
                    * strokeScale, penType);
            strokeScale = getAspectRatio();

            // The first and last dots inherit the curve end points' flags; interior dots are
            // marked 2 as continuations.
            if (i == 0) {
                currentStroke.add(new SPTimedPoint(px, py, startWidth + t
                        * widthDelta, curve.startPoint.a, 2));
            } else if (i == drawSteps - 1) {
                currentStroke.add(new SPTimedPoint(px, py, startWidth + t
                        * widthDelta, curve.endPoint.a, 2));
            } else {
                currentStroke.add(new SPTimedPoint(px, py, startWidth + t
                        * widthDelta, 2, 2));
            }

            expandStrokeBounds(px, py);
        }

        // Leaves the paint width at the same unscaled base times the current strokeScale.
        strokePaint.setStrokeWidth(originalWidth * strokeScale);
    }

    /**
     * Rebuilds the ink bitmap from scratch by replaying every recorded point with its stroke's
     * color and pen type. It also recomputes dirtyRect from the points, padded by twice the
     * current penWidth, and it holds the same lock as draw's bitmap release.
     */
    public synchronized void renderHandwriting() {
        Log.i(LOG_TAG, "====renderHandwritingBitmap called");
        if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
            Runtime.getRuntime().gc();
        }
        boolean bFirst = true;
        ensureBitmap();
        dirtyRect.setEmpty();
        // With no strokes the bitmap stays blank, and the next startStroke seeds the dirty rect.
        if (strokes.size() == 0) {
            setUpdateDirtyRect(true);
        }
        int savedPenColor = this.penColor;
        for (SPStrokeTimedPoint strokeTimedPoint : strokes) {
            for (SPTimedPoint timedPoint : strokeTimedPoint.getTimedPoints()) {
                // Cancellation is checked before every point. The pen color is restored on that
                // early exit as well, because per-stroke colors are written into the shared paint.
                if (renderTask != null) {
                    if (renderTask.isCancelled()) {
                        Log.i(LOG_TAG, "====test render fun task cancel");
                        applyPenColor(savedPenColor);
                        return;
                    }
                }
                int penType = strokeTimedPoint.getPenType();
                int penColor = strokeTimedPoint.getStrokeColor();
                setPenColor(penColor);

                // p already holds the drawn width, so only the aspect ratio is applied here.
                drawPoint(timedPoint.x, timedPoint.y, timedPoint.p
                        * getAspectRatio(), penType);
                Log.i(LOG_TAG, "====test render fun draw point");
                // The first point sets the box directly; later points only widen it.
                if (!bFirst) {
                    dirtyRect.left = Math.min(dirtyRect.left, timedPoint.x - 2
                            * penWidth);
                    dirtyRect.top = Math.min(dirtyRect.top, timedPoint.y - 2
                            * penWidth);
                    dirtyRect.right = Math.max(dirtyRect.right, timedPoint.x + 2
                            * penWidth);
                    dirtyRect.bottom = Math.max(dirtyRect.bottom,
                            timedPoint.y + 2 * penWidth);
                } else {
                    dirtyRect.left = timedPoint.x - 2 * penWidth;
                    dirtyRect.top = timedPoint.y - 2 * penWidth;
                    dirtyRect.right = timedPoint.x + 2 * penWidth;
                    dirtyRect.bottom = timedPoint.y + 2 * penWidth;
                    bFirst = false;
                }
            }
        }
        applyPenColor(savedPenColor);
    }

    /**
     * Draws one ink dot. Type 0 draws a round point at full alpha whose diameter is strokeWidth.
     * Type 1 stretches the pen tip bitmap over a square of side twice strokeWidth, centered on the
     * point, at alpha 100, and draws only once startStroke has loaded penBitmap.
     */
    private void drawPoint(float x, float y, float strokeWidth, int penType) {
        switch (penType) {
            case 0: // normal
                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setAlpha(255);// The transparency from 0-255
                bitmapCanvas.drawPoint(x, y, strokePaint);
                break;
            case 1:
                strokePaint.setAlpha(100);// The transparency from 0-255
                if (penBitmap != null) {
                    int bitmapWidth = penBitmap.getWidth();
                    int bitmapHeight = penBitmap.getHeight();
                    RectF viewRectF = new RectF(x - strokeWidth, y - strokeWidth,
                            x + strokeWidth, y + strokeWidth);
                    Rect bitmapRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                    bitmapCanvas.drawBitmap(penBitmap, bitmapRect, viewRectF,
                            strokePaint);

                }
                break;
            case 2:
                strokePaint.setAlpha(200);// The transparency from 0-255
                break;
            case 3:
                strokePaint.setAlpha(200);
                break;
        }
    }

    /**
     * Allocates the zoom-1 ink bitmap on demand. scaledBounds must be set and must truncate to at
     * least 1 by 1, because Bitmap.createBitmap rejects zero sizes.
     */
    public void ensureBitmap() {
        if (null == bitmap) {
            bitmap = Bitmap.createBitmap((int) scaledBounds.width(),
                    (int) scaledBounds.height(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    public void setPenColor(int color) {
        applyPenColor(color);
    }

    /**
     * Transparent switches the paint to DST_OUT, so strokes cut holes in existing ink. Any other
     * color draws black tinted through a SRC_ATOP color filter: the filter supplies the hue, while
     * the paint alpha sets opacity. That alpha is 100 here and is reset per pen type in drawPoint.
     */
    private void applyPenColor(int color) {
        penColor = color;
        if (color == Color.TRANSPARENT) {
            // Use DST_OUT mode to erase
            strokePaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.DST_OUT));
            strokePaint.setColor(Color.BLACK);
        } else {
            strokePaint.setXfermode(null);
            // Use color filter to keep antialiasing
            strokePaint.setColor(Color.BLACK);
            strokePaint.setAlpha(100);
            strokePaint.setColorFilter(new PorterDuffColorFilter(color,
                    PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Linear search by object number; returns -1 when there is no match or the list is empty.
     */
    private int findAnnotationIndex(SPAnnotation annot) {
        int objNum = annot.getObjNumber();
        if (annotationHolders.size() != 0) {
            for (int i = 0; i < annotationHolders.size(); i++) {
                if (annotationHolders.get(i).getAnnotation().getObjNumber() == objNum) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Deletes only annotations whose title equals the current user name, ignoring case.
     */
    private void deleteOwnAnnotation(SPAnnotation annot) {
        String annotTitle = annot.getTitle();
        String userName = documentView.mUserName;
        //判断用户是否有修改权限
        if (annotTitle.equalsIgnoreCase(userName)) {
            annot.delete();
        }
    }

    /**
     * Same ownership rule: returns the annotation's own result for owned stamps and -1 otherwise.
     */
    private int deletePenNear(SPAnnotation annot, float x, float y, int penWidth) {
        int result = -1;
        String annotTitle = annot.getTitle();
        String userName = documentView.mUserName;
        //判断用户是否有修改权限
        if (annotTitle.equalsIgnoreCase(userName)) {
            result = annot.deletePenNearPoint(x, y, penWidth);
        }
        return result;
    }

    private void setUpdateDirtyRect(boolean newValue) {
        if (updateDirtyRect != newValue) {
            updateDirtyRect = newValue;
        }
    }

    /**
     * strokeBounds is reset to the box spanned by the down point and this point, while dirtyRect
     * only grows. A point at (100, 50) with pen width 3 extends dirtyRect to at least 94 to 106
     * across and 44 to 56 down.
     */
    private void expandDirtyRect(float eventX, float eventY) {
        strokeBounds.left = Math.min(downX, eventX);
        strokeBounds.right = Math.max(downX, eventX);
        strokeBounds.top = Math.min(downY, eventY);
        strokeBounds.bottom = Math.max(downY, eventY);

        dirtyRect.left = Math.min(dirtyRect.left, eventX - penWidth * 2);
        dirtyRect.top = Math.min(dirtyRect.top, eventY - penWidth * 2);
        dirtyRect.right = Math.max(dirtyRect.right, eventX + penWidth * 2);
        dirtyRect.bottom = Math.max(dirtyRect.bottom, eventY + penWidth * 2);
    }

    /**
     * Widens strokeBounds on the side where a point falls outside. While left is not greater than
     * right, a point cannot lie outside both sides at once.
     */
    private void expandStrokeBounds(float historicalX, float historicalY) {
        if (historicalX < strokeBounds.left) {
            strokeBounds.left = historicalX;
        } else if (historicalX > strokeBounds.right) {
            strokeBounds.right = historicalX;
        }

        if (historicalY < strokeBounds.top) {
            strokeBounds.top = historicalY;
        } else if (historicalY > strokeBounds.bottom) {
            strokeBounds.bottom = historicalY;
        }
    }

    /**
     * Computes the two control points around s2 and writes them into ctps. The midpoints m1 of
     * s1-s2 and m2 of s2-s3 are split at k = l2/(l1+l2) to find a center. Both midpoints are then
     * shifted by s2 minus that center, so the control line passes through s2. Pressure and
     * timestamp are interpolated the same way.
     */
    public SPControlTimedPoints computeControlPoints(SPControlTimedPoints ctps,
                                                     SPTimedPoint s1, SPTimedPoint s2, SPTimedPoint s3) {
        float dx1 = s1.x - s2.x;
        float dy1 = s1.y - s2.y;

        float dx2 = s2.x - s3.x;
        float dy2 = s2.y - s3.y;

        midPoint1.update((s1.x + s2.x) / 2.0f, (s1.y + s2.y) / 2.0f,
                (s1.p + s2.p) / 2.0f, (s1.timestamp + s2.timestamp) / 2, 2, 2);
        midPoint2.update((s2.x + s3.x) / 2.0f, (s2.y + s3.y) / 2.0f,
                (s2.p + s3.p) / 2.0f, (s2.timestamp + s3.timestamp) / 2, 2, 2);

        float l1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float l2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);

        float dxm = (midPoint1.x - midPoint2.x);
        float dym = (midPoint1.y - midPoint2.y);
        float dpm = (midPoint1.p - midPoint2.p);
        float dtm = (midPoint1.timestamp - midPoint2.timestamp);

        // With s1 (0,0), s2 (10,0) and s3 (10,10): m1 is (5,0), m2 (10,5), k 0.5, center (7.5,2.5)
        // and shift (2.5,-2.5), so c1 is (7.5,-2.5) and c2 (12.5,2.5). Coincident samples make
        // both lengths 0, and k falls back to 0.5.
        float k = (l1 + l2) > 0 ? l2 / (l1 + l2) : 0.5f;
        centerPoint.update(midPoint2.x + dxm * k, midPoint2.y + dym * k,
                midPoint2.p + dpm * k, (long) (midPoint2.timestamp + dtm * k),
                2, 2);

        float tx = s2.x - centerPoint.x;
        float ty = s2.y - centerPoint.y;
        float tp = s2.p - centerPoint.p;
        float tt = s2.timestamp - centerPoint.timestamp;

        ctps.c1.update(midPoint1.x + tx, midPoint1.y + ty, midPoint1.p + tp,
                (long) (midPoint1.timestamp + tt), 2, 2);
        ctps.c2.update(midPoint2.x + tx, midPoint2.y + ty, midPoint2.p + tp,
                (long) (midPoint2.timestamp + tt), 2, 2);

        return ctps;
    }

    /**
     * Writes all strokes on this page into a new stamp annotation as vector path data, then
     * discards the ink. Returns false with nothing changed when there is no ink, when the index is
     * negative, or when building the stream runs out of memory.
     */
    public boolean saveAsStamp(String userName, String uniqueName,
                               String annotInfo, boolean isBlendMode) {
        if (strokes.size() == 0) {
            return false;
        }
        if (pageIndex < 0) {
            return false;
        }
        String pdfVertorString = "";
        float pw = getPenWidth();
        // The box is dirtyRect padded by another two pen widths. Bottom-left and top-right corners
        // are taken because user space has y up, and the swaps below put the smaller values in
        // pointMinF whatever the page rotation.
        PointF pointMinF = new PointF(dirtyRect.left - pw * 2, dirtyRect.bottom
                + pw * 2), pointMaxF = new PointF(dirtyRect.right + 2 * pw,
                dirtyRect.top - pw * 2);
        {
            convertToUser(pointMinF);
            convertToUser(pointMaxF);
            float fTmp = 0;
            if (pointMinF.x > pointMaxF.x) {
                fTmp = pointMinF.x;
                pointMinF.x = pointMaxF.x;
                pointMaxF.x = fTmp;
            }
            if (pointMinF.y > pointMaxF.y) {
                fTmp = pointMinF.y;
                pointMinF.y = pointMaxF.y;
                pointMaxF.y = fTmp;
            }
        }

        // Adjust coordinate scale
        for (SPStrokeTimedPoint strokeTimedPoint : strokes) {
            for (SPTimedPoint timedPoint : strokeTimedPoint.getTimedPoints()) {
                float x = timedPoint.x;
                float y = timedPoint.y;
                // cvtX and cvtY are read here, not computed. updateStrokeCoords fills them with
                // user-space values, so it has to run first. Each value is made relative to the
                // box's lower-left corner, which rewrites the stored points.
                float cvtX = timedPoint.cvtX;
                float cvtY = timedPoint.cvtY;

                cvtX -= pointMinF.x;
                cvtY -= pointMinF.y;

                float p = timedPoint.p;
                int a = timedPoint.a;
                int tool = timedPoint.tool;
                timedPoint.update(x, y, p, cvtX, cvtY, a, tool);
            }
        }
        boolean bFirst = true;
        String strTmp = "";
        Log.d(LOG_TAG, "Save------1");
        StringBuilder stringBuilder = new StringBuilder("");
        try {
            // Each stroke becomes a q … Q block that sets stroke and fill color, with components
            // rounded to two decimals, and round joins and caps, followed by its path operators.
            for (SPStrokeTimedPoint strokeTimedPoint : strokes) {
                int PenColor = strokeTimedPoint.getStrokeColor();
                float red = Color.red(PenColor) / 255.0F;
                float green = Color.green(PenColor) / 255.0F;
                float blue = Color.blue(PenColor) / 255.0F;

                // Before the next stroke opens, the previous block is closed: if a path is pending
                // it is stroked first, otherwise only Q is emitted.
                if (stringBuilder.length() != 0) {
                    stringBuilder.append(bFirst ? "Q\n" : "S f\nQ\n");
                    bFirst = true;
                }
                stringBuilder.append("q\n");
                stringBuilder.append(SPTimedPoint.fastFormat(red, 2));
                stringBuilder.append(" ");
                stringBuilder.append(SPTimedPoint.fastFormat(green, 2));
                stringBuilder.append(" ");
                stringBuilder.append(SPTimedPoint.fastFormat(blue, 2));
                stringBuilder.append(" RG\n");
                stringBuilder.append(SPTimedPoint.fastFormat(red, 2));
                stringBuilder.append(" ");
                stringBuilder.append(SPTimedPoint.fastFormat(green, 2));
                stringBuilder.append(" ");
                stringBuilder.append(SPTimedPoint.fastFormat(blue, 2));
                stringBuilder.append(" ");
                stringBuilder.append("rg\n 1 j 1 J\n");
                for (SPTimedPoint timedPoint : strokeTimedPoint.getTimedPoints()) {
                    // Flag 0 starts a new subpath with the point's width text sp and a move-to. A
                    // width change mid-path ends the path at that point and starts a fresh one
                    // there, so tapering ink becomes a chain of short constant-width paths.
                    if (timedPoint.a == 0) {
                        if (!bFirst) {
                            stringBuilder.append("S f\n");
                        }
                        stringBuilder.append(timedPoint.sp);
                        stringBuilder.append(" w\n");
                        stringBuilder.append(timedPoint.scoor);
                        stringBuilder.append(" m\n");
                        strTmp = timedPoint.sp;
                    } else if (strTmp.compareTo(timedPoint.sp) != 0) {
                        stringBuilder.append(timedPoint.scoor);
                        stringBuilder.append(" l\n");
                        stringBuilder.append("S f\n");
                        stringBuilder.append(timedPoint.sp);
                        stringBuilder.append(" w\n");
                        stringBuilder.append(timedPoint.scoor);
                        stringBuilder.append(" m\n");
                        strTmp = timedPoint.sp;
                    } else {
                        stringBuilder.append(timedPoint.scoor);
                        stringBuilder.append(" l\n");
                    }

                    bFirst = false;
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
        // Closes the last path and graphics state; the finished text becomes the stamp's vector
        // data.
        stringBuilder.append("S f\nQ");

        Log.d(LOG_TAG, "Save------2");
        pdfVertorString = stringBuilder.toString();

        // The annotation gets the user name as its title, the given identifiers and a creation
        // date formatted in the device's default time zone. The box serves as both rect and vector
        // bounds, and the page is freed and refreshed afterwards.
        SPDocument doc = documentView.getDocument();
        SPPage page = doc.getPages().getPage(pageIndex);
        if (page != null) {
            SPAnnotation stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);

            //盖章的时候设置的通透效果是  kCGBlendModeMultiply
            if (isBlendMode) {
                // Multiply blending is applied only when requested.
                stamp.setBlendMode("Multiply");
            }

            stamp.setTitle(userName);
            stamp.setUniqueName(uniqueName);
            stamp.setAnnotInfo(annotInfo);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            String date = df.format(new Date());// new Date()为获取当前系统时间

            stamp.setCreationDate(date);
            stamp.setRect(new float[]{pointMinF.x, pointMinF.y,
                    pointMaxF.x, pointMaxF.y});
            stamp.setVertorData(pointMinF.x, pointMinF.y, pointMaxF.x,
                    pointMaxF.y, pdfVertorString);
            page.free();
            documentView.getDocument().refreshPage(pageIndex, false);
        }
        Log.d(LOG_TAG, "Save------3");
        // Bitmap and strokes are dropped after saving, and the dirty rect is reset so the next
        // stroke starts a new box.
        if (null != bitmap) {
            bitmap.recycle();
            bitmapCanvas = null;
            bitmap = null;
            System.gc();
        }

        if (strokes.size() != 0) {
            strokes.clear();
            dirtyRect.setEmpty();
            setUpdateDirtyRect(true);
        }

        return true;
    }

    /**
     * Writes the ink, cropped to its dirty rect, as a JPEG at quality 75 on white, and returns the
     * path with the crop rect in zoom-1 pixels. Returns null when there are no strokes, when
     * rendering yields no bitmap, or when writing fails.
     */
    public SPHandwritingImageInfo exportImage(String filePath) {

        SPHandwritingImageInfo handwritingImgInfo = null;
        Bitmap croppedBitmap = null;

        RectF rect = null;
        // An existing bitmap is cropped directly. Otherwise the ink is rendered synchronously and
        // cropped, and the temporary bitmap is freed.
        if (strokes.size() != 0 && bitmap != null) {
            rect = getStrokeRect();
            Log.i(LOG_TAG, "====saveBitmap1: x: " + rect.left + "y: "
                    + rect.top + "width: " + rect.width() + "height: "
                    + rect.height());
            croppedBitmap = Bitmap.createBitmap(bitmap, (int) rect.left,
                    (int) rect.top, (int) rect.width(), (int) rect.height());
        } else if (strokes.size() != 0) {
            renderHandwriting();
            if (bitmap != null) {
                rect = getStrokeRect();
                croppedBitmap = Bitmap.createBitmap(bitmap, (int) rect.left,
                        (int) rect.top, (int) rect.width(), (int) rect.height());
                bitmap.recycle();
                bitmap = null;
            }
        }

        if (croppedBitmap != null) {

            File file = new File(filePath);
            // Any existing file at the path is removed first.
            if (file.exists()) {
                file.delete();
            }

            Bitmap outB = null;

            // JPEG has no alpha, so a mutable copy is filled white and the cropped ink drawn over
            // it; transparent areas come out white.
            outB = croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(outB);

            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(croppedBitmap, 0, 0, null);

            if (!file.exists()) {
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(file);

                    if (outB != null) {
                        outB.compress(Bitmap.
                                CompressFormat.JPEG, 75, fos);
                        outB.recycle();
                    } else {
                        croppedBitmap.compress(Bitmap.
                                CompressFormat.JPEG, 75, fos);
                        croppedBitmap.recycle();
                    }

                    fos.close();
                    // Reached only after the file was written and closed.
                    handwritingImgInfo = new SPHandwritingImageInfo(filePath,
                            rect);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return handwritingImgInfo;
    }

    public void setPenType(int type) {
        this.penType = type;
    }

    public void setPenWidth(float fWidth) {
        this.penWidth = fWidth;
    }

    /**
     * Clamps dirtyRect to the bitmap: dirtyRect (-5, 10, 620, 300) on a 600 pixel wide page gives
     * (0, 10, 600, 300).
     */
    private RectF getStrokeRect() {
        RectF rect = new RectF();
        rect.left = Math.max(0, dirtyRect.left);
        rect.top = Math.max(0, dirtyRect.top);
        rect.right = Math.min(scaledBounds.width(), dirtyRect.right);
        rect.bottom = Math.min(scaledBounds.height(), dirtyRect.bottom);
        return rect;
    }

    /**
     * Discards all ink and resets the width and dirty-rect state, so the next stroke starts fresh.
     */
    public void clearStrokes() {
        for (SPStrokeTimedPoint strokeTimedPoint : strokes) {
            strokeTimedPoint.clear();
        }
        strokes.clear();
        lastWidth = (initialWidth + penWidth) / 2;

        if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
        }
        dirtyRect.setEmpty();
        setUpdateDirtyRect(true);
    }

    /**
     * Converts each stored point from zoom-1 page pixels into user space and stores the result in
     * cvtX and cvtY, leaving x and y untouched; saveAsStamp reads these values.
     */
    public void updateStrokeCoords() {
        for (SPStrokeTimedPoint strokeTimedPoint : strokes) {
            LinkedList<SPTimedPoint> timedPoints = strokeTimedPoint
                    .getTimedPoints();
            for (int i = 0; i < timedPoints.size(); i++) {
                SPTimedPoint timedPoint = timedPoints.get(i);
                PointF pt = new PointF(timedPoint.x, timedPoint.y);
                convertToUser(pt);
                timedPoint.update(timedPoint.x, timedPoint.y, timedPoint.p,
                        pt.x, pt.y, timedPoint.a, timedPoint.tool);
            }
        }
    }

    /**
     * Maps a zoom-1 page pixel to user space: device to page at the aspect ratio with rotation
     * argument 0, then page to user. The page is fetched and loaded on each call, and if loading
     * fails the point is left unchanged.
     */
    private void convertToUser(PointF pt) {
        float zoom = 1.0f * getAspectRatio();
        float[] point = new float[2];
        point[0] = pt.x;
        point[1] = pt.y;
        SPPage page = documentView.getDocument().getPages().getPage(pageIndex);
        if (page.load()) {
            page.transformDevToPage(zoom, 0L, point);
            page.transformPointPageToUser(point);
            pt.set(point[0], point[1]);
        }

    }

    /**
     * Builds pageMatrix from the crop box with y flipped and rotation by minus the page rotation,
     * and viewMatrix scaling by the aspect ratio times lastZoom. Both are then inverted so they
     * map back from device or view space. It also sets strokeScale as a side effect.
     */
    private void updateMatrices() {
        SPRect mediaBox = documentView.getDocument().getPageBounds(pageIndex,
                SPBoxEnum.CROP);
        int rotate = (int) documentView.getDocument().getPageRotate(pageIndex);
        RectF rect = new RectF(mediaBox.llx, mediaBox.lly,
                mediaBox.urx, mediaBox.ury);
        pageMatrix = buildMatrix(rect, 1, -1, -rotate);
        strokeScale = getAspectRatio() * lastZoom;
        rect.set(0, 0, pageBounds.width(), pageBounds.height());
        viewMatrix = buildMatrix(rect, strokeScale, strokeScale, 0);
        pageMatrix.invert(pageMatrix);
        viewMatrix.invert(viewMatrix);
    }

    /**
     * Rotates, scales, then translates so that the transformed rect's top-left lands at the
     * origin; mapRect rewrites the caller's rect with the transformed bounds. Rect (0,0,600,800)
     * with scales 1 and -1 maps to (0,-800,600,0), so the translation is (0,800) and user y 0
     * becomes 800.
     */
    Matrix buildMatrix(RectF rect, float hdpi, float vdpi, int rotate) {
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
        // Scaling by 1 and 1 leaves the matrix unchanged.
        ctm2.postScale(1, 1);
        ctm.postConcat(ctm2);

        return ctm;
    }

    /**
     * Applies the inverted view matrix, then the inverted page matrix, in place. updateMatrices
     * must have run first. Always returns true.
     */
    public boolean mapPoint(PointF pt) {
        mapToView(pt);
        mapToPage(pt);
        return true;
    }

    /**
     * Applies only the affine part of m and ignores the perspective row. x and y arrive as
     * separate values, so point may also be the source.
     */
    public void applyMatrix(Matrix m, PointF point, float x, float y) {
        m.getValues(matrixValues);
        point.x = x * matrixValues[Matrix.MSCALE_X] + y
                * matrixValues[Matrix.MSKEW_X] + matrixValues[Matrix.MTRANS_X];
        point.y = x * matrixValues[Matrix.MSKEW_Y] + y
                * matrixValues[Matrix.MSCALE_Y] + matrixValues[Matrix.MTRANS_Y];
    }

    public void mapToView(PointF pt) {
        applyMatrix(viewMatrix, pt, pt.x, pt.y);
    }

    public void mapToPage(PointF pt) {
        applyMatrix(pageMatrix, pt, pt.x, pt.y);
    }

    public int getPenType() {
        return penType;
    }

    public int getPenColor() {
        return penColor;
    }

    public float getPenWidth() {
        return penWidth;
    }

    /**
     * Rebuilds unsignedFieldRects in view coordinates for PDF documents; for other types the list
     * keeps its contents. updateFieldRects runs it on its background thread.
     */
    public void loadUnsignedFieldRects() {
        if (documentView.mDocType != SPView.DocType.PDF) {
            return;
        }
        unsignedFieldRects.clear();
        // Unsigned field rects for the whole document come back keyed by page index, and only this
        // page's entry is used.
        TreeMap<Integer, ArrayList<SPRect>> unsignedFields = documentView.getDocument().getFields().getUnsignedFieldsRects(false);
        if (unsignedFields.containsKey(pageIndex)) {
            ArrayList<SPRect> rcs = unsignedFields.get(pageIndex);
            for (int j = 0; j < rcs.size(); j++) {
                SPRect rc = rcs.get(j);
                // Corner order is the same as in updateFieldRects: user-space top-left, then
                // bottom-right.
                coordBuffer[0][0] = rc.llx;
                coordBuffer[0][1] = rc.ury;
                coordBuffer[1][0] = rc.urx;
                coordBuffer[1][1] = rc.lly;
                documentView.coordinateUserToView(pageIndex, coordBuffer[0]);
                documentView.coordinateUserToView(pageIndex, coordBuffer[1]);
                RectF viewRC = new RectF();
                viewRC.set(coordBuffer[0][0], coordBuffer[0][1],
                        coordBuffer[1][0], coordBuffer[1][1]);
                unsignedFieldRects.add(viewRC);
            }

            return;
        }
    }

    /**
     * Pen tip images loaded lazily by startStroke for types 1 and 2; drawPoint stamps penBitmap
     * for type 1.
     */
    private Bitmap penBitmap;
    private Bitmap secondPenBitmap;

    /**
     * PNG-encodes the bitmap, where the quality argument has no effect, and returns it as
     * single-line Base64. An IOException yields an empty string.
     */
    private String encodeBitmapBase64(Bitmap bitmap) {
        StringBuffer string = new StringBuffer();
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
            bStream.flush();
            bStream.close();

            byte[] bytes = bStream.toByteArray();
            string.append(Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return string.toString();
    }
    /**
     * Returns the live list, so changes made through it affect rendering and saving.
     */
    public LinkedList<SPStrokeTimedPoint> getStrokes(){return strokes;}
}
