package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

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

    /**
     * The serialized form that observers read back with an ObjectInputStream.
     */
    public static byte[] convertToByteArray(SQNotificationData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(data);
        oos.close();
        return bos.toByteArray();
    }

    public String toString()
    {
        return "SQNotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "procDefId=" + procDefId + ", " + "procInstId=" + procInstId + ", " + "sequenceId=" + sequenceId + ", " + "objectType=" + objectType + "]";
    }
}
