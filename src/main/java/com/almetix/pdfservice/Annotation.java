/*
 * Holds one PDF annotation's author, page, position, size, style, times, content, use type and
 * signature bytes, and moves it across process boundaries as a Parcelable. writeToParcel and
 * createFromParcel must handle the fields in the same order: the handle as a long, then twelve
 * strings, then the signature. Position and size are kept as strings. The sound fields have
 * getters and setters but are not written to the parcel, so they are absent from a copy read back.
 */
package com.almetix.pdfservice;

import android.os.Parcel;
import android.os.Parcelable;

public class Annotation implements Parcelable{
	
	private long annotHandle;						//批注句柄
	private String authorId;							//用户ID
	private String authorName;						//用户姓名
	private String pageNo;							//批注所在页
	private String X;								//批注横坐标
	private String Y;								//批注纵坐标
	private String width;							//批注宽度
	private String height;							//批注高度
	private String styleName;						//批注图标样式
	private String createTime;						//创建时间
	private String curDateTime;					//当前时间
	private String annoContent;						//批注内容
	
	private String unType;                  //会签用途
	
	
	private byte[] soundData;						//音频批注数据
	private long annotRate;							//音频
	private long annotChannels;						//批注
	private long annotBitspersample;					//批注
	/**
	 * Serialized as an int length followed by the array itself. It stays null when the parcel
	 * carried no bytes.
	 */
	public byte[] annotSignature;               //签名数据
	
	
	public static final Parcelable.Creator<Annotation> CREATOR = new Parcelable.Creator<Annotation>() {

		@Override
		public Annotation createFromParcel(Parcel source) {
			Annotation annotation = new Annotation();
			annotation.setAnnotHandle(source.readLong());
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
			
			// The length is checked against the bytes left in the parcel. A zero, negative or
			// too-large value skips the read and leaves the signature null. readByteArray checks
			// its own length prefix against data.length, so the two lengths must agree.
			int len = source.readInt();
			if(len > 0 && len <= source.dataAvail()){
				byte[] data = new byte[len];
				source.readByteArray(data);
				annotation.annotSignature = data;
			}

			return annotation;
		}

		@Override
		public Annotation[] newArray(int size) {
			return new Annotation[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(annotHandle);
		dest.writeString(authorId);
		dest.writeString(authorName);
		dest.writeString(pageNo);
		dest.writeString(X);
		dest.writeString(Y);
		dest.writeString(width);
		dest.writeString(height);
		dest.writeString(styleName);
		dest.writeString(createTime);
		dest.writeString(curDateTime);
		dest.writeString(annoContent);
		dest.writeString(unType);
		
		byte[] data = annotSignature;
		// For a 3-byte signature the parcel gets int 3, then writeByteArray's own length 3 and the
		// three bytes. A null array is written as length 0.
		dest.writeInt(data == null? 0:data.length);
		// the reader only reads the array when the length is non-zero
		if(data != null && data.length != 0){
			dest.writeByteArray(data);
		}
		
	}


	public long getAnnotHandle() {
		return annotHandle;
	}


	public void setAnnotHandle(long annotHandle) {
		this.annotHandle = annotHandle;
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
		return X;
	}


	public void setX(String x) {
		X = x;
	}


	public String getY() {
		return Y;
	}


	public void setY(String y) {
		Y = y;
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


	@Override
	public String toString() {
		// Shows only the content text, not the position or author.
		return "annotation content: " + getAnnoContent();
	}
	
	public void setSoundData(byte[] annotData){
		this.soundData = annotData;
	}
	public void setSoundRate(long annotRate){
		this.annotRate = annotRate;
	}
	public void setSoundChannels(long annotChannels){
		this.annotChannels = annotChannels;
	}
	public void setSoundBitspersample(long annotBitspersample){
		this.annotBitspersample = annotBitspersample;
	}
	
	public byte[] getSoundData(){
		return soundData;
	}
	public long getSoundRate(){
		return annotRate;
	}
	public long getSoundChannels(){
		return annotChannels;
	}
	public long getSoundBitspersample(){
		return annotBitspersample;
	}
}
