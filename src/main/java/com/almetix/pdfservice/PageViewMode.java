/*
 * Lists the page view layouts and parcels each one as its integer format code, which is read back
 * by indexing a fixed table.
 */
package com.almetix.pdfservice;

import android.os.Parcel;
import android.os.Parcelable;

public enum PageViewMode implements Parcelable{

	/** 单页、横向滚动*/
    SINGLEH(0),

	/** 单页、竖向滚动*/
	SINGLEV(1),

	/** 连续、竖向滚动*/
	VSCROLL(2);
    
	PageViewMode(int format){
		this.format = format;
	}
	
	int format = 0;
	
	/**
	 * The position of each entry must equal its format code. For example, VSCROLL is written as 2
	 * and mFormats[2] returns VSCROLL.
	 */
	static PageViewMode[] mFormats = new PageViewMode[]{PageViewMode.SINGLEH, PageViewMode.SINGLEV, PageViewMode.VSCROLL};
	
	public static final Parcelable.Creator<PageViewMode> CREATOR = new Parcelable.Creator<PageViewMode>() {
		@Override
		public PageViewMode createFromParcel(Parcel source) {
			int idx = source.readInt();
			// A code outside 0–2 throws ArrayIndexOutOfBoundsException.
			return mFormats[idx];
		}
		
		@Override
		public PageViewMode[] newArray(int size) {
			return new PageViewMode[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(format);
	}
}
