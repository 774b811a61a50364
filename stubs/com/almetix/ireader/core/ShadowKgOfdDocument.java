package com.almetix.ireader.core;

import org.ofdrw.core.annotation.pageannot.Annot;
import org.ofdrw.core.annotation.pageannot.AnnotType;
import org.ofdrw.core.annotation.pageannot.Appearance;
import org.ofdrw.core.basicStructure.pageObj.layer.block.ImageObject;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.basicType.ST_ID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the document natives of the native OFD engine (KGDoc.Fix), over org.ofdrw
 * (OfdEngine): open (the font folder is not used: pages are not drawn), close, page count and
 * boxes, a page region as a pixmap, save, save as, outline and custom-tag roots, seals and picture
 * watermarks.
 */
@Implements(KgOfdDocument.class)
public class ShadowKgOfdDocument {

    @Implementation
    protected long openFile(String string, String fontsDir) {
        try {
            return OfdEngine.put(new OfdEngine.Doc(new File(string)));
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected long close(long docHandle) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        if (doc == null)
            return -1;
        OfdEngine.remove(docHandle);
        try {
            doc.close();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected int getPageCount(long docHandle) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        return doc == null ? 0 : doc.pages.size();
    }

    /** {0, 0, width, height} in page units; pageno from 1. */
    @Implementation
    protected float[] getPageRect(long docHandle, int pageno) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        if (doc == null || pageno < 1 || pageno > doc.pages.size())
            return null;
        ST_Box size = doc.size(pageno - 1);
        return new float[]{0, 0, (float) (size.getWidth() * doc.k()), (float) (size.getHeight() * doc.k())};
    }

    @Implementation
    protected long setShowParam(long docHandle, float scale, float rotation) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        if (doc == null || scale <= 0)
            return -1;
        doc.scale = scale;
        return 0;
    }

    /** rect {left, top, right, bottom} in page units, drawn dpi times as large. */
    @Implementation
    protected long showPageByRect(long pageHandle, int[] rect, float dpi) {
        if (OfdEngine.get(pageHandle, OfdEngine.Page.class) == null)
            return 0;
        return OfdEngine.put(new OfdEngine.Pixmap(Math.max(1, Math.round((rect[2] - rect[0]) * dpi)), Math.max(1, Math.round((rect[3] - rect[1]) * dpi))));
    }

    @Implementation
    protected long saveFile(long docHandle) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        return doc == null ? -1 : doc.save(doc.file);
    }

    @Implementation
    protected long saveAsFile(long docHandle, String savePath) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        return doc == null ? -1 : doc.save(new File(savePath));
    }

    /** The seal whose box holds (x, y) page units on page pageNo (from 1), or 0. */
    @Implementation
    protected long queryPageSignature(long docHandle, int pageNo, int x, int y) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        if (doc == null)
            return 0;
        double mx = x / doc.k(), my = y / doc.k();
        for (OfdEngine.Stamp s : doc.stamps) {
            if (s.page == pageNo - 1 && mx >= s.box.getTopLeftX() && mx <= s.box.getTopLeftX() + s.box.getWidth()
                    && my >= s.box.getTopLeftY() && my <= s.box.getTopLeftY() + s.box.getHeight())
                return OfdEngine.put(s);
        }
        return 0;
    }

    @Implementation
    protected long simpleSign(long docHandle, byte[] rawData, int x, int y, int pageNo) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        try {
            return doc == null ? -1 : doc.sign(rawData, x, y, pageNo - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** The first top-level outline item, or 0. */
    @Implementation
    protected long getOutline(long docHandle) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        if (doc == null || doc.document.getOutlines() == null)
            return 0;
        return OfdEngine.Node.at(doc, doc.document.getOutlines().elements(), 0);
    }

    /**
     * The picture as a watermark annotation at (x, y), w x h page units; the annotation's handle.
     * Its creator is type (IAppPDFView passes the user name).
     */
    @Implementation
    protected long addPictureWatermark(long docHandle, byte[] buffer, int bufferLen, int w, int h, int x, int y, float original_width, float original_height, float angle, long pageHandle, String type) {
        OfdEngine.Page page = OfdEngine.get(pageHandle, OfdEngine.Page.class);
        if (page == null)
            return 0;
        try {
            OfdEngine.Doc doc = page.doc;
            double k = doc.k();
            Annot annot = new Annot().setID(new ST_ID(doc.newId())).setType(AnnotType.Watermark).setCreator(type == null ? "" : type)
                    .setAppearance(new Appearance(new ST_Box(x / k, y / k, w / k, h / k)));
            ImageObject image = new ImageObject(doc.newId());
            image.setResourceID(new org.ofdrw.core.basicType.ST_RefID(new ST_ID(doc.image(buffer))));
            image.setBoundary(0, 0, w / k, h / k);
            image.setCTM(new org.ofdrw.core.basicType.ST_Array(w / k, 0, 0, h / k, 0, 0));
            annot.getAppearance().addPageBlock(image);
            doc.annots.get(page.index).add(annot);
            return OfdEngine.put(new OfdEngine.AnnotRef(doc, page.index, annot));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The root element of the first custom-tag file, or 0. */
    @Implementation
    protected long customtagRoot(long docHandle) {
        OfdEngine.Doc doc = OfdEngine.get(docHandle, OfdEngine.Doc.class);
        if (doc == null || doc.document.getCustomTags() == null)
            return 0;
        try {
            java.util.List<org.dom4j.Element> roots = new java.util.ArrayList<>();
            String tagsLoc = "/Doc_0/" + doc.document.getCustomTags();
            String folder = tagsLoc.substring(0, tagsLoc.lastIndexOf('/') + 1);
            for (org.dom4j.Element tag : doc.xml(tagsLoc).elements()) {
                String loc = tag.elementText("FileLoc").trim();
                roots.add(doc.xml(loc.startsWith("/") ? loc : folder + loc));
            }
            return OfdEngine.Node.at(doc, roots, 0);
        } catch (Exception e) {
            return 0;
        }
    }
}
