/*
 * Reads DER seal structures back into GMSignSealInfo and GMSealInfo objects, choosing element
 * positions by the seal header's version. sealinfo takes an already parsed signed-seal sequence
 * shaped like the output of Asn1EncodingFile and first checks that the signature version and seal
 * version match. For version 4 it reads GeneralizedTime dates, takes the certificate and signature
 * from the outer sequence, and decodes an optional fifth timestamp element through getTimeStamp;
 * for any other version it reads UTCTime dates and takes the certificate and sign time from the
 * to-be-signed part. getSealInfo applies the same version split to a seal given as raw bytes and
 * also reads picture data. Every cast assumes that exact layout.
 */
package com.almetix.iapppdf.signature;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERTaggedObject;
import org.kg.bouncycastle.asn1.DERUTCTime;
import org.kg.bouncycastle.asn1.DERUTF8String;
import org.kg.bouncycastle.asn1.DLSequence;

/**
 * 解析国密印章类
 *
 */
public class Asn1GMSealDecode {
	
	//获取印章所需信息
	public static GMSignSealInfo sealinfo ( ASN1Sequence sequence) throws IOException, ParseException {
		
		// 后台传入的数据解析
		GMSignSealInfo signSealInfo = new GMSignSealInfo();

		signSealInfo.setSesSignature( sequence.getEncoded() );				//ASN_SES_Signature	

		// Element 0 is the to-be-signed sequence written by getToSignData or getToSignDataV4.
		ASN1Sequence tosign = (ASN1Sequence)sequence.getObjectAt( 0 );
		signSealInfo.setTosignData( tosign.getEncoded() );	//ASN_Signature 
				
		// Position 3 holds the sign-code BIT STRING in both layouts.
		DERBitString sm3hash = (DERBitString)tosign.getObjectAt( 3 ) ;
		byte[] sm3data = sm3hash.getBytes(); 
		signSealInfo.setHash(sm3data); 

		
		// toString yields the decimal value, such as "4", and the string comparisons below depend
		// on that form.
		DERInteger signatureVer =  (DERInteger)tosign.getObjectAt( 0 );   //版本号
		String signVer = signatureVer.toString();
		signSealInfo.setSignatureVer(signVer);
		
		// Element 1 is the embedded seal, whose first element holds the header, ID string and
		// property at positions 0 to 2.
		ASN1Sequence eseal = (ASN1Sequence)tosign.getObjectAt( 1 ); 
		signSealInfo.setEseal( eseal.getEncoded() ); 		//印章内容
		
		ASN1Sequence esealInfo = (ASN1Sequence)eseal.getObjectAt( 0 );
		ASN1Sequence header = (ASN1Sequence)esealInfo.getObjectAt( 0 );		//印章头
		
		DERIA5String esidstring = (DERIA5String)esealInfo.getObjectAt( 1 );
		String esid = esidstring.getString();
		signSealInfo.setEsId(esid);    //印章编号
		
		DERInteger signType =  (DERInteger)header.getObjectAt( 1 ) ;
		String ver = signType.toString();
		signSealInfo.setHeaderVer(ver);  											//印章版本号
		// This check runs before any date or certificate is read, so a version 2 signature over a
		// version 4 seal throws here.
		if( !signVer.equals(ver)) {
			throw new RuntimeException("签章版本号与印章版本号不一致！");
		}
		
		// Read through ASN1String so that any ASN.1 string type passes, unlike getSealInfo, which
		// requires an IA5String.
		String sealID =  ((ASN1String)header.getObjectAt( 0 )).getString();
		signSealInfo.setHeaderbs(sealID);  										//印章标识号 	
		
		
		String sealVid =  ((ASN1String)header.getObjectAt( 2 )).getString();		
		signSealInfo.setHeaderfacVer(sealVid);  									//印章厂商代号 
		

		
		ASN1Sequence property = (ASN1Sequence)esealInfo.getObjectAt( 2 );      //印章属性 ;
		
		DERInteger dertype =  (DERInteger)property.getObjectAt( 0 );   			
		String type = dertype.toString();
		signSealInfo.setSealType(type); //印章属性中的 印章类型 ;
		
		String sealName = ((ASN1String)property.getObjectAt( 1 )).getString();		
		signSealInfo.setSealName(sealName);  			//印章属性中的 印章名称 ;
		
		//版本4和版本3格式区别
		
		Date date = null;               		 //创建时间,有效期起,有效期止

		byte[] signData = null;					//签章数据
		String signDate = "";							//签章时间
		byte[] certData = null;							//签章证书
		// Version 4 property order is type, name, cert type, cert list, then the created,
		// valid-from and valid-to dates as GeneralizedTime at positions 4 to 6.
		if (ver.equals("4")) {
			ASN1GeneralizedTime create = (ASN1GeneralizedTime)property.getObjectAt( 4 );
			 date = create.getDate();
			String createDate = date(date);
			signSealInfo.setCreateDate(createDate); //印章属性中的 创建时间 ;
			
			ASN1GeneralizedTime start = (ASN1GeneralizedTime)property.getObjectAt( 5 );
			date =  start.getDate();
			String validStart = date(date);
			signSealInfo.setValidStart(validStart);  //印章属性中的 印章有效期起始日期 ;
			
			ASN1GeneralizedTime end = (ASN1GeneralizedTime)property.getObjectAt( 6 );
			date = end.getDate();
			String validEnd = date(date);
			signSealInfo.setValidEnd(validEnd);  //印章属性中的 印章有效期终止日期 ;
			
			
			DERInteger ctype = (DERInteger) property.getObjectAt(2); //印章属性中的证书类型
			String certtype = ctype.toString();
			signSealInfo.setCertType(certtype);
			
			DLSequence certseq = (DLSequence) property.getObjectAt(3);
			signSealInfo.setCertList(certseq);
			
			// These outer positions follow getDatFileDataV4, with the certificate at 1 and the
			// signature at 3.
			signData = ((DERBitString) sequence.getObjectAt(3)).getBytes();
			ASN1GeneralizedTime signtime = (ASN1GeneralizedTime) tosign.getObjectAt(2);
			signDate = signtime.getTimeString();
			certData = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
			
			
			// A fifth element is a timestamp appended after the four that getDatFileDataV4 writes;
			// without it the timestamp fields stay unset.
			int num = sequence.size();
			if (num == 5){
				DERBitString timeData = (DERBitString)sequence.getObjectAt(4);
				signSealInfo.setTimeStamp(getTimeStamp(sequence));   //签章时间戳
				if(timeData !=null)
				{
					signSealInfo.setTimeData(timeData.getBytes());
				}
			}
			signSealInfo.setSignData(signData);
			signSealInfo.setSignDate(signDate);
			signSealInfo.setCert(certData);
		} else {
			 // getAdjustedDate resolves the two-digit UTCTime year to a full year.
			 date = ((ASN1UTCTime)property.getObjectAt(3)).
						getAdjustedDate();
			String createDate= date(date);
			signSealInfo.setCreateDate(createDate); //印章属性中的 创建时间 ;
			
			
			date =  ((ASN1UTCTime)property.getObjectAt(4)).
						getAdjustedDate();
			String validStart = date(date);
			signSealInfo.setValidStart(validStart);  //印章属性中的 印章有效期起始日期 ;
			
			
			date = ((ASN1UTCTime)property.getObjectAt(5)).
						getAdjustedDate();
			String validEnd = date(date);
			signSealInfo.setValidEnd(validEnd);  //印章属性中的 印章有效期终止日期 ;
			
			DLSequence certseq = (DLSequence) property.getObjectAt(2);
			
			signSealInfo.setCertList(certseq);
			
			// The older layout places the signature at outer position 1, where getDatFileData
			// writes it.
			signData = ((DERBitString) sequence.getObjectAt(1)).getBytes();
			
			// Reverses the signTime.getBytes() call in getToSignData, and both sides use the
			// platform default charset.
			signDate = new String(((DERBitString) tosign.getObjectAt(2)).getBytes());
			
			// Position 5 matches the getToSignData order: version, seal, time, sign code,
			// property, certificate.
			certData = ((DEROctetString) tosign.getObjectAt(5)).getOctets();
			 
			signSealInfo.setSignData(signData);
			signSealInfo.setSignDate(signDate);
			signSealInfo.setCert(certData);
		}
		
		return signSealInfo;
	}
	
	//解析时间戳数据
	public static String getTimeStamp(ASN1Sequence node){ 
        DERBitString timeseq = (DERBitString) node.getObjectAt(4);  
        byte[] data = timeseq.getBytes();
		ASN1Sequence sequencetime = null;
		ASN1InputStream asn1In = null;
		DERTaggedObject taggedObject = null;
		ASN1OctetString oct = null;
        String timestamp = "";
		try {
			asn1In = new ASN1InputStream(data);
            sequencetime =  (ASN1Sequence)asn1In.readObject();
            
    		// 逐层解析时间戳令牌，取出其中的生成时间
    		sequencetime =  (ASN1Sequence)sequencetime.getObjectAt(1);
    		taggedObject =  (DERTaggedObject)sequencetime.getObjectAt(1);
    		// The false argument treats the tag as implicit, so the tagged content is read
    		// directly as the sequence.
    		sequencetime = ASN1Sequence.getInstance(taggedObject, false);
    		sequencetime =  (ASN1Sequence)sequencetime.getObjectAt(0);
    		sequencetime =  (ASN1Sequence)sequencetime.getObjectAt(2);
    		taggedObject =  (DERTaggedObject)sequencetime.getObjectAt(1);
    		oct = ASN1OctetString.getInstance(taggedObject, false);
    		data = oct.getOctets();
    		
    		// The octets carry a separate DER encoding, so they are parsed as a new stream.
    		asn1In = new ASN1InputStream(data);
    		sequencetime =  (ASN1Sequence)asn1In.readObject();
    		ASN1GeneralizedTime time = (ASN1GeneralizedTime)sequencetime.getObjectAt( 4 );
   		    timestamp = time.getTimeString();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(),e);
		}
  
        return timestamp;
	} 

	
	/**
	 * Formats in the default time zone, unlike the GMT+8 parsing in getSealInfo, and a new
	 * formatter is made on each call because SimpleDateFormat is not thread-safe.
	 */
	public static String date(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		return simpleDateFormat.format(date);
	}
	
	/**
	 * Takes raw seal bytes whose outer element 0 holds the header, ID, property and picture, and
	 * the header version selects the property layout and the signature layout.
	 */
	public static GMSealInfo getSealInfo(byte[] seal) {
		GMSealInfo sealInfo = null;
		ASN1Sequence sealSeq;
		try {
			sealSeq = (ASN1Sequence)ASN1Primitive.fromByteArray(seal);
			ASN1Sequence esealInfo = (ASN1Sequence)sealSeq.getObjectAt(0);
			ASN1Sequence header=(ASN1Sequence)esealInfo.getObjectAt(0);
			DERIA5String esID=(DERIA5String)esealInfo.getObjectAt(1);
			ASN1Sequence property=(ASN1Sequence)esealInfo.getObjectAt(2);
			ASN1Sequence picture=(ASN1Sequence)esealInfo.getObjectAt(3);					
			
			//head
			DERIA5String id = (DERIA5String)header.getObjectAt(0);
			DERInteger version = (DERInteger)header.getObjectAt(1);
			DERIA5String vid = (DERIA5String)header.getObjectAt(2);
			
			//property
			
			int ver  = version.getValue().intValue();
			
			DERInteger type = (DERInteger)property.getObjectAt(0);
			// The name must be a UTF8String here, whereas sealinfo accepts any string type.
			DERUTF8String name = (DERUTF8String)property.getObjectAt(1);	

			DLSequence certList = null;
			DERInteger certListType = null;

			
			Date dcreateDate = null;
			Date dvalidStart = null;
			Date dvalidEnd = null;
			
			SimpleDateFormat dateF = null;
			
			// For version 4, SimpleDateFormat parses only the leading yyyyMMddHHmmss digits of
			// getTime(), ignores any trailing text, and reads the digits as GMT+8.
			if (ver == 4) {
				dateF = new SimpleDateFormat("yyyyMMddHHmmss");
				dateF.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				certListType = (DERInteger)property.getObjectAt(2);
				certList = (DLSequence)property.getObjectAt(3);
				ASN1GeneralizedTime createDate = (ASN1GeneralizedTime)property.getObjectAt(4);
				ASN1GeneralizedTime validStart = (ASN1GeneralizedTime)property.getObjectAt(5);
				ASN1GeneralizedTime validEnd = (ASN1GeneralizedTime)property.getObjectAt(6);
				dcreateDate = dateF.parse(createDate.getTime());
				dvalidStart = dateF.parse(validStart.getTime());
				dvalidEnd = dateF.parse(validEnd.getTime());
			} else {
				// The two-digit year in this pattern is placed by SimpleDateFormat within 80 years
				// before and 20 years after the time the formatter was created.
				dateF = new SimpleDateFormat("yyMMddHHmmss");
				dateF.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				certList = (DLSequence)property.getObjectAt(2);
				DERUTCTime createDate = (DERUTCTime)property.getObjectAt(3);
				DERUTCTime validStart = (DERUTCTime)property.getObjectAt(4);
				DERUTCTime validEnd = (DERUTCTime)property.getObjectAt(5);
				
				dcreateDate = dateF.parse(createDate.toString());
				dvalidStart = dateF.parse(validStart.toString());
				dvalidEnd = dateF.parse(validEnd.toString());
			}
			//picture
			DERIA5String picType = (DERIA5String)picture.getObjectAt(0);
			DEROctetString picData = (DEROctetString)picture.getObjectAt(1);
			DERInteger width = (DERInteger)picture.getObjectAt(2);
			DERInteger height = (DERInteger)picture.getObjectAt(3);
			
			//signinfo
			DEROctetString cert = null;
			DERObjectIdentifier signatureAlgorithm =  null;
			DERBitString signData =  null;
			
			// Version 4 seals keep the certificate, algorithm and signature directly at outer
			// positions 1 to 3, while older seals nest them in one sequence at position 1.
			if (ver == 4) {
				cert = (DEROctetString)sealSeq.getObjectAt(1);
				signatureAlgorithm = (DERObjectIdentifier)sealSeq.getObjectAt(2);
				signData = (DERBitString)sealSeq.getObjectAt(3);
			} else {
				ASN1Sequence signInfo = (ASN1Sequence)sealSeq.getObjectAt(1);
				cert = (DEROctetString)signInfo.getObjectAt(0);
				signatureAlgorithm = (DERObjectIdentifier)signInfo.getObjectAt(1);
				signData = (DERBitString)signInfo.getObjectAt(2);
			}
			
			sealInfo = new GMSealInfo();
			sealInfo.setSesSealInfo(esealInfo);
			sealInfo.setId(id.getString());
			sealInfo.setVersion(version.getValue().intValue());
			sealInfo.setVid(vid.toString());
			sealInfo.setEsID(esID.getString());
			sealInfo.setType(type.getValue().intValue());
			sealInfo.setName(name.getString());
			sealInfo.setCertList(certList);
			// Only the version 4 branch reads a cert list type, so older seals leave it unset.
			if (certListType != null) {
				sealInfo.setCertListType(certListType.getValue().intValue());
			}
			sealInfo.setCreateDate(dcreateDate);
			sealInfo.setValidStart(dvalidStart);
			sealInfo.setValidEnd(dvalidEnd);
			sealInfo.setPicType(picType.getString());
			sealInfo.setPicData(picData.getOctets());
			sealInfo.setWidth(width.getValue().intValue());
			sealInfo.setHeight(height.getValue().intValue());
			sealInfo.setCert(cert.getOctets());
			sealInfo.setSignatureAlgorithm(signatureAlgorithm.getId());
			sealInfo.setSignData(signData.getBytes());
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(),e);
		}catch (ParseException e) {
			throw new RuntimeException(e.getMessage(),e);
		}
		return sealInfo;
	}
}
