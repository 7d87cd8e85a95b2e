package com.belnonex.iflow.common.server.privatedata.timers;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import java.io.Serializable;

/**
 * The private data of a timer definition: when it fires (timeSpec) and what it then does
 * (tasks: script, Java action set, mail, escalate, complete).
 */
public class Timer implements Serializable
{
    public TimerTimeSpec timeSpec;
    public Object[] tasks = new Object[0];

    public static String convertToXML(Timer timer) throws PrivateDataException
    {
        return PrivateDataXML.toXML(timer);
    }

    static Timer convertFromXML(String xml) throws PrivateDataException
    {
        return (Timer) PrivateDataXML.fromXML(xml);
    }
}
