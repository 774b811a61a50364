/*
 * Stores a width-by-height drawing surface as a grid of 256-pixel square ARGB_8888 tiles, each
 * with a canvas translated so callers draw in whole-surface coordinates. Each draw call finds the
 * tiles that the shape, widened by MARGIN, can touch, and repeats the draw only on those tiles,
 * while each tile's bitmap bounds clip the rest. drawTo paints every tile at its grid position
 * onto a target canvas, and clearTiles wipes them all to transparent. Tiles are stored row by row,
 * so tile (x, y) sits at index y * tilesAcross + x.
 */
package com.almetix.kinggridsign;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

class InkLayer implements StrokeCanvas {

	/**
	 * Widens each shape's bounds when choosing tiles, so pixels a paint draws just outside the
	 * nominal bounds still reach neighbouring tiles.
	 */
	public static final float MARGIN = 4.0f;

	private class Tile {
		private int tileX;
		private int tileY;
		private Canvas canvas;
		private Bitmap bitmap;

		public Tile(int x, int y, int version) {
			tileX = x;
			tileY = y;
			initBitmap();
		}

		private void initBitmap() {
			bitmap = Bitmap.createBitmap(tileSize, tileSize, Config.ARGB_8888);
			if (bitmap != null) {
				canvas = new Canvas(bitmap);
				// The translation maps surface point (tileX*256, tileY*256) to this tile's pixel
				// (0,0); for tile (1,2), surface point (300,600) lands at (44,88).
				canvas.translate(-tileX * tileSize, -tileY * tileSize);
				canvas.drawBitmap(bitmap, tileX * tileSize, tileY * tileSize, null);
			}
		}

		public Canvas getCanvas() {
			return canvas;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	private int width;
	private int height;
	private int tilesAcross;
	private int tilesDown;
	private int tileSize = 256;
	private Tile[] tiles;

	public InkLayer(int w, int h) {
		width = w;
		height = h;
		initTiles();
	}

	@Override
	public void drawRect(float left, float top, float right, float bottom, Paint paint) {
		// Converts the widened bounds into a clamped range of tile indices; left 250 and right 270
		// give floor(246/256)=0 through floor(274/256)=1, so two tile columns are drawn.
		int tilel = clampMin(0, (int) Math.floor((left - MARGIN) / tileSize));
		int tilet = clampMin(0, (int) Math.floor((top - MARGIN) / tileSize));
		int tiler = clampMax(tilesAcross - 1, (int) Math.floor((right + MARGIN) / tileSize));
		int tileb = clampMax(tilesDown - 1, (int) Math.floor((bottom + MARGIN) / tileSize));
		for (int tiley = tilet; tiley <= tileb; tiley++) {
			for (int tilex = tilel; tilex <= tiler; tilex++) {
				Tile tile = tiles[tiley * tilesAcross + tilex];
				tile.getCanvas().drawRect(left,top,right,bottom,paint);
			}
		}
	}

	@Override
	public void drawCircle(float x, float y, float radius, Paint paint) {
		// The radius plus MARGIN serves as the half-size of the square used to find tiles.
		float invalR = radius + MARGIN;
		int tilel = clampMin(0, (int) Math.floor((x - invalR) / tileSize));
		int tilet = clampMin(0, (int) Math.floor((y - invalR) / tileSize));
		int tiler = clampMax(tilesAcross - 1, (int) Math.floor((x + invalR) / tileSize));
		int tileb = clampMax(tilesDown - 1, (int) Math.floor((y + invalR) / tileSize));
		for (int tiley = tilet; tiley <= tileb; tiley++) {
			for (int tilex = tilel; tilex <= tiler; tilex++) {
				Tile tile = tiles[tiley * tilesAcross + tilex];
				tile.getCanvas().drawCircle(x,y,radius,paint);
			}
		}
	}

	@Override
	public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		// The destination rectangle, not the source, decides which tiles are touched.
		int tilel = clampMin(0, (int) Math.floor((dst.left - MARGIN) / tileSize));
		int tilet = clampMin(0, (int) Math.floor((dst.top - MARGIN) / tileSize));
		int tiler = clampMax(tilesAcross - 1, (int) Math.floor((dst.right + MARGIN) / tileSize));
		int tileb = clampMax(tilesDown - 1, (int) Math.floor((dst.bottom + MARGIN) / tileSize));

		for (int tiley = tilet; tiley <= tileb; tiley++) {
			for (int tilex = tilel; tilex <= tiler; tilex++) {
				Tile tile = tiles[tiley * tilesAcross + tilex];
				tile.getCanvas().drawBitmap(bitmap,src, dst,paint);
			}
		}
	}

	@Override
	public void drawTo(Canvas drawCanvas, float left, float top) {
		Rect dst = new Rect(0, 0, tileSize, tileSize);
		drawCanvas.save();
		drawCanvas.translate(-left, -top);
		drawCanvas.clipRect(0, 0, width, height);
		for (int j = 0; j < tilesDown; j++) {
			for (int i = 0; i < tilesAcross; i++) {
				dst.offsetTo(i * tileSize, j * tileSize);
				int p = j * tilesAcross + i;
				Tile tile = tiles[p];
				drawCanvas.drawBitmap(tile.getBitmap(), null, dst, null);
			}
		}
		drawCanvas.restore();
	}

	public void clearTiles() {
		for (int i = 0; i < tiles.length; i++) {
			Tile tile = tiles[i];
			// SRC mode replaces pixels instead of blending, so drawing transparent actually erases
			// the tile.
			tile.getCanvas().drawColor(Color.TRANSPARENT,PorterDuff.Mode.SRC);
		}
	}
	

	private int clampMin(int min, int value) {
		return (value > min) ? value : min;
	}

	private int clampMax(int max, int value) {
		return (value < max) ? value : max;
	}

	private void initTiles() {
		// Uses ceiling division; a width of 600 gives 2 full tiles plus 1 partial, so 3 across.
		tilesAcross = width / tileSize + (((width % tileSize) == 0) ? 0 : 1);
		tilesDown = height / tileSize + (((height % tileSize) == 0) ? 0 : 1);
		tiles = new Tile[tilesAcross * tilesDown];
		for (int j = 0; j < tilesDown; j++) {
			for (int i = 0; i < tilesAcross; i++) {
				int p = j * tilesAcross + i;
				Tile t = new Tile(i, j, 0);
				tiles[p] = t;
			}
		}
	}

}
