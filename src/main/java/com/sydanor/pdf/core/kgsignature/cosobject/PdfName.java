package com.sydanor.pdf.core.kgsignature.cosobject;

public class PdfName extends PdfObject {
	private final String name;
	private final boolean stringUTF;

	/**
	 * @param stringUTF true when the name is kept as text that already carries its slash
	 */
	public PdfName(String name, boolean stringUTF) {
		super(NAME, name.getBytes());
		this.name = name;
		this.stringUTF = stringUTF;
	}

	public boolean isStringUTF() {
		return stringUTF;
	}

	/**
	 * Equality and hash use only the name text. Names that differ only in stringUTF are the same
	 * key.
	 */
	public boolean equals(Object o) {
		return o instanceof PdfName && ((PdfName) o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
