package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.Serializable;

/**
 * One notification on its way from the engine to the notification agent: the data object
 * and its serialized form.
 */
public class NotificationInfo implements Serializable
{
    public NotificationData data;
    public byte[] serializedData;

    public NotificationInfo()
    {
    }
}
