package com.belnonex.iflow.server.impl.definitionsimpl;

import com.belnonex.iflow.common.ByteSizeCounter;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.common.SrvrUtils;
import com.belnonex.iflow.server.impl.serverimpl.TWFElementAccess;
import com.belnonex.iflow.server.impl.serverimpl.TWFTransaction;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Controller for accessing PD version - holds edit - enactment locks.
 */
public class DPDAccessController implements TWFElementAccess, Serializable
{
    //**** Class and instance variables ****

    // Used for the EDIT lock obtained with lockForEdit().
    private String lockingContext;
    private String lockingClientId;
    private boolean isLockedForEdit;

    // Used for the ENACTMENT lock.
    private boolean isLockedForEnactment;

    private DebugLog dLog;

    // Embodies the read snapshot.
    public transient TWFTransaction readTxn;

    // Embodies the updated snapshot following lockForEdit(), in the form of a clone of the read snapshot.
    public transient TWFTransaction writeTxn;

    // Services available.
    private ServerEnvServices svcs;


    // Get the defined edit context for a given client.
    public TWFTransaction getTxnForWriteOp(String _context)
    {
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForWriteOp(_context)");

        // Null means the edit lock is not held or this context's client is not the holder. With
        // the lock held, a null context throws NullPointerException at equals.
        if(!isLockedForEdit || !
           SrvrUtils.getClientIDFromContext(_context).equals(lockingClientId))
        {
            // For this client, no transaction could be found.
            return null;
        }
        else
        {
            // Return the write transaction set at lockForEdit.
            return writeTxn;
        }
    }

    // Get the defined read-only context for a given client.
    public TWFTransaction getTxnForReadOp(String _context)
    {
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForReadOp(_context)");

        return getTxnForReadOp(_context, false);
    }

    // Get the defined enactment (read-only) context.
    public TWFTransaction getTxnForEnactment()
    {
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForEnactment()");

        return readTxn;
    }

    // ProcessDefinition version lockForEdit; this is an exclusive lock per ProcessDefinition.
    public synchronized void lockForEdit(String _context)
    throws ServerOperationFailed, RemoteException
    {
        if (DebugLog.TRACE_INF) dLog.prn("lockForEdit("+_context+")");

        if(isLockedForEnactment || isLockedForEdit)
        {
            // lockForEnactment never records a locking context, so a held enactment lock always
            // ends here with 10200. There is no context whose logon state could be checked.
            if(lockingContext==null || lockingContext.length()<=0)
            {
                ServerOperationFailed sof = new ServerOperationFailed(10200, "ProcDef already locked for Enactment/Edit by "+lockingClientId);
                dLog.prn(0, "lockForEdit: "+sof);
                throw sof;
            }

            // Give back the locks if the lock holder is no longer logged on.
            if(svcs.au.getClientNameIdSetFromContext(lockingContext).equals(","))
            {
                dLog.prn(1, "ProcDef lockholder "+lockingClientId+" no longer logged on - will give back edit locks.");
                isLockedForEdit = false;
                isLockedForEnactment = false;
            }
            else
            {
                ServerOperationFailed sof = new ServerOperationFailed(10200, "ProcDef already locked for Enactment/Edit by "+lockingClientId);
                dLog.prn(0, "lockForEdit: "+sof);
                throw sof;
            }
        }

        // The null check can only fail for a null context. lockingClientId is overwritten before
        // the check, so a failed call leaves it null.
        lockingClientId = SrvrUtils.getClientIDFromContext(_context);
        if(lockingClientId == null)
        {
            // No client id for this context.
            ServerOperationFailed sof = new ServerOperationFailed(10041, _context);
            dLog.prn(0, "lockForEdit: "+sof);
            throw sof;
        }
        isLockedForEdit = true;
        lockingContext = _context;
        lockingClientId = SrvrUtils.getClientIDFromContext(_context);

        // Take a snapshot of the read transaction and set as the write transaction.
        writeTxn = readTxn.cloneTransaction();
    }

    // Release the ProcessDefinition edit lock, commit any edits and update the read snapshot to reflect the edits.
    public synchronized void commitEdit(String _context)
    throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("commitEdit("+_context+")");

        // Without a valid edit lock the request is only logged and ignored.
        if (!isLockedForEdit || lockingClientId==null)
        {
            dLog.prn(1, "commitEdit request from "+_context+" ignored. Invalid lock state("+isLockedForEdit+") or lockingClientId("+lockingClientId+")");
            return;
        }
        else if(!SrvrUtils.getClientIDFromContext(_context).equals(lockingClientId))
        {
            // Another client's commit fails with 10019 and leaves the lock and writeTxn as they
            // were.
            ServerOperationFailed sof = new ServerOperationFailed(10019, lockingClientId);
            dLog.prn(0, "commitEdit: "+sof);
            throw sof;
        }

        // Commit any changes and set the new transaction as the read transaction.
        writeTxn.commitTransaction();

        // This runs only after commitTransaction returns. If the commit throws, the lock stays
        // held and writeTxn is kept.
        isLockedForEdit = false;
        lockingClientId = null;

        // Update the read transaction to reflect the committed changes.
        readTxn = writeTxn;
        // Clearing writeTxn ensures a later getTxnForWriteOp cannot hand out the committed
        // transaction.
        writeTxn = null;
    }

    // Release the ProcessDefinition edit lock, and delete any updates saved for later commit.
    public synchronized void cancelEdit(String _context)
    throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("cancelEdit(_context)");

        // The caller is not compared with the holder, so any context releases the edit lock and
        // discards the edits. lockingContext is left as it was.
        isLockedForEdit = false;
        lockingClientId = null;

        // Discard any changes by clearing the write transaction variable.
        writeTxn = null;
    }

    public synchronized boolean isLockedForEdit()
    throws ServerOperationFailed, RemoteException
    {
        // Give back the edit lock if the lock holder is no longer logged on.
        if(isLockedForEdit && lockingContext!=null && lockingContext.length()>0)
        {
            // The edit flag, holder id and write transaction are cleared here. lockForEdit clears
            // both flags in the same situation.
            if(svcs.au.getClientNameIdSetFromContext(lockingContext).equals(","))
            {
                dLog.prn(1, "ProcDef lockholder "+lockingClientId+" no longer logged on - will give back edit lock.");
                isLockedForEdit = false;
                lockingClientId = null;
                writeTxn = null;
            }
        }
        return isLockedForEdit;
    }

    public void setWriteTxn(TWFTransaction txn)
    {
        if (DebugLog.TRACE_INF) dLog.prn("setWriteTxn()");

        writeTxn = txn;
    }

    public void setReadTxn(TWFTransaction txn)
    {
        if (DebugLog.TRACE_INF) dLog.prn("setReadTxn()");

        readTxn = txn;
    }

    // ProcessDefinition version lockForEnactment; fails while the edit lock is held.
    public synchronized boolean lockForEnactment()
    {
        if (DebugLog.TRACE_INF) dLog.prn("lockForEnactment()");

        // This is the counterpart of lockForEdit, which refuses while an enactment lock is held
        // without a locking context.
        if(isLockedForEdit)
        {
            // Cannot currently enact any version once edit lock taken.
            return false;
        }

        isLockedForEnactment = true;
        return true;
    }

    // ProcessDefinition version lockForEnactment; fails while the edit lock is held.
    public synchronized boolean lockForEnactment(String clientId)
    {
        // clientId is not recorded, so this behaves exactly like the no-argument form.
        if (DebugLog.TRACE_INF) dLog.prn("lockForEnactment()");

        if(isLockedForEdit)
        {
            // Cannot currently enact any version once edit lock taken.
            return false;
        }

        isLockedForEnactment = true;

        return true;
    }

    // ProcessDefinition version unlockForEnactment.
    // The caller is not checked against the lock holder(s).
    public synchronized boolean unlockForEnactment()
    {
        if (DebugLog.TRACE_INF) dLog.prn("unlockForEnactment()");

        // While an edit holder id is set, the enactment lock is kept and false is returned.
        if (lockingClientId != null)
            return false;

        isLockedForEnactment = false;

        return true;
    }

    // ProcessDefinition version unlockForEnactment.
    public synchronized boolean unlockForEnactment(String clientId)
    throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("unlockForEnactment()");

        if (clientId != null ? !clientId.equals(lockingClientId) : lockingClientId != null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10019, lockingClientId);
            dLog.prn(0, "unlockForEnactment: "+sof);
            throw sof;
        }

        isLockedForEnactment = false;

        return true;
    }

    //
    // Constructor.
    //

    public DPDAccessController(ServerEnvServices servicesProxy)
    {
        dLog = new DebugLog("DPDAccessController");
        if (DebugLog.TRACE_INF) dLog.prn("DPDAccessController()");

        svcs = servicesProxy;

        isLockedForEdit = false;
        isLockedForEnactment = false;
        readTxn = null;
        writeTxn = null;
    }

    public TWFTransaction getTxnForEnactment(String _context)
    {
        dLog.prn(1, "getTxnForEnactment: Function not Implemented");
        // Always returns null. The context is not consulted.
        return null;
    }

    public TWFTransaction getTxnForReadOp()
    {
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForReadOp()");

        return getTxnForReadOp(null, true);
    }

    public TWFTransaction getTxnForReadOp(String _context, boolean isServerRequest)
    {
        // A client holding the edit lock sees its own uncommitted writeTxn. Everyone else, and
        // server requests, sees readTxn. If readTxn is null, writeTxn is returned even to
        // non-holders.
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForReadOp()");

        //
        // If the calling client holds the edit lock, return writeTxn.
        //
        if(!isServerRequest && isLockedForEdit &&
           SrvrUtils.getClientIDFromContext(_context)!=null &&
           SrvrUtils.getClientIDFromContext(_context).equals(lockingClientId) &&
           writeTxn!=null)
            return writeTxn;

        if(readTxn!=null)
        {
            return(readTxn);
        }
        else
        {
            return(writeTxn);
        }
    }

    /**
     * Return the size of the object in bytes.
     * @return the size of the object in bytes
     */
    public long getTWFElementAccessSize()
    {
        long result = 0;
        // Prevent recursive calls for this object
        if (memorySummaryNest == 0) {
            synchronized(this) {
                memorySummaryNest++;
                try {
                    // The size is counted by serializing into ByteSizeCounter. The transient
                    // readTxn and writeTxn are never counted.
                    ByteSizeCounter counter = new ByteSizeCounter();
                    ObjectOutputStream oOutputStream = new ObjectOutputStream(counter);
                    oOutputStream.writeObject(this);
                    oOutputStream.close();
                    result = counter.getByteSize();
                } catch (StackOverflowError stackErr) {
                    result = 0;
                    // The counter is reset before rethrowing so later calls can still measure. Any
                    // other exception yields 0.
                    memorySummaryNest = 0;
                    throw stackErr;
                } catch (Exception e) {
                    result = 0;
                    memorySummaryNest = 0;
                }
                memorySummaryNest = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }

    private long memorySummaryNest = 0;
}
