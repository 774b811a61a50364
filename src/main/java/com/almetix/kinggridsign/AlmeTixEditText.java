/*
 * Provides a multi-line text field that shows handwritten glyph bitmaps as image spans and can
 * join the queued bitmaps into one image laid out in rows. Each insert appends a one-character
 * span that carries a bitmap. insertTextBitmap and spaceEditText also push their bitmap onto a
 * static list that every instance shares; undoEditText trims that list from the end and
 * clearEditText empties it. getSourceRevisionResult cuts the list into rows of a given count,
 * joins each row left to right, stacks the rows top to bottom through BrushTextureLoader, and then
 * empties the list.
 */
package com.almetix.kinggridsign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import java.util.LinkedList;

public class AlmeTixEditText extends EditText {
	/**
	 * Starts as 100 and init multiplies it by the screen density, so on a density of 2.0 it
	 * becomes 200 pixels.
	 */
	private int lineHeight = 100;
	private static final int BLANK_SIZE_DP = 10;
	/**
	 * Static, and init overwrites it in pixels: 10 dp at a density of 3.0 gives 30, so the last
	 * constructed field sets it for every instance.
	 */
	public static int blank_size = BLANK_SIZE_DP;
	private Bitmap blankBitmap;
	private Context context;
	private DisplayMetrics displayMetrics;
	/**
	 * Shared by all instances, and init clears it, so constructing any new field discards glyphs
	 * queued by an earlier one.
	 */
	private static LinkedList<Bitmap> bitmapList = new LinkedList<Bitmap>();
	public static boolean isNeedAddManually = false;
	/**
	 * When set together with a positive fixedWidth, addInputBitmap fits each queued bitmap into a
	 * fixedWidth square.
	 */
	public static boolean isFixedWidth = false;
	public static int fixedWidth = 0;

	public AlmeTixEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AlmeTixEditText(Context context) {
		super(context);
		init(context);
	}

	public AlmeTixEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		this.setPadding(0, 0, 0, 0);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setCursorVisible(true);
		this.setGravity(Gravity.TOP | Gravity.LEFT);
		displayMetrics = new DisplayMetrics();
		displayMetrics = context.getResources().getDisplayMetrics();
		lineHeight = (int) (lineHeight * displayMetrics.density);
		blank_size = (int) (BLANK_SIZE_DP * displayMetrics.density);
		bitmapList.clear();
	}

	/**
	 * Re-applies multi-line mode and the visible cursor after the superclass call, so an input
	 * type without the multi-line flag does not leave the field single-line.
	 */
	@Override
	public void setInputType(int type) {
		super.setInputType(type);
		this.setSingleLine(false);
		this.setCursorVisible(true);
	}

	/**
	 * Only displays the bitmap and does not queue it, so it never appears in
	 * getSourceRevisionResult.
	 */
	public void insertScaleBitmap(Bitmap mBitmap) {
		insertSpan(mBitmap);
	}

	public void insertTextBitmap(Bitmap text_bmp) {
		insertSpan(text_bmp);
		addInputBitmap(text_bmp);
	}

	/**
	 * The placeholder character "1" is drawn as the ImageSpan, so each inserted bitmap counts as
	 * exactly one character of the text.
	 */
	private void insertSpan(Bitmap bitmap) {
		SpannableString spannableString = new SpannableString("1");
		ImageSpan span = new ImageSpan(context, bitmap);
		int flag = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
		// Above API level M the span uses exclusive edges, so text typed right beside it does not
		// join the span; older levels keep inclusive edges.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
		}

		spannableString.setSpan(span, 0, 1, flag);
		append(spannableString);
	}

	/**
	 * Scales both axes by the same factor with filtering; for example, a 200x100 bitmap at 0.5
	 * becomes 100x50.
	 */
	public Bitmap scaleBitmap(Bitmap bmp, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Steps back from the cursor past whitespace and cuts the text just before the first non-blank
	 * character it finds, which drops that character and everything after it. For "ab\n" with the
	 * cursor at 3, it keeps "a" and puts the cursor at 1. It also removes one queued bitmap per
	 * call.
	 */
	public void undoEditText() {
		Editable editable = getText();
		int end = getSelectionEnd();
		// A selection end of 0, or -1 when there is no selection, leaves nothing before the cursor
		// to remove.
		if (end < 1) {return;}
		
		int sub_end = end - 1;
		while (TextUtils.isEmpty((editable.charAt(sub_end) + "").trim())) {
			sub_end--;
			// Reaching the start means every character before the cursor is blank, so the text
			// becomes empty.
			if (sub_end < 0) {
				sub_end = 0;
				break;
			}
		}
		CharSequence charSequence = editable.subSequence(0, sub_end);
		setText(charSequence);
		setSelection(sub_end);
		if(bitmapList!=null&&bitmapList.size()>0){
			bitmapList.removeLast();
		}
	}

	public void clearEditText() {
		setText("");
		bitmapList.clear();
	}

    /**
     * Draws the view into an ARGB_4444 bitmap of its current size, shifted by its scroll offset so
     * the visible region lands at the bitmap origin.
     */
    private Bitmap captureView(View v) {
        if (v == null) {
            return null;
        }
        
        Bitmap screenshot;
        screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(screenshot);
        canvas.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(canvas);
        return screenshot;
    }
    
	/**
	 * Uses the drawing cache when it is available and falls back to captureView when the cache
	 * comes back null.
	 */
	public Bitmap saveEditText() {
		if (!isDrawingCacheEnabled()) {
			setDrawingCacheEnabled(true);
            buildDrawingCache();
        }
		// The field stays unfocusable after this call, so editing needs focus to be re-enabled.
		this.setFocusable(false);
        Bitmap bitmap = getDrawingCache();
        if (bitmap == null) {
        	bitmap = captureView(this);
        }
        return bitmap;
	}

	/**
	 * The blank square is created once per instance and reused. Because it is queued as well, it
	 * becomes a transparent gap in the joined result.
	 */
	public void spaceEditText() {
		if (blankBitmap == null) {
			blankBitmap = createBlankBitmap();
		}
		insertSpan(blankBitmap);
		addInputBitmap(blankBitmap);
	}

	public static void addInputBitmap(Bitmap bitmap) {
		if (AlmeTixEditText.isFixedWidth&&AlmeTixEditText.fixedWidth > 0) {
			bitmapList.add(fitToSquare(bitmap, fixedWidth));
		}else{
			bitmapList.add(bitmap);
		}
	}
	
	/**
	 * Adds a line break to the text only. Rows in getSourceRevisionResult come from line_count,
	 * not from these breaks.
	 */
	public void enterEditText() {
		append("\n");
	}

	private Bitmap createBlankBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(blank_size, blank_size,
				Config.ARGB_8888);
		return bitmap;
	}

	/**
	 * line_count must be at least 1, because the modulo throws ArithmeticException on 0, and the
	 * method returns null when nothing is queued. With 5 bitmaps and a line_count of 2, rows 1, 2
	 * and 3 hold [b0,b1], [b2,b3] and [b4], and line_index ends at 3.
	 */
	public Bitmap getSourceRevisionResult(int line_count) {
		Bitmap total_bmp = null;
		if (bitmapList != null && bitmapList.size() > 0) {
			Bitmap[] bitmaps = bitmapList.toArray(new Bitmap[bitmapList.size()]);
			LinkedList<Bitmap> line_bitmap_list = new LinkedList<Bitmap>();
			SparseArray<LinkedList<Bitmap>> line_map = new SparseArray<LinkedList<Bitmap>>();
			int line_index = 1;
			for (int i = 1; i <= bitmaps.length; i++) {
				if (i % line_count == 0) {
					line_bitmap_list.add(bitmaps[i - 1]);
					LinkedList<Bitmap> temp_list = new LinkedList<Bitmap>();
					temp_list.addAll(line_bitmap_list);
					line_map.put(line_index, temp_list);
					line_bitmap_list.clear();
					// Advances only when more bitmaps follow, so line_index always equals the
					// number of rows stored.
					if (i < bitmaps.length) {
						line_index++;
					}
				} else {
					line_bitmap_list.add(bitmaps[i - 1]);
					// Stores the last, shorter row; a row that fills up exactly is already stored
					// by the branch above.
					if (i == bitmaps.length) {
						LinkedList<Bitmap> temp_list = new LinkedList<Bitmap>();
						temp_list.addAll(line_bitmap_list);
						line_map.put(line_index, temp_list);
						line_bitmap_list.clear();
					}

				}
			}
			for (int i = 1; i <= line_index; i++) {
				Bitmap line_total_bmp = null;
				LinkedList<Bitmap> line_list = line_map.get(i);
				Bitmap[] line_bitmaps = line_list.toArray(new Bitmap[line_list.size()]);
				for (int j = 0; j < line_bitmaps.length; j++) {
					if (line_total_bmp == null) {
						line_total_bmp = line_bitmaps[j];
					} else {
						line_total_bmp = BrushTextureLoader.joinHorizontally(line_total_bmp, line_bitmaps[j], false);
					}
				}
				if (total_bmp == null) {
					total_bmp = line_total_bmp;
				} else {
					// stackVertically recycles both of its inputs, including the queued bitmap
					// itself when a row held a single bitmap.
					total_bmp = BrushTextureLoader.stackVertically(total_bmp, line_total_bmp, false);
				}
			}
			bitmapList.clear();
		}
		return total_bmp;
	}

	public boolean isEmpty() {
		return length() <= 0;
	}

	public int getLine_height() {
		return lineHeight;
	}

	/**
	 * Returns the zero-based layout line holding the selection start, or -1 when there is no
	 * selection.
	 */
	public int getCurrentCursorLine() {
		int selectionStart = Selection.getSelectionStart(getText());
		Layout layout = getLayout();
		if (selectionStart != -1) {
			return layout.getLineForOffset(selectionStart);
		}
		return -1;
	}

	public void setLine_height(int line_height) {
		this.lineHeight = line_height;
		// Sets the text size in pixels to line_height divided by density; for example, 200 at a
		// density of 2.0 gives 100 px text.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (line_height) / displayMetrics.density);
	}

	/**
	 * Scales src to fit inside a width-by-width square while keeping its aspect ratio, then
	 * centres it. For width 100, a 200x50 source scales by 0.5 to 100x25 with offset_y 37.5. A
	 * 40x60 source smaller than the square is not scaled and is placed at offsets 30 and 20.
	 */
	private static Bitmap fitToSquare(Bitmap src, int width) {
		float scale = 1;
		float offset_x = 0;
		float offset_y = 0;
		int src_height = src.getHeight();
		int src_width = src.getWidth();
		// 计算缩放
		if (width > src_height && width > src_width) {
			scale = 1;
			offset_x = (width - src_width) / 2;
			offset_y = (width - src_height) / 2;
		} else if (src_height < src_width) {
			scale = width / (float) src_width;
			float h = scale * src_height;
			offset_y = (width - h) / 2;
			offset_x = 0;
		} else if (src_height >= src_width) {
			scale = width / (float) src_height;
			float w = scale * (float) src_width;
			offset_x = (width - w) / 2;
			offset_y = 0;
		}
		
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap scale_bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		
		Bitmap new_bp = Bitmap.createBitmap(width, width, Config.ARGB_4444);
		Canvas canvas = new Canvas(new_bp);
		canvas.drawBitmap(scale_bitmap, offset_x, offset_y, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return new_bp;
	}
}
