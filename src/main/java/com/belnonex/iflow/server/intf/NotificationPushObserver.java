package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.server.dataobjects.NotificationEvent;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An observer to which the server pushes notification events.
 */
public interface NotificationPushObserver extends Remote
{
    public void push(NotificationEvent ne) throws RemoteException;
}
