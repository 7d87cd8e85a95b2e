/*
 * Declares the remote operations on one stored process definition: editing its activities, arrows,
 * data sets, form paths, timers and triggers, locking it for edit and then committing or
 * cancelling, and creating process instances from it. Most calls carry the caller's clientContext
 * string. Overloads without that string, such as getActivityDefinition(long), are the variants
 * left for callers that have no client context. Each method declares RemoteException because the
 * interface extends java.rmi.Remote, and most also declare ServerOperationFailed for failures
 * reported by the server.
 */
package com.belnonex.iflow.server.intf;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.impl.serverimpl.TWFTransaction;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A process definition on the server, as clients and the engine reach it over RMI.
 */
public interface TWFProcessDefinition extends Remote, BaseProcessDefinitionIntf, TWFElement, com.belnonex.iflow.serveree.intf.ProcessDefinitionER
{
    /**
     * Returns an int rather than void. The trigger is passed as a whole TriggerDefinitionStruct,
     * not as an id.
     */
    public int setTriggerState(TriggerDefinitionStruct trigger, int state, String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * The add methods for activities, arrows and timers return a long, which the matching get,
     * modify and delete calls then take as their id argument.
     */
    public long addActivityDefinition(ActivityDefinitionStruct activityDefinition,String clientContext) throws RemoteException, ServerOperationFailed;

    public void modifyActivityDefinition(ActivityDefinitionStruct activityDefinition, String clientContext) throws RemoteException, ServerOperationFailed;

    public void deleteActivityDefinition(long activityDefinitionId,String clientContext) throws RemoteException, ServerOperationFailed;

    public ActivityDefinitionStruct getActivityDefinition(long activityDefinitionId,String clientContext) throws RemoteException, ServerOperationFailed;

    public long addArrowDefinition(ArrowDefinitionStruct arrowDefinition,String clientContext) throws RemoteException, ServerOperationFailed;

    public void modifyArrowDefinition(ArrowDefinitionStruct arrowDefinition, String clientContext) throws RemoteException, ServerOperationFailed;

    public void deleteArrowDefinition(long arrowDefinitionId,String clientContext) throws RemoteException, ServerOperationFailed;

    public ArrowDefinitionStruct getArrowDefinition(long arrowDefinitionId,String clientContext) throws RemoteException, ServerOperationFailed;

    public void setProcessDataSetDefinition(DataSetDefinitionStruct dataSetDefinition, String clientContext) throws RemoteException, ServerOperationFailed;

    public DataSetDefinitionStruct getProcessDataSetDefinition(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Activity data sets are keyed by their name together with the owning activity definition id,
     * so the name alone does not select one.
     */
    public long addActivityDataSetDefinition(DataSetDefinitionStruct dataSetDefinition, long activityDefId,String clientContext) throws RemoteException, ServerOperationFailed;

    public void modifyActivityDataSetDefinition(DataSetDefinitionStruct dataSetDefinition, long activityDefId,String clientContext) throws RemoteException, ServerOperationFailed;

    public void deleteActivityDataSetDefinition(String dataSetDefinitionName,long activityDefId,String clientContext) throws RemoteException, ServerOperationFailed;

    public DataSetDefinitionStruct getActivityDataSetDefinition(String dataSetDefinitionName,long activityDefId,String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Unlike the other modify calls, this one returns a long to the caller.
     */
    public long modifyProcessDefinition(ProcessDefinitionStruct processDefinition, String clientContext) throws RemoteException, ServerOperationFailed;

    public void endProcessDefinition(String clientContext) throws RemoteException, ServerOperationFailed;

    public boolean isLockedForEdit(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * The lock state that this call sets can be read back with isLockedForEdit. The int it returns
     * is passed to the caller unchanged.
     */
    public int edit(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Takes the edited ProcessDefinitionStruct and hands back a ProcessDefinitionStruct, so
     * callers should keep the returned struct rather than the one they sent.
     */
    public ProcessDefinitionStruct commit(ProcessDefinitionStruct pds, String clientContext) throws RemoteException, ServerOperationFailed;

    public void cancel(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * There are four createProcessWithData overloads, and each places the attachments and data-set
     * NameValueStruct arrays in a different order. Here the order is attachments, then dataSetAVL,
     * after the flag. Both arrays have the same type, so swapping them still compiles, but it
     * sends each list to the wrong parameter.
     */
    public TWFProcessInstance createProcessWithData(ProcessInstanceAVLElement avl[], String clientContext, boolean isServerRequest, NameValueStruct[] attachments, NameValueStruct dataSetAVL[]) throws RemoteException, ServerOperationFailed;

    /**
     * In this overload dataSetAvl comes before attachments, and clientContext comes last.
     */
    public TWFProcessInstance createProcessWithData(ProcessInstanceAVLElement avl[], NameValueStruct[] dataSetAvl, NameValueStruct[] attachments, String clientContext) throws RemoteException, ServerOperationFailed;

    public TWFProcessInstance createProcessWithData(ProcessInstanceAVLElement avl[], String clientContext) throws RemoteException, ServerOperationFailed;

    public TWFProcessInstance createProcess(String clientContext) throws RemoteException, ServerOperationFailed;

    public TWFProcessInstance startProcess(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Form paths are keyed by label: modify and delete name the label, and getFormPaths returns
     * label/path pairs as NameValueStructs.
     */
    public void addFormPath(String label, String path, String clientContext) throws RemoteException, ServerOperationFailed;

    public void modifyFormPath(String label, String path, String clientContext) throws RemoteException, ServerOperationFailed;

    public void deleteFormPath(String label, String clientContext) throws RemoteException, ServerOperationFailed;

    public NameValueStruct[] getFormPaths(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Activity form paths use the same label scheme as the process-level ones, scoped by the
     * activity id.
     */
    public void addActivityFormPath(long activityId, String label, String path, String clientContext) throws RemoteException, ServerOperationFailed;

    public void modifyActivityFormPath(long activityId, String label, String path, String clientContext) throws RemoteException, ServerOperationFailed;

    public void deleteActivityFormPath(long activityId, String label, String clientContext) throws RemoteException, ServerOperationFailed;

    public NameValueStruct[] getActivityFormPaths(long activityId, String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Process timers are addressed by the timer definition id alone.
     */
    public long addProcessTimerDefinition(ProcessTimerDefinitionStruct procTimerDef, String clientContext) throws RemoteException, ServerOperationFailed;

    public void modifyProcessTimerDefinition(ProcessTimerDefinitionStruct procTimerDef, String clientContext) throws RemoteException, ServerOperationFailed;

    public void deleteProcessTimerDefinition(long procTimerDefId, String clientContext) throws RemoteException, ServerOperationFailed;

    public ProcessTimerDefinitionStruct getProcessTimerDefinition(long procTimerDefId, String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * The add and modify methods for activity timers take only the struct. Delete and get also
     * need the activity definition id, so the timer id by itself is not enough to find one.
     */
    public long addActivityTimerDefinition(ActivityTimerDefinitionStruct actTimerDef, String clientContext) throws RemoteException, ServerOperationFailed;

    public void modifyActivityTimerDefinition(ActivityTimerDefinitionStruct actTimerDef, String clientContext) throws RemoteException, ServerOperationFailed;

    public void deleteActivityTimerDefinition(long actDefId, long actTimerDefId, String clientContext) throws RemoteException, ServerOperationFailed;

    public ActivityTimerDefinitionStruct getActivityTimerDefinition(long actDefId, long actTimerDefId, String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * Declares only RemoteException, so callers of this method and of getTWFElementId handle
     * transport failures only.
     */
    public TWFElementTypeEnum getTWFElementType() throws RemoteException;

    public long getTWFElementId() throws RemoteException;

    public void editForProcessInstance(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * This overload of getProcessDataSetDefinition adds an isServerRequest flag. The overload with
     * no arguments (below) needs no client context.
     */
    public DataSetDefinitionStruct getProcessDataSetDefinition(String clientContext, boolean isServerRequest) throws RemoteException, ServerOperationFailed;

    public DataSetDefinitionStruct getProcessDataSetDefinition() throws RemoteException, ServerOperationFailed;

    /**
     * In this context-free overload, attachments comes before dataSetAVL, which is the reverse of
     * the four-argument overload above.
     */
    public TWFProcessInstance createProcessWithData(ProcessInstanceAVLElement[] avl, NameValueStruct[] attachments, NameValueStruct[] dataSetAVL) throws RemoteException, ServerOperationFailed;

    public ActivityDefinitionStruct getActivityDefinition(long activityDefinitionId) throws RemoteException, ServerOperationFailed;

    public ArrowDefinitionStruct getArrowDefinition(long arrowDefId) throws RemoteException, ServerOperationFailed;

    /**
     * This call and unlockForEnactment take no client context. The TWFTransaction it returns is a
     * server implementation type.
     */
    public TWFTransaction getTxnForEnactment() throws RemoteException, ServerOperationFailed;

    public boolean unlockForEnactment() throws RemoteException, ServerOperationFailed;

    /**
     * Read and write transactions are obtained separately, and each is tied to a client context.
     */
    public TWFTransaction getTxnForReadOp(String clientContext) throws RemoteException, ServerOperationFailed;

    public TWFTransaction getTxnForWriteOp(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * commitEdit and cancelEdit return nothing, unlike commit, which returns the resulting struct.
     */
    public void commitEdit(String clientContext) throws RemoteException, ServerOperationFailed;

    public void cancelEdit(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * The access-controller state is chosen by a bare int.
     */
    public void switchAccessController(int state) throws RemoteException, ServerOperationFailed;

    public TriggerDefinitionStruct[] getTriggerDefinitions(String clientContext) throws RemoteException, ServerOperationFailed;

    /**
     * This overload returns the active triggers of the whole definition. The next overload narrows
     * the result to one activity, passed as its full ActivityDefinitionStruct.
     */
    public TriggerDefinitionStruct[] getActiveTriggerDefinitions(String clientContext) throws RemoteException, ServerOperationFailed;

    public TriggerDefinitionStruct[] getActiveTriggerDefinitions(ActivityDefinitionStruct ads, String clientContext) throws RemoteException, ServerOperationFailed;
}
