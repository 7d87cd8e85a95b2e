/*
 * Carries the details of a process-definition change (id, label, owner, state and major/minor
 * version), and toString lists them all for logging.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A change of a process definition.
 */
public class PDNotificationData extends NotificationData
{
    public int eventClass;
    public long procDefId;
    public String procDefLabel;
    public String procDefOwner;
    public int procDefState;
    public int procDefMajorVersion;
    public int procDefMinorVersion;

    public PDNotificationData()
    {
    }

    public String toString()
    {
        // eventType is inherited from NotificationData and printed first. A null label or owner
        // appears as the text "null".
        return "PDNotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "procDefId=" + procDefId + ", " + "procDefLabel=" + procDefLabel + ", " + "procDefOwner=" + procDefOwner + ", " + "procDefState=" + procDefState + ", " + "procDefMajorVersion=" + procDefMajorVersion + ", " + "procDefMinorVersion=" + procDefMinorVersion + "]";
    }
}
