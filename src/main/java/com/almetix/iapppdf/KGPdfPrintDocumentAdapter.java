/*
 * Feeds the Android print framework an A4 document whose pages are bitmaps rendered by an
 * IAppPDFView. The framework calls onLayout, which records the requested print attributes and the
 * page width and reports pageCount pages. It then calls onWrite, which creates a
 * PrintedPdfDocument from those stored attributes, draws each requested page and streams the
 * result to the destination descriptor. onWrite therefore depends on onLayout having run first,
 * since printAttributes is read when its task is constructed. Both callbacks run their work in
 * AsyncTasks on the thread pool and report cancellation, success or failure through the
 * framework's callbacks.
 */
package com.almetix.iapppdf;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.util.SparseIntArray;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class KGPdfPrintDocumentAdapter extends PrintDocumentAdapter {
    /**
     * Page count fixed at construction; layout and writing both iterate the zero-based indexes
     * below it.
     */
    int pageCount;
    Context context;
    public static final String TAG = "PageShowActivity";
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_OK = 2;

    private IAppPDFView pdfView;
    /**
     * Target width in points, set by onLayout and used by drawPage to scale each bitmap.
     */
    private int pageWidth;

    PrintAttributes printAttributes;

    public KGPdfPrintDocumentAdapter(Context context,IAppPDFView pdfview,int totalPages) {
        pageCount = totalPages;
        this.context = context;
        this.pdfView = pdfview;
    }

    /**
     * Integer division truncates the width to about 595 points for A4. The cancel listener maps
     * the framework's cancellation onto the task, so onCancelled, not onPostExecute, reports it.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void onLayout(final PrintAttributes oldAttributes,
                         final PrintAttributes newAttributes, final CancellationSignal cancellationSignal,
                         final LayoutResultCallback callback, Bundle metadata) {
        // A4 width in points (1/72 inch)
        pageWidth = PrintAttributes.MediaSize.ISO_A4.getWidthMils() * 72 / 1000;

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                cancellationSignal
                        .setOnCancelListener(new CancellationSignal.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                cancel(true);
                            }
                        });

                // Saved for onWrite, whose PrintedPdfDocument is built from these attributes.
                printAttributes = newAttributes;
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    for (int i = 0; i < pageCount; i++) {
                        if (isCancelled()) {
                            // A null result reaches onCancelled rather than onPostExecute, because
                            // the task was cancelled.
                            return null;
                        }
                        prepareLayoutStep();
                    }
                } catch (Exception e) {
                    return RESULT_FAILED;
                }
                return RESULT_OK;
            }

            @Override
            protected void onPostExecute(Integer result) {
                switch (result) {
                    case RESULT_OK:
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(
                                "print_view.pdf").setContentType(
                                PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(pageCount).build();

                        // The second argument tells the framework whether the content changed,
                        // which is true whenever the new attributes differ from the old ones.
                        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
                        break;
                    case RESULT_FAILED:
                        callback.onLayoutFailed(null);
                        break;
                }
            }

            @Override
            protected void onCancelled(Integer result) {
                callback.onLayoutCancelled();
            }

            private void prepareLayoutStep() throws Exception {

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                cancellationSignal
                        .setOnCancelListener(new CancellationSignal.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                cancel(true);
                            }
                        });

                // Pages are drawn here, on the calling thread, before doInBackground runs; only
                // serializing the finished document happens in the background.
                for (int i = 0; i < pageCount; i++) {
                    if (isCancelled()) {
                        return;
                    }

                    if (isPageInRanges(pageRanges, i)) {
                        // Keys are 0, 1, 2 and so on in write order, and values are page indexes,
                        // which therefore ascend; buildPageRanges relies on that order.
                        writtenPages.append(writtenPages.size(), i);
                        PdfDocument.Page page = pdfDocument
                                .startPage(i);
                        drawPage(page, i);
                        pdfDocument.finishPage(page);
                    }
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    pdfDocument.writeTo(new FileOutputStream(destination
                            .getFileDescriptor()));
                } catch (IOException ioe) {
                    return RESULT_FAILED;
                }
                return RESULT_OK;
            }

            @Override
            protected void onPostExecute(Integer result) {

                switch (result) {
                    case RESULT_OK:
                        PageRange[] ranges = buildPageRanges(writtenPages);
                        callback.onWriteFinished(ranges);
                        break;
                    case RESULT_FAILED:
                        callback.onWriteFailed(null);
                        break;
                }

                // The document is closed after either outcome so its pages are released;
                // onCancelled closes it as well.
                pdfDocument.close();
            }

            @Override
            protected void onCancelled(Integer result) {
                callback.onWriteCancelled();
                pdfDocument.close();
            }

            // Field initializers run when the task object is created, so the document is built
            // from printAttributes as left by the last onLayout.
            private final SparseIntArray writtenPages = new SparseIntArray();
            private final PrintedPdfDocument pdfDocument = new PrintedPdfDocument(
                    context, printAttributes);
            // These shadow the outer constants with the same values, so the switch in
            // onPostExecute matches either.
            private static final int RESULT_FAILED = 1;
            private static final int RESULT_OK = 2;
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Collapses ascending page indexes into contiguous inclusive ranges. For written pages 0, 1,
     * 2, 5, 7, 8 the inner loop extends 0 to 2, stops at 5 because 5 - 2 is 3, then yields 5 to 5
     * and 7 to 8. An empty array yields an empty result.
     */
    final PageRange[] buildPageRanges(SparseIntArray writtenPages) {
        List<PageRange> pageRanges = new ArrayList<>();
        int start = -1;
        int end = -1;
        int writtenPageCount = writtenPages.size();
        for (int i = 0; i < writtenPageCount; i++) {
            if (start < 0) {
                start = writtenPages.valueAt(i);
            }

            end = start;

            // Moves forward while the next page is at most one past the previous one; end is the
            // last page of the run.
            while (i + 1 < writtenPageCount && writtenPages.valueAt(i + 1) - end <= 1) {
                i++;
                end = writtenPages.valueAt(i);
            }
            PageRange pageRange = new PageRange(start, end);
            pageRanges.add(pageRange);

            // Resetting start makes the next outer iteration take its page as the start of a new
            // run.
            end = -1;
            start = -1;
        }

        PageRange[] pageRangesArray = new PageRange[pageRanges.size()];
        pageRanges.toArray(pageRangesArray);

        return pageRangesArray;
    }

    /**
     * Both bounds are inclusive; PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE and so matches
     * every page.
     */
    private boolean isPageInRanges(PageRange[] ranges, int page) {
        for (int i = 0; i < ranges.length; i++) {
            if ((page >= ranges[i].getStart())
                    && (page <= ranges[i].getEnd()))
                return true;
        }
        return false;
    }

    private void drawPage(PdfDocument.Page page, int pagenumber) {
        Canvas canvas = page.getCanvas();
        // The increment only serves the one-based log line; pageToBitmap still receives the
        // zero-based index.
        pagenumber = pagenumber+1;
        Log.d(TAG,"pagenumber = "+pagenumber);

        Bitmap res=pdfView.pageToBitmap(pagenumber-1);
        Paint paint = new Paint();
        // A null bitmap leaves the page blank, but it is still finished and counted as written.
        if(res!=null) {
            int bitmapwidth = res.getWidth();
            int bitmaphigh = res.getHeight();
            // Uniform scale that makes the bitmap exactly pageWidth wide; for example a bitmap
            // 1190 pixels wide gives 0.5 and 595 points. Height scales by the same factor, and
            // drawing starts at the page's top-left corner.
            float scale = (float)pageWidth/ (float)bitmapwidth;

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            canvas.drawBitmap(res, matrix, paint);
        }
    }


}
