package com.belnonex.iflow.server.intf;

import java.rmi.Remote;

/**
 * A supplier from which a client pulls its notification events.
 */
public interface NotificationPullSupplier extends Remote
{
}
