/*
 * Draws a rectangle that the user can move and resize by touch over a view. The rectangle is held
 * in floatFrame in view-sized units. computeFrameRect maps it through a copy of the host view's
 * matrix into frameRect, which onDraw strokes and hitEdge tests. On ACTION_DOWN, hitEdge picks an
 * edge or the interior; each ACTION_MOVE delta goes to applyDrag, which calls moveBy or resizeBy;
 * ACTION_UP ends the drag. Both moves and resizes keep floatFrame inside the 0..viewWidth by
 * 0..viewHeight bounds from getScreenRect.
 */
package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class AreaView extends View {
    private Paint paint;
    private float viewWidth;
    private float viewHeight;

    // 画笔颜色
    private int normalColor;
    private int growColor;
    // 画笔默式为非激活模式
    private DragMode mode = DragMode.NONE;

    /**
     * Copy of the host view's transform taken once at construction. It stays null below HONEYCOMB,
     * and then frame and screen coordinates are the same.
     */
    private Matrix matrix;
    private float lastX;
    private float lastY;

    // 设置可以调整取景框大小的值
    private static final int HYSTERESIS = 15;
    // 取景框的最小宽高
    private static final int MIN_FRAME_WIDTH = 25;

    private Rect frameRect = new Rect(); // 取景框的屏幕画布大小
    private RectF floatFrame = new RectF(); // 取景框的浮点大小
    private RectF screenRect; // 屏幕范围，左上角为原点
    private Context context;

    // 边框 ，
    // 无边取景框，
    private static final int EDGE_NONE = 1;
    // 左边取景框
    private static final int EDGE_LEFT = 2;
    // 右边取景框
    private static final int EDGE_RIGHT = 4;
    // 顶部取景框
    private static final int EDGE_TOP = 8;
    // 底部取景框
    private static final int EDGE_BOTTOM = 16;
    // 取景框移动
    private static final int EDGE_MOVE = 32;
    // 当前拖动的边
    private int activeEdge = EDGE_NONE;


    enum DragMode {
        NONE, MOVE, GROW
    }

    public AreaView(Context context, View view, float width, float height) {
        super(context);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.0f);
        this.viewWidth = width;
        this.viewHeight = height;
        // initMatrix has to run before initLayout, because initLayout's computeFrameRect applies
        // the matrix only if it is already set.
        initMatrix(view);
        initLayout();
    }

    private void initLayout() {
        //框选的非触摸颜色
        normalColor = Color.parseColor("#7B68EE");
        //触摸颜色
        growColor = Color.parseColor("#87CEEB");

        //设置签章图片的宽度
        float frameWidth = viewWidth / 4;
        //设置签章图片的长度
        float frameHeight = viewHeight / 12;
        // 横向的中间
        float horizontalCenter = (viewWidth - frameWidth) / 2;
        // 上方三分之二区域的纵向中间
        float verticalCenter = (viewHeight * 2f / 3 - frameHeight) / 2;

        // Example: for an 800 by 1200 view, the frame is 200 by 100, at left (800 − 200) / 2 = 300
        // and top (800 − 100) / 2 = 350.
        floatFrame.set(horizontalCenter, verticalCenter,
                horizontalCenter + frameWidth, verticalCenter + frameHeight);

        frameRect = computeFrameRect();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (frameRect == null) {
            Log.v("tbz", "frame is null");
        }
        // Only a resize draws with growColor; idle and moving frames use normalColor.
        if (mode != DragMode.GROW) {
            paint.setColor(normalColor);
        } else {
            paint.setColor(growColor);
        }
        canvas.drawRect(frameRect, paint);
        super.onDraw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // 在取景框外面不能拖动
                int edge = hitEdge(event.getX(), event.getY());
                // A touch that misses both the frame and its 15 px border band leaves activeEdge
                // at EDGE_NONE, so the ACTION_MOVE events that follow are ignored.
                if (edge != EDGE_NONE) {
                    activeEdge = edge;
                    lastX = event.getX();
                    lastY = event.getY();
                    setMode(edge == EDGE_MOVE ? DragMode.MOVE : DragMode.GROW);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (activeEdge != EDGE_NONE) {
                    // lastX and lastY advance after each move, so applyDrag receives the delta
                    // since the previous event, not since ACTION_DOWN.
                    applyDrag(activeEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }

                break;

            case MotionEvent.ACTION_UP:
                activeEdge = EDGE_NONE;
                setMode(DragMode.NONE);
                break;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initMatrix(View view) {

        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            this.matrix = new Matrix(view.getMatrix());
        }
    }

    private void setMode(DragMode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            invalidate();
        }
    }

    /**
     * 设置只有区域内容才能拖动取景框的移动，设置大小
     */
    private int hitEdge(float x, float y) {
        // Edge flags are ORed onto EDGE_NONE, which is 1, so a left-edge hit returns 3; only
        // exactly 1 means nothing was hit. Example: with left 100, right 300, top 200 and bottom
        // 300, a touch at (110, 250) returns 3. A touch at (150, 250) misses every edge and lies
        // inside, so it returns EDGE_MOVE.
        Rect r = computeFrameRect();
        final float hysteresis = HYSTERESIS;
        int retval = EDGE_NONE;
        boolean v = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
        boolean h = (x >= r.left - hysteresis) && (x < r.right + hysteresis);
        if (Math.abs(r.left - x) < hysteresis && v)
            retval |= EDGE_LEFT;
        if (Math.abs(r.right - x) < hysteresis && v)
            retval |= EDGE_RIGHT;
        if (Math.abs(r.top - y) < hysteresis && h)
            retval |= EDGE_TOP;
        if (Math.abs(r.bottom - y) < hysteresis && h)
            retval |= EDGE_BOTTOM;
        if ((retval == EDGE_NONE) && r.contains((int) x, (int) y))
            retval = EDGE_MOVE;
        return retval;
    }

    private void applyDrag(int edge, float dx, float dy) {
        // Deltas arrive in screen pixels, and multiplying by floatFrame.width() / r.width()
        // converts them to frame units. For example, a 2x matrix turns a 20 px drag into 10 units.
        Rect r = computeFrameRect();
        if (edge == EDGE_NONE) {
            return;
        } else if (edge == EDGE_MOVE) {
            // 整体移动取景框
            moveBy(dx * (floatFrame.width() / r.width()),
                    dy * (floatFrame.height() / r.height()));
        }
        else {
            //顶部和底部
            if ((edge & (EDGE_LEFT | EDGE_RIGHT)) == 0) {
                dx = 0;
            } else if ((edge & (EDGE_TOP | EDGE_BOTTOM)) == 0) {
                // A left or right grab drops vertical motion, and a top or bottom grab drops
                // horizontal motion; corner grabs match neither test and keep both.
                dy = 0;
            }
            float xchange = dx * (floatFrame.width() / r.width());
            float ychange = dy * (floatFrame.height() / r.height());

            // Signs are flipped for the left and top edges, so dragging an edge outward is
            // positive. resizeBy then moves both opposite sides, keeping the centre fixed:
            // dragging the left edge 10 units left widens the frame by 20.
            resizeBy(((edge & EDGE_LEFT) != 0 ? -1 : 1) * xchange,
                    ((edge & EDGE_TOP) != 0 ? -1 : 1) * ychange);
        }
    }

    /**
     * 缩放后的要用到的转换函数
     */

    private Rect computeFrameRect() {
        // Works on a copy because mapRect overwrites its argument, which leaves floatFrame
        // unmapped.
        RectF floatDisplay = new RectF(floatFrame.left, floatFrame.top, floatFrame.right, floatFrame.bottom);

        //如果大小改变了，要进行缩放后转换，注意：缩放了之后，视图左上角依然是左上角，因此不用考虑转换
        if (matrix != null) {
            matrix.mapRect(floatDisplay);
        }
        return new Rect(Math.round(floatDisplay.left), Math.round(floatDisplay.top), Math.round(floatDisplay.right), Math.round(floatDisplay.bottom));
    }

    //这里表示如果没有移出边框按正常移动移动

    private void moveBy(float dx, float dy) {

        Rect before = new Rect(frameRect);
        getScreenRect();
        floatFrame.offset(dx, dy);
        // The first offset pushes the frame right or down if it crossed the left or top bound. The
        // second pulls it left or up if it crossed the right or bottom bound, so a frame wider
        // than the screen ends aligned to the right edge.
        floatFrame.offset(
                Math.max(0, screenRect.left - floatFrame.left),
                Math.max(0, screenRect.top - floatFrame.top)
        );
        floatFrame.offset(
                Math.min(0, screenRect.right - floatFrame.right),
                Math.min(0, screenRect.bottom - floatFrame.bottom)
        );

        frameRect = computeFrameRect();

        before.union(frameRect);
        // Growing the dirty area by 10 px on each side takes in the 5 px stroke along the border,
        // for both the old and the new position.
        before.inset(-10, -10);
        invalidate(before);
    }

    private void resizeBy(float dx, float dy) {
        RectF newFloatFrame = new RectF(floatFrame);

        getScreenRect();

        // Growth is capped so the expansion on both sides fits the screen. For a screen width of
        // 800, a frame of 780 and dx 20, 780 + 40 > 800, so dx becomes 10.
        if (dx > 0 && newFloatFrame.width() + 2 * dx > screenRect.width()) {
            dx = (screenRect.width() - newFloatFrame.width()) / 2;
        }
        if (dy > 0 && newFloatFrame.height() + 2 * dy > screenRect.height()) {
            dy = (screenRect.height() - newFloatFrame.height()) / 2;
        }

        newFloatFrame.inset(-dx, -dy);

        // 设置MIN_FRAME_WIDTH宽度
        if (newFloatFrame.width() < MIN_FRAME_WIDTH) {
            // A width below MIN_FRAME_WIDTH is widened equally on both sides; for example, 20 is
            // inset by −2.5 per side back to 25.
            newFloatFrame.inset(-(MIN_FRAME_WIDTH - newFloatFrame.width()) / 2, 0);
        }
        if (newFloatFrame.height() < MIN_FRAME_WIDTH) {
            newFloatFrame.inset(0, -(MIN_FRAME_WIDTH - newFloatFrame.height()) / 2);
        }

        if (newFloatFrame.left < screenRect.left) {
            newFloatFrame.offset(screenRect.left - newFloatFrame.left, 0);
        } else if (newFloatFrame.right > screenRect.right) {
            newFloatFrame.offset(-(newFloatFrame.right - screenRect.right), 0);
        }
        if (newFloatFrame.top < screenRect.top) {
            newFloatFrame.offset(0, screenRect.top - newFloatFrame.top);
        } else if (newFloatFrame.bottom > screenRect.bottom) {
            newFloatFrame.offset(0, -(newFloatFrame.bottom - screenRect.bottom));
        }

        floatFrame.set(newFloatFrame);
        frameRect = computeFrameRect();
        invalidate();
    }

    private RectF getScreenRect() {
        // Built once on first use and reused. While viewWidth or viewHeight is zero, it stays null
        // and null is returned.
        if (screenRect == null) {
            if (viewWidth == 0 || viewHeight == 0)
                return null;

            screenRect = new RectF(0, 0,
                    viewWidth,
                    viewHeight);
        }
        return screenRect;
    }

    /**
     * 返回取景框的大小
     */
    public Rect getAreaFrameRect() {
        if (frameRect == null) {
            return computeFrameRect();
        }
        return frameRect;
    }

    public RectF getFloatFrameRect() {
        // Returns the live floatFrame, not a copy, in unmapped units. A caller's change moves the
        // frame, but frameRect is not refreshed until the next move or resize.
        return floatFrame;
    }

}
