/*
 * Turns a result set into XML text. generateXml creates a fresh DOM document, and writeResultSet
 * builds a resultset root under it. Inside the root, writeMetadata adds one metadata element and
 * writeRows adds a row element for each row still ahead of the cursor. A default Transformer then
 * serializes the tree to a string. The append helpers write into the document field, so they work
 * only after generateXml has set it. Failures at any stage are printed and give null instead of an
 * exception.
 */
package com.seldabex.jturbo.rowset;

import com.seldabex.jturbo.driver.ColumnMetaData;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a DOM tree from a result set (layout sketched above writeResultSet) and returns it as XML
 * text. Each writer keeps its own document, result set and metadata.
 */
public class RowSetXmlWriter {

    /**
     * Replaced on each generateXml call; appendTextElement and appendIntElement create their nodes
     * from it.
     */
    private Document document;
    /**
     * Only read, never closed here; writeRows advances its cursor to the end.
     */
    private ResultSet resultSet;
    /**
     * Set by writeMetadata and set again by writeRows.
     */
    private ResultSetMetaData metaData;

    /**
     * Nothing is read from rs until generateXml runs.
     */
    public RowSetXmlWriter(ResultSet rs) {
        resultSet = rs;
    }

    /**
     * Null and empty values both become an empty element, so the output does not tell SQL NULL
     * apart from an empty string. The document must already exist; generateXml creates it.
     */
    void appendTextElement(Element parent, String name, String value) {
        if (value == null || value.length() == 0)
            value = "";
        Element elem = document.createElement(name);
        Node text = document.createTextNode(value);
        elem.appendChild(text);
        parent.appendChild(elem);
        // A newline text node follows each child element so the serialized output has one element
        // per line.
        parent.appendChild(document.createTextNode("\n")); // indent
    }

    void appendIntElement(Element parent, String name, int value) {
        // Writes the decimal form of the int, e.g. 42 becomes the text "42".
        String svalue = new Integer(value).toString();
        appendTextElement(parent, name, svalue);
    }

    static void setStringAttribute(Element elem, String name, String value) {
        elem.setAttribute(name, value);
    }

    static void setIntAttribute(Element elem, String name, int value) {
        elem.setAttribute(name, new Integer(value).toString());
    }

    /**
     * The attribute value is the text "true" or "false".
     */
    static void setBooleanAttribute(Element elem, String name, boolean value) {
        elem.setAttribute(name, new Boolean(value).toString());
    }

    private void prepareDocument(Document doc) {
    }

    private void writeMetadata(Document doc, Element parent) throws
            SQLException {
        metaData = resultSet.getMetaData();
        // The column_count child comes first, followed by one column element per column.
        Element elem = doc.createElement(XmlTagRegistry.metadataTag);
        int columnCount = metaData.getColumnCount();
        appendTextElement(elem, XmlTagRegistry.columnCountTag, new Integer(
                columnCount).toString());
        elem.appendChild(doc.createTextNode("\n")); // indent
        String catalogName = null;
        String className = null;
        String label = null;
        int displaySize = 0;
        String name = null;
        String typeName = null;
        int precision = 0;
        int scale = 0;
        String schemaName = null;
        String tableName = null;
        int type = 0;
        boolean autoIncrement = false;
        boolean caseSensitive = false;
        boolean currency = false;
        boolean definitelyWritable = false;
        int nullable = 0;
        boolean readOnly = false;
        boolean searchable = false;
        boolean signed = false;
        boolean writable = false;
        // Metadata columns are numbered from 1, so the loop runs 1 through columnCount inclusive.
        for (int i = 1; i < columnCount + 1; i++) {
            Element columnElem = doc.createElement(XmlTagRegistry.columnTag);
            // The flags go on the column element as attributes; their names match the attribute
            // constants in XmlTagRegistry.
            setBooleanAttribute(columnElem, "auto_increment", metaData.
                                isAutoIncrement(i));
            setBooleanAttribute(columnElem, "case_sensitive", metaData.
                                isCaseSensitive(i));
            setBooleanAttribute(columnElem, "currency", metaData.isCurrency(i));
            setBooleanAttribute(columnElem, "definitely_writable",
                                metaData.isDefinitelyWritable(i));
            // isNullable returns an int, one of JDBC's columnNoNulls (0), columnNullable (1) or
            // columnNullableUnknown (2), so it is written as a number.
            setIntAttribute(columnElem, "nullable", metaData.isNullable(i));
            setBooleanAttribute(columnElem, "read_only", metaData.isReadOnly(i));
            setBooleanAttribute(columnElem, "searchable", metaData.isSearchable(i));
            setBooleanAttribute(columnElem, "signed", metaData.isSigned(i));
            setBooleanAttribute(columnElem, "writable", metaData.isWritable(i));
            columnElem.appendChild(doc.createTextNode("\n"));
            // The text children are written in a fixed order: catalog_name, class_name,
            // display_size, label, name, type, type_name, precision, scale, schema_name,
            // table_name.
            catalogName = metaData.getCatalogName(i);
            appendTextElement(columnElem, XmlTagRegistry.catalogNameTag,
                              catalogName);
            className = metaData.getColumnClassName(i);
            appendTextElement(columnElem, XmlTagRegistry.classNameTag, className);
            displaySize = metaData.getColumnDisplaySize(i);
            appendIntElement(columnElem, XmlTagRegistry.displaySizeTag,
                             displaySize);
            label = metaData.getColumnLabel(i);
            appendTextElement(columnElem, XmlTagRegistry.labelTag, label);
            name = metaData.getColumnName(i);
            appendTextElement(columnElem, XmlTagRegistry.nameTag, name);
            // type is an int (VARCHAR, INTEGER,...)
            type = metaData instanceof ColumnMetaData
                    ? ((ColumnMetaData) metaData).getInternalType(i) : metaData.getColumnType(i);
            // This is the driver's internal type code when metaData is a ColumnMetaData, and the
            // java.sql.Types code for any other metadata.
            appendIntElement(columnElem, XmlTagRegistry.typeTag, type);
            typeName = metaData.getColumnTypeName(i);
            appendTextElement(columnElem, XmlTagRegistry.typeNameTag, typeName);
            precision = metaData.getPrecision(i);
            appendIntElement(columnElem, XmlTagRegistry.precisionTag, precision);
            scale = metaData.getScale(i);
            appendIntElement(columnElem, XmlTagRegistry.scaleTag, scale);
            schemaName = metaData.getSchemaName(i);
            appendTextElement(columnElem, XmlTagRegistry.schemaNameTag,
                              schemaName);
            tableName = metaData.getTableName(i);
            appendTextElement(columnElem, XmlTagRegistry.tableNameTag,
                              tableName);
            columnElem.appendChild(doc.createTextNode("\n")); // indent

            elem.appendChild(columnElem);
        }
        parent.appendChild(elem);
        parent.appendChild(doc.createTextNode("\n")); // indent
    }

    private void writeRows(Document doc, Element parent) throws SQLException {
        // Metadata is read again here, so writeRows does not rely on writeMetadata having run
        // first.
        metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        String padding = null;
        String className = null;
        // Only rows after the current cursor position are written. A second generateXml on the
        // same writer finds no rows left unless the cursor was moved back.
        while (resultSet.next()) {
            Element rowElem = doc.createElement(XmlTagRegistry.rowTag);
            // getRow reports the cursor position, which is written as the row_number child.
            int rowNum = resultSet.getRow();
            appendTextElement(rowElem, XmlTagRegistry.rowNumberTag,
                              new Integer(rowNum).toString());
            // This newline goes into the parent before the row element, not after it.
            parent.appendChild(doc.createTextNode("\n")); // indent
            String cellValue = null;
            Object obj = null;
            for (int col = 1; col < columnCount + 1; col++) {
                Element colElem = doc.createElement(XmlTagRegistry.colTag);
                appendIntElement(colElem, XmlTagRegistry.colNumberTag, col);
                // Save away every value as a string...
                className = metaData.getColumnClassName(col);
                // A Timestamp is stored as milliseconds since the epoch, which new Timestamp(long)
                // can turn back into a value. SQL NULL gives null, which becomes an empty element.
                if (className.indexOf("java.sql.Timestamp") != -1) {
                    java.sql.Timestamp ts = resultSet.getTimestamp(col);
                    cellValue = ts == null ? null : new Long(ts.getTime()).toString();
                } else if (className.indexOf("java.lang.Byte") != -1) {
                    // getByte returns 0 for SQL NULL, so a null byte column is written as "0", not
                    // as an empty element.
                    byte byteValue = resultSet.getByte(col);
                    cellValue = new Byte(byteValue).toString();
                } else {
                    // All other columns use their string form; SQL NULL becomes an empty col_value
                    // element.
                    cellValue = resultSet.getString(col);
                }
                appendTextElement(colElem, XmlTagRegistry.colValueTag, cellValue);
                rowElem.appendChild(colElem);
            }
            parent.appendChild(rowElem);
        } // for rows
        int totalRows = parent.getChildNodes().getLength();
        parent.appendChild(doc.createTextNode("\n")); // indent
    }

    // ==========================================
    // resultset
    // + metadata
    // |  + column+
    // + row
    // + col+
    // ==========================================
    private int writeResultSet(Document doc) throws Exception {
        // Returns 0 without building anything if there is no root tag name, and 1 once the tree is
        // attached; generateXml treats anything non-positive as failure.
        String rootName = XmlTagRegistry.resultSetTag;
        if (rootName == null) {
            return 0;
        }
        Element rootElement = doc.createElement(rootName);
        rootElement.appendChild(doc.createTextNode("\n")); // indent
        writeMetadata(doc, rootElement);
        writeRows(doc, rootElement);
        // The root is attached to the document only after the metadata and rows have been built
        // under it.
        doc.appendChild(rootElement);
        return 1;
    }

    public String generateXml() {
        try {
            // Each call starts a new empty document and replaces this writer's previous one.
            document = DocumentBuilderFactory.newInstance().
                              newDocumentBuilder().newDocument();
            prepareDocument(document);
        } catch (ParserConfigurationException pce) {
            // Parser with specified options can't be built
            pce.printStackTrace();
            // No document builder can be made, so no output is possible.
            return null;
        }

        // Main algorithm: walk down the Table, building tags
        // for every visited node.
        try {
            // A non-positive result returns null. An exception is printed and also returns null.
            if (writeResultSet(document) <= 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        StringWriter sw = new StringWriter();
        try {
            // A Transformer created without a stylesheet copies the DOM tree unchanged into the
            // string.
            TransformerFactory.newInstance().newTransformer().transform(
                    new DOMSource(document), new StreamResult(sw));
        } catch (TransformerException ie) {
            // Serialization errors are printed to standard error rather than thrown.
            System.err.println(ie);
            return null;
        }
        return sw.toString();
    }
}
