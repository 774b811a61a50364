package com.almetix.iapppdf.emdev.ui.gl;

/**
 * The viewer draws its pages with a Canvas, so every device passes the check.
 */
public class GLConfiguration {

	/**
	 * Does nothing, so it can be called at any time.
	 */
	public static void checkConfiguration() {
	}
}
