package com.sydanor.pdf.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the destination natives of the native PDF engine istylepdfengine
 * (PdfEngine.Dest): a GOTO to a page, with the default rect (the page itself).
 */
@Implements(SPDestination.class)
public class ShadowSPDestination {

    @Implementation
    protected int nativeDestGetType(long dest) {
        PdfEngine.Dest d = PdfEngine.get(dest, PdfEngine.Dest.class);
        return d == null || d.page < 0 ? SPDestination.DestType.NONE.ordinal() : SPDestination.DestType.GOTO.ordinal();
    }

    @Implementation
    protected int nativeDestGotoPage(long dest) {
        PdfEngine.Dest d = PdfEngine.get(dest, PdfEngine.Dest.class);
        return d == null ? -1 : d.page;
    }

    @Implementation
    protected long nativeDestGotoPageRect(long dest, float[] rect) {
        java.util.Arrays.fill(rect, SPDestination.DEST_USE_DEFAULT);
        return SPConstant.E_OK;
    }
}
