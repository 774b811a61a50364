package com.almetix.signature.commen;

/**
 * Width and height in pixels of the image a signature is saved into.
 */
public class Size {
	/**
	 * Public and unchecked: nothing here stops zero or negative sizes.
	 */
	public int width;
	public int height;
}
