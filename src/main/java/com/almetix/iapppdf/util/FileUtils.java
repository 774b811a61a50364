/*
 * Holds static file and bitmap helpers: checking that external storage is mounted, creating
 * directories, writing a bitmap to a new image file, trimming empty borders from a bitmap,
 * building timestamped file names and saving the framed area of a handwriting view. saveImage is
 * the core writer: mkDirs prepares the parent directory, and savePdfWriteImage feeds it a JPEG
 * export. obtainFileName gives a name that is unique only per second. Because saveImage refuses to
 * write to an existing path, two names made in the same second make the second save return false.
 */
package com.almetix.iapppdf.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
	
	//SD卡根目录
	public static final String PATH_SDROOT = Environment.getExternalStorageDirectory().toString();
	
	
	/**
	 * 检查SD卡
	 * @return
	 */
	public static boolean checkSDCard() {
		// Only the fully mounted state passes; a read-only mount or missing card returns false.
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 创建目录
	 * @param path 待创建的目录的绝对路径
	 * @return
	 */
	public static boolean mkDirs(String path) {
		File file = new File(path);
		// mkdirs returns true only when it actually creates a directory, so false also comes back
		// when the directory already exists.
		return file.mkdirs();
	}	
	
	
	/**
	 * Writes bitmap to path as a new file at quality 100 and returns true only on success. With
	 * JPEG the image is flattened onto a white canvas, either of the given size or of the bitmap's
	 * own size; other formats are written as they are.
	 */
	public static boolean saveImage(Bitmap bitmap,String path,Bitmap.CompressFormat format,Camera.Size size){
		File file = new File(path);
		// An existing file is left untouched and the method returns false, so callers need a fresh
		// path each time.
		if(!file.exists()){
			try {
				if(file.getParent()!=null){
					// The result is ignored; if the directory is missing, createNewFile throws and
					// the catch turns that into false.
					FileUtils.mkDirs(file.getParent());
				}
				if(!file.createNewFile()) return false;
				FileOutputStream fos = new FileOutputStream(file);				
				Bitmap saveBmp = null;
			 	// JPEG keeps no alpha, so the image is drawn over white to make transparent areas
			 	// come out white instead of black.
			 	if(format.equals(Bitmap.CompressFormat.JPEG)){

			 		if(size!=null){
						saveBmp = Bitmap.createBitmap(size.width,size.height, bitmap.getConfig());
			 		}else{
			 			saveBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),bitmap.getConfig()==null?Bitmap.Config.ARGB_8888:bitmap.getConfig());
			 		}						
					Canvas canvas = new Canvas(saveBmp);
				 	//设置背景颜色.  
			 		canvas.drawColor(Color.WHITE);
			 		//画图像 
			 		if(size!=null){
				 		// Centers the image in the target size: a 400x300 bitmap in an 800x600
				 		// target lands at (200, 150); a larger bitmap gets negative offsets and
				 		// its edges are cut off.
				 		canvas.drawBitmap(bitmap, (size.width-bitmap.getWidth())/2, (size.height-bitmap.getHeight())/2, null); 
			 		}else{
				 		canvas.drawBitmap(bitmap, 0, 0, null); 
			 		}
				 	saveBmp.compress(format, 100, fos);
			 	}else{
				 	bitmap.compress(format, 100, fos);			 			
			 	}
				fos.close();
				return true;
			} catch (Exception e) {
				Log.e("FileUtils", "saveImage error:"+e.toString());
			}
		}		
		return false;
	}
	
	
	/**
	 * Trims empty borders by scanning in from each side for the first column or row holding a
	 * pixel that is not zero, then crops to the bounds found. Every pixel is read through
	 * getPixel, so cost grows with width times height.
	 */
	public static Bitmap cutImage(Bitmap bmp){
		int left = 0;
		int top = 0;
		int right = bmp.getWidth()-1;
		int bottom = bmp.getHeight()-1;
		int color = 0;
		for(int x=0;x<bmp.getWidth();x++){
			color = 0;
			for(int y=0;y<bmp.getHeight();y++){
				// A pixel value of 0 is fully transparent black; any other value, even opaque
				// black, counts as content.
				if(bmp.getPixel(x, y)!=0){
					color = bmp.getPixel(x, y);
					break;
				}
			}
			if(color!=0){
				break;
			}
			// left ends on the last empty column before content: columns 0 to 2 empty and column 3
			// inked give left = 2, and content in column 0 keeps it at 0; the other three edges
			// work the same way from their sides.
			left = x;
		}
		
		for(int y=0;y<bmp.getHeight();y++){
			color = 0;
			for(int x=0;x<bmp.getWidth();x++){
				if(bmp.getPixel(x, y)!=0){
					color = bmp.getPixel(x, y);
					break;
				}
			}
			if(color!=0){
				break;
			}
			top = y;
		}
		
		for(int x=bmp.getWidth()-1;x>=0;x--){
			color = 0;
			for(int y=0;y<bmp.getHeight();y++){
				if(bmp.getPixel(x, y)!=0){
					color = bmp.getPixel(x, y);
					break;
				}
			}
			if(color!=0){
				break;
			}
			right = x;
		}
		
		for(int y=bmp.getHeight()-1;y>=0;y--){
			color = 0;
			for(int x=0;x<bmp.getWidth();x++){
				if(bmp.getPixel(x, y)!=0){
					color = bmp.getPixel(x, y);
					break;
				}
			}
			if(color!=0){
				break;
			}
			bottom = y;
		}
		// For a completely empty bitmap left ends at width - 1 and right at 0, so the original
		// bitmap is returned uncropped.
		if(left>=right || top>=bottom){
			return bmp;
		}
		return Bitmap.createBitmap(bmp,left,top,right-left,bottom-top);
	}
	
	public static String obtainFileName(String filePath,Bitmap.CompressFormat f){
		// The pattern gives a 14-digit stamp down to the second, so two calls within the same
		// second produce the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.SIMPLIFIED_CHINESE);
		String name = null;
		if(f.equals(Bitmap.CompressFormat.JPEG))
			name =  sdf.format(new Date()).concat(".jpg");
		else if(f.equals(Bitmap.CompressFormat.PNG))
			name =  sdf.format(new Date()).concat(".png");
		else
			name =  sdf.format(new Date()).concat(".jpg");
		// PNG gets ".png"; JPEG and every other format get ".jpg".
		return filePath+File.separator+name;
	}
	
	/**
	 * 保存手写信息到本地图片（框内的手写区域）
	 * @param path 图片保存路径
	 * @return boolean true保存成功 false保存失败
	 */
	public static boolean savePdfWriteImage(PDFHandWriteView pdfWriteView,String path){
		boolean result = false;
		
		// Exports the view's framed handwriting area at scale 1.0 and saves it as JPEG with no
		// target size, so the output keeps the exported bitmap's size over a white background.
		Bitmap writeBitmap = pdfWriteView.exportToBitmapArea(pdfWriteView.getAdjustiveCoordinatesRect(1.0f));
		result = FileUtils.saveImage(writeBitmap,path, Bitmap.CompressFormat.JPEG, null);
		
		return result;
	}
}
