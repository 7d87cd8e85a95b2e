/*
 * Keeps the root elements in order and writes each at depth zero after a UTF-8 XML declaration. It
 * ends with a line break and a flush that pushes the writer's buffered output to the stream.
 */
package com.belnonex.iflow.common.xml.om;

import com.belnonex.iflow.common.xml.util.XMLOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An XML document: its root element(s), saved with an XML declaration.
 */
public class Document {
	private final Vector children = new Vector();

	public void addChild(Element child, Element before) {
		// A null before, or one not in the list, gives -1, which appends the child.
		int i = before == null ? -1 : children.indexOf(before);
		if (i < 0)
			children.addElement(child);
		else
			children.insertElementAt(child, i);
	}

	public XMLOutputStream createOutputStream(OutputStream out) throws IOException {
		return new XMLOutputStream(out);
	}

	public void saveAsXML(XMLOutputStream out) throws IOException {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		for (int i = 0; i < children.size(); i++)
			((Element) children.elementAt(i)).save(out, 0);
		out.write("\n");
		out.flush();
	}
}
