/*
 * Declares the remote operations on one running process instance: starting, aborting, suspending
 * and resuming it, moving work items through choices, acceptance, decline and reassignment,
 * managing timers and outstanding events, editing it for enactment, and reading its activity and
 * arrow instances. Client calls carry a clientContext string. A second set of methods without it,
 * such as start(), abort(), getTxnForEnactment and the lock and unlock calls, works on the
 * instance without a client context. Each method declares RemoteException because the interface
 * extends Remote.
 */
package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.impl.serverimpl.TWFTransaction;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * A process instance on the server, as clients and the engine reach it over RMI.
 */
public interface TWFProcessInstance extends Remote, BaseProcessInstanceIntf, TWFElement, com.belnonex.iflow.serveree.intf.ProcessInstanceER
{
    /**
     * A context-free getProcessDefinition() overload is declared further down.
     */
    public TWFProcessDefinition getProcessDefinition(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Returns a remote TWFElementIterator, so the history is fetched in batches through getNextN
     * rather than in one array.
     */
    public TWFElementIterator getHistory(String clientContext) throws RemoteException, ServerOperationFailed;

    public void start(String clientContext) throws RemoteException, ServerOperationFailed;

    public void abort(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * clientContext sits between the two ids and the duration here, unlike most calls, which put
     * it last.
     */
    public void makeChoice(long workItemId, long arrowId, String clientContext, long duration) throws RemoteException, ServerOperationFailed;

    /**
     * The outcome is given as a String option, and the sub-process data as Properties.
     */
    public void subProcessCompleted(long niId, String option, Properties dataItemProperties, String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Takes the sub-process definition id, the activity instance id and MapElement data mappings,
     * and returns a long to the caller.
     */
    public long subProcessWorkItem(long subProcDefId, long actInstId, MapElement[] dataMap, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    public void setProcessDataSetElements(NameValueStruct [] attributeValueList, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    public void modifyAttachment(String attachmentName, String attachmentPath, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    /**
     * This call and cancelEditForEnactment form a pair. editForEnactment returns an int.
     */
    public int editForEnactment(String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    /**
     * remoteRequest is a separate flag from the client context string.
     */
    public void connectorEnactmentEdit(String clientContext, boolean remoteRequest) throws java.rmi.RemoteException, ServerOperationFailed;

    public void cancelEditForEnactment(String clientContext) throws RemoteException, ServerOperationFailed;

    public HistoryStruct[] getOutStandingEvents(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Events are deleted by the eventId carried in the HistoryStruct entries that
     * getOutStandingEvents returns.
     */
    public void deleteOutStandingEvent(long eventId, String clientContext) throws RemoteException, ServerOperationFailed;

    public void suspend(String clientContext) throws RemoteException, ServerOperationFailed;

    public void resume(String clientContext) throws RemoteException, ServerOperationFailed;

    public void suspendWorkItem(long workItemId, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    /**
     * This call and markWorkItemRead take the same client context string as the other work-item
     * calls.
     */
    public void resumeWorkItem(long workItemId, String _context) throws java.rmi.RemoteException, ServerOperationFailed;

    public void markWorkItemRead(long workItemId, String _context) throws RemoteException, ServerOperationFailed;

    public void acceptWorkItem(long workItemId, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    /**
     * The connector variants of accept and decline also take a WorkItemStruct alongside the work
     * item id.
     */
    public void acceptWorkItemForConnector(long workItemId, WorkItemStruct wis, String clientContext) throws RemoteException, ServerOperationFailed;

    public void setWorkItemPriority(long workItemId, int priority, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed;

    public void declineWorkItem(long workItemId, String clientContext) throws RemoteException, ServerOperationFailed;

    public void declineWorkItemForConnector(long workItemId, WorkItemStruct wis, String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * In this overload clientContext comes first, and newAssignee and currentAssignee are both
     * Strings, so swapping them still compiles. The next overload takes an assignee array with the
     * context last.
     */
    public void reassign(String clientContext, long activityInstanceId, String newAssignee, String currentAssignee, boolean changeOwner) throws RemoteException, ServerOperationFailed;

    public void reassign(long activityInstanceId, String[] assignees, String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Process timers are deleted by definition id. Individual timer instances are deleted with
     * deleteProcessTimerInstance, by instance id.
     */
    public void deleteProcessTimer(long timerDefinitionId, String clientContext) throws RemoteException, ServerOperationFailed;

    public TimerStatusAtt[] getProcessTimers(String pClientContext) throws RemoteException, ServerOperationFailed;

    public void deleteActivityTimer(long activityDefinitionId, long timerDefinitionId, String pClientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Activity timers are looked up by activity instance id, but deleteActivityTimer uses the
     * activity definition id.
     */
    public TimerStatusAtt[] getActivityTimers(long activityInstanceId, String pClientContext) throws RemoteException, ServerOperationFailed;

    public void deleteProcessTimerInstance(long timerInstanceId, String pClientContext) throws RemoteException, ServerOperationFailed;

    public TWFProcessDefinition getProcessDefinition() throws RemoteException, ServerOperationFailed;

    public TWFElementTypeEnum getTWFElementType() throws RemoteException;

    /**
     * The state is returned as a long.
     */
    public long getState() throws RemoteException, ServerOperationFailed;

    public void start() throws RemoteException, ServerOperationFailed;

    public void abort() throws RemoteException, ServerOperationFailed;

    /**
     * This call and getExpectations both return the ArrowInstanceStructs tied to the given
     * activity.
     */
    public ArrowInstanceStruct[] getObligations(long activityId) throws RemoteException, ServerOperationFailed;

    public ArrowInstanceStruct[] getExpectations(long activityId) throws RemoteException, ServerOperationFailed;

    public ActivityInstanceStruct getActivityInstance(long activityInstId) throws RemoteException, ServerOperationFailed;

    public ArrowInstanceStruct getArrowInstance(long arrowInstId) throws RemoteException, ServerOperationFailed;

    /**
     * The field is selected by an int, and every value is passed as a String.
     */
    public void modifyValues(int field, String value) throws RemoteException, ServerOperationFailed;

    public void setActivityAssignees(long activityId, String[] assignees) throws RemoteException, ServerOperationFailed;

    public void setActivityActor(String actor, long activityId) throws RemoteException, ServerOperationFailed;

    public long[] getActiveActivities() throws RemoteException, ServerOperationFailed;

    /**
     * The source instance and target definition are passed in explicitly, and mapToSubProc selects
     * the mapping direction.
     */
    public NameValueStruct[] resolveDataMapping(DataMapping dataMap, TWFProcessInstance srcProcInst, TWFProcessDefinition tgtProcDef, boolean mapToSubProc) throws RemoteException, ServerOperationFailed;

    public boolean hasAccessPermission(String name) throws RemoteException, ServerOperationFailed;

    public TWFTransaction getTxnForEnactment() throws RemoteException, ServerOperationFailed;

    public TWFTransaction getTxnForReadOp() throws RemoteException, ServerOperationFailed;

    /**
     * Lets a caller install the read transaction that getTxnForReadOp then returns.
     */
    public void setTxnForReadOp(TWFTransaction readTxn) throws RemoteException, ServerOperationFailed;

    /**
     * Both overloads of lockForEnactment and unlockForEnactment report their outcome as a boolean.
     */
    public boolean lockForEnactment() throws RemoteException, ServerOperationFailed;

    public boolean lockForEnactment(String _context) throws RemoteException, ServerOperationFailed;

    public boolean unlockForEnactment() throws RemoteException, ServerOperationFailed;

    public boolean isAdminUser(String name) throws RemoteException, ServerOperationFailed;

    /**
     * Takes a second boolean flag and returns an int. The cancel call below also takes a second
     * boolean flag.
     */
    public int edit(String clientContext, boolean editProcessDef) throws RemoteException, ServerOperationFailed;

    /**
     * Takes a ProcessEditStruct and returns the resulting ProcessInstanceStruct.
     */
    public ProcessInstanceStruct commit(ProcessEditStruct pes, String clientContext) throws RemoteException, ServerOperationFailed;

    public void cancel(final String clientContext, boolean cancelProcessDefEdit) throws RemoteException, ServerOperationFailed;

    /**
     * The duration is passed as a long after the client context.
     */
    public void recordWorkTime(long activityInstanceId, String clientContext, long duration) throws RemoteException, ServerOperationFailed;
}
