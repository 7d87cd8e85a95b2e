package com.belnonex.iflow.webservices;

/**
 * One user data item (UDA) of a process as the web services return it: name, type and value.
 * A bean, so Axis maps it as {urn:ifws}UdaStruct with its bean (de)serializers.
 */
public class UdaStruct implements java.io.Serializable
{
    private String name;
    private String type;
    private String value;

    public UdaStruct()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
