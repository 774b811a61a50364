/*
 * Keeps at most eight PageTile references, compared by identity, ordered from oldest to most
 * recently added or touched; adding a new tile when full shifts all left, dropping index 0.
 */
package com.sydanor.pdf.viewer;

public class BitmapCacheTool {

	private static final int CAPACITY = 8;
	private final PageTile[] tiles = new PageTile[CAPACITY];
	private int count;
	
	
	private boolean isFull() {
		if (count >= CAPACITY) {
			return true;
		}
		return false;
	}
	
	private int indexOf(PageTile o) {
		for (int i = 0; i < CAPACITY; i++) {
			if (o == tiles[i]) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns null for a newly stored tile, or the tile itself when it was already present and
	 * moved to the end.
	 */
	public PageTile addOrMove(PageTile o) {
		int t = -1;
		if (!isFull() && indexOf(o) == -1) {
			tiles[count] = o;
			count++;
		} else if (isFull() && indexOf(o) == -1) {
			for (int i = 0; i < count - 1; i++) {
				tiles[i] = tiles[i + 1];
			}
			tiles[count - 1] = o;		
		} else {
			t = indexOf(o);
			for (int i = t; i < count - 1; i++) {
				tiles[i] = tiles[i + 1];
			}
			tiles[count - 1] = o;
		}
		
		if (-1 == t) {
			return null;
		}
		return o;
		
	}

	public PageTile[] getTiles() {
		return tiles;
	}
}
