package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import com.almetix.iapppdf.common.settings.types.PageAlign;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.core.Page;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.ui.viewer.viewers.GLView;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.kinggridsign.VectorInfo;
import com.almetix.signature.AlmetixSignConfig;
import com.almetix.signature.commen.FileUtils;
import java.io.File;

@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements
        AlmetixConstant
{

    public static final DisplayMetrics DM = new DisplayMetrics();
    public IView view;
    public PDFEditManager pdfEditManager;
    public boolean isVectorSign = false;
    public static String userName = "admin";
    public static String signaturePath = new StringBuilder(String.valueOf(IAppPDFActivity.FILEDIR_PATH)).append("/tempsignatures/").toString();
    public static float actWidth = 0.0F;
    public static float actHeight = 0.0F;
    public static int rotate = 0;
    public static float imagezoom = 0.0F;
    public boolean isLocked = false;
    public Bitmap handwriteBitmap;
    public int insertPageNo;
    public Object handwriteView;
    private AlmetixSignConfig almetixSignConfig;
    private View handwriteLayout;
    MyHandler myHandler = new MyHandler(this);
    public static int progressBarStatus = 0;
    public boolean isSupportEbenT7Mode = false;
    private OnAlmetixSignListener almetixSignListener = null;
    private VectorInfo vectorInfo;


    /**
     * For every page, this sets the flag of each annotation that has an author and then redraws
     * the page. The author is taken from the parsed info string, falling back to the annotation's
     * own author field.
     */
    protected void setAnnotationsVisible(boolean visibleFlag, String userName)
    {
        MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
        int pageCount = muPdfDocument.getPageCount();
        MuPdfPage muPdfPage = null;
        for (int i = 0; i < pageCount; i++)
        {
            muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
            long pageHandle = muPdfPage.getPageHandle();
            long[] annotHandles = MuPdfDocument.getAnnotations(pageHandle, userName);
            // The edit manager is created lazily on first use because updatePage needs it.
            if (pdfEditManager == null)
            {
                pdfEditManager = new PDFEditManager(getIntent(), this, getController());
            }
            for (int j = 0; j < annotHandles.length; j++)
            {
                String annotInfo = MuPdfDocument.getAnnotInfo(annotHandles[j]);
                String author_Name = "";
                if (!TextUtils.isEmpty(annotInfo))
                {
                    String[] annotInfo_array = pdfEditManager.parseAnnotInfo2String(annotInfo);
                    // The parsed info array is read at index 1 as the author. An empty result
                    // falls back to the author field below.
                    author_Name = annotInfo_array[1];
                }
                if (author_Name.equals(""))
                {
                    author_Name = MuPdfDocument.getAnnotAuthor(annotHandles[j]);
                }
                // Only annotations with an author are toggled: flag 0 shows, flag 2 hides
                if (!author_Name.equals(""))
                {
                    if (visibleFlag)
                    {
                        MuPdfDocument.setAnnotFlag(annotHandles[j], 0);
                    }
                    else
                    {
                        MuPdfDocument.setAnnotFlag(annotHandles[j], 2);
                    }
                }
            }
            pdfEditManager.updatePage(i);
        }
    }


    /**
     * This maps a point on the view to page units of the page under it. As a side effect it sets
     * insertPageNo, actWidth, actHeight and rotate, and the callers read these afterwards.
     */
    public float[] getInsertXY(float x, float y, boolean addAnnotFlag, int annotPage)
    {
        float[] result = new float[2];
        int pageNo = getController().getDocumentModel().getCurrentViewPageIndex();
        float imagezoom = getController().getZoomModel().getZoom();
        Page page = getController().getDocumentModel().getCurrentPageObject();
        int pagecount = getController().getDocumentModel().getPageCount();
        // Without a current page, -1 in both slots tells the caller to stop. The save methods test
        // result[0] == -1 for this.
        if (page == null)
        {
            result[0] = -1;
            result[1] = -1;
            return result;
        }
        RectF rectF = page.getBounds(imagezoom);

        Log.d("Marlow", "rectF : " + rectF.toString());
        float top = rectF.top;
        float bottom = rectF.bottom;
        float left = rectF.left;
        float right = rectF.right;
        // The tap may fall above or below the current page, so the neighbouring page is used
        // instead. The index is clamped to 0 and to pageCount - 1, so the first and last pages
        // take the overflow.
        if (view.getView().getScrollY() + y < rectF.top)
        {
            insertPageNo = pageNo - 1;
            if (insertPageNo < 0) insertPageNo = 0;
            page = getController().getDocumentModel().getPageByDocIndex(insertPageNo);
            rectF = page.getBounds(imagezoom);
            top = rectF.top;
            bottom = rectF.bottom;
        }
        else if (view.getView().getScrollY() + y > bottom)
        {
            insertPageNo = pageNo + 1;
            Log.d("Marlow", "insertPageNo : " + insertPageNo);
            if (insertPageNo == pagecount) insertPageNo = pagecount - 1;
            page = getController().getDocumentModel().getPageByDocIndex(insertPageNo);
            rectF = page.getBounds(imagezoom);
            top = rectF.top;
            bottom = rectF.bottom;
        }
        else
        {
            insertPageNo = pageNo;

        }
        // Width, height and rotation are read from the chosen page and stored in the static
        // fields. The size calculations in the save methods run after this call and rely on these
        // values.
        MuPdfPage muPdfPage = (MuPdfPage) (((MuPdfDocument) ((DecodeServiceBase) getController().getDocumentModel().decodeService).document)).getPage(insertPageNo);
        actWidth = muPdfPage.getWidth();
        actHeight = muPdfPage.getHeight();
        rotate = muPdfPage.getRatote();
        // x is scaled by actHeight over the on-screen page height, while left is not subtracted.
        // Example: scrollX 0, x 96, page drawn 1000 px tall, actHeight 800 gives (0 + 96 + 4) *
        // 800 / 1000 = 80.
        result[0] = (view.getView().getScrollX() + x + 4) * actHeight / (bottom - top);
        // y is measured from the chosen page's top in content coordinates, then scaled to page
        // units. Example: scrollY 1500, y 96, top 1200, bottom 2200, actHeight 800 gives (1500 +
        // 96 + 4 - 1200) * 800 / 1000 = 320.
        result[1] = ((view.getView().getScrollY() + y + 4) - top) * actHeight / (bottom - top);

        return result;
    }


    /**
     * This is used when pages are aligned by height. X comes from the page's drawn left and right
     * edges, and insertPageNo is always the current page.
     */
    public float[] getInsertXYForSinglePage(float x, float y, boolean addAnnotFlag, int annotPage)
    {
        float[] result = new float[2];
        insertPageNo = getController().getDocumentModel().getCurrentViewPageIndex();
        float imagezoom = getController().getZoomModel().getZoom();
        Page page = getController().getDocumentModel().getCurrentPageObject();
        if (page == null)
        {
            result[0] = -1;
            result[1] = -1;
            return result;
        }

        RectF rectF = page.getBounds(imagezoom);
        Log.d("Marlow", "rectF : " + rectF.toString());
        float top = rectF.top;
        float bottom = rectF.bottom;
        float left = rectF.left;
        float right = rectF.right;
        float delta = getDelta();
        Log.v("tbz", "delta = " + delta + " PageActWidth = " + (right - left));
        MuPdfPage muPdfPage = (MuPdfPage) (((MuPdfDocument) ((DecodeServiceBase) getController().getDocumentModel().decodeService).document)).getPage(insertPageNo);
        actWidth = muPdfPage.getWidth();
        actHeight = muPdfPage.getHeight();
        rotate = muPdfPage.getRatote();
        Log.d("Marlow", "rectF : " + actWidth + "       h : " + actHeight);
        // When there is no horizontal scroll, the scroll term adds nothing. Both branches then
        // give actWidth * (x - left + 4) / (right - left).
        if (view.getView().getScrollX() == 0)
        {
            // Example: left 40, right 1040, x 140, actWidth 600 gives 600 * (140 - 40 + 4) / 1000
            // = 62.4.
            result[0] = (((actWidth) * ((x - left) + 4)) / (right - left));
        }
        else
        {
            result[0] = (((actWidth) * (((x + view.getView().getScrollX()) - left) + 4)) / (right - left));
        }

        // y is scaled by actWidth over the drawn page width, the same ratio as x. In this layout
        // only one page is shown, so no page top is subtracted.
        result[1] = (actWidth) * ((y + view.getView().getScrollY()) + 4) / (right - left);
        Log.d("Marlow", " x : " + view.getView().getScrollX() + "       y : " + view.getView().getScrollY() + "     delta : " + (delta * imagezoom));
        return result;
    }


    public void doUndoHandwriteInfo()
    {
        ((AlmeTixView) handwriteView).undo();
    }


    public void doRedoHandwriteInfo()
    {
        ((AlmeTixView) handwriteView).redo();
    }


    public void doSettingHandwriteInfo()
    {
        almetixSignConfig.showSettingWindow(-2, -2);
    }


    /**
     * Returns false and leaves the listener unnotified when the pad is already empty.
     */
    public boolean doClearHandwriteInfo()
    {
        if (((AlmeTixView) handwriteView).isEmpty())
            return false;
        ((AlmeTixView) handwriteView).clear();
        if (almetixSignListener != null)
            almetixSignListener.onClearSign();
        return true;
    }


    /**
     * The listener is notified before the screen is unlocked. In T7 mode the layout stays visible,
     * and the pad is cleared either way.
     */
    public void doCloseHandwriteInfo()
    {
        if (almetixSignListener != null)
            almetixSignListener.onCloseSign();
        isLocked = false;
        ((IAppPDFActivity) this).unLockScreen();
        if (!isSupportEbenT7Mode)
            handwriteLayout.setVisibility(View.GONE);
        this.doClearHandwriteInfo();
    }


    /**
     * This overload saves in JPEG format.
     */
    public int doSaveHandwriteInfo(boolean isRefresh)
    {
        return doSaveHandwriteInfo(isRefresh, false);
    }


    /**
     * Returns 0 once an insert has been queued, and 1 when nothing was saved. Nothing is saved
     * when the pad is empty, when progressBarStatus is not 0, or on any failure; failures also
     * post message 2102.
     */
    public int doSaveHandwriteInfo(boolean isRefresh, boolean isPng)
    {
        Message msg = new Message();
        if ((((AlmeTixView) handwriteView).isEmpty()) || progressBarStatus != 0)
            return 1;

        if (pdfEditManager == null)
        {
            pdfEditManager = new PDFEditManager(getIntent(), (IAppPDFActivity) this, getController());
        }
        ((AlmeTixView) handwriteView).lockView();
        // A raster image is saved unless vector mode is on, meaning the T7 mode or isVectorSign,
        // and the pen type is 0.
        if ((!isSupportEbenT7Mode && !isVectorSign) || getPenType() != 0)
        {
            long dateTaken = System.currentTimeMillis();
            String currentPath = new StringBuilder(String.valueOf(signaturePath)).append(userName).append("_").append(DateFormat.format("yyyyMMddkkmmss", dateTaken).toString()).toString();
            File file = new File(currentPath);
            // The file name has one-second resolution, so a second save within the same second
            // replaces the earlier file.
            if (file.exists())
            {
                file.delete();
            }
            handwriteBitmap = ((AlmeTixView) handwriteView).exportToBitmap(false, isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, false);
            if (handwriteBitmap == null)
            {
                msg.what = 2102;
                myHandler.sendMessage(msg);
                return 1;
            }
            FileUtils.signInfo = FileUtils.createNewSign(
                    handwriteBitmap, ((AlmeTixView) handwriteView).getCoordinatesInfo());
            boolean save_flag = FileUtils.saveImage(1,
                    FileUtils.signInfo.getBitmap(),
                    currentPath,
                    isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    null);
            Log.v("tbz", "save_flag = " + save_flag);
            if (!save_flag)
            {
                msg.what = 2102;
                myHandler.sendMessage(msg);
                return 1;
            }
            float insertW;
            float insertH;
            float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
            float[] insertXY = null;
            // Signature sizes are scaled from view pixels to page units through actWidth. Because
            // of this, the getInsert call must come first so that actWidth belongs to the target
            // page.
            if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
            {
                insertXY = getInsertXY(FileUtils.signInfo.getX(), FileUtils.signInfo.getY(), true, 0);
                insertW = (FileUtils.signInfo.getWidth()) * actWidth / view.getWidth() / imagezoom;
                insertH = (FileUtils.signInfo.getHeight()) * actWidth / view.getWidth() / imagezoom;
            }
            else
            {
                insertXY = getInsertXYForSinglePage(FileUtils.signInfo.getX(), FileUtils.signInfo.getY(), true, 0);
                // In height-aligned mode the page is narrower than the view by getDelta() on each
                // side, so that margin is removed from the width.
                insertW = (FileUtils.signInfo.getWidth()) * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
                insertH = (FileUtils.signInfo.getHeight()) * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
            }
            if (insertXY[0] == -1)
            {
                msg.what = 2102;
                myHandler.sendMessage(msg);
                return 1;
            }

            byte[] data = null;

            // Raw image bytes are needed only for the PNG insert path.
            if (isPng)
            {
                data = getImageData(FileUtils.signInfo.getBitmap());
            }

            if (isPng)
            {
                pdfEditManager.insertImageByPosWithPNG(currentPath, insertPageNo, insertXY[0], insertXY[1], insertW, insertH, (int) FileUtils.signInfo.getWidth(), (int) FileUtils.signInfo.getHeight(), userName, data, 8);
            }
            else
            {
                pdfEditManager.insertImageByPos(currentPath, insertPageNo, insertXY[0], insertXY[1], insertW, insertH, userName);
            }

        }
        else
        {
            float insertW;
            float insertH;
            float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
            float left = 0, bottom = 0, top = 0, right = 0;
            String vertor_info = null;
            float[] insertXY = null;
            // rect holds top, bottom, left, right
            float[] rect = ((AlmeTixView) handwriteView).getCoordinatesInfo();
            left = rect[2];
            bottom = rect[1];
            right = rect[3];
            top = rect[0];
            if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
            {
                insertXY = getInsertXY(rect[2], rect[0], true, 0);
                insertW = (rect[3] - rect[2]) * actWidth / view.getWidth() / imagezoom;
                insertH = (rect[1] - rect[0]) * actWidth / view.getWidth() / imagezoom;
                vertor_info = ((AlmeTixView) handwriteView).getVertorInfo(
                        view.getView().getWidth(),
                        DM.density, getController().getZoomModel().getZoom(),
                        actWidth, left, bottom, right, top,
                        1.0F,
                        rotate);
            }
            else
            {
                insertXY = getInsertXYForSinglePage(rect[2], rect[0], true, 0);
                insertW = (rect[3] - rect[2])
                        * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
                insertH = (rect[1] - rect[0])
                        * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
                // The vector info is given the page's drawn width, which is the view width minus
                // both side margins.
                vertor_info = ((AlmeTixView) handwriteView).getVertorInfo(
                        (int) (view.getView().getWidth() - 2 * getDelta()),
                        DM.density, getController().getZoomModel().getZoom(),
                        actWidth, left, bottom, right, top,
                        1.0F,
                        rotate);
            }

            if (insertXY[0] == -1)
            {
                msg.what = 2102;
                myHandler.sendMessage(msg);
                return 1;
            }
            pdfEditManager.insertVectorByPos(vertor_info, insertPageNo, insertXY[0], insertXY[1], insertW, insertH,
                    userName, "");
        }
        // On success, the page number and the refresh flag travel with message 2101 to the
        // handler.
        Bundle data = new Bundle();
        data.putInt("pageNo", insertPageNo);
        data.putBoolean("isRefresh", isRefresh);
        msg.setData(data);
        msg.what = 2101;
        myHandler.sendMessage(msg);
        return 0;
    }


    public void doSaveVectorInfoImmediately(boolean isRefresh)
    {
        Message msg = new Message();
        if ((((AlmeTixView) handwriteView).isEmpty()) || progressBarStatus != 0)
            return;
        ((AlmeTixView) handwriteView).lockView();
        if (pdfEditManager == null)
        {
            pdfEditManager = new PDFEditManager(getIntent(), (IAppPDFActivity) this, getController());
        }
        // The vector-by-point path needs vectorInfo. Without it, this falls back to the raster
        // path, as it also does in non-vector mode or with another pen type.
        if (vectorInfo == null || (!isSupportEbenT7Mode && !isVectorSign) || getPenType() != 0)
        {
            long dateTaken = System.currentTimeMillis();
            String currentPath = new StringBuilder(String.valueOf(signaturePath)).append(userName).append("_").append(DateFormat.format("yyyyMMddkkmmss", dateTaken).toString()).toString();
            File file = new File(currentPath);
            if (file.exists())
            {
                file.delete();
            }
            handwriteBitmap = ((AlmeTixView) handwriteView).exportToBitmap(false, Bitmap.CompressFormat.JPEG, false);
            if (handwriteBitmap == null)
            {
                msg.what = 2102;
                myHandler.sendMessage(msg);
                return;
            }
            FileUtils.signInfo = FileUtils.createNewSign(
                    handwriteBitmap, ((AlmeTixView) handwriteView).getCoordinatesInfo());
            boolean save_flag = FileUtils.saveImage(1,
                    FileUtils.signInfo.getBitmap(),
                    currentPath,
                    Bitmap.CompressFormat.JPEG,
                    null);
            if (!save_flag)
            {
                msg.what = 2102;
                myHandler.sendMessage(msg);
                return;
            }
            float insertW;
            float insertH;
            float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
            float[] insertXY = null;
            if (!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
            {
                insertXY = getInsertXY(FileUtils.signInfo.getX(), FileUtils.signInfo.getY(), true, 0);
                insertW = (FileUtils.signInfo.getWidth()) * actWidth / view.getWidth() / imagezoom;
                insertH = (FileUtils.signInfo.getHeight()) * actWidth / view.getWidth() / imagezoom;
            }
            else
            {
                insertXY = getInsertXYForSinglePage(FileUtils.signInfo.getX(), FileUtils.signInfo.getY(), true, 0);
                insertW = (FileUtils.signInfo.getWidth()) * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
                insertH = (FileUtils.signInfo.getHeight()) * actWidth / (view.getWidth() - 2 * getDelta()) / imagezoom;
            }
            if (insertXY[0] == -1)
            {
                msg.what = 2102;
                myHandler.sendMessage(msg);
                return;
            }
            pdfEditManager.insertImageByPos(currentPath, insertPageNo, insertXY[0], insertXY[1], insertW, insertH, userName);
        }
        else
        {

            float insert_x = 0;
            float insert_y = 0;
            Page page = getController().getDocumentModel().getCurrentPageObject();
            float imagezoom = getController().getZoomModel().getZoom();
            RectF rectF = page.getBounds(imagezoom);
            int pagecount = getController().getDocumentModel().getPageCount();
            int pageNo = getController().getDocumentModel().getCurrentViewPageIndex();
            float[] rect = ((AlmeTixView) handwriteView).getCoordinatesInfo();
            float y = rect[0];
            // The page choice mirrors getInsertXY: the page above or below is used, clamped to the
            // valid range. Here, though, the static page size is not refreshed until
            // getMuPDFPageInfo runs.
            if (view.getView().getScrollY() + y < rectF.top)
            {
                insertPageNo = pageNo - 1;
                if (insertPageNo < 0) insertPageNo = 0;
            }
            else if (view.getView().getScrollY() + y > rectF.bottom)
            {
                insertPageNo = pageNo + 1;
                if (insertPageNo == pagecount) insertPageNo = pagecount - 1;
            }
            else
            {
                insertPageNo = pageNo;
            }
            // The view scroll is converted to page units and divided by the zoom values stored in
            // vectorInfo. Example: scroll 200, actWidth 600, view width 1200, zooms 1 and 1 gives
            // 100.
            insert_x = ((float) view.getScrollX() * (actWidth / (float) view.getWidth())) / vectorInfo.getVector_imagezoom() / vectorInfo.getZoomFactor();
            // Past the first page, the previous page's bottom is subtracted so that y is relative
            // to the target page's top.
            if (insertPageNo > 0)
            {
                RectF r = getController().getDocumentModel().getPageByDocIndex(insertPageNo - 1).getBounds(imagezoom);
                insert_y = ((float) (view.getScrollY() - r.bottom) * (actWidth / (float) view.getWidth())) / vectorInfo.getVector_imagezoom() / vectorInfo.getZoomFactor();
            }
            else
            {
                insert_y = ((float) (view.getScrollY()) * (actWidth / (float) view.getWidth())) / vectorInfo.getVector_imagezoom() / vectorInfo.getZoomFactor();
            }
            this.getMuPDFPageInfo(insertPageNo);
            ((AlmeTixView) handwriteView).lockView();
            String vertor_info = ((AlmeTixView) handwriteView).getVertorInfoByPoint();
            // The vector is placed at the scroll offset and given the full page size as its width
            // and height.
            pdfEditManager.insertVectorByPos(vertor_info, insertPageNo, insert_x, insert_y, actWidth, actHeight,
                    userName, "");
        }

        Bundle data = new Bundle();
        data.putInt("pageNo", insertPageNo);
        data.putBoolean("isRefresh", isRefresh);
        msg.setData(data);
        msg.what = 2101;
        myHandler.sendMessage(msg);
    }


}
