/*
 * Dictionary under the STREAM code whose bytes hold the stream data.
 */
package com.sydanor.pdf.core.kgsignature.cosobject;

public class PdfStream extends PdfDictionary {

	public PdfStream(byte[] data) {
		super(STREAM);
		bytes = data;
	}
}
