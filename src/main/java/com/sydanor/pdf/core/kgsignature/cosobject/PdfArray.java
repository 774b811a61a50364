/*
 * Ordered list of PdfObjects under the ARRAY code; getArrayList returns the backing list itself,
 * so changes through it alter this array.
 */
package com.sydanor.pdf.core.kgsignature.cosobject;

import java.util.ArrayList;

public class PdfArray extends PdfObject {
	private final ArrayList<PdfObject> list = new ArrayList<PdfObject>();

	public PdfArray() {
		super(ARRAY);
	}

	public void add(PdfObject object) {
		list.add(object);
	}

	public int size() {
		return list.size();
	}

	public PdfObject getPdfObject(int index) {
		return list.get(index);
	}

	public ArrayList<PdfObject> getArrayList() {
		return list;
	}
}
