package com.almetix.iapppdf.ui.viewer;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.KGPdfPrintDocumentAdapter;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdCustomtag;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdOutline;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
    private static final String TAG = "IAppPDFView";

    private static final String SAVE_PDF_BROADCAST = "com.almetix.iapppdf.broadcast.savepdf";

    private String copyRight;

    /**
     * 是否启用书写板
     */
    private boolean handwriteEnabled;

    private boolean hasPendingAnnotation;
    private boolean showLocateButtons = true;
    private String pendingAnnotationId;
    private int pendingPageIndex = -1;
    // 套打
    private View overlayView;

    private AreaView areaView;

    private LocateSignatureView locateSignatureView;
    private ImageView mImageView;
    private PopupWindow popupWindow;
    private OnClickLocateViewOkBtnListener onLocateViewOkBtnListener;

    /**
     * 初始化
     *
     * @param mContext
     */
    public IAppPDFView(Context mContext) {
        super(mContext);

    }

    @Override
    public int openDocument(String filePathName) {
        Log.d(TAG, "openDocument(): called");
        int lResult = -1;
        // Only an exact ".pdf"/".PDF" or ".ofd"/".OFD" suffix is matched; mixed case such as
        // ".Pdf" or any other extension falls through and returns -1.
        if (filePathName.endsWith(".pdf") || filePathName.endsWith(".PDF")) {
            lResult = openPdfDocument(filePathName);
        } else if (filePathName.endsWith(".ofd") || filePathName.endsWith(".OFD")) {
            lResult = openOfdDocument(filePathName);
        }
        return lResult;
    }

    @Override
    public int reOpenDocument(String filePath) {
        Log.d(TAG, "reOpenDocument(): called");
        int lResult = -1;
        if (TextUtils.isEmpty(copyRight)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }
        if (filePath.endsWith(".pdf") || filePath.endsWith(".PDF")) {
            lResult = reopenPdfDocument(filePath);
        } else if (filePath.endsWith(".ofd") || filePath.endsWith(".OFD")) {
            lResult = reopenOfdDocument(filePath);
        }

        return lResult;
    }

    @Override
    public int reOpenAuthenticateDocument(String pdfFilePath, String pwd) {
        Log.d(TAG, "reOpenAuthenticateDocument(): called");
        int lResult = -1;
        if (TextUtils.isEmpty(copyRight)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }
        File file = new File(pdfFilePath);
        // Matching runs on the file name, so the directory part of the path cannot affect the type
        // check.
        if (file.getName().endsWith(".pdf") || file.getName().endsWith(".PDF")) {
            super.setDocType(SPView.DocType.PDF);

            // The existing pdfDoc object is closed and opened again rather than replaced, so
            // anything holding this reference keeps pointing at the reopened document.
            if (pdfDoc != null) {
                pdfDoc.close();
            } else {
                pdfDoc = new SPDocument();
            }

            lResult = (int) pdfDoc.open(pdfFilePath);

            // 2 表示需要密码
            if (lResult == 2) {
                // A correct password turns the "needs password" result into 0; a wrong one gives
                // -1, so callers only ever see 0, -1 or another open error code.
                if (pdfDoc.authenticate(pwd))
                    lResult = 0;
                else
                    lResult = -1;
            }

            // The view is reloaded only on success, and only if it already exists; a failed reopen
            // leaves the old view state untouched.
            if (lResult == 0 && pdfView != null)
                pdfView.reLoadView(readMode, false);
        } else if (file.getName().endsWith(".ofd") || file.getName().endsWith(".OFD")) {
            ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
        }
        return lResult;
    }

    @Override
    public int openAuthenticateDocument(String pdfFilePath, String pwd) {
        Log.d(TAG, "openAuthenticateDocument(): called");
        int lResult = -1;
        File file = new File(pdfFilePath);
        if (file.getName().endsWith(".pdf") || file.getName().endsWith(".PDF")) {
            super.setDocType(SPView.DocType.PDF);
            if (TextUtils.isEmpty(copyRight)) {
                isReadOnly = true;
            } else {
                isReadOnly = false;
                registerApp();
            }
            // A fresh SPDocument is used here, so the current document is not replaced until the
            // open and the authentication both succeed.
            SPDocument doc = new SPDocument();
            lResult = (int) doc.open(pdfFilePath);
            // 2 表示需要密码
            if (lResult == 2) {
                if (doc.authenticate(pwd))
                    lResult = 0;
                else
                    lResult = -1;
            }
            if (lResult == 0) {
                super.setDocument(doc);
                super.showDocument();
                // After a new document is shown, the view always starts at the first page (index
                // 0).
                pdfView.goToPage(0);
            }
        } else if (file.getName().endsWith(".ofd") || file.getName().endsWith(".OFD")) {
            ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
        }
        return lResult;
    }

    @SuppressLint("NewApi")
    @Override
    public int openDocument(byte[] bytes) {
        Log.d(TAG, "openDocument(): called");
        int lResult = -1;
        super.setDocType(SPView.DocType.PDF);
        if (TextUtils.isEmpty(copyRight)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }
        SPDocument doc = new SPDocument();
        // The byte-array path does no password check, so a result of 2 is returned to the caller
        // unchanged.
        lResult = (int) doc.open(bytes);
        if (lResult == 0) {
            super.setDocument(doc);
            super.showDocument();
            pdfView.goToPage(0);
        }
        return lResult;
    }

    @SuppressLint("NewApi")
    @Override
    public int openDocumentWithFont(String pdfFilePath, String[] ttopenFontFilePath) {
        Log.d(TAG, "openDocument(): called");
        int lResult = -1;
        super.setDocType(SPView.DocType.PDF);
        if (TextUtils.isEmpty(copyRight)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }
        File file = new File(pdfFilePath);
        if (file.getName().endsWith(".pdf") || file.getName().endsWith(".PDF")) {
            SPDocument doc = new SPDocument();
            // Font files go straight to openWithFont; on success the document is shown from page 0
            // as in the other open methods.
            lResult = (int) doc.openWithFont(pdfFilePath, ttopenFontFilePath);
            if (lResult == 0) {
                super.setDocument(doc);
                super.showDocument();
                pdfView.goToPage(0);
            }
        } else if (file.getName().endsWith(".ofd") || file.getName().endsWith(".OFD")) {
            ToastUtils.showToast(mContext, "暂不支持传字体文件打开ofd文档。");
        }

        return lResult;
    }

    public void setReadMode(int readMode) {
        // The int is compared with enum ordinals, so 0/1-style values must follow the
        // SPView.ReadMode order; any other value is ignored and the current mode stays.
        if (readMode == SPView.ReadMode.SERIAL.ordinal()) {
            this.readMode = SPView.ReadMode.SERIAL;
        } else if (readMode == SPView.ReadMode.SINGLE.ordinal()) {
            this.readMode = SPView.ReadMode.SINGLE;
        }
    }

    public int getReadMode() {
        return this.readMode.ordinal();
    }

    public SPDocument getDocument() {
        // Read-only mode hides the underlying document so callers cannot edit it directly.
        if (isReadOnly)
            return null;

        return pdfDoc;
    }

    public KgOfdDocument getOfdDocument() {
        if (isReadOnly)
            return null;

        return ofdDoc;
    }

    @Override
    public int saveDocument() {
        if (isReadOnly)
            return -1;
        Log.d(TAG, "saveDocument(): called");
        int lResult = -1;
        // When the save succeeds, a broadcast with the user name and file name goes out; a failed
        // save sends nothing.
        if (mDocType == SPView.DocType.PDF) {
            lResult = (int) pdfDoc.save();
            if (lResult == 0) {
                Intent intent = new Intent(SAVE_PDF_BROADCAST);
                intent.putExtra("success", "TRUE");
                intent.putExtra("userName", mUserName);
                intent.putExtra("fileName", pdfDoc.getFileName());
                // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped
                // state get the save notice too.
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                mContext.sendBroadcast(intent);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            lResult = ofdDoc.saveDocument();
            Log.i(TAG, "====saveDocument: " + lResult);
            if (lResult == 0) {
                Intent intent = new Intent(SAVE_PDF_BROADCAST);
                intent.putExtra("success", "TRUE");
                intent.putExtra("userName", mUserName);
                intent.putExtra("fileName", ofdDoc.getFileName());
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                mContext.sendBroadcast(intent);
            }
        }

        Log.d(TAG, "saveDocument(): return " + lResult);
        return lResult;
    }

    /**
     * 刷新文档所有页面
     */
    public void refreshDocument() {
        Log.d(TAG, "refreshDocument(): called");
        // getPageCount is evaluated on each pass, and each page is refreshed one by one by index.
        for (int i = 0; i < this.getPageCount(); i++) {
            pdfView.refresh(i);
        }
    }

    /**
     * 重新加载
     */
    public void reloadView() {
        Log.d(TAG, "reloadView(): called");
        if (isReadOnly)
            return;
        if (pdfView != null)
            pdfView.reLoadView(this.readMode, false);
    }

    /**
     * 文档是否经过修改
     */
    @Override
    public boolean isDocumentModified() {
        Log.d(TAG, "isDocumentModified(): called");
        // With no document type set, the result is false ("not modified").
        if (mDocType == SPView.DocType.PDF)
            return pdfDoc.isModified();
        else if (mDocType == SPView.DocType.OFD)
            return ofdDoc.isModified();
        return false;
    }

    /**
     * 同步方式保存文档
     */
    @Override
    public int saveAsDocument(String pdfFilePath) {
        Log.d(TAG, "saveAsDocument(): called");
        if (isReadOnly)
            return -1;
        int lResult = -1;
        if (mDocType == SPView.DocType.PDF) {
            // saveAs writes to the given path; for OFD the same parameter is used as the target
            // path even though its name says pdf.
            lResult = (int) pdfDoc.saveAs(pdfFilePath);

        } else if (mDocType == SPView.DocType.OFD) {
            lResult = ofdDoc.saveAsDocument(pdfFilePath);
        }

        return lResult;
    }

    @Override
    public void closeDocument() {
        Log.d(TAG, "closeDocument(): called");
        // Only the document of the current type is closed; the other type's object, if any, is
        // left as it is.
        if (mDocType == SPView.DocType.PDF) {
            if (pdfDoc != null) {
                pdfDoc.close();
            }
        } else if (mDocType == SPView.DocType.OFD) {
            if (ofdDoc != null) {
                ofdDoc.closeDocument();
            }
        }
    }

    /**
     * 打印文档
     *
     */
    @SuppressLint("NewApi")
    @Override
    public void printDocument() {
        Log.d(TAG, "printDocument(): called");
        if (isReadOnly)
            return;
        // PrintManager exists from API 19 on; on older systems this call does nothing.
        if (Build.VERSION.SDK_INT >= 19) {
            PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
            String jobName = "iAppPDF Document";
            printManager.print(jobName, new KGPdfPrintDocumentAdapter(mContext, this, this.getPageCount()),
                    new PrintAttributes.Builder().build());
        }
    }

    @Override
    public boolean encryptionDocument(String mPassword) {
        Log.d(TAG, "encryptionDocument(): called");
        if (isReadOnly)
            return false;
        if (mDocType == SPView.DocType.PDF) {
            boolean result = pdfDoc.encryptionDocument(mPassword);
            return result;
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档加密功能。");
            return false;
        }
        return false;

    }

    @Override
    public void decryptionDocument() {
        Log.d(TAG, "decryptionDocument(): called");
        if (isReadOnly)
            return;
        if (mDocType == SPView.DocType.PDF) {
            pdfDoc.decryptionDocument();
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档解密功能。");
        }
    }

    @Override
    public float getDocumentZoom() {
        return pdfView.getZoom();
    }

    @Override
    public void setDocumentZoom(float zoom) {
        Log.d(TAG, "setDocumentZoom(): called");
        if (isReadOnly)
            return;
        pdfView.setZoom(zoom);
    }

    private ArrayList<OutlineLink> outlineLinks;

    private RectF locateRectF;

    /**
     * Depth-first walk: a node is added, then its whole child subtree at level + 1, then its next
     * sibling at the same level, so the list is in reading order with nesting depth kept in level.
     * Siblings are reached by recursion, so stack depth grows with the number of siblings.
     */
    private void collectBookmarkOutline(SPBookmark bookmark, int level) {
        if (bookmark == null)
            return;
        outlineLinks.add(new OutlineLink(bookmark.getTitle(), bookmark, level));

        SPBookmark child = bookmark.getChild();
        if (child != null) {
            collectBookmarkOutline(child, level + 1);
        }

        SPBookmark next = bookmark.getNext();
        collectBookmarkOutline(next, level);
    }

    private void collectOfdOutline(KgOfdOutline bookmark, int level) {
        if (bookmark == null)
            return;
        outlineLinks.add(new OutlineLink(bookmark.getOutlineTitle(), bookmark, level));

        KgOfdOutline child = bookmark.getChild();
        if (child != null) {
            collectOfdOutline(child, level + 1);
        }
        KgOfdOutline next = bookmark.getNext();
        collectOfdOutline(next, level);
    }

    @Override
    public ArrayList<OutlineLink> getOutlineList() {
        Log.d(TAG, "getOutlineList(): called");
        if (mDocType == SPView.DocType.PDF) {
            // The list is rebuilt on every call into the shared outlineLinks field; null is
            // returned when the document has no outline.
            SPBookmark rootBookmark = pdfDoc.getBookmarks();

            if (rootBookmark != null) {
                outlineLinks = new ArrayList<OutlineLink>();
                collectBookmarkOutline(rootBookmark, 0);
                return outlineLinks;
            }
        } else if (mDocType == SPView.DocType.OFD) {
            KgOfdOutline ofdOutline = ofdDoc.getRootOutline();

            if (ofdOutline != null) {
                outlineLinks = new ArrayList<OutlineLink>();
                collectOfdOutline(ofdOutline, 0);
                return outlineLinks;
            }
        }

        return null;
    }

    @Override
    public void gotoOutlineItem(OutlineLink outLine) {
        if (mDocType == SPView.DocType.PDF) {
            // PDF items jump by bookmark destination, while OFD items jump by page index only.
            SPDestination dest = outLine.getBookmark().getDest();
            pdfView.gotoDestination(dest);
        } else if (mDocType == SPView.DocType.OFD) {
            int pageIndex = outLine.getOutline().getPageIndex();
            pdfView.goToPage(pageIndex);
        }
    }

    @Override
    public ArrayList<OutlineLink> getCustomtagList() {
        Log.d(TAG, "getCustomtagList(): called");
        if (mDocType == SPView.DocType.PDF) {
            ToastUtils.showToast(mContext, "PDF文档无语义树");
        } else if (mDocType == SPView.DocType.OFD) {
            // Custom tags reuse outlineLinks, so this call replaces any outline list built
            // earlier.
            KgOfdCustomtag customtag = ofdDoc.getRootCustomtag();

            if (customtag != null) {
                outlineLinks = new ArrayList<OutlineLink>();
                collectCustomtagOutline(customtag, 0);
                return outlineLinks;
            }
        }

        return null;
    }


    @Override
    public void gotoCustomtagItem(OutlineLink outLine) {
        Log.d(TAG, "gotoCustomtagItem(): called");
        if (outLine.getObjectType() == OutlineLink.ObjectType.OFDCUSTOMTAG) {
            KgOfdCustomtag customtag = outLine.getCustomtag();
            HashMap<Integer, ArrayList<RectF>> rects = customtag.getTextRect();
            // key starts at the page count, which is above any valid index, so after the loop it
            // holds the lowest page that has tag rectangles.
            int key = pdfView.getPageCounts();
            for (Map.Entry<Integer, ArrayList<RectF>> entry : rects.entrySet()) {
                int index = entry.getKey();
                key = Math.min(index, key);
                ArrayList<RectF> rectArr = entry.getValue();
                int size = rectArr.size();
                // One point buffer is reused for each rectangle; both corners are converted from
                // page to view coordinates for that entry's page.
                float[][] points = new float[2][2];
                for (int i = 0; i < size; i++) {

                    RectF rc = rectArr.get(i);

                    points[0][0] = rc.left;
                    points[0][1] = rc.top;
                    points[1][0] = rc.right;
                    points[1][1] = rc.bottom;

                    pdfView.coordinatePageToView(index, points[0]);
                    pdfView.coordinatePageToView(index, points[1]);

                    // The rectangles are overwritten in place with view coordinates, so calling
                    // this twice for the same tag converts already converted values again.
                    rc.left = points[0][0];
                    rc.top = points[0][1];
                    rc.right = points[1][0];
                    rc.bottom = points[1][1];

                }
            }
            // The first rectangle on the lowest page is the jump target; the call needs at least
            // one page with at least one rectangle.
            RectF rectF = rects.get(key).get(0);
            pdfView.gotoCustomtag(rects, rectF);

        }
    }

    /**
     * Same depth-first order as the bookmark walk: node, children at level + 1, then siblings at
     * the same level.
     */
    private void collectCustomtagOutline(KgOfdCustomtag custag, int level) {
        if (custag == null)
            return;
        Log.i(TAG, "====customtag title:" + custag.getTitle());
        Log.i(TAG, "====customtag text:" + custag.getText());
        int[] pos = custag.getPosition();
        // getPosition is read at indexes 0 to 2, so it must return at least three values.
        Log.i(TAG, "====customtag position[:" + pos[0] + ", " + pos[1] + ", " + pos[2] + "]");
        outlineLinks.add(new OutlineLink(custag.getTitle(), custag, level));
        Log.i(TAG, "====customtag getChild");
        KgOfdCustomtag child = custag.getChild();
        if (child != null) {
            Log.i(TAG, "====customtag child enum");
            collectCustomtagOutline(child, level + 1);
        }
        Log.i(TAG, "====customtag getNext");
        KgOfdCustomtag next = custag.getNext();
        Log.i(TAG, "====customtag next enum");
        collectCustomtagOutline(next, level);

    }

    /**
     * 搜索文本
     */
    @Override
    public ArrayList<RectF> searchText(String text, int highlightColor) {
        ArrayList<RectF> searchAll = null;
        if (mDocType == SPView.DocType.PDF) {
            searchAll = pdfView.searchText(text, highlightColor);
        } else if (mDocType == SPView.DocType.OFD) {
            searchAll = pdfView.searchText(text, highlightColor);
        }
        return searchAll;
    }

    /**
     * 搜索下一个
     */
    @Override
    public int searchTextNext(boolean isLoopSearch) {
        return pdfView.searchTextNext(isLoopSearch);
    }

    /**
     * 搜索前一个
     */
    @Override
    public int searchTextPrevious(boolean isLoopSearch) {
        return pdfView.searchTextPrevious(isLoopSearch);
    }

    /**
     * 停止搜索
     */
    @Override
    public void stopSearchText() {
        // Clearing the hits and the current hit, then invalidating, removes the search highlight
        // on the next draw.
        pdfView.mSearchTextRect.clear();
        pdfView.mCurrRect = null;
        pdfView.invalidate();
    }

    /**
     * 获得视图的上界限
     */
    @Override
    public float getViewTopLimit() {
        // Each limit getter returns 0 when the view has not been created yet.
        if (pdfView != null)
            return pdfView.getTopLimit();
        return 0.f;
    }

    /**
     * 获得视图的下界限
     */
    @Override
    public float getViewBottomLimit() {
        if (pdfView != null)
            return pdfView.getBottomLimit();
        return 0.f;
    }

    /**
     * 获得视图的左边界限
     */
    @Override
    public float getViewLeftLimit() {
        if (pdfView != null)
            return pdfView.getLeftLimit();
        return 0.f;
    }

    /**
     * 获得视图右边界限
     */
    @Override
    public float getViewRightLimit() {
        if (pdfView != null)
            return pdfView.getRightLimit();
        return 0.f;
    }

    /**
     * 视图滑动
     */
    @Override
    public void pdfViewScrollTo(int l, int t) {
        if (pdfView != null)
            pdfView.scrollTo(l, t);
    }

    /**
     * 获取当前x偏移
     */
    @Override
    public int getPDFViewScrollX() {
        if (pdfView != null)
            return pdfView.getScrollX();

        return 0;
    }

    /**
     * 获取当前y偏移
     */
    @Override
    public int getPDFViewScrollY() {
        if (pdfView != null)
            return pdfView.getScrollY();

        return 0;
    }

    /**
     * 获得文档页数
     */
    @Override
    public int getPageCount() {
        Log.d(TAG, "getPageCount(): called");
        if (mDocType == SPView.DocType.PDF) {
            // With no document type set, the page count is 0, which makes loops over pages run
            // zero times.
            return (int) pdfDoc.getPages().getCount();
        } else if (mDocType == SPView.DocType.OFD) {
            return ofdDoc.countPages();
        }
        return 0;
    }

    /**
     * 获取当前页码
     */
    @Override
    public int getCurrentPageNo() {
        Log.d(TAG, "getCurrentPageNo(): called");
        return pdfView.getCurrentPage();
    }

    /**
     * 页面跳转
     */
    @Override
    public void jumpToPage(int pagIndex) {
        Log.d(TAG, "jumpToPage(): called");
        pdfView.goToPage(pagIndex);
    }

    /**
     * 设置页面缩放比例
     */
    @Override
    public void setPageZoom(float zoom) {
        Log.d(TAG, "setPageZoom(): called");
        if (isReadOnly)
            return;

        // commitZoom applies the new zoom at once, while setDocumentZoom above only sets it.
        pdfView.setZoom(zoom);
        pdfView.commitZoom();
    }

    /**
     * 设置页的最大缩放能力
     */
    @Override
    public void setMaxPageZoom(float z) {
        Log.d(TAG, "setMaxPageZoom(): called");
        if (isReadOnly)
            return;

        if (pdfView != null)
            pdfView.setMaxZoom(z);
    }

    /**
     * 获取页面缩放比例
     */
    @Override
    public float getPageZoom() {
        Log.d(TAG, "getPageZoom(): called");
        return pdfView.getZoom();
    }

    /**
     * 刷新页面
     */
    @Override
    public void refreshPage(int pageNo) {
        Log.d(TAG, "refreshPage(): called");
        pdfView.refresh(pageNo);
    }

    /**
     * 增加空白页面
     */
    @Override
    public void addBlankPage(int pageNo) {
        Log.d(TAG, "addBlankPage(): called");
        if (isReadOnly)
            return;
        if (mDocType == SPView.DocType.PDF) {
            // The new blank page takes the media box size and rotation of page 0, whatever pageNo
            // is.
            SPRect size = pdfDoc.getPageBounds(0, SPBoxEnum.MEDIA);
            float width = size.width();
            float height = size.height();
            int rotate = (int) pdfDoc.getPageRotate(0);
            pdfDoc.insertBlankPage(width, height, rotate, pageNo);
            // Every page is refreshed after the insert because page indexes after pageNo shift by
            // one; the view is then reloaded in its current mode.
            for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
                pdfDoc.refreshPage(i, true);
            }
            pdfView.reLoadView(pdfView.getReadMode(), true);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档增加空白页功能。");
        }

    }

    /**
     * 将文档所有页面转化为位图列表
     */
    @Override
    public synchronized ArrayList<Bitmap> pagesToBitmaps() {
        Log.d(TAG, "pagesToBitmaps(): called");
        if (isReadOnly)
            return null;
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        Bitmap bmp = null;
        // The output size comes from page 0's view bounds and is used for every page.
        RectF rectF = pdfView.getPageView1fBounds(0);
        Rect rect = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
        for (int i = 0; i < getPageCount(); i++) {
            if (mDocType == SPView.DocType.PDF) {

                // Render resolution is the page's view aspect ratio times 72 dpi; for example a
                // ratio of 2.0 gives 144 dpi.
                float dpis = pdfView.getPageViewAspectRatio(i) * 1.0F * 72.0F;
                bmp = pdfDoc.renderPageToBitmap(i, dpis, rect);
                bitmaps.add(bmp);
            } else if (mDocType == SPView.DocType.OFD) {
                // OFD rendering takes the same ratio directly as a density rather than as a dpi
                // value.
                float density = pdfView.getPageViewAspectRatio(i) * 1.0F;
                bmp = ofdDoc.drawPageByRect(i, rect, density);
                bitmaps.add(bmp);
            }
        }

        return bitmaps;
    }

}
