/*
 * Edits a text form field in place through an EditText sized and placed over the field's rectangle
 * on the page view, filled with the field's value, focused and with the soft keyboard toggled. The
 * constructor runs three steps in order: initViews builds the container and EditText,
 * applyFieldProperties maps the field's rectangle with the page rotation and sets position, text,
 * focus listener and keyboard, and getFieldInfo applies line mode, length limit, alignment and a
 * zoom-scaled font size. When the EditText loses focus, changed text is written back to the field
 * and the page is refreshed. A touch on the overlay hides the EditText and, if it was showing, the
 * keyboard.
 */
package com.almetix.iapppdf.edittext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFieldInfo;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

public class SPFieldFromEditView extends ViewGroup {

	private static final String TAG = "SPFieldFormEditView";
	private Context context;
	private SPView pageView;
	private SPDocument document;
	private SPField field;
	private RelativeLayout container;
	private EditText editText;
	private SPFieldInfo fieldInfo;
	/**
	 * The field's value at construction, or "" when it is null; the focus listener compares
	 * against it to decide whether to write back.
	 */
	private String value;

	/**
	 * Holds a copy of the EditText's paint for measuring text in fitText, and stays null until
	 * initPaint runs, so fitText needs initPaint first.
	 */
	private Paint paint;
	/**
	 * The base size fitText starts shrinking from, set by initPaint.
	 */
	private float textSize;

	private float minTextSize;
	/**
	 * The smallest size fitText will shrink to, and also the threshold at or below which initPaint
	 * switches to DEFAULT_TEXT_SIZE.
	 */
	private static float MIN_TEXT_SIZE = 5;
	private static float DEFAULT_TEXT_SIZE = 18;

	public SPFieldFromEditView(Context context, SPView pageView, SPDocument docView, SPField field) {
		super(context);
		this.context = context;
		this.pageView = pageView;
		this.document = docView;
		this.field = field;

		// The order matters: applyFieldProperties casts the LayoutParams that initViews sets, and
		// getFieldInfo moves the cursor only after applyFieldProperties has set the text, so the
		// cursor lands at its end.
		initViews();
		applyFieldProperties();
		getFieldInfo();
	}

	private void initViews() {
		this.value = field.getValue();
		// The empty-string fallback keeps value.compareTo in the focus listener from being called
		// on null.
		if (value == null)	value = "";

		container = new RelativeLayout(context);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		editText = new EditText(context);
		// These must be RelativeLayout.LayoutParams, because applyFieldProperties casts them to
		// that type to set size and margins.
		editText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		editText.setTextColor(Color.BLACK);
		editText.setBackgroundColor(Color.WHITE);
		container.addView(editText);
		
		addView(container);
	}

	private void getFieldInfo() {

		/** 初始化输入框的属性 */

		if (field.isMulitiline()) { // 若是多行，则多行
			editText.setSingleLine(false);
		} else { // 其它所有格式都单行
			editText.setSingleLine(true);
		}

		/* 让光标从文本尾部开始.. */
		editText.setSelection(editText.getText().length());

		// An mMaxlen of 0 adds no filter, so input length is not limited.
		fieldInfo = field.getFieldInfo();
		// 设置最大输入字符数
		if (fieldInfo.mMaxlen != 0)
			editText.setFilters(
					new InputFilter[] { new InputFilter.LengthFilter(fieldInfo.mMaxlen) });

		/* 设置水平方向属性 mHalign: 水平对齐，0左,1中,2右 */
		/* 设置垂直方向属性 mValign: 垂直对齐，0顶，1中，2底 */
		if (fieldInfo.mHalign == 0 && fieldInfo.mValign == 0) // 左顶
		{
			// Only the nine pairs of mHalign and mValign in 0..2 set a gravity; any other value
			// leaves the EditText's default gravity.
			editText.setGravity(Gravity.LEFT);
		} else if (fieldInfo.mHalign == 1 && fieldInfo.mValign == 0) // 中上
		{
			editText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
		} else if (fieldInfo.mHalign == 2 && fieldInfo.mValign == 0) // 右上
		{
			editText.setGravity(Gravity.RIGHT|Gravity.TOP);
		} else if (fieldInfo.mHalign == 0 && fieldInfo.mValign == 1) // 左中
		{
			editText.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		} else if (fieldInfo.mHalign == 1 && fieldInfo.mValign == 1) // 中
		{
			editText.setGravity(Gravity.CENTER);
		} else if (fieldInfo.mHalign == 2 && fieldInfo.mValign == 1) // 右中
		{
			editText.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		} else if (fieldInfo.mHalign == 0 && fieldInfo.mValign == 2) // 左下
		{
			editText.setGravity(Gravity.BOTTOM);
		} else if (fieldInfo.mHalign == 1 && fieldInfo.mValign == 2) // 中下
		{
			editText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		} else if (fieldInfo.mHalign == 2 && fieldInfo.mValign == 2) // 右下
		{
			editText.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
		}
		// The field's font size is scaled by the page zoom so the text matches the rendered page,
		// e.g. 12 at zoom 1.5 gives 18 px.
		float size = fieldInfo.mFontsize * pageView.getZoom();
		System.out.println("====field size: " + size);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d(TAG, "onSizeChanged...");
	}

	/** 初始化mPaint */
	private void initPaint() {
		Log.d(TAG, "initialise...");
		paint = new Paint();
		paint.set(editText.getPaint());
		// The base size is one eighth of the EditText's pixel size, e.g. 80 px gives 10; any
		// result of 5 or less is replaced by 18.
		textSize = editText.getTextSize() / 8;
		System.out.println("====init getTextSize: " + editText.getTextSize());
		
		if(textSize <= MIN_TEXT_SIZE)
			textSize = DEFAULT_TEXT_SIZE;
		minTextSize = MIN_TEXT_SIZE;
	}

	private TextWatcher textWatcher = new TextWatcher() {
		/** 文本变化的时候触发这里 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		/** 文本改变前 */
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		/** 文本变化后 */
		public void afterTextChanged(Editable etb) {
		}

	};

	/**
	 * Acts only when focus is lost and a document is set, and identical text causes no write or
	 * refresh.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (!hasFocus) {
				if (document == null) {
					return;
				}
				String newStr = editText.getText().toString();
				// value is not updated after a write, so each later loss of focus compares against
				// the text the field had at construction.
				if (value.compareTo(newStr) != 0) {
					field.setValue(newStr);
					document.refreshPage(field.getPageIndex(), false);
					pageView.refresh(field.getPageIndex());
				}

			}
		}
	};

	/**
	 * Shrinks the size 4 at a time from textSize, scaled by zoom, while the measured text is wider
	 * than the available width, and stops at minTextSize, e.g. 18 at zoom 1 tries 18, 14, 10 and
	 * 6, then clamps to 5. The early-stop test inside the loop reads font metrics and widths from
	 * the previous size, because the paint is updated only at the end of each pass.
	 */
	private void fitText(String text, int viewWidth) {
		Log.d(TAG, "refitText...");
		if (viewWidth <= 0)
			return;
		int availableWidth = viewWidth - this.getPaddingLeft() - this.getPaddingRight();
		float trySize = textSize;
		float reduction = 1.0f;
		
		reduction = pageView.getZoom();
		
		paint.setTextSize(trySize * reduction);
		
		while (trySize > minTextSize && paint.measureText(text) > availableWidth) {
			trySize -= 4;
			Paint.FontMetrics fm = paint.getFontMetrics();
			// True when the view's height holds at least 1.75 lines, each line being descent minus
			// top rounded up, plus 2.
			boolean ret = (float) (getHeight() / (Math.ceil((double) (fm.descent - fm.top)) + 2)) >= 1.75D;

			float currentCharWidth = paint.measureText(text);
			// The number of lines the text would need if wrapped, e.g. 500 px of text in 200 px of
			// width needs 2.5; with a height of 100 and a line height of 22, 4.5 lines fit, so the
			// loop stops.
			float letterSizeOfHeight = currentCharWidth / (float) availableWidth;
			boolean text2BoxValue = (float) (getHeight() / (Math.ceil((double) (fm.descent - fm.top)) + 2)) >= letterSizeOfHeight;
			boolean shouldStop1 = ret & text2BoxValue;
			if (shouldStop1) {
				break;
			}
			
			
			if (trySize <= minTextSize) {
				trySize = minTextSize;
				break;
			}
			
			paint.setTextSize(trySize * reduction);
			
		}
		// The one-argument setTextSize reads the value in sp, unlike the pixel unit used in
		// getFieldInfo.
		editText.setTextSize(trySize * reduction);
		System.out.println("====getTextSize: " + editText.getTextSize());

	}

	/**
	 * 加载文本属性
	 */
	private void applyFieldProperties() {
		Log.d(TAG, "setProperty...");
		SPRect rc = field.getRect();
		float llx, lly, urx, ury;
		float[] point1 = new float[2];
		float[] point2 = new float[2];
		// Rotations 90, 180 and 270 of the field's page pick corners so the mapped points stay
		// top-left and bottom-right on the rotated page.
		{
			// Rotation is reduced mod 360, so 450 is treated as 90; 0 and any value other than 90,
			// 180 or 270 use the unrotated corners.
			long rm = document.getPageRotate(field.getPageIndex());
			 rm %= 360;
			if ((rm == 90)) {
				point1[0] = rc.llx;
				point1[1] = rc.lly;
				point2[0] = rc.urx;
				point2[1] = rc.ury;
			} else if ((rm == 180)) {
				point1[0] = rc.urx;
				point1[1] = rc.lly;
				point2[0] = rc.llx;
				point2[1] = rc.ury;
			} else if ((rm == 270)) {
				point1[0] = rc.urx;
				point1[1] = rc.ury;
				point2[0] = rc.llx;
				point2[1] = rc.lly;
			} else {
				point1[0] = rc.llx;
				point1[1] = rc.ury;
				point2[0] = rc.urx;
				point2[1] = rc.lly;
			}
		}
		pageView.coordinateUserToView(field.getPageIndex(), point1);
		pageView.coordinateUserToView(field.getPageIndex(), point2);

		llx = point1[0];
		lly = point1[1];
		urx = point2[0];
		ury = point2[1];

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editText.getLayoutParams();
		// The size is the difference between the mapped corners in view pixels, and the margins
		// below subtract the page scroll just as the list box does.
		layoutParams.width = (int) (urx - llx);
		layoutParams.height = (int) (ury - lly);
		layoutParams.setMargins((int) llx - pageView.getScrollX(), (int) lly - pageView.getScrollY(), 0, 0);
		editText.setLayoutParams(layoutParams);

		// The text is read again from the field rather than from value, so a null value here is
		// not replaced by "".
		editText.setText(field.getValue());
		editText.setCursorVisible(true);
		editText.setPadding(0, 0, 0, 0);
		// 获取焦点
		editText.requestFocus();
		// 设置焦点监听器
		editText.setOnFocusChangeListener(focusListener);
		// 弹出软键盘
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput switches the keyboard's current state, so a keyboard that is already
		// showing would be hidden instead.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press on the overlay always leaves the EditText invisible, and the keyboard is hidden
		// only if the EditText was visible; returning false means the rest of the gesture is not
		// delivered to this view.
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (editText.getVisibility() == View.VISIBLE) {
				editText.setVisibility(View.INVISIBLE);
				InputMethodManager inputMethodManager = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(SPFieldFromEditView.this.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				editText.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
		super.onTouchEvent(event);
		return false;
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the container is set visible here, so an EditText hidden by onTouchEvent stays
		// hidden through later layouts.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			view.setVisibility(View.VISIBLE);
			view.layout(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each child is measured with this view's own specs, so the container fills the overlay
		// and the EditText is placed only by its margins.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
