package com.belnonex.iflow.common.server.privatedata.timers;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

/**
 * The private data of a process timer definition.
 */
public class ProcessTimer extends Timer
{
    public static ProcessTimer convertPTFromXML(String xml) throws PrivateDataException
    {
        return (ProcessTimer) convertFromXML(xml);
    }
}
