package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import java.rmi.RemoteException;

/**
 * What the access controllers of definitions and instances share: the read and write
 * transactions of one element, its enactment lock and the size it takes in memory.
 */
public interface TWFElementAccess
{
    public TWFTransaction getTxnForReadOp();

    public TWFTransaction getTxnForReadOp(String _context);

    public TWFTransaction getTxnForReadOp(String _context, boolean isServerRequest);

    public TWFTransaction getTxnForEnactment();

    public TWFTransaction getTxnForEnactment(String _context);

    public TWFTransaction getTxnForWriteOp(String _context) throws ServerOperationFailed, RemoteException;

    public void lockForEdit(String _context) throws ServerOperationFailed, RemoteException;

    public void commitEdit(String _context) throws ServerOperationFailed, RemoteException;

    public void cancelEdit(String _context) throws ServerOperationFailed, RemoteException;

    public boolean isLockedForEdit() throws ServerOperationFailed, RemoteException;

    public void setReadTxn(TWFTransaction txn);

    public void setWriteTxn(TWFTransaction txn);

    public boolean unlockForEnactment();

    public long getTWFElementAccessSize();
}
