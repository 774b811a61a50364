package com.almetix.iapppdf.ui.viewer.viewers;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.almetix.iapppdf.company.annotations.AnnotController;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;
import com.almetix.iapppdf.ui.viewer.IView;
import com.almetix.iapppdf.ui.viewer.ViewerActivityController;

/**
 * Shows the document's pages (drawn by the document controller on a Canvas); a drag scrolls, a
 * pinch zooms and a tap goes to the annotation controller (a new note or sound in those modes,
 * else the note, signature or field under it), in finger mode selects the user's own annotation,
 * and goes to the activity's view touch listener. It takes the focus when shown or touched, so the
 * windows shown on the activity's current focus have a parent.
 */
public class GLView extends View implements IView {

	private final ViewerActivityController base;
	private final GestureDetector gestures;
	private final ScaleGestureDetector pinch;

	public GLView(ViewerActivityController base) {
		super(base.getActivity());
		this.base = base;
		// Needed for requestFocus to take effect on touch devices.
		setFocusableInTouchMode(true);
		gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown is what makes GestureDetector go on to report scrolls
				// and taps for this gesture.
				requestFocus();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				GLView.this.base.getActivity().setPageListenerFlag();
				GLView.this.base.getDocumentController().scrollBy(distanceX, distanceY);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A new AnnotController is created for each tap.
				AnnotController annotController = new AnnotController(GLView.this.base);
				// The mode order matters: note mode wins over sound, and the isEbenT9 finger case
				// is tested before the general finger case.
				if (IAppPDFActivity.isAnnotation) {
					annotController.addAnnotation(e.getX(), e.getY());
				} else if (IAppPDFActivity.isSound) {
					annotController.addSound(e.getX(), e.getY());
				} else if (IAppPDFActivity.isFinger && GLView.this.base.getActivity().isEbenT9) {
					GLView.this.base.getActivity().doAddAnnotationRectForEben(e.getX(), e.getY());
				} else if (IAppPDFActivity.isFinger) {
					GLView.this.base.getActivity().doAddAnnotationRectOrSignEditView(e.getX(), e.getY());
				} else {
					annotController.showAnnotationOrField(e.getX(), e.getY());
				}
				// The listener is called after the mode's action, whatever the mode.
				if (GLView.this.base.getActivity().viewTouchListener != null) {
					GLView.this.base.getActivity().viewTouchListener.onTouch(e.getX(), e.getY());
				}
				return true;
			}
		});
		pinch = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Factors multiply per event, e.g. 1.1 then 1.1 gives 1.21 times the zoom. The
				// zoom is committed only at the end of the pinch.
				GLView.this.base.getZoomModel().setZoom(GLView.this.base.getZoomModel().getZoom() * detector.getScaleFactor());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				GLView.this.base.getZoomModel().commit();
			}
		});
	}

	public ViewerActivityController getBase() {
		return base;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestFocus();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Lays out again for the new size and returns to the current page at offset 0, so rotation
		// keeps the page.
		base.getDocumentController().layout();
		base.getDocumentController().goToPage(base.getDocumentModel().getCurrentDocPageIndex(), 0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		base.getDocumentController().draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The pinch detector sees every event. Taps and drags are skipped while a pinch runs, so a
		// zoom does not also scroll.
		pinch.onTouchEvent(event);
		if (!pinch.isInProgress()) {
			gestures.onTouchEvent(event);
		}
		// Always true, so the view keeps getting the rest of each touch stream.
		return true;
	}
}
