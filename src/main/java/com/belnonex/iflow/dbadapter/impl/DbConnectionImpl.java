/*
 * Wraps one JDBC Connection and carries out workflow persistence requests for definitions,
 * instances, work items, history, timers, data sets, triggers and user profiles, mostly by handing
 * each request to a table helper built on that connection together with this object. Most
 * operations run in an endless loop that catches SQLException and passes it to handleSQLException.
 * For the four deadlock codes that method returns, so the loop runs the operation again, until
 * retryCount attempts are used up; for any other code it rolls back the connection and throws
 * DbOperationFailed. The bRolledBack flag is shared by every failure path and by
 * commitTransaction, which refuses to commit once the flag is set; beginTransaction turns
 * auto-commit off, and commitTransaction or rollbackTransaction turn it back on. Prepared
 * statements are cached per connection by label through getCache and putCache, while lease,
 * expireLease, inUse, getLastUse and validate give a connection pool its state.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTypeStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowTypeStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTypeStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ServerTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.UserProfileStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is the connection object for database operations. This class has the 
 * create, update, get methods. Database operations are retried when the database reports a deadlock.
 */
public class DbConnectionImpl implements DbConnection {

    /**
	 * Log handler for debug purposes
	 */
    private DebugLog dLog = new DebugLog("DbConnectionImpl");

    /** Cache for prepared statements, SQL statements. */
    private Hashtable preparedStatements = new Hashtable();
    /**
     * Holds the SQL text for each label in preparedStatements and is read only by the trace output
     * in getCache. reduceCacheSize removes entries from preparedStatements alone, so this table
     * keeps the text of dropped statements until a later putCache under the same label overwrites
     * it.
     */
    private Hashtable sqlStatements = new Hashtable();

    /**
     * handleSQLException compares these vendor codes with SQLException.getErrorCode() and treats a
     * match as a deadlock to retry rather than a failure to roll back. Each must equal the number
     * the driver reports, sign included, which is why this one is negative.
     */
    private int SQL_0911N_Deadlock = -911;
    private int ORA_00060_Deadlock = 60;
    /** MS SQL uses the below error codes for Deadlock */
    private int MS_SQLDeadLock1 = 1204;
    /**
     * Both MS SQL codes take the same retry path as the other two; a code missing from this set
     * makes a deadlock fail at once with a rollback.
     */
    private int MS_SQLDeadLock2 = 1205;
    /**
     * Highest attempt number a deadlocking operation may reach. With 10, attempts 1 to 9 that
     * deadlock are retried and a deadlock on the tenth throws DbOperationFailed 14701, so an
     * operation runs at most ten times.
     */
    private int retryCount = 10;

    /**
     * Id assigned to this connection; -1 until setObjectId() is called.
     */
    private long objectId = -1;

    /**
     * This flag will indicate if the connection is in use or not
     */
    private volatile boolean inUse;
    /**
     * timestamp indicates the last time this connection was leased
     */
    private long timestamp;

    /**
     * Set to true by every failure path and by rollbackTransaction, read by commitTransaction and
     * exposed through getRollBackStatus. Only the field initializer and the constructor assign
     * false, so once it is set it stays set for the rest of this object's life and every later
     * commit through it fails.
     */
    private boolean bRolledBack = false;

    /**
     * True if the database supports batch updates; passed to the process
     * instance create and update methods.
     */
    private Boolean isSupportBatchUpdate = null;

    /**
     * The one JDBC connection that every helper, cached statement and transaction call in this
     * class shares, so their work all lands in the same transaction.
     */
    private Connection _connection;

    /**
     * Read from the connection metadata in the constructor and null if that read failed; only
     * getDateForDb passes these names on.
     */
    private String dbName = null;
    private String driverName = null;

    /**
	 * DbConnectionImpl Constructor
	 * 
	 * @param connection
	 */
    public DbConnectionImpl(Connection connection) {
        // A new object starts unleased with a last-use time of 0, so getLastUse reports 0 until
        // the first successful lease.
        inUse = false;
        timestamp = 0;

        _connection = connection;
        try {
            // Always true here, because the field starts as null. The three metadata reads share
            // one try, and the catch overwrites the flag with false even after the first read has
            // set it, so the flag ends up true only if all three reads succeed and the driver
            // reports batch support.
            if (isSupportBatchUpdate == null) {
                DatabaseMetaData dmd = _connection.getMetaData();
                isSupportBatchUpdate = new Boolean(dmd.supportsBatchUpdates());
                dbName = dmd.getDatabaseProductName();
                driverName = dmd.getDriverName();
            }
        } catch (Exception e) {
            // A failure in any metadata call turns batch updates off; dbName and driverName keep
            // whatever was read before the failure and stay null otherwise.
            isSupportBatchUpdate = new Boolean(false);
        }

        bRolledBack = false;
    }

    /**
	 * DbConnectionImpl Constructor
	 * 
	 * @param name - not used
	 * @param connection
	 */
    public DbConnectionImpl(String name, Connection connection) {
        this(connection);
    }

    /**
	 * Returns the id which is associated with this connection object.
	 */
    public long getObjectId() throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("getObjectId() = " + objectId);
        }
        return objectId;
    }

    /**
	 * Sets the id of this connection object and names the debug log after it.
	 */
    public void setObjectId(long objectId) throws RemoteException, DbOperationFailed {
        // The log is replaced before anything is written, so this message and every later one
        // carry the new id in the logger's name.
        dLog = new DebugLog("DbConnectionImpl(" + objectId + ")");
        if (DebugLog.TRACE_INF) {
            dLog.prn("setObjectId(" + objectId + ")");
            // The isolation level is queried only when info tracing is on, so in normal runs
            // setObjectId sends no call to the driver.
            dLog.prn("TransactionIsolation(" + getTransactionIsolationLevel() + ")");
        }
        this.objectId = objectId;
    }

    /**
	 * @see DbConnection#getIteratorValues(String, String[], long, int, com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct[], CriteriaStruct[])
	 */
    public IteratorSet getIteratorValues(String objects, String[] fields, long startId, int howMany, OrderByStruct[] orderFields, CriteriaStruct[] filter)
        throws RemoteException, DbOperationFailed {
        // The helper is built once, before the loop, and is reused by every attempt. The loop ends
        // only by returning the helper's result or when handleSQLException throws, which happens
        // on any non-deadlock error or on the tenth deadlock in a row.
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        int count = 0;
        while (true) {
            try {
                return dbUtil.getIteratorValues(objects, fields, startId, howMany, orderFields, filter);
            } catch (SQLException ex) {
                count++;
                // Listing queries report non-deadlock failures under 10546, where single-object
                // reads use 14708; the prefix becomes parameter 0 of the exception and the vendor
                // code parameter 1.
                handleSQLException(count, "getIteratorValues: ", 10546, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getGroupCounts(String, CriteriaStruct[], OrderByStruct)
	 */
    public IteratorSet getGroupCounts(String object, CriteriaStruct[] filters, OrderByStruct orderBy) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("getGroupCounts()");
        }

        // Uses the same retry scheme as getIteratorValues; the filters and the single ordering are
        // passed to the helper unchanged on each attempt.
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        int count = 0;
        while (true) {
            try {
                return dbUtil.getGroupCounts(object, filters, orderBy);
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "getGroupCounts: ", 10546, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getIteratorValuesDescending(String, String[], long, int,
	 *      com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct[],
	 *      com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct[])
	 */
    public IteratorSet getIteratorValuesDescending(String objects, String[] fields, long endId, int howMany, OrderByStruct[] orderFields, CriteriaStruct[] filter)
        throws RemoteException, DbOperationFailed {
        // The helper receives endId in the position where getIteratorValues passes startId, and it
        // decides how that id bounds the page.
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        int count = 0;
        while (true) {
            try {
                return dbUtil.getIteratorValuesDescending(objects, fields, endId, howMany, orderFields, filter);
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "getIteratorValuesDescending: ", 10546, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteHistory(long)
	 */
    public void deleteHistory(long historyId) throws RemoteException, DbOperationFailed {
        // A deadlock reruns the delete with the same id. Any other SQLException rolls back
        // everything the connection has not yet committed, not just this delete, before
        // DbOperationFailed 14707 is thrown.
        DbHistory dbHistory = new DbHistory(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbHistory.delete(historyId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteHistory: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteArrowType(long)
	 */
    public void deleteArrowType(long arrowTypeId) throws RemoteException, DbOperationFailed {
        // Deletes report non-deadlock failures under 14707. The deadlock limit is reported as
        // 14701 whatever the operation.
        DbArrowType dbArrowType = new DbArrowType(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArrowType.delete(arrowTypeId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteArrowType: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteProcessType(long)
	 */
    public void deleteProcessType(long processTypeId) throws RemoteException, DbOperationFailed {
        // The id goes to the helper unchanged on every attempt, and no attempt counter is kept
        // between separate calls.
        DbProcessType dbProcessType = new DbProcessType(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcessType.delete(processTypeId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteProcessType: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#beginTransaction()
	 */
    public void beginTransaction() throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("beginTransaction()");
        }

        try {
            // Turning auto-commit off opens the transaction; the work of later calls stays
            // uncommitted until commitTransaction or rollbackTransaction switches auto-commit back
            // on. bRolledBack is not cleared here, so a flag set earlier on this object still
            // blocks the next commit.
            _connection.setAutoCommit(false);
        } catch (SQLException e) {
            // The connection is only marked as rolled back here, with no rollback call, and the
            // caller is then blocked from committing.
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14702, e);
            dLog.prn(0, "beginTransaction: " + sof.getMessage());
            throw sof;
        }
    }

    /**
	 * @see DbConnection#commitTransaction()
	 */
    public void commitTransaction() throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("commitTransaction()");
        }

        try {
            // Refuses to commit after any earlier failure on this object. The DbOperationFailed
            // thrown here is not an SQLException, so it skips the catch below, and the connection
            // stays with auto-commit off.
            if (bRolledBack) {
                throw new DbOperationFailed(-1, "Already rolled back");
            } else {
                // If commit throws, setAutoCommit(true) is skipped, the connection stays in
                // manual-commit mode and the flag is set before 14703 is thrown.
                _connection.commit();
                _connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14703, e);
            dLog.prn(0, "commitTransaction: " + sof.getMessage());
            throw sof;
        }
    }

    /**
	 * @see DbConnection#rollbackTransaction()
	 */
    public void rollbackTransaction() throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("rollbackTransaction()");
        }

        // The flag is set before the rollback is tried, so it is true afterwards whether or not
        // the rollback succeeds, and every later commitTransaction on this object fails.
        bRolledBack = true;

        try {
            // Auto-commit is restored only after a successful rollback; if rollback throws, the
            // connection stays in manual-commit mode and 14704 is thrown.
            _connection.rollback();
            _connection.setAutoCommit(true);
        } catch (SQLException ex) {
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14704, ex);
            dLog.prn(0, "rollbackTransaction: " + sof.getMessage());
            throw sof;
        }
    }

    /**
	 * @see DbConnection#deleteActivityType(long)
	 */
    public void deleteActivityType(long activityTypeId) throws RemoteException, DbOperationFailed {
        // The type id is retried unchanged; a non-deadlock failure ends the call with 14707 after
        // the connection-wide rollback in handleSQLException.
        DbActivityType dbActivityType = new DbActivityType(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityType.delete(activityTypeId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteActivityType: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteArrowInstance(long)
	 */
    public void deleteArrowInstance(long arrowInstanceId) throws RemoteException, DbOperationFailed {
        // Each retry reruns only this single delete; nothing done earlier in the caller's
        // transaction is repeated.
        DbArrowInstance dbArrowInst = new DbArrowInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArrowInst.delete(arrowInstanceId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteArrowInstance: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteProcessDataSet(long)
	 */
    public void deleteProcessDataSet(long dataSetId) throws RemoteException, DbOperationFailed {
        // Process data sets and activity data sets use separate helpers, so deleting one kind
        // never touches the other.
        DbProcessDataSet dbProcessDataSet = new DbProcessDataSet(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcessDataSet.delete(dataSetId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteProcessDataSet: ", 14707, ex);
            }
        }
    }

    // Gives package classes access to the underlying JDBC connection.
    Connection connection() {
        // Package-private access to the raw connection. Work done directly through it does not
        // touch bRolledBack or the statement cache unless the caller uses putCache.
        return _connection;
    }

    /**
	 * @see DbConnection#deleteActivityDataSet(long)
	 */
    public void deleteActivityDataSet(long dataSetId) throws RemoteException, DbOperationFailed {
        // The same id scheme as deleteProcessDataSet, through the activity data set helper;
        // failures are reported under 14707.
        DbActivityDataSet dbActivityDataSet = new DbActivityDataSet(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityDataSet.delete(dataSetId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteActivityDataSet: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteProcessInstance(long)
	 */
    public void deleteProcessInstance(long processInstanceId) throws RemoteException, DbOperationFailed {
        DbProcessInstance dbProcessInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            // A deadlock in any of the three steps reruns all three, starting again from the work
            // item delete, since they share one try.
            try {
                // History and WorkItem have no key to cascade from ProcessInstance (config/schema.sql)
                new DbWorkItem(_connection, this).deleteForProcessInstance(processInstanceId);
                new DbHistory(_connection, this).deleteForProcessInstance(processInstanceId);
                // The instance row goes last, after its work items and history have been removed.
                dbProcessInst.delete(processInstanceId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteProcessInstance: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteArrowDefinition(long)
	 */
    public void deleteArrowDefinition(long arrowDefinitionId) throws RemoteException, DbOperationFailed {
        // The arrow definition id is retried unchanged; a non-deadlock failure rolls back all
        // uncommitted work on the connection.
        DbArrowDefinition dbArrowDef = new DbArrowDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArrowDef.delete(arrowDefinitionId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteArrowDefinition: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteAllProcessOwners(long)
	 */
    public void deleteAllProcessOwners(long processInstanceId) throws RemoteException, DbOperationFailed {
        // Owner rows are handled by the process instance helper; the id passed is the process
        // instance id, not an owner id.
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcInst.deleteAllProcessOwners(processInstanceId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteAllProcessOwners: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteActivityInstance(long)
	 */
    public void deleteActivityInstance(long activityInstanceId) throws RemoteException, DbOperationFailed {
        // A non-deadlock SQLException here ends with DbOperationFailed 14707 after the
        // connection-wide rollback.
        DbActivityInstance dbActivityInst = new DbActivityInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityInst.delete(activityInstanceId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteActivityInstance: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteProcessDefinition(long)
	 */
    public void deleteProcessDefinition(long processDefinitionId) throws RemoteException, DbOperationFailed {
        // Both helpers are built before the loop so that each attempt uses the same pair.
        DbProcessDefinition dbProcessDef = new DbProcessDefinition(_connection, this);
        DbProcessDefinitionVersion dbProcDefVer = new DbProcessDefinitionVersion(_connection, this);
        int count = 0;
        while (true) {
            try {
                // The version table is updated for the deletion before the definition row is
                // removed, and a retry reruns both steps. With a transaction open, a non-deadlock
                // failure in the second step also undoes the first through the rollback in
                // handleSQLException; under auto-commit the first step stays committed.
                dbProcDefVer.updateForDelete(processDefinitionId);
                dbProcessDef.delete(processDefinitionId);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "deleteProcessDefinition: ", 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getHistory(long)
	 */
    public HistoryStruct getHistory(long historyId) throws RemoteException, DbOperationFailed {
        // Reads pass 14708 for non-deadlock failures, and whatever the helper returns for the id,
        // null included, goes back to the caller.
        DbHistory dbHistory = new DbHistory(_connection, this);
        int count = 0;
        while (true) {
            try {
                HistoryStruct histStruct = null;
                histStruct = dbHistory.get(historyId);
                return histStruct;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "getHistory: ", 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcessHistory(long)
	 */
    public HistoryStruct[] getProcessHistory(long processInstId) throws RemoteException, DbOperationFailed {
        // The array comes straight from getForProcessInstance; this layer neither copies nor
        // filters it.
        DbHistory dbHistory = new DbHistory(_connection, this);
        int count = 0;
        while (true) {
            try {
                HistoryStruct[] histStruct = null;
                histStruct = dbHistory.getForProcessInstance(processInstId);
                return histStruct;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "getProcessHistory: ", 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getArchivedProcessDefinition(long)
	 */
    public ArchivedProcessDefinitionStruct getArchivedProcessDefinition(long processDefinitionId) throws RemoteException, DbOperationFailed {
        // The helper is called with a fixed true as its second argument on every attempt.
        DbArchivedProcessDefinition dbArchivedProcessDefinition = new DbArchivedProcessDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                ArchivedProcessDefinitionStruct archivedPDStruct = null;
                // The result, null included, is returned as the helper produced it.
                archivedPDStruct = dbArchivedProcessDefinition.get(processDefinitionId, true);
                return archivedPDStruct;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "getArchivedProcessDefinition: ", 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createArchivedProcessDefinition(ArchivedProcessDefinitionStruct)
	 */
    public void createArchivedProcessDefinition(ArchivedProcessDefinitionStruct archivedPDstruct) throws RemoteException, DbOperationFailed {
        // Creates pass 14705 for non-deadlock failures; the struct is handed over unchanged on
        // each attempt.
        DbArchivedProcessDefinition dbArchivedProcessDefinition = new DbArchivedProcessDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArchivedProcessDefinition.create(archivedPDstruct);
                return;
            } catch (SQLException ex) {
                String message = "createArchivedProcessDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateArchivedProcessDefinition(ArchivedProcessDefinitionStruct)
	 */
    public void updateArchivedProcessDefinition(ArchivedProcessDefinitionStruct archivedPDstruct) throws RemoteException, DbOperationFailed {
        // Updates pass 14706 for non-deadlock failures; the deadlock limit still yields 14701.
        DbArchivedProcessDefinition dbArchivedProcessDefinition = new DbArchivedProcessDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArchivedProcessDefinition.update(archivedPDstruct);
                return;
            } catch (SQLException ex) {
                String message = "updateArchivedProcessDefinition: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getArchivedProcessInstance(long)
	 */
    public ArchivedProcessInstanceStruct getArchivedProcessInstance(long processInstanceId) throws RemoteException, DbOperationFailed {
        // The archived instance is read by process instance id; a failure other than a deadlock is
        // reported as 14708.
        DbArchivedProcessInstance dbArchivedProcessInstance = new DbArchivedProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                ArchivedProcessInstanceStruct archivedPIStruct = null;
                archivedPIStruct = dbArchivedProcessInstance.get(processInstanceId);
                return archivedPIStruct;
            } catch (SQLException ex) {
                String message = "getArchivedProcessInstance: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createArchivedProcessInstance(ArchivedProcessInstanceStruct)
	 */
    public void createArchivedProcessInstance(ArchivedProcessInstanceStruct archivedPIstruct) throws RemoteException, DbOperationFailed {
        // Any non-deadlock failure rolls back the connection before 14705 is thrown, so archiving
        // done earlier in the same open transaction is lost too.
        DbArchivedProcessInstance dbArchivedProcessInstance = new DbArchivedProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArchivedProcessInstance.create(archivedPIstruct);
                return;
            } catch (SQLException ex) {
                String message = "createArchivedProcessInstance: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateArchivedProcessInstance(ArchivedProcessInstanceStruct)
	 */
    public void updateArchivedProcessInstance(ArchivedProcessInstanceStruct archivedPIstruct) throws RemoteException, DbOperationFailed {
        // A deadlock reruns the update with the same struct, up to the ten-attempt limit.
        DbArchivedProcessInstance dbArchivedProcessInstance = new DbArchivedProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArchivedProcessInstance.update(archivedPIstruct);
                return;
            } catch (SQLException ex) {
                String message = "updateArchivedProcessInstance: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getDateForDb(long)
	 */
    public String getDateForDb(long date) throws RemoteException, DbOperationFailed {
        // The only call that gives DbUtilities the product and driver names read in the
        // constructor. It has no retry loop and does not change bRolledBack, and any exception
        // from the helper passes straight through.
        DbUtilities dbUtil = new DbUtilities(_connection, this, dbName, driverName);
        return dbUtil.getDateForDb(date);
    }

    /**
	 * @see DbConnection#deleteActivityDefinition(long)
	 */
    public void deleteActivityDefinition(long activityDefinitionId) throws RemoteException, DbOperationFailed {
        // The activity definition id is retried unchanged after a deadlock; other failures give
        // 14707.
        DbActivityDefinition dbActivityDef = new DbActivityDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityDef.delete(activityDefinitionId);
                return;
            } catch (SQLException ex) {
                String message = "deleteActivityDefinition: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createHistory(HistoryStruct)
	 */
    public void createHistory(HistoryStruct history) throws RemoteException, DbOperationFailed {
        // History creation follows the same retry rule; a non-deadlock failure discards all
        // uncommitted work on the connection.
        DbHistory dbHistory = new DbHistory(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbHistory.create(history);
                return;
            } catch (SQLException ex) {
                String message = "createHistory: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateHistory(HistoryStruct)
	 */
    public void updateHistory(HistoryStruct history) throws RemoteException, DbOperationFailed {
        // A deadlock reruns the update with the same struct; other errors are reported as 14706.
        DbHistory dbHistory = new DbHistory(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbHistory.update(history);
                return;
            } catch (SQLException ex) {
                String message = "updateHistory: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getArrowType(long)
	 */
    public ArrowTypeStruct getArrowType(long arrowTypeId) throws RemoteException, DbOperationFailed {
        // The result goes back as the helper returned it; no caching happens at this layer.
        DbArrowType dbArrowType = new DbArrowType(_connection, this);
        int count = 0;
        while (true) {
            try {
                ArrowTypeStruct arrTypeStruct = null;
                arrTypeStruct = dbArrowType.get(arrowTypeId);
                return arrTypeStruct;
            } catch (SQLException ex) {
                String message = "getArrowType: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createWorkItem(WorkItemStruct)
	 */
    public void createWorkItem(WorkItemStruct workItem) throws RemoteException, DbOperationFailed {
        // Only the trace differs from the other creates; the struct goes to the one-argument
        // create of the work item helper.
        if (DebugLog.TRACE_INF) {
            dLog.prn("createWorkitem(workItem)");
        }
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbWorkItem.create(workItem);
                return;
            } catch (SQLException ex) {
                count++;
                handleSQLException(count, "createWorkItem: ", 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createWorkItem(WorkItemStruct, String[], String[])
	 */
    public void createWorkItem(WorkItemStruct workItem, String[] wiIds, String[] responsibles) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("createWorkitem(workItem,wiIds,responsibles)");
        }
        // The trace message names the overload, so the log shows which form of createWorkItem ran.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                // The id and responsible arrays go to the helper as given, and a deadlock reruns
                // the whole call with the same arrays.
                dbWorkItem.create(workItem, wiIds, responsibles);
                return;
            } catch (SQLException ex) {
                String message = "createWorkItem:";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateWorkItem(WorkItemStruct)
	 */
    public void updateWorkItem(WorkItemStruct workItem) throws RemoteException, DbOperationFailed {
        // The update keeps the same struct across retries and reports other failures as 14706.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbWorkItem.update(workItem);
                return;
            } catch (SQLException ex) {
                String message = "updateWorkItem: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteWorkItem(long, String)
	 */
    public void deleteWorkItem(long activityInstanceId, String responsible) throws RemoteException, DbOperationFailed {
        // Keyed by activity instance and responsible, unlike deleteWorkItemWIId, which uses the
        // two-argument delete.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbWorkItem.delete(activityInstanceId, responsible);
                return;
            } catch (SQLException ex) {
                String message = "deleteWorkItem: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteWorkItemWIId(long)
	 */
    public void deleteWorkItemWIId(long workItemId) throws RemoteException, DbOperationFailed {
        // Deletes by work item id through the single-argument delete overload.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbWorkItem.delete(workItemId);
                return;
            } catch (SQLException ex) {
                String message = "deleteWorkItemWIID: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteAllWorkItemsAIID(long)
	 */
    public void deleteAllWorkItemsAIID(long actInstId) throws RemoteException, DbOperationFailed {
        // Calls the same helper method as deleteActivityWorkItems, so the two public methods
        // differ only in their log and exception prefix.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbWorkItem.deleteWorkItems(actInstId);
                return;
            } catch (SQLException ex) {
                String message = "deleteAllWorkItemsAIID: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteProcessDataSetDefinition(long)
	 */
    public void deleteProcessDataSetDefinition(long definitionId) throws RemoteException, DbOperationFailed {
        // Process data set definitions have their own helper, separate from the activity data set
        // definitions deleted by deleteActivityDataSetDefinition.
        DbProcessDataSetDefinition dbProcessDataSetDef = new DbProcessDataSetDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcessDataSetDef.delete(definitionId);
                return;
            } catch (SQLException ex) {
                String message = "deleteProcessDataSetDefinition: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createArrowType(ArrowTypeStruct)
	 */
    public void createArrowType(ArrowTypeStruct arrowType) throws RemoteException, DbOperationFailed {
        // Arrow types are created through the helper that deleteArrowType and getArrowType also
        // use.
        DbArrowType dbArrowType = new DbArrowType(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArrowType.create(arrowType);
                return;
            } catch (SQLException ex) {
                String message = "createArrowType: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateArrowType(ArrowTypeStruct)
	 */
    public void updateArrowType(ArrowTypeStruct arrowType) throws RemoteException, DbOperationFailed {
        // The update is retried only for the four deadlock codes; anything else rolls back and
        // throws 14706.
        DbArrowType dbArrowType = new DbArrowType(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArrowType.update(arrowType);
                return;
            } catch (SQLException ex) {
                String message = "updateArrowType: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteActivityDataSetDefinition(long)
	 */
    public void deleteActivityDataSetDefinition(long definitionId) throws RemoteException, DbOperationFailed {
        // The definition id is passed unchanged to the activity data set definition helper on
        // every attempt.
        DbActivityDataSetDefinition dbActivityDataSetDef = new DbActivityDataSetDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityDataSetDef.delete(definitionId);
                return;
            } catch (SQLException ex) {
                String message = "deleteActivityDataSetDefinition: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcessType(long)
	 */
    public ProcessTypeStruct getProcessType(long processTypeId) throws RemoteException, DbOperationFailed {
        // The process type struct, or null if the helper returns null, goes back to the caller.
        DbProcessType dbProcType = new DbProcessType(_connection, this);
        int count = 0;
        while (true) {
            try {
                ProcessTypeStruct procTypeStruct = null;
                procTypeStruct = dbProcType.get(processTypeId);
                return procTypeStruct;
            } catch (SQLException ex) {
                String message = "getProcessType: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityType(long)
	 */
    public ActivityTypeStruct getActivityType(long activityTypeId) throws RemoteException, DbOperationFailed {
        // Activity types use their own helper; the read reports non-deadlock failures as 14708.
        DbActivityType dbActivityType = new DbActivityType(_connection, this);
        int count = 0;
        while (true) {
            try {
                ActivityTypeStruct actTypeStruct = null;
                actTypeStruct = dbActivityType.get(activityTypeId);
                return actTypeStruct;
            } catch (SQLException ex) {
                String message = "getActivityType: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createProcessType(ProcessTypeStruct)
	 */
    public void createProcessType(ProcessTypeStruct processType) throws RemoteException, DbOperationFailed {
        // Each attempt passes the same struct; a failure other than a deadlock is reported as
        // 14705.
        DbProcessType dbProcType = new DbProcessType(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcType.create(processType);
                return;
            } catch (SQLException ex) {
                String message = "createProcessType: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateProcessType(ProcessTypeStruct)
	 */
    public void updateProcessType(ProcessTypeStruct processType) throws RemoteException, DbOperationFailed {
        // The update of a process type repeats on deadlock up to the ten-attempt limit.
        DbProcessType dbProcType = new DbProcessType(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcType.update(processType);
                return;
            } catch (SQLException ex) {
                String message = "updateProcessType: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getArrowInstance(long)
	 */
    public ArrowInstanceStruct getArrowInstance(long arrowInstanceId) throws RemoteException, DbOperationFailed {
        // Arrow instances are read by id, and failures other than deadlocks are reported as 14708.
        DbArrowInstance dbArrowInst = new DbArrowInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                ArrowInstanceStruct arrInstStruct = null;
                arrInstStruct = dbArrowInst.get(arrowInstanceId);
                return arrInstStruct;
            } catch (SQLException ex) {
                String message = "getArrowInstance: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createActivityType(ActivityTypeStruct)
	 */
    public void createActivityType(ActivityTypeStruct activityType) throws RemoteException, DbOperationFailed {
        // Activity types are created under the same rules as process types: retried on deadlock,
        // rollback and 14705 otherwise.
        DbActivityType dbActivityType = new DbActivityType(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityType.create(activityType);
                return;
            } catch (SQLException ex) {
                String message = "createActivityType: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateActivityType(ActivityTypeStruct)
	 */
    public void updateActivityType(ActivityTypeStruct activityType) throws RemoteException, DbOperationFailed {
        // Reports non-deadlock failures as 14706 after the connection rollback.
        DbActivityType dbActivityType = new DbActivityType(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityType.update(activityType);
                return;
            } catch (SQLException ex) {
                String message = "updateActivityType: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcessDataSet(long)
	 */
    public DataSetInstanceStruct getProcessDataSet(long dataSetId) throws RemoteException, DbOperationFailed {
        // The process data set is read by its own id, not by the process instance id.
        DbProcessDataSet dbProcDataSet = new DbProcessDataSet(_connection, this);
        int count = 0;
        while (true) {
            try {
                DataSetInstanceStruct dataSetInstStruct = null;
                dataSetInstStruct = dbProcDataSet.get(dataSetId);
                return dataSetInstStruct;
            } catch (SQLException ex) {
                String message = "getProcessDataSet: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createArrowInstance(ArrowInstanceStruct)
	 */
    public void createArrowInstance(ArrowInstanceStruct arrowInstance) throws RemoteException, DbOperationFailed {
        // Arrow instance creation reruns with the same struct after each deadlock.
        DbArrowInstance dbArrowInst = new DbArrowInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArrowInst.create(arrowInstance);
                return;
            } catch (SQLException ex) {
                String message = "createArrowInstance: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateArrowInstance(ArrowInstanceStruct)
	 */
    public void updateArrowInstance(ArrowInstanceStruct arrowInstance) throws RemoteException, DbOperationFailed {
        // The update keeps the struct across retries; other failures are reported as 14706.
        DbArrowInstance dbArrowInst = new DbArrowInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArrowInst.update(arrowInstance);
                return;
            } catch (SQLException ex) {
                String message = "updateArrowInstance: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityDataSet(long)
	 */
    public DataSetInstanceStruct getActivityDataSet(long dataSetId) throws RemoteException, DbOperationFailed {
        // Both data set reads return a DataSetInstanceStruct; this one goes through the activity
        // helper.
        DbActivityDataSet dbActivityDataSet = new DbActivityDataSet(_connection, this);
        int count = 0;
        while (true) {
            try {
                DataSetInstanceStruct dataInstStruct = null;
                dataInstStruct = dbActivityDataSet.get(dataSetId);
                return dataInstStruct;
            } catch (SQLException ex) {
                String message = "getActivityDataSet: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcessInstance(long)
	 */
    public ProcessInstanceStruct getProcessInstance(long processInstanceId) throws RemoteException, DbOperationFailed {
        // The instance is returned exactly as the helper builds it, null included.
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                ProcessInstanceStruct procInstStruct = null;
                procInstStruct = dbProcInst.get(processInstanceId);
                return procInstStruct;
            } catch (SQLException ex) {
                String message = "getProcessInstance: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getArrowDefinition(long)
	 */
    public ArrowDefinitionStruct getArrowDefinition(long arrowDefinitionId) throws RemoteException, DbOperationFailed {
        // Reads an arrow definition by id, with the usual 14708 for non-deadlock failures.
        DbArrowDefinition dbArrowDef = new DbArrowDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                ArrowDefinitionStruct arrDefStruct = null;
                arrDefStruct = dbArrowDef.get(arrowDefinitionId);
                return arrDefStruct;
            } catch (SQLException ex) {
                String message = "getArrowDefinition: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcessWorkItemStates(long, String)
	 */
    public int[] getProcessWorkItemStates(long processInstanceId, String responsible) throws RemoteException, DbOperationFailed {
        // The responsible string narrows the states to one party; both arguments go to
        // getProcessWIStates unchanged.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                int[] state = null;
                state = dbWorkItem.getProcessWIStates(processInstanceId, responsible);
                return state;
            } catch (SQLException ex) {
                String message = "getProcessWorkItemStates: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityWorkItemStates(long)
	 */
    public int[] getActivityWorkItemStates(long activityInstanceId) throws RemoteException, DbOperationFailed {
        // Returns the states of all work items of one activity instance, as an array built by the
        // helper.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                int[] state = null;
                state = dbWorkItem.getActivityWIStates(activityInstanceId);
                return state;
            } catch (SQLException ex) {
                String message = "getActivityWorkItemStates: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getWorkItem(long, String)
	 */
    public WorkItemStruct getWorkItem(long activityInstanceId, String responsible) throws RemoteException, DbOperationFailed {
        // The pair of activity instance and responsible identifies the work item, matching the key
        // used by deleteWorkItem.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                WorkItemStruct workItemStruct = null;
                workItemStruct = dbWorkItem.get(activityInstanceId, responsible);
                return workItemStruct;
            } catch (SQLException ex) {
                String message = "getWorkItem: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getWorkItemWIId(long)
	 */
    public WorkItemStruct getWorkItemWIId(long workItemId) throws RemoteException, DbOperationFailed {
        // Reads by work item id through the single-argument get overload.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                WorkItemStruct workItemStruct = null;
                workItemStruct = dbWorkItem.get(workItemId);
                return workItemStruct;
            } catch (SQLException ex) {
                String message = "getWorkItemWIID: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityWorkItemIds(long)
	 */
    public long[] getActivityWorkItemIds(long workItemId) throws RemoteException, DbOperationFailed {
        // The argument goes to getWorkItemIds unchanged, and the helper's array is returned as is.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                long[] ids = null;
                ids = dbWorkItem.getWorkItemIds(workItemId);
                return ids;
            } catch (SQLException ex) {
                String message = "getActivityWorkItemIds: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getWorkItemState(long)
	 */
    public int getWorkItemState(long workItemId) throws RemoteException, DbOperationFailed {
        // A single int state is returned; on failure the exception, not a default value, reaches
        // the caller.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                int state = 0;
                state = dbWorkItem.getState(workItemId);
                return state;
            } catch (SQLException ex) {
                String message = "getWorkItemState: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityWorkItems(long)
	 */
    public WorkItemStruct[] getActivityWorkItems(long actInstId) throws RemoteException, DbOperationFailed {
        // Returns every work item of the activity instance as one array from the helper.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                WorkItemStruct[] workItemList = null;
                workItemList = dbWorkItem.getActivityWorkItems(actInstId);
                return workItemList;
            } catch (SQLException ex) {
                String message = "getActivityWorkItems: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getAgentWorkItems(String, int[])
	 */
    public WorkItemStruct[] getAgentWorkItems(String agentName, int[] state) throws RemoteException, DbOperationFailed {
        // The agent name and the wanted states go to the helper as given; how an empty state array
        // is treated is up to the helper.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                WorkItemStruct[] workItemList = null;
                workItemList = dbWorkItem.getAgentWorkItems(agentName, state);
                return workItemList;
            } catch (SQLException ex) {
                String message = "getAgentWorkItems: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#setActivityWIStates(long, int, int)
	 */
    public void setActivityWIStates(long actInstId, int curSt, int newSt) throws RemoteException, DbOperationFailed {
        // curSt and newSt are passed to updateWIStates in that order, and failures are reported as
        // updates with 14706.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbWorkItem.updateWIStates(actInstId, curSt, newSt);
                return;
            } catch (SQLException ex) {
                String message = "setActivityWIStates: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#setWorkItemState(long, int)
	 */
    public void setWorkItemState(long workItemId, int state) throws RemoteException, DbOperationFailed {
        // The state of a single work item is set by id; a deadlock reruns the same update.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbWorkItem.updateState(workItemId, state);
                return;
            } catch (SQLException ex) {
                String message = "setWorkItemState: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createActivityWorkItems(WorkItemStruct, String[])
	 */
    public void createActivityWorkItems(WorkItemStruct workItem, String[] responsibles) throws RemoteException, DbOperationFailed {
        // Uses the two-argument create, with one shared struct and a list of responsibles, which
        // differs from both createWorkItem overloads.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbWorkItem.create(workItem, responsibles);
                return;
            } catch (SQLException ex) {
                String message = "createActivityWorkItems: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteActivityWorkItems(long)
	 */
    public void deleteActivityWorkItems(long activityInstanceId) throws RemoteException, DbOperationFailed {
        // Same helper call as deleteAllWorkItemsAIID.
        DbWorkItem dbWorkItem = new DbWorkItem(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbWorkItem.deleteWorkItems(activityInstanceId);
                return;
            } catch (SQLException ex) {
                String message = "deleteActivityWorkItems: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createProcessDataSet(DataSetInstanceStruct)
	 */
    public void createProcessDataSet(DataSetInstanceStruct dataSet) throws RemoteException, DbOperationFailed {
        // Creating a process data set follows the usual create rule: retry on deadlock, otherwise
        // rollback and 14705.
        DbProcessDataSet dbProcDataSet = new DbProcessDataSet(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcDataSet.create(dataSet);
                return;
            } catch (SQLException ex) {
                String message = "createProcessDataSet: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateProcessDataSet(DataSetInstanceStruct)
	 */
    public void updateProcessDataSet(DataSetInstanceStruct dataSet) throws RemoteException, DbOperationFailed {
        // Updates go through the same helper as creates and are reported under 14706.
        DbProcessDataSet dbProcDataSet = new DbProcessDataSet(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcDataSet.update(dataSet);
                return;
            } catch (SQLException ex) {
                String message = "updateProcessDataSet: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createActivityDataSet(DataSetInstanceStruct)
	 */
    public void createActivityDataSet(DataSetInstanceStruct dataSet) throws RemoteException, DbOperationFailed {
        // The activity data set is created through its own helper on each attempt.
        DbActivityDataSet dbActivityDataSet = new DbActivityDataSet(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityDataSet.create(dataSet);
                return;
            } catch (SQLException ex) {
                String message = "createActivityDataSet: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityInstance(long)
	 */
    public ActivityInstanceStruct getActivityInstance(long activityInstanceId) throws RemoteException, DbOperationFailed {
        // Activity instances are read by id; a non-deadlock failure ends with 14708.
        DbActivityInstance dbActivityInst = new DbActivityInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                ActivityInstanceStruct actInstStruct = null;
                actInstStruct = dbActivityInst.get(activityInstanceId);
                return actInstStruct;
            } catch (SQLException ex) {
                String message = "getActivityInstance: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateActivityDataSet(DataSetInstanceStruct)
	 */
    public void updateActivityDataSet(DataSetInstanceStruct dataSet) throws RemoteException, DbOperationFailed {
        // A deadlock reruns the activity data set update with the same struct.
        DbActivityDataSet dbActivityDataSet = new DbActivityDataSet(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityDataSet.update(dataSet);
                return;
            } catch (SQLException ex) {
                String message = "updateActivityDataSet: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateDateField(DbObjectTypeEnum, String, long, String,
	 *      long)
	 */
    public int updateDateField(DbObjectTypeEnum objectType, String idField, long idValue, String fieldName, long millisecs) throws RemoteException, DbOperationFailed {

        // No retry loop: any exception, a deadlock SQLException included, fails at once. Unlike
        // handleSQLException, no connection rollback is made here, only the flag is set.
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        try {
            return dbUtil.updateDateField(objectType, idField, idValue, fieldName, millisecs);
        } catch (Exception e) {
            // The wrapped 14714 message is built and logged even when the original
            // DbOperationFailed is the one rethrown.
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14714, e);
            dLog.prn(0, "updateDateField: " + sof.getMessage());
            // A DbOperationFailed from the helper keeps its own code; anything else goes out
            // wrapped as 14714.
            if (e instanceof DbOperationFailed) {
                throw (DbOperationFailed) e;
            } else {
                throw sof;
            }
        }
    }

    /**
	 * @see DbConnection#createProcessInstance(ProcessInstanceStruct)
	 */
    public void createProcessInstance(ProcessInstanceStruct processInstance) throws RemoteException, DbOperationFailed {
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                // Gives the helper the batch-update capability read in the constructor, which is
                // false whenever the metadata could not be read.
                dbProcInst.create(processInstance, isSupportBatchUpdate);
                return;
            } catch (SQLException ex) {
                String message = "createProcessInstance: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createArrowDefinition(ArrowDefinitionStruct)
	 */
    public void createArrowDefinition(ArrowDefinitionStruct arrowDefinition) throws RemoteException, DbOperationFailed {
        DbArrowDefinition dbArrowDef = new DbArrowDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArrowDef.create(arrowDefinition);
                return;
            } catch (SQLException ex) {
                String message = "createArrowDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateProcessInstance(ProcessInstanceStruct, DbObjectTypeEnum, Hashtable)
	 */
    public void updateProcessInstance(ProcessInstanceStruct processInstance, DbObjectTypeEnum consumerType, Hashtable modifiedIdTable) throws RemoteException, DbOperationFailed {
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                // booleanValue() cannot meet null here, because the constructor assigns the field
                // on both its success and failure paths.
                dbProcInst.update(processInstance, consumerType, modifiedIdTable, isSupportBatchUpdate.booleanValue());
                return;
            } catch (SQLException ex) {
                String message = "updateProcessInstance: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateArrowDefinition(ArrowDefinitionStruct)
	 */
    public void updateArrowDefinition(ArrowDefinitionStruct arrowDefinition) throws RemoteException, DbOperationFailed {
        // Arrow definition updates are retried only on deadlock and otherwise reported as 14706.
        DbArrowDefinition dbArrowDef = new DbArrowDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbArrowDef.update(arrowDefinition);
                return;
            } catch (SQLException ex) {
                String message = "updateArrowDefinition: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcessDefinition(long)
	 */
    public ProcessDefinitionStruct getProcessDefinition(long processDefinitionId) throws RemoteException, DbOperationFailed {
        // Reads by definition id; getProcessDefinitionForVersion reads by label and version
        // instead.
        DbProcessDefinition dbProcDef = new DbProcessDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                ProcessDefinitionStruct procDefStruct = null;
                procDefStruct = dbProcDef.get(processDefinitionId);
                return procDefStruct;
            } catch (SQLException ex) {
                String message = "getProcessDefinition: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createActivityInstance(ActivityInstanceStruct)
	 */
    public void createActivityInstance(ActivityInstanceStruct activityInstance) throws RemoteException, DbOperationFailed {
        // Activity instances are created with the usual deadlock retry and 14705 on other
        // failures.
        DbActivityInstance dbActivityInst = new DbActivityInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityInst.create(activityInstance);
                return;
            } catch (SQLException ex) {
                String message = "createActivityInstance: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateActivityInstance(ActivityInstanceStruct)
	 */
    public void updateActivityInstance(ActivityInstanceStruct activityInstance) throws RemoteException, DbOperationFailed {
        // A deadlock reruns the update with the same activity instance struct.
        DbActivityInstance dbActivityInst = new DbActivityInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityInst.update(activityInstance);
                return;
            } catch (SQLException ex) {
                String message = "updateActivityInstance: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityDefinition(long)
	 */
    public ActivityDefinitionStruct getActivityDefinition(long activityDefinitionId) throws RemoteException, DbOperationFailed {
        // The activity definition is returned as the helper builds it.
        DbActivityDefinition dbActivityDef = new DbActivityDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                ActivityDefinitionStruct actDefStruct = null;
                actDefStruct = dbActivityDef.get(activityDefinitionId);
                return actDefStruct;
            } catch (SQLException ex) {
                String message = "getActivityDefinition: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createProcessDefinition(ProcessDefinitionStruct)
	 */
    public void createProcessDefinition(ProcessDefinitionStruct processDefinition) throws RemoteException, DbOperationFailed {
        // Definition creation follows the usual create rule; processUnversionedTemplate does not
        // use this method.
        DbProcessDefinition dbProcDef = new DbProcessDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcDef.create(processDefinition);
                return;
            } catch (SQLException ex) {
                String message = "createProcessDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateProcessDefinition(ProcessDefinitionStruct)
	 */
    public void updateProcessDefinition(ProcessDefinitionStruct processDefinition) throws RemoteException, DbOperationFailed {
        // Also called by processUnversionedTemplate, whose catch swallows the DbOperationFailed
        // this can throw.
        DbProcessDefinition dbProcDef = new DbProcessDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcDef.update(processDefinition);
                return;
            } catch (SQLException ex) {
                String message = "updateProcessDefinition: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateBAFDataSetValue(DbObjectTypeEnum, long, byte[])
	 */
    public int updateBAFDataSetValue(DbObjectTypeEnum objectType, long id, byte[] value) throws RemoteException, DbOperationFailed {
        // The same no-retry handling as updateDateField, but wrapped failures carry 14709.
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        try {
            return dbUtil.updateBAFDataSetValue(objectType, id, value);

        } catch (Exception ex) {
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14709, ex);
            dLog.prn(0, "updateBAFDataSetValue: " + sof.getMessage());
            if (ex instanceof DbOperationFailed) {
                throw (DbOperationFailed) ex;
            } else {
                throw sof;
            }
        }
    }

    /**
	 * @see DbConnection#updateBAFPrivateData(DbObjectTypeEnum, long, byte[])
	 */
    public int updateBAFPrivateData(DbObjectTypeEnum objectType, long id, byte[] value) throws RemoteException, DbOperationFailed {
        // No retry, and no connection rollback; wrapped failures carry 14714.
        DbUtilities dbUtil = new DbUtilities(_connection, this);

        try {
            return dbUtil.updateBAFPrivateData(objectType, id, value);
        } catch (Exception ex) {
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14714, ex);
            dLog.prn(0, "updateBAFPrivateData: " + sof.getMessage());
            if (ex instanceof DbOperationFailed) {
                throw (DbOperationFailed) ex;
            } else {
                throw sof;
            }

        }
    }

    /**
	 * @see DbConnection#createActivityDefinition(ActivityDefinitionStruct)
	 */
    public void createActivityDefinition(ActivityDefinitionStruct activityDefinition) throws RemoteException, DbOperationFailed {
        // Activity definitions are created through their own helper, retried on deadlock.
        DbActivityDefinition dbActivityDef = new DbActivityDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityDef.create(activityDefinition);
                return;
            } catch (SQLException ex) {
                String message = "createActivityDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateActivityDefinition(ActivityDefinitionStruct)
	 */
    public void updateActivityDefinition(ActivityDefinitionStruct activityDefinition) throws RemoteException, DbOperationFailed {
        // The update is reported under 14706 when it fails for a reason other than a deadlock.
        DbActivityDefinition dbActivityDef = new DbActivityDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityDef.update(activityDefinition);
                return;
            } catch (SQLException ex) {
                String message = "updateActivityDefinition: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcessDataSetDefinition(long)
	 */
    public DataSetDefinitionStruct getProcessDataSetDefinition(long definitionId) throws RemoteException, DbOperationFailed {
        // Reads the process-level data set definition; the activity-level one has a separate
        // helper and table.
        DbProcessDataSetDefinition dbProcDataSetDef = new DbProcessDataSetDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                DataSetDefinitionStruct dataSetDefStruct = null;
                dataSetDefStruct = dbProcDataSetDef.get(definitionId);
                return dataSetDefStruct;
            } catch (SQLException ex) {
                String message = "getProcessDataSetDefinition: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityDataSetDefinition(long)
	 */
    public DataSetDefinitionStruct getActivityDataSetDefinition(long definitionId) throws RemoteException, DbOperationFailed {
        // The activity data set definition is returned as read, null included.
        DbActivityDataSetDefinition dbActivityDataSetDef = new DbActivityDataSetDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                DataSetDefinitionStruct dataSetDefStruct = null;
                dataSetDefStruct = dbActivityDataSetDef.get(definitionId);
                return dataSetDefStruct;
            } catch (SQLException ex) {
                String message = "getActivityDataSetDefinition: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createProcessDataSetDefinition(DataSetDefinitionStruct)
	 */
    public void createProcessDataSetDefinition(DataSetDefinitionStruct dataSetDefinition) throws RemoteException, DbOperationFailed {
        // Creation reruns with the same definition struct after each deadlock.
        DbProcessDataSetDefinition dbProcDataSetDef = new DbProcessDataSetDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcDataSetDef.create(dataSetDefinition);
                return;
            } catch (SQLException ex) {
                String message = "createProcessDataSetDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateProcessDataSetDefinition(DataSetDefinitionStruct)
	 */
    public void updateProcessDataSetDefinition(DataSetDefinitionStruct dataSetDefinition) throws RemoteException, DbOperationFailed {
        // A process data set definition update fails with 14706 after the rollback.
        DbProcessDataSetDefinition dbProcDataSetDef = new DbProcessDataSetDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcDataSetDef.update(dataSetDefinition);
                return;
            } catch (SQLException ex) {
                String message = "updateProcessDataSetDefinition: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createActivityDataSetDefinition(DataSetDefinitionStruct)
	 */
    public void createActivityDataSetDefinition(DataSetDefinitionStruct dataSetDefinition) throws RemoteException, DbOperationFailed {
        // The activity-level definition is created with the same retry rule as the process-level
        // one.
        DbActivityDataSetDefinition dbActivityDataSetDef = new DbActivityDataSetDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityDataSetDef.create(dataSetDefinition);
                return;
            } catch (SQLException ex) {
                String message = "createActivityDataSetDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateActivityDataSetDefinition(DataSetDefinitionStruct)
	 */
    public void updateActivityDataSetDefinition(DataSetDefinitionStruct dataSetDefinition) throws RemoteException, DbOperationFailed {
        // The update is retried on deadlock and otherwise reported as 14706.
        DbActivityDataSetDefinition dbActivityDataSetDef = new DbActivityDataSetDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActivityDataSetDef.update(dataSetDefinition);
                return;
            } catch (SQLException ex) {
                String message = "updateActivityDataSetDefinition: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updatePFSubProcId(DbObjectTypeEnum, long, long)
	 */
    public int updatePFSubProcId(DbObjectTypeEnum objectType, long id, long value) throws RemoteException, DbOperationFailed {
        // No retry loop; wrapped failures carry 14710, and the connection is not rolled back.
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        try {
            return dbUtil.updatePFSubProcId(objectType, id, value);
        } catch (Exception ex) {
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14710, ex);
            dLog.prn(0, "updatePFSubProcId: " + sof.getMessage());
            if (ex instanceof DbOperationFailed) {
                throw (DbOperationFailed) ex;
            } else {
                throw sof;
            }
        }
    }

    /**
	 * @see DbConnection#updatePFSubProcURI(DbObjectTypeEnum, long, String)
	 */
    public int updatePFSubProcURI(DbObjectTypeEnum objectType, long id, String value) throws RemoteException, DbOperationFailed {
        // The URI variant of updatePFSubProcId, with the same 14710 code and no retry.
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        try {
            return dbUtil.updatePFSubProcURI(objectType, id, value);
        } catch (Exception ex) {
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14710, ex);
            dLog.prn(0, "updatePFSubProcURI: " + sof.getMessage());
            if (ex instanceof DbOperationFailed) {
                throw (DbOperationFailed) ex;
            } else {
                throw sof;
            }
        }
    }

    /**
	 * @see DbConnection#updatePFState(DbObjectTypeEnum, long, int)
	 */
    public int updatePFState(DbObjectTypeEnum objectType, long id, int value) throws RemoteException, DbOperationFailed {
        // The trace is built from objectType.toString(), so with tracing on a null objectType
        // fails with NullPointerException before the helper is called.
        if (DebugLog.TRACE_INF) {
            dLog.prn("updatePFState(" + objectType.toString() + "," + id + "'" + value + ")");
        }
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        try {
            return dbUtil.updatePFState(objectType, id, value);
        } catch (Exception ex) {
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14706, ex);
            dLog.prn(0, "updatePFState: " + sof.getMessage());
            if (ex instanceof DbOperationFailed) {
                throw (DbOperationFailed) ex;
            } else {
                throw sof;
            }
        }
    }

    /**
	 * @see DbConnection#updatePFisHandled(DbObjectTypeEnum, long, int)
	 */
    public int updatePFisHandled(DbObjectTypeEnum objectType, long id, int value) throws RemoteException, DbOperationFailed {
        // Handled like updatePFState: no retry, with wrapped failures as 14706.
        if (DebugLog.TRACE_INF) {
            dLog.prn("updatePFState(" + objectType.toString() + "," + id + "'" + value + ")");
        }
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        try {
            return dbUtil.updatePFisHandled(objectType, id, value);
        } catch (Exception ex) {
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14706, ex);
            dLog.prn(0, "updatePFisHandled: " + sof.getMessage());
            if (ex instanceof DbOperationFailed) {
                throw (DbOperationFailed) ex;
            } else {
                throw sof;
            }
        }
    }

    /**
	 * @see DbConnection#updatePFClosedTime(DbObjectTypeEnum, long, long)
	 */
    public int updatePFClosedTime(DbObjectTypeEnum objectType, long id, long value) throws RemoteException, DbOperationFailed {
        // The closed time is passed on as a long; failures are wrapped as 14706 unless already a
        // DbOperationFailed.
        DbUtilities dbUtil = new DbUtilities(_connection, this);
        try {
            return dbUtil.updatePFClosedTime(objectType, id, value);
        } catch (Exception ex) {
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14706, ex);
            dLog.prn(0, "updatePFClosedTime: " + sof.getMessage());
            if (ex instanceof DbOperationFailed) {
                throw (DbOperationFailed) ex;
            } else {
                throw sof;
            }
        }
    }

    /**
	 * @see DbConnection#addProcessOwners(long, String[])
	 */
    public void addProcessOwners(long processInstanceId, String[] owners) throws RemoteException, DbOperationFailed {
        // The owner array goes to the instance helper unchanged; owner additions are reported as
        // creates with 14705.
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcInst.addProcessOwners(processInstanceId, owners);
                return;
            } catch (SQLException ex) {
                String message = "addProcessOwners: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcessOwners(long)
	 */
    public String[] getProcessOwners(long processInstanceId) throws RemoteException, DbOperationFailed {
        // The owners come back as the helper's string array; reads use 14708.
        String[] owners = null;
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                owners = dbProcInst.getProcessOwners(processInstanceId);
                return owners;
            } catch (SQLException ex) {
                String message = "addProcessOwners: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteProcessOwners(long, String[])
	 */
    public void deleteProcessOwners(long processInstanceId, String[] owners) throws RemoteException, DbOperationFailed {
        // Only the listed owners are passed, unlike deleteAllProcessOwners, which takes just the
        // instance id.
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcInst.deleteProcessOwners(processInstanceId, owners);
                return;
            } catch (SQLException ex) {
                String message = "deleteProcessOwners: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityResponsibles(long)
	 */
    public String[] getActivityResponsibles(long activityInstanceId) throws RemoteException, DbOperationFailed {
        // Responsibles are read through the activity instance helper and returned as a string
        // array.
        String[] responsibles = null;
        DbActivityInstance dbActivityInst = new DbActivityInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                responsibles = dbActivityInst.getResponsibles(activityInstanceId);
                return responsibles;
            } catch (SQLException ex) {
                String message = "getActivityResponsibles: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteUserProfile(String)
	 */
    public void deleteUserProfile(String userProfileId) throws RemoteException, DbOperationFailed {
        // User profiles are keyed by a String id rather than a long.
        DbUserProfile dbUserProfile = new DbUserProfile(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbUserProfile.delete(userProfileId);
                return;
            } catch (SQLException ex) {
                String message = "deleteUserProfile: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getUserProfile(String)
	 */
    public UserProfileStruct getUserProfile(String userProfileId) throws RemoteException, DbOperationFailed {
        // Returns the profile for the id; a null from the helper reaches the caller as null.
        DbUserProfile dbUserProfile = new DbUserProfile(_connection, this);
        int count = 0;
        UserProfileStruct usrProfStruct = null;
        while (true) {
            try {
                usrProfStruct = dbUserProfile.get(userProfileId);
                return usrProfStruct;
            } catch (SQLException ex) {
                String message = "getUserProfile: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createUserProfile(UserProfileStruct)
	 */
    public void createUserProfile(UserProfileStruct userProfile) throws RemoteException, DbOperationFailed {
        // Profile creation retries on deadlock and otherwise reports 14705.
        DbUserProfile dbUserProfile = new DbUserProfile(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbUserProfile.create(userProfile);
                return;
            } catch (SQLException ex) {
                String message = "createUserProfile: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateUserProfile(UserProfileStruct)
	 */
    public void updateUserProfile(UserProfileStruct userProfile) throws RemoteException, DbOperationFailed {
        // Profile updates follow the usual update rule and code 14706.
        DbUserProfile dbUserProfile = new DbUserProfile(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbUserProfile.update(userProfile);
                return;
            } catch (SQLException ex) {
                String message = "updateUserProfile: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createTimerInstance(TimerInstanceStruct)
	 */
    public void createTimerInstance(TimerInstanceStruct timerInstance) throws RemoteException, DbOperationFailed {
        // Reads timerInstance.timerInstanceId for the trace, so with tracing on a null argument
        // throws NullPointerException before any database work.
        if (DebugLog.TRACE_INF) {
            dLog.prn("createTimerInstance(" + timerInstance.timerInstanceId + ")");
        }
        DbTimerInstance dbTimer = new DbTimerInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbTimer.create(timerInstance);
                return;
            } catch (SQLException ex) {
                String message = "createTimerInstance: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateTimerInstance(TimerInstanceStruct)
	 */
    public void updateTimerInstance(TimerInstanceStruct timerInstance) throws RemoteException, DbOperationFailed {
        // Timer instances are updated with the same struct on each attempt.
        DbTimerInstance dbTimer = new DbTimerInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbTimer.update(timerInstance);
                return;
            } catch (SQLException ex) {
                String message = "updateTimerInstance: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteTimerInstance(long)
	 */
    public void deleteTimerInstance(long timerId) throws RemoteException, DbOperationFailed {
        // Deletes by timer id; non-deadlock failures give 14707.
        DbTimerInstance dbTimerInstance = new DbTimerInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbTimerInstance.delete(timerId);
                return;
            } catch (SQLException ex) {
                String message = "deleteTimerInstance: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getTimerInstance(long)
	 */
    public TimerInstanceStruct getTimerInstance(long timerId) throws RemoteException, DbOperationFailed {
        // The empty struct is replaced by the helper's result, and that result, null included, is
        // what gets returned.
        DbTimerInstance dbTimer = new DbTimerInstance(_connection, this);
        int count = 0;
        TimerInstanceStruct tis = new TimerInstanceStruct();
        while (true) {
            try {
                tis = dbTimer.get(timerId);
                return tis;
            } catch (SQLException ex) {
                String message = "getTimerInstance: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createProcessTimerDefinition(ProcessTimerDefinitionStruct)
	 */
    public void createProcessTimerDefinition(ProcessTimerDefinitionStruct procTimerDef) throws RemoteException, DbOperationFailed {
        // Process timer definitions are created through their own helper, retried on deadlock.
        DbProcessTimerDefinition dbProcTimer = new DbProcessTimerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcTimer.create(procTimerDef);
                return;
            } catch (SQLException ex) {
                String message = "createProcessTimerDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateProcessTimerDefinition(ProcessTimerDefinitionStruct)
	 */
    public void updateProcessTimerDefinition(ProcessTimerDefinitionStruct procTimerDef) throws RemoteException, DbOperationFailed {
        // Failures are reported with code 14706 under the prefix text set in the catch.
        DbProcessTimerDefinition dbProcTimer = new DbProcessTimerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcTimer.update(procTimerDef);
                return;
            } catch (SQLException ex) {
                String message = "createProcessTimerDefinition: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcessTimerDefinition(long)
	 */
    public ProcessTimerDefinitionStruct getProcessTimerDefinition(long timerId) throws RemoteException, DbOperationFailed {
        // Reads a process timer definition by timer id.
        DbProcessTimerDefinition dbProcTimer = new DbProcessTimerDefinition(_connection, this);
        ProcessTimerDefinitionStruct ptds = null;
        int count = 0;
        while (true) {
            try {
                ptds = dbProcTimer.get(timerId);
                return ptds;
            } catch (SQLException ex) {
                String message = "getProcessTimerDefinition: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteProcessTimerDefinition(long)
	 */
    public void deleteProcessTimerDefinition(long timerId) throws RemoteException, DbOperationFailed {
        // Deletes one process timer definition by its timer id.
        DbProcessTimerDefinition dbProcTimer = new DbProcessTimerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcTimer.delete(timerId);
                return;
            } catch (SQLException ex) {
                String message = "deleteProcessTimerDefinition: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteAllProcessTimerDefinitions(long)
	 */
    public void deleteAllProcessTimerDefinitions(long procDefId) throws RemoteException, DbOperationFailed {
        // Keyed by process definition id rather than timer id, so every timer definition of that
        // process goes in one helper call.
        DbProcessTimerDefinition dbProcTimer = new DbProcessTimerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbProcTimer.deleteAll(procDefId);
                return;
            } catch (SQLException ex) {
                String message = "deleteAllProcessTimerDefinitions: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createActivityTimerDefinition(ActivityTimerDefinitionStruct)
	 */
    public void createActivityTimerDefinition(ActivityTimerDefinitionStruct activityTimerDef) throws RemoteException, DbOperationFailed {
        // Activity timer definitions use a separate helper from the process ones.
        DbActivityTimerDefinition dbActTimer = new DbActivityTimerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActTimer.create(activityTimerDef);
                return;
            } catch (SQLException ex) {
                String message = "createActivityTimerDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateActivityTimerDefinition(ActivityTimerDefinitionStruct)
	 */
    public void updateActivityTimerDefinition(ActivityTimerDefinitionStruct activityTimerDef) throws RemoteException, DbOperationFailed {
        // The update is retried on deadlock, and other failures give 14706.
        DbActivityTimerDefinition dbActTimer = new DbActivityTimerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActTimer.update(activityTimerDef);
                return;
            } catch (SQLException ex) {
                String message = "updateActivityTimerDefinition: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getActivityTimerDefinition(long)
	 */
    public ActivityTimerDefinitionStruct getActivityTimerDefinition(long timerId) throws RemoteException, DbOperationFailed {
        // Reads an activity timer definition by timer id.
        DbActivityTimerDefinition dbActTimer = new DbActivityTimerDefinition(_connection, this);
        ActivityTimerDefinitionStruct atds = null;
        int count = 0;
        while (true) {
            try {
                atds = dbActTimer.get(timerId);
                return atds;
            } catch (SQLException ex) {
                String message = "getActivityTimerDefinition: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteActivityTimerDefinition(long)
	 */
    public void deleteActivityTimerDefinition(long timerId) throws RemoteException, DbOperationFailed {
        // Deletes one activity timer definition; the bulk form is
        // deleteAllActivityTimerDefinitions.
        DbActivityTimerDefinition dbActTimer = new DbActivityTimerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActTimer.delete(timerId);
                return;
            } catch (SQLException ex) {
                String message = "deleteActivityTimerDefinition: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteAllActivityTimerDefinitions(long)
	 */
    public void deleteAllActivityTimerDefinitions(long actDefId) throws RemoteException, DbOperationFailed {
        // Keyed by activity definition id and handled by deleteForActivityDefinition in one call.
        DbActivityTimerDefinition dbActTimer = new DbActivityTimerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbActTimer.deleteForActivityDefinition(actDefId);
                return;
            } catch (SQLException ex) {
                String message = "deleteAllActivityTimerDefinitions: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    public void createServerTimerDefinition(ServerTimerDefinitionStruct serverTimerDef) throws RemoteException, DbOperationFailed {
    };

    public void updateServerTimerDefinition(ServerTimerDefinitionStruct serverTimerDef) throws RemoteException, DbOperationFailed {
    };

    public ServerTimerDefinitionStruct getServerTimerDefinition(long timerId) throws RemoteException, DbOperationFailed {
        return null;
    };

    /*
	 * (non-Javadoc)
	 * 
	 * @see com.belnonex.iflow.dbadapter.intf.DbConnection#deleteServerTimerDefinition(long)
	 */
    public void deleteServerTimerDefinition(long timerId) throws RemoteException, DbOperationFailed {
    };

    /**
	 * @see DbConnection#createDataSetDefinitionValues(long, String)
	 */
    public void createDataSetDefinitionValues(long procDefId, String data) throws RemoteException, DbOperationFailed {
        // Stores the data string against a process definition id through the data set definition
        // values helper.
        DbDataSetDefinitionValues dbDataSetDefVal = new DbDataSetDefinitionValues(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbDataSetDefVal.create(procDefId, data);
                return;
            } catch (SQLException ex) {
                String message = "createDataSetDefinitionValues: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateDataSetDefinitionValues(long, String)
	 */
    public void updateDataSetDefinitionValues(long procDefId, String data) throws RemoteException, DbOperationFailed {
        // Replaces the stored string for the process definition; failures give 14706.
        DbDataSetDefinitionValues dbDataSetDefVal = new DbDataSetDefinitionValues(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbDataSetDefVal.update(procDefId, data);
                return;
            } catch (SQLException ex) {
                String message = "updateDataSetDefinitionValues: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getDataSetDefinitionValues(long)
	 */
    public String getDataSetDefinitionValues(long procDefId) throws RemoteException, DbOperationFailed {
        // Returns the stored string, or whatever the helper returns when nothing is stored.
        DbDataSetDefinitionValues dbDataSetDefVal = new DbDataSetDefinitionValues(_connection, this);
        int count = 0;
        String data = null;
        while (true) {
            try {
                data = dbDataSetDefVal.get(procDefId);
                return data;
            } catch (SQLException ex) {
                String message = "getDataSetDefinitionValues: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteDataSetDefinitionValues(long)
	 */
    public void deleteDataSetDefinitionValues(long procDefId) throws RemoteException, DbOperationFailed {
        // Removes the string stored for the process definition id.
        DbDataSetDefinitionValues dbDataSetDefVal = new DbDataSetDefinitionValues(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbDataSetDefVal.delete(procDefId);
                return;
            } catch (SQLException ex) {
                String message = "deleteDataSetDefinitionValues: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createProcessDefinitionVersion(ProcessDefinitionVersionStruct,
	 *      String)
	 */
    public long createProcessDefinitionVersion(ProcessDefinitionVersionStruct pdVer, String procDefName) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("createProcessDefinitionVersion(pdVer, " + procDefName + ")");
        }
        // Stays -1 and is returned as -1 when the follow-up query finds no row for procDefName.
        long latestProcessDefinitionId = -1;
        DbProcessDefinitionVersion dbProcDefVer = new DbProcessDefinitionVersion(_connection, this);

        int count = 0;
        ResultSet rs = null;
        while (true) {
            try {
                // The version row is written first and then read back. The read uses procDefName,
                // not a field of pdVer, so the id returned is the one stored under that label
                // after the write.
                dbProcDefVer.create(pdVer);
                // The cache key is the class name followed directly by the method name. It differs
                // from the key used by updateProcessDefinitionVersion although the SQL text is the
                // same, so the connection can hold two statements for this query.
                String stmtLabel = this.getClass().getName() + "createProcessDefinitionVersion";
                PreparedStatement stmt = getCache(stmtLabel);
                if (stmt == null) {
                    StringBuffer sqlString = new StringBuffer("SELECT latestProcessDefinitionId FROM ProcessDefinitionVersion ");
                    sqlString.append(" WHERE label = ?");
                    stmt = _connection.prepareStatement(sqlString.toString());
                    putCache(stmtLabel, stmt, sqlString);
                }
                // The parameter is set on every call because the cached statement is shared by all
                // calls on this connection.
                stmt.setString(1, procDefName);
                rs = stmt.executeQuery();
                // Only the first row is read; if several rows have the label, the database's row
                // order decides which id is returned.
                if (rs.next()) {
                    latestProcessDefinitionId = rs.getLong("latestProcessDefinitionId");
                }
                return latestProcessDefinitionId;
            } catch (SQLException ex) {
                String message = "createProcessDefinitionVersion: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            } finally {
                // Runs after the return, before a retry and after handleSQLException throws. A
                // failure to close replaces whatever was under way, the return value included,
                // with DbOperationFailed 14717.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException e) {
                    DbOperationFailed sof = new DbOperationFailed(14717, e);
                    dLog.prn(0, "createProcessDefinitionVersion: " + sof.getMessage());
                    throw sof;
                }
            }
        }

    }

    /**
	 * @see DbConnection#updateProcessDefinitionVersion(ProcessDefinitionVersionStruct, String)
	 */
    public long updateProcessDefinitionVersion(ProcessDefinitionVersionStruct pdVer, String procDefName) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("updateProcessDefinitionVersionStruct(pdVer, " + procDefName + ")");
        }
        // Mirrors createProcessDefinitionVersion but writes with update, reports failures as 14706
        // and uses its own cache key.
        long latestProcessDefinitionId = -1;
        DbProcessDefinitionVersion dbProcDefVer = new DbProcessDefinitionVersion(_connection, this);

        int count = 0;
        ResultSet rs = null;
        while (true) {
            try {
                dbProcDefVer.update(pdVer);
                String stmtLabel = this.getClass().getName() + "updateProcessDefinitionVersion";
                PreparedStatement stmt = getCache(stmtLabel);
                if (stmt == null) {
                    StringBuffer sqlString = new StringBuffer("SELECT latestProcessDefinitionId FROM ProcessDefinitionVersion ");
                    sqlString.append(" WHERE label = ?");
                    stmt = _connection.prepareStatement(sqlString.toString());
                    putCache(stmtLabel, stmt, sqlString);
                }
                stmt.setString(1, procDefName);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    latestProcessDefinitionId = rs.getLong("latestProcessDefinitionId");
                }
                return latestProcessDefinitionId;
            } catch (SQLException ex) {
                String message = "updateProcessDefinitionVersion: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException e) {
                    DbOperationFailed sof = new DbOperationFailed(14717, e);
                    dLog.prn(0, "updateProcessDefinitionVersion: " + sof.getMessage());
                    throw sof;
                }
            }
        }
    }

    /**
	 * @see DbConnection#getProcessDefinitionVersionStruct(String)
	 */
    public ProcessDefinitionVersionStruct getProcessDefinitionVersionStruct(String procDefName) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("getProcessDefinitionVersionStruct(" + procDefName + ")");
        }
        // Normalizes unversioned rows for the label first, so a template stored with NULL versions
        // gets a version row before the lookup below; failures there are only logged.
        processUnversionedTemplate(procDefName);
        DbProcessDefinitionVersion dbProcDefVer = new DbProcessDefinitionVersion(_connection, this);
        int count = 0;

        ProcessDefinitionVersionStruct procDefVerStruct = null;
        while (true) {
            try {
                procDefVerStruct = dbProcDefVer.get(procDefName);
                // A missing version row is not retried. The DbOperationFailed 10002 thrown here
                // carries the label, bypasses the SQLException catch and leaves bRolledBack
                // unchanged.
                if (procDefVerStruct == null) {
                    if (DebugLog.TRACE_INF) {
                        dLog.prn("procDefVerStruct == null");
                    }
                    throw new DbOperationFailed(10002, procDefName);
                } else {
                    return procDefVerStruct;
                }
            } catch (SQLException ex) {
                String message = "getProcessDefinitionVersionStruct: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcDefVersionHistory(String)
	 */
    public ProcDefVersionHistoryStruct[] getProcDefVersionHistory(String procDefName) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("getProcDefVersionHistory(" + procDefName + ")");
        }
        // Runs first so that rows still carrying NULL versions are numbered 1.0 before the history
        // query reads them.
        processUnversionedTemplate(procDefName);
        Vector procVerHistory = new Vector();
        ResultSet rs = null;

        // A single attempt with no deadlock retry. An SQLException sets bRolledBack and is
        // reported as 14708, without rolling back the connection.
        try {
            String stmtLabel = this.getClass().getName() + "getProcDefVersionHistory";
            PreparedStatement stmt = getCache(stmtLabel);
            if (stmt == null) {
                StringBuffer sqlString = new StringBuffer("SELECT processDefinitionId,majorVersion,minorVersion, ");
                sqlString.append(" parentVersion, owner, creationTime,versionComment,state FROM ProcessDefinition ");
                sqlString.append(" WHERE label = ?");
                // Ascending by major and then minor version, e.g. 1.0, 1.1, 2.0.
                sqlString.append(" ORDER BY majorVersion, minorVersion");
                stmt = _connection.prepareStatement(sqlString.toString());
                putCache(stmtLabel, stmt, sqlString);
            }
            stmt.setString(1, procDefName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProcDefVersionHistoryStruct processDef = new ProcDefVersionHistoryStruct();

                processDef.procDefId = rs.getLong("processDefinitionId");
                processDef.majorVersion = rs.getInt("majorVersion");
                processDef.minorVersion = rs.getInt("minorVersion");
                processDef.parentVersion = rs.getString("parentVersion");
                Timestamp timestamp = rs.getTimestamp("creationTime");
                // A NULL creation time becomes 0 instead of throwing.
                processDef.creationTime = (timestamp != null) ? timestamp.getTime() : 0;
                processDef.creator = rs.getString("owner");
                processDef.versionComment = rs.getString("versionComment");
                processDef.state = rs.getInt("state");
                procVerHistory.addElement(processDef);
            }
        } catch (SQLException ex) {
            // Unlike handleSQLException, this path sets the flag without calling rollback.
            bRolledBack = true;
            DbOperationFailed sof = new DbOperationFailed(14708, ex);
            dLog.prn(0, "getProcDefVersionHistory: " + sof.getMessage());
            throw sof;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                DbOperationFailed sof = new DbOperationFailed(14717, e);
                dLog.prn(0, "getProcDefVersionHistory: " + sof.getMessage());
                throw sof;
            }
        }
        // When no rows match, the result is an empty array, not null.
        int isize = procVerHistory.size();
        ProcDefVersionHistoryStruct[] pdvhsArray = new ProcDefVersionHistoryStruct[isize];
        procVerHistory.copyInto(pdvhsArray);
        return pdvhsArray;
    }

    /**
	 * @see DbConnection#getProcessDefinitionForVersion(String, int, int)
	 */
    public ProcessDefinitionStruct getProcessDefinitionForVersion(String procDefName, int majorVersion, int minorVersion) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("getProcessDefinitionForVersion(" + procDefName + ", " + majorVersion + ", " + minorVersion + ")");
        }
        DbProcessDefinition dbProcDef = new DbProcessDefinition(_connection, this);
        int count = 0;
        ProcessDefinitionStruct procDefStruct = null;
        while (true) {
            try {
                procDefStruct = dbProcDef.get(procDefName, majorVersion, minorVersion);
                return procDefStruct;
            } catch (SQLException ex) {
                String message = "getProcessDefinitionForVersion: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see com.belnonex.iflow.dbadapter.intf.DbConnection#createDataSetInstanceValues(long, String)
	 */
    public void createDataSetInstanceValues(long procInstId, String data) throws RemoteException, DbOperationFailed {
    }

    /**
	 * @see com.belnonex.iflow.dbadapter.intf.DbConnection#updateDataSetInstanceValues(long, String)
	 */
    public void updateDataSetInstanceValues(long procInstId, String data) throws RemoteException, DbOperationFailed {
    }

    /**
	 * @see com.belnonex.iflow.dbadapter.intf.DbConnection#getDataSetInstanceValues(long)
	 */
    public String getDataSetInstanceValues(long procInstId) throws RemoteException, DbOperationFailed {
        return null;
    }

    /**
	 * @see com.belnonex.iflow.dbadapter.intf.DbConnection#deleteDataSetInstanceValues(long)
	 */
    public void deleteDataSetInstanceValues(long procInstId) throws RemoteException, DbOperationFailed {
    }

    /**
	 * Templates without versions have the Major Version & Minor Version values as NULL in the ProcessDefinition
	 * table. This method sets them to 1.0 and also creates an entry in the ProcessDefinitionVersion table
	 * if the label has none.
	 * Failures other than closing the result set are only logged.
	 */
    private void processUnversionedTemplate(String procDefName) throws DbOperationFailed {
        ResultSet rs = null;
        StringBuffer sqlString = null;
        if (DebugLog.TRACE_INF) {
            dLog.prn("processUnversionedTemplate(" + procDefName + ")");
        }
        try {
            String stmtLabel = this.getClass().getName() + "processUnversionedTemplate";
            PreparedStatement stmt = getCache(stmtLabel);
            if (stmt == null) {
                // This first query only counts; the lookup and update below run only when at least
                // one row with the label has a NULL major or minor version.
                sqlString = new StringBuffer("SELECT count(*) FROM ProcessDefinition ");
                sqlString.append(" WHERE label = ?");
                sqlString.append(" AND (majorVersion is NULL OR minorVersion is NULL)");
                stmt = _connection.prepareStatement(sqlString.toString());
                putCache(stmtLabel, stmt, sqlString);
            }
            stmt.setString(1, procDefName);
            rs = stmt.executeQuery();
            int rowCount = 0;
            if (rs.next()) {
                rowCount = rs.getInt(1);
            }
            // Closed and nulled at once, so the finally block does not close it a second time and
            // rs can hold the second query's result.
            rs.close();
            rs = null;

            if (rowCount > 0) {
                long latestProcessDefinitionId = -1;
                long publishedProcessDefinitionId = -1;
                // Unversioned templates are numbered 1.0.
                int majorVersion = 1;
                int minorVersion = 0;
                int istate = 0;
                stmtLabel = this.getClass().getName() + "processUnversionedTemplateId";
                stmt = getCache(stmtLabel);
                if (stmt == null) {
                    // This query has no ORDER BY. If a label has several unversioned rows, the first
                    // such row the database returns becomes the latest definition.
                    sqlString = new StringBuffer("SELECT processDefinitionId, state FROM ProcessDefinition ");
                    sqlString.append(" WHERE label = ?");
                    sqlString.append(" AND (majorVersion is NULL OR minorVersion is NULL)");
                    stmt = _connection.prepareStatement(sqlString.toString());
                    putCache(stmtLabel, stmt, sqlString);
                }
                stmt.setString(1, procDefName);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    latestProcessDefinitionId = rs.getLong("processDefinitionId");
                    istate = rs.getInt("state");
                }
                // Only a row with state 1 is recorded as the published id; with any other state
                // the new version row gets -1.
                if (istate == 1) {
                    publishedProcessDefinitionId = latestProcessDefinitionId;
                }
                rs.close();
                rs = null;

                // These calls go through the public retrying methods, so a non-deadlock error in
                // them rolls back the connection and sets bRolledBack before the catch below logs
                // and swallows the exception. The caller then carries on with no error but cannot
                // commit.
                ProcessDefinitionStruct pds = this.getProcessDefinition(latestProcessDefinitionId);
                pds.majorVersion = majorVersion;
                pds.minorVersion = minorVersion;
                this.updateProcessDefinition(pds);

                // Only the first unversioned row is updated per call. With two such rows, the
                // first call numbers one of them and creates the version row, and the next call
                // numbers the other and finds the version row already present.
                ProcessDefinitionVersionStruct pdVer = new ProcessDefinitionVersionStruct();
                pdVer.label = procDefName;
                pdVer.publishedProcessDefinitionId = publishedProcessDefinitionId;
                pdVer.latestMajorVersion = majorVersion;
                pdVer.latestMinorVersion = minorVersion;
                pdVer.latestProcessDefinitionId = latestProcessDefinitionId;
                DbProcessDefinitionVersion dbProcDefVer = new DbProcessDefinitionVersion(_connection, this);
                // Created only when the label has no version row, so an existing row keeps its
                // latest and published ids.
                if (dbProcDefVer.get(procDefName) == null) {
                    dbProcDefVer.create(pdVer);
                }
            }
            return;
        } catch (Exception e) {
            // Every exception, DbOperationFailed included, ends here and is only logged; the
            // method then returns normally after the finally block.
            String message = "processUnversionedTemplate: " + procDefName + ": ";
            dLog.prn(0, message + e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e) {
                // Only a failure to close the result set leaves this method, as DbOperationFailed
                // 14717.
                DbOperationFailed sof = new DbOperationFailed(14717, e);
                dLog.prn(0, ": " + sof.getMessage());
                throw sof;
            }
        }
        return;
    }

    // Methods required for Pooling Mechanism

    /**
	 * @see DbConnection#lease()
	 */
    public synchronized boolean lease() throws RemoteException {
        // Synchronized so two threads cannot both see inUse as false and lease the same object.
        if (inUse) {
            return false;
        } else {
            // The time stamped here is what getLastUse reports until the next successful lease.
            inUse = true;
            timestamp = System.currentTimeMillis();
            return true;
        }
    }

    /**
	 * @see DbConnection#validate()
	 */
    public boolean validate() throws RemoteException {
        // Any exception from getMetaData makes the connection count as invalid; validate reports
        // it and does not throw.
        try {
            _connection.getMetaData();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
	 * This method will return if this connection is in use or not
	 */
    public boolean inUse() throws RemoteException {
        return inUse;
    }

    /**
     * Returns the time of the last successful lease, or 0 if none has happened; expireLease leaves
     * it unchanged.
     */
    public long getLastUse() throws RemoteException {
        return timestamp;
    }

    /**
	 * This method sets the inUse flag to false
	 */
    public void expireLease() throws RemoteException {
        // Not synchronized; the volatile write is seen by the next lease, which then succeeds.
        inUse = false;
    }

    /**
	 * @see DbConnection#getActiveProcessCount(long)
	 */
    public int getActiveProcessCount(long procDefId) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("getActiveProcessCount()");
        }
        // Returns the helper's count for the definition; a non-deadlock failure gives 14708.
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                int piCount = 0;
                piCount = dbProcInst.getActiveCount(procDefId);
                return piCount;
            } catch (SQLException ex) {
                String message = "getActiveProcessCount: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getClosedProcessInstanceIds(long)
	 */
    public long[] getClosedProcessInstanceIds(long procDefId) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("getClosedProcessInstanceIds()");
        }
        // The ids are returned as the helper's long array.
        long[] piIds = null;
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                piIds = dbProcInst.getClosedProcessInstanceIds(procDefId);
                return piIds;
            } catch (SQLException ex) {
                String message = "getClosedProcessInstanceIds: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getProcInstsForProcDef(long)
	 */
    public ProcessInstanceStruct[] getProcInstsForProcDef(long procDefId) throws RemoteException, DbOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("getClosedProcessInstanceIds()");
        }
        // Returns full instance structs for the definition, not only ids.
        ProcessInstanceStruct[] piStructs = null;
        DbProcessInstance dbProcInst = new DbProcessInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                piStructs = dbProcInst.getForProcessDefinition(procDefId);
                return piStructs;
            } catch (SQLException ex) {
                String message = "getClosedProcessInstanceIds: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateProcDefVerForDelete(long)
	 */
    public void updateProcDefVerForDelete(long processDefinitionId) throws RemoteException, DbOperationFailed {
        // Runs only the version-table step of deleteProcessDefinition, reported as an update with
        // 14706 rather than a delete.
        DbProcessDefinitionVersion dbProcDefVer = new DbProcessDefinitionVersion(_connection, this);
        int count = 0;
        if (DebugLog.TRACE_INF) {
            dLog.prn("updateProcDefVerForDelete()");
        }
        while (true) {
            try {
                dbProcDefVer.updateForDelete(processDefinitionId);
                return;
            } catch (SQLException ex) {
                String message = "updateProcDefVerForDelete: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#createUdaValues(long, com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct[])
	 */
    public void createUdaValues(long processInstanceId, NameValueStruct[] udaArray) throws RemoteException, DbOperationFailed {

        // The name-value array is stored against the process instance id, retried on deadlock.
        DbUdaValues dbUdaValues = new DbUdaValues(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbUdaValues.create(processInstanceId, udaArray);
                return;
            } catch (SQLException ex) {
                String message = "createUdaValues: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateUdaValues(long, com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct[])
	 */
    public void updateUdaValues(long processInstanceId, NameValueStruct[] udaArray) throws RemoteException, DbOperationFailed {

        // Updates the values for the instance with the same array on each attempt; failures give
        // 14706.
        DbUdaValues dbUdaValues = new DbUdaValues(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbUdaValues.update(processInstanceId, udaArray);
                return;
            } catch (SQLException ex) {
                String message = "updateUdaValues: ";
                count++;
                handleSQLException(count, message, 14706, ex);
            }
        }
    }

    /**
	 * @see DbConnection#handleSQLException(int, String, int, SQLException)
	 */
    public void handleSQLException(int curCount, String message, int errCode, SQLException ex) throws DbOperationFailed {
        String errMsg = null;
        // The vendor error code from the driver alone picks the path; SQLState is not consulted.
        int sqlErr = ex.getErrorCode();
        // Deadlock path: below the limit it logs the retry number and returns, so the caller's
        // loop runs the operation again. It does not roll back, and bRolledBack stays as it was.
        if (sqlErr == MS_SQLDeadLock1 || sqlErr == MS_SQLDeadLock2 || sqlErr == ORA_00060_Deadlock || sqlErr == SQL_0911N_Deadlock) {

            errMsg = message + ex + " (SQL Error Code: " + ex.getErrorCode() + ", Retry Number: " + curCount + ")";
            dLog.prn(1, errMsg);

            // Callers pass counts 1, 2, … after each failure; with retryCount 10, counts 1 to 9
            // return and the tenth sets the flag and throws 14701 carrying the logged text.
            if (curCount >= retryCount) {
                bRolledBack = true;

                DbOperationFailed sof1 = new DbOperationFailed(14701);
                sof1.setParam(0, errMsg);

                throw sof1;
            }
        } else {
            // Any other code ends the operation: all uncommitted work on the connection is rolled
            // back, and a failing rollback is only logged.
            try {
                // Set before the rollback, so the flag is true even when the rollback itself
                // fails.
                bRolledBack = true;
                _connection.rollback();
            } catch (SQLException e) {
                dLog.prn(0, "handleSQLException: " + e.toString());
            }

            // Uses the caller's errCode, with the message prefix as parameter 0 and the vendor
            // code as parameter 1.
            DbOperationFailed sof = new DbOperationFailed(errCode, ex);
            sof.setParam(0, message);
            sof.setParam(1, ex.getErrorCode());
            dLog.prn(0, "handleSQLException: " + sof);
            throw sof;
        }
    }

    /**
	 * @see DbConnection#getRollBackStatus()
	 */
    public boolean getRollBackStatus() throws DbOperationFailed {
        // Lets a caller check, after catching a failure, whether commitTransaction would now
        // refuse.
        return bRolledBack;
    }

    /**
	 * @see DbConnection#createTriggerDefinition(TriggerDefinitionStruct)
	 */
    public void createTriggerDefinition(TriggerDefinitionStruct tds) throws DbOperationFailed {
        // Trigger definitions are created with the usual deadlock retry; other failures give
        // 14705.
        DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbTriggerDef.create(tds);
                return;
            } catch (SQLException ex) {
                String message = "createTriggerDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getTriggerDefinition(long)
	 */
    public TriggerDefinitionStruct getTriggerDefinition(long id) throws DbOperationFailed {
        // The helper's result is returned directly from inside the try.
        DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                return dbTriggerDef.get(id);
            } catch (SQLException ex) {
                String message = "getTriggerDefinition: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getTriggerDefinitions(int, long)
	 */
    public TriggerDefinitionStruct[] getTriggerDefinitions(int objectType, long id) throws DbOperationFailed {
        DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                TriggerDefinitionStruct[] trgDefStruct = null;
                // 8: process definition triggers, 5: activity definition triggers
                if (objectType == 8) {
                    trgDefStruct = dbTriggerDef.getForProcessDefinition(id);
                } else if (objectType == 5) {
                    trgDefStruct = dbTriggerDef.getForActivityDefinition(id);
                }
                // Any objectType other than 8 or 5 reaches here with trgDefStruct still null, so
                // null is returned without a query.
                return trgDefStruct;
            } catch (SQLException ex) {
                String message = "getTriggerDefinitions: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteTriggerDefinition(long)
	 */
    public void deleteTriggerDefinition(long id) throws DbOperationFailed {
        // Deletes one trigger definition by its own id.
        DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbTriggerDef.delete(id);
                return;
            } catch (SQLException ex) {
                String message = "deleteTriggerDefinition: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#deleteTriggerDefinitions(int, long)
	 */
    public void deleteTriggerDefinitions(int objectType, long id) throws DbOperationFailed {
        DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                // 8: process definition triggers, 5: activity definition triggers
                if (objectType == 8) {
                    dbTriggerDef.deleteForProcessDefinition(id);
                } else if (objectType == 5) {
                    dbTriggerDef.deleteForActivityDefinition(id);
                }
                // Other objectType values fall through to here with nothing deleted and no error.
                return;
            } catch (SQLException ex) {
                String message = "deleteAllTriggerDefinitions: ";
                count++;
                handleSQLException(count, message, 14707, ex);
            }
        }
    }

    /**
	 * @see DbConnection#updateTriggerDefinition(TriggerDefinitionStruct)
	 */
    public void updateTriggerDefinition(TriggerDefinitionStruct tds) throws DbOperationFailed {
        // The update reruns with the same struct after each deadlock.
        DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection, this);
        int count = 0;
        while (true) {
            try {
                dbTriggerDef.update(tds);
                return;
            } catch (SQLException ex) {
                String message = "updateTriggerDefinition: ";
                count++;
                handleSQLException(count, message, 14705, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getAllProcessDefinitionIds()
	 */
    public long[] getAllProcessDefinitionIds() throws DbOperationFailed {
        // The ids array the helper returns replaces the empty initial value and is what reaches
        // the caller.
        DbProcessDefinition dbProcessDef = new DbProcessDefinition(_connection, this);
        int count = 0;
        long[] ids = new long[0];
        while (true) {
            try {
                ids = dbProcessDef.getIds();
                return ids;
            } catch (SQLException ex) {
                String message = "getAllProcessDefinitionIds: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see com.belnonex.iflow.dbadapter.intf.DbConnection#getCache(java.lang.String)
	 */
    public PreparedStatement getCache(String stmtName) {
        if (DebugLog.TRACE_INF) {
            dLog.prn("getCache: " + sqlStatements.get(stmtName));
        }
        // Returns null when the label was never cached or was dropped by reduceCacheSize; callers
        // then prepare the statement and call putCache.
        return (PreparedStatement) preparedStatements.get(stmtName);
    }

    /**
	 * @see com.belnonex.iflow.dbadapter.intf.DbConnection#putCache(java.lang.String,
	 *      java.sql.PreparedStatement, java.lang.StringBuffer)
	 */
    public void putCache(String stmtName, PreparedStatement object, StringBuffer sqlString) {
        if (DebugLog.TRACE_INF) {
            dLog.prn("putCache: " + stmtName + " : " + sqlString.toString());
        }
        /*
		 * shrink the cache when it exceeds the limit
		 */
        if (preparedStatements.size() > DbAdapterImpl.maxPSTCachePerDbConn) {
            // The trim runs before the new entry is added, and only when the cache already holds
            // more than the limit, so it can reach limit + 1 entries. With a limit of 100, the put
            // that finds 101 entries trims to 50 and then adds, leaving 51.
            reduceCacheSize();
        }
        // Putting an existing label replaces both the text and the statement, and the old
        // statement is not closed.
        sqlStatements.put(stmtName, sqlString.toString());
        preparedStatements.put(stmtName, object);
    }

    /**
	 * Removes cached statements until about half of the maximum cache size remains.
	 */
    private void reduceCacheSize() {
        if (DebugLog.TRACE_INF) {
            dLog.prn("reduceCacheSize(CurrentSize=" + preparedStatements.size() + ")");
        }
        // Integer division: a limit of 101 keeps 50.
        int maxCount = (DbAdapterImpl.maxPSTCachePerDbConn / 2);
        Enumeration keys = preparedStatements.keys();

        // With 101 entries and a limit of 100, this removes 51.
        int noOfItemToRemove = preparedStatements.size() - maxCount;

        int count = 0;
        // Hashtable key order is neither insertion nor use order, so the statements removed are
        // not the oldest; each one is prepared again the next time its label misses in getCache.
        while (keys.hasMoreElements() && count < noOfItemToRemove) {
            count++;
            // Only dropped from the cache, not closed: a caller may still be reading a result
            // of it (getForProcessInstance caches getAdField statements inside its loop).
            preparedStatements.remove(keys.nextElement());
        }

    }

    /**
     * Describes the transaction isolation level of the connection.
	 * 
	 * @return the level description, or null if it cannot be read
	 */
    private String getTransactionIsolationLevel() {
        String tranSt = null;
        try {
            // Maps the JDBC isolation constant to its name plus the number, e.g.
            // TRANSACTION_READ_COMMITTED, which is 2, becomes "TRANSACTION_READ_COMMITTED:2".
            int tran = _connection.getTransactionIsolation();
            switch (tran) {
            case Connection.TRANSACTION_NONE:
                tranSt = "TRANSACTION_NONE:" + tran;
                break;
            case Connection.TRANSACTION_READ_COMMITTED:
                tranSt = "TRANSACTION_READ_COMMITTED:" + tran;
                break;
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                tranSt = "TRANSACTION_READ_UNCOMMITTED:" + tran;
                break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                tranSt = "TRANSACTION_REPEATABLE_READ:" + tran;
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                tranSt = "TRANSACTION_SERIALIZABLE:" + tran;
                break;
            default:
                // A value outside the five standard constants is returned as the bare number.
                tranSt = String.valueOf(tran);
               break;
            }
        } catch (Exception e) {
            // On failure tranSt stays null and setObjectId logs it as such.
            if (DebugLog.TRACE_INF) {
                dLog.prn("getTransactionIsolation() Failed");
            }
        }
        return tranSt;
    }

    /*************************************
	 * Empty Implementation
	 *************************************/
    public void updateCachedValue(String tableName, long id, byte[] value) throws DbOperationFailed {
        dLog.prn(0, "updateCachedValue() -- Not Implemented");
    }

    public void removeCachedValue(String tableName, long id) throws DbOperationFailed {
        dLog.prn(0, "removeCachedValue() -- Not Implemented");
    }

    public long getMaxId(DbObjectTypeEnum objectTypeEnum, short howMany) throws DbOperationFailed {
        dLog.prn(0, "getMaxId() -- Not Implemented");
        return 0;
    }

    public void closeConnection() throws DbOperationFailed {
        dLog.prn(0, "closeConnection() -- Not Implemented");
    }

    public ArrowInstanceStruct[] getChoiceArrowInstances(long actInstId) throws DbOperationFailed {
        dLog.prn(0, "getChoiceArrowInstances() -- Not Implemented");
        return null;
    }

    /*********************************
	 * End Empty Implementation section
	 *********************************/

    /**
	 * @see DbConnection#getHistoryByState(int[], int)
	 */
    public HistoryStruct[] getHistoryByState(int[] states, int iCount) throws RemoteException, DbOperationFailed {
        // The states and iCount go to getByState unchanged, and the helper decides how many rows
        // come back.
        DbHistory dbHistory = new DbHistory(_connection, this);
        int count = 0;
        while (true) {
            try {
                HistoryStruct[] histStruct = null;
                histStruct = dbHistory.getByState(states, iCount);
                return histStruct;
            } catch (SQLException ex) {
                String message = "getHistory: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

    /**
	 * @see DbConnection#getTimerInstanceByState(int[], int)
	 */
    public TimerInstanceStruct[] getTimerInstanceByState(int[] states, int iCount) throws RemoteException, DbOperationFailed {
        // The timer instances are returned straight from getByState; a non-deadlock failure gives
        // 14708.
        DbTimerInstance dbTimer = new DbTimerInstance(_connection, this);
        int count = 0;
        while (true) {
            try {
                return dbTimer.getByState(states, iCount);
            } catch (SQLException ex) {
                String message = "getTimerInstance: ";
                count++;
                handleSQLException(count, message, 14708, ex);
            }
        }
    }

}
