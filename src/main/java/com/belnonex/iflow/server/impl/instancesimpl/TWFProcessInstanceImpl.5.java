package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.metamodel.EventSet;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * Each work-item operation follows the same order: lock for edit, load the item, check state and
 * owner, resolve the process type, write a history event, let the process type handle it inside a
 * transaction, then post the resulting events.
 */
public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable {
    /**
     * Transient, so not part of the serialized form. It is null in a deserialized copy until
     * assigned again.
     */
    private transient ServerEnvServices svcs;
    private TWFProcessDefinition procDef;
    private long procInstId;
    private DebugLog dLog;

    private ObjectIDFactory dbObjectIDFactory;

    /**
     * Transient, like svcs.
     */
    private transient DbAdapter dbAdapter;
    // locks the instance for editing while its state is changed
    private PIAccessController ac;

    public synchronized void suspendWorkItem(long workItemId, String clientContext)
            throws java.rmi.RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("suspendWorkItem(id = " + workItemId + " )");
        }
        WorkItemStruct wis = null;
        int state = -1;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;
        // The lock is taken outside the try block. If lockForEdit throws, no connection cleanup,
        // unlock or post happens for this call.
        ac.lockForEdit(clientContext, "suspendWorkItem");
        try {
            dbConnection = dbAdapter.getConnection();
            wis = dbConnection.getWorkItemWIId(workItemId);

            // Any state other than 3, 15 or 8 is rejected with 10519 before any event or history
            // row is created.
            if (wis.state != 3 && wis.state != 15 && wis.state != 8) {
                throw new ServerOperationFailed(10519,
                        "WorkItem is not in Active, Read or Accepted state, Id = " + workItemId + ", State = "
                                + WorkItemStatesEnum.from_int(wis.state).toString());
            }
            // Only the current owner may suspend. The login name is compared ignoring case. A null
            // owner raises NullPointerException, which reaches the caller as 10069.
            if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext))) {
                throw new ServerOperationFailed(10523,
                        svcs.au.getClientLoginNameFromContext(clientContext));
            }

            // get the process type object
            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(clientContext);
            // An unknown process type aborts with 10012 before an event is built.
            if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");
            }

            // create the Event
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            // The event type carries the work item id, for example "__Suspend:42" for item 42.
            evt.eventType = "__Suspend:" + workItemId;
            evt.eventCode = HistoryEventCodeEnum.SuspendWorkItem.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = wis.activityInstanceId;
            evt.processInstanceId = procInstId;

            // notify db
            evt.updateDBObj();
            // The history row is written before beginTransaction, so a rollback of handleEvent
            // does not remove it. On failure, the catch block marks this same event with the error
            // message instead.
            dbConnection.createHistory(evt.getDBObj());

            // notify process type object
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        } catch (Exception e) {
            // Rollback runs only when the failure happened between beginTransaction and
            // commitTransaction. Failures in the state, owner or process-type checks happen before
            // any transaction exists.
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "suspendWorkItem: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0, "suspendWorkItem: " + ex);
                }
            }
            // evt is non-null only once event construction has started. Rejections from the checks
            // above leave no history row to mark.
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            ServerOperationFailed sof = new ServerOperationFailed(10069, e);
            dLog.prn(0, "suspendWorkItem: " + sof);
            // ServerOperationFailed is rethrown unchanged, so codes such as 10519, 10523 and 10012
            // reach the caller. Any other exception is wrapped as 10069. The wrapper is built and
            // logged in both cases.
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "suspendWorkItem");
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(clientContext);
            }
            // post runs on every path that got past the lock. enactmentResult stays null unless
            // handleEvent returned.
            post(enactmentResult);
        }

    }

    public synchronized void resumeWorkItem(long workItemId, String _context)
            throws java.rmi.RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("resumeWorkItem(id = " + workItemId + " )");
        }
        WorkItemStruct wis = null;
        int state = -1;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;
        ac.lockForEdit(_context, "resumeWorkItem");
        try {
            dbConnection = dbAdapter.getConnection();
            wis = dbConnection.getWorkItemWIId(workItemId);

            // Only a Suspended item can be resumed; every other state is rejected with 10519.
            if (wis.state == WorkItemStatesEnum.Suspended.value()) {
            } else {
                throw new ServerOperationFailed(10519,
                        "WorkItem is not in Suspended state, id : " + workItemId);
            }
            if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(_context))) {
                throw new ServerOperationFailed(10523,
                        svcs.au.getClientLoginNameFromContext(_context));
            }

            // get the process type object
            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(_context);
            if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");
            }
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Resume:" + workItemId;
            evt.eventCode = HistoryEventCodeEnum.ResumeWorkItem.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(_context);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = wis.activityInstanceId;
            evt.processInstanceId = procInstId;

            // notify db
            evt.updateDBObj();
            dbConnection.createHistory(evt.getDBObj());

            // notify process type object
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        } catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "resumeWorkItem: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0, "resumeWorkItem: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            // Non-ServerOperationFailed exceptions are reported as 10036 here.
            ServerOperationFailed sof = new ServerOperationFailed(10036, e);
            dLog.prn(0, "resumeWorkItem: " + sof);
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "resumeWorkItem");
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(_context);
            }
            post(enactmentResult);
        }

    }

    public synchronized void markWorkItemRead(long workItemId, String _context) throws RemoteException,
            ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("markWorkItemRead(id = " + workItemId + " )");
        }
        WorkItemStruct wis = null;
        int state = -1;
        DbConnection dbConnection = null;
        EventSet enactmentResult = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        ac.lockForEdit(_context, "markWorkItemRead");
        try {
            dbConnection = dbAdapter.getConnection();
            wis = dbConnection.getWorkItemWIId(workItemId);
            // Only state 3 can be marked read. Anything else fails with 10558 and the id.
            if (wis.state != 3) {
                throw new ServerOperationFailed(10558, "id : "
                            + workItemId);

            }

            // An owner mismatch is reported as 10060 here, not the 10523 used by the other
            // operations.
            if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(_context))) {
                throw new ServerOperationFailed(10060,
                        "WorkItem does not belong to the User " + workItemId);

            }
            // get the process type object
            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(_context);

            if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");
            }

            // create the Event
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            // For example, "__Read:42" for item 42.
            evt.eventType = "__Read:" + workItemId;
            evt.eventCode = HistoryEventCodeEnum.SuspendWorkItem.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(_context);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = wis.activityInstanceId;
            evt.processInstanceId = procInstId;

            // notify db
            evt.updateDBObj();
            dbConnection.createHistory(evt.getDBObj());

            // notify process type object
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;

            
        } catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "markWorkItemRead: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0, "markWorkItemRead: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            // Non-ServerOperationFailed exceptions are wrapped as 10060, the same code used for
            // the owner mismatch above.
            ServerOperationFailed sof = new ServerOperationFailed(10060, e);
            dLog.prn(0, "markWorkItemRead: " + sof);
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "doMakeChoice");
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(_context);
            }
            post(enactmentResult);
        }

    }

    /**
     * Unlike suspend, resume and read, this method is not synchronized. Concurrent calls are
     * serialized only through the edit lock.
     */
    public void acceptWorkItem(long workItemId, String clientContext)
            throws java.rmi.RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("acceptWorkItem(id = " + workItemId + " )");
        }
        WorkItemStruct wis = null;
        DbConnection dbConnection = null;
        EventSet enactmentResult = null;
        ac.lockForEdit(clientContext, "acceptWorkItem");
        try {
            dbConnection = dbAdapter.getConnection();
            wis = dbConnection.getWorkItemWIId(workItemId);
            // security check
            if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext))) {
                throw new ServerOperationFailed(10523,
                        svcs.au.getClientLoginNameFromContext(clientContext));
            }
            enactmentResult = acceptInternal(workItemId, wis, clientContext, dbConnection);
            // acceptInternal has already released this connection in its own finally block.
            // Clearing the reference keeps the finally block below from releasing it a second time
            // on the success path.
            dbConnection = null;
        } catch (Exception e) {
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                ServerOperationFailed sof = new ServerOperationFailed(10508, e);
                dLog.prn(0, "acceptWorkItem: " + sof);
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "acceptWorkItem");
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(clientContext);
            }
            post(enactmentResult);
        }
        
    }
    

    /**
     * The work item comes from the caller and no owner check is made here. Every failure,
     * including a ServerOperationFailed, reaches the caller wrapped as 10508.
     */
    public void acceptWorkItemForConnector(long workItemId, WorkItemStruct wis, String clientContext)
            throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("acceptWorkItemForConnector(id = " + workItemId + " )");
        }
        EventSet enactmentResult = null;
        ac.lockForEdit(clientContext, "acceptWorkItem");
        try {
            DbConnection dbConnection = dbAdapter.getConnection();
            try {
                enactmentResult = acceptInternal(workItemId, wis, clientContext, dbConnection);
                // The connection has already been released inside acceptInternal. Nulling it makes
                // the inner finally a no-op on success.
                dbConnection = null;
            } finally {
                cleanUpDBConnection(dbConnection, "acceptWorkItemForConnector");
            }
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10508, e);
            dLog.prnEx(sof, "acceptWorkItem");
            throw sof;
        } finally {
            if (ac.isLockedForEdit()) {
                ac.unlockForEdit(clientContext);
            }
            // handle and send out the resulting events
            post(enactmentResult);
        }

    }


    private EventSet acceptInternal(long workItemId, WorkItemStruct wis, String clientContext, DbConnection dbConnection) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("accept(id = " + workItemId + " )");
        }
        EventSet enactmentResult = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        try {
            // Accepting an already accepted item is a no-op. It returns null, so the caller posts
            // nothing.
            if (wis != null && wis.state == WorkItemStatesEnum.Accepted.value()) {
                // already accepted: nothing to do
                return null;
            } else if (wis != null && wis.state == WorkItemStatesEnum.Inactive.value()) {
                // An Inactive item cannot be accepted (11003), and neither can state 14 (10554) or
                // an item waiting for a subprocess (10519).
                throw new ServerOperationFailed(11003, Long
                        .toString(workItemId));
            } else if (wis.state == 14) {
                throw new ServerOperationFailed(10554, Long
                        .toString(workItemId));
            } else if (wis != null && wis.state == WorkItemStatesEnum.WaitingForSubProcess.value()) {
                throw new ServerOperationFailed(10519, Long
                                .toString(workItemId));
            } else {
                ProcessType procType = null;
                ProcessDefinitionTxn procDefTxn = null;
                procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(clientContext);
                if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                    throw new ServerOperationFailed(10012,
                            "Could not get ProcessTypeObject");
                }

                // create the Event
                evt = new TWFEvent();
                evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
                // For example, "__Accept:42".
                evt.eventType = "__Accept:" + workItemId;
                evt.eventCode = HistoryEventCodeEnum.Accept.value();
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                evt.timeStamp = new Date().getTime();
                String userName = svcs.au.getClientLoginNameFromContext(clientContext);
                // The comparison here is case-sensitive, while callers check ownership
                // case-insensitively. For example, login "Alice" on an item owned by "alice" is
                // recorded as "Alice(alice)".
                if (userName.equals(wis.responsible)) {
                    evt.responsible = userName;
                } else {
                    evt.responsible = userName + "(" + wis.responsible + ")";
                }
                evt.isHandled = 0;
                evt.producerType = WFElement.METATYPE_PROCESS;
                evt.producerId = procInstId;
                evt.consumerType = WFElement.METATYPE_ACTIVITY;
                evt.consumerId = wis.activityInstanceId;
                evt.processInstanceId = procInstId;

                // notify db
                evt.updateDBObj();
                dbConnection.createHistory(evt.getDBObj());

                // notify process type object
                dbConnection.beginTransaction();
                transactionIsOn = true;
                enactmentResult = procType.handleEvent(evt, dbConnection);
                dbConnection.commitTransaction();
                transactionIsOn = false;
                // The caller posts this result after it has released the lock.
                return enactmentResult;
            }
        } catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "acceptInternal: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0, "acceptInternal: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                ServerOperationFailed sof = new ServerOperationFailed(10508, e);
                dLog.prn(0, "accept: " + sof);
                throw sof;
            }
        } finally {
            // The connection passed in is always released here, on success, on failure, and on the
            // early null return.
            cleanUpDBConnection(dbConnection, "acceptWorkItem");
        }
       
    }

    /**
     * This accepts null, so callers can pass a connection that was never obtained or was already
     * handed off. Release failures are logged as 10434 and swallowed, so they never replace the
     * exception already in flight. It releases through the static ServerEnvServices.dbAdapter, not
     * the instance field.
     */
    private void cleanUpDBConnection(DbConnection dbConnection, String methodName) {
        try {
            if (dbConnection != null) {
                // release dbConnection
                ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
            }
        } catch (Exception db) {
            ServerOperationFailed sof = new ServerOperationFailed(10434, db);
            dLog.prnEx(sof, methodName);
        }
    }
    
    /**
     * No edit lock is taken here, unlike the state-changing methods above.
     */
    public void setWorkItemPriority(long workItemId, int priority, String clientContext)
            throws java.rmi.RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("setWorkItemPriority(id = " + workItemId + " )");
        }

        WorkItemStruct wis = null;
        DbConnection dbConnection = null;

        try {
            {
                // get connection and wi
                dbConnection = dbAdapter.getConnection();
                wis = dbConnection.getWorkItemWIId(workItemId);
                // The connection is released right after the read, before the owner check. Nulling
                // it keeps the finally block from releasing it again.
                dbAdapter.releaseConnection(dbConnection);
                dbConnection = null;

                // security check
                if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext))) {
                    ServerOperationFailed sof = new ServerOperationFailed(10523, svcs.au.getClientLoginNameFromContext(clientContext));
                    throw sof;
                }
                
                // The new priority is set on the loaded copy before it is passed on.
                wis.priority = priority;

                // actually set the priority in WI
                setWorkItemPriority(workItemId, priority, wis, clientContext);
            }
        } catch (Exception e) {
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            } else {
                ServerOperationFailed sof = new ServerOperationFailed(10499, e);
                dLog.prn(0, "setWorkItemPriority: " + sof);
                throw sof;
            }
        } finally {
            cleanUpDBConnection(dbConnection, "setWorkItemPriority");
        }
    }
}
