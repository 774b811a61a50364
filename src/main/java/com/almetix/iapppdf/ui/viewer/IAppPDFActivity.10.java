package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.common.bitmaps.ByteBufferBitmap;
import com.almetix.iapppdf.common.cache.CacheManager;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.common.PDFPageToBMP;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.core.Page;
import com.almetix.iapppdf.core.ViewState;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.ui.viewer.dialogs.NoteDialog;
import com.almetix.iapppdf.ui.viewer.views.MyPrintDocumentAdapter;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.pdfservice.Annotation;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant{
	protected Context context;
	public static int delVertorFlag = 0;
	public static int insertVertorFlag = 0;
	public PDFEditManager pdfEditManager;
	public boolean isLocked = false;
	public Object handwriteView;
	private View handwriteLayout;
	private NoteDialog dlg;
	public static int offset;

	private String tempImagePath ;
	public String savePath;
	public String field = signatureField2;
	public boolean isSupportEbenT7Mode = false;

	private OnAlmetixSignListener almetixSignListener = null;
	private OnPageChangeListener pageChangeListener = null;

	public static HashMap<Integer, RectF> pageBounds;
	public static Map<Long, HashMap<Integer, RectF>> docBounds;
	private AlertDialog key_dialog;


	protected String getFieldContent(String fieldName) {
		String name_utf8 = null;
		try {
			// Re-decodes the platform-default bytes of the name as UTF-8. If this throws,
			// name_utf8 stays null and null is passed to the lookup.
			name_utf8 = new String(fieldName.getBytes(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A new PDFEditManager is created on each call and replaces the shared pdfEditManager
		// field.
		pdfEditManager = new PDFEditManager(getIntent(), this, getController());
		long fieldHandle = pdfEditManager.hasFieldInDocument(name_utf8);
		// A handle of 1 is treated as "field not found" and yields null; any other handle is read
		// as field content.
		if (fieldHandle != 1) {
			String fieldContent = pdfEditManager.getFieldContent(fieldHandle);
			return fieldContent;
		}
		return null;
	}

	/**
	 * Writes every page as a BMP file named dir + pageNumber + ".bmp", numbered from 1, on a
	 * background thread, then broadcasts "com.almetix.pages.bmp.save". The method returns before
	 * any file is written. dir is joined directly to the number, so it needs a trailing separator
	 * to put the files inside the folder.
	 */
	protected synchronized void getPagesImage(final String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
				int pageCount = muPdfDocument.getPageCount();
				MuPdfPage muPdfPage = null;
				Page page = getController().getDocumentModel().getCurrentPageObject();
				ViewState viewState = ViewState.get(getController().getDocumentController());
				// Every page is rendered at the current page's size at zoom 1, so pages of other
				// sizes are scaled to that size.
				RectF rectF = page.getBounds(1f);
				// Unit rectangle: the whole page is rendered.
				RectF rectf = new RectF(0, 0, 1, 1);

				for (int i = 1; i <= pageCount; i++) {
					muPdfPage = (MuPdfPage) muPdfDocument.getPage(i - 1);
					ByteBufferBitmap bmp = muPdfPage.renderBitmap(viewState, (int) rectF.width(),
							(int) rectF.height(), rectf);
					PDFPageToBMP pdfPageToBMP = new PDFPageToBMP();
					byte[] buffer = pdfPageToBMP.createBMPBuffer(bmp.toBitmap().getBitmap());
					FileOutputStream fos = null;
					// A failed write is only logged; the loop goes on with the next page and the
					// broadcast is still sent.
					try {
						fos = new FileOutputStream(dir + i + ".bmp");
						fos.write(buffer);
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				/** 集合图片转换完后，发送广播。 */
				Intent intent = new Intent("com.almetix.pages.bmp.save");
				sendBroadcast(intent);
			}
		}).start();
	}

	/**
	 * Renders all pages into memory at once, at the current page's size; memory use grows with the
	 * page count.
	 */
	protected synchronized ArrayList<Bitmap> pagesToBitmaps() {
		ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		Page page = getController().getDocumentModel().getCurrentPageObject();
		ViewState viewState = ViewState.get(getController().getDocumentController());
		RectF rectF = page.getBounds(1f);
		RectF rectf = new RectF(0, 0, 1, 1);
		MuPdfPage muPdfPage = null;
		for (int i = 1; i <= pageCount; i++) {
			muPdfPage = (MuPdfPage) muPdfDocument.getPage(i - 1);
			ByteBufferBitmap bmp = muPdfPage.renderBitmap(viewState, (int) rectF.width(), (int) rectF.height(),
					rectf);
			bmpList.add(bmp.toBitmap().getBitmap());
		}
		return bmpList;
	}
	
	/**
	 * pageNo is zero-based; a value equal to or above the page count returns null.
	 */
	public synchronized Bitmap pageToBitmap(int pageNo) {
		MuPdfDocument muPdfDocument = (MuPdfDocument) ((DecodeServiceBase) getController().getDecodeService()).document;
		int pageCount = muPdfDocument.getPageCount();
		Page page = getController().getDocumentModel().getCurrentPageObject();
		ViewState viewState = ViewState.get(getController().getDocumentController());
		RectF rectF = page.getBounds(1f);
		RectF rectf = new RectF(0, 0, 1, 1);
		MuPdfPage muPdfPage = null;
		if(pageNo < pageCount){
			muPdfPage = (MuPdfPage) muPdfDocument.getPage(pageNo);
			ByteBufferBitmap bmp = muPdfPage.renderBitmap(viewState, (int) rectF.width(), (int) rectF.height(),
					rectf);
			return bmp.toBitmap().getBitmap();
		} else {
			return null;
		}
	}
	
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep it alive. get() is
	 * not null-checked, so a message handled after the activity is collected throws.
	 */
	static class MyHandler extends Handler {
		WeakReference<IAppPDFActivity> mActivity;

		MyHandler(IAppPDFActivity activity) {
			mActivity = new WeakReference<IAppPDFActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			IAppPDFActivity theActivity = mActivity.get();
			Log.v("tbz", "theActivity class:: " + theActivity.getClass());
			switch (msg.what) {
			/** 批注消息 */
			case 29: {
				ArrayList<Annotation> list = msg.getData().getParcelableArrayList("annot_list");
				theActivity.dlg.updateView(list);
				break;
			}
			case 30:
				theActivity.insertVectorAnnot((String) msg.obj);
				break;
			// 打开新生成的文档
			case 43: {
				// Switches the viewer to the newly generated PDF and replaces the activity intent,
				// so later PDFEditManager instances built from getIntent() act on the new file.
				theActivity.key_dialog.dismiss();
				String pdf_path = (String) msg.obj;
				File pdf_file = new File(pdf_path);
				Uri pdf_Uri = Uri.fromFile(pdf_file);
				theActivity.getController().afterCreate(theActivity, pdf_Uri);
				theActivity.getController().startDecoding("");
				theActivity.setIntent(new Intent(Intent.ACTION_VIEW, pdf_Uri));
				break;
			}
			case 44:
				theActivity.key_dialog.dismiss();
				theActivity.refreshDocument();// 更新文档，重载解析文档方法
				break;
			// 保存文档并发送保存完成广播
			case 45: {
				theActivity.dismissVectorDialog();
				theActivity.saveDocument();
				Intent intent = new Intent("com.almetix.iapppdf.broadcast.savesignfinish");
				theActivity.sendBroadcast(intent);
				break;
			}
			// 删除矢量签名后刷新页面
			case 2001:
			case 2002:
			case 2003: {
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				int pageNo = msg.getData().getInt("pageNo");
				PDFEditManager pdfEditManager = new PDFEditManager(theActivity.getIntent(), theActivity,
						theActivity.getController());
				pdfEditManager.refreshPage(pageNo);
				IAppPDFActivity.delVertorFlag = 0;
				theActivity.dismissVectorDialog();
				break;
			}
			// Deletion refused because the user name differs; the flag is reset without a refresh.
			case 2004:
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				IAppPDFActivity.delVertorFlag = 0;
				theActivity.dismissVectorDialog();
				Toast.makeText(theActivity.context, R.string.username_different_edit, Toast.LENGTH_SHORT).show();
				break;

			// 签名保存成功后的操作
			case 2101: {
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				theActivity.isLocked = false;
				if (!theActivity.isSupportEbenT7Mode) {
					theActivity.handwriteLayout.setVisibility(View.GONE);
					theActivity.unLockScreen();
				}
				theActivity.doClearHandwriteInfo();
				if (theActivity.almetixSignListener != null) {
					theActivity.almetixSignListener.onSaveSign();
				}
				int pageNo = msg.getData().getInt("pageNo");
				boolean isRefresh = msg.getData().getBoolean("isRefresh");
				if (isRefresh) {
					Log.v("tbz", "refresh page start");
					PDFEditManager pdfEditManager = new PDFEditManager(theActivity.getIntent(), theActivity,
							theActivity.getController());
					pdfEditManager.refreshPage(pageNo);
					Log.v("tbz", "pageNo = " + pageNo);
					Log.v("tbz", "refresh page end");
				}
				theActivity.dismissVectorDialog();
				break;
			}
			// Insertion failed: insertVertorFlag is reset so insertion can be tried again.
			case 2102:
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				theActivity.dismissVectorDialog();
				IAppPDFActivity.insertVertorFlag = 0;
				Toast.makeText(theActivity.context, R.string.insertHandwrittenFailed, Toast.LENGTH_SHORT).show();
				break;
			// Like the success case above, but the handwriting signature info is also cleared and
			// the vector dialog is not dismissed.
			case 2103: {
				((AlmeTixView) (theActivity.handwriteView)).unLockView();
				theActivity.clearHandwriteSignInfo();
				theActivity.isLocked = false;
				if (!theActivity.isSupportEbenT7Mode) {
					theActivity.handwriteLayout.setVisibility(View.GONE);
					theActivity.unLockScreen();
				}
				theActivity.doClearHandwriteInfo();
				if (theActivity.almetixSignListener != null) {
					theActivity.almetixSignListener.onSaveSign();
				}
				int pageNo_2 = msg.getData().getInt("pageNo");
				boolean isRefresh_2 = msg.getData().getBoolean("isRefresh");
				if (isRefresh_2) {
					PDFEditManager pdfEditManager = new PDFEditManager(theActivity.getIntent(), theActivity,
							theActivity.getController());
					pdfEditManager.refreshPage(pageNo_2);
				}
				IAppPDFActivity.insertVertorFlag = 0;
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Inner (non-static) handler for online signing. Message 40 is expected before 41: 40 sets
	 * savePath, which 41 then patches.
	 */
	class ServiceHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			/* 在线签名时获取证书的消息 */
			case 40:
				byte[] certdata = msg.getData().getByteArray("cert");
				Log.v("tbz", "ServiceHandler certdata = " + certdata);

				if (pdfEditManager == null) {
					pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
				}
				// Each signing writes to a new timestamped file.
				savePath = "mnt/sdcard/test" +System.currentTimeMillis()+ ".pdf";	
				pdfEditManager.insertSignature(tempImagePath, field, savePath, "123456", certdata, 2);
				pdfEditManager.refreshDocument();
				break;

			case 41:
				String signresult = msg.getData().getString("sign");
				Log.v("tbz", "signresult = " + signresult);

				// offset is the static field, so whoever sets it must do so before message 41
				// arrives.
				replace(savePath, signresult, offset);

				break;

			default:
				break;
			}
		}

	}

	/**
	 * Patches the signature result into the saved PDF in place. Does nothing when the file at path
	 * does not exist.
	 */
	private void replace(String path, String sign, int offset) {
		File file = new File(path);
		if (!file.exists()) {
			Log.v("tbz", "file no exist");
			return;
		}
		byte[] replace;
		try {
			replace = sign.getBytes("UTF-8");
			int replace_length = replace.length;

			FileInputStream fis = new FileInputStream(file);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len;
			// Reads the whole file into memory so the bytes around the patched range can be copied
			// unchanged.
			while ((len = fis.read(b)) != -1) {
				out.write(b, 0, len);
			}
			byte[] filebyte = out.toByteArray();
			byte[] temp = new byte[filebyte.length];
			// The signature text overwrites bytes starting at offset + 1, keeping the file length
			// unchanged. Example: offset 99 and a 10-byte sign write bytes 100..109; bytes 0..99
			// and 110 onward are copied from the original. A sign whose bytes run past the end of
			// the file makes the third copy's length negative and throws
			// IndexOutOfBoundsException, which the IOException catch does not handle.
			System.arraycopy(filebyte, 0, temp, 0, offset + 1);
			System.arraycopy(replace, 0, temp, offset + 1, replace_length);
			System.arraycopy(filebyte, offset + replace_length + 1, temp, offset + replace_length + 1, temp.length
					- offset - replace_length - 1);

			// The file is deleted and recreated before the patched bytes are written back to the
			// same path.
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			getFile(temp, file);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the bytes to the file. Errors are only logged, so the caller cannot tell whether the
	 * write succeeded.
	 */
	private void getFile(byte[] bfile, File file) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(bfile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public static interface OnAlmetixSignListener {

		public void onSaveSign();

		public void onCloseSign();

		public void onClearSign();
	}

	public static interface OnPageChangeListener {
		public void onPageChange(String page);
	}

	public static interface OnSaveListener {
		public void onSaveExit();

	}

	private OnSaveListener saveListener = null;

	public OnSaveListener getSaveListener() {
		return saveListener;
	}

	public void setSaveListener(OnSaveListener saveListener) {
		this.saveListener = saveListener;
	}

	public void setOnAlmetixSignListener(OnAlmetixSignListener onAlmetixSignListener) {
		this.almetixSignListener = onAlmetixSignListener;
	}

	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.pageChangeListener = onPageChangeListener;
	}

	public OnPageChangeListener getOnPageChangeListener() {
		return pageChangeListener;
	}

	/** 刷新文档状态 */
	public void update() {
		this.pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		this.pdfEditManager.updateState();
	}

	public void printDocument(int pageWidth, int pageHeight) {
		// Printing needs API 19 (KitKat); on older versions the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
			String jobName = "iAppPDF Document";
			Toast.makeText(this, R.string.print, Toast.LENGTH_SHORT).show();
			printManager.print(jobName, new MyPrintDocumentAdapter(this, getPageCount(), pageWidth, pageHeight),
					new PrintAttributes.Builder().build());
		}
	}

	/**
	 * pdf加密保存文档方法
	 */
	public void encryptionDocument(String pwd) {
		this.pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		this.pdfEditManager.encryptionDocument(pwd);
	}
	
	/**
	 * 添加一个空白页
	 */
	public void addBlankPage(int insertPos) {
		this.pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
		this.pdfEditManager.addBlankPage(insertPos);
	}

	/**
	 * 重新打开文档
	 */
	public void reopenDocument(IAppPDFActivity activity, Uri uri, String password) {
		getController().afterCreate(activity, uri);
		getController().startDecoding(password);
	}

	/**
	 * 清除文档信息 工作项：文档解析时，保留的文档信息
	 */
	public void clearDocumentInfo() {
		// Both maps are static and shared by all instances; clear() throws if they were never
		// assigned.
		pageBounds.clear();
		docBounds.clear();
	}

	/**
	 * 清除缓存信息
	 */
	public void clearCacheInfo() {
		CacheManager.clear();
	}

	public static interface OnViewTouchListener {
		public void onTouch(float x, float y);
	}

	public OnViewTouchListener viewTouchListener;

	public void setOnViewTouchListener(OnViewTouchListener touchListener) {
		this.viewTouchListener = touchListener;
	}
}
