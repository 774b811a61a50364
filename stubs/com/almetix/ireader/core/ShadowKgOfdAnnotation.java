package com.almetix.ireader.core;

import org.ofdrw.core.annotation.pageannot.Annot;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.pageDescription.color.color.CT_Color;
import org.ofdrw.core.text.TextCode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.LocalDate;
import java.util.List;

/**
 * Stand-in for the annotation natives of the native OFD engine (KGDoc.Fix) that the jobs call, over
 * org.ofdrw (OfdEngine): each value is kept in the package's annotation (creator, date as the
 * parameter CreationDate, appearance box) and its text in TextObjects of the appearance; a
 * sub-node's handle (appendSubNode) stands for one TextObject. Sizes come in points, boxes and
 * positions in page units.
 */
@Implements(KgOfdAnnotation.class)
public class ShadowKgOfdAnnotation {

    private static OfdEngine.AnnotRef ref(long annot) {
        return OfdEngine.get(annot, OfdEngine.AnnotRef.class);
    }

    @Implementation
    protected long delete(long annot) {
        OfdEngine.AnnotRef ref = ref(annot);
        return ref != null && ref.doc.annots.get(ref.page).remove(ref.annot) ? 0 : -1;
    }

    @Implementation
    protected long queryNext(long annot) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return 0;
        List<Annot> annots = ref.doc.annots.get(ref.page);
        int next = annots.indexOf(ref.annot) + 1;
        return next > 0 && next < annots.size() ? OfdEngine.put(new OfdEngine.AnnotRef(ref.doc, ref.page, annots.get(next))) : 0;
    }

    @Implementation
    protected long getPageNumber(long annot) {
        OfdEngine.AnnotRef ref = ref(annot);
        return ref == null ? 0 : ref.page + 1;
    }

    @Implementation
    protected String getCreator(long annot) {
        OfdEngine.AnnotRef ref = ref(annot);
        return ref == null ? "" : ref.annot.attributeValue("Creator", "");
    }

    @Implementation
    protected long setCreator(long annot, String title) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return -1;
        ref.annot.setCreator(title);
        return 0;
    }

    @Implementation
    protected String getDate(long annot) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return "";
        String date = ref.annot.getParameters().get("CreationDate");
        return date != null ? date : ref.annot.attributeValue("LastModDate", "");
    }

    @Implementation
    protected long setDate(long annot, String date) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return -1;
        ref.annot.setLastModDate(LocalDate.now());
        ref.annot.addParameter("CreationDate", date);
        return 0;
    }

    @Implementation
    protected float[] getRect(long annot) {
        OfdEngine.AnnotRef ref = ref(annot);
        return ref == null ? new float[4] : ref.rect();
    }

    /** rect {l, t, r, b} in page units; a single TextObject keeps filling the box. */
    @Implementation
    protected long setRect(long annot, float[] rect) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return -1;
        double k = ref.doc.k();
        ST_Box box = new ST_Box(rect[0] / k, rect[1] / k, (rect[2] - rect[0]) / k, (rect[3] - rect[1]) / k);
        ref.annot.getAppearance().setBoundary(box);
        if (ref.annot.getAppearance().elements("TextObject").size() == 1)
            ref.text(0).setBoundary(0, 0, box.getWidth(), box.getHeight());
        return 0;
    }

    @Implementation
    protected long setContents(long annot, String contents) {
        return setContentsWithId(annot, contents, 0);
    }

    @Implementation
    protected long setFont(long annot, String font) {
        return setFontWithId(annot, font, 0);
    }

    @Implementation
    protected long setFontSize(long annot, float size) {
        return setFontSizeWithId(annot, size, 0);
    }

    @Implementation
    protected long setFillColor(long annot, float[] fillColor, int len) {
        return setFillColorWithId(annot, fillColor, len, 0);
    }

    /** A new TextObject filling the annotation's box; its handle is the node id. */
    @Implementation
    protected long appendSubNode(long annot, String nodeType) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return 0;
        OfdEngine.AnnotRef node = new OfdEngine.AnnotRef(ref.doc, ref.page, ref.annot);
        node.text = node.addText();
        return OfdEngine.put(node);
    }

    @Implementation
    protected long setFontWithId(long annot, String font, long nodeId) {
        OfdEngine.AnnotRef ref = ref(annot);
        try {
            ref.text(nodeId).setFont(ref.doc.font(font));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Points to mm; the text's baseline goes one em below its top. */
    @Implementation
    protected long setFontSizeWithId(long annot, float size, long nodeId) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return -1;
        TextObject text = ref.text(nodeId);
        text.setSize(size * 25.4 / 72);
        for (TextCode code : text.getTextCodes())
            code.setY(text.getSize());
        return 0;
    }

    @Implementation
    protected long setFillColorWithId(long annot, float[] fillColor, int len, long nodeId) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null || len < 3)
            return -1;
        ref.text(nodeId).setFillColor(CT_Color.rgb(Math.round(fillColor[0] * 255), Math.round(fillColor[1] * 255), Math.round(fillColor[2] * 255)));
        return 0;
    }

    /** (x, y) page units: the top left of the line. */
    @Implementation
    protected long setTextCodePositionWithId(long annot, float x, float y, long nodeId) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return -1;
        TextObject text = ref.text(nodeId);
        ST_Box a = ref.annot.getAppearance().getBoundary(), t = text.getBoundary();
        double k = ref.doc.k(), size = text.getSize() == null ? 0 : text.getSize();
        for (TextCode code : text.getTextCodes())
            code.setCoordinate(x / k - a.getTopLeftX() - t.getTopLeftX(), y / k - a.getTopLeftY() - t.getTopLeftY() + size);
        return 0;
    }

    @Implementation
    protected long setRectWithID(long annot, float[] rect, long nodeId) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return -1;
        ST_Box a = ref.annot.getAppearance().getBoundary();
        double k = ref.doc.k();
        ref.text(nodeId).setBoundary(rect[0] / k - a.getTopLeftX(), rect[1] / k - a.getTopLeftY(), (rect[2] - rect[0]) / k, (rect[3] - rect[1]) / k);
        return 0;
    }

    @Implementation
    protected long setContentsWithId(long annot, String contents, long nodeId) {
        OfdEngine.AnnotRef ref = ref(annot);
        if (ref == null)
            return -1;
        ref.text(nodeId).getTextCodes().get(0).setContent(contents);
        return 0;
    }
}
