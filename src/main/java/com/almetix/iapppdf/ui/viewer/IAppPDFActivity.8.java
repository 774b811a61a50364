package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.common.settings.SettingsManager;
import com.almetix.iapppdf.common.settings.types.BookRotationType;
import com.almetix.iapppdf.common.settings.types.PageAlign;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.ui.viewer.viewers.GLView;
import com.almetix.iapppdf.ui.viewer.views.AdjustableSizeEditText;
import com.almetix.iapppdf.ui.viewer.views.SignManageView;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.signature.AlmetixSignConfig;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant
{

	protected Context context;

	public static float screenWidth =0;
	public IView view;
	public static String userName = "admin";
	public PDFEditManager pdfEditManager;
	public static String companyName="";
	public static float actWidth = 0f;
	public static float actHeight = 0f;
	public static float imagezoom = 0;	
	public boolean canLockScreen = false;

	public int insertPageNo;

	public Object handwriteView;
	private AlmetixSignConfig almetixSignConfig;
	private String kgSignSizeName = "penMaxSize";
	private String kgSignColorName = "penColor";
	private String kgSignTypeName = "penType";

	// Packs the bitmap into RGB bytes; transparent pixels become white
	private byte[] getImageData(Bitmap b)
	{
		int w = b.getWidth();
		int h = b.getHeight();

		// The size w*h*3 is an int product; very large bitmaps can overflow it before the array is
		// allocated.
		byte[] buffer = new byte[w * h * 3];
		int data;

		int offset = 0;

		for (int i = 0; i < h; i++)
		{
			for (int j = 0; j < w; j++)
			{
				data = b.getPixel(j, i);
				// Only fully transparent pixels (value 0) are replaced with white; partly
				// transparent pixels keep their RGB and lose their alpha.
				if (data == Color.TRANSPARENT)
					data = Color.rgb(255, 255, 255);
				// Each pixel takes 3 bytes in R, G, B order, rows top to bottom, so a 10x4 bitmap
				// yields 120 bytes; alpha is dropped.
				buffer[offset]     = (byte)((data >> 16) & 0xFF);
				buffer[offset + 1] = (byte)((data >> 8) & 0xFF);
				buffer[offset + 2] = (byte)((data >> 0) & 0xFF);

				offset += 3;
			}
		}
		return buffer;
	}

	private float getDelta()
	{
		float aspectRatio = getController().getDocumentModel().getCurrentPageObject().getAspectRatio();
		// Half of the horizontal space the current page leaves unused when scaled to the view
		// height; for a 1000x1600 view and aspect 0.5 the delta is (1000-800)/2 = 100. It is
		// negative when the page is wider than the view.
		float delta = (view.getWidth() - (aspectRatio * (float)view.getHeight())) / 2;
		return delta;
	}
	private View handwriteLayout;
	public boolean isLocked = false;

	private void clearHandwriteSignInfo(){
		float width = 10;
		int color = 0xFF000000;
		int type = 0;
		if(almetixSignConfig!=null){
			width = almetixSignConfig.getPenMaxSizeFromXML(kgSignSizeName);
			color = almetixSignConfig.getPenColorFromXML(kgSignColorName);
			type = almetixSignConfig.getPenTypeFromXML(kgSignTypeName);
		}else{
			width = 31.949999f;
			color = 0xFF000000;
			type = 0;
			Log.v("IAppPDFActivity", "almetixSignConfig is null, peninfo change to default");
		}
		setPenInfo(width, color, type);
	}

	public long currAnnotation;

	private View text_rect_options_view;
	private AdjustableSizeEditText adjustableSizeEditText;
	public void doAddAnnotationRectForEben(float view_x, float view_y)
	{
		// While the text options panel is showing, new taps are ignored so the annotation being
		// edited is not replaced.
		if(text_rect_options_view.getVisibility() == View.VISIBLE)
		{
			Log.v("tbz", "text_rect_options_view VISIBLE");
			return;
		}

		hiddenSignEditView();

		if(pdfEditManager == null)
		{
			pdfEditManager = new PDFEditManager(getIntent(), this, getController());
		}
		float[] documentXY = null;
		if(!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT))
			documentXY = getInsertXY(view_x, view_y, true, 0);
		else
			documentXY = getInsertXYForSinglePage(view_x, view_y, true, 0);
		// A -1 x coordinate means the tap missed every page; this check must come before
		// documentXY is used as a page position.
		if(documentXY[0]==-1)
		{
			Log.v("tbz", "documentXY[0] == -1f");
			return; 
		}

		currAnnotation = pdfEditManager.getAnnotHandle(insertPageNo, documentXY[0], documentXY[1]);
		if(currAnnotation!=-1)
		{
			String annotSubType = pdfEditManager.getAnnotSubType(currAnnotation);
			String authorName = pdfEditManager.getAnnotAuthor(currAnnotation);
			String annotInfo = pdfEditManager.getAnnotInfo(currAnnotation);

			String author_Name = "";
			if (!TextUtils.isEmpty(annotInfo))
			{
				String[] annotInfo_array = pdfEditManager.parseAnnotInfo2String(annotInfo);
				author_Name = annotInfo_array[1];
			}

			// Editing is allowed when either the annotation author or the author stored in its
			// info string matches the current user.
			if (!authorName.equals(userName) && !author_Name.equals(userName))
			{
				Toast.makeText(context, R.string.username_different_edit, Toast.LENGTH_SHORT).show();
			}
			else
			{
				float[] rectFloat = pdfEditManager.getAnnotRect(currAnnotation);
				Log.d("Kevin", "v_x : "+view_x+"    v_y : "+view_y);

				// Only Text and Sound annotations get the edit rectangle; other subtypes owned by
				// the user are ignored.
				if(annotSubType.equals("Text") || annotSubType.equals("Sound")) 
				{
					addEbenNoteRect(pdfEditManager, insertPageNo, rectFloat, annotSubType);
				}
			}
		} 
	}

	public void savePDFReadSettings()
	{
		SettingsManager.storeBookSettings(getController().getBookSettings());
	}

	public void clearPDFReadSettings()
	{
		SettingsManager.deleteAllBookSettings();
	}


	public void lockScreen() {
		// 如果文档中有旋转，则屏幕方向不改变； 
		if (getController().getBookSettings().rotation != BookRotationType.UNSPECIFIED)
		{
			canLockScreen = false;
		} else
		{
			canLockScreen = true;
			Display display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			boolean isPortrait = display.getWidth() < display.getHeight();
			if (isPortrait)
				SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.PORTRAIT);
			else
				SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.LANDSCAPE);
		}
	}

	public void setScreenPort()
	{
		SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.PORTRAIT);
	}

	public void setScreenLand()
	{
		SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.LANDSCAPE);
	}

	private void insertVectorAnnot(String vector_info)
	{
		float[] rect = ((AlmeTixView)handwriteView).getCoordinatesInfo();
		// rect is read as [top, bottom, left, right]: x comes from rect[2] and y from rect[0], and
		// the size uses rect[3]-rect[2] and rect[1]-rect[0].
		float[] insertXY = getInsertXY(rect[2], rect[0], true, 0);
		// -1 in the first slot means the point is not on a page, so nothing is inserted and the
		// handwriting state is left as it was.
		if (insertXY[0]==-1f)	return;

		float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
		// View pixel sizes are turned into page units by scaling with actWidth/view width and
		// dividing by the current zoom; at zoom 2 a 200 px stroke on a 1000 px view of a 600-unit
		// page becomes 200*600/1000/2 = 60.
		pdfEditManager.insertVectorByPos(vector_info, insertPageNo, insertXY[0], insertXY[1], (rect[3] - rect[2])*actWidth/view.getWidth()/imagezoom, (rect[1] - rect[0])*actWidth/view.getWidth()/imagezoom, userName ,"");

		pdfEditManager.refreshPage(insertPageNo); 
		// The pen is reset and the overlay hidden only after the page refresh, so the next stroke
		// starts from the configured defaults.
		isRunningOnOtherThread = false;
		float width = 10;
		int color = 0xFF000000;
		int styleType = 0;
		if(almetixSignConfig!=null){
			width = almetixSignConfig.getPenMaxSizeFromXML(kgSignSizeName);
			color = almetixSignConfig.getPenColorFromXML(kgSignColorName);
			styleType = almetixSignConfig.getPenTypeFromXML(kgSignTypeName);
		}else{
			width = 31.949999f;
			color = 0xFF000000;
			styleType = 0;
			Log.v("IAppPDFActivity", "almetixSignConfig is null, peninfo change to default");
		}
		setPenInfo(width, color, styleType);
		isLocked = false;
		// In T7 mode the handwriting layer stays visible and the screen stays locked between
		// insertions.
		if(!isSupportEbenT7Mode)
		{
			handwriteLayout.setVisibility(View.GONE);
			unLockScreen();
		}
		doClearHandwriteInfo();
		if(almetixSignListener!=null)
			almetixSignListener.onSaveSign();
		Log.v("tbz", "insert annot end");
	}
	
	public void openHandwriteAnnotation()
	{
		if(isSupportEbenT7Mode) {
			return;
		}

		isLocked = true;
		Log.d("Kevin", "MenuItem1 : "+isLocked);
		lockScreen();
		handwriteLayout.setVisibility(View.VISIBLE);
		handwriteLayout.bringToFront();
		float penWidth = getPenWidth();
		int penColor = getPenColor();
		int penType = getPenType();
		Log.d("Kevin", "penWidth : "+penWidth+", penColor : "+penColor+", penType: "+penType);
		if(handwriteView!=null)
		{
			((AlmeTixView)handwriteView).setPenColor(penColor);
			((AlmeTixView)handwriteView).setPenSize(penWidth);
			((AlmeTixView)handwriteView).setPenType(penType);
		}
	}


	private void deleteAnnotWithAuthor(String subType, String authorId)
	{
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		MuPdfPage muPdfPage = null;
		PDFEditManager pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		for (int i = 0; i < pageCount; i++)
		{
			muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
			long pageHandle = muPdfPage.getPageHandle();
			long[] annotHandles;
			// An empty authorId selects annotations from every author, filtered by subType unless
			// it is also empty; otherwise only that author's annotations are fetched and subType
			// is checked below.
			if (authorId.equals(""))
			{
				if (subType.equals(""))
				{
					annotHandles = MuPdfDocument.getAllAnnotations(pageHandle);
				}
				else
				{
					annotHandles = MuPdfDocument.getAllAnnotationsBySubType(pageHandle, subType);
				}
			}
			else
			{
				annotHandles = MuPdfDocument.getAnnotations(pageHandle, authorId);
			}

			for (int j = 0; j < annotHandles.length; j++)
			{
				String annotSubType = MuPdfDocument.getAnnotSubType(annotHandles[j]);
				String annotInfo = MuPdfDocument.getAnnotInfo(annotHandles[j]);
				Log.d("Kevin", "getAnnotInfo : "+annotInfo+" , "+annotSubType);
				String sub_Type = "";
				if (!TextUtils.isEmpty(annotInfo))
				{
					String[] annotInfo_array = pdfEditManager.parseAnnotInfo2String(annotInfo);
					sub_Type = annotInfo_array[0];
					// When an info string is present, its first field decides deletion;
					// "Convert2Signature" entries are deleted whatever subType was asked for.
					if (sub_Type.equals(subType) || sub_Type.equals("Convert2Signature"))
					{
						pdfEditManager.deleteOneSignature(annotHandles[j]);
					}
				}
				else
				{
					// Without an info string, a "Stamp" request also removes "Postil" annotations.
					if(subType.equals("Stamp") && annotSubType.equals("Postil"))
					{
						pdfEditManager.deleteOneSignature(annotHandles[j]);
					} else if (annotSubType.equals(subType))
					{
						pdfEditManager.deleteOneSignature(annotHandles[j]);
					}
				}
			}
		}
		// One document refresh after all pages are processed, rather than one per deletion.
		pdfEditManager.refreshDocument();
	} 

	public void deleteAllAnnotations(int type)
	{
		String annoType = null;
		String name = userName;
		switch (type)
		{
		case 1:
			annoType = "Stamp";
			break;
		case 2:
			annoType = "Text";
			break;
		case 3:
			annoType = "Sign";
			break;
		case 4:
			annoType = "Sound";
			break;
		default:
			break;
		}
		// Deletion is skipped while progressBarStatus is non-zero, and for type codes other than 1
		// to 4.
		if (annoType != null && progressBarStatus == 0)
		{
			deleteAnnotWithAuthor(annoType, name);
		}
	}

	public static int progressBarStatus = 0;
	private ViewGroup parentLayout;
	public boolean isSupportEbenT7Mode = false;
	protected class SignPosition
	{
		public int pageno;
		public int height;
		public float[] rect;

		public SignPosition() {}
	}
	protected List<SignPosition> getSignPositionInField(String fieldName)
	{
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		List<SignPosition> positions = new ArrayList<>();
		for(int i=0; i<pageCount; i++)
		{
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
			int height = muPdfPage.getHeight();
			long[] annotHandles = MuPdfDocument.getAnnotSignatures(muPdfPage.getPageHandle(),fieldName);
			Log.d("Kevin","getJsonData::annotHandles:"+annotHandles.length);
			for (int j = 0; j < annotHandles.length; j++)
			{
				float[] annotRect = MuPdfDocument.getAnnotRect(annotHandles[j]);
				SignPosition sp = new SignPosition();
				// Page numbers are stored 1-based, while the loop index is 0-based.
				sp.pageno = i+1;
				// The page height is stored with each rectangle so callers can convert between
				// top-down and bottom-up page coordinates.
				sp.height = height;
				sp.rect = annotRect;
				positions.add(sp);
			}
		}
		return positions;
	}
	protected List<SignPosition> getSignPositionInText(String textContent)
	{
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		List<SignPosition> positions = new ArrayList<>();
		for(int i=0; i<pageCount; i++)
		{
			MuPdfPage muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
			int height = muPdfPage.getHeight();
			List<RectF> textRectF = (List<RectF>) muPdfPage.searchText1(textContent);
			for (int j = 0; j < textRectF.size(); j++)
			{
				SignPosition sp = new SignPosition();
				sp.pageno = i+1;
				sp.height = height;
				sp.rect = new float[4];
				sp.rect[0] = textRectF.get(j).left;
				sp.rect[1] = textRectF.get(j).top;
				sp.rect[2] = textRectF.get(j).right;
				sp.rect[3] = textRectF.get(j).bottom;
				positions.add(sp);
			}
		}
		return positions;
	}


	public void insertPhotoIntoPDF(String imagePath, String fieldPhoto)
	{
		File signaturePhoto = new File(imagePath);
		if (!signaturePhoto.exists())
		{
			Log.d("Kevin", "图片文件不存在！");
			return;
		}

		if (progressBarStatus == 0)
		{
			String utf8String = null;
			try
			{
				// This decodes the platform-default bytes as UTF-8, so the result matches
				// fieldPhoto only when the default charset is UTF-8; on failure utf8String stays
				// null.
				utf8String = new String(fieldPhoto.getBytes(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
			long fieldHandle = pdfEditManager.hasFieldInDocument(utf8String);
			// The field is filled whenever the handle is anything but 1; a handle of 1 shows the
			// picture-region message instead.
			if (fieldHandle != 1)
			{
				pdfEditManager.insertImageInField(imagePath, fieldPhoto, false);
			}
			else
			{
				Toast.makeText(context, R.string.pictureRegion, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void insertImageByPosWithType(int page_num, File image_file, float x, float y, float image_width, float image_height, String type)
	{
		if (pdfEditManager == null)
		{
			pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		}
		pdfEditManager.insertImageByPosWithType(page_num, image_file, x, y, image_width, image_height, type);
	}

	// Clamps the center point so that a box of the given size stays inside the page
	public float[] getCriticalPointXY(float x, float y, float width, float height)
	{
		float[] finalXY = new float[2];
		// The left and top edges are tested first, so a box wider than the page is pinned to the
		// left or top edge; with actWidth 600 and width 100, x=20 becomes 50 and x=580 becomes
		// 550.
		if((x - width/2) <=0)
			x = width/2;
		else if((x+width/2)>=actWidth)
			x=actWidth-width/2;

		if((y - height/2) <=0)
			y = height/2;
		else if((y+height/2)>=actHeight)
			y=actHeight-height/2;

		finalXY[0] = x;
		finalXY[1] = y;
		return finalXY;
	}

	private Button commonsign_btn;

	public void doAddSignEditView(final float touchX, final float touchY, final float document_x, final float document_y, final PDFEditManager editManager)
	{
		if(commonsign_btn == null)
		{
			commonsign_btn = new Button(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			commonsign_btn.setLayoutParams(params);
			commonsign_btn.setText(R.string.addCustomSign);
			commonsign_btn.setBackgroundResource(R.drawable.almetix_bg_menu_sub);
			commonsign_btn.setTextColor(Color.BLACK);
			parentLayout.addView(commonsign_btn);
			commonsign_btn.setVisibility(View.GONE);
		}
		// setX and setY need API 11, so on older devices the button is never shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Before the first layout the new button reports zero width and height, so its first
			// placement uses the raw touch point.
			float[] commonsign_btn_xy = getCriticalPointXY(touchX, touchY, commonsign_btn.getWidth(), commonsign_btn.getHeight());
			commonsign_btn.setX(commonsign_btn_xy[0]-commonsign_btn.getWidth()/2);
			commonsign_btn.setY(commonsign_btn_xy[1]-commonsign_btn.getHeight()/2);
			commonsign_btn.setVisibility(View.VISIBLE);
		}
		// The listener is replaced on each call so a click uses the latest touch and document
		// coordinates.
		commonsign_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenSignEditView();
				SignManageView signManageView = new SignManageView(IAppPDFActivity.this, getPenWidth(), getPenColor(), screenWidth, companyName);
				
				signManageView.setSignatureListener(new SignManageView.OnSignatureListener() 
				{

					@Override
					public void onCloseWidndow(String sign_file_path, int sign_img_width, int sign_img_height)
					{
						
						// The image is clamped by its center and then moved to its top-left corner
						// before insertion.
						float[] sign_img_xy = getCriticalPointXY(document_x, document_y, sign_img_width, sign_img_height);
						float imagezoom = ((GLView) view).getBase().getZoomModel().getZoom();
						editManager.insertImageByPos(sign_file_path, insertPageNo, sign_img_xy[0]-(sign_img_width/2), sign_img_xy[1]-(sign_img_height/2), sign_img_width*actWidth/view.getWidth()/imagezoom, sign_img_height*actWidth/view.getWidth()/imagezoom, userName);
						editManager.refreshDocument();
					}
				});
					
			}
		});
	}

	public void hiddenSignEditView()
	{
		if(commonsign_btn!=null && commonsign_btn.getVisibility() == View.VISIBLE)
			commonsign_btn.setVisibility(View.GONE);
	}

	public void hiddenInputDialog()
	{

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		View focusView = getCurrentFocus();
		if (focusView != null)
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);

		// The floating text editor is hidden only after the keyboard is dismissed, using the
		// focused view's window token.
		if(adjustableSizeEditText!=null && adjustableSizeEditText.getVisibility()==View.VISIBLE)
			adjustableSizeEditText.setVisibility(View.GONE);
	}
	public boolean isRunningOnOtherThread = false;


	private OnAlmetixSignListener almetixSignListener = null;

}
