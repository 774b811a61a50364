/*
 * Carries one PDF form field's name, type, value, page number and rectangle, all as strings, and
 * moves it through a Parcel. The eight values are written in a fixed order and CREATOR reads them
 * back in that same order through the setters. Adding or reordering a value therefore means
 * changing both methods together; a mismatch silently shifts every later value into the wrong
 * property.
 */
package com.almetix.iapppdf;

import android.os.Parcel;
import android.os.Parcelable;

public class Field implements Parcelable  {
	private String fieldName;
	private String fieldType;
	private String fieldValue;
	private String pageNo;
	private String x;
	private String y;
	private String width;
	private String height;
	@Override
	public int describeContents() {
		
		// No file descriptors are parceled, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(this.fieldName);
		dest.writeString(this.fieldType);
		dest.writeString(this.fieldValue);
		dest.writeString(this.pageNo);
		dest.writeString(this.x);
		dest.writeString(this.y);
		dest.writeString(this.width);
		dest.writeString(this.height);
	}
	public static final Parcelable.Creator<Field> CREATOR = new Parcelable.Creator<Field>() {
		
		@Override
		public Field createFromParcel(Parcel source) {
			// Built with the implicit no-argument constructor, then filled by the setters in write
			// order.
			Field field = new Field();
			field.setFieldName(source.readString());
			field.setFieldType(source.readString());
			field.setFieldValue(source.readString());
			field.setPageNo(source.readString());
			field.setX(source.readString());
			field.setY(source.readString());
			field.setWidth(source.readString());
			field.setHeight(source.readString());
			return field;
		}
		
		@Override
		public Field[] newArray(int size) {
			return new Field[size];
		}
	};
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	public String getFieldValue() {
		return fieldValue;
	}
	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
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
	
	
	
}
