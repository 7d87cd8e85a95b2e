/*
 * Carries the notification data for a change of an activity instance: its class, the ids of the
 * activity and process instance and the instance state, alongside the inherited eventType that
 * toString also prints.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A change of an activity instance.
 */
public class AINotificationData extends NotificationData
{
    public int eventClass;
    public long activityInstanceId;
    public long processInstanceId;
    public int activityInstanceState;

    public AINotificationData()
    {
    }

    public String toString()
    {
        return "AINotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "activityInstanceId=" + activityInstanceId + ", " + "processInstanceId=" + processInstanceId + ", " + "activityInstanceState=" + activityInstanceState + "]";
    }
}
