/*
 * Static helpers that save, trim and name signature bitmaps. saveImage writes a bitmap to a file
 * that does not yet exist, and obtainFileName builds a timestamped path for it. cutImage and both
 * createNewSign overloads find the bounds of the drawn area by scanning for pixels whose value is
 * not 0. createNewSign also records the crop's position and size in a SignInfo, stores it in the
 * shared static signInfo field and returns it, so each call replaces the previous result.
 */
package com.almetix.signature.commen;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
	/**
	 * Overwritten by every createNewSign call; it holds the most recent result.
	 */
	public static SignInfo signInfo;
	/**
	 * Evaluated once, when the class loads.
	 */
	public static final String PATH_SDROOT =Environment
	.getExternalStorageDirectory().toString();
	
	/**
	 * check whether the SDCARD exists
	 */
	public static boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * make directory
	 * 
	 * @param strPath
	 *            the path of the directory
	 */
	public static boolean mkDirs(String strPath) {
		boolean bln;
		File file = new File(strPath); // create file object
		// File.mkdirs returns false when the directory already exists, and saveImage ignores this
		// result.
		bln = file.mkdirs(); // make the directory
		return bln;
	}

	/**
	 * save the picture
	 * 
	 * @param filepath
	 *            file path
	 * @param bitmap
	 *            bitmap object
	 * @param format
	 *            file format
	 */
	public static boolean saveImage(int fullscreenflag, Bitmap bitmap, String filepath,
			CompressFormat format,Size size) {
		File file = new File(filepath);

		// An existing file is never overwritten; the method then returns false. Two obtainFileName
		// paths made in the same second therefore let only the first save succeed.
		if (!file.exists()) {
			try {
				if (file.getParent() != null) {
					mkDirs(file.getParent());
				}
				if (file.createNewFile()) {
					FileOutputStream fos = new FileOutputStream(file);
					// JPEG has no alpha channel, so the bitmap is first drawn onto a white canvas;
					// otherwise transparent areas would not come out white.
					if(format.equals(CompressFormat.JPEG)){
						Bitmap newBitmap = null;
						if(size != null){
							newBitmap = Bitmap.createBitmap(size.width, size.height,
									bitmap.getConfig());
						}else{
							newBitmap = Bitmap.createBitmap(bitmap.getWidth(),
									bitmap.getHeight(),
									bitmap.getConfig());
						}
						Canvas canvas = new Canvas(newBitmap);
						canvas.drawColor(Color.WHITE);
						if(size != null){
							// Centres the bitmap in the requested size: for a 400x200 size and a
							// 300x100 bitmap, the offset is (50, 50).
							canvas.drawBitmap(
									bitmap,
									(size.width - bitmap.getWidth()) / 2,
									(size.height - bitmap
											.getHeight()) / 2, null);
						}else{
							canvas.drawBitmap(
									bitmap,
									0,
									0, null);
						}
						newBitmap.compress(format, 100, fos);
					}else{
						// Other formats are written directly, keeping transparency.
						bitmap.compress(format, 100, fos);
					}
					fos.close();
					return true;
				}
			} catch (Exception e) {
				// Any I/O or bitmap failure is logged, and the method returns false.
				Log.e("FileUtils", "saveImage error:" + e.toString());
			}
		}
		return false;
	}
	


	/**
	 * cut the blank space
	 */
	public static Bitmap cutImage(Bitmap bitmap) {
		// Holds left, top, right and bottom, starting at the full bitmap extent.
		int rect[] = new int[4];
		rect[0] = 0;
		rect[1] = 0;
		rect[2] = bitmap.getWidth() - 1;
		rect[3] = bitmap.getHeight() - 1;
		int pix;
		boolean isBreak = false;
		// Left pass: a column counts as blank only when every pixel in it is 0, which means fully
		// transparent. rect[0] ends on the last blank column before the first inked one; with
		// columns 0 to 4 blank and ink in column 5, it is 4.
		for (int width = 0; width < bitmap.getWidth(); width++) {
			pix = 0;
			for (int height = 0; height < bitmap.getHeight(); height++) {
				if (bitmap.getPixel(width, height) != 0) {
					isBreak = true;
					pix = bitmap.getPixel(width, height);
					break;
				}
			}
			if (isBreak) {
				// isBreak is reset before leaving, so the next pass starts from false.
				isBreak = false;
				break;
			}
			rect[0] = width;
		}

		// Top pass: the same scan done row by row, setting rect[1].
		for (int height = 0; height < bitmap.getHeight(); height++) {
			pix = 0;
			for (int width = 0; width < bitmap.getWidth(); width++) {
				if (bitmap.getPixel(width, height) != 0) {
					isBreak = true;
					pix = bitmap.getPixel(width, height);
					break;
				}
			}
			if (isBreak) {
				isBreak = false;
				break;
			}
			rect[1] = height;
		}

		// Right pass: scans columns from the right edge inward. rect[2] ends on the blank column
		// closest to the ink.
		for (int width = bitmap.getWidth() - 1; width >= 0; width--) {
			pix = 0;
			for (int height = 0; height < bitmap.getHeight(); height++) {
				if (bitmap.getPixel(width, height) != 0) {
					isBreak = true;
					pix = bitmap.getPixel(width, height);
					break;
				}
			}
			if (isBreak) {
				isBreak = false;
				break;
			}
			rect[2] = width;
		}
		// Bottom pass: scans rows from the bottom edge upward, setting rect[3].
		for (int height = bitmap.getHeight() - 1; height >= 0; height--) {
			pix = 0;
			for (int width = 0; width < bitmap.getWidth(); width++) {
				if (bitmap.getPixel(width, height) != 0) {
					isBreak = true;
					pix = bitmap.getPixel(width, height);
					break;
				}
			}
			if (isBreak) {
				isBreak = false;
				break;
			}
			rect[3] = height;
		}
		// The crop is rect[2]-rect[0] by rect[3]-rect[1]. A bitmap with no non-zero pixel leaves a
		// negative width here, which Bitmap.createBitmap rejects with an exception.
		return Bitmap.createBitmap(bitmap, rect[0], rect[1], rect[2] - rect[0],
				rect[3] - rect[1]);
	}

	

	/**
	 * create a new SignInfo object signInfo; cordinatesInfo holds
	 * top, bottom, left, right
	 */
	 public static SignInfo createNewSign(Bitmap bitmap, float[] cordinatesInfo) {
	 int rect[] = new int[4];
	
	 // Without coordinates, the bounds come from the same four-pass pixel scan as cutImage.
	 if (null == cordinatesInfo) {
	 rect[0] = 0;
	 rect[1] = 0;
	 rect[2] = bitmap.getWidth() - 1;
	 rect[3] = bitmap.getHeight() - 1;
	 int pix;
	 boolean isBreak = false;
	 for (int width = 0; width < bitmap.getWidth(); width++) {
	 pix = 0;
	 for (int height = 0; height < bitmap.getHeight(); height++) {
	 if (bitmap.getPixel(width, height) != 0) {
	 isBreak = true;
	 pix = bitmap.getPixel(width, height);
	 break;
	 }
	 }
	 if (isBreak) {
	 isBreak = false;
	 break;
	 }
	 rect[0] = width;
	 }
	
	 for (int height = 0; height < bitmap.getHeight(); height++) {
	 pix = 0;
	 for (int width = 0; width < bitmap.getWidth(); width++) {
	 if (bitmap.getPixel(width, height) != 0) {
	 isBreak = true;
	 pix = bitmap.getPixel(width, height);
	 break;
	 }
	 }
	 if (isBreak) {
	 isBreak = false;
	 break;
	 }
	 rect[1] = height;
	 }
	
	 for (int width = bitmap.getWidth() - 1; width >= 0; width--) {
	 pix = 0;
	 for (int height = 0; height < bitmap.getHeight(); height++) {
	 if (bitmap.getPixel(width, height) != 0) {
	 isBreak = true;
	 pix = bitmap.getPixel(width, height);
	 break;
	 }
	 }
	 if (isBreak) {
	 isBreak = false;
	 break;
	 }
	 rect[2] = width;
	 }
	 for (int height = bitmap.getHeight() - 1; height >= 0; height--) {
	 pix = 0;
	 for (int width = 0; width < bitmap.getWidth(); width++) {
	 if (bitmap.getPixel(width, height) != 0) {
	 isBreak = true;
	 pix = bitmap.getPixel(width, height);
	 break;
	 }
	 }
	 if (isBreak) {
	 isBreak = false;
	 break;
	 }
	 rect[3] = height;
	 }
	 } else {
	 // The array is ordered top, bottom, left, right, so index 2 becomes the left edge and index 0
	 // the top. The int casts truncate, turning 12.7 into 12.
	 rect[0] = (int) cordinatesInfo[2];
	 rect[1] = (int) cordinatesInfo[0];
	 rect[2] = (int) cordinatesInfo[3];
	 rect[3] = (int) cordinatesInfo[1];
	 }
	
	 // The x, y, width and height stored here match the rectangle cut from the bitmap.
	 signInfo = new SignInfo();
	 signInfo.setX(rect[0]);
	 signInfo.setY(rect[1]);
	 signInfo.setWidth(rect[2] - rect[0]);
	 signInfo.setHeight(rect[3] - rect[1]);
	 Bitmap signBitmap = Bitmap.createBitmap(bitmap, rect[0], rect[1],
	 rect[2] - rect[0], rect[3] - rect[1]);
	 signInfo.setBitmap(signBitmap);
	 return signInfo;
	 }
	

	/**
	 * create a new SignInfo object signInfo
	 */
	public static SignInfo createNewSign(Bitmap bitmap) {
		// Same as the two-argument overload called with null coordinates: the bounds always come
		// from the pixel scan.
		signInfo = new SignInfo();
		int rect[] = new int[4];

		rect[0] = 0;
		rect[1] = 0;
		rect[2] = bitmap.getWidth() - 1;
		rect[3] = bitmap.getHeight() - 1;
		int pix;
		boolean isBreak = false;
		for (int width = 0; width < bitmap.getWidth(); width++) {
			pix = 0;
			for (int height = 0; height < bitmap.getHeight(); height++) {
				if (bitmap.getPixel(width, height) != 0) {
					isBreak = true;
					pix = bitmap.getPixel(width, height);
					break;
				}
			}
			if (isBreak) {
				isBreak = false;
				break;
			}
			rect[0] = width;
		}

		for (int height = 0; height < bitmap.getHeight(); height++) {
			pix = 0;
			for (int width = 0; width < bitmap.getWidth(); width++) {
				if (bitmap.getPixel(width, height) != 0) {
					isBreak = true;
					pix = bitmap.getPixel(width, height);
					break;
				}
			}
			if (isBreak) {
				isBreak = false;
				break;
			}
			rect[1] = height;
		}

		for (int width = bitmap.getWidth() - 1; width >= 0; width--) {
			pix = 0;
			for (int height = 0; height < bitmap.getHeight(); height++) {
				if (bitmap.getPixel(width, height) != 0) {
					isBreak = true;
					pix = bitmap.getPixel(width, height);
					break;
				}
			}
			if (isBreak) {
				isBreak = false;
				break;
			}
			rect[2] = width;
		}
		for (int height = bitmap.getHeight() - 1; height >= 0; height--) {
			pix = 0;
			for (int width = 0; width < bitmap.getWidth(); width++) {
				if (bitmap.getPixel(width, height) != 0) {
					isBreak = true;
					pix = bitmap.getPixel(width, height);
					break;
				}
			}
			if (isBreak) {
				isBreak = false;
				break;
			}
			rect[3] = height;
		}

		signInfo.setX(rect[0]);
		signInfo.setY(rect[1]);
		signInfo.setWidth(rect[2] - rect[0]);
		signInfo.setHeight(rect[3] - rect[1]);
		Bitmap signBitmap = Bitmap.createBitmap(bitmap, rect[0], rect[1],
				rect[2] - rect[0], rect[3] - rect[1]);
		signInfo.setBitmap(signBitmap);
		return signInfo;
	}

	/**
	 * obtain the file name which include the path of file
	 */
	public static String obtainFileName(String path,
			CompressFormat compressFormat) {
		// Gives a 14-digit timestamp with one-second resolution.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.SIMPLIFIED_CHINESE);
		String fileName = null;
		if (compressFormat.equals(CompressFormat.JPEG)) {
			fileName = format.format(new Date()).concat(".jpg");
		} else if (compressFormat.equals(CompressFormat.PNG)) {
			fileName = format.format(new Date()).concat(".png");
		}else {
			fileName = format.format(new Date()).concat(".jpg");
		}
		// String.valueOf turns a null path into "null", so a null path yields a name under a
		// directory called "null".
		return new StringBuilder(String.valueOf(path)).append(File.separator).append(fileName)
				.toString();
	}

}
