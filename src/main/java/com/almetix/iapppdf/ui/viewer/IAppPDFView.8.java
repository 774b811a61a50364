package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.signatureserver.SignatureInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant
{
    private static final String TAG2 = "IAppPDFView";
    private View overlayView;
    private AreaView areaView;
    private ArrayList<OutlineLink> outlineLinks;
    private OnClickLocateViewOkBtnListener locateListener;
    private boolean hasPendingAnnotation;
    private int pendingPageIndex = -1;
    private boolean handwriteEnabled;
    private static final String SAVE_PDF_BROADCAST = "com.almetix.iapppdf.broadcast.savepdf";

    /**
     * Adds a seal annotation whose rectangle is [x, y, x + width, y + height] on page pageNo. The
     * seal data is inserted before rotation, rect and appearance are set, and the page is
     * refreshed last so the new annotation is drawn.
     */
    private void addSealAnnotation(float x, float y, float width,
                                   float height, int pageNo, String baseInfo, String batchID,
                                   byte[] certData, byte[] signData, String uniqueName,
                                   String imagePath) {
        float[] rect = new float[4];
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + width;
        rect[3] = y + height;

        SPPage page = pdfDoc.getPages().getPage(pageNo);
        SPAnnotation annot = page
                .addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);

        annot.insertKGSeal(baseInfo, certData, signData, batchID);
        annot.setRotation(page.getRotation());
        annot.setRect(rect);
        annot.setUniqueName(uniqueName);
        annot.setTitle(mUserName);
        annot.setBlendMode("Multiply");
        annot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG,
                imagePath);
        annot.setKGSealTag();
        pdfDoc.refreshPage(pageNo, false);
    }

    /**
     * Builds the seal's info string from fixed flags plus signer fields. When info is null, the
     * signer keys are still present with null values. CreateTime comes from current formatted as
     * yyyy-MM-dd HH:mm:ss.
     */
    private String buildSealInfo(SignatureInfo info, String hash, long current, int sealIndex) {
        String baseInfo;
        Map<String, String> map = new HashMap<String, String>();
        if (info != null) {
            map.put("actWidth", String.valueOf(info.getWidth()));
            map.put("actHeight", String.valueOf(info.getHeight()));
            map.put("CompName", info.getCompName());
            map.put("KeySerial", info.getKeySN());
            map.put("SealSerial", info.getSignSN());
            map.put("KeyName", info.getFileName());
        } else {
            map.put("actWidth", null);
            map.put("actHeight", null);
            map.put("CompName", null);
            map.put("KeySerial", null);
            map.put("SealSerial", null);
            map.put("KeyName", null);
        }
        map.put("sealIndex", String.valueOf(sealIndex));
        map.put("bProtectDoc", "1");
        map.put("bEffect", "1");
        map.put("bCertSign", "0");
        map.put("AppName", "iAppPDF(V4.0)");
        map.put("UserName", mUserName);
        map.put("CreateTime",
                DateFormat.format("yyyy-MM-dd HH:mm:ss", current)
                        .toString());
        map.put("strMd5", hash);
        map.put("doffSign", "0");
        map.put("DateCheck", "0");
        map.put("noConnection", "0");
        baseInfo = map2String(map);
        return baseInfo;
    }

    /**
     * Reads the whole file using the platform default charset. Any failure is logged and returns
     * an empty string, or whatever was built before the failure; a partially read stream is left
     * open.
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
            content = new String(arrayOutputStream.toByteArray());
            Log.d("Robin", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Writes the text as UTF-8, replacing the file. Errors are only printed, and the stream is not
     * closed if the write throws.
     */
    private void writeStringToFile(String fileString, String fileName) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(fileName);
            outputStream.write(fileString.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives lowercase hex with two digits per byte. For example, {0x0A, 0xFF} gives "0aff". Null
     * or empty input returns null, not an empty string.
     */
    private String bytesToHex(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the whole file as bytes, or null for a null file or on an IOException.
     */
    private byte[] readFileBytes(File f) {
        if (f == null)
            return null;
        try {
            FileInputStream stream = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] b = new byte[4096];
            int n;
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
     * Rewrites a vector path string, shifting coordinates by pointMin and reformatting colours. A
     * null input yields an empty string. Lookaheads such as i + 1 and i + 2 assume well-formed
     * input and throw StringIndexOutOfBoundsException when a command letter is near the end.
     */
    private String translateVectorPath(String vectorStr, PointF pointMin) {
        StringBuilder newStr = new StringBuilder("");
        StringBuilder colorStr = new StringBuilder("");
        if (vectorStr != null) {
            boolean isX = true;
            for (int i = 0; i < vectorStr.length(); i++) {
                // A 'Q' is dropped unless it sits three characters from the end: the last five
                // characters already copied are removed and the next two input characters are
                // skipped, so the marker only survives as a trailing terminator.
                if (vectorStr.charAt(i) == 'Q'
                        && i != vectorStr.length() - 3) {
                    newStr.delete(newStr.length() - 5, newStr.length());
                    i += 2;
                } else {
                    newStr.append(vectorStr.charAt(i));
                }
                // After a 'q', each space-terminated number up to the next 'R' is reformatted to
                // two decimals, then appended again after the four 'R' characters followed by
                // "rg", so the same values also set the fill colour. The index is moved past the
                // 'R' group.
                if (vectorStr.charAt(i) == 'q') {
                    newStr.append(vectorStr.charAt(i + 1));
                    newStr.append(vectorStr.charAt(i + 2));
                    int beginIndex = i + 3;
                    for (int j = beginIndex; j < vectorStr.length(); j++) {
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
                            j = beginIndex;
                        }
                        if (vectorStr.charAt(j) == 'R') {
                            newStr.append(vectorStr.charAt(j));
                            newStr.append(vectorStr.charAt(j + 1));
                            newStr.append(vectorStr.charAt(j + 2));
                            newStr.append(vectorStr.charAt(j + 3));
                            newStr.append(colorStr);
                            newStr.append("rg \n");
                            colorStr = new StringBuilder("");
                            i = j + 3;
                            j = vectorStr.length() + 1;

                        }
                    }
                }
                // For 'w' and 'm', numbers alternate as x then y and are shifted by pointMin. For
                // example, "5 7 " with pointMin (10, 20) becomes "15.0 27.0 ". The x/y parity is
                // shared across the whole string, so an odd count of numbers in one group shifts
                // later pairs onto the wrong axis.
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
                            // The run of coordinates ends when the character after a space is 'm'
                            // or 'l'. The outer index then resumes at that space, so the command
                            // letter is copied by the outer loop.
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
    private void saveHandwriting(final boolean isRefresh , final boolean isPng, final PDFHandWriteView handWriteView, final Rect areaRect, final int pageI){
        AsyncTask<Void,Void,Void> saveTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(mContext, "", "正在保存...");
            }

            @Override
            protected Void doInBackground(Void... params) {

                RectF rectF = handWriteView.getAdjustiveCoordinatesRect(1.0F);
                Bitmap bitmap = handWriteView.exportToBitmapArea(rectF);
                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();
                Bitmap newBitmap = null;
                // 设置想要的大小
                if(areaRect!=null){
                    int newWidth = areaRect.width();
                    int newHeight = areaRect.height();
                    // 计算缩放比例
                    float scaleWidth = ((float) newWidth) / bmpWidth;
                    float scaleHeight = ((float) newHeight) / bmpHeight;
                    // 取得想要缩放的matrix参数
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    // 得到新的图片
                    newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
                    bitmap.recycle();
                }

                long dateTaken = System.currentTimeMillis();
                String filePath = FILEDIR_PATH+"/tempsignatures/";
                String fileName = "";
                SPAnnotation.Image_Type type = SPAnnotation.Image_Type.JPEG;
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                // PDF saves JPEG with no file extension, while OFD saves PNG with ".png". Any
                // other document type keeps the JPEG defaults with an empty file name, so the path
                // is just the directory.
                if(mDocType == SPView.DocType.PDF){
                    type = SPAnnotation.Image_Type.JPEG;
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken)
                            .toString();
                }else if(mDocType== SPView.DocType.OFD){
                    type = SPAnnotation.Image_Type.PNG;
                    compressFormat = Bitmap.CompressFormat.PNG;
                    fileName = DateFormat.format("yyyyMMddkkmmss", dateTaken)
                            .toString() + ".png";
                }


                if (newBitmap != null) {
                    saveBitmap2File(filePath+fileName,newBitmap, compressFormat, true);

                } else {
                    saveBitmap2File(filePath+fileName,bitmap, compressFormat, true);
                }
                int pageIndex = -1;
                // With no page given, the page is found from the top-left corner of the stroke
                // bounds, then from the bottom-right if the top-left falls outside every page. The
                // result can still be -1.
                if(pageI==-1){
                    pageIndex = pdfView
                            .pageIndexFromPoint(rectF.left, rectF.top);
                    if(pageIndex==-1){
                        pageIndex = pdfView
                                .pageIndexFromPoint(rectF.right, rectF.bottom);
                    }
                }else{
                    pageIndex = pageI;
                }
                // Kept in a field so onPostExecute refreshes the same page. It is reset to -1
                // there, so overlapping saves would share it.
                pendingPageIndex = pageIndex;
                if(mDocType == SPView.DocType.PDF){
                    PointF pointMinF;
                    PointF pointMaxF;
                    if(areaRect!=null){
                        // PDF user space has y pointing up, so the view's bottom-left maps to the
                        // minimum corner. The swaps below still order both axes, whatever the page
                        // rotation does to them.
                        pointMinF = new PointF(areaRect.left, areaRect.bottom);
                        pointMaxF = new PointF(areaRect.right, areaRect.top);
                    }else{
                        pointMinF = new PointF(rectF.left, rectF.bottom);
                        pointMaxF = new PointF(rectF.right, rectF.top);
                    }
                    pdfView.coordinateViewToUser(pageIndex, pointMinF);
                    pdfView.coordinateViewToUser(pageIndex, pointMaxF);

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
                    // OFD uses page coordinates with the corners taken as-is, without the min/max
                    // swap done for PDF.
                    PointF p1 = new PointF(rectF.left, rectF.top);
                    PointF p2 = new PointF(rectF.right, rectF.bottom);
                    Log.i(TAG2, "====insertImg p1 before:" + p1);
                    Log.i(TAG2, "====insertImg p2 before:" + p2);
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
                // Runs on the UI thread after the background insert. The refresh uses the page
                // recorded during the save.
                progressDialog.dismiss();
                if (isRefresh) {
                    pdfView.refresh(pendingPageIndex);
                }
                // The handwriting overlay is cleared and removed only once, and overlayView is
                // nulled so a second save does not remove it again.
                if (overlayView != null) {
                    handWriteView.doClearHandwriteInfo();
                    rootLayout.removeView(overlayView);
                    overlayView = null;
                }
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
        Log.d(TAG2, "openHandwriting(): called");
        // Read-only documents never enter handwriting mode.
        if (isReadOnly) {
            return;
        }
        pdfView.setHandwritingStatus(true);
    }



}
