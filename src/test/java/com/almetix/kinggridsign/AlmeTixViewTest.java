/*
 * Drives the signature view with synthetic touch strokes and compares exported bitmaps to check
 * drawing, undo and redo. It also covers a point drawn through redrawPoint before the strokes. The
 * view is sized with layout directly instead of being attached to a window. Each export first
 * waits on the main looper so queued drawing can finish.
 */
package com.almetix.kinggridsign;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlmeTixViewTest {

	/**
	 * Draws a horizontal stroke at height y from x=20 to x=180: one down, eight moves every 20
	 * pixels, and one up.
	 */
	private static void stroke(AlmeTixView view, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int x = 40; x <= 180; x += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 180, y, 0));
	}

	private static Bitmap exported(AlmeTixView view) throws InterruptedException {
		// Polls up to 200 times at 10 ms, stopping once the view reports it can undo or is empty.
		for (int i = 0; i < 200 && !view.isCanUndo() && !view.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = view.exportToBitmap(false, Bitmap.CompressFormat.PNG, false);
		// The copy is what gets compared, so a later stroke cannot change a bitmap already
		// captured.
		return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Test
	public void strokesFromTouchAreExportedAndUndoRedoRedrawsThem() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlmeTixView view = new AlmeTixView(activity);
		view.setAuthorization(activity, activity, "", "1", "", "");
		view.layout(0, 0, 200, 200);

		stroke(view, 50);
		Bitmap first = exported(view);
		stroke(view, 150);
		Bitmap both = exported(view);
		// The second stroke at y=150 must change the export.
		assertFalse(first.sameAs(both));
		assertNotNull(view.exportToBitmap(true, Bitmap.CompressFormat.PNG, false));

		// Undo is given time and a looper idle before export, so its redraw is included.
		view.undo();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(exported(view).sameAs(first));
		view.redo();
		assertTrue(exported(view).sameAs(both));
	}

	@Test
	public void undoAfterAHandedOverPointRedrawsTheStrokesDrawnByHand() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlmeTixView view = new AlmeTixView(activity);
		view.setAuthorization(activity, activity, "", "1", "", "");
		view.layout(0, 0, 200, 200);

		// The handed-over dot at (100,100) comes before the hand strokes. Undoing the second
		// stroke must keep both the dot and the first stroke, matching first.
		view.redrawPoint(new Point(100, 100, Color.BLACK, MotionEvent.ACTION_DOWN, 3), 1f, true, 0f);
		stroke(view, 50);
		Bitmap first = exported(view);
		stroke(view, 150);
		exported(view);
		view.undo();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(exported(view).sameAs(first));
	}
}
