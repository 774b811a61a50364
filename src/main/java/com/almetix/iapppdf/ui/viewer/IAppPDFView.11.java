package com.almetix.iapppdf.ui.viewer;

import android.app.Activity;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnSingleViewSaveListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.commonrequestauthority.AppRegister;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.ireader.core.KgOfdAnnotation;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdPage;
import java.util.ArrayList;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {

	private String copyRight;
	private boolean hasPendingAnnotation;
	private boolean handwriteEnabled;
	private boolean isRelativeVector = true;
	private String currentFilePath;
	private int lastIndex = -1;
	private View locateView;
	private OnClickLocateViewOkBtnListener locateListener;

	/**
	 * 设置所有注释的只读属性
	 * @param isOnlyRead
	 *            是否只读
	 */
	public void setAllAnnotationsOnlyRead(boolean isOnlyRead) {
		Log.d("IAppPDFView", "setAllAnnotationsOnlyRead(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			// 设置所有的注释
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					annot.setReadOnly(isOnlyRead);
					annot = annot.getNext();

				}
			}
		}
	}

	/**
	 * 设置指定类型注释的只读属性
	 * 
	 * @param isOnlyRead
	 *            是否只读
	 * @param annotType
	 *            注释类型
	 */
	public void setAnnotationsOnlyRead(boolean isOnlyRead, int annotType) {
		Log.d("IAppPDFView", "setAnnotationsOnlyRead(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					if (annot.getType() == annotType) {
						annot.setReadOnly(isOnlyRead);
					}
					annot = annot.getNext();

				}
			}
		}
	}


	/**
	 * 删除当前用户指定类型的全部注释。（当前用户定义为Title属性==userName）
	 * OFD文档删除全部注释。
	 * 
	 * @param type
	 *            注释类型：1 图片签章，2 便签，3 矩形框批注，4 标注（荧光笔），5 文字签章与自由批注
	 */
	public void deleteAllAnnotations(int type) {
		Log.d("IAppPDFView", "deleteAllAnnotations(): called");
	
		if (isReadOnly)
			return;

		// Values 1 to 5 are remapped to SPAnnotSubtype ordinals before matching. Any other value
		// is compared directly against annotation type ordinals.
		if (mDocType == SPView.DocType.PDF) {
			if (type == 1) {// 删除图片签章类型注释
				type = SPAnnotSubtype.SP_ANNOT_STAMP.ordinal();
			} else if (type == 2) {// 删除便签注释类型
				type = SPAnnotSubtype.SP_ANNOT_TEXT.ordinal();
			} else if (type == 3) {// 删除矩形框批注注释类型
				type = -1;
			} else if (type == 4) {// 删除标注（荧光笔）注释类型
				type = SPAnnotSubtype.SP_ANNOT_SOUND.ordinal();
			} else if (type == 5) {// 删除文字签章和自由批注注释类型
				type = SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal();
			}

			ArrayList<SPAnnotation> annots = new ArrayList<SPAnnotation>();
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					// Only annotations whose title equals the current user name are deleted. When
					// a time line is set, they must also satisfy isTimeAfterTimeLine for their
					// creation date; an empty time line disables that check.
					if (annot.getType() == type && annot.getTitle().equals(getUserName())) {
						// 增加判断timeline时间
						if(!TextUtils.isEmpty(timeLine)){ //无timeline时不判断
							if(pdfView.isTimeAfterTimeLine(timeLine, annot.getCreationDate())){
								annots.add(annot);
							}
						}else{
							annots.add(annot);
						}
					}
					annot = annot.getNext();
				}
			}

			// Deletion happens only after the full walk has finished, so the getNext() chain is
			// not changed while it is being traversed.
			for (int i = 0; i < annots.size(); i++) {
				SPAnnotation annot = annots.get(i);
				annot.delete();
			}
			annots = null;
		} else if (mDocType == SPView.DocType.OFD) {
			ArrayList<KgOfdAnnotation> annots = new ArrayList<KgOfdAnnotation>();
			// 删除所有的注释
			int numPages = (int) ofdDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				KgOfdPage page = ofdDoc.getPages().getPage(i);
				KgOfdAnnotation annot = page.loadAnnotation();
				while (annot != null) {//添加所有注释类型
					annots.add(annot);
					annot = annot.getNext();
				}
			}
			// The document is flagged as modified once for each deleted annotation. With no
			// annotations the flag is left untouched.
			for (int i = 0; i < annots.size(); i++) {
				KgOfdAnnotation annot = annots.get(i);
				annot.deleteAnnot();
				ofdDoc.setModified(true);
			}
			annots = null;
		}
	}

	/**
	 * 删除当前文档所有图片注释（章）
	 */
	public void deleteAllStampAnnot() {
		Log.d("IAppPDFView", "deleteAllStampAnnot(): called");

		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			// 删除所有的图片注释
			ArrayList<SPAnnotation> annots = new ArrayList<SPAnnotation>();
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					if (annot.getType() == SPAnnotSubtype.SP_ANNOT_STAMP
							.ordinal()) {
						annots.add(annot);
					}

					annot = annot.getNext();
				}
			}

			for (int i = 0; i < annots.size(); i++) {
				SPAnnotation annot = annots.get(i);
				annot.delete();
			}
		}

	}

	/**
	 * 删除当前文档中指定AnnotID的注释
	 * 
	 * @param annotId 注释的唯一标识
	 */
	public void deleteAnnotWithId(String annotId) {
		Log.d("IAppPDFView", "deleteAnnotWithId(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			ArrayList<SPAnnotation> annots = new ArrayList<SPAnnotation>();
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					if (annot.getAnnotID().equals(annotId)) {
						annots.add(annot);
					}

					annot = annot.getNext();
				}
			}

			for (int i = 0; i < annots.size(); i++) {
				SPAnnotation annot = annots.get(i);
				annot.delete();
			}
			annots = null;
		}
	}

	/**
	 * 删除当前文档中指定uniqueName的注释
	 * 
	 * @param uniqueName 注释的标记名
	 */
	public void deleteAnnotWithUniqueName(String uniqueName) {
		Log.d("IAppPDFView", "deleteAnnotWithUniqueName(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			ArrayList<SPAnnotation> annots = new ArrayList<SPAnnotation>();
			int numPages = (int) pdfDoc.getPages().getCount();
			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					if (annot.getUniqueName().equals(uniqueName)) {
						annots.add(annot);
					}

					annot = annot.getNext();
				}
			}

			for (int i = 0; i < annots.size(); i++) {
				SPAnnotation annot = annots.get(i);
				annot.delete();
			}
			annots = null;
		}
	}

	/**
	 * 修改注释位置
	 * 
	 * @param annotId
	 *            注释Id
	 * @param pageNo
	 *            页码
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 */
	public void updateAnnotRect(String annotId, int pageNo, int x, int y) {
		Log.d("IAppPDFView", "updateAnnotRect(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			SPPage page = pdfDoc.getPages().getPage(pageNo);
			SPAnnotation annot = page.loadAnnotation();
			// The search is limited to the one given page. TextUtils.equals treats two nulls as
			// equal, so a null annotId matches an annotation whose ID is null.
			while (annot != null && !TextUtils.equals(annot.getAnnotID(), annotId)) {
				annot = annot.getNext();
			}
			if (annot == null)
				return;
			SPRect rect = annot.getRect();
			float annotWidth = rect.width();
			float annotHeight = rect.height();
			// The new rectangle keeps the original width and height and moves its corner to (x,
			// y). For example, a 100x40 annotation moved to (10, 20) becomes [10, 20, 110, 60].
			float left = x;
			float top = y;
			float right = left + annotWidth;
			float bottom = top + annotHeight;
			float[] rect2 = new float[4];
			rect2[0] = left;
			rect2[1] = top;
			rect2[2] = right;
			rect2[3] = bottom;
			annot.setRect(rect2);
			// The appearance is rebuilt before both refreshes so that the redrawn page shows the
			// annotation at its new position.
			annot.updateAppearance();
			pdfDoc.refreshPage(pageNo, false);
			pdfView.refresh(pageNo);
		}
	}

	/**
	 * 通过屏幕坐标获取页号
	 * 
	 * @param x
	 *            屏幕坐标x
	 * @param y
	 *            屏幕坐标y
	 * @return 返回页号
	 */
	public int pageIndexFromPoint(float x, float y) {
		return pdfView.pageIndexFromPoint(x, y);
	}
	
	/**
	* 将View层坐标转换为User层坐标
	* 
	* @param pageIndex 页索引
	* 
	*/
	public void coordinateViewToUser(int pageIndex, PointF point){
		pdfView.coordinateViewToUser(pageIndex, point);
	}

	
	/**
	 * 修改注释内容
	 * 
	 * @param annotId
	 *            注释Id
	 * @param content
	 *            注释内容
	 */
	public void updateTextAnnotContent(String annotId, String content) {
		Log.d("IAppPDFView", "updateTextAnnotContent(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			int numPages = (int) pdfDoc.getPages().getCount();

			for (int i = 0; i < numPages; i++) {
				SPPage page = pdfDoc.getPages().getPage(i);
				SPAnnotation annot = page.loadAnnotation();
				while (annot != null) {
					// Every matching annotation on every page gets the new contents, not just the
					// first match.
					if (TextUtils.equals(annot.getAnnotID(), annotId)) {
						annot.setContents(content);
					}
					annot = annot.getNext();
				}
			}
		}
	}

	/**
	 * 通过字段name查找对应字段列表
	 * 
	 * @param fieldName
	 *            字段name属性
	 * @return 字段列表，非PDF文档返回null
	 */
	private ArrayList<SPField> findFieldsByName(String fieldName) {
		if (mDocType == SPView.DocType.PDF) {
			SPFields fields = pdfDoc.getFields();
			SPField field = fields.getRootField();

			ArrayList<SPField> flist = new ArrayList<SPField>();

			while (field != null) {
				if (field.getName().equals(fieldName))
					flist.add(field);
				field = field.getNext();
			}

			return flist;
		}

		return null;
	}

	/**
	 * 设置PDF字段的内容
	 * 
	 * @param fieldName
	 *            字段name属性
	 * @param content
	 *            需要填充的内容
	 */
	public void setFieldContent(String fieldName, String content) {
		Log.d("IAppPDFView", "setFieldContent(): called");
	
		if (isReadOnly)
			return;

		if (mDocType == SPView.DocType.PDF) {
			if (fieldName != null) {
				SPFields fields = pdfDoc.getFields();
				SPField field = fields.getRootField();
				while (field != null) {
					// Only the first field with this name is set. Other fields that share the name
					// keep their old values.
					if (field.getName().equals(fieldName)) {
						field.setValue(content);
						int pageIndex = field.getPageIndex();
						// Only the page that holds the changed field is refreshed.
						pdfDoc.refreshPage(pageIndex, false);
						break;
					}
					field = field.getNext();
				}
			}
		}
	}

	/*
	 * 在文档中添加字段
	 */
	public void addField(SPFields.FieldType type, int pageNo, float rect[], String fieldName) {
		Log.d("IAppPDFView", "addField(): called");
	
		if (isReadOnly)
			return;

		// This checks pdfDoc instead of mDocType, so it runs whenever a PDF document object
		// exists.
		if (pdfDoc != null) {
			SPFields fields = pdfDoc.getFields();
			SPField pic = fields.createFormField(type);

			pic.setName(fieldName);
			// 添加到文档
			SPPage page = pdfDoc.getPages().getPage(pageNo);
			SPAnnotation widget = page.addField(pic);

			widget.setRect(rect);
			pdfDoc.refreshPage(pageNo, false);
		}

	}

	/**
	 * 获取PDF字段的内容
	 * 
	 * @param fieldName
	 *            字段name属性
	 * @return 填充的内容，没找到返回null
	 */
	public String getFieldContent(String fieldName) {
		Log.d("IAppPDFView", "getFieldContent(): called");
	
		if (isReadOnly)
			return null;

		if (mDocType == SPView.DocType.PDF) {
			if (fieldName != null) {
				SPFields fields = pdfDoc.getFields();
				SPField field = fields.getRootField();

				while (field != null) {
					// The first field with a matching name wins. When no field matches, or the
					// document is not a PDF, this returns null.
					if (field.getName().equals(fieldName)) {
						String str = field.getValue();
						return str;
					}
					field = field.getNext();
				}
			}
		}

		return null;
	}

	/**
	 * 获取全部可编辑且可见的文本字段
	 * 
	 * @return 字段列表
	 */
	private ArrayList<SPField> getAllTextField() {
		SPFields fields = pdfDoc.getFields();
		SPField field = fields.getRootField();

		ArrayList<SPField> flist = new ArrayList<SPField>();

		while (field != null) {
			// A text field is kept only if it is not read-only and not invisible, so the values
			// returned follow field order across just those fields.
			if (field.getType() == SPFields.FieldType.TEXT.ordinal()
					&& !field.isReadOnly() && !field.isInvisible())
				flist.add(field);
			field = field.getNext();
		}

		return flist;
	}

	/**
	 * 获取文档所有文本字段的值
	 * 
	 * @return 字段值的列表，非PDF文档返回null
	 */
	public ArrayList<String> getAllFieldContent() {
		Log.d("IAppPDFView", "getAllFieldContent(): called");
	
		if (isReadOnly)
			return null;

		if (mDocType == SPView.DocType.PDF) {
			ArrayList<String> contentList = new ArrayList<String>();

			ArrayList<SPField> fields = getAllTextField();
			if (fields.size() != 0) {
				for (int i = 0; i < fields.size(); i++) {
					SPField sf = fields.get(i);
					String str = sf.getValue();
					contentList.add(str);
				}
			}
			return contentList;
		}
		return null;

	}

	/**
	 * 判断在文档中是否有指定的字段
	 * 
	 * @param fieldName
	 *            字段name属性
	 * @return 是否有指定字段
	 */
	public boolean hasFieldInDocument(String fieldName) {
		Log.d("IAppPDFView", "hasFieldInDocument(): called");
	
		if (isReadOnly)
			return false;

		if (mDocType == SPView.DocType.PDF) {
			ArrayList<SPField> fields = findFieldsByName(fieldName);
			// findFieldsByName returns a non-null list here because this branch runs only for PDF
			// documents.
			if (fields.size() != 0) {
				return true;
			}

			return false;
		}

		return false;
	}
	
	/**
	 * 设置页面切换监听
	 * 
	 * @param listener 页面切换监听
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
	    // If the view does not exist yet, the listener is stored on the base class and is expected
	    // to be applied when the view is created.
	    if (pdfView != null){
            pdfView.setOnPageChangeListener(listener);
        } else {
            onPageChangeListener = listener;
        }
	}
	
	/**
	 * 设置页面加载完成监听
	 * 
	 * @param listener 页面加载完成监听
	 */
	public void setOnPageLoadFinishListener(OnPageLoadFinishListener listener) {
	    if (pdfView != null){
            pdfView.setOnPageLoadFinishListener(listener);
        } else {
            onPageLoadFinishListener = listener;
        }
	}
	
	/**
	 * 设置原pdf保存监听
	 * 
	 * @param listener 
	 * 原pdf保存监听
	 */
	public void setOnSingleViewSaveListener(OnSingleViewSaveListener listener) {
	    if (pdfView != null){
            pdfView.setOnSingleViewSaveListener(listener);
        } else {
            onSingleViewSaveListener = listener;
        }
	}
	
	/**
	 * 设置页面发生滚动时的监听器
	 * 
	 * @param listener 
	 * 滚动监听器
	 */
	public void setOnViewMovedListener(OnViewMovedListener listener) {
	    if (pdfView != null){
            pdfView.setOnViewMovedListener(listener);
        } else {
            onViewMovedListener = listener;
        }
	}
	
	/**
	 * 设置定位button点击监听器
	 * 
	 * @param listener 
	 */
	public void setOnClickLocateViewOkBtnListener(OnClickLocateViewOkBtnListener listener) {
	    locateListener = listener;
	}
	
	/**
	 * 获取copyright
	 * 
	 * @return
	 */
	public String getCopyRight() {
	    return copyRight;
	}
	
	/** 
	 * 获取username
	 */
	public String getUserName(){
	    return mUserName;
	}
	
	/**
	 * 设置copyright
	 * 
	 * @param copyright
	 */	
	public void setCopyRight(String copyright) {
	    copyRight = copyright;
	}
	
	/**
	 * 设置username
	 * 
	 * @param userName
	 */	
	public void setUserName(String userName) {
	    mUserName = userName;
	}
	
	/**
	 * 设置定制化编号
	 * 
	 * @param type 定制化类型
	 */
	public void setCustomType(String type) {
		customType = type;
	}
	/**
	 * 获取定制化编号
	 * 
	 * @return 定制化类型
	 */
	public String getCustomType() {
		return customType;
	}
	
	/**
	 * 设置保存矢量化信息
	 * 
	 * @param isSaveRelativeVector 是否保存相对量
	 */
	public void setSaveRelativeVector(boolean isSaveRelativeVector) {
	    isRelativeVector = isSaveRelativeVector;
	}
	
	/**
	 * 获取当前文档类型
	 * 
	 * @return 文档类型
	 */
	public int getDocType() {
	    return mDocType.ordinal();
	}
	
	/**
	 * 设置标记名
	 * 
	 * @param uniqueName 标记名
	 */
	public void setUniqueName(String uniqueName) {
	    mUniqueName = uniqueName;
	}
	
	/**
	 * 设置注释是否禁止选择
	 * 
	 * @param isLock true 禁止选择；false 可选择
	 */
	public void setAnnotLocked(boolean isLock) {
        if (pdfView != null) {
            pdfView.setAnnotLock(isLock);
        }
	}
	
	/**
     * 设置是否开启Eben T7模式
     * 
     * @param isSupportEbenT7Mode 是否开启
     */
    public void setSupportEbenT7Mode(boolean isSupportEbenT7Mode) {
        hasPendingAnnotation = isSupportEbenT7Mode;
    }
    
    /**
     * 设置是否开启矢量签名功能
     * 
     * @param isVectorSign 是否开启
     */
    public void setVectorSign(boolean isVectorSign) {
        handwriteEnabled = isVectorSign;
    }
    
    /**
     * 设置时间戳
     * 
     * @param date 时间戳
     */
    public void setTimeLine(String date) {
        Log.d("IAppPDFView", "setTimeLine(): called");

        if (isReadOnly)
            return;

        // An empty or null date is ignored, so any earlier time line stays in effect.
        if (TextUtils.isEmpty(date)) {
            return;
        }
        this.timeLine = date;
        // The value is always stored, and it is passed to the view only if the view already
        // exists.
        if (pdfView != null) {
            pdfView.setTimeLine(timeLine);
        }
    }
	
	/**
     * 设置离线地址
     * 
     * @param url url
     */
    public void setOfflineUrl(String url) {
   	 currentFilePath=url;
    }
	
	
	private void registerApp() {
		
		String extsInfo = "用户名:" + "iAppPDF4.0";

		AppRegister.DEBUG = true;
		// The registration check is told whether the open document is OFD, based on mDocType at
		// the time of the call.
		if (mDocType == SPView.DocType.PDF) {
		    AppRegister.requestCheckOfdType = false;
        } else {
            AppRegister.requestCheckOfdType = true;
        }
		
		final AppRegister appRegister = new AppRegister(mContext, getCopyRight(), "1", "", extsInfo,currentFilePath) {
			@Override
			protected void onPostExecute(SparseArray<String> result) {
				super.onPostExecute(result);
			}
		};
		
		appRegister.setDialogListener(new AppRegister.ProgressDialogListener() {

			@Override
			public void onExitDialog() {
				// The dialog is closed through the context as an Activity, so mContext must be an
				// Activity when the dialog exits.
				appRegister.closeDialog((Activity) IAppPDFView.this.mContext);
			}
		});
		
	}

	private int openPdfDocument(String path){
		int lResult = -1;
		super.setDocType(SPView.DocType.PDF);
		if (TextUtils.isEmpty(copyRight)) {

			isReadOnly = true;

		} else {
			isReadOnly = false;
            registerApp();
		}
		SPDocument doc = new SPDocument();
		// A return value of 0 means success. Any other code is passed back to the caller and the
		// view is not changed.
		lResult = (int) doc.open(path);
		if (lResult == 0) {
		    Log.i("IAppPDFView", "====pdf result: "+lResult);
		    
			super.setDocument(doc);
			super.showDocument();
		}
		return lResult;
	}
	
	private int openOfdDocument(String path){
		int lResult = -1;
		super.setDocType(SPView.DocType.OFD);
  
		// OFD documents always go through registration and do not change isReadOnly here.
		registerApp();

		KgOfdDocument ofdDocument = new KgOfdDocument();
		// OFD documents are opened with a font path, which the PDF open call does not take.
		lResult = (int) ofdDocument.open(path, OFD_FONT_PATH);
		if (lResult == 0) {
			super.setDocument(ofdDocument);
			super.showDocument();
		}
		return lResult;
	}
	
	private int reopenPdfDocument(String path){
		int lResult = -1;
		super.setDocType(SPView.DocType.PDF);
		// The new document is opened before the old one is closed, so a failed open leaves the
		// current document and view in place.
		SPDocument doc = new SPDocument();
		lResult = (int) doc.open(path);
		if (lResult == 0) {
			// After a successful open the old document is closed and replaced, and the view is
			// reloaded in the current read mode.
			pdfDoc.close();
			pdfDoc = doc;
			if (pdfView != null) {
				pdfView.setDocument(pdfDoc);
				pdfView.reLoadView(readMode,  true);
			}
		} else {
			// A failed open closes only the new object, leaving pdfDoc in place.
			doc.close();
		}
		return lResult;
	}
	
	private int reopenOfdDocument(String path){
		int lResult = -1;
		super.setDocType(SPView.DocType.OFD);

		// This follows the same order as the PDF reopen: open the new document first, and replace
		// the old one only on success.
		KgOfdDocument ofdDocu = new KgOfdDocument();
		lResult = (int) ofdDocu.open(path, OFD_FONT_PATH);
		if (lResult == 0) {
			ofdDoc.closeDocument();
			ofdDoc = ofdDocu;
			if (pdfView != null) {
				pdfView.setDocument(ofdDoc);
				pdfView.reLoadView(readMode,  true);
			}
		} else {
			ofdDocu.closeDocument();
		}
		return lResult;
	}
}
