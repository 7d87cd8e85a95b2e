package com.belnonex.iflow.server.intf;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A logged-in client's agent on the server. The memory monitor checks its heartbeat
 * (isAlive, then setPulse(false)) and logs out agents whose client stopped calling.
 */
public interface UserAgent extends Remote
{
    public long getClientId() throws RemoteException;

    public String getUserName() throws RemoteException;

    public boolean isAlive() throws RemoteException;

    public void setPulse(boolean pulse) throws RemoteException;

    public void logout() throws RemoteException;
}
