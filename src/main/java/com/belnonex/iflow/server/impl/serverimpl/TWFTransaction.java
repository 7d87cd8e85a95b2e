package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import java.io.Serializable;

/**
 * Base of the definition and instance transactions: the state of one element read from the
 * database, with the adapter and the connection it is read and written through.
 */
public abstract class TWFTransaction implements Serializable
{
    public transient DbAdapter dbAdapter;
    public transient DbConnection dbConnection;

    public TWFTransaction()
    {
    }

    public abstract void startTransaction() throws ServerOperationFailed;

    public abstract void commitTransaction() throws ServerOperationFailed;

    public abstract void cancelTransaction() throws ServerOperationFailed;

    public abstract TWFTransaction cloneTransaction() throws ServerOperationFailed;
}
