package com.belnonex.iflow.server.dataobjects;

/**
 * One data mapping between a parent process and a sub-process data item.
 */
public final class MapElement implements java.io.Serializable
{
    public String sourceDataSetElementName;
    public String targetDataSetElementName;
    public boolean fromSource;
    public boolean fromTarget;

    public MapElement()
    {
    }
}
