/*
 * Numeric PDF object stored as a double; its bytes print whole values without a decimal point, so
 * 3.0 becomes 3.
 */
package com.sydanor.pdf.core.kgsignature.cosobject;

public class PdfNumber extends PdfObject {
	private final double value;

	public PdfNumber(double value) {
		super(NUMBER);
		this.value = value;
		bytes = toString().getBytes();
	}

	public int intValue() {
		return (int) value;
	}

	public String toString() {
		return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
	}
}
