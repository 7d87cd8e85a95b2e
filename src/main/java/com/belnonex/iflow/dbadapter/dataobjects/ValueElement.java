package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A value as a string with its data type code (0 boolean, 1 string, 2 int, 3 float, 4 long, ...).
 */
public final class ValueElement implements java.io.Serializable
{
    public String value;
    public int type;

    public ValueElement()
    {
    }

    public ValueElement(String value, int type)
    {
        this.value = value;
        this.type = type;
    }
}
