package com.belnonex.iflow.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for the ASAP/SWAP messages of remote sub-processes: date conversion between the
 * engine's date values (milliseconds since 1970, as text) and xsd:dateTime, and walking the
 * child elements of a reply by local name.
 */
public class AsapUtils {

    private static final String XSD_DATE = "yyyy-MM-dd'T'HH:mm:ss";

    public static String convIflowDateToXsdDate(String iflowDate) {
        if (iflowDate == null || iflowDate.trim().length() == 0)
            return iflowDate;
        return new SimpleDateFormat(XSD_DATE).format(new Date(Long.parseLong(iflowDate.trim())));
    }

    /** Reads an xsd:dateTime (fractions and zone ignored) or xsd:date as local time. */
    public static String convXsdDateToIflowDate(String xsdDate) {
        if (xsdDate == null || xsdDate.trim().length() == 0)
            return xsdDate;
        String s = xsdDate.trim();
        try {
            if (s.length() <= 10)
                return String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime());
            return String.valueOf(new SimpleDateFormat(XSD_DATE).parse(s.substring(0, 19)).getTime());
        } catch (ParseException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("not an xsd date: " + xsdDate);
        }
    }

    /** The first child element whose local name (the tag without its prefix) is name, or null. */
    public static Element getNamedChildElement(Element parent, String name) {
        if (parent == null)
            return null;
        for (Element e : getAllChildElements(parent))
            if (localName(e).equals(name))
                return e;
        return null;
    }

    public static Element[] getAllChildElements(Element parent) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) n);
        return list.toArray(new Element[list.size()]);
    }

    /** The text of the named child element, or null when there is no such child. */
    public static String getChildTagValue(Element parent, String name) {
        Element e = getNamedChildElement(parent, name);
        return e == null ? null : DOMUtils.textValueOf(e, true);
    }

    private static String localName(Element e) {
        String tag = e.getTagName();
        return tag.substring(tag.indexOf(':') + 1);
    }
}
