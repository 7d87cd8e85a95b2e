/*
 * Holds one process definition as a server object and serves every read and edit of it through the
 * access controller `ac`. The controller is the draft or published variant, picked from the
 * definition's state. Readers take a `ProcessDefinitionTxn` from `ac.getTxnForReadOp`, and editors
 * take one from `ac.getTxnForWriteOp`. The editing methods change that transaction's activity and
 * arrow maps, timer arrays and dataset values in memory. The usual order is `edit` to take the
 * lock, then the `modify…`/`add…`/`delete…` calls, then `commit` to persist through
 * `ac.commitEdit` or `cancel` to drop the changes; `edit`, `commit`, `cancel` and
 * `editForProcessInstance` push a notification describing the definition. The same object also
 * creates process instances: it checks memory, the edit lock and the definition state, runs the
 * process owner script and Java action set, stores owners and a creation history row, and notifies
 * listeners.
 */
package com.belnonex.iflow.server.impl.definitionsimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ScriptOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.DataSetValues;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.memorymgmt.LifeCycleController;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PDNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.impl.serverimpl.TWFElementAccess;
import com.belnonex.iflow.server.impl.serverimpl.TWFTransaction;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.utilities.Util;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;

public class TWFProcessDefinitionImpl implements TWFProcessDefinition, TWFElement, Serializable, com.belnonex.iflow.serveree.intf.ProcessDefinitionIntf
{
	/**
	 * Access controller that hands out the read, write and enactment transactions and holds the
	 * edit lock. The constructors pick its draft or published variant from the state, and
	 * `switchAccessController` swaps it when the state changes, carrying the same read transaction
	 * over.
	 */
	public TWFElementAccess ac;
	/**
	 * Transient, so it is not serialized with the object; it supplies the authenticator (`au`),
	 * the directory session, the notification manager (`nm`), the memory controller (`lc`) and the
	 * id factory used below.
	 */
	private transient ServerEnvServices svcs;
	/**
	 * Id of the definition this object stands for; it is stamped onto new activities, arrows and
	 * timers and copied into every notification payload built here.
	 */
	private long procDefId;
	/**
	 * Issues the database ids that replace any id the caller puts on new activity, arrow and timer
	 * definitions.
	 */
	private ObjectIDFactory dbObjectIDFactory;
	/**
	 * Transient copy of the static `ServerEnvServices.dbAdapter`; connections in this class are
	 * taken from and released to that static adapter directly.
	 */
	private transient DbAdapter dbAdapter;
	
	/**
	 * Static, so it is shared by all instances, and each constructor assigns a new `DebugLog` to
	 * it.
	 */
	private static DebugLog dLog;

	/**
	 * `ownerChanged` and `oldOwner` are set by `modifyProcessDefinition` and `commit`, and read by
	 * `commit` to choose between a Delete+Create pair of notifications and a single Modify
	 * notification. They are reset only after the owner-change pair has been pushed.
	 */
	private boolean ownerChanged = false;		
	private String oldOwner = null;			
	/**
	 * Makes `modifyProcessDefinition` record `txn.oldName` only on the first label change;
	 * `commit` clears it again once the commit has gone through.
	 */
	private boolean nameChanged = false;		

	/**
	 * The most recent instance returned by the main `createProcessWithData`, stored only after the
	 * instance was created, its history row written and its notification pushed.
	 */
	private TWFProcessInstance processInstance = null;

	/**
	* Loads the process definition with the given id.
	*/
	public TWFProcessDefinitionImpl(ServerEnvServices svcs,long procDefId)
		throws ServerOperationFailed
	{
		this.svcs = svcs;
		// Copied from the static field rather than read through `svcs`, so every instance shares
		// the same adapter.
		this.dbAdapter = ServerEnvServices.dbAdapter;
		this.dbObjectIDFactory = svcs.getObjectIDFactory();
		dLog = new DebugLog("TWFProcessDefinitionImpl");

		if (DebugLog.TRACE_INF)
			dLog.prn("TWFProcessDefinitionImpl(Server, long)");

		ProcessDefinitionTxn txn = null;

		// Builds a transaction by loading the definition with this id from the database through
		// the adapter.
		txn = new ProcessDefinitionTxn(dbAdapter,procDefId,this.svcs);
		// A definition that loads with no activity definitions is treated as not existing and
		// raises 10078 with the id, before any controller is created.
		if (txn.procDefStruct.activityDefinitions.length == 0)
		{
			throw new ServerOperationFailed(10078,"ProcessDefinition Id: "+procDefId);
		}

		// Only the Published state gets the published controller; every other state, Draft
		// included, gets the draft controller. `switchAccessController` uses the opposite rule:
		// Draft gets the draft controller and any other state the published one.
		if (txn.procDefStruct.state == ProcessDefinitionStatesEnum.Published.value())
			ac = new PPDAccessController (svcs);
		else
			ac = new DPDAccessController (svcs);

		// The loaded transaction becomes the controller's read transaction, which the read methods
		// below hand out.
		ac.setReadTxn(txn);

		// Set only after the load succeeded, so a failed load leaves no half-built object to the
		// caller.
		this.procDefId = procDefId;
	}

	/**
	* Creates a new process definition from the given struct.
	*/
	public TWFProcessDefinitionImpl(ServerEnvServices svcs,
		ProcessDefinitionStruct procDefStruct,int procDefState,String name)
		throws ServerOperationFailed
	{
		dLog = new DebugLog("TWFProcessDefinitionImpl");
		if (DebugLog.TRACE_INF)
			dLog.prn("TWFProcessDefinitionImpl(Server, ProcessDefinitionStruct)");

		this.svcs = svcs;
		this.dbAdapter = ServerEnvServices.dbAdapter;
		this.dbObjectIDFactory = svcs.getObjectIDFactory();

		// A new definition starts with the draft controller whatever `procDefState` says; the
		// state is written into the struct below.
		ac = new DPDAccessController (svcs);

		// A null struct is rejected with 10002, using the owner name as the message parameter.
		if (procDefStruct == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10002, name);
			dLog.prn(0, "TWFProcessDefinitionImpl: "+sof);

			throw sof;
		}

		// A null or empty label is rejected with 10002 and "no name" before anything is built.
		if (procDefStruct.label == null || procDefStruct.label.length() <= 0)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10002, "no name");
			dLog.prn(0, "TWFProcessDefinitionImpl: "+sof);

			throw sof;
		}
		else
		{
			// The caller's state and the `name` argument overwrite whatever state and owner the
			// struct carried.
			procDefStruct.state = procDefState;
			procDefStruct.owner = name;

			// -- For passing the dataset definition to the database layer
			// -- We shall need to create a DataSetValues object and add it to the Txn.
			DataSetValues dsv = getDSV(procDefStruct);
			try
			{
				// Builds the transaction from the struct and the dataset values; any exception
				// there is wrapped as 11011 and logged.
				ac.setReadTxn(
					new ProcessDefinitionTxn(dbAdapter,procDefStruct,dsv,this.svcs));
			}
			catch (Exception e)
			{
				ServerOperationFailed sof = new ServerOperationFailed(11011, e);
				dLog.prn(0, "TWFProcessDefinitionImpl: "+sof);

				throw sof;
			}
		}

		// Read from the struct only after the transaction was built, so this id is whatever the
		// struct holds at that point.
		this.procDefId = procDefStruct.processDefinitionId;
	}

	/**
	 * Sets the state of a trigger and returns its previous state.
	 */
	public int setTriggerState(TriggerDefinitionStruct trigger, int state, String clientContext) throws RemoteException, ServerOperationFailed {

		if (DebugLog.TRACE_INF)
			dLog.prn("setTriggerState(" + trigger.id + ", " + state + ")");
		
		// Reassigned from the clone before it is returned, so the caller gets the trigger's state
		// from before this call.
		int oldState = trigger.state;
		DbConnection dbConn = null;
		
		//Get the ProcessDefinition from the read transaction.
		ProcessDefinitionTxn txn = null;
		// Reads through the caller's context; with no read transaction the call fails with 10005
		// before a connection is taken.
		if ((txn = (ProcessDefinitionTxn) ac
				.getTxnForReadOp(clientContext)) == null) {
			ServerOperationFailed sof = new ServerOperationFailed(
					10005, "not found");
			dLog.prn(0, "setTriggerState: " + sof);
			throw sof;
		}

		try {
			// Get the required connection before beginning the transaction
			dbConn = ServerEnvServices.dbAdapter.getConnection();

			long trigActId = trigger.activityDefinitionId;
			ProcessDefinitionStruct pds = txn.procDefStruct;
			// The clone carries the new state to `svcs.updateTriggerState`, so the caller's
			// `trigger` object itself keeps its old state.
			TriggerDefinitionStruct tds = trigger.cloneStruct();
			oldState = tds.state;
			tds.state = state;
			// A negative activity id marks a trigger that belongs to the process itself; otherwise
			// the trigger lives in that activity's own trigger array.
			if (trigActId < 0)
			{
				// Trigger defined at process level, get reqd. proc def struct.
	        	for (int i = 0; i < pds.triggerDefinitions.length; i++)
	        	{
					// Matches by trigger id and changes only the first entry that matches; if no
					// id matches, nothing in memory changes but the database update below still
					// runs.
					if (trigger.id == pds.triggerDefinitions[i].id)
					{	
						pds.triggerDefinitions[i].state = state;
						break;
					}
	        	}
						
				//update proc def struct in iflowObjects.
				txn.procDefStruct = pds;
			}
			else
			{
				// Trigger is defined at activity level.
				ActivityDefinitionStruct ads = null;

				//get activity definition struct from iflowObjects.
				ads = getActivityDefinition(trigActId, clientContext);
				
				//update trigger in act def struct.
				for (int idx = 0; idx < ads.triggerDefinitions.length; idx++)
				{
					if (trigger.id == ads.triggerDefinitions[idx].id)
					{
						ads.triggerDefinitions[idx].state = state;
						break;
					}
				}

	        	// Because `pds` is the same object as `txn.procDefStruct`, the clone stored at
	        	// index i is the object then put into the activity map, so the array and the map
	        	// end up sharing one struct.
	        	for (int i = 0; i < txn.procDefStruct.activityDefinitions.length; i++)
	        	{
					if (pds.activityDefinitions[i].activityDefinitionId == trigActId)
					{
						//modify this activity definition struct in iflowObjects.
		        		txn.procDefStruct.activityDefinitions[i] = ads.cloneStruct();
		        		txn.activities.put(new Long(trigActId), pds.activityDefinitions[i]);
						break;
					}
	        	}
			}
			// Pass this to the server handler.
			svcs.updateTriggerState(tds, dbConn);
			tds = null;
			
		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(
					10536, e);
			dLog.prn(0, "setTriggerState: " + sof);
			dLog.prnEx(e, "setTriggerState");
			throw sof;
		} finally {
			// If releasing the connection fails, 10434 is thrown and replaces any exception
			// already leaving the method.
			if (dbConn != null) {
				try {
					ServerEnvServices.dbAdapter.releaseConnection(dbConn);
					dbConn = null;
				} catch (Exception ex) {
					ServerOperationFailed sof = new ServerOperationFailed(
							10434, ex);
					dLog.prn(0, "setTriggerState: " + sof);
					throw sof;
				}
			}
		}
		return oldState;
	}

	/**
	* Adds the activity definition and returns the activity definition id.
	*/
	public long addActivityDefinition(ActivityDefinitionStruct activityDefinition,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("addActivityDefinition()");
		// A null write transaction means no edit is open for this client context, and the call
		// fails with 10202.
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			// The factory id overwrites any id the caller set, and the struct is tied to this
			// definition; the caller's struct itself goes into the map and the new id is returned.
			activityDefinition.activityDefinitionId =
				dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.ActivityDefinition);
			activityDefinition.processDefinitionId = procDefId;
			txn.activities.put(
				new Long(activityDefinition.activityDefinitionId),activityDefinition);

			return activityDefinition.activityDefinitionId;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "addActivityDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Modifies the activity definition for the activity id.
	*/
	public void modifyActivityDefinition(ActivityDefinitionStruct activityDefinition, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("modifyActivityDefinition()");
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			activityDefinition.processDefinitionId = procDefId;
			// `put` returns the previous entry; null means the id was not there, so the entry just
			// inserted is removed again and 10058 is thrown. Example: modifying id 42 when only 41
			// exists inserts 42, removes 42 and fails, so this method never adds an activity.
			if (txn.activities.put(
				new Long(activityDefinition.activityDefinitionId),activityDefinition)
				== null)
			{
				txn.activities.remove(
					new Long(activityDefinition.activityDefinitionId));

				ServerOperationFailed sof =
				new ServerOperationFailed(10058, "not found");
				dLog.prn(0, "modifyActivityDefinition: "+sof);

				throw sof;
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "modifyActivityDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Deletes the activity definition for the activity Id
	* and the arrow definitions connected to it.
	*/
	public void deleteActivityDefinition(long activityDefinitionId,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("deleteActivityDefinition(activityDefinitionId = "+activityDefinitionId+" )");

		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			// A missing id throws 10207 before any arrow is touched.
			if (txn.activities.remove(
				new Long(activityDefinitionId)) == null)
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10207,"ID = "+activityDefinitionId);
				dLog.prn(0, "deleteActivityDefinition: "+sof);

				throw sof;
			}

			ArrowDefinitionStruct ads = null;
			// Every arrow whose source or target is the removed activity is deleted through
			// `deleteArrowDefinition`, which fetches the write transaction again for this context.
			Enumeration list = txn.arrows.elements();
			while (list.hasMoreElements())
			{
				ads = (ArrowDefinitionStruct) list.nextElement();
				if (ads.srcActivityDefinitionId == activityDefinitionId ||
					ads.targetActivityDefinitionId == activityDefinitionId)
				{
					deleteArrowDefinition(ads.arrowDefinitionId,clientContext);
				}
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "deleteActivityDefinition: "+sof);

			throw sof;
		}
	}
	/**
	* returns the activity definition struct for the activity Id.
	*/
	public ActivityDefinitionStruct getActivityDefinition(long activityDefinitionId,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getActivityDefinition(activityDefinitionId = "+activityDefinitionId+" )");

		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForReadOp(clientContext);
		ActivityDefinitionStruct activityDef = null;
		if (txn != null)
		{
			// Returns the struct stored in the transaction's map, not a copy; `setTriggerState`
			// and the activity timer methods change it in place.
			if ((activityDef = (ActivityDefinitionStruct)
				txn.activities.get(new Long(activityDefinitionId))) != null)
			{
				return activityDef;
			}
			else
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10207,"ID = "+activityDefinitionId);
				dLog.prn(0, "getActivityDefinition: "+sof);

				throw sof;
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10201, "not found");
			dLog.prn(0, "getActivityDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Adds the arrow definition and returns the arrow definition id.
	*/
	public long addArrowDefinition(ArrowDefinitionStruct arrowDefinition,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("addArrowDefinition()");
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			// As with activities, a fresh factory id replaces the caller's id and the arrow is
			// tied to this definition.
			arrowDefinition.arrowDefinitionId =
				dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.ArrowDefinition);
			arrowDefinition.processDefinitionId = procDefId;
			txn.arrows.put(
				new Long(arrowDefinition.arrowDefinitionId),arrowDefinition);

			return arrowDefinition.arrowDefinitionId;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "addArrowDefinition: "+sof);

			throw sof;
		}
	}
	/**
	* Modifies the arrow definition for the arrow defintion id.
	*/
	public void modifyArrowDefinition(ArrowDefinitionStruct arrowDefinition, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("modifyArrowDefinition()");
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			arrowDefinition.processDefinitionId = procDefId;
			// Unlike `modifyActivityDefinition`, an unknown arrow id is removed again and the call
			// returns without an error.
			if (txn.arrows.put(
				new Long(arrowDefinition.arrowDefinitionId),arrowDefinition) == null)
			{
				txn.arrows.remove(
					new Long(arrowDefinition.arrowDefinitionId));
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "modifyArrowDefinition: "+sof);

			throw sof;
		}
	}
	/**
	* Deletes the arrow definition for the arrow defintion id.
	*/
	public void deleteArrowDefinition(long arrowDefinitionId,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("deleteArrowDefinition(arrowdefinitionId = "+arrowDefinitionId+" )");

		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			// A missing arrow id throws 10207; this is also the path `deleteActivityDefinition`
			// relies on for each connected arrow.
			if (txn.arrows.remove(
				new Long(arrowDefinitionId)) == null)
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10207,"Id = "+arrowDefinitionId);
				dLog.prn(0, "deleteArrowDefinition: "+sof);

				throw sof;
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "deleteArrowDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Query for the arrow defintion struct, input is arrow defintion id.
	*/
	public ArrowDefinitionStruct getArrowDefinition(long arrowDefinitionId,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getArrowDefintion(arrowDefinitionId = "+arrowDefinitionId+" )");

		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForReadOp(clientContext);
		ArrowDefinitionStruct arrowDef = null;
		if (txn != null)
		{
			if ((arrowDef = (ArrowDefinitionStruct) txn.arrows.get(
					new Long(arrowDefinitionId))) != null)
			{
				return arrowDef;
			}
			else
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10207,"Id = "+arrowDefinitionId);
				dLog.prn(0, "getArrowDefinition: "+sof);

				throw sof;
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10201, "not found");
			dLog.prn(0, "getArrowDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Sets the process dataset definition and the matching
	* dataset values of the transaction.
	*/
	public void setProcessDataSetDefinition(DataSetDefinitionStruct dataSetDefinition, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("modifyProcessDataSetDefinition()");
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			// Replaces the definition in the write transaction's struct, and rebuilds the dataset
			// values the transaction sends to the database.
			txn.procDefStruct.dataset = dataSetDefinition;
			// Keyed by the process definition id with the type tag "ProcessDefinition";
			// `dataSetDefinition` and its `elements` array must be non-null, since both are
			// dereferenced without a check.
			DataSetValues dsv = new DataSetValues(txn.procDefStruct.processDefinitionId,"ProcessDefinition");
			NameValueSet nvs1 = new NameValueSet();
			for (int i=0; i<dataSetDefinition.elements.length; i++)
			{
				// Each element becomes one name/value/type entry; the set replaces the
				// transaction's previous dataset values as a whole rather than merging with them.
				nvs1.add(dataSetDefinition.elements[i].name, dataSetDefinition.elements[i].value, dataSetDefinition.elements[i].type);
			}
			dsv.nvset = nvs1;
			txn.dataSetValues = dsv;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "setProcessDataSetDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Get a process definition dataset definition.
	*/
	public DataSetDefinitionStruct getProcessDataSetDefinition(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getDataSetDefinition(getDataSetDefinition");

		// Reads through the client's context, because it passes `isServerRequest` as false.
		return getProcessDataSetDefinition(clientContext,false);
	}


	/**
	* Sets the data set definition of the activity; always returns -1.
	*/
	public long addActivityDataSetDefinition(DataSetDefinitionStruct dataSetDefinition,
		long activityDefId,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("addActivityDataSetDefinition(activityDataSetDefinitionName =  )");

		ActivityDefinitionStruct activityDef = null;

		// Goes through the read transaction, so no write transaction is required; the struct held
		// in the activity map is changed in place.
		ProcessDefinitionTxn txn =(ProcessDefinitionTxn) ac.getTxnForReadOp(clientContext);
		if (txn != null)
		{
			for (int i=0;i<txn.activities.size();i++)
			{
				activityDef = (ActivityDefinitionStruct)
					txn.activities.get(new Long(activityDefId));
				activityDef.dataset = dataSetDefinition;
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10201, "not found");
			dLog.prn(0, "addActivityDataSetDefinition: "+sof);

			throw sof;
		}
		// The return value is the constant -1, not an id.
		return -1;
	}

	/**
	* Replaces the data set definition of the activity.
	*/
	public void modifyActivityDataSetDefinition(DataSetDefinitionStruct dataSetDefinition,
		long activityDefId,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("modifyActivityDataSetDefinition(activityDataSetDefinitionName =  )");

		ActivityDefinitionStruct activityDef = null;

		ProcessDefinitionTxn txn =(ProcessDefinitionTxn) ac.getTxnForReadOp(clientContext);
		if (txn != null)
		{
			// Looks the activity up directly in the read transaction's map and replaces its
			// dataset on that shared struct.
			activityDef = (ActivityDefinitionStruct)
				txn.activities.get(new Long(activityDefId));
			activityDef.dataset = dataSetDefinition;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10201, "not found");
			dLog.prn(0, "modifyActivityDataSetDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Deletes the data set definition of the activity.
	*/
	public void deleteActivityDataSetDefinition(String dataSetDefinitionName,long activityDefId,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("deleteActivityDataSetDefinition(activityDataSetDefinitionName = "
				+dataSetDefinitionName+" )");

		ActivityDefinitionStruct activityDef = null;

		ProcessDefinitionTxn txn =(ProcessDefinitionTxn) ac.getTxnForReadOp(clientContext);
		if (txn != null)
		{
			activityDef = (ActivityDefinitionStruct)
				txn.activities.get(new Long(activityDefId));
			// `dataSetDefinitionName` is used only in the trace message; the activity's whole
			// dataset is cleared.
			activityDef.dataset = null;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10201, "not found");
			dLog.prn(0, "deleteActivityDataSetDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Gets the activity's data set definition.
	*/

	public DataSetDefinitionStruct getActivityDataSetDefinition(String dataSetDefinitionName,long activityDefId,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getActivityDataSetDefinition(dataSetDefinitionName = "
				+dataSetDefinitionName+" )");

		ActivityDefinitionStruct activityDef = null;
		DataSetDefinitionStruct dataSetDef = null;
		ProcessDefinitionTxn txn =(ProcessDefinitionTxn) ac.getTxnForReadOp(clientContext);
		if (txn != null)
		{
			activityDef = (ActivityDefinitionStruct)
				txn.activities.get(new Long(activityDefId));
			// Returns the activity's dataset object itself; the name argument plays no part in the
			// lookup.
			dataSetDef = activityDef.dataset;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10201, "not found");
			dLog.prn(0, "getActivityDataSetDefinition: "+sof);

			throw sof;
		}
		return dataSetDef;
	}
	/**
	* Modifies the process definition
	* where new activity and arrow definitions need not be specified
	* as these have to be added through the said methods.
	* Also if any of the activity or arrow definitions that are already added
	* are present as part of this struct, they are ignored. The activity etc.
	* definitions have to be modified using the respective methods.
	*/
	public long modifyProcessDefinition(ProcessDefinitionStruct processDefinition, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("modifyProcessDefinition()");

		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			// The id and the activity, arrow and timer arrays are taken from the current struct,
			// so this call cannot change them; only the other fields of the caller's struct take
			// effect.
			processDefinition.processDefinitionId = txn.procDefStruct.processDefinitionId;
			processDefinition.activityDefinitions = txn.procDefStruct.activityDefinitions;
			processDefinition.arrowDefinitions = txn.procDefStruct.arrowDefinitions;
			processDefinition.timerDefinitions = txn.procDefStruct.timerDefinitions;

			 //check if owner changed
			if (!ownerChanged
				&& !processDefinition.owner.equalsIgnoreCase(txn.procDefStruct.owner))
			{
				ownerChanged = true;
				oldOwner = txn.procDefStruct.owner;
			}

			//check if name of the process changed
			String newName = processDefinition.label;
			// The same first-change rule applies to the label, whose old value is kept on the
			// transaction; the new label must be non-null.
			if (!nameChanged && !newName.equals(txn.procDefStruct.label))
			{
				nameChanged = true;
				txn.oldName = txn.procDefStruct.label;
			}

			//replace the old struct with the new one
			txn.procDefStruct = processDefinition;

			return txn.procDefStruct.processDefinitionId;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "modifyProcessDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Completes the definition by adding it through the write transaction.
	*/
	public void endProcessDefinition(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("endProcessDefinition()");
		// The write transaction is looked up twice: once to check that it exists and once to use
		// it.
		if (ac.getTxnForWriteOp(clientContext) == null)
		{
			ServerOperationFailed sof=
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "endProcessDefinition: "+sof);

			throw sof;
		}
		else
		{
			ProcessDefinitionTxn txn =
				(ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);

			//delegate add operation to ProcessDefinitionTxn
			txn.addProcessDefinition();
		}
	}

	/**
	 * Returns whether the process definition is locked for editing.
	 */
	public boolean isLockedForEdit(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		// The client context is ignored; the answer comes from the controller's lock alone.
		return ac.isLockedForEdit();
	}

	/**
	 * Locks the process definition for editing, notifies the lock
	 * and returns the sequence id of the definition.
	 */
	public int edit(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("edit()");

		// The caller's login name, used below for the administrator check on published
		// definitions.
		String name = svcs.au.getClientLoginNameFromContext(clientContext);

		//fail if the process def is already locked for edit
		if (ac.isLockedForEdit())
		{
			ServerOperationFailed sof = new ServerOperationFailed(10200, "get edit lock");
			dLog.prn(0, "edit: "+sof);

			throw sof;
		}

		long processDefinitionId = -1;
		DbConnection dbConn = null;
		ProcessDefinitionTxn pdTxn = null;

		if ((pdTxn = (ProcessDefinitionTxn) ac
				.getTxnForReadOp(clientContext)) == null) {
			ServerOperationFailed sof = new ServerOperationFailed(
					10201, "not found");
			dLog.prn(0, "edit: " + sof);
			throw sof;
		}

		// Taken from the read transaction, because the instance count below is looked up by this
		// id.
		processDefinitionId = pdTxn.procDefStruct.processDefinitionId;

		// Every exception thrown in this block, including the specific ones raised inside it,
		// reaches the caller as 10536 with the original as cause.
		try {

			dbConn = ServerEnvServices.dbAdapter.getConnection();
			int activeProcCount = dbConn
					.getActiveProcessCount(processDefinitionId);

			// A definition with running instances cannot be edited; the count is part of the 10549
			// message.
			if (activeProcCount > 0) {
				throw new ServerOperationFailed(
						10549,
						"ProcessDefinition '" + processDefinitionId
								+ "' active process count =  "
								+ activeProcCount);
			}

			ProcessDefinitionTxn txn = null;

			if ((txn = (ProcessDefinitionTxn) ac
					.getTxnForReadOp(clientContext)) == null) {
				throw new ServerOperationFailed(10201);
			}

			//it will be checking the valid user, if in security mode
			if (SystemEnvironment.vSecuritySwitch) {
				String ownerName = svcs.au
						.getClientLoginNameFromContext(clientContext);
				if (!ownerName.equalsIgnoreCase(txn.procDefStruct.owner))
					throw new ServerOperationFailed(
							10215, "Security Mode: "
									+ ownerName);
			}

			//if already published, it will only allow the admin
			if (txn.procDefStruct.state == ProcessDefinitionStatesEnum.Published
					.value()) {
				// Only users in the administrator role may edit a published definition; a null
				// user list becomes an empty array, which refuses everyone.
				String[] names = null;
				if ((names = svcs.dirSession.getUserList(SystemEnvironment
						.vTWFAdminRole)) == null)
					names = new String[0];

				// The loop leaves i equal to names.length when nobody matches. Example: names
				// {"admin","ops"} and user "Bob" leave i at 2, which fails with 10204.
				int i = 0;
				for (i = 0; i < names.length; i++) {
					if (names[i].equalsIgnoreCase(name))
						break;
				}

				if (i >= names.length)
					throw new ServerOperationFailed(
							10204, "Published ProcessDefnition");
			}

			// The lock is taken only after every check has passed, so a refused call leaves the
			// definition unlocked.
			ac.lockForEdit(clientContext);

			// Read again after locking, so the notification describes the transaction the
			// controller returns once the lock is held.
			if ((txn = (ProcessDefinitionTxn) ac
					.getTxnForReadOp(clientContext)) == null) {
				ServerOperationFailed sof = new ServerOperationFailed(
						10201, "not found");
				throw sof;
			}

			NotificationInfo ni = new NotificationInfo();
			PDNotificationData nd = new PDNotificationData();
			nd.eventType = NotificationTypeEnum.Lock.value();
			nd.eventClass = NotificationClassEnum.ProcessDefinition.value();
			nd.procDefId = procDefId;
			nd.procDefLabel = txn.procDefStruct.label;
			nd.procDefOwner = txn.procDefStruct.owner;
			nd.procDefState = txn.procDefStruct.state;
			nd.procDefMajorVersion = txn.procDefStruct.majorVersion;
			nd.procDefMinorVersion = txn.procDefStruct.minorVersion;

			ni.data = nd;
			// The empty array is replaced at once by the serialized payload; a serialization error
			// goes to the catch and becomes 10536.
			ni.serializedData = new byte[0];
			ni.serializedData = PDNotificationData.convertToByteArray(nd);

			svcs.nm.push(ni);

			// The sequence id lets the client tell which stored version it locked.
			return txn.procDefStruct.sequenceId;

		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(
					10536, e);
			dLog.prn(0, "edit: " + sof);
			throw sof;
		} finally {
			// The connection is released on every path; a release failure throws 10434, which
			// replaces any exception already leaving the method.
			try {
				if (dbConn != null) {
					ServerEnvServices.dbAdapter.releaseConnection(dbConn);
					dbConn = null;
				}
			} catch (Exception ex) {
				ServerOperationFailed sof = new ServerOperationFailed(
						10434, ex);
				dLog.prn(0, "edit: " + sof);
				throw sof;
			}
		}
	}

	/**
	 * Commits the edited process definition and returns the
	 * committed definition.
	 */
	public ProcessDefinitionStruct commit(ProcessDefinitionStruct pds, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("commit()");

		ProcessDefinitionTxn txn = null;
		// Commit needs the open write transaction of an edit; without one it fails with 10202
		// before anything changes.
		if ((txn = (ProcessDefinitionTxn) ac
				.getTxnForWriteOp(clientContext)) == null) {
			ServerOperationFailed sof = new ServerOperationFailed(
					10202, "not found");
			dLog.prn(0, "commit: " + sof);
			throw sof;
		}

		//replace the activities, arrows and dataset of the txn
		//with the ones of the passed struct, set the procDefStruct
		//to the passed struct and then commit the transaction

		try {
			// The maps are rebuilt wholesale from the passed struct, so any activity or arrow
			// missing from `pds` is dropped rather than kept.
			txn.activities.clear();
			for (int i = 0; i < pds.activityDefinitions.length; i++) {
				ActivityDefinitionStruct activityDefinition = pds.activityDefinitions[i];
				txn.activities.put(
					new Long(activityDefinition.activityDefinitionId), activityDefinition);
			}

			txn.arrows.clear();
			for (int i = 0; i < pds.arrowDefinitions.length; i++) {
				ArrowDefinitionStruct arrowDefinition = pds.arrowDefinitions[i];
				txn.arrows.put(
					new Long(arrowDefinition.arrowDefinitionId), arrowDefinition);
			}

			// -- For passing the dataset definition to the database layer
			// -- We shall need to create a DataSetValues object and add it to the Txn.
			DataSetValues dsv = new DataSetValues(pds.processDefinitionId,"ProcessDefinition");
			if (pds.dataset != null) {
				NameValueSet nvs1 = new NameValueSet();
				for (int i = 0; i < pds.dataset.elements.length; i++) {
					nvs1.add(
						pds.dataset.elements[i].name,
						pds.dataset.elements[i].value,
						pds.dataset.elements[i].type);
				}
				dsv.nvset = nvs1;
			}
			txn.dataSetValues = dsv;

			// The struct that is stored keeps the arrays of the current transaction struct, so the
			// new activity and arrow content travels only in the maps rebuilt above; `pds`'s own
			// timer array is kept as passed.
			pds.activityDefinitions = txn.procDefStruct.activityDefinitions;
			pds.arrowDefinitions = txn.procDefStruct.arrowDefinitions;
			txn.procDefStruct = pds;

			//check for name change in the Process definition lable
			ProcessDefinitionTxn rtxn = null;
			// The read transaction is fetched with a context string "dummy" instead of the
			// editor's context, and its label and owner are compared with the new ones.
			if ((rtxn = (ProcessDefinitionTxn) ac
					.getTxnForReadOp("dummy")) == null) {
				ServerOperationFailed sof = new ServerOperationFailed(
						10201, "not found");
				dLog.prn(0, "commit: " + sof);
				throw sof;
			}

			String newName = pds.label;
			String oldName = rtxn.procDefStruct.label;
			// The label comparison is case-sensitive here, while `modifyProcessDefinition`
			// compares owners without case.
			if (!newName.equals(oldName)) {
				nameChanged = true;
				txn.oldName = oldName;
			}
			//check for owner change
			String newOwner = pds.owner;
			// Overwritten on every commit, so the old owner reported below is the one from the
			// read transaction and not the one `modifyProcessDefinition` recorded.
			oldOwner = rtxn.procDefStruct.owner;
			if (!newOwner.equals(oldOwner)) {
				if (!ownerChanged)
					ownerChanged = true;
			}

			//commit the changes to the db
			ac.commitEdit(clientContext);

		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(
					10206, e);
			dLog.prn(0, "commit: " + sof);
			throw sof;
		}

		//get a new transaction so that any other info
		//like sequence id of of proc def can be obtained.
		if ((txn = (ProcessDefinitionTxn) ac
				.getTxnForReadOp(clientContext)) == null) {
			ServerOperationFailed sof = new ServerOperationFailed(
					10201, "not found");
			dLog.prn(0, "commit: " + sof);
			throw sof;
		}

		//reset the name change flag
		if (nameChanged) {
			nameChanged = false;
		}

		//if the owner has changed, notify a delete for the old owner
		//and a create for the new one; otherwise notify a modification
		if (ownerChanged) {
			NotificationInfo ni = new NotificationInfo();
			PDNotificationData nd = new PDNotificationData();
			nd.eventType = NotificationTypeEnum.Delete.value();
			nd.eventClass = NotificationClassEnum.ProcessDefinition.value();
			nd.procDefId = procDefId;
			nd.procDefLabel = txn.procDefStruct.label;
			nd.procDefOwner = oldOwner;
			nd.procDefState = txn.procDefStruct.state;
			nd.procDefMajorVersion = txn.procDefStruct.majorVersion;
			nd.procDefMinorVersion = txn.procDefStruct.minorVersion;

			ni.data = nd;
			ni.serializedData = new byte[0];
			try {
				ni.serializedData = PDNotificationData.convertToByteArray(nd);
			} catch (IOException e) {
				ServerOperationFailed sof = new ServerOperationFailed(11011, e);
				dLog.prn(0, "commit: " + sof);

				throw sof;
			}
			svcs.nm.push(ni);

			NotificationInfo nin = new NotificationInfo();
			PDNotificationData ndn = new PDNotificationData();
			ndn.eventType = NotificationTypeEnum.Create.value();
			ndn.procDefOwner = txn.procDefStruct.owner;
			ndn.eventClass = NotificationClassEnum.ProcessDefinition.value();
			ndn.procDefId = procDefId;
			ndn.procDefLabel = txn.procDefStruct.label;
			ndn.procDefState = txn.procDefStruct.state;
			ndn.procDefMajorVersion = txn.procDefStruct.majorVersion;
			ndn.procDefMinorVersion = txn.procDefStruct.minorVersion;

			nin.data = ndn;
			nin.serializedData = new byte[0];
			try {
				nin.serializedData = PDNotificationData.convertToByteArray(ndn);
			} catch (IOException e) {
				ServerOperationFailed sof = new ServerOperationFailed(11011, e);
				dLog.prn(0, "commit: " + sof);

				throw sof;
			}
			svcs.nm.push(nin);

			ownerChanged = false;
			oldOwner = null;
		} else {
			// Without an owner change, one Modify notification carrying the current owner is
			// pushed.
			NotificationInfo nio = new NotificationInfo();
			PDNotificationData ndo = new PDNotificationData();
			ndo.eventType = NotificationTypeEnum.Modify.value();
			ndo.eventClass = NotificationClassEnum.ProcessDefinition.value();
			ndo.procDefId = procDefId;
			ndo.procDefLabel = txn.procDefStruct.label;
			ndo.procDefOwner = txn.procDefStruct.owner;
			ndo.procDefState = txn.procDefStruct.state;
			ndo.procDefMajorVersion = txn.procDefStruct.majorVersion;
			ndo.procDefMinorVersion = txn.procDefStruct.minorVersion;

			nio.data = ndo;
			nio.serializedData = new byte[0];
			try {
				nio.serializedData = PDNotificationData.convertToByteArray(ndo);
			} catch (IOException e) {
				ServerOperationFailed sof = new ServerOperationFailed(11011, e);
				dLog.prn(0, "commit: " + sof);

				throw sof;
			}
			svcs.nm.push(nio);

		}

		// Returns the struct from the fresh read transaction, not the `pds` object the caller
		// passed.
		return txn.procDefStruct;
	}

	/**
	* Invalidates the changes if the edit stage if any made and unlocks the definition.
	*/
	public void cancel(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("cancel()");
		// Only an open edit can be cancelled; with no write transaction the call fails with 10202.
		if (ac.getTxnForWriteOp(clientContext) == null)
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "cancel: "+sof);

			throw sof;
		}
		try
		{
			// The controller drops the edit copy and releases the lock; the Unlock notification is
			// then built from the read transaction.
			ac.cancelEdit(clientContext);

			ProcessDefinitionTxn txn = null;
			if ((txn = (ProcessDefinitionTxn) ac
					.getTxnForReadOp(clientContext)) == null) {
				ServerOperationFailed sof = new ServerOperationFailed(
						10201, "not found");
				throw sof;
			}

			NotificationInfo ni = new NotificationInfo();
			PDNotificationData nd = new PDNotificationData();
			nd.eventType = NotificationTypeEnum.Unlock.value();
			nd.eventClass = NotificationClassEnum.ProcessDefinition.value();
			nd.procDefId = procDefId;
			nd.procDefLabel = txn.procDefStruct.label;
			nd.procDefOwner = txn.procDefStruct.owner;
			nd.procDefState = txn.procDefStruct.state;
			nd.procDefMajorVersion = txn.procDefStruct.majorVersion;
			nd.procDefMinorVersion = txn.procDefStruct.minorVersion;

			ni.data = nd;
			ni.serializedData = new byte[0];
			ni.serializedData = PDNotificationData.convertToByteArray(nd);

			svcs.nm.push(ni);
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(11011, e);
			dLog.prn(0, "cancel: "+sof);

			throw sof;
		}

	}

	/**
	 * Gets all the details about the process definition(both static and dynamic)
	 * including the activity and arrow
	 * definitions. Data sets too are returned.
	 */
	public ProcessDefinitionStruct getAllDetails()
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getAllDetails()");
		// Uses the no-context read, so it works without a client context.
		ProcessDefinitionTxn txn =
				(ProcessDefinitionTxn) ac.getTxnForReadOp();
		if (txn != null)
		{
			// The struct comes from a cloned transaction, so callers are not handed the
			// controller's live transaction.
			ProcessDefinitionTxn newTxn = (ProcessDefinitionTxn)txn.cloneTransaction();
			return newTxn.procDefStruct;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10201, "not found");
			dLog.prn(0, "getAllDetails: "+sof);

			throw sof;
		}


	}

	/**
	* Creates a process instance from this definition, runs the process
	* owner script and Java action set and records the creation event.
	*/
    public TWFProcessInstance createProcessWithData(
    	ProcessInstanceAVLElement avl[],
        String clientContext,
        boolean isServerRequest,
        NameValueStruct[] attachments,
    	NameValueStruct dataSetAVL[])
    	throws RemoteException, ServerOperationFailed
    {
	    if (DebugLog.TRACE_INF)
		    dLog.prn(" createProcessWithData(avl, clientContext, isServerRequest, attachments, dataSetAVL)");
    	TWFProcessInstance procInst = null;
    	DbConnection dbConnection = null;

    	try
		{
			// At or above the fourth memory threshold, instance creation is refused with 10047
			// before anything else is checked.
			int currentMemLevel = svcs.lc.currentMemLevel;
			if (currentMemLevel >= LifeCycleController.MEMORY_THRESHOLD_4)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10047);
				dLog.prn(0,"createProcessWithData: " + sof.getMessage());
				throw sof;
			}

			// No instance may be created while the definition is locked for editing.
			if (ac.isLockedForEdit())
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10200,
						"process definition edited");
				dLog.prn(0, "createProcessWithData: "+sof);

				throw sof;
			}

			//Get the process definition from the from the read transaction.
			ProcessDefinitionTxn txn = null;
			// Server requests read without a client context; client requests read through their
			// own context.
			if (!isServerRequest)
				txn = (ProcessDefinitionTxn)ac.getTxnForReadOp(clientContext);
			else
				txn = (ProcessDefinitionTxn)ac.getTxnForReadOp();

			//Check that the state of proc def could allow the creation of a process instance.
			//If defn is published, process can be created by anyone.
			//If defn is draft, process can be created only by the owner or by a server request.
			boolean bOkToContinue = false;
			String username = svcs.au.getClientLoginNameFromContext(clientContext);
			// Published definitions accept anyone; Draft ones accept only the owner (ignoring
			// case) or a server request; any other state is refused. Example: a Draft owned by
			// "alice" and asked for by "bob" from a client fails with 10209, carrying the id, the
			// state name, "alice" and "bob".
			if (txn.procDefStruct.state == ProcessDefinitionStatesEnum.Published.value())
				bOkToContinue = true;
			else if (txn.procDefStruct.state == ProcessDefinitionStatesEnum.Draft.value())
				{
					if (txn.procDefStruct.owner.equalsIgnoreCase(username) ||
						isServerRequest)		//Do not check for server internal users.
						bOkToContinue = true;
				}

			if (!bOkToContinue)
			{
				ServerOperationFailed sof = new ServerOperationFailed(
					10209);
				sof.setParam(0, txn.procDefStruct.processDefinitionId);
				sof.setParam(1, ProcessDefinitionStatesEnum.from_int(txn.procDefStruct.state).toString());
				sof.setParam(2, txn.procDefStruct.owner);
				sof.setParam(3, username);
				dLog.prnEx(sof,"createProcessWithData");
				throw sof;
			}


			if (txn == null)
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10201, "not found");
				dLog.prn(0, "createProcessWithData: "+sof);

				throw sof;
			}

			// The instance is built from the definition struct together with the variable values,
			// attachments and dataset values given.
			procInst =
				TransportFactory.createProcessInstance(txn.procDefStruct, avl, attachments, dataSetAVL, clientContext);

			//Put a lock for enactment on the process instance and get the corresponding txn for further processing.
			if (!procInst.lockForEnactment(clientContext))
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10043);
				dLog.prn(0, "createProcessWithData: "+sof);

				throw sof;
			}

			ProcessInstanceTxn procInstTxn;
			// The enactment transaction gives access to the instance struct, whose owners are
			// updated below.
			if ((procInstTxn = (ProcessInstanceTxn)procInst.getTxnForEnactment()) == null)
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10201,
						"not found");
				dLog.prn(0, "createProcessWithData: "+sof);

				throw sof;
			}

			//**************** Process Owner Handling Starts **************************
			boolean needDbUpdate = false;
			//Initialize the enactment context for the process instance.
			ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, -1L);

			//Check if process owner script exists and if so, execute it.
			if (txn.procDefStruct.processOwnerScript != null && txn.procDefStruct.processOwnerScript.trim().length() > 0)
			{
				try
				{
					sec.evaluateScript( txn.procDefStruct.processOwnerScript, ScriptTypesEnum.from_int(5).toString() );
				    needDbUpdate = true;
				}
				catch (ScriptOperationFailed e)
				{
					ServerOperationFailed sof = new ServerOperationFailed(e);
					sof.setParam(0, "Process owner script ");
					dLog.prn(0, "createProcessWithData: "+sof);

					throw sof;
				}
			}

			//Check if process owner JavaActionSet exists and if so execute it.
			if (txn.procDefStruct.processOwnerJavaActionSet != null && txn.procDefStruct.processOwnerJavaActionSet.length() > 0)
			{
				try
				{
		        	JavaActionEngine.executeJavaActionSet(txn.procDefStruct.processOwnerJavaActionSet, sec, svcs);
				    needDbUpdate = true;
				}
				catch (Exception e)
				{
					ServerOperationFailed sof = new ServerOperationFailed (18132, e);
					dLog.prn(0,"createProcessWithData: " + sof);
					throw sof;
				}
			}

			//Store the process owners in the db, defaulting them to the process definition owner.
			if (needDbUpdate)
			{
				try
				{
					if (procInstTxn.procInstStruct.owners == null || procInstTxn.procInstStruct.owners.length() <= 0)
					{
						procInstTxn.procInstStruct.owners = txn.procDefStruct.owner;
					}
					dbConnection = ServerEnvServices.dbAdapter.getConnection();
					dbConnection.deleteAllProcessOwners(procInstTxn.procInstStruct.processInstanceId);
					dbConnection.addProcessOwners(procInstTxn.procInstStruct.processInstanceId, Util.convertToStringArray(procInstTxn.procInstStruct.owners));
					ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				catch (Exception e)
				{
					// On failure the connection is released here before 10434 is thrown, so the
					// `finally` block finds it already null.
					try
					{
						ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
						dbConnection = null;
					}
					catch (Exception ex) { dLog.prn(0,"createProcessWithData: " + ex); }
					ServerOperationFailed sof = new ServerOperationFailed(10434, e);
					dLog.prn(0, "createProcessWithData: "+sof);

					throw sof;
				}
			}
			//++++++++++++++++ Process Owner Handling Ends ++++++++++++++++++++++

			//Add an event to indicate that process has been created.
			TWFEvent evt = new TWFEvent();
			evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
			evt.eventType = "__ProcessCreated";
			evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
			evt.eventData = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = (new Date()).getTime();
			evt.responsible = "__process";
			evt.isHandled = 4;
			evt.producerType = WFElement.METATYPE_PROCESS;
			evt.producerId = procInst.getTWFElementId();
			evt.consumerType = WFElement.METATYPE_PROCESS;
			evt.consumerId = procInst.getTWFElementId();
			evt.processInstanceId = procInst.getTWFElementId();
			evt.updateDBObj();
			if (dbConnection == null)
				dbConnection = ServerEnvServices.dbAdapter.getConnection();
			dbConnection.createHistory(evt.getDBObj());

	        NotificationInfo ni = new NotificationInfo();
	        PINotificationData nd = new PINotificationData();

			nd.eventType = NotificationTypeEnum.Create.value();
	        nd.eventClass = NotificationClassEnum.ProcessInstance.value();
	        nd.procInstId = procInstTxn.procInstStruct.processInstanceId;
	        nd.procInstLabel = procInstTxn.procInstStruct.label;
	        // The comma-separated owner string from the instance transaction goes into the
	        // notification, so it reflects the owner handling above.
	        nd.procInstOwner = procInstTxn.commaSeparatedOwners;
	        nd.procInstState = procInstTxn.procInstStruct.state;
	        nd.procInstInitiator = procInstTxn.procInstStruct.initiator;
	        nd.priority = procInstTxn.procInstStruct.priority;


	        ni.data = nd;
	        ni.serializedData = new byte[0];
	        try
	        {
				ni.serializedData = PINotificationData.convertToByteArray(nd);
	        } catch (IOException e)
	        {
				ServerOperationFailed sof = new ServerOperationFailed(11011, e);
		        dLog.prn(0, "createProcessWithData: "+sof);

		        throw sof;
	        }

	        svcs.nm.push(ni);

			//remember the created instance
			this.processInstance = procInst;
      	}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(11011, e);
		    dLog.prn(0, "createProcessWithData: "+sof);

		    throw sof;
		}
		finally
		{
			// Cleanup errors are only logged, so they never hide the result or the exception of
			// the body.
			try
			{
				if (dbConnection != null)
				{
					ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}

				if (procInst != null)
				{
					procInst.unlockForEnactment();
				}
			}
			catch (Exception e)
			{
				dLog.prn(0,"createProcessWithData: " + e);
				dLog.prnEx(e, "createProcessWithData");
			}
		}
		return procInst;
    }

	/**
	 * Creates the process instance with the given variable values,
	 * dataset values and attachments.
	 */
	public TWFProcessInstance createProcessWithData(
			ProcessInstanceAVLElement avl[],
			NameValueStruct[] dataSetAvl,
			NameValueStruct[] attachments,
			String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		TWFProcessInstance procInst = null;
		if (DebugLog.TRACE_INF)
			dLog.prn("createProcessWithData()");
		// A call from a client, so the draft-state owner check applies.
		procInst = createProcessWithData(avl, clientContext, false, attachments, dataSetAvl);
		return procInst;
	}

	/**
	 * Overloaded method. creates the process with data.
	 * This is its complementary method to pass the clientcontext parameter.
	 */
	public TWFProcessInstance createProcessWithData(
			ProcessInstanceAVLElement avl[],
			String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		TWFProcessInstance procInst = null;
		if (DebugLog.TRACE_INF)
			dLog.prn("createProcessWithData(avl, clientContext)");
		// Creates an instance with no attachments and no dataset values, as a client request.
		procInst = createProcessWithData(avl, clientContext, false, null, null);

		return procInst;
	}

	/**
	 * Creates a process instance to be started later.
	 */
	public TWFProcessInstance createProcess(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("createProcess()");
		TWFProcessInstance procInst = null;
		// Passes no variable values, so the instance starts from the definition's defaults.
		procInst = createProcessWithData(null, clientContext);

		return procInst;
	}

	/**
	* Creates and starts a process instance.
	*/
	public TWFProcessInstance startProcess(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("startProcess()");
		TWFProcessInstance procInst = null;
		procInst = createProcess(clientContext);
		// `start` runs after the creation path has already released the instance's enactment lock.
		procInst.start(clientContext);
		return procInst;
	}

	/**
	* Creates a process instance with the given data and starts it.
	*/
	public BaseProcessInstanceIntf startNewProcessWithData(
			ProcessInstanceAVLElement avl[],
			NameValueStruct[] dataSetAvl,
			NameValueStruct[] attachments,
			String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("startNewProcessWithData()");
		TWFProcessInstance procInst = null;
		// Treated as a client request only when a context is given and it does not resolve to a
		// server-internal context. Example: a null context gives true; a client context for which
		// `getServerInternalContext` returns null gives false.
		boolean isServerRequest = (clientContext != null)
			&& (svcs.au.getServerInternalContext(clientContext) == null)?
			false : true;

		procInst = createProcessWithData(avl, clientContext, isServerRequest, attachments, dataSetAvl);

		procInst.start(clientContext);
		return procInst;
	}

	/**
	 * Not supported; every call throws 10066 with the method name.
	 */
	public void addFormPath(String label, String path, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		ServerOperationFailed sof =
			new ServerOperationFailed(10066, "addFormPath");
		dLog.prn(0, "addFormPath: "+sof);

		throw sof;
	}

	/**
	 * Not supported; every call throws 10066 with the method name.
	 */
	public void modifyFormPath(String label, String path, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		ServerOperationFailed sof =
			new ServerOperationFailed(10066, "modifyFormPath");
		dLog.prn(0, "modifyFormPath: "+sof);

		throw sof;
	}

	/**
	 * Not supported; every call throws 10066 with the method name.
	 */
	public void deleteFormPath(String label, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		ServerOperationFailed sof =
			new ServerOperationFailed(10066, "deleteFormPath");
		dLog.prn(0, "deleteFormPath: "+sof);

		throw sof;
	}

	/**
	 * Not supported; every call throws 10066 and never returns a value.
	 */
	public NameValueStruct[] getFormPaths(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		ServerOperationFailed sof =
			new ServerOperationFailed(10066, "getFormPaths");
		dLog.prn(0, "getFormPaths: "+sof);

		throw sof;
	}

	/**
	 * Not supported; always throws.
	 */
	public void addActivityFormPath(long activityId, String label, String path, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		ServerOperationFailed sof =
			new ServerOperationFailed(10066, "addActivityFormPath()");
		dLog.prn(0, "addActivityFormPath: "+sof);

		throw sof;
	}

	/**
	* Not supported; always throws.
	*/
	public void modifyActivityFormPath(long activityId, String label, String path, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		ServerOperationFailed sof =
			new ServerOperationFailed(10066, "modifyActivityFormPath()");
		dLog.prn(0, "modifyActivityFormPath: "+sof);

		throw sof;
	}

	/**
	 * Not supported; always throws.
	 */
	public void deleteActivityFormPath(long activityId, String label, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		ServerOperationFailed sof =
			new ServerOperationFailed(10066, "deleteActivityFormPath()");
		dLog.prn(0, "deleteActivityFormPath: "+sof);

		throw sof;
	}

	/**
	 * Not supported; always throws.
	 */
	public NameValueStruct[] getActivityFormPaths(long activityId, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		ServerOperationFailed sof =
			new ServerOperationFailed(10066, "getActivityFormPaths()");
		dLog.prn(0, "getActivityFormPaths: "+sof);

		throw sof;
	}

	/**
	 * To add a timer to the process as whole
	 * for an action to be performed within the that time.
	 */
	public long addProcessTimerDefinition(ProcessTimerDefinitionStruct procTimerDef, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("addProcessTimerDefinition()");
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			try
			{
				// A fresh factory id replaces the caller's id, and the timer is tied to this
				// definition.
				procTimerDef.timerDefinitionId =
					dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.ProcessTimer);
				procTimerDef.processDefinitionId = procDefId;

				//create a new array and add the timer to it.
				ProcessTimerDefinitionStruct[] ptds = txn.procDefStruct.timerDefinitions;
				// Copies into an array one longer and appends the new timer. Example: two existing
				// timers give a new array of length 3 with the new one at index 2. A null timer
				// array makes this fail, and the failure is reported as 10457.
				ProcessTimerDefinitionStruct[] newPtds =
					new ProcessTimerDefinitionStruct[ptds.length + 1];
				int j = 0;
				for (int i = 0; i < ptds.length; i++, j++)
					newPtds[j] = ptds[i];
				newPtds[ptds.length] = procTimerDef;
				txn.procDefStruct.timerDefinitions = newPtds;
			}
			catch (Exception e)
			{
				ServerOperationFailed sof =
						new ServerOperationFailed(10457, e);
				dLog.prn(0, "addProcessTimerDefinition: "+sof);

				throw sof;
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "addProcessTimerDefinition: "+sof);

			throw sof;
		}
		return procTimerDef.timerDefinitionId;
	}

	/***
	 * To modify the timer for the process.
	 */
	public void modifyProcessTimerDefinition(ProcessTimerDefinitionStruct procTimerDef, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("modifyProcessTimerDefinition()");
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			ProcessTimerDefinitionStruct[] ptds = txn.procDefStruct.timerDefinitions;
			// Replaces, in place, every entry whose id matches; an unknown id leaves the array
			// unchanged without an error.
			for (int i = 0; i < ptds.length; i++)
				if (ptds[i].timerDefinitionId == procTimerDef.timerDefinitionId)
					ptds[i] = procTimerDef;
			txn.procDefStruct.timerDefinitions = ptds;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "modifyProcessTimerDefinition: "+sof);

			throw sof;
		}
	}

	/**
	 * To delete a particular timer definition for the process.
	 */
	public void deleteProcessTimerDefinition(long procTimerDefId, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("deleteProcessTimerDefinition()");
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			//a new array without the deleted timer is assigned.
			ProcessTimerDefinitionStruct[] ptds = txn.procDefStruct.timerDefinitions;

			// Builds an array one shorter holding every timer except the one with the given id.
			// Example: ids {5,7,9} with 7 deleted give {5,9}.
			ProcessTimerDefinitionStruct[] newPtds =
				new ProcessTimerDefinitionStruct[ptds.length - 1];
			int j = 0;
			for (int i = 0; i < ptds.length; i++)
				if (ptds[i].timerDefinitionId != procTimerDefId)
				{
					newPtds[j] = ptds[i];
					j++;
				}
			txn.procDefStruct.timerDefinitions = newPtds;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "deleteProcessTimerDefinition: "+sof);

			throw sof;
		}
	}

	/**
	 * Gets the timer definition for the process timer id.
	 */
	public ProcessTimerDefinitionStruct getProcessTimerDefinition(long procTimerDefId, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getProcessTimerDefinition("+procTimerDefId+")");
		ProcessDefinitionTxn txn = null;
		if ((txn = (ProcessDefinitionTxn)
				ac.getTxnForReadOp(clientContext)) != null)
		{
			ProcessTimerDefinitionStruct[] ptds = txn.procDefStruct.timerDefinitions;
			// A linear search by id; when nothing matches it falls through to 10008.
			for (int i = 0; i < ptds.length; i++)
				if (ptds[i].timerDefinitionId == procTimerDefId)
					return ptds[i];
			//if it hasn't returned, the id is invalid
			ServerOperationFailed sof =
				new ServerOperationFailed(10008,
					"ProcessTimerDefinition, id : " + procTimerDefId);
			dLog.prn(0, "getProcessTimerDefinition: "+sof);

			throw sof;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10005, "not found");
			dLog.prn(0, "getProcessTimerDefinition: "+sof);

			throw sof;
		}
	}

	/**
	 * To add a timer definition for the activity of the process.
	 */
	public long addActivityTimerDefinition(ActivityTimerDefinitionStruct actTimerDef, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("addActivityTimerDefinition(ActivityDefinitionId: "+
				actTimerDef.activityDefinitionId+")");
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			//get the activity definition from the ActivityDefinitionId.
			try
			{
				actTimerDef.timerDefinitionId =
					dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.ActivityTimer);

				// Gets the live activity struct, grows its timer array by one and appends the
				// timer. It then puts the same struct back through `modifyActivityDefinition`,
				// which finds the id present and so does not fail. Any error becomes 10452.
				ActivityDefinitionStruct ads = getActivityDefinition(actTimerDef.activityDefinitionId,clientContext);

				ActivityTimerDefinitionStruct[] atds = ads.timerDefinitions;
				ActivityTimerDefinitionStruct[] newAtds = new ActivityTimerDefinitionStruct[atds.length + 1];
				int j = 0;
				for (int i = 0; i < atds.length; i++, j++)
					newAtds[j] = atds[i];
				newAtds[atds.length] = actTimerDef;
				ads.timerDefinitions = newAtds;
				modifyActivityDefinition(ads,clientContext);

			}
			catch (Exception e)
			{
				ServerOperationFailed sof =
						new ServerOperationFailed(10452, e);
				dLog.prn(0, "addActivityTimerDefinition: "+sof);

				throw sof;
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "addActivityTimerDefinition: "+sof);

			throw sof;
		}
		return actTimerDef.timerDefinitionId;
	}

	/**
	 * To modify the timer definition of the activity.
	 */
	public void modifyActivityTimerDefinition(ActivityTimerDefinitionStruct actTimerDef, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("modifyActivityTimerDefinition("+actTimerDef.timerDefinitionId+")");
		//modify timer struct in activity definition struct
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			//replace the struct with the new one.
			ActivityDefinitionStruct ads = getActivityDefinition(actTimerDef.activityDefinitionId,clientContext);

			ActivityTimerDefinitionStruct[] atds = ads.timerDefinitions;
			// Replaces every timer whose id matches; an unknown timer id changes nothing and gives
			// no error.
			for (int i = 0; i < atds.length; i++)
				if (atds[i].timerDefinitionId == actTimerDef.timerDefinitionId)
					atds[i] = actTimerDef;
			ads.timerDefinitions = atds;

			modifyActivityDefinition(ads,clientContext);

		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "modifyActivityTimerDefinition: "+sof);

			throw sof;
		}
	}

	/**
	 * To delete the timer definition of a particular activity.
	 */
	public void deleteActivityTimerDefinition(long actDefId, long actTimerDefId, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("deleteActivityTimerDefinition(actDefId: "+actDefId +
				" actTimerDefId: "+actTimerDefId+")");

		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForWriteOp(clientContext);
		if (txn != null)
		{
			ActivityDefinitionStruct ads = getActivityDefinition(actDefId, clientContext);

			ActivityTimerDefinitionStruct[] atds = ads.timerDefinitions;

			//allocate a new array without the deleted timer
			ActivityTimerDefinitionStruct[] newAtds =
				new ActivityTimerDefinitionStruct[atds.length - 1];
			int j = 0;
			for (int i = 0; i < atds.length; i++)
				if (atds[i].timerDefinitionId != actTimerDefId)
				{
					newAtds[j] = atds[i];
					j++;
				}
			ads.timerDefinitions = newAtds;

			modifyActivityDefinition(ads,clientContext);
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "deleteActivityTimerDefinition: "+sof);

			throw sof;
		}
	}

	/**
	 * To get the timer definition of a particular activity.
	 */
	public ActivityTimerDefinitionStruct getActivityTimerDefinition(long actDefId, long actTimerDefId, String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getActivityTimerDefinition(actDefId : "+actDefId+
				" actTimerDefId : "+actTimerDefId+")");
		//get struct from activity def, find it with actTimerDefId and return it
		ProcessDefinitionTxn txn = null;
		if ((txn = (ProcessDefinitionTxn)
				ac.getTxnForReadOp(clientContext)) != null)
		{
			ActivityDefinitionStruct ads = getActivityDefinition(actDefId, clientContext);

			ActivityTimerDefinitionStruct[] atds = ads.timerDefinitions;
			// Searches only the given activity's timers; when nothing matches, 10454 is thrown.
			for (int i = 0; i < atds.length; i++)
				if (atds[i].timerDefinitionId == actTimerDefId)
					return atds[i];
			ServerOperationFailed sof =
				new ServerOperationFailed(10454, "not found");
			dLog.prn(0, "getActivityTimerDefinition: "+sof);

			throw sof;
		}
		else
		{
			// This branch is reached when no read transaction exists, and it reports 10202.
			ServerOperationFailed sof =
				new ServerOperationFailed(10202, "not found");
			dLog.prn(0, "getActivityTimerDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Returns the element type of a process definition.
	*/
	public TWFElementTypeEnum getTWFElementType()
		throws RemoteException
	{
		return TWFElementTypeEnum.ProcessDefinitionElement;
	}

	/**
	 * Returns the process definition id.
	 */
	public long getTWFElementId()
		throws RemoteException
	{
		return procDefId;
	}

	/**
	 * Takes the edit lock directly, without the active-instance, owner and administrator checks
	 * that `edit` applies, and then pushes the same Lock notification. Any failure becomes 10072.
	 */
	public void editForProcessInstance(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("editForProcessInstance()");

		try
		{
			ac.lockForEdit(clientContext);

			//push a notification
			ProcessDefinitionTxn txn = null;
			if ((txn =
				(ProcessDefinitionTxn) ac.getTxnForReadOp(clientContext)) == null)
			{
				ServerOperationFailed sof = new ServerOperationFailed(
					10005, "not found");
				throw sof;
			}

			NotificationInfo ni = new NotificationInfo();
			PDNotificationData nd = new PDNotificationData();
			nd.eventType = NotificationTypeEnum.Lock.value();
			nd.eventClass = NotificationClassEnum.ProcessDefinition.value();
			nd.procDefId = procDefId;
			nd.procDefLabel = txn.procDefStruct.label;
			nd.procDefOwner = txn.procDefStruct.owner;
			nd.procDefState = txn.procDefStruct.state;
			nd.procDefMajorVersion = txn.procDefStruct.majorVersion;
			nd.procDefMinorVersion = txn.procDefStruct.minorVersion;

			ni.data = nd;
			ni.serializedData = new byte[0];
			ni.serializedData = PDNotificationData.convertToByteArray(nd);

			svcs.nm.push(ni);
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(
				10072, e);
			dLog.prn(0, "editForProcessInstance: "+sof);

			throw sof;
		}

	}


	/**
	 * Gets all the details about the process definition(both static and dynamic)
	 * including the activity and arrow definitions. Data sets too are returned.
	 * For the passed clientContext.
	 */
	public ProcessDefinitionStruct getAllDetails(String clientContext)
	                        throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getAllDetails(" + clientContext + ")");
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForReadOp(clientContext);
		if (txn != null)
		{
			// As in the no-argument variant, a cloned transaction is used, but the read goes
			// through the caller's context.
			ProcessDefinitionTxn newTxn = (ProcessDefinitionTxn)txn.cloneTransaction();
			return newTxn.procDefStruct;
		}
		else
		{
			ServerOperationFailed sof = new ServerOperationFailed(10201, "not found");
			dLog.prn(0, "getAllDetails: "+sof);

			throw sof;
		}
	}



	/**
	 * Gets the process dataset definition; server requests read it
	 * without a client context.
	 */
	public DataSetDefinitionStruct getProcessDataSetDefinition(String clientContext, boolean isServerRequest)
							throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getDataSetDefinition(getDataSetDefinition");

		ProcessDefinitionTxn txn = null;
		// Server requests read without a context, and client requests read through theirs; the
		// dataset object returned is the one held in the struct.
		if (!isServerRequest)
			txn = (ProcessDefinitionTxn)ac.getTxnForReadOp(clientContext);
		else
			txn = (ProcessDefinitionTxn)ac.getTxnForReadOp();

		if (txn != null)
			return txn.procDefStruct.dataset;
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10201, "not found");
			dLog.prn(0, "getProcessDataSetDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Gets the processDefinition DataSetDefinitions
	*/
	public DataSetDefinitionStruct getProcessDataSetDefinition()
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getProcessDataSetDefinition(getProcessDataSetDefinition");

		try
		{
			// A server-side read with no context; any failure is wrapped as 10075.
			return getProcessDataSetDefinition(null, true);
		}
		catch (Exception e)
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10075, e);
			dLog.prn(0, "getProcessDataSetDefinition: "+sof);

			throw sof;
		}
	}

	/**
	 * Always a server request with no client context, so the draft owner check is skipped. A
	 * failure reaches the caller as 10208 wrapping the 11011 raised by the main overload.
	 */
	public TWFProcessInstance createProcessWithData(ProcessInstanceAVLElement[] avl, NameValueStruct[] attachments, NameValueStruct[] dataSetAVL)
		throws RemoteException,ServerOperationFailed
	{
		TWFProcessInstance procInst = null;
		if (DebugLog.TRACE_INF)
			dLog.prn("createProcessWithData(avl, attachments, dataSetAVL)");
		try
		{
			procInst = createProcessWithData(avl, null, true, attachments, dataSetAVL);
		}
		catch (Exception e)
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10208, e);
			dLog.prn(0, "createProcessWithData: "+sof);

			throw sof;
		}
		return procInst;
	}

	/**
	* Query for the activity definition struct, input is activity definition id.
	*/
	public ActivityDefinitionStruct getActivityDefinition(long activityDefinitionId)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getActivityDefinition(activityDefinitionId = "+activityDefinitionId+" )");

		ActivityDefinitionStruct activityDef = null;
		// Context-free read for server-side callers; an unknown id here reports 10215 instead of
		// the 10207 of the context variant.
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForReadOp();
		if (txn != null)
		{
			if ((activityDef = (ActivityDefinitionStruct)
				txn.activities.get(new Long(activityDefinitionId))) != null)
			{
				return activityDef;
			}
			else
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10215,
						"ActivityDefinition, id: " + activityDefinitionId);
				dLog.prn(0, "getActivityDefinition: "+sof);

				throw sof;
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10005, "not found");
			dLog.prn(0, "getActivityDefinition: "+sof);

			throw sof;
		}
	}

	/**
	* Gets an arrowdefintion struct for an arrow definition.
	* input is arrow definition id.
	*/
	public ArrowDefinitionStruct getArrowDefinition(long arrowDefId)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getArrowDefintion(arrowDefinitionId = "+arrowDefId+" )");

		ArrowDefinitionStruct arrowDef = null;
		// Context-free read; missing ids report 10207 and a missing transaction 10005.
		ProcessDefinitionTxn txn = (ProcessDefinitionTxn) ac.getTxnForReadOp();
		if (txn != null)
		{
			if ((arrowDef = (ArrowDefinitionStruct) txn.arrows.get(
					new Long(arrowDefId))) != null)
			{
				return arrowDef;
			}
			else
			{
				ServerOperationFailed sof =
					new ServerOperationFailed(10207,"Id = "+arrowDefId);
				dLog.prn(0, "getArrowDefinition: "+sof);

				throw sof;
			}
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10005, "not found");
			dLog.prn(0, "getArrowDefinition: "+sof);

			throw sof;
		}
	}
	/**
	*	Validates the process definition struct through its process type.
	*/
	public static String validateProcessDefinition(ServerEnvServices svcs,
		ProcessDefinitionStruct procDefStruct)
		throws RemoteException,ServerOperationFailed
	{
		// Static, so it uses its own local logger rather than the shared static one.
		String result = new String();

		DebugLog dLog = null;
		dLog = new DebugLog("TWFProcessDefinitionImpl");
		if (DebugLog.TRACE_INF)
			dLog.prn("validateProcessDefinition(ProcessDefinitionStruct)");
		try
		{
			ProcessType procType = null;
			// The process type is looked up by the struct's type id; a missing type raises 10012,
			// which the catch turns into 10416 like any other failure.
			if ((procType = svcs.fe.getProcessTypeObject
				(procDefStruct.processTypeId)) == null)
			{
				throw new ServerOperationFailed(10012, "process type object");
			}
			// The result is whatever text the process type's validation returns.
			result = procType.validateDefinition(procDefStruct);
		}
		catch (Exception e)
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10416, e);
			dLog.prn(0, "validateProcessDefinition: "+sof);

			throw sof;
		}
		return result;

	}

	/**
	* Returns the current transaction for enactment
	* @return TWFTransaction
	*/
	public TWFTransaction getTxnForEnactment()
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getTxnForEnactment()");
		return ac.getTxnForEnactment();
	}

	/**
	 * Removes the lock put on the definition for enactment purposes by the enacting process instance.
	 */
	public boolean unlockForEnactment()
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("unlockForEnactment()");
		// The unlock is not part of the common controller type, so it is reached by casting to
		// each known controller; any other controller returns false.
		if (ac instanceof DPDAccessController)
			return ((DPDAccessController) ac).unlockForEnactment();
		else if (ac instanceof PPDAccessController)
			return ((PPDAccessController) ac).unlockForEnactment();
		else
			return false;
	}

	/**
	* Returns the current transaction for read.
	* @return TWFTransaction
	*/
	public TWFTransaction getTxnForReadOp(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getTxnForReadOp("+clientContext+")");
		// A null context falls back to the context-free read instead of being passed on.
		if (clientContext == null)
			return ac.getTxnForReadOp();
		else
			return ac.getTxnForReadOp(clientContext);
	}

	/**
	* Returns the current transaction for write.
	* @return TWFTransaction
	*/
	public TWFTransaction getTxnForWriteOp(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getTxnForWriteOp("+clientContext+")");
		return ac.getTxnForWriteOp(clientContext);
	}

	/**
	 * Commits the contents of the updatecopy of the process definition.
	 * The copy of the definition stored is used to update the data of the main definition.
	 */
	public void commitEdit(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("commitEdit("+clientContext+")");
		ac.commitEdit(clientContext);
	}

	/**
	 * Cancels the contents of the updatecopy of the process definition.
	 */
	public void cancelEdit(String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("cancelEdit("+clientContext+")");
		ac.cancelEdit(clientContext);
	}

	/**
	 * Switch Access Controller for draft and published.
	 * 
	 */
	public void switchAccessController(int state)
		throws RemoteException,ServerOperationFailed
	{
		// The current read transaction carries the state being compared; asking for the state the
		// definition already has returns at once with nothing changed.
		ProcessDefinitionTxn ttxn = (ProcessDefinitionTxn)ac.getTxnForReadOp();
		int curState = ttxn.procDefStruct.state;
		if (state == curState)
		{
			ttxn = null;		
			return;
		}

		// The new state and a sequence id raised by one are written into the in-memory struct
		// only; nothing here persists them.
		ttxn.procDefStruct.state = state;
		ttxn.procDefStruct.sequenceId +=1;
		
		ac = null;
		// Draft gets the draft controller and every other state the published one. Example: moving
		// from Draft to Published replaces the draft controller with a published one that holds
		// the same transaction.
		if (state == ProcessDefinitionStatesEnum.Draft.value())
			ac = new DPDAccessController(svcs);
		else
			ac = new PPDAccessController(svcs);

		// The existing transaction is handed to the new controller, so the definition is not
		// loaded again.
		ac.setReadTxn(ttxn);
	}
	
	private DataSetValues getDSV(ProcessDefinitionStruct pdStruct)
	throws ServerOperationFailed
	{
		// -- For passing the dataset definition to the database layer
		// -- We shall need to create a DataSetValues object and add it to the Txn.
		DataSetValues dsv = new DataSetValues(procDefId,"ProcessDefinition");
		DataSetDefinitionStruct dataset = pdStruct.dataset;
		NameValueSet nvs = new NameValueSet();
		// With no process dataset or no elements, the values object is returned without a
		// name/value set, and activity datasets are not processed either.
		if (dataset != null && dataset.elements != null)
		{
			try
			{
				for (int i=0; i<dataset.elements.length; i++)
				{
					nvs.add(dataset.elements[i].name, dataset.elements[i].value, dataset.elements[i].type);
				}
				dsv.nvset = nvs;
				// Each activity that has dataset elements gets its own name/value set keyed by its
				// activity id, and its dataset's `definitionId` is set to that id; activities
				// without one get no entry.
				for (int act = 0; act < pdStruct.activityDefinitions.length; act++)
				{
					ActivityDefinitionStruct actDef = pdStruct.activityDefinitions[act];
					NameValueSet nvs1 = new NameValueSet();
					if (actDef.dataset != null && actDef.dataset.elements != null)
					{
						for (int k = 0; k < actDef.dataset.elements.length; k++)
						{
							nvs1.add(actDef.dataset.elements[k].name, actDef.dataset.elements[k].value, actDef.dataset.elements[k].type);
						}
						dsv.activityValues.put(new Long(actDef.activityDefinitionId) , nvs1);
						actDef.dataset.definitionId = actDef.activityDefinitionId;
					}
				}
			}
			catch (Exception e)
			{
				ServerOperationFailed sof = new ServerOperationFailed(
					10075, e);
				dLog.prn(0, "getDSV: "+sof);

				throw sof;
			}
			// Runs after both loops succeeded, and ties the process dataset to the struct's
			// definition id.
			dataset.definitionId = pdStruct.processDefinitionId;
		}
		return dsv;
	}

	/**
	 * Checks whether the client may access the process definition.
	 * @return boolean
	 */
	public static boolean checkAccessPermission(ServerEnvServices svcs,
			ProcessDefinitionStruct procDefStruct,String clientContext)
		throws RemoteException,ServerOperationFailed
	{
		//Get authorized user from the context.
		String loginUser = "";
		// Everything that can fail, from the login lookup to the role list, sits inside the try,
		// so any error ends in a denial.
		try {
			loginUser = svcs.au.getClientLoginNameFromContext(clientContext);
			boolean isAdminUser = false;

			//Check if the client is a valid iFlow Administrator or not.
			String[] names = null;
			// A null administrator list becomes an empty array, which leaves only ownership as a
			// way to open a Draft definition.
			if ((names = svcs.dirSession.getUserList(SystemEnvironment
					.vTWFAdminRole)) == null)
				names = new String[0];
			for (int i = 0; i < names.length; i++) {
				if (names[i].equalsIgnoreCase(loginUser)) {
					isAdminUser = true;
					break;
				}
			}

			//Access to a definition in state 0 is denied unless the client
			//is an iFlow administrator or the definition's owner.
			if (!isAdminUser
					&& !loginUser.equalsIgnoreCase(procDefStruct.owner)
					&& (procDefStruct.state == ProcessDefinitionStatesEnum.Draft.value())) {
				ServerOperationFailed sof = new ServerOperationFailed(
						20017);
				sof.setParam(0, procDefStruct.processDefinitionId);
				sof.setParam(1, ProcessDefinitionStatesEnum.from_int(
						procDefStruct.state).toString());
				sof.setParam(2, procDefStruct.owner);
				sof.setParam(3, loginUser);
				dLog.prn(0, "checkAccessPermission: "+sof);

				throw sof;
			}
		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(
					20017);
			sof.setParam(0, procDefStruct.processDefinitionId);
			sof.setParam(1, ProcessDefinitionStatesEnum.from_int(
					procDefStruct.state).toString());
			sof.setParam(2, procDefStruct.owner);
			sof.setParam(3, loginUser);
			throw sof;
		}
		// The method either returns true or throws; it never returns false.
		return true;
	}

	/**
	 * Gets all the trigger definitions of the process
	 *
	 */
	public TriggerDefinitionStruct[] getTriggerDefinitions(String clientContext)
		throws RemoteException, ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getTriggerDefinitions()");
			
		ProcessDefinitionTxn txn = null;
		if ((txn = (ProcessDefinitionTxn)
				ac.getTxnForReadOp(clientContext)) != null)
		{
			// Returns the struct's own trigger array, not a copy.
			return txn.procDefStruct.triggerDefinitions;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10005, "not found");
			dLog.prn(0, "getProcessTimerDefinition: "+sof);
			throw sof;
		}
	}
	
	/**
	 * Gets all the active trigger definitions of the process
	 *
	 */
	public TriggerDefinitionStruct[] getActiveTriggerDefinitions(String clientContext)
		throws RemoteException, ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getActiveTriggerDefinitions()");
			
		ProcessDefinitionTxn txn = null;
		if ((txn = (ProcessDefinitionTxn)
				ac.getTxnForReadOp(clientContext)) != null)
		{
			ProcessDefinitionStruct pds = txn.procDefStruct;
			TriggerDefinitionStruct[] tds = pds.triggerDefinitions;
			int pdState = txn.procDefStruct.state;
			
			// A null or empty array is returned as it is; otherwise only triggers that
			// `Util.isTriggerActive` accepts for their state, type and the definition's state are
			// kept. Example: three triggers with one active give an array of length 1.
			if (tds != null && tds.length > 0)
			{
				int trigState, trigType;
				java.util.Vector activeTds = new java.util.Vector();
				for (int i=0; i<tds.length; i++)
				{
					trigState = tds[i].state;
					trigType = tds[i].typeId;
					if (com.belnonex.iflow.utilities.Util.isTriggerActive(
						trigState, trigType, pdState))
						activeTds.addElement(tds[i]);
				}
				tds = new TriggerDefinitionStruct[activeTds.size()];
				activeTds.copyInto(tds);
				
			}
			return tds;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10005, "not found");
			dLog.prn(0, "getProcessTimerDefinition: "+sof);
			throw sof;
		}
	}
	
	/**
	 * Gets all the active trigger definitions of the activity
	 *
	 */
	public TriggerDefinitionStruct[] getActiveTriggerDefinitions(ActivityDefinitionStruct ads, String clientContext)
		throws RemoteException, ServerOperationFailed
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("getActiveTriggerDefinitions(ActivityDefinitionStruct)");
			
		ProcessDefinitionTxn txn = null;
		if ((txn = (ProcessDefinitionTxn)
				ac.getTxnForReadOp(clientContext)) != null)
		{
			// Filters the triggers of the activity struct passed in, but judges them against the
			// definition state from the read transaction.
			TriggerDefinitionStruct[] tds = ads.triggerDefinitions;
			int pdState = txn.procDefStruct.state;
			
			// As in the process-level variant, null or empty input comes back unchanged, and
			// otherwise a new array holds the active triggers in their original order.
			if (tds != null && tds.length > 0)
			{
				int trigState, trigType;
				java.util.Vector activeTds = new java.util.Vector();
				for (int i=0; i<tds.length; i++)
				{
					trigState = tds[i].state;
					trigType = tds[i].typeId;
					if (com.belnonex.iflow.utilities.Util.isTriggerActive(
						trigState, trigType, pdState))
						activeTds.addElement(tds[i]);
				}
				tds = new TriggerDefinitionStruct[activeTds.size()];
				activeTds.copyInto(tds);
				
			}
			return tds;
		}
		else
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10005, "not found");
			dLog.prn(0, "getProcessTimerDefinition: "+sof);
			throw sof;
		}
	}
}
