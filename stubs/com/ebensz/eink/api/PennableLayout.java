// Stand-in for the Eben e-ink pen SDK's pen layer: a ViewGroup that keeps the strokes drawn on it by touch.
package com.ebensz.eink.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ebensz.epen.Strokes;
import com.ebensz.widget.ExportData;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every stroke in memory in layer coordinates. Touch points go through the inverse of the
 * view matrix, and select, exportData and export map strokes through the export matrix, so that
 * matrix must be set before strokes are read back.
 */
public class PennableLayout extends ViewGroup {

	public enum SelectMode {
		INTERSECT
	}

	/**
	 * Strokes are kept in layer coordinates. The view transform maps them to the screen, the export
	 * transform to what select, exportData and export work in. move adds a screen offset after the
	 * current transform, scale scales the layer before it.
	 */
	public class Transform {
		private final Matrix viewMatrix = new Matrix();
		private final Matrix exportMatrix = new Matrix();

		public void move(float dx, float dy) {
			viewMatrix.postTranslate(dx, dy);
			invalidate();
		}

		public void scale(float sx, float sy) {
			viewMatrix.preScale(sx, sy);
			invalidate();
		}

		public void getViewTransform(Matrix matrix) {
			matrix.set(viewMatrix);
		}

		public void setExportTransform(Matrix matrix) {
			exportMatrix.set(matrix);
		}
	}

	private static class Stroke {
		int color;
		float width;
		List<float[]> points = new ArrayList<float[]>(); // x, y, pressure
	}

	private final Transform transform = new Transform();
	private final List<Stroke> strokes = new ArrayList<Stroke>();
	private Stroke current;
	private boolean dataModified;
	private int strokeColor = 0xff000000;
	private float strokeWidth = 4.0f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PennableLayout(Context context) {
		this(context, null);
	}

	public PennableLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PennableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public Transform getTransform() {
		return transform;
	}

	public void setTransform(Matrix matrix) {
		transform.viewMatrix.set(matrix);
		invalidate();
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	/**
	 * Does nothing in this stub.
	 */
	public void showPenIconOnTaskBar(boolean show) {
	}

	/**
	 * Always false here, so this stub never reports eraser mode.
	 */
	public boolean isEraserMode() {
		return false;
	}

	public boolean isDataModified() {
		return dataModified;
	}

	public void clear() {
		strokes.clear();
		current = null;
		dataModified = false;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			current = new Stroke();
			current.color = strokeColor;
			current.width = strokeWidth;
			strokes.add(current);
			dataModified = true;
		}
		if (current == null) {
			return false;
		}
		for (int h = 0; h < event.getHistorySize(); h++) {
			addPoint(event.getHistoricalX(h), event.getHistoricalY(h), event.getHistoricalPressure(h));
		}
		addPoint(event.getX(), event.getY(), event.getPressure());
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			current = null;
		}
		invalidate();
		return true;
	}

	private void addPoint(float x, float y, float pressure) {
		Matrix inverse = new Matrix();
		transform.viewMatrix.invert(inverse);
		float[] xy = { x, y };
		inverse.mapPoints(xy);
		current.points.add(new float[] { xy[0], xy[1], pressure });
	}

	private float[] exportPoints(Stroke stroke) {
		float[] xy = new float[stroke.points.size() * 2];
		for (int i = 0; i < stroke.points.size(); i++) {
			xy[2 * i] = stroke.points.get(i)[0];
			xy[2 * i + 1] = stroke.points.get(i)[1];
		}
		transform.exportMatrix.mapPoints(xy);
		return xy;
	}

	private RectF exportBounds(Stroke stroke) {
		float[] xy = exportPoints(stroke);
		RectF bounds = new RectF(xy[0], xy[1], xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			bounds.union(xy[i], xy[i + 1]);
		}
		bounds.inset(-stroke.width / 2, -stroke.width / 2);
		return bounds;
	}

	public RectF[] select(RectF rect, SelectMode mode) {
		List<RectF> found = new ArrayList<RectF>();
		for (Stroke stroke : strokes) {
			RectF bounds = exportBounds(stroke);
			if (RectF.intersects(bounds, rect)) {
				found.add(bounds);
			}
		}
		return found.toArray(new RectF[0]);
	}

	public ExportData[] exportData(RectF rect) {
		List<ExportData> found = new ArrayList<ExportData>();
		for (Stroke stroke : strokes) {
			if (RectF.intersects(exportBounds(stroke), rect)) {
				float[] pressures = new float[stroke.points.size()];
				for (int i = 0; i < pressures.length; i++) {
					pressures[i] = stroke.points.get(i)[2];
				}
				found.add(new ExportData(stroke.color, stroke.width, new Strokes(exportPoints(stroke), pressures)));
			}
		}
		return found.toArray(new ExportData[0]);
	}

	/** The strokes inside rect (export coordinates), drawn scaled into a width x height bitmap. */
	public Bitmap export(Rect rect, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale((float) width / rect.width(), (float) height / rect.height());
		canvas.translate(-rect.left, -rect.top);
		canvas.concat(transform.exportMatrix);
		drawStrokes(canvas);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.concat(transform.viewMatrix);
		drawStrokes(canvas);
		canvas.restore();
	}

	private void drawStrokes(Canvas canvas) {
		for (Stroke stroke : strokes) {
			Path path = new Path();
			path.moveTo(stroke.points.get(0)[0], stroke.points.get(0)[1]);
			for (float[] p : stroke.points) {
				path.lineTo(p[0], p[1]);
			}
			paint.setColor(stroke.color);
			paint.setStrokeWidth(stroke.width);
			canvas.drawPath(path, paint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}
}
