package com.belnonex.iflow.common.server.privatedata.definitionpd;

import java.io.Serializable;

/**
 * One data item mapping between a process and its sub-process (or chained process): copied
 * into the target at start when fromSource, back to the source at the end when fromTarget.
 */
public class DataMappingElement implements Serializable
{
    public String sourceDataSetElementName;
    public String targetDataSetElementName;
    public boolean fromSource;
    public boolean fromTarget;

    public DataMappingElement()
    {
    }
}
