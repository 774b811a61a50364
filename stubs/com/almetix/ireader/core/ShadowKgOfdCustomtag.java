package com.almetix.ireader.core;

import org.dom4j.Element;
import org.ofdrw.core.basicType.ST_Box;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the custom-tag natives of the native OFD engine (KGDoc.Fix), over the package's
 * custom-tag files (OfdEngine.Node over their elements): a tag's children are its elements other
 * than ObjectRef; its ObjectRefs name the page objects that give its text, position and highlight
 * boxes (page units).
 */
@Implements(KgOfdCustomtag.class)
public class ShadowKgOfdCustomtag {

    @Implementation
    protected long Next(long customTag) {
        OfdEngine.Node node = OfdEngine.get(customTag, OfdEngine.Node.class);
        return node == null ? 0 : OfdEngine.Node.at(node.doc, node.siblings, node.i + 1);
    }

    @Implementation
    protected long Down(long customTag) {
        OfdEngine.Node node = OfdEngine.get(customTag, OfdEngine.Node.class);
        if (node == null)
            return 0;
        List<Element> children = new ArrayList<>();
        for (Element e : node.element().elements())
            if (!e.getName().equals("ObjectRef"))
                children.add(e);
        return OfdEngine.Node.at(node.doc, children, 0);
    }

    @Implementation
    protected String getCustomtagName(long customTag) {
        OfdEngine.Node node = OfdEngine.get(customTag, OfdEngine.Node.class);
        return node == null ? null : node.element().getName();
    }

    @Implementation
    protected String getCustomtagText(long docHandle, long customTag) {
        OfdEngine.Node node = OfdEngine.get(customTag, OfdEngine.Node.class);
        if (node == null)
            return null;
        StringBuilder text = new StringBuilder();
        for (Object[] object : objects(node))
            for (Element code : OfdEngine.all((Element) object[1], "TextCode", new ArrayList<>()))
                text.append(code.getText());
        return text.toString();
    }

    /** {page from 1, x, y} of the first object, {1, 0, 0} when there is none. */
    @Implementation
    protected int[] getCustomtagPos(long docHandle, long customTag) {
        OfdEngine.Node node = OfdEngine.get(customTag, OfdEngine.Node.class);
        List<float[]> boxes = node == null ? new ArrayList<>() : boxes(node);
        return boxes.isEmpty() ? new int[]{1, 0, 0} : new int[]{(int) boxes.get(0)[0], (int) boxes.get(0)[1], (int) boxes.get(0)[2]};
    }

    @Implementation
    protected long getHighLight(long docHandle, long customTag) {
        OfdEngine.Node node = OfdEngine.get(customTag, OfdEngine.Node.class);
        return node == null ? 0 : OfdEngine.Highlight.at(boxes(node), 0);
    }

    @Implementation
    protected long getHighLightNext(long docHandle, long highLight) {
        OfdEngine.Highlight h = OfdEngine.get(highLight, OfdEngine.Highlight.class);
        return h == null ? 0 : OfdEngine.Highlight.at(h.boxes, h.i + 1);
    }

    @Implementation
    protected long getHighLightFree(long docHandle, long highLight) {
        return OfdEngine.remove(highLight) == null ? -1 : 0;
    }

    /** {page from 1, x, y, width, height}. */
    @Implementation
    protected float[] getHighLightInfo(long docHandle, long highLight) {
        OfdEngine.Highlight h = OfdEngine.get(highLight, OfdEngine.Highlight.class);
        return h == null ? null : h.boxes.get(h.i);
    }

    /** The page index of each page object the tag's ObjectRefs (its own and its children's) name. */
    private static List<Object[]> objects(OfdEngine.Node node) {
        List<Object[]> objects = new ArrayList<>();
        for (Element ref : OfdEngine.all(node.element(), "ObjectRef", new ArrayList<>())) {
            int page = node.doc.pageIndex(ref.attributeValue("PageRef"));
            if (page >= 0)
                for (Element e : OfdEngine.all(node.doc.pages.get(page).getObj(), "*", new ArrayList<>()))
                    if (ref.getTextTrim().equals(e.attributeValue("ID")))
                        objects.add(new Object[]{page, e});
        }
        return objects;
    }

    private static List<float[]> boxes(OfdEngine.Node node) {
        List<float[]> boxes = new ArrayList<>();
        double k = node.doc.k();
        for (Object[] object : objects(node)) {
            String box = ((Element) object[1]).attributeValue("Boundary");
            if (box != null) {
                ST_Box b = ST_Box.getInstance(box);
                boxes.add(new float[]{(Integer) object[0] + 1, (float) (b.getTopLeftX() * k), (float) (b.getTopLeftY() * k), (float) (b.getWidth() * k), (float) (b.getHeight() * k)});
            }
        }
        return boxes;
    }
}
