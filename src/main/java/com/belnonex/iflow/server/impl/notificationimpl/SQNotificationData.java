package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A new sequence id of a process instance or definition, by which clients see that
 * their copy is stale.
 */
public class SQNotificationData extends NotificationData
{
    public int eventClass;
    public long procDefId;
    public long procInstId;
    public int sequenceId;
    public int objectType;

    public SQNotificationData()
    {
    }

    public String toString()
    {
        return "SQNotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "procDefId=" + procDefId + ", " + "procInstId=" + procInstId + ", " + "sequenceId=" + sequenceId + ", " + "objectType=" + objectType + "]";
    }
}
