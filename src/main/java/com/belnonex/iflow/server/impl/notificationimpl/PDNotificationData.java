package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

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

    /**
     * The serialized form that observers read back with an ObjectInputStream.
     */
    public static byte[] convertToByteArray(PDNotificationData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(data);
        oos.close();
        return bos.toByteArray();
    }

    public String toString()
    {
        return "PDNotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "procDefId=" + procDefId + ", " + "procDefLabel=" + procDefLabel + ", " + "procDefOwner=" + procDefOwner + ", " + "procDefState=" + procDefState + ", " + "procDefMajorVersion=" + procDefMajorVersion + ", " + "procDefMinorVersion=" + procDefMinorVersion + "]";
    }
}
