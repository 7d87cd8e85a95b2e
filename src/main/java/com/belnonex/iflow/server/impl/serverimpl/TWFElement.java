package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import java.rmi.RemoteException;

/**
 * A server element that the life cycle controller caches: a process definition or instance,
 * known by its type and id. The remote definition and instance interfaces extend it.
 */
public interface TWFElement
{
    public TWFElementTypeEnum getTWFElementType() throws RemoteException;

    public long getTWFElementId() throws RemoteException;
}
