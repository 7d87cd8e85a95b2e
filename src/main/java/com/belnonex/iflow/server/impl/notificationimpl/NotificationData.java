package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.Serializable;

/**
 * Base of the notification data kinds; the client stamps receivedTime when it takes one in.
 */
public class NotificationData implements Serializable
{
    public long receivedTime;
}
