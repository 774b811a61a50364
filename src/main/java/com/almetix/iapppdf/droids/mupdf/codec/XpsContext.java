/*
 * Opens documents from either a file path or an in-memory byte buffer as MuPdfDocument objects
 * built with this context and the constant 1.
 */
package com.almetix.iapppdf.droids.mupdf.codec;

import com.almetix.iapppdf.core.codec.CodecDocument;

public class XpsContext extends MuPdfContext
{
  public XpsContext()
  {
  }

  @Override
  public CodecDocument openDocument(String docPath, String password)
  {
    return new MuPdfDocument(this, 1, docPath, password);
  }

  @Override
  public CodecDocument openDocument(byte[] docBuffer, String password)
  {
    return new MuPdfDocument(this, 1, docBuffer, password);
  }
}
