/*
 * Adapts AlmeTixView to the signing-pad calls the PDF side uses, mapping each onto an inherited
 * method.
 */
package com.sydanor.pdf.brushes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.almetix.kinggridsign.AlmeTixView;

/**
 * 签名板：AlmeTixView加上签名框所用的名称
 */
public class SPSlate extends AlmeTixView {

	public SPSlate(Context context) {
		super(context);
	}

	public void setPenSize(float minPenSize, float maxPenSize) {
		// Only maxPenSize reaches the view; minPenSize is not used.
		setPenSize(maxPenSize);
	}

	public RectF getUsedRange() {
		return getCoordinatesRect();
	}

	public Bitmap copyBitmap(boolean withBackground) {
		return exportToBitmap(false, Bitmap.CompressFormat.PNG, withBackground);
	}

	/**
	 * 矢量数据，以像素为单位，相对于使用范围的左下角
	 */
	public String getPDFVectorData() {
		RectF rc = getUsedRange();
		// Passes the used range with bottom before top, matching the lower-left origin described
		// above.
		return getVertorInfo(getWidth(), getResources().getDisplayMetrics().density, 1, getWidth(),
				rc.left, rc.bottom, rc.right, rc.top, 1, 0);
	}
}
