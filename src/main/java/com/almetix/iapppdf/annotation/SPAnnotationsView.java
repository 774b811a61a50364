/*
 * Shows a dimmed full-screen overlay for writing or editing a PDF comment, with a centered box
 * holding a button toolbar and a multi-line text field; onClick routes each button by its view id.
 * Save either updates the annotation given to setEditAnnotation, when setEditState(true) was also
 * called, or creates a new free-text or sticky-note annotation at the tapped point. Delete removes
 * the edited annotation. Font color and size are read from shared preferences and written back as
 * soon as the user picks them, while the two changed flags limit which font properties an edit
 * rewrites. Cancel, delete and save end by calling the OnFinishedListener so the host can remove
 * the overlay.
 */
package com.almetix.iapppdf.annotation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.SPBorderWidthDialog;
import com.almetix.iapppdf.SPColorPickerDialog;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

public class SPAnnotationsView extends ViewGroup implements View.OnClickListener {

	public static enum CommentsType {
		Text, FreeText
	};

	private LinearLayout container;
	private SPView view;
	private CommentsType commentsType;
	/**
	 * Tap point in view coordinates; a new comment passes it to coordinateViewToUser before its x
	 * and y are used as the page rectangle.
	 */
	private PointF position;
	/**
	 * Page that receives a new comment; edits and deletes use the annotation's own page index
	 * instead.
	 */
	private int pageIndex;
	private Context context;
	private EditText editText;
	private OnFinishedListener onFinishedListener;
	private Button cancelButton, saveButton, deleteButton, colorButton,
			fontSizeButton;
	private SPColorPickerDialog colorPickerDialog;
	/**
	 * Packed ARGB int; on save it is split into red, green and blue channels scaled to 0..1.
	 */
	private int fontColor = Color.BLACK;
	private SharedPreferences prefs;

	/**
	 * Size handed to setFontSize; the font-size dialog maps seek bar progress p to size p + 6.
	 */
	private int fontSize = 12;

	private SeekBar fontSizeSeekBar;

	/**
	 * Generated ids let onClick tell the buttons apart; the cancel button gets no id, so it
	 * matches none of them and falls through to the final listener call.
	 */
	private int deleteButtonId, saveButtonId, colorButtonId, fontSizeButtonId;

	/**
	 * Together with a non-null annotation, this makes save update that annotation instead of
	 * creating a new one.
	 */
	private boolean editing = false;
	private SPAnnotation annotation;

	/**
	 * Set only while editing, so an edit rewrites font size or color only if the user picked a new
	 * value.
	 */
	private boolean fontSizeChanged = false;
	private boolean fontColorChanged = false;

	public SPAnnotationsView(Context context, SPView view, CommentsType type,
			int index, PointF p) {
		super(context);
		this.context = context;
		this.view = view;
		this.position = p;
		this.pageIndex = index;
		this.commentsType = type;
		this.setBackgroundColor(Color.argb(100, 0, 0, 0));

		initLayout();
		addView(container);
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		colorButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		fontSizeButton.setOnClickListener(this);

		saveButton.setEnabled(false);
		prefs = context.getSharedPreferences(
				"com.almetix.iapppdf", 0);
		// Saved preferences replace the defaults; for a FreeText edit, setEditAnnotation later
		// overwrites both with the annotation's own values.
		fontColor = prefs.getInt("FontColor", Color.BLACK);
		fontSize = prefs.getInt("FontSize", 12);
		// Sticky notes carry no font settings, so their color and size buttons stay hidden.
		if (type == CommentsType.Text) {
			colorButton.setVisibility(View.INVISIBLE);
			fontSizeButton.setVisibility(View.INVISIBLE);
		}
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the soft keyboard so the user can type right away in the focused field.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String string = s.toString();
				// Save is enabled only while the field holds text, so an empty new comment cannot
				// be saved.
				if (string == null || string.equals(""))
					saveButton.setEnabled(false);
				else
					saveButton.setEnabled(true);
			}
		});

	}

	/**
	 * Builds a vertical container holding a toolbar and the text field below it. Cancel and delete
	 * share one set of top-left params and so sit in the same spot; only one of them is visible at
	 * a time.
	 */
	private void initLayout() {
		container = new LinearLayout(context);
		container.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		container.setBackgroundDrawable(SPLayoutUtil.getTextAnnotBG(context));
		container.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout freetextToolBar = new RelativeLayout(context);
		freetextToolBar.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// The 5 dp and 10 dp spacings are converted to pixels for the current screen density.
		int paddingVertical = SPLayoutUtil.dip2px(context, 5);
		int paddingHorizontal = SPLayoutUtil.dip2px(context, 10);

		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnParams.leftMargin = paddingHorizontal;
		btnParams.topMargin = paddingVertical;

		cancelButton = new Button(context);
		cancelButton.setLayoutParams(btnParams);
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setPadding(paddingHorizontal, paddingVertical,
				paddingHorizontal, paddingVertical);
		cancelButton.setBackgroundDrawable(SPLayoutUtil
				.getRoundBtnSelector(context));
		cancelButton.setText(SPStringConstant.CANCEL);

		deleteButton = new Button(context);
		deleteButtonId = SPLayoutUtil.generateViewId();
		deleteButton.setId(deleteButtonId);
		deleteButton.setLayoutParams(btnParams);
		deleteButton.setTextColor(Color.WHITE);
		deleteButton.setPadding(paddingHorizontal, paddingVertical,
				paddingHorizontal, paddingVertical);
		deleteButton.setBackgroundDrawable(SPLayoutUtil
				.getRoundBtnSelector(context));
		deleteButton.setText(SPStringConstant.DELETE);
		deleteButton.setVisibility(View.INVISIBLE);

		saveButton = new Button(context);
		RelativeLayout.LayoutParams saveBtnParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		saveBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		saveBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		saveBtnParams.rightMargin = paddingHorizontal;
		saveBtnParams.topMargin = paddingVertical;
		saveButtonId = SPLayoutUtil.generateViewId();
		saveButton.setId(saveButtonId);
		saveButton.setLayoutParams(saveBtnParams);
		saveButton.setTextColor(Color.WHITE);
		saveButton.setPadding(paddingHorizontal, paddingVertical,
				paddingHorizontal, paddingVertical);
		saveButton.setBackgroundDrawable(SPLayoutUtil
				.getRoundBtnSelector(context));
		saveButton.setText(SPStringConstant.SAVE);
		saveButton.setClickable(false);

		colorButton = new Button(context);
		RelativeLayout.LayoutParams colorBtnParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Color sits left of save, and font size left of color, so the right edge reads size,
		// color, save; each LEFT_OF rule needs the target's id, which is assigned before the rule
		// is added.
		colorBtnParams.addRule(RelativeLayout.ALIGN_BASELINE, saveButtonId);
		colorBtnParams.rightMargin = paddingHorizontal;
		colorBtnParams.addRule(RelativeLayout.LEFT_OF, saveButtonId);
		colorButtonId = SPLayoutUtil.generateViewId();
		colorButton.setId(colorButtonId);
		colorButton.setLayoutParams(colorBtnParams);
		colorButton.setTextColor(Color.WHITE);
		colorButton.setPadding(paddingHorizontal, paddingVertical,
				paddingHorizontal, paddingVertical);
		colorButton.setBackgroundDrawable(SPLayoutUtil
				.getRoundBtnSelector(context));
		colorButton.setText(SPStringConstant.COLOR);

		fontSizeButton = new Button(context);
		fontSizeButtonId = SPLayoutUtil.generateViewId();
		fontSizeButton.setId(fontSizeButtonId);
		RelativeLayout.LayoutParams fontSizeBtnParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		fontSizeBtnParams.addRule(RelativeLayout.ALIGN_BASELINE, colorButtonId);
		fontSizeBtnParams.rightMargin = paddingHorizontal;
		fontSizeBtnParams.addRule(RelativeLayout.LEFT_OF, colorButtonId);

		fontSizeButton.setLayoutParams(fontSizeBtnParams);
		fontSizeButton.setTextColor(Color.WHITE);
		fontSizeButton.setPadding(paddingHorizontal, paddingVertical,
				paddingHorizontal, paddingVertical);
		fontSizeButton.setBackgroundDrawable(SPLayoutUtil
				.getRoundBtnSelector(context));
		fontSizeButton.setText(SPStringConstant.FONTSIZE);

		editText = new EditText(context);
		LinearLayout.LayoutParams freeTextEditParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		freeTextEditParams.bottomMargin = paddingHorizontal;
		freeTextEditParams.leftMargin = paddingVertical;
		freeTextEditParams.rightMargin = paddingVertical;
		freeTextEditParams.topMargin = paddingHorizontal;
		editText.setLayoutParams(freeTextEditParams);
		editText.setEms(10);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		// This later call replaces CENTER_VERTICAL, so typed text starts at the top of the field.
		editText.setGravity(Gravity.TOP);
		editText.setHint(SPStringConstant.COMMENTSTIP);
		editText.setIncludeFontPadding(false);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		editText.setLines(10);
		editText.setBackgroundDrawable(SPLayoutUtil.getEditTextBg(context));
		editText.setHorizontallyScrolling(false);
		editText.setSingleLine(false);

		freetextToolBar.addView(cancelButton);
		freetextToolBar.addView(deleteButton);
		freetextToolBar.addView(saveButton);
		freetextToolBar.addView(colorButton);
		freetextToolBar.addView(fontSizeButton);

		container.addView(freetextToolBar);
		container.addView(editText);

	}

	public void setOnFinishedListener(OnFinishedListener listener) {
		onFinishedListener = listener;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		performClick();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		default:
			break;
		}

		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			// center the container within this view
			final int width = container.getMeasuredWidth();
			final int height = container.getMeasuredHeight();
			l = l + (r - l - width) / 2;
			t = t + (b - t - height) / 2;
			container.layout(l, t, l + width, t + height);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int x = MeasureSpec.getSize(widthMeasureSpec);
		int y = MeasureSpec.getSize(heightMeasureSpec);

		container.measure(
				MeasureSpec.makeMeasureSpec(x / 2, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(y / 3, MeasureSpec.AT_MOST));

		setMeasuredDimension(x, y);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		int doId = v.getId();
		if (doId == deleteButtonId) {
			if (annotation != null) {
				// The page index is read before delete() so that page can be refreshed afterward.
				int pageIndex = annotation.getPageIndex();
				annotation.delete();
				view.getDocument().refreshPage(pageIndex, false);
				view.refresh(pageIndex);
			}
		} else if (doId == saveButtonId) {
			String inputText = editText.getText().toString();
			// Edit path: it calls the listener itself and returns, so the listener runs once.
			if (editing && annotation != null) {

				if (fontColorChanged) {
					// Example: color 0xFFFF8000 gives red 255/255 = 1.0, green 128/255 ≈ 0.502,
					// blue 0.
					float red = Color.red(fontColor) / 255.f;
					float green = Color.green(fontColor) / 255.f;
					float blue = Color.blue(fontColor) / 255.f;
					annotation.setFontColor(red, green, blue);
				}

				if (fontSizeChanged) {
					annotation.setFontSize(fontSize);
				}

				annotation.setContents(inputText);
				annotation.updateAppearance();
				int pageIndex = annotation.getPageIndex();
				view.getDocument().refreshPage(pageIndex, false);
				view.refresh(pageIndex);
				if (onFinishedListener != null) {
					onFinishedListener.OnFinished(this);
				}
				return;
			}

			// New-comment path; after this call, position is read as the page-space corner for the
			// rectangle.
			view.coordinateViewToUser(pageIndex, position);
			float[] rect = new float[4];
			rect[0] = position.x;
			rect[1] = position.y;
			// A free-text comment gets a 12x12 box starting at the point, while a sticky note
			// below gets a 20x18 box centered on it: point (100, 200) gives (90, 191, 110, 209).
			rect[2] = position.x + 12;
			rect[3] = position.y + 12;
			float red = Color.red(fontColor) / 255.f;
			float green = Color.green(fontColor) / 255.f;
			float blue = Color.blue(fontColor) / 255.f;
			SPPage page = view.getDocument().getPages().getPage(pageIndex);
			SPAnnotation stamp;
			if (commentsType == CommentsType.FreeText) {
				stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_FREE_TEXT);
				stamp.setFontColor(red, green, blue);
				stamp.setFontSize(fontSize);
			} else {
				stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
				rect[0] = position.x - 10;
				rect[1] = position.y - 9;
				rect[2] = position.x + 10;
				rect[3] = position.y + 9;
			}

			// Matching the page rotation keeps the new annotation upright relative to the page.
			stamp.setRotation(page.getRotation());
			stamp.setContents(inputText);
			stamp.setRect(rect);
			// Both comment types are yellow with no border.
			stamp.setColor(new float[] { 1.f, 1.f, 0 });
			stamp.setBorderWidth(0);
			stamp.updateAppearance();
			// The page handle is freed once the annotation is set up; the refresh calls below need
			// only the index.
			page.free();
			view.getDocument().refreshPage(pageIndex, false);
			view.refresh(pageIndex);

		} else if (doId == colorButtonId) {
			// The chosen color is saved to preferences at once, even if the comment is later
			// cancelled; the early return keeps the overlay open while the dialog shows.
			colorPickerDialog = new SPColorPickerDialog(context, fontColor,
					new SPColorPickerDialog.OnColorChangedListener() {

						@Override
						public void colorChanged(int color) {
							fontColor = color;
							SharedPreferences.Editor prefsE = prefs.edit();
							prefsE.putInt("FontColor", color);
							prefsE.commit();

							if (editing)
								fontColorChanged = true;
						}
					});
			colorPickerDialog.show();
			return;
		} else if (doId == fontSizeButtonId) {
			// The seek bar starts at fontSize - 6, so a size of 12 opens at progress 6.
			SPBorderWidthDialog dialogUtil = new SPBorderWidthDialog(context,
					36, fontSize - 6, String.valueOf(fontSize),
					SPStringConstant.SET_FONT_SIZE);
			AlertDialog.Builder dialog = dialogUtil.getDialog();
			fontSizeSeekBar = dialogUtil.getSeekBar();
			final TextView infoView = dialogUtil.getTextView();
			fontSizeSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// The label shows the size the current progress stands for, not the
							// raw progress.
							infoView.setText(String.valueOf(seekBar
									.getProgress() + 6));
						}
					});

			dialog.setPositiveButton(SPStringConstant.OKAY,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only OK stores the new size; the negative button leaves fontSize and
							// the preferences untouched.
							fontSize = fontSizeSeekBar.getProgress() + 6;
							SharedPreferences.Editor prefsE = prefs.edit();
							prefsE.putInt("FontSize", fontSize);
							prefsE.commit();
							if (editing)
								fontSizeChanged = true;
						}
					});

			dialog.setNegativeButton(SPStringConstant.CANCEL,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.show();
			return;
		}

		// Reached by cancel, delete and the new-comment save path.
		if (onFinishedListener != null)
			onFinishedListener.OnFinished(this);
	}

	/**
	 * Lets the host learn when the overlay is done so it can remove it.
	 */
	public interface OnFinishedListener {
		void OnFinished(View view);
	}

	public void setEditState(boolean state) {
		this.editing = state;
	}

	/**
	 * Needs a non-null annotation, since its contents are read at once. A sticky note shows delete
	 * in place of cancel and enables save, because its existing text is already present. A
	 * free-text comment loads the annotation's own font color and size, replacing the values read
	 * from preferences.
	 */
	public void setEditAnnotation(SPAnnotation stamp) {
		this.annotation = stamp;
		this.editText.setText(annotation.getContents());
		if (commentsType == CommentsType.Text) {
			deleteButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			fontSizeButton.setVisibility(View.INVISIBLE);
			colorButton.setVisibility(View.INVISIBLE);
			saveButton.setEnabled(true);
		} else if (commentsType == CommentsType.FreeText) {
			fontColor = stamp.getFontColor();
			fontSize = (int) stamp.getFontSize();
		}
	}

}
