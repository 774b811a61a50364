/*
 * Bridges the viewer's document model to the native PDF layer. The constructor and updateState
 * take the decode service and document from the viewer controller, and the native document handle
 * goes into a static field that every instance shares. Most insert methods follow one path: build
 * an annotation-info JSON string with annotInfo2Json, get the page from the document, lock on that
 * page object, read its native page handle, and call the static MuPdfDocument method only when
 * that handle is nonzero. Several of them then redraw through a pooled reset event. The query,
 * update, delete and save methods pass handles straight to native, and many are synchronized on
 * the manager.
 */
package com.almetix.iapppdf.company.imagecontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;

import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.core.AbstractViewController;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.core.EventPool;
import com.almetix.iapppdf.core.Page;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;
import com.almetix.iapppdf.ui.viewer.ViewerActivityController;
import com.almetix.pdfservice.SignaturePosition;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements the AlmetixConstant interface, so that interface's constants can be used
 * here without qualification.
 */
public class PDFEditManager implements AlmetixConstant {final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
/**
 * Only getAnnotHandleByRect and getAnnotHandleListByRect assign this field, and getPage returns
 * it. The insert and lookup methods declare a local muPdfPage that hides it. So getPage returns
 * the page from the last rect lookup, or null if no rect lookup has run yet.
 */
private MuPdfPage muPdfPage;
private MuPdfDocument muPdfDocument;
	private DecodeServiceBase decodeServiceBase;
	private IAppPDFActivity viewerActivity;
	private ViewerActivityController viewerActivityController;
    /**
     * The field is static and assigned through this, so building a second manager or calling
     * updateState changes the handle used by every instance. Each document-wide native call passes
     * it.
     */
    public static long documentHandle = 0;
    /**
     * These values are cached by setActWAndH from the current page's bounds at the current zoom,
     * and are 0 until that method finds a page.
     */
    private float  top;
    private float bottom;
	/**
	 * The casts require the model's decodeService to be a DecodeServiceBase whose document is a
	 * MuPdfDocument; any other type throws ClassCastException here.
	 */
	public PDFEditManager(Intent intent, IAppPDFActivity viewerActivity,
			ViewerActivityController viewerActivityController) {
		super();
		this.viewerActivity = viewerActivity;
		this.viewerActivityController = viewerActivityController;
		this.decodeServiceBase = (DecodeServiceBase) viewerActivityController.getDocumentModel().decodeService;
		this.muPdfDocument = (MuPdfDocument) decodeServiceBase.document;
        this.documentHandle = muPdfDocument.getDocumentHandle();
	}

	
	
	public void updateState(){
		// This refreshes the decoder and document references from the current model.
		// documentHandle is refreshed as well, so native calls use the handle of the current
		// document.
		this.decodeServiceBase = (DecodeServiceBase) viewerActivityController.getDocumentModel().decodeService;
		this.muPdfDocument = (MuPdfDocument) decodeServiceBase.document;
		this.documentHandle = muPdfDocument.getDocumentHandle();
		

        }
	
	
	/**
	 * The static page size on IAppPDFActivity is filled from the current page's native size only
	 * while one of its two values is still zero. For example, if it already holds 595 by 842, a
	 * later page of another size leaves it unchanged. Afterwards the top and bottom of the current
	 * page's bounds at the current zoom are cached for getTop and getBottom.
	 */
	public void setActWAndH(){
		
		Page page =  viewerActivityController.getDocumentModel().getCurrentPageObject();
		int currentPageNum = viewerActivityController.getDocumentModel().getCurrentDocPageIndex();
		float zoom = viewerActivityController.getZoomModel().getZoom();
		
		if(IAppPDFActivity.actWidth==0f || IAppPDFActivity.actHeight==0){
			MuPdfPage pdPage = (MuPdfPage) muPdfDocument.getPage(currentPageNum);
			IAppPDFActivity.actWidth = pdPage.getWidth();
			IAppPDFActivity.actHeight = pdPage.getHeight();
		}
		// If the model has no current page object, top and bottom keep whatever values they held
		// before.
		if(page!=null){
			
		RectF rectF = page.getBounds(zoom);
		
		this.top = rectF.top;
		this.bottom = rectF.bottom;
		
		}
	  } 
	
	/**
	 * A reset event is taken from the pool, run for one page so that page is redrawn, and released
	 * back to the pool. The insert methods that redraw use this same chain inline.
	 */
	public void refreshPage(int index){
		EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).processPage(index).release();
	  
		
	}
	/**
	 * This changes only native page state; it does not queue a redraw, so call refreshPage
	 * afterwards to see the change.
	 */
	public void updatePage(int index){
		MuPdfDocument.updatePage(documentHandle, index);
	}
	public float getTop() {
		return top;
	}
	public float getBottom() {
		return bottom;
	}
	/**
	 * The native int is returned unchanged.
	 */
	public synchronized int isDocumentModified(){
		return MuPdfDocument.isDocumentModified(documentHandle);
	}
	public List<OutlineLink> getOutline(){
		return decodeServiceBase.getOutline();
	}

	/**
	 * The return value is the native insert's result. It is -1 when the document is null, the page
	 * handle is 0, or any exception is thrown, and the exception is swallowed. The annotation info
	 * uses type Stamp, the author argument and an empty filename. No creation time is passed, and
	 * the method does not redraw.
	 */
	public int insertVectorByPos(String line, int pageNum, float x, float y, float w, float h, String author, String key_vertor){
		String annoType = "Stamp";
		String annotInfo = annotInfo2Json(annoType, author, "");
		long pageHandle = 0;
		try {
		
			
			if(muPdfDocument == null){
				return -1;
			}
			// The analytics event is recorded before the page is fetched, so it is counted even
			// when the insert later returns -1.
			MobclickAgent.onEvent(viewerActivity,"OC1_PDF_SIGN","1_PDF签批次数");
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			// Locking on the page object serializes native work on one page among every method
			// here that locks the same object.
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0l){
					Log.d("Alden", "documentHandle : " + documentHandle +" , "+ pageNum );
					// busy-wait until the progress bar is idle
					while(IAppPDFActivity.progressBarStatus!=0){
						
					}
					Log.d("Alden", "IAppPDFActivity.progressBarStatus : "+  IAppPDFActivity.progressBarStatus );
					// IAppPDFActivity.isSaveVector is read at the moment of the call, so a change
					// made while this method waited above still applies.
					return MuPdfDocument.insertVectorByPos(documentHandle, pageNum, pageHandle, x, y, w, h, author, line, key_vertor, annotInfo,null,IAppPDFActivity.isSaveVector);					
				}
			}
		} catch (Exception e){
			
		} 
		return -1;
	}
	
	/**
	 * Type 1 maps to Stamp and type 3 to Sign. Any other value, such as 2, leaves the type field
	 * in the annotation JSON empty. The method returns 0 after the native call whatever that call
	 * returns, and also when the document is null. It returns -1 only for a zero page handle or an
	 * exception. It does not redraw.
	 */
	public int insertVectorByPosBat(String line, int pageNum, float x, float y, float w, float h, String author, String key_vertor,String createTime,int type){
		String annoType = "";
		String annotInfo = "";
		switch(type){
		case 1:
			annoType = "Stamp";
			break;
		case 3:
			annoType = "Sign";
			break;
		}
		annotInfo = annotInfo2Json(annoType, author, "");
		long pageHandle = 0;
		try {
		
			
			if(muPdfDocument == null){
				return 0;
			}
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0l){
					MuPdfDocument.insertVectorByPos(documentHandle, pageNum, pageHandle, x, y, w, h, author, line, key_vertor, annotInfo,createTime, IAppPDFActivity.isSaveVector);	
					return 0;
				}
			}
		} catch (Exception e){
			
		} 
		return -1;
	}
	
	/**
	 * Nothing is returned. A null document makes this a no-op. Otherwise the image at
	 * imageFilePath is inserted only for a nonzero page handle, and the page is redrawn in either
	 * case. The annotation info records userName as author and the last path segment as filename.
	 */
	public void insertImageBySocket(Context context, String imageFilePath, int pageNum, float x, float y, float w, float h, String userName){
		File imgFile = new File(imageFilePath);
		long pageHandle = 0;
		String annoType = "Stamp";
		String annotInfo = annotInfo2Json(annoType, userName, imgFile.getName());
		if(muPdfDocument != null){
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0l){
					MuPdfDocument.insertImageByPos(documentHandle, pageNum, pageHandle, x, y, w, h, imageFilePath, imgFile.getName(), userName, annotInfo,null); 
				}
			}
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).processPage(pageNum).release();
		
		}
	}
	
	/**
	 * userName is used as the image path: it goes to native where insertImageBySocket passes the
	 * path, and its last segment becomes the filename. keycode is the JSON author. The raw bytes,
	 * pixel size and bps are forwarded with no creation time. The method returns 0 once native is
	 * called, and -1 for a null document, a zero handle or an exception. It does not redraw.
	 */
	public int insertImageByPosWithPNG(String userName, int pageNum, float x, float y, float w, float h, int imgwidth, int imgheight, String keycode, byte[] value, int bps){
		long pageHandle = 0;
		try {
		File imgFile = new File(userName);
		String annoType = "Stamp";
		String annotInfo = annotInfo2Json(annoType, keycode, imgFile.getName());
		
			if(muPdfDocument == null){
				return -1;
			}
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0l){
					MuPdfDocument.insertImageByPosWithPNG(documentHandle, pageNum, pageHandle, x, y, w, h, imgwidth, imgheight, userName, imgFile.getName(), keycode, annotInfo, value, bps,null);
					return 0;
				}
			}
		} catch (Exception e){
			
		} 
		return -1;
	}
	
	/**
	 * The method returns 0 only after the native insert and the page redraw. It returns -1 for a
	 * null document, a zero page handle or any exception. As in the PNG variant, userName is the
	 * image path and keycode is the author.
	 */
	public int insertImageByPos(String userName, int pageNum, float x, float y, float w, float h, String keycode){
		long pageHandle = 0;
		try {
		File imgFile = new File(userName);
		String annoType = "Stamp";
		String annotInfo = annotInfo2Json(annoType, keycode, imgFile.getName());
		
		if(muPdfDocument != null){
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0l){
					MuPdfDocument.insertImageByPos(documentHandle, pageNum, pageHandle, x, y, w, h, userName, imgFile.getName(), keycode, annotInfo,null); 
				}else{
					return -1;
				}
			}
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).processPage(pageNum).release();
		
		} else{
			return -1;
		}
		} catch (Exception e){
			return -1;
		} 
		return 0;
	}
	
	/**
	 * This follows insertImageByPos, but both the annotation JSON and the native call get the type
	 * Convert2Signature. getAnnotHandle ranks that subtype last when picking among overlapping
	 * annotations.
	 */
	public int insertImageToSignature(String userName, int pageNum, float x, float y, float w, float h, String keycode){
		long pageHandle = 0;
		try {
		File imgFile = new File(userName);
		String annoType = "Convert2Signature";
		String annotInfo = annotInfo2Json(annoType, keycode, imgFile.getName());
		
		if(muPdfDocument != null){
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0l){
					MuPdfDocument.insertImageToSignature(documentHandle, pageNum, pageHandle, x, y, w, h, userName, "Convert2Signature", imgFile.getName(), keycode, annotInfo); 
				}else{
					return -1;
				}
			}
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).processPage(pageNum).release();
		
		} else{
			return -1;
		}
		} catch (Exception e){
			return -1;
		} 
		return 0;
	}
	
	/**
	 * The page check bounds pageNum from above only. With 5 pages, pageCount - 1 is 4, so pageNum
	 * 5 returns -1 while 4 proceeds. createTime is forwarded to native, and the method does not
	 * redraw.
	 */
	public int insertImageByPosBatWithPNG(String userName, int pageNum, float x, float y, float w, float h, int imgwidth, int imgheight, String keycode,String createTime, byte[] value, int bps){
		long pageHandle = 0;
		try {
			if(pageNum > muPdfDocument.getPageCount() - 1){
				return -1;
			}
		File imgFile = new File(userName);
		String annoType = "Stamp";
		String annotInfo = annotInfo2Json(annoType, keycode, imgFile.getName());
		
			if(muPdfDocument == null){
				return -1;
			}
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0l){
					MuPdfDocument.insertImageByPosWithPNG(documentHandle, pageNum, pageHandle, x, y, w, h, imgwidth, imgheight, userName, imgFile.getName(), keycode, annotInfo, value, bps,createTime);
					return 0;
				}
			}
		} catch (Exception e){
			
		} 
		return -1;
	}
	
	/**
	 * This is the batch form of insertImageByPos: it does the same upper page check, forwards
	 * createTime and returns 0 without redrawing. Any failure gives -1.
	 */
	public int insertImageByPosBat(String userName, int pageNum, float x, float y, float w, float h, String keycode,String createTime){
		long pageHandle = 0;
		try {
			if(pageNum > muPdfDocument.getPageCount() - 1){
				return -1;
			}
		File imgFile = new File(userName);
		String annoType = "Stamp";
		String annotInfo = annotInfo2Json(annoType, keycode, imgFile.getName());
		
			if(muPdfDocument == null){
				return -1;
			}
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0l){
					MuPdfDocument.insertImageByPos(documentHandle, pageNum, pageHandle, x, y, w, h, userName, imgFile.getName(), keycode, annotInfo,createTime); 
					return 0;
				}
			}
		} catch (Exception e){
			
		} 
		return -1;
	}

	
	/**
	 * The type argument is mapped as in insertVectorByPosBat: 1 is Stamp, 3 is Sign, and other
	 * values give an empty type field. Otherwise this behaves like the overload above.
	 */
	public int insertImageByPosBat(String userName, int pageNum, float x, float y, float w, float h, String keycode,String createTime,int type){
		long pageHandle = 0;
		String annoType = "";
		String annotInfo = "";
		switch(type){
		case 1:
			annoType = "Stamp";
			break;
		case 3:
			annoType = "Sign";
			break;
		}
		try {
			if(pageNum > muPdfDocument.getPageCount() - 1){
				return -1;
			}
		File imgFile = new File(userName);
		annotInfo = annotInfo2Json(annoType, keycode, imgFile.getName());
		
			if(muPdfDocument == null){
				return -1;
			}
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0l){
					MuPdfDocument.insertImageByPos(documentHandle, pageNum, pageHandle, x, y, w, h, userName, imgFile.getName(), keycode, annotInfo,createTime); 
					return 0;
				}
			}
		} catch (Exception e){
			
		} 
		return -1;
	}
	
	/**
	 * The sound is inserted from raw sample bytes, with sample rate, channel count and bits per
	 * sample forwarded unchanged. The filename is the last path segment of userName, and keycode
	 * is the author. The method records an analytics event, redraws the page and returns 0. A null
	 * document, a zero handle or an exception gives -1.
	 */
	public int insertSoundByPosNew(String userName, int pageNum, float x, float y, String keycode, byte[] value, int sampRate, int channel, int bit){
		long pageHandle = 0;
		try {
		File soundFile = new File(userName);
		String annoType = "Sound";
		String annotInfo = annotInfo2Json(annoType, keycode, soundFile.getName());
			if(muPdfDocument != null){
				MobclickAgent.onEvent(viewerActivity,"OC2_PDF_RECORD","2_PDF插入录音注释次数");
				MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
				synchronized (muPdfPage){
					if(muPdfPage != null){
						pageHandle = muPdfPage.getPageHandle();
					}
					if(pageHandle != 0l){
						MuPdfDocument.insertSoundByPosNew(documentHandle, pageNum, pageHandle, x, y, soundFile.getName(), keycode, value, sampRate, channel, bit, annotInfo,null); 
					} else {
						return -1;
					}
				}
				EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).processPage(pageNum).release();
			} else {
				return -1;
			}
		} catch (Exception e){
			return -1;
		} 
		return 0;
	}
	
	/**
	 * Unlike insertSoundByPosNew, userName goes into the JSON and to native as the filename
	 * unchanged, without taking the last path segment. createTime is also forwarded, and no
	 * analytics event is recorded. The page is still redrawn.
	 */
	public int insertSoundByPosNewBat(String userName, int pageNum, float x, float y, String keycode, byte[] value, int sampRate, int channel, int bit, String createTime){
		long pageHandle = 0;
		try {
		String annotInfo = annotInfo2Json("Sound", keycode, userName);
		
			if(muPdfDocument != null){
				MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
				synchronized (muPdfPage){
					if(muPdfPage != null){
						pageHandle = muPdfPage.getPageHandle();
					}
					if(pageHandle != 0l){
						MuPdfDocument.insertSoundByPosNew(documentHandle, pageNum, pageHandle, x, y, userName, keycode, value, sampRate, channel, bit, annotInfo,createTime); 
					} else {
						return -1;
					}
				}
				EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).processPage(pageNum).release();
			} else {
				return -1;
			}
		} catch (Exception e){
			return -1;
		} 
		return 0;
	}
	
	/**
	 * The annotation JSON uses type Text, the author argument and an empty filename. The redraw
	 * runs while the page lock is still held, then 0 is returned. A null document, a zero page
	 * handle or any exception gives -1.
	 */
	public int insertAnnotByPos(String author, String content, int pageNum, float x, float y, String keycode){
		long pageHandle = 0;
		String annoType = "Text";
		String annotInfo = annotInfo2Json(annoType, author, "");	
		
		try {
			// A null content throws here, so the method returns -1 before touching the document.
			String text = new String(content.getBytes(), "UTF-8");
			if(muPdfDocument != null){
				MobclickAgent.onEvent(viewerActivity,"OC2_PDF_TXT","2_PDF插入文字注释次数");
				MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
				synchronized (muPdfPage){
					if(muPdfPage != null){
						pageHandle = muPdfPage.getPageHandle();
					}
					if(pageHandle == 0){
						return -1;
					}
					Log.d("iAppPDF.so", "insertAnnotByPos");
					// busy-wait until the progress bar is idle
					while(IAppPDFActivity.progressBarStatus!=0){
						
					}
					MuPdfDocument.insertAnnotByPos(documentHandle, pageNum, pageHandle, x, y, content, author, keycode, annotInfo,null); 
					Log.d("iAppPDF.so", "insertAnnotByPos1");
					EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).processPage(pageNum).release();
				}
				Log.d("iAppPDF.so", "insertAnnotByPos2");
			} else {
				return -1;
			}
		} catch (Exception e){
			return -1;
		} 
		return 0;
	}
	
	
	
	/**
	 * The hit test runs over a square 30 units on a side centred on the point. For x=100 and y=200
	 * it asks native for annotations with top 185, bottom 215, left 85 and right 115. The first
	 * Text hit is returned at once. Otherwise the order is Sound, Sign, Postil, Stamp, AddSeal,
	 * Convert2Signature. Within one subtype the last handle in the array wins, because each match
	 * overwrites the one before. Other subtypes are ignored, and -1 means nothing matched or an
	 * exception was thrown.
	 */
	public long getAnnotHandle(int pageNum, float x, float y){
		long soundPoint = 0;
		long signPoint = 0;
		long postilPoint = 0;
		long stampPoint = 0;
		long addSealPoint = 0;
		long convertPoint = 0;
		long pageHandle = 0;
		MuPdfPage muPdfPage = null;
		try {
			if(muPdfDocument != null){
				muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			}
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
					Log.v("tbz","getAnnotHandle::pageHandle = "+pageHandle);
				}
				if(pageHandle != 0){
					long[] annotHandles = MuPdfDocument.getAnnoInArea(pageHandle, y - 15, y + 15, x - 15, x + 15);					
					for(int i = 0; i < annotHandles.length; i++){
						long annotHandle = annotHandles[i];
						String annoType = MuPdfDocument.getAnnotSubType(annotHandle);
						Log.v("tbz","getAnnotHandle::v = "+annoType);
						if(annoType.equals("Text")){
							return annotHandle;
						} else if (annoType.equals("Sound")){
							soundPoint = annotHandle;
						} else if (annoType.equals("Sign")){
							signPoint = annotHandle;
						} else if (annoType.equals("Postil")){
							postilPoint = annotHandle;
						} else if (annoType.equals("Stamp")){
							stampPoint = annotHandle;
						} else if (annoType.equals("GoldGrid:AddSeal")){
							addSealPoint = annotHandle;
						} else if (annoType.equals("Convert2Signature")){
							convertPoint = annotHandle;
						}
					}
					// This chain fixes the priority among non-Text hits. If both a Stamp and a
					// Sound lie under the point, the Sound handle is returned.
					if(soundPoint != 0){
						return soundPoint;
					} else if (signPoint != 0){
						return signPoint;
					} else if (postilPoint != 0){
						return postilPoint;
					} else if (stampPoint != 0){
						return stampPoint;
					} else if (addSealPoint != 0){
						return addSealPoint;
					} else if (convertPoint != 0){
						return convertPoint;
					}
				}
			}
		} catch (Exception e){
			
		}
		return -1;
	}
	/**
	 * The page is stored in the muPdfPage field, not a local, so getPage returns it afterwards.
	 * The native rect lookup result is returned unchanged. It is -1 if the page handle is 0 or an
	 * exception is thrown.
	 */
	public long getAnnotHandleByRect(int pageNum, float top,float bottom,float left, float right){
		long pageHandle = 0;
		try {
			if(muPdfDocument != null){
				muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			}
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0){
					return MuPdfDocument.getAnnoByRect(pageHandle,top,bottom,left,right);
				}
			}
		} catch (Exception e){
			
		}
		return -1;
	}
	
	/**
	 * On failure this returns null rather than an empty array, so callers must check for null
	 * before iterating. The page is also stored in the field read by getPage.
	 */
	public long[] getAnnotHandleListByRect(int pageNum, float top,float bottom,float left, float right){
		long pageHandle = 0;
		try {
			if(muPdfDocument != null)
			{
				muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			}
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0){
					return MuPdfDocument.getAnnotationsByRect(pageHandle, top, bottom, left, right);
				}
			}
		}catch(Exception e){
			
		}
		return null;
	}
	
	public MuPdfPage getPage()
	{
		return muPdfPage;
	}
	
	/**
	 * Any native exception becomes a null return, the same value a caller sees for other failures.
	 */
	public synchronized byte[] getAnnotVerctorDataByte(long annotHandle){
		try {
			return MuPdfDocument.getAnnotVerctorDataByte(annotHandle);
		} catch(Exception e){
			
		}
		return null;
	}
	
	/**
	 * The page handle only decides whether to call native. The lookup itself passes the document
	 * handle and page index, not the page handle. The method returns -1 on a zero handle or an
	 * exception.
	 */
	public long getFieldInRect(int pageNum, float x, float y){
		long pageHandle = 0;
		MuPdfPage muPdfPage = null;
		try {
			if(muPdfDocument != null){
				muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			}
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0){
					return MuPdfDocument.getFieldInRect(documentHandle,pageNum, x, y);
				}
			}
		} catch (Exception e){
			
		}
		return -1;
	}
	
	/**
	 * For a zero page handle or any exception the result is the two-element array {-1, -1}.
	 * Otherwise native's array is returned as it comes.
	 */
	public long[] getSignatureInRect(int pageNum, float x, float y){
		long pageHandle = 0;
		MuPdfPage muPdfPage = null;
		long[] v = new long[2];
		try {
			if(muPdfDocument != null){
				muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
			}
			synchronized (muPdfPage){
				if(muPdfPage != null){
					pageHandle = muPdfPage.getPageHandle();
				}
				if(pageHandle != 0){
					return MuPdfDocument.getSignatureInRect(documentHandle,pageNum, x, y);
				} else {
					v[0] = -1;
					v[1] = -1;
					return v;
				}
			}
		} catch (Exception e){
			v[0] = -1;
			v[1] = -1;
			return v;
		}
	}
	
	/**
	 * A native exception becomes null, so callers cannot tell an error from a missing value. The
	 * same holds for the byte-range and subfilter getters below.
	 */
	public synchronized byte[] getSignatureContent(long signatureHandle){
		try {
			return MuPdfDocument.getSignatureContent(signatureHandle);
		} catch(Exception e){
			return null;
		}
	}
	
	public synchronized int[] getSignatureByteRange(long signatureHandle){
		try {
			return MuPdfDocument.getSignatureByteRange(signatureHandle);
		} catch(Exception e){
			return null;
		}
	}
	
	public synchronized String getSignatureSubfilter(long signatureHandle){
		try {
			return MuPdfDocument.getSignatureSubfilter(signatureHandle);
		} catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Unlike the getters around it, this has no catch, so native exceptions reach the caller.
	 */
	public synchronized void setSignatureInvalid(long signatureHandle, int invalid){
		MuPdfDocument.setSignatureInvalid(documentHandle,signatureHandle, invalid);
	}
	
	/**
	 * This and the field getters that follow have no try block, so any exception from native
	 * reaches the caller.
	 */
	public synchronized void setCheckFieldState(int index,long fieldHandle){
		MuPdfDocument.setCheckFieldState(documentHandle,index, fieldHandle);
	}
	
	/**
	 * The native result is cast to String[]; any other runtime type throws ClassCastException.
	 */
	public synchronized String[] getDataNameArr(long fieldHandle){
		return (String[]) MuPdfDocument.getDataNameArr(fieldHandle);
	}
	
	public synchronized int getFieldType(long fieldHandle){
		return MuPdfDocument.getFieldType(fieldHandle);
	}
	
	public synchronized int getFieldContentType(long fieldHandle){
		return MuPdfDocument.getFieldContentType(fieldHandle);
	}
	
	public synchronized String getFieldContentFormat(long fieldHandle){
		return MuPdfDocument.getFieldContentFormat(fieldHandle);
	}
	
	public synchronized String getFieldContent(long fieldHandle) {
		return MuPdfDocument.getFieldContent(fieldHandle);
	}
	
	/**
	 * The annotation getters from here on return null for strings and arrays, or -1 for numbers,
	 * when native throws.
	 */
	public synchronized String getAnnotAuthor(long annotHandle){
		try {
			return MuPdfDocument.getAnnotAuthor(annotHandle);	
		} catch (Exception e){
			
		}
		return null;
	}
	
	public synchronized String getAnnotSubType(long annotHandle){
		try {
			return MuPdfDocument.getAnnotSubType(annotHandle);	
		} catch (Exception e){
			return null;
		}
	}
	
	/**
	 * This reads the native annotation type, which is a separate call from the subtype that
	 * getAnnotSubType returns.
	 */
	public synchronized String getAnnotUnType(long annotHandle){
		try {
			return MuPdfDocument.getAnnotType(annotHandle);	
		} catch (Exception e){
			return null;
		}
	}
	public synchronized String getAnnotContent(long annotHandle){
		try {
			return MuPdfDocument.getAnnotText(annotHandle);
		} catch (Exception e){
			
		}
		return null;
	}
	
	public synchronized String getAnnotModifyTime(long annotHandle){
		try {
			return MuPdfDocument.getAnnotModifyTime(annotHandle);
		} catch (Exception e){
			
		}
		return null;
	}
	
	public synchronized String getAnnotCreateTime(long annotHandle){
		try {
			return MuPdfDocument.getAnnotCreateTime(annotHandle);
		} catch (Exception e){
			
		}
		return null;
	}
	
	public synchronized float[] getAnnotRect(long annotHandle){
		try {
			return MuPdfDocument.getAnnotRect(annotHandle);	
		} catch (Exception e){
			
		}
		return null;
	}
	public synchronized float[] getFieldRect(long annotHandle){
		try {
			return MuPdfDocument.getFieldRect(annotHandle);	
		} catch (Exception e){
			
		}
		return null;
	}
	public synchronized String getAnnotVerctorData(long annotHandle){
		try {
			return MuPdfDocument.getAnnotVerctorData(annotHandle);
		} catch(Exception e){
			
		}
		return null;
	}
	
	public synchronized String getAnnotInfo(long annotHandle){
		try {
			return MuPdfDocument.getAnnotInfo(annotHandle);
		} catch(Exception e){
			
		}
		return null;
	}
	
	public synchronized String getAnnotSoundData(long annotHandle){
		try {
			return MuPdfDocument.getAnnotSoundData(annotHandle);
		} catch(Exception e){
			
		}
		return null;
	}
	
	public synchronized byte[] getAnnotSoundDataRaw(long annotHandle){
		try {
			return MuPdfDocument.getAnnotSoundRaw(annotHandle);
		} catch(Exception e){
			
		}
		return null;
	}
	
	/**
	 * A native failure gives -1, as with the channel and bits-per-sample getters below.
	 */
	public synchronized int getAnnotSoundRate(long annotHandle) {
		try {
			return MuPdfDocument.getAnnotSoundRate(annotHandle);
		} catch(Exception e){
			
		}
		return -1;
	}
	
	public synchronized int getAnnotSoundChannels(long annotHandle) {
		try {
			return MuPdfDocument.getAnnotSoundChannels(annotHandle);
		} catch(Exception e){
			
		}
		return -1;
	}
	
	public synchronized int getAnnotSoundBitspersample(long annotHandle) {
		try {
			return MuPdfDocument.getAnnotSoundBitspersample(annotHandle);
		} catch(Exception e){
			
		}
		return -1;
	}
	
	/**
	 * The image size comes from decoding bounds only, not pixels. A 200 by 100 image at scale 0.5
	 * is placed as 100 by 50 at every position. One annotation JSON of type Sign, with
	 * IAppPDFActivity.userName as author, is shared by all positions. An empty list returns 0 and
	 * inserts nothing. An exception part-way, such as a page number that does not parse, returns
	 * -1 and keeps the earlier inserts. The method does not redraw.
	 */
	public synchronized int insertImageByPos(String userName, float scale, List<SignaturePosition> points) {
		try {
			File imgFile = new File(userName);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(userName, opts);
			opts.inJustDecodeBounds = false;
			
			float w = opts.outWidth * scale;
			float h = opts.outHeight * scale;
			String annoType = "Sign";
			String annotInfo = annotInfo2Json(annoType, IAppPDFActivity.userName, imgFile.getName());
			
			
			Log.v("tbz", "signPos size = "+points.size());
			
			for(int i=0;i<points.size();i++)	{
				Log.v("tbz", "i = "+i);
				SignaturePosition pos = points.get(i);
				Log.v("tbz", "muPdfPage2");
				// The page number comes in as a string, so a value that is not numeric throws
				// NumberFormatException, which the catch turns into -1.
				int numInt=Integer.parseInt(pos.getSignature_page_num());
				Log.v("tbz", "muPdfPage1");
				MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(numInt);
				Log.v("tbz", "muPdfPage");
				synchronized (muPdfPage) {
					Log.v("tbz", "insert start");
					long pageHandle = muPdfPage.getPageHandle();
					MuPdfDocument.insertImageByPos(documentHandle, numInt, pageHandle, pos.getSignature_x(), pos.getSignature_y(), w, h, userName, imgFile.getName(), IAppPDFActivity.userName, annotInfo,null); 
					Log.v("tbz", "insert end");
				}
				
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Every page is searched for signature annotations matching fieldName, and the scaled image is
	 * centred on each one. A match on any page inserts an image there, so one field name can
	 * produce several images. The whole document is redrawn once at the end, and any exception
	 * gives -1.
	 */
	public synchronized int insertImageInField(String userName, String fieldName, float scale) {
		try {
			File imgFile = new File(userName);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(userName, opts);
			opts.inJustDecodeBounds = false;
			
			float w = opts.outWidth * scale;
			float h = opts.outHeight * scale;
			String annoType = "Sign";
			String annotInfo = annotInfo2Json(annoType, IAppPDFActivity.userName, imgFile.getName());
			
			final int num = muPdfDocument.getPageCount();
			for(int n = 0; n < num; n++){
				MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(n);
				synchronized (muPdfPage){
					long pageHandle = muPdfPage.getPageHandle();
					long[] annotHandles = MuPdfDocument.getAnnotSignatures(muPdfPage.getPageHandle(), fieldName);
					Log.d("Alden", "annotHandles11:" + annotHandles.length);
					for(int i = 0; i < annotHandles.length; i++){
						long annotHandle = annotHandles[i];
						float[] rect = MuPdfDocument.getAnnotRect(annotHandle);
						Log.d("Alden", "annotRect:" + rect.toString());
						// The centre is the midpoint of the rect corners. For the rect [100, 200,
						// 300, 260] the centre is (200, 230). A 150 by 80 image then goes to
						// x=125, y=190. If the image were 500 wide, w/2 = 250 exceeds 200, so x
						// stays 0.
						float currCenterX = (rect[0] + rect[2])/2;
						float currCenterY = (rect[1] + rect[3])/2;
						
						// center the image on the field, clamped at the page origin
						float x = 0;
						float y = 0;
						
						if(w/2 <= currCenterX) {
							x = currCenterX - w/2;
						}
						
						if(h/2 <= currCenterY){
							y = currCenterY - h/2;
						}
						
						MuPdfDocument.insertImageByPos(documentHandle, n, pageHandle, x, y, w, h, userName, imgFile.getName(), IAppPDFActivity.userName, annotInfo, null); 
						
					}
				}
			}
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).process().release();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Every page is searched for textContent, and the image, at the given width and height, is
	 * centred on each hit. All hits on all pages get an image. The whole document is redrawn once,
	 * and any exception gives -1.
	 */
	public synchronized int insertImageInText(String userName, String textContent, float imgWidth, float imgHeight) {
		try {
			File imgFile = new File(userName);
			
			float w = imgWidth;
			float h = imgHeight;
			String annoType = "Sign";
			String annotInfo = annotInfo2Json(annoType, IAppPDFActivity.userName, imgFile.getName());
			
			final int num = muPdfDocument.getPageCount();
			for(int n = 0; n < num; n++){
				MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(n);
				synchronized (muPdfPage){
					long pageHandle = muPdfPage.getPageHandle();
					List<RectF> rectFs = muPdfPage.searchText(textContent);
					Log.d("Alden", "textRectF:" + rectFs.size());
					for(int i = 0; i < rectFs.size(); i++){
						
						// The hit's centre is its rect's midpoint. For the rect left 40, right
						// 120, top 300, bottom 320 the centre is (80, 310). A 60 by 40 image is
						// then placed at x=50, y=290.
						float currCenterX = (rectFs.get(i).left + rectFs.get(i).right)/2;
						float currCenterY = (rectFs.get(i).top + rectFs.get(i).bottom)/2;
						
						Log.v("tbz","centerX = "+currCenterX+"centerY = "+currCenterY);
						
						// center the image on the found text, clamped at the page origin
						float x = 0;
						float y = 0;
						
						if(w/2 <= currCenterX) {
							x = currCenterX - w/2;
						}
						
						if(h/2 <= currCenterY){
							y = currCenterY - h/2;
						}
						Log.v("tbz","x = "+x+", y = "+y);
						
						MuPdfDocument.insertImageByPos(documentHandle, n, pageHandle, x, y, w, h, userName, imgFile.getName(), IAppPDFActivity.userName, annotInfo, null); 
						
					}
				}
			}
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).process().release();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Only native content changes here; there is no redraw.
	 */
	public synchronized int updateAnnotContent(long annotHandle, String label){
		try {
			MuPdfDocument.updateAnnot(annotHandle, label);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * After moving the annotation the whole document is redrawn. updateSignatureRect redraws only
	 * pageNum.
	 */
	public synchronized int updateAnnotRect(long annotHandle, int pageNum, float x, float y){
		try {
			
			MuPdfDocument.updateAnnotRect(documentHandle, annotHandle, pageNum, x, y);
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).process().release();
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	public synchronized int updateSignatureRect(long annotHandle, int pageNum, float x, float y){
		try {
			MuPdfDocument.updateImageRect(documentHandle, annotHandle, pageNum, x, y);
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).processPage(pageNum).release();
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * The same upper page check as the batch image inserts is applied, then createTime is
	 * forwarded. The method returns 0 right after the native call and does not redraw; refreshPage
	 * or refreshDocument does that.
	 */
	public int insertAnnotByPosBat(String author, String content, int pageNum, float x, float y,String createTime, String keycode){
		long pageHandle = 0;
		String annoType = "Text";
		String annotInfo = annotInfo2Json(annoType, author, "");	
		
		try {
			if(pageNum > muPdfDocument.getPageCount() - 1){
				return -1;
			}
			// The content is encoded with the platform default charset and decoded as UTF-8.
			// Android's default is UTF-8, so the text passes through unchanged there.
			String text = new String(content.getBytes(), "UTF-8");
			if(muPdfDocument != null){
				MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNum);
				synchronized (muPdfPage){
					if(muPdfPage != null){
						pageHandle = muPdfPage.getPageHandle();
					}
					if(pageHandle != 0){
						MuPdfDocument.insertAnnotByPos(documentHandle, pageNum, pageHandle, x, y, text, author, keycode, annotInfo,createTime); 
						return 0;
					}
				}
			} else {
				return -1;
			}
		} catch (Exception e){
			
		} 
		return -1;
	}
	
	/**
	 * The reset event is processed for the whole document rather than one page.
	 */
	public void refreshDocument(){
		EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).process().release();
}
	
	/**
	 * A pooled scroll event moves the view to page index, then is released.
	 */
	public void gotoPage(int index){
		EventPool.newEventScrollTo((AbstractViewController) viewerActivityController.getDocumentController(), index).process().release();
	}
	

	
	
	/**
	 * For each signature annotation matching keycode on every page, a vector is inserted into that
	 * annotation's rect. The rect [50, 60, 250, 160] gives position (50, 60) and size 200 by 100.
	 * userName fills native's line slot and vector_info its key slot, and IAppPDFActivity.userName
	 * is the author. The method returns 0 even when nothing matched and does not redraw.
	 */
	public int insertVector(String keycode, String userName, String vector_info){
		try{
		final int num = muPdfDocument.getPageCount();
		for(int n = 0; n < num; n++){
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(n);
			synchronized (muPdfPage){
				long pageHandle = muPdfPage.getPageHandle();
				long[] annotHandles = MuPdfDocument.getAnnotSignatures(muPdfPage.getPageHandle(), keycode);
				Log.d("Alden", "annotHandles:" + annotHandles.length);
				for(int i = 0; i < annotHandles.length; i++){
					long annotHandle = annotHandles[i];
					float[] rect = MuPdfDocument.getAnnotRect(annotHandle);
					Log.d("Alden", "annotRect:" + rect.toString());
					String annotInfo = annotInfo2Json("Sign", IAppPDFActivity.userName, "");
					MuPdfDocument.insertVectorByPos(documentHandle, n, pageHandle, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1], IAppPDFActivity.userName, userName, vector_info, annotInfo,null,IAppPDFActivity.isSaveVector);
				}
			}
		}
		} catch (Exception e){
        	return -1;
		}
		
		return 0;
	}
	
	/**
	 * Nothing happens when type is Convert2Signature. For any other type the image is inserted
	 * with its absolute path, and that page is redrawn only if its handle is nonzero. The type
	 * string goes straight into the annotation JSON.
	 */
	public void insertImageByPosWithType(int pageNumber, File image_file, float x, float y, float image_width, float image_height, String type){
		long pageHandle = 0;
       	String annotInfo = annotInfo2Json(type, IAppPDFActivity.userName, image_file.getName());
       	if(!type.equals("Convert2Signature")){
       		if (muPdfDocument != null) {
				
	    		MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNumber);
	    		synchronized (muPdfPage){
	    			if(muPdfPage != null){
						pageHandle = muPdfPage.getPageHandle();
					}   
					if(pageHandle != 0l){
		    			MuPdfDocument.insertImageByPos(documentHandle,pageNumber, pageHandle, x, y, image_width, image_height, image_file.getAbsolutePath(), image_file.getName(),IAppPDFActivity.userName, annotInfo,null);
		    			refreshPage(pageNumber);
					}
        		}
			}
		}
       	}
	
	public boolean getSignFlag(){
		return MuPdfDocument.getSignFlag(documentHandle);
	}
	/**
	 * For each signature annotation matching keycode on every page, native insertSignature
	 * receives that rect as position and size, plus the image, filePath, pinString, certData and
	 * type. The annotation JSON uses type Widget. The method returns 0 even when no field matched,
	 * and -1 if any exception stops the loop.
	 */
	public int insertSignature(String imageFilePath,String keycode, String filePath,String pinString, byte[] certData,int type){
		try{
		
		File imgFile = new File(imageFilePath);
		String annoType = "Widget";
			String annotInfo = "";
			annotInfo = annotInfo2Json(annoType, IAppPDFActivity.userName, imgFile.getName());
			
		final int num = muPdfDocument.getPageCount();
		Log.d("Alden", "pageCount:" + num);
		for(int n = 0; n < num; n++){
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(n);
			synchronized (muPdfPage){
				long pageHandle = muPdfPage.getPageHandle();
				long[] annotHandles = MuPdfDocument.getAnnotSignatures(muPdfPage.getPageHandle(), keycode);
				Log.d("Alden", "annotHandles:" + annotHandles.length);
				for(int i = 0; i < annotHandles.length; i++){
					long annotHandle = annotHandles[i];
					float[] rect = MuPdfDocument.getAnnotRect(annotHandle);
					Log.d("Alden", "annotRect:" + rect.toString());
					MuPdfDocument.insertSignature(documentHandle, n, pageHandle, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1], imageFilePath, imgFile.getName(), IAppPDFActivity.userName, annotInfo,filePath,pinString,certData,type);
				}
			}
		}
		} catch (Exception e){
			return -1;
		}
		return 0;
	}
	
	/**
	 * Pages are scanned in order, and the method returns 0 as soon as one page's native result is
	 * 0. Otherwise it returns the last page's result. With page results 5, 0 and 7 it returns 0
	 * after the second page, and a document with no pages returns 1.
	 */
	public long hasField(String keycode){
		long annotHandle = 1;
		final int num = muPdfDocument.getPageCount();
		for(int n = 0; n < num; n++){
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(n);
			synchronized (muPdfPage){
				annotHandle = MuPdfDocument.hasField(muPdfPage.getPageHandle(), keycode);
				Log.d("Alden", "hasField:" + annotHandle);
				if(annotHandle == 0){
					return annotHandle;
				}
			}
		}
		return annotHandle;
	}
	
	/**
	 * This asks native once for the whole document, unlike hasField's page-by-page scan, and
	 * returns that native value.
	 */
	public long hasFieldInDocument(String keycode){
		long annotHandle = 1;
		annotHandle = MuPdfDocument.hasFieldInDocument(documentHandle, keycode);
		Log.d("Alden", "hasField:" + annotHandle);
		if(annotHandle == 0){
			return annotHandle;
		}
		return annotHandle;
	}
	
	/**
	 * The analytics event is recorded before saving, so a failed save is still counted. An
	 * exception gives -1.
	 */
	public synchronized int saveDocument(){
		try {
			MobclickAgent.onEvent(viewerActivity,"pdf_saved_count","2_PDF保存次数");
			MuPdfDocument.save(documentHandle);
		} catch (Exception e){
			return -1;
		}
		return 0;
	}
	
	public synchronized int updateVector(String vectorInfo, String line, int pageNumber, long annotHandle){
		try {
			MuPdfDocument.updateVector(documentHandle, annotHandle, pageNumber, line, vectorInfo);
		} catch (Exception e){
			return -1;
		}
		return 0;
	}
	
	/**
	 * The document is written to savePath through the shared document handle. An exception gives
	 * -1.
	 */
	public synchronized int saveAsDocument(String savePath){
		try {
			MobclickAgent.onEvent(viewerActivity,"pdf_save_as_count","2_PDF另存次数");
			MuPdfDocument.saveAs(documentHandle, savePath);
		} catch (Exception e){
			return -1;
		}
		return 0;
	}
	
	/**
	 * Native deleteImage removes images matching the author, then the whole document is redrawn.
	 * An exception gives -1.
	 */
	public synchronized int deleteSignature(String author){
		try{
			MuPdfDocument.deleteImage(documentHandle, author);
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).process().release();
		} catch (Exception e){
			return -1;
		}
		return 0;
	}
	
	/**
	 * Asking to delete Stamp also deletes Postil annotations by the same author first. A null type
	 * throws inside the try, so the method returns -1.
	 */
	public int deleteAnnotWithAuthor(String type, String author){
		try{
			if(type.equals("Stamp")){
				MuPdfDocument.deleteAnnotWithAuthor(documentHandle,"Postil", author);
			}
			MuPdfDocument.deleteAnnotWithAuthor(documentHandle,type, author);
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).process().release();
		} catch (Exception e){
			return -1;
		}
		return 0;
	}
	/**
	 * The second argument is passed to native in the author position, with the same
	 * Stamp-then-Postil rule and whole-document redraw as deleteAnnotWithAuthor.
	 */
	public int deleteAnnotWithAuthorNew(String type, String annotHandle){
		try{
			if(type.equals("Stamp")){
				MuPdfDocument.deleteAnnotWithAuthor(documentHandle,"Postil", annotHandle);
			}
			MuPdfDocument.deleteAnnotWithAuthor(documentHandle,type, annotHandle);
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).process().release();
		} catch (Exception e){
			return -1;
		}
		return 0;
	}
	
	/**
	 * With a null document this returns 0 without deleting. There is no redraw.
	 */
	public synchronized int deleteOneSignature(long annotHandle){
		try{
			Log.d("Alden", "muPdfDocument:" + muPdfDocument);
			if(muPdfDocument != null) {
				MuPdfDocument.deleteOneImage(annotHandle);
			}
			Log.d("Alden", "deleteOneImage:" + annotHandle);
		} catch (Exception e){
			return -1;
		}
		return 0;
	}
	
	/**
	 * The three strings are passed in turn as deleteImage's second argument. If the first call
	 * throws, the rest are skipped and -1 is returned. There is no redraw.
	 */
	public synchronized int deleteAllSignature(){
		try{
			MuPdfDocument.deleteImage(documentHandle, "Postil");
			MuPdfDocument.deleteImage(documentHandle, "Stamp");
			MuPdfDocument.deleteImage(documentHandle, "Text");
		} catch (Exception e){
			return -1;
		}
		return 0;
	}
	
	
	
	
	/**
	 * The whole file is read into memory in 4096-byte chunks. The result is null on any exception,
	 * such as a missing file.
	 */
	protected static byte[] getByte(String fileName) {        
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteOPStream = null;
        byte[] bytes = null;
        try {
        	fileInputStream = new FileInputStream(fileName); // 创建文件数据输入流对象  
        	byteOPStream = new ByteArrayOutputStream(4096);   //创建内存字节数组输出流  
            byte[]  b = new byte[4096];    // 创建搬运工具    
            int len=0;                                   
            while ((len=fileInputStream.read(b)) !=-1) {//读到-1时没有更多数据
                byteOPStream.write(b, 0, len);
            }  
            fileInputStream.close();   //释放资源   
            byteOPStream.close();    //释放资源  
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns every
            // byte collected.
            bytes = byteOPStream.toByteArray();
            // This logs the array's default identity string, not its contents.
            Log.i("byteArray", bytes+"");
        } catch (Exception e) {  
            e.printStackTrace();  
            if (null != fileInputStream) {  
                try {
                	fileInputStream.close();
                } catch (IOException e1) {
                	e1.printStackTrace();
				}
            }  
            
            if (null != byteOPStream) {  
                try {
                	byteOPStream.close();
                } catch (IOException e1) {
                	e1.printStackTrace();
				}
            }  
        }  
       
		return bytes;  
    }
	

	
	/**
	 * The text goes through the same default-charset-to-UTF-8 round trip as the text annotations.
	 * The field is then set and its page redrawn.
	 */
	public void setFieldEditContent(long fieldHandle, String content, int pageNum) {
		final String texFormat = "UTF-8";
		try {
			String text = new String(content.getBytes(), texFormat);
			MuPdfDocument.setFieldEditContent(documentHandle, fieldHandle, text, pageNum);
			EventPool.newEventReset((AbstractViewController) viewerActivityController.getDocumentController(), null, true).processPage(pageNum).release();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This is the same as setFieldEditContent but without a page index and without a redraw.
	 */
	public void setFieldContent(long fieldHandle, String content) {
		final String texFormat = "UTF-8";
		try {
			String text = new String(content.getBytes(), texFormat);
			MuPdfDocument.setFieldContent(documentHandle, fieldHandle, text);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The buffer is sized from file.length(), and a single read fills it. Base64.DEFAULT output
	 * includes line breaks.
	 */
	public String encodeBase64File(String path) throws Exception {
   	 File  file = new File(path);
   	 FileInputStream inputFile = new FileInputStream(file);
   	 byte[] buffer = new byte[(int)file.length()];
   	 inputFile.read(buffer);
   	 inputFile.close();
   	 return Base64.encodeToString(buffer, Base64.DEFAULT);
   	 
   	 }
	
	/**
	 * The native call inserts the page at index; no redraw is queued.
	 */
	public void addBlankPage(int index) {
		MuPdfDocument.insertBlankPage(documentHandle, index);	
	}
	
	/**
	 * The decoded bytes are written to path through a buffered stream, and an existing file is
	 * replaced. Decoding or IO errors reach the caller.
	 */
	public void decoderBase64File(String code, String path) throws Exception {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
		byte[] baseByte = Base64.decode(code, Base64.DEFAULT);
		fos = new FileOutputStream(path);
		bos=new BufferedOutputStream(fos);
		bos.write(baseByte);
		//The flush() method flushes this stream by writing any buffered output to the underlying stream.
	    bos.flush();
	    bos.close();
		fos.flush();
		fos.close();
	}
	
	/**
	 * This builds a JSON object with three keys: type, author and filename. On Android, putting a
	 * null value removes the key, so a null author leaves no author field. If a JSONException
	 * occurs the result is an empty string.
	 */
	public String annotInfo2Json(String type, String author, String filename){
		String jsonresult = "";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", type);
			jsonObject.put("author", author);
			jsonObject.put("filename", filename);
			jsonresult = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
        } 
		return jsonresult;
	}
	
	/**
	 * The result has three slots: type, author, filename. A missing key or malformed JSON stops at
	 * that point and leaves the remaining slots null. For example, JSON without author gives
	 * [type, null, null].
	 */
	public String[] parseAnnotInfo2String(String annotInfo){
		String[] jsonresult = new String[3];
		try {
			JSONObject jsonObject = new JSONObject(annotInfo);
			jsonresult[0] = jsonObject.getString("type");
			jsonresult[1] = jsonObject.getString("author");
			jsonresult[2] = jsonObject.getString("filename");
		} catch (JSONException e) {
			e.printStackTrace();
        } 
		return jsonresult;
	}
	
	/**
	 * The native call receives the shared document handle and outPwd.
	 */
	public void encryptionDocument(String outPwd) {
		MuPdfDocument.encryptionDocument(documentHandle, outPwd);
	}
}
