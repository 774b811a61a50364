/*
 * Builds an encoded property string describing a signing event. It counts the signature fields
 * already in the document and adds the device IP and MAC address from IPInfoUtil. When a
 * SignatureInfo is given, it adds file, unit, user, key and signature serial values from it. A
 * fixed type, application tag, current time and connection flag come last. The text is a run of
 * Key:value; pairs, turned into GBK bytes and passed through KGBase64.encode.
 */
package com.almetix.iapppdf.signature;

import android.content.Context;
import android.util.Log;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.kgsignature.KGBase64;
import com.almetix.iapppdf.util.IPInfoUtil;
import com.almetix.signatureserver.SignatureInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ISPUtils {
    private static String TAG = "ISPUtils";

    /**
     * Returns null when the GBK conversion or the write fails, because result is only assigned
     * after both succeed.
     */
    public static String getISPProperty(Context context, SPDocument pdfDoc, SignatureInfo signatureInfo) {
        KGBase64 kgBase64 = new KGBase64();
        StringBuilder signatureServiceBuilder = new StringBuilder();
        int signatureIndex =0;

        SPFields spFields = pdfDoc.getFields();
        SPField field = spFields.getRootField();
        // Walks the field list from the root through getNext until null, counting fields whose
        // type equals the SIGNATURE ordinal; with two signature fields among five fields, the text
        // gets SignatureIndex:2;.
        while (null != field) {
            if (field.getType() == SPFields.FieldType.SIGNATURE.ordinal()) {
                // 统计已有签名数量
                signatureIndex++;
            }
            field = field.getNext();
        }

        //签名顺序
        signatureServiceBuilder.append("SignatureIndex:").append(signatureIndex).append(";");

        //IP
        String ipAddress = IPInfoUtil.getIpAddress(context);
        signatureServiceBuilder.append("SignatureIP:").append(ipAddress).append(";");

        //MAC
        String macAddress = IPInfoUtil.getMacAddressFromIp(context);
        signatureServiceBuilder.append("SignatureMAC:").append(macAddress).append(";");

        //fileName
        String signatureName = "";
        //公司
        String signatureUnit = "";
        //绑定用户
        String signatureUser = "";

        String keyID = "iAppPDF_V4.1";
        String signSn = "";

        // Without signatureInfo, the name, unit, user and serial stay empty and the key ID stays
        // at the same fixed string later appended as SignatureApp. With it, each getter's value is
        // appended as is, and a null one shows up as the text null.
        if(signatureInfo != null) {
            signatureName = signatureInfo.getFileName();
            signatureUnit = signatureInfo.getCompName();
            signatureUser = signatureInfo.getUserName();
            keyID = signatureInfo.getKeySN();
            signSn = signatureInfo.getSignSN();
        }
        signatureServiceBuilder.append("SignatureName:").append(signatureName).append(";");
        signatureServiceBuilder.append("SignatureUnit:").append(signatureUnit).append(";");
        signatureServiceBuilder.append("SignatureUser:").append(signatureUser).append(";");
        signatureServiceBuilder.append("SignatureKeySN:").append(keyID).append(";");
        signatureServiceBuilder.append("SignatureSN:").append(signSn).append(";");

        //签章类型
        signatureServiceBuilder.append("SignatureType:").append(0).append(";");
        signatureServiceBuilder.append("SignatureApp:").append("iAppPDF_V4.1").append(";");
        // Formats the current time in the default time zone as year-month-day hour:minute:second,
        // with a four-digit year and zero-padded two-digit fields after it.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = simpleDateFormat.format(new Date());
        signatureServiceBuilder.append("CreateTime:").append(dateString).append(";");
        signatureServiceBuilder.append("noConnection:").append(0).append(";");

        String result = null;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(signatureServiceBuilder.toString().getBytes("GBK"));
            result = kgBase64.encode(outputStream.toByteArray());
            Log.i(TAG,"====kgProperty:"+result);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
