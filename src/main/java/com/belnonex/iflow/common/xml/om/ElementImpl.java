/*
 * Models one XML node and writes it out recursively. An ELEMENT writes its start tag with escaped
 * attributes, then its own text, then each child one level deeper. A PCDATA node writes only its
 * escaped text, so its name and attributes never appear.
 */
package com.belnonex.iflow.common.xml.om;

import com.belnonex.iflow.common.xml.util.Name;
import com.belnonex.iflow.common.xml.util.XMLOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * An XML element with attributes and children, or a text node (PCDATA) whose text is written
 * as the content of its parent.
 */
public class ElementImpl implements Element {
	private final Name name;
	private final int type;
	private String text = "";
	/**
	 * attrNames and attrValues are parallel lists: entry i of one belongs to entry i of the other,
	 * kept in insertion order, which is also the output order.
	 */
	private final Vector attrNames = new Vector();
	private final Vector attrValues = new Vector();
	private final Vector children = new Vector();

	public ElementImpl(Name name, int type) {
		this.name = name;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public void setAttribute(String name, Object value) {
		// Setting an existing name replaces its value in place and keeps its position; a null
		// value is stored as the empty string.
		int i = attrNames.indexOf(name);
		String v = value == null ? "" : value.toString();
		if (i >= 0) {
			attrValues.setElementAt(v, i);
		} else {
			attrNames.addElement(name);
			attrValues.addElement(v);
		}
	}

	public void addChild(Element child, Element before) {
		int i = before == null ? -1 : children.indexOf(before);
		if (i < 0)
			children.addElement(child);
		else
			children.insertElementAt(child, i);
	}

	public void save(XMLOutputStream out, int depth) throws IOException {
		if (type == PCDATA) {
			out.writeText(text);
			return;
		}
		out.writeIndent(depth);
		out.write("<" + name.getName());
		for (int i = 0; i < attrNames.size(); i++) {
			out.write(" " + attrNames.elementAt(i) + "=\"");
			out.writeText((String) attrValues.elementAt(i));
			out.write("\"");
		}
		// An element with no children and empty text is written self-closing, as in <x a="1"/>.
		if (children.isEmpty() && text.length() == 0) {
			out.write("/>");
			return;
		}
		out.write(">");
		out.writeText(text);
		for (int i = 0; i < children.size(); i++)
			((Element) children.elementAt(i)).save(out, depth + 1);
		out.write("</" + name.getName() + ">");
	}
}
