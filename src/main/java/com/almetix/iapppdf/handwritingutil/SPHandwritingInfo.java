/*
 * Collects one page's handwriting touch points and smooths them into cubic Bézier segments. It
 * samples each segment into timed points that carry a width and a page-space coordinate. addPoint
 * is driven by touch actions: ACTION_DOWN opens a stroke, each later point past the third builds a
 * curve whose control points come from calculateCurveControlPoints, drawCurve samples that curve,
 * and ACTION_UP stores the stroke. Page-space coordinates come from convertPoint, which builds
 * inverted zoom and page matrices from the view and document the first time it runs. A dirty
 * rectangle grows around every raw point, and SPHandwritingUtils reads it with the strokes,
 * maximum pen width, colour and naming fields.
 */
package com.almetix.iapppdf.handwritingutil;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPBezier;
import com.sydanor.pdf.handwriting.SPControlTimedPoints;
import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;

import java.util.LinkedList;

public class SPHandwritingInfo {
    private static final String TAG = "SPHandwritingInfo";
    private SPView view;
    private int pageIndex;
    private Matrix pageMatrix;
    private Matrix zoomMatrix;
    /**
     * Scratch array reused by transformPoint on every mapping, so no array is allocated per point.
     */
    private float[] matrixValues = new float[9];
    private RectF pageViewBounds;
    /**
     * In relative mode these hold a translation (scroll minus page-view origin); otherwise they
     * hold scale factors from the page-view size to the 1f page-view size.
     */
    private float offsetX, offsetY;
    private boolean relativeCoordinate;
    /**
     * Only the first point ever added seeds dirtyRect; the flag is never reset, so the rectangle
     * spans all strokes of this object.
     */
    private boolean firstPoint = true;
    private RectF dirtyRect;
    private LinkedList<SPStrokeTimedPoint> strokes = new LinkedList<SPStrokeTimedPoint>();
    private SPStrokeTimedPoint currentStroke;
    /**
     * Write index into the ring buffer pointBuffer; after ACTION_DOWN it is 2 because the first
     * point fills two slots.
     */
    private int pointCount = 0;
    /**
     * Ring buffer of the last four points, indexed by pointCount % 4.
     */
    private SPTimedPoint[] pointBuffer = new SPTimedPoint[4];
    private SPBezier bezier = new SPBezier(null, null, null, null);
    private PointF tmpPoint = new PointF();
    private SPTimedPoint midPoint = new SPTimedPoint(0f, 0f, 0f, 0, 0);
    private SPTimedPoint nextMidPoint = new SPTimedPoint(0f, 0f, 0f, 0, 0);
    private SPTimedPoint balancePoint = new SPTimedPoint(0f, 0f, 0f, 0, 0);
    private SPTimedPoint controlTmp1 = new SPTimedPoint(0f, 0f, 0f, 0, 0);
    private SPTimedPoint controlTmp2 = new SPTimedPoint(0f, 0f, 0f, 0, 0);
    /**
     * Two separate output holders are needed because addPoint keeps c2 from the first
     * control-point call while making the second call; midPoint, nextMidPoint and balancePoint are
     * plain scratch shared by both calls.
     */
    private SPControlTimedPoints controlTmps = new SPControlTimedPoints(controlTmp1, controlTmp2);
    private SPTimedPoint ctrlStart = new SPTimedPoint(0f, 0f, 0f, 0, 0);
    private SPTimedPoint ctrlEnd = new SPTimedPoint(0f, 0f, 0f, 0, 0);
    private SPControlTimedPoints ctrlPoints = new SPControlTimedPoints(ctrlStart, ctrlEnd);
    /**
     * Set by initMatrices; the matrices and offsets are built once, from the view state at the
     * first converted point.
     */
    private boolean matrixInitialized = false;
    /**
     * Stored as the tool value of every timed point and selects the width rule in addPoint.
     */
    private int penTool = 2; //1： 铅笔；    2： 钢笔
    private String userName; // 用户名
    private String uniqueName;
    private String annotInfo;
    private boolean saveRelativeVector = true;
    /**
     * aspectScale and sizeRatio are worked out once, on the first pen-tool curve.
     */
    private boolean zoomInitialized = false;
    private float aspectScale = 1.0f;
    private float sizeRatio = 1.0f;
    private float previousWidth;  // 上一个点上的笔尖大小
    private float penWidth;  // 钢笔的宽度
    private float sizeScale;  // 钢笔的缩放比率
    /**
     * Running maximum of every width set; it starts at 0, so the first positive width becomes the
     * maximum.
     */
    private float maxPenWidth;
    private int penColor;  // 钢笔的颜色


    /**
     * dirtyRect starts empty, and no matrix is built until a point is first converted.
     */
    public SPHandwritingInfo(SPView view, int pageIndex, boolean relativeCoordinate,
            String userName, String uniqueName, String annotInfo,
            boolean saveRelativeVector) {
        this.view = view;
        this.pageIndex = pageIndex;
        this.dirtyRect = new RectF();
        this.userName = userName;
        this.uniqueName = uniqueName;
        this.annotInfo = annotInfo;
        this.relativeCoordinate = relativeCoordinate;
        this.saveRelativeVector = saveRelativeVector;
    }

    public String getUserName() {
        return userName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getAnnotInfo() {
        return annotInfo;
    }

    public boolean isSaveRelativeVector() {
        return saveRelativeVector;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public int getPenColor() {
        return this.penColor;
    }

    public void setSizeScale(float sizeScale) {
        this.sizeScale = sizeScale;
    }

    /**
     * A width change larger than 1e-8 resets previousWidth to 0, so the next curve starts from
     * zero width instead of blending from the old width. For example, 3 to 5 resets it, while
     * setting 3 again keeps it.
     */
    public void setPenWidth(float penWidth) {
        if (Math.abs(this.penWidth - penWidth) > 0.00000001) {
            this.previousWidth = 0f;
        }
        this.penWidth = penWidth;
        maxPenWidth = Math.max(this.penWidth, maxPenWidth);
    }

    public float getPenWidth() {
        return penWidth;
    }

    public float getMaxPenWidth() {
        return maxPenWidth;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public RectF getDirtyRect() {
        return dirtyRect;
    }

    public boolean isRelativeCoordinate() {
        return relativeCoordinate;
    }


    /**
     * The first call for a stroke must be ACTION_DOWN, since currentStroke is created only there.
     * A down followed directly by an up leaves pointCount below 3, so no curve is drawn and the
     * stroke is never stored.
     */
    public void addPoint(SPTimedPoint point, int actionId) {
        if (actionId == MotionEvent.ACTION_DOWN) {
            pointCount = 0;
            currentStroke = new SPStrokeTimedPoint();
            // 笔颜色修改
            currentStroke.setStrokeColor(getPenColor());
        }

        // dirtyRect is kept in raw view coordinates, not converted ones.
        if (firstPoint) {
            dirtyRect.left = point.x;
            dirtyRect.top = point.y;
            dirtyRect.right = point.x;
            dirtyRect.bottom = point.y;
            firstPoint = false;
        } else
            expandDirtyRect(point.x, point.y);

        // Trace: down P0 fills slots 0 and 1 and sets the count to 2. Move P1 goes to slot 2 and
        // sets the count to 3. Move P2 goes to slot 3, and the first curve runs from slot 1 (P0)
        // to slot 2 (P1). Each curve therefore ends one point behind the newest point.
        if (pointCount == 0) {
            // 认为第二个点和第一个点相同（起始点）
            pointBuffer[1] = pointBuffer[0] = point;
            pointCount += 2;
        } else {
            pointBuffer[pointCount % 4] = point;

            if (pointCount >= 3) {
                //获取曲线的控制点
                SPControlTimedPoints tmps = calculateCurveControlPoints(controlTmps, pointBuffer[(pointCount - 3) % 4], pointBuffer[(pointCount - 2) % 4],
                        pointBuffer[(pointCount - 1) % 4]);
                // c2 is taken from the triple ending at the previous point, and c3 from the triple
                // ending at the newest point, so the curve is tangent-continuous at both ends.
                SPTimedPoint c2 = tmps.c2;
                tmps = calculateCurveControlPoints(ctrlPoints, pointBuffer[(pointCount - 2) % 4], pointBuffer[(pointCount - 1) % 4],
                        pointBuffer[pointCount % 4]);
                SPTimedPoint c3 = tmps.c1;

                //绘制曲线
                bezier.update(pointBuffer[(pointCount - 2) % 4], c2, c3, pointBuffer[(pointCount - 1) % 4]);
                SPTimedPoint t = bezier.endPoint;

                float splinepointwidth = 0;

                if (penTool == 2) {  // 钢笔
                    if (!zoomInitialized) {
                        // aspectScale is the view width over 595, divided by the page view's
                        // aspect ratio.
                        float defaultRatio = view.getWidth() / 595f;
                        float actRatio = view.getPageViewAspectRatio(pageIndex);
                        aspectScale = defaultRatio / actRatio;
                        float vwidth = view.getWidth();
                        float vheight = view.getHeight();
                        // A landscape view with sizeScale ≤ 1 uses height/width, e.g. 1920x1080
                        // gives 0.5625. A portrait view uses sizeScale when it is below 1;
                        // otherwise sizeRatio stays 1.
                        if (vwidth > vheight && sizeScale <= 1.0f) {
                            sizeRatio = vheight / vwidth;
                        } else if (vheight > vwidth && sizeScale < 1.0f) {
                            sizeRatio = sizeScale;
                        }

                        zoomInitialized = true;
                    }
                    // 0.8f  钢笔衰减幅度
                    splinepointwidth = t.p * penWidth * 0.8f * aspectScale * sizeRatio;
                } else {  // 铅笔
                    splinepointwidth = penWidth;
                }

                // Width is interpolated from the last curve's end width; previousWidth starts at
                // 0, so a stroke's first curve tapers up from zero.
                drawCurve(bezier, previousWidth, splinepointwidth, actionId);

                previousWidth = splinepointwidth;
            }
            ++pointCount;
        }
    }

    /**
     * Samples one point per whole unit of curve length, floor(length), with widths linearly
     * interpolated from startWidth to endWidth.
     */
    private void drawCurve(SPBezier splineBezier, float startWidth, float endWidth, int actionId) {
        float fStartWidth = this.penWidth / 1.0f;
        float fEndWidth = endWidth;
        float widthDelta = fEndWidth - startWidth;


        float drawSteps = (float) Math.floor(splineBezier.length());

        // The stroke's very first entry is the curve start with a = 0, which the saver reads as
        // the start of a new subpath.
        if (currentStroke.getTimedPoints().size() <= 0) {
            tmpPoint.set(splineBezier.startPoint.x, splineBezier.startPoint.y);
            convertPoint(tmpPoint);
            currentStroke.add(new SPTimedPoint(splineBezier.startPoint.x, splineBezier.startPoint.y, endWidth,
                                                      tmpPoint.x, tmpPoint.y, 0, penTool));
        }

        // A curve shorter than one unit gives 0 steps, so the loop is skipped and only its end
        // point is recorded, with flag 2.
        if (Float.compare(drawSteps, 0.0f) == 0) {
            tmpPoint.set(splineBezier.endPoint.x, splineBezier.endPoint.y);
            convertPoint(tmpPoint);
            currentStroke.add(new SPTimedPoint(splineBezier.endPoint.x, splineBezier.endPoint.y, startWidth,
                                                      tmpPoint.x, tmpPoint.y, 2, penTool));
        }

        // t runs 0 … (n−1)/n, so the end point is never sampled here; it becomes the next curve's
        // start. For example, length 3.7 gives 3 steps at t 0, 1/3 and 2/3.
        for (int i = 0; i < drawSteps; ++i) {
            float t = ((float) i) / drawSteps;
            float x = (float) splineBezier.point(t, splineBezier.startPoint.x, splineBezier.control1.x, splineBezier.control2.x,
                    splineBezier.endPoint.x);
            float y = (float) splineBezier.point(t, splineBezier.startPoint.y, splineBezier.control1.y, splineBezier.control2.y,
                    splineBezier.endPoint.y);
            tmpPoint.set(x, y);
            convertPoint(tmpPoint);
            // The first and last samples take the a flag of the curve's end points, and interior
            // samples use 2. The saver starts a new subpath only where a is 0.
            if (0 == i) {
                currentStroke.add(new SPTimedPoint(x, y, startWidth + t * widthDelta,
                                                          tmpPoint.x, tmpPoint.y, splineBezier.startPoint.a, penTool));
            } else if (i == drawSteps - 1.0f) {
                currentStroke.add(new SPTimedPoint(x, y, startWidth + t * widthDelta,
                                                          tmpPoint.x, tmpPoint.y, splineBezier.endPoint.a, penTool));
            } else {
                currentStroke.add(new SPTimedPoint(x, y, startWidth + t * widthDelta,
                                                          tmpPoint.x, tmpPoint.y, 2, penTool));
            }
        }

        // The stroke is stored only if a curve was drawn in the ACTION_UP call itself.
        if (actionId == MotionEvent.ACTION_UP) {
            strokes.add(currentStroke);
        }
    }

    /**
     * Builds page→view matrices and inverts them. The page matrix maps the crop box with y flipped
     * and rotated by minus the page rotation; the zoom matrix scales by the real zoom.
     */
    private void initMatrices(PointF point) {
        SPRect bounds = view.getDocument().getPageBounds(pageIndex, SPBoxEnum.CROP);
        int rotation = (int) view.getDocument().getPageRotate(pageIndex);

        RectF rect = new RectF(bounds.llx, bounds.lly, bounds.urx, bounds.ury);
        pageMatrix = buildMatrix(rect, 1.0f, -1.0f, -rotation);
        pageViewBounds = view.getPageViewBounds(pageIndex);
        float scale = view.getPageRealZoom(pageIndex);
        // buildMatrix overwrote rect through mapRect, so it is reset to the page-view size before
        // reuse.
        rect.set(0, 0, pageViewBounds.width(), pageViewBounds.height());
        zoomMatrix = buildMatrix(rect, scale, scale, 0);

        if (relativeCoordinate) {
            offsetX = view.getScrollX() - pageViewBounds.left;
            offsetY = view.getScrollY() - pageViewBounds.top;
        } else {
            offsetX = pageViewBounds.width() / view.getPageView1fBounds(pageIndex).width();
            offsetY = pageViewBounds.height() / view.getPageView1fBounds(pageIndex).height();
        }

        pageMatrix.invert(pageMatrix);
        zoomMatrix.invert(zoomMatrix);

        matrixInitialized = true;
    }

    private void convertPoint(PointF point) {
        if (!matrixInitialized)
            initMatrices(point);
        if (matrixInitialized)
            mapPoint(point);
    }

    /**
     * Works in place, in this order: offset or scale, inverse zoom, then inverse page matrix.
     */
    private void mapPoint(PointF point) {
        if (relativeCoordinate) {
            point.x += offsetX;
            point.y += offsetY;
        } else {
            point.x *= offsetX;
            point.y *= offsetY;
        }
        applyZoomMatrix(point);
        applyPageMatrix(point);
    }

    /**
     * Uses only the affine part of the matrix. Taking x and y as arguments lets point serve as
     * both input and output.
     */
    private void transformPoint(Matrix matrix, PointF point, float x, float y) {
        matrix.getValues(matrixValues);
        point.x = x * matrixValues[0] + y * matrixValues[1] + matrixValues[2];
        point.y = x * matrixValues[3] + y * matrixValues[4] + matrixValues[5];
    }

    private void applyZoomMatrix(PointF point) {
        transformPoint(zoomMatrix, point, point.x, point.y);
    }

    private void applyPageMatrix(PointF point) {
        transformPoint(pageMatrix, point, point.x, point.y);
    }

    public LinkedList<SPStrokeTimedPoint> getStrokes() {
        return strokes;
    }

    // ---------------点击点的最大最小矩形------------------------
    private void expandDirtyRect(float x, float y) {
        dirtyRect.left = Math.min(dirtyRect.left, x);
        dirtyRect.right = Math.max(dirtyRect.right, x);
        dirtyRect.top = Math.min(dirtyRect.top, y);
        dirtyRect.bottom = Math.max(dirtyRect.bottom, y);
    }

    /**
     * mediabox is changed in place to its rotated, scaled bounds; the translation then moves that
     * box's left/top corner to the origin. The final 1/1.0 scale leaves the matrix unchanged.
     */
    Matrix buildMatrix(RectF mediabox, float hscale, float vscale, int rotate) {
        Matrix matrix, ctm;

        matrix = new Matrix();
        ctm = new Matrix();

        matrix.postRotate(rotate);
        ctm.postScale(hscale, vscale);
        matrix.postConcat(ctm);
        matrix.mapRect(mediabox);

        ctm.reset();
        ctm.postTranslate(-mediabox.left, -mediabox.top);
        matrix.postConcat(ctm);

        ctm.reset();
        ctm.postScale(1 / 1.0f, 1 / 1.0f);
        matrix.postConcat(ctm);

        return matrix;
    }

    /**
     * Both midpoints are shifted by s2 minus a balance point, which sits on the midpoint line at
     * ratio l2/(l1+l2). Example: s1(0,0), s2(2,0), s3(2,2) give mids (1,0) and (2,1), k 0.5,
     * balance (1.5,0.5), c1 (1.5,−0.5) and c2 (2.5,0.5).
     */
    public SPControlTimedPoints calculateCurveControlPoints(SPControlTimedPoints outPoints, SPTimedPoint s1, SPTimedPoint s2, SPTimedPoint s3) {
        float dx1 = s1.x - s2.x;
        float dy1 = s1.y - s2.y;
        float dx2 = s2.x - s3.x;
        float dy2 = s2.y - s3.y;

        //取中点
        midPoint.update((s1.x + s2.x) / 2.0f, (s1.y + s2.y) / 2.0f, (s1.p + s2.p) / 2.0f, (s1.timestamp + s2.timestamp) / 2, 2, penTool);
        nextMidPoint.update((s2.x + s3.x) / 2.0f, (s2.y + s3.y) / 2.0f, (s2.p + s3.p) / 2.0f, (s2.timestamp + s3.timestamp) / 2, 2, penTool);

        float l1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float l2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);

        float dxm = midPoint.x - nextMidPoint.x;
        float dym = midPoint.y - nextMidPoint.y;
        float dpm = midPoint.p - nextMidPoint.p;
        float dtm = midPoint.timestamp - nextMidPoint.timestamp;
        // If s1, s2 and s3 coincide, l1+l2 is 0 and the two segments are split evenly.
        float k = (l1 + l2) > 0f ? l2 / (l1 + l2) : 0.5f;
        balancePoint.update(nextMidPoint.x + dxm * k, nextMidPoint.y + dym * k, nextMidPoint.p + dpm * k, (long) (nextMidPoint.timestamp + dtm * k), 2, penTool);

        // Pressure and timestamp are shifted by the same offset as x and y; the timestamp
        // difference is carried as a float and cast back to long.
        float tx = s2.x - balancePoint.x, ty = s2.y - balancePoint.y, tp = s2.p - balancePoint.p, tt = (float) (s2.timestamp - balancePoint.timestamp);
        outPoints.c1.update(midPoint.x + tx, midPoint.y + ty, midPoint.p + tp, (long) (midPoint.timestamp + tt), 2, penTool);
        outPoints.c2.update(nextMidPoint.x + tx, nextMidPoint.y + ty, nextMidPoint.p + tp, (long) (nextMidPoint.timestamp + tt), 2, penTool);

        return outPoints;
    }
}
