/*
 * String object holding raw bytes plus a flag for hex writing.
 */
package com.sydanor.pdf.core.kgsignature.cosobject;

public class PdfString extends PdfObject {
	private final boolean hexWriting;

	public PdfString(byte[] value, boolean hexWriting) {
		super(STRING, value);
		this.hexWriting = hexWriting;
	}

	public boolean isHexWriting() {
		return hexWriting;
	}
}
