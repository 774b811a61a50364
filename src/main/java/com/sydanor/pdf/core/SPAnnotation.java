/*
 * Wraps one native annotation handle together with the SPPage it sits on, and forwards almost
 * every getter and setter to a native method that takes the raw handle. Rectangles pass through
 * the page's page/user coordinate transforms. Appearance, seal, ID, info and vector calls also
 * pass the page's document handle. The flag helpers read the whole flag word, change one bit and
 * write the word back. export() gathers the getters into a small XML record and Base64-encodes it.
 * Annotations on a page are walked with getNext() until it returns null.
 */
package com.sydanor.pdf.core;

import android.text.TextUtils;
import android.util.Base64;

import com.sydanor.pdf.core.kgsignature.cosobject.PdfObject;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPAnnotation {
	/**
	 * setImageAppearance and setFormAppearance send the ordinal, not the name, so STANDARD is sent
	 * as 0 and SIG as 1; reordering the constants changes the numbers sent.
	 */
	public static enum Appearance_Type {
		STANDARD,
		SIG
	};
	
	/**
	 * setImageAppearance sends this by ordinal: JPEG is 0 and PNG is 1, so reordering the
	 * constants changes the number sent.
	 */
	public static enum Image_Type {
		JPEG,
		PNG
	};
	/**
	 * setAnnotLineStyle passes ordinals, from LE_None as 0 through LE_Slash as 9, for the start
	 * and end of the line.
	 */
	public static enum LineStyle {
		LE_None,
		LE_Square,
		LE_Circle,
		LE_Diamond,
		LE_OpenArrow,
		LE_ClosedArrow,
		LE_Butt,
		LE_ROpenArrow,
		LE_RClosedArrow,
		LE_Slash
	};
	
	/**
	 * Page that owns this annotation; it supplies the coordinate transforms, the document and page
	 * handles, the page index and the crop bounds.
	 */
	private SPPage mPage;
	/**
	 * Native annotation handle passed to every native call; delete() sets it to 0.
	 */
	private long mNativeAnnot;

	public SPAnnotation(long annot, SPPage page) {
		mNativeAnnot = annot;
		mPage = page;
	}

	/**
	 * Subtype as text, whereas getType returns the numeric code that export filters on.
	 */
	public String getSubtype() {
		return nativeAnnotSubtype(mNativeAnnot);
	}

	public long getType() {
		return nativeAnnotType(mNativeAnnot);
	}
	
	public int getPageIndex() {
		return mPage.getIndex();
	}
	
	/**
	 * Each call asks native code for the following annotation and builds a fresh wrapper on the
	 * same page. A 0 handle ends the list and gives null, so a loop over a page runs while the
	 * result is non-null.
	 */
	public SPAnnotation getNext() {
		long annot = nativeAnnotNext(mNativeAnnot);
		if (annot != 0) {
			return new SPAnnotation(annot, mPage);
		}
		return null;
	}
	
	public int getFlags() {
		return nativeAnnotFlags(mNativeAnnot);
	}
	
	/**
	 * Native code fills four floats in page space. The array is passed to transformPageToUser and
	 * then read back as llx, lly, urx, ury of the returned SPRect.
	 */
	public SPRect getRect() {
		float[] rect = new float[4];
		nativeAnnotRect(mNativeAnnot, rect);
		mPage.transformPageToUser(rect);
		return new SPRect(rect[0], rect[1], rect[2], rect[3]);
	}
	
	public String getUniqueName() {
		return nativeAnnotUniqueName(mNativeAnnot);
	}
	
	public String getContents() {
		return nativeAnnotContents(mNativeAnnot);
	}
	
	public String getTitle() {
		return nativeAnnotTitle(mNativeAnnot);
	}
	public String getSubject() {
		return nativeAnnotSubject(mNativeAnnot);
	}
	
	/**
	 * Takes user-space coordinates. The caller's own array, not a copy, goes through
	 * transformUserToPage and then to native code, so whatever the transform leaves in it is what
	 * gets stored.
	 */
	public long setRect(float[] rect ) {
		mPage.transformUserToPage(rect);
		return nativeAnnotSetRect(mNativeAnnot, rect);
	}
	
	public long setBlendMode( String mode) {
	   return nativeAnnotSetBlendMode(mNativeAnnot, mode);
	}
	
	public long setRotation( long rotate) {
		   return nativeAnnotSetRotation(mNativeAnnot, rotate);
	}
	 
	/**
	 * Passes the document handle as well as the annotation, with both enums reduced to their
	 * ordinals and the path as given.
	 */
	public long setImageAppearance(Appearance_Type ApType, Image_Type ImgType, String path ) {
		return nativeAnnotSetImageAppearance(mPage.getDocumentHandle(), mNativeAnnot, ApType.ordinal(), ImgType.ordinal(), path);
	}
	
	/**
	 * Zeroing the handle after the native delete means later calls on this wrapper send 0 rather
	 * than the deleted handle.
	 */
	public void delete() {
		nativeAnnotDelete(mNativeAnnot);
		mNativeAnnot = 0;
	}
	
	public void setFlags(int flags) {
		nativeAnnotSetFlags(mNativeAnnot, flags);
	}
	
	/**
	 * True if bit value 1 or bit value 2 is set; in PDF annotation flags these are Invisible and
	 * Hidden. For flags 6, 6 & 2 is 2, so the result is true.
	 */
	public boolean isInvisible() {
		int flags = nativeAnnotFlags(mNativeAnnot);
		if ((flags & 1) == 1 || (flags & 2) == 2)
			return true;  //invisiable
		else
			return false;
	}
	
	/**
	 * Tests bit value 64, the same bit that setReadOnly sets and clears.
	 */
	public boolean isReadOnly() {
		int flags = nativeAnnotFlags(mNativeAnnot);
		if ((flags & 64) == 64)
			return true;
		else
			return false;
	}
	
	/**
	 * Tests bit value 128, matching the 0x0080 that setLock toggles.
	 */
	public boolean isLocked() {
		int flags = nativeAnnotFlags(mNativeAnnot);
		if ((flags & 128) == 128)
			return true;
		else
			return false;
	}
	
	/**
	 * Only a value whose first character is 'D' is reformatted; any other value comes back
	 * unchanged. Text shorter than 16 characters throws IndexOutOfBoundsException, which is
	 * swallowed. A ParseException prints a stack trace. In both of those cases the raw native
	 * string is returned.
	 */
	public String getCreationDate() {
	    String createDate =	nativeAnnotCreationDate(mNativeAnnot);
	    
	    //只做简单的处理，将D:20010517111415形式的转化成2001-05-17 11:14:15
	    if (createDate.length() != 0) {
		    	try {
			    	if (createDate.charAt(0) == 'D') {
			    		int start = createDate.indexOf(":");
			    		// The end index 16 is fixed. With the colon at index 1, substring(2, 16)
			    		// takes exactly 14 characters for yyyyMMddHHmmss, and any trailing text is
			    		// dropped. A colon later than index 15 makes the start exceed 16 and
			    		// throws.
			    		String newStr = createDate.substring(start + 1, 16);
			    		
			    		
			    		SimpleDateFormat time1 = new SimpleDateFormat("yyyyMMddHHmmss");		    	    
	
			    	    Date date = new Date();	    	    
	
			    	    try {
			    	    	date = time1.parse(newStr);
			    	    	
			            SimpleDateFormat time2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			            return time2.format(date);			    	    	    			    	    	
			    	    } catch (ParseException e) {
			    	    		e.printStackTrace();
			    	    }
			    	}
		    	} catch(IndexOutOfBoundsException e) {
		    		
		    	}
	    }
	    return createDate;
	}
	
	/**
	 * Same conversion as getCreationDate, applied to the modified date, with the same fallbacks to
	 * the raw string.
	 */
	public String getModifiedDate() {
	    String modifiedDate = nativeAnnotModifiedDate(mNativeAnnot);
	    
	    //只做简单的处理，将D:20010517111415形式的转化成2001-05-17 11:14:15
	    if (modifiedDate.length() != 0) {
	    	try {
	    		if (modifiedDate.charAt(0) == 'D') {
	    			int start = modifiedDate.indexOf(":");
	    			String newStr = modifiedDate.substring(start + 1, 16);
	    			
	    			SimpleDateFormat time1 = new SimpleDateFormat("yyyyMMddHHmmss");		    	    

	    	    Date date = new Date();	    	    

	    	    try {
	    	    	date = time1.parse(newStr);
	    	    	
	            SimpleDateFormat time2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            return time2.format(date);			    	    	    			    	    	
	    	    } catch (ParseException e) {
	    	    		e.printStackTrace();
	    	    }
	    		}
	    	} catch(IndexOutOfBoundsException e) {
	    		
	    	}
	    }
	    return modifiedDate;
	}
	
	public long setContents(String contents) {
		return nativeAnnotSetContents(mNativeAnnot, contents);
	}
	
	public long setTransparency(float val) {
		return nativeAnnotSetTransparency(mNativeAnnot, val);
	}
	
	public long setColor(float[] color) {
		return nativeAnnotSetColor(mNativeAnnot, color);
	}
	
	public long setBorderWidth(float width) {
		return nativeAnnotBorderWidth(mNativeAnnot, width);
	}
	
	/**
	 * inkList, counts and ncount go to native code unchanged; their lengths are not checked here.
	 */
	public long setInkList(float[][] inkList, int[] counts, int ncount) {
		return nativeAnnotSetInkList(mNativeAnnot, inkList, counts, ncount);
	}
	
	public long updateAppearance() {
		return nativeAnnotUpdateAppearance(mNativeAnnot);
	}
	
	/**
	 * Passes the document handle along with the appearance type's ordinal, the size and the raw
	 * data.
	 */
	public long setFormAppearance(Appearance_Type ApType, float width, float height, byte[] data) {
		return nativeAnnotSetFormAppearance(mPage.getDocumentHandle(), mNativeAnnot, ApType.ordinal(), width, height, data);
	}
	
	/**
	 * A 0 field handle means no field is linked, so the result is null.
	 */
	public SPField getAssociatedField() {
		long field = nativeAnnotGetField(mNativeAnnot);
		if (field == 0) {
			return null;
		}
		else {
			return new SPField(field);
		}
	}
	
	/**
	 * Unlike setRect, these coordinates go to native code without the page transform.
	 */
	public long setFormApByAbsoluteCoordinate(float llx, float lly, float urx, float ury, byte[] data) {
		return nativeAnnotSetFormApAbsoluteCoordinate(mNativeAnnot, llx, lly, urx, ury, data);
	}
	
	public long setFontColor(float r, float g, float b) {
		return nativeAnnotSetFontColor(mNativeAnnot, r, g, b);
	}
	
	public long setFontSize(float fontsize) {
		return nativeAnnotSetFontSize(mNativeAnnot, fontsize);
	}
	
	public float getFontSize() {
		return nativeAnnotGetFontSize(mNativeAnnot);
	}
	
	public int getFontColor() {
		return nativeAnnotGetFontColor(mNativeAnnot);
	}
	
	public void setTitle(String title) {
		nativeAnnotSetTitle(mNativeAnnot, title);
	}
	public void setAnnotLine(float x1, float y1, float x2, float y2) {
		nativeAnnotSetAnnotLine(mNativeAnnot, x1, y1, x2, y2);
	}
	
	public void setAnnotLineStyle(LineStyle startStyle, LineStyle endStyle) {
		nativeAnnotSetAnnotLineStyle(mNativeAnnot, startStyle.ordinal(),endStyle.ordinal());
	}
	
	/**
	 * Native code fills four floats, in the same x1, y1, x2, y2 order that setAnnotLine takes.
	 */
	public float[] getAnnotLine() {
		float[] points = new float[4];
		nativeAnnotGetAnnotLine(mNativeAnnot, points);
		return points; 
	}
	
	/**
	 * Renders using the page's CROP box bounds, passed along with dpi and path; the native int
	 * result is widened to long.
	 */
	public long saveToPNG(float dpi, String filepath) {
		SPRect bounds = mPage.getBounds(SPBoxEnum.CROP);
		return nativeAnnotSaveToPNG(mNativeAnnot, dpi, filepath, bounds.llx, bounds.lly, bounds.urx, bounds.ury);
	}
	public long saveToJPEG(float dpi,String filepath) {
        SPRect bounds = mPage.getBounds(SPBoxEnum.CROP);
        return nativeAnnotSaveToJPEG(mNativeAnnot, dpi, filepath, bounds.llx, bounds.lly, bounds.urx, bounds.ury);
    }
	
	/**
	 * No page bounds are passed here, unlike saveToPNG and saveToJPEG.
	 */
	public long saveToPNGBySrc(String filepath) {
		return (long)nativeAnnotSaveToPNGBySrc(mNativeAnnot,filepath);
	}
	
	/**
	 * Reads the current flag word and changes only bit value 64 before writing it back, so the
	 * other flags survive. For example, flags 4 become 68 with true, and flags 68 become 4 with
	 * false.
	 */
	public void setReadOnly(boolean readOnly) {
	    int flags = nativeAnnotFlags(mNativeAnnot);
		if (readOnly) {
		    flags |= 64;
		} else {
		    flags &= ~64;
		}
	    nativeAnnotSetFlags(mNativeAnnot, flags);
	}
	
	public void setCreationDate(String cdate) {
		nativeAnnotSetCreationDate(mNativeAnnot, cdate);
	}
	
	public void setModifiedDate(String mdate) {
		nativeAnnotSetModifiedDate(mNativeAnnot, mdate);	    
	}
	
	public void setUniqueName(String uname) {
		nativeAnnotSetUniqueName(mNativeAnnot, uname);	    
	}

	public void setSubject(String subj) {
		nativeAnnotSetSubject(mNativeAnnot, subj);	    
	}
	
	//锁定批注
	public void setLock(boolean lock) {
	    // Same read-modify-write as setReadOnly, on bit value 0x0080 (128). For example, flags 2
	    // with lock true become 130.
	    int flags = nativeAnnotFlags(mNativeAnnot);
		if (lock) {
		    flags |= 0x0080;
		} else {
		    flags &= ~0x0080;
		}
	    nativeAnnotSetFlags(mNativeAnnot, flags);
	}

	//获取批注颜色
	public long getColor()
	{
		// The color comes back as one long value, which export writes with %d unchanged.
		return nativeAnnotColor(mNativeAnnot);	    
	}

	//获取批注透明度
	public float getTransparency()
	{
		return nativeAnnotGetTransparency(mNativeAnnot);
	}

	//获取批注线段粗细
	public float getBorderWidth()
	{
		return nativeAnnotGetBorderWidth(mNativeAnnot);
	}

	//获取TextNote的Name
	public String getItName()
	{
		return nativeAnnotIT(mNativeAnnot);
	}

	//获取Stamp的名字
	public String getStampAP()
	{
		return nativeAnnotStampAP(mNativeAnnot);
	}

	//设置stamp名字
	public long setStampAP(String sap)
	{
		return nativeAnnotSetStampAP(mNativeAnnot, sap);
	}

	/**
	 * Only types 0, 2, 3, 4, 5, 8, 9, 11 and 12 get child elements; any other type yields just
	 * <Annot></Annot>. Text goes through escape, and floats use four decimals. Type 2 adds an IT
	 * element and type 12 adds AP. The UTF-8 bytes are Base64-encoded with Base64.DEFAULT, which
	 * inserts line breaks.
	 */
	public String export() throws UnsupportedEncodingException {
		StringBuilder strBuilder = new StringBuilder("");
		strBuilder.append("<Annot>");
		long subtype = getType();
		//仅导出几种特定的批注
		if (subtype == 0 || subtype == 2 || subtype == 3 || subtype == 4 || subtype == 5 || 
				subtype == 8 || subtype == 9 || subtype == 11 || subtype == 12)
		{
			long pageIndex = getPageIndex();
			SPRect rect = getRect();
			int flags = getFlags();
			// These are the getter results, so dates starting with 'D' appear reformatted unless
			// parsing fell back to the raw string.
			String cdate = getCreationDate();
			String mdate = getModifiedDate();
			String title = getTitle();
			String subj = getSubject();
			String nm = getUniqueName();
			String contents = getContents();
			long clr = getColor();
			float borderWidth = getBorderWidth();
			float transparency = getTransparency();
			strBuilder.append(String.format("<Subtype>%d</Subtype>", subtype));
			strBuilder.append(String.format("<Page>%d</Page>", pageIndex));
			// Locale.US keeps the decimal separator a dot, so 12.5 is written as 12.5000 whatever
			// the device locale.
			strBuilder.append(String.format(Locale.US, "<Rect llx=\"%.4f\" lly=\"%.4f\" urx=\"%.4f\" ury=\"%.4f\" />", rect.llx, rect.lly, rect.urx, rect.ury));
			strBuilder.append(String.format(Locale.US, "<Flag>%d</Flag>", flags));
			strBuilder.append(String.format("<CreationDate>%s</CreationDate>", escape(cdate)));
			strBuilder.append(String.format("<M>%s</M>", escape(mdate)));
			strBuilder.append(String.format("<Title>%s</Title>", escape(title)));
			strBuilder.append(String.format("<Subj>%s</Subj>", escape(subj)));
			strBuilder.append(String.format("<NM>%s</NM>", escape(nm)));
			strBuilder.append(String.format("<Contents>%s</Contents>", escape(contents)));
			strBuilder.append(String.format(Locale.US, "<Color>%d</Color>", clr));
			strBuilder.append(String.format(Locale.US, "<Border>%.4f</Border>", borderWidth));
			strBuilder.append(String.format(Locale.US, "<T>%.4f</T>", transparency));
			if (subtype == 2) {
				strBuilder.append(String.format("<IT>%s</IT>", escape(getItName())));
			} else if (subtype == 12) {  //Stamp
				strBuilder.append(String.format("<AP>%s</AP>", escape(getStampAP())));
			}
		}
		strBuilder.append("</Annot>");
		
		String info = strBuilder.toString();		
		
		// getBytes("utf-8") is the call that declares UnsupportedEncodingException.
		return Base64.encodeToString(info.getBytes("utf-8"), Base64.DEFAULT);
	}
	
	/** The text as XML character data; null is written "null", as %s writes it. */
	private static String escape(String text) {
		return TextUtils.htmlEncode(String.valueOf(text));
	}

	public int deletePenNearPoint(float x, float y, int penWidth) {
		return nativeAnnotDeletePenNearPoint(mNativeAnnot, x, y, penWidth);
	}
	
	public void updatePenPoint() {
		nativeAnnotUpdatePenPoint(mNativeAnnot);
	}
	
	public int getObjNumber() {
		return nativeAnnotGetObjNumber(mNativeAnnot);
	}	
	
	/**
	 * Unlike getAnnotID, the setter also passes the document handle.
	 */
	public void setAnnotID(String annotID) {
    	nativeAnnotSetAnnotID(mNativeAnnot, mPage.getDocumentHandle(), annotID);
    }
    
    public String getAnnotID() {
    	return nativeAnnotGetAnnotID(mNativeAnnot);
    }
    
    public void setAnnotInfo(String annotInfo) {
    	nativeAnnotSetAnnotInfo(mNativeAnnot, mPage.getDocumentHandle(), annotInfo);
    }
    
    public String getAnnotInfo() {
    	return nativeAnnotGetAnnotInfo(mNativeAnnot);
    }
    
    /**
     * true ORs in bit value 2. false ORs in bit value 4 and then masks with 0xfffd, which clears
     * bit value 2 and keeps only the low 16 bits. Flags 2 with true stay 2, and with false become
     * 4. Flags 0x10002 with false also become 4. Bit value 1, which isInvisible also tests, is
     * left unchanged.
     */
    public void setInvisible(boolean invisible) {
    	int flags = nativeAnnotFlags(mNativeAnnot);
    	int flagsNew = 0;
    	if (invisible) {
    		flagsNew = flags | (1 << 1);
    	} else {
    		flagsNew = flags | (1 << 2);
    		flagsNew = flagsNew & 0xfffd;
    	}
    	setFlags(flagsNew);
    }
    
    /**
     * Sample data and its format go straight to native code; the matching getters read back the
     * rate, channels and bits per sample separately.
     */
    public void setAnnotSound(byte[] data, int rate, int channels, int bitspersample) {
    	nativeAnnotSetSound(mNativeAnnot, data, rate, channels, bitspersample);
    }
    
    public byte[] getAnnotSound() {
    	return nativeAnnotGetSound(mNativeAnnot);
    }
    
    public long getAnnotSoundRate() {
    	return nativeAnnotGetSoundRate(mNativeAnnot);
    }
    
    public long getAnnotSoundChannels() {
    	return nativeAnnotGetSoundChannels(mNativeAnnot);
    }
    
    public long getAnnotSoundBitspersample() {
    	return nativeAnnotGetSoundBitspersample(mNativeAnnot);
    }
    
    //shape类型批注自定义矢量数据
    public void setVertorData(float llx, float lly, float urx, float ury, String data) {
    	nativeAnnotSetVertorData(mNativeAnnot,mPage.getDocumentHandle(), llx, lly, urx, ury, data);
    }
    
    public PdfObject getAnnotObjectContents() {
    	return nativeAnnotGetObjectContents(mNativeAnnot);
    }
    
    /**
     * Passes null for the new hash and -1 for sub-version and flags, whereas insertNewKGSeal
     * passes caller-supplied values.
     */
    public void insertKGSeal(String baseInfo, byte[] certData, byte[] signData, String batchId) {
    	nativeAnnotInsertKGSeal(mNativeAnnot, mPage.getDocumentHandle(), baseInfo, certData, signData, batchId, null, -1, -1);
    }
    
    public void insertNewKGSeal(String baseInfo, byte[] certData, byte[] signData, String batchId, String newHash, int subVersion, int kgFlags) {
    	nativeAnnotInsertKGSeal(mNativeAnnot, mPage.getDocumentHandle(), baseInfo, certData, signData, batchId, newHash, subVersion, kgFlags);
    }
    
    public byte[] getAnnotBaseInfo() {
    	return nativeAnnotGetBaseInfo(mNativeAnnot);
    }
    
    public void setKGSealState(boolean isValid) {
    	// The page is loaded before its handle is read; then the annotation, page and document
    	// handles go to native code with the state.
    	mPage.load();
    	long pageHandle = mPage.getPageHandle();
    	long documentHandle = mPage.getDocumentHandle();
    	nativeAnnotSetKGSealState(mNativeAnnot, pageHandle, documentHandle, isValid);
    }
    
    //返回批次号
    public String getAnnotBatchID() {
    	return nativeAnnotGetBatchId(mNativeAnnot);
    }
    
    public String getAnnotFTName() {
    	return nativeAnnotFTObj(mNativeAnnot);
    }
    
    //返回批注对应的名称文件(stamp)
    public String getSrcStampAP() {
    	return nativeAnnotGetSrcStampAP(mNativeAnnot);
    }
    
    //设置freeText批注间距
    public long setFreeTextLineFeed(int feed)
    {
    	return nativeAnnotSetFreeTextLineFeed(mNativeAnnot, feed);
    }
    
    public long setEditTextStatus(boolean status) {
    	return nativeAnnotEditTextSetStatus(mNativeAnnot, status);
    }

	/**
	 * Native code fills a four-float array, which is returned as is.
	 */
	public float[] getBBox() {
    	float[] bbox = new float[4];
		nativeAnnotGetBBox(mNativeAnnot, bbox);
        return bbox;
    }

	/**
	 * Six floats are allocated for native code to fill with the matrix.
	 */
	public float[] getMatrix() {
    	float[] matrix = new float[6];
		nativeAnnotGetMatrix(mNativeAnnot, matrix);
        return matrix;
    }

	public byte[] getNStream() {
    	return nativeAnnotGetNStream(mNativeAnnot);
    }

	public byte[] getImage() {
    	return nativeAnnotGetImage(mNativeAnnot);
    }

	public void setKGSealTag() {
		nativeAnnotSetKGSealTag(mNativeAnnot, mPage.getDocumentHandle());
    }

	public int getKGSubVersion() {
		return nativeAnnotGetKGSealSubVersion(mNativeAnnot);
	}

	public int getKGFlags() {
		return nativeAnnotGetKGSealKGFlags(mNativeAnnot);
	}

	/*
	* 返回空表示非数字印章
	* */
	public String getKGNewHash() {
		return nativeAnnotGetKGSealNewHash(mNativeAnnot);
	}

	public byte[] getCertContext() {
		return nativeAnnotGetCertContext(mNativeAnnot);
	}

	public byte[] getCertSignMsg() {
		return nativeAnnotGetCertSignMsg(mNativeAnnot);
	}

	public String getFreeTextRC() {
		return nativeAnnotGetFreeTextRC(mNativeAnnot);
	}

	/**
	 * Native entry points; each takes the raw annotation handle, and some also take a document or
	 * page handle.
	 */
	public native String nativeAnnotSubtype(long annot);
	public native long nativeAnnotNext(long annot);
	public native int nativeAnnotFlags(long annot);
	public native long nativeAnnotRect(long annot, float[] rect);	
	public native long nativeAnnotSetRect(long annot, float[] rect);
	public native long nativeAnnotSetBlendMode(long annot, String mode);
	public native long nativeAnnotSetRotation(long annot, long rotate);
	public native long nativeAnnotSetImageAppearance(long doc, long annot, int apType, int imgType, String path);
	
	
	public native long nativeAnnotType(long annot);
	public native String nativeAnnotUniqueName(long annot);
	public native String nativeAnnotContents(long annot);
	public native String nativeAnnotTitle(long annot);
	public native String nativeAnnotSubject(long annot);
	public native String nativeAnnotCreationDate(long annot);
	public native String nativeAnnotModifiedDate(long annot);
	public native long nativeAnnotDelete(long annot);
	public native long nativeAnnotSetFlags(long annot, int flags);
	public native long nativeAnnotSetContents(long annot, String contents);
	public native long nativeAnnotSetTransparency(long annot, float val);
	public native long nativeAnnotSetColor(long annot, float[] color);
	public native long nativeAnnotBorderWidth(long annot, float width);
	public native long nativeAnnotSetInkList(long annot, float[][] inkList, int[] counts, int ncount);
	public native long nativeAnnotUpdateAppearance(long annot);
	public native long nativeAnnotSetFormAppearance(long doc, long annot, int apType, float width, float height, byte[] data);
	public native long nativeAnnotGetField(long annot);
	public native long nativeAnnotSetFormApAbsoluteCoordinate(long annot, float llx, float lly, float urx, float ury, byte[] data);
	public native long nativeAnnotSetFontColor(long annot, float r, float g, float b);
	public native long nativeAnnotSetFontSize(long annot, float fontSize);
	public native float nativeAnnotGetFontSize(long annot);
	public native int nativeAnnotGetFontColor(long annot);
	public native int nativeAnnotSaveToPNG(long annot, float dpi, String filepath, float llx, float lly, float urx, float ury);
	public native long nativeAnnotSetTitle(long annot, String title);
	public native long nativeAnnotSetAnnotLine(long annot, float x1, float y1, float x2,float y2);
	public native float nativeAnnotGetBorderWidth(long annot);
	public native long nativeAnnotGetAnnotLine(long annot, float[] points);
	public native long nativeAnnotSetAnnotLineStyle(long annot,long startStyle,long endStyle);
	
	public native long nativeAnnotSetModifiedDate(long annot, String modifiedDate);
	public native long nativeAnnotSetUniqueName(long annot, String uniqueName);
	public native long nativeAnnotSetSubject(long annot, String subject);
	public native int nativeAnnotDeletePenNearPoint(long annot, float x, float y, int penWidth);
	public native long nativeAnnotUpdatePenPoint(long annot);
	public native int nativeAnnotGetObjNumber(long annot);
	public native long nativeAnnotSetCreationDate(long annot, String creationDate);
	
	//获取颜色
	public native long nativeAnnotColor(long annot);
	//获取透明度
	public native float nativeAnnotGetTransparency(long annot);
	//获取TextNote的ITName
	public native String nativeAnnotIT(long annot);
	//获取stamp的名字
	public native String nativeAnnotStampAP(long annot);
	//设置stamp得名字
	public native long nativeAnnotSetStampAP(long annot, String stampAP);
	
	//设置批注id
	public native long nativeAnnotSetAnnotID(long annot, long doc, String uniqueId);
	//获取批注id
    public native String nativeAnnotGetAnnotID(long annot);
    
    //设置批注info
    public native long nativeAnnotSetAnnotInfo(long annot, long doc, String uniqueId);
    //获取批注info
	public native String nativeAnnotGetAnnotInfo(long annot);
    
	//设置不可见
	public native long nativeAnnotSetInvisible(long annot,boolean invisible);
	
	public native long nativeAnnotSetSound(long annot, byte[] data, int rate, int channels, int bitspersample);
	//获取声音
	public native byte[] nativeAnnotGetSound(long annot);
	//获取采样率
	public native long nativeAnnotGetSoundRate(long annot);
	//获取声道数
	public native long nativeAnnotGetSoundChannels(long annot);
	//获取采样大小
	public native long nativeAnnotGetSoundBitspersample(long annot);

	//设置矢量数据
	public native long nativeAnnotSetVertorData(long annot, long doc, float llx, float lly, float urx, float ury, String data);
	
	public native PdfObject nativeAnnotGetObjectContents(long annot);
	
	public native long nativeAnnotInsertKGSeal(long annot, long doc, String baseInfo, byte[] cert, byte[] signMsg, String batchId, String newHash, int subVersion, int kgFlags);
	
	public native byte[] nativeAnnotGetBaseInfo(long annot);
	
	public native long nativeAnnotSetKGSealState(long annot, long page, long doc, boolean isValid);
	//返回批次号
	public native String nativeAnnotGetBatchId(long annot);
	
	//不可显示
	public native long nativeAnnotInvisible(long annot);
	
	public native String nativeAnnotFTObj(long annot);	//返回名称
	
	public native String nativeAnnotGetSrcStampAP(long annot);	//返回批注名称
	
	public native long nativeAnnotSetFreeTextLineFeed(long annot, int feed);
	
	//保存为图片
	public native int nativeAnnotSaveToJPEG(long  annot, float dpi, String filepath, float llx, float lly, float urx, float ury);
	public native int nativeAnnotSaveToPNGBySrc(long  annot, String filepath);	

	public native int nativeAnnotGetBBox(long annot, float[] bbox);
	public native int nativeAnnotGetMatrix(long annot, float[] matrix);
	public native byte[] nativeAnnotGetNStream(long annot);
	public native byte[] nativeAnnotGetImage(long annot);

	public native long nativeAnnotSetKGSealTag(long annot, long doc);
	public native int nativeAnnotGetKGSealSubVersion(long annot);
	public native int nativeAnnotGetKGSealKGFlags(long annot);
	public native String nativeAnnotGetKGSealNewHash(long annot);
	public native byte[] nativeAnnotGetCertContext(long annot);

	public native byte[] nativeAnnotGetCertSignMsg(long annot);

	public native String nativeAnnotGetFreeTextRC(long annot);
	public native long nativeAnnotEditTextSetStatus(long annot, boolean status);
}
