package com.belnonex.iflow.server.dataobjects;

/**
 * A notification event as it reaches an observer: the observer it is for and the serialized
 * notification data.
 */
public final class NotificationEvent implements java.io.Serializable
{
    public long observerId;
    public NotificationClassEnum eventClass;
    public int eventType;
    public byte[] data;

    public NotificationEvent()
    {
    }
}
