/*
 * Reads sizes and samples from an OfdEngine.Pixmap handle; other handles give 0, no samples or -1.
 */
package com.almetix.ireader.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the pixmap natives of the native OFD engine (KGDoc.Fix): OfdEngine.Pixmap, a plain
 * white page region.
 */
@Implements(KgOfdPixmap.class)
public class ShadowKgOfdPixmap {

    @Implementation
    protected long getWidth(long pixmaphandle) {
        OfdEngine.Pixmap pix = OfdEngine.get(pixmaphandle, OfdEngine.Pixmap.class);
        return pix == null ? 0 : pix.width;
    }

    @Implementation
    protected long getHeight(long pixmaphandle) {
        OfdEngine.Pixmap pix = OfdEngine.get(pixmaphandle, OfdEngine.Pixmap.class);
        return pix == null ? 0 : pix.height;
    }

    @Implementation
    protected ByteBuffer getSamples(long pixmaphandle) {
        OfdEngine.Pixmap pix = OfdEngine.get(pixmaphandle, OfdEngine.Pixmap.class);
        return pix == null ? ByteBuffer.allocate(0) : pix.samples.rewind();
    }

    @Implementation
    protected long free(long docHandle, long pixmaphandle) {
        return OfdEngine.remove(pixmaphandle) == null ? -1 : 0;
    }
}
