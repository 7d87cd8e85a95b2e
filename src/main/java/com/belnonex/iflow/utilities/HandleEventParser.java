/*
 * Pulls a source ID out of an XML event message. Each constructor configures log4j from
 * CONFIGDIRECTORY and passes its string, stream or InputSource to the matching load overload. That
 * overload runs a SAX parse with SaxHandler, which writes the value straight into this object's
 * sourceID. Callers read it with getSourceID after construction. It stays null when no handleEvent
 * element has attributes. Parse failures are logged and rethrown as ListenerException.
 */
package com.belnonex.iflow.utilities;

import com.belnonex.iflow.clientlisteners.ListenerException;
import com.belnonex.iflow.model.util.StringUTF8InputStream;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class HandleEventParser {

    static Logger logger = null;
    /**
     * Set by SaxHandler to the last attribute value of the last handleEvent element read. Each
     * load that meets such an element overwrites it.
     */
    private String sourceID;

    public String getSourceID() {
        return sourceID;
    }

    /**
     * Takes the XML text itself, not a file path.
     */
    public HandleEventParser(String xmlContent) throws ListenerException {
        PropertyConfigurator.configure(System.getProperty("CONFIGDIRECTORY") + "/" + "log4j.properties");
        logger = Logger.getLogger(HandleEventParser.class.getName());
        try {
            load(xmlContent);
        } catch (Exception ex) {
            String message = "Error in HandleEventParser(InputStream)\n";
            logException(message, ex);
            throw new ListenerException(message + Util.stringify(ex));
        }
    }

    public HandleEventParser(InputStream is) throws ListenerException {
        PropertyConfigurator.configure(System.getProperty("CONFIGDIRECTORY") + "/" + "log4j.properties");
        logger = Logger.getLogger(HandleEventParser.class.getName());
        try {
            load(is);
        } catch (Exception ex) {
            String message = "Error in HandleEventParser(InputStream)\n";
            logException(message, ex);
            throw new ListenerException(message + Util.stringify(ex));
        }
    }

    public HandleEventParser(InputSource is) throws ListenerException {
        PropertyConfigurator.configure(System.getProperty("CONFIGDIRECTORY") + "/" + "log4j.properties");
        logger = Logger.getLogger(HandleEventParser.class.getName());
        try {
            load(is);
        } catch (Exception ex) {
            String message = "Error in HandleEventParser(InputSource)\n";
            logException(message, ex);
            throw new ListenerException(message + Util.stringify(ex));
        }
    }


    /**
     * Logs the whole message at debug level, then wraps the text in a StringUTF8InputStream inside
     * an InputSource for the parser.
     */
    public void load(String xmlContent) throws ListenerException {
        logger.debug(xmlContent);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // The features are set before newSAXParser so the parser is created with them; a
            // rejected feature ends in a ListenerException.
            disableExternalEntities(spf);
            SAXParser saxParser = spf.newSAXParser();
            SaxHandler h = new SaxHandler(this);
            saxParser.parse(new InputSource(new StringUTF8InputStream(xmlContent)),h);
        } catch (Exception ex) {
            String message = "Error in load (String)\n";
            logException(message, ex);
            throw new ListenerException(message + Util.stringify(ex));
        }
    }

    /**
     * The stream is handed to the parser unchanged, so the encoding comes from the XML declaration
     * or byte order mark.
     */
    public void load(InputStream is) throws ListenerException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            disableExternalEntities(spf);
            SAXParser saxParser = spf.newSAXParser();
            SaxHandler h = new SaxHandler(this);
            saxParser.parse(new InputSource(is),h);
        } catch (Exception ex) {
            String message = "Error in load (InputStream)\n" + Util.stringify(ex);
            logException(message, ex);
            throw new ListenerException(message + Util.stringify(ex));
        }
    }

    public void load(InputSource is) throws ListenerException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            disableExternalEntities(spf);
            SAXParser saxParser = spf.newSAXParser();
            SaxHandler h = new SaxHandler(this);
            saxParser.parse(is,h);
        } catch (Exception ex) {
            String message = "Error in load (InputSource)\n";
            logException(message, ex);
            throw new ListenerException(message);
        }
    }

    // Keeps the parser from resolving external entities
    private static void disableExternalEntities(SAXParserFactory spf) throws Exception {
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }


    /**
     * Uses the static logger, so a constructor must have assigned it before any load reports an
     * error.
     */
    static void logException(String msg, Exception e ) {
        logger.error(msg,e);
    }

    /**
     * Reads the file named in args[0] and parses its content as a string. The buffer size comes
     * from available(), with a minimum of 1, because a zero-length array would make read return 0
     * forever instead of -1. bos.toString decodes with the platform default charset.
     */
    public static void main(String args[]) throws Exception {
        InputStream is = new FileInputStream(args[0]); // the request file
        byte[] bytes = new byte[Math.max(is.available(), 1)];
        int count=0;
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        while ((count=is.read(bytes))!=-1) {
            bos.write(bytes, 0, count);
        }
        HandleEventParser parser = new HandleEventParser(bos.toString());
        logger.debug("SourceID= "+parser.getSourceID());
    }



    // Util --------------------------------------------------------------------
    static void log(String s) {
        System.out.println(s);
    }

    /**
     * Same conversion as in ConfigParser: ClassNotFoundException becomes NoClassDefFoundError.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } // class$

    /**
     * Reacts only to start tags; the end and character callbacks are empty, so element text is
     * ignored.
     */
    public static class SaxHandler extends DefaultHandler {
        private final HandleEventParser handleEventParser;

        public SaxHandler(HandleEventParser handleEventParser) {
            this.handleEventParser = handleEventParser;
        }

        /**
        * SAX parser calls this method on beginning of each element.
        * For a 'handleEvent' element the last attribute value becomes the source ID.
        */
        public void startElement(String nameURI, String name, String qName, Attributes atts) {

            // The name match ignores case, so HANDLEEVENT also matches. Each attribute is assigned
            // in turn, so with source="A" type="B" sourceID ends as "B", and an element without
            // attributes leaves it unchanged.
            if (qName.equalsIgnoreCase("handleEvent") && atts!=null) {
                for (int i=0;i<atts.getLength();i++) {
                    this.handleEventParser.sourceID = atts.getValue(i);
                }
            }

        }

        public void endElement(String nameURI, String name, String qName) {
        }

        public void characters(char ch[], int start, int length) {
        }
    }
}
