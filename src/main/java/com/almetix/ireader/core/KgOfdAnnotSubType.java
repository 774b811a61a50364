package com.almetix.ireader.core;

/**
 * ofd 批注属性
 */
public enum KgOfdAnnotSubType {
	KRC_ANNOT_TYPE_TEXT, 			/*< 简单附注,无边框的普通文字注释. */
	KRC_ANNOT_TYPE_LINK, 			/*< 链接 */
	KRC_ANNOT_TYPE_FREE_TEXT,		/*< FreeText 文字注释 有边框的文字注释，提供嵌入式文档编辑器 */
	KRC_ANNOT_TYPE_LINE, 			/*< Line 直线形状注释 */
	KRC_ANNOT_TYPE_SQUARE,			/*< Square 矩形形状注释 */
	KRC_ANNOT_TYPE_CIRCLE, 			/*< Circle 椭圆形状注释 */
	KRC_ANNOT_TYPE_POLYGON, 		/*< Polygon 任意形状注释 */
	KRC_ANNOT_TYPE_POLY_LINE,		/*< PolyLine 填充任意形状注释 */
	KRC_ANNOT_TYPE_HIGHLIGHT,		/*< 高亮/标记 */
	KRC_ANNOT_TYPE_UNDERLINE, 		/*< 下划线 */
	KRC_ANNOT_TYPE_SQUIGGLY, 		/*< 锯齿状 */
	KRC_ANNOT_TYPE_STRIKE_OUT, 		/*< 中线 */
	KRC_ANNOT_TYPE_STAMP, 			/*< Stamp 印章形状注释 */
	KRC_ANNOT_TYPE_CARET, 			/*< 插字符/脱字符 */
	KRC_ANNOT_TYPE_INK , 			/*< 墨水签名注释 */
	KRC_ANNOT_TYPE_POPUP, 			/*< POPUP与其它标注关联 */
	KRC_ANNOT_TYPE_FILE_ATTACHMENT, /*< 文件附加 */
	KRC_ANNOT_TYPE_SOUND, 			/*< Sound 音频批注 */
	KRC_ANNOT_TYPE_MOVIE, 			/*< Movie 电影 */
	/**
	 * WIDGET, SCREEN and TRAP_NET have no description; they keep their place in the order.
	 */
	KRC_ANNOT_TYPE_WIDGET,
	KRC_ANNOT_TYPE_SCREEN,
	KRC_ANNOT_TYPE_PRINTER_MARK, 	/*< 印记标注 */
	KRC_ANNOT_TYPE_TRAP_NET,
	KRC_ANNOT_TYPE_WATERMARK, 		/*< 水印 */
	KRC_ANNOT_TYPE_3D, 				/*< 3D */
	KRC_ANNOT_TYPE_AlmetixSeal, 	/*< PDF签章 （电子签章） */
	KRC_ANNOT_TYPE_PICTURE, 		/*< 电子签名 */
	KRC_ANNOT_TYPE_WM_TEXT, 		/*< 文字水印 */
	KRC_ANNOT_TYPE_WM_PICTURE, 		/*< 图片水印 */
	KRC_ANNOT_TYPE_ARROW,/*< 箭头标注*/
}
