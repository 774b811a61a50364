/*
 * Builds UI drawables in code instead of from XML resources: press and focus state lists, colored
 * shapes with strokes and rounded corners, and bitmaps decoded from PNG files in the app's assets.
 * Sizes are given in dp and turned into pixels through dip2px, so they scale with screen density.
 * Each StateListDrawable is filled with specific states first and the empty state set last,
 * because the first matching entry wins and the empty set matches every state. A thread-safe
 * counter hands out view ids, and px2dip/dip2px round conversions to the nearest pixel.
 */
package com.almetix.iapppdf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class SPLayoutUtil {

	private static final String LOG_TAG = "SPLayoutUtil";
	
	/**
	 * Pressed or focused shows light gray; the last, empty entry falls back to "#00000000", which
	 * is fully transparent, so the button looks bare at rest.
	 */
	public static StateListDrawable getImgBtnSelector() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Color.parseColor("#FFD8D8D8")));
		// Focus is checked after press, so a button that is both pressed and focused matches the
		// pressed entry first; both give the same color here.
		stateListDrawable.addState(new int[] { android.R.attr.state_focused },
				new ColorDrawable(Color.parseColor("#FFD8D8D8")));
		// The empty state set must stay last: placed first it would match every state and hide the
		// pressed and focused colors.
		stateListDrawable.addState(new int[] {}, new ColorDrawable(Color.parseColor("#00000000")));

		return stateListDrawable;
	}

	/**
	 * Pressed and selected rows share one darker gray, and every other row gets the lighter
	 * default.
	 */
	public static StateListDrawable getFileItemSelector() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(Color.parseColor("#E8E8E8")));
		stateListDrawable.addState(new int[] { android.R.attr.state_selected },
				new ColorDrawable(Color.parseColor("#E8E8E8")));
		
		stateListDrawable.addState(new int[] {}, new ColorDrawable(Color.parseColor("#F5F5F5")));
		
		return stateListDrawable;
	}
	
	/**
	 * A filled 24dp circle; at density 2.0 that is 48x48 pixels.
	 */
	public static GradientDrawable getSeekBarThumb(Context context) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(Color.parseColor("#2572AC"));
		
		int size = dip2px(context, 24.0f);
		gd.setSize(size, size);
		
		return gd;
	}
	
	public static GradientDrawable getSeekBarProgress(Context context) {
		GradientDrawable gd = new GradientDrawable();
		// A LINE shape draws only its stroke, so the 1dp black stroke is what makes the progress
		// line visible.
		gd.setShape(GradientDrawable.LINE);
		
		int stroke = dip2px(context, 1.0f);
		gd.setStroke(stroke, Color.BLACK);
		return gd;
	}
	
	/**
	 * A near-white rectangle with a 2dp gray border.
	 */
	public static GradientDrawable getTextAnnotBG(Context context) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.parseColor("#FEFEFE"));
		
		int stroke = dip2px(context, 2.0f);
		gd.setStroke(stroke, Color.parseColor("#808080"));
		
		return gd;
	}
	
	/**
	 * A black fill with a 1dp light gray border.
	 */
	public static GradientDrawable getTextViewBG(Context context) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.parseColor("#000000"));
		
		int stroke = dip2px(context, 1.0f);
		gd.setStroke(stroke, Color.parseColor("#D8D8D8"));
		
		return gd;
	}
	
	/**
	 * The same fill as the text annotation background, with the border halved to 1dp.
	 */
	public static GradientDrawable getListBoxBG(Context context) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.parseColor("#FEFEFE"));
		
		int stroke = dip2px(context, 1.0f);
		gd.setStroke(stroke, Color.parseColor("#808080"));
		return gd;
	}
	
	public static StateListDrawable getRoundBtnSelector(Context context) {
		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setShape(GradientDrawable.RECTANGLE);
		defaultDrawable.setColor(Color.parseColor("#BCBCBC"));
		// One radius serves both states, so pressed and default keep the same rounded outline.
		int radiu = dip2px(context, 5.0f);
		defaultDrawable.setCornerRadius(radiu);
		
		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setShape(GradientDrawable.RECTANGLE);
		pressedDrawable.setColor(Color.parseColor("#F0F0F0"));
		pressedDrawable.setCornerRadius(radiu);
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		// Only press changes the look; every other state uses the darker default gray.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		stateListDrawable.addState(new int[] { }, defaultDrawable);
		
		return stateListDrawable;
	}
	
	/**
	 * Both states share a white fill, 3dp corners and a 1dp border, and differ only in border
	 * color.
	 */
	public static StateListDrawable getEditTextBg(Context context) {
		
		int dp3 = dip2px(context, 3.0f);
		int dp1 = dip2px(context, 1.0f);
		
		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setColor(Color.parseColor("#FFFFFF"));
		defaultDrawable.setCornerRadius(dp3);
		defaultDrawable.setStroke(dp1, Color.parseColor("#BDC7D8"));
		
		GradientDrawable focuseDrawable = new GradientDrawable();
		focuseDrawable.setColor(Color.parseColor("#FFFFFF"));
		focuseDrawable.setCornerRadius(dp3);
		focuseDrawable.setStroke(dp1, Color.parseColor("#728EA3"));
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		// state_window_focused tracks whether the window has focus, not the field itself, so every
		// field built this way shows the darker border whenever its window is focused.
		stateListDrawable.addState(new int[] { android.R.attr.state_window_focused }, focuseDrawable);
		stateListDrawable.addState(new int[] { }, defaultDrawable);
		
		return stateListDrawable;
	}
	
	
	/**
	 * isRadiu decides whether both states get 5dp rounded corners; the radius is computed either
	 * way but only applied when true.
	 */
	public static StateListDrawable getRedRectBtnBackground(Context context,boolean isRadiu) {
		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setShape(GradientDrawable.RECTANGLE);
		defaultDrawable.setColor(Color.parseColor("#FF4081"));
		int radiu = dip2px(context, 5.0f);
		if(isRadiu){
			defaultDrawable.setCornerRadius(radiu);
		}
		
		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setShape(GradientDrawable.RECTANGLE);
		pressedDrawable.setColor(Color.parseColor("#972149"));
		if(isRadiu){
			pressedDrawable.setCornerRadius(radiu);
		}
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		stateListDrawable.addState(new int[] { }, defaultDrawable);
		
		return stateListDrawable;
	}

	/**
	 * Same structure as the red variant, with a blue default and a darker blue while pressed.
	 */
	public static StateListDrawable getBlueRectBtnBackground(Context context,boolean isRadiu) {
		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setShape(GradientDrawable.RECTANGLE);
		defaultDrawable.setColor(Color.parseColor("#3F51B5"));
		int radiu = dip2px(context, 5.0f);
		if(isRadiu){
			defaultDrawable.setCornerRadius(radiu);
		}
		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setShape(GradientDrawable.RECTANGLE);
		pressedDrawable.setColor(Color.parseColor("#303F9F"));
		if(isRadiu){
			pressedDrawable.setCornerRadius(radiu);
		}
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		stateListDrawable.addState(new int[] { }, defaultDrawable);

		return stateListDrawable;
	}

	/**
	 * The normal arrow is decoded twice, once for focus and once for the default entry, so each
	 * state owns a separate bitmap.
	 */
	public static StateListDrawable getBackBtnBg(Context context){
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				getBitmapDrawable(context, "ic_back_arrow_selected"));
		stateListDrawable.addState(new int[] { android.R.attr.state_focused },
				getBitmapDrawable(context, "ic_back_arrow_normal"));
		stateListDrawable.addState(new int[] {}, getBitmapDrawable(context, "ic_back_arrow_normal"));
		
		return stateListDrawable;
	}
	
	/**
	 * press and normal are asset base names without extension; getBitmapDrawable appends ".png".
	 */
	public static StateListDrawable getAnnotShapeBtnBg(Context context,String press,String normal){
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				getBitmapDrawable(context, press));
		stateListDrawable.addState(new int[] { android.R.attr.state_focused },
				getBitmapDrawable(context, normal));
		stateListDrawable.addState(new int[] {}, getBitmapDrawable(context, normal));
		
		return stateListDrawable;
	}
	
	/**
	 * Pressed and selected share the selected image; every other state gets the normal one.
	 */
	public static StateListDrawable getFileEditorSelector(Context context){
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				getBitmapDrawable(context, "ic_edit_selected"));
		stateListDrawable.addState(new int[] { android.R.attr.state_selected },
				getBitmapDrawable(context, "ic_edit_selected"));
		stateListDrawable.addState(new int[] {}, getBitmapDrawable(context, "ic_edit_normal"));
		
		return stateListDrawable;
		
	}
	
	/**
	 * Opens fileName plus ".png" from the assets; if the open or decode throws, the trace is
	 * printed and null comes back, so callers must allow for null.
	 */
	public static BitmapDrawable getBitmapDrawable(Context context, String fileName) {
		BitmapDrawable bitmapDrawable = null;
		try {
			String bitMapFileName = fileName + ".png";
			Bitmap tv1Bmp = BitmapFactory.decodeStream(context.getAssets().open(
					 bitMapFileName));
			bitmapDrawable = new BitmapDrawable(context.getResources(), tv1Bmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmapDrawable;
	}
	
	/**
	 * Like getBitmapDrawable but returns the raw bitmap, and catches only IOException.
	 */
	public static Bitmap getBitmap(Context context,String fileName) {
		String bitMapFileName = fileName + ".png";
		Bitmap tv1Bmp = null;
		try {
			tv1Bmp = BitmapFactory.decodeStream(context.getAssets().open(
					 bitMapFileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tv1Bmp;
	}
	
	/**
	 * Unlike getBitmap, fileName is used as given with no ".png" added, so the caller supplies the
	 * full asset name with extension.
	 */
	public static Bitmap getBitmapByStream(Context context,String fileName){
		Log.i(LOG_TAG, "====getBitmapByStream called.");
		InputStream is;
		Bitmap bitmap = null;
		try {
			is = context.getResources().getAssets().open(fileName);
			if(is == null)
				Log.i(LOG_TAG, "====getBitmapByStream inputstream null");
			else
				Log.i(LOG_TAG, "====getBitmapByStream inputstream size:" + is.available());
			bitmap = BitmapFactory.decodeStream(is);
			Log.i(LOG_TAG, "====getBitmapByStream decodeStreamToBitmap");
			// The stream is closed only after decoding; an IOException returns whatever bitmap was
			// set before the failure, null if decoding had not finished.
			is.close();
		} catch (IOException e) {
			Log.i(LOG_TAG, "====getBitmapByStream IOException");
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Maps resID 0 to 12 to folder and file-type icon names; any other value leaves the name empty
	 * before the ".png" suffix is added.
	 */
	public static BitmapDrawable getFileIconDrawable(Context context, int resID) {

		String fileName = "";
		switch (resID) {
		case 0:
			fileName = "ic_folder";
			break;
		case 1:
			fileName = "ic_folder_picture";
			break;
		case 2:
			fileName = "ic_folder_video";
			break;
		case 3:
			fileName = "ic_folder_music";
			break;
		case 4:
			fileName = "ic_file_text";
			break;
		case 5:
			fileName = "ic_file_doc";
			break;
		case 6:
			fileName = "ic_file_ppt";
			break;
		case 7:
			fileName = "ic_file_xls";
			break;
		case 8:
			fileName = "ic_file_music";
			break;
		case 9:
			fileName = "ic_file_pdf";
			break;
		case 10:
			fileName = "ic_file_html";
			break;
		case 11:
			fileName = "ic_file_movie";
			break;
		case 12:
			fileName = "ic_file_unknown";
			break;
		default:
			break;
		}

		// Same decode and null-on-failure path as getBitmapDrawable, repeated inline.
		BitmapDrawable bitmapDrawable = null;
		try {
			String bitMapFileName = fileName + ".png";
			Bitmap tv1Bmp = BitmapFactory.decodeStream(context.getAssets().open(
					 bitMapFileName));
			bitmapDrawable = new BitmapDrawable(context.getResources(), tv1Bmp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmapDrawable;
	}
	
	/**
	 * Starts at 1 so the first id handed out is never 0.
	 */
	private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

	/**
	 * Returns the current counter and advances it with compare-and-set, retrying if another thread
	 * changed it in between, so concurrent callers never get the same id from one step. Ids stay
	 * in 1 to 0x00FFFFFF: at 0x00FFFFFF that value is returned and the counter wraps to 1. Keeping
	 * the top byte zero keeps these ids apart from compiled resource ids, which have a nonzero top
	 * byte.
	 */
	public static int generateViewId() {
		while (true) {
			final int result = viewIdCounter.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) {
				newValue = 1; 
			}

			if (viewIdCounter.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
	
	/**
	 * Divides by density and adds 0.5 before truncating, rounding to the nearest dp: 10px at
	 * density 1.5 gives 6.67 + 0.5 = 7.17, so 7.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Multiplies by density and rounds the same way: 5dp at density 1.5 gives 7.5 + 0.5 = 8px, and
	 * 1dp gives 2px.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
