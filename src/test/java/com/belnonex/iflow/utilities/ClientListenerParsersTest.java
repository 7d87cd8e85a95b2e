/*
 * Runs ConfigParser and HandleEventParser against sample files read from paths relative to the
 * project root. ConfigParser is built for one listener id and answers that listener's template
 * name, its data UDA name and a ClientListenerHelper holding the server user ID and fixed UDAs.
 * HandleEventParser takes the sourceID out of a handleEvent request. A missing configuration file
 * and a cut-off request both surface as ListenerException.
 */
package com.belnonex.iflow.utilities;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belnonex.iflow.clientlisteners.ListenerException;

/**
 * The client listener's configuration and request parsers on the shipped samples.
 */
public class ClientListenerParsersTest {

    static final String CONFIG = "config/clientlisteners/clientlisteners.xml";

    @BeforeAll
    static void log4jSettings() {
        // Set once before any parser is built, so every test in the class sees the same
        // CONFIGDIRECTORY.
        System.setProperty("CONFIGDIRECTORY", "config/clientlisteners");
    }

    @Test
    void eachSourceGetsItsOwnListener() throws Exception {
        ConfigParser hr = new ConfigParser(CONFIG, "urn:HRClientListener");
        ClientListenerHelper l = hr.getClientListenerHelper("urn:HRClientListener");
        assertEquals("SoapListenerTest", hr.getTemplateName("urn:HRClientListener"));
        assertEquals("EventData", hr.getDataUdaName("urn:HRClientListener"));
        assertEquals("admin", l.getFlowServerUserID());
        assertEquals(1, l.getFixedUdas().length);
        assertEquals("Source", l.getFixedUdas()[0].getName());
        assertEquals("HR", l.getFixedUdas()[0].getValue());
        // The same file also describes the PO listener, as the next parser shows, but a parser
        // built for the HR id returns no helper for any other id.
        assertNull(hr.getClientListenerHelper("urn:POClientListener"));

        ConfigParser po = new ConfigParser(CONFIG, "urn:POClientListener");
        assertEquals("PO", po.getClientListenerHelper("urn:POClientListener").getFixedUdas()[0].getValue());
    }

    @Test
    void listenerWithAnotherAttributeKeepsItsWholeText(@TempDir java.nio.file.Path dir) throws Exception {
        java.nio.file.Path file = dir.resolve("clientlisteners.xml");
        // The listener element carries a second attribute and the template text holds an entity
        // reference, so the expected result is the whole decoded text "Hire & Train".
        java.nio.file.Files.writeString(file, "<clientlisteners><clientlistener id=\"urn:HR\" name=\"HR\">"
            + "<templatename>Hire &amp; Train</templatename></clientlistener></clientlisteners>");
        assertEquals("Hire & Train", new ConfigParser(file.toString(), "urn:HR").getTemplateName("urn:HR"));
    }

    @Test
    void requestNamesItsSource() throws Exception {
        String request = new String(java.nio.file.Files.readAllBytes(
            java.nio.file.Path.of("config/qa/soap/HRClientListenerRequest.xml")), "UTF-8");
        assertEquals("urn:HRClientListener", new HandleEventParser(request).getSourceID());
        // Cut off inside an attribute value, this is not well-formed XML, and the constructor
        // itself throws.
        assertThrows(ListenerException.class, () -> new HandleEventParser("<handleEvent sourceID="));
        assertThrows(ListenerException.class, () -> new ConfigParser("config/clientlisteners/none.xml", "HR"));
    }
}
