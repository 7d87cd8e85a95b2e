package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A named value (user defined attribute).
 */
public final class NameValueStruct implements java.io.Serializable
{
    public String name;
    public ValueElement ve;

    /** Callers fill in ve's fields, so it is there from the start. */
    public NameValueStruct()
    {
        ve = new ValueElement();
    }

    public NameValueStruct(String name, ValueElement ve)
    {
        this.name = name;
        this.ve = ve;
    }

    public NameValueStruct(NameValueStruct other)
    {
        this(other.name, other.ve);
    }
}
