package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.Serializable;

/**
 * Base of the notification data kinds: the event type every kind carries (the dispatchers read it
 * before they look at the kind); the client stamps receivedTime when it takes one in.
 */
public class NotificationData implements Serializable
{
    public int eventType;

    public long receivedTime;
}
