package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * A mail that a timer's send-mail task sends.
 */
public class TimerNotificationData extends NotificationData
{
    public String mailFrom;
    public String mailTo;
    public String ccTo;
    public String bccTo;
    public String subject;
    public String body;

    public TimerNotificationData()
    {
    }

    /**
     * The serialized form that observers read back with an ObjectInputStream.
     */
    public static byte[] convertToByteArray(TimerNotificationData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(data);
        oos.close();
        return bos.toByteArray();
    }

    public String toString()
    {
        return "TimerNotificationData[" + "eventType=" + eventType + ", " + "mailFrom=" + mailFrom + ", " + "mailTo=" + mailTo + ", " + "ccTo=" + ccTo + ", " + "bccTo=" + bccTo + ", " + "subject=" + subject + ", " + "body=" + body + "]";
    }
}
