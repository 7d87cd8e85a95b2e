package com.belnonex.iflow.common.server.privatedata.timers;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

/**
 * The private data of an activity timer definition.
 */
public class ActivityTimer extends Timer
{
    public static ActivityTimer convertATFromXML(String xml) throws PrivateDataException
    {
        return (ActivityTimer) convertFromXML(xml);
    }
}
