package com.almetix.iapppdf.ui.viewer;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPHandwritingImageInfo;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String SAVE_PDF_BROADCAST = "com.almetix.iapppdf.broadcast.savepdf";
    private static final String TAG = "IAppPDFView";

    private ArrayList<OutlineLink> outlineLinks;
    private View overlayView;
    private boolean hasPendingAnnotation;
    private boolean handwriteEnabled;
    // 电子笔矢量批注是否使用相对坐标
    private boolean isRelativeVector = true;
    private int pendingPageIndex = -1;

    public void doSaveHandwriting(){
        Log.d(TAG, "doSaveHandwriting(): called");

        // Every public handwriting operation returns early in read-only mode, with false, null or
        // 0 as its result.
        if (isReadOnly) {
            return;
        }

        // Handwriting input is turned off before saving, so no new strokes are added while pages
        // are being exported.
        pdfView.setHandwritingStatus(false);


        // Vector saving is used when there is a pending annotation or handwriting is enabled. In
        // every other case the strokes are saved as image annotations, one per page.
        if (hasPendingAnnotation || handwriteEnabled) {

            AsyncTask<Activity, Void, ArrayList<Integer>> mSaveVectorTask = new AsyncTask<Activity, Void, ArrayList<Integer>>() {
                ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                }

                @Override
                protected ArrayList<Integer> doInBackground(Activity... params) {

                    String annotInfo = annotInfo2Json("Stamp", mUserName, "", null);
                    ArrayList<Integer> pageIndexs = pdfView.saveHandwriting(getUserName(), mUniqueName, annotInfo, isMultiplyBlendMode);
                    pdfView.clearHandwriting(false);

                    return pageIndexs;
                }

                @Override
                protected void onPostExecute(ArrayList<Integer> result) {
                    super.onPostExecute(result);
                    progressDialog.dismiss();


                    // The vector save may return null, in which case no page is refreshed, but the
                    // listener is still notified.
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

            // Vector saving runs only for PDF. For OFD only a toast is shown, the task never
            // executes, and no saved-listener callback fires.
            if (mDocType == SPView.DocType.PDF) {
                mSaveVectorTask.execute();
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext,"暂不支持ofd文档插入矢量批注功能。");
            }

        } else {

            AsyncTask<Activity, Void, SparseArray<SPHandwritingImageInfo>> mSaveImageTask = new AsyncTask<Activity, Void, SparseArray<SPHandwritingImageInfo>>() {
                ProgressDialog progressDialog;
                JSONArray jsonAnnots = new JSONArray();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                }

                @Override
                protected SparseArray<SPHandwritingImageInfo> doInBackground(Activity... params) {

                    String filePath = FILEDIR_PATH + "/tempsignatures/";
                    SparseArray<SPHandwritingImageInfo> infos  =  pdfView.getBitmapFilePath(filePath);

                    Log.i(TAG,"====infos size:"+infos.size());

                    for (int i = 0; i < infos.size(); i++) {

                        int pageIndex = infos.keyAt(i);

                        String bitmapFliePath = infos.valueAt(i).getImagePath();

                        RectF viewRect = infos.valueAt(i).getImageRect();
                        String imageName = infos.valueAt(i).getImageName();

                        // Left/bottom and right/top are converted separately because user space
                        // can flip the y axis. The min/max swaps below then restore left<=right
                        // and bottom<=top.
                        PointF pointMinF = new PointF(viewRect.left, viewRect.bottom);
                        PointF pointMaxF = new PointF(viewRect.right, viewRect.top);

                        pdfView.coorViewToUser(pageIndex, pointMinF);
                        pdfView.coorViewToUser(pageIndex, pointMaxF);

                        // After the swaps, rect holds {minX, minY, maxX, maxY} in user
                        // coordinates. Width and height below are therefore never negative.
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

                        long dateTaken = System.currentTimeMillis();
                        String createTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString();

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
                           
                            JSONObject json = new JSONObject();
                            json.put("authorId", "");
                            json.put("authorName", getUserName());
                            json.put("unType", imageName);
                            json.put("styleName", "Stamp");
                            // pageNo is 1-based, while pageIndex is 0-based.
                            json.put("pageNo", pageIndex + 1);
                            json.put("X", pointMinF.x);
                            json.put("Y", pointMinF.y);
                            json.put("width", pointMaxF.x - pointMinF.x);
                            json.put("height", pointMaxF.y - pointMinF.y);
                            json.put("createTime", createTime);
                            json.put("annotContent", bitmapFliePath);
                            json.put("styleId", String.valueOf(SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()));
                            json.put("annotSignature", bytesToHex(readFileBytes(new File(bitmapFliePath))));
                            jsonAnnots.put(json);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    pdfView.clearHandwriting(false);

                    return infos;

                }

                @Override
                protected void onPostExecute(SparseArray<SPHandwritingImageInfo> result) {
                    super.onPostExecute(result);
                    progressDialog.dismiss();

                    // The pages refreshed are the keys of the SparseArray, which are 0-based page
                    // indexes.
                    for (int i = 0; i < result.size(); i++) {
                        pdfView.refresh(result.keyAt(i));
                    }

                    if (null != mOnHandwritingSavedListener) {
                        mOnHandwritingSavedListener.onHandwritingSaved(null);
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
        Log.d(TAG, "isHaveHandwriting(): called");

        if (isReadOnly) {
            return false;
        }
        if (!pdfView.isHaveHandwriting()) {
            return false;
        }

        return true;
    }

    /**
     * 清空这次打开PDF以来的所有手写批注信息
     */
    public void doClearHandwriting() {
        Log.d(TAG, "doClearHandwriting(): called");

        if (isReadOnly) {
            return;
        }
        // Passing true discards every stroke made since the document was opened, not only the ones
        // that have not been saved.
        pdfView.clearHandwriting(true);
    }

    /**
     * 关闭手写功能
     */
    public void doCloseHandwriting() {
        Log.d(TAG, "doCloseHandwriting(): called");

        if (isReadOnly) {
            return;
        }
        pdfView.clearHandwriting(true);
        pdfView.setHandwritingStatus(false);
    }

    /**
     * 设置是否启用橡皮擦功能
     *
     * @param isEraser
     */

    public void doEraserHandwriting(boolean isEraser) {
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
        Log.d(TAG, "openEBHandwriteView(): called");

        if (isReadOnly) {
            return null;
        }

        // The parent's back handling runs first. Then any existing pen layout is removed, so at
        // most one layout is ever attached to rootLayout.
        super.onBackPressed();

        try {
            if (null != this.mPennableLayout) {
                rootLayout.removeView(this.mPennableLayout);
                this.mPennableLayout = null;
            }
            isFirstTime = true;
            this.mPennableLayout = new PennableLayout(mContext);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPennableLayout.setBackgroundColor(Color.TRANSPARENT);

            mPennableLayout.setLayoutParams(params);
            mPennableLayout.setStrokeColor(Color.BLACK);
            mPennableLayout.setStrokeWidth(4.0F);

            // The new layer follows the current view: it is offset by the negative scroll and
            // scaled by the zoom, so strokes line up with the rendered page.
            mPennableLayout.getTransform().move(-pdfView.getScrollX(), -pdfView.getScrollY());
            mPennableLayout.getTransform().scale(pdfView.getZoom(), pdfView.getZoom());

            pdfView.resetRotateParams();
            rootLayout.addView(this.mPennableLayout);
        } catch (UnsatisfiedLinkError localUnsatisfiedLinkError) {
            this.mPennableLayout = null;
            throw new UnsatisfiedLinkError();
        }

        return  this.mPennableLayout;
    }

    /**
     * 设置eink手写橡皮擦删除本地批注
     */
    public void setEBPenDeleteAnnot() {
        Log.d(TAG, "setEBPenDeleteAnnot(): called");

        if (isReadOnly) {
            return;
        }

        if (mPennableLayout != null) {
            mPennableLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Eraser 笔擦 4
                    int toolType = event.getToolType(event.getActionIndex());
                    // Tool type 4 is the stylus eraser end. Erasing also happens when the layout
                    // itself is in eraser mode. Returning false lets the layout still receive the
                    // event.
                    if (toolType == 4 || mPennableLayout.isEraserMode()) {
                        pdfView.eraserEvent(event);
                    }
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
        Log.d(TAG, "doSaveEBHandwriteInfo(): called");

        if (isReadOnly) {
            return 0;
        }

        if (hasPendingAnnotation || handwriteEnabled) {
            if (mDocType == SPView.DocType.PDF) {
                int pageIndex = doSaveVectorEBHandwriteInfoTask(isRefresh, isRelativeVector);
                return pageIndex;
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext,"暂不支持ofd文档插入矢量批注功能。");
                return 0;
            }
        } else if (mPennableLayout != null && mPennableLayout.isDataModified()) {
            // The image path is taken only if the pen layout reports modified data. Otherwise the
            // method returns 0 without saving.
            int page = applyViewListeners();
            return page;
        }

        return 0;
    }

    /**
     * 保存电子笔手写批注信息
     *
     * @param isRefresh 保存后修改刷新
     */
    public void doSaveEBHandwriteSync(boolean isRefresh) {
        Log.d(TAG, "doSaveEBHandwriteSync(): called");
        if (isReadOnly) {
            return;
        }

        if (hasPendingAnnotation || handwriteEnabled) {

            if (mDocType == SPView.DocType.PDF) {
                doSaveVectorEB(isRefresh, isRelativeVector);
            } else if (mDocType == SPView.DocType.OFD) {
                ToastUtils.showToast(mContext,"暂不支持ofd文档插入矢量批注功能。");
            }

        } else if (mPennableLayout != null && mPennableLayout.isDataModified()) {
            saveEBHandwriteAsImage(isRefresh,isRelativeVector);
        }

    }

    /**
     * 将电子笔手写批注以图片形式同步保存
     */
    private void saveEBHandwriteAsImage(boolean isRefresh, boolean isRelativeVector) {

        SparseArray<Bitmap> bitmaps = getPennableLayoutBitmap();

        SparseArray<String> handwriteBitmapInfo = saveBitmapsToFiles(bitmaps);

        //处理完成

        if (mPennableLayout != null) {
            // The layout is removed before the pages refresh, so the refreshed pages show the
            // inserted image annotations in place of the overlay.
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }

        for (int i = 0; i < handwriteBitmapInfo.size(); i++) {
            pdfView.refresh(handwriteBitmapInfo.keyAt(i));
        }

        lastSizeScale = 0;

    }

    private SparseArray<Bitmap> getPennableLayoutBitmap() {
        // The scale is clamped to at least 1, so a reset lastSizeScale of 0 still selects and
        // exports with unscaled page bounds.
        float sizeScale = Math.max(lastSizeScale, 1);
        Log.i(TAG, "====getPennableLayout scale:" + sizeScale);

        // 记录原有手写批注图层变换转换为view的矩阵
        Matrix oldMatrix = new Matrix();
        mPennableLayout.getTransform().getViewTransform(oldMatrix);

        // 重置手写批注图层变换转换为view的矩阵
        mPennableLayout.setTransform(new Matrix());
        mPennableLayout.getTransform().setExportTransform(new Matrix());

        // An identity matrix is set explicitly, so strokes are selected and exported in unscaled
        // layer coordinates rather than in the current pan and zoom.
        float[] matrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        Matrix matrix1 = new Matrix();
        matrix1.setValues(matrix);
        mPennableLayout.setTransform(matrix1);

        int pageCount = 0;

        if (mDocType == SPView.DocType.PDF) {
            pageCount = (int) pdfDoc.getPages().getCount();
        } else if (mDocType == SPView.DocType.OFD) {
            pageCount = ofdDoc.countPages();
        }

        SparseArray<Bitmap> handwriteBitmaps = new SparseArray<Bitmap>();
        for (int i = 0; i < pageCount; i++) {
            RectF r1F = new RectF(pdfView.getPageView1fBounds(i));
            Log.i(TAG, "====rectF1F before: " + r1F);

            Rect r1 = new Rect((int) r1F.left, (int) r1F.top, (int) r1F.right, (int) r1F.bottom);
            if (sizeScale > 1) {
                float gap = sizeScale * 5 - 5;
                r1F.set(r1F.left / sizeScale, (r1F.top+i*gap) / sizeScale, r1F.right / sizeScale, (r1F.bottom+i*gap) / sizeScale);
                Log.i(TAG, "====rectF1F after: " + r1F);
                r1.set((int) r1F.left, (int) r1F.top, (int) r1F.right, (int) r1F.bottom);
            }
            // 选择此页的笔迹
            if (mPennableLayout.select(r1F, PennableLayout.SelectMode.INTERSECT).length != 0) {
                Bitmap bm1 = mPennableLayout.export(r1, r1.width(), r1.height());
                handwriteBitmaps.put(i, bm1);
            }

        }

        // The layer is cleared once every page has been exported, so calling this a second time
        // finds no strokes. Callers must save the returned bitmaps or lose them.
        mPennableLayout.clear();
        // 重置为原有的变换

        mPennableLayout.setTransform(oldMatrix);

        return handwriteBitmaps;

    }

    private SparseArray<String> saveBitmapsToFiles(SparseArray<Bitmap> handwriteBitmaps) {
        SparseArray<String> handwriteBitmapInfo = new SparseArray<String>();

        String filePath = FILEDIR_PATH + "/tempsignatures/";
        // A single timestamp is shared by all pages in one save. File names differ only by the
        // _pageIndex suffix, and every annotation gets the same createTime.
        long dateTaken = System.currentTimeMillis();

        for (int i = 0; i < handwriteBitmaps.size(); i++) {
            int pageIndex = handwriteBitmaps.keyAt(i);
            Bitmap bm = handwriteBitmaps.valueAt(i);
            String imageName = "";

            if (mDocType == SPView.DocType.PDF) {
                // PDF images are saved without an extension and are always compressed as JPEG at
                // full size.
                imageName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString() + "_" + pageIndex;
                saveBitmap2File(filePath + imageName, bm, Bitmap.CompressFormat.JPEG, true);

                // Each bitmap is recycled right after it is written, so the bitmaps passed in must
                // not be used after this call. The array is also cleared below.
                bm.recycle();
                System.gc();

            }
            else if (mDocType == SPView.DocType.OFD) {
                // OFD images are scaled with 1080 as the target and saved as PNG. Both the scaled
                // copy and the source bitmap are recycled.
                imageName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString() + "_" + pageIndex + ".png";

                Bitmap b1 = scaleBitmap(bm, 1080);

                saveBitmap2File(filePath + imageName, b1, Bitmap.CompressFormat.PNG, true);

                b1.recycle();
                bm.recycle();

                Log.i(TAG, "====handwrite bitmap recycle.");
                System.gc();
            }

            handwriteBitmapInfo.put(pageIndex, filePath + imageName);// 保存文件名
        }

        handwriteBitmaps.clear();

        // 处理完成
        for (int i = 0; i < handwriteBitmapInfo.size(); i++) {
            int pageIndex = handwriteBitmapInfo.keyAt(i);
            String imgPath = handwriteBitmapInfo.valueAt(i);

            float pageWidth = 0;
            float pageHeight = 0;
            if (mDocType == SPView.DocType.PDF) {
                // For PDF the page size is taken from the CROP box. For OFD it comes from
                // converting the view bounds corners to page coordinates.
                SPRect rect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);
                pageWidth = rect.width();
                pageHeight = rect.height();
            } else if (mDocType == SPView.DocType.OFD) {
                RectF r = pdfView.getPageViewBounds(pageIndex);
                PointF p1 = new PointF(r.left, r.top);
                PointF p2 = new PointF(r.right, r.bottom);

                pdfView.coordinateViewToPage(pageIndex, p1);
                pdfView.coordinateViewToPage(pageIndex, p2);

                pageWidth = p2.x - p1.x;
                pageHeight = p2.y - p1.y;
            }

            // Each image annotation covers the whole page, from (0,0) to (pageWidth, pageHeight).
            // This works because the exported bitmap spans the full page bounds.
            float[] rect0 = new float[4];
            rect0[0] = 0;
            rect0[1] = 0;
            rect0[2] = pageWidth;
            rect0[3] = pageHeight;

            String createTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString();
            // Image_Type.JPEG is passed for both PDF and OFD, even though OFD files are written as
            // PNG.
            insertImageAnnot(imgPath, SPAnnotation.Image_Type.JPEG, rect0, pageIndex, getUserName(), createTime, false, null, mUniqueName, null);
        }

        return handwriteBitmapInfo;
    }

    /**
     * 在后台将电子笔手写批注以图片形式保存，返回含笔迹的页数
     */
    private int applyViewListeners() {
        // Export and clearing happen here on the calling thread, before the task starts, because
        // they touch the pen layout. Only the file writing and annotation inserting move to the
        // background.
        final SparseArray<Bitmap> handwriteBitmaps = getPennableLayoutBitmap();// 手写图片

        AsyncTask<SparseArray<Bitmap>, Void, SparseArray<String>> mSaveTask = new AsyncTask<SparseArray<Bitmap>, Void, SparseArray<String>>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
                super.onPreExecute();
            }

            @Override
            protected SparseArray<String> doInBackground(SparseArray<Bitmap>... params) {
                SparseArray<Bitmap> bitmaps = params[0];

                SparseArray<String> handwriteBitmapInfo = saveBitmapsToFiles(bitmaps);

                // The scale is reset after saving, so the next export uses unscaled bounds.
                lastSizeScale = 0;

                return handwriteBitmapInfo;
            }

            @Override
            protected void onPostExecute(SparseArray<String> result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                // The pen layout is removed only after the background save has finished.
                doCloseEBHandwriteView();

                for (int i = 0; i < result.size(); i++) {
                    pdfView.refresh(result.keyAt(i));
                }

                if (null != mOnHandwritingSavedListener) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };

        // When no page has strokes, nothing is saved and no listener fires. The return value
        // counts pages with strokes, not a page index.
        if (handwriteBitmaps != null && handwriteBitmaps.size() != 0) {
            mSaveTask.execute(handwriteBitmaps);
            return handwriteBitmaps.size();
        }

        return 0;

    }

    /**
     * 关闭手写PDF电子书手写画布
     */
    public void doCloseEBHandwriteView() {
        Log.d(TAG, "doCloseEBHandwriteView(): called");
        if (isReadOnly) {
            return;
        }
        if (null != mPennableLayout) {
            rootLayout.removeView(mPennableLayout);
            mPennableLayout = null;
        }
    }
}
