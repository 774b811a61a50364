package com.almetix.ireader.core;

import org.ofdrw.core.annotation.pageannot.Annot;
import org.ofdrw.core.annotation.pageannot.AnnotType;
import org.ofdrw.core.annotation.pageannot.Appearance;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.basicType.ST_ID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stand-in for the page natives of the native OFD engine (KGDoc.Fix), over org.ofdrw (OfdEngine):
 * load/release, annotations (create, list, hit-test) and text search over the page's TextObjects.
 * The page text handle is the page's own handle; a glyph handle is its index from 1.
 */
@Implements(KgOfdPage.class)
public class ShadowKgOfdPage {

    /** pageno from 1. */
    @Implementation
    protected long loadPage(long doc, int pageno) {
        OfdEngine.Doc d = OfdEngine.get(doc, OfdEngine.Doc.class);
        if (d == null || pageno < 1 || pageno > d.pages.size())
            return 0;
        return OfdEngine.put(new OfdEngine.Page(d, pageno - 1));
    }

    @Implementation
    protected long releasePage(long page) {
        return OfdEngine.remove(page) == null ? -1 : 0;
    }

    /** A new annotation (a stamp with an empty appearance) at the end of the page's list. */
    @Implementation
    protected long createAnnot(long page, int type) {
        OfdEngine.Page p = OfdEngine.get(page, OfdEngine.Page.class);
        if (p == null)
            return 0;
        Annot annot = new Annot().setID(new ST_ID(p.doc.newId())).setType(AnnotType.Stamp)
                .setAppearance(new Appearance(new ST_Box(0, 0, 0, 0)));
        p.doc.annots.get(p.index).add(annot);
        return OfdEngine.put(new OfdEngine.AnnotRef(p.doc, p.index, annot));
    }

    /** The topmost annotation whose box holds (x, y) page units, or 0. */
    @Implementation
    protected long queryPageAnnot(long page, int x, int y) {
        OfdEngine.Page p = OfdEngine.get(page, OfdEngine.Page.class);
        if (p == null)
            return 0;
        List<Annot> annots = p.doc.annots.get(p.index);
        for (int i = annots.size() - 1; i >= 0; i--) {
            OfdEngine.AnnotRef ref = new OfdEngine.AnnotRef(p.doc, p.index, annots.get(i));
            float[] r = ref.rect();
            if (x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3])
                return OfdEngine.put(ref);
        }
        return 0;
    }

    /** The page's first annotation, or 0. */
    @Implementation
    protected long queryAllAnnotAtPage(long page) {
        OfdEngine.Page p = OfdEngine.get(page, OfdEngine.Page.class);
        if (p == null || p.doc.annots.get(p.index).isEmpty())
            return 0;
        return OfdEngine.put(new OfdEngine.AnnotRef(p.doc, p.index, p.doc.annots.get(p.index).get(0)));
    }

    @Implementation
    protected long loadText(long tpage) {
        OfdEngine.Page p = OfdEngine.get(tpage, OfdEngine.Page.class);
        if (p == null)
            return 0;
        p.loadText();
        return tpage;
    }

    @Implementation
    protected long searchKeyword(long page, long ptext, String needle, int whole, int matchCase, int reverse) {
        OfdEngine.Page p = OfdEngine.get(ptext, OfdEngine.Page.class);
        if (p == null || needle == null || needle.isEmpty())
            return 0;
        int start = p.find(needle, matchCase != 0, 0);
        return start < 0 ? 0 : OfdEngine.put(new OfdEngine.Hit(p, needle, matchCase != 0, start));
    }

    @Implementation
    protected long searchFree(long page, long sf) {
        return OfdEngine.remove(sf) == null ? -1 : 0;
    }

    @Implementation
    protected long searchNext(long sm) {
        OfdEngine.Hit hit = OfdEngine.get(sm, OfdEngine.Hit.class);
        if (hit == null)
            return 0;
        int start = hit.page.find(hit.needle, hit.matchCase, hit.start + 1);
        return start < 0 ? 0 : OfdEngine.put(new OfdEngine.Hit(hit.page, hit.needle, hit.matchCase, start));
    }

    /** {first glyph index, length}, or null when sm is no hit. */
    @Implementation
    protected int[] getInfo(long sm) {
        OfdEngine.Hit hit = OfdEngine.get(sm, OfdEngine.Hit.class);
        return hit == null ? null : new int[]{hit.start, hit.needle.length()};
    }

    @Implementation
    protected long getGlyph(long page, long ptext, int i) {
        OfdEngine.Page p = OfdEngine.get(ptext, OfdEngine.Page.class);
        return p == null || i < 0 || i >= p.glyphs.size() ? 0 : i + 1;
    }

    /** [2..5] are the glyph's x, y, width and height in page units. */
    @Implementation
    protected float[] getGlyphInfo(long page, long hGlyph) {
        OfdEngine.Page p = OfdEngine.get(page, OfdEngine.Page.class);
        if (p == null || hGlyph < 1 || hGlyph > p.glyphs.size())
            return null;
        float[] g = p.glyphs.get((int) hGlyph - 1);
        return new float[]{p.index + 1, hGlyph - 1, g[0], g[1], g[2], g[3]};
    }
}
