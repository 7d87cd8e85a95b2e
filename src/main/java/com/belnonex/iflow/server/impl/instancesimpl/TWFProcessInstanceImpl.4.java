package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.metamodel.EventSet;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.impl.wfengine.ProcessEventBucket;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.utilities.Util;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;

// Referenced classes of package com.belnonex.iflow.server.impl.instancesimpl:
//            PIAccessController, ProcessInstanceTxn

public class TWFProcessInstanceImpl
    implements TWFProcessInstance, TWFElement, Serializable
{

    /**
     * Commits a client's pending edit of this instance; the instance must already be locked for
     * edit. With both arguments null the write transaction is only promoted to the read
     * transaction: nothing is written, no notification is sent, the lock stays held and null is
     * returned. Otherwise a __CommitEdit history row is written, two Modify notifications are
     * pushed, the lock is released and the transaction's process instance struct is returned.
     */
    public ProcessInstanceStruct commitEditForEnactment(String clientContext, ProcessEditStruct pes)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("commitEditForEnactment(clientContext, ProcessEditStruct)");
        DbConnection dbConnection = null;
        ProcessInstanceStruct procInstStruct = null;
        try
        {
            if(!ac.isLockedForEdit())
            {
                ServerOperationFailed sof = new ServerOperationFailed(10043, "commitEditForEnactment");
                throw sof;
            }
            if(clientContext == null && pes == null)
            {
                // No client and no edit data: the write transaction becomes the read transaction
                ac.setReadTxn(ac.getWriteTxn());
                ac.setWriteTxn(null);
            } else
            {
                ProcessInstanceTxn txn = null;
                txn = (ProcessInstanceTxn)ac.getTxnForWriteOp(clientContext);
                // If the locked instance has no write transaction for this client, the read
                // transaction is used instead.
                if(ac.isLockedForEdit() && txn == null)
                    txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext);
                if(txn == null)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10005);
                    throw sof;
                }
                if(pes != null)
                {
                    txn.dataSetModified = pes.dataSetModified;
                    txn.processStructureModified = pes.processStructureModified;
                    // The data set arrives as UTF-8 bytes of XML and is parsed into name/value
                    // pairs. The attachments replace the definition-side attachment set as a
                    // whole.
                    String ownerString = new String(pes.procInstStruct.dataSet.value, "UTF-8");
                    txn.dataItemValues = (NameValueSet)NameValueSet.convertFromXML(ownerString);
                    NameValueSet nvs_udas = new NameValueSet();
                    nvs_udas.nameValues = pes.attachments;
                    txn.PIPD.attachments = nvs_udas;
                }
                if(!txn.dataSetModified)
                    cancelEditForEnactment(clientContext);
                dbConnection = dbAdapter.getConnection();
                // Only data-only edits are persisted here. Once processStructureModified is set,
                // this method neither calls updateForEnactment nor promotes the write transaction
                // to the read transaction.
                if(txn.dataSetModified && !txn.processStructureModified)
                {
                    if(pes != null)
                    {
                        // The client's struct replaces the transaction's copy, and its owners are
                        // applied before updateForEnactment writes the changes.
                        txn.procInstStruct = pes.procInstStruct;
                        String myOwners[] = Util.convertToStringArray(txn.procInstStruct.owners);
                        setOwners(myOwners);
                    }
                    txn.updateForEnactment(dbConnection);
                    ac.setReadTxn(ac.getWriteTxn());
                }
                // Unlike the suspend and resume events, this event is not passed to a process type
                // handler; it is only written to history.
                TWFEvent evt = new TWFEvent();
                evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
                evt.eventType = "__CommitEdit";
                evt.eventCode = 0;
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                evt.timeStamp = (new Date()).getTime();
                evt.responsible = "__process";
                evt.isHandled = 4;
                evt.producerType = WFElement.METATYPE_PROCESS;
                evt.producerId = procInstId;
                evt.consumerType = WFElement.METATYPE_PROCESS;
                evt.consumerId = procInstId;
                evt.processInstanceId = procInstId;
                // Called after every field is set and before getDBObj, the same order suspend and
                // resume use.
                evt.updateDBObj();
                dbConnection.createHistory(evt.getDBObj());
                NotificationInfo ni = new NotificationInfo();
                PINotificationData nd = new PINotificationData();
                nd.eventType = NotificationTypeEnum.Modify.value();
                nd.eventClass = NotificationClassEnum.ProcessInstance.value();
                nd.procInstId = procInstId;
                nd.procInstLabel = txn.procInstStruct.label;
                // Without edit data the owners come from the transaction's comma-separated list;
                // otherwise they come from the client's struct.
                if(pes == null)
                    nd.procInstOwner = txn.commaSeparatedOwners;
                else
                    nd.procInstOwner = txn.procInstStruct.owners;
                nd.procInstState = txn.procInstStruct.state;
                nd.procInstInitiator = txn.procInstStruct.initiator;
                nd.priority = txn.procInstStruct.priority;
                ni.data = nd;
                ni.serializedData = new byte[0];
                ni.serializedData = PINotificationData.convertToByteArray(nd);
                svcs.nm.push(ni);
                NotificationInfo sni = new NotificationInfo();
                SQNotificationData snd = new SQNotificationData();
                snd.eventType = NotificationTypeEnum.Modify.value();
                snd.eventClass = NotificationClassEnum.SequenceId.value();
                snd.procInstId = procInstId;
                snd.sequenceId = txn.procInstStruct.sequenceId;
                snd.objectType = NotificationClassEnum.ProcessInstance.value();
                sni.data = snd;
                sni.serializedData = new byte[0];
                // A failure to serialize the sequence-id notification is only logged. The commit
                // still unlocks and returns normally, unlike a failure at convertToByteArray for
                // the process instance notification, which reaches the outer catch.
                try
                {
                    sni.serializedData = SQNotificationData.convertToByteArray(snd);
                    svcs.nm.push(sni);
                }
                catch(IOException ioExp)
                {
                    ServerOperationFailed exp = new ServerOperationFailed(10068, ioExp);
                    dLog.prn(0, (new StringBuffer()).append("commitEditforEnactment: ").append(exp).toString());
                }
                // The success path unlocks here; failure paths unlock in the catch below.
                ac.unlockForEdit("commitEditforEnactment");
                procInstStruct = txn.procInstStruct;
            }
        }
        catch(Exception e)
        {
            // Releases the lock so a failed commit does not leave the instance locked.
            // ServerOperationFailed is rethrown with its own code; anything else is wrapped as
            // 10038.
            if(ac.isLockedForEdit())
                ac.unlockForEdit("commitEditForEnactment");
            ServerOperationFailed sof = new ServerOperationFailed(10038, e);
            dLog.prn(0, (new StringBuffer()).append("commitEditForEnactment: ").append(sof).toString());
            if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
        }
        finally
        {
            // An exception thrown from this finally block replaces any exception already in flight
            // and also any return value.
            if(dbConnection != null)
                try
                {
                    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
                    dbConnection = null;
                }
                catch(Exception dbe)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10434, dbe);
                    dLog.prn(0, (new StringBuffer()).append("commitEditForEnactment: ").append(sof).toString());
                    throw sof;
                }
        }
        return procInstStruct;
    }

    /**
     * A null clientContext only delegates to cancelEdit(null) and returns, with no lock check and
     * no notification. Otherwise the lock must be held, and if this client has no write
     * transaction the lock is released before 10006 is thrown.
     */
    public void cancelEditForEnactment(String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("cancelEditForEnactment()");
        if(clientContext == null)
        {
            ac.cancelEdit(null);
            return;
        }
        if(ac.unLockedForEdit())
        {
            ServerOperationFailed sof = new ServerOperationFailed(10043, " cancel()");
            dLog.prn(0, (new StringBuffer()).append("cancelEditForEnactment: ").append(sof).toString());
            throw sof;
        }
        if(ac.getTxnForWriteOp(clientContext) == null)
        {
            ac.unlockForEdit();
            ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, (new StringBuffer()).append("cancelEditForEnactment: ").append(sof).toString());
            throw sof;
        }
        ac.cancelEdit(clientContext);
        ProcessInstanceTxn txn = null;
        // After cancelEdit, the read transaction supplies the label, owners and state reported in
        // the Unlock notification.
        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, (new StringBuffer()).append("cancelEditForEnactment: ").append(sof).toString());
            throw sof;
        }
        NotificationInfo ni = new NotificationInfo();
        PINotificationData nd = new PINotificationData();
        nd.eventType = NotificationTypeEnum.Unlock.value();
        nd.eventClass = NotificationClassEnum.ProcessInstance.value();
        nd.procInstId = procInstId;
        nd.procInstLabel = txn.procInstStruct.label;
        nd.procInstOwner = txn.commaSeparatedOwners;
        nd.procInstState = txn.procInstStruct.state;
        nd.procInstInitiator = txn.procInstStruct.initiator;
        nd.priority = txn.procInstStruct.priority;
        ni.data = nd;
        ni.serializedData = new byte[0];
        try
        {
            ni.serializedData = PINotificationData.convertToByteArray(nd);
        }
        catch(Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10068, e);
            dLog.prn(0, (new StringBuffer()).append("cancelEditForEnactment: ").append(sof).toString());
            throw sof;
        }
        svcs.nm.push(ni);
        // The lock is released last, only after the Unlock notification has been pushed.
        ac.unlockForEdit("cancelEditForEnactment");
    }

    /**
     * Needs a read transaction but no edit lock. It returns an empty array, never null, when the
     * instance has no event bucket. The entries are the queued events' dbObj fields, in queue
     * order.
     */
    public HistoryStruct[] getOutStandingEvents(String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("getOutStandingEvents()");
        HistoryStruct historySt[] = null;
        ProcessEventBucket peb = null;
        historySt = new HistoryStruct[0];
        ProcessInstanceTxn txn = null;
        if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, (new StringBuffer()).append("getOutStandingEvents: ").append(sof).toString());
            throw sof;
        }
        // The bucket table is keyed by the instance id boxed as a Long.
        peb = (ProcessEventBucket)svcs.fe.bucketTable.get(new Long(procInstId));
        if(peb == null)
        {
            if(DebugLog.TRACE_INF)
                dLog.prn("Event bucket not found for process instance");
            return historySt;
        }
        int numberOfEvent = peb.evtQueue.size();
        historySt = new HistoryStruct[numberOfEvent];
        Enumeration enumeration = peb.evtQueue.elements();
        for(int i = 0; enumeration.hasMoreElements(); i++)
        {
            TWFEvent event = (TWFEvent)enumeration.nextElement();
            historySt[i] = event.dbObj;
        }

        return historySt;
    }

    /**
     * Needs the edit lock (10199) and a write transaction for this client (10006). Nothing is
     * deleted here; the id is only queued, and duplicates are not filtered. Because the structure
     * is flagged as modified, commitEditForEnactment will then skip updateForEnactment for this
     * transaction.
     */
    public void deleteOutStandingEvent(long eventId, String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn((new StringBuffer()).append("deleteOutStandingEvent(eventId = ").append(eventId).append(" )").toString());
        if(ac.unLockedForEdit())
        {
            ServerOperationFailed sof = new ServerOperationFailed(10199, "deleteOutStandingEvent");
            dLog.prn(0, (new StringBuffer()).append("deleteOutStandingEvent: ").append(sof).toString());
            throw sof;
        }
        ProcessInstanceTxn txn = null;
        if((txn = (ProcessInstanceTxn)ac.getTxnForWriteOp(clientContext)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, (new StringBuffer()).append("deleteOutStandingEvent: ").append(sof).toString());
            throw sof;
        }
        deletedHistoryEventIds.append(new Long(eventId));
        txn.processStructureModified = true;
    }

    /**
     * Only the process owner or an admin may suspend (10556). The edit lock is taken only after
     * the ownership and process type checks pass.
     */
    public void suspend(String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("suspend()");
        String loginName = svcs.au.getClientLoginNameFromContext(clientContext);
        if(!isProcessOwnerOrAdminUser(loginName))
        {
            ServerOperationFailed sof = new ServerOperationFailed(10556, loginName);
            dLog.prn(0, (new StringBuffer()).append("suspend: ").append(sof).toString());
            throw sof;
        }
        ProcessDefinitionTxn procDefTxn = null;
        procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
        ProcessType procType = null;
        if((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null)
        {
            ac.unlockForEdit(clientContext);
            ServerOperationFailed sof = new ServerOperationFailed(10011, "Could not get process Type object");
            dLog.prn(0, (new StringBuffer()).append("suspend: ").append(sof).toString());
            throw sof;
        }
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;
        ac.lockForEdit(clientContext, "suspend");
        try
        {
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Suspend";
            evt.eventCode = 0;
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = (new Date()).getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_PROCESS;
            evt.consumerId = procInstId;
            evt.processInstanceId = procInstId;
            evt.updateDBObj();
            // The history row is written before beginTransaction, so it is not part of the
            // transaction rolled back below. markEventWithError then records the failure against
            // it on the same connection.
            dbConnection = ServerEnvServices.dbAdapter.getConnection();
            dbConnection.createHistory(evt.getDBObj());
            dbConnection.beginTransaction();
            // Rollback is attempted only between beginTransaction and a successful
            // commitTransaction. If commitTransaction itself throws, the flag is still true and a
            // rollback is attempted.
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        }
        catch(Exception e)
        {
            if(dbConnection != null && transactionIsOn)
                try
                {
                    dLog.prn(0, (new StringBuffer()).append("suspend: rolling back for ").append(e).toString());
                    dbConnection.rollbackTransaction();
                }
                catch(Exception ex)
                {
                    dLog.prn(0, (new StringBuffer()).append("suspend: ").append(ex).toString());
                }
            if(evt != null && dbConnection != null)
                markEventWithError(evt, e.getMessage(), dbConnection);
            ac.unlockForEdit(clientContext);
            ServerOperationFailed sof = new ServerOperationFailed(10069, e);
            dLog.prn(0, (new StringBuffer()).append("suspend: ").append(sof).toString());
            if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
        }
        finally
        {
            // Runs on success and failure alike. The connection is released and the lock dropped
            // if it is still held. post is always called, and enactmentResult is still null if
            // handleEvent did not complete.
            cleanUpDBConnection(dbConnection, "suspend");
            if(ac.isLockedForEdit())
                ac.unlockForEdit(clientContext);
            post(enactmentResult);
        }
    }

    /**
     * Same sequence as suspend, with a __Resume event; a caller who is neither owner nor admin
     * gets 10555.
     */
    public void resume(String clientContext)
        throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("resume()");
        String loginName = svcs.au.getClientLoginNameFromContext(clientContext);
        if(!isProcessOwnerOrAdminUser(loginName))
        {
            ServerOperationFailed sof = new ServerOperationFailed(10555, loginName);
            dLog.prn(0, (new StringBuffer()).append("resume: ").append(sof).toString());
            throw sof;
        }
        ProcessDefinitionTxn procDefTxn = null;
        procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
        ProcessType procType = null;
        if((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10011, "Could not get process Type object");
            dLog.prn(0, (new StringBuffer()).append("resume: ").append(sof).toString());
            throw sof;
        }
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;
        ac.lockForEdit(clientContext, "resume");
        try
        {
            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Resume";
            evt.eventCode = 0;
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = (new Date()).getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstId;
            evt.consumerType = WFElement.METATYPE_PROCESS;
            evt.consumerId = procInstId;
            evt.processInstanceId = procInstId;
            evt.updateDBObj();
            dbConnection = ServerEnvServices.dbAdapter.getConnection();
            dbConnection.createHistory(evt.getDBObj());
            dbConnection.beginTransaction();
            transactionIsOn = true;
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        }
        catch(Exception e)
        {
            if(dbConnection != null && transactionIsOn)
                try
                {
                    dLog.prn(0, (new StringBuffer()).append("resume: rolling back for ").append(e).toString());
                    dbConnection.rollbackTransaction();
                }
                catch(Exception ex)
                {
                    dLog.prn(0, (new StringBuffer()).append("resume: ").append(ex).toString());
                }
            if(evt != null && dbConnection != null)
                markEventWithError(evt, e.getMessage(), dbConnection);
            ac.unlockForEdit(clientContext);
            ServerOperationFailed sof = new ServerOperationFailed(10434, e);
            dLog.prn(0, (new StringBuffer()).append("resume: ").append(sof).toString());
            if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
        }
        finally
        {
            cleanUpDBConnection(dbConnection, "resume");
            if(ac.isLockedForEdit())
                ac.unlockForEdit(clientContext);
            post(enactmentResult);
        }
    }

    private DebugLog dLog;
    private ObjectIDFactory dbObjectIDFactory;
    /**
     * svcs and dbAdapter are transient, so they are null in a deserialized copy until they are set
     * again.
     */
    private transient ServerEnvServices svcs;
    private transient DbAdapter dbAdapter;
    private long procInstId;
    private TWFProcessDefinition procDef;
    /**
     * Ids of history events queued by deleteOutStandingEvent.
     */
    private Queue deletedHistoryEventIds;
    private PIAccessController ac;
}
