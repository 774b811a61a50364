package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotSubType;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdPage;
import java.util.ArrayList;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant{
    private static final String TAG2 = "IAppPDFView";

    // region 广播常量
    /** 广播 Action */
    private static final String SAVE_PDF_BROADCAST = "com.almetix.iapppdf.broadcast.savepdf";

    private int pendingPageIndex = -1;
    private View overlayView;

	private String currentFilePath;
    private ArrayList<OutlineLink> outlineLinks;
    private boolean hasPendingAnnotation;
    private boolean handwriteEnabled;

    /**
     * 添加打字机批注并返回批注对象，不释放页面。
     */
    public Object doSaveFreeTextAnnotNotFree(Annotation text,float x, float y) {
        Log.d(TAG2, "doSaveFreeTextAnnot(): called");
        if (isReadOnly) {
            return null;
        }

        if (mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
            if (annot == null) {
                return null;
            }

            annot.setTitle(text.getAuthorName());
            annot.setCreationDate(text.getCurDateTime());
            annot.setContents(text.getAnnoContent());
            annot.setEditTextStatus(false);

            PointF pt = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pt);
            // The initial rect is a 12x12 box anchored at the tap point in user space. It is
            // expected to grow when the appearance is regenerated for the content.
            float[] rect = new float[]{pt.x, pt.y, pt.x + 12, pt.y + 12};
            annot.setRect(rect);

            int color = text.getAnnotFontColor();
            // The Android ARGB channels are scaled to 0..1 for the PDF colour API, so 255 becomes
            // 1.0. Alpha is ignored.
            float r = Color.red(color) / 255f;
            float g = Color.green(color) / 255f;
            float b = Color.blue(color) / 255f;
            annot.setFontColor(r, g, b);

            int size = text.getAnnotFontSize();
            annot.setFontSize(size);

            annot.setRotation(page.getRotation());
            annot.setBorderWidth(0);

            // The per-annotation unique name takes precedence. The view-wide mUniqueName is used
            // only when the annotation's name is null or empty.
            if (!TextUtils.isEmpty(text.getUniqueName())) {
                annot.setUniqueName(text.getUniqueName());
            } else {
                annot.setUniqueName(mUniqueName);
            }
            annot.setFreeTextLineFeed(1);
            annot.setAnnotID(null);
            annot.updateAppearance();
            // This variant refreshes without freeing the page and returns the live annotation, so
            // the caller can keep editing it. doSaveFreeTextAnnot frees the page instead.
            pdfDoc.refreshPageNotFree(pageIndex, false);
            pdfView.refresh(pageIndex);
            return annot;
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入打字机注释功能。");
        }
        return null;
    }

    public void doSaveFreeTextAnnot(Annotation text,float x, float y) {
        Log.d(TAG2, "doSaveFreeTextAnnot(): called");
        if (isReadOnly) {
            return;
        }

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
            page.free();
            pdfDoc.refreshPage(pageIndex, false);
            pdfView.refresh(pageIndex);
        } else if (mDocType == SPView.DocType.OFD) {
            addOfdFreeText(text, x, y);
        }
    }

    private void addOfdFreeText(Annotation text,float x, float y) {
        int pageIndex = pdfView.pageIndexFromPoint(x, y);
        KgOfdPage page = ofdDoc.getPages().getPage(pageIndex);
        // The OFD page must be loaded before annotations can be added. It is freed at the end
        // unless addAnnotation returns null, in which case the method returns early and the page
        // is left loaded.
        page.load();
        KgOfdAnnotation annot = page.addAnnotation(KgOfdAnnotSubType.KRC_ANNOT_TYPE_FREE_TEXT);
        if (annot == null) {
            return;
        }
        // The document is marked modified as soon as the annotation exists, before any of its
        // properties are set.
        ofdDoc.setModified(true);
        annot.setTitle(text.getAuthorName());
        annot.setCreationDate(text.getCurDateTime());
        PointF pt = new PointF(x, y);
        // OFD uses page coordinates here, whereas the PDF paths convert view points to user space.
        pdfView.coordinateViewToPage(pageIndex, pt);
        String textContent = text.getAnnoContent();
        int size = text.getAnnotFontSize();
        int color = text.getAnnotFontColor();
        // The text is split on LF or CRLF. A single line takes the plain-text branch. Two or more
        // lines each become their own TextObject sub-node.
        String[] lines = textContent.split("\\r?\\n");
        if (lines.length > 1) {
            // Font size is treated as points and converted to pixels at 96 per inch, so 12pt gives
            // 16. Each character is assumed to be one em wide, so a line's width is that value
            // times its character count.
            float fontWidth = (size / 72f) * 96;
            float height = fontWidth * lines.length;
            float width = 0;
            for (int i = 0; i < lines.length; i++) {
                float curLineWidth = fontWidth * lines[i].length();
                width = Math.max(width, curLineWidth);
            }

            // The height covers one em per line plus 0.86 of the point size as slack. For example,
            // 3 lines at 12pt give 16*3 + 10.32 = 58.32.
            float[] rect = new float[]{pt.x, pt.y, pt.x + width, pt.y + height + size * 0.86f};

            annot.setAnnotRect(rect);
            for (int i = 0; i < lines.length; i++) {
                long nodeId = annot.annotAppendSubNode("TextObject");
                annot.setAnnotRectWithId(rect, nodeId);

                annot.setAnnotContentsWithId(lines[i], nodeId);
                annot.setAnnotFontWithId("黑体", nodeId);
                annot.setAnnotFontSizeWithId(size, nodeId);
                annot.setAnnotColorWithId(color, nodeId);
                // Each line is placed one em below the previous one, with a 3-unit offset from the
                // rect top. Every sub-node shares the same outer rect.
                annot.setAnnotTextCodePositionWithId(rect[0], rect[1] + i * fontWidth + 3, nodeId);
            }
        } else {
            // One line at 12pt gives an em of 16. The height is 16 + 10.32 = 26.32 and the width
            // is 16 per character.
            float origHeight = (size / 72f) * 96;
            float height = origHeight + size * 0.86f;
            float width = origHeight * textContent.length();

            float[] rect = new float[]{pt.x, pt.y, pt.x + width, pt.y + height};
            Log.i(TAG2, "====dosaveFreeText rect:[" + rect[0] + "," + rect[1] + "," + rect[2] + "," + rect[3] + "]");
            annot.setAnnotRect(rect);
            annot.setAnnotFont("黑体");
            annot.setAnnotContents(textContent);
            annot.setAnnotFontSize(size);
            annot.setAnnotFontColor(color);
        }

        page.free();
        pdfView.refresh(pageIndex);
    }

    /**
     * 保存手写信息
     *
     * @param isRefresh 是否刷新界面
     */
    public void doSaveHandwriteInfo(boolean isRefresh, boolean isPng,PDFHandWriteView handWriteView) {
        Log.d(TAG2, "doSaveHandwriteInfo(): called");
        if (isReadOnly) {
            return;
        }

        // The vector stamp path is taken only for pen type 0 while an annotation is pending or
        // handwriting is enabled. OFD is refused on that path. Every other case goes to
        // saveHandwriting.
        if ((hasPendingAnnotation || handwriteEnabled) && handWriteView.getPenType() == 0) {
            if (mDocType == SPView.DocType.PDF) {
                saveHandwriteAsync(isRefresh, handWriteView, null, -1);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
            }
        } else {
            saveHandwriting(isRefresh, isPng, handWriteView, null, -1);
        }
    }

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
                RectF rectF = handWriteView.getAdjustiveCoordinatesRect(1.0f);
                int pageIndex;
                if (pageNo == -1) {
                    pageIndex = pdfView.pageIndexFromPoint(rectF.left, rectF.top);
                } else {
                    pageIndex = pageNo;
                }
                // pendingPageIndex carries the target page to onPostExecute for the refresh. It is
                // reset to -1 once saving finishes.
                pendingPageIndex = pageIndex;

                long rotate = pdfDoc.getPageRotate(pageIndex);
                // The rotation is normalised into 0..359 so that 450 compares equal to 90.
                rotate = rotate % 360;
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;
                SPRect pageRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);
                float zoomFactor1;
                // On a page turned 90 or 270 degrees, the vector is scaled by width/height of the
                // crop box to account for the swapped axes.
                if (rotate == 90 || rotate == 270) {
                    zoomFactor1 = pageRect.width() / pageRect.height();
                } else {
                    zoomFactor1 = 1.0f;
                }
                // When an explicit area is given, its ratio to the drawn bounds replaces the
                // rotation factor. The larger of the two axis ratios is used.
                if (areaRect != null) {
                    float wRatio = rectF.width() / areaRect.width();
                    float hRatio = rectF.height() / areaRect.height();
                    zoomFactor1 = Math.max(wRatio, hRatio);
                }

                PointF pointMinF;
                PointF pointMaxF;
                if (areaRect != null) {
                    // Bottom-left and top-right are taken because view Y grows downward while user
                    // space Y grows upward.
                    pointMinF = new PointF(areaRect.left, areaRect.bottom);
                    pointMaxF = new PointF(areaRect.right, areaRect.top);
                } else {
                    pointMinF = new PointF(rectF.left, rectF.bottom);
                    pointMaxF = new PointF(rectF.right, rectF.top);
                }
                pdfView.coordinateViewToUser(pageIndex, pointMinF);
                pdfView.coordinateViewToUser(pageIndex, pointMaxF);

                // After conversion the corners are reordered, so that min is always less than or
                // equal to max on both axes before the rect is built.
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

                // The async path takes its width from the target page's view bounds.
                // saveHandwriteDirect uses the whole view's width instead.
                float width = pdfView.getPageView1fBounds(pendingPageIndex).width();
                String vector = handWriteView.getVertorInfo((int) width, density, pdfView.getZoom(), pageRect.width(), rectF.left, rectF.bottom, rectF.right, rectF.top, zoomFactor1, (int) rotate);
                // The stamp is written on the background thread. The page is freed and its cache
                // refreshed before the UI refresh happens in onPostExecute.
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

                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The order below is: dismiss the dialog, refresh the page, clear the strokes and
                // remove the overlay, reset the pending index, then notify the listener.
                progressDialog.dismiss();
                Log.i(TAG2, "====dosavehandwriteInfo onPostExecute 1");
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
        };
        saveTask.execute();
    }


    /**
     * This does the same work as saveHandwriteAsync but runs on the calling thread with no
     * progress dialog.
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
        // This anonymous container stretches every child to its own full size. It is never
        // attached or kept.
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
        // The watermark is sized to the full screen in pixels rather than to its parent.
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
        lp1.setMargins(0, 0, 0, 0);
        backgroundView.setLayoutParams(lp1);
        backgroundView.setBackgroundDrawable(SPLayoutUtil.getTextAnnotBG(mContext));

        rootLayout.addView(backgroundView);
    }

    public void hideLongPressRect(boolean isHide){
        this.isHideLongPressRect = isHide;
    }

    public void setCanMoveAnnot(boolean isCanMove){
        this.isCanMoveAnnot = isCanMove;
    }

    /**
     * 设置是否隐藏批注提示toast
     */
    public void hideAnnotToast(boolean isHide){
        isHideAnnotToast = isHide;
    }
}
