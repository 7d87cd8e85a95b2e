/*
 * Runs proactive notification dispatch. Producers append NotificationInfo items to the shared
 * queue, and start launches one daemon thread per configured slot that takes items and calls
 * dispatch. dispatch matches each item's eventClass against the registered observers, applies
 * their AgentWINFE filters, pushes a NotificationEvent and drops an observer whose push fails.
 * With a JMS publisher set, it also publishes once per item. The observer list is guarded by the
 * instance lock and copied first, so pushes to observers happen outside the lock.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationEvent;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.NotificationPushObserver;

import java.io.Serializable;
import java.util.Vector;

/**
 * Proactive notification: the notification agent queues the engine's notifications here, and
 * vTWFServerNotificationDispatcherThreads threads push each one as a NotificationEvent to the
 * observers registered for its class (and to the JMS topic when a publisher is set).
 * NotifyStart/NotifyEnd count the items each thread began and finished (read by the memory
 * monitor).
 */
public class NotificationEngine implements Serializable
{
    public int[] NotifyStart;
    public int[] NotifyEnd;
    public Queue notificationObjectQueue = new Queue();
    public transient JmsPublisher jmsPublisher;

    private transient ServerEnvServices svcs;
    private Vector observers = new Vector();
    private long nextObserverId = 1;
    private DebugLog dLog = new DebugLog("NotificationEngine");

    public NotificationEngine(ServerEnvServices svcs)
    {
        this.svcs = svcs;
        // A negative thread count is raised to zero, which leaves both counter arrays empty and
        // makes start launch no thread.
        int threads = Math.max(0, SystemEnvironment.vTWFServerNotificationDispatcherThreads);
        NotifyStart = new int[threads];
        NotifyEnd = new int[threads];
    }

    /** Adds an observer (NotificationPushObserver in corbaObserver) and gives it its id. */
    public synchronized long addObserver(NotificationObserverInfo info)
    {
        // Ids start at 1 and rise by one per registration under the lock, so no two observers get
        // the same id.
        info.observerId = nextObserverId;
        observers.addElement(info);
        return nextObserverId++;
    }

    public synchronized void removeObserver(Object observer)
    {
        // Walking backwards keeps the remaining indexes valid while removing. Every entry whose
        // observer is that same object, compared by identity, is removed.
        for (int i = observers.size() - 1; i >= 0; i--)
            if (((NotificationObserverInfo) observers.elementAt(i)).corbaObserver == observer)
                observers.removeElementAt(i);
    }

    public void start()
    {
        for (int i = 0; i < NotifyStart.length; i++) {
            final int thread = i;
            Thread t = new Thread("NotificationDispatcher-" + i) {
                public void run() {
                    while (true) {
                        NotificationInfo ni = (NotificationInfo) notificationObjectQueue.remove();
                        // A null from the queue is skipped, and the loop asks for the next item.
                        if (ni == null)
                            continue;
                        // Each counter slot is written only by its own thread; start minus end is
                        // 1 while that thread is inside dispatch.
                        NotifyStart[thread]++;
                        try {
                            dispatch(ni);
                        } catch (Exception e) {
                            dLog.prn(0, "dispatch: " + e);
                        }
                        NotifyEnd[thread]++;
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /** Pushes the notification to every observer of its class whose filters pass it. */
    void dispatch(NotificationInfo ni) throws Exception
    {
        int eventClass = intField(ni.data, "eventClass");
        Object[] all;
        synchronized (this) {
            all = observers.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            NotificationObserverInfo info = (NotificationObserverInfo) all[i];
            // Observers with no class or another class are skipped. An item whose eventClass could
            // not be read gives -1 and matches only an observer whose class value is -1.
            if (info.eventClass == null || info.eventClass.value() != eventClass || !passes(info, ni.data))
                continue;
            // A fresh event is built per observer so that each one carries its own observerId.
            NotificationEvent ne = event(ni, eventClass);
            ne.observerId = info.observerId;
            try {
                ((NotificationPushObserver) info.corbaObserver).push(ne);
            } catch (Exception e) {
                dLog.prn(1, "observer gone, removed: " + e);
                // The loop keeps going over its copied array, so the other observers of this pass
                // are still pushed.
                removeObserver(info.corbaObserver);
            }
        }
        if (jmsPublisher != null)
            jmsPublisher.sendObjectMessage(event(ni, eventClass));
    }

    private static NotificationEvent event(NotificationInfo ni, int eventClass) throws Exception
    {
        NotificationEvent ne = new NotificationEvent();
        ne.eventClass = NotificationClassEnum.from_int(eventClass);
        ne.eventType = intField(ni.data, "eventType");
        ne.data = ni.serializedData;
        return ne;
    }

    private static boolean passes(NotificationObserverInfo info, Object data)
    {
        for (int i = 0; i < info.notificationFilterList.size(); i++) {
            Object filter = info.notificationFilterList.elementAt(i);
            // Only AgentWINFE filters are applied: each rejects data that is not
            // WINotificationData or that its accept refuses, and filters of any other kind let
            // everything through.
            if (filter instanceof AgentWINFE
                    && (!(data instanceof WINotificationData) || !((AgentWINFE) filter).accept((WINotificationData) data)))
                return false;
        }
        return true;
    }

    /** The int field eventClass or eventType of a notification data kind; -1 when it has none. */
    static int intField(Object data, String name)
    {
        try {
            // The field is read by reflection as a public int. A data kind without it, or with a
            // field that cannot be read as an int, gives -1.
            return data.getClass().getField(name).getInt(data);
        } catch (Exception e) {
            return -1;
        }
    }
}
