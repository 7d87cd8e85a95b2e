/*
 * Buffers notification events pushed by the notification engine until a client fetches them in a
 * batch. The constructor registers this one object as a type-1 observer once for each notification
 * class. push appends under the object's lock, and pullEvents drains under the same lock, so each
 * event is returned by at most one pull. Without a notification engine nothing registers and the
 * buffer stays empty.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationEvent;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.NotificationPullSupplier;
import com.belnonex.iflow.server.intf.NotificationPushObserver;

import java.util.Vector;

/**
 * A client's pull supplier: observes every notification class through the notification engine
 * and keeps the events until the client pulls them.
 */
public class NotificationPullSupplierImpl implements NotificationPullSupplier, NotificationPushObserver
{
    private Vector events = new Vector();

    public NotificationPullSupplierImpl(ServerEnvServices svcs)
    {
        if (svcs.ne == null)
            return;
        NotificationClassEnum[] all = NotificationClassEnum.values();
        for (int i = 0; i < all.length; i++) {
            NotificationObserverInfo info = new NotificationObserverInfo();
            info.eventClass = all[i];
            info.corbaObserver = this;
            info.observerType = 1;
            svcs.ne.addObserver(info);
        }
    }

    public synchronized void push(NotificationEvent ne)
    {
        events.addElement(ne);
    }

    public synchronized NotificationEvent[] pullEvents()
    {
        // Copying and clearing happen in one synchronized call, so no push can land between them
        // and be lost. An empty buffer yields a zero-length array, never null.
        NotificationEvent[] out = new NotificationEvent[events.size()];
        events.copyInto(out);
        events.removeAllElements();
        return out;
    }
}
