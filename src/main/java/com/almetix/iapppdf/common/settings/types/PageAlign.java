package com.almetix.iapppdf.common.settings.types;

/**
 * How a page is fitted to the view at zoom 1: to its width or to its height.
 */
public enum PageAlign {
	WIDTH, HEIGHT
}
