package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.ByteSizeCounter;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.serverimpl.TWFElementAccess;
import com.belnonex.iflow.server.impl.serverimpl.TWFTransaction;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

/**
 * Per-process edit lock over two transactions. readTxn is the committed view. writeTxn is a clone
 * made when a lock is taken and replaces readTxn on commit.
 */
public class PIAccessController implements TWFElementAccess, Serializable {

    //Whether the process is locked for editing
    private boolean isLockedForEdit;
    //Client id of the process lockholder
    private String lockingClientId;
    //Context of the process lockholder
    private String lockingContext;
    //LoginName of the process lockholder
    private String lockingLoginName;
    //Time at which lock was acquired
    private long lockingTime;
    //Name of the function invoking lockForEdit
    private String _functionName = "";
    //Is data editing allowed
    private boolean dataEdit;
    //Instance of the debug logging module
    private DebugLog dLog = null;

    /** Vector of Long objects holding event ids */
    private Vector eventQueue;

    //Access to a read only version of the process
    private transient TWFTransaction readTxn;

    //The read/write version of the process, which is present only
    //if the write lock having been acquired by some client
    private transient TWFTransaction writeTxn;

    //handle to svc interfaces
    private ServerEnvServices svcs;

    //Guards getTWFElementAccessSize against nested calls
    private long memorySummaryNest = 0L;

    /**
     * A null context is handled as a server request.
     */
    public TWFTransaction getTxnForReadOp(String _context) {
        if (DebugLog.TRACE_INF)
            dLog.prn("getTxnForReadOp(_context)");
        if (_context != null)
            return getTxnForReadOp(_context, false);
        else
            return getTxnForReadOp(_context, true);
    }

    public TWFTransaction getTxnForWriteOp(String _context)
        throws ServerOperationFailed, RemoteException {
        if (DebugLog.TRACE_INF)
            dLog.prn("getTxnForWriteOp(_context)");
        if (_context != null)
            return getTxnForWriteOp(_context, false);
        else
            return getTxnForWriteOp(_context, true);
    }

    /**
     * Records the caller's name for log messages. Always takes the client path, whatever the
     * context.
     */
    public void lockForEdit(String _context, String function) throws ServerOperationFailed, RemoteException {
        _functionName = function;
        lockForEdit(_context, false);
    }

    public void lockForEdit(String _context) throws ServerOperationFailed, RemoteException {
        if (DebugLog.TRACE_INF)
            dLog.prn("lockForEdit()");
        if (_context != null)
            lockForEdit(_context, false);
        else
            lockForEdit(_context, true);
    }

    public void commitEdit(String _context) throws ServerOperationFailed, RemoteException {
        if (DebugLog.TRACE_INF)
            dLog.prn("commitEditnoServer(" + _context + ")");
        commitEdit(_context, false);
    }

    public synchronized void cancelEdit(String _context) throws ServerOperationFailed, RemoteException {
        if (DebugLog.TRACE_INF)
            dLog.prn("cancelEdit()");
        // A null context skips the owner check. Cancelling drops writeTxn without touching
        // readTxn, so the edits are discarded.
        if (_context != null && !svcs.au.getClientNameIdSetFromContext(_context).equalsIgnoreCase(lockingClientId)) {
            ServerOperationFailed sof = new ServerOperationFailed(10019, lockingClientId);
            dLog.prn(0, "cancelEdit: " + sof);
            throw sof;
        }
        isLockedForEdit = false;
        lockingClientId = null;
        writeTxn = null;
    }

    /**
     * Unlike isLockedForEdit(), this never gives back a stale lock.
     */
    public boolean unLockedForEdit() {
        if (DebugLog.TRACE_INF)
            dLog.prn("unLockedForEdit(" + lockingClientId + ") " + isLockedForEdit);
        if (isLockedForEdit)
            return false;
        return true;
    }

    public synchronized boolean isLockedForEdit() throws ServerOperationFailed, RemoteException {
        if (DebugLog.TRACE_INF)
            dLog.prn("isLockedForEdit(" + lockingClientId + ") " + isLockedForEdit);
        // A lock is given back only when all of these hold: it belongs to a context not starting
        // with "@", it is older than 60000 ms (60 s), and the context now resolves to ",", which
        // the log treats as the holder no longer being logged on.
        if (   isLockedForEdit
            && lockingContext != null
            && lockingContext.length() > 0
            && !lockingContext.startsWith("@")
            && System.currentTimeMillis() - lockingTime > 60000L
            && svcs.au.getClientNameIdSetFromContext(lockingContext).equals(","))
        {
            dLog.prn(1, "Process lockholder " + lockingClientId + " no longer logged on - will give back edit lock.");
            isLockedForEdit = false;
        }
        return isLockedForEdit;
    }

    /**
     * Returns the client id of the write lockholder, or null
     */
    public synchronized String getLockingClient() {
        return lockingClientId;
    }

    /**
     * Sets the write txn for this process.
     * @param txn The TWFTransaction object to be used as the write txn
     */
    public synchronized void setWriteTxn(TWFTransaction txn) {
        writeTxn = txn;
    }

    /**
     * Sets the read txn for this process.
     * @param txn The TWFTransaction object to be used as the read txn
     */
    public synchronized void setReadTxn(TWFTransaction txn) {
        readTxn = txn;
    }

    /**
     * The context is ignored.
     */
    public TWFTransaction getTxnForEnactment(String _context) {
        return getTxnForEnactment();
    }

    /**
     * Promotes writeTxn to readTxn without calling commitTransaction, unlike the client commit
     * path. Returns false when nothing is locked.
     */
    public synchronized boolean unlockForEnactment() {
        if (DebugLog.TRACE_INF)
            dLog.prn(_functionName + " unLockForEnactment(" + lockingClientId + ") ");
        if (isLockedForEdit) {
            if (writeTxn != null) {
                readTxn = writeTxn; // commit data to readTxn
            }
            writeTxn = null;
            isLockedForEdit = false;
            return true;
        } else {
            dLog.prn(1, "unLockForEnactment request on process already unlocked");
            return false;
        }
    }

    public synchronized void addToEventIdQueue(long eventId) {
        if (DebugLog.TRACE_INF)
            dLog.prn("addToEventIdQueue(eventId = " + eventId + " )");
        eventQueue.addElement(new Long(eventId));
    }

    // Constructor
    public PIAccessController(ServerEnvServices svcs) {
        dLog = new DebugLog("PIAccessController");
        if (DebugLog.TRACE_INF)
            dLog.prn("PIAccessController()");
        this.svcs = svcs;
        isLockedForEdit = false;
        dataEdit = true;
        readTxn = null;
        writeTxn = null;
        eventQueue = new Vector();
    }

    public TWFTransaction getTxnForReadOp() {
        return getTxnForReadOp(null, true);
    }

    /**
     * Get the read transaction object for this process. Client requests
     * prefer the read txn, server requests prefer the write txn
     * @return TWFTransaction object for performing read operations
     */
    public synchronized TWFTransaction getTxnForReadOp(String _context, boolean isServerRequest) {
        if (DebugLog.TRACE_INF)
            dLog.prn("getTxnForReadOp(_context, isServerRequest)");
        // Client reads see committed data first, and server reads see in-progress edits first.
        // Either may return null when neither transaction is set.
        if (!isServerRequest) {
            if (readTxn != null) {
                return readTxn;
            }
            else {
                return writeTxn;
            }
        } else {
            if (writeTxn != null) {
                return writeTxn;
            }
            else {
                return readTxn;
            }
        }
    }

    public synchronized TWFTransaction getTxnForWriteOp(String _context, boolean isServerRequest) throws ServerOperationFailed, RemoteException {
        if (DebugLog.TRACE_INF)
            dLog.prn("getTxnForWriteOp(_context)");
        if (!isServerRequest) {
            // A client gets the write transaction only if it holds the lock. A server request gets
            // it whenever any lock is held.
            if (isLockedForEdit && svcs.au.getClientNameIdSetFromContext(_context).equalsIgnoreCase(lockingClientId)) {
                return writeTxn;
            }
            return null;
        } else {
            if (isLockedForEdit) {
                return writeTxn;
            }
            return null;
        }
    }

    /**
     * Locks the process for editing.
     * If currently lock is held by another client, the method waits for a
     * limited time for the lock to be freed and fails if it is still held.
     * Otherwise it locks the process for editing and creates a new write txn,
     * cloned from the read txn, which SHOULD be used for performing any
     * write,delete operations on the process
     */
    public void lockForEdit(String _context, boolean isServerRequest) throws ServerOperationFailed, RemoteException {
        if (DebugLog.TRACE_INF)
            dLog.prn(_functionName + " lockForEdit(" + _context + ") ");

        // The wait runs outside the monitor so other threads can release the lock meanwhile. The
        // lock is checked again under synchronized because it may be taken between the wait and
        // the block.
        if (isLockedForEdit)
            waitForUnlock(_context);

        synchronized (this)
        {
            if (isLockedForEdit)
            {
                // After at most about 30 s of waiting, the failure reports the holder's name,
                // context and lock time, together with the requester.
                ServerOperationFailed sof = new ServerOperationFailed(10217);
                sof.setParam(0, lockingLoginName);
                sof.setParam(1, lockingContext);
                sof.setParam(2, new Date(lockingTime).toString());
                sof.setParam(3, svcs.au.getClientLoginNameFromContext(_context));
                sof.setParam(4, _context);
                throw sof;
            }

            isLockedForEdit = true;
            lockingClientId = svcs.au.getClientNameIdSetFromContext(_context);
            lockingLoginName = svcs.au.getClientLoginNameFromContext(_context);
            lockingContext = _context;
            lockingTime = System.currentTimeMillis();
            // Edits go to a fresh clone, and readTxn stays the committed view until commit.
            // readTxn must already be set.
            writeTxn = readTxn.cloneTransaction();
        }
    }

    /**
     * Waits for lock held on another client to be released
     */
    public boolean waitForUnlock(String _context) {
        if (DebugLog.TRACE_INF)
            dLog.prn("waitForUnlock(" + _context + ") ");

        try {
            int waitcount = 0;
            // Polls once per second for at most 30 checks. It uses the same stale-holder rule as
            // isLockedForEdit() but without the "@" exemption. Returns true if the lock is still
            // held, and callers must check again.
            while ((waitcount < 30) && isLockedForEdit) {
                synchronized (this) {
                if (    isLockedForEdit
                     && lockingContext != null
                     && lockingContext.length() > 0
                     && System.currentTimeMillis() - lockingTime > 60000L
                     && svcs.au.getClientNameIdSetFromContext(lockingContext).equals(","))
                {
                    dLog.prn(1, "Process lockholder " + lockingClientId + " no longer logged on - will give back edit lock.");
                    isLockedForEdit = false;
                }
                }
                waitcount++;
                Thread.sleep(1000);
            }
            // Only waits longer than 3 s are logged.
            if (waitcount > 3)
                dLog.prn(1, "Waiting for " + lockingClientId + " unlock: " + waitcount + " seconds.");
        } catch (Exception ie) {
            // Any exception, including interruption, ends the wait early, and the caller's check
            // under the monitor decides.
            dLog.prn(0, "Sleep exception waiting for unlock." + ie);
        }
        return isLockedForEdit;
    }

    /**
     * Commits the changes made during the lock phase and releases the lock
     * held by this client, for other clients to acquire
     */
    public synchronized void commitEdit(String _context, boolean isServerRequest) throws ServerOperationFailed, RemoteException {
        if (DebugLog.TRACE_INF)
            dLog.prn("commitEdit(" + lockingClientId + ")");

        // Committing an unlocked process only logs a message; the commit still goes ahead.
        if (!isLockedForEdit)
            dLog.prn(1, "commitEdit on process which is not locked");

        if (!isServerRequest) {
            // Only the lockholder may commit. The commit runs on writeTxn before it becomes
            // readTxn.
            if (!svcs.au.getClientNameIdSetFromContext(_context).equalsIgnoreCase(lockingClientId)) {
                ServerOperationFailed sof = new ServerOperationFailed(10019, lockingClientId);
                dLog.prn(0, "commitEdit: " + sof);
                throw sof;
            }
            if (writeTxn != null) {
                writeTxn.commitTransaction();
                readTxn = writeTxn;
                writeTxn = null;
            }
        } else {
            if (writeTxn != null)
                readTxn = writeTxn;
            writeTxn = null;
        }

        // this is done in any case
        isLockedForEdit = false;
        lockingClientId = null;
        lockingContext = null;
        lockingTime = 0L;
        _functionName = "";
    }

    public TWFTransaction getTxnForWriteOp() throws ServerOperationFailed, RemoteException {
        if (DebugLog.TRACE_INF)
            dLog.prn("getTxnForWriteOp(_context)");
        return getTxnForWriteOp(null, true);
    }

    /**
     * Enactment works on writeTxn while any lock is held.
     */
    public synchronized TWFTransaction getTxnForEnactment() {
        if (isLockedForEdit)
            return writeTxn;
        else
            return readTxn;
    }

    public synchronized void unlockForEdit(String function) {
        if (DebugLog.TRACE_INF)
            dLog.prn(_functionName + "unlockForEdit(" + lockingClientId + ") ");
        _functionName = "";
        unlockForEdit();
    }

    /**
     * Releases only the lock. writeTxn is neither cleared nor promoted.
     */
    public synchronized void unlockForEdit() {
        if (isLockedForEdit) {
            isLockedForEdit = false;
            lockingClientId = null;
            lockingLoginName = null;
            lockingContext = null;
            lockingTime = -1L;
        } else {
            dLog.prn(1, "unLockForEdit request on process already unlocked");
        }
    }

    public synchronized boolean lockForEnactment(String function) throws ServerOperationFailed {
        _functionName = function;
        return lockForEnactment();
    }

    /**
     * An enactment lock has no holder identity. It fails at once instead of waiting when any lock
     * is held.
     */
    public synchronized boolean lockForEnactment() throws ServerOperationFailed {
        if (DebugLog.TRACE_INF)
            dLog.prn("lockForEnactment() ");
        if (!isLockedForEdit) {
            isLockedForEdit = true;
            lockingClientId = null;
            lockingLoginName = null;
            lockingContext = null;
            lockingTime = -1L;
            // Requires readTxn to be set.
            writeTxn = readTxn.cloneTransaction();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the read only version of the process
     * for performing read operations on the process framework
     *
     * @return TWFTransaction object of the process
     */
    public synchronized TWFTransaction getReadTxn() {
        return readTxn;
    }

    /**
     * Get the write transaction for this process.<br>
     * This method can be used to get at the TWFTransaction directly, so it should be used with caution
     * ONLY and where absolutely necessary.
     *
     * @return TWFTransaction object of the process
     */
    public synchronized TWFTransaction getWriteTxn() {
        return writeTxn;
    }
    
	/**
	 * Estimates the size by serializing this object into a byte-counting stream. The transient
	 * transactions are not counted.
	 */
	public long getTWFElementAccessSize() {
		long result = 0;
		
		// Monitors are reentrant, so a nested call on the same thread during writeObject would get
		// in. The counter makes such a call return 0 instead of recursing.
		if(memorySummaryNest == 0){
			synchronized(this){
				memorySummaryNest++;
				try{
					ByteSizeCounter counter = new ByteSizeCounter();
					ObjectOutputStream  oOutputStream = new ObjectOutputStream(counter);
	
					oOutputStream.writeObject(this);
					oOutputStream.close();
					result = counter.getByteSize();
				}
				catch (StackOverflowError soe){
					result = 0;
					memorySummaryNest = 0; // Reset the state
					throw soe; // this error must be rethrown
				}
				catch (Exception e) {
					result = 0;
					memorySummaryNest = 0;
				}
				memorySummaryNest = 0; // Reset the state
			}
		}
		
		return result;
	}

}
