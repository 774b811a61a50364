package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.ebensz.eink.api.PennableLayout;
import com.ebensz.epen.Strokes;
import com.ebensz.widget.ExportData;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.common.settings.AppSettings;
import com.almetix.iapppdf.common.settings.types.PageAlign;
import com.almetix.iapppdf.common.settings.types.ToastPosition;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.common.AlmetixSignMethod;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.core.Page;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.emdev.ui.uimanager.IUIManager;
import com.almetix.iapppdf.emdev.utils.LengthUtils;
import com.almetix.iapppdf.ui.viewer.viewers.GLView;
import com.almetix.iapppdf.ui.viewer.views.PageViewZoomControls;
import com.almetix.iapppdf.ui.viewer.views.SearchControls;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.kinggridsign.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant{
	
	public static int delVertorFlag = 0;
	public static final DisplayMetrics DM = new DisplayMetrics();
	private Toast pageNumberToast;
	public IView view;

	private PageViewZoomControls zoomControls;
	private SearchControls searchControls;

	/**
	 * 标记位，标记是否使用T9手写屏幕
	 */
	public boolean isEbenT9 = false;
	
	public PDFEditManager pdfEditManager;
	
	private OnPageChangeListener pageChangeListener = null;
	private boolean onTouchPageFlag = false;
	public static String userName = "admin";
	public static float actWidth = 0f,actHeight = 0f;
	public static int rotate = 0;
	public static float imagezoom = 0f;
	private Toast zoomToast;
	public static boolean isSound=false;
	public static boolean isFinger=false;
	public static boolean isAnnotation=false;
	public int insertPageNo;
	public Object handwriteView;
	private PennableLayout mPennable;
	private View text_rect_options_view;
	public static boolean isSaveVector = true;
	MyHandler myHandler = new MyHandler(this);
	public static int progressBarStatus = 0;
	
	
	public void currentPageChanged(String pageText, String bookTitle) {
		if(LengthUtils.isEmpty(pageText)) return;
		AppSettings app = AppSettings.current();
		if (!isEbenT9)
		{
			if (IUIManager.instance.isTitleVisible(this) && app.pageInTitle) {
				if(onTouchPageFlag&&pageChangeListener!=null) {
					// Only the part before "/" is passed on, so pageText is expected to contain
					// "/". If it does not, indexOf returns -1 and substring throws.
					pageChangeListener.onPageChange(pageText.substring(0,pageText.indexOf("/")));
				}
				// Whenever the page shows in the title, the toast branch is not used.
				getWindow().setTitle(new StringBuilder("(").append(pageText).append(") ").append(bookTitle).toString());
			} else if (app.pageNumberToastPosition != ToastPosition.Invisible) {
				if (pageNumberToast != null) {
					pageNumberToast.setText(pageText);
				} else {
					pageNumberToast = Toast.makeText(this, pageText, Toast.LENGTH_SHORT);
				}
				pageNumberToast.setGravity(app.pageNumberToastPosition.position, 0, 0);
				pageNumberToast.show();
			}
		}
	}
	
	public float getPageZoom() {
		return getController().getBookSettings().getZoom();
	}
	
	public void setPageZoom(float zoom) {
		getController().getZoomModel().setZoom(zoom);
		getController().getZoomModel().commit();
	}
	
	public void zoomChanged(float zoom) {
		// No zoom toast is shown while the zoom controls are visible, to avoid showing the level
		// twice.
		if (getZoomControls().isShown()) return;
		
		AppSettings app = AppSettings.current();
		if (app.zoomToastPosition == ToastPosition.Invisible)
			return;
		if (!isEbenT9)
		{
			String zoomText = String.valueOf(String.format("%.2f", zoom)) + "x";
			if (zoomToast != null) {
				zoomToast.setText(zoomText);
			} else
				zoomToast = Toast.makeText(this, zoomText, Toast.LENGTH_SHORT);
			zoomToast.setGravity(app.zoomToastPosition.position, 0, 0);
			zoomToast.show();
		}
	}
	
	private PageViewZoomControls getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new PageViewZoomControls(this, getController().getZoomModel());
			zoomControls.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		}
		return zoomControls;
	}
	
	protected SearchControls getSearchControls() {
		if (searchControls == null) {
			searchControls = new SearchControls(this);
		}
		return searchControls;
	}
	
	/**
	 * 标记位，标识是否使用EbenSDK
	 */
	public boolean isUseEbenSDK = false;

	protected void refreshDocument() {
		// A new PDFEditManager is built from the current intent and controller on every call, and
		// the field keeps only the latest one.
		pdfEditManager = new PDFEditManager(this.getIntent(),this,this.getController());
		pdfEditManager.refreshDocument();
	}
	
	protected void refreshPage(int pageNo) {
		pdfEditManager = new PDFEditManager(this.getIntent(),this,this.getController());
		pdfEditManager.refreshPage(pageNo);
	}
	
	protected int getPageCount() {
		return getController().getDocumentModel().getPageCount();
	}
	
	protected int getCurrentPageNo() {
		return getController().getDocumentModel().getCurrentDocPageIndex();
	}
	
	/**
	 * 一键保存所有签章
	 */
	public void saveAllSignAndDocument() {
		if(isUseEbenSDK)
		{
			pdfEditManager = new PDFEditManager(this.getIntent(),this,this.getController());
			if (mPennable != null && mPennable.isDataModified())
			{
				mPennable.setVisibility(View.GONE);
				// Identity transforms are set before export so that exported coordinates are in
				// unzoomed page space, matching bounds taken with getBounds(1.0f).
				mPennable.setTransform(new Matrix());
				mPennable.getTransform().setExportTransform(new Matrix());
				// This also suppresses the page and zoom toasts while the background save runs.
				isEbenT9 = true;
				showVectorDialog();
				new Thread(new Runnable() {
					@Override
					public void run() {
						int pageNos = getController().getDocumentModel().getPageCount();
						for(int i = 0 ; i < pageNos ; i++)
						{
							Page page = getController().getDocumentModel().getPageByDocIndex(i);
							RectF rectF = page.getBounds(1.0f);
							// Pages whose bounds no pen data intersects are skipped, so only pages
							// with writing get a vector annotation.
							if(mPennable.select(rectF, PennableLayout.SelectMode.INTERSECT).length == 0)
			                {
								continue;
			                }
							List<Point> points = new ArrayList<Point>(); 
							ExportData[] datas = mPennable.exportData(rectF);
							
							float current_rect_height = 0;
							RectF cut_rectF = null;
							if(i == 0)
							{
								cut_rectF = getController().getDocumentModel().getPageByDocIndex(0).getBounds(1.0f);
								current_rect_height = cut_rectF.bottom;
							}
			                else
			                {
			                	cut_rectF = getController().getDocumentModel().getPageByDocIndex(i - 1).getBounds(1.0f);
								// For pages after the first, the height is this page's bottom
								// minus the previous page's bottom. At zoom 1.0 this is the page's
								// own span, and it is used as the vertical scale divisor.
								current_rect_height = rectF.bottom - cut_rectF.bottom;
			                }
							
						    for(int j = 0 ; j < datas.length ; j++)
						    {
						      ExportData data = datas[j];
						      int color = data.getColor();
						      float width = data.getWidth();
						      Strokes strokes = (Strokes) data.getData();
						      AlmetixSignMethod.saveStringToFile(Arrays.toString(strokes.getPoints()), "mnt/sdcard/epen_points" + i + ".txt");
						      // Points are stored as x,y pairs, so k steps by 2 and the pressure
						      // index is k/2. For example, 6 values give k = 0, 2, 4 with states 0
						      // (start), 2 (middle) and -1 (end). A single pair gets state -1,
						      // because the end check runs after the start check.
						      for(int k = 0 ; k < strokes.getPoints().length - 1 ; k+=2){
						    	  
						    	  float x  = strokes.getPoints()[k];
						    	  
						    	  float y = 0f;
						    	  if(i == 0)
						    	  {
						    		  y = strokes.getPoints()[k + 1];
						    	  }
						    	  else
						    	  {
						    		  // On later pages y is shifted by the previous page's bottom
						    		  // so it becomes relative to this page. On the first page y
						    		  // is used as stored.
						    		  y = strokes.getPoints()[k + 1] -  cut_rectF.bottom;
						    	  }
						    	  
						    	  int state = 2;
						          if(k == 0) state = 0;
						          if(k == strokes.getPoints().length - 2) state = -1;
						          
						          Point point = new Point(x, y, color, state , 
						          	AlmetixSignMethod.getPointRadius(strokes.getPressures()[k/2],width));
						          points.add(point);
						      }
						    }
						    
						    // This refreshes the static actWidth, actHeight, rotate and imagezoom
						    // used in the next call.
						    getMuPDFInfo();
						    String vector =  AlmetixSignMethod.getVertorInfoByPoints(points , actWidth , actHeight, rotate , actWidth / view.getWidth() , actHeight / current_rect_height , DM.density , imagezoom);
						    AlmetixSignMethod.saveStringToFile(vector, "mnt/sdcard/epen_vector" + i + ".txt");
						    
						    // The flag is cleared before each insert, and message 45 is sent only
						    // after every page has been processed.
						    isSaveVector = false;							
							pdfEditManager.insertVectorByPos(vector, i, 0f, 0f, IAppPDFActivity.actWidth, IAppPDFActivity.actHeight, userName,"");
						}
						myHandler.sendEmptyMessage(45);
					}
				}).start();
			}
			else
			{
				saveDocument();
				Intent broadIntent = new Intent("com.almetix.iapppdf.broadcast.savesignfinish"); 
				sendBroadcast(broadIntent);
			}
		}
	}
	
	public boolean saveDocument() {
		pdfEditManager = new PDFEditManager(getIntent(),this,this.getController());
		pdfEditManager.saveDocument();
		
		Intent broadIntent = new Intent("com.almetix.iapppdf.broadcast.savepdf");
		broadIntent.putExtra("success", "TRUE");
		broadIntent.putExtra("userName", IAppPDFActivity.userName);
		broadIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendBroadcast(broadIntent); 
		return true;
	}
	
	/**
	 * 打开文本批注模式
	 */
	public void openTextAnnotation() {
		// The annotation modes are mutually exclusive: all flags are cleared before one is set.
		setAnnotOpeFalse();
		isAnnotation = true;
		if (!isEbenT9)
		{
			Toast.makeText( IAppPDFActivity.this, getResources().getString(R.string.note_add),Toast.LENGTH_SHORT).show();
		}
	}
	
	public void setAnnotOpeFalse() {
		isSound = false;
		isAnnotation = false;
		isFinger = false;
	}
	/**
	 * 打开录音批注模式
	 */
	public void openSoundAnnotation() {
		setAnnotOpeFalse();
		isSound = true;
		if (!isEbenT9)
		{
			Toast.makeText( IAppPDFActivity.this, getResources().getString(R.string.sound_add),Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 打开手写批注模式
	 */
	public void openFingerAnnotation() {
		setAnnotOpeFalse();
		isFinger = true;
		if (!isEbenT9)
		{
			Toast.makeText( IAppPDFActivity.this, getResources().getString(R.string.finger_add),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 取得文档矩阵在当前视野矩阵中的大小
	 * @param insertPageNo 页码
	 * @param rect 文档矩阵位置
	 * @return 屏幕上的矩形位置，页面不存在时各项均为-1
	 */
	private float[] getScreenRectByDocumentRect(int insertPageNo , float[] rect)
	{   float[] result = new float[4];
	    // The static actWidth and actHeight are overwritten here as a side effect, so later
	    // readers see the size of this page.
	    MuPdfDocument document = (MuPdfDocument) ((DecodeServiceBase ) getController().getDocumentModel().decodeService).document;
	    MuPdfPage muPdfPage= (MuPdfPage) document.getPage(insertPageNo);
	    actWidth=muPdfPage.getWidth();
	    actHeight=muPdfPage.getHeight();
	    float imagezoom =((GLView)view).getBase().getZoomModel().getZoom();
	    Page  page=getController().getDocumentModel().getPageByDocIndex(insertPageNo);
	    // An unknown page returns all -1, and callers must check for this before using the rect.
	    if(page==null){
	    	 result[0] = -1;
	         result[1] = -1;
	         result[2] = -1;
	         result[3] = -1;
	    	return result;
	    }
	    RectF rectF = page.getBounds(imagezoom);
	    float top = rectF.top;
	    float bottom = rectF.bottom;
        float left = rectF.left;
        float right = rectF.right;
        if((getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))==false){
        	 // Document units are scaled by the page's on-screen height divided by actHeight. For
        	 // example, a 792-unit page shown 1584 px tall gives a factor of 2.
        	 result[0] = rect[0]*(bottom - top) / actHeight- ((GLView)view).getScrollX();
    		}
    		else{
    		
    		// With height alignment and no horizontal scroll, getDelta() is added as the
    		// horizontal offset of the page. Otherwise the page's left edge is used.
    		if(((GLView)view).getScrollX()==0){
    			 result[0] = rect[0]*(bottom - top) / actHeight+ getDelta()- ((GLView)view).getScrollX();
    		
    		}
    		else
        result[0] = rect[0]*(bottom - top) / actHeight - (view.getView().getScrollX()-left);
    		}
   
        result[1] = rect[1]*(bottom - top) / actHeight-((GLView)view).getScrollY()+top;
        // The right and bottom edges are the width and height scaled by the same factor and added
        // to the left and top.
        result[2] = (rect[2]-rect[0])*(bottom - top) / actHeight + result[0];
        result[3] = (rect[3]-rect[1])*(bottom - top) / actHeight + result[1];
        Log.d("rect", "result : "+result[0]+","+result[1]+","+result[2]+","+result[3]);
		return result;
}
	/*******************************************矢量删除批注功能开始*****************************************************/
	/**
	 * view的隐藏时，手写的预览框也消失
	 */
	private void hiddenNoteRightOptions() {

		if (text_rect_options_view.getVisibility() == View.VISIBLE) {
			text_rect_options_view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 去掉起点落在给定矩形内的笔画，返回剩余的矢量信息
	 */
	public String cutVertorInfo(String oldVertorInfo, float x0, float y0,
			float x1, float y1) {
		// Each stroke block ends with "Q \n", so the input is split on that marker and every kept
		// block has it appended again. A block is dropped when its "m" (move-to) line, the
		// stroke's start point, lies inside the box. The two corners may come in either order, so
		// both orderings are tested on each axis. An empty input gives an empty result.
		String out = "";
		String[] inputQ = oldVertorInfo.split("Q \n");
		for (int i = 0; i < inputQ.length; i++) {
			boolean result = false;
			String[] lines = inputQ[i].split("\n");
			for (int j = 0; j < lines.length; j++) {
				String line = lines[j];
				System.out.println("每行数据：" + line);
				// Only lines containing " m" after the first character are parsed; the first two
				// space-separated fields are taken as x and y. A block with no such line is always
				// kept.
				if(line != null && !"".equals(line)&&line.indexOf(" m")>0)
				{
					double xx = Double.parseDouble(line.split(" ")[0]);
					double yy = Double.parseDouble(line.split(" ")[1]);
					if(x0 >= xx && xx >= x1){
						if(y0 >= yy && yy >= y1){
							result = true;
							break;
						}else if(y0 <= yy && yy <= y1){
							result = true;
							break;
						}
					}else if(x0 <= xx && xx <= x1){
						if(y0 <= yy && yy <= y1){
							result = true;
							break;
						}else if(y0 >= yy && yy >= y1){
							result = true;
							break;
						}
					}
				}
				// The decision is made on the last line of each block. If the block matched, the
				// break skips the last line, so nothing is appended.
				if(j == lines.length-1 && !result)
					out += inputQ[i] + "Q \n";
			}
		}
		return out;
	}
	
	/**
	 * 删除擦除区的可书写区域内矢量信息
	 */
	public class ClearVectorThread implements Runnable {
		private float erase_top, erase_bottom, erase_left, erase_right;
		public ClearVectorThread(float erase_top , 
				float erase_bottom , 
				float erase_left , 
				float erase_right){
			 this.erase_top = erase_top;
			 this.erase_bottom = erase_bottom;
			 this.erase_left = erase_left;
			 this.erase_right = erase_right;
		}
		public void run() {
			// This locks only on this runnable instance, so two erase threads are not serialized
			// against each other.
			synchronized (this) {
				long[] del_list = getAnnotHandleListByRect(erase_top, erase_bottom,
						erase_left, erase_right);
				Log.d("Kevin", "del_list currAnnotation : ");
				int count = 0 ;
				 ((AlmeTixView)handwriteView).lockView();
				for (int id = 0; id <del_list.length; id++) {
					// Entries equal to -1L are empty slots and are ignored.
					if(del_list[id] != -1L){
						delVertorFlag = 1;
						String authorname = pdfEditManager.getAnnotAuthor(del_list[id]);
						// Only annotations written by the current userName are changed or deleted.
						if (authorname.equals(userName)) {
							pdfEditManager.getPage().getHeight();
							String vector_data = pdfEditManager.getAnnotVerctorData(del_list[id]);
							pdfEditManager.getPage().getHeight();
							if(!TextUtils.isEmpty(vector_data)){
								float[] rect = pdfEditManager.getAnnotRect(del_list[id]);
								 Log.d("Kevin", "del_list currAnnotation : "+ del_list[id]);
								 if (!TextUtils.isEmpty(vector_data)) {
									Log.d("Kevin","del_list vector_data : " + vector_data.length());
									// 删除用户擦除矩形内的矢量信息
									float[] coord_leftbottom;
									float[] coord_righttop;
									// The choice of coordinate conversion follows page alignment,
									// the same split used in getScreenRectByDocumentRect.
									if(!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
							    	{
										coord_leftbottom=getInsertXY(erase_left ,erase_bottom, true, 0);
										coord_righttop =getInsertXY(erase_right , erase_top , true , 0);
							    	}
									else
									{ 
										coord_leftbottom=getInsertXYForSinglePage(erase_left ,erase_bottom, true, 0);
										coord_righttop =getInsertXYForSinglePage(erase_right , erase_top , true , 0);
									}
									// The erase corners are converted to annotation-local
									// coordinates: x is taken relative to the rect's left edge,
									// and y is flipped against its top (rect[3]).
									vector_data = cutVertorInfo(vector_data,
												coord_leftbottom[0]-rect[0],
												rect[3]-coord_leftbottom[1],
												coord_righttop[0]-rect[0],
												rect[3]-coord_righttop[1]);

									if (!TextUtils.isEmpty(vector_data)) {
										// The update is applied only while progressBarStatus is 0.
										// When it is skipped, count is not increased.
										if (progressBarStatus == 0) {
											pdfEditManager.getPage().getHeight();
											pdfEditManager.updateVector("", vector_data,
													insertPageNo, del_list[id]);
											count++;
										}
									} else {
										// 笔画全部被擦除时删除整条批注
										pdfEditManager.deleteOneSignature(del_list[id]);
										count++;
									}
								}
							}
							else{
								pdfEditManager.deleteOneSignature(del_list[id]);
								count++;
							}
						}
					}
				}
				// Message 2001 carries the page number so that page can be redrawn. Message 2004
				// is sent when annotations were found but none were changed.
				if(count!=0){
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("pageNo", insertPageNo);
					msg.setData(data);
					msg.what = 2001;
					myHandler.sendMessage(msg);
				}else if(del_list.length!=0){
					Message msg = new Message();
					msg.what=2004;
					myHandler.sendMessage(msg);
				}
			}
		}
	}
	
	
	public void doDeletePostilByErase(float erase_top , 
			float erase_bottom , 
			float erase_left , 
			float erase_right){
		
		// The progress dialog is shown before the worker starts.
		ClearVectorThread cvThread = new ClearVectorThread(erase_top, erase_bottom, erase_left, erase_right);
		showVectorDialog();
		 Thread thread = new Thread(cvThread);
         thread.start();
	}
	
	/*******************************************矢量删除批注功能结束*****************************************************/
}
