package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.DataItemRef;

/**
 * A data item of a plan or process instance; type names map to the server's type codes
 * (0 BOOLEAN, 1 STRING, 2 INTEGER, 3 FLOAT, 4 LONG, 8 BIGDECIMAL, 9 DATE).
 */
public class DataItemRefImpl implements DataItemRef
{
    static final String[] TYPE_NAMES = { "BOOLEAN", "STRING", "INTEGER", "FLOAT", "LONG", null, null, null, "BIGDECIMAL", "DATE" };

    String name;
    String type;
    String value;
    boolean modified;

    public DataItemRefImpl(String name, String type, String value)
    {
        this.name = name;
        this.type = type == null ? "STRING" : type.toUpperCase();
        this.value = value;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    public String getType() { return type; }

    public void setValue(String value)
    {
        this.value = value;
        modified = true;
    }

    /** The server's type code of a type name; an unknown name is a string (1). */
    public static int typeCode(String type)
    {
        for (int i = 0; i < TYPE_NAMES.length; i++)
            if (TYPE_NAMES[i] != null && TYPE_NAMES[i].equalsIgnoreCase(type))
                return i;
        return 1;
    }

    public static String typeName(int code)
    {
        return (code >= 0 && code < TYPE_NAMES.length && TYPE_NAMES[code] != null) ? TYPE_NAMES[code] : "STRING";
    }
}
