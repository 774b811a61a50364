/*
 * Records freehand finger strokes over the page view and saves them as one red ink annotation. A
 * touch down starts a new stroke, and each move appends a point once the finger has travelled at
 * least strokeWidth pixels on either axis. onDraw redraws all strokes as smoothed curves, saveInk
 * converts every point to page space and adds the annotation to the page under the first point,
 * and clearInk discards the strokes.
 */
package com.almetix.iapppdf.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;

import java.util.ArrayList;
import java.util.Iterator;

public class SPInkView extends View {
	/**
	 * Initialized after the static strokeWidth, so the paint gets width 2; FILL is used for
	 * single-point dots and is switched to STROKE before the path is drawn.
	 */
	private final Paint paint = createStrokePaint();
	private static final float strokeWidth = 2;
	/**
	 * Null until the first touch; each inner list is one stroke in view pixels.
	 */
	private ArrayList<ArrayList<PointF>> strokes;
	/**
	 * Last accepted point, used for the minimum-distance check in extendStroke.
	 */
	private float lastX;
	private float lastY;

	private SPView view;

	public SPInkView(Context context, SPView view) {
		super(context);
		this.view = view;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		performClick();
		return this.doInkAnnotation(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.showInkAnnotation(canvas);
	}

	private Paint createStrokePaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(Color.RED);
		return paint;
	}

	protected boolean doInkAnnotation(MotionEvent ev) {
		final float x = ev.getX();
		final float y = ev.getY();

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startStroke(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			extendStroke(x, y);
			break;
		case MotionEvent.ACTION_UP:
			finishStroke();
			break;
		}
		return true;
	}

	/**
	 * Smooths each stroke with quadratic curves through the midpoints: points (0,0), (10,0),
	 * (20,10) give moveTo(0,0), quadTo to (5,0), quadTo with control (10,0) to (15,5), then
	 * lineTo(20,10).
	 */
	protected void showInkAnnotation(Canvas canvas) {
		if (strokes != null) {
			Path path = new Path();
			// Fixed at 1, so points are drawn at their captured pixel positions.
			float scale = 1;
			for (ArrayList<PointF> arc : strokes) {
				if (arc.size() >= 2) {
					Iterator<PointF> iit = arc.iterator();
					PointF p = iit.next();
					float mX = p.x * scale;
					float mY = p.y * scale;
					path.moveTo(mX, mY);
					while (iit.hasNext()) {
						p = iit.next();
						float x = p.x * scale;
						float y = p.y * scale;
						path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
						mX = x;
						mY = y;
					}
					path.lineTo(mX, mY);

				} else {
					// A stroke with a single point is shown as a dot of radius 5.
					PointF p = arc.get(0);
					canvas.drawCircle(p.x * scale, p.y * scale, 5, paint);
				}
			}

			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}
	}

	private void startStroke(float x, float y) {
		if (strokes == null)
			strokes = new ArrayList<ArrayList<PointF>>();

		ArrayList<PointF> arc = new ArrayList<PointF>();
		arc.add(new PointF(x, y));
		strokes.add(arc);
		lastX = x;
		lastY = y;
	}

	private void extendStroke(float x, float y) {
		// Filters jitter: from (100,100) a move to (101,101.5) is dropped, but (100,102) is kept
		// because dy reaches 2.
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= strokeWidth || dy >= strokeWidth) {
			if (strokes != null && strokes.size() > 0) {
				ArrayList<PointF> arc = strokes.get(strokes.size() - 1);
				arc.add(new PointF(x, y));
				invalidate();
			}
			lastX = x;
			lastY = y;
		}
	}

	private void finishStroke() {

	}

	public void clearInk() {
		strokes = null;
		invalidate();
	}

	/**
	 * Returns false if nothing was drawn or the first point is not on a page. Every stroke is
	 * converted with the first point's page index, even if it was drawn over another page.
	 */
	public boolean saveInk() {
		if (strokes == null)
			return false;

		int pageIndex = -1;
		PointF pt;

		pt = strokes.get(0).get(0);
		pageIndex = view.pageIndexFromPoint(pt);
		if (pageIndex < 0)
			return false;

		int nCount = strokes.size();
		float[][] inkList = new float[nCount][];
		int[] counts = new int[nCount];

		for (int i = 0; i < nCount; ++i) {
			ArrayList<PointF> arc = strokes.get(i);
			// Each stroke is flattened to x0, y0, x1, y1, …, so 3 points give 6 floats while
			// counts holds 3.
			inkList[i] = new float[arc.size() * 2];
			counts[i] = arc.size();
			int k = 0;
			for (int j = 0; j < arc.size(); ++j) {
				pt = arc.get(j);
				// convert coordinates to page space
				this.view.coordinateViewToUser(pageIndex, pt);
				inkList[i][k] = pt.x;
				inkList[i][k + 1] = pt.y;
				k += 2;
			}
		}

		SPPage page = this.view.getDocument().getPages().getPage(pageIndex);
		if (page != null) {
			SPAnnotation ink = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_INK);
			float[] col = { 1.f, 0, 0 };

			// set annotation specific properties
			ink.setColor(col);
			ink.setBorderWidth(2);
			ink.setInkList(inkList, counts, nCount);
			ink.updateAppearance();
			page.free();
			view.getDocument().refreshPage(pageIndex, false);
			view.refresh(pageIndex);

			return true;
		}
		return false;
	}
}
