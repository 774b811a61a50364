package com.almetix.iapppdf.droids.mupdf.codec;

import com.almetix.iapppdf.core.codec.CodecDocument;

/**
 * Opens PDF documents with the MuPDF engine.
 */
public class MuPdfContext
{
	public CodecDocument openDocument(String docPath, String password)
	{
		// Opened as PDF whatever the file's name.
		return new MuPdfDocument(this, MuPdfDocument.FORMAT_PDF, docPath, password);
	}
}
