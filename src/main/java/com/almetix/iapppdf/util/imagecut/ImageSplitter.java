package com.almetix.iapppdf.util.imagecut;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts an image into a grid of pieces and saves each piece as a PNG file.
 */
public class ImageSplitter {

	/**
	 * Pieces come row by row, left to right, with index 0, 1, ... A piece's file is pathPrefix +
	 * the current time in ms + "_" + index + ".png". The last column and row take what is left
	 * over when the size does not divide evenly. A piece whose file could not be written keeps its
	 * path, so callers test that the file exists.
	 */
	public static List<ImagePiece> split(Bitmap bitmap, int cols, int rows, String pathPrefix) {
		List<ImagePiece> pieces = new ArrayList<ImagePiece>();
		// cols or rows of 0 makes this division throw. A width of 10 with 3 columns gives pieces
		// 3, 3 and 4 wide.
		int pieceWidth = bitmap.getWidth() / cols;
		int pieceHeight = bitmap.getHeight() / rows;
		// Read once, so all pieces of one call share the same time in their names.
		long time = System.currentTimeMillis();
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int x = col * pieceWidth;
				int y = row * pieceHeight;
				int w = col == cols - 1 ? bitmap.getWidth() - x : pieceWidth;
				int h = row == rows - 1 ? bitmap.getHeight() - y : pieceHeight;
				ImagePiece piece = new ImagePiece();
				// Row 1, column 2 of a 4-column grid gives index 6.
				piece.setIndex(row * cols + col);
				piece.setBitmap(Bitmap.createBitmap(bitmap, x, y, w, h));
				File file = new File(pathPrefix + time + "_" + piece.getIndex() + ".png");
				piece.setFileName(file.getName());
				piece.setFilePath(file.getPath());
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					piece.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (IOException e) {
					e.printStackTrace();
				}
				pieces.add(piece);
			}
		}
		return pieces;
	}
}
