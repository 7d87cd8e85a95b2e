/*
 * Maps the tag names of the result-set and command XML layouts to integer ids and back. The names
 * are constants that RowSetXmlWriter uses when it builds elements. Result-set ids run from 1 to
 * 29, command ids from 100 to 105, and 200 marks text nodes. The two lookup tables are static but
 * filled only by the constructor. Until one instance has been created, idOf returns 0 and nameOf
 * returns null for every input; each later instance registers the same pairs again.
 */
package com.seldabex.jturbo.rowset;

import java.util.Hashtable;

class XmlTagRegistry {
    /**
     * Static, so every instance and both static lookups share the same tables.
     */
    private static Hashtable nameToId = new Hashtable();
    private static Hashtable idToName = new Hashtable();

    // root elements
    static final String resultSetDtd = "resultset.dtd";
    /**
     * Name of the root element that RowSetXmlWriter.writeResultSet creates.
     */
    static final String resultSetTag = "resultset";
    static final String commandDtd = "command.dtd";
    static final String commandTag = "command";

    // resultset
    static final String metadataTag = "metadata";
    static final String columnCountTag = "column_count";
    static final String columnTag = "column";
    static final String catalogNameTag = "catalog_name";
    static final String classNameTag = "class_name";
    static final String displaySizeTag = "display_size";
    static final String labelTag = "label";
    static final String nameTag = "name";
    static final String typeTag = "type"; // VARCHAR, INTEGER, ...
    static final String typeNameTag = "type_name"; // for vendor specific types
    static final String precisionTag = "precision";
    static final String scaleTag = "scale";
    static final String schemaNameTag = "schema_name"; // schema that a table belongs to
    static final String tableNameTag = "table_name";
    /**
     * RowSetXmlWriter writes these flags as attributes using literal strings equal to these
     * values.
     */
    static final String autoIncrementTag = "auto_increment";
    static final String caseSensitiveTag = "case_sensitive";
    static final String currencyTag = "currency";
    static final String definitelyWritableTag = "definitely_writable";
    static final String nullableTag = "nullable";
    static final String readOnlyTag = "read_only";
    static final String searchableTag = "searchable";
    static final String signedTag = "signed";
    static final String writableTag = "writable";

    static final String rowTag = "row";
    static final String rowNumberTag = "row_number";
    static final String colTag = "col";
    static final String colNumberTag = "col_number";
    static final String colValueTag = "col_value";

    // Command
    static final String sqlTag = "sql";
    static final String paramTag = "param";
    static final String indexTag = "index";
    static final String paramTypeTag = "type";
    static final String valueTag = "value";

    // Special tags
    static final String textNodeTag = "#text";

    // resultset
    static final int kindNone = 0;
    static final int kindResultSet = 1;
    static final int kindMetadata = 2;
    static final int kindColumnCount = 3;
    static final int kindColumn = 4;
    static final int kindCatalogName = 5;
    static final int kindClassName = 6;
    static final int kindDisplaySize = 7;
    static final int kindLabel = 8;
    static final int kindName = 9;
    static final int kindType = 10;
    static final int kindTypeName = 11;
    static final int kindPrecision = 12;
    static final int kindScale = 13;
    static final int kindSchemaName = 14;
    static final int kindTableName = 15;
    static final int kindAutoIncrement = 16;
    static final int kindCaseSensitive = 17;
    static final int kindCurrency = 18;
    static final int kindDefinitelyWritable = 19;
    static final int kindNullable = 20;
    static final int kindReadOnly = 21;
    static final int kindSearchable = 22;
    static final int kindSigned = 23;
    static final int kindWritable = 24;
    static final int kindRow = 25;
    static final int kindRowNumber = 26;
    static final int kindCol = 27;
    static final int kindColValue = 28;
    static final int kindColNumber = 29;

    // Command
    static final int kindCommand = 100;
    static final int kindSql = 101;
    static final int kindParam = 102;
    static final int kindIndex = 103;
    static final int kindParamType = 104;
    static final int kindValue = 105;

    // Special id's
    static final int kindText = 200; // Text node

    /**
     * Registers each tag with its id; the static lookups depend on this having run at least once.
     */
    public XmlTagRegistry() {
        register(resultSetTag, kindResultSet);
        register(metadataTag, kindMetadata);
        register(columnCountTag, kindColumnCount);
        register(columnTag, kindColumn);
        register(catalogNameTag, kindCatalogName);
        register(classNameTag, kindClassName);
        register(displaySizeTag, kindDisplaySize);
        register(labelTag, kindLabel);
        register(nameTag, kindName);
        register(typeTag, kindType);
        register(typeNameTag, kindTypeName);
        register(precisionTag, kindPrecision);
        register(scaleTag, kindScale);
        register(schemaNameTag, kindSchemaName);
        register(tableNameTag, kindTableName);
        register(autoIncrementTag, kindAutoIncrement);
        register(caseSensitiveTag, kindCaseSensitive);
        register(currencyTag, kindCurrency);
        register(definitelyWritableTag, kindDefinitelyWritable);
        register(nullableTag, kindNullable);
        register(readOnlyTag, kindReadOnly);
        register(searchableTag, kindSearchable);
        register(signedTag, kindSigned);
        register(writableTag, kindWritable);
        register(rowTag, kindRow);
        register(rowNumberTag, kindRowNumber);
        register(colTag, kindCol);
        register(colNumberTag, kindColNumber);
        register(colValueTag, kindColValue);

        register(commandTag, kindCommand);
        register(sqlTag, kindSql);
        register(paramTag, kindParam);
        register(indexTag, kindIndex);
        // paramTypeTag has the same text "type" as typeTag, so this later registration replaces it
        // in nameToId. idOf("type") returns 104, while idToName still maps both 10 and 104 to
        // "type".
        register(paramTypeTag, kindParamType);
        register(valueTag, kindValue);

        // "#text" is the DOM node name of text nodes, so a tree walker can look up text children
        // like elements.
        register(textNodeTag, kindText);
    }

    private void register(String tag, int id) {
        Integer intObj = new Integer(id);
        // A tag or id registered twice keeps only its last pairing in each table.
        nameToId.put(tag, intObj);
        idToName.put(intObj, tag);
    }

    public static int idOf(String tag) {
        // An unregistered tag yields 0, the same value as kindNone.
        int id = 0;
        Integer intObj = (Integer) nameToId.get(tag);
        if (intObj != null) {
            id = intObj.intValue();
        }
        return id;
    }

    public static String nameOf(int id) {
        String tag = null;
        Integer intObj = new Integer(id);
        // An unregistered id yields null.
        tag = (String) idToName.get(intObj);
        return tag;
    }
}
