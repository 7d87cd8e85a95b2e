/*
 * Drives one XA transaction branch at a time over a single physical connection by turning that
 * connection's own local transaction into the branch. start with TMNOFLAGS saves the autocommit
 * setting, switches autocommit off and records the xid. end moves the branch to idle or suspended,
 * or rolls it back; prepare only marks it prepared. commit and rollback finish the physical
 * transaction, restore autocommit and clear the branch. The fields xid, state, prepared and
 * savedAutoCommit are shared by all these calls, so a branch must be finished before another can
 * start on the same instance, and recover can report at most the one prepared xid.
 */
package com.seldabex.jturbo.driver;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class JTXAResource implements XAResource {

    /**
     * Branch states: IDLE when no branch is open or after end(TMSUCCESS), ACTIVE between start and
     * end, SUSPENDED after end(TMSUSPEND) until start with TMRESUME or TMJOIN.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_SUSPENDED = 2;

    protected JTXAConnection connection;
    /**
     * The current branch; null means no branch exists, which rollback, forget, commit, prepare and
     * end reject with XAER_INVAL.
     */
    private Xid xid;
    /**
     * Set only by prepare and cleared by resetState; recover reports the xid only while this is
     * true.
     */
    private boolean prepared;
    private int state;
    /**
     * Autocommit setting captured by beginLocalTransaction and written back by
     * endLocalTransaction, so the connection leaves a branch with the setting it had on entry.
     */
    private boolean savedAutoCommit;

    public JTXAResource(JTXAConnection connection) {
        this.connection = connection;
        // Starts in IDLE with no branch and nothing prepared.
        resetState();
    }

    /**
     * Reset the state of the transaction branch.
     */
    private void resetState() {
        // Clears only the branch bookkeeping; savedAutoCommit is kept so endLocalTransaction can
        // restore it after this call.
        state = STATE_IDLE;
        prepared = false;
        xid = null;
    }

    /**
     * Begin a local transaction.
     */
    private void beginLocalTransaction() throws XAException {
        try {
            // The current setting is read before autocommit is switched off so it can be restored
            // later; reversing these two lines would always save false.
            savedAutoCommit = connection.physicalConnection.getAutoCommit();
            connection.physicalConnection.setAutoCommit(false);
            ((JTurboConnection)connection.physicalConnection).setDistributedTransaction(true);
        }
        catch (Exception e) {
            // Any failure from the connection, including a failed cast, reaches the transaction
            // manager as a resource manager error.
            XAException e1 = new XAException(e.toString());
            e1.errorCode = XAException.XAER_RMERR;
            throw e1;
        }
    }

    /**
     * End a local transaction.
     */
    private void endLocalTransaction() throws XAException {
        try {
            // The branch is cleared first, so even if restoring the connection settings throws,
            // the instance is back in IDLE with no xid and can start a new branch.
            resetState();
            ((JTurboConnection)connection.physicalConnection).setDistributedTransaction(false);
            connection.physicalConnection.setAutoCommit(savedAutoCommit);
        }
        catch (Exception e) {
            XAException e1 = new XAException(e.toString());
            e1.errorCode = XAException.XAER_RMERR;
            throw e1;
        }
    }

    /**
     * Set the current transaction timeout value for this XAResource 
     * instance.<P>
     * <I>This driver only returns true.</I>
     */
    public boolean setTransactionTimeout(int seconds)
                       throws XAException {
        // The seconds argument is ignored; nothing in this class enforces a timeout.
        return true;
    }

    /**
     * Obtain the current transaction timeout value set for this XAResource 
     * instance.<P>
     * <I>This driver always returns 0.</I>
     */
    public int getTransactionTimeout()
               throws XAException {
        return 0;
    }

    /**
     * Determine if this resource manager instance is the same as another.
     */
    public boolean isSameRM(XAResource resource)
                   throws XAException {
        // This class does not override equals, so this is an identity test: only the same instance
        // counts as the same resource manager, even for two resources over the same database.
        return this.equals(resource);
    }

    /**
     * Obtain a list of prepared transaction branches from a resource manager.
     * The transaction manager calls this method during recovery to obtain the 
     * list of transaction branches that are currently in the prepared state.
     */
    public Xid[] recover(int flags)
                 throws XAException {
        // TMSTARTRSCAN and TMENDRSCAN are accepted alone or together, as is TMNOFLAGS.
        if ((flags & ~(TMSTARTRSCAN | TMENDRSCAN)) != 0) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid flag [" +
                flags + "].");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
        // Example: start, end(TMSUCCESS), prepare, then recover(TMSTARTRSCAN) yields that one xid;
        // without prepare, or after commit or rollback clears the branch, it yields an empty
        // array.
        if (prepared) return new Xid[] { xid };
        return new Xid[0];
    }

    /**
     * Roll back work done on behalf of a transaction branch.
     */
    public void rollback(Xid xid)
                throws XAException {
        // XAER_INVAL means no branch is open; XAER_NOTA means a branch is open under a different
        // xid. commit, prepare, end and forget use the same pair of checks.
        if (this.xid == null) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": A transaction has not be started.");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
        if (this.xid.equals(xid) == false) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": Invalid xid [" + xid + "].");
            e.errorCode = XAException.XAER_NOTA;
            throw e;
        }
        // The distributed flag is cleared before the physical rollback, and endLocalTransaction
        // clears it again while restoring autocommit and resetting the branch.
        try {
            ((JTurboConnection)connection.physicalConnection).setDistributedTransaction(false);
            connection.physicalConnection.rollback();
            endLocalTransaction();
        }
        catch (XAException e) {
            // XAExceptions from endLocalTransaction already carry XAER_RMERR and pass through
            // unchanged; only other exceptions are wrapped below.
            throw e;
        }
        catch (Exception e) {
            XAException e1 = new XAException(e.toString());
            e1.errorCode = XAException.XAER_RMERR;
            throw e1;
        }
    }

    /**
     * Tell the resource manager to forget about a heuristically completed 
     * transaction branch.
     */
    public void forget(Xid xid)
                throws XAException {
        if (this.xid == null) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": A transaction has not be started.");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
        if (this.xid.equals(xid) == false) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": Invalid xid [" + xid + "].");
            e.errorCode = XAException.XAER_NOTA;
            throw e;
        }
        // forget is carried out as a rollback, so uncommitted work on the connection is discarded
        // and the branch cleared; rollback repeats the xid checks above.
        rollback(xid);
    }

    /**
     * Commit the global transaction.
     *
     * @param xid            A global transaction identifier.
     * @param onePhase       If true, the resource manager should use a
     *                       one-phase commit protocol to commit the work
     *                       done on behalf of xid.
     */
    public void commit(Xid xid, boolean onePhase)
                throws XAException {
        if (this.xid == null) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": A transaction has not be started.");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
        if (this.xid.equals(xid) == false) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": Invalid xid [" + xid + "].");
            e.errorCode = XAException.XAER_NOTA;
            throw e;
        }
        // commit does not look at prepared or state, so a branch can be committed straight from
        // ACTIVE; onePhase matters only when the physical commit fails.
        try {
            ((JTurboConnection)connection.physicalConnection).setDistributedTransaction(false);
            connection.physicalConnection.commit();
            endLocalTransaction();
        }
        catch (XAException e) {
            throw e;
        }
        catch (Exception e) {
            // One-phase failure: the branch is rolled back and cleared and XA_RBROLLBACK is
            // reported; if that rollback itself fails, its XAER_RMERR is thrown instead.
            if (onePhase) {
                rollback(xid);
                XAException e1 = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                    ": " + e.toString());
                e1.errorCode = XAException.XA_RBROLLBACK;
                throw e1;
            }
            // Two-phase failure: endLocalTransaction was not reached, so the xid stays recorded
            // and the transaction manager can still call rollback for it.
            XAException e1 = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": " + e.toString());
            e1.errorCode = XAException.XAER_RMERR;
            throw e1;
        }
    }

    /**
     * Ask the resource manager to prepare for a transaction commit of the 
     * transaction specified in xid.
     *
     * @param xid            A global transaction identifier.
     *
     * <I><B>XA_RDONLY not currently implemented.  Either a XA_OK or exception
     * will always be returned.</B></I>
     */
    public int prepare(Xid xid)
               throws XAException {
        if (this.xid == null) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": A transaction has not be started.");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
        if (this.xid.equals(xid) == false) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": Invalid xid [" + xid + "].");
            e.errorCode = XAException.XAER_NOTA;
            throw e;
        }
        // ACTIVE and IDLE branches may both be prepared; only a suspended one is refused.
        if (state == STATE_SUSPENDED) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": Cannot prepare a suspended transaction.");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
        // No work is done on the connection here; the flag only makes recover report the branch.
        // The returned 0 equals XA_OK.
        prepared = true;
        return 0;
    }

    /**
     * Disassociate the resource instance from the transaction branch 
     * specified and let the transaction complete.
     */
    public void end(Xid xid, int flags)
                throws XAException {
        if (this.xid == null) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": A transaction has not be started.");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
        if (this.xid.equals(xid) == false) {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": Invalid xid [" + xid + "].");
            e.errorCode = XAException.XAER_NOTA;
            throw e;
        }
        // TMSUCCESS keeps the xid, so a later prepare, commit or rollback still finds it, while
        // start(TMNOFLAGS) refuses another branch until this one is finished.
        if (flags == TMSUCCESS) {
             state = STATE_IDLE;
        }
        else if (flags == TMFAIL) {
            // TMFAIL rolls back at once, which also clears the xid and returns the branch to IDLE.
            rollback(xid);
        }
        else if (flags == TMSUSPEND) {
            state = STATE_SUSPENDED;
        }
        else {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": Invalid flags [" + flags + "].");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
    }

    /**
     * Starts work on behalf of a transaction branch specified in xid.
     * TMJOIN and TMRESUME both resume the suspended transaction specified
     * in xid.
     */
    public void start(Xid xid, int flags)
                throws XAException {
        // Only TMNOFLAGS opens a new branch, and only in IDLE with no xid recorded, so a branch
        // ended with TMSUCCESS but not yet committed or rolled back blocks a new start.
        if (flags == TMNOFLAGS) {
            switch (state) {
              case STATE_IDLE:
                if (this.xid == null) {
                    beginLocalTransaction();
                    // The xid is recorded only after beginLocalTransaction succeeds, so a failure
                    // there leaves no branch open.
                    this.xid = xid;
                    state = STATE_ACTIVE;
                }
                else {
                    XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                        ": Must commit, rollback or forget existing transaction " +
                        "before starting a new one.");
                    e.errorCode = XAException.XAER_INVAL;
                    throw e;
                }
                break;
  
              // Every path in the ACTIVE and SUSPENDED cases throws, so control never falls
              // through between cases.
              case STATE_ACTIVE:
                if (this.xid.equals(xid)) {
                    XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                        ": The transaction branch xid [" + xid + "] is already started.");
                    e.errorCode = XAException.XAER_INVAL;
                    throw e;
                }
                else {
                    XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                        ": No support for multiple transactions.");
                    e.errorCode = XAException.XAER_INVAL;
                    throw e;
                }
  
              case STATE_SUSPENDED:
                if (this.xid.equals(xid)) {
                    XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                        ": The transaction branch xid [" + xid + "] is currently suspended.");
                    e.errorCode = XAException.XAER_INVAL;
                    throw e;
                }
                else {
                    XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                        ": No support for multiple transactions.");
                    e.errorCode = XAException.XAER_INVAL;
                    throw e;
                }
            }
        }
        else if (flags == TMRESUME || flags == TMJOIN) {
            switch (state) {
              // IDLE rejects a resume even when an ended branch's xid is still recorded; resuming
              // needs end(TMSUSPEND) first.
              case STATE_IDLE:
                XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                    ": Cannot resume a transaction that hasn't been started.");
                e.errorCode = XAException.XAER_INVAL;
                throw e;
  
              case STATE_ACTIVE:
                XAException e1 = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                    ": Cannot resume a transaction that hasn't been suspended.");
                e1.errorCode = XAException.XAER_INVAL;
                throw e1;
  
              case STATE_SUSPENDED:
                // TMJOIN and TMRESUME act the same: the suspended branch becomes ACTIVE again only
                // if the xid matches, otherwise XAER_NOTA.
                if (this.xid.equals(xid)) {
                    state = STATE_ACTIVE;
                }
                else {
                    XAException e2 = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                        ": Invalid xid [" + xid + "].");
                    e2.errorCode = XAException.XAER_NOTA;
                    throw e2;
                }
            }
        }
        else {
            XAException e = new XAException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]" +
                ": Invalid flags [" + flags + "].");
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
    }

}
