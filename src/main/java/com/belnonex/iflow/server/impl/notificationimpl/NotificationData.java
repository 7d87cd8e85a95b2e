package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base of the notification data kinds: the event type every kind carries (the dispatchers read it
 * before they look at the kind); the client stamps receivedTime when it takes one in.
 */
public class NotificationData implements Serializable
{
    public int eventType;

    public long receivedTime;

    /**
     * The serialized form that observers read back with an ObjectInputStream; each kind is
     * converted by this one method (PDNotificationData.convertToByteArray(nd) and so on).
     */
    public static byte[] convertToByteArray(NotificationData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(data);
        oos.close();
        return bos.toByteArray();
    }
}
