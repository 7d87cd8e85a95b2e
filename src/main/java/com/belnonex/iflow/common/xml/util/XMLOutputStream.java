package com.belnonex.iflow.common.xml.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes XML as UTF-8 to an output stream; in the PRETTY style each element starts on its own
 * indented line, while text and end tags follow their content directly, so no white space is
 * added to any element's text.
 */
public class XMLOutputStream {
	public static final int COMPACT = 0;
	public static final int PRETTY = 1;

	private final Writer out;
	private int style = COMPACT;

	public XMLOutputStream(OutputStream out) throws IOException {
		this.out = new OutputStreamWriter(out, "UTF-8");
	}

	public void setOutputStyle(int style) {
		this.style = style;
	}

	public void write(String s) throws IOException {
		out.write(s);
	}

	/** Writes text with the XML special characters escaped (quotes too, for attribute values). */
	public void writeText(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.write("&amp;"); break;
			case '<': out.write("&lt;"); break;
			case '>': out.write("&gt;"); break;
			case '"': out.write("&quot;"); break;
			default: out.write(c);
			}
		}
	}

	/** A line break and indentation for the given depth, in the PRETTY style only. */
	public void writeIndent(int depth) throws IOException {
		if (style != PRETTY)
			return;
		out.write('\n');
		for (int i = 0; i < depth; i++)
			out.write("  ");
	}

	public void flush() throws IOException {
		out.flush();
	}
}
