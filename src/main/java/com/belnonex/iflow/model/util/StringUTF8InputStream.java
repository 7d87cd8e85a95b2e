package com.belnonex.iflow.model.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * An input stream over the UTF-8 bytes of a string.
 */
public class StringUTF8InputStream extends ByteArrayInputStream {
	public StringUTF8InputStream(String s) {
		super(s.getBytes(StandardCharsets.UTF_8));
	}
}
