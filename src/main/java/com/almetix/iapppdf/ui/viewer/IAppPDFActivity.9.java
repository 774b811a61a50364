package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.common.settings.types.PageAlign;
import com.almetix.iapppdf.company.common.CommonMethodAndStringUtil;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.ui.viewer.views.AdjustableSizeEditText;
import com.almetix.iapppdf.ui.viewer.views.MyCombox;
import com.almetix.kgpdfService.PDFServiceForBDE;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.pdfservice.Annotation;
import java.io.File;
import java.util.ArrayList;




@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant
{
	protected Context                 context;
	public static  float               densityCoefficient;

	public IView view;

	public PDFEditManager                  pdfEditManager;

	public static String userName = "admin";
	public              String signatureField1 = "Signature1";
	public ArrayList<Annotation> annotationsList;
	public              int        insertPageNo;
	public Object handwriteView;
	private      String kgSignSizeName  = "penMaxSize";
	private      String kgSignColorName = "penColor";
	private      String kgSignTypeName  = "penType";

	public long currAnnotation;
	private LayoutInflater                         layoutInflater;
	private AdjustableSizeEditText                 adjustableSizeEditText;
	private MyCombox                               combox;
	private String                                 old_filedContent = "";
	private static PDFServiceForBDE                mBDEService;
	public  String                                 jsondata;
	private String                                 tempImagePath;
	static ServiceHandler handler;
	public static String signature_server_url;
	
	private ViewGroup parentLayout;
	public               boolean            isEbenT9                                = false;
	public void doAddAnnotationRectOrSignEditView(float view_x, float view_y) {
		hiddenSignEditView();
		// The edit manager is created on first use and reused on later touches.
		if(pdfEditManager == null)
			pdfEditManager = new PDFEditManager(getIntent(), (IAppPDFActivity)this,getController());

			float[] documentXY = null;
			// Height-aligned pages use the single-page mapping. All other alignments use the
			// general one.
			if(!getController().getBookSettings().pageAlign.equals(PageAlign.HEIGHT)){
			documentXY = getInsertXY(view_x, view_y, true, 0);
	        }else{
			 documentXY = getInsertXYForSinglePage(view_x, view_y, true, 0);
	        }
		// -1 in the first coordinate means the touch did not map onto a page, so nothing is looked
		// up.
		if (documentXY[0] == -1) {
			return;
		}

		currAnnotation = pdfEditManager.getAnnotHandle(insertPageNo,
				documentXY[0], documentXY[1]);

		if (currAnnotation != -1) {
			// Bit 0x80 of the annotation flags marks it read-only, so such an annotation only
			// shows a toast and is never opened for editing.
			if ((MuPdfDocument.getAnnotFlag(currAnnotation) & 0x80) == 128) {
				Toast.makeText(context, R.string.read_only, Toast.LENGTH_SHORT).show();
			} else {

				String annotSubType = pdfEditManager
						.getAnnotSubType(currAnnotation);
				String authorName = pdfEditManager
						.getAnnotAuthor(currAnnotation);
				String annotInfo = pdfEditManager.getAnnotInfo(currAnnotation);
				String[] annotInfo_array = null;
				String author_Name = "";

				if (!TextUtils.isEmpty(annotInfo)) {
					annotInfo_array = pdfEditManager
							.parseAnnotInfo2String(annotInfo);
					author_Name = annotInfo_array[1];
				}

				// Ownership passes if either the annotation's author or the second entry parsed
				// from its info string equals userName. author_Name stays "" when there is no
				// info, so only the author then counts.
				if (authorName.equals(userName)
						|| author_Name.equals(userName)) {

					float[] rectFloat = pdfEditManager
							.getAnnotRect(currAnnotation);

					if (annotSubType.equals("Text") || annotSubType.equals("Sound")) {
						if (!isEbenT9){
							addTextNoteRect(pdfEditManager, insertPageNo,
									rectFloat);
						}
					} else {
						addGraphicsNoteRect(pdfEditManager, insertPageNo,
								rectFloat);
					}
				} else {
					Toast.makeText(context, R.string.username_different_edit,
							Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	public void doAddFormEditText(final PDFEditManager myEditManager, int actHeight,
			float[] fieldRect, final long fieldHandle) {


		 float[] rect = getScreenRectByDocumentRect(insertPageNo,
		 fieldRect);

		// Screen width and height are taken here, before fieldRect is rewritten below, and they
		// size the overlay editor.
		int field_height = (int) (rect[3] - rect[1]);
		int field_width = (int) (rect[2] - rect[0]);

		fieldRect[1] = actHeight - fieldRect[3];
		fieldRect[3] = actHeight - fieldRect[1];
		 float[] resultRect =getScreenRectByDocumentRect(insertPageNo,
		 fieldRect);

		final float x0 = resultRect[0];
		final float y0 = resultRect[1];

		// Field type 1 toggles a check box in place, 3 opens a text editor and 4 opens a choice
		// list. Any other type does nothing.
		switch (myEditManager.getFieldType(fieldHandle)) {
		case 1:
			   myEditManager.setCheckFieldState(insertPageNo, fieldHandle);
			   myEditManager.refreshDocument();

			break;
		case 3:

			myEditManager.getFieldContentType(fieldHandle);
			myEditManager.getFieldContentFormat(fieldHandle);
			View view;

				view = layoutInflater.inflate(com.almetix.iapppdf.R.layout.adjustablesize_edittext_layout,null);
				adjustableSizeEditText = (AdjustableSizeEditText) view.findViewById(com.almetix.iapppdf.R.id.adjustablesize_edittext);

				// The editor is 8 px larger than the field and is shifted by -4 on each axis, so
				// the field sits in its centre. The text size is half the padded height: a 40 px
				// field gives a 48 px editor with 24 dip text.
				adjustableSizeEditText.setWidth(field_width + 8);
				int height = field_height + 8;
				adjustableSizeEditText.setHeight(height);
				adjustableSizeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, height / 2);
  
				 adjustableSizeEditText.init();
				
 				old_filedContent = TextUtils.isEmpty(myEditManager.getFieldContent(
						fieldHandle)) ? "": myEditManager.getFieldContent(
								fieldHandle);

				if (!TextUtils.isEmpty(old_filedContent))
					adjustableSizeEditText.setText(old_filedContent);
				// setX and setY exist only from HONEYCOMB on. On older systems the editor is set
				// up but never added, so no input is shown.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adjustableSizeEditText.setX(x0 - 4);
					adjustableSizeEditText.setY(y0 - 4);
					adjustableSizeEditText.setTag(fieldHandle);

					parentLayout.addView(adjustableSizeEditText);
					
					adjustableSizeEditText.setVisibility(View.VISIBLE);
					adjustableSizeEditText.requestFocus();
					// The soft keyboard is forced open only once the editor is visible and
					// focused.
					if(adjustableSizeEditText.getVisibility() == View.VISIBLE ){
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
					}

				}

			break;
		case 4:
			final String[] content = myEditManager.getDataNameArr(fieldHandle);

			View combox_view = layoutInflater.inflate(
					com.almetix.iapppdf.R.layout.combox_layout, null);

			combox = (MyCombox) combox_view
					.findViewById(com.almetix.iapppdf.R.id.combox);
			combox.setWidth(field_width + 8);
			int combox_height = field_height + 8;
			combox.setHeight(combox_height);
			combox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, combox_height/2);
			// The tag carries the number of choices, not a field handle.
			combox.setTag(content.length);
			combox.init(context,content);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				combox.setX(x0 - 4);
				combox.setY(y0 - 4);
				parentLayout.addView(combox);
			}

			combox.setListViewOnClickListener(new MyCombox.ListViewItemClickListener() {
				@Override
				public void onItemClick(int postion) {

						// postion indexes the content array that filled the list, so the chosen
						// name is written into the field.
						myEditManager.setFieldEditContent(fieldHandle,
								content[postion], insertPageNo);
						myEditManager.refreshDocument();

				}

			});

			break;
		}
	}

	public boolean doFormField(float touchX, float touchY) {
		final PDFEditManager myEditManager = new PDFEditManager(getIntent(), (IAppPDFActivity)this,getController());
		// The screen is locked before hit-testing. An early false return leaves it locked.
		lockScreen();

		float[] insertXY = getInsertXY(touchX, touchY, true, 0);

		if (insertXY[0] == -1) {
			return false;
		}

		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
	      MuPdfPage muPdfPage = (MuPdfPage)muPdfDocument.getPage(insertPageNo);
	      int actHeight = muPdfPage.getHeight();

		// PDF page space has its y origin at the bottom, so the touch y is flipped against the
		// page height before the field lookup. For example, on a 792-high page a touch at y 100 is
		// looked up at 692.
		final long fieldHandle = myEditManager.getFieldInRect(insertPageNo,
				insertXY[0], actHeight - insertXY[1]);
		


		if (fieldHandle != -1) {
			float[] fieldRect = myEditManager.getFieldRect(fieldHandle);
			doAddFormEditText(myEditManager, actHeight, fieldRect, fieldHandle);
			return true;
		}

		return false;
	}
	public void doAddTextToPDFAndRemoveView(){
		if(adjustableSizeEditText !=null){
		if (adjustableSizeEditText.getVisibility() == View.VISIBLE) {
		      String insert_text = adjustableSizeEditText.getText().toString();
			// The field is written back only when the text changed, which avoids needless document
			// edits. The editor is removed either way.
			if (!insert_text.equals(old_filedContent)) {
				PDFEditManager myEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,getController());
				myEditManager.setFieldEditContent((Long) adjustableSizeEditText.getTag(),insert_text,insertPageNo);
				
			}
			parentLayout.removeView(adjustableSizeEditText);
		}}
		// A visible choice list is simply removed. Its value was already stored when an item was
		// clicked.
		if(combox !=null){
		if (combox.getVisibility() == View.VISIBLE) {
			parentLayout.removeView(combox);
		}}
	}

	protected float getPenWidth() {
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("pen_info", 0);

		float penSize = sharedPreferences.getFloat(kgSignSizeName, 10);
		// A stored size below 2, or no stored size, falls back to 10.
		if (penSize < 2.0) {
			penSize = 10;
		} else {
			penSize = sharedPreferences.getFloat(kgSignSizeName, 10);
		}
		return penSize;
	}

	protected int getPenColor() {
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("pen_info", 0);
		// A stored color of 0, which is fully transparent, is treated as unset and gives opaque
		// black.
		return sharedPreferences.getInt(kgSignColorName, 0xff000000) == 0 ? 0xff000000
				: sharedPreferences.getInt(kgSignColorName, 0xff000000);
	}

	protected int getPenType() {
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("pen_info", 0);
		return sharedPreferences.getInt(kgSignTypeName, 0) == 0 ? 0
				: sharedPreferences.getInt(kgSignTypeName, 0);
	}
	
	public void setPenInfo(float penSize, int penColor, int penType) {
		// Each pen type has its own minimum size. Types 1 and 3 scale with densityCoefficient, so
		// at a density of 2 type 1 is at least 40 and type 3 at least 12. Other types keep the
		// size as given.
		switch (penType) {
		case 0:
			if (penSize < 2.0f) {
				penSize = 2.0f;
			}
			break;
		case 1:
			if (penSize < 20.0f * densityCoefficient) {
				penSize = 20.0f * densityCoefficient;
			}
			break;
		case 2:
			if (penSize < 5.0f) {
				penSize = 5.0f;
			}
			break;
		case 3:
			if (penSize < 6.0f * densityCoefficient) {
				penSize = 6.0f * densityCoefficient;
			}
			break;
		default:
			break;
		}
		
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("pen_info", 0);
		// Each value is committed on its own, synchronously. A failure partway can leave the
		// stored pen settings mixed.
		sharedPreferences.edit().putInt(kgSignColorName, penColor).commit();
		sharedPreferences.edit().putFloat(kgSignSizeName, penSize).commit();
		sharedPreferences.edit().putInt(kgSignTypeName, penType).commit();

		// The live handwriting view, if any, gets the clamped size, so it matches what was stored.
		if (handwriteView != null) {
				((AlmeTixView) handwriteView).setPenColor(penColor);
				((AlmeTixView) handwriteView).setPenSize(penSize);
				((AlmeTixView) handwriteView).setPenType(penType);
		}
	}

	protected void deletePhotos(File[] file_arr) {
		// A null or empty array is a no-op.
		if (file_arr != null && file_arr.length > 0) {
			for (int i = 0; i < file_arr.length; i++) {
				file_arr[i].delete();
			}
		} else
			return;
	}

	

	public void insertSignatureInText(String imagePath, String content,
			float scale) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		// The first decode reads only the image bounds, without loading pixels. The target size is
		// those bounds times scale: 200x100 at 0.5 gives 100x50.
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, op);
		op.inJustDecodeBounds = false;
		float w = op.outWidth * scale;
		float h = op.outHeight * scale;
		Log.v("tbz", "image width = " + op.outWidth + "height = " + op.outHeight);
		pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,getController());
		pdfEditManager.insertImageInText(imagePath, content, w, h);
	}

	protected void insertSignatureInField(String imagePath, float scale) {
		pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this, getController());
		pdfEditManager.insertImageInField(imagePath, signatureField1, scale);
	}

	protected void insertSignatureInField(String imagePath) {
		tempImagePath = imagePath;	
		// One PDFServiceForBDE is shared by all instances of this activity.
		if(mBDEService == null){
			mBDEService = new PDFServiceForBDE();
		}
		// The certificate download runs off the UI thread. Its result comes back through the
		// static handler, and tempImagePath holds the image until then.
		new Thread(new Runnable() {
			@Override
			public void run() {
 				mBDEService.downloadCertDataFromServer(handler, "pfx",
						jsondata, signature_server_url);
			}
		}).start();
	}
	
	protected void insertTextAnnotation(int pageNo, float x, float y,
			String content, String userName, String signatueName,
			String textID) {
		pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,getController());
		pdfEditManager.insertAnnotByPosBat(userName, content, pageNo, x, y,
				CommonMethodAndStringUtil.formatDateTimeToPDF(signatueName), textID);
	}

	protected void insertHandWriteAnnotationWithPNG(int pageNo, float x,
			float y, float w, float h, String imagePath, Bitmap bmp,
			String userName, String textName) {
		pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,getController());
		// The PNG is passed along with its pixel size and raw image data. The final 8 is passed as
		// given.
		pdfEditManager.insertImageByPosBatWithPNG(imagePath, pageNo, x, y, w, h,
				bmp.getWidth(), bmp.getHeight(), userName, textName,
				getImageData(bmp), 8);
	}

	protected void insertHandWriteAnnotation(int pageNo, float x, float y,
			float w, float h, String imagePath, String userName,
			String signatueName) {
		pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,getController());
		 pdfEditManager.insertImageByPosBat(imagePath, pageNo, x, y, w, h,
		 userName,CommonMethodAndStringUtil.formatDateTimeToPDF(signatueName));
	}
	
	protected void insertHandWriteAnnotation(int pageNo, float x, float y,
			float w, float h, String imagePath, String userName,
			String signatueName, int TrueWidth){
		pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,getController());
		pdfEditManager.insertImageByPosBat(imagePath, pageNo, x, y, w, h,
		 userName,CommonMethodAndStringUtil.formatDateTimeToPDF(signatueName),TrueWidth);
	}
	
	protected void insertSoundAnnotation(String soundFileName, int pageNo, float x, float y,String userName,
			byte[] pcmbuffer, int Rate, int Channels, int BitsPerSample, String createTime) {
		pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,getController());

		pdfEditManager.insertSoundByPosNewBat(soundFileName, pageNo, x, y, userName,
				pcmbuffer, Rate, Channels, BitsPerSample, CommonMethodAndStringUtil.formatDateTimeToPDF(createTime));
	}

	protected void insertVectorAnnotation(int pageNo, float x, float y,
			float w, float h, String line_point_list, String userName,
			String createTime, int TrueWidth) {
		pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,getController());
		pdfEditManager.insertVectorByPosBat(line_point_list, pageNo, x, y, w, h,
				userName, "",
				 createTime, TrueWidth);

	}

	protected void setFieldContent(String fieldName, String fieldValue) {
		String name_utf8 = null;
		try {
			// The name is encoded with the platform charset and then decoded as UTF-8. If that
			// fails, name_utf8 stays null.
			name_utf8 = new String (fieldName.getBytes(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,getController());
		long fieldHandle = pdfEditManager.hasFieldInDocument(name_utf8);
		if (fieldHandle != 1) {
			pdfEditManager.setFieldContent(fieldHandle, fieldValue);
		}else
			Log.d("Kevin", "field : " + fieldName + " not found ");
	}

	/**
	 * Builds a fingerprint of every annotation on every page. The fingerprint covers rectangle
	 * position and size in user space, plus the text of "Text" annotations. It is synchronized so
	 * two fingerprints are not built over the same document at once.
	 */
	private synchronized String getAnnotationsHex() {
		String annotHex = new String();
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;

		ArrayList<Annotation> annotationsList = new ArrayList<Annotation>();
		int pageCount = muPdfDocument.getPageCount();
		MuPdfPage muPdfPage = null;

		for (int i = 0; i < pageCount; i++) {
			muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
			long pageHandle = muPdfPage.getPageHandle();
			long[] annotHandles = MuPdfDocument.getAllAnnotations(pageHandle);
			for (int j = 0; j < annotHandles.length; j++) {
				String annotSubType = MuPdfDocument
						.getAnnotSubType(annotHandles[j]);
				Annotation annotation = new Annotation();
				// Only "Text" annotations add content, so edits to other annotations change the
				// hash only when their rectangle moves or resizes.
				if (annotSubType.equals("Text"))
					annotation.setAnnoContent(MuPdfDocument
							.getAnnotText(annotHandles[j]));
				else
					annotation.setAnnoContent("");
				annotation.setStyleName(annotSubType);

				float[] rect = MuPdfDocument.getAnnotRectToUser(pageHandle,
						annotHandles[j]);
				annotation.setX(String.valueOf(rect[0]));
				annotation.setY(String.valueOf(rect[1]));
				annotation.setWidth(String.valueOf(rect[2] - rect[0]));
				annotation.setHeight(String.valueOf(rect[3] - rect[1]));

				annotationsList.add(annotation);
			}
		}

		Log.v("IAppPDFActivity", "annotationsList size = "
				+ annotationsList.size());
		for (int i = 0; i < annotationsList.size(); i++) {
			annotHex += (annotationsList.get(i).getX()
					+ annotationsList.get(i).getY()
					+ annotationsList.get(i).getWidth() + annotationsList
					.get(i).getHeight());
			if (annotationsList.get(i).getStyleName().equals("Text"))
				annotHex += (annotationsList.get(i).getAnnoContent());
		}

		// With no annotations the result is "", not an MD5 of "", which keeps empty parts out of
		// the combined hash.
		if (annotHex.equals(""))
			return annotHex;
		else
			return CommonMethodAndStringUtil.MD5EncodeUtil.md5String(annotHex);
	}

	private synchronized String getFieldsHex() {
		StringBuffer fieldHex = new StringBuffer("");
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;

		long[] fieldHandles = MuPdfDocument.getFieldsIndocument(muPdfDocument
				.getDocumentHandle());

		for (int j = 0; j < fieldHandles.length; j++) {
			float[] rect = MuPdfDocument.getFieldRect(fieldHandles[j]);
			// The four rectangle values are added as floats before the string concatenation. A
			// field at 1,2,3,4 contributes "10.0" followed by its content.
			fieldHex.append(rect[0] + rect[1] + rect[2] + rect[3]
					+ MuPdfDocument.getFieldContent(fieldHandles[j]));
			MuPdfDocument.getFieldType(fieldHandles[j]);
		}

		// As with annotations, a document without fields yields "".
		if (fieldHex.toString().equals(""))
			return fieldHex.toString();
		else
			return CommonMethodAndStringUtil.MD5EncodeUtil
					.md5String(fieldHex.toString());
	}

	/**
	 * One MD5 over the annotation and field fingerprints. It changes when either part changes, and
	 * is the MD5 of "" when both are empty.
	 */
	public String getDocumentHex() {
		String annotationsHex = getAnnotationsHex();
		String fieldsHex = getFieldsHex();
		return CommonMethodAndStringUtil.MD5EncodeUtil.md5String(annotationsHex
				+ fieldsHex);
	}

	/**
	 * Contents come back in the document's field order, one entry per field, including empty ones.
	 */
	protected ArrayList<String> getAllFieldContent() {
		String fieldContent = "";
		ArrayList<String> allFieldContent = new ArrayList<String>();
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		PDFEditManager pdfEditManager = new PDFEditManager(getIntent(),(IAppPDFActivity)this,
				getController());
		long[] fieldHandles = MuPdfDocument.getFieldsIndocument(muPdfDocument
				.getDocumentHandle());

		for (int j = 0; j < fieldHandles.length; j++) {
			fieldContent = pdfEditManager.getFieldContent(fieldHandles[j]);
			allFieldContent.add(fieldContent);

		}
		return allFieldContent;
	}
}
