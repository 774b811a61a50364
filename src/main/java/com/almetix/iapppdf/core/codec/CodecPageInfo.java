package com.almetix.iapppdf.core.codec;

/**
 * A page's size as shown, in points, and its rotation in degrees; the engine fills the fields.
 */
public class CodecPageInfo {

	public int width;
	public int height;
	public int rotation;

	/**
	 * All fields start at 0. A page left at height 0 is laid out with no height.
	 */
	public CodecPageInfo() {
	}
}
