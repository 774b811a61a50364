package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.common.settings.SettingsManager;
import com.almetix.iapppdf.common.settings.types.BookRotationType;
import com.almetix.iapppdf.company.common.CommonMethodAndStringUtil;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.company.signature.CertInfoDialog;
import com.almetix.iapppdf.company.signature.SignTask;
import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.core.codec.OutlineLink;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.ui.viewer.dialogs.NoteDialog;
import com.almetix.kgpdfService.PDFServiceForBDE;
import com.almetix.pdfservice.Annotation;
import com.almetix.pdfservice.SignaturePosition;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant
{
    protected Context context;
    public PDFEditManager pdfEditManager;

    public static String userName = "admin";


    public String signatureField2 = "Signature2";

    public static String signaturePath = FILEDIR_PATH + "/tempsignatures/";


    public ArrayList<Annotation> annotationsList;
    public ArrayList<SignaturePosition> signaturePosition_list;
    public boolean canLockScreen = false;
    public static boolean insertAnnot = false;

    protected String textContent;
    protected float imgScale;
    protected int penWidthProgress;

    MyHandler myHandler = new MyHandler(this);
    private NoteDialog dlg;

    private static PDFServiceForBDE mBDEService;
    public static int offset;
    static ServiceHandler handler;
    public static String signature_server_url;

    private static SignTask signTask = new SignTask();
    private AlertDialog key_dialog;

    private void showSignatureDialog(final String signPath) {
        CertInfoDialog certInfoDialog = new CertInfoDialog(context);
        certInfoDialog.getKeyCertList();
        certInfoDialog.setOnItemClickListener(new CertInfoDialog.CertItemClickInterface() {
            @Override
            public void onItemClick(final SOF_K5AppLib app, final String containerName) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        signTask.getP7SignatureDataByKey(app, containerName, "test".getBytes());
                        String intent_path = getIntent().getData().getPath();
                        String path = "";
                        Message msg = new Message();
                        if(pdfEditManager.getSignFlag()) {
                            path = intent_path;
                            msg.what = 44;
                        }else {
                            // save the signed copy next to the original with a timestamp in its name
                            String suffix = intent_path.substring(intent_path.length()-4);
                            String pdf_name = intent_path.substring(0,intent_path.length()-4);
                            path = pdf_name + System.currentTimeMillis() + suffix;
                            msg.obj = path;
                            msg.what = 43;
                        }
                        pdfEditManager.insertSignature(signPath, signatureField2, path, "123456", null, 1);
                        myHandler.sendMessage(msg);
                    }
                }).start();

                // progress dialog shown while signing
                View load_view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
                TextView tv_title = (TextView) load_view.findViewById(R.id.tv_title);
                tv_title.setText(R.string.warmPrompt);
                TextView tv_alert = (TextView) load_view.findViewById(R.id.tv_alert);
                tv_alert.setText(R.string.signForAWhile);
                key_dialog = new AlertDialog.Builder(context).create();
                key_dialog.setView(load_view);
                Window key_dialog_window = key_dialog.getWindow();
                key_dialog_window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                key_dialog.show();
                key_dialog.setCancelable(false);

            }
        });
    }

    public static byte[] pdfSignature(byte[] data){
        byte[] signatureData = signTask.getP7SignatureData(data);
        return signatureData;
    }

    public static int getPDFSignatureLength(){
        return signTask.getLength();
    }

    private static byte[] digest(byte[] message,int len)
    {
        MessageDigest hash = null;
        try {
            hash = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        hash.update(message,0,len);
        byte[] digest = hash.digest();
        return digest;
    }

    private static void writeTxt(byte[] date,String path){
        try{
            File file = new File(path);
            if(file.exists()){
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(date);
            fos.flush();
            fos.close();
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
    }

    private static String Byte2HexStr(byte[] buf, int length){
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++){
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1){
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    public static void setPDFSignatureRangeMix(int offs, final byte[] data){
        offset = offs;
        writeTxt(data,"mnt/sdcard/testpdf.txt");
        final byte[] digest = digest(data,data.length);
        writeTxt(digest,"mnt/sdcard/testdigest.txt");
        // ask the signature server to sign the digest; the result goes to handler
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (mBDEService == null){
                    mBDEService = new PDFServiceForBDE();
                }

                try{
                    JSONObject data = new JSONObject();
                    data.put("id","bde");
                    data.put("digest",Byte2HexStr(digest,digest.length));
                    mBDEService.downloadCertDataFromServer(handler, "sign", data.toString(),signature_server_url);

                }catch (JSONException je){
                    je.printStackTrace();
                }
            }
        }).start();
    }

    public static int getPDFSignatureLengthMix()
    {
        return 4096;
    }

    public byte[] getByteFromRange(int[] ranges){

        ByteArrayOutputStream out = null;
        ByteArrayOutputStream out1 = new ByteArrayOutputStream(4096);
        try{
            FileInputStream in = new FileInputStream(getIntent().getData().getPath());
            out = new ByteArrayOutputStream(4096);
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1){
                out.write(b, 0, n);
            }
            in.close();
            out.close();

            byte[] data = out.toByteArray();

            // ranges holds two (offset, length) pairs of the signed byte range
            out1.write(data,ranges[0],ranges[1]);
            out1.write(data,ranges[2],ranges[3]);
            out1.close();

        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }

        return out1.toByteArray();
    }

    public int verifySignature(byte[] buff,byte[] data){
        signTask.setFileData(buff);
        signTask.setSignatureData(data);
        int code = signTask.verifyP7SignData();

        return code;
    }


    public void openSignature(int bgwidth,int bgheight,int color) {
        openSignature(0, bgwidth, bgheight, color, 0);
    }

    public void unLockScreen() {
        if (canLockScreen) {
            SettingsManager.setBookRotation(getController().getBookSettings(), BookRotationType.UNSPECIFIED);
            canLockScreen = false;
        }
    }

    public void showToastText(int duration,int resId, Object... args) {
        Toast.makeText(getApplicationContext(), getResources().getString(resId, args), duration).show();

    }

    public void openOutlineList(){
        getController().showOutline();
    }

    @SuppressWarnings("unchecked")
    public List<OutlineLink> getOutlineList(){
        List<OutlineLink> links = (List<OutlineLink>) ((DecodeServiceBase) getController().getDecodeService()).getOutline();

        return links;
    }

    public void gotoOutlineItem(OutlineLink link){
        getController().gotoOutlineItem(link);
    }

    protected void openSignatureInText(String text,float fontscale){
        textContent = text;
        imgScale = fontscale;
        openSignature(0,0,0,-1,1);
    }

    protected void openSignatureInText(String text,float fontscale,int type){

        textContent = text;
        imgScale = fontscale;
        openSignature(type,0,0,-1,1);
    }

    protected void openSignatureByPos(List<SignaturePosition> list,float scale,int width,int height,int progress){
        signaturePosition_list = (ArrayList<SignaturePosition>)list;
        imgScale = scale;
        penWidthProgress = progress;
        openSignature(0,width,height,-1,2);
    }

    public void openAnnotationList(final int annotType)
    {
        String unAnnotType = null;
        switch(annotType)
        {
            case 1:
                unAnnotType = "Stamp";
                break;
            case 2:
                unAnnotType = "Text";
                break;
            case 3:
                unAnnotType = "Sign";
                break;
            case 4:
                unAnnotType = "Sound";
                break;
        }
        if (!insertAnnot) {
            if (unAnnotType != null) {
                refleshNoteListView(unAnnotType);
            }
        }
    }

    private void refleshNoteListView(final String unAnnotType)
    {
        if(userName != null && !TextUtils.isEmpty(userName))
        {
            dlg = new NoteDialog(this,getController(),unAnnotType);
            dlg.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Annotation> newNoteList = getAnnotations("",unAnnotType);

                    Message msg = new Message();
                    msg.what = 29;
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("annot_list", newNoteList);
                    msg.setData(bundle);
                    myHandler.sendMessage(msg);

                }
            }).start();
        }
    }

    protected int getAnnotationCount(String userName)
    {
        DecodeServiceBase decode = (DecodeServiceBase) getController().getDecodeService();
        MuPdfDocument muPdfDocument = (MuPdfDocument) decode.document;
        MuPdfPage muPdfPage;
        int pageCount = getController().getDocumentModel().getPageCount();
        int count = 0;
        for (int i = 0; i < pageCount; i++)
        {
            muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
            long mu_page = muPdfPage.getPageHandle();
            long[] mu_annots_arr = muPdfDocument.getAnnotations(mu_page, userName);
            count += mu_annots_arr.length;
        }
        return count;
    }

    protected ArrayList<Annotation> getAnnotationsForList(String userName,String subType)
    {

        DecodeServiceBase decode = (DecodeServiceBase) getController().getDecodeService();
        MuPdfDocument muPdfDocument = (MuPdfDocument) decode.document;
        long[] mu_annots_arr = null;

        MuPdfPage muPdfPage;
        ArrayList<Annotation> annotationsList = new ArrayList<Annotation>();

        int pageCount = getController().getDocumentModel().getPageCount();
        for (int i = 0; i < pageCount; i++)
        {
            muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
            long mu_page = muPdfPage.getPageHandle();
            if (userName.equals("")) {
                if (!subType.equals("")) {
                    mu_annots_arr = muPdfDocument.getAllAnnotationsBySubType(mu_page, subType);
                } else {
                    mu_annots_arr = muPdfDocument.getAllAnnotations(mu_page);
                }
            } else {
                mu_annots_arr = muPdfDocument.getAnnotations(mu_page, userName);
            }
            Log.v("IAppPDFActivity","getAnnotationsForList length = "+mu_annots_arr.length);
            for (int j = 0; j < mu_annots_arr.length; j++)
            {
                String um_subtype = muPdfDocument.getAnnotSubType(mu_annots_arr[j]);
                String userAndTime_info = muPdfDocument.getAnnotInfo(mu_annots_arr[j]);
                Log.d("AnnotDebug", "List getAnnotInfo : "+ userAndTime_info + " , "+um_subtype);

                String author_Name = "";
                // the annotation info carries the author name
                if (!TextUtils.isEmpty(userAndTime_info)) {
                    if (pdfEditManager==null){
                        pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
                    }
                    String[] userAndTime = pdfEditManager.parseAnnotInfo2String(userAndTime_info);
                    author_Name = userAndTime[1];
                }

                if (um_subtype.equals("Postil") || um_subtype.equals("Text") || um_subtype.equals("Sign") || um_subtype.equals("Stamp") || um_subtype.equals("Sound")) {
                    Annotation annotation = new Annotation();

                    if (um_subtype.equals("Text")) {
                        String um_text = muPdfDocument.getAnnotText(mu_annots_arr[j]);
                        annotation.setAnnoContent(um_text);
                    }

                    if (!author_Name.equals("")){
                        annotation.setAuthorName(author_Name);
                    }else {
                        String um_username = muPdfDocument.getAnnotAuthor(mu_annots_arr[j]);
                        annotation.setAuthorName(um_username);
                    }

                    annotation.setPageNo(String.valueOf(i + 1));
                    annotation.setStyleName(um_subtype);

                    String annotDateTime = muPdfDocument.getAnnotCreateTime(mu_annots_arr[j]);
                    annotDateTime = CommonMethodAndStringUtil.formatDateTime(annotDateTime);
                    annotation.setCreateTime(annotDateTime);
                    annotationsList.add(annotation);
                }
            }
        }
        return annotationsList;
    }

    protected ArrayList<Annotation> getAnnotationList(int annotType)
    {
        String unAnnotType = "";

        switch (annotType)
        {
            case 1:
                unAnnotType = "Stamp";
                break;
            case 2:
                unAnnotType = "Text";
                break;
            case 3:
                unAnnotType = "Sign";
                break;
            case 4:
                unAnnotType = "Sound";
                break;
        }

        return getAnnotations(userName, unAnnotType);
    }

    protected ArrayList<Annotation> getAnnotationNewList(String userName,int annotType)
    {

        String unAnnotType = "";

        switch (annotType)
        {
            case 1:
                unAnnotType = "Stamp";
                break;
            case 2:
                unAnnotType = "Text";
                break;
            case 3:
                unAnnotType = "Sign";
                break;
            case 4:
                unAnnotType = "Sound";
        }

        return getAnnotations(userName, unAnnotType);
    }

    private synchronized ArrayList<Annotation> getAnnotations(String userName,String unAnnotType)
    {
        DecodeServiceBase decode = (DecodeServiceBase) getController().getDecodeService();
        MuPdfDocument muPdfDocument = (MuPdfDocument) decode.document;
        long[] mu_annots_arr = null;

        MuPdfPage muPdfPage = null;
        ArrayList<Annotation> annotationsList = new ArrayList<Annotation>();

        int pageCount = muPdfDocument.getPageCount();
        for (int i = 0; i < pageCount; i++)
        {
            muPdfPage = (MuPdfPage) muPdfDocument.getPage(i);
            long mu_page = muPdfPage.getPageHandle();

            if (userName.equals(""))
            {
                if (!unAnnotType.equals("")){
                    mu_annots_arr = muPdfDocument.getAllAnnotationsBySubType(mu_page,unAnnotType);
                }else {
                    mu_annots_arr = muPdfDocument.getAllAnnotations(mu_page);
                }
            }
            else {
                mu_annots_arr = muPdfDocument.getAnnotations(mu_page, userName);
            }
            Log.v("IAppPDFActivity","length = "+mu_annots_arr.length);
            for (int j = 0; j < mu_annots_arr.length; j++)
            {
                String um_subtype = muPdfDocument.getAnnotSubType(mu_annots_arr[j]);
                if (!unAnnotType.equals("") && !um_subtype.equals(unAnnotType)) {
                    continue;
                }

                String userAndTime_info = muPdfDocument.getAnnotInfo(mu_annots_arr[j]);
                Log.d("AnnotDebug", "getAnnotInfo : "+ userAndTime_info + " , "+um_subtype);

                String author_Name = "";
                // the annotation info carries the author name
                if (!TextUtils.isEmpty(userAndTime_info)) {
                    if (pdfEditManager==null){
                        pdfEditManager = new PDFEditManager(getIntent(), IAppPDFActivity.this, getController());
                    }
                    String[] userAndTime = pdfEditManager.parseAnnotInfo2String(userAndTime_info);
                    author_Name = userAndTime[1];
                }

                if (um_subtype.equals("Postil") || um_subtype.equals("Text") || um_subtype.equals("Sign") || um_subtype.equals("Stamp") || um_subtype.equals("Sound")) {
                    Annotation annotation = new Annotation();
                    if (um_subtype.equals("Text")) {
                        String um_text = muPdfDocument.getAnnotText(mu_annots_arr[j]);
                        annotation.setAnnoContent(um_text);
                    }
                    else if(um_subtype.equals("Sound"))
                    {
                        int sound_rate = muPdfDocument.getAnnotSoundRate(mu_annots_arr[j]);
                        int sound_channels = muPdfDocument.getAnnotSoundChannels(mu_annots_arr[j]);
                        int sound_bitspersample = muPdfDocument.getAnnotSoundBitspersample(mu_annots_arr[j]);
                        byte[] sound_rawdata = muPdfDocument.getAnnotSoundRaw(mu_annots_arr[j]);
                        annotation.setSoundRate(sound_rate);
                        annotation.setSoundChannels(sound_channels);
                        annotation.setSoundBitspersample(sound_bitspersample);
                        annotation.setSoundData(sound_rawdata);
                    }
                    else {

                        String um_text = muPdfDocument.getAnnotText(mu_annots_arr[j]);
                        if (um_text.startsWith("q")){
                            annotation.setAnnoContent(um_text);
                        }else {
                            // content refers to a signature image file named by the annotation type
                            String um_type = muPdfDocument.getAnnotType(mu_annots_arr[j]);
                            annotation.setAnnoContent(signaturePath + um_type);
                            annotation.annotSignature = null;
                        }

                    }
                    if (!author_Name.equals("")){
                        annotation.setAuthorName(author_Name);
                    }else {
                        String um_username = muPdfDocument.getAnnotAuthor(mu_annots_arr[j]);
                        annotation.setAuthorName(um_username);
                    }

                    String date = muPdfDocument.getAnnotModifyTime(mu_annots_arr[j]);
                    date = CommonMethodAndStringUtil.formatDateTime(date);
                    annotation.setCurDateTime(date);

                    annotation.setPageNo(String.valueOf(i + 1));
                    annotation.setStyleName(um_subtype);
                    annotation.setUnType(muPdfDocument.getAnnotType(mu_annots_arr[j]));
                    Log.d("AnnotDebug", "getAnnotType : " + muPdfDocument.getAnnotType(mu_annots_arr[j]));
                    float[] um_rect = muPdfDocument.getAnnotRectToUser(mu_page, mu_annots_arr[j]);
                    annotation.setX(String.valueOf(um_rect[0]));
                    annotation.setY(String.valueOf(um_rect[1]));
                    annotation.setWidth(String.valueOf((um_rect[2] - um_rect[0])));
                    annotation.setHeight(String.valueOf((um_rect[3] - um_rect[1])));
                    annotation.setAnnotHandle(mu_annots_arr[j]);
                    annotation.setAuthorId("");

                    String annotDateTime = muPdfDocument.getAnnotCreateTime(mu_annots_arr[j]);
                    annotDateTime = CommonMethodAndStringUtil.formatDateTime(annotDateTime);
                    annotation.setCreateTime(annotDateTime);

                    annotationsList.add(annotation);
                }
            }
        }
        return annotationsList;
    }


    protected void setAllAnnotationsVisible(boolean is_visible)
    {
        DecodeServiceBase decode = (DecodeServiceBase) getController().getDecodeService();
        MuPdfDocument muPdfDocument = (MuPdfDocument) decode.document;
        int pageCount = muPdfDocument.getPageCount();
        for (int i = 0; i < pageCount; i++)
        {
            muPdfDocument.setAllAnnotVisibleInPage(muPdfDocument.getDocumentHandle(), i, is_visible);
        }
    }

}
