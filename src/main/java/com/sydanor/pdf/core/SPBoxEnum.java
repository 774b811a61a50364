package com.sydanor.pdf.core;

/**
 * Ordinal order is passed straight to native page-bounds lookup, so reordering changes which box
 * is read.
 */
public enum SPBoxEnum {

	/**
	 * 页面大小
	 */
	MEDIA,

	/**
	 * 页面可视区
	 */
	CROP,

	/**
	 * 页面出血区
	 */
	BLEED,

	/**
	 * 页面修剪区，需要裁剪的区域
	 */
	TRIMBOX,

	/**
	 * 印刷区,保留区域，出血区范围
	 */
	ARTBOX

}
