package com.almetix.iapppdf.ui.viewer;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SPReaderViews;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.signature.Asn1EncodingFile;
import com.almetix.iapppdf.signature.ISPUtils;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.util.AlmetixConstant;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;
import com.almetix.signatureserver.CertificateInfo;
import com.almetix.signatureserver.ConnectStampSystemUtil;
import com.almetix.signatureserver.OfdServerSignInfo;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.crypto.digests.SM3Digest;

public class IAppPDFView extends SPReaderViews implements AlmetixConstant {
    private static final String TAG = "IAppPDFView";
    private boolean statusFlag;
    private boolean optionFlag;

    private ArrayList<OutlineLink> outlineLinks;

	/**
	 * 在PDF页面上添加签名域并签名
	 *
	 * @param l 添加签名的位置的左侧
	 * @param t 添加签名的位置的顶部
	 * @param mWidth 位置的宽度
	 * @param mHeight 位置的高度
	 * @param pageIndex 页码
	 * @param mPath 签名图片路径
	 * @param mLocation 需要设置的签名位置信息
	 * @param isp isp值
     */
	private void addSignatureField(float l, float t,float mWidth,float mHeight, int pageIndex,
			String mPath, String mLocation, String isp) {
		// The rectangle is built as left, top, right, bottom from a position and a size. For
		// example, l=100, t=200, w=50, h=40 gives {100, 200, 150, 240}.
		float[] rect = new float[] { l, t, l + mWidth, t + mHeight };
		// A fixed sample is signed only to check that signing works before any field is created.
		// If it fails, the user sees a toast and nothing is added.
		byte[] data = "123".getBytes();
		byte[] sig = SignatureUtil.getInstance().sign(data);
		if(sig != null) {
			SPFields sps = pdfDoc.getFields();
			SPField sf = sps.createFormField(SPFields.FieldType.SIGNATURE);
			// Fields are numbered from the current signature count. With 2 existing signatures,
			// the new field is named "Signature3".
			sf.setName("Signature" + (sps.getSignatureCount() + 1L));
			sf.setISP(isp);
			SPPage p = pdfDoc.getPages().getPage(pageIndex);
			SPAnnotation aaa = p.addField(sf);
			aaa.setTitle(getUserName());
			aaa.setRect(rect);
			aaa.setBlendMode("Multiply");
			aaa.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, mPath);
			SPSignature ss = sf.createSignature();
			if(null != ss) {
				if(!TextUtils.isEmpty(mLocation)){
					ss.setLocation(mLocation);
				}
				ss.setName(SignatureUtil.getInstance().getSubjectName());
				// PKCS7 signing goes through the pdfSignature fallback, which uses signP7Old.
				ss.signSavePKCS7("","");
			}
			// The document page is re-rendered first, then the on-screen view of the same page.
			pdfDoc.refreshPage(pageIndex,false);
			pdfView.refresh(pageIndex);
		}
		else{
			ToastUtils.showToast(mContext,SPStringConstant.SIGNATURE_ERROR);
		}
	}

    /**
     * 对PDF文件进行国密安全认证服务器盖章
     *
     * @param l 添加签名的位置的左侧
     * @param t 添加签名的位置的顶部
     * @param w 位置的宽度
     * @param h 位置的高度
     * @param pageIndex 页码
     * @param mPath     盖章图片路径
     * @param mLocation 需要设置的盖章信息
     * @param signatureInfo 印章信息,包括印章数据、用户id、印章application等    
     * @param cert      印章对应的用户证书
     * @param url       安全认证服务器地址
     */
    public void doSaveGMSealForPDF(float l, float t, float w, float h, int pageIndex,
                          String mPath, String mLocation, SignatureInfo signatureInfo, byte[] cert, String url) throws Exception {
        // Read-only documents are skipped silently, with no exception.
        if (isReadOnly) return;
        if (signatureInfo != null) {
            // The seal and the certificate are checked before any field or annotation is created.
            // A rejected seal therefore leaves the document unchanged.
            signatureInfo.checkOFDSealData();
            ASN1InputStream ais = new ASN1InputStream(cert);
            X509CertificateStructure x509CertificateStructure = new X509CertificateStructure((ASN1Sequence) ais.readObject());
            signatureInfo.checkCert(x509CertificateStructure);
            signatureInfo.checkCertIsInList(cert);

            float[] rect = new float[]{l, t, l + w, t + h};
            // These singleton settings must come before signSaveSM2, because pdfSignature and
            // getPDFSignatureLength read them while the save runs. Setting them after the save
            // would make the callback use the previous seal's state.
            SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.PDFGM);
            SignatureUtil.getInstance().setSealData(signatureInfo.getOFDSealData());
            SignatureUtil.getInstance().setGMCertData(cert);
            SignatureUtil.getInstance().setSignatureInfo(signatureInfo);
            SignatureUtil.getInstance().setServerUrl(url);
            SPFields sps = pdfDoc.getFields();
            SPField sf = sps.createFormField(SPFields.FieldType.SIGNATURE);
            sf.setName("Signature" + (sps.getSignatureCount() + 1L));
            String kgProperty = ISPUtils.getISPProperty(mContext, pdfDoc, signatureInfo);
            sf.setISP(kgProperty);
            SPPage p = pdfDoc.getPages().getPage(pageIndex);
            SPAnnotation aaa = p.addField(sf);
            aaa.setTitle(getUserName());
            aaa.setRect(rect);
            aaa.setBlendMode("Multiply");
            aaa.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, mPath);
            SPSignature ss = sf.createSignature();
            if (null != ss) {
                ss.setName(x509CertificateStructure.getSubject().toString());
                if(!TextUtils.isEmpty(mLocation)){
                    ss.setLocation(mLocation);
                }
                // The signature bytes are produced inside this call through the pdfSignature
                // callback. They are not returned here; they are read back from SignatureUtil on
                // the next line.
                ss.signSaveSM2();
                // mergeSignature places the bytes stored by pdfSignature into the space reserved
                // by getPDFSignatureLength. If the server step failed, those stored bytes are
                // null.
                long success = ss.mergeSignature(SignatureUtil.getInstance().getGMSignatureData());
                Log.i(TAG, "====testDoSaveGMSealForPDF success:" + success);
                ss.free();
            }
            // The view is not refreshed here, unlike in addSignatureField; only the document page
            // is.
            pdfDoc.refreshPage(pageIndex, false);
        } else {
            throw new RuntimeException("印章信息为空！");
        }
    }

	/**
	 * 对PDF文件进行国标安全认证服务器盖章
	 *
	 * @param l 添加签名的位置的左侧
	 * @param t 添加签名的位置的顶部
	 * @param w 位置的宽度
	 * @param h 位置的高度
	 * @param pageIndex 页码
	 * @param mPath 盖章图片路径
	 * @param mLocation 需要设置的盖章位置信息
	 * @param signatureInfo 印章信息,包括印章数据、用户id、印章application等
	 * @param signUtil  国标盖章操作类
	 */
	public void doSaveGBSealForPDF(float l, float t, float w, float h, int pageIndex,
									  String mPath, String mLocation, SignatureInfo signatureInfo, ConnectStampSystemUtil signUtil) throws Exception {
		if (isReadOnly) return;
		if (signatureInfo != null) {
			signatureInfo.checkOFDSealData();
			float[] rect = new float[]{l, t, l + w, t + h};
			SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.PDFGB);
			SignatureUtil.getInstance().setGBConnectStampUtil(signUtil);
			SignatureUtil.getInstance().setSealData(signatureInfo.getOFDSealData());
			SignatureUtil.getInstance().setSignatureInfo(signatureInfo);
			SPFields sps = pdfDoc.getFields();
			SPField sf = sps.createFormField(SPFields.FieldType.SIGNATURE);
			sf.setName("Signature" + (sps.getSignatureCount() + 1L));
			String kgProperty = ISPUtils.getISPProperty(mContext, pdfDoc, signatureInfo);
			sf.setISP(kgProperty);
			SPPage p = pdfDoc.getPages().getPage(pageIndex);
			SPAnnotation aaa = p.addField(sf);
			aaa.setTitle(getUserName());
			aaa.setRect(rect);
			aaa.setBlendMode("Multiply");
			aaa.setImageAppearance(SPAnnotation.Appearance_Type.SIG, SPAnnotation.Image_Type.JPEG, mPath);
			SPSignature ss = sf.createSignature();
			if (null != ss) {
				if(!TextUtils.isEmpty(mLocation)){
					ss.setLocation(mLocation);
				}
				ss.signSaveSM2();
				// If the GB server step failed, pdfSignature stores null here. The field and its
				// widget annotation are then both removed, so no unsigned signature field is left
				// in the document.
				byte[] signatureData = SignatureUtil.getInstance().getGMSignatureData();
				if(signatureData == null){
					sf.delete();
					aaa.delete();
					//如果签名数据为空
					throw  new RuntimeException("签名时发生错误！");
				} else{
					ASN1Sequence asn1 = ASN1Sequence.getInstance(signatureData);
					// The certificate is taken from element 1 of the returned ASN.1 sequence. The
					// GB path has no caller-supplied certificate, so the check can only run after
					// signing.
					DEROctetString certificate = (DEROctetString)asn1.getObjectAt(1);
					byte[] cert = certificate.getOctets();
					ASN1InputStream ais = new ASN1InputStream(cert);
					X509CertificateStructure x509CertificateStructure = new X509CertificateStructure((ASN1Sequence) ais.readObject());
					// Unlike the GM path, the certificate checks run after the signature was
					// already produced, and just before it is merged.
					signatureInfo.checkCert(x509CertificateStructure);
					signatureInfo.checkCertIsInList(cert);
					long success = ss.mergeSignature(signatureData);
					Log.i(TAG, "====doSaveGBSealForPDF success:" + success);
					ss.free();
				}
			}
			pdfDoc.refreshPage(pageIndex, false);
		} else {
			throw new RuntimeException("印章信息为空！");
		}
	}

    /**
     * 按当前签名类型对数据进行签名
     *
     * @param data 签名数据
     * @return signature数据
     */
    public static byte[] pdfSignature(byte[] data) {
        Log.d(TAG, "====pdfSignature");
        // This static method is called back during signSaveSM2 and signSavePKCS7, with no
        // reference to the view. It reads everything it needs from the SignatureUtil singleton, so
        // the sign type, seal data, certificate, SignatureInfo and server URL must be set before a
        // save starts. The result is also stored back there with setGMSignatureData, and the
        // caller later reads it for mergeSignature.
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        if(signType == SignatureUtil.SignType.PDFGM) {
            byte[] signature = null;
            SignatureInfo info = SignatureUtil.getInstance().getSignatureInfo();
            // info must not be null here, and neither may the seal version, or this throws. Both
            // come from the SignatureInfo set by doSaveGMSealForPDF.
            String sealVersion = info.getSealVersion();
            byte[] cert = SignatureUtil.getInstance().getGMCertData();
            byte[] sealData = SignatureUtil.getInstance().getSealData();
            String url = SignatureUtil.getInstance().getServerUrl();
            InputStream is = new ByteArrayInputStream(sealData);
            //1、构造一个SM3的实例
            SM3Digest S3 = new SM3Digest();
            //2、对源数据进行摘要
            S3.update(data, 0, data.length);
            //3、得到摘要
            byte[] sm3ResBuf = new byte[S3.getDigestSize()];
            S3.doFinal(sm3ResBuf, 0);

            Asn1EncodingFile asn1File = null;

            // The sign time is 14 digits (year to second) followed by "Z", as the ASN.1 time field
            // expects.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            //时间 生成Date
            Date date = new Date();
            // Seal version "4" builds the to-sign data without the local certificate. In that case
            // the certificate returned by the server is added afterwards through getDatFileDataV4.
            // Other versions embed cert up front and ignore the certificate the server returns.
            if(sealVersion.equals("4")) {
                asn1File = new Asn1EncodingFile(is,sm3ResBuf,"hash",df.format(date) + "Z");
            } else {
                asn1File = new Asn1EncodingFile(is,sm3ResBuf,cert,"hash",df.format(date) + "Z");
            }

            if(sealVersion.equals("4")) {
                try {
                    byte[] toSignData = asn1File.getToSignDataV4();
                    CertificateInfo certificateInfo = SignatureServer.sign(info.getKeySN(), url, info.getSignSN(), toSignData);
                    String signResult = certificateInfo.getSignResult();
                    String certContext = certificateInfo.getCertContext();
                    Log.i(TAG, "====pdfSignature certContext:" + certificateInfo.getCertContext());
                    Log.i(TAG, "====pdfSignature signResult:" + signResult);
                    byte[] bcerSig = Base64.decode(signResult, Base64.DEFAULT);
                    byte[] bcerData = Base64.decode(certContext, Base64.DEFAULT);
                    asn1File = new Asn1EncodingFile(toSignData, bcerData, bcerSig);
                    signature = asn1File.getDatFileDataV4();
                    SignatureUtil.getInstance().setGMSignatureData(signature);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    byte[] toSignData = asn1File.getToSignData();
                    CertificateInfo certificateInfo = SignatureServer.sign(info.getKeySN(), url, info.getSignSN(), toSignData);
                    String signResult = certificateInfo.getSignResult();
                    String certContext = certificateInfo.getCertContext();
                    Log.i(TAG, "====pdfSignature certContext:" + certificateInfo.getCertContext());
                    Log.i(TAG, "====pdfSignature signResult:" + signResult);
                    byte[] bcerSig = Base64.decode(signResult, Base64.DEFAULT);
                    Base64.decode(certContext, Base64.DEFAULT);
                    asn1File = new Asn1EncodingFile(toSignData, bcerSig);
                    signature = asn1File.getDatFileData();
                    SignatureUtil.getInstance().setGMSignatureData(signature);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return signature;
        }
        else if(signType == SignatureUtil.SignType.PDFGB) {
            byte[] signature = null;
            //1、构造一个SM3的实例
            SM3Digest S3 = new SM3Digest();
            //2、对源数据进行摘要
            S3.update(data, 0, data.length);
            //3、得到摘要
            byte[] sm3ResBuf = new byte[S3.getDigestSize()];
            S3.doFinal(sm3ResBuf, 0);
            try {
                ConnectStampSystemUtil signUtil = SignatureUtil.getInstance().getGBConnectStampUtil();
                CertificateInfo certificateInfo = signUtil.textSign(sm3ResBuf);
                String signatureBase64 = certificateInfo.getGbSignature();
                Log.i(TAG, "====pdfSignature GB signatureBase64:" + signatureBase64);
                KGBase64 mBase64 = new KGBase64();
                signature = mBase64.decode(signatureBase64);
                SignatureUtil.getInstance().setGMSignatureData(signature);
            }catch (NoSuchAlgorithmException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            }catch (UnsupportedEncodingException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (JSONException e) {
                SignatureUtil.getInstance().setGMSignatureData(null);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return signature;
        }
        // Any sign type other than PDFGM or PDFGB falls back to PKCS7 signing.
        return SignatureUtil.getInstance().signP7Old(data);
    }

    /**
     * 获取签名数据预留长度；国密、国标签名为印章数据长度加8192
     *
     * @return signature数据长度
     */
    public static int getPDFSignatureLength() {
        Log.d(TAG, "====getPDFSignatureLength");
        SignatureUtil.SignType signType = SignatureUtil.getInstance().getSignType();
        if(signType == SignatureUtil.SignType.PDFGM || signType == SignatureUtil.SignType.PDFGB) {
            byte[] sealData = SignatureUtil.getInstance().getSealData();
            Log.d(TAG, "====getPDFSignatureLength sealData len:" + sealData.length);
            // This is the space reserved in the file for the signature. It is the seal data length
            // plus 8192 bytes for the signed structure and certificate. For example, a seal of
            // 3000 bytes reserves 11192 bytes. The seal data must already be set, or
            // sealData.length throws.
            int len = sealData.length + 8192;
            Log.d(TAG, "====getPDFSignatureLength len:" + len);
            return len;
        }
        // PKCS7 signing uses the length reported by SignatureUtil instead of the seal size.
        return SignatureUtil.getInstance().getLength();
    }

    /**
     * OFD签名，按当前签名模式生成签章数据
     *
     * @return 签名数据
     */
    public static byte[] ofdSignature(
            byte[] sealData, byte[] ofdProperty, byte[] digestData,
            byte[] signMethod, byte[] signDataTime
    ){
        Log.i(TAG, "====ofd signature called!");
        InputStream zis = new ByteArrayInputStream(sealData);
        String docProperty = new String(ofdProperty);
        String time = new String(signDataTime);
        byte[] toSignData = null;
        byte[] signData = null;
        byte[] dealSignData = null;
        byte[] finalSealData = null;
        SignatureUtil.SignMode signMode = SignatureUtil.getInstance().getMode();
        // Only the OFDMGSYS and OFDTEE modes produce data. Any other mode, or any exception in
        // either branch, returns null.
        if(signMode == SignatureUtil.SignMode.OFDMGSYS) {
            try {
                String authcode = OfdServerSignInfo.getInstance().getAuthcode();
                String keysn = OfdServerSignInfo.getInstance().getKeysn();
                String getCerUrlPath = OfdServerSignInfo.getInstance().getCerUrlPath();
                String urlPath = OfdServerSignInfo.getInstance().getSignUrlPath();
                // If any of the four server settings is null, no request is made and null is
                // returned.
                if(authcode != null && keysn != null && getCerUrlPath != null && urlPath != null) {
                    String cerStr = SignatureServer.ofdServerGetCer(getCerUrlPath, keysn, authcode);
                    byte[] cerDataNew = Base64.decode(cerStr, Base64.DEFAULT);
                    Asn1EncodingFile asn1 = new Asn1EncodingFile(zis, digestData, cerDataNew, docProperty, time);
                    toSignData = asn1.getToSignData();
                    String signStr = SignatureServer.ofdServerSign(urlPath, keysn, authcode, toSignData);
                    signData = Base64.decode(signStr, Base64.DEFAULT);
                    // The raw server signature is passed through ofdDealSignData before it is
                    // wrapped into the final seal structure.
                    dealSignData = SignatureUtil.getInstance().ofdDealSignData(signData);
                    Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(toSignData, dealSignData);
                    finalSealData = asn1EncodingFile.getDatFileData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(signMode == SignatureUtil.SignMode.OFDTEE) {
            try {
                byte[] cerByte = SignatureUtil.getInstance().getCert();
                // The stored certificate is Base64 text, and so is the output of sign(), so both
                // are decoded before use.
                byte[] cerDataNew = Base64.decode(cerByte, Base64.DEFAULT);
                Asn1EncodingFile asn1 = new Asn1EncodingFile(zis, digestData, cerDataNew, docProperty, time);
                toSignData = asn1.getToSignData();
                byte[] sign = SignatureUtil.getInstance().sign(toSignData);
                signData = Base64.decode(sign, Base64.DEFAULT);
                dealSignData = SignatureUtil.getInstance().ofdDealSignData(signData);
                Asn1EncodingFile asn1EncodingFile = new Asn1EncodingFile(toSignData, dealSignData);
                finalSealData = asn1EncodingFile.getDatFileData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return finalSealData;
    }

    /**
     * This supplies the signature method identifier for OFD signing.
     */
    public static byte[] ofdGetSignMethod(){
        Log.i(TAG, "====ofd getSignMethod called!");
        // This is the OID of the SM2 signature algorithm, returned as its dotted-text bytes.
        byte[] sm2SignMethod = "1.2.156.10197.1.501".getBytes();
        return sm2SignMethod;
    }

    /**
     * 保存OFD文档的电子签章
     *
     * @param signatureInfo 印章信息,包括印章数据、用户id、印章application等
     * @param cert 印章对应的用户证书
     * @param x 电子签章横坐标
     * @param y 电子签章纵坐标
     * @param pageNo 页码数
     * @throws IOException
     */
    public void doSaveOFDSeal( SignatureInfo signatureInfo, byte[] cert,int x,int y,int pageNo) throws IOException {
        Log.d(TAG, "doSaveOFDSeal(): called");
        if (isReadOnly) return;
        if (signatureInfo != null) {
            // PDF documents only get a toast and return normally; no exception is thrown. Use the
            // PDF seal methods for PDFs.
            if(mDocType  == SPView.DocType.PDF){
                ToastUtils.showToast(mContext,"该方法仅支持对ofd文档做电子签章操作。");
            }else{
                signatureInfo.checkOFDSealData();
            ASN1InputStream ais = new ASN1InputStream(cert);
            X509CertificateStructure x509CertificateStructure = new X509CertificateStructure((ASN1Sequence) ais.readObject());
            signatureInfo.checkCert(x509CertificateStructure);
            signatureInfo.checkCertIsInList(cert);
            // The seal is placed at integer coordinates x, y on page pageNo by the OFD document
            // itself.
            this.ofdDoc.docSign(signatureInfo.getOFDSealData(),x,y,pageNo);
            }
        } else {
            throw new RuntimeException("印章信息为空！");
        }
    }
    /**
     * <p>插入金格电子签章，完成后通过onSealCompleteListener回调结果</p>
     *
     */
    public void doSaveKGSeal(String kgCert, String kgSign, String kgHash, String signPath, float kgWidth, float kgHeight,
                             float kgX, float kgY, int pageNo,
                                       SignatureInfo info, final OnInsertKGSealCompleteListener onSealCompleteListener) {
        Log.d(TAG,"doSaveKGSeal(): called");
        // In read-only mode this returns without starting the task, and the listener is never
        // called.
        if(isReadOnly){
            return;
        }
        AsyncTask<Void, Void, Integer> saveKGSealTask = new AsyncTask<Void, Void, Integer>() {
            ProgressDialog progressDialog ;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //显示插入电子签章进度对话框
                progressDialog = ProgressDialog.show(mContext, "", "正在插入电子签章...");
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // This runs on a worker thread. The page refresh of the view is left to
                // onSealResult on the UI thread.
                return saveKGSealInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer o) {
                onSealResult(o);
            }

            protected Integer saveKGSealInBackground(Void... params) {
                // 页码越界
                if (pageNo < 0 || pageNo > pdfDoc.getPages().getCount()-1) {
                    return 3001;
                }
                byte[] kgSealCert = null;
                byte[] kgSealSignValue = null;

                // If either kgCert or kgSign is null or empty, the seal is still inserted with
                // null certificate and sign value.
                if (kgCert != null && kgCert.length() != 0
                        && kgSign != null && kgSign.length() != 0) {

                    // The bare certificate text is wrapped in PEM header and footer lines, then
                    // encoded as UTF-16LE together with the sign value.
                    String newCertData = "-----BEGIN CERTIFICATE-----\n" + kgCert + "\n-----END CERTIFICATE-----\n";
                    try {
                        kgSealCert = newCertData.getBytes("UTF-16LE");
                        kgSealSignValue = kgSign.getBytes("UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                float[] aRect = new float[]{kgX, kgY, kgX + kgWidth, kgY + kgHeight};
                String seal_bitmap_path = signPath;//电子印章路径
                File file = new File(seal_bitmap_path);
                // The image file name becomes the annotation's unique name, so two seals made from
                // the same image path share that name.
                String uniqueName = file.getName();

                long signer_time = System.currentTimeMillis();
                // The count of existing seals is taken before the new annotation is added, and
                // buildSealInfo records it.
                int countSeals = countSeals(pdfDoc);
                String info2 = buildSealInfo(info,kgHash,signer_time,countSeals);

                SPPage aPage = pdfDoc.getPages().getPage(pageNo);
                SPAnnotation insertFormAnnot = aPage.addAnnotation(SPAnnotSubtype.SP_ANNOT_UNKNOWN);//电子印章
                insertFormAnnot.setRotation(aPage.getRotation());
                insertFormAnnot.setRect(aRect);
                insertFormAnnot.setUniqueName(uniqueName);//设置印章的唯一id
                insertFormAnnot.setTitle(mUserName);//设置印章的用户名
                insertFormAnnot.setBlendMode("Multiply");
                insertFormAnnot.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD, SPAnnotation.Image_Type.JPEG, seal_bitmap_path);
                // The annotation must be tagged as a KG seal before insertKGSeal is called.
                insertFormAnnot.setKGSealTag();//先设置该印章为金格印章
                insertFormAnnot.insertKGSeal(info2, kgSealCert, kgSealSignValue, "");
                pdfDoc.refreshPage(pageNo, false);//刷新页

                return 0;
            }

            protected void onSealResult(Integer result) {
                super.onPostExecute(result);
                //关闭进度对话框
                progressDialog.dismiss();
                boolean isSuccess = false;
                // Only result 0 counts as success and refreshes the view. Any other code, such as
                // 3001, is passed to the listener with isSuccess false.
                if (result.intValue() == 0) {
                    pdfView.refresh(pageNo);
                    isSuccess = true;
                }
                if(onSealCompleteListener != null) {
                    onSealCompleteListener.onResult(isSuccess, result);
                }
            }
        };

        saveKGSealTask.execute();
    }
}
