package com.belnonex.iflow.server.impl.notificationimpl;

import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import java.io.Serializable;
import java.util.Vector;

/**
 * An observer's registration with the notification agent: the class of events it wants, the
 * filters an event has to pass and the observer to push to.
 */
public class NotificationObserverInfo implements Serializable
{
    public NotificationClassEnum eventClass;
    public Vector notificationFilterList = new Vector();
    public Object corbaObserver;
    public int observerType;
    /** The id NotificationEngine.addObserver gave this registration. */
    public long observerId;

    public NotificationObserverInfo()
    {
    }
}
