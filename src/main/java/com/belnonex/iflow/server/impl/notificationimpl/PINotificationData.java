/*
 * Carries the details of a process-instance change (id, label, owner, initiator, state and
 * priority), and toString lists them all for logging.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A change of a process instance.
 */
public class PINotificationData extends NotificationData
{
    public int eventClass;
    public long procInstId;
    public String procInstLabel;
    public String procInstOwner;
    public int procInstState;
    public String procInstInitiator;
    public int priority;

    public PINotificationData()
    {
    }

    public String toString()
    {
        // eventType is inherited from NotificationData and printed first. Null strings appear as
        // "null".
        return "PINotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "procInstId=" + procInstId + ", " + "procInstLabel=" + procInstLabel + ", " + "procInstOwner=" + procInstOwner + ", " + "procInstState=" + procInstState + ", " + "procInstInitiator=" + procInstInitiator + ", " + "priority=" + priority + "]";
    }
}
