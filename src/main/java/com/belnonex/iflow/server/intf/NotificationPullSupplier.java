package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.server.dataobjects.NotificationEvent;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A supplier from which a client pulls its notification events.
 */
public interface NotificationPullSupplier extends Remote
{
    /** The events pushed to this supplier since the last pull, oldest first. */
    public NotificationEvent[] pullEvents() throws RemoteException;
}
