/*
 * PDF dictionary keyed by PdfName, with keys kept in insertion order.
 */
package com.sydanor.pdf.core.kgsignature.cosobject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PdfDictionary extends PdfObject {
	private final LinkedHashMap<PdfName, PdfObject> map = new LinkedHashMap<PdfName, PdfObject>();

	public PdfDictionary() {
		super(DICTIONARY);
	}

	/**
	 * Lets PdfStream keep a key map under the STREAM type code.
	 */
	protected PdfDictionary(int type) {
		super(type);
	}

	public void put(PdfName key, PdfObject value) {
		map.put(key, value);
	}

	public PdfObject get(PdfName key) {
		return map.get(key);
	}

	public Set<PdfName> getKeys() {
		return map.keySet();
	}

	public Set<Map.Entry<PdfName, PdfObject>> getKeyValSet() {
		return map.entrySet();
	}

	public void merge(PdfDictionary other) {
		// Entries from other replace same-named keys here.
		map.putAll(other.map);
	}
}
