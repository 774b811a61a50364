/*
 * Holds one document at a time: each open replaces the field, and getOutline reads whichever
 * document was opened last.
 */
package com.almetix.iapppdf.core;

import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.core.codec.CodecDocument;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfContext;

import java.util.List;

/**
 * Opens a document through the engine's context and keeps it.
 */
public class DecodeServiceBase {

	private final MuPdfContext context;
	public CodecDocument document;

	public DecodeServiceBase(MuPdfContext context) {
		this.context = context;
	}

	public void open(String fileName, String password) {
		document = context.openDocument(fileName, password);
	}

	public List<OutlineLink> getOutline() {
		// Needs open first; until then document is null.
		return document.getOutline();
	}
}
