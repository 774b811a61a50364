package com.almetix.iapppdf.core.codec;

import com.almetix.iapppdf.droids.mupdf.codec.MuPdfContext;

/**
 * A document the engine has opened under documentHandle; 0 means the open failed.
 */
public abstract class AbstractCodecDocument implements CodecDocument {

	protected final MuPdfContext context;
	protected long documentHandle;

	protected AbstractCodecDocument(MuPdfContext context, long documentHandle) {
		this.context = context;
		this.documentHandle = documentHandle;
	}

	@Override
	public final void recycle() {
		// Zeroing the handle makes a second recycle do nothing, so freeDocument runs at most once
		// per handle.
		if (documentHandle != 0) {
			freeDocument();
			documentHandle = 0;
		}
	}

	protected abstract void freeDocument();
}
