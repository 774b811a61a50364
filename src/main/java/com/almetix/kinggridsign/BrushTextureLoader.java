/*
 * Provides static bitmap helpers: one decodes an asset file, and two join a pair of bitmaps into a
 * new ARGB_8888 bitmap, either stacked top to bottom or placed side by side. AlmeTixEditText uses
 * the join helpers to assemble glyph rows and then a whole page.
 */
package com.almetix.kinggridsign;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

class BrushTextureLoader {

	/**
	 * Returns null when opening the asset throws IOException, after printing the stack trace, or
	 * when the stream cannot be decoded.
	 */
	public static Bitmap loadAsset(Context context, String name) {
		Bitmap bitmap = null;
		
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(name);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * 垂直拼接两张bitmap
	 * @param first_bitmap  上面的图片
	 * @param second_bitmap	下面的图片
	 * @param bgWhite false 透明背景；true 白色背景；
	 * @return 返回拼接后的bitmap,并回收传入的两个图片
	 */
	public static Bitmap stackVertically(Bitmap first_bitmap,Bitmap second_bitmap,boolean bgWhite) {
		Bitmap new_bitmap;
		// The result is as wide as the wider input and as tall as both together; for example,
		// 80x30 over 50x40 gives 80x70. Both inputs are left-aligned, and the uncovered area stays
		// transparent unless bgWhite is set.
		int new_width = first_bitmap.getWidth() > second_bitmap.getWidth() ? first_bitmap.getWidth() : second_bitmap.getWidth();
		int new_height = first_bitmap.getHeight() + second_bitmap.getHeight();
		new_bitmap = Bitmap.createBitmap(new_width, new_height, Config.ARGB_8888);
		Canvas canvas = new Canvas(new_bitmap);
		if (bgWhite) {
			canvas.drawColor(Color.WHITE);
		}
		canvas.drawBitmap(first_bitmap, 0, 0, null);
		canvas.drawBitmap(second_bitmap, 0, first_bitmap.getHeight(), null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		// Both inputs are recycled, so callers must not draw or reuse them after this call.
		first_bitmap.recycle();
		second_bitmap.recycle();
		return new_bitmap;
	}
	
	/**
	 * 水平拼接
	 * @param first_bitmap 左边的图片
	 * @param second_bitmap 右边的图片
	 * @param bgWhite false 透明背景；true 白色背景；
	 * @return 返回拼接后的bitmap
	 */
	public static Bitmap joinHorizontally(Bitmap first_bitmap,Bitmap second_bitmap,boolean bgWhite) {
		Bitmap new_bitmap;
		// The widths are summed and the height is the taller of the two; for example, 30x40 beside
		// 20x60 gives 50x60, top-aligned. Unlike stackVertically, the inputs are not recycled.
		int new_width = first_bitmap.getWidth()+second_bitmap.getWidth();
		int new_height = first_bitmap.getHeight() > second_bitmap.getHeight() ? first_bitmap.getHeight() : second_bitmap.getHeight();
		new_bitmap = Bitmap.createBitmap(new_width, new_height, Config.ARGB_8888);
		Canvas canvas = new Canvas(new_bitmap);
		if (bgWhite) {
			canvas.drawColor(Color.WHITE);
		}
		canvas.drawBitmap(first_bitmap, 0, 0, null);
		canvas.drawBitmap(second_bitmap, first_bitmap.getWidth(), 0, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return new_bitmap;
	}
	
}
