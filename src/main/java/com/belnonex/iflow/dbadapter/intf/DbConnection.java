/*
 * Declares the remote contract for one database connection, the handle that
 * DbAdapter.getConnection hands out and releaseConnection takes back. Because the interface
 * extends Remote, every call crosses an RMI boundary. Every method declares RemoteException, and
 * all but the five lease-related methods also declare DbOperationFailed. Most members follow one
 * pattern per stored kind: create and update take a struct, while get and delete take a long id.
 * Alongside these sit field-level updates selected by DbObjectTypeEnum, transaction control, and
 * bulk queries returning IteratorSet.
 */
package com.belnonex.iflow.dbadapter.intf;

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

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Extending java.rmi.Remote is what lets a DbConnection be handed across RMI as a remote
 * reference, and it is also why every method below must declare RemoteException; a new method
 * added without it would not be a valid remote method.
 */
public interface DbConnection extends Remote {

    /**
     * The transaction calls take no arguments, so the only thing linking a begin to its later
     * commit or rollback is the DbConnection object itself; a caller has to end the transaction on
     * the same connection it began it on.
     */
    public void beginTransaction() throws RemoteException, DbOperationFailed;

    public void commitTransaction() throws RemoteException, DbOperationFailed;

    public void rollbackTransaction() throws RemoteException, DbOperationFailed;

    /**
     * The object kind is named here by a String className and the columns by a String array, not
     * by DbObjectTypeEnum as in the update methods below, so a misspelt name is not caught by the
     * compiler. The ordering and criteria arrays are passed together with a lower id bound and an
     * int step.
     */
    public IteratorSet getIteratorValues(String className, String[] columnNameArray, long minimumID, int fixedIncrement,
                                                  OrderByStruct[] orderByStructArray, CriteriaStruct[] criteriaStructArray)
                        throws RemoteException, DbOperationFailed;

    /**
     * Unlike the iterator methods, this takes a single OrderByStruct rather than an array, so a
     * grouped count can be sorted by one key only through this signature.
     */
    public IteratorSet getGroupCounts(String className, CriteriaStruct[] criteriaStructs, OrderByStruct orderBy)
                        throws RemoteException, DbOperationFailed;

    /**
     * This has the same parameter list as getIteratorValues except that the long is maximumID. A
     * caller walking backwards therefore supplies an upper id bound in that slot, where a forward
     * walk supplies a lower one.
     */
    public IteratorSet getIteratorValuesDescending(String className, String[] columnNameArray, long maximumID, int fixedIncrement,
                                                  OrderByStruct[] orderByStructArray, CriteriaStruct[] criteriaStructArray)
                        throws RemoteException, DbOperationFailed;

    /**
     * The updatePF methods share one shape: a DbObjectTypeEnum picks the kind of object, a long id
     * picks the row, and a single new value follows. Each returns an int, and each changes just
     * the one field named in the method.
     */
    public int updatePFSubProcId(DbObjectTypeEnum parentObjectType, long objectId, long newValue)
                        throws RemoteException, DbOperationFailed;

    /**
     * This takes the same kind-and-id key as updatePFSubProcId but carries the new value as a
     * String instead of a long.
     */
    public int updatePFSubProcURI(DbObjectTypeEnum parentObjectType, long objectId, String newValue)
                        throws RemoteException, DbOperationFailed;

    public int updatePFState(DbObjectTypeEnum objectType, long id, int newState)
                        throws RemoteException, DbOperationFailed;

    public int updatePFisHandled(DbObjectTypeEnum objectType, long id, int isHandled)
                        throws RemoteException, DbOperationFailed;

    public int updatePFClosedTime(DbObjectTypeEnum objectType, long id, long closedTime)
                        throws RemoteException, DbOperationFailed;

    /**
     * This is the only field update that names its target field through a String and also carries
     * a userId, so the field choice is checked only at run time, not by the compiler.
     */
    public int updateDateField(DbObjectTypeEnum objectType, String fieldName, long newTime, String userId, long id)
                        throws RemoteException, DbOperationFailed;

    /**
     * The two BAF updates send raw byte arrays keyed by kind and id, so whatever encoding the
     * buffer holds is fixed by the caller and the implementation, not by this interface.
     */
    public int updateBAFDataSetValue(DbObjectTypeEnum objectType, long id, byte[] buffer)
                        throws RemoteException, DbOperationFailed;

    public int updateBAFPrivateData(DbObjectTypeEnum objectType, long id, byte[] buffer)
                        throws RemoteException, DbOperationFailed;
    /**
     * Each create here returns void, so no generated id comes back through the return value. An id
     * for a later get, update or delete has to be obtained some other way.
     */
    public void createArrowType(ArrowTypeStruct value) throws RemoteException, DbOperationFailed;

    public void updateArrowType(ArrowTypeStruct newValue) throws RemoteException, DbOperationFailed;

    public ArrowTypeStruct getArrowType(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteArrowType(long arrowTypeId) throws RemoteException, DbOperationFailed;

    public void createActivityType(ActivityTypeStruct value) throws RemoteException, DbOperationFailed;

    public void updateActivityType(ActivityTypeStruct newValue) throws RemoteException, DbOperationFailed;

    public ActivityTypeStruct getActivityType(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteActivityType(long activityTypeId) throws RemoteException, DbOperationFailed;

    public void createProcessType(ProcessTypeStruct value) throws RemoteException, DbOperationFailed;

    public void updateProcessType(ProcessTypeStruct newValue) throws RemoteException, DbOperationFailed;

    public ProcessTypeStruct getProcessType(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteProcessType(long processTypeId) throws RemoteException, DbOperationFailed;

    public void createArrowDefinition(ArrowDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public void updateArrowDefinition(ArrowDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public ArrowDefinitionStruct getArrowDefinition(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteArrowDefinition(long arrowDefinitionId) throws RemoteException, DbOperationFailed;

    public void createActivityDefinition(ActivityDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public void updateActivityDefinition(ActivityDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public ActivityDefinitionStruct getActivityDefinition(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteActivityDefinition(long activityDefinitionId) throws RemoteException, DbOperationFailed;

    /**
     * Activity and process data set definitions use the same DataSetDefinitionStruct, so the
     * struct alone does not say which one it belongs to. The method chosen decides, and calling
     * the process variant with an activity struct will not be flagged by the compiler.
     */
    public void createActivityDataSetDefinition(DataSetDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public void updateActivityDataSetDefinition(DataSetDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public DataSetDefinitionStruct getActivityDataSetDefinition(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteActivityDataSetDefinition(long dataSetDefinitionId) throws RemoteException, DbOperationFailed;

    public void createProcessDefinition(ProcessDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public void updateProcessDefinition(ProcessDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public ProcessDefinitionStruct getProcessDefinition(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteProcessDefinition(long processDefinitionId) throws RemoteException, DbOperationFailed;

    public void createProcessDataSetDefinition(DataSetDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public void updateProcessDataSetDefinition(DataSetDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public DataSetDefinitionStruct getProcessDataSetDefinition(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteProcessDataSetDefinition(long dataSetDefinitionId) throws RemoteException, DbOperationFailed;

    public void createArrowInstance(ArrowInstanceStruct value) throws RemoteException, DbOperationFailed;

    public void updateArrowInstance(ArrowInstanceStruct newValue) throws RemoteException, DbOperationFailed;

    public ArrowInstanceStruct getArrowInstance(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteArrowInstance(long arrowInstanceId) throws RemoteException, DbOperationFailed;

    public void createActivityInstance(ActivityInstanceStruct value) throws RemoteException, DbOperationFailed;

    public void updateActivityInstance(ActivityInstanceStruct newValue) throws RemoteException, DbOperationFailed;

    public ActivityInstanceStruct getActivityInstance(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    /**
     * This returns plain user name strings for one activity instance and has no matching create or
     * update on this interface.
     */
    public String[] getActivityResponsibles(long activityInstanceId) throws RemoteException, DbOperationFailed;

    public void deleteActivityInstance(long activityInstanceId) throws RemoteException, DbOperationFailed;

    /**
     * Activity and process data sets share DataSetInstanceStruct in the same way the definitions
     * do, so here too it is the method name, not the argument type, that selects the target.
     */
    public void createActivityDataSet(DataSetInstanceStruct value) throws RemoteException, DbOperationFailed;

    public void updateActivityDataSet(DataSetInstanceStruct newValue) throws RemoteException, DbOperationFailed;

    public DataSetInstanceStruct getActivityDataSet(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteActivityDataSet(long dataSetInstanceId) throws RemoteException, DbOperationFailed;

    public void createProcessInstance(ProcessInstanceStruct value) throws RemoteException, DbOperationFailed;

    /**
     * Unlike every other update here, this carries a DbObjectTypeEnum and a raw Hashtable of
     * where-values next to the new struct. The Hashtable is untyped, so key and value types are
     * not checked, and java.util.Hashtable rejects null keys and values with a
     * NullPointerException when building the map.
     */
    public void updateProcessInstance(ProcessInstanceStruct newValue, DbObjectTypeEnum whereObjectType, Hashtable whereValues) throws RemoteException, DbOperationFailed;

    public ProcessInstanceStruct getProcessInstance(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteProcessInstance(long processInstanceId) throws RemoteException, DbOperationFailed;

    public void createProcessDataSet(DataSetInstanceStruct value) throws RemoteException, DbOperationFailed;

    public void updateProcessDataSet(DataSetInstanceStruct newValue) throws RemoteException, DbOperationFailed;

    public DataSetInstanceStruct getProcessDataSet(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void deleteProcessDataSet(long dataSetInstanceId) throws RemoteException, DbOperationFailed;

    /**
     * Owners are passed and returned as String arrays keyed by the process instance id.
     * deleteProcessOwners removes the listed names, while deleteAllProcessOwners needs only the
     * id.
     */
    public void addProcessOwners(long processInstanceId, String[] processOwners) throws RemoteException, DbOperationFailed;

    public String[] getProcessOwners(long processInstanceId) throws RemoteException, DbOperationFailed;

    public void deleteProcessOwners(long processInstanceId, String[] processOwners) throws RemoteException, DbOperationFailed;

    public void deleteAllProcessOwners(long processInstanceId) throws RemoteException, DbOperationFailed;

    public void createHistory(HistoryStruct value) throws RemoteException, DbOperationFailed;

    public void updateHistory(HistoryStruct newValue) throws RemoteException, DbOperationFailed;

    public HistoryStruct getHistory(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    /**
     * getHistory fetches one entry by its own id, whereas this returns an array of entries
     * selected by a process instance id.
     */
    public HistoryStruct[] getProcessHistory(long processInstanceId) throws RemoteException, DbOperationFailed;

    public void deleteHistory(long historyId) throws RemoteException, DbOperationFailed;

    public void createArchivedProcessDefinition(ArchivedProcessDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public void updateArchivedProcessDefinition(ArchivedProcessDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public ArchivedProcessDefinitionStruct getArchivedProcessDefinition(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    public void createArchivedProcessInstance(ArchivedProcessInstanceStruct value) throws RemoteException, DbOperationFailed;

    public void updateArchivedProcessInstance(ArchivedProcessInstanceStruct newValue) throws RemoteException, DbOperationFailed;

    public ArchivedProcessInstanceStruct getArchivedProcessInstance(long retrieveIdentity) throws RemoteException, DbOperationFailed;

    /**
     * The long-to-String conversion is requested from the connection rather than done locally, so
     * the text returned depends on the implementation behind the remote reference.
     */
    public String getDateForDb(long time) throws RemoteException, DbOperationFailed;

    /**
     * Work items have two addressing schemes: an activity instance id plus a work item name, or a
     * single id in the WIId variants. deleteWorkItem/deleteWorkItemWIId and
     * getWorkItem/getWorkItemWIId are the matching pairs.
     */
    public void deleteWorkItem(long activityInstanceId, String workItemName) throws RemoteException, DbOperationFailed;

    public void deleteWorkItemWIId(long id) throws RemoteException, DbOperationFailed;

    public void deleteAllWorkItemsAIID(long activityInstanceId) throws RemoteException, DbOperationFailed;

    public void createWorkItem(WorkItemStruct value) throws RemoteException, DbOperationFailed;
 
    /**
     * This overload adds parameter names and values as two separate String arrays rather than one
     * map, so nothing in the signature ties their lengths or positions together; the caller has to
     * keep them aligned.
     */
    public void createWorkItem(WorkItemStruct struct, String[] parameterNames, String[] parameterValues) throws RemoteException, DbOperationFailed;

    /**
     * This is keyed by activity instance id and work item name, while getActivityWorkItemStates
     * below takes only the activity instance id. Both return their states as an int array.
     */
    public int[] getProcessWorkItemStates(long activityInstanceId, String workItemName) throws RemoteException, DbOperationFailed;
    
    public int[] getActivityWorkItemStates(long activityInstanceId)    throws RemoteException, DbOperationFailed;
    
    public WorkItemStruct getWorkItem(long activityInstanceId, String workItemName) throws RemoteException, DbOperationFailed;
    
    public WorkItemStruct getWorkItemWIId(long id)  throws RemoteException, DbOperationFailed;
    
    public void updateWorkItem(WorkItemStruct struct)    throws RemoteException, DbOperationFailed;

    public long[] getActivityWorkItemIds(long activityInstanceId)    throws RemoteException, DbOperationFailed;
    
    public WorkItemStruct[] getActivityWorkItems(long activityInstanceId)    throws RemoteException, DbOperationFailed;
    
    public int getWorkItemState(long id)    throws RemoteException, DbOperationFailed;

    /**
     * The agent is matched by String and the wanted states are passed as an int array, so one call
     * can ask for several states at once.
     */
    public WorkItemStruct[] getAgentWorkItems(String agent, int[] states)    throws RemoteException, DbOperationFailed;
    
    /**
     * This carries both an old and a new state with the activity instance id, while
     * setWorkItemState below carries only the id and the target state.
     */
    public void setActivityWIStates(long aiid, int oldState, int newState)    throws RemoteException, DbOperationFailed;
    
    public void setWorkItemState(long id, int state)    throws RemoteException, DbOperationFailed;
    
    /**
     * One template struct is combined with an array of agent names, so a single call covers
     * several agents instead of one createWorkItem per agent.
     */
    public void createActivityWorkItems(WorkItemStruct template, String[] agentList)
            throws RemoteException, DbOperationFailed;
    
    /**
     * This has the same single activity-instance-id parameter as deleteAllWorkItemsAIID above, so
     * the two cannot be told apart by signature alone.
     */
    public void deleteActivityWorkItems(long activityInstanceId)
            throws RemoteException, DbOperationFailed;

    /**
     * User profiles are keyed by a String userId, not by a long id like most other stored kinds on
     * this interface.
     */
    public void deleteUserProfile(String userId) throws RemoteException, DbOperationFailed;

    public UserProfileStruct getUserProfile(String userId) throws RemoteException, DbOperationFailed;

    public void createUserProfile(UserProfileStruct userProfileStruct) throws RemoteException, DbOperationFailed;

    public void updateUserProfile(UserProfileStruct userProfileStruct) throws RemoteException, DbOperationFailed;

    public void createTimerInstance(TimerInstanceStruct value) throws RemoteException, DbOperationFailed;

    public void updateTimerInstance(TimerInstanceStruct newValue) throws RemoteException, DbOperationFailed;

    public void deleteTimerInstance(long id) throws RemoteException, DbOperationFailed;

    public TimerInstanceStruct getTimerInstance(long id) throws RemoteException, DbOperationFailed;

    public void createProcessTimerDefinition(ProcessTimerDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public void updateProcessTimerDefinition(ProcessTimerDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public ProcessTimerDefinitionStruct getProcessTimerDefinition(long id) throws RemoteException, DbOperationFailed;

    public void deleteProcessTimerDefinition(long id) throws RemoteException, DbOperationFailed;

    public void deleteAllProcessTimerDefinitions(long processDefinitionId) throws RemoteException, DbOperationFailed;

    public void createActivityTimerDefinition(ActivityTimerDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public void updateActivityTimerDefinition(ActivityTimerDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public ActivityTimerDefinitionStruct getActivityTimerDefinition(long id) throws RemoteException, DbOperationFailed;

    public void deleteActivityTimerDefinition(long id) throws RemoteException, DbOperationFailed;

    public void deleteAllActivityTimerDefinitions(long activityDefinitionId) throws RemoteException, DbOperationFailed;

    public void createServerTimerDefinition(ServerTimerDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public void updateServerTimerDefinition(ServerTimerDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public ServerTimerDefinitionStruct getServerTimerDefinition(long id) throws RemoteException, DbOperationFailed;

    public void deleteServerTimerDefinition(long id) throws RemoteException, DbOperationFailed;

    /**
     * Data set definition values travel as one String keyed by a long id, separate from the
     * struct-based data set definition methods above.
     */
    public void createDataSetDefinitionValues(long id, String values) throws RemoteException, DbOperationFailed;

    public void updateDataSetDefinitionValues(long id, String values) throws RemoteException, DbOperationFailed;

    public String getDataSetDefinitionValues(long id) throws RemoteException, DbOperationFailed;

    public void deleteDataSetDefinitionValues(long id) throws RemoteException, DbOperationFailed;

    /**
     * Data set instance values follow the same String-by-id pattern as the definition values just
     * above.
     */
    public void createDataSetInstanceValues(long id, String values) throws RemoteException, DbOperationFailed;

    public void updateDataSetInstanceValues(long id, String values) throws RemoteException, DbOperationFailed;

    public String getDataSetInstanceValues(long id) throws RemoteException, DbOperationFailed;

    public void deleteDataSetInstanceValues(long id) throws RemoteException, DbOperationFailed;

    /**
     * This is a setter and getter for a single long held by the connection object. Neither takes
     * an object type, so the value is not scoped to any kind through these signatures.
     */
    public void setObjectId(long value) throws RemoteException, DbOperationFailed;
    
    public long getObjectId()throws RemoteException, DbOperationFailed;

    /**
     * A process definition is looked up here by name plus two ints rather than by id. The version
     * create and update methods below take the name separately from the struct and return a long,
     * unlike the void create methods above.
     */
    public ProcessDefinitionStruct getProcessDefinitionForVersion(String name, int major, int minor) throws RemoteException, DbOperationFailed;
    
    public long createProcessDefinitionVersion(ProcessDefinitionVersionStruct struct, String name) throws RemoteException, DbOperationFailed;
    
    public long updateProcessDefinitionVersion(ProcessDefinitionVersionStruct struct, String name) throws RemoteException, DbOperationFailed;    
    
    public ProcessDefinitionVersionStruct getProcessDefinitionVersionStruct(String processName) throws RemoteException, DbOperationFailed;

    public ProcDefVersionHistoryStruct[] getProcDefVersionHistory(String processName) throws RemoteException, DbOperationFailed;

    /**
     * These five methods declare only RemoteException, not DbOperationFailed, so a caller using
     * them has only transport failures to handle, and no database error can surface through them
     * as a checked exception.
     */
    public boolean lease() throws RemoteException;

    public boolean validate() throws RemoteException;

    public boolean inUse() throws RemoteException;

    public long getLastUse() throws RemoteException;

    public void expireLease() throws RemoteException;
    
    /**
     * The methods from here through updateProcDefVerForDelete each take only a process definition
     * id and act on or report about the instances and versions tied to it.
     */
    public int getActiveProcessCount(long pdId) throws RemoteException, DbOperationFailed;

    public long[] getClosedProcessInstanceIds(long pdId) throws RemoteException, DbOperationFailed;

    public ProcessInstanceStruct[] getProcInstsForProcDef(long pdId) throws RemoteException, DbOperationFailed;

    public void updateProcDefVerForDelete(long pdId) throws RemoteException, DbOperationFailed;

    /**
     * UDA values go as a NameValueStruct array attached to a long id, with separate create and
     * update calls but no get on this interface.
     */
    public void createUdaValues(long id, NameValueStruct[] udaValues) throws RemoteException, DbOperationFailed;

    public void updateUdaValues(long id, NameValueStruct[] udaValues) throws RemoteException, DbOperationFailed;

    public boolean getRollBackStatus() throws RemoteException, DbOperationFailed;

    /**
     * Triggers can be reached by their own id or by an event type and source id pair. Only the
     * pair-based get and delete work on several definitions at once.
     */
    public void createTriggerDefinition(TriggerDefinitionStruct value) throws RemoteException, DbOperationFailed;

    public TriggerDefinitionStruct getTriggerDefinition(long id) throws RemoteException, DbOperationFailed;

    public TriggerDefinitionStruct[] getTriggerDefinitions(int eventType, long sourceId) throws RemoteException, DbOperationFailed;

    public void deleteTriggerDefinition(long id) throws RemoteException, DbOperationFailed;

    public void deleteTriggerDefinitions(int eventType, long sourceId) throws RemoteException, DbOperationFailed;

    public void updateTriggerDefinition(TriggerDefinitionStruct newValue) throws RemoteException, DbOperationFailed;

    public long[] getAllProcessDefinitionIds() throws RemoteException, DbOperationFailed;

    /**
     * Both state-based fetches take an int array of states and an int count, so a caller can bound
     * how many rows come back over the remote link in one call.
     */
    public HistoryStruct[] getHistoryByState(int[] states, int nrToBeFetched) throws RemoteException, DbOperationFailed;

    public TimerInstanceStruct[] getTimerInstanceByState(int[] stateArray, int nrToBeFetched) throws RemoteException, DbOperationFailed;
}
