package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.ToastUtils;
import java.util.ArrayList;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String TAG2 = "IAppPDFView";

    private static final String SAVE_PDF_BROADCAST = "com.almetix.iapppdf.broadcast.savepdf";

    private boolean handwriteEnabled;

    private boolean hasPendingAnnotation;

    private View overlayView;

    private AreaView areaView;

    private PopupWindow btnPopupWindow;

    private OnClickLocateViewOkBtnListener locateListener;

    private ArrayList<OutlineLink> outlineLinks;

    /**
     * 将定位区域换算为页面坐标后回调给监听器
     */
    private void handleLocateButtonClick(boolean isClickOkBtn, RectF areaRectF) {
        // The page is looked up from the bottom-left corner first and falls back to the top-left
        // corner when that returns -1, so an area whose lower edge hangs below the last page still
        // resolves to a page.
        int pageIndex = pageIndexFromPoint(areaRectF.left, areaRectF.bottom);
        if (pageIndex == -1) {
            pageIndex = pageIndexFromPoint(areaRectF.left, areaRectF.top);
        }

        SPRect rect = pdfDoc.getPages().getPage(pageIndex).getBounds(SPBoxEnum.CROP);
        float actWidth = rect.width();
        // The crop box width over the view width converts view pixels to page units; for example a
        // 595-wide page shown in a 1190 px view gives 0.5.
        float widthScale = actWidth / getWidth();

        // Dividing by the zoom undoes the current magnification, so the reported size does not
        // depend on how far the user has zoomed.
        float width = areaRectF.width() * widthScale / pdfView.getZoom();
        float height = areaRectF.height() * widthScale / pdfView.getZoom();

        // The bottom-left corner is used as the origin because page user space grows upward from
        // the bottom.
        PointF point = new PointF(areaRectF.left, areaRectF.bottom);
        coordinateViewToUser(pageIndex,point);

        if (locateListener != null) {
            if (isClickOkBtn) {
                locateListener.clickOkBtn(pageIndex, point.x, point.y, width, height);
            } else {
                locateListener.clickCancelBtn(pageIndex, point.x, point.y, width, height);
            }
        }
    }

    public void dismissPopWindow() {
        Log.d(TAG2, "dismissPopWindow(): called");
        if(isReadOnly) {
            return;
        }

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
        int[] popWindowPos = new int[2];
        // The anchor height is truncated to whole pixels, matching the integer window position
        // returned.
        int anchorViewHeight = (int) (anchorViewRect.bottom - anchorViewRect.top);
        int screenHeight = getHeight();

        // Measuring with 0,0 (UNSPECIFIED) gives the popup's natural height before it has been
        // laid out.
        popView.measure(0, 0);
        int popViewHeight = popView.getMeasuredHeight();

        // 判断是显示在上方还是下方
        boolean isNeedShowUp = (screenHeight - anchorViewRect.top - anchorViewHeight < popViewHeight);
        if (isNeedShowUp) {
            int dp13 = SPLayoutUtil.dip2px(mContext, 13.0f);

            popWindowPos[0] = (int) anchorViewRect.left;
            popWindowPos[1] = (int) anchorViewRect.top - popViewHeight - dp13;
        } else {
            popWindowPos[0] = (int) anchorViewRect.left;
            popWindowPos[1] = (int) anchorViewRect.top + anchorViewHeight;
        }
        return popWindowPos;
    }

    /**
     * 开启Area区域手写
     */
    public void openAreaHandwrite(Context context) {
        Log.d(TAG2, "openAreaHandwrite(): called");
        if(isReadOnly) {
            return;
        }

        // Any current back-pressable state in the parent is cleared first, then a leftover area
        // view is removed so only one exists at a time.
        super.onBackPressed();
        if(areaView != null) {
            rootLayout.removeView(areaView);
            areaView = null;
        }

        areaView = new AreaView(context,IAppPDFView.this, getWidth(), getHeight());
        rootLayout.addView(areaView);
        // The return value is not kept; the call is made only for its effect on the new view.
        areaView.getAreaFrameRect();
    }

    /**
     * 关闭Area区域手写
     */
    public void closeAreaHandwrite() {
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
        Log.d(TAG2, "closeAreaHandwrite(): called");

        if(isReadOnly) {
            return;
        }

        if(areaView == null) {
            return;
        }

        // Ink is stored as an image when both handwriteEnabled and hasPendingAnnotation are false,
        // or whenever the pen type is not 0; otherwise it is stored as vector data, which only PDF
        // documents accept here.
        if (!handwriteEnabled && !hasPendingAnnotation || pdfHandwriteView.getPenType() != 0) {
            // The frame rect is read before areaView is removed and nulled below; the save task
            // captures it as a final parameter because the view is gone by the time the background
            // work runs.
            saveHandwriteAsImage(pdfHandwriteView, needAddSignature, areaView.getFloatFrameRect());
        } else if(mDocType == SPView.DocType.PDF) {
            saveHandwriteAsVector(pdfHandwriteView, needAddSignature, areaView.getFloatFrameRect());
        } else if(mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入矢量批注功能。");
        }

        // The area view is removed right after the save task starts, without waiting for it; the
        // task only needs the rect it was given.
        rootLayout.removeView(areaView);
        areaView = null;
    }

    private void saveHandwriteAsVector(final PDFHandWriteView pdfHandwriteView, final boolean needAddSignature, final RectF areaRectF) {
        AsyncTask<Void, Void, Void> saveAreaVector = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            int pageIndex;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "提示", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The page is taken from the area's top-left corner, unlike the locate callback,
                // and there is no fallback when it returns -1.
                pageIndex = pdfView.pageIndexFromPoint(areaRectF.left, areaRectF.top);
                RectF writeRectF = pdfHandwriteView.getAdjustiveCoordinatesRect(1.0f);

                SPRect pageRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);

                // Page units per view pixel; it is applied to both the area and the written
                // strokes so their ratio stays independent of screen size.
                float scale = pageRect.width() / pdfView.getWidth();
                float areaRectWidth = areaRectF.width() * scale;
                float areaRectHeight = areaRectF.height() * scale;


                long rotate = pdfDoc.getPageRotate(pageIndex);
                // The rotation is reduced to 0 to 359 before it is handed to the vector export.
                rotate = rotate % 360;

                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;

                float nWidth = writeRectF.width() * scale;
                float nHeight = writeRectF.height() * scale;

                // The larger of the two ratios is passed on so the strokes are scaled by the
                // dimension that fills the area first.
                float wRatio = nWidth / areaRectWidth;
                float hRatio = nHeight / areaRectHeight;
                String vector = pdfHandwriteView.getVertorInfo(pdfView.getWidth(), density, pdfView.getZoom(), pageRect.width(),
                        writeRectF.left, writeRectF.bottom, 0.0f, 0.0f, Math.max(wRatio, hRatio), (int) rotate);

                PointF pointMinF = new PointF(areaRectF.left, areaRectF.bottom);
                PointF pointMaxF = new PointF(areaRectF.right, areaRectF.top);

                // Both corners are converted separately; on a rotated page the converted points
                // may swap order, which the swaps below correct.
                pdfView.coordinateViewToUser(pageIndex, pointMinF);

                pdfView.coordinateViewToUser(pageIndex, pointMaxF);

                float fTmp = 0.0f;
                // The annotation rect must have min x and min y first, so each axis is ordered
                // independently after conversion.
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
                    SPAnnotation stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
                    //批注是否需要设置混合模式
                    if(isMultiplyBlendMode) {
                        stamp.setBlendMode("Multiply");
                    }
                    String userName = getUserName();
                    stamp.setTitle(userName);
                    stamp.setUniqueName(mUniqueName);
                    float[] rect = new float[4];
                    rect[0] = pointMinF.x;
                    rect[1] = pointMinF.y;
                    rect[2] = pointMaxF.x;
                    rect[3] = pointMaxF.y;
                    stamp.setRect(rect);
                    stamp.setVertorData(pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y, vector);
                    stamp.setAnnotID(null);
                    stamp.updateAppearance();
                    // The page handle is freed before the document page is refreshed; the
                    // annotation is not used after this line.
                    page.free();
                    pdfDoc.refreshPage(pageIndex, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // The dialog and view refresh run on the UI thread once the background work has
                // finished.
                progressDialog.dismiss();

                pdfView.refresh(pageIndex);

                // The ink is cleared only after saving, so the strokes stay on screen while the
                // task is running.
                pdfHandwriteView.doClearHandwriteInfo();
                if(mOnHandwritingSavedListener != null) {
                    // The listener always receives null here.
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };

        saveAreaVector.execute();
    }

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
                pageIndex = pdfView.pageIndexFromPoint(areaRectF.left, areaRectF.top);
                RectF writeRectF = pdfHandwriteView.getAdjustiveCoordinatesRect(1.0f);
                Bitmap bitmap = pdfHandwriteView.exportToBitmapArea(writeRectF);
                if(mDocType == SPView.DocType.PDF) {
                    // PDF files get no extension and are saved as JPEG; OFD files get a .png name
                    // and PNG data. The name has second resolution, so two saves in the same
                    // second use the same path.
                    fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString();
                    compressFormat = Bitmap.CompressFormat.JPEG;
                } else if(mDocType == SPView.DocType.OFD) {
                    fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString() + ".png";
                    compressFormat = Bitmap.CompressFormat.PNG;
                }
                // Nothing is inserted when writing the file fails, but onPostExecute still clears
                // the ink and notifies the listener.
                boolean saveFlag = saveBitmap2File(filepath + fileName, bitmap, compressFormat, true);
                if (saveFlag) {
                    if(mDocType == SPView.DocType.PDF) {
                        Log.i(TAG2, "====writeRectF:(" + writeRectF.left + ", " + writeRectF.top +
                                ", " + writeRectF.right + ", " + writeRectF.bottom + ")");

                        Log.i(TAG2, "====areaRectF:(" + areaRectF.left + ", " + areaRectF.top +
                                ", " + areaRectF.right + ", " + areaRectF.bottom + ")");

                        PointF pointMinF = new PointF(areaRectF.left, areaRectF.bottom);
                        PointF pointMaxF = new PointF(areaRectF.right, areaRectF.top);
                        pdfView.coordinateViewToUser(pageIndex, pointMinF);
                        pdfView.coordinateViewToUser(pageIndex, pointMaxF);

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
                        insertImageAnnot(filepath + fileName, SPAnnotation.Image_Type.JPEG, rect, pageIndex, mUserName,
                                DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(), false, null, mUniqueName, null);

                    } else if(mDocType == SPView.DocType.OFD) {
                        Log.i(TAG2, "====writeRectF:(" + writeRectF.left + ", " + writeRectF.top +
                                ", " + writeRectF.right + ", " + writeRectF.bottom + ")");

                        Log.i(TAG2, "====areaRectF:(" + areaRectF.left + ", " + areaRectF.top +
                                ", " + areaRectF.right + ", " + areaRectF.bottom + ")");

                        PointF p1 = new PointF();
                        PointF p2 = new PointF();

                        // For OFD the written content is fitted into the area keeping its aspect
                        // ratio and never enlarged, since scale is capped at 1. For example, a
                        // 200x100 area with 400x100 ink gives a scale of 0.5 and a 200x50 box.
                        float xScale = areaRectF.width() / writeRectF.width();
                        float yScale = areaRectF.height() / writeRectF.height();

                        float scale = Math.min(xScale, yScale);

                        scale = Math.min(scale, 1.0f);

                        float newW = writeRectF.width() * scale;
                        float newH = writeRectF.height() * scale;

                        // The fitted box is centred in the area; the offsets are clamped at 0 so
                        // the box never starts outside the area's left or top edge.
                        p1.x = Math.max((areaRectF.width() - newW) / 2.0f, 0.0f) + areaRectF.left;
                        p1.y = Math.max((areaRectF.height() - newH) / 2.0f, 0.0f) + areaRectF.top;
                        p2.x = p1.x + newW;
                        p2.y = p1.y + newH;


                        // OFD uses page coordinates with a top-left origin, so the corners are
                        // already ordered and need no swap.
                        pdfView.coordinateViewToPage(pageIndex, p1);
                        pdfView.coordinateViewToPage(pageIndex, p2);

                        float[] rect = new float[4];
                        rect[0] = p1.x;
                        rect[1] = p1.y;
                        rect[2] = p2.x;
                        rect[3] = p2.y;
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

                pdfView.refresh(pageIndex);

                pdfHandwriteView.doClearHandwriteInfo();
                if(mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };
        saveAreaImage.execute();
    }

    public void doSaveSoundAnnot(Annotation sound, float x, float y) {
        Log.d(TAG2, "doSaveSoundAnnot(): called");

        if(isReadOnly) {
            return;
        }

        // The sound is placed at a user-space point rather than a rect; the page number is written
        // back onto the Annotation object before it is inserted.
        String createTime = sound.getCurDateTime();
        byte[] data = sound.getSoundData();
        String fileName = sound.getUnType();
        int bitspersample = (int) sound.getSoundBitspersample();
        int rate = (int) sound.getSoundRate();
        int channels = (int) sound.getSoundChannels();
        String userName = sound.getAuthorName();
        int pageNo = pdfView.pageIndexFromPoint(x, y);
        PointF p = new PointF(x, y);
        pdfView.coordinateViewToUser(pageNo, p);

        sound.setPageNo(String.valueOf(pageNo));
        insertSoundAnnotation(fileName, pageNo, p.x, p.y, userName, data, rate, channels, bitspersample, createTime, sound.getUniqueName());
    }


    /**
     * 插入文本标注
     */
    public void doSaveTextAnnot(Annotation text, float x, float y) {
        Log.d(TAG2, "doSaveTextAnnot(): called");

        if(isReadOnly) {
            return;
        }

        if(mDocType == SPView.DocType.PDF) {
            int pageIndex = pdfView.pageIndexFromPoint(x, y);
            // The page index is not checked; if the point lies outside any page, the page lookup
            // receives that index as is.
            SPPage page = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);

            annot.setTitle(text.getAuthorName());
            annot.setCreationDate(text.getCurDateTime());
            annot.setContents(text.getAnnoContent());

            PointF pt = new PointF(x, y);
            pdfView.coordinateViewToUser(pageIndex, pt);

            float actWidth = page.getWidth();
            // 595 is used as the reference page width. The 10 by 9 icon half-size is scaled by
            // actWidth/595, so an 1190-wide page gets 20 by 18 units.
            float ratio = 595.0f / actWidth;
            int wOffset = Math.round(10.0f / ratio);
            int hOffset = Math.round(9.0f / ratio);
            float[] rect = new float[4];
            rect[0] = pt.x - wOffset;
            rect[1] = pt.y - hOffset;
            rect[2] = pt.x + wOffset;
            rect[3] = pt.y + hOffset;
            annot.setRect(rect);
            // The note copies the page rotation so it stays upright on rotated pages.
            annot.setRotation(page.getRotation());
            annot.setColor(new float[]{1.0f, 1.0f, 0.0f});
            annot.setBorderWidth(0);
            annot.setAnnotID(null);
            // The Annotation's own unique name takes precedence; the view-wide name is used only
            // when that one is empty.
            if (!TextUtils.isEmpty(text.getUniqueName())) {
                annot.setUniqueName(text.getUniqueName());
            } else {
                annot.setUniqueName(mUniqueName);
            }
            annot.updateAppearance();
            page.free();
            pdfDoc.refreshPage(pageIndex, false);

            pdfView.refresh(pageIndex);
        } else if(mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入文本注释功能。");
        }
    }

    /**
     * 插入文本标注(扩大热区)
     */
    public void doSaveTextAnnot(Annotation text, float x, float y, int expand) {
        Log.d(TAG2, "doSaveTextAnnot(): called");

        if(isReadOnly) {
            return;
        }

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
        // Integer addition happens before the float division, so expand is counted in reference
        // units, not page units.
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
        // Only this enlarged variant sets the line-feed flag on the note.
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
}
