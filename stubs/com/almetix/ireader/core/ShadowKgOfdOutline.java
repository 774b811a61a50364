package com.almetix.ireader.core;

import org.dom4j.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outline natives of the native OFD engine (KGDoc.Fix), over the package's
 * Outlines (OfdEngine.Node over OutlineElem elements); an item's page is its Goto Dest's page.
 */
@Implements(KgOfdOutline.class)
public class ShadowKgOfdOutline {

    @Implementation
    protected long next(long outline) {
        OfdEngine.Node node = OfdEngine.get(outline, OfdEngine.Node.class);
        return node == null ? 0 : OfdEngine.Node.at(node.doc, node.siblings, node.i + 1);
    }

    @Implementation
    protected long down(long outline) {
        OfdEngine.Node node = OfdEngine.get(outline, OfdEngine.Node.class);
        return node == null ? 0 : OfdEngine.Node.at(node.doc, node.element().elements("OutlineElem"), 0);
    }

    @Implementation
    protected String getTitle(long outline) {
        OfdEngine.Node node = OfdEngine.get(outline, OfdEngine.Node.class);
        return node == null ? null : node.element().attributeValue("Title");
    }

    /** From 1; 0 when the item goes to no page. */
    @Implementation
    protected long getPageno(long outline) {
        OfdEngine.Node node = OfdEngine.get(outline, OfdEngine.Node.class);
        if (node == null)
            return 0;
        List<Element> actions = node.element().element("Actions") == null ? new ArrayList<>() : OfdEngine.all(node.element().element("Actions"), "Dest", new ArrayList<>());
        return actions.isEmpty() ? 0 : node.doc.pageIndex(actions.get(0).attributeValue("PageID")) + 1;
    }
}
