package com.almetix.ireader.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.sydanor.pdf.core.SPJNIInitializer;

import java.nio.ByteBuffer;

/**
 * Java wrapper around one native OFD document handle; a handle of 0 means no document is open, and
 * the page cache in mPages is owned here and freed on close.
 */
public class KgOfdDocument {
    private static final String TAG  = "KgOfdDocument";
    private long   documentHandle;
    private String mFileName;
    private boolean isModified         = false;
    private boolean mIsRendering       = false;
    private KgOfdPages mPages          = null;

    static {
        // The native library must be loaded before any native method of this class runs, so it is
        // done once when the class is first used.
        SPJNIInitializer.loadOFDSo();
    }

    private static long   krc;
    private float pageWidth;
    private float pageHeight;

    @Override
    protected void finalize() throws Throwable {
        closeDocument();
        super.finalize();
    }
    
    /**
     * 根据文档文件加载文档，不能为null
     * @param fileName 文档文件名称
     * @return 错误码
     */
    public long open(String fileName, String fontpath) {
        // A handle of 0 from openFile means failure and leaves mFileName unchanged; calling open
        // again without closing overwrites the previous handle without releasing it.
        this.documentHandle = openFile(fileName, fontpath);
        Log.i(TAG, "====ofd open documentHandle:" + this.documentHandle);
        if (this.documentHandle != 0) {
            this.mFileName = fileName;
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * 关闭文档
     * @return true 成功
     *         false 失败
     */
    public synchronized boolean closeDocument() {
        Log.d(TAG, "closeDocument(): called.");
        long ret = -1;
        if (this.documentHandle != 0) {
            if (mPages != null) {
                mPages.destroy();
                mPages = null;
            }
            ret = close(this.documentHandle);
            Log.i(TAG, "====ofd close result: " + ret);
            this.documentHandle = 0;
            this.mFileName = null;
        }
        return ret == 0;
    }

    public boolean isRendering() {
        return mIsRendering;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Callers pass a 0-based index; the native side takes 1-based page numbers, so index 0 asks
     * for page 1.
     */
    public float[] getPageBounds(int pageIndex) {
        return getPageRect(this.documentHandle, pageIndex+1);
    }

    /**
     * 显示指定页面指定区域
     * @param pageNo
     * @param position
     * @param dpi
     * @return
     */
    public synchronized Bitmap drawPageByRect(int pageNo, Rect position, float dpi) {
        Log.d(TAG, "====ofd drawPageByRect(): called dpi=" + dpi);
        Log.i(TAG, "====drawPageByRect() rect:" + position);
        int[] rect = new int[] {position.left, position.top, position.right, position.bottom};
        Bitmap mCurBitmap = null;
        mIsRendering = true;
        KgOfdPage page = getPages().getPage(pageNo);
        if (page == null) {
            mIsRendering = false;
            return null;
        }
        // Renders only the given rectangle, passed as {left, top, right, bottom}, at the given
        // dpi.
        long pixmapHandle = showPageByRect(page.getPageHandle(), rect, dpi);
        Log.i(TAG, "====ofd pixmap handle: " + pixmapHandle);
        KgOfdPixmap kPixmap = new KgOfdPixmap(pixmapHandle);
        int w = (int)kPixmap.getPixWidth();
        int h = (int)kPixmap.getPixHeight();
        Log.i(TAG, "====ofd kPixmap.getWidth = " + w + " , kPixmap.getHeight = " + h);
        ByteBuffer byteData = kPixmap.getPixByteData();
        // The buffer is copied straight into an ARGB_4444 bitmap, so the native pixmap must supply
        // 2 bytes per pixel, w*h*2 in all; a 100x50 area needs 10000 bytes.
        if(byteData.capacity() != 0) {
            mCurBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            mCurBitmap.copyPixelsFromBuffer(byteData);
        }
        // The native pixmap is released once its pixels are copied; the returned bitmap no longer
        // depends on it.
        kPixmap.freePixmap(this.documentHandle);
        mIsRendering = false;
        return mCurBitmap;
    }

    /**
     * 保存文档
     * @return 错误码
     */
    public int saveDocument() {
        Log.d(TAG, "saveDocument(): called.");
        if (this.documentHandle != 0) {
            // Only a result of 0 clears the modified flag; any other code leaves it set.
            int result = (int)saveFile(this.documentHandle);
            if (result == 0) {
                this.isModified = false;
            }
            return result;
        }
        return -1;
    }

    /**
     * 另存为指定文档文件名称
     * @param savingFile 文件名称
     * @return 错误码
     */
    public int saveAsDocument(String savingFile) {
        Log.d(TAG, "saveAsDocument(): called.");
        if (this.documentHandle != 0) {
            // Unlike saveDocument, this does not clear the modified flag.
            return (int)saveAsFile(this.documentHandle, savingFile);
        }
        return -1;
    }

    /**
     * 获取文档指针
     * @return 文档指针
     */
    public long getDocumentHandle() {
        return this.documentHandle;
    }

    /**
     * 获取文档的总页数
     * @return 文档的总页数
     */
    public int countPages() {
        Log.d(TAG, "countPages(): called.");
        if (this.documentHandle != 0) {
            return getPageCount(this.documentHandle);
        }
        return 0;
    }

    /**
     * 绘制单页文档内容
     * @param pageNo 页码
     * @param width  宽度
     * @param height 高度
     * @param dpi 分辨率
     * @return Bitmap
     */
    public synchronized Bitmap drawPage(int pageNo, int width, int height, int dpi) {
        Log.d(TAG, "drawPage(): called.");
        // Rejects indices at or past the page count; negative indices are not rejected here.
        if (pageNo >= getPageCount(this.documentHandle)) return null;
        long pixmaphandle = showPage(this.documentHandle, pageNo + 1, width, height, dpi);
        KgOfdPixmap pixmap = new KgOfdPixmap(pixmaphandle);
        int w = (int)pixmap.getWidth(pixmaphandle);
        int h = (int)pixmap.getHeight(pixmaphandle);
        ByteBuffer imageBuffer = pixmap.getSamples(pixmaphandle);
        Bitmap pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        pageBitmap.copyPixelsFromBuffer(imageBuffer);
        pixmap.freePixmap(this.documentHandle);
        return pageBitmap;
    }

    /**
     * 为特定页面插入图片
     *  @param page        页面指针
     *  @param buffer      图片字节数组
     *  @param width       图片宽度(像素数值)
     *  @param height      图片高度(像素数值)
     *  @param x           标识显示的x坐标
     *  @param y           标识显示的y坐标
     *  @param imgType     标识图片类型
     */
    public long insertImage(long page, byte[] buffer, int width, int height, int x, int y, String imgType) {
        // Scale factors of 1 and an angle of 0 insert the image at its given size, unrotated. A
        // nonzero handle counts as a modification.
        long imgHandle = addPictureWatermark(this.documentHandle, buffer, buffer.length, width, height, x, y, 1f, 1f, 0, page, imgType);
        if (imgHandle != 0) {
            setModified(true);
        }
        return imgHandle;
    }

    /**
     * 返回文档书签根结点
     * @return KgOfdOutline指针
     */
    public KgOfdOutline getRootOutline() {
        if (this.documentHandle != 0) {
            long rootHandle = getOutline(this.documentHandle);
            if (rootHandle != 0) {
                return new KgOfdOutline(rootHandle, this.documentHandle);
            }
        }
        return null;
    }

    /**
     * 从指定位置开始获取签章
     * @param pageNo 页面索引
     * @param x      标识x坐标
     * @param y      标识y坐标
     * @return KgOfdSignature指针
     */
    public KgOfdSignature signatureFromPoint(int pageNo, int x, int y) {
        // pageNo is 0-based; the native query takes a 1-based page number.
        long sigHandle = queryPageSignature(this.documentHandle, pageNo + 1, x, y);
        if (sigHandle != 0) {
            return new KgOfdSignature(sigHandle);
        }
        return null;
    }

    /**
     * 设置分辨率和旋转角度
     * @param dpi 分辨率
     * @param rotation 旋转角度
     * @return 错误码
     */
    public long setDpi(float dpi, float rotation) {
        return setShowParam(this.documentHandle, dpi, rotation);
    }

    /**
     * 动态印章处理
     * @param image     印章byte[]图片流
     * @param x         标识x坐标
     * @param y         标识y坐标
     * @param pageIndex 标识页面
     * @return 错误码
     */
    public long docSign(byte[] image, int x, int y, int pageIndex) {
        // pageIndex is 0-based and passed on as 1-based; only a result of 0 marks the document
        // modified.
        long ret = simpleSign(this.documentHandle, image, x, y, pageIndex+1);
        System.out.println("ofd doc sign ret: " + ret);
        if (ret == 0) {
            this.isModified = true;
        }
        return ret;
    }

    /**
     * 判断文档是否被修改
     * @return
     */
    public boolean isModified() {
        return this.isModified;
    }

    /**
     * 设置文档的修改状态
     * @param modified 修改状态
     */
    public void setModified(boolean modified) {
        this.isModified = modified;
    }

    /**
     * 获取页面对象池
     * @return
     */
    public KgOfdPages getPages() {
        if (mPages == null) {
            int pageCount = this.countPages();
            mPages = new KgOfdPages(this.documentHandle, pageCount);
        }
        return mPages;
    }

    public KgOfdCustomtag getRootCustomtag() {
        long customHandle = customtagRoot(this.documentHandle);
        if (customHandle != 0) {
            return new KgOfdCustomtag(this.documentHandle, customHandle);
        }
        return null;
    }
    
    /////////////////////////////////////////////JNI method/////////////////////////////////////////////////////////////////

    private native long openFile(String string, String fontsDir);
    
    /**
     * 关闭文档
     * @param docHandle 文档指针
     * @return 错误码
     */
    private native long close(long docHandle);

    /**
     * 渲染指定页面
     * @param docHandle 文档句柄
     * @param pageNo 指定页码
     * @param width 宽度
     * @param height 高度
     * @param dpi 分辨率
     * @return 像素图句柄
     */
    public native long showPage(long docHandle, int pageNo, int width, int height, int dpi);

    /**
     * 根据指定页面句柄和区域显示页面
     * @param pageHandle 页面句柄
     * @param pageno 页码
     * @param rect 矩形区域
     * @return
     */
    public native long showPageByRect(long pageHandle, int pageno, int[] rect);
    public native long showPageByRect(long pageHandle, int[] rect, float dpi);

    /**
     * 获取文件总页数
     * @param docHandle 文档句柄
     * @return 页数
     */
    private native int getPageCount(long docHandle);

    public native long insertPicture(long docHandle, int pageNo, byte[] buffer, int bufferLen, int w, int h, float x, float y, int dpiX, int dpiY, String type);

    /**
     * 保存文件
     * @param docHandle 文档句柄
     * @return 错误码
     */
    public native long saveFile(long docHandle);

    /**
     * 另存文件
     * @param docHandle 文档句柄
     * @param savePath 文件路径
     * @return 错误码
     */
    public native long saveAsFile(long docHandle, String savePath);

    public native long queryPageSignature(long docHandle, int pageNo, int x, int y);

    /**
     * 根据页码获取页面rect
     * @param docHandle 文档句柄
     * @param pageno 页码
     * @return
     */
    public native float[] getPageRect(long docHandle, int pageno);

    /**
     * 设置分辨率和旋转角度
     * @param docHandle 文档句柄
     * @param scale 分辨率
     * @param rotation 角度
     * @return 错误码
     */
    public native long setShowParam(long docHandle, float scale, float rotation);

    public native long simpleSign(long docHandle, byte[] rawData, int x, int y, int pageNo);

    public native long getOutline(long docHandle);

    public native long addPictureWatermark(long docHandle,byte[] buffer, int bufferLen,int w,int h,int x,int y,float original_width, float original_height, float angle, long pageHandle, String type);

    public native long customtagRoot(long docHandle);

}
