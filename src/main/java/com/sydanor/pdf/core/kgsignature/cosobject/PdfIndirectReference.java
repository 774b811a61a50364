package com.sydanor.pdf.core.kgsignature.cosobject;

public class PdfIndirectReference extends PdfObject {
	private final int number;
	private final int generation;
	private final PdfObject streamObject;

	/**
	 * @param streamObject the object referred to, or null when it is not a stream
	 */
	public PdfIndirectReference(int number, int generation, PdfObject streamObject) {
		super(INDIRECT);
		this.number = number;
		this.generation = generation;
		this.streamObject = streamObject;
		// Set after the fields so that toString sees them, giving for example "12 0 R".
		bytes = toString().getBytes();
	}

	public int getNumber() {
		return number;
	}

	public PdfObject getStreamObject() {
		return streamObject;
	}

	public String toString() {
		return number + " " + generation + " R";
	}
}
