/*
 * Builds bitmaps of text, either the current date and time as a centred translucent watermark or
 * the contents of an edit field, and stacks two bitmaps vertically into one. addWaterMark renders
 * the timestamp and passes it to groupBitmap, which scales the narrower bitmap to the wider one's
 * width, draws the wider one on top, and then recycles both inputs and the scaled copy. Callers
 * must use only the returned bitmap after either call.
 */
package com.almetix.iapppdf.company.common;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.widget.EditText;

import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapUtil {
	private final static String TAG = "BitmapUtil";

	/**
	 * The text bitmap goes in as bm1 and the given bitmap as bm2, and both are recycled inside
	 * groupBitmap.
	 */
	public static Bitmap addWaterMark(Bitmap bitmap){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");   
		String data_text = formatter.format(new Date()); 
		Bitmap waterMarkBitmap = createTextBitmap(data_text,22.0f, true);
		return groupBitmap(waterMarkBitmap, bitmap);
	}
	
	/* 
	 * 说明：创建文字图片(水印效果)
	 * 参数：text：文字
	 * 参数：textsize：文字大小
	 * 参数：isAlignCenter：对齐方式，true居中，false左对齐
	 * 返回值：文字图片
	 */
	private static Bitmap createTextBitmap(String text, float textsize, boolean isAlignCenter){
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setAlpha(100);
		paint.setTextSize(textsize);
		if(isAlignCenter){
			paint.setTextAlign(Paint.Align.CENTER);
		}else{
			paint.setTextAlign(Paint.Align.LEFT);
		}
		//通过计算得来
		int width = Math.max(1, (int)Math.ceil(paint.measureText(text)));
		Log.v("tbz", "width = " + width);
		// The height is the text size plus a density-scaled margin. For example, 22 plus 8 times a
		// coefficient of 1.5 gives 34.
		int height = (int)(paint.getTextSize()+8*IAppPDFActivity.densityCoefficient);
		Bitmap textBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(textBmp);
		canvas.drawColor(Color.TRANSPARENT);  
		float x = 0;
		// drawText takes y as the baseline, so the text baseline sits at the vertical middle.
		// Integer division is used, so a height of 34 gives 17.
		float y = height/2;
		if(isAlignCenter){
			// With CENTER alignment, x is the horizontal centre of the text rather than its left
			// edge.
			x = width/2;
		}
		canvas.drawText(text, x, y, paint);
		canvas.save();
		canvas.restore();
		return textBmp;
	}
	
	/* 说明：根据编辑框中的文字生成文字图片（左对齐）
	 * 参数：editText：文字编辑
	 * 返回值：文字图片
	 */
	public static Bitmap getTextBitmap(EditText editText)
	{
		String text = editText.getEditableText().toString();
		return createTextBitmap(text,24.0f, false);
	}
	
	/* 
	 * 说明：合并两个图片组合图片,（在本程序中，一个是图片，一个是文字）
	 * 参数：bm1：图片
	 * 参数：bm2：图片
	 * 返回值：组合后的图片
	 */
	public static Bitmap groupBitmap(Bitmap bm1, Bitmap bm2){
		Bitmap newBmp = null;
		int width,height;
		float scaleValue;
		boolean isBm1Up;
		Bitmap scaleBitmp = null;
		// The result width is the larger of the two widths.
		width = bm1.getWidth()<bm2.getWidth()?bm2.getWidth():bm1.getWidth();
		height = 0;
		
		// For example, if bm1 is 100 wide and bm2 is 400 wide, the scale is 4.0, so bm1 becomes
		// 400 wide and the height is four times bm1's height plus bm2's height. Equal widths take
		// the else branch with a scale of 1.0.
		if(bm1.getWidth()<bm2.getWidth()){
			scaleValue = (float)bm2.getWidth()/bm1.getWidth();
			scaleBitmp = scaleBitmap(bm1, scaleValue);
			height = scaleBitmp.getHeight() + bm2.getHeight();
			isBm1Up = true;
		}else{
			scaleValue = (float)bm1.getWidth()/bm2.getWidth();
			scaleBitmp = scaleBitmap(bm2, scaleValue);
			height = scaleBitmp.getHeight() + bm1.getHeight();
			isBm1Up = false;
		}
		
		newBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(newBmp);
		if(isBm1Up){
			canvas.drawBitmap(bm2, 0, 0, null);//画入上半部分
			canvas.drawBitmap(scaleBitmp, 0, bm2.getHeight(), null);//画入下半部份
		}else{
			canvas.drawBitmap(scaleBitmp, 0, 0, null); 
			canvas.drawBitmap(bm1, 0, scaleBitmp.getHeight(), null);
		}
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		// All three source bitmaps are released here, so the inputs cannot be drawn again.
		recycle(bm1);
		recycle(bm2);
		recycle(scaleBitmp);
		return newBmp;
	}
	
	/* 
	 * 说明：缩放图片大小
	 * 参数：bmp：原始图片
	 * 参数：scale：缩放的因子
	 * 返回值：缩放后的图片
	 */
	private static Bitmap scaleBitmap(Bitmap bmp, float scale){
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// The last argument enables filtering when the bitmap is scaled.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}
	
	/* 
	 * 说明：回收资源
	 * 参数：bmp：需要回收的资源
	 */
	public static void recycle(Bitmap bmp){
		// Null or already recycled bitmaps are ignored, so repeated calls are harmless.
		if ((null == bmp) || (bmp.isRecycled())) return;

		bmp.recycle();
		bmp = null;
	}
}
