/*
 * Turns the strokes held by SPHandwritingInfo objects into stamp annotations with PDF content
 * streams. saveHandwriting walks the infos in order and passes each one's data to
 * saveHandwritingPage. That method pads the dirty rectangle by twice the maximum pen width and
 * converts it to user space. It can rebase every point onto the padded box's lower-left corner,
 * then writes one marked-content block per stroke and attaches the stream to a new annotation on
 * the page. The return value is the last page handled, or -1 when an info has no strokes.
 */
package com.almetix.iapppdf.handwritingutil;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;

import java.io.FileOutputStream;
import java.util.LinkedList;

public class SPHandwritingUtils {
    public static final String LOG_TAG = "SPHandwritingUtils";
    /**
     * This list is replaced by the constructor argument.
     */
    private LinkedList<SPHandwritingInfo> handwritingInfos = new LinkedList<>();
    private SPView view;
    /**
     * Holds -1 until an info is processed. saveHandwritingPage reads this field rather than its
     * pageindex parameter; the two are equal because saveHandwriting sets the field just before
     * the call.
     */
    private int currentPageIndex = -1;
    private boolean blendMode; // 混合模式
    private boolean saveRelativeVector = true;

    public SPHandwritingUtils(SPView view,
            LinkedList<SPHandwritingInfo> handwritingInfos, boolean blendMode) {
        this.view = view;
        this.handwritingInfos = handwritingInfos;
        this.blendMode = blendMode;
    }

    /**
     * An info without strokes returns -1 immediately: earlier infos are already saved and later
     * ones are skipped. With an empty list, the previous page index (initially -1) is returned.
     */
    public int saveHandwriting() {
        if (handwritingInfos.size() != 0) {
            RectF dirtyRect;
            for (SPHandwritingInfo handwritingInfo : handwritingInfos) {
                currentPageIndex = handwritingInfo.getPageIndex();

                LinkedList<SPStrokeTimedPoint> strokes = handwritingInfo
                        .getStrokes();
                if (strokes.size() == 0) {
                    return -1;
                }
                // Stored in a field because saveHandwritingPage reads it both for rebasing points
                // and for choosing how to write the annotation.
                saveRelativeVector = handwritingInfo.isSaveRelativeVector();
                dirtyRect = handwritingInfo.getDirtyRect();
                saveHandwritingPage(currentPageIndex, strokes, dirtyRect,
                                    handwritingInfo.getMaxPenWidth(),
                                    handwritingInfo.getPenColor(),
                                    handwritingInfo.getUserName(),
                                    handwritingInfo.getUniqueName(),
                                    handwritingInfo.getAnnotInfo(),
                                    handwritingInfo.isRelativeCoordinate());
            }
        }
        return currentPageIndex;
    }

    private void saveHandwritingPage(int pageindex,
            LinkedList<SPStrokeTimedPoint> strokes, RectF dirtyRect, float pw,
            int penColor, String username, String uniqueName, String annotInfo,
            boolean isRelativeCoordinate) {
        StringBuilder stringBuilder = new StringBuilder("");

        RectF dirtyR2 = dirtyRect;

        // Bottom is paired with min because user space has y pointing up; the swaps below fix any
        // order left after conversion.
        PointF dirtyMinF = new PointF(dirtyR2.left, dirtyR2.bottom);
        PointF dirtyMaxF = new PointF(dirtyR2.right, dirtyR2.top);

        // Pads by twice the max pen width so thick edges fit, e.g. pw 5 turns left 100 into 90.
        PointF pointMinF = new PointF(dirtyR2.left - 2 * pw,
                                      dirtyR2.bottom + 2 * pw);
        PointF pointMaxF = new PointF(dirtyR2.right + 2 * pw,
                                      dirtyR2.top - 2 * pw);

        //-----------------------------------------------------------------start 对绘制点进行屏幕适配---
        if (isRelativeCoordinate) {// false表示绝对坐标
            view.coordinateViewToUser(currentPageIndex, pointMinF);
            view.coordinateViewToUser(currentPageIndex, pointMaxF);
            view.coordinateViewToUser(currentPageIndex, dirtyMinF);
            view.coordinateViewToUser(currentPageIndex, dirtyMaxF);
        } else {
            float[] point = new float[2];
            SPPage pdfPage = view.getDocument().getPages().getPage(currentPageIndex);
            float scale = view.getPageViewAspectRatio(currentPageIndex) * 1.0f;// 当前页缩放比率
            // If the page does not load, all four points stay in view units.
            if (pdfPage.load()) {
                point[0] = pointMinF.x;
                point[1] = pointMinF.y;
                pdfPage.transformDevToPage(scale, 0L, point);//设备坐标转化为页面坐标
                pdfPage.transformPointPageToUser(point);// 页面坐标转换为用户坐标
                pointMinF.set(point[0], point[1]);

                point[0] = pointMaxF.x;
                point[1] = pointMaxF.y;
                pdfPage.transformDevToPage(scale, 0L, point);
                pdfPage.transformPointPageToUser(point);
                pointMaxF.set(point[0], point[1]);

                point[0] = dirtyMinF.x;
                point[1] = dirtyMinF.y;
                pdfPage.transformDevToPage(scale, 0L, point);
                pdfPage.transformPointPageToUser(point);
                dirtyMinF.set(point[0], point[1]);

                point[0] = dirtyMaxF.x;
                point[1] = dirtyMaxF.y;
                pdfPage.transformDevToPage(scale, 0L, point);
                pdfPage.transformPointPageToUser(point);
                dirtyMaxF.set(point[0], point[1]);
            }
        }
        //----------------------------------------------------------------end----

        float fTmp = 0;
        // Conversion can flip an axis, so each pair is reordered to keep min ≤ max on both x and
        // y.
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

        if (dirtyMinF.x > dirtyMaxF.x) {
            fTmp = dirtyMinF.x;
            dirtyMinF.x = dirtyMaxF.x;
            dirtyMaxF.x = fTmp;
        }

        if (dirtyMinF.y > dirtyMaxF.y) {
            fTmp = dirtyMinF.y;
            dirtyMinF.y = dirtyMaxF.y;
            dirtyMaxF.y = fTmp;
        }

        // The stored points themselves are changed, so each save shifts their converted
        // coordinates by pointMinF again; raw x, y, p, a and tool are written back unchanged.
        if (saveRelativeVector) {
            //将转换后的坐标平移到以左下角为原点的坐标系
            for (SPStrokeTimedPoint strokeTimedPoint : strokes) {
                for (SPTimedPoint timedPoint : strokeTimedPoint
                        .getTimedPoints()) {
                    float x = timedPoint.x;
                    float y = timedPoint.y;
                    float cvtX = timedPoint.cvtX;
                    float cvtY = timedPoint.cvtY;
                    cvtX -= pointMinF.x;
                    cvtY -= pointMinF.y;
                    float p = timedPoint.p;
                    int a = timedPoint.a;
                    int tool = timedPoint.tool;
                    timedPoint.update(x, y, p, cvtX, cvtY, a, tool);
                }
            }
        }


        boolean bFirst = true;
        String stmpStroke = "";

        Log.d(LOG_TAG, "Save------1");

        // The whole stream is wrapped in q … Q so colour, width, join and cap settings stay inside
        // it.
        stringBuilder.append("q\n");

        try {
            for (SPStrokeTimedPoint strokeTimedPoint : strokes) {
                int strokeColor = strokeTimedPoint.getStrokeColor();
                // Colour channels are scaled to 0–1 and printed with two decimals, e.g. 255
                // becomes 1.00. They are set for both stroking (RG) and filling (rg), with round
                // joins and caps.
                float strokeR = Color.red(strokeColor) / 255f;
                float strokeG = Color.green(strokeColor) / 255f;
                float strokeB = Color.blue(strokeColor) / 255f;

                stringBuilder.append("/Handwriting BMC\n");

                stringBuilder.append(SPTimedPoint.fastFormat(strokeR, 2));
                stringBuilder.append(" ");
                stringBuilder.append(SPTimedPoint.fastFormat(strokeG, 2));
                stringBuilder.append(" ");
                stringBuilder.append(SPTimedPoint.fastFormat(strokeB, 2));
                stringBuilder.append(" RG\n");

                stringBuilder.append(SPTimedPoint.fastFormat(strokeR, 2));
                stringBuilder.append(" ");
                stringBuilder.append(SPTimedPoint.fastFormat(strokeG, 2));
                stringBuilder.append(" ");
                stringBuilder.append(SPTimedPoint.fastFormat(strokeB, 2));
                stringBuilder.append(" rg\n 1 j 1 J\n");

                for (SPTimedPoint timedPoint : strokeTimedPoint
                        .getTimedPoints()) {
                    // An a value of 0 starts a subpath: any earlier path is painted first, then
                    // its width and a moveto are written.
                    if (0 == timedPoint.a) {
                        if (!bFirst) {
                            stringBuilder.append("S f\n");
                        }

                        stringBuilder.append(timedPoint.sp).append(" w\n")
                                .append(timedPoint.scoor).append(" m\n");

                        stmpStroke = timedPoint.sp;
                    } else if (stmpStroke.compareTo(timedPoint.sp) != 0) {
                        stringBuilder.append(timedPoint.scoor)
                                .append(" l\nS f\n").append(timedPoint.sp)
                                .append(" w\n").append(timedPoint.scoor)
                                .append(" m\n");
                        stmpStroke = timedPoint.sp;
                    } else {
                        stringBuilder.append(timedPoint.scoor)
                                .append(" l\n");
                    }
                    bFirst = false;
                }
                // A stroke with no points writes only its BMC/EMC pair; bFirst is reset so the
                // next stroke's first point does not paint an empty path.
                stringBuilder.append(bFirst ? "EMC\n" : "S f\nEMC\n");
                bFirst = true;
            }
        } catch (OutOfMemoryError oom) {
            ToastUtils.showToast(view.getContext(), SPStringConstant.OUT_OF_MEMORY);
            return;
        }
        // Each stroke is stroked before its EMC, so this only restores the state of the leading q.
        stringBuilder.append("Q");
        Log.d(LOG_TAG, "Save------2");

        SPDocument document = view.getDocument();
        SPPage pdf_page = document.getPages().getPage(currentPageIndex);
        if (pdf_page != null) {
            // One stamp annotation per saved info carries the stream; blendMode adds Multiply
            // blending.
            SPAnnotation annot = pdf_page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);

            if (blendMode) {
                annot.setBlendMode("Multiply");
            }

            //设置用户名与唯一标识
            annot.setTitle(username);
            annot.setUniqueName(uniqueName);
            annot.setAnnotInfo(annotInfo);

            if (view.getAnnotLock()) {
                annot.setLock(true);
            }

            // Relative saving stores the rebased stream as vector data inside the padded rect;
            // otherwise the stream bytes become an appearance in absolute coordinates.
            if (saveRelativeVector) {
                Log.i(LOG_TAG, "====handwriteUtil saveVectorData call.");

                annot.setRect(new float[]{pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y});
                annot.setVertorData(pointMinF.x,
                                       pointMinF.y,
                                       pointMaxF.x,
                                       pointMaxF.y,
                                       stringBuilder.toString());
            } else {
                annot.setFormApByAbsoluteCoordinate(pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y, stringBuilder.toString().getBytes());
            }
            // The page is freed once the annotation is written, and the page is then refreshed
            // from the document.
            pdf_page.free();

            view.getDocument().refreshPage(currentPageIndex, false);
        }
        Log.d(LOG_TAG, "Save------3");
    }



    // 将字符串以UTF-8写入文件
    @SuppressWarnings("unused")
	private void writeStringToFile(String fileString, String fileName) {
        // Overwrites fileName with the UTF-8 bytes of fileString; any exception is printed and
        // swallowed.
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

}
