package com.belnonex.iflow.server.impl.metamodel.instancedata;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * The private data of a process instance: its attachments and the ActivityInfo of its
 * activity instances (by activity instance id).
 */
public class ProcessInstancePD implements Serializable
{
    public NameValueSet attachments = new NameValueSet();
    public Hashtable processInfo = new Hashtable();

    public ProcessInstancePD()
    {
    }

    public static String convertToXML(ProcessInstancePD pd) throws PrivateDataException
    {
        return PrivateDataXML.toXML(pd);
    }

    public static Object convertFromXML(String xml) throws PrivateDataException
    {
        return PrivateDataXML.fromXML(xml);
    }
}
