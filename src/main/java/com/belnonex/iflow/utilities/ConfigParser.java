/*
 * Loads one listener entry from an XML configuration file. The two-argument constructor records
 * the wanted source ID, configures log4j from the CONFIGDIRECTORY property and calls load. load
 * runs a SAX parse through the nested Handler, which writes straight into this object's
 * listenerMap and tSourceID fields. Handler fills a ClientListenerHelper only for the
 * clientlistener element whose attribute value matches the wanted ID, and stores only that one.
 * The getters then look the helper up by source ID and return null when no entry exists.
 */
package com.belnonex.iflow.utilities;

import com.belnonex.iflow.clientlisteners.ListenerException;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigParser {

    /**
     * Maps source ID to ClientListenerHelper. An entry is put only when the element matched
     * sourceID, so the map holds at most that one key, and a later matching element replaces an
     * earlier one.
     */
    HashMap listenerMap;
    String sourceID;
    /**
     * Attribute value last read from a clientlistener element. The handler compares it with
     * sourceID to decide whether child elements are recorded.
     */
    String tSourceID;
    /**
     * Shared by every instance and reassigned by each constructor; static code such as main uses
     * it after a constructor has run.
     */
    static Logger logger = null;

    /**
     * Sets up only the map and logging, so sourceID stays null. The handler calls equals on
     * sourceID, so it must be assigned before load is called.
     */
    public ConfigParser() {
        listenerMap = new HashMap();
        // Read in the log4j settings
        PropertyConfigurator.configure(System.getProperty("CONFIGDIRECTORY") + "/" + "log4j.properties");
        logger = Logger.getLogger(ConfigParser.class.getName());
    }

    public ConfigParser(String filename, String sourceid) throws ListenerException {
        // Read in the log4j settings
        PropertyConfigurator.configure(System.getProperty("CONFIGDIRECTORY") + "/" + "log4j.properties");
        logger = Logger.getLogger(ConfigParser.class.getName());
        this.sourceID = sourceid;
        if (logger.isDebugEnabled()) {
            logger.debug("ConfigParser(String)");
        }
        listenerMap = new HashMap();

        // A ListenerException from load is caught here and wrapped again, with Util.stringify of
        // the cause added to the message.
        try {
            load(filename);
        } catch (Exception ex) {
            String message = "Error in ConfigParser(String) \n" + Util.stringify(ex);
            throw new ListenerException(message);
        }
    }

    public String getHandlerType(String sourceid) {
        // An unknown source ID yields null rather than an exception; the two getters below follow
        // the same pattern.
        ClientListenerHelper clientListener = (ClientListenerHelper)listenerMap.get(sourceid);
        if (clientListener != null) return clientListener.getHandlerType();
        else return null;
    }

    public String getTemplateName(String sourceid) {
        ClientListenerHelper clientListener = (ClientListenerHelper)listenerMap.get(sourceid);
        if (clientListener != null) return clientListener.getTemplateName();
        else return null;
    }

    public String getDataUdaName(String sourceid) {
        ClientListenerHelper clientListener = (ClientListenerHelper)listenerMap.get(sourceid);
        if (clientListener != null) return clientListener.getDataUdaName();
        else return null;
    }

    /**
     * Each call builds a new factory and handler but adds to the existing listenerMap, so a second
     * load keeps earlier entries unless the same key appears again.
     */
    public void load(String filename)throws ListenerException {
        if (logger.isDebugEnabled()) {
            logger.debug("load(String)");
        }
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // The features are set on the factory before newSAXParser so the parser is built with
            // them. A factory that rejects either feature throws, and that is reported as a
            // ListenerException.
            disableExternalEntities(spf);
            SAXParser saxParser = spf.newSAXParser();
            Handler h = new Handler ( this );
            saxParser.parse(new File(filename), h);
        } catch(Exception ex) {
            String message = "Error in load(String) \n" + Util.stringify(ex);
            logger.error("load(String)",ex);
            throw new ListenerException(message);
        }
    }

    // Keeps the parser from resolving external entities
    private static void disableExternalEntities(SAXParserFactory spf) throws Exception {
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    public ClientListenerHelper getClientListenerHelper(String sourceid)throws ListenerException {
        ClientListenerHelper listenerBean = null;
        if (logger.isDebugEnabled()) logger.debug("getClientListenerHelper(String)");
        // The lookup is done under this object's lock, and the result is null when sourceid has no
        // entry.
        synchronized(this) {
            listenerBean = (ClientListenerHelper)listenerMap.get(sourceid);
        }
        return listenerBean;
    }

    public HashMap getListenerMap() {
        return listenerMap;
    }

    public static void main(String args[]) {
        try {
            // ConfigParser [clientlisteners.xml [source id]]; the file defaults to the one in CONFIGDIRECTORY
            String file = args.length > 0 ? args[0] : System.getProperty("CONFIGDIRECTORY") + "/clientlisteners.xml";
            // With no arguments, the file comes from CONFIGDIRECTORY and the entry for
            // urn:HRClientListener is requested.
            String sourceid = args.length > 1 ? args[1] : "urn:HRClientListener";
            ConfigParser m = new ConfigParser(file, sourceid);
            ClientListenerHelper cl = m.getClientListenerHelper(sourceid);
            logger.debug(cl.toXML());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Util --------------------------------------------------------------------
    static void log(String s) {
        System.out.println(s);
    }

    /**
     * Wraps Class.forName and turns the checked ClassNotFoundException into the unchecked
     * NoClassDefFoundError, so callers need no try block.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } // class$

    /**
     * SAX callbacks tied to one ConfigParser. They keep the helper being built from the
     * clientlistener start tag to its end tag.
     */
    static class Handler extends DefaultHandler {

        /**
         * Name of the element most recently started. It is not cleared in endElement, so text
         * after a closing tag is still credited to that element.
         */
        private String currentElement;

        private ClientListenerHelper clientListener;
        private FixedUdaBean fixedUda;
        private String actionName;
        private final ConfigParser configParser;
        /**
         * Text collected since the last startElement; SAX may split one value across several
         * characters calls.
         */
        private final StringBuffer text = new StringBuffer();

        Handler (ConfigParser configParser) {
            this.configParser = configParser;
            if (logger.isDebugEnabled()) {
                logger.debug("Handler()");
            }
            currentElement = null;
            clientListener = null;
            fixedUda = null;
            actionName = null;
        }

        /**
        * SAX parser calls this method on beginning of each element.
        */
        public void startElement(String nameURI, String name, String qName,
            Attributes atts) {
            currentElement = qName;
            // The buffer is reset only here, so text does not carry from one element into the next
            // one that starts.
            text.setLength(0);

            if (qName.equals("clientlistener")) {
                clientListener = new ClientListenerHelper();

                if ( atts != null ) {
                    for ( int i = 0; i < atts.getLength(); i++ ) {
                        // Every attribute value is compared, not one named attribute. tSourceID
                        // keeps the matching value, or else the last value, and gates all handling
                        // until the next clientlistener. With id="A" name="B" and sourceID "A",
                        // the element is kept.
                        configParser.tSourceID = atts.getValue (i);
                        if (configParser.tSourceID.equals(configParser.sourceID)) {
                            if (logger.isDebugEnabled())
                            logger.debug("SourceID "+ configParser.tSourceID);
                            clientListener.setSourceID(configParser.tSourceID);
                            break;
                        }
                    }
                }
            }
            // A FixedUdaBean is created only inside the wanted listener. It is attached to
            // clientListener at the matching end tag.
            if (qName.equals("fixeduda") && configParser.sourceID.equals( configParser.tSourceID ) ) {
                fixedUda = new FixedUdaBean();
            }
        }

        /**
        * SAX parser calls this method on end of each element.
        */
        public void endElement(String nameURI, String name, String qName) {

            // The key is the helper's source ID, which setSourceID gave the matched value, so the
            // key always equals sourceID.
            if (qName.equals("clientlistener") && configParser.sourceID.equals( configParser.tSourceID ) ) {
                configParser.listenerMap.put(clientListener.getSourceID(), clientListener);
            }
            if (qName.equals("fixeduda") && configParser.sourceID.equals( configParser.tSourceID ) ) clientListener.addFixedUdas(fixedUda);
        }

        /**
        * SAX parser calls this method on each elements value.
        * Collects elements value according to its type.
        */
        public void characters(char ch[], int start, int length) {
            // Each chunk is appended and the whole buffer is trimmed again. With chunks "ab" and
            // "cd", the setter gets "ab" and then "abcd", and the last call holds the full value.
            text.append(ch, start, length);
            // For <handlertype>X</handlertype> followed by a newline, the newline arrives while
            // currentElement is still handlertype. The text becomes "X\n", which trims to "X", so
            // the same value is simply set again.
            String value = text.toString().trim();

            // Whitespace-only text, such as indentation right after a start tag, is ignored.
            if ( value.length() == 0 ) {
                return;
            }

            if ( value.length() != 0 ) {
                value = value.trim();
                boolean isRequestedSource = configParser.sourceID.equals(this.configParser.tSourceID);
                if ( currentElement.equals("handlertype") && isRequestedSource ) clientListener.setHandlerType (value);
                if ( currentElement.equals("templatename") && isRequestedSource ) clientListener.setTemplateName (value);
                if ( currentElement.equals("dataudaname") && isRequestedSource ) clientListener.setDataUdaName (value);
                if ( currentElement.equals("servertype") && isRequestedSource ) clientListener.setFlowServerType (value);
                if ( currentElement.equals("servername") && isRequestedSource ) clientListener.setFlowServerName (value);
                if ( currentElement.equals("userid") && isRequestedSource ) clientListener.setFlowServerUserID (value);
                if ( currentElement.equals("password") && isRequestedSource ) clientListener.setFlowServerPassword (value);
                // name and value go to the FixedUdaBean from the latest fixeduda start, not to the
                // listener.
                if ( currentElement.equals("name") && isRequestedSource ) fixedUda.setName (value);
                if ( currentElement.equals("value") && isRequestedSource ) fixedUda.setValue (value);

            }
        }
    }

}
