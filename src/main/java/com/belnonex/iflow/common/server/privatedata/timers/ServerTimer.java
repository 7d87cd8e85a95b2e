package com.belnonex.iflow.common.server.privatedata.timers;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

/**
 * The private data of a server timer definition.
 */
public class ServerTimer extends Timer
{
    public static ServerTimer convertSTFromXML(String xml) throws PrivateDataException
    {
        return (ServerTimer) convertFromXML(xml);
    }
}
