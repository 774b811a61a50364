/*
 * Boolean PDF object whose bytes are the text true or false.
 */
package com.sydanor.pdf.core.kgsignature.cosobject;

public class PdfBoolean extends PdfObject {
	private final boolean value;

	public PdfBoolean(boolean value) {
		super(BOOLEAN, String.valueOf(value).getBytes());
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}
}
