package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPAnnotation.Appearance_Type;
import com.sydanor.pdf.core.SPAnnotation.Image_Type;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView.DocType;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.SearchTextInfo;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.listener.OnKGSealGetNewHashListener;
import com.almetix.iapppdf.signature.ISPUtils;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.signature.SignatureUtil.SignType;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.iapppdf.util.imagecut.ImagePiece;
import com.almetix.iapppdf.util.imagecut.ImageSplitter;
import com.almetix.signatureserver.SignatureInfo;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
    
    private static final String TAG = "IAppPDFView";
    private boolean handwriteEnabled;
    private boolean stateFlag;
    private View overlayView;
    private AreaView areaView;
    private ArrayList<OutlineLink> outlineLinks;

	/**
	 * Counts every annotation whose subtype is "GoldGrid:AddSeal" across all pages by walking each
	 * page's linked annotation list. A document with no seals gives 0, and this value is used as
	 * the serial number of the next seal.
	 */
	private int countSeals(SPDocument mdoc){
		int countSeals = 0;

		int pageCount = (int) mdoc.getPages().getCount();
		for(int j=0; j<pageCount; j++){
			SPPage page = mdoc.getPages().getPage(j);
			SPAnnotation annot = page.loadAnnotation();
        	while(annot != null){//如果annot属性不为空，则为有注释
        		String annotSubType = annot.getSubtype();
        		if(annotSubType.equals("GoldGrid:AddSeal")){
        			countSeals++;
        		}
        		annot=annot.getNext();
        	}
		}
		return countSeals;
	}

	/**
	 * Inserts one seal on a zero-based page in the background. The listener receives success only
	 * when the result is 0; otherwise it gets the error code, for example 3001 for a page index
	 * outside 0..count-1.
	 */
	private void insertKGSealAsync(final String signPath, final float width, final float height, final float x,
			final float y, final int pageNo, final SignatureInfo info,
			final OnInsertKGSealCompleteListener listener,
			final OnKGSealGetNewHashListener getNewhashListener) {
		AsyncTask<Void, Void, Integer> saveKGSealTask = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return saveSealInBackground(params);
			}

			protected Integer saveSealInBackground(Void... params) {
				if (pageNo < 0 || pageNo > (pdfDoc.getPages().getCount() - 1)) {
					return 3001;
				}
				// The hash is taken before the new annotation is added, so it reflects the
				// document without this seal. It is also passed as the old hash to the listener.
				String hash = SignatureUtil.getInstance().getKGHash(pdfDoc);
				Log.i(TAG, "====oldHash:" + hash);
				// The rectangle is stored as corner coordinates, not as a size. For example,
				// x=100, y=200, width=80, height=80 gives {100, 200, 180, 280}.
				float pdfRect[] = new float[4];
				pdfRect[0] = x;
				pdfRect[1] = y;
				pdfRect[2] = x + width;
				pdfRect[3] = y + height;
				String imagePath = signPath;
				String uniqueName = new File(imagePath).getName();
				long current = System.currentTimeMillis();
				// 计算当前插入印章的序列号
				int sealIndex = countSeals(pdfDoc);
				String baseInfo = buildSealInfo(info, hash, current, sealIndex);

				String newhash = null;
				byte[] certByte = null;
				byte[] signByte = null;
				int subVersion = 2;
				SPPage page = pdfDoc.getPages().getPage(pageNo);
				SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
				annot.setRotation(page.getRotation());
				annot.setRect(pdfRect);
				annot.setUniqueName(uniqueName);
				annot.setTitle(mUserName);// 印章挂接用户
				annot.setBlendMode("Multiply");
				annot.setImageAppearance(Appearance_Type.STANDARD, Image_Type.JPEG, imagePath);
				// 标识，当前注释为印章注释。
				annot.setKGSealTag();
				// The new hash is computed only after the annotation's rect, image and seal tag
				// are set, so those properties are part of what gets signed.
				if (getNewhashListener != null) {
					Log.i(TAG, "====doSaveKGSeal baseInfo:" + baseInfo);
					newhash = SignatureUtil.getInstance().getKGNewHash(hash, pdfDoc, annot, baseInfo.getBytes());
					Log.i(TAG, "====doSaveKGSeal newHash:" + newhash);
					String certInfo = getNewhashListener.onGetNewHash(newhash, hash);
					if (certInfo != null) {
						try {
							JSONObject json = new JSONObject(certInfo);
							String certData = json.optString("certData");
							String signData = json.optString("signData");
							// optInt returns 0 when "subVersion" is absent, which replaces the
							// default of 2 whenever the listener returns any JSON.
							subVersion = json.optInt("subVersion");
							// If either value is empty, or the listener returns null or malformed
							// JSON, certByte and signByte stay null and the seal is still inserted
							// without them.
							if (certData.length() == 0 || signData.length() == 0) {
							} else {
								// The base64 certificate body is wrapped in PEM header and footer
								// lines and then encoded as UTF-16LE, the same way in every seal
								// path in this class.
								String newCertData = "-----BEGIN CERTIFICATE-----" + "\n" + certData + "\n"
										+ "-----END CERTIFICATE-----" + "\n";
								try {
									certByte = newCertData.getBytes("UTF-16LE");
									signByte = signData.getBytes("UTF-16LE");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				annot.insertNewKGSeal(baseInfo, certByte, signByte, "", newhash, subVersion, 1);
				pdfDoc.refreshPage(pageNo, false);
				return 0;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				boolean isSuccess = false;
				if (result == 0) {
					pdfView.refresh(pageNo);
					isSuccess = true;
				}
				if (listener != null) {
					listener.onResult(isSuccess, result);
				}
			}

		};
		saveKGSealTask.execute();
	}

	/**
	 * Stamps the same seal on the one-based, inclusive page range start..end. There must be
	 * exactly one rectangle per page, so start=3 and end=5 need 3 rects. Read-only views return
	 * without calling the listener.
	 */
	public void doSaveKGSeriesSeal(final String certData, final String signData, final String hash,
			final String imagePath, final RectF[] rects, final int start, final int end, final SignatureInfo info,
			final OnInsertKGSealCompleteListener listener) {
		Log.d(TAG, "doSaveKGSeriesSeal(): called");
		if (isReadOnly) {
			return;
		}
		AsyncTask<Void, Void, Integer> saveKGSeriesSeal = new AsyncTask<Void, Void, Integer>() {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return saveSeriesSealInBackground(params);
			}

			protected Integer saveSeriesSealInBackground(Void... params) {
				if (start < 1 || end > getPageCount() || start > end) {
					return 3001;
				}
				if (rects == null) {
					return 3002;
				}
				// 每一页需要对应一个印章位置
				if (rects.length != end - start + 1) {
					return 3003;
				}
				String uniqueName = new File(imagePath).getName();
				long current = System.currentTimeMillis();
				// 计算当前插入印章的序列号
				int sealIndex = countSeals(pdfDoc);
				String baseInfo = buildSealInfo(info, hash, current, sealIndex);

				// The batch ID ties together every annotation inserted in this call. It is 14
				// timestamp digits, then six values from 48 to 83 appended as two-digit decimal
				// numbers, then "D", for 27 characters in total.
				String batchID = DateFormat.format("yyyyMMddHHmmss", current).toString();
				for (int j = 0; j < 6; j++) {
					batchID += (new Random().nextInt(36) + 48);
				}
				batchID = batchID + "D";

				String newCertData = "-----BEGIN CERTIFICATE-----" + "\n" + certData + "\n"
						+ "-----END CERTIFICATE-----" + "\n";
				byte[] certByte = null;
				byte[] signByte = null;
				try {
					certByte = newCertData.getBytes("UTF-16LE");
					signByte = signData.getBytes("UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// The loop runs over zero-based page indices. With start=3, page index 2 uses
				// rects[0] and page index 4 uses rects[2].
				for (int i = start - 1; i < end; i++) {
					RectF r = rects[i + 1 - start];
					float pdfRect[] = new float[4];
					pdfRect[0] = r.left;
					pdfRect[1] = r.top;
					pdfRect[2] = r.left + r.width();
					pdfRect[3] = r.top + r.height();
					SPPage page = pdfDoc.getPages().getPage(i);
					SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);
					// Here the seal data is attached before the rect and appearance are set, which
					// is the reverse of the single-seal path. All pages share the same baseInfo
					// and batchID.
					annot.insertKGSeal(baseInfo, certByte, signByte, batchID);
					annot.setRotation(page.getRotation());
					annot.setRect(pdfRect);
					annot.setUniqueName(uniqueName);
					annot.setTitle(mUserName);// 印章挂接用户
					annot.setBlendMode("Multiply");
					annot.setImageAppearance(Appearance_Type.STANDARD, Image_Type.JPEG, imagePath);
					// 标识，当前注释为印章注释。
					annot.setKGSealTag();
					pdfDoc.refreshPage(i, false);
				}
				return 0;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				boolean isSuccess = false;
				if (result == 0) {
					// Each page in the range is redrawn, and only after a successful insert.
					for (int i = start - 1; i < end; i++) {
						pdfView.refresh(i);
					}
					isSuccess = true;
				}
				if (listener != null) {
					listener.onResult(isSuccess, result);
				}
			}
		};
		// The task runs only for PDF. OFD shows a toast instead, and the listener is not called.
		if (mDocType == DocType.PDF) {
			saveKGSeriesSeal.execute();
		} else if (mDocType == DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
		}
	}

	/**
	 * 进行印章保存 提取接口，包括签名和印章对外接口
	 *
	 * @param certData
	 *            证书字符串
	 * @param signData
	 *            签名值字符串
	 * @param signPath
	 *            印章、签名图片路径
	 * @param width
	 *            印章、签名宽
	 * @param height
	 *            印章、签名高
	 * @param location
	 *            电子印章签署地点
	 * @param x
	 *            印章、签名在文档X坐标
	 * @param y
	 *            印章、签名在文档Y坐标
	 * @param pageNo
	 *            文档页码
	 */
	public void doSaveSignature(final String certData, final String signData, final String hash, final String signPath,
			final float width, final float height, final float x, final float y, final int pageNo,
			final SignatureInfo info, String location, final OnInsertKGSealCompleteListener listener) {
		Log.d(TAG, "doSaveSignature(): called");
		if (isReadOnly) {
			return;
		}
		SignType signType = SignatureUtil.getInstance().getSignType();
		if (signType == SignType.DIGITALLY) { // 数字签名
			if (mDocType == DocType.PDF) {
				String kgProperty = ISPUtils.getISPProperty(mContext, pdfDoc, info);
				addSignatureField(x, y, width, height, pageNo, signPath, location, kgProperty);
			} else if (mDocType == DocType.OFD) {
				ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
			}
		} else if (signType == SignType.KGSEAL) { // 电子签章
			if (mDocType == DocType.PDF) {
				doSaveKGSeal(certData, signData, hash, signPath, width, height, x, y, pageNo, info, listener);
			} else if (mDocType == DocType.OFD) {
				ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
			}
		}
	}
	
	/**
	 * 点选签批
	 * @param signPath 印章、签名图片路径
	 * @param width 印章、签名宽
	 * @param height 印章、签名高
	 * @param location 电子印章签署地点
	 * @param x 印章、签名在文档X坐标
	 * @param y 印章、签名在文档Y坐标
	 * @param pageNo 文档页码
	 */
	private void dispatchSignature(final String signPath, final float width, final float height, 
			final float x, final float y, final int pageNo, SignatureInfo info, String location, final OnInsertKGSealCompleteListener listener, final OnKGSealGetNewHashListener getNewhashListener) {
		SignType signType = SignatureUtil.getInstance().getSignType();
		
		if (signType == SignType.DIGITALLY) { // 数字签名
			if (mDocType == DocType.PDF) {
				String kgProperty = ISPUtils.getISPProperty(mContext, pdfDoc, info);
				addSignatureField(x, y, width, height, pageNo, signPath, location, kgProperty);
			} else if (mDocType == DocType.OFD) {
				ToastUtils.showToast(mContext, "不支持ofd文档插入数字签名功能。");
			}
		} else if (signType == SignType.KGSEAL) { // 电子签章
			if (mDocType == DocType.PDF) {
				insertKGSealAsync(signPath, width, height, x, y, pageNo, info, listener, getNewhashListener);
			} else if (mDocType == DocType.OFD) {
				ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
			}
		}
	}
	
	/**
	 * 根据用户输入的需要搜索的字段获取相应的坐标位置
	 * 
	 * @param pageIndex
	 *            搜索内容所在的页数
	 */
	public ArrayList<SearchTextInfo> getSearchTextInfo(String textContent, int pageIndex) {
		Log.d(TAG, "getSearchTextInfo(): called");
		ArrayList<SearchTextInfo> searchTextInfos = new ArrayList<SearchTextInfo>();

		if (mDocType == DocType.PDF) {
			int realIndex = pageIndex - 1;
			if (realIndex < 0 || realIndex >= pdfDoc.getPages().getCount()) {// pageIndex超出范围，全文查找
				for (int i = 0; i < pdfDoc.getPages().getCount(); i++) {// 从第一页开始
					boolean first = pdfDoc.getPages().getPage(i).searchFirst(textContent, false, false);
					if (first) {
						while (pdfDoc.getPages().getPage(i).searchNext()) {
							SPRect spr = pdfDoc.getPages().getPage(i).searchResultRect();
							float rect[] = new float[4];
							rect[0] = spr.llx;
							rect[1] = spr.lly;
							rect[2] = spr.urx;
							rect[3] = spr.ury;

							// The center is the midpoint of the hit rectangle in PDF user
							// coordinates. For example, llx=10, width=20 gives x=20.
							float x = spr.llx + spr.width() / 2;
							float y = spr.lly + spr.height() / 2;
							float centerP[] = new float[2];
							centerP[0] = x;
							centerP[1] = y;
							SearchTextInfo searchText = new SearchTextInfo(i, rect, centerP);
							searchTextInfos.add(searchText);
						}
					}
				}
			} else {
				boolean first = pdfDoc.getPages().getPage(realIndex).searchFirst(textContent, false, false);
				if (first) {
					while (pdfDoc.getPages().getPage(realIndex).searchNext()) {
						SPRect spr = pdfDoc.getPages().getPage(realIndex).searchResultRect();
						float rect[] = new float[4];
						rect[0] = spr.llx;
						rect[1] = spr.lly;
						rect[2] = spr.urx;
						rect[3] = spr.ury;

						float x = spr.llx + spr.width() / 2;
						float y = spr.lly + spr.height() / 2;
						float centerP[] = new float[2];
						centerP[0] = x;
						centerP[1] = y;
						SearchTextInfo searchText = new SearchTextInfo(realIndex, rect, centerP);
						searchTextInfos.add(searchText);
					}
				}
			}
		} else if (mDocType == DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档搜索文本功能。");
		}

		return searchTextInfos;
	}

	/**
	 * 将文档坐标中的注释区域转换为屏幕上的区域（已减去滚动偏移）
	 */
	public RectF getAnnotRectInScreen(SPRect r, int pageIndex) {
		float[] lt = new float[2];
		float[] rb = new float[2];
		lt[0] = r.llx;
		lt[1] = r.ury;
		rb[0] = r.urx;
		rb[1] = r.lly;
		pdfView.coordinateUserToView(pageIndex, lt);
		pdfView.coordinateUserToView(pageIndex, rb);
		RectF viewRect = new RectF(lt[0] - pdfView.getScrollX(), lt[1] - pdfView.getScrollY(),
				rb[0] - pdfView.getScrollX(), rb[1] - pdfView.getScrollY());
		return viewRect;
	}
	
	/**
	 * 根据定义的图片，插入多页签章
	 *
	 * @param sealBitmap
	 *            印章图片
	 * @param y
	 *            印章在文档Y坐标
	 * @param certData
	 *            证书字符串
	 * @param signData
	 *            签名值字符串
	 * @param hash
	 *            签名的hash值
	 * @param signPath
	 *            印章、签名图片路径
	 */
	public void doSavePerforationDivSeal(final Bitmap sealBitmap, final float y, final String certData,
			final String signData, final String hash, final String signPath, final SignatureInfo info,
			final OnInsertKGSealCompleteListener listener) {
		Log.d(TAG, "doSavePerforationDivSeal(): called");
		if (isReadOnly) {
			return;
		}
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
			};

			@Override
			protected Integer doInBackground(Void... params) {
				return savePerforationInBackground(params);
			}

			protected Integer savePerforationInBackground(Void... params) {
				// 算出当前文档存在的页数
				int page_count = getPageCount();
				if (page_count >= 2) {
					// 对图片进行拼接切割,返回左右两边印章图片路径及bitmap
					String mSealImagePath = FILEDIR_PATH + "/tempsignatures/" + mUserName + "_";
					List<ImagePiece> mItemBitmaps = ImageSplitter.split(sealBitmap, 2, 1, mSealImagePath);
					Bitmap left_bitmap = mItemBitmaps.get(0).getBitmap();
					Bitmap right_bitmap = mItemBitmaps.get(1).getBitmap();
					String left_path = mItemBitmaps.get(0).getFilePath();
					String right_path = mItemBitmaps.get(1).getFilePath();
					boolean isSave = new File(left_path).exists() && new File(right_path).exists();

					if (isSave) {
						String uniqueName = new File(left_path).getName();
						long current = System.currentTimeMillis();
						// 计算当前插入印章的序列号
						int sealIndex = countSeals(pdfDoc);
						// This path numbers the seal as the existing count plus one, while the
						// other seal paths use the count itself.
						String baseInfo = buildSealInfo(info, hash, current, sealIndex + 1);

						String batchID = DateFormat.format("yyyyMMddHHmmss", current).toString();
						for (int j = 0; j < 6; j++) {
							batchID += (new Random().nextInt(36) + 48);
						}
						batchID = batchID + "D";
						pdfView.getZoom();
						for (int i = 0; i < page_count; i++) {
							SPRect bounds = pdfDoc.getPageBounds(i, SPBoxEnum.CROP);
							float actWidth = bounds.width();
							float left_width = left_bitmap.getWidth();
							float left_height = left_bitmap.getHeight();
							float right_width = right_bitmap.getWidth();
							float right_height = right_bitmap.getHeight();
							// The left half is placed flush with the page's right edge. For a crop
							// width of 595 and a left half 60 wide, x is 535.
							float left_insert_x = actWidth - left_width;

							String newCertData = "-----BEGIN CERTIFICATE-----" + "\n" + certData + "\n"
									+ "-----END CERTIFICATE-----" + "\n";
							byte[] certByte = null;
							byte[] signByte = null;

							try {
								certByte = newCertData.getBytes("UTF-16LE");
								signByte = signData.getBytes("UTF-16LE");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							// 创建印章注释左右两边
							if (i == 0) {
								addSealAnnotation(left_insert_x, y, left_width, left_height, i, baseInfo, batchID,
										certByte, signByte, uniqueName, left_path);
							} else if (i == (page_count - 1)) {
								addSealAnnotation(0, y, right_width, right_height, i, baseInfo, batchID, certByte,
										signByte, uniqueName, right_path);

							} else {
								addSealAnnotation(left_insert_x, y, left_width, left_height, i, baseInfo, batchID,
										certByte, signByte, uniqueName, left_path);
								addSealAnnotation(0, y, right_width, right_height, i, baseInfo, batchID, certByte,
										signByte, uniqueName, right_path);

							}
						}
						// Both bitmaps are recycled only after every page is done, because each
						// loop iteration reads their sizes. They are not recycled on the
						// early-return paths.
						left_bitmap.recycle();
						right_bitmap.recycle();
					} else {
						// 图片路径不存在
						Log.e(TAG, "骑缝章图片路径不存在！");
						return 3007;
					}
				} else {
					Log.e(TAG, "页数不够，无法盖骑缝章，请在两页以上的文档重试");
					return 3008;
				}

				return 0;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				boolean isSuccess = false;
				if (result == 0) {
					isSuccess = true;
					// The whole document is refreshed rather than single pages, because every page
					// was modified.
					refreshDocument();
				}
				if (listener != null) {
					listener.onResult(isSuccess, result);
				}
			}
		};
		if (mDocType == DocType.PDF) {
			task.execute();
		} else if (mDocType == DocType.OFD) {
			ToastUtils.showToast(mContext, "暂不支持ofd文档插入电子签章功能。");
		}
	}
}
