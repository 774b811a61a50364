package com.almetix.iapppdf.ui.viewer;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPAnnotation.Appearance_Type;
import com.sydanor.pdf.core.SPAnnotation.Image_Type;
import com.sydanor.pdf.core.SPBookmark;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.handwriting.SPHandwritingImageInfo;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.sydanor.pdf.viewer.SPView.DocType;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.KGPdfPrintDocumentAdapter;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.SearchTextInfo;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.listener.OnKGSealGetNewHashListener;
import com.almetix.iapppdf.signature.Asn1EncodingFile;
import com.almetix.iapppdf.signature.ISPUtils;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.signature.SignatureUtil.SignType;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.iapppdf.util.imagecut.ImagePiece;
import com.almetix.iapppdf.util.imagecut.ImageSplitter;
import com.almetix.ireader.core.KgOfdAnnotSubType;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdCustomtag;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdOutline;
import com.almetix.ireader.core.KgOfdPage;
import com.almetix.signatureserver.CertificateInfo;
import com.almetix.signatureserver.ConnectStampSystemUtil;
import com.almetix.signatureserver.OfdServerSignInfo;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;
import com.ebensz.eink.api.PennableLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.crypto.digests.SM3Digest;

/**
 * Extends SPReaderViews, which supplies pdfView, pdfDoc, ofdDoc, rootLayout, mContext, mUserName,
 * mUniqueName, isReadOnly and the listener fields used throughout. Constants such as FILEDIR_PATH,
 * OFD_FONT_PATH and the SEAL_ERROR codes come from the inherited types.
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
    private static final String TAG = "IAppPDFView";

    /**
     * Action string of the broadcast that saveDocument sends after a save returns 0. The extras
     * are success, userName and fileName.
     */
    private static final String SAVE_PDF_BROADCAST = "com.almetix.iapppdf.broadcast.savepdf";

    /**
     * License string read by every open routine: null or empty makes the view read-only, and
     * anything else clears isReadOnly and calls registerApp. It must be set through setCopyRight
     * before a document is opened to have any effect.
     */
    private String copyRight;

    /**
     * 是否启用书写板
     */
    private boolean handwriteEnabled;

    /**
     * Set only through setSupportEbenT7Mode. Each save path that reads it ORs it with
     * handwriteEnabled, so either flag moves handwriting saves from image annotations to vector
     * stamps. The handwriting-view paths make this switch only when the pen type is 0.
     */
    private boolean hasPendingAnnotation;
    private boolean showLocateButtons = true;
    private String pendingAnnotationId;
    /**
     * Page of the handwriting save in progress. Each save writes it in the background step,
     * onPostExecute reads it to refresh that page, and the save resets it to -1 when done.
     */
    private int pendingPageIndex = -1;
    // 套打
    private View overlayView;

    /**
     * Region-handwriting overlay that openAreaHandwrite creates and both closeAreaHandwrite
     * variants remove. When it is non-null, a region frame is on screen.
     */
    private AreaView areaView;

    /**
     * Draggable frame created anew by showLocateSignature. The previous frame is removed from
     * rootLayout first, so at most one frame is attached.
     */
    private LocateSignatureView locateSignatureView;
    /**
     * Shows the signature bitmap under the frame. Its layout params are kept equal to the frame
     * rectangle whenever the frame reports a move or resize.
     */
    private ImageView mImageView;
    private PopupWindow popupWindow;
    private OnClickLocateViewOkBtnListener onLocateViewOkBtnListener;

    /**
     * 初始化
     *
     * @param mContext
     */
    public IAppPDFView(Context mContext) {
        // Only forwards the context. pdfView and the document fields stay unset until one of the
        // open methods runs, and most methods below dereference them.
        super(mContext);

    }

    /**
     * Picks the PDF or OFD opener by file extension. Only the all-lowercase or all-uppercase
     * suffix matches, so a name ending in ".Pdf" or any other extension returns -1 without opening
     * anything.
     */
    public int openDocument(String filePathName) {
        Log.d(TAG, "openDocument(): called");
        int lResult = -1;
        if (filePathName.endsWith(".pdf") || filePathName.endsWith(".PDF")) {
            lResult = openPdfDocument(filePathName);
        } else if (filePathName.endsWith(".ofd") || filePathName.endsWith(".OFD")) {
            lResult = openOfdDocument(filePathName);
        }
        return lResult;
    }

    public int reOpenDocument(String filePath) {
        Log.d(TAG, "reOpenDocument(): called");
        int lResult = -1;
        // The license check runs again on every reopen, so calling setCopyRight in between changes
        // the read-only state of the reopened file.
        if (TextUtils.isEmpty(copyRight)) {
            isReadOnly = true;
        } else {
            isReadOnly = false;
            registerApp();
        }
        // The reopen helpers open the new file first and swap it in only on success, so a failed
        // reopen keeps the current document on screen.
        if (filePath.endsWith(".pdf") || filePath.endsWith(".PDF")) {
            lResult = reopenPdfDocument(filePath);
        } else if (filePath.endsWith(".ofd") || filePath.endsWith(".OFD")) {
            lResult = reopenOfdDocument(filePath);
        }

        return lResult;
    }

    /**
     * Reopens a password-protected PDF. If pdfDoc already exists, the same object is closed and
     * reopened instead of being replaced by a new one.
     */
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
        if (file.getName().endsWith(".pdf") || file.getName().endsWith(".PDF")) {
            super.setDocType(SPView.DocType.PDF);

            // When pdfDoc is null, a fresh SPDocument is created here and later reloaded only if
            // pdfView exists.
            if (pdfDoc != null) {
                pdfDoc.close();
            } else {
                pdfDoc = new SPDocument();
            }

            // The native open returns a status code, narrowed to int. Values other than 0 and 2
            // are returned to the caller unchanged.
            lResult = (int) pdfDoc.open(pdfFilePath);

            // 2 表示需要密码
            if (lResult == 2) {
                // Authentication turns status 2 into 0 on success or -1 on failure, so after a
                // password attempt the caller sees only 0 or -1.
                if (pdfDoc.authenticate(pwd))
                    lResult = 0;
                else
                    lResult = -1;
            }

            // Reloads with the stored readMode. The second argument is false here, while the
            // reopen helpers pass true.
            if (lResult == 0 && pdfView != null)
                pdfView.reLoadView(readMode, false);
        } else if (file.getName().endsWith(".ofd") || file.getName().endsWith(".OFD")) {
            // Encrypted OFD files are not opened: the method shows a toast and returns the initial
            // -1.
            ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
        }
        return lResult;
    }

    /**
     * Opens a password-protected PDF into a new SPDocument and hands it to the base view only when
     * the final status is 0, so a wrong password leaves the current view untouched.
     */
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
            // Unlike reOpenAuthenticateDocument, this method uses a separate local document and
            // installs it through setDocument and showDocument.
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
                // Jumps to the first page after the document is shown. openPdfDocument does not
                // make this jump.
                pdfView.goToPage(0);
            }
        } else if (file.getName().endsWith(".ofd") || file.getName().endsWith(".OFD")) {
            ToastUtils.showToast(mContext, "暂不支持打开ofd加密文档。");
        }
        return lResult;
    }

    /**
     * Opens a PDF from an in-memory byte array. The type is fixed to PDF before the license check,
     * so registerApp sees the PDF type.
     */
    @SuppressLint("NewApi")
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
        // A status other than 0 leaves the new SPDocument unused and returns the status to the
        // caller.
        lResult = (int) doc.open(bytes);
        if (lResult == 0) {
            super.setDocument(doc);
            super.showDocument();
            pdfView.goToPage(0);
        }
        return lResult;
    }

    /**
     * Same flow as the byte-array opener, but the file is opened together with extra font file
     * paths through openWithFont. The license check and registerApp run before the extension test,
     * so they run for OFD paths too, and those paths only show a toast.
     */
    @SuppressLint("NewApi")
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

    /**
     * Takes the ordinal of SPView.ReadMode. Values that match neither SERIAL nor SINGLE leave the
     * mode unchanged. The new mode is only stored; it takes effect when a later reload passes
     * readMode to pdfView.
     */
    public void setReadMode(int readMode) {
        if (readMode == SPView.ReadMode.SERIAL.ordinal()) {
            this.readMode = SPView.ReadMode.SERIAL;
        } else if (readMode == SPView.ReadMode.SINGLE.ordinal()) {
            this.readMode = SPView.ReadMode.SINGLE;
        }
    }

    /**
     * Returns the ordinal, so the value round-trips through setReadMode.
     */
    public int getReadMode() {
        return this.readMode.ordinal();
    }

    public SPDocument getDocument() {
        if (isReadOnly)
            return null;

        return pdfDoc;
    }

    public KgOfdDocument getOfdDocument() {
        if (isReadOnly)
            return null;

        return ofdDoc;
    }

    /**
     * Returns -1 in read-only mode. Otherwise the PDF or OFD save runs, and on status 0 a
     * broadcast carrying the user and file name is sent.
     */
    public int saveDocument() {
        if (isReadOnly)
            return -1;
        Log.d(TAG, "saveDocument(): called");
        int lResult = -1;
        if (mDocType == SPView.DocType.PDF) {
            lResult = (int) pdfDoc.save();
            if (lResult == 0) {
                Intent intent = new Intent(SAVE_PDF_BROADCAST);
                intent.putExtra("success", "TRUE");
                intent.putExtra("userName", mUserName);
                intent.putExtra("fileName", pdfDoc.getFileName());
                // FLAG_INCLUDE_STOPPED_PACKAGES also delivers the broadcast to receivers in
                // applications that are in the stopped state.
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                mContext.sendBroadcast(intent);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            // The OFD save already returns int and is logged before the success check. A non-zero
            // result sends no broadcast.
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
        // getPageCount is evaluated again on every iteration, so each pass logs and queries the
        // document. An unknown document type gives 0 pages and no refreshes.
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
        // Reloads with the stored readMode, so a setReadMode call followed by reloadView switches
        // the layout.
        if (pdfView != null)
            pdfView.reLoadView(this.readMode, false);
    }

    /**
     * 文档是否经过修改
     */
    public boolean isDocumentModified() {
        // Returns false when no document type is set; otherwise it asks the matching document.
        Log.d(TAG, "isDocumentModified(): called");
        if (mDocType == SPView.DocType.PDF)
            return pdfDoc.isModified();
        else if (mDocType == SPView.DocType.OFD)
            return ofdDoc.isModified();
        return false;
    }

    /**
     * 同步方式保存文档
     */
    public int saveAsDocument(String pdfFilePath) {
        // Saves to a new path in the format of the open document and returns the native status, or
        // -1 in read-only mode or when no type is set.
        Log.d(TAG, "saveAsDocument(): called");
        if (isReadOnly)
            return -1;
        int lResult = -1;
        if (mDocType == SPView.DocType.PDF) {
            lResult = (int) pdfDoc.saveAs(pdfFilePath);

        } else if (mDocType == SPView.DocType.OFD) {
            lResult = ofdDoc.saveAsDocument(pdfFilePath);
        }

        return lResult;
    }

    public void closeDocument() {
        // Closes the native handle for the current type but keeps the reference in pdfDoc or
        // ofdDoc. A later reOpenAuthenticateDocument can therefore call close on that same object
        // again.
        Log.d(TAG, "closeDocument(): called");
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
    public void printDocument() {
        Log.d(TAG, "printDocument(): called");
        if (isReadOnly)
            return;
        // PrintManager exists only from KitKat onwards, so on older devices the call does nothing.
        // The adapter receives this view and the current page count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
            String jobName = "iAppPDF Document";
            printManager.print(jobName, new KGPdfPrintDocumentAdapter(mContext, this, this.getPageCount()),
                    new PrintAttributes.Builder().build());
        }
    }

    public boolean encryptionDocument(String mPassword) {
        // Only PDF supports encryption; OFD shows a toast and returns false.
        Log.d(TAG, "encryptionDocument(): called");
        if (isReadOnly)
            return false;
        if (mDocType == SPView.DocType.PDF) {
            return pdfDoc.encryptionDocument(mPassword);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档加密功能。");
            return false;
        }
        return false;

    }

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

    public float getDocumentZoom() {
        // Reads the live zoom straight from pdfView and gives the same value as getPageZoom.
        return pdfView.getZoom();
    }

    /**
     * Sets the zoom without commitZoom, unlike setPageZoom.
     */
    public void setDocumentZoom(float zoom) {
        Log.d(TAG, "setDocumentZoom(): called");
        if (isReadOnly)
            return;
        pdfView.setZoom(zoom);
    }

    /**
     * Shared accumulator filled by the recursive collectors. getOutlineList and getCustomtagList
     * assign a new list before each collection, so a list returned earlier is not changed by later
     * calls.
     */
    private ArrayList<OutlineLink> outlineLinks;

    private RectF locateRectF;

    /**
     * Pre-order walk: each bookmark is added, then its children one level deeper, then its
     * following siblings at the same level. Example: A with child B, B followed by C, and A
     * followed by D gives A(0), B(1), C(1), D(0). Recursion depth grows with both nesting and
     * sibling-chain length.
     */
    private void collectBookmarkOutline(SPBookmark bookmark, int level) {
        if (bookmark == null)
            return;
        outlineLinks.add(new OutlineLink(bookmark.getTitle(), bookmark, level));

        // Child recursion runs before sibling recursion, so nested entries come directly after
        // their parent in the flat list.
        SPBookmark child = bookmark.getChild();
        if (child != null) {
            collectBookmarkOutline(child, level + 1);
        }

        // The sibling is passed even when null, and the null check at the top of the method ends
        // that branch.
        SPBookmark next = bookmark.getNext();
        collectBookmarkOutline(next, level);
    }

    /**
     * Same pre-order flattening as the PDF collector, using OFD outline titles and links.
     */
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

    /**
     * Returns null when the document has no root outline or the type is unknown. Otherwise it
     * returns a new flat list with a nesting level on each entry.
     */
    public ArrayList<OutlineLink> getOutlineList() {
        Log.d(TAG, "getOutlineList(): called");
        if (mDocType == SPView.DocType.PDF) {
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

    /**
     * PDF entries carry a full destination; OFD entries resolve only to a page index, so the OFD
     * jump goes to the page, not to a position on it.
     */
    public void gotoOutlineItem(OutlineLink outLine) {
        if (mDocType == SPView.DocType.PDF) {
            SPDestination dest = outLine.getBookmark().getDest();
            pdfView.gotoDestination(dest);
        } else if (mDocType == SPView.DocType.OFD) {
            int pageIndex = outLine.getOutline().getPageIndex();
            pdfView.goToPage(pageIndex);
        }
    }

    /**
     * Returns the OFD semantic (custom tag) tree flattened like the outline. A PDF shows a toast
     * and returns null.
     */
    public ArrayList<OutlineLink> getCustomtagList() {
        Log.d(TAG, "getCustomtagList(): called");
        if (mDocType == SPView.DocType.PDF) {
            ToastUtils.showToast(mContext, "PDF文档无语义树");
        } else if (mDocType == SPView.DocType.OFD) {
            KgOfdCustomtag customtag = ofdDoc.getRootCustomtag();

            if (customtag != null) {
                outlineLinks = new ArrayList<OutlineLink>();
                collectCustomtagOutline(customtag, 0);
                return outlineLinks;
            }
        }

        return null;
    }


    /**
     * Jumps to the first page touched by a custom tag and highlights its text rectangles. Every
     * rectangle is converted from page to view coordinates before the view is told to go there.
     */
    public void gotoCustomtagItem(OutlineLink outLine) {
        Log.d(TAG, "gotoCustomtagItem(): called");
        if (outLine.getObjectType() == OutlineLink.ObjectType.OFDCUSTOMTAG) {
            KgOfdCustomtag customtag = outLine.getCustomtag();
            // The map is keyed by page index, and each value holds that page's rectangles in page
            // coordinates. The loop rewrites those RectF objects in place in the map returned by
            // getTextRect.
            HashMap<Integer, ArrayList<RectF>> rects = customtag.getTextRect();
            // Starts at the page count so any real page index lowers it; Math.min then leaves the
            // smallest page key. Example: keys {3, 1} give 1.
            int key = pdfView.getPageCounts();
            for (Map.Entry<Integer, ArrayList<RectF>> entry : rects.entrySet()) {
                int index = entry.getKey();
                key = Math.min(index, key);
                ArrayList<RectF> rectArr = entry.getValue();
                int size = rectArr.size();
                // One two-point buffer is reused for every rectangle; points[0] holds the top-left
                // corner and points[1] the bottom-right corner.
                float[][] points = new float[2][2];
                for (int i = 0; i < size; i++) {

                    RectF rc = rectArr.get(i);

                    points[0][0] = rc.left;
                    points[0][1] = rc.top;
                    points[1][0] = rc.right;
                    points[1][1] = rc.bottom;

                    // Each corner is converted separately using the page of the current map entry.
                    pdfView.coordinatePageToView(index, points[0]);
                    pdfView.coordinatePageToView(index, points[1]);

                    rc.left = points[0][0];
                    rc.top = points[0][1];
                    rc.right = points[1][0];
                    rc.bottom = points[1][1];

                }
            }
            // The target rectangle is the first one on the lowest page. The whole converted map
            // goes to gotoCustomtag so that all rectangles can be drawn.
            RectF rectF = rects.get(key).get(0);
            pdfView.gotoCustomtag(rects, rectF);

        }
    }

    /**
     * Pre-order walk like the outline collectors, adding each custom tag at its level. getPosition
     * must return at least three values because all three are logged.
     */
    private void collectCustomtagOutline(KgOfdCustomtag custag, int level) {
        if (custag == null)
            return;
        Log.i(TAG, "====customtag title:" + custag.getTitle());
        Log.i(TAG, "====customtag text:" + custag.getText());
        int[] pos = custag.getPosition();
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
    public ArrayList<RectF> searchText(String text, int highlightColor) {
        // Both document types take the same pdfView search. The returned rectangles are those
        // pdfView highlights with highlightColor.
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
    public int searchTextNext(boolean isLoopSearch) {
        return pdfView.searchTextNext(isLoopSearch);
    }

    /**
     * 搜索前一个
     */
    public int searchTextPrevious(boolean isLoopSearch) {
        return pdfView.searchTextPrevious(isLoopSearch);
    }

    /**
     * 停止搜索
     */
    public void stopSearchText() {
        // Clears the result list and current match that pdfView keeps, then invalidates so the
        // highlight disappears on the next draw.
        pdfView.mSearchTextRect.clear();
        pdfView.mCurrRect = null;
        pdfView.invalidate();
    }

    /**
     * 获得视图的上界限
     */
    public float getViewTopLimit() {
        // The four limit getters return 0 before pdfView exists instead of throwing.
        if (pdfView != null)
            return pdfView.getTopLimit();
        return 0.f;
    }

    /**
     * 获得视图的下界限
     */
    public float getViewBottomLimit() {
        if (pdfView != null)
            return pdfView.getBottomLimit();
        return 0.f;
    }

    /**
     * 获得视图的左边界限
     */
    public float getViewLeftLimit() {
        if (pdfView != null)
            return pdfView.getLeftLimit();
        return 0.f;
    }

    /**
     * 获得视图右边界限
     */
    public float getViewRightLimit() {
        if (pdfView != null)
            return pdfView.getRightLimit();
        return 0.f;
    }

    /**
     * 视图滑动
     */
    public void pdfViewScrollTo(int l, int t) {
        // Scrolls pdfView itself, not this container. Before pdfView exists nothing happens.
        if (pdfView != null)
            pdfView.scrollTo(l, t);
    }

    /**
     * 获取当前x偏移
     */
    public int getPDFViewScrollX() {
        if (pdfView != null)
            return pdfView.getScrollX();

        return 0;
    }

    /**
     * 获取当前y偏移
     */
    public int getPDFViewScrollY() {
        if (pdfView != null)
            return pdfView.getScrollY();

        return 0;
    }

    /**
     * 获得文档页数
     */
    public int getPageCount() {
        // The PDF count is a long narrowed to int. With no type set the count is 0, which stops
        // every loop that uses it.
        Log.d(TAG, "getPageCount(): called");
        if (mDocType == SPView.DocType.PDF) {
            return (int) pdfDoc.getPages().getCount();
        } else if (mDocType == SPView.DocType.OFD) {
            return ofdDoc.countPages();
        }
        return 0;
    }

    /**
     * 获取当前页码
     */
    public int getCurrentPageNo() {
        // Index as reported by pdfView, which the rest of the class passes straight to getPage, so
        // it is treated as 0-based.
        Log.d(TAG, "getCurrentPageNo(): called");
        return pdfView.getCurrentPage();
    }

    /**
     * 页面跳转
     */
    public void jumpToPage(int pagIndex) {
        Log.d(TAG, "jumpToPage(): called");
        // No range check here; the index goes to pdfView unchanged.
        pdfView.goToPage(pagIndex);
    }

    /**
     * 设置页面缩放比例
     */
    public void setPageZoom(float zoom) {
        // Sets and then commits the zoom. getPageZoom reads back the same pdfView value.
        Log.d(TAG, "setPageZoom(): called");
        if (isReadOnly)
            return;

        pdfView.setZoom(zoom);
        pdfView.commitZoom();
    }

    /**
     * 设置页的最大缩放能力
     */
    public void setMaxPageZoom(float z) {
        // Ignored before pdfView exists and in read-only mode.
        Log.d(TAG, "setMaxPageZoom(): called");
        if (isReadOnly)
            return;

        if (pdfView != null)
            pdfView.setMaxZoom(z);
    }

    /**
     * 获取页面缩放比例
     */
    public float getPageZoom() {
        Log.d(TAG, "getPageZoom(): called");
        return pdfView.getZoom();
    }

    /**
     * 刷新页面
     */
    public void refreshPage(int pageNo) {
        Log.d(TAG, "refreshPage(): called");
        pdfView.refresh(pageNo);
    }

    /**
     * 增加空白页面
     */
    public void addBlankPage(int pageNo) {
        // Inserts a blank page at pageNo, sized and rotated like page 0's media box. Every page is
        // refreshed and the view reloaded, because the pages after the insertion point move up by
        // one index.
        Log.d(TAG, "addBlankPage(): called");
        if (isReadOnly)
            return;
        if (mDocType == SPView.DocType.PDF) {
            // Page 0 supplies the template, so the document must have at least one page.
            SPRect size = pdfDoc.getPageBounds(0, SPBoxEnum.MEDIA);
            float width = size.width();
            float height = size.height();
            int rotate = (int) pdfDoc.getPageRotate(0);
            pdfDoc.insertBlankPage(width, height, rotate, pageNo);
            // Refreshes every page including the new one; the count is re-read on each pass and
            // already includes the insertion.
            for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {
                pdfDoc.refreshPage(i, true);
            }
            // Reloads with pdfView's own read mode; the true flag differs from the false used by
            // reloadView.
            pdfView.reLoadView(pdfView.getReadMode(), true);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档增加空白页功能。");
        }

    }

    /**
     * 将文档所有页面转化为位图列表
     */
    public synchronized ArrayList<Bitmap> pagesToBitmaps() {
        // Renders every page with the bitmap size taken from page 0's on-screen bounds. Pages
        // shaped unlike page 0 are therefore scaled into that same rectangle. The method is
        // synchronized to keep concurrent renders apart.
        Log.d(TAG, "pagesToBitmaps(): called");
        if (isReadOnly)
            return null;
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        Bitmap bmp = null;
        // Page 0's view bounds fix the width and height of every output bitmap.
        RectF rectF = pdfView.getPageView1fBounds(0);
        Rect rect = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
        for (int i = 0; i < getPageCount(); i++) {
            if (mDocType == SPView.DocType.PDF) {

                // PDF resolution is 72 times the page's view aspect ratio. Example: a ratio of 2
                // gives 144 dpi. Multiplying by 1.0F changes nothing.
                float dpis = pdfView.getPageViewAspectRatio(i) * 1.0F * 72.0F;
                bmp = pdfDoc.renderPageToBitmap(i, dpis, rect);
                bitmaps.add(bmp);
            } else if (mDocType == SPView.DocType.OFD) {
                // The OFD renderer takes the ratio itself as a density factor instead of a dpi
                // value.
                float density = pdfView.getPageViewAspectRatio(i) * 1.0F;
                bmp = ofdDoc.drawPageByRect(i, rect, density);
                bitmaps.add(bmp);
            }
        }

        return bitmaps;
    }

    /**
     * Same text as TAG, so both groups of methods log under one logcat tag.
     */
    private static final String TAG2 = "IAppPDFView";
    private static final String SAVE_PDF_BROADCAST_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    private String mCurrentFilePath;
    private int mCurrentIndex = -1;
    private View mOverlayView;

    /**
     * Renders one page at its own on-screen size, unlike pagesToBitmaps, which uses page 0's size
     * for every page. The result is null in read-only mode or when no type is set.
     */
    public synchronized Bitmap pageToBitmap(int pageNo) {
        Log.d(TAG2, "pageToBitmap(): called");

        if (isReadOnly) {
            return null;
        }

        int pageIndex = pageNo;
        Bitmap bmp = null;

        RectF rectF = pdfView.getPageView1fBounds(pageNo);
        Rect rect = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
        if (mDocType == SPView.DocType.PDF) {
            // Same resolution rule as pagesToBitmaps: 72 dpi scaled by the page's view aspect
            // ratio.
            float factor = pdfView.getPageViewAspectRatio(pageIndex) * 1;
            // 返回指定页面的Bitmap
            bmp = pdfDoc.renderPageToBitmap(pageIndex, 72 * factor, rect);
        } else if (mDocType == SPView.DocType.OFD) {
            float factor = pdfView.getPageViewAspectRatio(pageIndex) * 1;
            // 返回指定页面的Bitmap
            bmp = ofdDoc.drawPageByRect(pageIndex, rect, factor);
        }

        return bmp;
    }

    /**
     * Places an image file as a stamp annotation with its lower-left corner at (x, y) in page user
     * space. The file header decides between JPEG and PNG. The page is not refreshed on screen
     * because isRefresh is false, so the caller must refresh it.
     */
    public void insertHandWriteAnnotation(int pageNo, float x, float y, float w, float h, String handwriteImagePath, String userName, String createTime, int type, String annotId, String uniqueName, String annotInfo) {
        Log.d(TAG2, "insertHandWriteAnnotation(): called");

        if (isReadOnly) {
            return;
        }

        // -1 is the value pageIndexFromPoint returns for a point outside every page, so no
        // annotation is added.
        if (pageNo == -1) {
            return;
        }
        // The rectangle is [left, bottom, right, top] in user units: (x, y) up to (x + w, y + h).
        float[] rect = new float[4];
        float left = x;
        float bottom = y;
        rect[0] = left;
        rect[1] = bottom;
        rect[2] = left + w;
        rect[3] = bottom + h;

        SPAnnotation.Image_Type imgType = getImageType(handwriteImagePath);
        insertImageAnnot(handwriteImagePath, imgType, rect, pageNo, userName, createTime, false, annotId, uniqueName, annotInfo);
    }


    /**
     * Chooses the image type from the first bytes. JPEG is the default, so a read failure, a short
     * file or any other signature is treated as JPEG.
     */
    private SPAnnotation.Image_Type getImageType(String handwriteImagePath) {
        String returnValue = readFileHeader(handwriteImagePath);
        SPAnnotation.Image_Type imageType = SPAnnotation.Image_Type.JPEG;
        // Compares hex prefixes of the standard JPEG and PNG file signatures. bytesToHex writes
        // lowercase, so the lowercase forms are the ones that match input from readFileHeader.
        if (returnValue.startsWith("FFD8FF") || returnValue.startsWith("ffd8ff")) {
            imageType = SPAnnotation.Image_Type.JPEG;
        } else if (returnValue.startsWith("89504E47") || returnValue.startsWith("89504e47")) {
            imageType = SPAnnotation.Image_Type.PNG;
        }
        return imageType;
    }

    // 读取文件头并转为十六进制字符串
    private String readFileHeader(String filename) {
        // Reads up to 20 bytes and returns them as hex. It returns the empty string if opening or
        // reading throws, and getImageType then falls back to JPEG.
        FileInputStream is = null;
        String value = "";
        try {
            is = new FileInputStream(filename);
            // A single read may fill fewer than 20 bytes; the remaining slots stay zero and appear
            // as "00" pairs in the hex string.
            byte[] b = new byte[20];
            is.read(b, 0, b.length);
            value = bytesToHex(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Adds a fixed 20-by-18 unit note icon with its lower-left corner at (x, y) in user space. The
     * OFD branch does nothing.
     */
    public void insertTextAnnotation(int pageNo, float x, float y, String content, String userName, String createTime, String annotId) {
        Log.d(TAG2, "insertTextAnnotation(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            // -1 means no page was found, so nothing is added.
            if (pageNo == -1) {
                return;
            }
            int page1=pageNo;
            SPPage page = pdfDoc.getPages().getPage(page1);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
            // Rotation is reduced modulo 360 so the note matches the page's rotation, for example
            // 450 becomes 90.
            long rotate_v = pdfDoc.getPageRotate(page1);
            rotate_v = rotate_v % 360;
            annot.setRotation(rotate_v);

            float[] rect = new float[4];
            float left = x;
            float bottom = y;
            // Fixed icon size in user units, not scaled by page width as the sound and tap-placed
            // text notes are.
            float w = 20;
            float h = 18;
            rect[0] = left;
            rect[1] = bottom;
            rect[2] = left + w;
            rect[3] = bottom + h;
            annot.setContents(content);
            annot.setRect(rect);
            annot.setBorderWidth(0.0f);
            annot.setTitle(userName);
            annot.setCreationDate(createTime);
            annot.setAnnotID(annotId);
            annot.updateAppearance();
            page.free();
            // Only the document-side refresh runs; the on-screen page updates when the caller
            // refreshes pdfView.
            pdfDoc.refreshPage(page1, false);
        } else if (mDocType == SPView.DocType.OFD) {

        }
    }
/*
* imgPath:图片文件路径
* rect: 图片的位置
* pageNo:页码
* */
    private void insertImageAnnot(String imgPath, SPAnnotation.Image_Type imgtype, float[] rect, int pageNo, String userName, String createTime, boolean isRefresh, String annotId, String uniqueName, String annotInfo) {
        Log.d(TAG2, "insertImgAnnot(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            // load is called before addAnnotation and free after updateAppearance, so the page
            // stays loaded for all the property changes in between.
            SPPage page = pdfDoc.getPages().getPage(pageNo);
            page.load();

            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
            // Copies the page rotation so the image is drawn upright relative to the rotated page.
            annot.setRotation(page.getRotation());
            annot.setRect(rect);
            if (userName != null) {
                annot.setTitle(userName);
            }
            if (createTime != null) {
                Log.i(TAG2, "====image annot create time:" + createTime);
                annot.setCreationDate(createTime);
            }
            // Missing annotInfo is replaced by the JSON that annotInfo2Json builds from the
            // subtype "Stamp", the user name and the image path.
            if (annotInfo == null || annotInfo.equals("")) {
                annotInfo = annotInfo2Json("Stamp", userName, imgPath, null);
            }
            annot.setAnnotInfo(annotInfo);
            annot.setAnnotID(annotId);
            // An empty uniqueName falls back to the view-wide mUniqueName, so callers can tag one
            // insertion without changing the default.
            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                annot.setUniqueName(mUniqueName);
            }

            // Multiply blending is applied only when the inherited isMultiplyBlendMode flag is
            // set.
            if (isMultiplyBlendMode) {
                annot.setBlendMode("Multiply");
            }

            // imgtype must match the real file format, because it tells the library how to read
            // the image at imgPath.
            annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, imgtype, imgPath);
            annot.updateAppearance();
            // Frees the page before refreshing the document page; pdfView refresh is left to the
            // isRefresh branch below.
            page.free();
            pdfDoc.refreshPage(pageNo, false);
        } else if (mDocType == SPView.DocType.OFD) {
            // The OFD path ignores imgtype and the annotation options; it takes the raw file
            // bytes, the integer rectangle and the user name.
            KgOfdPage ofdPage = ofdDoc.getPages().getPage(pageNo);
            ofdPage.load();
            // readFileBytes returns null on an I/O failure, and the length in the next log line
            // then throws.
            byte[] data = readFileBytes(new File(imgPath));// 图片数据
            // Width and height are truncated toward zero. Example: rect [10.7, 20.2, 110.9, 70.5]
            // gives width 100, height 50 and origin (10, 20).
            int width = (int) (rect[2] - rect[0]);// 转整型
            int height = (int) (rect[3] - rect[1]);// 转整型
            Log.i(TAG2, "====insertImg data:" + data.length);
            // insertImage returns a handle to the new image object, which is then wrapped so the
            // creation date can be set.
            long imgHandle = ofdDoc.insertImage(ofdPage.getPageHandle(), data, width, height, (int) rect[0], (int) rect[1], userName);
            Log.i(TAG2, "====insertImg ret:" + imgHandle);

            KgOfdAnnotation annot = new KgOfdAnnotation(imgHandle, ofdPage);
            Log.i(TAG2, "====insertImg createTime:" + createTime);
            annot.setCreationDate(createTime);
        }
        // Shared tail for both types: redraws the page on screen only when the caller asked for
        // it.
        if (isRefresh) {
            pdfView.refresh(pageNo);
        }
    }

    /**
     * Puts the same image into every PDF field whose name equals fieldName, each filling its
     * field's rectangle on the field's own page. The image is always declared as JPEG.
     */
    public void insertSignatureInField(String imagePath, String fieldName, int pageNo, float scale) {
        Log.d(TAG2, "insertSignatureInField(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {

            // Duplicate names are allowed, so one call can stamp several widgets.
            ArrayList<SPField> fieldList = findFieldsByName(fieldName);
            for (int k = 0; k < fieldList.size(); k++) {
                SPField sf = fieldList.get(k);
                // The page comes from each field, not from the pageNo argument.
                int pageIndex = sf.getPageIndex();
                SPRect rc = sf.getRect();
                float[] rect = new float[4];
                float left = rc.llx;
                float bottom = rc.lly;
                float right = rc.urx;
                float top = rc.ury;
                rect[0] = left;
                rect[1] = bottom;
                rect[2] = right;
                rect[3] = top;
                // No annotInfo, ID or unique name is given, so insertImageAnnot applies its
                // defaults, and pdfView is not refreshed.
                insertImageAnnot(imagePath, SPAnnotation.Image_Type.JPEG, rect, pageIndex, mUserName, null, false, null, null, null);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

    /**
     * Finds content on the pages, then centers the image on the first match in user space at 0.75
     * units per image pixel. Only PDF is supported.
     */
    public void insertSignatureInText(String imagePath, String content, float scale) {
        Log.d(TAG2, "insertSignatureInText(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            // Color 0 is passed as the highlight color; only the first returned rectangle is used,
            // so an empty result throws at the next line.
            ArrayList<RectF> rects = pdfView.searchText(content, 0);
            RectF rect = rects.get(0);
            PointF vcItem = new PointF(rect.left, rect.top);
            // The match's top-left view point decides the page used for both corner conversions.
            int viewPageIndex = pdfView.pageIndexFromPoint(vcItem);

            // The view-space bottom-left and top-right corners are converted, so the SPRect below
            // is built as lower-left to upper-right.
            PointF vcLeftBottom = new PointF(rect.left, rect.bottom);
            PointF vcRightTop = new PointF(rect.right, rect.top);
            pdfView.coordinateViewToUser(viewPageIndex, vcLeftBottom);
            pdfView.coordinateViewToUser(viewPageIndex, vcRightTop);

            SPRect spRect = new SPRect(vcLeftBottom.x, vcLeftBottom.y, vcRightTop.x, vcRightTop.y);
            float rectWidth = spRect.width();
            float rectHeight = spRect.height();
            float[] centralPoint = new float[2];// 中心点坐标
            centralPoint[0] = spRect.llx + rectWidth / 2;
            centralPoint[1] = spRect.lly + rectHeight / 2;
            // inJustDecodeBounds reads only the image dimensions without decoding pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // 计算居中位置
            float[] rectScale = new float[4];
            // Each side is pixel size times 0.75, centered on the match. Example: a 200-by-100
            // image centered at (300, 400) gives [225, 362.5, 375, 437.5].
            rectScale[0] = (float) (centralPoint[0] - (width * 0.75) / 2);
            rectScale[1] = (float) (centralPoint[1] - (height * 0.75) / 2);
            rectScale[2] = (float) (centralPoint[0] + (width * 0.75) / 2);
            rectScale[3] = (float) (centralPoint[1] + (height * 0.75) / 2);
            // Uses the page found from the match, not a caller-supplied page.
            insertImageAnnot(imagePath, SPAnnotation.Image_Type.JPEG, rectScale, viewPageIndex, mUserName, null, false, null, null, null);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档文本定位插入图片功能。");
        }
    }


    /**
     * Saves what was drawn on handwriteView into the first field named fieldName, either as an
     * image or as vector stamp data. An empty drawing or a missing field returns without work.
     */
    public void doSaveSignByFieldName(final PDFHandWriteView handwriteView, final String fieldName) {
        Log.d(TAG2, "doSaveSignByFieldName(): called");

        if (isReadOnly) {
            return;
        }

        // An empty drawing is not saved, so no empty image is written.
        if (handwriteView.isEmpty()) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            // Only the first match is used here, while insertSignatureInField fills every match.
            ArrayList<SPField> fields = findFieldsByName(fieldName);
            if (fields.size() == 0) {
                return;
            }
            SPField field = fields.get(0);
            final SPRect fieldRect = field.getRect();
            final int pageIndex = field.getPageIndex();

            // Parsed as (!hasPendingAnnotation && !handwriteEnabled) || penType != 0: with both
            // flags off, or with any pen type other than 0, the drawing becomes an image;
            // otherwise it becomes vector stamp data.
            if (!hasPendingAnnotation && !handwriteEnabled || handwriteView.getPenType() != 0) {
                saveHandwriteAsImage(handwriteView, fieldRect, pageIndex);
            } else {
                saveHandwriteAsStamp(handwriteView, fieldRect, pageIndex);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

    // 保存成图片并插入
    private void saveHandwriteAsImage(final PDFHandWriteView handWriteView, final SPRect fieldRect, final int pageIndex) {
        // The ProgressDialog is created in onPreExecute on the UI thread and dismissed in
        // onPostExecute; the file write and the insertion run in doInBackground.
        AsyncTask<Void, Void, Void> saveImageSignTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // An empty title with a saving message; it stays up until onPostExecute.
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The tight bounding rectangle of the strokes at scale 1.0 decides which part of
                // the drawing is exported.
                RectF rectF = handWriteView.getAdjustiveCoordinatesRect(1.0F);
                Bitmap bitmap = handWriteView.exportToBitmapArea(rectF);
                long dateTaken = System.currentTimeMillis();
                // Images go to a tempsignatures folder under FILEDIR_PATH; saveBitmap2File creates
                // it when missing.
                String path = FILEDIR_PATH + "/tempsignatures/";
                SPAnnotation.Image_Type type = SPAnnotation.Image_Type.JPEG;
                String fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString();
                // The file name is a timestamp to the second with no extension, so two saves
                // within one second write the same file. saveBitmap2File also recycles bitmap.
                boolean saveFalg = saveBitmap2File(path + fileName, bitmap, Bitmap.CompressFormat.JPEG, true);
                // If the write fails, no annotation is added, but onPostExecute still refreshes
                // and notifies.
                if (saveFalg) {
                    float[] rect = new float[4];
                    float left = fieldRect.llx;
                    float bottom = fieldRect.lly;
                    float right = fieldRect.urx;
                    float top = fieldRect.ury;
                    rect[0] = left;
                    rect[1] = bottom;
                    rect[2] = right;
                    rect[3] = top;
                    // The image fills the whole field rectangle; the creation time is the same
                    // instant as the file name, written with a dash-separated pattern.
                    insertImageAnnot(path + fileName, type, rect, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(), false, null, null, null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The dialog is closed before the page refresh and before the listener is told,
                // with a null payload.
                progressDialog.dismiss();
                pdfView.refresh(pageIndex);
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };
        saveImageSignTask.execute();
    }

    /**
     * Saves the drawing as a vector stamp filling the field rectangle. The strokes are scaled so
     * that the larger of the width and height overflow ratios fits the field.
     */
    private void saveHandwriteAsStamp(final PDFHandWriteView handwriteView, final SPRect fieldRect, final int pageIndex) {
        AsyncTask<Void, Void, Void> saveSignTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                // 获取签名域尺寸
                float filedRectWidth = fieldRect.width();
                // Field size in user units, used as the divisor for both overflow ratios below.
                float filedRectHeight = fieldRect.height();

                // 整理手写内容坐标
                RectF rectF = handwriteView.getAdjustiveCoordinatesRect(1.0F);
                // 获取页面裁剪框
                SPRect pageRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);

                // 获取屏幕密度
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;

                // Drawn width in view pixels times crop width over view width gives page units,
                // divided by field width. Example: 400 px on a 1190-px view of a 595-unit page is
                // 200 units; in a 100-unit field the ratio is 2.
                float widthRatio = rectF.width() * pageRect.width() / pdfView.getWidth() / filedRectWidth;
                float heightRatio = rectF.height() * pageRect.height() / pdfView.getHeight() / filedRectHeight;
                // Rotation is reduced modulo 360 and passed to getVertorInfo so the strokes are
                // laid out for the rotated page.
                long rotate = pdfDoc.getPageRotate(pageIndex);
                rotate = rotate % 360;
                // The larger ratio is passed so both dimensions fit the field. Example: ratios 2
                // and 1.5 give 2.
                String vertorInfo = handwriteView.getVertorInfo(pdfView.getWidth(), density, pdfView.getZoom(),
                        pageRect.width(), rectF.left, rectF.bottom, 0, 0, Math.max(widthRatio, heightRatio), (int) rotate);

                // A null page skips the insertion, but onPostExecute still refreshes and notifies.
                SPPage page = pdfDoc.getPages().getPage(pageIndex);
                if (page != null) {
                    SPAnnotation stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    if (isMultiplyBlendMode) {
                        stamp.setBlendMode("Multiply");
                    }
                    String userName = getUserName();
                    stamp.setTitle(userName);

                    float left = fieldRect.llx;
                    float bottom = fieldRect.lly;
                    float right = fieldRect.urx;
                    float top = fieldRect.ury;
                    float[] rect = new float[4];
                    rect[0] = left;
                    rect[1] = bottom;
                    rect[2] = right;
                    rect[3] = top;
                    stamp.setRect(rect);
                    // The vector data is placed into the same field corners that setRect uses.
                    stamp.setVertorData(fieldRect.llx, fieldRect.lly, fieldRect.urx, fieldRect.ury, vertorInfo);
                    stamp.setAnnotID(null);
                    stamp.updateAppearance();
                    // The page is freed only after updateAppearance has built the stamp's
                    // appearance.
                    page.free();
                    pdfDoc.refreshPage(pageIndex, false);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                pdfView.refresh(pageIndex);
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };
        saveSignTask.execute();
    }

    /**
     * Inserts a photo into every field named fieldPhoto by delegating to insertSignatureInField
     * with scale 1.0; OFD shows a toast.
     */
    public void insertPhotoIntoPDF(String imagePath, String fieldPhoto) {
        Log.d(TAG2, "insertPhotoIntoPDF(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            // pageNo -1 is passed, but the field routine takes each page from its field.
            insertSignatureInField(imagePath, fieldPhoto, -1, 1.0f);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

    /**
     * Adds a sound annotation with embedded PCM data at (x, y) in user space. Its icon size is
     * scaled by the page width relative to 595 units.
     */
    public void insertSoundAnnotation(String soundFileName, int pageNo, float x, float y,
                                      String userName, byte[] data, int sampleRate, int nchannels,
                                      int bitspersample, String createTime, String uniqueName) {

        Log.d(TAG2, "insertSoundAnnotation(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            SPPage page = pdfDoc.getPages().getPage(pageNo);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_SOUND);
            // annotInfo stores the sound file name under the subtype "Sound" through
            // annotInfo2Json.
            String annotInfo = annotInfo2Json("Sound", userName, soundFileName, null);
            annot.setAnnotInfo(annotInfo);
            // 固定的尺寸
            float actWidth = page.getWidth();
            // ratio = 595 / page width, so wider pages get larger icons. Example: width 1190 gives
            // ratio 0.5 and a 40-by-36 icon; width 595 gives 20 by 18.
            float ratio = 595.0F / actWidth;
            int w = Math.round(20 / ratio);
            int h = Math.round(18 / ratio);
            float left = x;
            float bottom = y;
            float[] rect = new float[4];
            rect[0] = left;
            rect[1] = bottom;
            rect[2] = left + w;
            rect[3] = bottom + h;
            annot.setRect(rect);
            // Rotation is reduced modulo 360 before it is stored.
            annot.setRotation(page.getRotation() % 360);
            // The raw samples are stored with their rate, channel count and bit depth so they can
            // be decoded later.
            annot.setAnnotSound(data, sampleRate, nchannels, bitspersample);
            annot.setTitle(userName);
            annot.setBorderWidth(0.0f);
            annot.setAnnotID(null);
            // Same unique-name fallback as insertImageAnnot.
            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                annot.setUniqueName(mUniqueName);
            }
            annot.setCreationDate(createTime);
            annot.updateAppearance();
            page.free();
            // The page is freed before the document refresh; the screen refresh is left to the
            // caller.
            pdfDoc.refreshPage(pageNo, false);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入语音批注。");
        }
    }

    /**
     * Adds a stamp drawn from a vector string at [x, y, x + w, y + h]. Multiply blending is always
     * used here, whatever isMultiplyBlendMode says.
     */
    public void insertVectorAnnotation(int pageNo, float x, float y, float w, float h,
                                       String vectorAnnotation, String userName,
                                       String createTime, int type, String annotId, String uniqueName, String annotInfo) {
        Log.d(TAG2, "insertVectorAnnotation(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            SPPage page = pdfDoc.getPages().getPage(pageNo);
            if (page != null) {
                SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                annot.setBlendMode("Multiply");
                annot.setTitle(userName);
                annot.setCreationDate(createTime);
                // uniqueName is set exactly as given, with no fallback to mUniqueName.
                annot.setUniqueName(uniqueName);
                // annotInfo is written only when non-empty, so the annotation otherwise keeps no
                // info string.
                if (annotInfo != null && !annotInfo.equals("")) {
                    annot.setAnnotInfo(annotInfo);
                }
                float[] rect = new float[4];
                rect[0] = x;
                rect[1] = y;
                rect[2] = x + w;
                rect[3] = y + h;
                annot.setRect(rect);
                // A leading 'q' selects setVertorData; anything else is passed through setStampAP.
                // The string must not be empty, because charAt(0) throws on an empty string.
                if (vectorAnnotation.charAt(0) == 'q') {
                    Log.i(TAG2, "====line start with q");
                    annot.setVertorData(x, y, x + w, y + h, vectorAnnotation);
                } else {
                    // The non-'q' form is handed to the library unchanged as the stamp's
                    // appearance.
                    annot.setStampAP(vectorAnnotation);
                }
                annot.setAnnotID(annotId);
                annot.updateAppearance();
                page.free();
                pdfDoc.refreshPage(pageNo, false);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
        }
    }

	/** 按钮框 */
	private PopupWindow btnPopupWindow;

	/** 用户屏幕上可见的pdf区域 */
	private RectF locateBounds;


	/**
	 * 打开手写板
	 *
	 * @param layout 手写板布局
	 * @param view 手写控件
	 */
	public void openHandWriteAnnotation(View layout, PDFHandWriteView view){
		// Installs the caller's handwriting layout as the overlay, replacing any earlier one. A
		// null view returns after the base back-press call without adding anything.
		Log.d(TAG2, "openHandWriteAnnotation(): called");
		if(isReadOnly){
			return;
		}
		// Runs the base back-press handling before anything is added, even when view is null.
		super.onBackPressed();
		if(view == null){
			return;
		}
		// Only one overlay is kept; the old one is detached before the new one is recorded.
		if(overlayView!=null){
			rootLayout.removeView(overlayView);
			overlayView = null;
		}
		// overlayView is what the save and close methods later remove after a save or cancel.
		overlayView = layout;
		// Pen settings and handwriting bounds are applied before the layout becomes visible.
		applyHandwriteSettings(view);
		rootLayout.addView(layout);
	}

	/**
	 * 设置擦除 KGHandWriteView
	 */
	public void setKgHandwriteViewEraserAnnot(PDFHandWriteView view) {
		// Connects a handwriting view's erase mode to annotation erasing in pdfView.
		Log.d(TAG2, "setKgHandwriteViewEraserAnnot(): called");
		if(isReadOnly){
			return;
		}
		if (view != null) {
			// The listener returns false, so the handwriting view still handles every event after
			// pdfView has seen it.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					PDFHandWriteView handwriteview =(PDFHandWriteView) v;
					// Events are forwarded only while the view reports erase state.
					if(handwriteview.getEarseState()){
						pdfView.eraserEvent(event);
					}
					return false;
				}
			});
		}
	}
	/**
	 * 更新手写板
	 * @param pdfHandWriteView
	 */
	private void applyHandwriteSettings(PDFHandWriteView pdfHandWriteView) {
		pdfHandWriteView.setCopyRight(null, "");
		float size = pdfHandWriteView.getPenWidth();
		int color = pdfHandWriteView.getPenColor();
		int penType = pdfHandWriteView.getPenType();
		// The bounds list comes from pdfView and is handed to the handwriting view unchanged.
		List<Rect> arra_out_rect = pdfView.getHandwriteBounds();
		pdfHandWriteView.setHandwriteBounds(arra_out_rect);
		// The values read above are set again after the bounds change.
		pdfHandWriteView.setPenColor(color);
		pdfHandWriteView.setPenSize(size);
		pdfHandWriteView.setPenType(penType);
	}

	/**
	 * 打开文本注释
	 */
	public void openTextAnnotation() {
		// Only sets the inherited isAnnotation flag and shows a placement hint; nothing is
		// inserted here.
		Log.d(TAG2, "openTextAnnotation(): called");
		if(isReadOnly){
			return;
		}
		isAnnotation = true;
		ToastUtils.showToast(mContext, SPStringConstant.TEXT_COMMENT_POS);
	}

	/**
	 * 打开语音注释
	 */
	public void openSoundAnnotation(){
		// Same as openTextAnnotation but sets isSound for sound placement.
		Log.d(TAG2, "openSoundAnnotation(): called");
		if(isReadOnly){
			return;
		}
		isSound = true;
		ToastUtils.showToast(mContext, SPStringConstant.SOUND_COMMENT_POS);
	}


	/**
	 * 定位签
	 *
	 * @param scale 缩放的大小
	 * @param color 按钮框的背景颜色
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
			float scale, int color) {
		// Shows a square signature frame centered horizontally in the visible part of the current
		// page and vertically within its upper two-thirds. The side is the visible width divided
		// by scale; scale 0 or 1 uses the bitmap's pixel size instead.
		Log.d(TAG2, "openLocateSignature(): called");
		if(isReadOnly){
			return null;
		}
		// 获取当前页的显示区域
		int mCurPageNo = getCurrentPageNo();
		// Current page bounds in view content coordinates; the visible area is their overlap with
		// the view rectangle.
		RectF page_rect = pdfView.getPageViewBounds(mCurPageNo);
		Log.i(TAG2, "====locate bounds:(" + page_rect.left + ", " + page_rect.top + ", " + page_rect.right +
				", " + page_rect.bottom + ")");
		// Keeps the unmodified view rectangle for the corner comparison below; visibleRectF is a
		// copy that intersect changes.
		RectF rectF = pdfView.getViewRect();
		RectF visibleRectF = new RectF(pdfView.getViewRect());
		Log.i(TAG2, "====locate visibleRect:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		// If the page and view do not overlap, RectF.intersect returns false and leaves
		// visibleRectF as the full view rectangle.
		visibleRectF.intersect(page_rect);
		Log.i(TAG2, "====locate visibleRect after:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		int offset_y = 0;

		// 看是否需要偏移
		if (visibleRectF.left == rectF.left && visibleRectF.top == rectF.top) {
			// The visible area starts at the view's top-left, so the page covers the top of the
			// screen and no vertical shift is needed.
			offset_y = 0;
			locateBounds = new RectF(0, 0, visibleRectF.width(), visibleRectF.height());
		} else if (visibleRectF.left == page_rect.left && visibleRectF.top == page_rect.top) {
			// The page's own top-left is visible, so the page starts inside the view; subtracting
			// scrollY turns its content top into a screen y.
			int offsetY = pdfView.getScrollY();
			offset_y = (int) page_rect.top - offsetY;
			locateBounds = new RectF(page_rect.left, offset_y, page_rect.left + visibleRectF.width(), offset_y + visibleRectF.height());
		} else {
			// In every other case the visible slice is taken to sit at the bottom of this view, so
			// it is offset by view height minus slice height.
			offset_y = getHeight() - (int) visibleRectF.height();
			locateBounds = new RectF(0, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		}

		int width = (int) visibleRectF.width();
		int height = (int) visibleRectF.height();
		Log.i(TAG2, "====locate w&h:(" + width + ", " + height + ")");
		// Float division: with scale 0 this gives Infinity, but the scale-0 branch below replaces
		// every derived value.
		float x0 = width / scale;
		float x1 = (width - x0) / 2;
		// height * 2 / 3 is integer math. Example: a 900-by-1200 visible area with scale 3 gives
		// side 300 and x1 300, and height 1200 gives 800, so y1 = (800 - 300) / 2 = 250 plus the
		// offset.
		float y1 = (height * 2 / 3 - x0) / 2 + offset_y;
		float x2 = x1 + x0;
		float y2 = y1 + x0;

		// 原图保持不变
		if (scale == 0 || scale == 1) {
			// Uses the bitmap's pixel size, centered by the same rule; the integer division rounds
			// toward zero.
			int w = signatureBitmap.getWidth();
			int h = signatureBitmap.getHeight();
			x1 = (width - w) / 2;
			y1 = (height * 2 / 3 - h) / 2 + offset_y;
			x2 = x1 + w;
			y2 = y1 + h;
			Log.i(TAG2, "====locate rect:(" + x1 + ", " + y1 + ", " + x2 + ", " + y1 + ")");
			Log.i(TAG2, "====signatureBitmap width & height:(" + signatureBitmap.getWidth() + ", " + signatureBitmap.getHeight() + ")");
		}

		// The frame rectangle is in this view's coordinates and becomes the image position and
		// size in showLocateSignature.
		RectF locate_rectF = new RectF(x1, y1, x2, y2);

		// No button popup for this overload; the caller must close the frame through the returned
		// view.
		return showLocateSignature(signatureBitmap, locate_rectF, color, false);
	}

	/**
	 * 定位签
	 *
	 * @param scale 缩放的大小
	 * @param color 按钮框的背景颜色
	 * @param isShowBtnPopup 是否显示按钮
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
												   float scale, int color, boolean isShowBtnPopup) {
		// Same placement as the scale overload above, with the extra choice of showing the Save
		// and Cancel popup.
		Log.d(TAG2, "openLocateSignature(): called");
		if(isReadOnly){
			return null;
		}
		// 获取当前页的显示区域
		int mCurPageNo = getCurrentPageNo();
		RectF page_rect = pdfView.getPageViewBounds(mCurPageNo);
		// RectF.toString prints all four edges, so the log lines are shorter than in the other
		// overloads.
		Log.i(TAG2, "====locate bounds:" + page_rect);
		RectF rectF = pdfView.getViewRect();
		RectF visibleRectF = new RectF(pdfView.getViewRect());
		Log.i(TAG2, "====locate visibleRect:" + visibleRectF);
		visibleRectF.intersect(page_rect);
		Log.i(TAG2, "====locate visibleRect after:" + visibleRectF);
		int offset_y = 0;

		// 看是否需要偏移
		if (visibleRectF.left == rectF.left && visibleRectF.top == rectF.top) {
			offset_y = 0;
			locateBounds = new RectF(0, 0, visibleRectF.width(), visibleRectF.height());
		} else if (visibleRectF.left == page_rect.left && visibleRectF.top == page_rect.top) {
			int offsetY = pdfView.getScrollY();
			offset_y = (int) page_rect.top - offsetY;
			locateBounds = new RectF(page_rect.left, offset_y, page_rect.left + visibleRectF.width(), offset_y + visibleRectF.height());
		} else {
			offset_y = getHeight() - (int) visibleRectF.height();
			locateBounds = new RectF(0, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		}

		int width = (int) visibleRectF.width();
		int height = (int) visibleRectF.height();
		Log.i(TAG2, "====locate w&h:(" + width + ", " + height + ")");
		// The side length is the visible width divided by scale, as in the first overload.
		float x0 = width / scale;
		float x1 = (width - x0) / 2;
		float y1 = (height * 2 / 3 - x0) / 2 + offset_y;
		float x2 = x1 + x0;
		float y2 = y1 + x0;

		// 原图保持不变
		if (scale == 0 || scale == 1) {
			int w = signatureBitmap.getWidth();
			int h = signatureBitmap.getHeight();
			x1 = (width - w) / 2;
			y1 = (height * 2 / 3 - h) / 2 + offset_y;
			x2 = x1 + w;
			y2 = y1 + h;
			Log.i(TAG2, "====locate rect:(" + x1 + ", " + y1 + ", " + x2 + ", " + y1 + ")");
			Log.i(TAG2, "====signatureBitmap width & height:(" + signatureBitmap.getWidth() + ", " + signatureBitmap.getHeight() + ")");
		}

		RectF locate_rectF = new RectF(x1, y1, x2, y2);

		// isShowBtnPopup decides whether showLocateSignature builds and shows the popup.
		return showLocateSignature(signatureBitmap, locate_rectF, color, isShowBtnPopup);
	}


	/**
	 * 定位签
	 *
	 * @param w 宽度
	 * @param h 高度
	 * @param color 按钮框的背景颜色
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
			float w, float h, int color) {
		// Shows the signature frame with a caller-given width and height in view pixels, centered
		// horizontally and within the upper two-thirds of the visible page area.
		Log.d(TAG2, "openLocateSignature(): called");
		if(isReadOnly){
			return null;
		}
		// 获取当前页的显示区域
		int mCurPageNo = getCurrentPageNo();
		RectF page_rect = pdfView.getPageViewBounds(mCurPageNo);
		Log.i(TAG2, "====locate bounds:(" + page_rect.left + ", " + page_rect.top + ", " + page_rect.right +
				", " + page_rect.bottom + ")");
		RectF rectF = pdfView.getViewRect();
		RectF visibleRectF = new RectF(pdfView.getViewRect());
		Log.i(TAG2, "====locate visibleRect:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		visibleRectF.intersect(page_rect);
		Log.i(TAG2, "====locate visibleRect after:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		int offset_y = 0;

		// 看是否需要偏移
		if (visibleRectF.left == rectF.left && visibleRectF.top == rectF.top) {
			offset_y = 0;
			locateBounds = new RectF(0, 0, visibleRectF.width(), visibleRectF.height());
		} else if (visibleRectF.left == page_rect.left && visibleRectF.top == page_rect.top) {
			int offsetY = pdfView.getScrollY();
			offset_y = (int) page_rect.top - offsetY;
			locateBounds = new RectF(page_rect.left, offset_y, page_rect.left + visibleRectF.width(), offset_y + visibleRectF.height());
		} else {
			offset_y = getHeight() - (int) visibleRectF.height();
			locateBounds = new RectF(0, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		}

		int width_locate = (int) visibleRectF.width();
		int height_locate = (int) visibleRectF.height();
		Log.i(TAG2, "====locate w&h:(" + width_locate + ", " + height_locate + ")");
		Log.i(TAG2, "====outside w&h:(" + w + ", " + h + ")");
		// Example: a 900-pixel-wide visible area and w = 300 give x1 = 300.
		float x1 = (width_locate - w) / 2;
		// height_locate * 2 / 3 is integer math before the float height is subtracted.
		float y1 = (height_locate * 2 / 3 - h) / 2 + offset_y;
		float x2 = x1 + w;
		float y2 = y1 + h;
		Log.i(TAG2, "====locate rect:(" + x1 + ", " + y1 + ", " + x2 + ", " + y1 + ")");

		RectF locate_rectF = new RectF(x1, y1, x2, y2);
		// No popup for this overload.
		return showLocateSignature(signatureBitmap, locate_rectF, color, false);
	}
	/**
	 * 定位签
	 *
	 * @param w 宽度
	 * @param h 高度
	 * @param color 按钮框的背景颜色
	 */
	public LocateSignatureView openLocateSignature(Bitmap signatureBitmap,
												   float w, float h, int color,boolean isShowBtnPopup) {
		// Explicit-size placement with an optional popup; otherwise the same computation as the
		// overload above.
		Log.d(TAG2, "openLocateSignature(): called");
		if(isReadOnly){
			return null;
		}
		// 获取当前页的显示区域
		int mCurPageNo = getCurrentPageNo();
		RectF page_rect = pdfView.getPageViewBounds(mCurPageNo);
		Log.i(TAG2, "====locate bounds:(" + page_rect.left + ", " + page_rect.top + ", " + page_rect.right +
				", " + page_rect.bottom + ")");
		RectF rectF = pdfView.getViewRect();
		RectF visibleRectF = new RectF(pdfView.getViewRect());
		Log.i(TAG2, "====locate visibleRect:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		visibleRectF.intersect(page_rect);
		Log.i(TAG2, "====locate visibleRect after:(" + visibleRectF.left + ", " + visibleRectF.top + ", " + visibleRectF.right +
				", " + visibleRectF.bottom + ")");
		int offset_y = 0;

		// 看是否需要偏移
		if (visibleRectF.left == rectF.left && visibleRectF.top == rectF.top) {
			offset_y = 0;
			locateBounds = new RectF(0, 0, visibleRectF.width(), visibleRectF.height());
		} else if (visibleRectF.left == page_rect.left && visibleRectF.top == page_rect.top) {
			int offsetY = pdfView.getScrollY();
			offset_y = (int) page_rect.top - offsetY;
			locateBounds = new RectF(page_rect.left, offset_y, page_rect.left + visibleRectF.width(), offset_y + visibleRectF.height());
		} else {
			offset_y = getHeight() - (int) visibleRectF.height();
			locateBounds = new RectF(0, offset_y, visibleRectF.width(), offset_y + visibleRectF.height());
		}

		int width_locate = (int) visibleRectF.width();
		int height_locate = (int) visibleRectF.height();
		Log.i(TAG2, "====locate w&h:(" + width_locate + ", " + height_locate + ")");
		Log.i(TAG2, "====outside w&h:(" + w + ", " + h + ")");
		float x1 = (width_locate - w) / 2;
		float y1 = (height_locate * 2 / 3 - h) / 2 + offset_y;
		float x2 = x1 + w;
		float y2 = y1 + h;
		Log.i(TAG2, "====locate rect:(" + x1 + ", " + y1 + ", " + x2 + ", " + y1 + ")");

		RectF locate_rectF = new RectF(x1, y1, x2, y2);
		return showLocateSignature(signatureBitmap, locate_rectF, color, isShowBtnPopup);
	}

	/**
	 * 跳转到定位签功能
	 *
	 * @param color 按钮框的背景颜色
	 */
	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings({"deprecation", "NewApi"})
	private LocateSignatureView showLocateSignature(Bitmap signatureBitmap,
			RectF locate_rectF, int color, boolean showBtnPopup){
		// Builds the frame and image views for the located signature, wires moves and resizes back
		// into the image layout, and turns the frame's button states into page-space callbacks.
		if (locateSignatureView != null) {
			rootLayout.removeView(locateSignatureView);
		}
		// Any earlier image is removed as well, so repeated calls do not stack images.
		if(mImageView != null){
			rootLayout.removeView(mImageView);
		}

		// The frame receives this view's full size and locateBounds, the visible page area worked
		// out by the caller.
		locateSignatureView = new LocateSignatureView(mContext, this,
				getWidth(), getHeight(), locate_rectF, this, showBtnPopup, locateBounds);

		// FIT_CENTER keeps the bitmap's aspect ratio inside whatever rectangle the frame gives it.
		mImageView = new ImageView(mContext);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setImageBitmap(signatureBitmap);
		// The image starts exactly at the frame rectangle, using margins in the RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) locate_rectF.width(), (int) locate_rectF.height());
		params.leftMargin = (int) locate_rectF.left;
		params.topMargin = (int) locate_rectF.top;
		rootLayout.addView(mImageView, params);
		// The frame is added after the image, so it is drawn above it and receives touches first.
		rootLayout.addView(locateSignatureView);

		// The popup is built or moved before the frame listeners are attached.
		if(showBtnPopup){
			showBtnPopup(mImageView, locate_rectF, 0, color);
			int popWidth = 0;
			if(btnPopupWindow!=null){
				View contentView = btnPopupWindow.getContentView();
				// Measuring with UNSPECIFIED gives the popup's natural width, which becomes the
				// frame's minimum width.
				contentView.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
				popWidth = contentView.getMeasuredWidth();
				Log.i(TAG2, "====popWidth:" + popWidth);
				// Keeps the frame from being resized narrower than the button popup.
				locateSignatureView.setMinScaleWidth(popWidth);
			}
		}

		// The frame reports every geometry change; both branches copy the new rectangle into the
		// image layout params.
		locateSignatureView.setLocatePosition(new LocateSignatureView.ILocatePosition() {
			@Override
			public void setLocatePosition(RectF new_rectF, int scaleType) {
				// scaleType 2 only moves or resizes the image.
				if(scaleType == 2){
					RelativeLayout.LayoutParams relay_image_params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
					relay_image_params.leftMargin = (int) new_rectF.left;
					relay_image_params.topMargin = (int) new_rectF.top;
					relay_image_params.height = (int) new_rectF.height();
					relay_image_params.width = (int) new_rectF.width();
					mImageView.setLayoutParams(relay_image_params);
				}else if(scaleType == 1){
					// scaleType 1 does the same and also moves the popup to follow the frame.
					RelativeLayout.LayoutParams relay_image_params = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
					relay_image_params.leftMargin = (int) new_rectF.left;
					relay_image_params.topMargin = (int) new_rectF.top;
					relay_image_params.height = (int) new_rectF.height();
					relay_image_params.width = (int) new_rectF.width();
					mImageView.setLayoutParams(relay_image_params);
					// The popup is repositioned only when the caller asked for one.
					if (showBtnPopup) {
						showBtnPopup(mImageView, new_rectF, 0, color);
					}
				}
			}
		});

		// States 64 and 128 come from the frame's own buttons; both remove the frame and image
		// before the callback.
		locateSignatureView.setOnClickViewBtnListener(new LocateSignatureView.ClickViewBtnListener() {
			@Override
			public void onClickViewBtn(RectF locate_rectF, int state) {
				// 64 goes to the cancel callback with the frame's current rectangle.
				if (state == 64) {
					RectF areaRectF = locate_rectF;
					rootLayout.removeView(locateSignatureView);
					rootLayout.removeView(mImageView);
					dismissPopWindow();
					handleLocateButtonClick(false, areaRectF);
				} else if (state == 128) {
					// 128 goes to the OK callback.
					RectF areaRectF = locate_rectF;
					rootLayout.removeView(locateSignatureView);
					rootLayout.removeView(mImageView);
					dismissPopWindow();
					handleLocateButtonClick(true, areaRectF);
				}
			}
		});

		return locateSignatureView;
	}

	//显示按钮框
	public void showBtnPopup(View relative_layout, RectF locate_rectF, int autoWidth, int color) {
		// Shows the Save and Cancel popup next to the located rectangle. It is built once on the
		// first call, and later calls only move the existing popup.
		Log.d(TAG2, "showBtnPopup(): called");
		if(isReadOnly){
			return;
		}
		if (btnPopupWindow != null) {
			//显示PopWindow的位置，左上角
			int[] contentPoint = computePopupPosition(locate_rectF, btnPopupWindow.getContentView());
			// showAtLocation with NO_GRAVITY takes window coordinates, so this view's screen
			// position is added to the rectangle offset.
			int[] pdfViewLocationOnScreen = new int[2];
			getLocationOnScreen(pdfViewLocationOnScreen);
			// The anchor view only supplies the window token; with no anchor given, mImageView is
			// used.
			if(relative_layout==null){
				btnPopupWindow.showAtLocation(mImageView, Gravity.NO_GRAVITY,
						contentPoint[0] + pdfViewLocationOnScreen[0], contentPoint[1] + pdfViewLocationOnScreen[1]);
			}else{
				btnPopupWindow.showAtLocation(relative_layout, Gravity.NO_GRAVITY,
						contentPoint[0] + pdfViewLocationOnScreen[0], contentPoint[1] + pdfViewLocationOnScreen[1]);
			}
		} else {
			// 8 dp of padding on each button, converted to pixels for the current density.
			int padding = SPLayoutUtil.dip2px(mContext, 8);
			GradientDrawable cancel_drawable = new GradientDrawable();
			cancel_drawable.setCornerRadius(2);
			cancel_drawable.setColor(Color.parseColor("#A0000000"));

			// Cancel closes the popup, removes the frame and image, and reports the frame's last
			// rectangle through the cancel callback.
			TextView cancel_btn = new TextView(mContext);
			cancel_btn.setText("取消");
			cancel_btn.setTextColor(Color.WHITE);
			cancel_btn.setTextSize(16);
			cancel_btn.setPadding(padding, padding, padding, padding);
			cancel_btn.setBackgroundDrawable(cancel_drawable);
			LinearLayout.LayoutParams cancel_btn_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cancel_btn_params.topMargin = SPLayoutUtil.dip2px(mContext, 2);
			cancel_btn.setLayoutParams(cancel_btn_params);
			// This listener reads the current frame at click time, so later drags are reflected.
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View views) {
					// The popup is dismissed without a null check because the listener exists only
					// once btnPopupWindow is built.
					btnPopupWindow.dismiss();
					RectF areaRectF = locateSignatureView.getFloatFrame();
					rootLayout.removeView(locateSignatureView);
					rootLayout.removeView(mImageView);
					handleLocateButtonClick(false, areaRectF);
				}
			});
			// Save uses the same background drawable as Cancel and reports through the OK
			// callback.
			TextView ok_btn = new TextView(mContext);
			ok_btn.setText("保存");
			ok_btn.setTextColor(Color.WHITE);
			ok_btn.setTextSize(16);
			ok_btn.setPadding(padding, padding, padding, padding);
			ok_btn.setBackgroundDrawable(cancel_drawable);
			// Same removal sequence as Cancel, but with true so the listener's OK method runs.
			ok_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View views) {
					// Guarded dismiss, in case the popup field changed before the click arrives.
					if (btnPopupWindow != null) {
						btnPopupWindow.dismiss();
					}

					RectF areaRectF = locateSignatureView.getFloatFrame();
					rootLayout.removeView(locateSignatureView);
					rootLayout.removeView(mImageView);
					handleLocateButtonClick(true, areaRectF);
				}
			});

			// Vertical layout with Save above Cancel and a 2 dp top padding.
			LinearLayout ll_popup = new LinearLayout(mContext);
			ll_popup.setOrientation(LinearLayout.VERTICAL);
			ll_popup.setBackgroundColor(Color.TRANSPARENT);
			ll_popup.setPadding(0, SPLayoutUtil.dip2px(mContext, 2), 0, 0);
			ll_popup.addView(ok_btn);
			ll_popup.addView(cancel_btn);

			// WRAP_CONTENT lets the popup take the measured size of its two buttons.
			btnPopupWindow = new PopupWindow(ll_popup, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Gives the popup a background drawable.
			btnPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// A non-focusable popup leaves key and touch focus with the views underneath.
			btnPopupWindow.setFocusable(false);
			//显示PopWindow的位置，左上角
			int[] contentPoint = computePopupPosition(locate_rectF, btnPopupWindow.getContentView());
			// Same screen-offset rule as the reuse path above.
			int[] pdfViewLocationOnScreen = new int[2];
			getLocationOnScreen(pdfViewLocationOnScreen);
			if(relative_layout==null){
				btnPopupWindow.showAtLocation(mImageView, Gravity.NO_GRAVITY,
						contentPoint[0] + pdfViewLocationOnScreen[0], contentPoint[1] + pdfViewLocationOnScreen[1]);
			}else{
				btnPopupWindow.showAtLocation(relative_layout, Gravity.NO_GRAVITY,
						contentPoint[0] + pdfViewLocationOnScreen[0], contentPoint[1] + pdfViewLocationOnScreen[1]);
			}
		}
	}

    /**
     * Receives OK and Cancel results with the frame converted to page user space; set through
     * setOnClickLocateViewOkBtnListener.
     */
    private OnClickLocateViewOkBtnListener locateListener;

    /**
     * 将定位区域换算为页面坐标后回调给监听器
     */
    private void handleLocateButtonClick(boolean isClickOkBtn, RectF areaRectF) {
        // Converts the frame from view pixels to a page index, a user-space point and a size in
        // page units, and passes them to the OK or Cancel callback.
        int pageIndex = pageIndexFromPoint(areaRectF.left, areaRectF.bottom);
        // The bottom-left corner is tried first; if it falls outside every page, the top-left
        // decides.
        if (pageIndex == -1) {
            pageIndex = pageIndexFromPoint(areaRectF.left, areaRectF.top);
        }

        // Uses pdfDoc, so this conversion covers PDF only.
        SPRect rect = pdfDoc.getPages().getPage(pageIndex).getBounds(SPBoxEnum.CROP);
        float actWidth = rect.width();
        // Crop width over view width gives page units per view pixel. Example: 595 over 1190 is
        // 0.5.
        float widthScale = actWidth / getWidth();

        // Both sizes use the width scale and divide by zoom. Example: 200 px at scale 0.5 and zoom
        // 1 gives 100 units.
        float width = areaRectF.width() * widthScale / pdfView.getZoom();
        float height = areaRectF.height() * widthScale / pdfView.getZoom();

        // The bottom-left corner becomes the origin reported to the listener, in PDF user space.
        PointF point = new PointF(areaRectF.left, areaRectF.bottom);
        coordinateViewToUser(pageIndex,point);

        // Without a listener the conversion runs but nothing is reported.
        if (locateListener != null) {
            if (isClickOkBtn) {
                locateListener.clickOkBtn(pageIndex, point.x, point.y, width, height);
            } else {
                locateListener.clickCancelBtn(pageIndex, point.x, point.y, width, height);
            }
        }
    }

    /**
     * Closes the popup only if it exists and is showing; read-only mode does nothing.
     */
    public void dismissPopWindow() {
        Log.d(TAG2, "dismissPopWindow(): called");
        if(isReadOnly) {
            return;
        }

        // Checking isShowing avoids dismissing a popup that is already closed.
        if(btnPopupWindow != null && btnPopupWindow.isShowing()) {
            btnPopupWindow.dismiss();
        }
    }

    /**
     * 计算弹出视图要显示的位置(锚点区域的下方，空间不足时显示在上方)
     *
     * @param anchorViewRect 锚点的view
     * @param popView        悬浮框视图
     */
    private int[] computePopupPosition(RectF anchorViewRect, View popView) {
        // Places the popup below the anchor rectangle, or above it with a 13 dp gap when the space
        // under the rectangle is smaller than the popup. Both placements are left-aligned with the
        // rectangle.
        int[] popWindowPos = new int[2];
        int anchorViewHeight = (int) (anchorViewRect.bottom - anchorViewRect.top);
        int screenHeight = getHeight();

        // measure(0, 0) passes UNSPECIFIED specs, so the height is the popup's natural height.
        popView.measure(0, 0);
        int popViewHeight = popView.getMeasuredHeight();

        // 判断是显示在上方还是下方
        boolean isNeedShowUp = (screenHeight - anchorViewRect.top - anchorViewHeight < popViewHeight);
        // Example: view height 1000, rectangle top 850 and height 100 leave 50 pixels, less than a
        // 120-pixel popup, so it goes above at 850 - 120 - 13dp.
        if (isNeedShowUp) {
            // Extra gap applied only when the popup sits above the rectangle.
            int dp13 = SPLayoutUtil.dip2px(mContext, 13.0f);

            popWindowPos[0] = (int) anchorViewRect.left;
            popWindowPos[1] = (int) anchorViewRect.top - popViewHeight - dp13;
        } else {
            popWindowPos[0] = (int) anchorViewRect.left;
            // Below: the popup's top touches the rectangle's bottom.
            popWindowPos[1] = (int) anchorViewRect.top + anchorViewHeight;
        }
        return popWindowPos;
    }

    /**
     * 开启Area区域手写
     */
    public void openAreaHandwrite(Context context) {
        // Opens region handwriting by placing a new AreaView over the whole view, replacing any
        // earlier one.
        Log.d(TAG2, "openAreaHandwrite(): called");
        if(isReadOnly) {
            return;
        }

        // The base back-press handling runs before the area view is installed.
        super.onBackPressed();
        // Keeps a single area overlay.
        if(areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }

        // The area view gets this view's current size, so it should be opened after layout.
        areaView = new AreaView(context,IAppPDFView.this, getWidth(), getHeight());
        rootLayout.addView(areaView);
        areaView.getAreaFrameRect();
    }

    /**
     * 关闭Area区域手写
     */
    public void closeAreaHandwrite() {
        // Removes the area overlay without saving anything.
        Log.d(TAG2, "closeAreaHandwrite(): called");

        if(isReadOnly) {
            return;
        }

        if(areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }
    }

    /**
     * 关闭Area区域手写,并保存手写信息到PDF文档中去
     *
     * @param pdfHandwriteView 当前显示的手写文档
     */
    public void closeAreaHandwrite(final PDFHandWriteView pdfHandwriteView, final boolean needAddSignature) {
        // Saves the handwriting made in the region frame as an image or as vector data, then
        // removes the area overlay at once; the save itself finishes later in an AsyncTask.
        Log.d(TAG2, "closeAreaHandwrite(): called");

        if(isReadOnly) {
            return;
        }

        // With no open area there is no frame to save into.
        if(areaView == null) {
            return;
        }

        // Same selection rule as doSaveSignByFieldName; the frame rectangle is read here, before
        // the area view is removed below.
        if (!handwriteEnabled && !hasPendingAnnotation || pdfHandwriteView.getPenType() != 0) {
            saveHandwriteAsImage(pdfHandwriteView, needAddSignature, areaView.getFloatFrameRect());
        } else if(mDocType == SPView.DocType.PDF) {
            // The vector path is PDF-only; OFD only shows a toast.
            saveHandwriteAsVector(pdfHandwriteView, needAddSignature, areaView.getFloatFrameRect());
        } else if(mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
        }

        // Removal happens right after the save is started, so the task works with the rectangle
        // captured above, not with the view.
        rootLayout.removeView(areaView);
        areaView = null;
    }

    /**
     * Saves region handwriting as a vector stamp. The frame is converted to page user space, and
     * the strokes are scaled by the larger of the width and height overflow ratios.
     */
    private void saveHandwriteAsVector(final PDFHandWriteView pdfHandwriteView, final boolean needAddSignature, final RectF areaRectF) {
        // The progress dialog wraps the background write and closes before the refresh and the
        // listener callback.
        AsyncTask<Void, Void, Void> saveAreaVector = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            // Written in doInBackground and read in onPostExecute; AsyncTask makes fields set in
            // the background step visible in onPostExecute.
            int pageIndex;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "提示", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The frame's top-left view point decides the page.
                pageIndex = pdfView.pageIndexFromPoint(areaRectF.left, areaRectF.top);
                RectF writeRectF = pdfHandwriteView.getAdjustiveCoordinatesRect(1.0f);

                SPRect pageRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);

                // Page units per view pixel from the crop width. Example: 540 over 1080 gives 0.5.
                float scale = pageRect.width() / pdfView.getWidth();
                float areaRectWidth = areaRectF.width() * scale;
                float areaRectHeight = areaRectF.height() * scale;


                long rotate = pdfDoc.getPageRotate(pageIndex);
                rotate = rotate % 360;

                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;

                // Writing size in page units, compared with the frame size below.
                float nWidth = writeRectF.width() * scale;
                float nHeight = writeRectF.height() * scale;

                // Example: writing 300 by 75 units in a 200-by-100 frame gives ratios 1.5 and
                // 0.75, and 1.5 is passed.
                float wRatio = nWidth / areaRectWidth;
                float hRatio = nHeight / areaRectHeight;
                // The last arguments are zero offsets, the chosen ratio and the page rotation
                // modulo 360.
                String vector = pdfHandwriteView.getVertorInfo(pdfView.getWidth(), density, pdfView.getZoom(), pageRect.width(),
                        writeRectF.left, writeRectF.bottom, 0.0f, 0.0f, Math.max(wRatio, hRatio), (int) rotate);

                // Bottom-left and top-right view corners are converted separately to user space.
                PointF pointMinF = new PointF(areaRectF.left, areaRectF.bottom);
                PointF pointMaxF = new PointF(areaRectF.right, areaRectF.top);

                // Conversion can flip axes (PDF user space has y pointing up, and rotation changes
                // more), so the swaps below restore min and max order.
                pdfView.coordinateViewToUser(pageIndex, pointMinF);

                pdfView.coordinateViewToUser(pageIndex, pointMaxF);

                float fTmp = 0.0f;
                // Swaps keep x and y ascending so the rectangle is [llx, lly, urx, ury].
                if (pointMinF.x > pointMaxF.x) {
                    fTmp = pointMinF.x;
                    pointMinF.x = pointMaxF.x;
                    pointMaxF.x = fTmp;
                }

                if (pointMinF.y > pointMaxF.y) {
                    fTmp = pointMinF.y;
                    pointMinF.y = pointMaxF.y;
                    pointMaxF.y = fTmp;
                }

                SPPage page = pdfDoc.getPages().getPage(pageIndex);
                if (page != null) {
                    // Stamp annotation that carries the vector strokes.
                    SPAnnotation stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    //批注是否需要设置混合模式
                    if(isMultiplyBlendMode) {
                        stamp.setBlendMode("Multiply");
                    }
                    String userName = getUserName();
                    stamp.setTitle(userName);
                    // Region saves always use mUniqueName.
                    stamp.setUniqueName(mUniqueName);
                    float[] rect = new float[4];
                    rect[0] = pointMinF.x;
                    rect[1] = pointMinF.y;
                    rect[2] = pointMaxF.x;
                    rect[3] = pointMaxF.y;
                    stamp.setRect(rect);
                    // The vector data spans exactly the normalized frame rectangle.
                    stamp.setVertorData(pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y, vector);
                    stamp.setAnnotID(null);
                    stamp.updateAppearance();
                    page.free();
                    pdfDoc.refreshPage(pageIndex, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                progressDialog.dismiss();

                // Redraws the page found in the background step.
                pdfView.refresh(pageIndex);

                // Clears the strokes once they are stored, so a later save does not insert them
                // again.
                pdfHandwriteView.doClearHandwriteInfo();
                if(mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };

        saveAreaVector.execute();
    }

    /**
     * Saves region handwriting as an image: JPEG for PDF stretched over the whole frame, or PNG
     * for OFD scaled down and centered inside the frame.
     */
    private void saveHandwriteAsImage(final PDFHandWriteView pdfHandwriteView, final boolean needAddSignature, final RectF areaRectF) {
        AsyncTask<Void, Void, Void> saveAreaImage = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            int pageIndex;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                long dateTaken = System.currentTimeMillis();
                String filepath = FILEDIR_PATH + "/tempsignatures/";
                String fileName = "";
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                // The frame's top-left decides the page, as in the vector path.
                pageIndex = pdfView.pageIndexFromPoint(areaRectF.left, areaRectF.top);
                RectF writeRectF = pdfHandwriteView.getAdjustiveCoordinatesRect(1.0f);
                // Exports only the strokes' bounding rectangle; saveBitmap2File recycles this
                // bitmap after writing it.
                Bitmap bitmap = pdfHandwriteView.exportToBitmapArea(writeRectF);
                // PDF images have no extension and are stored as JPEG.
                if(mDocType == SPView.DocType.PDF) {
                    fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString();
                    compressFormat = Bitmap.CompressFormat.JPEG;
                } else if(mDocType == SPView.DocType.OFD) {
                    // OFD images get a .png name and PNG compression, so transparency is kept.
                    fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString() + ".png";
                    compressFormat = Bitmap.CompressFormat.PNG;
                }
                // A write failure skips the insertion, but onPostExecute still refreshes, clears
                // and notifies.
                boolean saveFlag = saveBitmap2File(filepath + fileName, bitmap, compressFormat, true);
                // The PDF branch fills the whole frame, so the image is stretched to the frame's
                // aspect ratio.
                if (saveFlag) {
                    if(mDocType == SPView.DocType.PDF) {
                        Log.i(TAG2, "====writeRectF:(" + writeRectF.left + ", " + writeRectF.top +
                                ", " + writeRectF.right + ", " + writeRectF.bottom + ")");

                        Log.i(TAG2, "====areaRectF:(" + areaRectF.left + ", " + areaRectF.top +
                                ", " + areaRectF.right + ", " + areaRectF.bottom + ")");

                        // Same corner conversion and min/max swap as the vector path.
                        PointF pointMinF = new PointF(areaRectF.left, areaRectF.bottom);
                        PointF pointMaxF = new PointF(areaRectF.right, areaRectF.top);
                        pdfView.coordinateViewToUser(pageIndex, pointMinF);
                        pdfView.coordinateViewToUser(pageIndex, pointMaxF);

                        // After the swaps the rectangle is ordered lower-left to upper-right.
                        float fTmp = 0.0f;
                        if (pointMinF.x > pointMaxF.x) {
                            fTmp = pointMinF.x;
                            pointMinF.x = pointMaxF.x;
                            pointMaxF.x = fTmp;
                        }

                        if (pointMinF.y > pointMaxF.y) {
                            fTmp = pointMinF.y;
                            pointMinF.y = pointMaxF.y;
                            pointMaxF.y = fTmp;
                        }

                        float[] rect = new float[4];
                        rect[0] = pointMinF.x;
                        rect[1] = pointMinF.y;
                        rect[2] = pointMaxF.x;
                        rect[3] = pointMaxF.y;
                        // Passes mUniqueName and the save time; no annotInfo, so the default JSON
                        // is built.
                        insertImageAnnot(filepath + fileName, SPAnnotation.Image_Type.JPEG, rect, pageIndex, mUserName,
                                DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(), false, null, mUniqueName, null);

                    } else if(mDocType == SPView.DocType.OFD) {
                        Log.i(TAG2, "====writeRectF:(" + writeRectF.left + ", " + writeRectF.top +
                                ", " + writeRectF.right + ", " + writeRectF.bottom + ")");

                        Log.i(TAG2, "====areaRectF:(" + areaRectF.left + ", " + areaRectF.top +
                                ", " + areaRectF.right + ", " + areaRectF.bottom + ")");

                        // The OFD branch fits the image inside the frame instead of stretching it.
                        PointF p1 = new PointF();
                        PointF p2 = new PointF();

                        // Ratios of frame size to writing size per axis.
                        float xScale = areaRectF.width() / writeRectF.width();
                        float yScale = areaRectF.height() / writeRectF.height();

                        // The smaller ratio keeps the aspect ratio.
                        float scale = Math.min(xScale, yScale);

                        // Capped at 1, so small writing is never enlarged. Example: a 400-by-200
                        // frame and 200-by-200 writing give ratios 2 and 1, so scale 1 and size
                        // 200 by 200.
                        scale = Math.min(scale, 1.0f);

                        float newW = writeRectF.width() * scale;
                        float newH = writeRectF.height() * scale;

                        // Centered in the frame; negative slack is clamped to 0. In the example p1
                        // = (left + 100, top + 0).
                        p1.x = Math.max((areaRectF.width() - newW) / 2.0f, 0.0f) + areaRectF.left;
                        p1.y = Math.max((areaRectF.height() - newH) / 2.0f, 0.0f) + areaRectF.top;
                        p2.x = p1.x + newW;
                        p2.y = p1.y + newH;


                        // OFD takes page coordinates, not PDF user space.
                        pdfView.coordinateViewToPage(pageIndex, p1);
                        pdfView.coordinateViewToPage(pageIndex, p2);

                        float[] rect = new float[4];
                        rect[0] = p1.x;
                        rect[1] = p1.y;
                        rect[2] = p2.x;
                        rect[3] = p2.y;
                        // Uses the PNG type to match the file written above.
                        insertImageAnnot(filepath + fileName, SPAnnotation.Image_Type.PNG, rect, pageIndex, mUserName,
                                DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(), false, null, mUniqueName, null);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                progressDialog.dismiss();

                // Refreshes the page found in doInBackground.
                pdfView.refresh(pageIndex);

                // Clears the drawn strokes after saving.
                pdfHandwriteView.doClearHandwriteInfo();
                if(mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };
        saveAreaImage.execute();
    }

    /**
     * Inserts a sound annotation recorded in sound at the tapped view point (x, y), converted to
     * page user space.
     */
    public void doSaveSoundAnnot(Annotation sound, float x, float y) {
        Log.d(TAG2, "doSaveSoundAnnot(): called");

        if(isReadOnly) {
            return;
        }

        // All sound parameters come from the Annotation object; the numeric ones are narrowed to
        // int.
        String createTime = sound.getCurDateTime();
        byte[] data = sound.getSoundData();
        String fileName = sound.getUnType();
        int bitspersample = (int) sound.getSoundBitspersample();
        int rate = (int) sound.getSoundRate();
        int channels = (int) sound.getSoundChannels();
        String userName = sound.getAuthorName();
        // The view point decides the page before the coordinate conversion.
        int pageNo = pdfView.pageIndexFromPoint(x, y);
        PointF p = new PointF(x, y);
        // p is converted in place from view to user space.
        pdfView.coordinateViewToUser(pageNo, p);

        // Writes the 0-based page index back into the Annotation as a string, so callers can find
        // it later.
        sound.setPageNo(String.valueOf(pageNo));
        // getUnType supplies the file name stored in the annotation's info JSON.
        insertSoundAnnotation(fileName, pageNo, p.x, p.y, userName, data, rate, channels, bitspersample, createTime, sound.getUniqueName());
    }


    /**
     * 插入文本标注
     */
    public void doSaveTextAnnot(Annotation text, float x, float y) {
        // Adds a yellow note icon centered on the tapped view point, sized by page width relative
        // to 595 units. Only PDF.
        Log.d(TAG2, "doSaveTextAnnot(): called");

        if(isReadOnly) {
            return;
        }

        if(mDocType == SPView.DocType.PDF) {
            // The tap's page is used for both the annotation and the conversion.
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);

            annot.setTitle(text.getAuthorName());
            annot.setCreationDate(text.getCurDateTime());
            annot.setContents(text.getAnnoContent());

            // The tap point is converted to user space and becomes the icon's center.
            PointF pt = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pt);

            // Half-sizes 10 and 9 scaled by width / 595. Example: width 595 gives a 20-by-18 icon
            // and width 1190 gives 40 by 36.
            float actWidth = page.getWidth();
            float ratio = 595.0f / actWidth;
            int wOffset = Math.round(10.0f / ratio);
            int hOffset = Math.round(9.0f / ratio);
            float[] rect = new float[4];
            // The icon is centered on the tap rather than anchored at a corner.
            rect[0] = pt.x - wOffset;
            rect[1] = pt.y - hOffset;
            rect[2] = pt.x + wOffset;
            rect[3] = pt.y + hOffset;
            annot.setRect(rect);
            annot.setRotation(page.getRotation());
            // RGB components from 0 to 1; (1, 1, 0) is yellow.
            annot.setColor(new float[]{1.0f, 1.0f, 0.0f});
            annot.setBorderWidth(0);
            annot.setAnnotID(null);
            // Unique name from the Annotation, or mUniqueName when empty.
            if (!TextUtils.isEmpty(text.getUniqueName())) {
                annot.setUniqueName(text.getUniqueName());
            } else {
                annot.setUniqueName(mUniqueName);
            }
            annot.updateAppearance();
            page.free();
            // The document refresh comes after free, then the screen refresh.
            pdfDoc.refreshPage(pageIndex, false);

            // Unlike the insert* methods, this one refreshes the screen itself.
            pdfView.refresh(pageIndex);
        } else if(mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入文本注释功能。");
        }
    }

    /**
     * 插入文本标注(扩大热区)
     */
    public void doSaveTextAnnot(Annotation text, float x, float y, int expand) {
        // Like the other doSaveTextAnnot but with half-sizes enlarged by expand units before width
        // scaling. It has no document-type check and uses pdfDoc directly.
        Log.d(TAG2, "doSaveTextAnnot(): called");

        if(isReadOnly) {
            return;
        }

        // The page comes from the tap point, as in the other overload.
        int pageIndex = pdfView.pageIndexFromPoint(x, y);
        SPPage page = pdfDoc.getPages().getPage(pageIndex);
        SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);

        annot.setTitle(text.getAuthorName());
        annot.setCreationDate(text.getCurDateTime());
        annot.setContents(text.getAnnoContent());

        PointF pt = new PointF(x, y);
        pdfView.coordinateViewToUser(pageIndex, pt);

        float actWidth = page.getWidth();
        float ratio = 595.0f / actWidth;
        // Example: expand 5 on a 595-unit page gives a 30-by-28 icon.
        int wOffset = Math.round( (10 + expand) / ratio);
        int hOffset = Math.round((9 + expand) / ratio);
        float[] rect = new float[4];
        rect[0] = pt.x - wOffset;
        rect[1] = pt.y - hOffset;
        rect[2] = pt.x + wOffset;
        rect[3] = pt.y + hOffset;
        annot.setRect(rect);
        annot.setRotation(page.getRotation());
        annot.setColor(new float[]{1.0f, 1.0f, 0.0f});
        annot.setBorderWidth(0);
        // Unlike the other overload, this one also sets the line-feed flag to 1.
        annot.setFreeTextLineFeed(1);
        annot.setAnnotID(null);
        if (!TextUtils.isEmpty(text.getUniqueName())) {
            annot.setUniqueName(text.getUniqueName());
        } else {
            annot.setUniqueName(mUniqueName);
        }
        annot.updateAppearance();
        page.free();
        pdfDoc.refreshPage(pageIndex, false);

        pdfView.refresh(pageIndex);
    }

	/**
	 * Path handed to AppRegister by registerApp; set through setOfflineUrl.
	 */
	private String currentFilePath;

    /**
     * 添加打字机批注并返回批注对象，不释放页面。
     */
    public Object doSaveFreeTextAnnotNotFree(Annotation text,float x, float y) {
        // Adds a free-text annotation at the tapped point and returns it with its page still
        // loaded, so the caller can keep editing it. The PDF page is refreshed without being
        // freed.
        Log.d(TAG2, "doSaveFreeTextAnnot(): called");
        if (isReadOnly) {
            return null;
        }

        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            // A null from addAnnotation ends the method with null before any property is set.
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (annot == null) {
                return null;
            }

            annot.setTitle(text.getAuthorName());
            annot.setCreationDate(text.getCurDateTime());
            annot.setContents(text.getAnnoContent());
            // Starts the annotation outside edit mode.
            annot.setEditTextStatus(false);

            PointF pt = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pt);
            // A 12-unit square anchored at the converted tap point; the library builds the final
            // look in updateAppearance.
            float[] rect = new float[]{pt.x, pt.y, pt.x + 12, pt.y + 12};
            annot.setRect(rect);

            // Channels 0 to 255 become 0 to 1. Example: 0xFF3366CC gives 0.2, 0.4 and 0.8.
            int color = text.getAnnotFontColor();
            float r = Color.red(color) / 255f;
            float g = Color.green(color) / 255f;
            float b = Color.blue(color) / 255f;
            annot.setFontColor(r, g, b);

            int size = text.getAnnotFontSize();
            annot.setFontSize(size);

            annot.setRotation(page.getRotation());
            annot.setBorderWidth(0);

            // Same unique-name fallback as the other annotation inserts.
            if (!TextUtils.isEmpty(text.getUniqueName())) {
                annot.setUniqueName(text.getUniqueName());
            } else {
                annot.setUniqueName(mUniqueName);
            }
            annot.setFreeTextLineFeed(1);
            annot.setAnnotID(null);
            annot.updateAppearance();
            // refreshPageNotFree together with the missing page.free keeps the page loaded for the
            // returned annotation.
            pdfDoc.refreshPageNotFree(pageIndex, false);
            pdfView.refresh(pageIndex);
            // Returned as Object; the PDF path gives an SPAnnotation and every other path gives
            // null.
            return annot;
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入打字机注释功能。");
        }
        return null;
    }

    /**
     * Adds a free-text annotation; PDF takes the same property steps as the NotFree variant but
     * frees the page, and OFD goes to addOfdFreeText.
     */
    public void doSaveFreeTextAnnot(Annotation text,float x, float y) {
        Log.d(TAG2, "doSaveFreeTextAnnot(): called");
        if (isReadOnly) {
            return;
        }

        // Same setup as doSaveFreeTextAnnotNotFree without the edit-status call.
        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (annot == null) {
                return;
            }

            annot.setTitle(text.getAuthorName());
            annot.setCreationDate(text.getCurDateTime());
            annot.setContents(text.getAnnoContent());

            PointF pt = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pt);
            // A 12-unit initial square at the converted tap point.
            float[] rect = new float[]{pt.x, pt.y, pt.x + 12, pt.y + 12};
            annot.setRect(rect);

            int color = text.getAnnotFontColor();
            float r = Color.red(color) / 255f;
            float g = Color.green(color) / 255f;
            float b = Color.blue(color) / 255f;
            annot.setFontColor(r, g, b);

            int size = text.getAnnotFontSize();
            annot.setFontSize(size);

            annot.setRotation(page.getRotation());
            annot.setBorderWidth(0);
            annot.setFreeTextLineFeed(1);
            annot.setAnnotID(null);
            if (!TextUtils.isEmpty(text.getUniqueName())) {
                annot.setUniqueName(text.getUniqueName());
            } else {
                annot.setUniqueName(mUniqueName);
            }
            annot.updateAppearance();
            // The page is freed here, so the annotation is not handed back to the caller.
            page.free();
            pdfDoc.refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        } else if (mDocType == SPView.DocType.OFD) {
            // OFD free text is built from text subnodes in page coordinates.
            addOfdFreeText(text, x, y);
        }
    }

    /**
     * Builds an OFD free-text annotation in page coordinates. Its box is estimated from the font
     * size and character count, and each line becomes its own text subnode.
     */
    private void addOfdFreeText(Annotation text,float x, float y) {
        int pageIndex = pdfView.pageIndexFromPoint(x, y);
        KgOfdPage page = ofdDoc.getPages().getPage(pageIndex);
        page.load();
        // A null annotation returns without freeing the page that was just loaded.
        KgOfdAnnotation annot = page.addAnnotation(KgOfdAnnotSubType.KRC_ANNOT_TYPE_FREE_TEXT);
        if (annot == null) {
            return;
        }
        // Marks the OFD document modified; saving and isDocumentModified read this flag.
        ofdDoc.setModified(true);
        annot.setTitle(text.getAuthorName());
        annot.setCreationDate(text.getCurDateTime());
        PointF pt = new PointF(x, y);
        // OFD uses page coordinates, unlike the PDF paths, which use user space.
        pdfView.coordinateViewToPage(pageIndex, pt);
        String textContent = text.getAnnoContent();
        int size = text.getAnnotFontSize();
        int color = text.getAnnotFontColor();
        // Splits on LF or CRLF; String.split drops trailing empty lines, so a final newline adds
        // no line.
        String[] lines = textContent.split("\\r?\\n");
        // More than one line takes the subnode path; a single line uses the annotation's own text
        // properties.
        if (lines.length > 1) {
            // Font size in points turned into a 96-per-inch unit: size / 72 * 96. Example: size 12
            // gives 16.
            float fontWidth = (size / 72f) * 96;
            float height = fontWidth * lines.length;
            float width = 0;
            for (int i = 0; i < lines.length; i++) {
                float curLineWidth = fontWidth * lines[i].length();
                width = Math.max(width, curLineWidth);
            }

            // Width is 16 times the longest line's character count, height 16 times the line count
            // plus 0.86 of the size for the last line's descent.
            float[] rect = new float[]{pt.x, pt.y, pt.x + width, pt.y + height + size * 0.86f};

            annot.setAnnotRect(rect);
            // Every subnode receives the same overall rectangle; only its text position differs.
            for (int i = 0; i < lines.length; i++) {
                // Each line is a separate TextObject subnode addressed by its node ID.
                long nodeId = annot.annotAppendSubNode("TextObject");
                annot.setAnnotRectWithId(rect, nodeId);

                annot.setAnnotContentsWithId(lines[i], nodeId);
                annot.setAnnotFontWithId("黑体", nodeId);
                annot.setAnnotFontSizeWithId(size, nodeId);
                annot.setAnnotColorWithId(color, nodeId);
                annot.setAnnotTextCodePositionWithId(rect[0], rect[1] + i * fontWidth + 3, nodeId);
            }
        } else {
            // Single line example: "hello" at size 12 gives width 80 and height 16 + 10.32 =
            // 26.32.
            float origHeight = (size / 72f) * 96;
            float height = origHeight + size * 0.86f;
            // Width grows with the character count at one font size per character.
            float width = origHeight * textContent.length();

            float[] rect = new float[]{pt.x, pt.y, pt.x + width, pt.y + height};
            Log.i(TAG2, "====dosaveFreeText rect:[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]");
            annot.setAnnotRect(rect);
            annot.setAnnotFont("黑体");
            annot.setAnnotContents(textContent);
            annot.setAnnotFontSize(size);
            annot.setAnnotFontColor(color);
        }

        // Freed after all properties are set, then redrawn on screen.
        page.free();
        pdfView.refresh(pageIndex);
    }

    /**
     * 保存手写信息
     *
     * @param isRefresh 是否刷新界面
     */
    public void doSaveHandwriteInfo(boolean isRefresh, boolean isPng,PDFHandWriteView handWriteView) {
        // Saves the handwriting view's strokes as a vector stamp (PDF only) or as an image,
        // depending on the flags and the pen type.
        Log.d(TAG2, "doSaveHandwriteInfo(): called");
        if (isReadOnly) {
            return;
        }

        // Vector requires a flag and pen type 0; with any other pen type the image path runs.
        if ((hasPendingAnnotation || handwriteEnabled) && handWriteView.getPenType() == 0) {
            if (mDocType == SPView.DocType.PDF) {
                saveHandwriteAsync(isRefresh, handWriteView, null, -1);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            // areaRect null and page -1 let the image path size and place the image from the
            // strokes themselves.
            saveHandwriting(isRefresh, isPng, handWriteView, null, -1);
        }
    }

    /**
     * Saves handwriting as a vector stamp in an AsyncTask; with a non-null areaRect the strokes
     * are scaled into that rectangle, otherwise they keep their own bounds.
     */
    @SuppressLint("WrongThread")
    private void saveHandwriteAsync(final boolean isRefresh,final PDFHandWriteView handWriteView, final Rect areaRect, final int pageNo) {
        AsyncTask<Void, Void, Integer> saveTask = new AsyncTask<Void, Void, Integer>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Stroke bounds in view pixels at scale 1.0.
                RectF rectF = handWriteView.getAdjustiveCoordinatesRect(1.0f);
                int pageIndex;
                // With page -1 the strokes' top-left view point decides the page.
                if (pageNo == -1) {
                    pageIndex = pdfView.pageIndexFromPoint(rectF.left, rectF.top);
                } else {
                    pageIndex = pageNo;
                }
                // Stored for onPostExecute, which refreshes this page and then resets the field.
                pendingPageIndex = pageIndex;

                long rotate = pdfDoc.getPageRotate(pageIndex);
                rotate = rotate % 360;
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;
                SPRect pageRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);
                float zoomFactor1;
                // For pages rotated by 90 or 270 the factor is width / height of the crop box.
                // Example: 595 by 842 gives about 0.707; other rotations use 1.
                if (rotate == 90 || rotate == 270) {
                    zoomFactor1 = pageRect.width() / pageRect.height();
                } else {
                    zoomFactor1 = 1.0f;
                }
                // With a target area the factor becomes the larger overflow ratio of strokes to
                // area, replacing the rotation factor.
                if (areaRect != null) {
                    float wRatio = rectF.width() / areaRect.width();
                    float hRatio = rectF.height() / areaRect.height();
                    zoomFactor1 = Math.max(wRatio, hRatio);
                }

                PointF pointMinF;
                PointF pointMaxF;
                // The annotation spans the area when one is given, otherwise the stroke bounds.
                if (areaRect != null) {
                    pointMinF = new PointF(areaRect.left, areaRect.bottom);
                    pointMaxF = new PointF(areaRect.right, areaRect.top);
                } else {
                    pointMinF = new PointF(rectF.left, rectF.bottom);
                    pointMaxF = new PointF(rectF.right, rectF.top);
                }
                // Converted to user space, then sorted so the rectangle is lower-left to
                // upper-right.
                pdfView.coordinateViewToUser(pageIndex, pointMinF);
                pdfView.coordinateViewToUser(pageIndex, pointMaxF);

                // Same min/max normalization as the other save paths.
                float fTmp = 0;
                if (pointMinF.x > pointMaxF.x) {
                    fTmp = pointMinF.x;
                    pointMinF.x = pointMaxF.x;
                    pointMaxF.x = fTmp;
                }
                if (pointMinF.y > pointMaxF.y) {
                    fTmp = pointMinF.y;
                    pointMinF.y = pointMaxF.y;
                    pointMaxF.y = fTmp;
                }

                // Uses the on-screen page width rather than the whole view width, unlike
                // saveHandwriteDirect.
                float width = pdfView.getPageView1fBounds(pendingPageIndex).width();
                // All four stroke edges, the factor and the page rotation are passed to build the
                // vector string.
                String vector = handWriteView.getVertorInfo((int) width, density, pdfView.getZoom(), pageRect.width(), rectF.left, rectF.bottom, rectF.right, rectF.top, zoomFactor1, (int) rotate);
                SPPage page1 = pdfDoc.getPages().getPage(pageIndex);
                if (page1 != null) {
                    SPAnnotation stamp = page1.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    if (isMultiplyBlendMode) {
                        stamp.setBlendMode("Multiply");
                    }

                    String userName = getUserName();
                    stamp.setTitle(userName);
                    // annotInfo records the "Stamp" subtype and the user with an empty content
                    // path.
                    String annotInfo = annotInfo2Json("Stamp", userName, "", null);
                    stamp.setAnnotInfo(annotInfo);
                    stamp.setUniqueName(mUniqueName);
                    float[] rect = new float[]{pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y};
                    stamp.setRect(rect);
                    stamp.setVertorData(pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y, vector);
                    stamp.setAnnotID(null);
                    stamp.updateAppearance();
                    page1.free();
                    pdfDoc.refreshPage(pageIndex, false);
                }

                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The dialog closes before the refresh and the overlay cleanup.
                progressDialog.dismiss();
                Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 1");
                if (isRefresh) {
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 2");
                    pdfView.refresh(pendingPageIndex);
                }

                // Removing the overlay ends the handwriting session once its strokes are stored.
                if (overlayView != null) {
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 3");
                    handWriteView.doClearHandwriteInfo(); //清除handwriteview上暂存的画的笔迹
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 4");
                    rootLayout.removeView(overlayView);
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 5");
                    overlayView = null;
                }
                // Reset so a later save starts from no pending page.
                pendingPageIndex = -1;
                Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 6");
                if (mOnHandwritingSavedListener != null) {
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 7");
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };
        saveTask.execute();
    }


    /**
     * Same vector save as saveHandwriteAsync but on the calling thread with no dialog. It removes
     * views, so it must run on the UI thread, and it passes the whole view width to getVertorInfo.
     */
    private void saveHandwriteDirect(final boolean isRefresh,final PDFHandWriteView handWriteView, final Rect areaRect, final int pageNo) {
                RectF rectF = handWriteView.getAdjustiveCoordinatesRect(1.0f);
                int pageIndex;
                if (pageNo == -1) {
                    pageIndex = pdfView.pageIndexFromPoint(rectF.left, rectF.top);
                } else {
                    pageIndex = pageNo;
                }
                pendingPageIndex = pageIndex;

                long rotate = pdfDoc.getPageRotate(pageIndex);
                rotate = rotate % 360;
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;
                SPRect pageRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);
                float zoomFactor1;
                if (rotate == 90 || rotate == 270) {
                    zoomFactor1 = pageRect.width() / pageRect.height();
                } else {
                    zoomFactor1 = 1.0f;
                }
                if (areaRect != null) {
                    float wRatio = rectF.width() / areaRect.width();
                    float hRatio = rectF.height() / areaRect.height();
                    zoomFactor1 = Math.max(wRatio, hRatio);
                }

                PointF pointMinF;
                PointF pointMaxF;
                if (areaRect != null) {
                    pointMinF = new PointF(areaRect.left, areaRect.bottom);
                    pointMaxF = new PointF(areaRect.right, areaRect.top);
                } else {
                    pointMinF = new PointF(rectF.left, rectF.bottom);
                    pointMaxF = new PointF(rectF.right, rectF.top);
                }
                pdfView.coordinateViewToUser(pageIndex, pointMinF);
                pdfView.coordinateViewToUser(pageIndex, pointMaxF);

                float fTmp = 0;
                if (pointMinF.x > pointMaxF.x) {
                    fTmp = pointMinF.x;
                    pointMinF.x = pointMaxF.x;
                    pointMaxF.x = fTmp;
                }
                if (pointMinF.y > pointMaxF.y) {
                    fTmp = pointMinF.y;
                    pointMinF.y = pointMaxF.y;
                    pointMaxF.y = fTmp;
                }

                // The first argument is pdfView.getWidth(), where the async variant passes the
                // page view width.
                String vector = handWriteView.getVertorInfo(pdfView.getWidth(), density, pdfView.getZoom(), pageRect.width(), rectF.left, rectF.bottom, rectF.right, rectF.top, zoomFactor1, (int) rotate);
                SPPage page1 = pdfDoc.getPages().getPage(pageIndex);
                if (page1 != null) {
                    SPAnnotation stamp = page1.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    if (isMultiplyBlendMode) {
                        stamp.setBlendMode("Multiply");
                    }

                    String userName = getUserName();
                    stamp.setTitle(userName);
                    String annotInfo = annotInfo2Json("Stamp", userName, "", null);
                    stamp.setAnnotInfo(annotInfo);
                    stamp.setUniqueName(mUniqueName);
                    float[] rect = new float[]{pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y};
                    stamp.setRect(rect);
                    stamp.setVertorData(pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y, vector);
                    stamp.setAnnotID(null);
                    stamp.updateAppearance();
                    page1.free();
                    pdfDoc.refreshPage(pageIndex, false);
                }

                // Refresh, overlay removal and listener call happen inline, in the same order as
                // the async onPostExecute.
                if (isRefresh) {
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 2");
                    pdfView.refresh(pendingPageIndex);
                }

                if (overlayView != null) {
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 3");
                    handWriteView.doClearHandwriteInfo(); //清除handwriteview上暂存的画的笔迹
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 4");
                    rootLayout.removeView(overlayView);
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 5");
                    overlayView = null;
                }
                pendingPageIndex = -1;
                Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 6");
                if (mOnHandwritingSavedListener != null) {
                    Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 7");
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
    }

    /**
     * 添加水印背景视图。
     */
    private void initViews() {
        new ViewGroup(mContext) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                int childCount = getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View child = getChildAt(index);
                    child.setVisibility(View.VISIBLE);
                    child.layout(0, 0, getWidth(), getHeight());
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int childCount = getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View child = getChildAt(index);
                    child.measure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        };

        // 底层主视图
        RelativeLayout mainLay = new RelativeLayout(mContext);
        ViewGroup.LayoutParams mainlp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLay.setLayoutParams(mainlp);

        // 水印视图
        View backgroundView = new View(mContext);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics = getResources().getDisplayMetrics();
        // Sized to the display's full pixel dimensions, not to this view.
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
        lp1.setMargins(0, 0, 0, 0);
        backgroundView.setLayoutParams(lp1);
        backgroundView.setBackgroundDrawable(SPLayoutUtil.getTextAnnotBG(mContext));

        // Added to rootLayout; the drawable comes from SPLayoutUtil.getTextAnnotBG.
        rootLayout.addView(backgroundView);
    }

    /**
     * Stores a flag that the inherited view code reads.
     */
    public void hideLongPressRect(boolean isHide){
        this.isHideLongPressRect = isHide;
    }

    /**
     * Stores whether annotations may be dragged; read elsewhere in the inherited view.
     */
    public void setCanMoveAnnot(boolean isCanMove){
        this.isCanMoveAnnot = isCanMove;
    }

    /**
     * 设置是否隐藏批注提示toast
     */
    public void hideAnnotToast(boolean isHide){
        // Stores whether annotation hint toasts are suppressed.
        isHideAnnotToast = isHide;
    }

    private boolean statusFlag;
    private boolean optionFlag;

	/**
	 * 在PDF页面上添加签名域并签名
	 *
	 * @param l 添加签名的位置的左侧
	 * @param t 添加签名的位置的顶部
	 * @param mWidth 位置的宽度
	 * @param mHeight 位置的高度
	 * @param pageIndex 页码
	 * @param mPath 签名图片路径
	 * @param mLocation 需要设置的签名位置信息
	 * @param isp isp值
     */
	private void addSignatureField(float l, float t,float mWidth,float mHeight, int pageIndex,
			String mPath, String mLocation, String isp) {
		// Adds a PDF signature field at [l, t, l + mWidth, t + mHeight] with the image as its
		// appearance, then signs through SignatureUtil. It also refreshes both the document page
		// and the screen.
		float[] rect = new float[] { l, t, l + mWidth, t + mHeight };
		// A test signature over fixed bytes decides whether a field is created at all.
		byte[] data = "123".getBytes();
		byte[] sig = SignatureUtil.getInstance().sign(data);
		// null from the signer shows the SIGNATURE_ERROR toast and adds no field.
		if(sig != null) {
			SPFields sps = pdfDoc.getFields();
			SPField sf = sps.createFormField(SPFields.FieldType.SIGNATURE);
			// Numbered after the existing signatures. Example: 2 existing gives "Signature3".
			sf.setName("Signature" + (sps.getSignatureCount() + 1L));
			// The property string prepared by ISPUtils in the caller is stored on the field.
			sf.setISP(isp);
			SPPage p = pdfDoc.getPages().getPage(pageIndex);
			// addField returns the widget annotation that carries the field's rectangle and
			// appearance.
			SPAnnotation fieldAnnot = p.addField(sf);
			fieldAnnot.setTitle(getUserName());
			fieldAnnot.setRect(rect);
			fieldAnnot.setBlendMode("Multiply");
			// The SIG appearance type with a JPEG image drawn from mPath.
			fieldAnnot.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, mPath);
			SPSignature ss = sf.createSignature();
			if(null != ss) {
				if(!TextUtils.isEmpty(mLocation)){
					ss.setLocation(mLocation);
				}
				// The signer name comes from SignatureUtil's certificate subject.
				ss.setName(SignatureUtil.getInstance().getSubjectName());
				// Called with two empty strings; the signature is then written in PKCS#7 form.
				ss.signSavePKCS7("","");
			}
			// Document refresh followed by the screen refresh.
			pdfDoc.refreshPage(pageIndex,false);
			pdfView.refresh(pageIndex);
		}
		else{
			ToastUtils.showToast(mContext,SPStringConstant.SIGNATURE_ERROR);
		}
	}

    /**
     * 对PDF文件进行国密安全认证服务器盖章
     *
     * @param l 添加签名的位置的左侧
     * @param t 添加签名的位置的顶部
     * @param w 位置的宽度
     * @param h 位置的高度
     * @param pageIndex 页码
     * @param mPath     盖章图片路径
     * @param mLocation 需要设置的盖章信息
     * @param signatureInfo 印章信息,包括印章数据、用户id、印章application等    
     * @param cert      印章对应的用户证书
     * @param url       安全认证服务器地址
     */
    public void doSaveGMSealForPDF(float l, float t, float w, float h, int pageIndex,
                          String mPath, String mLocation, SignatureInfo signatureInfo, byte[] cert, String url) throws Exception {
        // Adds a PDF signature field and signs it through a server with SM2/SM3. Certificate and
        // seal data are checked first, and the resulting signature is merged into the field.
        if (isReadOnly) return;
        if (signatureInfo != null) {
            // checkOFDSealData throws if the seal data is missing or malformed, stopping before
            // anything is changed.
            signatureInfo.checkOFDSealData();
            // The certificate is parsed as a DER X.509 structure; a non-sequence input throws
            // ClassCastException.
            ASN1InputStream ais = new ASN1InputStream(cert);
            X509CertificateStructure x509CertificateStructure = new X509CertificateStructure((ASN1Sequence) ais.readObject());
            // Both certificate checks throw on failure, so no field is created for a rejected
            // certificate.
            signatureInfo.checkCert(x509CertificateStructure);
            signatureInfo.checkCertIsInList(cert);

            float[] rect = new float[]{l, t, l + w, t + h};
            // The singleton is loaded with the sign type, seal, certificate, info and URL before
            // signing starts; pdfSignature reads these same values.
            SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.PDFGM);
            SignatureUtil.getInstance().setSealData(signatureInfo.getOFDSealData());
            SignatureUtil.getInstance().setGMCertData(cert);
            SignatureUtil.getInstance().setSignatureInfo(signatureInfo);
            SignatureUtil.getInstance().setServerUrl(url);
            // Fields are created only after every check has passed.
            SPFields sps = pdfDoc.getFields();
            SPField sf = sps.createFormField(SPFields.FieldType.SIGNATURE);
            sf.setName("Signature" + (sps.getSignatureCount() + 1L));
            // Builds the property string from the document and the seal info.
            String kgProperty = ISPUtils.getISPProperty(mContext, pdfDoc, signatureInfo);
            sf.setISP(kgProperty);
            SPPage p = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation fieldAnnot = p.addField(sf);
            fieldAnnot.setTitle(getUserName());
            fieldAnnot.setRect(rect);
            fieldAnnot.setBlendMode("Multiply");
            // The seal image becomes the signature appearance.
            fieldAnnot.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, mPath);
            SPSignature ss = sf.createSignature();
            if (null != ss) {
                // The signature name is the certificate's subject distinguished name.
                ss.setName(x509CertificateStructure.getSubject().toString());
                if(!TextUtils.isEmpty(mLocation)){
                    ss.setLocation(mLocation);
                }
                // signSaveSM2 runs the SM2 signing step; the signature bytes then come from
                // SignatureUtil.
                ss.signSaveSM2();
                // getGMSignatureData holds what pdfSignature stored; the merge result is only
                // logged.
                long success = ss.mergeSignature(SignatureUtil.getInstance().getGMSignatureData());
                Log.i(TAG, "====testDoSaveGMSealForPDF success:" + success);
                // free releases the native signature object.
                ss.free();
            }
            // Only the document page is refreshed; the caller refreshes the screen.
            pdfDoc.refreshPage(pageIndex, false);
        } else {
            // A null info throws instead of returning silently.
            throw new RuntimeException("印章信息为空！");
        }
    }

	/**
	 * 对PDF文件进行国标安全认证服务器盖章
	 *
	 * @param l 添加签名的位置的左侧
	 * @param t 添加签名的位置的顶部
	 * @param w 位置的宽度
	 * @param h 位置的高度
	 * @param pageIndex 页码
	 * @param mPath 盖章图片路径
	 * @param mLocation 需要设置的盖章位置信息
	 * @param signatureInfo 印章信息,包括印章数据、用户id、印章application等
	 * @param signUtil  国标盖章操作类
	 */
	public void doSaveGBSealForPDF(float l, float t, float w, float h, int pageIndex,
									  String mPath, String mLocation, SignatureInfo signatureInfo, ConnectStampSystemUtil signUtil) throws Exception {
		// Adds a PDF signature field and signs it through a stamp-system utility. Unlike the GM
		// variant, the certificate is taken from the returned signature and checked after signing.
		if (isReadOnly) return;
		if (signatureInfo != null) {
			// Seal data is checked up front; the certificate is not known yet.
			signatureInfo.checkOFDSealData();
			float[] rect = new float[]{l, t, l + w, t + h};
			// The PDFGB sign type makes pdfSignature call signUtil.textSign.
			SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.PDFGB);
			// The utility object is stored for pdfSignature to fetch.
			SignatureUtil.getInstance().setGBConnectStampUtil(signUtil);
			SignatureUtil.getInstance().setSealData(signatureInfo.getOFDSealData());
			SignatureUtil.getInstance().setSignatureInfo(signatureInfo);
			SPFields sps = pdfDoc.getFields();
			// Same field naming and property steps as the GM variant.
			SPField sf = sps.createFormField(SPFields.FieldType.SIGNATURE);
			sf.setName("Signature" + (sps.getSignatureCount() + 1L));
			String kgProperty = ISPUtils.getISPProperty(mContext, pdfDoc, signatureInfo);
			sf.setISP(kgProperty);
			SPPage p = pdfDoc.getPages().getPage(pageIndex);
			SPAnnotation fieldAnnot = p.addField(sf);
			fieldAnnot.setTitle(getUserName());
			fieldAnnot.setRect(rect);
			fieldAnnot.setBlendMode("Multiply");
			fieldAnnot.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, mPath);
			SPSignature ss = sf.createSignature();
			if (null != ss) {
				if(!TextUtils.isEmpty(mLocation)){
					ss.setLocation(mLocation);
				}
				// Signing stores its result through setGMSignatureData even in the PDFGB case.
				ss.signSaveSM2();
				// null means signing failed, either an exception inside pdfSignature or no
				// signature produced.
				byte[] signatureData = SignatureUtil.getInstance().getGMSignatureData();
				if(signatureData == null){
					// The field and its widget are deleted before throwing, so no unsigned field
					// is left in the document.
					sf.delete();
					fieldAnnot.delete();
					//如果签名数据为空
					throw  new RuntimeException("签名时发生错误！");
				} else{
					// The signature is an ASN.1 sequence whose element at index 1 is read as an
					// octet string holding the signer certificate.
					ASN1Sequence asn1 = ASN1Sequence.getInstance(signatureData);
					// The cast throws ClassCastException if element 1 is not an octet string.
					DEROctetString certificate = (DEROctetString)asn1.getObjectAt(1);
					byte[] cert = certificate.getOctets();
					ASN1InputStream ais = new ASN1InputStream(cert);
					X509CertificateStructure x509CertificateStructure = new X509CertificateStructure((ASN1Sequence) ais.readObject());
					// The same certificate checks as the GM variant, run after signing.
					signatureInfo.checkCert(x509CertificateStructure);
					signatureInfo.checkCertIsInList(cert);
					// The merge result is only logged; the native signature is freed next.
					long success = ss.mergeSignature(signatureData);
					Log.i(TAG, "====doSaveGBSealForPDF success:" + success);
					ss.free();
				}
			}
			pdfDoc.refreshPage(pageIndex, false);
		} else {
			throw new RuntimeException("印章信息为空！");
		}
	}

    /**
     * 按当前签名类型对数据进行签名
     *
     * @param data 签名数据
     * @return signature数据
     */
    public static byte[] pdfSignature(byte[] data) {
        // Static signing entry point. It branches on the sign type stored in SignatureUtil: SM3
        // digest and server signing (PDFGM), SM3 digest and stamp-system signing (PDFGB), or the
        // PKCS#7 signer otherwise.
        Log.d(TAG, "====pdfSignature");
        // The type set by the most recent doSave*Seal call decides the branch.
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        // The GM branch needs SignatureInfo, the certificate, the seal data and the server URL
        // already in the singleton.
        if(signType == SignatureUtil.SignType.PDFGM) {
            byte[] signature = null;
            SignatureInfo info = SignatureUtil.getInstance().getSignatureInfo();
            // Seal version "4" selects a different to-be-signed layout; info must not be null.
            String sealVersion = info.getSealVersion();
            byte[] cert = SignatureUtil.getInstance().getGMCertData();
            byte[] sealData = SignatureUtil.getInstance().getSealData();
            String url = SignatureUtil.getInstance().getServerUrl();
            // The seal bytes are read through a stream by Asn1EncodingFile.
            InputStream is = new ByteArrayInputStream(sealData);
            //1、构造一个SM3的实例
            SM3Digest S3 = new SM3Digest();
            //2、对源数据进行摘要
            S3.update(data, 0, data.length);
            //3、得到摘要
            byte[] sm3ResBuf = new byte[S3.getDigestSize()];
            // SM3 produces a 32-byte digest, written into sm3ResBuf.
            S3.doFinal(sm3ResBuf, 0);

            Asn1EncodingFile asn1File = null;

            // Timestamp pattern year-month-day-hour-minute-second; a "Z" is appended when used.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            //时间 生成Date
            Date date = new Date();
            // Version 4 builds the to-be-signed data without the certificate; other versions
            // include cert.
            if(sealVersion.equals("4")) {
                asn1File = new Asn1EncodingFile(is,sm3ResBuf,"hash",df.format(date) + "Z");
            } else {
                asn1File = new Asn1EncodingFile(is,sm3ResBuf,cert,"hash",df.format(date) + "Z");
            }

            // The same version test chooses how the server result is wrapped.
            if(sealVersion.equals("4")) {
                try {
                    // The version 4 to-be-signed bytes are what the server signs.
                    byte[] toSignData = asn1File.getToSignDataV4();
                    // Remote signing with the key serial, URL and seal serial; the result carries
                    // a Base64 signature and a Base64 certificate.
                    CertificateInfo certificateInfo = SignatureServer.sign(info.getKeySN(), url, info.getSignSN(), toSignData);
                    String signResult = certificateInfo.getSignResult();
                    String certContext = certificateInfo.getCertContext();
                    Log.i(TAG, "====pdfSignature certContext:" + certificateInfo.getCertContext());
                    Log.i(TAG, "====pdfSignature signResult:" + signResult);
                    // Both server strings are Base64-decoded.
                    byte[] bcerSig = Base64.decode(signResult, Base64.DEFAULT);
                    byte[] bcerData = Base64.decode(certContext, Base64.DEFAULT);
                    // Version 4 wraps the to-be-signed data, the certificate returned by the
                    // server and the signature.
                    asn1File = new Asn1EncodingFile(toSignData, bcerData, bcerSig);
                    signature = asn1File.getDatFileDataV4();
                    // Stored so doSaveGMSealForPDF can merge it after signSaveSM2.
                    SignatureUtil.getInstance().setGMSignatureData(signature);
                } catch (IOException e) {
                    // An IOException stores null and the method returns null.
                    SignatureUtil.getInstance().setGMSignatureData(null);
                    e.printStackTrace();
                }
            } else {
                try {
                    // Non-4 versions wrap only the to-be-signed data and the signature; the
                    // certificate is already inside.
                    byte[] toSignData = asn1File.getToSignData();
                    CertificateInfo certificateInfo = SignatureServer.sign(info.getKeySN(), url, info.getSignSN(), toSignData);
                    String signResult = certificateInfo.getSignResult();
                    String certContext = certificateInfo.getCertContext();
                    Log.i(TAG, "====pdfSignature certContext:" + certificateInfo.getCertContext());
                    Log.i(TAG, "====pdfSignature signResult:" + signResult);
                    byte[] bcerSig = Base64.decode(signResult, Base64.DEFAULT);
                    Base64.decode(certContext, Base64.DEFAULT);
                    // The decoded certificate from the line above is not kept for this layout.
                    asn1File = new Asn1EncodingFile(toSignData, bcerSig);
                    signature = asn1File.getDatFileData();
                    SignatureUtil.getInstance().setGMSignatureData(signature);
                } catch (IOException e) {
                    SignatureUtil.getInstance().setGMSignatureData(null);
                    e.printStackTrace();
                }
            }
            return signature;
        }
        else if(signType == SignatureUtil.SignType.PDFGB) {
            // The GB branch signs the SM3 digest through the stamp-system utility.
            byte[] signature = null;
            //1、构造一个SM3的实例
            SM3Digest S3 = new SM3Digest();
            //2、对源数据进行摘要
            S3.update(data, 0, data.length);
            //3、得到摘要
            byte[] sm3ResBuf = new byte[S3.getDigestSize()];
            // Same 32-byte SM3 digest as the GM branch.
            S3.doFinal(sm3ResBuf, 0);
            try {
                // The utility stored by doSaveGBSealForPDF.
                ConnectStampSystemUtil signUtil = SignatureUtil.getInstance().getGBConnectStampUtil();
                // Signs the digest and returns a Base64 signature in the certificate info.
                CertificateInfo certificateInfo = signUtil.textSign(sm3ResBuf);
                String signatureBase64 = certificateInfo.getGbSignature();
                Log.i(TAG, "====pdfSignature GB signatureBase64:" + signatureBase64);
                KGBase64 mBase64 = new KGBase64();
                // Decoded with KGBase64 rather than android.util.Base64.
                signature = mBase64.decode(signatureBase64);
                // Stored with the same setter the GM path uses; doSaveGBSealForPDF reads it back.
                SignatureUtil.getInstance().setGMSignatureData(signature);
            }catch (NoSuchAlgorithmException e) {
                // Each listed exception stores null, so the caller sees a failure and deletes the
                // field.
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            }catch (UnsupportedEncodingException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (JSONException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (IOException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            }
            return signature;
        }
        // Every other sign type signs with the PKCS#7 signer.
        return SignatureUtil.getInstance().signP7Old(data);
    }

    /**
     * 获取签名数据预留长度；国密、国标签名为印章数据长度加8192
     *
     * @return signature数据长度
     */
    public static int getPDFSignatureLength() {
        // Returns how many bytes to reserve for the signature: seal length plus 8192 for GM and
        // GB, or SignatureUtil's length otherwise.
        Log.d(TAG, "====getPDFSignatureLength");
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        // Both server types reserve by seal size.
        if(signType == SignatureUtil.SignType.PDFGM || signType == SignatureUtil.SignType.PDFGB) {
            byte[] sealData = SignatureUtil.getInstance().getSealData();
            Log.d(TAG, "====getPDFSignatureLength sealData len:" + sealData.length);
            // Example: a 3000-byte seal reserves 11192 bytes.
            int len = sealData.length + 8192;
            Log.d(TAG, "====getPDFSignatureLength len:" + len);
            return len;
        }
        // Other types use the fixed length from SignatureUtil.
        return SignatureUtil.getInstance().getLength();
    }

    /**
     * OFD签名，按当前签名模式生成签章数据
     *
     * @return 签名数据
     */
    public static byte[] ofdSignature(
            byte[] sealData, byte[] ofdProperty, byte[] digestData,
            byte[] signMethod, byte[] signDataTime
    ){
        // Static OFD signing callback. It builds and signs the seal structure in either server or
        // local mode and returns the final bytes, or null on any failure.
        Log.i(TAG, "====ofd signature called!");
        // The seal bytes are read through a stream; the document property and time arrive as bytes
        // and become Strings.
        InputStream zis = new ByteArrayInputStream(sealData);
        String docProperty = new String(ofdProperty);
        String time = new String(signDataTime);
        byte[] toSignData = null;
        byte[] signData = null;
        byte[] dealSignData = null;
        byte[] finalSealData = null;
        // The sign mode, not the sign type, decides the OFD branch.
        SignatureUtil.SignMode signMode = SignatureUtil.getInstance().getMode();
        // Server mode: fetch the certificate, build the data to sign, sign remotely, then wrap the
        // result.
        if(signMode == SignatureUtil.SignMode.OFDMGSYS) {
            try {
                String authcode = OfdServerSignInfo.getInstance().getAuthcode();
                String keysn = OfdServerSignInfo.getInstance().getKeysn();
                String getCerUrlPath = OfdServerSignInfo.getInstance().getCerUrlPath();
                String urlPath = OfdServerSignInfo.getInstance().getSignUrlPath();
                // Any of the four server settings being null skips signing and returns null.
                if(authcode != null && keysn != null && getCerUrlPath != null && urlPath != null) {
                    // The certificate string from the server is Base64-decoded.
                    String cerStr = SignatureServer.ofdServerGetCer(getCerUrlPath, keysn, authcode);
                    byte[] cerDataNew = Base64.decode(cerStr, Base64.DEFAULT);
                    // The to-be-signed structure includes the seal, digest, certificate, document
                    // property and time.
                    Asn1EncodingFile asn1 = new Asn1EncodingFile(zis, digestData, cerDataNew, docProperty, time);
                    toSignData = asn1.getToSignData();
                    // The server returns a Base64 signature, decoded on the next line.
                    String signStr = SignatureServer.ofdServerSign(urlPath, keysn, authcode, toSignData);
                    signData = Base64.decode(signStr, Base64.DEFAULT);
                    // ofdDealSignData reshapes the raw signature before it is wrapped.
                    dealSignData = SignatureUtil.getInstance().ofdDealSignData(signData);
                    Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(toSignData, dealSignData);
                    // The final seal structure holds the to-be-signed data and the processed
                    // signature.
                    finalSealData = asn1EncodingFile.getDatFileData();
                }
            } catch (Exception e) {
                // Any exception leaves finalSealData null.
                e.printStackTrace();
            }
        }
        else if(signMode == SignatureUtil.SignMode.OFDTEE) {
            // Local mode: the certificate and signature come from SignatureUtil instead of a
            // server.
            try {
                // The stored certificate bytes are Base64 text and are decoded here.
                byte[] cerByte = SignatureUtil.getInstance().getCert();
                byte[] cerDataNew = Base64.decode(cerByte, Base64.DEFAULT);
                Asn1EncodingFile asn1 = new Asn1EncodingFile(zis, digestData, cerDataNew, docProperty, time);
                toSignData = asn1.getToSignData();
                // The local signer's output is Base64-decoded like the server result.
                byte[] sign = SignatureUtil.getInstance().sign(toSignData);
                signData = Base64.decode(sign, Base64.DEFAULT);
                dealSignData = SignatureUtil.getInstance().ofdDealSignData(signData);
                Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(toSignData, dealSignData);
                finalSealData = asn1EncodingFile.getDatFileData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // null unless one of the branches completed.
        return finalSealData;
    }

    /**
     * Static callback that returns a fixed dotted object-identifier string as bytes in the
     * platform default charset.
     */
    public static byte[] ofdGetSignMethod(){
        Log.i(TAG, "====ofd getSignMethod called!");
        byte[] sm2SignMethod = "1.2.156.10197.1.501".getBytes();
        return sm2SignMethod;
    }

    /**
     * 保存OFD文档的电子签章
     *
     * @param signatureInfo 印章信息,包括印章数据、用户id、印章application等
     * @param cert 印章对应的用户证书
     * @param x 电子签章横坐标
     * @param y 电子签章纵坐标
     * @param pageNo 页码数
     * @throws IOException
     */
    public void doSaveOFDSeal( SignatureInfo signatureInfo, byte[] cert,int x,int y,int pageNo) throws IOException {
        // Signs an OFD document with a seal at (x, y) on pageNo after checking the seal and
        // certificate; a PDF only shows a toast.
        Log.d(TAG, "doSaveOFDSeal(): called");
        if (isReadOnly) return;
        if (signatureInfo != null) {
            // The check is on the document type, not on the seal contents.
            if(mDocType  == SPView.DocType.PDF){
                ToastUtils.showToast(mContext,"该方法仅支持对ofd文档做电子签章操作。");
            }else{
                // Throws if the seal data fails validation.
                signatureInfo.checkOFDSealData();
            // Same DER certificate parsing as the PDF GM path.
            ASN1InputStream ais = new ASN1InputStream(cert);
            X509CertificateStructure x509CertificateStructure = new X509CertificateStructure((ASN1Sequence) ais.readObject());
            signatureInfo.checkCert(x509CertificateStructure);
            signatureInfo.checkCertIsInList(cert);
            // The OFD library does the signing with the seal bytes and position.
            this.ofdDoc.docSign(signatureInfo.getOFDSealData(),x,y,pageNo);
            }
        } else {
            // A null info throws.
            throw new RuntimeException("印章信息为空！");
        }
    }
    /**
     * <p>插入金格电子签章，完成后通过onSealCompleteListener回调结果</p>
     *
     */
    public void doSaveKGSeal(String kgCert, String kgSign, String kgHash, String signPath, float kgWidth, float kgHeight,
                             float kgX, float kgY, int pageNo,
                                       SignatureInfo info, final OnInsertKGSealCompleteListener onSealCompleteListener) {
        // Inserts a seal annotation asynchronously and reports success and the result code through
        // onSealCompleteListener; an out-of-range page gives SEAL_ERROR_PAGENO_INVALID.
        Log.d(TAG,"doSaveKGSeal(): called");
        if(isReadOnly){
            return;
        }
        // The dialog is shown before the background insert and dismissed in onSealResult.
        AsyncTask<Void, Void, Integer> saveKGSealTask = new AsyncTask<Void, Void, Integer>() {
            ProgressDialog progressDialog ;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //显示插入电子签章进度对话框
                progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // The work is in a named helper so doInBackground stays one line.
                return saveKGSealInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer o) {
                // onPostExecute delegates to onSealResult, which dismisses the dialog and
                // notifies.
                onSealResult(o);
            }

            // Runs on the worker thread; it calls getCount, so pdfDoc must be open.
            protected Integer saveKGSealInBackground(Void... params) {
                // 页码越界
                if (pageNo < 0 || pageNo > pdfDoc.getPages().getCount()-1) {
                    // Valid pages are 0 to count minus 1. Example: with 5 pages, 5 is rejected.
                    return SEAL_ERROR_PAGENO_INVALID;
                }
                byte[] kgSealCert = null;
                byte[] kgSealSignValue = null;

                // Both strings must be non-empty; otherwise the certificate and signature bytes
                // stay null and go to insertKGSeal as null.
                if (kgCert != null && kgCert.length() != 0
                        && kgSign != null && kgSign.length() != 0) {

                    // The Base64 certificate is wrapped in PEM header and footer lines.
                    String newCertData = "-----BEGIN CERTIFICATE-----\n" + kgCert + "\n-----END CERTIFICATE-----\n";
                    try {
                        // Certificate and signature are encoded as UTF-16LE byte arrays.
                        kgSealCert = newCertData.getBytes("UTF-16LE");
                        kgSealSignValue = kgSign.getBytes("UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // [kgX, kgY, kgX + kgWidth, kgY + kgHeight] in user units.
                float[] aRect = new float[]{kgX, kgY, kgX + kgWidth, kgY + kgHeight};
                String seal_bitmap_path = signPath;//电子印章路径
                File file = new File(seal_bitmap_path);
                // The image file name becomes the annotation's unique name.
                String uniqueName = file.getName();

                long signer_time = System.currentTimeMillis();
                // The number of existing seals becomes the new seal's sequence index.
                int countSeals = countSeals(pdfDoc);
                // Info string built from the seal info, hash, time and index.
                String info2 = buildSealInfo(info,kgHash,signer_time,countSeals);

                SPPage aPage = pdfDoc.getPages().getPage(pageNo);
                SPAnnotation insertFormAnnot = aPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);//电子印章
                // Rotation is copied from the page.
                insertFormAnnot.setRotation(aPage.getRotation());
                insertFormAnnot.setRect(aRect);
                insertFormAnnot.setUniqueName(uniqueName);//设置印章的唯一id
                insertFormAnnot.setTitle(mUserName);//设置印章的用户名
                insertFormAnnot.setBlendMode("Multiply");
                // The seal image becomes the standard appearance, read as JPEG.
                insertFormAnnot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, seal_bitmap_path);
                insertFormAnnot.setKGSealTag();//先设置该印章为金格印章
                insertFormAnnot.insertKGSeal(info2, kgSealCert, kgSealSignValue, "");
                // The document page is refreshed in the background; the screen page is refreshed
                // after success.
                pdfDoc.refreshPage(pageNo, false);//刷新页

                // Every path past the page check returns 0.
                return 0;
            }

            // Runs on the UI thread from onPostExecute.
            protected void onSealResult(Integer result) {
                // Calls the superclass onPostExecute directly from this helper.
                super.onPostExecute(result);
                //关闭进度对话框
                progressDialog.dismiss();
                boolean isSuccess = false;
                // Only 0 counts as success and refreshes the page on screen.
                if (result.intValue() == 0) {
                    pdfView.refresh(pageNo);
                    isSuccess = true;
                }
                // Receives success and the raw result code, for example SEAL_ERROR_PAGENO_INVALID.
                if(onSealCompleteListener != null) {
                    onSealCompleteListener.onResult(isSuccess, result);
                }
            }
        };

        saveKGSealTask.execute();
    }

    private boolean stateFlag;

	/**
	 * Counts seal annotations across all pages by their subtype string; the insert paths use the
	 * count as the next seal index.
	 */
	private int countSeals(SPDocument mdoc){
		int countSeals = 0;

		// Every page is visited, so the cost grows with all annotations in the document.
		int pageCount = (int) mdoc.getPages().getCount();
		for(int j=0; j<pageCount; j++){
			SPPage page = mdoc.getPages().getPage(j);
			SPAnnotation annot = page.loadAnnotation();
        	while(annot != null){//如果annot属性不为空，则为有注释
        		String annotSubType = annot.getSubtype();
        		// Only this exact subtype string counts; other annotations are skipped.
        		if(annotSubType.equals("GoldGrid:AddSeal")){
        			countSeals++;
        		}
        		annot=annot.getNext();
        	}
		}
		return countSeals;
	}

	private void insertKGSealAsync(final String signPath, final float width, final float height, final float x,
			final float y, final int pageNo, final SignatureInfo info,
			final OnInsertKGSealCompleteListener listener,
			final OnKGSealGetNewHashListener getNewhashListener) {
		// Inserts a seal asynchronously and can ask the caller for certificate and signature data
		// through getNewhashListener, using a hash computed with the new annotation in place.
		AsyncTask<Void, Void, Integer> saveKGSealTask = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return saveSealInBackground(params);
			}

			protected Integer saveSealInBackground(Void... params) {
				// Same page range check as doSaveKGSeal.
				if (pageNo < 0 || pageNo > (pdfDoc.getPages().getCount() - 1)) {
					return SEAL_ERROR_PAGENO_INVALID;
				}
				// The hash is taken before the new annotation is added, so it reflects the
				// document without it.
				String hash = SignatureUtil.getInstance().getKGHash(pdfDoc);
				Log.i(TAG, "====oldHash:" + hash);
				float pdfRect[] = new float[4];
				pdfRect[0] = x;
				pdfRect[1] = y;
				pdfRect[2] = x + width;
				pdfRect[3] = y + height;
				String imagePath = signPath;
				// The image file name is the unique name.
				String uniqueName = new File(imagePath).getName();
				long current = System.currentTimeMillis();
				// 计算当前插入印章的序列号
				int sealIndex = countSeals(pdfDoc);
				// Built with the pre-insert hash and the current seal count.
				String baseInfo = buildSealInfo(info, hash, current, sealIndex);

				String newhash = null;
				byte[] certByte = null;
				byte[] signByte = null;
				// Default sub-version when the listener supplies none.
				int subVersion = 2;
				SPPage page = pdfDoc.getPages().getPage(pageNo);
				// The annotation is added before the new hash is computed, because getKGNewHash
				// takes it as an argument.
				SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
				annot.setRotation(page.getRotation());
				annot.setRect(pdfRect);
				annot.setUniqueName(uniqueName);
				annot.setTitle(mUserName);// 印章挂接用户
				annot.setBlendMode("Multiply");
				annot.setImageAppearance(Appearance_Type.STANDARD, Image_Type.JPEG, imagePath);
				// 标识，当前注释为印章注释。
				annot.setKGSealTag();
				// Without a hash listener, the seal is inserted with null certificate, signature
				// and hash.
				if (getNewhashListener != null) {
					Log.i(TAG, "====doSaveKGSeal baseInfo:" + baseInfo);
					// The new hash covers the original hash, the document, the annotation and the
					// info bytes.
					newhash = SignatureUtil.getInstance().getKGNewHash(hash, pdfDoc, annot, baseInfo.getBytes());
					Log.i(TAG, "====doSaveKGSeal newHash:" + newhash);
					// The listener runs on the worker thread and returns JSON with certData,
					// signData and subVersion.
					String certInfo = getNewhashListener.onGetNewHash(newhash, hash);
					// null JSON leaves the certificate and signature null.
					if (certInfo != null) {
						try {
							JSONObject json = new JSONObject(certInfo);
							String certData = json.optString("certData");
							String signData = json.optString("signData");
							// optInt returns 0 for a missing key, so subVersion becomes 0, not 2,
							// when the key is absent.
							subVersion = json.optInt("subVersion");
							// Either string empty leaves both byte arrays null; the empty branch
							// does nothing.
							if (certData.length() == 0 || signData.length() == 0) {
							} else {
								// PEM-wrapped certificate, then both strings are encoded as
								// UTF-16LE.
								String newCertData = "-----BEGIN CERTIFICATE-----" + "\n" + certData + "\n"
										+ "-----END CERTIFICATE-----" + "\n";
								try {
									certByte = newCertData.getBytes("UTF-16LE");
									signByte = signData.getBytes("UTF-16LE");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Insertion uses the new hash, the sub-version and a final flag of 1.
				annot.insertNewKGSeal(baseInfo, certByte, signByte, "", newhash, subVersion, 1);
				pdfDoc.refreshPage(pageNo, false);
				return 0;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				boolean isSuccess = false;
				// Result 0 refreshes the page on screen and reports success.
				if (result == 0) {
					pdfView.refresh(pageNo);
					isSuccess = true;
				}
				// The listener is optional; the outcome is dropped without one.
				if (listener != null) {
					listener.onResult(isSuccess, result);
				}
			}

		};
		saveKGSealTask.execute();
	}

	public void doSaveKGSeriesSeal(final String certData, final String signData, final String hash,
			final String imagePath, final RectF[] rects, final int start, final int end, final SignatureInfo info,
			final OnInsertKGSealCompleteListener listener) {
		// Stamps one seal on every page from start to end inclusive (1-based), each at its own
		// rectangle, all sharing one batch ID and one info string.
		Log.d(TAG, "doSaveKGSeriesSeal(): called");
		if (isReadOnly) {
			return;
		}
		// The task is built before the type check at the end; OFD never executes it.
		AsyncTask<Void, Void, Integer> saveKGSeriesSeal = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return saveSeriesSealInBackground(params);
			}

			protected Integer saveSeriesSealInBackground(Void... params) {
				// start and end are 1-based and inclusive; start must be at least 1, end at most
				// the page count, and start at most end.
				if (start < 1 || end > getPageCount() || start > end) {
					return SEAL_ERROR_PAGENO_INVALID;
				}
				// A null rectangle array returns SEAL_ERROR_LOCATION_AND_SIZE_IS_NULL.
				if (rects == null) {
					return SEAL_ERROR_LOCATION_AND_SIZE_IS_NULL;
				}
				// 每一页需要对应一个印章位置
				if (rects.length != end - start + 1) {
					// Needs one rectangle per page. Example: pages 2 to 4 need exactly 3.
					return 3003;
				}
				// The image file name is the unique name on every page.
				String uniqueName = new File(imagePath).getName();
				long current = System.currentTimeMillis();
				// 计算当前插入印章的序列号
				int sealIndex = countSeals(pdfDoc);
				// One info string and seal index for the whole series.
				String baseInfo = buildSealInfo(info, hash, current, sealIndex);

				// Batch ID starts with the timestamp to the second.
				String batchID = DateFormat.format("yyyyMMddHHmmss", current).toString();
				// Each term is an int from 48 to 83 appended as decimal text, adding two
				// characters, so the ID is 14 + 12 + 1 = 27 characters.
				for (int j = 0; j < 6; j++) {
					batchID += (new Random().nextInt(36) + 48);
				}
				// The trailing "D" ends the batch ID.
				batchID = batchID + "D";

				String newCertData = "-----BEGIN CERTIFICATE-----" + "\n" + certData + "\n"
						+ "-----END CERTIFICATE-----" + "\n";
				byte[] certByte = null;
				byte[] signByte = null;
				try {
					// Both strings are encoded once and reused for every page.
					certByte = newCertData.getBytes("UTF-16LE");
					signByte = signData.getBytes("UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// i runs over 0-based page indexes; rects[i + 1 - start] picks the matching
				// rectangle. Example: start 2 maps page index 1 to rects[0].
				for (int i = start - 1; i < end; i++) {
					// The RectF gives the origin and size; top is used as the y origin in user
					// space.
					RectF r = rects[i + 1 - start];
					float pdfRect[] = new float[4];
					pdfRect[0] = r.left;
					pdfRect[1] = r.top;
					pdfRect[2] = r.left + r.width();
					pdfRect[3] = r.top + r.height();
					SPPage page = pdfDoc.getPages().getPage(i);
					SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
					// Seal data is inserted before the rectangle and appearance are set here.
					annot.insertKGSeal(baseInfo, certByte, signByte, batchID);
					annot.setRotation(page.getRotation());
					annot.setRect(pdfRect);
					annot.setUniqueName(uniqueName);
					annot.setTitle(mUserName);// 印章挂接用户
					annot.setBlendMode("Multiply");
					annot.setImageAppearance(Appearance_Type.STANDARD, Image_Type.JPEG, imagePath);
					// 标识，当前注释为印章注释。
					annot.setKGSealTag();
					// Each page is refreshed in the document as soon as it is stamped.
					pdfDoc.refreshPage(i, false);
				}
				return 0;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				boolean isSuccess = false;
				// Success refreshes every stamped page on screen.
				if (result == 0) {
					for (int i = start - 1; i < end; i++) {
						pdfView.refresh(i);
					}
					isSuccess = true;
				}
				if (listener != null) {
					listener.onResult(isSuccess, result);
				}
			}
		};
		// Only PDF runs the task; OFD shows a toast and the listener is not called.
		if (mDocType == DocType.PDF) {
			saveKGSeriesSeal.execute();
		} else if (mDocType == DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
		}
	}

	/**
	 * 进行印章保存 提取接口，包括签名和印章对外接口
	 *
	 * @param certData
	 *            证书字符串
	 * @param signData
	 *            签名值字符串
	 * @param signPath
	 *            印章、签名图片路径
	 * @param width
	 *            印章、签名宽
	 * @param height
	 *            印章、签名高
	 * @param location
	 *            电子印章签署地点
	 * @param x
	 *            印章、签名在文档X坐标
	 * @param y
	 *            印章、签名在文档Y坐标
	 * @param pageNo
	 *            文档页码
	 */
	public void doSaveSignature(final String certData, final String signData, final String hash, final String signPath,
			final float width, final float height, final float x, final float y, final int pageNo,
			final SignatureInfo info, String location, final OnInsertKGSealCompleteListener listener) {
		// Inserts a signature or a seal depending on SignatureUtil's sign type: DIGITALLY adds a
		// signed field synchronously, and KGSEAL starts doSaveKGSeal. Other types do nothing.
		Log.d(TAG, "doSaveSignature(): called");
		if (isReadOnly) {
			return;
		}
		// The type set in SignatureUtil decides which path runs.
		SignType signType = SignatureUtil.getInstance().getSignType();
		// The digital path does not call listener.
		if (signType == SignType.DIGITALLY) { // 数字签名
			if (mDocType == DocType.PDF) {
				String kgProperty = ISPUtils.getISPProperty(mContext, pdfDoc, info);
				// Runs on the calling thread and refreshes the page itself.
				addSignatureField(x, y, width, height, pageNo, signPath, location, kgProperty);
			} else if (mDocType == DocType.OFD) {
				ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
			}
		} else if (signType == SignType.KGSEAL) { // 电子签章
			// Only PDF supports seals; OFD shows a toast.
			if (mDocType == DocType.PDF) {
				// The caller's certificate, signature and hash are passed through.
				doSaveKGSeal(certData, signData, hash, signPath, width, height, x, y, pageNo, info, listener);
			} else if (mDocType == DocType.OFD) {
				ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
			}
		}
	}
	
	/**
	 * 点选签批
	 * @param signPath 印章、签名图片路径
	 * @param width 印章、签名宽
	 * @param height 印章、签名高
	 * @param location 电子印章签署地点
	 * @param x 印章、签名在文档X坐标
	 * @param y 印章、签名在文档Y坐标
	 * @param pageNo 文档页码
	 */
	private void dispatchSignature(final String signPath, final float width, final float height, 
			final float x, final float y, final int pageNo, SignatureInfo info, String location, final OnInsertKGSealCompleteListener listener, final OnKGSealGetNewHashListener getNewhashListener) {
		// Same dispatch as doSaveSignature, but the seal path computes a fresh hash and asks
		// getNewhashListener for the certificate.
		SignType signType = SignatureUtil.getInstance().getSignType();
		
		// The digital path ignores both listeners.
		if (signType == SignType.DIGITALLY) { // 数字签名
			if (mDocType == DocType.PDF) {
				String kgProperty = ISPUtils.getISPProperty(mContext, pdfDoc, info);
				addSignatureField(x, y, width, height, pageNo, signPath, location, kgProperty);
			} else if (mDocType == DocType.OFD) {
				ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
			}
		} else if (signType == SignType.KGSEAL) { // 电子签章
			if (mDocType == DocType.PDF) {
				// Seal data comes from the hash listener instead of from arguments.
				insertKGSealAsync(signPath, width, height, x, y, pageNo, info, listener, getNewhashListener);
			} else if (mDocType == DocType.OFD) {
				ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
			}
		}
	}
	
	/**
	 * 根据用户输入的需要搜索的字段获取相应的坐标位置
	 * 
	 * @param pageIndex
	 *            搜索内容所在的页数
	 */
	public ArrayList<SearchTextInfo> getSearchTextInfo(String textContent, int pageIndex) {
		// Searches PDF text and returns each hit's rectangle and center in user space. pageIndex
		// is 1-based; a value outside the document searches every page.
		Log.d(TAG, "getSearchTextInfo(): called");
		ArrayList<SearchTextInfo> searchTextInfos = new ArrayList<SearchTextInfo>();

		if (mDocType == DocType.PDF) {
			// Turns the 1-based argument into a 0-based index.
			int realIndex = pageIndex - 1;
			// Example: 0 or a number past the last page searches all pages.
			if (realIndex < 0 || realIndex >= pdfDoc.getPages().getCount()) {// pageIndex超出范围，全文查找
				for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {// 从第一页开始
					// The two false arguments are passed to searchFirst for every page.
					boolean first = pdfDoc.getPages().getPage(i).searchFirst(textContent, false, false);
					if (first) {
						// searchFirst starts the page search, and each true from searchNext adds
						// one result rectangle.
						while (pdfDoc.getPages().getPage(i).searchNext()) {
							SPRect spr = pdfDoc.getPages().getPage(i).searchResultRect();
							float rect[] = new float[4];
							rect[0] = spr.llx;
							rect[1] = spr.lly;
							rect[2] = spr.urx;
							rect[3] = spr.ury;

							// The center is the middle of the result rectangle.
							float x = spr.llx + spr.width() / 2;
							float y = spr.lly + spr.height() / 2;
							float centerP[] = new float[2];
							centerP[0] = x;
							centerP[1] = y;
							SearchTextInfo searchText = new SearchTextInfo(i, rect, centerP);
							searchTextInfos.add(searchText);
						}
					}
				}
			} else {
				// Single-page search with the same result format.
				boolean first = pdfDoc.getPages().getPage(realIndex).searchFirst(textContent, false, false);
				if (first) {
					while (pdfDoc.getPages().getPage(realIndex).searchNext()) {
						SPRect spr = pdfDoc.getPages().getPage(realIndex).searchResultRect();
						float rect[] = new float[4];
						rect[0] = spr.llx;
						rect[1] = spr.lly;
						rect[2] = spr.urx;
						rect[3] = spr.ury;

						float x = spr.llx + spr.width() / 2;
						float y = spr.lly + spr.height() / 2;
						float centerP[] = new float[2];
						centerP[0] = x;
						centerP[1] = y;
						SearchTextInfo searchText = new SearchTextInfo(realIndex, rect, centerP);
						searchTextInfos.add(searchText);
					}
				}
			}
		} else if (mDocType == DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档搜索文本功能。");
		}

		return searchTextInfos;
	}

	/**
	 * 将文档坐标中的注释区域转换为屏幕上的区域（已减去滚动偏移）
	 */
	public RectF getAnnotRectInScreen(SPRect r, int pageIndex) {
		// Converts a user-space rectangle to on-screen coordinates by converting two corners and
		// subtracting the current scroll.
		float[] lt = new float[2];
		float[] rb = new float[2];
		// lt is (llx, ury) and rb is (urx, lly): the top-left and bottom-right corners in user
		// space.
		lt[0] = r.llx;
		lt[1] = r.ury;
		rb[0] = r.urx;
		rb[1] = r.lly;
		// Converted in place to view content coordinates.
		pdfView.coordinateUserToView(pageIndex, lt);
		pdfView.coordinateUserToView(pageIndex, rb);
		// Subtracting scroll turns content coordinates into on-screen ones.
		RectF viewRect = new RectF(lt[0] - pdfView.getScrollX(), lt[1] - pdfView.getScrollY(),
				rb[0] - pdfView.getScrollX(), rb[1] - pdfView.getScrollY());
		return viewRect;
	}
	
	/**
	 * 根据定义的图片，插入多页签章
	 *
	 * @param sealBitmap
	 *            印章图片
	 * @param y
	 *            印章在文档Y坐标
	 * @param certData
	 *            证书字符串
	 * @param signData
	 *            签名值字符串
	 * @param hash
	 *            签名的hash值
	 * @param signPath
	 *            印章、签名图片路径
	 */
	public void doSavePerforationDivSeal(final Bitmap sealBitmap, final float y, final String certData,
			final String signData, final String hash, final String signPath, final SignatureInfo info,
			final OnInsertKGSealCompleteListener listener) {
		// Adds a seal that spans page edges: the bitmap is split in two, the first half goes at
		// the right edge of the first page, the second at the left edge of the last, and pages in
		// between get both.
		Log.d(TAG, "doSavePerforationDivSeal(): called");
		if (isReadOnly) {
			return;
		}
		// The listener receives success and the result code; OFD shows a toast and never runs the
		// task.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			};

			@Override
			protected Integer doInBackground(Void... params) {
				return savePerforationInBackground(params);
			}

			protected Integer savePerforationInBackground(Void... params) {
				// 算出当前文档存在的页数
				int page_count = getPageCount();
				// Fewer than two pages returns SEAL_ERROR_PAGE_NOT_ENOUGH.
				if (page_count >= 2) {
					// 对图片进行拼接切割,返回左右两边印章图片路径及bitmap
					String mSealImagePath = FILEDIR_PATH + "/tempsignatures/" + mUserName + "_";
					// Split into two pieces, each written to a file whose path starts with the
					// user name; piece 0 is used as left and piece 1 as right.
					List<ImagePiece> mItemBitmaps = ImageSplitter.split(sealBitmap, 2, 1, mSealImagePath);
					// Piece bitmaps give the sizes below and are recycled after the loop.
					Bitmap left_bitmap = mItemBitmaps.get(0).getBitmap();
					Bitmap right_bitmap = mItemBitmaps.get(1).getBitmap();
					String left_path = mItemBitmaps.get(0).getFilePath();
					String right_path = mItemBitmaps.get(1).getFilePath();
					// Both files must exist, otherwise SEAL_ERROR_IMAGE_PATH_NOT_EXIST.
					boolean isSave = new File(left_path).exists() && new File(right_path).exists();

					if (isSave) {
						// The left file name is the unique name for both halves.
						String uniqueName = new File(left_path).getName();
						long current = System.currentTimeMillis();
						// 计算当前插入印章的序列号
						int sealIndex = countSeals(pdfDoc);
						// The index here is the seal count plus 1, unlike the other insert paths,
						// which pass the count itself.
						String baseInfo = buildSealInfo(info, hash, current, sealIndex + 1);

						// Same 27-character batch ID format as doSaveKGSeriesSeal.
						String batchID = DateFormat.format("yyyyMMddHHmmss", current).toString();
						for (int j = 0; j < 6; j++) {
							batchID += (new Random().nextInt(36) + 48);
						}
						batchID = batchID + "D";
						pdfView.getZoom();
						// Each page uses its own crop width so the left piece sits flush with the
						// right edge.
						for (int i = 0; i < page_count; i++) {
							// The crop box gives each page's width in user units.
							SPRect bounds = pdfDoc.getPageBounds(i, SPBoxEnum.CROP);
							float actWidth = bounds.width();
							float left_width = left_bitmap.getWidth();
							float left_height = left_bitmap.getHeight();
							float right_width = right_bitmap.getWidth();
							float right_height = right_bitmap.getHeight();
							// Bitmap pixel sizes are used directly as user-unit sizes. Example: a
							// 595-wide page and a 100-pixel piece give x = 495.
							float left_insert_x = actWidth - left_width;

							String newCertData = "-----BEGIN CERTIFICATE-----" + "\n" + certData + "\n"
									+ "-----END CERTIFICATE-----" + "\n";
							byte[] certByte = null;
							byte[] signByte = null;

							try {
								// Encoded again for every page; the values are the same each time.
								certByte = newCertData.getBytes("UTF-16LE");
								signByte = signData.getBytes("UTF-16LE");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							// 创建印章注释左右两边
							if (i == 0) {
								// Page 0 gets only the left piece, at the right edge.
								addSealAnnotation(left_insert_x, y, left_width, left_height, i, baseInfo, batchID,
										certByte, signByte, uniqueName, left_path);
							} else if (i == (page_count - 1)) {
								// The last page gets only the right piece, at x = 0.
								addSealAnnotation(0, y, right_width, right_height, i, baseInfo, batchID, certByte,
										signByte, uniqueName, right_path);

							} else {
								// Middle pages get both halves. Example: with 3 pages, page 1 gets
								// both.
								addSealAnnotation(left_insert_x, y, left_width, left_height, i, baseInfo, batchID,
										certByte, signByte, uniqueName, left_path);
								addSealAnnotation(0, y, right_width, right_height, i, baseInfo, batchID, certByte,
										signByte, uniqueName, right_path);

							}
						}
						// The piece bitmaps are recycled after all pages are stamped.
						left_bitmap.recycle();
						right_bitmap.recycle();
					} else {
						// 图片路径不存在
						Log.e(TAG, "骑缝章图片路径不存在！");
						// A missing piece file ends the task with this code.
						return SEAL_ERROR_IMAGE_PATH_NOT_EXIST;
					}
				} else {
					Log.e(TAG, "页数不够，无法盖骑缝章，请在两页以上的文档重试");
					// Error returned for a single-page document.
					return SEAL_ERROR_PAGE_NOT_ENOUGH;
				}

				return 0;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				boolean isSuccess = false;
				if (result == 0) {
					isSuccess = true;
					// Success refreshes every page on screen.
					refreshDocument();
				}
				if (listener != null) {
					listener.onResult(isSuccess, result);
				}
			}
		};
		// The task runs only for PDF.
		if (mDocType == DocType.PDF) {
			task.execute();
		} else if (mDocType == DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
		}
	}

    private void addSealAnnotation(float x, float y, float width,
                                   float height, int pageNo, String baseInfo, String batchID,
                                   byte[] certData, byte[] signData, String uniqueName,
                                   String imagePath) {
        // Adds one seal annotation at [x, y, x + width, y + height] with the given batch ID,
        // certificate and signature, and refreshes that page in the document.
        float[] rect = new float[4];
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + width;
        rect[3] = y + height;

        // Page indexes are 0-based.
        SPPage page = pdfDoc.getPages().getPage(pageNo);
        SPAnnotation annot = page
                .addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);

        // Seal data is inserted first; the rectangle, appearance and tag follow.
        annot.insertKGSeal(baseInfo, certData, signData, batchID);
        annot.setRotation(page.getRotation());
        annot.setRect(rect);
        annot.setUniqueName(uniqueName);
        annot.setTitle(mUserName);
        annot.setBlendMode("Multiply");
        annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG,
                imagePath);
        annot.setKGSealTag();
        // Only the document is refreshed; refreshDocument in the caller redraws the screen.
        pdfDoc.refreshPage(pageNo, false);
    }

    /**
     * Collects the seal metadata into a map and serializes it with the inherited map2String.
     */
    private String buildSealInfo(SignatureInfo info, String hash, long current, int sealIndex) {
        String baseInfo;
        Map<String, String> map = new HashMap<String, String>();
        // Size, company, key and seal serials and key file name come from info.
        if (info != null) {
            map.put("actWidth", String.valueOf(info.getWidth()));
            map.put("actHeight", String.valueOf(info.getHeight()));
            map.put("CompName", info.getCompName());
            map.put("KeySerial", info.getKeySN());
            map.put("SealSerial", info.getSignSN());
            map.put("KeyName", info.getFileName());
        } else {
            // Without info the same keys are present with null values.
            map.put("actWidth", null);
            map.put("actHeight", null);
            map.put("CompName", null);
            map.put("KeySerial", null);
            map.put("SealSerial", null);
            map.put("KeyName", null);
        }
        // Sequence number chosen by the caller.
        map.put("sealIndex", String.valueOf(sealIndex));
        map.put("bProtectDoc", "1");
        map.put("bEffect", "1");
        map.put("bCertSign", "0");
        map.put("AppName", "iAppPDF(V4.0)");
        map.put("UserName", mUserName);
        // Creation time uses the dash-separated date and colon-separated time pattern.
        map.put("CreateTime",
                DateFormat.format("yyyy-MM-dd HH:mm:ss", current)
                        .toString());
        map.put("strMd5", hash);
        map.put("doffSign", "0");
        map.put("DateCheck", "0");
        map.put("noConnection", "0");
        // Serialization of the map is left to map2String.
        baseInfo = map2String(map);
        return baseInfo;
    }

    /**
     * Reads a whole file into a String in 4096-byte chunks, decoded with the platform default
     * charset.
     */
    private String readFileToString(String fileName) {
        String content = "";
        Log.d("Robin", fileName);
        try {
            FileInputStream inputStream = new FileInputStream(fileName);
            byte[] bytes = new byte[4096];
            Log.d("Robin", "bytes");
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            int length;
            while ((length = inputStream.read(bytes)) != -1) {
                arrayOutputStream.write(bytes, 0, length);
            }
            Log.d("Robin", "inputStream");
            inputStream.close();
            arrayOutputStream.close();
            // The bytes are decoded only after the whole file has been read.
            content = new String(arrayOutputStream.toByteArray());
            Log.d("Robin", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the empty string on any exception.
        return content;
    }

    /**
     * Writes the string as UTF-8, overwriting the file; exceptions are printed and swallowed.
     */
    private void writeStringToFile(String fileString, String fileName) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(fileName);
            // Always encoded as UTF-8.
            outputStream.write(fileString.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns bytes into lowercase hex, two characters each. Example: {0x0A, 0xFF} gives "0aff".
     * Returns null for a null or empty array.
     */
    private String bytesToHex(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Returns null rather than an empty string for no input.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF makes negative bytes positive.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading zero so each byte is exactly two characters.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Reads a whole file into a byte array; returns null for a null file or on IOException.
     */
    private byte[] readFileBytes(File f) {
        // A null file returns null immediately.
        if (f == null)
            return null;
        try {
            FileInputStream stream = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] b = new byte[4096];
            int n;
            // Copies 4096 bytes at a time until read returns -1.
            while ((n = stream.read(b)) != -1)
                out.write(b, 0, n);
            stream.close();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rewrites a vector path string: numbers after 'w' or 'm' are shifted by pointMin, color
     * numbers after 'q' are rewritten with two decimals and repeated before "rg" after an 'R', and
     * some 'Q' tokens remove text already written. Example: with pointMin (10, 20), a pair "5 7"
     * becomes "15.0 27.0".
     */
    private String translateVectorPath(String vectorStr, PointF pointMin) {
        StringBuilder newStr = new StringBuilder("");
        StringBuilder colorStr = new StringBuilder("");
        if (vectorStr != null) {
            // isX lives outside the loop, so x and y alternate across the whole string, not per
            // command.
            boolean isX = true;
            for (int i = 0; i < vectorStr.length(); i++) {
                // A 'Q' that is not the third-to-last character removes the last five output
                // characters and skips the next two input characters.
                if (vectorStr.charAt(i) == 'Q'
                        && i != vectorStr.length() - 3) {
                    // Requires at least five characters already written.
                    newStr.delete(newStr.length() - 5, newStr.length());
                    i += 2;
                } else {
                    newStr.append(vectorStr.charAt(i));
                }
                // After a 'q', its next two characters are copied, then space-separated color
                // numbers are parsed.
                if (vectorStr.charAt(i) == 'q') {
                    newStr.append(vectorStr.charAt(i + 1));
                    newStr.append(vectorStr.charAt(i + 2));
                    int beginIndex = i + 3;
                    // The inner scan starts after the two copied characters.
                    for (int j = beginIndex; j < vectorStr.length(); j++) {
                        // Each space ends a number, which is reformatted to two decimals and
                        // collected for the 'rg' command.
                        if (vectorStr.charAt(j) == ' ') {
                            int endIndex = j;
                            String subStr = vectorStr.substring(
                                    beginIndex, endIndex);
                            double color = Double.valueOf(subStr);
                            String colorString = SPTimedPoint.fastFormat(color, 2);
                            newStr.append(colorString);
                            newStr.append(vectorStr.charAt(j));
                            colorStr = colorStr.append(colorString + " ");
                            beginIndex = endIndex + 1;
                            // j is set to the next number's start; the loop increment then moves
                            // one past it.
                            j = beginIndex;
                        }
                        // At 'R' the token and its next three characters are copied, then the
                        // collected colors and "rg", and the outer index jumps past them.
                        if (vectorStr.charAt(j) == 'R') {
                            newStr.append(vectorStr.charAt(j));
                            newStr.append(vectorStr.charAt(j + 1));
                            newStr.append(vectorStr.charAt(j + 2));
                            newStr.append(vectorStr.charAt(j + 3));
                            newStr.append(colorStr);
                            newStr.append("rg \n");
                            colorStr = new StringBuilder("");
                            // Setting j past the end stops the inner scan.
                            i = j + 3;
                            j = vectorStr.length() + 1;

                        }
                    }
                }
                // After 'w' or 'm', two characters are copied, then numbers are shifted by
                // pointMin.
                if (vectorStr.charAt(i) == 'w'
                        || vectorStr.charAt(i) == 'm') {
                    newStr.append(vectorStr.charAt(i + 1));
                    newStr.append(vectorStr.charAt(i + 2));
                    int beginIndex = i + 3;
                    for (int j = beginIndex; j < vectorStr.length(); j++) {
                        if (vectorStr.charAt(j) == ' ') {
                            int endIndex = j;
                            String subStr = vectorStr.substring(
                                    beginIndex, endIndex);
                            String newSubStr;
                            // Even-numbered values get pointMin.x and odd ones get pointMin.y, by
                            // the shared isX flag.
                            if (isX) {
                                float x = Float.valueOf(subStr);
                                float newX = x + pointMin.x;
                                newSubStr = String.valueOf(newX);
                                isX = false;
                            } else {
                                float y = Float.valueOf(subStr);
                                float newY = y + pointMin.y;
                                newSubStr = String.valueOf(newY);
                                isX = true;
                            }
                            newStr.append(newSubStr);
                            newStr.append(vectorStr.charAt(j));
                            beginIndex = endIndex + 1;
                            j = beginIndex;
                            // A following 'm' or 'l' ends this coordinate run and moves the outer
                            // index to it.
                            if (vectorStr.charAt(beginIndex) == 'm'
                                    || vectorStr.charAt(beginIndex) == 'l') {
                                i = endIndex;
                                j = vectorStr.length() + 1;
                            }
                        }

                    }

                }
            }
        }
        return newStr.toString();
    }

    /**
     * 在后台将手写内容保存为图片并插入文档
     *
     * @param isRefresh 是否刷新页面
     */
    private void saveHandwriting(final boolean isRefresh , final boolean isPng, final PDFHandWriteView handWriteView, final Rect areaRect, final int pageNo){
        // Saves the handwriting view's strokes as an image annotation in an AsyncTask, optionally
        // stretched to areaRect, and on finish refreshes, removes the overlay and notifies the
        // listener.
        AsyncTask<Void,Void,Void> saveTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Stroke bounds at scale 1.0 decide the exported region and the default placement.
                RectF rectF = handWriteView.getAdjustiveCoordinatesRect(1.0F);
                // The exported bitmap is recycled by the resize branch or by saveBitmap2File.
                Bitmap bitmap = handWriteView.exportToBitmapArea(rectF);
                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();
                Bitmap newBitmap = null;
                // 设置想要的大小
                if(areaRect!=null){
                    // With an area, the bitmap is resized to the area's pixel size.
                    int newWidth = areaRect.width();
                    int newHeight = areaRect.height();
                    // 计算缩放比例
                    float scaleWidth = ((float) newWidth) / bmpWidth;
                    // The axes are scaled separately, so the image is stretched. Example: 300 by
                    // 100 into 150 by 100 gives 0.5 and 1.0.
                    float scaleHeight = ((float) newHeight) / bmpHeight;
                    // 取得想要缩放的matrix参数
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    // 得到新的图片
                    newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
                    // The original is recycled once the resized copy exists.
                    bitmap.recycle();
                }

                long dateTaken = System.currentTimeMillis();
                String filePath = FILEDIR_PATH+"/tempsignatures/";
                String fileName = "";
                SPAnnotation.Image_Type type = SPAnnotation.Image_Type.JPEG;
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                // PDF writes a JPEG with no extension.
                if(mDocType == SPView.DocType.PDF){
                    type = SPAnnotation.Image_Type.JPEG;
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken)
                            .toString();
                }else if(mDocType== SPView.DocType.OFD){
                    // OFD writes a PNG with a .png name.
                    type = SPAnnotation.Image_Type.PNG;
                    compressFormat = Bitmap.CompressFormat.PNG;
                    fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken)
                            .toString() + ".png";
                }


                // The resized bitmap is saved when present, otherwise the original.
                if (newBitmap != null) {
                    saveBitmap2File(filePath+fileName,newBitmap, compressFormat, true);

                } else {
                    saveBitmap2File(filePath+fileName,bitmap, compressFormat, true);
                }
                int pageIndex = -1;
                // With page -1 the stroke top-left decides the page.
                if(pageNo==-1){
                    pageIndex = pdfView
                            .pageIndexFromPoint(rectF.left, rectF.top);
                    // If the top-left is outside every page, the bottom-right is tried.
                    if(pageIndex==-1){
                        pageIndex = pdfView
                                .pageIndexFromPoint(rectF.right, rectF.bottom);
                    }
                }else{
                    pageIndex = pageNo;
                }
                // Stored for onPostExecute's refresh.
                pendingPageIndex = pageIndex;
                if(mDocType == SPView.DocType.PDF){
                    PointF pointMinF;
                    PointF pointMaxF;
                    // PDF places the image over the area when given, otherwise over the stroke
                    // bounds.
                    if(areaRect!=null){
                        pointMinF = new PointF(areaRect.left, areaRect.bottom);
                        pointMaxF = new PointF(areaRect.right, areaRect.top);
                    }else{
                        pointMinF = new PointF(rectF.left, rectF.bottom);
                        pointMaxF = new PointF(rectF.right, rectF.top);
                    }
                    // Converted to user space and normalized by the swaps below.
                    pdfView.coordinateViewToUser(pageIndex, pointMinF);
                    pdfView.coordinateViewToUser(pageIndex, pointMaxF);

                    // The swaps keep the rectangle ordered lower-left to upper-right.
                    float fTmp = 0;
                    if( pointMinF.x > pointMaxF.x )
                    {
                        fTmp = pointMinF.x;
                        pointMinF.x = pointMaxF.x;
                        pointMaxF.x = fTmp;
                    }
                    if( pointMinF.y > pointMaxF.y )
                    {
                        fTmp = pointMinF.y;
                        pointMinF.y = pointMaxF.y;
                        pointMaxF.y = fTmp;
                    }

                    float[] rect = new float[4];
                    rect[0] = pointMinF.x;
                    rect[1] = pointMinF.y;
                    rect[2] = pointMaxF.x;
                    rect[3] = pointMaxF.y;

                    insertImageAnnot(filePath+fileName, type, rect,
                            pageIndex, mUserName,
                            DateFormat.format("yyyy-MM-dd HH:mm:ss",dateTaken).toString(),
                            false, null, mUniqueName, null);
                }else if(mDocType == SPView.DocType.OFD){
                    // OFD always uses the stroke bounds in page coordinates; areaRect only changes
                    // the bitmap size.
                    PointF p1 = new PointF(rectF.left, rectF.top);
                    PointF p2 = new PointF(rectF.right, rectF.bottom);
                    Log.i(TAG2, "====insertImg p1 before:" + p1);
                    Log.i(TAG2, "====insertImg p2 before:" + p2);
                    // OFD takes page coordinates, not user space.
                    pdfView.coordinateViewToPage(pageIndex, p1);
                    pdfView.coordinateViewToPage(pageIndex, p2);
                    Log.i(TAG2, "====insertImg p1 after:" + p1);
                    Log.i(TAG2, "====insertImg p2 after:" + p2);
                    float[] rect = new float[4];
                    rect[0] = p1.x;
                    rect[1] = p1.y;
                    rect[2] = p2.x;
                    rect[3] = p2.y;
                    Log.i(TAG2, "====insertImg rect before:("+rect[0]+", "+rect[1]+", "+rect[2]+", "+rect[3]);

                        // The OFD insert passes no unique name.
                        insertImageAnnot(filePath+fileName,type, rect,
                                pageIndex, mUserName,
                                DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(),
                                false,null,null,null);

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                // The refresh is optional; cleanup and notification always run.
                if (isRefresh) {
                    pdfView.refresh(pendingPageIndex);
                }
                // Clears the strokes and removes the overlay so the session ends after saving.
                if (overlayView != null) {
                    handWriteView.doClearHandwriteInfo();
                    rootLayout.removeView(overlayView);
                    overlayView = null;
                }
                // Reset so later saves start fresh.
                pendingPageIndex = -1;
                if(mOnHandwritingSavedListener!=null){
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };
        saveTask.execute();
    }


    /**
     *  打开手写输入界面
     */
    public void openHandwriting() {
        // Turns on pdfView's own handwriting input, used by doSaveHandwriting and the undo and
        // redo methods.
        Log.d(TAG2, "openHandwriting(): called");
        if (isReadOnly) {
            return;
        }
        // Only pdfView's handwriting status changes; no overlay is added.
        pdfView.setHandwritingStatus(true);
    }

    // 电子笔矢量批注是否使用相对坐标
    private boolean isRelativeVector = true;

    /**
     * Saves pdfView's own handwriting: as vector stamps when either flag is set (PDF only),
     * otherwise as one image annotation per page, with a JSON description of each handed to the
     * listener.
     */
    public void doSaveHandwriting(){
        Log.d(TAG, "doSaveHandwriting(): called");

        if (isReadOnly) {
            return;
        }

        // Handwriting input is turned off before saving, even when the vector path then stops at
        // the OFD toast.
        pdfView.setHandwritingStatus(false);


        // No pen-type check here; the flags alone decide vector or image.
        if (hasPendingAnnotation || handwriteEnabled) {

            // The vector task returns the indexes of the pages it wrote.
            AsyncTask<Activity, Void, ArrayList<Integer>> mSaveVectorTask = new AsyncTask<Activity, Void, ArrayList<Integer>>() {
                ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                }

                @Override
                protected ArrayList<Integer> doInBackground(Activity... params) {

                    // Info JSON for the "Stamp" subtype with an empty content path.
                    String annotInfo = annotInfo2Json("Stamp", mUserName, "", null);
                    // pdfView writes the stamps itself using the user, unique name, info and blend
                    // flag.
                    ArrayList<Integer> pageIndexs = pdfView.saveHandwriting(getUserName(), mUniqueName, annotInfo, isMultiplyBlendMode);
                    // false is passed to clearHandwriting after saving, where doClearHandwriting
                    // passes true.
                    pdfView.clearHandwriting(false);

                    return pageIndexs;
                }

                @Override
                protected void onPostExecute(ArrayList<Integer> result) {
                    super.onPostExecute(result);
                    progressDialog.dismiss();


                    // A null list skips the refresh but still notifies.
                    if (result!=null){
                        for (int i = 0; i < result.size(); i++) {
                            pdfView.refresh(result.get(i));
                        }
                    }

                    if (null != mOnHandwritingSavedListener) {
                        mOnHandwritingSavedListener.onHandwritingSaved(null);
                    }
                }
            };

            // Only PDF runs the vector task; OFD shows a toast and leaves the listener uncalled.
            if (mDocType == SPView.DocType.PDF) {
                mSaveVectorTask.execute();
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext,"暂不支持ofd文档插入矢量批注功能。");
            }

        } else {

            // The image task writes per-page bitmaps, inserts them and collects JSON for the
            // listener.
            AsyncTask<Activity, Void, SparseArray<SPHandwritingImageInfo>> mSaveImageTask = new AsyncTask<Activity, Void, SparseArray<SPHandwritingImageInfo>>() {
                ProgressDialog progressDialog;
                // Filled in the background step and read in onPostExecute.
                JSONArray jsonAnnots = new JSONArray();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                }

                @Override
                protected SparseArray<SPHandwritingImageInfo> doInBackground(Activity... params) {

                    // Images are written under the tempsignatures folder.
                    String filePath = FILEDIR_PATH + "/tempsignatures/";
                    // The result is keyed by page index; each entry gives the image path, view
                    // rectangle and name.
                    SparseArray<SPHandwritingImageInfo> infos  =  pdfView.getBitmapFilePath(filePath);

                    Log.i(TAG,"====infos size:"+infos.size());

                    for (int i = 0; i < infos.size(); i++) {

                        // Page index from the sparse array key.
                        int pageIndex = infos.keyAt(i);

                        String bitmapFliePath = infos.valueAt(i).getImagePath();

                        RectF viewRect = infos.valueAt(i).getImageRect();
                        String imageName = infos.valueAt(i).getImageName();

                        PointF pointMinF = new PointF(viewRect.left, viewRect.bottom);
                        PointF pointMaxF = new PointF(viewRect.right, viewRect.top);

                        // coorViewToUser converts the view rectangle to user space.
                        pdfView.coorViewToUser(pageIndex, pointMinF);
                        pdfView.coorViewToUser(pageIndex, pointMaxF);

                        // Same min/max normalization as the other save paths.
                        float fTmp;
                        if (pointMinF.x > pointMaxF.x) {
                            fTmp = pointMinF.x;
                            pointMinF.x = pointMaxF.x;
                            pointMaxF.x = fTmp;
                        }

                        if (pointMinF.y > pointMaxF.y) {
                            fTmp = pointMinF.y;
                            pointMinF.y = pointMaxF.y;
                            pointMaxF.y = fTmp;
                        }

                        float[] rect = new float[4];
                        rect[0] = pointMinF.x;
                        rect[1] = pointMinF.y;
                        rect[2] = pointMaxF.x;
                        rect[3] = pointMaxF.y;

                        // One timestamp per page, used for both the annotation and the JSON.
                        long dateTaken = System.currentTimeMillis();
                        String createTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString();

                        // Always declared JPEG; no unique name or info, so the defaults apply.
                        insertImageAnnot(bitmapFliePath,
                                SPAnnotation.Image_Type.JPEG,
                                rect,
                                pageIndex,
                                getUserName(),
                                createTime,
                                false,
                                null,
                                null,
                                null);

                        try {
                           
                            // Each JSON object describes one inserted image.
                            JSONObject json = new JSONObject();
                            json.put("authorId", "");
                            json.put("authorName", getUserName());
                            json.put("unType", imageName);
                            json.put("styleName", "Stamp");
                            // pageNo in the JSON is 1-based. Example: page index 0 is written as
                            // 1.
                            json.put("pageNo", pageIndex + 1);
                            json.put("X", pointMinF.x);
                            json.put("Y", pointMinF.y);
                            json.put("width", pointMaxF.x - pointMinF.x);
                            json.put("height", pointMaxF.y - pointMinF.y);
                            json.put("createTime", createTime);
                            json.put("annotContent", bitmapFliePath);
                            json.put("styleId", String.valueOf(SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()));
                            // annotSignature is the image file in lowercase hex; a missing file
                            // gives null.
                            json.put("annotSignature", bytesToHex(readFileBytes(new File(bitmapFliePath))));
                            jsonAnnots.put(json);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Handwriting is cleared after every page is inserted.
                    pdfView.clearHandwriting(false);

                    return infos;

                }

                @Override
                protected void onPostExecute(SparseArray<SPHandwritingImageInfo> result) {
                    super.onPostExecute(result);
                    progressDialog.dismiss();

                    // Every page that received an image is redrawn.
                    for (int i = 0; i < result.size(); i++) {
                        pdfView.refresh(result.keyAt(i));
                    }

                    if (null != mOnHandwritingSavedListener) {
                        // The listener gets the JSON array, unlike the other save paths, which
                        // pass null.
                        mOnHandwritingSavedListener.onHandwritingSaved(jsonAnnots);
                    }
                }
            };
            mSaveImageTask.execute();
        }


    }

    /**
     * 判断是否有手写批注
     */
    public boolean isHaveHandwriting() {
        // False in read-only mode, otherwise what pdfView reports.
        Log.d(TAG, "isHaveHandwriting(): called");

        if (isReadOnly) {
            return false;
        }
        // Asks pdfView whether strokes exist.
        if (!pdfView.isHaveHandwriting()) {
            return false;
        }

        return true;
    }

    /**
     * 清空这次打开PDF以来的所有手写批注信息
     */
    public void doClearHandwriting() {
        // Clears with true; the save paths pass false.
        Log.d(TAG, "doClearHandwriting(): called");

        if (isReadOnly) {
            return;
        }
        // Only pdfView's strokes are cleared; the document is untouched.
        pdfView.clearHandwriting(true);
    }

    /**
     * 关闭手写功能
     */
    public void doCloseHandwriting() {
        // Clears strokes and then turns handwriting input off.
        Log.d(TAG, "doCloseHandwriting(): called");

        if (isReadOnly) {
            return;
        }
        // The clear happens before input is turned off.
        pdfView.clearHandwriting(true);
        pdfView.setHandwritingStatus(false);
    }

    /**
     * 设置是否启用橡皮擦功能
     *
     * @param isEraser
     */

    public void doEraserHandwriting(boolean isEraser) {
        // Turns pdfView's stroke eraser on or off.
        Log.d(TAG, "doEraserHandwriting(): called");

        if (isReadOnly) {
            return;
        }
        pdfView.setEraserStatus(isEraser);

    }

    /**
     * 撤销笔迹
     */
    public void undoHandwriting() {
        // Undoes the last pdfView stroke.
        Log.d(TAG, "undoHandwriting(): called");

        if (isReadOnly) {
            return;
        }
        pdfView.undoHandwriting();
    }

    /**
     * 恢复笔迹
     */
    public void redoHandwriting() {
        // Redoes the last undone stroke.
        Log.d(TAG, "redoHandwriting(): called");

        if (isReadOnly) {
            return;
        }
        pdfView.redoHandwriting();
    }

    /**
     * 是否可以撤销
     */
    public boolean isCanUndo() {
        // False in read-only mode.
        Log.d(TAG, "isCanUndo(): called");

        if (isReadOnly) {
            return false;
        }
        return pdfView.canUndo();
    }

    /**
     * 是否可以恢复笔迹
     */
    public boolean isCanRedo() {
        // Same guard as isCanUndo.
        Log.d(TAG, "isCanRedo(): called");
        if (isReadOnly) {
            return false;
        }
        return pdfView.canRedo();
    }

    /**
     * 判断是否启用了橡皮擦功能
     */
    public boolean isEraser() {
        // Reports pdfView's eraser state, or false in read-only mode.
        Log.d(TAG, "isEraser(): called");

        if (isReadOnly) {
            return false;
        }
        return pdfView.getEraserStatus();
    }

    /**
     * 设置画笔颜色
     *
     * @param penColor 笔迹颜色
     */
    public void setPenColor(int penColor) {
        // Sets pdfView's pen color, not a handwriting view's.
        Log.d(TAG, "setPenColor(): called");

        if (isReadOnly) {
            return;
        }
        pdfView.setPenColor(penColor);
    }

    /**
     * 设置笔的类型
     *
     * @param penType
     */
    public void setPenType(int penType) {
        // The type goes to pdfView as given.
        Log.d(TAG, "setPenType(): called");

        if (isReadOnly) {
            return;
        }
        pdfView.setPenType(penType);
    }

    /**
     * 设置笔的粗细
     * penWidth
     */
    public void setPenWidth(float penWidth) {
        // Width in pdfView's units.
        Log.d(TAG, "setPenWidth(): called");

        if (isReadOnly) {
            return;
        }
        pdfView.setPenWidth(penWidth);
    }

    /**
     * 打开PDF电子书手写画布
     */
    public PennableLayout openEBHandwriteView() {
        // Opens a full-screen stylus layer (PennableLayout) over the document, with its transform
        // matched to the current scroll and zoom; returns null in read-only mode.
        Log.d(TAG, "openEBHandwriteView(): called");

        if (isReadOnly) {
            return null;
        }

        // The base back-press handling runs first.
        super.onBackPressed();

        try {
            // Any earlier layer is removed so only one exists.
            if (null != this.mPennableLayout) {
                rootLayout.removeView(this.mPennableLayout);
                this.mPennableLayout = null;
            }
            // Sets the inherited first-time flag when a layer is created.
            isFirstTime = true;
            // Creating the layer needs native code, so a load failure arrives as
            // UnsatisfiedLinkError.
            this.mPennableLayout = new PennableLayout(mContext);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPennableLayout.setBackgroundColor(Color.TRANSPARENT);

            mPennableLayout.setLayoutParams(params);
            mPennableLayout.setStrokeColor(Color.BLACK);
            mPennableLayout.setStrokeWidth(4.0F);

            // Moves the layer by the negative scroll offset.
            mPennableLayout.getTransform().move(-pdfView.getScrollX(), -pdfView.getScrollY());
            // Then scales by zoom, so the transform follows the current view.
            mPennableLayout.getTransform().scale(pdfView.getZoom(), pdfView.getZoom());

            // Resets pdfView's rotation parameters before the layer is attached.
            pdfView.resetRotateParams();
            rootLayout.addView(this.mPennableLayout);
        } catch (UnsatisfiedLinkError e) {
            // The field is cleared and a fresh UnsatisfiedLinkError without the original message
            // is thrown.
            this.mPennableLayout = null;
            throw new UnsatisfiedLinkError();
        }

        return  this.mPennableLayout;
    }

    /**
     * 设置eink手写橡皮擦删除本地批注
     */
    public void setEBPenDeleteAnnot() {
        // Lets an eraser tool on the stylus layer erase existing annotations through pdfView.
        Log.d(TAG, "setEBPenDeleteAnnot(): called");

        if (isReadOnly) {
            return;
        }

        if (mPennableLayout != null) {
            // Only a layer that already exists gets the listener; open it first.
            mPennableLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Eraser 笔擦 4
                    int toolType = event.getToolType(event.getActionIndex());
                    // Either the eraser tool type or the layer's eraser mode sends the event to
                    // pdfView.
                    if (toolType == MotionEvent.TOOL_TYPE_ERASER || mPennableLayout.isEraserMode()) {
                        pdfView.eraserEvent(event);
                    }
                    // Returns false so the layer still processes the touch.
                    return false;
                }
            });
        }

    }

    /**
     * 设置是否可以删除已存在的批注
     *
     * @param canEraser
     */
    public void setCanEraseAnnot(boolean canEraser) {
        // Passes the permission to pdfView when it exists.
        Log.d(TAG, "setCanEraseAnnot(): called");

        if (isReadOnly) {
            return;
        }
        if (pdfView != null) {
            pdfView.setCanEraser(canEraser);
        }
    }

    /**
     * 保存电子笔手写批注信息
     *
     * @param isRefresh 保存后修改刷新
     */
    public int doSaveEBHandwriteInfo(boolean isRefresh) {
        // Saves the stylus layer: vector (PDF only) when either flag is set, or images when the
        // layer has changes. Returns the vector task's result, the number of pages with strokes,
        // or 0.
        Log.d(TAG, "doSaveEBHandwriteInfo(): called");

        if (isReadOnly) {
            return 0;
        }

        // The flags alone choose vector, with no modification check.
        if (hasPendingAnnotation || handwriteEnabled) {
            if (mDocType == SPView.DocType.PDF) {
                // The relative-vector setting is passed through.
                return doSaveVectorEBHandwriteInfoTask(isRefresh, isRelativeVector);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext,"暂不支持ofd文档插入矢量批注功能。");
                return 0;
            }
        } else if (mPennableLayout != null && mPennableLayout.isDataModified()) {
            // Image saving needs an open layer with modified data.
            return doSaveImageEBHandwriteInfoTask();
        }

        // 0 means nothing was started.
        return 0;
    }

    /**
     * 保存电子笔手写批注信息
     *
     * @param isRefresh 保存后修改刷新
     */
    public void doSaveEBHandwriteSync(boolean isRefresh) {
        // Synchronous version of doSaveEBHandwriteInfo with no progress dialog.
        Log.d(TAG, "doSaveEBHandwriteSync(): called");
        if (isReadOnly) {
            return;
        }

        // Same flag rule as the async version.
        if (hasPendingAnnotation || handwriteEnabled) {

            if (mDocType == SPView.DocType.PDF) {
                // Synchronous vector save for PDF.
                doSaveVectorEB(isRefresh, isRelativeVector);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext,"暂不支持ofd文档插入矢量批注功能。");
            }

        } else if (mPennableLayout != null && mPennableLayout.isDataModified()) {
            // Synchronous image save of the stylus layer.
            saveEBHandwriteAsImage(isRefresh,isRelativeVector);
        }

    }

    /**
     * 将电子笔手写批注以图片形式同步保存
     */
    private void saveEBHandwriteAsImage(boolean isRefresh, boolean isRelativeVector) {

        // Exports per-page bitmaps and clears the layer.
        SparseArray<Bitmap> bitmaps = getPennableLayoutBitmap();

        // Writes the files and inserts the annotations on this thread.
        SparseArray<String> handwriteBitmapInfo = saveBitmapsToFiles(bitmaps);

        //处理完成

        if (mPennableLayout != null) {
            // The layer is removed after saving.
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }

        for (int i = 0; i < handwriteBitmapInfo.size(); i++) {
            pdfView.refresh(handwriteBitmapInfo.keyAt(i));
        }

        // Scale reset so the next session starts unscaled.
        lastSizeScale = 0;

    }

    private SparseArray<Bitmap> getPennableLayoutBitmap() {
        // Never below 1, so an unset lastSizeScale means no scaling.
        float sizeScale = Math.max(lastSizeScale, 1);
        Log.i(TAG, "====getPennableLayout scale:" + sizeScale);

        // 记录原有手写批注图层变换转换为view的矩阵
        Matrix oldMatrix = new Matrix();
        // Saves the current transform so it can be restored after export.
        mPennableLayout.getTransform().getViewTransform(oldMatrix);

        // 重置手写批注图层变换转换为view的矩阵
        mPennableLayout.setTransform(new Matrix());
        // Resets the transforms so export uses the layer's own coordinates.
        mPennableLayout.getTransform().setExportTransform(new Matrix());

        float[] matrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        Matrix matrix1 = new Matrix();
        matrix1.setValues(matrix);
        // An identity matrix built from values is set as well.
        mPennableLayout.setTransform(matrix1);

        int pageCount = 0;

        // The page count depends on the document type; unknown types export nothing.
        if (mDocType == SPView.DocType.PDF) {
            pageCount = (int) pdfDoc.getPages().getCount();
        } else if (mDocType == SPView.DocType.OFD) {
            pageCount = ofdDoc.countPages();
        }

        SparseArray<Bitmap> handwriteBitmaps = new SparseArray<Bitmap>();
        // Only pages whose bounds meet a stroke produce a bitmap.
        for (int i = 0; i < pageCount; i++) {
            // The page's on-screen bounds, copied so scaling does not change pdfView's rectangle.
            RectF r1F = new RectF(pdfView.getPageView1fBounds(i));
            Log.i(TAG, "====rectF1F before: " + r1F);

            Rect r1 = new Rect((int) r1F.left, (int) r1F.top, (int) r1F.right, (int) r1F.bottom);
            // Above scale 1 the bounds are divided by the scale after a per-page gap is added.
            if (sizeScale > 1) {
                // The gap is i * (5 * scale - 5). Example: scale 2 on page 3 adds 15 to top and
                // bottom before halving.
                float gap = sizeScale * 5 - 5;
                r1F.set(r1F.left / sizeScale, (r1F.top+i*gap) / sizeScale, r1F.right / sizeScale, (r1F.bottom+i*gap) / sizeScale);
                Log.i(TAG, "====rectF1F after: " + r1F);
                r1.set((int) r1F.left, (int) r1F.top, (int) r1F.right, (int) r1F.bottom);
            }
            // 选择此页的笔迹
            if (mPennableLayout.select(r1F, PennableLayout.SelectMode.INTERSECT).length != 0) {
                // Exported at the rectangle's integer size.
                Bitmap bm1 = mPennableLayout.export(r1, r1.width(), r1.height());
                handwriteBitmaps.put(i, bm1);
            }

        }

        // The layer is cleared after export, so the strokes exist only in the returned bitmaps.
        mPennableLayout.clear();
        // 重置为原有的变换

        mPennableLayout.setTransform(oldMatrix);

        // Keys are page indexes, values are bitmaps; the caller recycles them through
        // saveBitmapsToFiles.
        return handwriteBitmaps;

    }

    private SparseArray<String> saveBitmapsToFiles(SparseArray<Bitmap> handwriteBitmaps) {
        // Writes each page bitmap to a file, then covers each page with an image annotation from
        // its origin to its full width and height.
        SparseArray<String> handwriteBitmapInfo = new SparseArray<String>();

        String filePath = FILEDIR_PATH + "/tempsignatures/";
        // One timestamp names every file and sets every creation time.
        long dateTaken = System.currentTimeMillis();

        for (int i = 0; i < handwriteBitmaps.size(); i++) {
            int pageIndex = handwriteBitmaps.keyAt(i);
            Bitmap bm = handwriteBitmaps.valueAt(i);
            String imageName = "";

            // PDF: JPEG named with timestamp and page index, no extension.
            if (mDocType == SPView.DocType.PDF) {
                imageName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString() + "_" + pageIndex;
                // saveBitmap2File recycles bm; the recycle below repeats it.
                saveBitmap2File(filePath + imageName, bm, Bitmap.CompressFormat.JPEG, true);

                // Recycled immediately to release memory between pages.
                bm.recycle();
                System.gc();

            }
            else if (mDocType == SPView.DocType.OFD) {
                imageName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString() + "_" + pageIndex + ".png";

                // OFD images are resized to width 1080. Example: 540 by 800 becomes 1080 by 1600.
                Bitmap b1 = scaleBitmap(bm, 1080);

                saveBitmap2File(filePath + imageName, b1, Bitmap.CompressFormat.PNG, true);

                b1.recycle();
                bm.recycle();

                Log.i(TAG, "====handwrite bitmap recycle.");
                System.gc();
            }

            // Page index mapped to file path.
            handwriteBitmapInfo.put(pageIndex, filePath + imageName);// 保存文件名
        }

        // Empties the bitmap map after all files are written.
        handwriteBitmaps.clear();

        // 处理完成
        for (int i = 0; i < handwriteBitmapInfo.size(); i++) {
            int pageIndex = handwriteBitmapInfo.keyAt(i);
            String imgPath = handwriteBitmapInfo.valueAt(i);

            float pageWidth = 0;
            float pageHeight = 0;
            // PDF size from the crop box in user units.
            if (mDocType == SPView.DocType.PDF) {
                SPRect rect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);
                pageWidth = rect.width();
                pageHeight = rect.height();
            } else if (mDocType == SPView.DocType.OFD) {
                // OFD size is the page's view bounds converted to page coordinates.
                RectF r = pdfView.getPageViewBounds(pageIndex);
                PointF p1 = new PointF(r.left, r.top);
                PointF p2 = new PointF(r.right, r.bottom);

                pdfView.coordinateViewToPage(pageIndex, p1);
                pdfView.coordinateViewToPage(pageIndex, p2);

                pageWidth = p2.x - p1.x;
                pageHeight = p2.y - p1.y;
            }

            // Anchored at the page origin and sized to the whole page.
            float[] rect0 = new float[4];
            rect0[0] = 0;
            rect0[1] = 0;
            rect0[2] = pageWidth;
            rect0[3] = pageHeight;

            String createTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString();
            // JPEG is passed for both types; the OFD insert ignores the type.
            insertImageAnnot(imgPath, SPAnnotation.Image_Type.JPEG, rect0, pageIndex, getUserName(), createTime, false, null, mUniqueName, null);
        }

        return handwriteBitmapInfo;
    }

    /**
     * 在后台将电子笔手写批注以图片形式保存，返回含笔迹的页数
     */
    private int doSaveImageEBHandwriteInfoTask() {
        // Exported on the calling thread before the task starts; the task then writes and inserts
        // in the background.
        final SparseArray<Bitmap> handwriteBitmaps = getPennableLayoutBitmap();// 手写图片

        // The bitmap map is the task's argument.
        AsyncTask<SparseArray<Bitmap>, Void, SparseArray<String>> mSaveTask = new AsyncTask<SparseArray<Bitmap>, Void, SparseArray<String>>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // The dialog is shown before super.onPreExecute, the reverse of the other tasks.
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                super.onPreExecute();
            }

            @Override
            protected SparseArray<String> doInBackground(SparseArray<Bitmap>... params) {
                // The bitmaps exported before execute.
                SparseArray<Bitmap> bitmaps = params[0];

                SparseArray<String> handwriteBitmapInfo = saveBitmapsToFiles(bitmaps);

                // Reset in the background step.
                lastSizeScale = 0;

                return handwriteBitmapInfo;
            }

            @Override
            protected void onPostExecute(SparseArray<String> result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                // Removes the layer once saved; in read-only mode this does nothing.
                doCloseEBHandwriteView();

                for (int i = 0; i < result.size(); i++) {
                    pdfView.refresh(result.keyAt(i));
                }

                if (null != mOnHandwritingSavedListener) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };

        // No strokes start no task, and the method returns 0.
        if (handwriteBitmaps != null && handwriteBitmaps.size() != 0) {
            mSaveTask.execute(handwriteBitmaps);
            // Returns the page count at once, before the save finishes.
            return handwriteBitmaps.size();
        }

        return 0;

    }

    /**
     * 关闭手写PDF电子书手写画布
     */
    public void doCloseEBHandwriteView() {
        // Removes the stylus layer without saving.
        Log.d(TAG, "doCloseEBHandwriteView(): called");
        if (isReadOnly) {
            return;
        }
        if (null != mPennableLayout) {
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }
    }

	/**
	 * Scales a bitmap uniformly to newWidth and recycles the original. Example: 2160 by 1000 to
	 * 1080 gives 1080 by 500.
	 */
	private Bitmap scaleBitmap(Bitmap origin, int newWidth) {
		Bitmap outB = null;
		// The source size gives the factor.
		int width = origin.getWidth();
		int height = origin.getHeight();
		
		//按宽度等比缩放
		float scaleWidth = (float) newWidth / width;
		
		Matrix matrix = new Matrix();
		// The width factor is used for both axes to keep the aspect ratio.
		matrix.postScale(scaleWidth, scaleWidth);
		outB = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
		// The caller must not use origin after this call.
		origin.recycle();
		origin = null;
		System.gc();
		return outB;
	}

	/**
	 * 保存滤镜后的图片
	 *
	 * @param tempPath
	 * @param bitmap
	 * @param format
	 * @param config
	 * @param quality
	 * @return
	 */
	public boolean saveBitmap2File(String tempPath, Bitmap bitmap, Bitmap.CompressFormat format, Bitmap.Config config,
                                   int quality) {
		// Writes a bitmap with an explicit config and quality, creating the folder and file if
		// needed. JPEG output is flattened onto white; the input bitmap is not recycled.
		File f = new File(tempPath);

		// Creates missing parent folders.
		File fileDirs = new File(f.getParent());
		if (!fileDirs.exists()) {
			fileDirs.mkdirs();
		}
		// Creates the file if missing; failure returns false.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		Bitmap outB = null;
		// JPEG has no alpha, so transparency is flattened onto white.
		if (format == Bitmap.CompressFormat.JPEG) {

			// The copy supplies a mutable bitmap in the requested config.
			outB = bitmap.copy(config, true);
			Canvas canvas = new Canvas(outB);
			// Fills white and draws the original on top, so transparent pixels turn white.
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		else if (format == Bitmap.CompressFormat.PNG) {
			// PNG only copies into the requested config, keeping alpha.
			outB = bitmap.copy(config, true);
		}
		try {
			FileOutputStream fOut = new FileOutputStream(f);
			// The copy is compressed when present; other formats compress the original.
			if (outB != null) { // 复制后滤镜后的生成的图片
				outB.compress(format, quality, fOut);
			}
			else {
				// Formats other than JPEG and PNG compress the original directly.
				bitmap.compress(format, quality, fOut);
			}
			fOut.close();
			// true once written; an exception returns false.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	public boolean saveBitmap2File(String tempPath, Bitmap bitmap, Bitmap.CompressFormat format, boolean isDeleteExistFile) {
		// Writes a bitmap at quality 75 and recycles both the copy and the input, so callers must
		// not use their bitmap afterwards.
		File f = new File(tempPath);

		File fileDirs = new File(f.getParent());
		if (!fileDirs.exists()) {
			fileDirs.mkdirs();
		}
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		Bitmap outB = null;
		// JPEG is flattened onto white in ARGB_8888.
		if (format == Bitmap.CompressFormat.JPEG) {

			outB = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(outB);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		try {
			FileOutputStream fOut = new FileOutputStream(f);
			if (outB != null) { // 复制后滤镜后的生成的图片
				// Fixed quality of 75.
				outB.compress(format, 75, fOut);
			}
			else { // 原生的bitmap进行处理
				bitmap.compress(format, 75, fOut);
			}
			fOut.close();
			// The copy is recycled, then the caller's bitmap too.
			if (outB != null) {
				outB.recycle();
				outB = null;
			}
			// 删除原来的图片
			bitmap.recycle();
			bitmap = null;
			System.gc();
			// Returns true only after both bitmaps are recycled.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	// 手写印章结束
	public void doCloseHandwriteInfo(View transparent_layout, PDFHandWriteView pdfHandWriteView) {
		// Discards the current handwriting: clears strokes, removes the overlay and resets the
		// pending page without saving.
		Log.d(TAG2, "doCloseHandwriteInfo(): called");

		if (isReadOnly) {
			return;
		}

		// Skipped when no overlay is open.
		if (overlayView != null) {
			// 清空背景图片和坐标信息
			pdfHandWriteView.doClearHandwriteInfo();
			rootLayout.removeView(overlayView);
			overlayView = null;
		}

		// Reset even when there is no overlay.
		pendingPageIndex = -1;
	}

	public void doDeleteSoundAnnot(Annotation soundInfo, String soundPath) {
		// Deletes the sound file and the annotation found at the stored coordinates on the stored
		// page.
		Log.d(TAG2, "doDeleteSoundAnnot(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			// The file is removed before the annotation lookup, even if no annotation is found.
			File f = new File(soundPath);
			if (f.isFile() && f.exists()) {
				f.delete();
			}
			// Page number parsed from the stored string; non-numeric text throws
			// NumberFormatException.
			int pageId = Integer.parseInt(soundInfo.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(soundInfo.getX()), Float.parseFloat(soundInfo.getY()));
			// annotationFromPoint finds the annotation at the stored x, y on that page.
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			// No annotation at the point means nothing more happens.
			if (annot != null) {
				annot.delete();
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	public void doDeleteTextAnnotation(Annotation textAnnot) {
		// Deletes the text note found at the stored position; PDF only.
		Log.d(TAG2, "doDeleteTextAnnotation(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			// Same string-to-index parsing as the sound delete.
			int pageId = Integer.parseInt(textAnnot.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(textAnnot.getX()), Float.parseFloat(textAnnot.getY()));
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			if (annot != null) {
				annot.delete();
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	public void doDeleteFreeTextAnnotation(Annotation freeTextAnnot)
	{
		// Same lookup and delete for free-text annotations.
		Log.d(TAG2, "doDeleteFreeTextAnnotation(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			int pageId = Integer.parseInt(freeTextAnnot.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(freeTextAnnot.getX()), Float.parseFloat(freeTextAnnot.getY()));
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			if (annot != null) {
				// The creation date is logged before deletion.
				Log.i(TAG2, "====date:"+annot.getCreationDate());
				annot.delete();
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	public void doUpdateTextAnnotation(Annotation textAnnot)
	{
		// Updates content and date of the note at the stored position and rebuilds its appearance.
		Log.d(TAG2, "doUpdateTextAnnotation(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			int pageId = Integer.parseInt(textAnnot.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(textAnnot.getX()), Float.parseFloat(textAnnot.getY()));
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			if (annot != null) {
				// Contents and date are set before updateAppearance.
				annot.setContents(textAnnot.getAnnoContent());
				annot.setCreationDate(textAnnot.getCurDateTime());
				annot.updateAppearance();
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	public void doUpdateFreeTextAnnotation(Annotation freeTextAnnot)
	{
		// Updates a free-text annotation's content, date, color and size.
		Log.d(TAG2, "doUpdateFreeTextAnnotation(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			int pageId = Integer.parseInt(freeTextAnnot.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(freeTextAnnot.getX()), Float.parseFloat(freeTextAnnot.getY()));
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			if (annot != null) {
				annot.setContents(freeTextAnnot.getAnnoContent());
				annot.setCreationDate(freeTextAnnot.getCurDateTime());
				// Color channels become 0-to-1 values as on insert.
				int annotFontColor = freeTextAnnot.getAnnotFontColor();
				float red = Color.red(annotFontColor) / 255.0F;
				float green = Color.green(annotFontColor) / 255.0F;
				float blue = Color.blue(annotFontColor) / 255.0F;
				annot.setFontColor(red, green, blue);
				// The font size is set before the appearance is rebuilt.
				int fontSize = freeTextAnnot.getAnnotFontSize();
				annot.setFontSize(fontSize);
				annot.updateAppearance();
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	public ArrayList<Annotation> getAnnotationNewList(String user_name, int nAnnotCatalog) {
		// Lists annotations by catalog, optionally limited to one author.
		Log.d(TAG2, "getAnnotationNewList(): called");

		if (isReadOnly) {
			return null;
		}

		// Catalog codes: 1 stamp, 2 text, 3 -1, 4 sound, 5 free text; for OFD the value stays -1.
		int nAnnotType = -1;
		if (mDocType == SPView.DocType.PDF) {
			if (nAnnotCatalog == 1) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
			}
			else if (nAnnotCatalog == 2) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
			}
			else if (nAnnotCatalog == 3) {
				// Catalog 3 is mapped to -1.
				nAnnotType = -1;
			}
			else if (nAnnotCatalog == 4) { // 声音印章
				nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
			}
			else if (nAnnotCatalog == 5) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
			}
		}
		// OFD lists ignore the type value.
		ArrayList<Annotation> AnnotNewList = null;
		// An empty user name returns every author.
		if (user_name == null || user_name.equals("")) {
			AnnotNewList = getAnnotationsOfType(nAnnotType);
		}
		else {
			AnnotNewList = getAnnotationsByUserAndType(user_name, nAnnotType);
		}
		return AnnotNewList;
	}

	public ArrayList<Annotation> getAnnotationList(int nAnnotCatalog) {
		// Lists annotations of one catalog for every author.
		Log.d(TAG2, "getAnnotationList(): called");

		if (isReadOnly) {
			return null;
		}

		int nAnnotType = -1;
		if (mDocType == SPView.DocType.PDF) {
			if (nAnnotCatalog == 1) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
			}
			else if (nAnnotCatalog == 2) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
			}
			else if (nAnnotCatalog == 3) {
				nAnnotType = -1;
			}
			else if (nAnnotCatalog == 4) { // 声音印章
				nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
			}
			else if (nAnnotCatalog == 5) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
			}
		}
		// Catalogs outside 1 to 5 leave -1.
		return getAnnotationsOfType(nAnnotType);
	}

	public ArrayList<Annotation> getAnnotationList(byte nAnnotCatalogs) {
		// Lists PDF annotations picked by bit flags; null for OFD.
		Log.d(TAG2, "getAnnotationList(): called");

		if (isReadOnly) {
			return null;
		}

		ArrayList<Annotation> AnnotList = null;
		if (mDocType == SPView.DocType.PDF) {
			// Bits: 0x01 stamp, 0x02 text, 0x04 sound, 0x08 free text. Example: 0x05 lists stamps
			// and sounds.
			AnnotList = getAnnotationsByFlags(nAnnotCatalogs);
		}
		return AnnotList;
	}

	public ArrayList<Annotation> getAnnotationList(int[] nAnnotCatalog) {
		// Lists PDF annotations for several catalogs; null for a null array or OFD.
		Log.d(TAG2, "getAnnotationList(): called");

		if (isReadOnly) {
			return null;
		}

		ArrayList<Annotation> AnnotList = null;
		if (mDocType == SPView.DocType.PDF) {
			// A null array returns null.
			if (nAnnotCatalog == null)
				return null;

			// Codes outside 1 to 5 stay 0 and match the subtype whose ordinal is 0.
			int[] nAnnotTypes = new int[nAnnotCatalog.length];
			for (int i = 0; i < nAnnotCatalog.length; i++) {
				if (nAnnotCatalog[i] == 1) {
					nAnnotTypes[i] = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
				}
				else if (nAnnotCatalog[i] == 2) {
					nAnnotTypes[i] = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
				}
				else if (nAnnotCatalog[i] == 3) {
					nAnnotTypes[i] = -1;
				}
				else if (nAnnotCatalog[i] == 4) { // 声音印章
					nAnnotTypes[i] = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
				}
				else if (nAnnotCatalog[i] == 5) {
					nAnnotTypes[i] = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
				}
			}
			// A duplicated code adds matching annotations twice.
			AnnotList = getAnnotationsByTypes(nAnnotTypes);
		}
		return AnnotList;
	}

	/**
	 * get annotations by annotation type
	 *
	 * @param nAnnotType
	 *            annotation type.
	 * @return annotation array.
	 */
	private ArrayList<Annotation> getAnnotationsOfType(int nAnnotType) {
		// PDF keeps annotations whose type equals nAnnotType; OFD lists every annotation with
		// date, author, page and rectangle.
		ArrayList<Annotation> AnnotList = new ArrayList<Annotation>();
		if (mDocType == SPView.DocType.PDF) {
			int totalPageCount = (int) pdfDoc.getPages().getCount();
			for (int j = 0; j < totalPageCount; j++) {
				SPPage page = pdfDoc.getPages().getPage(j);
				SPAnnotation annotation_spen = page.loadAnnotation();
				while (annotation_spen != null) {
					// Compared with the subtype ordinal.
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
					annotation_spen = annotation_spen.getNext();
				}
			}
		}
		else if (mDocType == SPView.DocType.OFD) {
			// OFD ignores nAnnotType.
			int totalPageCount = (int) ofdDoc.getPages().getCount();
			for (int j = 0; j < totalPageCount; j++) {
				KgOfdPage page = ofdDoc.getPages().getPage(j);
				KgOfdAnnotation annotation_spen = page.loadAnnotation();
				while (annotation_spen != null) {
					// OFD entries are built here instead of through spAnnot2Annotaion.
					Annotation annot = new Annotation();
					annot.setCreateTime(annotation_spen.getCreationDate());
					annot.setAuthorName(annotation_spen.getTitle());
					// Page from the annotation itself, width and height from the rectangle.
					annot.setPageNo(String.valueOf(annotation_spen.getPageIndex()));
					float[] annotRect = annotation_spen.getAnnotRect();
					annot.setX(String.valueOf(annotRect[0]));
					annot.setY(String.valueOf(annotRect[1]));
					annot.setWidth(String.valueOf(annotRect[2] - annotRect[0]));
					annot.setHeight(String.valueOf(annotRect[3] - annotRect[1]));
					AnnotList.add(annot);
					annotation_spen = annotation_spen.getNext();
				}
			}
		}

		return AnnotList;
	}

	/**
	 * get annotations by annotation flags
	 * 
	 * @param nAnnotFlags
	 *            annotation flags.
	 * @return annotation array.
	 */
	private ArrayList<Annotation> getAnnotationsByFlags(byte nAnnotFlags) {
		// Walks each page's annotations and adds those whose subtype has its flag set.
		ArrayList<Annotation> AnnotList = new ArrayList<Annotation>();
		int totalPageCount = (int) pdfDoc.getPages().getCount();
		int nAnnotType = 0;
		for (int j = 0; j < totalPageCount; j++) {
			SPPage page = pdfDoc.getPages().getPage(j);
			SPAnnotation annotation_spen = page.loadAnnotation();
			while (annotation_spen != null) {
				// Each flag is tested separately; an annotation has one subtype, so it is added at
				// most once.
				if ((nAnnotFlags & 0x01) == 0x01) {
					nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				if ((nAnnotFlags & 0x02) == 0x02) {
					nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				if ((nAnnotFlags & 0x04) == 0x04) { // 声音注释
					nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				if ((nAnnotFlags & 0x08) == 0x08) {
					nAnnotType = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				// Moves to the next annotation on the page.
				annotation_spen = annotation_spen.getNext();
			}
		}

		return AnnotList;
	}

	/**
	 * get annotations by annotation types
	 *
	 * @param nAnnotTypes
	 *            annotation types.
	 * @return annotation array.
	 */
	private ArrayList<Annotation> getAnnotationsByTypes(int[] nAnnotTypes) {
		// Each annotation is compared with every requested type.
		ArrayList<Annotation> AnnotList = new ArrayList<Annotation>();
		int totalPageCount = (int) pdfDoc.getPages().getCount();
		for (int j = 0; j < totalPageCount; j++) {
			SPPage page = pdfDoc.getPages().getPage(j);
			SPAnnotation annotation_spen = page.loadAnnotation();
			while (annotation_spen != null) {
				// Duplicate entries in nAnnotTypes produce duplicate results.
				for (int i = 0; i < nAnnotTypes.length; i++) {
					if (annotation_spen.getType() == nAnnotTypes[i]) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				annotation_spen = annotation_spen.getNext();
			}
		}

		return AnnotList;

	}

	/**
	 * get annotations by annotation author and type
	 *
	 * @param user_name
	 *            annotation author's name.
	 * @return annotation array.
	 */
	private ArrayList<Annotation> getAnnotationsByUserAndType(String user_name, int nAnnotType) {
		// PDF filters by author and type; OFD filters by author only.
		ArrayList<Annotation> AnnotList = new ArrayList<Annotation>();
		if (mDocType == SPView.DocType.PDF) {
			int totalPageCount = (int) pdfDoc.getPages().getCount();
			for (int j = 0; j < totalPageCount; j++) {
				SPPage page = pdfDoc.getPages().getPage(j);
				SPAnnotation annotation_spen = page.loadAnnotation();
				while (annotation_spen != null) {
					// The author must match exactly.
					if (annotation_spen.getTitle().equals(user_name)) {
						if (annotation_spen.getType() == nAnnotType) {
							Annotation annot = spAnnot2Annotaion(annotation_spen);
							AnnotList.add(annot);
						}
					}
					annotation_spen = annotation_spen.getNext();
				}
			}
		}
		else if (mDocType == SPView.DocType.OFD) {
			// OFD ignores the type.
			int totalPageCount = (int) ofdDoc.getPages().getCount();
			for (int j = 0; j < totalPageCount; j++) {
				KgOfdPage page = ofdDoc.getPages().getPage(j);
				KgOfdAnnotation annotation_spen = page.loadAnnotation();
				while (annotation_spen != null) {
					Annotation annot = new Annotation();
					annot.setCreateTime(annotation_spen.getCreationDate());
					annot.setAuthorName(annotation_spen.getTitle());
					annot.setPageNo(String.valueOf(annotation_spen.getPageIndex()));
					float[] annotRect = annotation_spen.getAnnotRect();
					annot.setX(String.valueOf(annotRect[0]));
					annot.setY(String.valueOf(annotRect[1]));
					annot.setWidth(String.valueOf(annotRect[2] - annotRect[0]));
					annot.setHeight(String.valueOf(annotRect[3] - annotRect[1]));
					// Entries are built before the author test and added only on a match.
					if (user_name.equals(annotation_spen.getTitle())) {
						AnnotList.add(annot);
					}
					annotation_spen = annotation_spen.getNext();
				}
			}

		}

		return AnnotList;

	}

	// 按注释类型显示或隐藏所有页面的注释
	public void setAllAnnotationsVisible(boolean bVisible, int nAnnotCatalog) {
		// Shows or hides annotations of one catalog on every page; catalog 5 is not mapped here
		// and stays -1.
		Log.d(TAG2, "setAllAnnotationsVisible(): called");

		if (isReadOnly) {
			return;
		}

		// The visible flag becomes a hidden flag.
		boolean isHide = false;
		if (bVisible) {
			isHide = false;
		}
		else {
			isHide = true;
		}

		// Same mapping as the list methods, without free text.
		int nAnnotType = -1;
		if (nAnnotCatalog == 1) {
			nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
		}
		else if (nAnnotCatalog == 2) {
			nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
		}
		else if (nAnnotCatalog == 3) {
			nAnnotType = -1;
		}
		else if (nAnnotCatalog == 4) { // 声音印章
			nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
		}

		// Uses pdfDoc without a type check.
		int count = (int) pdfDoc.getPages().getCount();
		for (int j = 0; j < count; j++) {
			SPPage page = pdfDoc.getPages().getPage(j);
			SPAnnotation sp_Annotation = page.loadAnnotation();
			while (sp_Annotation != null) {
				if (sp_Annotation.getType() == nAnnotType) {
					sp_Annotation.setInvisible(isHide);
				}
				sp_Annotation = sp_Annotation.getNext();
			}
			// Each page is refreshed in the document; the screen is not refreshed here.
			pdfDoc.refreshPage(j, false);
		}

	}

	// 根据签名名称显示隐藏
	public void setAnnotationsVisible(boolean bVisible, String user_name) {
		// Shows or hides every annotation by one author; PDF only.
		Log.d(TAG2, "setAnnotationsVisible(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			boolean isHide = false;
			if (bVisible) {
				isHide = false;
			}
			else {
				isHide = true;
			}
			int count = (int) pdfDoc.getPages().getCount();
			for (int j = 0; j < count; j++) {
				SPPage page = pdfDoc.getPages().getPage(j);
				SPAnnotation sp_Annotation = page.loadAnnotation();
				while (sp_Annotation != null) {
					// Matches the author title exactly.
					if (sp_Annotation.getTitle().equals(user_name)) {
						sp_Annotation.setInvisible(isHide);
					}
					sp_Annotation = sp_Annotation.getNext();
				}
				pdfDoc.refreshPage(j, false);
			}
		}
	}

	public void setAnnotationsVisible(boolean bVisible, String user_name, int nAnnotCatalog) {
		// Shows or hides annotations that match both author and catalog.
		Log.d(TAG2, "setAnnotationsVisible(): called");

		if (isReadOnly) {
			return;
		}

		boolean isHide = false;
		if (bVisible) {
			isHide = false;
		}
		else {
			isHide = true;
		}
		int nAnnotType = -1;
		if (nAnnotCatalog == 1) {
			nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
		}
		else if (nAnnotCatalog == 2) {
			nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
		}
		else if (nAnnotCatalog == 3) {
			nAnnotType = -1;
		}
		else if (nAnnotCatalog == 4) { // 声音印章
			nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
		}

		int count = (int) pdfDoc.getPages().getCount();
		for (int j = 0; j < count; j++) {
			SPPage page = pdfDoc.getPages().getPage(j);
			SPAnnotation sp_Annotation = page.loadAnnotation();
			while (sp_Annotation != null) {
				// Both conditions must hold.
				if (sp_Annotation.getTitle().equals(user_name) && sp_Annotation.getType() == nAnnotType) {
					sp_Annotation.setInvisible(isHide);
				}
				sp_Annotation = sp_Annotation.getNext();
			}
			pdfDoc.refreshPage(j, false);
		}
	}

	public void setAnnotationsVisibleByUnique(boolean bVisible, String unique_name) {
		// Shows or hides annotations with a given unique name; PDF only.
		Log.d(TAG2, "setAnnotationsVisibleByUnique(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			boolean isHide = false;
			if (bVisible) {
				isHide = false;
			}
			else {
				isHide = true;
			}
			int count = (int) pdfDoc.getPages().getCount();
			for (int j = 0; j < count; j++) {
				SPPage page = pdfDoc.getPages().getPage(j);
				SPAnnotation sp_Annotation = page.loadAnnotation();
				while (sp_Annotation != null) {
					// Compared exactly with the annotation's unique name.
					if (sp_Annotation.getUniqueName().equals(unique_name)) {
						sp_Annotation.setInvisible(isHide);
					}
					sp_Annotation = sp_Annotation.getNext();
				}
				pdfDoc.refreshPage(j, false);
			}
		}
	}

	private int lastIndex = -1;
	private View locateView;

	/**
	 * 设置所有注释的只读属性
	 * @param isOnlyRead
	 *            是否只读
	 */
	public void setAllAnnotationsOnlyRead(boolean isOnlyRead) {
		// Sets or clears read-only on every PDF annotation; pages are not refreshed.
		Log.d("IAppPDFView", "setAllAnnotationsOnlyRead(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			// 设置所有的注释
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					// Applied to each annotation in the page's chain.
					annot.setReadOnly(isOnlyRead);
					annot = annot.getNext();

				}
			}
		}
	}

	/**
	 * 设置指定类型注释的只读属性
	 * 
	 * @param isOnlyRead
	 *            是否只读
	 * @param annotType
	 *            注释类型
	 */
	public void setAnnotationsOnlyRead(boolean isOnlyRead, int annotType) {
		// annotType is compared with the subtype ordinal, not a catalog code.
		Log.d("IAppPDFView", "setAnnotationsOnlyRead(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					// Only matching annotations change.
					if (annot.getType() == annotType) {
						annot.setReadOnly(isOnlyRead);
					}
					annot = annot.getNext();

				}
			}
		}
	}


	/**
	 * 删除当前用户指定类型的全部注释。（当前用户定义为Title属性==userName）
	 * OFD文档删除全部注释。
	 * 
	 * @param type
	 *            注释类型：1 图片签章，2 便签，3 矩形框批注，4 标注（荧光笔），5 文字签章与自由批注
	 */
	public void deleteAllAnnotations(int type) {
		// Deletes the current user's annotations of one catalog, only those after the timeline if
		// one is set. For OFD it deletes every annotation regardless of type or user.
		Log.d("IAppPDFView", "deleteAllAnnotations(): called");
	
		if (isReadOnly)
			return;

		// Catalog codes: 1 stamp, 2 text, 3 -1, 4 sound subtype, 5 free text; other values are
		// used as raw subtype ordinals.
		if (mDocType == SPView.DocType.PDF) {
			if (type == 1) {// 删除图片签章类型注释
				type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
			} else if (type == 2) {// 删除便签注释类型
				type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
			} else if (type == 3) {// 删除矩形框批注注释类型
				type = -1;
			} else if (type == 4) {// 删除标注（荧光笔）注释类型
				type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
			} else if (type == 5) {// 删除文字签章和自由批注注释类型
				type = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
			}

			// Matches are gathered first and deleted afterwards, so the getNext chain is walked
			// before any annotation is removed.
			ArrayList<SPAnnotation> annots = new ArrayList<SPAnnotation>();
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					// Type and author (getUserName) must both match.
					if (annot.getType() == type && annot.getTitle().equals(getUserName())) {
						// 增加判断timeline时间
						if(!TextUtils.isEmpty(timeLine)){ //无timeline时不判断
							// With a timeline set, only annotations created after it are deleted.
							if(pdfView.isTimeAfterTimeLine(timeLine, annot.getCreationDate())){
								annots.add(annot);
							}
						}else{
							annots.add(annot);
						}
					}
					annot = annot.getNext();
				}
			}

			// Deletion happens after every page has been scanned.
			for (int i = 0; i < annots.size(); i++) {
				SPAnnotation annot = annots.get(i);
				annot.delete();
			}
			annots = null;
		} else if (mDocType == SPView.DocType.OFD) {
			// OFD collects every annotation on every page.
			ArrayList<KgOfdAnnotation> annots = new ArrayList<KgOfdAnnotation>();
			// 删除所有的注释
			int numPages = (int) ofdDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				KgOfdPage page = ofdDoc.getPages().getPage(i);
				KgOfdAnnotation annot = page.loadAnnotation();
				while (annot != null) {//添加所有注释类型
					annots.add(annot);
					annot = annot.getNext();
				}
			}
			for (int i = 0; i < annots.size(); i++) {
				KgOfdAnnotation annot = annots.get(i);
				annot.deleteAnnot();
				// Sets the modified flag after each delete.
				ofdDoc.setModified(true);
			}
			annots = null;
		}
	}

	/**
	 * 删除当前文档所有图片注释（章）
	 */
	public void deleteAllStampAnnot() {
		// Deletes every stamp annotation by any author.
		Log.d("IAppPDFView", "deleteAllStampAnnot(): called");

		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			// 删除所有的图片注释
			ArrayList<SPAnnotation> annots = new ArrayList<SPAnnotation>();
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					if (annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP
							.ordinal()) {
						annots.add(annot);
					}

					annot = annot.getNext();
				}
			}

			// Deleted after the full scan.
			for (int i = 0; i < annots.size(); i++) {
				SPAnnotation annot = annots.get(i);
				annot.delete();
			}
		}

	}

	/**
	 * 删除当前文档中指定AnnotID的注释
	 * 
	 * @param annotId 注释的唯一标识
	 */
	public void deleteAnnotWithId(String annotId) {
		// Deletes every PDF annotation whose ID equals annotId.
		Log.d("IAppPDFView", "deleteAnnotWithId(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			ArrayList<SPAnnotation> annots = new ArrayList<SPAnnotation>();
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					// The ID must match exactly.
					if (annot.getAnnotID().equals(annotId)) {
						annots.add(annot);
					}

					annot = annot.getNext();
				}
			}

			for (int i = 0; i < annots.size(); i++) {
				SPAnnotation annot = annots.get(i);
				annot.delete();
			}
			annots = null;
		}
	}

	/**
	 * 删除当前文档中指定uniqueName的注释
	 * 
	 * @param uniqueName 注释的标记名
	 */
	public void deleteAnnotWithUniqueName(String uniqueName) {
		// Deletes every annotation with the given unique name.
		Log.d("IAppPDFView", "deleteAnnotWithUniqueName(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			ArrayList<SPAnnotation> annots = new ArrayList<SPAnnotation>();
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					// Compared exactly.
					if (annot.getUniqueName().equals(uniqueName)) {
						annots.add(annot);
					}

					annot = annot.getNext();
				}
			}

			for (int i = 0; i < annots.size(); i++) {
				SPAnnotation annot = annots.get(i);
				annot.delete();
			}
			annots = null;
		}
	}

	/**
	 * 修改注释位置
	 * 
	 * @param annotId
	 *            注释Id
	 * @param pageNo
	 *            页码
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 */
	public void updateAnnotRect(String annotId, int pageNo, int x, int y) {
		// Moves the first annotation with annotId on pageNo so its origin is (x, y), keeping its
		// size.
		Log.d("IAppPDFView", "updateAnnotRect(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			SPPage page = pdfDoc.getPages().getPage(pageNo);
			SPAnnotation annot = page.loadAnnotation();
			// TextUtils.equals handles null, so a null annotId matches an annotation with no ID.
			while (annot != null && !TextUtils.equals(annot.getAnnotID(), annotId)) {
				annot = annot.getNext();
			}
			if (annot == null)
				return;
			// The size is read from the current rectangle.
			SPRect rect = annot.getRect();
			float annotWidth = rect.width();
			float annotHeight = rect.height();
			float left = x;
			float top = y;
			float right = left + annotWidth;
			float bottom = top + annotHeight;
			// Example: a 50-by-30 annotation moved to (100, 200) gives [100, 200, 150, 230].
			float[] rect2 = new float[4];
			rect2[0] = left;
			rect2[1] = top;
			rect2[2] = right;
			rect2[3] = bottom;
			// The appearance is rebuilt before the refresh.
			annot.setRect(rect2);
			annot.updateAppearance();
			pdfDoc.refreshPage(pageNo, false);
			pdfView.refresh(pageNo);
		}
	}

	/**
	 * 通过屏幕坐标获取页号
	 * 
	 * @param x
	 *            屏幕坐标x
	 * @param y
	 *            屏幕坐标y
	 * @return 返回页号
	 */
	public int pageIndexFromPoint(float x, float y) {
		// Returns -1 when the point is on no page, as the callers above test.
		return pdfView.pageIndexFromPoint(x, y);
	}
	
	/**
	* 将View层坐标转换为User层坐标
	* 
	* @param pageIndex 页索引
	* 
	*/
	public void coordinateViewToUser(int pageIndex, PointF point){
		// Converts the point in place.
		pdfView.coordinateViewToUser(pageIndex, point);
	}

	
	/**
	 * 修改注释内容
	 * 
	 * @param annotId
	 *            注释Id
	 * @param content
	 *            注释内容
	 */
	public void updateTextAnnotContent(String annotId, String content) {
		// Sets the contents of every annotation with annotId; no appearance rebuild or refresh.
		Log.d("IAppPDFView", "updateTextAnnotContent(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			int numPages = (int) pdfDoc.getPages().getCount();

			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					if (TextUtils.equals(annot.getAnnotID(), annotId)) {
						// Every match is updated.
						annot.setContents(content);
					}
					annot = annot.getNext();
				}
			}
		}
	}

	/**
	 * 通过字段name查找对应字段列表
	 * 
	 * @param fieldName
	 *            字段name属性
	 * @return 字段列表，非PDF文档返回null
	 */
	private ArrayList<SPField> findFieldsByName(String fieldName) {
		// Collects every field with the name by walking the chain from the root field; null for
		// non-PDF.
		if (mDocType == SPView.DocType.PDF) {
			SPFields fields = pdfDoc.getFields();
			SPField field = fields.getRootField();

			ArrayList<SPField> flist = new ArrayList<SPField>();

			// Walks the chain from the root field with getNext.
			while (field != null) {
				if (field.getName().equals(fieldName))
					flist.add(field);
				field = field.getNext();
			}

			return flist;
		}

		// Callers check the document type first.
		return null;
	}

	/**
	 * 设置PDF字段的内容
	 * 
	 * @param fieldName
	 *            字段name属性
	 * @param content
	 *            需要填充的内容
	 */
	public void setFieldContent(String fieldName, String content) {
		// Sets the value of the first field with the name and refreshes its page.
		Log.d("IAppPDFView", "setFieldContent(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			if (fieldName != null) {
				SPFields fields = pdfDoc.getFields();
				SPField field = fields.getRootField();
				while (field != null) {
					// Only the first match changes.
					if (field.getName().equals(fieldName)) {
						field.setValue(content);
						int pageIndex = field.getPageIndex();
						pdfDoc.refreshPage(pageIndex, false);
						// Refreshes the field's page in the document, then stops.
						break;
					}
					field = field.getNext();
				}
			}
		}
	}

	/*
	 * 在文档中添加字段
	 */
	public void addField(SPFields.FieldType type, int pageNo, float rect[], String fieldName) {
		// Adds a new form field of the given type and name on pageNo.
		Log.d("IAppPDFView", "addField(): called");
	
		if (isReadOnly)
			return;

		// Checks pdfDoc, not the document type.
		if (pdfDoc != null) {
			SPFields fields = pdfDoc.getFields();
			SPField pic = fields.createFormField(type);

			pic.setName(fieldName);
			// 添加到文档
			SPPage page = pdfDoc.getPages().getPage(pageNo);
			// addField returns the widget whose rectangle is set next.
			SPAnnotation widget = page.addField(pic);

			widget.setRect(rect);
			// Only the document is refreshed.
			pdfDoc.refreshPage(pageNo, false);
		}

	}

	/**
	 * 获取PDF字段的内容
	 * 
	 * @param fieldName
	 *            字段name属性
	 * @return 填充的内容，没找到返回null
	 */
	public String getFieldContent(String fieldName) {
		// Returns the first matching field's value, or null if none.
		Log.d("IAppPDFView", "getFieldContent(): called");
	
		if (isReadOnly)
			return null;

		if (mDocType == SPView.DocType.PDF) {
			if (fieldName != null) {
				SPFields fields = pdfDoc.getFields();
				SPField field = fields.getRootField();

				while (field != null) {
					// The first match decides.
					if (field.getName().equals(fieldName)) {
						return field.getValue();
					}
					field = field.getNext();
				}
			}
		}

		return null;
	}

	/**
	 * 获取全部可编辑且可见的文本字段
	 * 
	 * @return 字段列表
	 */
	private ArrayList<SPField> getAllTextField() {
		// Collects text fields that are editable and visible.
		SPFields fields = pdfDoc.getFields();
		SPField field = fields.getRootField();

		ArrayList<SPField> flist = new ArrayList<SPField>();

		while (field != null) {
			// Requires the TEXT type, not read-only and not invisible.
			if (field.getType() == SPFields.FieldType.TEXT.ordinal()
					&& !field.isReadOnly() && !field.isInvisible())
				flist.add(field);
			field = field.getNext();
		}

		return flist;
	}

	/**
	 * 获取文档所有文本字段的值
	 * 
	 * @return 字段值的列表，非PDF文档返回null
	 */
	public ArrayList<String> getAllFieldContent() {
		// Returns the values of editable, visible text fields in chain order.
		Log.d("IAppPDFView", "getAllFieldContent(): called");
	
		if (isReadOnly)
			return null;

		if (mDocType == SPView.DocType.PDF) {
			ArrayList<String> contentList = new ArrayList<String>();

			// An empty list is returned as-is.
			ArrayList<SPField> fields = getAllTextField();
			if (fields.size() != 0) {
				for (int i = 0; i < fields.size(); i++) {
					SPField sf = fields.get(i);
					String str = sf.getValue();
					contentList.add(str);
				}
			}
			return contentList;
		}
		return null;

	}

	/**
	 * 判断在文档中是否有指定的字段
	 * 
	 * @param fieldName
	 *            字段name属性
	 * @return 是否有指定字段
	 */
	public boolean hasFieldInDocument(String fieldName) {
		// True when at least one field has the name.
		Log.d("IAppPDFView", "hasFieldInDocument(): called");
	
		if (isReadOnly)
			return false;

		if (mDocType == SPView.DocType.PDF) {
			ArrayList<SPField> fields = findFieldsByName(fieldName);
			if (fields.size() != 0) {
				return true;
			}

			return false;
		}

		return false;
	}
	
	/**
	 * 设置页面切换监听
	 * 
	 * @param listener 页面切换监听
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
	    // Before pdfView exists the listener is stored in the inherited field instead.
	    if (pdfView != null){
            pdfView.setOnPageChangeListener(listener);
        } else {
            onPageChangeListener = listener;
        }
	}
	
	/**
	 * 设置页面加载完成监听
	 * 
	 * @param listener 页面加载完成监听
	 */
	public void setOnPageLoadFinishListener(OnPageLoadFinishListener listener) {
	    // Same deferral as the page-change listener.
	    if (pdfView != null){
            pdfView.setOnPageLoadFinishListener(listener);
        } else {
            onPageLoadFinishListener = listener;
        }
	}
	
	/**
	 * 设置原pdf保存监听
	 * 
	 * @param listener 
	 * 原pdf保存监听
	 */
	public void setOnSingleViewSaveListener(OnSingleViewSaveListener listener) {
	    // Same deferral.
	    if (pdfView != null){
            pdfView.setOnSingleViewSaveListener(listener);
        } else {
            onSingleViewSaveListener = listener;
        }
	}
	
	/**
	 * 设置页面发生滚动时的监听器
	 * 
	 * @param listener 
	 * 滚动监听器
	 */
	public void setOnViewMovedListener(OnViewMovedListener listener) {
	    // Same deferral.
	    if (pdfView != null){
            pdfView.setOnViewMovedListener(listener);
        } else {
            onViewMovedListener = listener;
        }
	}
	
	/**
	 * 设置定位button点击监听器
	 * 
	 * @param listener 
	 */
	public void setOnClickLocateViewOkBtnListener(OnClickLocateViewOkBtnListener listener) {
	    // Used by handleLocateButtonClick.
	    locateListener = listener;
	}
	
	/**
	 * 获取copyright
	 * 
	 * @return
	 */
	public String getCopyRight() {
	    return copyRight;
	}
	
	/** 
	 * 获取username
	 */
	public String getUserName(){
	    return mUserName;
	}
	
	/**
	 * 设置copyright
	 * 
	 * @param copyright
	 */	
	public void setCopyRight(String copyright) {
	    // Must be set before opening; open routines read it.
	    copyRight = copyright;
	}
	
	/**
	 * 设置username
	 * 
	 * @param userName
	 */	
	public void setUserName(String userName) {
	    // Author name written into new annotations and seal info.
	    mUserName = userName;
	}
	
	/**
	 * 设置定制化编号
	 * 
	 * @param type 定制化类型
	 */
	public void setCustomType(String type) {
		// Stored for the inherited view code.
		customType = type;
	}
	/**
	 * 获取定制化编号
	 * 
	 * @return 定制化类型
	 */
	public String getCustomType() {
		return customType;
	}
	
	/**
	 * 设置保存矢量化信息
	 * 
	 * @param isSaveRelativeVector 是否保存相对量
	 */
	public void setSaveRelativeVector(boolean isSaveRelativeVector) {
	    // Passed to the stylus-layer vector save.
	    isRelativeVector = isSaveRelativeVector;
	}
	
	/**
	 * 获取当前文档类型
	 * 
	 * @return 文档类型
	 */
	public int getDocType() {
	    // Ordinal of SPView.DocType.
	    return mDocType.ordinal();
	}
	
	/**
	 * 设置标记名
	 * 
	 * @param uniqueName 标记名
	 */
	public void setUniqueName(String uniqueName) {
	    // Default unique name when a caller supplies none.
	    mUniqueName = uniqueName;
	}
	
	/**
	 * 设置注释是否禁止选择
	 * 
	 * @param isLock true 禁止选择；false 可选择
	 */
	public void setAnnotLocked(boolean isLock) {
        // Ignored until pdfView exists.
        if (pdfView != null) {
            pdfView.setAnnotLock(isLock);
        }
	}
	
	/**
     * 设置是否开启Eben T7模式
     * 
     * @param isSupportEbenT7Mode 是否开启
     */
    public void setSupportEbenT7Mode(boolean isSupportEbenT7Mode) {
        // Sets hasPendingAnnotation, which together with handwriteEnabled chooses vector saving.
        hasPendingAnnotation = isSupportEbenT7Mode;
    }
    
    /**
     * 设置是否开启矢量签名功能
     * 
     * @param isVectorSign 是否开启
     */
    public void setVectorSign(boolean isVectorSign) {
        // Sets handwriteEnabled.
        handwriteEnabled = isVectorSign;
    }
    
    /**
     * 设置时间戳
     * 
     * @param date 时间戳
     */
    public void setTimeLine(String date) {
        // Stores a timeline for deleteAllAnnotations and pdfView; empty values are ignored, so it
        // cannot be cleared through this method.
        Log.d("IAppPDFView", "setTimeLine(): called");

        if (isReadOnly)
            return;

        // Empty input returns without change.
        if (TextUtils.isEmpty(date)) {
            return;
        }
        // Also passed to pdfView when it exists.
        this.timeLine = date;
        if (pdfView != null) {
            pdfView.setTimeLine(timeLine);
        }
    }
	
	/**
     * 设置离线地址
     * 
     * @param url url
     */
    public void setOfflineUrl(String url) {
   	 // Must be set before opening for registerApp to pass it.
   	 currentFilePath=url;
    }
	
	
	private void registerApp() {
		
		// A fixed extension info string.
		String extsInfo = "用户名:" + "iAppPDF4.0";

		// Static flag on AppRegister, set on every call.
		AppRegister.DEBUG = true;
		// Reads mDocType as it is now; reOpenDocument calls this before the helpers set the new
		// type.
		if (mDocType == SPView.DocType.PDF) {
		    AppRegister.requestCheckOfdType = false;
        } else {
            AppRegister.requestCheckOfdType = true;
        }
		
		// The anonymous subclass only forwards onPostExecute.
		final AppRegister appRegister = new AppRegister(mContext, getCopyRight(), "1", "", extsInfo,currentFilePath) {
			@Override
			protected void onPostExecute(SparseArray<String> result) {
				super.onPostExecute(result);
			}
		};
		
		appRegister.setDialogListener(new AppRegister.ProgressDialogListener() {

			@Override
			public void onExitDialog() {
				// Casts mContext to Activity, so the view must be created with an Activity
				// context.
				appRegister.closeDialog((Activity) IAppPDFView.this.mContext);
			}
		});
		
	}

	/**
	 * Opens a PDF and shows it on status 0; unlike the other openers it does not jump to page 0.
	 */
	private int openPdfDocument(String path){
		int lResult = -1;
		super.setDocType(SPView.DocType.PDF);
		if (TextUtils.isEmpty(copyRight)) {

			isReadOnly = true;

		} else {
			isReadOnly = false;
            registerApp();
		}
		SPDocument doc = new SPDocument();
		lResult = (int) doc.open(path);
		// A non-zero status leaves the new document unused.
		if (lResult == 0) {
		    Log.i("IAppPDFView", "====pdf result: "+lResult);
		    
			super.setDocument(doc);
			super.showDocument();
		}
		return lResult;
	}
	
	/**
	 * Opens an OFD with the font path and shows it; isReadOnly is not changed here.
	 */
	private int openOfdDocument(String path){
		int lResult = -1;
		super.setDocType(SPView.DocType.OFD);
  
		registerApp();

		KgOfdDocument ofdDocument = new KgOfdDocument();
		// OFD_FONT_PATH supplies the fonts.
		lResult = (int) ofdDocument.open(path, OFD_FONT_PATH);
		if (lResult == 0) {
			super.setDocument(ofdDocument);
			super.showDocument();
		}
		return lResult;
	}
	
	/**
	 * Opens a new PDF first and swaps it in only on success, closing the old one.
	 */
	private int reopenPdfDocument(String path){
		int lResult = -1;
		super.setDocType(SPView.DocType.PDF);
		SPDocument doc = new SPDocument();
		// The new document is opened before the old one is closed.
		lResult = (int) doc.open(path);
		if (lResult == 0) {
			// The old document is closed only after the new one opened.
			pdfDoc.close();
			pdfDoc = doc;
			if (pdfView != null) {
				pdfView.setDocument(pdfDoc);
				pdfView.reLoadView(readMode,  true);
			}
		} else {
			// A failed new document is closed and the old one kept.
			doc.close();
		}
		return lResult;
	}
	
	/**
	 * Same swap-on-success rule for OFD.
	 */
	private int reopenOfdDocument(String path){
		int lResult = -1;
		super.setDocType(SPView.DocType.OFD);

		KgOfdDocument ofdDocu = new KgOfdDocument();
		// Opened with the same font path.
		lResult = (int) ofdDocu.open(path, OFD_FONT_PATH);
		if (lResult == 0) {
			// The old OFD is closed only after success.
			ofdDoc.closeDocument();
			ofdDoc = ofdDocu;
			if (pdfView != null) {
				pdfView.setDocument(ofdDoc);
				pdfView.reLoadView(readMode,  true);
			}
		} else {
			ofdDocu.closeDocument();
		}
		return lResult;
	}

}
