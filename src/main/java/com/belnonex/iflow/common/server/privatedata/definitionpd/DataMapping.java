package com.belnonex.iflow.common.server.privatedata.definitionpd;

import java.io.Serializable;
import java.util.Vector;

/**
 * The data mappings of a sub-process or chained process node (DataMappingElements).
 */
public class DataMapping implements Serializable
{
    public Vector dataMappingElements = new Vector();

    public DataMapping()
    {
    }

    public DataMapping(Vector dataMappingElements)
    {
        this.dataMappingElements = dataMappingElements;
    }

    public Vector getDataMappingElements()
    {
        return dataMappingElements;
    }
}
