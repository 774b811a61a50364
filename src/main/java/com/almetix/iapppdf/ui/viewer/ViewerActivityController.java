package com.almetix.iapppdf.ui.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.common.cache.CacheManager;
import com.almetix.iapppdf.common.settings.SettingsManager;
import com.almetix.iapppdf.common.settings.books.BookSettings;
import com.almetix.iapppdf.core.AbstractViewController;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.core.codec.CodecPageInfo;
import com.almetix.iapppdf.core.models.DocumentModel;
import com.almetix.iapppdf.core.models.ZoomModel;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfContext;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.emdev.utils.LengthUtils;
import com.almetix.iapppdf.ui.viewer.views.SearchControls;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Opens the activity's document with the MuPDF engine and keeps its pages, zoom and settings;
 * tells the activity of page and zoom changes and serves its outline and search bar. Pages count
 * from 0.
 */
public class ViewerActivityController implements IActivityController, ZoomModel.ZoomListener, SearchControls.SearchListener {

	private final IAppPDFActivity activity;
	private final ZoomModel zoomModel = new ZoomModel(this);
	private final AbstractViewController documentController = new AbstractViewController(this);
	private DocumentModel documentModel = new DocumentModel();
	/**
	 * An empty placeholder until afterCreate loads the file's settings, so getBookSettings never
	 * returns null.
	 */
	private BookSettings bookSettings = new BookSettings("");
	private String fileName;
	private String searchText;
	/**
	 * -1 matches no page, since pages count from 0, so getSearchHits returns null everywhere.
	 */
	private int searchPage = -1;
	private List<RectF> searchHits;

	public ViewerActivityController(IAppPDFActivity activity) {
		this.activity = activity;
	}

	@Override
	public IAppPDFActivity getActivity() {
		return activity;
	}

	@Override
	public BookSettings getBookSettings() {
		return bookSettings;
	}

	@Override
	public ZoomModel getZoomModel() {
		return zoomModel;
	}

	public DocumentModel getDocumentModel() {
		return documentModel;
	}

	public DecodeServiceBase getDecodeService() {
		return documentModel.decodeService;
	}

	public AbstractViewController getDocumentController() {
		return documentController;
	}

	public IView getView() {
		return activity.view;
	}

	@Override
	public void afterPostCreate() {
		Uri uri = activity.getIntent().getData();
		if (uri != null) {
			afterCreate(activity, uri);
			// The first open uses an empty password; startDecoding can be called again with
			// another one.
			startDecoding("");
		}
	}

	/** Takes the document's file from uri and its stored settings when the activity asks for them. */
	public void afterCreate(IAppPDFActivity activity, Uri uri) {
		SettingsManager.init(activity);
		fileName = uri.getPath();
		// loadPDFReaderCache chooses between the file's stored settings and fresh ones.
		bookSettings = IAppPDFActivity.loadPDFReaderCache ? SettingsManager.getBookSettings(fileName) : new BookSettings(fileName);
		if (IAppPDFActivity.rotation != null) {
			SettingsManager.setBookRotation(bookSettings, IAppPDFActivity.rotation);
		}
		activity.getSearchControls().setSearchListener(this);
	}

	/**
	 * Opens the file (closing the one open before); a wrong password or a file the engine can't
	 * read leaves no document.
	 */
	public void startDecoding(String password) {
		// The previous document is recycled before a new one replaces it.
		if (getDecodeService() != null) {
			getDecodeService().document.recycle();
		}
		CacheManager.clear();
		// Hits belong to the previous document, so they are dropped.
		searchPage = -1;
		DecodeServiceBase decodeService = new DecodeServiceBase(new MuPdfContext());
		decodeService.open(fileName, password);
		long handle = ((MuPdfDocument) decodeService.document).getDocumentHandle();
		// A zero handle means the engine opened nothing. The empty model gives a page count of 0,
		// so search returns at once.
		if (handle == 0) {
			Log.v("ViewerActivityController", "cannot open " + fileName);
			documentModel = new DocumentModel();
			documentController.reset(true, -1);
			return;
		}
		documentModel = new DocumentModel(decodeService);
		// page sizes and rotations by 1-based page number
		HashMap<Integer, RectF> bounds = new HashMap<Integer, RectF>();
		HashMap<Integer, Integer> rotations = new HashMap<Integer, Integer>();
		for (int i = 0; i < documentModel.getPageCount(); i++) {
			CodecPageInfo info = documentModel.getPageByDocIndex(i).info;
			bounds.put(i + 1, new RectF(0, 0, info.width, info.height));
			rotations.put(i + 1, info.rotation);
		}
		// Cleared before filling, so a previous document with more pages leaves no entries behind.
		IAppPDFActivity.pageBounds.clear();
		IAppPDFActivity.pageBounds.putAll(bounds);
		IAppPDFActivity.pageRatotes.clear();
		IAppPDFActivity.pageRatotes.putAll(rotations);
		// The per-document copies are keyed by the native handle.
		IAppPDFActivity.docBounds.put(handle, bounds);
		IAppPDFActivity.docRatotes.put(handle, rotations);
		// The zoom is set before layout so the layout uses the stored zoom.
		zoomModel.setZoom(bookSettings.getZoom());
		documentController.layout();
		int page = bookSettings.getCurrentPage().docIndex;
		// A stored page past the end falls back to the first page, e.g. stored index 12 with 10
		// pages gives 0.
		documentController.goToPage(page < documentModel.getPageCount() ? page : 0, 0, 0);
	}

	/** Tells the activity the current page, as "n/count", with the file's name. */
	public void currentPageChanged() {
		// Index 4 of 10 pages shows as "5/10".
		activity.currentPageChanged((documentModel.getCurrentDocPageIndex() + 1) + "/" + documentModel.getPageCount(), new File(fileName).getName());
	}

	public void jumpToPage(int page, float offsetX, float offsetY, boolean addToHistory) {
		activity.setPageListenerFlag();
		documentController.goToPage(page, offsetX, offsetY);
	}

	public void gotoOutlineItem(OutlineLink link) {
		// A negative target page means the item has no target, so the tap does nothing.
		if (link.targetPage >= 0) {
			jumpToPage(link.targetPage, 0, 0, true);
		}
	}

	/** A list of the outline's titles; a tap goes to the item's page. */
	public void showOutline() {
		// With no document there is no outline, and an empty outline shows no dialog.
		final List<OutlineLink> links = getDecodeService() != null ? getDecodeService().getOutline() : null;
		if (links == null || links.isEmpty()) {
			return;
		}
		// The links are the list items themselves, so this array only holds them if OutlineLink is
		// a CharSequence.
		new AlertDialog.Builder(activity).setItems(links.toArray(new CharSequence[links.size()]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoOutlineItem(links.get(which));
			}
		}).show();
	}

	@Override
	public void zoomChanged(float oldZoom, float newZoom) {
		// Called during a gesture; only zoomCommitted stores the zoom in the settings.
		documentController.zoomChanged(oldZoom, newZoom);
	}

	@Override
	public void zoomCommitted(float zoom) {
		bookSettings.zoom = zoom;
		activity.zoomChanged(zoom);
	}

	/** The found text's rects on the page, in page points, or null. */
	public List<RectF> getSearchHits(int page) {
		return page == searchPage ? searchHits : null;
	}

	/**
	 * Goes to the next page with the text (the previous one when reverse is "true"), from the
	 * page after the last hit of the same text, else from the current page; wraps round.
	 */
	@Override
	public void onSearchListener(String text, String reverse) {
		int count = documentModel.getPageCount();
		if (count == 0 || LengthUtils.isEmpty(text)) {
			return;
		}
		// Any value other than "true" searches forward.
		int step = "true".equals(reverse) ? -1 : 1;
		// On the first search for a text, the current page itself is searched first.
		int from = text.equals(searchText) && searchPage >= 0 ? searchPage + step : documentModel.getCurrentDocPageIndex();
		searchText = text;
		// At most count pages are tried. With no hit, the previous page and hits stay.
		for (int i = 0; i < count; i++) {
			// The double modulo keeps the index in [0, count). Example: count 5, from -1 gives
			// ((-1 % 5) + 5) % 5 = 4, and from 5 gives 0.
			int page = ((from + step * i) % count + count) % count;
			List<RectF> hits = ((MuPdfPage) getDecodeService().document.getPage(page)).searchText(text);
			if (!hits.isEmpty()) {
				searchPage = page;
				searchHits = hits;
				jumpToPage(page, 0, 0, false);
				return;
			}
		}
	}

	@Override
	public void onSearchCloseListener() {
		// Clears the hits so no page shows them any longer.
		searchPage = -1;
		activity.getSearchControls().setVisibility(View.GONE);
		documentController.reset(false, -1);
	}
}
