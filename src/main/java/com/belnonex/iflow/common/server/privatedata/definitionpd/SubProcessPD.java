/*
 * Holds a sub-process node's data mapping and round-trips it through the reflective XML form of
 * PrivateDataXML.
 */
package com.belnonex.iflow.common.server.privatedata.definitionpd;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import java.io.Serializable;

/**
 * The private data of a sub-process node definition: its data mapping.
 */
public class SubProcessPD implements Serializable
{
    public DataMapping dataMapping = new DataMapping();

    public DataMapping getDataMapping()
    {
        return dataMapping;
    }

    /**
     * The XML records the class name, so output of convertToXML comes back as a SubProcessPD; the
     * caller must cast the Object.
     */
    public static Object convertFromXML(String xml) throws PrivateDataException
    {
        return PrivateDataXML.fromXML(xml);
    }

    public static String convertToXML(SubProcessPD pd) throws PrivateDataException
    {
        return PrivateDataXML.toXML(pd);
    }
}
