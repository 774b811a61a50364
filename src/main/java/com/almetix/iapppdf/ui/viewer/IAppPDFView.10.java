package com.almetix.iapppdf.ui.viewer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdPage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Annotation view over the reader base class. Every public mutator or query first checks
 * isReadOnly; mutators then return without effect, and queries return null rather than an empty
 * list.
 */
public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

	private static final String TAG2 = "IAppPDFView";
	private static final String SAVE_PDF_BROADCAST = "com.almetix.iapppdf.broadcast.savepdf";
	private boolean handwriteEnabled;
	private AreaView areaView;
	private View overlayView;
	private String currentFilePath;
	private int pendingPageIndex = -1;
	

	/**
	 * Scales to newWidth while keeping the aspect ratio, using one factor for both axes. Example:
	 * a 1000x600 origin with newWidth 500 gives a factor of 0.5 and a 500x300 result. The origin
	 * is recycled, so callers must not touch it afterwards. A zero origin width makes the factor
	 * infinite.
	 */
	private Bitmap scaleBitmap(Bitmap origin, int newWidth) {
		Bitmap outB = null;
		int width = origin.getWidth();
		int height = origin.getHeight();
		
		//按宽度等比缩放
		float scaleWidth = (float) newWidth / width;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		// The true argument turns on bilinear filtering, which smooths the downscaled output.
		outB = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
		origin.recycle();
		origin = null;
		System.gc();
		return outB;
	}

	/**
	 * 保存滤镜后的图片
	 *
	 * @param tempPath
	 * @param bitmap
	 * @param format
	 * @param config
	 * @param quality
	 * @return
	 */
	public boolean saveBitmap2File(String tempPath, Bitmap bitmap, Bitmap.CompressFormat format, Bitmap.Config config,
                                   int quality) {
		File f = new File(tempPath);

		// getParent() is null for a bare file name, so new File(null) throws NullPointerException
		// there. A path with a directory part is required.
		File fileDirs = new File(f.getParent());
		if (!fileDirs.exists()) {
			fileDirs.mkdirs();
		}
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		Bitmap outB = null;
		// JPEG has no alpha, so the copy is filled white and the source is drawn over it. Without
		// this, transparent pixels come out black.
		if (format == Bitmap.CompressFormat.JPEG) {

			outB = bitmap.copy(config, true);
			Canvas canvas = new Canvas(outB);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		else if (format == Bitmap.CompressFormat.PNG) {
			// PNG keeps alpha, so it only needs a copy in the requested config. For any other
			// format outB stays null and the original bitmap is compressed as is.
			outB = bitmap.copy(config, true);
		}
		try {
			FileOutputStream fOut = new FileOutputStream(f);
			if (outB != null) { // 复制后滤镜后的生成的图片
				outB.compress(format, quality, fOut);
			}
			else {
				bitmap.compress(format, quality, fOut);
			}
			// The stream is only closed on success. If compress throws, fOut is left open.
			fOut.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Same as the quality/config overload, but fixed to ARGB_8888 and quality 75, and it always
	 * recycles the input bitmap after writing. The caller must not use bitmap once this returns
	 * true. isDeleteExistFile is not read; an existing file is simply overwritten.
	 */
	public boolean saveBitmap2File(String tempPath, Bitmap bitmap, Bitmap.CompressFormat format, boolean isDeleteExistFile) {
		File f = new File(tempPath);

		File fileDirs = new File(f.getParent());
		if (!fileDirs.exists()) {
			fileDirs.mkdirs();
		}
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		Bitmap outB = null;
		if (format == Bitmap.CompressFormat.JPEG) {

			// ARGB_8888 is forced for the white-backed JPEG copy. Non-JPEG formats write the
			// original bitmap directly.
			outB = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(outB);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		try {
			FileOutputStream fOut = new FileOutputStream(f);
			if (outB != null) { // 复制后滤镜后的生成的图片
				outB.compress(format, 75, fOut);
			}
			else { // 原生的bitmap进行处理
				bitmap.compress(format, 75, fOut);
			}
			fOut.close();
			if (outB != null) {
				outB.recycle();
				outB = null;
			}
			// 删除原来的图片
			bitmap.recycle();
			bitmap = null;
			System.gc();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	// 手写印章结束
	public void doCloseHandwriteInfo(View transparent_layout, PDFHandWriteView pdfHandWriteView) {
		Log.d(TAG2, "doCloseHandwriteInfo(): called");

		if (isReadOnly) {
			return;
		}

		if (overlayView != null) {
			// 清空背景图片和坐标信息
			pdfHandWriteView.doClearHandwriteInfo();
			rootLayout.removeView(overlayView);
			overlayView = null;
		}

		pendingPageIndex = -1;
	}

	/**
	 * Deletes the audio file at soundPath, then removes the PDF annotation found at the stored
	 * point. The file is deleted even when no annotation is found at that point. getPageNo, getX
	 * and getY must hold numeric strings, or parsing throws NumberFormatException.
	 */
	public void doDeleteSoundAnnot(Annotation soundInfo, String soundPath) {
		Log.d(TAG2, "doDeleteSoundAnnot(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			File f = new File(soundPath);
			if (f.isFile() && f.exists()) {
				f.delete();
			}
			int pageId = Integer.parseInt(soundInfo.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(soundInfo.getX()), Float.parseFloat(soundInfo.getY()));
			// The annotation is located by hit-testing the saved X/Y, not by an id. If annotations
			// overlap, whichever one annotationFromPoint returns is the one affected.
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			if (annot != null) {
				annot.delete();
				// The document page is refreshed before the view, so the view redraws from the
				// updated page.
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	/**
	 * Removes the annotation hit at the saved point on the saved page; this only applies to PDF
	 * documents. Nothing happens when no annotation is at that point.
	 */
	public void doDeleteTextAnnotation(Annotation textAnnot) {
		Log.d(TAG2, "doDeleteTextAnnotation(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			int pageId = Integer.parseInt(textAnnot.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(textAnnot.getX()), Float.parseFloat(textAnnot.getY()));
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			if (annot != null) {
				annot.delete();
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	/**
	 * Same lookup and delete as the text annotation case; the creation date is only logged first.
	 */
	public void doDeleteFreeTextAnnotation(Annotation freeTextAnnot)
	{
		Log.d(TAG2, "doDeleteFreeTextAnnotation(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			int pageId = Integer.parseInt(freeTextAnnot.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(freeTextAnnot.getX()), Float.parseFloat(freeTextAnnot.getY()));
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			if (annot != null) {
				Log.i(TAG2, "====date:"+annot.getCreationDate());
				annot.delete();
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	/**
	 * Replaces contents and date on the annotation at the saved point. updateAppearance must run
	 * before the refresh, or the old appearance stays on screen.
	 */
	public void doUpdateTextAnnotation(Annotation textAnnot)
	{
		Log.d(TAG2, "doUpdateTextAnnotation(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			int pageId = Integer.parseInt(textAnnot.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(textAnnot.getX()), Float.parseFloat(textAnnot.getY()));
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			if (annot != null) {
				annot.setContents(textAnnot.getAnnoContent());
				annot.setCreationDate(textAnnot.getCurDateTime());
				annot.updateAppearance();
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	/**
	 * Also applies font color and size. Android packs color as ARGB ints, while setFontColor takes
	 * 0..1 floats per channel, and alpha is dropped. Example: 0xFF336699 gives 0.2, 0.4, 0.6.
	 */
	public void doUpdateFreeTextAnnotation(Annotation freeTextAnnot)
	{
		Log.d(TAG2, "doUpdateFreeTextAnnotation(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			int pageId = Integer.parseInt(freeTextAnnot.getPageNo());
			PointF pointf = new PointF(Float.parseFloat(freeTextAnnot.getX()), Float.parseFloat(freeTextAnnot.getY()));
			SPAnnotation annot = pdfDoc.getPages().getPage(pageId)
					.annotationFromPoint(pointf.x, pointf.y);
			if (annot != null) {
				annot.setContents(freeTextAnnot.getAnnoContent());
				annot.setCreationDate(freeTextAnnot.getCurDateTime());
				int annotFontColor = freeTextAnnot.getAnnotFontColor();
				float red = Color.red(annotFontColor) / 255.0F;
				float green = Color.green(annotFontColor) / 255.0F;
				float blue = Color.blue(annotFontColor) / 255.0F;
				annot.setFontColor(red, green, blue);
				int fontSize = freeTextAnnot.getAnnotFontSize();
				annot.setFontSize(fontSize);
				annot.updateAppearance();
				pdfDoc.refreshPage(pageId, false);
				pdfView.refresh(pageId);
			}
		}
	}

	/**
	 * Catalog codes map to annotation subtypes: 1 stamp, 2 text, 4 sound, 5 free text. 3 or any
	 * other code leaves the type at -1. For OFD documents the type stays -1. A null or empty
	 * user_name means no author filter.
	 */
	public ArrayList<Annotation> getAnnotationNewList(String user_name, int nAnnotCatalog) {
		Log.d(TAG2, "getAnnotationNewList(): called");

		if (isReadOnly) {
			return null;
		}

		int nAnnotType = -1;
		if (mDocType == SPView.DocType.PDF) {
			if (nAnnotCatalog == 1) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
			}
			else if (nAnnotCatalog == 2) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
			}
			else if (nAnnotCatalog == 3) {
				nAnnotType = -1;
			}
			else if (nAnnotCatalog == 4) { // 声音印章
				nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
			}
			else if (nAnnotCatalog == 5) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
			}
		}
		ArrayList<Annotation> AnnotNewList = null;
		if (user_name == null || user_name.equals("")) {
			AnnotNewList = getAnnotationsOfType(nAnnotType);
		}
		else {
			AnnotNewList = getAnnotationsByUserAndType(user_name, nAnnotType);
		}
		return AnnotNewList;
	}

	public ArrayList<Annotation> getAnnotationList(int nAnnotCatalog) {
		Log.d(TAG2, "getAnnotationList(): called");

		if (isReadOnly) {
			return null;
		}

		int nAnnotType = -1;
		if (mDocType == SPView.DocType.PDF) {
			if (nAnnotCatalog == 1) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
			}
			else if (nAnnotCatalog == 2) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
			}
			else if (nAnnotCatalog == 3) {
				nAnnotType = -1;
			}
			else if (nAnnotCatalog == 4) { // 声音印章
				nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
			}
			else if (nAnnotCatalog == 5) {
				nAnnotType = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
			}
		}
		return getAnnotationsOfType(nAnnotType);
	}

	/**
	 * nAnnotCatalogs is a bit mask, decoded in getAnnotationsByFlags. Returns null for non-PDF
	 * documents.
	 */
	public ArrayList<Annotation> getAnnotationList(byte nAnnotCatalogs) {
		Log.d(TAG2, "getAnnotationList(): called");

		if (isReadOnly) {
			return null;
		}

		ArrayList<Annotation> AnnotList = null;
		if (mDocType == SPView.DocType.PDF) {
			AnnotList = getAnnotationsByFlags(nAnnotCatalogs);
		}
		return AnnotList;
	}

	/**
	 * Each catalog code is mapped with the same table as the int overload. Unknown codes leave 0
	 * in the array, which is the ordinal of the first SPAnnotSubtype constant, not -1. A null
	 * array returns null.
	 */
	public ArrayList<Annotation> getAnnotationList(int[] nAnnotCatalog) {
		Log.d(TAG2, "getAnnotationList(): called");

		if (isReadOnly) {
			return null;
		}

		ArrayList<Annotation> AnnotList = null;
		if (mDocType == SPView.DocType.PDF) {
			if (nAnnotCatalog == null)
				return null;

			int[] nAnnotTypes = new int[nAnnotCatalog.length];
			for (int i = 0; i < nAnnotCatalog.length; i++) {
				if (nAnnotCatalog[i] == 1) {
					nAnnotTypes[i] = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
				}
				else if (nAnnotCatalog[i] == 2) {
					nAnnotTypes[i] = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
				}
				else if (nAnnotCatalog[i] == 3) {
					nAnnotTypes[i] = -1;
				}
				else if (nAnnotCatalog[i] == 4) { // 声音印章
					nAnnotTypes[i] = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
				}
				else if (nAnnotCatalog[i] == 5) {
					nAnnotTypes[i] = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
				}
			}
			AnnotList = getAnnotationsByTypes(nAnnotTypes);
		}
		return AnnotList;
	}

	/**
	 * get annotations by annotation type
	 *
	 * @param nAnnotType
	 *            annotation type.
	 * @return annotation array.
	 */
	private ArrayList<Annotation> getAnnotationsOfType(int nAnnotType) {
		ArrayList<Annotation> AnnotList = new ArrayList<Annotation>();
		if (mDocType == SPView.DocType.PDF) {
			int totalPageCount = (int) pdfDoc.getPages().getCount();
			for (int j = 0; j < totalPageCount; j++) {
				SPPage page = pdfDoc.getPages().getPage(j);
				SPAnnotation annotation_spen = page.loadAnnotation();
				while (annotation_spen != null) {
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
					annotation_spen = annotation_spen.getNext();
				}
			}
		}
		else if (mDocType == SPView.DocType.OFD) {
			int totalPageCount = (int) ofdDoc.getPages().getCount();
			for (int j = 0; j < totalPageCount; j++) {
				KgOfdPage page = ofdDoc.getPages().getPage(j);
				KgOfdAnnotation annotation_spen = page.loadAnnotation();
				while (annotation_spen != null) {
					Annotation annot = new Annotation();
					annot.setCreateTime(annotation_spen.getCreationDate());
					annot.setAuthorName(annotation_spen.getTitle());
					annot.setPageNo(String.valueOf(annotation_spen.getPageIndex()));
					float[] annotRect = annotation_spen.getAnnotRect();
					annot.setX(String.valueOf(annotRect[0]));
					annot.setY(String.valueOf(annotRect[1]));
					annot.setWidth(String.valueOf(annotRect[2] - annotRect[0]));
					annot.setHeight(String.valueOf(annotRect[3] - annotRect[1]));
					AnnotList.add(annot);
					annotation_spen = annotation_spen.getNext();
				}
			}
		}

		return AnnotList;
	}

	/**
	 * get annotations by annotation flags
	 * 
	 * @param nAnnotFlags
	 *            annotation flags.
	 * @return annotation array.
	 */
	private ArrayList<Annotation> getAnnotationsByFlags(byte nAnnotFlags) {
		ArrayList<Annotation> AnnotList = new ArrayList<Annotation>();
		int totalPageCount = (int) pdfDoc.getPages().getCount();
		int nAnnotType = 0;
		for (int j = 0; j < totalPageCount; j++) {
			SPPage page = pdfDoc.getPages().getPage(j);
			SPAnnotation annotation_spen = page.loadAnnotation();
			while (annotation_spen != null) {
				if ((nAnnotFlags & 0x01) == 0x01) {
					nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				if ((nAnnotFlags & 0x02) == 0x02) {
					nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				if ((nAnnotFlags & 0x04) == 0x04) { // 声音注释
					nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				if ((nAnnotFlags & 0x08) == 0x08) {
					nAnnotType = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
					if (annotation_spen.getType() == nAnnotType) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				annotation_spen = annotation_spen.getNext();
			}
		}

		return AnnotList;
	}

	/**
	 * get annotations by annotation types
	 *
	 * @param nAnnotTypes
	 *            annotation types.
	 * @return annotation array.
	 */
	private ArrayList<Annotation> getAnnotationsByTypes(int[] nAnnotTypes) {
		ArrayList<Annotation> AnnotList = new ArrayList<Annotation>();
		int totalPageCount = (int) pdfDoc.getPages().getCount();
		for (int j = 0; j < totalPageCount; j++) {
			SPPage page = pdfDoc.getPages().getPage(j);
			SPAnnotation annotation_spen = page.loadAnnotation();
			while (annotation_spen != null) {
				for (int i = 0; i < nAnnotTypes.length; i++) {
					if (annotation_spen.getType() == nAnnotTypes[i]) {
						Annotation annot = spAnnot2Annotaion(annotation_spen);
						AnnotList.add(annot);
					}
				}
				annotation_spen = annotation_spen.getNext();
			}
		}

		return AnnotList;

	}

	/**
	 * get annotations by annotation author and type
	 *
	 * @param user_name
	 *            annotation author's name.
	 * @return annotation array.
	 */
	private ArrayList<Annotation> getAnnotationsByUserAndType(String user_name, int nAnnotType) {
		ArrayList<Annotation> AnnotList = new ArrayList<Annotation>();
		if (mDocType == SPView.DocType.PDF) {
			int totalPageCount = (int) pdfDoc.getPages().getCount();
			for (int j = 0; j < totalPageCount; j++) {
				SPPage page = pdfDoc.getPages().getPage(j);
				SPAnnotation annotation_spen = page.loadAnnotation();
				while (annotation_spen != null) {
					if (annotation_spen.getTitle().equals(user_name)) {
						if (annotation_spen.getType() == nAnnotType) {
							Annotation annot = spAnnot2Annotaion(annotation_spen);
							AnnotList.add(annot);
						}
					}
					annotation_spen = annotation_spen.getNext();
				}
			}
		}
		else if (mDocType == SPView.DocType.OFD) {
			int totalPageCount = (int) ofdDoc.getPages().getCount();
			for (int j = 0; j < totalPageCount; j++) {
				KgOfdPage page = ofdDoc.getPages().getPage(j);
				KgOfdAnnotation annotation_spen = page.loadAnnotation();
				while (annotation_spen != null) {
					Annotation annot = new Annotation();
					annot.setCreateTime(annotation_spen.getCreationDate());
					annot.setAuthorName(annotation_spen.getTitle());
					annot.setPageNo(String.valueOf(annotation_spen.getPageIndex()));
					float[] annotRect = annotation_spen.getAnnotRect();
					annot.setX(String.valueOf(annotRect[0]));
					annot.setY(String.valueOf(annotRect[1]));
					annot.setWidth(String.valueOf(annotRect[2] - annotRect[0]));
					annot.setHeight(String.valueOf(annotRect[3] - annotRect[1]));
					AnnotList.add(annot);
					annotation_spen = annotation_spen.getNext();
				}
			}

		}

		return AnnotList;

	}

	// 按注释类型显示或隐藏所有页面的注释
	public void setAllAnnotationsVisible(boolean bVisible, int nAnnotCatalog) {
		Log.d(TAG2, "setAllAnnotationsVisible(): called");

		if (isReadOnly) {
			return;
		}

		boolean isHide = false;
		if (bVisible) {
			isHide = false;
		}
		else {
			isHide = true;
		}

		int nAnnotType = -1;
		if (nAnnotCatalog == 1) {
			nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
		}
		else if (nAnnotCatalog == 2) {
			nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
		}
		else if (nAnnotCatalog == 3) {
			nAnnotType = -1;
		}
		else if (nAnnotCatalog == 4) { // 声音印章
			nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
		}

		int count = (int) pdfDoc.getPages().getCount();
		for (int j = 0; j < count; j++) {
			SPPage page = pdfDoc.getPages().getPage(j);
			SPAnnotation sp_Annotation = page.loadAnnotation();
			while (sp_Annotation != null) {
				if (sp_Annotation.getType() == nAnnotType) {
					sp_Annotation.setInvisible(isHide);
				}
				sp_Annotation = sp_Annotation.getNext();
			}
			pdfDoc.refreshPage(j, false);
		}

	}

	// 根据签名名称显示隐藏
	public void setAnnotationsVisible(boolean bVisible, String user_name) {
		Log.d(TAG2, "setAnnotationsVisible(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			boolean isHide = false;
			if (bVisible) {
				isHide = false;
			}
			else {
				isHide = true;
			}
			int count = (int) pdfDoc.getPages().getCount();
			for (int j = 0; j < count; j++) {
				SPPage page = pdfDoc.getPages().getPage(j);
				SPAnnotation sp_Annotation = page.loadAnnotation();
				while (sp_Annotation != null) {
					if (sp_Annotation.getTitle().equals(user_name)) {
						sp_Annotation.setInvisible(isHide);
					}
					sp_Annotation = sp_Annotation.getNext();
				}
				pdfDoc.refreshPage(j, false);
			}
		}
	}

	public void setAnnotationsVisible(boolean bVisible, String user_name, int nAnnotCatalog) {
		Log.d(TAG2, "setAnnotationsVisible(): called");

		if (isReadOnly) {
			return;
		}

		boolean isHide = false;
		if (bVisible) {
			isHide = false;
		}
		else {
			isHide = true;
		}
		int nAnnotType = -1;
		if (nAnnotCatalog == 1) {
			nAnnotType = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
		}
		else if (nAnnotCatalog == 2) {
			nAnnotType = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
		}
		else if (nAnnotCatalog == 3) {
			nAnnotType = -1;
		}
		else if (nAnnotCatalog == 4) { // 声音印章
			nAnnotType = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
		}

		int count = (int) pdfDoc.getPages().getCount();
		for (int j = 0; j < count; j++) {
			SPPage page = pdfDoc.getPages().getPage(j);
			SPAnnotation sp_Annotation = page.loadAnnotation();
			while (sp_Annotation != null) {
				if (sp_Annotation.getTitle().equals(user_name) && sp_Annotation.getType() == nAnnotType) {
					sp_Annotation.setInvisible(isHide);
				}
				sp_Annotation = sp_Annotation.getNext();
			}
			pdfDoc.refreshPage(j, false);
		}
	}

	/**
	 * Matches on getUniqueName; every annotation with that name is toggled, not just the first
	 * one.
	 */
	public void setAnnotationsVisibleByUnique(boolean bVisible, String unique_name) {
		Log.d(TAG2, "setAnnotationsVisibleByUnique(): called");

		if (isReadOnly) {
			return;
		}

		if (mDocType == SPView.DocType.PDF) {
			boolean isHide = false;
			if (bVisible) {
				isHide = false;
			}
			else {
				isHide = true;
			}
			int count = (int) pdfDoc.getPages().getCount();
			for (int j = 0; j < count; j++) {
				SPPage page = pdfDoc.getPages().getPage(j);
				SPAnnotation sp_Annotation = page.loadAnnotation();
				while (sp_Annotation != null) {
					if (sp_Annotation.getUniqueName().equals(unique_name)) {
						sp_Annotation.setInvisible(isHide);
					}
					sp_Annotation = sp_Annotation.getNext();
				}
				pdfDoc.refreshPage(j, false);
			}
		}
	}
}
