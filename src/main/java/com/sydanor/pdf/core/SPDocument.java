/*
 * Owns one native PDF document handle and exposes opening, closing, page geometry, bitmap
 * rendering, passwords, saving, page refresh and insert, and bookmarks through native calls.
 * mNativeDoc is zero when nothing is open. close() destroys the cached SPPages, closes the native
 * document and resets the state, and both open(String) and the finalizer call it. SPPages and
 * SPFields are built lazily on the current handle and cached, so they are dropped whenever the
 * handle is closed or the page set changes. The static initializer loads the native libraries
 * before any native method can run.
 */
package com.sydanor.pdf.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

public final class SPDocument {

    private static final String LOG_TAG = "SPDocument";
	private long mOpenRet;
	/**
	 * Set to E_OPENFILE by the constructor and by close(). getVerifyResult() returns it, and the
	 * two verify methods never change it.
	 */
	private long mPfxPwdRet;
	private long mNativeDoc;
	private String mFileName = null;
    /**
     * True only while renderPageToBitmap is running, and reset by close().
     */
    private boolean mIsRendering;
    private SPPages mPages = null;
    private SPFields mFields = null;

    static {
        SPJNIInitializer.load();
    }

    public SPDocument(){
        mPfxPwdRet = SPConstant.E_OPENFILE;
        mIsRendering = false;
    }

    /**
     * Releases the native handle when the object is collected without an explicit close().
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Returns the native string result directly, without storing anything in mPfxPwdRet.
     */
    public String verifyCertPassword(String KeyFile, String KeyPwd){
		return nativeDocumentVerifyPfxPwd(KeyFile, KeyPwd);
	}

    public String verifyCertByePassword(byte[] KeyFile, String KeyPwd) {
        return nativeDocumentVerifyPfxBytePwd(KeyFile, KeyPwd);
    }

    public long getVerifyResult(){
		return mPfxPwdRet;
	}

	/**
	 * close() runs first, so a previously opened handle and its cached SPPages are released before
	 * the new handle replaces them. The method returns E_OK whatever the native open produced, so
	 * callers must check isValid() to learn whether a handle was obtained.
	 */
	public long open(String FileName) {
        close();
        mOpenRet = SPConstant.E_OK;
        Log.i(LOG_TAG,"====mNatvieDoc:"+mNativeDoc);
		mNativeDoc = nativeDocumentOpen(FileName);
        Log.i(LOG_TAG,"====mNativeDoc"+mNativeDoc);
        mFileName = FileName;
        return mOpenRet;
	}
	/**
	 * Unlike open(String), this overload does not call close() first and leaves mFileName
	 * unchanged. It also returns E_OK regardless of the native result.
	 */
	public long open(byte data[]) {
        mOpenRet = SPConstant.E_OK;
		mNativeDoc = nativeDocumentOpenByByte(data);
        return mOpenRet;
	}
	public long openWithFont(String FileName, String[] fontPaths) {
        mOpenRet = SPConstant.E_OK;
		mNativeDoc = nativeDocumentOpenWithFont(FileName, fontPaths);
        mFileName = FileName;
        return mOpenRet;
	}

    /**
     * Synchronized on the same lock as renderPageToBitmap, so close() waits for a render running
     * on another thread to finish. It returns true only when a handle was open and the native
     * close returned E_OK. With nothing open, closeRet stays E_FAILED and the method returns
     * false.
     */
    public synchronized boolean close() {

        long closeRet = SPConstant.E_FAILED;
        Log.d(LOG_TAG, "close()");
        if (mNativeDoc != 0) {
            // SPPages was built from this handle, so it is destroyed before the handle is closed.
            if (mPages != null) {
                mPages.destroy();
                mPages = null;
            }

            closeRet = nativeDocumentClose(mNativeDoc);
            mNativeDoc = 0;
            mOpenRet = SPConstant.E_OK;
            mFileName = null;
            mPfxPwdRet = SPConstant.E_OPENFILE;
            mIsRendering = false;
            // The fields wrapper is only dropped, with no destroy call, and is rebuilt on the next
            // getFields().
            mFields=null;

        }
        return (closeRet == SPConstant.E_OK);
	}
	public boolean isRendering() {
        return mIsRendering;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Only a positive handle counts, so both 0 (closed) and any negative value are reported as
     * invalid.
     */
    public boolean isValid() {
        return (mNativeDoc > 0);
    }

    /**
     * The wrapper is cached against whatever handle is current. If no document is open, it is
     * built with handle 0.
     */
    public SPPages getPages() {
        if (mPages == null) {
        	mPages = new SPPages(mNativeDoc);
        }
        return mPages;
    }

    public SPFields getFields() {
        if (mFields == null) {
            Log.i(LOG_TAG,"====mFields null");
            Log.i(LOG_TAG,"====mFields mNativeDoc:"+mNativeDoc);

            mFields = new SPFields(mNativeDoc);
        }
        return mFields;
    }

    /**
     * The enum's ordinal is passed as the box type (MEDIA 0, CROP 1, BLEED 2, TRIMBOX 3, ARTBOX
     * 4), so reordering SPBoxEnum changes what native code reads. On any non-E_OK result, a
     * default SPRect is returned.
     */
    public SPRect getPageBounds(int pageIndex, SPBoxEnum e) {
        float[] bds = new float[4];
        long ret = nativeDocumentGetPageBounds(mNativeDoc, pageIndex, e.ordinal(), bds);
        if (ret == SPConstant.E_OK) {
            return new SPRect(bds[0], bds[1], bds[2], bds[3]);
        } else {
            return new SPRect();
        }
    }

    public long getPageRotate(int pageIndex) {
        return nativeDocumentGetPageRotate(mNativeDoc, pageIndex);
    }

    /**
     * drawrect sets the bitmap's pixel size; for example, Rect(0,0,600,800) gives a 600x800
     * ARGB_8888 bitmap of 600*800*4 = 1,920,000 bytes. An empty or inverted rect makes
     * createBitmap throw IllegalArgumentException, which is caught as a RuntimeException. The
     * method returns null on that, on a native error or on OutOfMemoryError.
     */
    public synchronized Bitmap renderPageToBitmap(int pageIndex, float dpi, Rect drawrect) {

        int[] dr = new int[4];
        dr[0] = drawrect.left;
        dr[1] = drawrect.top;
        dr[2] = drawrect.right;
        dr[3] = drawrect.bottom;

        Bitmap bitmap = null;
        mIsRendering = true;
        try {
            bitmap = Bitmap.createBitmap(dr[2] - dr[0], dr[3] - dr[1], Bitmap.Config.ARGB_8888);
            long ret = nativeDocumentRenderPageToBitmap(mNativeDoc, pageIndex, dpi, dr, bitmap);

            // On a failed render, the partly drawn bitmap is recycled so that no invalid bitmap is
            // returned.
            if (ret != SPConstant.E_OK) {
                Log.e(LOG_TAG, "render error page=" + pageIndex + ",return value=" + ret);
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
        } catch (RuntimeException e ) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
            Log.e(LOG_TAG, "renderPageToBitmap RuntimeException = " + e.getMessage());

        } catch (OutOfMemoryError e) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
            Log.e(LOG_TAG, "renderPageToBitmap OutOfMemoryError = " + e.getMessage());

        }
        mIsRendering = false;
        return bitmap;
    }

    /**
     * Success here means the native call returned 1, unlike the neighbouring methods, which
     * compare against E_OK (0).
     */
    public boolean authenticate(String pwd) {
        long ret = nativeDocumentAuthenticate(mNativeDoc, pwd);

        if (ret == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean encryptionDocument(String pwd) {
        long ret = nativeDocumentEncryptionDocument(mNativeDoc, pwd);

        if (ret == SPConstant.E_OK) {
            return true;
        } else {
            return false;
        }
    }

    public boolean decryptionDocument() {
        long ret = nativeDocumentDecryptionDocument(mNativeDoc);

        if (ret == SPConstant.E_OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any positive native result counts as modified. With no document open, the method returns
     * false without calling native code.
     */
    public boolean isModified() {
        if (mNativeDoc != 0) {
            return (nativeDocumentModified(mNativeDoc) > 0);
        } else {
            return false;
        }
    }
    public long save() {
        if (mNativeDoc != 0) {
            return nativeDocumentSave(mNativeDoc);
        } else {
            return SPConstant.E_FAILED;
        }
    }
    public long saveAs(String filePath) {
        if (mNativeDoc != 0) {
            return nativeDocumentSaveAs(mNativeDoc, filePath);
        } else {
            return SPConstant.E_FAILED;
        }

    }

    /**
     * The cached SPPage for this index is freed before the native refresh, so it is reloaded
     * afterwards rather than kept. getPages() may create the SPPages wrapper here.
     * refreshPageNotFree below skips the freeing step.
     */
    public long refreshPage(int pageIndex, boolean allContent) {
        if (mNativeDoc != 0) {
            SPPage page=getPages().getPage(pageIndex);
            if (page!=null){
                page.free();
            }
            return nativeDocumentRefreshPage(mNativeDoc, pageIndex, allContent);
        } else {
            return SPConstant.E_FAILED;
        }
    }

    public long refreshPageNotFree(int pageIndex, boolean allContent) {
        if (mNativeDoc != 0) {
            return nativeDocumentRefreshPage(mNativeDoc, pageIndex, allContent);
        } else {
            return SPConstant.E_FAILED;
        }
    }

    /**
     * On success, the cached SPPages is discarded so the next getPages() builds one that includes
     * the inserted page. On failure, the cache is kept.
     */
    public long insertBlankPage(float width, float height, int rotation, int pos) {
        long ret = nativeDocumentInsertBlankPage(mNativeDoc, width, height, rotation, pos);

        if (ret == SPConstant.E_OK) {
            if (mPages != null) {
                mPages.destroy();
                mPages = null;
            }
        }
        return ret;
    }

    /**
     * Returns null when the native side reports no outline (handle 0).
     */
    public SPBookmark getBookmarks() {
        long outline = nativeDocumentGetBookmarks(mNativeDoc);
        if (outline != 0) {
            return new SPBookmark(outline);
        } else {
            return null;
        }
    }

    public native String nativeDocumentVerifyPfxPwd(String KeyFile, String KeyPwd);
    public native String nativeDocumentVerifyPfxBytePwd(byte[] KeyFile, String KeyPwd);
    public native long nativeDocumentOpen(String FileName);
    public native long nativeDocumentClose(long doc);
    public native long nativeDocumentGetPageBounds(long doc, long pageIndex, long boxType, float[] bounds);
    public native long nativeDocumentGetPageRotate(long doc, long pageIndex);
    public native long nativeDocumentRenderPageToBitmap(long doc, long pageIndex, float dpi, int[] drawRect, Bitmap bitmap);
    public native long nativeDocumentAuthenticate(long doc, String pwd);
    public native long nativeDocumentModified(long doc);
    public native long nativeDocumentSave(long doc);
    public native long nativeDocumentSaveAs(long doc, String filePath);

    public native long nativeDocumentRefreshPage(long doc, long pageIndex, boolean allContent);
    public native long nativeDocumentInsertBlankPage(long doc, float width, float height, int rotation, int pos);
    public native long nativeDocumentGetBookmarks(long doc);
    public native long nativeDocumentOpenByByte(byte data[]);

    public native long nativeDocumentOpenWithFont(String FileName, String[] fontPaths);

    public native long nativeDocumentEncryptionDocument(long doc, String pwd);
    public native long nativeDocumentDecryptionDocument(long doc);
    public native long nativeDocumentReOpen(long doc,String filePath);

}
