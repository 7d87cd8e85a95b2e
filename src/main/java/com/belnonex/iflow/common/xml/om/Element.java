package com.belnonex.iflow.common.xml.om;

import com.belnonex.iflow.common.xml.util.XMLOutputStream;

import java.io.IOException;

/**
 * A node of an XML document: an element (type ELEMENT) or a text node (type PCDATA).
 */
public interface Element {
	public static final int ELEMENT = 0;
	public static final int PCDATA = 1;

	public int getType();

	public void setText(String text);

	public void setAttribute(String name, Object value);

	/** Adds child before the given child, or at the end when before is null. */
	public void addChild(Element child, Element before);

	public void save(XMLOutputStream out, int depth) throws IOException;
}
