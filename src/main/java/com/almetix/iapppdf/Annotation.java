/*
 * Holds one PDF annotation's identity, author, page position and size (kept as strings), style,
 * timestamps, text and text appearance, plus optional sound data and signature bytes, and lets it
 * travel through a Parcel. writeToParcel and CREATOR.createFromParcel must visit the values in
 * exactly the same order, because a Parcel is read back by position with no field names. The four
 * sound fields are not written to the parcel, so a copy rebuilt from a Parcel has null sound data
 * and zero rate, channels and bits per sample.
 */
package com.almetix.iapppdf;

import android.os.Parcel;
import android.os.Parcelable;

public class Annotation implements Parcelable {
	private long annotHandle;
	private String annotId;
	private String authorId;
	private String authorName;
	private String pageNo;
	private String x;
	private String y;
	private String width;
	private String height;
	private String styleName;
	private String createTime;
	private String curDateTime;
	private String annoContent;
	/**
	 * Packed ARGB colour int; the default is opaque black, and the size below defaults to 12.
	 */
	private int annotFontColor = 0xFF000000;//文字颜色属性
	private int annotFontSize = 12;//文字大小属性
	private String unType;//标注的类型
	
	private long soundBitspersample;
	private long soundChannels;
	private byte[] soundData;
	private long soundRate;
	
	/**
	 * Public and assigned directly by createFromParcel; it is the only value written with an
	 * explicit length prefix.
	 */
	public byte[] annotSignature;
	
	/**
	 * Defaults to 1 for a freshly constructed object; a parcel round trip carries whatever value
	 * was set.
	 */
	private int picTag = 1;//图章标识
	
	private String uniqueName;
	
	private String annotInfo;
	
	
	
	
	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeLong(this.annotHandle);
		dest.writeString(this.annotId);
		dest.writeString(this.authorId);
		dest.writeString(this.authorName);
		dest.writeString(this.pageNo);
		dest.writeString(this.x);
		dest.writeString(this.y);
		dest.writeString(this.width);
		dest.writeString(this.height);
		dest.writeString(this.styleName);
		dest.writeString(this.createTime);
		dest.writeString(this.curDateTime);
		dest.writeString(this.annoContent);
		// unType sits between annoContent and the two font ints in the stream; moving it here
		// requires the same move in createFromParcel.
		dest.writeString(this.unType);
		dest.writeInt(this.annotFontColor);//文字颜色属性
		dest.writeInt(this.annotFontSize);//文字大小属性
		dest.writeInt(this.picTag);
		dest.writeString(this.uniqueName);
		dest.writeString(this.annotInfo);
		// The length goes first so the reader can size its array before reading the bytes; null
		// and an empty array both write 0, and both come back as null.
		dest.writeInt(this.annotSignature == null ? 0 : annotSignature.length);
		if(this.annotSignature!=null){
			dest.writeByteArray(this.annotSignature);
		}
		
	}

	public static final Parcelable.Creator<Annotation> CREATOR = new Parcelable.Creator<Annotation>() {

		@Override
		public Annotation createFromParcel(Parcel source) {
			Annotation annotation = new Annotation();
			annotation.setAnnotHandle(source.readLong());
			annotation.setAnnotId(source.readString());
			annotation.setAuthorId(source.readString());
			annotation.setAuthorName(source.readString());
			annotation.setPageNo(source.readString());
			annotation.setX(source.readString());
			annotation.setY(source.readString());
			annotation.setWidth(source.readString());
			annotation.setHeight(source.readString());
			annotation.setStyleName(source.readString());
			annotation.setCreateTime(source.readString());
			annotation.setCurDateTime(source.readString());
			annotation.setAnnoContent(source.readString());
			annotation.setUnType(source.readString());
			annotation.setAnnotFontColor(source.readInt());//文字颜色属性
			annotation.setAnnotFontSize(source.readInt());//文字大小属性
			annotation.setPicTag(source.readInt());
			annotation.setUniqueName(source.readString());
			annotation.setAnnotInfo(source.readString());
			// readByteArray fills a preallocated array whose length must equal the one
			// writeByteArray recorded, which is why the explicit length precedes the bytes.
			int len=source.readInt();
			if(len!=0){
				byte[] b = new byte[len];
				source.readByteArray(b);
				annotation.annotSignature = b;
			}
			
			return annotation;
		}

		@Override
		public Annotation[] newArray(int size) {
			return new Annotation[size];
		}
	};

	public long getAnnotHandle() {
		return annotHandle;
	}

	public void setAnnotHandle(long annotHandle) {
		this.annotHandle = annotHandle;
	}

	public String getAnnotId() {
		return annotId;
	}

	public void setAnnotId(String annotId) {
		this.annotId = annotId;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getPageNo() {
		return pageNo;
	}

	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCurDateTime() {
		return curDateTime;
	}

	public void setCurDateTime(String curDateTime) {
		this.curDateTime = curDateTime;
	}

	public String getAnnoContent() {
		return annoContent;
	}

	public void setAnnoContent(String annoContent) {
		this.annoContent = annoContent;
	}

	public String getUnType() {
		return unType;
	}

	public void setUnType(String unType) {
		this.unType = unType;
	}

	/**
	 * Only the text content appears, so two annotations with equal text print the same.
	 */
	public String toString(){
		return "annotation content: "+getAnnoContent();
	}

	public void setSoundData(byte[] soundData) {
		this.soundData = soundData;
	}
	public void setSoundRate(long annotRate) {
		this.soundRate = annotRate;
	}
	
	public void setSoundChannels(long annotChannels) {
		this.soundChannels = annotChannels;
	}
	
	public void setSoundBitspersample(long annotBitspersample) {
		this.soundBitspersample = annotBitspersample;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller show in this object.
	 */
	public byte[] getSoundData() {
		return this.soundData;
	}
	public long getSoundRate() {
		return this.soundRate;
	}
	
	public long getSoundChannels() {
		return this.soundChannels;
	}
	
	public long getSoundBitspersample() {
		return this.soundBitspersample;
	}

	public int getAnnotFontColor() {
		return annotFontColor;
	}

	public void setAnnotFontColor(int annotFontColor) {
		this.annotFontColor = annotFontColor;
	}

	public int getAnnotFontSize() {
		return annotFontSize;
	}

	public void setAnnotFontSize(int annotFontSize) {
		this.annotFontSize = annotFontSize;
	}

	public int getPicTag() {
		return picTag;
	}

	public void setPicTag(int picTag) {
		this.picTag = picTag;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	/**
	 * @return the annotInfo
	 */
	public String getAnnotInfo() {
		return annotInfo;
	}

	/**
	 * @param annotInfo the annotInfo to set
	 */
	public void setAnnotInfo(String annotInfo) {
		this.annotInfo = annotInfo;
	}
	
	
}
