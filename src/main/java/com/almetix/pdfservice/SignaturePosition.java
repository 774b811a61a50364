/*
 * Carries the page number, x, y, width and height of a signature on a page, and parcels these
 * fields for passing between components. The page number is a string, while the coordinates and
 * size are floats. writeToParcel writes the five fields in a fixed order through the getters, and
 * createFromParcel reads them back in that same order through the setters. toString lists all five
 * fields for logging.
 */
package com.almetix.pdfservice;

import android.os.Parcel;
import android.os.Parcelable;

public class SignaturePosition implements Parcelable{
	
	private String signature_page_num;				//签章坐标所在的页码
	private float signature_x;						//签章在定位页上的横坐标
	private float signature_y;						//签章在定位页上的纵坐标
	private float signature_width;					//签章在定位页上的宽度
	private float signature_height;					//签章在定位页上的高度
	
	
	public static final Parcelable.Creator<SignaturePosition> CREATOR = new Parcelable.Creator<SignaturePosition>() {
		
		@Override
		public SignaturePosition[] newArray(int size) {
			return new SignaturePosition[size];
		}
		
		// Reads must follow the write order: page string, then x, y, width, height as floats.
		// Reordering either side shifts every later value into the wrong field.
		@Override
		public SignaturePosition createFromParcel(Parcel source) {
			SignaturePosition sigPosition = new SignaturePosition();
			sigPosition.setSignature_page_num(source.readString());
			sigPosition.setSignature_x(source.readFloat());
			sigPosition.setSignature_y(source.readFloat());
			sigPosition.setSignature_width(source.readFloat());
			sigPosition.setSignature_height(source.readFloat());
			
			return sigPosition;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel.writeString accepts null, so an unset page number comes back as null rather than
		// failing.
		dest.writeString(getSignature_page_num());
		dest.writeFloat(getSignature_x());
		dest.writeFloat(getSignature_y());
		dest.writeFloat(getSignature_width());
		dest.writeFloat(getSignature_height());
		
	}
	
	
	public String getSignature_page_num() {
		return signature_page_num;
	}

	public void setSignature_page_num(String signature_page_num) {
		this.signature_page_num = signature_page_num;
	}

	public float getSignature_x() {
		return signature_x;
	}

	public void setSignature_x(float signature_x) {
		this.signature_x = signature_x;
	}

	public float getSignature_y() {
		return signature_y;
	}

	public void setSignature_y(float signature_y) {
		this.signature_y = signature_y;
	}

	public float getSignature_width() {
		return signature_width;
	}

	public void setSignature_width(float signature_width) {
		this.signature_width = signature_width;
	}

	public float getSignature_height() {
		return signature_height;
	}

	public void setSignature_height(float signature_height) {
		this.signature_height = signature_height;
	}
	
	
	@Override
	public String toString() {
		return "SignaturePosition info: num == " + getSignature_page_num()
				+ " ,x == " + getSignature_x()
				+ " ,y == " + getSignature_y()
				+ " ,width == " + getSignature_width()
				+ " ,height == " + getSignature_height(); 
	}
	
	
}
