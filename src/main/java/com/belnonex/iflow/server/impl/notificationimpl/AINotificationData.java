package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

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

    /**
     * The serialized form that observers read back with an ObjectInputStream.
     */
    public static byte[] convertToByteArray(AINotificationData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(data);
        oos.close();
        return bos.toByteArray();
    }

    public String toString()
    {
        return "AINotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "activityInstanceId=" + activityInstanceId + ", " + "processInstanceId=" + processInstanceId + ", " + "activityInstanceState=" + activityInstanceState + "]";
    }
}
