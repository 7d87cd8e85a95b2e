/*
 * Forwards each data and lease call unchanged to a wrapped DbConnection, but handles
 * beginTransaction and commitTransaction locally, so neither starts nor commits anything on the
 * connection underneath. A private state field moves from uninitialized to started on
 * beginTransaction, then to committed on commitTransaction or to rolled back on
 * rollbackTransaction. Commit requires the started state and otherwise throws. Rollback is the one
 * transaction call that reaches the wrapped connection, and only from the started state. No
 * forwarded call reads the state, so data operations run in any state.
 */
package com.belnonex.iflow.server.impl.common;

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
import java.util.Hashtable;

/**
 * Holds nothing of its own beyond the wrapped connection and the transaction state. Two wrappers
 * built on one connection keep separate states but act on the same underlying connection, so a
 * rollback through either is forwarded to the connection both share.
 */
public class NestedDbConnectionImpl implements DbConnection {
	
	/**
	 * Trace logger; only getNestedConnection writes to it, and only when DebugLog.TRACE_INF is
	 * set.
	 */
	private DebugLog dLog = new DebugLog("NestedDbConnectionImpl");
	/**
	 * Wrapped connection that receives every forwarded call. The constructor stores it without a
	 * check, so a null argument shows up as a NullPointerException on the first forwarded call, or
	 * on a rollback from the started state.
	 */
	private DbConnection dbConn;
	/**
	 * Local transaction state, holding one of the four TXN_ constants below; only
	 * beginTransaction, commitTransaction and rollbackTransaction read or write it.
	 */
	private int state;
	/**
	 * States are compared by plain int value, and the number itself goes into the error text. A
	 * failed commit on a fresh wrapper reports "state = 0", and a second commit after a successful
	 * one reports "state = 2".
	 */
	private static int TXN_UNINITIALIZED=0;
	private static int TXN_STARTED=1;
	private static int TXN_COMMITTED=2;
	private static int TXN_ROLLEDBACK=3;

	
	/**
	 * Starts in the uninitialized state, so commitTransaction or rollbackTransaction called before
	 * any beginTransaction throws.
	 */
	public NestedDbConnectionImpl(DbConnection connection) {
		this.dbConn=connection;
		this.state=TXN_UNINITIALIZED;
	}//constructor
	
	/**
	 * getObjectId reads from and setObjectId writes to the wrapped connection; this wrapper keeps
	 * no copy of the id.
	 */
	public long getObjectId() throws RemoteException, DbOperationFailed {
		return this.dbConn.getObjectId();
	}//getObjectId

	public void setObjectId(long id) throws RemoteException, DbOperationFailed {
		this.dbConn.setObjectId(id);
	}//setObjectId
	
	// Nested Methods (from DbConnection interface)
	public IteratorSet getIteratorValues(String iteratorType,
			String[] attributes, long firstRec, int numRecs,
			OrderByStruct[] orderBy, CriteriaStruct[] criteria)
			throws RemoteException, DbOperationFailed {
		// The paging arguments firstRec and numRecs, the sort list and the criteria go through
		// unchanged. The IteratorSet returned is the wrapped connection's own result, neither
		// filtered nor copied here.
		return this.dbConn.getIteratorValues(iteratorType, attributes, firstRec, numRecs, orderBy, criteria);
	}//getIteratorValues

	public IteratorSet getGroupCounts(String groupByField, CriteriaStruct[] criteria, OrderByStruct orderBy)
		throws RemoteException, DbOperationFailed {
		// Takes a single OrderByStruct, unlike the iterator methods that take an array, and
		// returns the wrapped connection's result as is.
		return this.dbConn.getGroupCounts(groupByField, criteria, orderBy);
	}//getGroupCounts
	
	public IteratorSet getIteratorValuesDescending(String iteratorType,
			String[] attributes, long lastRec, int numRecs, OrderByStruct[] orderBy, CriteriaStruct[] criteria)
			throws RemoteException, DbOperationFailed {
		// Works like getIteratorValues but is anchored on lastRec; the wrapper does no range
		// checks on lastRec or numRecs.
		return this.dbConn.getIteratorValuesDescending(iteratorType, attributes, lastRec, numRecs, orderBy, criteria);
	}//getIteratorValuesDescending

	public void deleteHistory(long objectId) throws RemoteException,
			DbOperationFailed {
		// Like every delete below, this is forwarded whatever the local state, so deletes issued
		// before beginTransaction or after commitTransaction still reach the wrapped connection.
		this.dbConn.deleteHistory(objectId);
	}

	public void deleteArrowType(long arrowTypeId) throws RemoteException,
			DbOperationFailed {
		this.dbConn.deleteArrowType(arrowTypeId);
	}

	public void deleteProcessType(long processTypeId) throws RemoteException,
			DbOperationFailed {
		this.dbConn.deleteProcessType(processTypeId);
	}

	/**
	 * Only sets the local state and never calls the wrapped connection's beginTransaction. No
	 * state is checked first, so calling it after a commit or rollback reopens the nested unit:
	 * begin, commit, begin leaves the state at started again.
	 */
	public void beginTransaction() throws RemoteException, DbOperationFailed {
		this.state=TXN_STARTED;
	}//beginTransaction

	/**
	 * Commits nothing underneath: the wrapped connection's commitTransaction is never called from
	 * here, and the method only records that the nested unit finished.
	 */
	public void commitTransaction() throws RemoteException, DbOperationFailed {
		// Only a started unit can be committed. A fresh wrapper (state 0), an already committed
		// one (state 2) and a rolled back one (state 3) all fail with error 14703, and the state
		// stays as it was.
		if (this.state != TXN_STARTED) {
			DbOperationFailed dbof = new DbOperationFailed(14703);
			// The single parameter carries the current state, so the error shows which wrong state
			// the commit met.
			dbof.setParam(0, new StringBuffer().append("state = ").append(this.state).toString());
			throw dbof;
		}
		// After this, a rollback throws 14704 instead of undoing anything, because rollback
		// accepts only the started or rolled back states.
		this.state=TXN_COMMITTED;
	}//commitTransaction

	/**
	 * Rolls back from the started state, returns quietly on a repeated rollback, and rejects the
	 * uninitialized and committed states.
	 */
	public void rollbackTransaction() throws RemoteException, DbOperationFailed {
		// Only on this branch does a transaction call reach the wrapped connection.
		if (this.state == TXN_STARTED) {
			// The state changes before the forwarded rollback runs. If that call throws, the
			// wrapper already counts as rolled back, and a retry returns without calling the
			// wrapped connection again.
			this.state=TXN_ROLLEDBACK;
			this.dbConn.rollbackTransaction();
		} else {
			// A second rollback after a first one falls through without error, so cleanup paths
			// may call rollback more than once. Uninitialized (0) and committed (2) reach the
			// throw below with error 14704.
			if (this.state!=TXN_ROLLEDBACK) {
				DbOperationFailed dbof = new DbOperationFailed(14704);
				dbof.setParam(0, new StringBuffer().append("state = ").append(this.state).toString());
				throw dbof;
			}
		}
	}//rollbackTransaction

	public void deleteActivityType(long activityTypeId) throws RemoteException,
			DbOperationFailed {
		this.dbConn.deleteActivityType(activityTypeId);
	}

	public void deleteArrowInstance(long arrowInstanceId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteArrowInstance(arrowInstanceId);
	}

	public void deleteProcessDataSet(long dataSetInstanceId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteProcessDataSet(dataSetInstanceId);
	}

	public void deleteActivityDataSet(long dataSetInstanceId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteActivityDataSet(dataSetInstanceId);
	}

	public void deleteProcessInstance(long processInstanceId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteProcessInstance(processInstanceId);
	}

	public void deleteArrowDefinition(long arrowDefinitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteArrowDefinition(arrowDefinitionId);
	}

	public void deleteAllProcessOwners(long processInstanceId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteAllProcessOwners(processInstanceId);
	}

	public void deleteActivityInstance(long activityInstanceId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteActivityInstance(activityInstanceId);
	}

	public void deleteProcessDefinition(long processDefinitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteProcessDefinition(processDefinitionId);
	}

	public HistoryStruct getHistory(long objectId) throws RemoteException,
			DbOperationFailed {
		return this.dbConn.getHistory(objectId);
	}

	public HistoryStruct[] getProcessHistory(long processInstanceId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessHistory(processInstanceId);
	}

	public ArchivedProcessDefinitionStruct getArchivedProcessDefinition(
			long processDefinitionId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getArchivedProcessDefinition(processDefinitionId);
	}

	public void createArchivedProcessDefinition(
			ArchivedProcessDefinitionStruct value) throws RemoteException,
			DbOperationFailed {
		this.dbConn.createArchivedProcessDefinition(value);
	}

	public void updateArchivedProcessDefinition(
			ArchivedProcessDefinitionStruct value) throws RemoteException,
			DbOperationFailed {
		this.dbConn.updateArchivedProcessDefinition(value);
	}

	public ArchivedProcessInstanceStruct getArchivedProcessInstance(
			long processInstanceId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getArchivedProcessInstance(processInstanceId);
	}

	public void createArchivedProcessInstance(
			ArchivedProcessInstanceStruct value) throws RemoteException,
			DbOperationFailed {
		this.dbConn.createArchivedProcessInstance(value);
	}

	public void updateArchivedProcessInstance(
			ArchivedProcessInstanceStruct value) throws RemoteException,
			DbOperationFailed {
		this.dbConn.updateArchivedProcessInstance(value);
	}

	public String getDateForDb(long dateMs) throws RemoteException, DbOperationFailed {
		return this.dbConn.getDateForDb(dateMs);
	}

	public void deleteActivityDefinition(long activityDefinitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteActivityDefinition(activityDefinitionId);
	}
	
	/**
	 * History writes go through like other data calls, whether or not a nested unit was begun or
	 * committed here.
	 */
	public void createHistory(HistoryStruct value) throws RemoteException,
			DbOperationFailed {
		this.dbConn.createHistory(value);
	}

	
	public void updateHistory(HistoryStruct value) throws RemoteException,
			DbOperationFailed {
		this.dbConn.updateHistory(value);
	}

	public ArrowTypeStruct getArrowType(long arrowTypeId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getArrowType(arrowTypeId);
	}

	/**
	 * This single-argument form forwards to the wrapped connection's single-argument
	 * createWorkItem, not to the three-argument overload below.
	 */
	public void createWorkItem(WorkItemStruct workItem) throws RemoteException,
			DbOperationFailed {
		this.dbConn.createWorkItem(workItem);
	}

	
	/**
	 * The responsibles and groups arrays are handed over as the same references; nothing here
	 * copies or checks them.
	 */
	public void createWorkItem(WorkItemStruct value, String[] responsibles,
			String[] groups) throws RemoteException, DbOperationFailed {
		this.dbConn.createWorkItem(value,responsibles,groups);
	}//createWorkItem

	public void updateWorkItem(WorkItemStruct workItem) throws RemoteException,
			DbOperationFailed {
		this.dbConn.updateWorkItem(workItem);
	}

	/**
	 * Work items are reached by two keys: object id plus responsible here, or work item id in
	 * deleteWorkItemWIId. The wrapper adds no mapping between the two.
	 */
	public void deleteWorkItem(long objectId, String responsible)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteWorkItem(objectId, responsible);
	}

	public void deleteWorkItemWIId(long workItemId) throws RemoteException,
			DbOperationFailed {
		this.dbConn.deleteWorkItemWIId(workItemId);
	}

	public void deleteAllWorkItemsAIID(long actInstId) throws RemoteException,
			DbOperationFailed {
		this.dbConn.deleteAllWorkItemsAIID(actInstId);
	}

	public void deleteProcessDataSetDefinition(long definitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteProcessDataSetDefinition(definitionId);
	}

	public void createArrowType(ArrowTypeStruct arrowType)
			throws RemoteException, DbOperationFailed {
		this.dbConn.createArrowType(arrowType);
	}

	public void updateArrowType(ArrowTypeStruct arrowType)
			throws RemoteException, DbOperationFailed {
		this.dbConn.updateArrowType(arrowType);
	}

	public void deleteActivityDataSetDefinition(long definitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteActivityDataSetDefinition(definitionId);
	}

	public ProcessTypeStruct getProcessType(long processTypeId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessType(processTypeId);
	}

	public ActivityTypeStruct getActivityType(long activityTypeId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getActivityType(activityTypeId);
	}

	public void createProcessType(ProcessTypeStruct processType)
			throws RemoteException, DbOperationFailed {
		this.dbConn.createProcessType(processType);
	}

	public void updateProcessType(ProcessTypeStruct processType)
			throws RemoteException, DbOperationFailed {
		this.dbConn.updateProcessType(processType);
	}

	public ArrowInstanceStruct getArrowInstance(long arrowInstanceId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getArrowInstance(arrowInstanceId);
	}

	public void createActivityType(ActivityTypeStruct activityType)
			throws RemoteException, DbOperationFailed {
		this.dbConn.createActivityType(activityType);
	}

	public void updateActivityType(ActivityTypeStruct activityType)
			throws RemoteException, DbOperationFailed {
		this.dbConn.updateActivityType(activityType);
	}

	public DataSetInstanceStruct getProcessDataSet(long dataSetInstanceId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessDataSet(dataSetInstanceId);
	}

	public void createArrowInstance(ArrowInstanceStruct arrowInstance)
			throws RemoteException, DbOperationFailed {
		this.dbConn.createArrowInstance(arrowInstance);
	}

	public void updateArrowInstance(ArrowInstanceStruct arrowInstance)
			throws RemoteException, DbOperationFailed {
		this.dbConn.updateArrowInstance(arrowInstance);
	}

	public DataSetInstanceStruct getActivityDataSet(long dataSetInstanceId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getActivityDataSet(dataSetInstanceId);
	}

	public ProcessInstanceStruct getProcessInstance(long processInstanceId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessInstance(processInstanceId);
	}

	public ArrowDefinitionStruct getArrowDefinition(long arrowDefinitionId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getArrowDefinition(arrowDefinitionId);
	}

	/**
	 * Returns whatever array the wrapped connection produces, empty or not, with no filtering by
	 * state here.
	 */
	public int[] getProcessWorkItemStates(long processId, String responsible)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessWorkItemStates(processId, responsible);
	}

	public int[] getActivityWorkItemStates(long activityId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getActivityWorkItemStates(activityId);
	}

	public WorkItemStruct getWorkItem(long objectId, String responsible)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getWorkItem(objectId, responsible);
	}

	public WorkItemStruct getWorkItemWIId(long workItemId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getWorkItemWIId(workItemId);
	}

	public long[] getActivityWorkItemIds(long actInstId) throws RemoteException,
			DbOperationFailed {
		return this.dbConn.getActivityWorkItemIds(actInstId);
	}

	public int getWorkItemState(long workItemId) throws RemoteException,
			DbOperationFailed {
		return this.dbConn.getWorkItemState(workItemId);
	}

	public WorkItemStruct[] getActivityWorkItems(long activityId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getActivityWorkItems(activityId);
	}

	public WorkItemStruct[] getAgentWorkItems(String responsible, int[] states)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getAgentWorkItems(responsible, states);
	}

	/**
	 * currState and newState keep their order when forwarded, so swapping them at a call site
	 * swaps the transition asked of the wrapped connection.
	 */
	public void setActivityWIStates(long actInstId, int currState, int newState)
			throws RemoteException, DbOperationFailed {
		this.dbConn.setActivityWIStates(actInstId, currState, newState);
	}

	public void setWorkItemState(long workItemId, int newState)
			throws RemoteException, DbOperationFailed {
		this.dbConn.setWorkItemState(workItemId, newState);
	}

	/**
	 * One WorkItemStruct and the whole responsibles array go to the wrapped connection in a single
	 * call; any per-responsible work happens there, not here.
	 */
	public void createActivityWorkItems(WorkItemStruct workItem,
			String[] responsibles) throws RemoteException, DbOperationFailed {
		this.dbConn.createActivityWorkItems(workItem, responsibles);
	}

	public void deleteActivityWorkItems(long activityInstanceId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteActivityWorkItems(activityInstanceId);
	}

	public void createProcessDataSet(DataSetInstanceStruct dataSetInstance)
			throws RemoteException, DbOperationFailed {
		this.dbConn.createProcessDataSet(dataSetInstance);
	}

	public void updateProcessDataSet(DataSetInstanceStruct dataSetInstance)
			throws RemoteException, DbOperationFailed {
		this.dbConn.updateProcessDataSet(dataSetInstance);
	}

	public void createActivityDataSet(DataSetInstanceStruct dataSetInstance)
			throws RemoteException, DbOperationFailed {
		this.dbConn.createActivityDataSet(dataSetInstance);
	}

	public ActivityInstanceStruct getActivityInstance(long activityInstanceId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getActivityInstance(activityInstanceId);
	}

	public void updateActivityDataSet(DataSetInstanceStruct dataSetInstance)
			throws RemoteException, DbOperationFailed {
		this.dbConn.updateActivityDataSet(dataSetInstance);
	}

	/**
	 * The int result of the wrapped update is returned unchanged, so callers that check it see
	 * exactly the wrapped connection's value.
	 */
	public int updateDateField(DbObjectTypeEnum objectType,
			String objectKeyField, long objectId, String dateField,
			long dateValue) throws RemoteException, DbOperationFailed {
		return this.dbConn.updateDateField(objectType, objectKeyField, objectId,
				dateField, dateValue);
	}

	public void createProcessInstance(ProcessInstanceStruct processInstance)
			throws RemoteException, DbOperationFailed {
		this.dbConn.createProcessInstance(processInstance);
	}

	public void createArrowDefinition(ArrowDefinitionStruct arrowDefinition)
			throws RemoteException, DbOperationFailed {
		this.dbConn.createArrowDefinition(arrowDefinition);
	}

	/**
	 * The dirtySet Hashtable is passed by reference, so any change the wrapped connection makes to
	 * it is visible to the caller.
	 */
	public void updateProcessInstance(ProcessInstanceStruct processInstance,DbObjectTypeEnum consumerType,Hashtable dirtySet)
			throws RemoteException, DbOperationFailed {
		this.dbConn.updateProcessInstance(processInstance, consumerType, dirtySet);
	}

	public void updateArrowDefinition(ArrowDefinitionStruct arrowDefinition)
			throws RemoteException, DbOperationFailed {
		this.dbConn.updateArrowDefinition(arrowDefinition);
	}

	public ProcessDefinitionStruct getProcessDefinition(
			long processDefinitionId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessDefinition(processDefinitionId);
	}

	public void createActivityInstance(ActivityInstanceStruct activityInstance)
			throws RemoteException, DbOperationFailed {
		this.dbConn.createActivityInstance(activityInstance);
	}

	public void updateActivityInstance(ActivityInstanceStruct activityInstance)
			throws RemoteException, DbOperationFailed {
		this.dbConn.updateActivityInstance(activityInstance);
	}

	public ActivityDefinitionStruct getActivityDefinition(
			long activityDefinitionId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getActivityDefinition(activityDefinitionId);
	}

	public void createProcessDefinition(ProcessDefinitionStruct processDefinition)
		throws RemoteException, DbOperationFailed {
		this.dbConn.createProcessDefinition(processDefinition);
	}

	public void updateProcessDefinition(ProcessDefinitionStruct processDefinition)
		throws RemoteException, DbOperationFailed {
		this.dbConn.updateProcessDefinition(processDefinition);
	}

	/**
	 * The byte buffer is forwarded as the same array, not copied here, and the wrapped
	 * connection's int result comes back unchanged.
	 */
	public int updateBAFDataSetValue(DbObjectTypeEnum objectType, long objectId,
			byte[] dataSetBuffer) throws RemoteException, DbOperationFailed {
		return this.dbConn.updateBAFDataSetValue(objectType, objectId,
				dataSetBuffer);
	}

	public int updateBAFPrivateData(DbObjectTypeEnum objectType, long objectId,
			byte[] privateData) throws RemoteException, DbOperationFailed {
		return this.dbConn
				.updateBAFPrivateData(objectType, objectId, privateData);
	}

	public void createActivityDefinition(ActivityDefinitionStruct activityDefinition)
		throws RemoteException, DbOperationFailed {
		this.dbConn.createActivityDefinition(activityDefinition);
	}

	public void updateActivityDefinition(ActivityDefinitionStruct activityDefinition)
		throws RemoteException, DbOperationFailed {
		this.dbConn.updateActivityDefinition(activityDefinition);
	}

	public DataSetDefinitionStruct getProcessDataSetDefinition(long definitionId)
		throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessDataSetDefinition(definitionId);
	}

	public DataSetDefinitionStruct getActivityDataSetDefinition(long definitionId)
		throws RemoteException, DbOperationFailed {
		return this.dbConn.getActivityDataSetDefinition(definitionId);
	}

	public void createProcessDataSetDefinition(DataSetDefinitionStruct dataSetDefinition)
		throws RemoteException, DbOperationFailed {
		this.dbConn.createProcessDataSetDefinition(dataSetDefinition);
	}

	public void updateProcessDataSetDefinition(DataSetDefinitionStruct dataSetDefinition)
		throws RemoteException, DbOperationFailed {
		this.dbConn.updateProcessDataSetDefinition(dataSetDefinition);
	}

	public void createActivityDataSetDefinition(DataSetDefinitionStruct dataSetDefinition)
		throws RemoteException, DbOperationFailed {
		this.dbConn.createActivityDataSetDefinition(dataSetDefinition);
	}

	public void updateActivityDataSetDefinition(DataSetDefinitionStruct dataSetDefinition)
		throws RemoteException, DbOperationFailed {
		this.dbConn.updateActivityDataSetDefinition(dataSetDefinition);
	}

	/**
	 * This method and the four updatePF methods after it share one shape: object type, object id
	 * and one new value. Each forwards and returns the wrapped connection's int result unchanged.
	 */
	public int updatePFSubProcId(DbObjectTypeEnum objectType, long objectId,
			long pfSubProcId) throws RemoteException, DbOperationFailed {
		return this.dbConn.updatePFSubProcId(objectType, objectId, pfSubProcId);
	}

	public int updatePFSubProcURI(DbObjectTypeEnum objectType, long objectId,
			String subProcURI) throws RemoteException, DbOperationFailed {
		return this.dbConn.updatePFSubProcURI(objectType, objectId, subProcURI);
	}

	public int updatePFState(DbObjectTypeEnum objectType, long objectId,
			int prefetchState) throws RemoteException, DbOperationFailed {
		return this.dbConn.updatePFState(objectType, objectId, prefetchState);
	}

	public int updatePFisHandled(DbObjectTypeEnum objectType, long objectId,
			int isHandled) throws RemoteException, DbOperationFailed {
		return this.dbConn.updatePFisHandled(objectType, objectId, isHandled);
	}

	public int updatePFClosedTime(DbObjectTypeEnum objectType, long objectId,
			long prefetchClosedTime) throws RemoteException, DbOperationFailed {
		return this.dbConn.updatePFClosedTime(objectType, objectId,
				prefetchClosedTime);
	}

	/**
	 * The owner array is forwarded whole; duplicates or an empty array are not screened here.
	 */
	public void addProcessOwners(long processInstanceId, String[] processOwners)
		throws RemoteException, DbOperationFailed {
		this.dbConn.addProcessOwners(processInstanceId, processOwners);
	}

	public String[] getProcessOwners(long processInstanceId)
		throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessOwners(processInstanceId);
	}

	public void deleteProcessOwners(long processInstanceId,
			String[] processOwners) throws RemoteException, DbOperationFailed {
		this.dbConn.deleteProcessOwners(processInstanceId, processOwners);
	}

	public String[] getActivityResponsibles(long activityInstanceId)
		throws RemoteException, DbOperationFailed {
		return this.dbConn.getActivityResponsibles(activityInstanceId);
	}

	public void deleteUserProfile(String userId) throws RemoteException,
			DbOperationFailed {
		this.dbConn.deleteUserProfile(userId);
	}

	/**
	 * User profiles are keyed by a String user id, not a long, and the lookup result comes back
	 * unchanged.
	 */
	public UserProfileStruct getUserProfile(String userId)
		throws RemoteException, DbOperationFailed {
		return this.dbConn.getUserProfile(userId);
	}

	public void createUserProfile(UserProfileStruct userProfile)
		throws RemoteException, DbOperationFailed {
		this.dbConn.createUserProfile(userProfile);
	}

	public void updateUserProfile(UserProfileStruct userProfile)
		throws RemoteException, DbOperationFailed {
		this.dbConn.updateUserProfile(userProfile);
	}

	/**
	 * Timer instance calls, like the rest, ignore the local state and go straight to the wrapped
	 * connection.
	 */
	public void createTimerInstance(TimerInstanceStruct timerInstance)
		throws RemoteException, DbOperationFailed {
		this.dbConn.createTimerInstance(timerInstance);
	}

	public void updateTimerInstance(TimerInstanceStruct timerInstance)
		throws RemoteException, DbOperationFailed {
		this.dbConn.updateTimerInstance(timerInstance);
	}

	public void deleteTimerInstance(long timerInstanceId)
		throws RemoteException, DbOperationFailed {
		this.dbConn.deleteTimerInstance(timerInstanceId);
	}

	public TimerInstanceStruct getTimerInstance(long timerInstanceId)
		throws RemoteException, DbOperationFailed {
		return this.dbConn.getTimerInstance(timerInstanceId);
	}

	public void createProcessTimerDefinition(
			ProcessTimerDefinitionStruct processTimerDefinitionValue)
			throws RemoteException, DbOperationFailed {
		this.dbConn
				.createProcessTimerDefinition(processTimerDefinitionValue);
	}

	public void updateProcessTimerDefinition(
			ProcessTimerDefinitionStruct processTimerDefinitionValue)
			throws RemoteException, DbOperationFailed {
		this.dbConn
				.updateProcessTimerDefinition(processTimerDefinitionValue);

	}

	public ProcessTimerDefinitionStruct getProcessTimerDefinition(
			long timerDefinitionId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessTimerDefinition(timerDefinitionId);
	
	}

	public void deleteProcessTimerDefinition(long timerDefinitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteProcessTimerDefinition(timerDefinitionId);
	
	}

	/**
	 * Keyed by process definition id, whereas deleteProcessTimerDefinition takes a single timer
	 * definition id; both forward unchanged.
	 */
	public void deleteAllProcessTimerDefinitions(long processDefinitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteAllProcessTimerDefinitions(processDefinitionId);
	}

	public void createActivityTimerDefinition(
			ActivityTimerDefinitionStruct activityTimerDefinitionValue)
			throws RemoteException, DbOperationFailed {
		this.dbConn
				.createActivityTimerDefinition(activityTimerDefinitionValue);
	}

	public void updateActivityTimerDefinition(
			ActivityTimerDefinitionStruct activityTimerDefinitionValue)
			throws RemoteException, DbOperationFailed {
		this.dbConn
				.updateActivityTimerDefinition(activityTimerDefinitionValue);
	}

	public ActivityTimerDefinitionStruct getActivityTimerDefinition(
			 long timerDefinitionId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getActivityTimerDefinition(timerDefinitionId);
	
	}

	public void deleteActivityTimerDefinition(long timerDefinitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteActivityTimerDefinition(timerDefinitionId);
		
	}

	public void deleteAllActivityTimerDefinitions(long activityDefinitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteAllActivityTimerDefinitions(activityDefinitionId);
	}

	public void createServerTimerDefinition(
			ServerTimerDefinitionStruct serverTimerDefinitionValue)
			throws RemoteException, DbOperationFailed {
		this.dbConn
				.createServerTimerDefinition(serverTimerDefinitionValue);
	}

	public void updateServerTimerDefinition(
			ServerTimerDefinitionStruct serverTimerDefinitionValue)
			throws RemoteException, DbOperationFailed {
		this.dbConn
				.updateServerTimerDefinition(serverTimerDefinitionValue);
	
	}

	public ServerTimerDefinitionStruct getServerTimerDefinition(
			long timerDefinitionId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getServerTimerDefinition(timerDefinitionId);
	
	}

	public void deleteServerTimerDefinition(long timerDefinitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteServerTimerDefinition(timerDefinitionId);
	}

	/**
	 * The values argument is a String passed as is; the wrapper neither parses nor validates it.
	 */
	public void createDataSetDefinitionValues(long processDefinitionId,
			String values) throws RemoteException, DbOperationFailed {
		this.dbConn.createDataSetDefinitionValues(processDefinitionId, values);
	}

	public void updateDataSetDefinitionValues(long processDefinitionId,
			String values) throws RemoteException, DbOperationFailed {
		this.dbConn.updateDataSetDefinitionValues(processDefinitionId, values);
	}

	public String getDataSetDefinitionValues(long processDefinitionId)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getDataSetDefinitionValues(processDefinitionId);
	}

	public void deleteDataSetDefinitionValues(long processDefinitionId)
			throws RemoteException, DbOperationFailed {
		this.dbConn.deleteDataSetDefinitionValues(processDefinitionId);
	}

	/**
	 * Returns the long produced by the wrapped connection unchanged; the definition image string
	 * goes through together with the version struct.
	 */
	public long createProcessDefinitionVersion(ProcessDefinitionVersionStruct pdVerstruct,String processDefinitionImage)
	throws RemoteException, DbOperationFailed {
		return this.dbConn
				.createProcessDefinitionVersion(pdVerstruct,processDefinitionImage);
	}
	
	public long updateProcessDefinitionVersion(ProcessDefinitionVersionStruct pdVerstruct,String processDefinitionImage)
	throws RemoteException, DbOperationFailed {
	return this.dbConn.updateProcessDefinitionVersion(pdVerstruct,processDefinitionImage);
	}
	
	/**
	 * Looked up by process definition name rather than by id; the struct returned comes straight
	 * from the wrapped connection.
	 */
	public ProcessDefinitionVersionStruct getProcessDefinitionVersionStruct(String procDefName) throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcessDefinitionVersionStruct(procDefName);

	}//getProcessDefinitionVersionStruct

	public ProcDefVersionHistoryStruct[] getProcDefVersionHistory(String procDefName) throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcDefVersionHistory(procDefName);
	}//getProcDefVersionHistory
	
	/**
	 * majVersion and minVersion are forwarded in that order, so a request for version 2.1 passes 2
	 * then 1.
	 */
	public ProcessDefinitionStruct getProcessDefinitionForVersion(String procDefName,int majVersion,int minVersion)
	throws RemoteException, DbOperationFailed {
	return this.dbConn.getProcessDefinitionForVersion(procDefName,majVersion,minVersion);
	}

	public void createDataSetInstanceValues(long processInstanceId, String values) throws RemoteException, DbOperationFailed {
		this.dbConn.createDataSetInstanceValues(processInstanceId, values);
	}

	public void updateDataSetInstanceValues(long processInstanceId, String values) throws RemoteException, DbOperationFailed {
		this.dbConn.updateDataSetInstanceValues(processInstanceId, values);
	}

	public String getDataSetInstanceValues(long processInstanceId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getDataSetInstanceValues(processInstanceId);
	}

	public void deleteDataSetInstanceValues(long processInstanceId) throws RemoteException, DbOperationFailed {
		this.dbConn.deleteDataSetInstanceValues(processInstanceId);
	}

	/**
	 * The only synchronized method. Two threads leasing through this one wrapper are serialized on
	 * it, but the lock does not cover callers that reach the wrapped connection directly or
	 * through another wrapper.
	 */
	public synchronized boolean lease() throws RemoteException {
		return this.dbConn.lease();
	}//lease

	/**
	 * validate, inUse, getLastUse and expireLease all report on or change the wrapped connection,
	 * and none of them touches the local transaction state.
	 */
	public boolean validate() throws RemoteException {
		return this.dbConn.validate();
	}//validate

	public boolean inUse() throws RemoteException {
		return this.dbConn.inUse();
	}//inUse

	public long getLastUse() throws RemoteException {
		return this.dbConn.getLastUse();
	}//getLastUse

	/**
	 * Expiring the lease leaves the local state as it was; a later beginTransaction still only
	 * sets started.
	 */
	public void expireLease() throws RemoteException {
		this.dbConn.expireLease();
	}//expireLease
	
	
	public int getActiveProcessCount(long processDefinitionId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getActiveProcessCount(processDefinitionId);
	}//getActiveProcessCount

	/**
	 * Each call goes to the wrapped connection; the wrapper keeps no cache of the ids it returns.
	 */
	public long[] getClosedProcessInstanceIds(long processDefinitionId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getClosedProcessInstanceIds(processDefinitionId);
	}//getClosedProcessInstanceIds

	public ProcessInstanceStruct[] getProcInstsForProcDef(long processDefId) throws RemoteException, DbOperationFailed {
		return this.dbConn.getProcInstsForProcDef(processDefId);
	}//getProcInstsForProcDef
	
	public void updateProcDefVerForDelete(long processDefinitionId) throws RemoteException, DbOperationFailed {
		this.dbConn.updateProcDefVerForDelete(processDefinitionId);
	}//updateProcDefVerForDelete
	
	/**
	 * createUdaValues and updateUdaValues both forward the name-value array as one batch for the
	 * given process instance id.
	 */
	public void createUdaValues(long processInstanceId, NameValueStruct[] udaValues) throws RemoteException, DbOperationFailed {
		this.dbConn.createUdaValues(processInstanceId, udaValues);
	}//createUdaValues
	
	public void updateUdaValues (long processInstanceId, NameValueStruct[] udaValues) throws RemoteException, DbOperationFailed {
		this.dbConn.updateUdaValues(processInstanceId, udaValues);
	}//updateUdaValues
	
	/**
	 * Reads the wrapped connection, not the local state field. A rollback through this wrapper
	 * from the started state does reach the wrapped connection, but a local commit never does, so
	 * after a commit here the result still reflects only the wrapped connection.
	 */
	public boolean getRollBackStatus() throws RemoteException, DbOperationFailed {
		return this.dbConn.getRollBackStatus();
	}//getRollBackStatus

	public void createTriggerDefinition(TriggerDefinitionStruct tds) throws RemoteException, DbOperationFailed { 
		this.dbConn.createTriggerDefinition(tds);
	}//createTriggerDefinition
	
	public TriggerDefinitionStruct getTriggerDefinition(long id) throws RemoteException, DbOperationFailed {
		return this.dbConn.getTriggerDefinition(id);
	}	

	/**
	 * The type and id pair is forwarded as given; deleteTriggerDefinitions below takes the same
	 * pair of arguments.
	 */
	public TriggerDefinitionStruct[] getTriggerDefinitions(int type,long id) throws RemoteException, DbOperationFailed {
		return this.dbConn.getTriggerDefinitions(type,id);
	}//getTriggerDefinitions
	
	public void deleteTriggerDefinition(long id) throws RemoteException, DbOperationFailed {
		this.dbConn.deleteTriggerDefinition(id);
	}//deleteTriggerDefinition

	public void deleteTriggerDefinitions(int type,long itemId) throws RemoteException, DbOperationFailed {
		this.dbConn.deleteTriggerDefinitions(type,itemId);
	}//deleteTriggerDefinitions
	
	public void updateTriggerDefinition(TriggerDefinitionStruct tds) throws RemoteException, DbOperationFailed {
		this.dbConn.updateTriggerDefinition(tds);
	}//updateTriggerDefinition

	public long[] getAllProcessDefinitionIds() throws RemoteException, DbOperationFailed {
		return (this.dbConn.getAllProcessDefinitionIds());
	}

	
	/**
	 * The state array and the counter go through untouched; the wrapper does not compare the
	 * counter with the array length.
	 */
	public HistoryStruct[] getHistoryByState(int[] state, int counter)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getHistoryByState(state, counter);
	}
	
	
	public TimerInstanceStruct[] getTimerInstanceByState(int[] state, int counter)
			throws RemoteException, DbOperationFailed {
		return this.dbConn.getTimerInstanceByState(state, counter);
	}
	
	/**
	 * Hands back the wrapped connection itself, so calls made on it skip this wrapper's state
	 * tracking entirely: a beginTransaction or commitTransaction there goes to the wrapped
	 * connection directly.
	 */
	public DbConnection getNestedConnection() throws RemoteException, DbOperationFailed {
		if (DebugLog.TRACE_INF) dLog.prn("getNestedConnection()");
		return this.dbConn;
	}//getNestedConnection
	
}
