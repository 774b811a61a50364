/*
 * Opens a PDF or XPS document through native code and exposes its pages, outline and page geometry
 * to the codec layer, plus a large set of static native calls for annotations, form fields,
 * signatures, sound, images and saving. The constructor calls the native open first, then hands
 * the returned handle to the superclass; the instance methods then read the inherited
 * documentHandle. Public page numbers are zero-based and get one added before each native call,
 * and freeDocument releases the handle through the native free.
 */
package com.almetix.iapppdf.droids.mupdf.codec;

import android.graphics.RectF;
import android.util.Log;

import com.almetix.iapppdf.common.settings.AppSettings;
import com.almetix.iapppdf.core.codec.AbstractCodecDocument;
import com.almetix.iapppdf.core.codec.CodecPage;
import com.almetix.iapppdf.core.codec.CodecPageInfo;
import com.almetix.iapppdf.OutlineLink;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class MuPdfDocument extends AbstractCodecDocument
{
	/**
	 * Format codes passed to the native open so it knows which document type fileName holds.
	 */
	public static final int FORMAT_PDF = 0;
	public static final int FORMAT_XPS = 1;

	MuPdfDocument(MuPdfContext muPdfContext, int format, String fileName, String password)
	{
		// The native open runs before the superclass constructor, because its result is that
		// constructor's argument. The shift by 20 multiplies the setting by 1,048,576, so 64
		// becomes 67,108,864. The int result stays positive only while the setting is below 2048.
		super(muPdfContext, open(AppSettings.current().pdfStorageSize << 20, format, fileName, password));
		// Logs the storage setting, format and file name under the tag "pdf".
		Log.d("pdf", AppSettings.current().pdfStorageSize + "");
		Log.d("pdf", format + "");
		Log.d("pdf", fileName + "");
	}

	/**
	 * Reads the whole file into memory in 4096-byte chunks and returns the bytes. If opening or
	 * reading throws, the stack trace is printed, both streams are closed if they were created,
	 * and null is returned, so callers must handle null.
	 */
	public static byte[] getByte(String fileName) {
		FileInputStream fin = null;
		ByteArrayOutputStream outs = null;
		byte[] bt = null;
		try {
			fin = new FileInputStream(fileName);
			outs = new ByteArrayOutputStream(4096);
			byte[] b = new byte[4096];
			int len = 0;
			// read returns -1 at end of file; each pass copies only the len bytes actually filled,
			// so a short last chunk adds no stale data.
			while ((len = fin.read(b)) != -1) {
				outs.write(b, 0, len);
			}
			fin.close();
			outs.close();
			// Calling toByteArray after close still works, because closing a ByteArrayOutputStream
			// has no effect on its buffer.
			bt = outs.toByteArray();
			// Appending an array to a string logs its type and identity hash, not its contents.
			Log.i("byteArray", bt+"");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException el) {
				el.printStackTrace();
			}
			try {
				if (outs != null) {
					outs.close();
				}
			} catch (IOException el) {
				el.printStackTrace();
			}
		}
		outs = null;
		return bt;
	}
	
	@Override
	public List<OutlineLink> getOutline()
	{
		MuPdfOutline ou = new MuPdfOutline();
		// The outline is read straight from the native document through its handle.
		return ou.getOutline(documentHandle);
	}

	@Override
	public CodecPage getPage(int pageNumber)
	{
		// Converts the zero-based index to the one-based native page number, so index 0 opens page
		// 1.
		return MuPdfPage.createPage(documentHandle, pageNumber + 1);
	}

	@Override
	public int getPageCount()
	{
		return getPageCount(documentHandle);
	}

	@Override
	public CodecPageInfo getPageInfo(int pageNumber)
	{
		CodecPageInfo info = new CodecPageInfo();
		// The native call fills info in place and signals failure with -1, which this method turns
		// into a null result.
		int res = getPageInfo(documentHandle, pageNumber + 1, info);
		if (res == -1)
		{
			return null;
		}
		// Brings the rotation into 0 to 359 for any value of -360 or more; for example -90 becomes
		// 270 and 450 becomes 90.
		info.rotation = (360 + info.rotation) % 360;
		return info;
	}

	@Override
	protected void freeDocument()
	{
		// Releases the native document through the handle the constructor obtained.
		free(documentHandle);
	}

	/**
	 * Collapses a link target rectangle to a single point given as fractions of the target page,
	 * writing the result back into targetRect. Only left and top are read. When the low four bits
	 * of targetType are zero, the rectangle is set to all zeros instead.
	 */
	static void normalizeLinkTargetRect(long docHandle, int targetPage, RectF targetRect, int targetType)
	{
		if ((targetType & 0xf) == 0)
		{
			targetRect.left = 0;
			targetRect.right = 0;
			targetRect.top = 0;
			targetRect.bottom = 0;
			return;
		}
		// The target page's width, height and rotation are needed to scale the point; the native
		// status code returned here is not checked.
		CodecPageInfo cpi = new CodecPageInfo();
		MuPdfDocument.getPageInfo(docHandle, targetPage, cpi);
		float left = targetRect.left;
		float top = targetRect.top;
		// A rotation of 90 or 270 makes rotation/90 odd, so width and height are swapped in the
		// division.
		if ((cpi.rotation / 90) % 2 != 0)
		{
			targetRect.right = targetRect.left = left / (float) cpi.height;
			// The vertical fraction is flipped with 1 minus the ratio. For example, on an
			// unrotated 600 by 800 page with left 150 and top 200, left and right become 0.25 and
			// top and bottom become 0.75.
			targetRect.bottom = targetRect.top = 1 - top / (float) cpi.width;
		} else
		{
			targetRect.right = targetRect.left = left / (float) cpi.width;
			targetRect.bottom = targetRect.top = 1 - top / (float) cpi.height;
		}
	}

	/**
	 * Gives callers the raw handle to pass to the static native methods below.
	 */
	public long getDocumentHandle()
	{
		return documentHandle;
	}

	/**
	 * Fills pageInfo for a one-based page number and returns -1 on failure, as getPageInfo(int)
	 * relies on.
	 */
	static native int getPageInfo(long docHandle, int pageNumber, CodecPageInfo pageInfo);

	/**
	 * Returns the handle that the constructor passes to the superclass; fileLimit is the byte
	 * value computed there.
	 */
	public native static long open(int fileLimit, int format, String fileName, String password);
	
	public native static int isDocumentModified(long muPdfDocHandle);

	public native static int isDocumentDamaged(long muPdfDocHandle);
	
	public native static long insertAnnotByPos(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y,String title, String note, String color, String subject, String name);
	
	public native static long[] getFieldsIndocument(long muPdfDocHandle);
	
	public native static long hasField(long pageHandle,String fieldName);
	
	public native static long hasFieldInDocument(long documentHandle, String fieldName);
	
	public native static void setFieldContent(long pageHandle,long annotHandle,String stringvalue);

	public native static void setFieldEditContent(long pageHandle, long annotHandle, String fieldName, int value);

	public native static long setFieldContentNew(long pageHandle,String fieldName,String stringvalue);

	public native static long getFieldInRect(long pageHandle,int pageno,float x,float y);
	
	public native static long[] getSignatureInRect(long pageHandle, int pageno, float x, float y);
	
	public native static float[] getFieldRect(long annotHandle);
	
	public native static Object[] getDataNameArr(long docHandle);
	
	public native static int getFieldType(long annotHandle);
	
	public native static int getFieldContentType(long annotHandle);

	public native static String getFieldContentFormat(long annotHandle);
	
	public native static String getFieldContent(long annotHandle);
	
	//signature相关
	public native static byte[] getSignatureContent(long annotHandle);

	public native static int[] getSignatureByteRange(long annotHandle);

	public native static String getSignatureSubfilter(long annotHandle);

	public native static void setSignatureInvalid(long muPdfDocHandle, long annotHandle, int flag);

	public native static void setCheckFieldState(long muPdfDocHandle, int pageno,long formFieldHandle);
	
	public native static void updateVector(long muPdfDocHandle, long annotHandle, int pageno,String b64,String b64sign);

	public native static long insertKGSignatureByPos(long muPdfDocHandle, int pageNo, float x, float y, float width, float height,String title ,String note, String subject, String b64);

	/**
	 * The image bytes and their count are passed as separate arguments, byteArray and lenght.
	 */
	public native static long insertImageByPosWithPNG(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height,int ImgHeight,int ImgWidth, String title, String note, String color, String subject, byte [] byteArray,int lenght,String b64);

	public native static long insertImageByPos(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height,String title, String note, String color, String subject, String name);

	public native static long insertImageToSignature(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height,String title, String note, String color, String subject, String name);

	public native static boolean getSignFlag(long muPdfDocHandle);

	public native static long insertSignature(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height,String title, String note, String color, String subject, String b64,String userName,byte [] byteArray,int type);

	public native static long insertSoundByPosNew(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, String title, String note, byte[] bytes, int total, int all, int keyCode, String subject, String name);
	
	public native static int insertVectorByPos(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height,String title, String note, String color, String subject, String b64,boolean isExclusive);
	
	public native static String getAnnotVerctorData(long annotHandle);

	public native static String getAnnotSoundData(long annotHandle);

	public native static byte[] getAnnotSoundRaw(long annotHandle);

	/**
	 * 获取音频采样率
	 */
	public native static int getAnnotSoundRate(long annotHandle);

	/**
	 * 获取音频通道
	 */
	public native static int getAnnotSoundChannels(long annotHandle);

	/**
	 * 获取音频每样本位数
	 */
	public native static int getAnnotSoundBitspersample(long annotHandle);
	
	/**
	 * Overload of updateVector that takes a title in place of the two base64 strings.
	 */
	public native static void updateVector(long muPdfDocHandle, long annotHandle, int pageno,String title);

	public native static void deleteImage(long muPdfDocHandle, String objectTime);

    public native static void deleteAnnotWithAuthor(long muPdfDocHandle, String objectTime, String author);

    public native static void deleteOneImage(long muPdfDocHandle);

	/**
	 * The annotation queries from here down take a page handle and return native annotation
	 * handles for the per-annotation getters that follow.
	 */
	public native static long[] getAnnotations(long pageHandle,String type);

	public native static long[] getAllAnnotations(long pageHandle);

	public native static long[] getAllAnnotationsBySubType(long pageHandle, String subtype);

	public native static long[] getAnnotSignatures(long pageHandle,String b64);

	public native static long getAnno(long pageHandle,float x,float y);

	public native static long[] getAnnoInArea(long pageHandle, float x1, float y1, float x2, float y2);

	public native static long getAnnoByRect(long pageHandle, float x1, float y1, float x2, float y2);

    public native static long[] getAnnotationsByRect(long pageHandle, float x1, float y1, float x2, float y2);

	public native static String getAnnotModifyTime(long annotHandle);

	public native static String getAnnotCreateTime(long annotHandle);

	public native static String getAnnotText(long annotHandle);

	public native static String getAnnotAuthor(long annotHandle);

	public native static String getAnnotType(long annotHandle);
	
	public native static String getAnnotSubType(long annotHandle);
	
	public native static float[] getAnnotRect(long annotHandle);

	public native static float[] getAnnotRectToUser(long pageHandle,long annotHandle);

	public native static String getAnnotProtectedContent(long annotHandle);

	public native static byte [] getAnnotVerctorDataByte(long annotHandle);

	public native static String getAnnotInfo(long annotHandle);

	public native static void updateAnnot(long annotHandle, String signatureTime);

	public native static void updateAnnotRect(long muPdfDocHandle, long annotHandle, int pageNo,float x, float y);
	
	public native static void updateImageRect(long muPdfDocHandle, long annotHandle, int pageNo,float x, float y);
	
	public native static int getAnnotFlag(long annotHandle);
	
	public native static void setAnnotFlag(long annotHandle,int flag);

	public native static void setAllAnnotVisibleInPage(long pageHandle, int flag, boolean visiable);

	public native static void updatePage(long pageHandle,int pageNumber);

	public native static int hasSigned(long documentHandle);

	/**
	 * save writes the document in place, while saveAs takes a target file name; both return a long
	 * status from native code.
	 */
	public native static long save(long documentHandle);

	public native static long saveAs(long documentHandle,String fileName);

	public native static long insertBlankPage(long documentHandle,int targetPage);

	public native static void encryptionDocument(long documentHandle, String fileName);


	/**
	 * Called by freeDocument with the inherited handle.
	 */
	public native static void free(long muPdfDocHandle);

	/**
	 * Private, and reached only through the public getPageCount(), which supplies the inherited
	 * handle.
	 */
	private native static int getPageCount(long muPdfDocHandle);

	public native static int getPageRotate(long pageHandle);

	public native static void freePage(long pageHandle);
	
	public native static long openPage(long documentHandle,int pageno);

}
