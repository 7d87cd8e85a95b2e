package com.belnonex.iflow.webservices;

/**
 * One entry of the lists the web services return (plans, processes, work items): its name and id.
 * A bean, so Axis maps it as {urn:ifws}ObjList with its bean (de)serializers.
 */
public class ObjList implements java.io.Serializable
{
    private String name;
    private long id;

    public ObjList()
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

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }
}
