package com.sydanor.pdf.core;

/**
 * This defines annotation subtype.
 * 
 */
public enum SPAnnotSubtype {
    /** Text annotation subtype. */
    SP_ANNOT_TEXT,
    /** Link annotation subtype. */
    SP_ANNOT_LINK,
    /** Free text annotation subtype. */
    SP_ANNOT_FREE_TEXT,
    /** Line annotation subtype. */
    SP_ANNOT_LINE,
    /** Square annotation subtype. */
    SP_ANNOT_SQUARE,
    /** Circle annotation subtype. */
    SP_ANNOT_CIRCLE,
    /** Polygon annotation subtype. */
    SP_ANNOT_POLYGON,
    /** PolyLine annotation subtype. */
    SP_ANNOT_POLY_LINE,
    /** Highlight annotation subtype. */
    SP_ANNOT_HIGHLIGHT,
    /** Underline annotation subtype. */
    SP_ANNOT_UNDERLINE,
    /** Squiggly annotation subtype. */
    SP_ANNOT_SQUIGGLY,
    /** StrikeOut annotation subtype. */
    SP_ANNOT_STRIKE_OUT,
    /** Stamp annotation subtype. */
    SP_ANNOT_STAMP,
    /** Caret annotation subtype. */
    SP_ANNOT_CARET,
    /** Ink annotation subtype. */
    SP_ANNOT_INK,
    /** Popup annotation subtype. */
    SP_ANNOT_POPUP,
    /** FileAttachment annotation subtype. */
    SP_ANNOT_FILE_ATTACHMENT,
    /** Sound annotation subtype. */
    SP_ANNOT_SOUND,
    /** Movie annotation subtype. */
    SP_ANNOT_MOVIE,
    /** Widget annotation subtype. */
    SP_ANNOT_WIDGET,
    /** Screen annotation subtype. */
    SP_ANNOT_SCREEN,
    /** PrinterMark annotation subtype. */
    SP_ANNOT_PRINTER_MARK,
    /** TrapNet annotation subtype. */
    SP_ANNOT_TRAP_NET,
    /** Watermark annotation subtype. */
    SP_ANNOT_WATERMARK,
    /** 3D annotation subtype. */
    SP_ANNOT_3D,
    /** Unknown annotation subtype. */
    SP_ANNOT_UNKNOWN,
}
