package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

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

    /**
     * The serialized form that observers read back with an ObjectInputStream.
     */
    public static byte[] convertToByteArray(PINotificationData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(data);
        oos.close();
        return bos.toByteArray();
    }

    public String toString()
    {
        return "PINotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "procInstId=" + procInstId + ", " + "procInstLabel=" + procInstLabel + ", " + "procInstOwner=" + procInstOwner + ", " + "procInstState=" + procInstState + ", " + "procInstInitiator=" + procInstInitiator + ", " + "priority=" + priority + "]";
    }
}
