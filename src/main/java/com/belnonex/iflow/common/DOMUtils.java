package com.belnonex.iflow.common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMUtils {

    /** The text and CDATA directly inside the element, trimmed when asked. */
    public static String textValueOf(Element e, boolean trim) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                sb.append(n.getNodeValue());
        return trim ? sb.toString().trim() : sb.toString();
    }
}
