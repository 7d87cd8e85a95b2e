package com.belnonex.iflow.ddframework.intf;

import com.belnonex.iflow.common.exceptions.DdfOperationFailed;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the DD framework adapter: logs users in against the directory.
 */
public interface DdFramework extends Remote {

    /**
     * Returns a non-zero client id for a good user name and password, 0 for a bad one.
     */
    public long login(String userName, String password)
    throws RemoteException, DdfOperationFailed;
}
