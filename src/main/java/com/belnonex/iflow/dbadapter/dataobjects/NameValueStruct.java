package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A named value (user defined attribute).
 */
public final class NameValueStruct implements java.io.Serializable
{
    public String name;
    public ValueElement ve;

    public NameValueStruct()
    {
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
