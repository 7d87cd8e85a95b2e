package com.seldabex.jturbo.rowset;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RowSetXmlParser {

    private Vector rows = new Vector();

    public RowSetXmlParser() {

        // Create an XmlTagRegistry instance
        new XmlTagRegistry();
    }

    /**
     * Return the parsed data structure
     *
     */
    public Vector getRows() {

        // Return a cloned list of rows
        return (Vector)rows.clone();
    }

    /**
     * Parse the xml data and return a status code
     *
     * @param xml a String holding the xml data to be parsed
     */
    public int parse(String xml) {

        int result = 1;
        Document doc = null;
        try {
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();

            // Do not resolve external entities or DTDs
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // The parser does not support these features
            }

            DocumentBuilder builder = factory.newDocumentBuilder();

            doc = builder.parse(new InputSource(new StringReader(xml)));

            Node root = doc.getDocumentElement();
            if (root == null) {
                return (result);
            }
            root.normalize();
            result = parseNode(root);
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }

        return (result);
    }

    /**
     * Parse the root DOM node.  Only a rowset root element is examined;
     * each of its children is parsed in turn.
     *
     */
    private int parseNode (Node node) {

        int status = 1;

        Node child = null;

        if (node == null) {
            return (0);
        }

        String name  = node.getNodeName();
        if (name == null) {
            return (0);
        }

        if (XmlTagRegistry.idOf(name) == 100) {

            if (node.hasChildNodes()) {
                NodeList children = node.getChildNodes();
                int nbrChildren = children.getLength();
                for (int idx = 0; idx < nbrChildren; idx++) {
                    child = children.item(idx);
                    status = parseChild(child);

                    // Bail if something went wrong below
                    if (status <= 0)
                        return (status);
                }
                return (1);
            }
        }

        return (1);
    }

    /**
     * Parse each of the child DOM node descending from the root.
     */
    private int parseChild (Node node) {

        int status = 1;

        if (node == null) {
            return (-1);
        }

        try {
            String  name = node.getNodeName();
            if (name != null) {
                switch (XmlTagRegistry.idOf(node.getNodeName())) {
                    case 101:

                        String commandText = getText(node);
                        rows.add(commandText);
                        break;

                    case 102:

                        parseRow(node);
                        break;
                }
            }
        } catch (Exception e) {
           e.printStackTrace();
           return (-1);
        }

        return (1);
    }

    /**
     * Process each of the row structures
     */
    private int parseRow (Node node) {

        int status = 1;

        if (node == null) {
            return (-1);
        }

        // Each parameter holds child elements for its column id, type and
        // value.  A column id of 0 signifies that the column id wasn't seen.
        int colId = 0;
        int colType = 0;
        Object colData = null;

        if (node.hasChildNodes()) {

            NodeList params = node.getChildNodes();
            Node param = null;
            String paramText = null;

            for (int idx = 0, nbrParams = params.getLength(); idx < nbrParams; idx++) {
                param = params.item(idx);

                if (param.getNodeName() != null) {
                    switch (XmlTagRegistry.idOf(param.getNodeName())) {

                        case 10:
                        case 104:

                            paramText = getText(param);
                            colType = (new Integer(paramText)).intValue();
                            break;

                        case 103:

                            paramText = getText(param);
                            colId = (new Integer(paramText)).intValue();
                            break;

                        case 105:

                            // Convert the value according to the column type seen so far
                            paramText = getText(param);

                            if (colType == Types.LONGVARCHAR)
                            {
                                colData = paramText;
                            }
                            else if (colType == Types.TIMESTAMP)
                            {
                                long timeStamp = (new Long(paramText)).longValue();
                                colData = new Timestamp(timeStamp);
                            }
                            else if (colType == Types.DATE)
                            {
                                long date = (new Long(paramText)).longValue();
                                colData = new Date(date);
                            }
                            else if (colType == Types.SMALLINT)
                            {
                                colData = new Short(paramText);
                            }
                            else if (colType == Types.BIT)
                            {
                                colData = new Boolean(paramText);
                            }
                            else if (colType == Types.TINYINT)
                            {
                                colData = new Byte(paramText);
                            }
                            else if (colType == Types.INTEGER)
                            {
                                colData = new Integer(paramText);
                            }
                            else if (colType == Types.DOUBLE)
                            {
                                colData = new Double(paramText);
                            }
                            else if (colType == Types.BIGINT)
                            {
                                colData = new Long(paramText);
                            }
                            else if (colType == Types.REAL)
                            {
                                colData = new Float(paramText);
                            }
                            else if (colType == Types.NUMERIC)
                            {
                                colData = new BigDecimal(paramText);
                            }
                            else if (colType == Types.LONGVARBINARY)
                            {
                                colData = hexToBytes(paramText);
                            }
                            else if (colType == Types.VARBINARY)
                            {
                                colData = hexToBytes(paramText);
                            }
                            else
                            {
                                colData = paramText;
                            }
                            break;
                    } // End of switch node name
                } // End of if node name not null
            } // End of loop over each param


            // Add the parameter; colId is a 1-based index
            rows.add(new BoundParameter(colId, colType, colData));
        }

        return (1);
    }

    /**
     * getText:
     * <P>
     * Return the text of a node.  What is passed in is a DOM Node.  This node
     * is then scanned to extract the text which is returned to the user.  This
     * routine will simply return null if anything odd is encountered, otherwise
     * the extracted text is trimmed and returned.
     *
     */
    private String getText (Node node) {

        Node textNode = null;
        NodeList textNodes = null;
        String textData = null;
        StringBuffer buffer = new StringBuffer();
        int nbrNodes;

        if (node != null) {

            textNodes = node.getChildNodes();
            nbrNodes = textNodes.getLength();
            for (int idx = 0; idx < nbrNodes; idx++) {
                textNode = textNodes.item(idx);

                if (XmlTagRegistry.idOf(textNode.getNodeName()) == 200) {

                    textData = textNode.getNodeValue();
                    buffer.append(textData);
                } else if (textNode.getNodeName().equals("amp")) {

                    // An amp entity reference node stands for a single ampersand
                    buffer.append("&");
                } else {
                    // If we don't get a text node or an &amp; node, we lose
                    return (null);
                }
            }
        } else {
            return (null);
        }

        // Return canonical text form
        return (buffer.toString().trim());
    }

    /**
     * Convert a String of binary data in hex form to a byte array.
     * String must have len / 2 bytes of total data.
     *
     *
     * @param hexString
     * @return byte[]
     */
    static byte[] hexToBytes (String hexString) {
        byte[] byteArray = new byte[hexString.length() / 2];
        for (int idx = 0; idx < hexString.length(); idx += 2) {
            String hexByte = hexString.substring(idx, idx + 2);
            byteArray[(idx / 2)] = (byte) Integer.parseInt(hexByte, 16);
        }
        return (byteArray);
    } // End of hexToBytes method
}
