/*
 * Serializes an object graph to an XML string by reflection and rebuilds it again. toXML turns
 * each value into a DOM element through the recursive write, and fromXML parses the text and hands
 * the root element to the recursive read. Simple values become v elements with a type name and
 * text, arrays become a, Vectors vec, Hashtables map, null a null element, and any other object o
 * with one f child per public field. Any failure in either direction surfaces as
 * PrivateDataException code 10431.
 */
package com.belnonex.iflow.common.server.privatedata;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The XML form of the private data classes: an object is written as its class and its public
 * fields, values as text with their type (dates as their milliseconds), arrays, Vectors and
 * Hashtables item by item; reading builds the same objects back.
 */
public class PrivateDataXML
{
    /**
     * Builds a new DOM document whose root is obj's element tree, then serializes it to a string
     * with an identity transformer.
     */
    public static String toXML(Object obj) throws PrivateDataException
    {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(write(doc, obj));
            StringWriter sw = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            // Without a leading XML declaration, the string holds only the root element.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        } catch (PrivateDataException e) {
            throw e;
        } catch (Exception e) {
            // Parser, transformer and reflection failures are all wrapped with code 10431, the
            // same code fromXML uses.
            throw new PrivateDataException(10431, e);
        }
    }

    public static Object fromXML(String xml) throws PrivateDataException
    {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
            return read(doc.getDocumentElement());
        } catch (Exception e) {
            throw new PrivateDataException(10431, e);
        }
    }

    /**
     * The checks run in order and the first match wins: null first, then String and the boxed
     * simple values, then Date, Enum, array, Vector and Hashtable, and finally any other object by
     * its public fields.
     */
    private static Element write(Document doc, Object obj) throws Exception
    {
        if (obj == null) return doc.createElement("null");
        Class c = obj.getClass();
        if (obj instanceof String || obj instanceof Number || obj instanceof Boolean
            || obj instanceof Character) {
            Element e = doc.createElement("v");
            e.setAttribute("t", c.getName());
            e.setTextContent(obj.toString());
            return e;
        }
        if (obj instanceof java.util.Date) {
            Element e = doc.createElement("v");
            e.setAttribute("t", c.getName());
            // A Date is stored as its milliseconds since the epoch; for example, new Date(0) is
            // written as "0", and read rebuilds it through a long constructor.
            e.setTextContent(Long.toString(((java.util.Date) obj).getTime()));
            return e;
        }
        if (obj instanceof Enum) {
            Element e = doc.createElement("v");
            // The declaring class is recorded rather than getClass, because an enum constant with
            // its own body has an anonymous subclass that Enum.valueOf cannot use.
            e.setAttribute("t", ((Enum) obj).getDeclaringClass().getName());
            e.setTextContent(((Enum) obj).name());
            return e;
        }
        if (c.isArray()) {
            Element e = doc.createElement("a");
            // The component type name lets read create an array of the same element type; for
            // primitives it is a name such as int, which primitive resolves.
            e.setAttribute("t", c.getComponentType().getName());
            for (int i = 0; i < Array.getLength(obj); i++) e.appendChild(write(doc, Array.get(obj, i)));
            return e;
        }
        if (obj instanceof Vector) {
            Element e = doc.createElement("vec");
            for (Enumeration en = ((Vector) obj).elements(); en.hasMoreElements();) e.appendChild(write(doc, en.nextElement()));
            return e;
        }
        if (obj instanceof Hashtable) {
            Element e = doc.createElement("map");
            // Each key is followed directly by its value, so the children alternate key, value,
            // key, value.
            for (Enumeration en = ((Hashtable) obj).keys(); en.hasMoreElements();) {
                Object k = en.nextElement();
                e.appendChild(write(doc, k));
                e.appendChild(write(doc, ((Hashtable) obj).get(k)));
            }
            return e;
        }
        // Any other object is written as its class name plus one f element per field chosen by
        // fields.
        Element e = doc.createElement("o");
        e.setAttribute("class", c.getName());
        for (Field f : fields(c)) {
            Element fe = doc.createElement("f");
            fe.setAttribute("n", f.getName());
            fe.appendChild(write(doc, f.get(obj)));
            e.appendChild(fe);
        }
        return e;
    }

    private static Object read(Element e) throws Exception
    {
        String tag = e.getTagName();
        if (tag.equals("null")) return null;
        if (tag.equals("v")) return value(e.getAttribute("t"), e.getTextContent());
        Vector items = new Vector();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && !tag.equals("o")) items.addElement(read((Element) n));
        if (tag.equals("a")) {
            // Class.forName does not resolve primitive names such as int, so those are mapped
            // first.
            Class ct = primitive(e.getAttribute("t"));
            if (ct == null) ct = Class.forName(e.getAttribute("t"));
            Object arr = Array.newInstance(ct, items.size());
            // For a primitive array, Array.set unwraps the boxed value read from each child, for
            // example an Integer into an int slot.
            for (int i = 0; i < items.size(); i++) Array.set(arr, i, items.elementAt(i));
            return arr;
        }
        if (tag.equals("vec")) return items;
        if (tag.equals("map")) {
            Hashtable h = new Hashtable();
            // Items are taken in pairs; a trailing unpaired item is dropped.
            for (int i = 0; i + 1 < items.size(); i += 2) h.put(items.elementAt(i), items.elementAt(i + 1));
            return h;
        }
        Class c = Class.forName(e.getAttribute("class"));
        // A no-argument constructor is required, and setAccessible lets it be non-public; a class
        // without one throws, and fromXML wraps the failure.
        java.lang.reflect.Constructor k = c.getDeclaredConstructor();
        k.setAccessible(true);
        Object obj = k.newInstance();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element fe = (Element) n;
            // Only public fields, including inherited ones, can be found; a name the class lacks
            // throws and fails the whole read.
            Field f = c.getField(fe.getAttribute("n"));
            Element ve = null;
            // If the f element has more than one element child, the last one is the value; with
            // none, the field is set to null.
            for (Node m = fe.getFirstChild(); m != null; m = m.getNextSibling())
                if (m instanceof Element) ve = (Element) m;
            f.set(obj, ve == null ? null : read(ve));
        }
        return obj;
    }

    /**
     * Keeps the public fields, declared or inherited, that are not static, transient or final,
     * which is the set read can assign through getField.
     */
    private static Field[] fields(Class c)
    {
        Vector v = new Vector();
        Field[] all = c.getFields();
        for (int i = 0; i < all.length; i++) {
            int m = all[i].getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !Modifier.isFinal(m)) v.addElement(all[i]);
        }
        Field[] r = new Field[v.size()];
        v.copyInto(r);
        return r;
    }

    private static Class primitive(String name)
    {
        if (name.equals("int")) return int.class;
        if (name.equals("long")) return long.class;
        if (name.equals("boolean")) return boolean.class;
        if (name.equals("short")) return short.class;
        if (name.equals("float")) return float.class;
        if (name.equals("double")) return double.class;
        if (name.equals("byte")) return byte.class;
        if (name.equals("char")) return char.class;
        return null;
    }

    /**
     * Rebuilds a simple value from its type name and text; for example, ("java.lang.Integer",
     * "42") gives 42. Character takes the first char, so empty text throws.
     */
    private static Object value(String type, String text) throws ClassNotFoundException
    {
        if (type.equals("java.lang.String")) return text;
        if (type.equals("java.lang.Integer")) return Integer.valueOf(text);
        if (type.equals("java.lang.Long")) return Long.valueOf(text);
        if (type.equals("java.lang.Boolean")) return Boolean.valueOf(text);
        if (type.equals("java.lang.Short")) return Short.valueOf(text);
        if (type.equals("java.lang.Byte")) return Byte.valueOf(text);
        if (type.equals("java.lang.Float")) return Float.valueOf(text);
        if (type.equals("java.lang.Double")) return Double.valueOf(text);
        if (type.equals("java.lang.Character")) return Character.valueOf(text.charAt(0));
        if (type.equals("java.math.BigDecimal")) return new BigDecimal(text);
        // Unlisted types are loaded by name: enums resolve by constant name, Date types go through
        // a long constructor, other Numbers through a String constructor, and anything else comes
        // back as the plain text.
        Class c = Class.forName(type);
        if (c.isEnum()) return Enum.valueOf(c, text);
        if (java.util.Date.class.isAssignableFrom(c)) {
            try {
                return c.getConstructor(long.class).newInstance(Long.valueOf(text));
            } catch (Exception ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        if (Number.class.isAssignableFrom(c)) {
            try {
                return c.getConstructor(String.class).newInstance(text);
            } catch (NoSuchMethodException ex) {
                // A Number subclass without a String constructor is returned as its text, not as a
                // number.
                return text;
            } catch (Exception ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return text;
    }
}
