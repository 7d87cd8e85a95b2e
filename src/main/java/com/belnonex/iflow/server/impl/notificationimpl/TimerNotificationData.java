/*
 * Holds the sender, recipients, subject and body of a timer-sent mail. toString prints all of
 * them, the whole body included, after the inherited eventType.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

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

    public String toString()
    {
        return "TimerNotificationData[" + "eventType=" + eventType + ", " + "mailFrom=" + mailFrom + ", " + "mailTo=" + mailTo + ", " + "ccTo=" + ccTo + ", " + "bccTo=" + bccTo + ", " + "subject=" + subject + ", " + "body=" + body + "]";
    }
}
