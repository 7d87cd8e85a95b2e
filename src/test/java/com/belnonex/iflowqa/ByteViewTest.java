/*
 * Feeds ByteView.convertStream six bytes, with a tab and a byte of 130 among printable ones. It
 * checks both the dumped text and the list of replaced bytes that follows it.
 */
package com.belnonex.iflowqa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ByteViewTest {

    @Test
    void dumpsTextAndNotesEachReplacedByte() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteView.convertStream(new ByteArrayInputStream(new byte[] { 'a', 'b', '\t', 'c', (byte) 130, '?' }), out);
        String dump = out.toString("ISO-8859-1");
        // The tab, the 130 and the real question mark all print as '?'.
        assertTrue(dump.startsWith("ab?c??"), dump);
        assertTrue(dump.contains("(\\t)(130)(?)"), dump);
    }
}
