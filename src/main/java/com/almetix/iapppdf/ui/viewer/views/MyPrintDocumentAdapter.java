/*
 * Feeds the system print framework. onLayout reports one document of pageCount pages. onWrite
 * builds a PDF in memory, with one page for each index from 0 to pageCount-1, each filled with the
 * bitmap the activity renders for that index, and writes it to the destination the framework
 * gives. The width and height set in the constructor are used for every page, whatever print
 * attributes are chosen.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints the activity's pages: each page, as the activity renders it, is drawn on a pageWidth x
 * pageHeight page.
 */
public class MyPrintDocumentAdapter extends PrintDocumentAdapter {

	private final IAppPDFActivity activity;
	private final int pageCount;
	private final int pageWidth;
	private final int pageHeight;

	public MyPrintDocumentAdapter(IAppPDFActivity activity, int pageCount, int pageWidth, int pageHeight) {
		this.activity = activity;
		this.pageCount = pageCount;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
			LayoutResultCallback callback, Bundle extras) {
		// Passing true reports the layout as changed on every call; the name given to the builder
		// is the document's suggested file name.
		callback.onLayoutFinished(new PrintDocumentInfo.Builder("print_view.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
				.setPageCount(pageCount).build(), true);
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
		PdfDocument document = new PdfDocument();
		try {
			// Every page is written whatever ranges were asked for, so the success callback
			// reports ALL_PAGES to match.
			for (int i = 0; i < pageCount; i++) {
				PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create());
				Bitmap bitmap = activity.pageToBitmap(i);
				if (bitmap != null) {
					// A null source rect takes the whole bitmap and stretches it to fill the page;
					// a page with no bitmap is left blank but is still finished.
					page.getCanvas().drawBitmap(bitmap, null, new Rect(0, 0, pageWidth, pageHeight), null);
				}
				document.finishPage(page);
			}
			document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
			callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
		} catch (IOException e) {
			callback.onWriteFailed(e.getMessage());
		} finally {
			// Runs after success and failure alike, so the PdfDocument is closed either way.
			document.close();
		}
	}
}
