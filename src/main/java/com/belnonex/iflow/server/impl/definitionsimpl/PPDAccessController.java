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
import java.util.Hashtable;
import java.util.Vector;

/**
 * Controller for accessing PD version - holds a write transaction per client.
 */
public class PPDAccessController implements TWFElementAccess, Serializable
{
    private DebugLog dLog;

    /**
     * Created by the constructor; lockForEnactment(long) appends event ids to it.
     */
    public Vector eventQueue;      /* holds Longs */

    // Write transactions keyed by client id.
    public Hashtable writeTxns;

    // Embodies the read snapshot.
    public transient TWFTransaction readTxn;

    // Services available.
    private ServerEnvServices svcs;


    public TWFTransaction getTxnForReadOp(String _context)
    {
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForReadOp()");

        return getTxnForReadOp(_context, false);
    }

    public TWFTransaction getTxnForWriteOp(String _context)
    {
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForWriteOp()");

        TWFTransaction txn = null;
        // Returns null when this client has no open edit.
        txn = (TWFTransaction)(writeTxns.get(SrvrUtils.getClientIDFromContext(_context)));
        return txn;
    }

    public TWFTransaction getTxnForEnactment()
    {
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForEnactment()");

        return readTxn;
    }

    //
    // Obtain a copy of the read transaction and put it in the transactions table.
    // This TWFTransaction context gets used for all OPS until a commitEdit or cancelEdit is executed.
    //
    public void lockForEdit(String _context) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("lockForEdit()");

        // The transactions table is keyed by the client id of the context.
        writeTxns.put(SrvrUtils.getClientIDFromContext(_context), readTxn.cloneTransaction());
    }

    //
    // The write transaction of the client is removed from the table, committed and
    // becomes the read transaction.
    public void commitEdit(String _context) throws ServerOperationFailed
    {
    if (DebugLog.TRACE_INF) dLog.prn("commitEdit()");

    String clientId = SrvrUtils.getClientIDFromContext(_context);
    TWFTransaction txn = null;
    // The entry is removed before committing, so if commitTransaction throws, the client's edit is
    // gone anyway.
    if((txn = (TWFTransaction)writeTxns.remove(clientId)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10019, clientId);
            dLog.prn(0, "commitEdit: "+sof);
            throw sof;
        }

        txn.commitTransaction();
        // readTxn becomes whichever client's transaction was committed last.
        readTxn = txn;
    }

    public void cancelEdit(String _context) throws ServerOperationFailed
    {
    if (DebugLog.TRACE_INF) dLog.prn("cancelEdit()");

    String clientId = SrvrUtils.getClientIDFromContext(_context);
    TWFTransaction txn = null;
    // We do not need to explicitly cancel any transactions; they are just discarded (GC).
    if((txn = (TWFTransaction)writeTxns.remove(clientId)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10019, clientId);
            dLog.prn(0, "cancelEdit: "+sof);
            throw sof;
        }
    }

    public boolean isLockedForEdit()
    {
        if (DebugLog.TRACE_INF) dLog.prn("isLockedForEdit()");

        // Always false, because edits are held per client and there is no exclusive lock to
        // report.
        return false;
    }

    public void setWriteTxn(TWFTransaction txn)
    {
        // The argument is ignored; write transactions are only created by lockForEdit.
        if (DebugLog.TRACE_INF) dLog.prn("setWriteTxn()");

    }

    public void setReadTxn(TWFTransaction txn)
    {
        if (DebugLog.TRACE_INF) dLog.prn("setReadTxn()");

        readTxn = txn;
    }

    //
    // Stash an event ID on a queue and return.
    //
    public boolean lockForEnactment(long eventId)
    {
        if (DebugLog.TRACE_INF) dLog.prn("lockForEnactment()");

        // Always succeeds; the event id is only queued.
        eventQueue.addElement(new Long(eventId));
        return true;
    }

    public boolean lockForEnactment(String clientId)
    {
        if (DebugLog.TRACE_INF) dLog.prn("lockForEnactment(clientId)");

        // Enactment is never blocked here. Every lock and unlock variant returns true without
        // changing any state.
        return true;
    }

    /**
     * Unlock for enactment.
     * @return true if successful
     */
    public boolean unlockForEnactment()
    {
        if (DebugLog.TRACE_INF) dLog.prn("unLockForEnactment()");

        return true;
    }

    /**
     * Unlock for enactment.
     * @return true if successful
     */
    public boolean unlockForEnactment(String clientId)
    {
        if (DebugLog.TRACE_INF) dLog.prn("unLockForEnactment(clientId)");

        return true;
    }

    public PPDAccessController(ServerEnvServices servicesProxy)
    {
        dLog = new DebugLog("PPDAccessController");
        if (DebugLog.TRACE_INF) dLog.prn("PPDAccessController()");

        writeTxns = new Hashtable();
        eventQueue = new Vector();

        svcs = servicesProxy;

    }

    public boolean lockForEnactment()
    {
        if (DebugLog.TRACE_INF) dLog.prn("lockForEnactment()");

        return true;
    }

    public TWFTransaction getTxnForEnactment(String _context)
    {
        dLog.prn(1, "getTxnForEnactment: Function not Implemented");
        return null;
    }

    public TWFTransaction getTxnForReadOp()
    {
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForReadOp(1)");

        return getTxnForReadOp(null, true);
    }

    public TWFTransaction getTxnForReadOp(String _context, boolean isServerRequest)
    {
        if (DebugLog.TRACE_INF) dLog.prn("getTxnForReadOp(2)");

        // Server requests and null contexts always see readTxn. A client with an open edit sees
        // its own uncommitted transaction.
        if (isServerRequest)
            return readTxn;
        else
        {
            /* With a context, return the write transaction of that client if there is one */
            if(_context == null)
                return readTxn;
            String clntId = SrvrUtils.getClientIDFromContext(_context);
            TWFTransaction txn = null;
            txn = (TWFTransaction)(writeTxns.get(clntId));

            // If there is no write transaction for this context then use read transaction.
            if (null == txn)
                return readTxn;

            return txn;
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
                    ByteSizeCounter counter = new ByteSizeCounter();
                    ObjectOutputStream oOutputStream = new ObjectOutputStream(counter);
                    oOutputStream.writeObject(this);
                    oOutputStream.close();
                    result = counter.getByteSize();
                } catch (StackOverflowError stackErr) {
                    result = 0;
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
