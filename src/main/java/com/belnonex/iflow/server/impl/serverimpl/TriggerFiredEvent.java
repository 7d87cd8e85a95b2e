package com.belnonex.iflow.server.impl.serverimpl;

import java.util.EventObject;

/**
 * What a trigger script did: started a process instance, or made a choice on an activity.
 */
public class TriggerFiredEvent extends EventObject
{
    public long processInstanceId;
    public long activityInstanceId = -1;
    public String choice;

    public TriggerFiredEvent(Object source, long processInstanceId)
    {
        super(source);
        this.processInstanceId = processInstanceId;
    }

    public TriggerFiredEvent(Object source, long processInstanceId, long activityInstanceId, String choice)
    {
        this(source, processInstanceId);
        this.activityInstanceId = activityInstanceId;
        this.choice = choice;
    }
}
