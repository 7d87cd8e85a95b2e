package com.belnonex.iflow.server.impl.notificationimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.intf.NotificationAgent;

import java.util.Vector;

/**
 * The server's notification agent (svcs.nm): hands each notification the engine pushes to the
 * agents registered for its class (such as the global notification agent) at once, and, with
 * proactive notification on, queues it for the notification engine's push observers.
 */
public class NotificationAgentImpl implements NotificationAgent
{
    private transient NotificationEngine ne;
    private Vector classObservers = new Vector();
    private Vector classes = new Vector();
    private DebugLog dLog = new DebugLog("NotificationAgentImpl");

    public NotificationAgentImpl()
    {
    }

    public NotificationAgentImpl(NotificationEngine ne)
    {
        this.ne = ne;
    }

    public void push(NotificationInfo ni)
    {
        if (DebugLog.TRACE_INF) dLog.prn("push(" + ni.data + ")");
        int eventClass = NotificationEngine.intField(ni.data, "eventClass");
        Object[] observers;
        Object[] observed;
        synchronized (this) {
            observers = classObservers.toArray();
            observed = classes.toArray();
        }
        for (int i = 0; i < observers.length; i++) {
            if (((NotificationClassEnum) observed[i]).value() == eventClass) {
                try {
                    ((NotificationAgent) observers[i]).push(ni);
                } catch (Exception e) {
                    dLog.prn(0, "push: " + e);
                }
            }
        }
        if (ne != null && SystemEnvironment.vTWFServerProactiveNotification)
            ne.notificationObjectQueue.append(ni);
    }

    /** Registers a push observer with the notification engine. */
    public void register(NotificationObserverInfo observerInfo)
    {
        if (ne != null)
            ne.addObserver(observerInfo);
    }

    /** Registers an agent (a NotificationAgent) to be pushed every notification of the class. */
    public synchronized void registerEventClass(Object observer, NotificationClassEnum eventClass)
    {
        classObservers.addElement(observer);
        classes.addElement(eventClass);
    }
}
