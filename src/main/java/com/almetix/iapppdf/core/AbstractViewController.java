package com.almetix.iapppdf.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.almetix.iapppdf.common.cache.CacheManager;
import com.almetix.iapppdf.core.models.DocumentModel;
import com.almetix.iapppdf.ui.viewer.ViewerActivityController;

import java.util.List;

/**
 * Lays the pages out one under the other, each as wide as the view at zoom 1, scrolls the view
 * over them and draws the parts in sight, rendering a page part when it comes into sight.
 */
public class AbstractViewController {

	public final ViewerActivityController base;
	private final Paint hitPaint = new Paint();

	public AbstractViewController(ViewerActivityController base) {
		this.base = base;
		hitPaint.setColor(0x6600A0FF);
	}

	private View view() {
		return base.getView() != null ? base.getView().getView() : null;
	}

	private DocumentModel model() {
		return base.getDocumentModel();
	}

	/**
	 * The view must already have its width. A width of 0 gives every page a height of 0.
	 */
	public void layout() {
		View view = view();
		if (view == null) {
			return;
		}
		float width = view.getWidth();
		float top = 0;
		for (Page page : model().getPages()) {
			// A view 1080 wide and a 595 x 842 page give 1080 / 0.707 ≈ 1528. A page with no
			// height gets 0, which skips the division.
			float height = page.info.height > 0 ? width / page.getAspectRatio() : 0;
			page.bounds.set(0, top, width, top + height);
			top += height;
		}
		// Slices were rendered for the old bounds.
		CacheManager.clear();
	}

	/** The 0-based page's top left (plus the offsets, fractions of the page) goes to the view's top left. */
	public void goToPage(int index, float offsetX, float offsetY) {
		Page page = model().getPageByDocIndex(index);
		View view = view();
		if (page == null || view == null) {
			return;
		}
		RectF bounds = page.getBounds(base.getZoomModel().getZoom());
		// offsetY 0.5 puts the middle of the page at the top. scrollTo clamps, so the last pages
		// may stop short.
		scrollTo(bounds.left + offsetX * bounds.width(), bounds.top + offsetY * bounds.height());
		setCurrentPage(index);
	}

	/** A scroll by the user: the page with most in sight becomes current. */
	public void scrollBy(float dx, float dy) {
		View view = view();
		if (view == null) {
			return;
		}
		scrollTo(view.getScrollX() + dx, view.getScrollY() + dy);
		float zoom = base.getZoomModel().getZoom();
		int current = model().getCurrentDocPageIndex();
		// Pages out of sight give a negative share and never win. If none shows, the current page
		// stays, and on a tie the earlier page stays.
		float most = 0;
		for (Page page : model().getPages()) {
			RectF bounds = page.getBounds(zoom);
			float shown = Math.min(bounds.bottom, view.getScrollY() + view.getHeight()) - Math.max(bounds.top, view.getScrollY());
			if (shown > most) {
				most = shown;
				current = page.index;
			}
		}
		if (current != model().getCurrentDocPageIndex()) {
			setCurrentPage(current);
		}
	}

	/**
	 * Callers have checked that the view exists. The content is view width x zoom wide, so a
	 * 1000-wide view at zoom 2 scrolls x up to 1000.
	 */
	private void scrollTo(float x, float y) {
		View view = view();
		Page[] pages = model().getPages();
		float zoom = base.getZoomModel().getZoom();
		float contentHeight = pages.length > 0 ? pages[pages.length - 1].bounds.bottom * zoom : 0;
		float maxX = Math.max(0, view.getWidth() * zoom - view.getWidth());
		float maxY = Math.max(0, contentHeight - view.getHeight());
		view.scrollTo(Math.round(Math.max(0, Math.min(maxX, x))), Math.round(Math.max(0, Math.min(maxY, y))));
	}

	private void setCurrentPage(int index) {
		model().setCurrentPageIndex(index);
		base.getBookSettings().getCurrentPage().docIndex = index;
		base.currentPageChanged();
		view().invalidate();
	}

	/** Keeps the point at the view's top left where it is on the page. */
	public void zoomChanged(float oldZoom, float newZoom) {
		View view = view();
		if (view == null) {
			return;
		}
		// Slices were rendered at the old zoom.
		CacheManager.clear();
		// The zoom model must already hold newZoom, since scrollTo clamps with it. A scroll of 500
		// at zoom 1 becomes 1000 at zoom 2.
		scrollTo(view.getScrollX() * newZoom / oldZoom, view.getScrollY() * newZoom / oldZoom);
		view.invalidate();
	}

	/** clearPages: the 0-based page (all pages for -1) is rendered again; else only redrawn. */
	public void reset(boolean clearPages, int index) {
		if (clearPages && index < 0) {
			CacheManager.clear();
		} else if (clearPages) {
			CacheManager.remove(index);
		}
		View view = view();
		if (view != null) {
			// postInvalidate may be called off the UI thread.
			view.postInvalidate();
		}
	}

	public void draw(Canvas canvas) {
		View view = view();
		canvas.drawColor(Color.LTGRAY);
		if (base.getDecodeService() == null) {
			return;
		}
		float zoom = base.getZoomModel().getZoom();
		RectF visible = new RectF(view.getScrollX(), view.getScrollY(), view.getScrollX() + view.getWidth(), view.getScrollY() + view.getHeight());
		for (Page page : model().getPages()) {
			RectF bounds = page.getBounds(zoom);
			if (!RectF.intersects(bounds, visible)) {
				continue;
			}
			RectF shown = new RectF(bounds);
			shown.intersect(visible);
			CacheManager.Slice slice = CacheManager.get(page.index);
			// A slice is reused only while it covers all of the page now in sight.
			if (slice == null || !slice.rect.contains(shown)) {
				// a view's height above and below is rendered with it, for scrolling
				RectF area = new RectF(visible.left, visible.top - view.getHeight(), visible.right, visible.bottom + view.getHeight());
				area.intersect(bounds);
				// Rounded outward to whole pixels, so the bitmap size and its rect agree.
				area.set((float) Math.floor(area.left), (float) Math.floor(area.top), (float) Math.ceil(area.right), (float) Math.ceil(area.bottom));
				RectF part = new RectF((area.left - bounds.left) / bounds.width(), (area.top - bounds.top) / bounds.height(),
						(area.right - bounds.left) / bounds.width(), (area.bottom - bounds.top) / bounds.height());
				Bitmap bitmap = base.getDecodeService().document.getPage(page.index)
						.renderBitmap(ViewState.get(this), (int) area.width(), (int) area.height(), part).toBitmap().getBitmap();
				slice = new CacheManager.Slice(area, bitmap);
				CacheManager.put(page.index, slice);
			}
			canvas.drawBitmap(slice.bitmap, null, slice.rect, null);
			List<RectF> hits = base.getSearchHits(page.index);
			// Hits are in page points, so a 595-point page drawn 1190 wide gives a scale of 2.
			float scale = bounds.width() / page.info.width;
			for (int i = 0; hits != null && i < hits.size(); i++) {
				RectF hit = hits.get(i);
				canvas.drawRect(bounds.left + hit.left * scale, bounds.top + hit.top * scale, bounds.left + hit.right * scale, bounds.top + hit.bottom * scale, hitPaint);
			}
		}
	}
}
