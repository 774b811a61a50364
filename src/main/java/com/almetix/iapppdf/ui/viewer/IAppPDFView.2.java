package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdPage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

    private static final String TAG2 = "IAppPDFView";
    private static final String SAVE_PDF_BROADCAST_ACTION = "com.almetix.iapppdf.broadcast.savepdf";
    private String mCurrentFilePath;
    private boolean hasPendingAnnotation;
    private boolean handwriteEnabled;
    private int mCurrentIndex = -1;
    private View mOverlayView;
    private ArrayList<OutlineLink> outlineLinks;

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

    public void insertHandWriteAnnotation(int pageNo, float x, float y, float w, float h, String handwriteImagePath, String userName, String createTime, int type, String annotId, String uniqueName, String annotInfo) {
        Log.d(TAG2, "insertHandWriteAnnotation(): called");

        if (isReadOnly) {
            return;
        }

        // A page number of -1 means no page, so nothing is inserted.
        if (pageNo == -1) {
            return;
        }
        // The rectangle is {left, bottom, right, top}, with (x, y) as the lower-left corner
        // extended by w and h.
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
     * Picks the image type from the file's leading bytes, with JPEG as the default.
     */
    private SPAnnotation.Image_Type getImageType(String handwriteImagePath) {
        String returnValue = readFileHeader(handwriteImagePath);
        SPAnnotation.Image_Type imageType = SPAnnotation.Image_Type.JPEG;
        // Only the leading bytes are checked, in either hex case. Any header that is neither JPEG
        // nor PNG, including an unreadable file that yields "", falls back to JPEG.
        if (returnValue.startsWith("FFD8FF") || returnValue.startsWith("ffd8ff")) {
            imageType = SPAnnotation.Image_Type.JPEG;
        } else if (returnValue.startsWith("89504E47") || returnValue.startsWith("89504e47")) {
            imageType = SPAnnotation.Image_Type.PNG;
        }
        return imageType;
    }

    // 读取文件头并转为十六进制字符串
    private String readFileHeader(String filename) {
        FileInputStream is = null;
        String value = "";
        try {
            is = new FileInputStream(filename);
            // Only the first 20 bytes are read. A shorter file leaves the remaining bytes zero. On
            // any failure the method returns the empty string rather than throwing.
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

    public void insertTextAnnotation(int pageNo, float x, float y, String content, String userName, String createTime, String annotId) {
        Log.d(TAG2, "insertTextAnnotation(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            if (pageNo == -1) {
                return;
            }
            // The text annotation has a fixed 20x18 box with its lower-left corner at (x, y).
            int page1=pageNo;
            SPPage page = pdfDoc.getPages().getPage(page1);
            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
            long rotate_v = pdfDoc.getPageRotate(page1);
            // The page rotation is reduced modulo 360 before being copied to the annotation, so
            // the icon follows the page orientation.
            rotate_v = rotate_v % 360;
            annot.setRotation(rotate_v);

            float[] rect = new float[4];
            float left = x;
            float bottom = y;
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
            // The page is freed only after the annotation is fully set up, and then the document
            // page is refreshed.
            page.free();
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
            SPPage page = pdfDoc.getPages().getPage(pageNo);
            page.load();

            SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
            annot.setRotation(page.getRotation());
            annot.setRect(rect);
            if (userName != null) {
                annot.setTitle(userName);
            }
            if (createTime != null) {
                Log.i(TAG2, "====image annot create time:" + createTime);
                annot.setCreationDate(createTime);
            }
            // When no annotation info is given, JSON info is built from the stamp kind, the user
            // and the image path.
            if (annotInfo == null || annotInfo.equals("")) {
                annotInfo = annotInfo2Json("Stamp", userName, imgPath, null);
            }
            annot.setAnnotInfo(annotInfo);
            annot.setAnnotID(annotId);
            // An explicit unique name takes precedence over the view-wide mUniqueName.
            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                annot.setUniqueName(mUniqueName);
            }

            if (isMultiplyBlendMode) {
                annot.setBlendMode("Multiply");
            }

            annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, imgtype, imgPath);
            annot.updateAppearance();
            page.free();
            pdfDoc.refreshPage(pageNo, false);
        } else if (mDocType == SPView.DocType.OFD) {
            KgOfdPage ofdPage = ofdDoc.getPages().getPage(pageNo);
            ofdPage.load();
            byte[] data = readFileBytes(new File(imgPath));// 图片数据
            // OFD placement takes integer pixel size and position, so fractional parts of the
            // rectangle are truncated.
            int width = (int) (rect[2] - rect[0]);// 转整型
            int height = (int) (rect[3] - rect[1]);// 转整型
            Log.i(TAG2, "====insertImg data:" + data.length);
            long imgHandle = ofdDoc.insertImage(ofdPage.getPageHandle(), data, width, height, (int) rect[0], (int) rect[1], userName);
            Log.i(TAG2, "====insertImg ret:" + imgHandle);

            KgOfdAnnotation annot = new KgOfdAnnotation(imgHandle, ofdPage);
            Log.i(TAG2, "====insertImg createTime:" + createTime);
            annot.setCreationDate(createTime);
        }
        // Callers on a background thread pass false and refresh the view themselves in
        // onPostExecute.
        if (isRefresh) {
            pdfView.refresh(pageNo);
        }
    }

    public void insertSignatureInField(String imagePath, String fieldName, int pageNo, float scale) {
        Log.d(TAG2, "insertSignatureInField(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {

            // Every field with this name gets its own image annotation, placed on the field's own
            // page. The pageNo and scale arguments are not used.
            ArrayList<SPField> fieldList = findFieldsByName(fieldName);
            for (int k = 0; k < fieldList.size(); k++) {
                SPField sf = fieldList.get(k);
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
                // The image type is always given as JPEG here, whatever the file actually holds.
                insertImageAnnot(imagePath, SPAnnotation.Image_Type.JPEG, rect, pageIndex, mUserName, null, false, null, null, null);
            }
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

    public void insertSignatureInText(String imagePath, String content, float scale) {
        Log.d(TAG2, "insertSignatureInText(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            // Only the first match is used. An empty result list makes rects.get(0) throw, so the
            // caller must pass text that appears in the document.
            ArrayList<RectF> rects = pdfView.searchText(content, 0);
            RectF rect = rects.get(0);
            PointF vcItem = new PointF(rect.left, rect.top);
            // The page is taken from the top-left corner of the hit, and both corners are then
            // converted in that page's user space.
            int viewPageIndex = pdfView.pageIndexFromPoint(vcItem);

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
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image dimensions are read, so no bitmap memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // 计算居中位置
            float[] rectScale = new float[4];
            // Centre the image on the centre of the first hit. The 0.75 factor scales pixel size
            // to page units: a 200x100 image becomes a 150x75 box around the centre.
            rectScale[0] = (float) (centralPoint[0] - (width * 0.75) / 2);
            rectScale[1] = (float) (centralPoint[1] - (height * 0.75) / 2);
            rectScale[2] = (float) (centralPoint[0] + (width * 0.75) / 2);
            rectScale[3] = (float) (centralPoint[1] + (height * 0.75) / 2);
            insertImageAnnot(imagePath, SPAnnotation.Image_Type.JPEG, rectScale, viewPageIndex, mUserName, null, false, null, null, null);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档文本定位插入图片功能。");
        }
    }


    /**
     * Saves the current handwriting into the first field with the given name. Nothing is saved
     * when the pad is empty or no such field exists.
     */
    public void doSaveSignByFieldName(final PDFHandWriteView handwriteView, final String fieldName) {
        Log.d(TAG2, "doSaveSignByFieldName(): called");

        if (isReadOnly) {
            return;
        }

        if (handwriteView.isEmpty()) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            ArrayList<SPField> fields = findFieldsByName(fieldName);
            if (fields.size() == 0) {
                return;
            }
            SPField field = fields.get(0);
            final SPRect fieldRect = field.getRect();
            final int pageIndex = field.getPageIndex();

            // Java binds && tighter than ||. The handwriting goes in as a raster image when there
            // is no pending annotation and handwriting is disabled, or whenever the pen type is
            // not 0. Otherwise it is saved as a vector stamp.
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
        AsyncTask<Void, Void, Void> saveImageSignTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the UI thread. The handwriting is exported as a bitmap, written to a
                // temporary JPEG named after the timestamp, and inserted only if that write
                // succeeded.
                RectF rectF = handWriteView.getAdjustiveCoordinatesRect(1.0F);
                Bitmap bitmap = handWriteView.exportToBitmapArea(rectF);
                long dateTaken = System.currentTimeMillis();
                String path = FILEDIR_PATH + "/tempsignatures/";
                SPAnnotation.Image_Type type = SPAnnotation.Image_Type.JPEG;
                // The file name has one-second resolution, so two saves within the same second
                // write to the same path.
                String fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken).toString();
                boolean saveFalg = saveBitmap2File(path + fileName, bitmap, Bitmap.CompressFormat.JPEG, true);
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
                    insertImageAnnot(path + fileName, type, rect, pageIndex, mUserName, DateFormat.format("yyyy-MM-dd HH:mm:ss", dateTaken).toString(), false, null, null, null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Dismissing the dialog and refreshing the view happen here on the UI thread,
                // after the document has been changed in the background.
                progressDialog.dismiss();
                pdfView.refresh(pageIndex);
                if (mOnHandwritingSavedListener != null) {
                    mOnHandwritingSavedListener.onHandwritingSaved(null);
                }
            }
        };
        saveImageSignTask.execute();
    }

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
                float filedRectHeight = fieldRect.height();

                // 整理手写内容坐标
                RectF rectF = handwriteView.getAdjustiveCoordinatesRect(1.0F);
                // 获取页面裁剪框
                SPRect pageRect = pdfDoc.getPageBounds(pageIndex, SPBoxEnum.CROP);

                // 获取屏幕密度
                DisplayMetrics dm = new DisplayMetrics();
                dm = getResources().getDisplayMetrics();
                float density = dm.density;

                // Each ratio compares the handwriting extent, mapped from view pixels to page
                // units, against the field size. The larger of the two is passed on so the strokes
                // fit the field in both directions.
                float widthRatio = rectF.width() * pageRect.width() / pdfView.getWidth() / filedRectWidth;
                float heightRatio = rectF.height() * pageRect.height() / pdfView.getHeight() / filedRectHeight;
                long rotate = pdfDoc.getPageRotate(pageIndex);
                rotate = rotate % 360;
                String vertorInfo = handwriteView.getVertorInfo(pdfView.getWidth(), density, pdfView.getZoom(),
                        pageRect.width(), rectF.left, rectF.bottom, 0, 0, Math.max(widthRatio, heightRatio), (int) rotate);

                // A missing page skips the insertion, but the dialog, the refresh and the listener
                // still run.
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
                    // Both the box and the vector data are set to the field rectangle, so the
                    // strokes are stretched into the field.
                    stamp.setVertorData(fieldRect.llx, fieldRect.lly, fieldRect.urx, fieldRect.ury, vertorInfo);
                    stamp.setAnnotID(null);
                    stamp.updateAppearance();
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

    public void insertPhotoIntoPDF(String imagePath, String fieldPhoto) {
        Log.d(TAG2, "insertPhotoIntoPDF(): called");

        if (isReadOnly) {
            return;
        }

        if (mDocType == SPView.DocType.PDF) {
            // Delegates with -1 as the page. The field lookup determines the actual pages.
            insertSignatureInField(imagePath, fieldPhoto, -1, 1.0f);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档域相关操作。");
        }
    }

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
            String annotInfo = annotInfo2Json("Sound", userName, soundFileName, null);
            annot.setAnnotInfo(annotInfo);
            // 固定的尺寸
            float actWidth = page.getWidth();
            // The icon size is normalised against a 595-unit page width, so a page twice as wide
            // gets an icon twice as large. For example, actWidth 1190 gives ratio 0.5 and a 40x36
            // box.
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
            annot.setRotation(page.getRotation() % 360);
            annot.setAnnotSound(data, sampleRate, nchannels, bitspersample);
            annot.setTitle(userName);
            annot.setBorderWidth(0.0f);
            annot.setAnnotID(null);
            if (!TextUtils.isEmpty(uniqueName)) {
                annot.setUniqueName(uniqueName);
            } else {
                annot.setUniqueName(mUniqueName);
            }
            annot.setCreationDate(createTime);
            annot.updateAppearance();
            page.free();
            pdfDoc.refreshPage(pageNo, false);
        } else if (mDocType == SPView.DocType.OFD) {
            ToastUtils.showToast(mContext, "暂不支持ofd文档插入语音批注。");
        }
    }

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
                // Vector annotations always use Multiply blending, regardless of
                // isMultiplyBlendMode.
                annot.setBlendMode("Multiply");
                annot.setTitle(userName);
                annot.setCreationDate(createTime);
                annot.setUniqueName(uniqueName);
                if (annotInfo != null && !annotInfo.equals("")) {
                    annot.setAnnotInfo(annotInfo);
                }
                float[] rect = new float[4];
                rect[0] = x;
                rect[1] = y;
                rect[2] = x + w;
                rect[3] = y + h;
                annot.setRect(rect);
                // A string starting with 'q' is handed to setVertorData, and anything else to
                // setStampAP. An empty string makes charAt(0) throw.
                if (vectorAnnotation.charAt(0) == 'q') {
                    Log.i(TAG2, "====line start with q");
                    annot.setVertorData(x, y, x + w, y + h, vectorAnnotation);
                } else {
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

}
