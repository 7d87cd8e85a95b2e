package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationObserverInfo;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server's notification agent: takes the engine's notifications and hands them to the
 * observers registered for their class.
 */
public interface NotificationAgent extends Remote
{
    public void push(NotificationInfo ni) throws RemoteException;

    public void register(NotificationObserverInfo observerInfo) throws RemoteException;

    public void registerEventClass(Object observer, NotificationClassEnum eventClass) throws RemoteException;
}
