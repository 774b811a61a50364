/*
 * Base of the PDF object types: a fixed type code plus a byte form that subclasses fill either
 * through the constructor or by setting bytes afterwards.
 */
package com.sydanor.pdf.core.kgsignature.cosobject;

/**
 * A PDF object as the engine hands it out: its type code and its bytes.
 */
public class PdfObject {
	public static final int BOOLEAN = 1;
	public static final int NUMBER = 2;
	public static final int STRING = 3;
	public static final int NAME = 4;
	public static final int ARRAY = 5;
	public static final int DICTIONARY = 6;
	public static final int STREAM = 7;
	public static final int NULL = 8;
	public static final int INDIRECT = 10;

	private final int type;
	/**
	 * The one-argument constructor leaves this null; a plain PdfArray or PdfDictionary never sets
	 * it, so toString gives the text null for them.
	 */
	protected byte[] bytes;

	public PdfObject(int type) {
		this.type = type;
	}

	public PdfObject(int type, byte[] bytes) {
		this.type = type;
		this.bytes = bytes;
	}

	public int type() {
		return type;
	}

	public boolean isStream() {
		return type == STREAM;
	}

	public boolean isArray() {
		return type == ARRAY;
	}

	public boolean isDictionary() {
		return type == DICTIONARY;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String toString() {
		return bytes == null ? "null" : new String(bytes);
	}
}
