/*
 * Shrinks the text of an EditText so that it fits on one line within the view's width. init must
 * run after setWidth and setHeight, because it builds the layout params from them. init also
 * records the current text size, which becomes the largest size the fit may use. Each measure pass
 * and each text change calls refitText, which binary-searches a font size between a tenth of that
 * size and the full size.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AdjustableSizeEditText extends EditText {

    private Paint mPaint;
    private float textSize;

	private int width;
	private int height;

    public AdjustableSizeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }


    public AdjustableSizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public AdjustableSizeEditText(Context context) {
        super(context);

    }

	public void init(){
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(width, height);
		this.setLayoutParams(mLayoutParams);
        // set painter
        mPaint = new Paint();
        mPaint.set(this.getPaint());
        textSize = getTextSize();
	}

    /**
     *
     * @param text
     *            the displayed text
     * @param editTextWidth
     *            the EditText control width
     */
    private void refitText(String text, int editTextWidth) {
            // Before the first layout, getWidth is 0, so a call from onTextChanged stops here and
            // leaves the size as it is.
            if (editTextWidth <= 0)
                    return;
            int targetWidth = editTextWidth - this.getTotalPaddingLeft()
                            - this.getTotalPaddingRight();

            float maxSize = textSize;
            float minSize = textSize / 10;
            float maxSize_ = maxSize;
            float minSize_ = minSize;
            float precision = 0.5f;
            // mPaint is reloaded from the view's paint so the measurement uses the current
            // typeface and flags.
            mPaint.set(this.getPaint());

            // binary search for the largest text size that fits the width
            while ((maxSize_ - minSize_) > precision) {
                float middleSize = (maxSize_ + minSize_) / 2;
                mPaint.setTextSize(middleSize);
               float textWidth = mPaint.measureText(text);
                if (textWidth >= targetWidth)
                        maxSize_ = middleSize;
                else
                        minSize_ = middleSize;
            }

            // minSize_ is always a size that measured narrower than the target, or the lower bound
            // of a tenth. It is applied in pixels because getTextSize returns pixels.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize_);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            refitText(this.getText().toString(), width);
            // The width from the spec is kept in place of the width the superclass measured, while
            // the superclass's height is kept.
            this.setMeasuredDimension(width, getMeasuredHeight());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before,
                    int after) {
            refitText(text.toString(), this.getWidth());
    }

	public void setWidth(int mWidth){
		this.width = mWidth;
	}
	public void setHeight(int mHeight){
		this.height = mHeight;
	}
}
