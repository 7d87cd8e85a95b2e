package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A list of server elements read in rows (work items, instances, history).
 */
public interface TWFElementIterator extends Remote
{
    public IteratorElement[] getNextN(int n) throws RemoteException, ServerOperationFailed;
}
