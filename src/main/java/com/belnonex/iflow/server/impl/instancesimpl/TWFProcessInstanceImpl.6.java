package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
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
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable {
	
	private transient ServerEnvServices svcs;
	private transient DbAdapter dbAdapter;
	
	private TWFProcessDefinition procDef;
	private long procInstId;
	private DebugLog dLog;
	private ObjectIDFactory dbObjectIDFactory;
	private PIAccessController ac;

	// Timed events and history event ids queued for removal
	private Queue deletedTimerInstanceQueue;	// Collection of deleted TimedEvents
	private Queue deletedHistoryEventIds;  // Collection of event id's that are 
				// outstanding and for this ProcessInstance but referencing this timerDefId 
	
	public void declineWorkItem(long workItemId,
				    String clientContext) 
		throws RemoteException, ServerOperationFailed {
		if(DebugLog.TRACE_INF) 
			dLog.prn("declineWorkItem(id = " + workItemId+" )");
		
		WorkItemStruct wis = null;
		DbConnection dbConnection  = null;
		try {
						
			dbConnection = dbAdapter.getConnection();
			wis = dbConnection.getWorkItemWIId(workItemId);
			dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
			
			if (!wis.responsible.equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext)))
			{
				// not a workitem for this user
				ServerOperationFailed sof = 
					new ServerOperationFailed(10523, svcs.au.getClientLoginNameFromContext(clientContext));
				throw sof;
			}

			decline(workItemId,
					wis,
					clientContext);
		}
		catch(Exception e) {
			/*
			** may have been thrown by decline()
			*/
			if(e instanceof ServerOperationFailed) {
				dLog.prnEx(e, "declineWorkItem");
				throw (ServerOperationFailed)e;
			}

			ServerOperationFailed sof = 
				new ServerOperationFailed(10501, e);
			dLog.prn(0, "declineWorkItem: " + sof);
			throw sof;
		}
		finally {
			cleanUpDBConnection(dbConnection, "declineWorkItem");
		}
	}

	public void declineWorkItemForConnector(long workItemId, WorkItemStruct wis,
		    String clientContext) throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF) 
		    dLog.prn("declineWorkItemForConnector(id = " + workItemId+" )");
		decline(workItemId, wis, clientContext);
	}

	private void setWorkItemPriority(long workItemId, int priority, WorkItemStruct wis,
	        String clientContext) throws RemoteException, ServerOperationFailed
	{
		if (DebugLog.TRACE_INF) dLog.prn("setOwners(String[] users)");
		DbConnection dbConnection = null;
		int errorcode = 10601;
		int errorcodedb = 10434;

		try
		{
			wis.workItemId = workItemId;
			wis.priority = priority;
			dbConnection = svcs.dbAdapter.getConnection();
			dbConnection.beginTransaction();
			dbConnection.updateWorkItem(wis);
			dbConnection.commitTransaction();
		} 
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(errorcode, e);
			dLog.prn(0, "setOwners: " + sof);
			if(e instanceof ServerOperationFailed) 
			{
				throw(ServerOperationFailed)e;
			}
			else 
			{
				throw sof;
			}
		} 
		finally
		{
			if (dbConnection != null)
			{
				try
				{
					svcs.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				catch(Exception db) 
				{
					ServerOperationFailed sof = 
						new ServerOperationFailed(errorcodedb, db);
					dLog.prn(0, "setOwners: " + sof);
					throw sof;
				}
			}
		}
		return;
	}

	private void decline(long workItemId,
			     WorkItemStruct wis,
		    	     String clientContext) 
			throws RemoteException, ServerOperationFailed {
		if(DebugLog.TRACE_INF) 
			dLog.prn("decline(id = "+workItemId+" )");

		/*
		** Is it in the correct state?
		*/
		int state = -1;

		if ( (wis != null) && (wis.state == 6))
			return;
		
		if (wis.state == WorkItemStatesEnum.WaitingForSubProcess.value()) {
				ServerOperationFailed sof = 
					new ServerOperationFailed(10548, 
							"Cannot decline a workItem in WaitingForSubProcess State");
				dLog.prn(0, "decline: " + sof);
				throw sof;
		}

		/*
		 * throw exception if wi is Inactive (i.e. skipped)
		 */
		if ((wis != null) && 
		    (wis.state == WorkItemStatesEnum.Inactive.value())) {
				ServerOperationFailed sof = 
					new ServerOperationFailed(11003, 
							"Inactive state, id: " +workItemId);
				throw sof;
		}
		
		ProcessType 		procType;
		ProcessDefinitionTxn procDefTxn = null;
		
		procDefTxn  = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
		if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
			ServerOperationFailed sof = 
				new ServerOperationFailed(10012, 
							"Could not get ProcessTypeObject");
			dLog.prn(0, "decline: " + sof);
			throw sof;
		}
		
		DbConnection dbConnection  = null;
		EventSet enactmentResult = null;
		boolean transactionIsOn = false;
		TWFEvent evt = new TWFEvent();

		StringBuffer sb = new StringBuffer();
		sb.append("__Decline:");
		sb.append(workItemId);

		evt.historyId      	= dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
		evt.eventType      	= sb.toString();
		evt.eventCode      	= HistoryEventCodeEnum.Decline.value();

		evt.eventData      	= WFElement.DEFAULT_BINARY_DATA;
		evt.timeStamp      	= (new Date()).getTime();

		String userName = svcs.au.getClientLoginNameFromContext(clientContext);
		if (userName.equals(wis.responsible))
			evt.responsible	= userName;
		else
			evt.responsible = userName + "(" + wis.responsible + ")";

		evt.isHandled      	= 0;
		evt.producerType 	= WFElement.METATYPE_PROCESS;
		evt.producerId   	= wis.processInstanceId;
		
		evt.consumerType	= WFElement.METATYPE_ACTIVITY;
		evt.consumerId		= wis.activityInstanceId;
		
		evt.processInstanceId	= wis.processInstanceId;
		evt.updateDBObj();
		
		ac.lockForEdit (clientContext, "decline");
		
		try {
			
			dbConnection = svcs.dbAdapter.getConnection();
			
			dbConnection.createHistory(evt.getDBObj());
			
			dbConnection.beginTransaction();
			
			transactionIsOn = true;
			
			enactmentResult = procType.handleEvent(evt, dbConnection);
			
			dbConnection.commitTransaction();
			transactionIsOn = false;			
		}
		catch(Exception e) {
			if((dbConnection != null) && (transactionIsOn == true)) {
				try {
					dLog.prn(0, "decline: rolling back for " + e);
					dbConnection.rollbackTransaction();
				}
				catch(Exception ex) {
					dLog.prn(0, "decline: " + ex);
				}
			}
			
			if((evt != null) && (dbConnection != null)) {
				markEventWithError(evt, e.getMessage(), dbConnection);
			}
			
			ServerOperationFailed sof = 
				new ServerOperationFailed(10008, e);
			dLog.prn(0, "decline: " + sof);
			
			if(e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed)e;
			}
			else {
				throw sof;
			}
		}
		finally {
			cleanUpDBConnection(dbConnection, "decline");
			if (ac.isLockedForEdit()) {
					ac.unlockForEdit(clientContext);
			}
			post (enactmentResult);
		}	
	}
	public void reassign(String clientContext, long activityInstanceId, String newAssignee, 
	                     String currentAssignee, boolean changeOwner)
		throws RemoteException, ServerOperationFailed 
	{
	    // Check for empty assignee list
	    String[] newAssignees = this.getActivityAssignees (activityInstanceId);
    	    if (newAssignees.length == 1 && newAssignee.length() < 1)
    	    {
    	        ServerOperationFailed sof = 
    	            new ServerOperationFailed(10522, 
    	            "New assignee is required for single assignee workitems.");
    	        dLog.prn(0, "reassign: " + sof);
    	        throw sof;
    	    }
	    // Replace the current assignee by the new one in the existing pool.
    	boolean assigneeFound = false;
    	for (int i = 0; i < newAssignees.length; i++)
	    {
    	    if (newAssignees[i].equalsIgnoreCase(currentAssignee))
    	    {
    	        newAssignees[i] = newAssignee;
    	        assigneeFound = true;
    	        break;
    	    }
	    }
    	if (!assigneeFound)
    	{
    	    ServerOperationFailed sof = 
    	        new ServerOperationFailed(10008, 
    	        "Current assignee not found with this workitem.");
    	    dLog.prn(0, "reassign: " + sof);
    	    throw sof;
    	}
    	
		reassignInternal(activityInstanceId, newAssignees, clientContext, currentAssignee);
		if (changeOwner) 
		{
		    String owners[] = getOwners();
		    if (owners.length == 1 && newAssignee.length() < 1)
	    	{
	    	    ServerOperationFailed sof = 
	    	        new ServerOperationFailed(10557, 
	    	        "New assignee is required for single owner process owner change.");
	    	    dLog.prn(0, "reassign: " + sof);
	    	    throw sof;
	    	}
		    for (int i = 0; i < owners.length; i++)
			{
				if (currentAssignee.equalsIgnoreCase(owners[i]))
				{
					owners[i] = newAssignee;		    
					ac.lockForEdit (clientContext, "reassign");	    	 	   	
					setOwners(owners);
					ac.unlockForEdit (clientContext);
					break;
				}
		}
		}
		
		
		return;
	}

	public void reassign(long activityInstanceId,
				     String[] assignees,
				     String clientContext) 
		throws RemoteException, ServerOperationFailed {
		reassignInternal(activityInstanceId, assignees, clientContext, "");
	}

	private void reassignInternal(long activityInstanceId,
				     String[] assignees,
				     String clientContext, String _currentAssignee) 
		throws RemoteException, ServerOperationFailed {

		boolean isWaitingForSubProcessState =  false;
		int[] activityWIstates = null;
		DbConnection dbConnection = null;
		boolean transactionIsOn = false;
		TWFEvent evt = null;
		EventSet enactmentResult =null;
		
		ac.lockForEdit (clientContext, "reassignInternal");
		
		try {
		    	ProcessInstanceTxn txn = null;
		    	if ((txn = (ProcessInstanceTxn)ac.getTxnForWriteOp (clientContext)) == null) {
		    	    if((txn = (ProcessInstanceTxn)ac.getTxnForReadOp (clientContext)) == null) {
			              throw new ServerOperationFailed(10005, svcs.au.getClientLoginNameFromContext(clientContext));
		    	    }
		    	}
		    
			ActivityInstanceStruct actInst = (ActivityInstanceStruct) txn.activities.get(new Long(activityInstanceId));
			// activities of type 10 cannot be reassigned
			if(actInst.typeId == 10L) {
					throw new ServerOperationFailed (10606, String.valueOf(activityInstanceId));
			}
			
			// Refuse to reassign while a work item of the activity is waiting for a sub process
			dbConnection = svcs.dbAdapter.getConnection();
				
			activityWIstates = 
				dbConnection.getActivityWorkItemStates(activityInstanceId);
				
			for(int h=0; h < activityWIstates.length; h++) {
				if(activityWIstates[h] == 
				   WorkItemStatesEnum.WaitingForSubProcess.value()) {
					isWaitingForSubProcessState =  true;
					break;
				}
			}
				
			if(isWaitingForSubProcessState) {
				throw new ServerOperationFailed(10524, 
								"waiting for SubProcess");
					
			}
		
			if (assignees.length <= 0) {
					throw new ServerOperationFailed(10522, 
									"reassign list cannot be empty");
			}
		
			WorkItemStruct wis = null;
			String [] owners = null;
			
			// Eliminate any duplicate entry in the array.
			Vector assigneeVector = new Vector();
			String name = null;
			for(int m=0; m<assignees.length; m++)
			{
				boolean flags = true;
				for(int n=0; n<assigneeVector.size(); n++)
				{
					if(assignees[m].equalsIgnoreCase((String)assigneeVector.elementAt(n)))
						flags = false;
				}
				if(flags)
					assigneeVector.addElement(assignees[m]);
			}
			assignees = new String[assigneeVector.size()];
			for(int n=0; n<assignees.length; n++)
			{
				assignees[n] = (String)assigneeVector.elementAt(n);
			}
			
			owners = getOwners();
			name = svcs.au.getClientLoginNameFromContext(clientContext);
		
			if (SystemEnvironment.vReassignMode == 3)
			{
				throw new ServerOperationFailed(10503); 											
			}
			else
			{
				boolean found_owner = true;
				// Reassign mode for Process Owners only.
				if (SystemEnvironment.vReassignMode == 2)
				{
					int i = 0;
					for(i = 0; i < owners.length; i++) {
						if (owners[i].equalsIgnoreCase(name)) {
							break;
						}
					}
					if(i >= owners.length) {
						throw new ServerOperationFailed(10523, name); 					
					}
				}
				else if (SystemEnvironment.vReassignMode == 1)
				{
					// Reassign mode for both owners and pool.
					int j = 0;
					for(j = 0; j < owners.length; j++) {
						if (owners[j].equalsIgnoreCase(name)) {
							break;
						}
					}
					if(j >= owners.length)
					{
						String[] names = null;
						names = this.getActivityAssignees(activityInstanceId);
						int k = 0;
						for(k = 0; k < names.length; k++) 
						{
							if (names[k].equalsIgnoreCase(name)) 
								break;
						}
						if(k >= names.length) {
							throw new ServerOperationFailed(10523, name); 					
						}
						
						wis = dbConnection.getWorkItem(activityInstanceId,name);
							
						if(SystemEnvironment.vTWFServerAcceptRequired) {
							
							if(wis.state != 8) {
								throw new ServerOperationFailed(10510,   
													"State = " +      	
													WorkItemStatesEnum.from_int(wis.state).toString()); 
							}
						}
					}
					
					
				}
			}
		
		
			ProcessType procType;
			ProcessDefinitionTxn procDefTxn;
		
			procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
			
			if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
				throw new ServerOperationFailed(10012, 
								"Could not get ProcessTypeObject");
			}
			evt = new TWFEvent();


			// List the new assignees in the event type
			String newAssignees = "";
			for(int m=0; m < assignees.length; m++) {
				newAssignees = newAssignees + assignees[m] + ",";
			}

			StringBuffer sb = new StringBuffer();
			sb.append("__Reassign:");
			sb.append(newAssignees);
			evt.historyId	        = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
			evt.eventType = sb.toString();
			evt.eventCode		= HistoryEventCodeEnum.Reassign.value();
			evt.eventData   = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp      	= (new Date()).getTime();
			evt.responsible		= svcs.au.getClientLoginNameFromContext(clientContext);
			evt.isHandled      	= 0;
			evt.producerType 	= WFElement.METATYPE_PROCESS;
			evt.producerId   	= procInstId;	// procId

			evt.consumerType	= WFElement.METATYPE_ACTIVITY;
			evt.consumerId		= activityInstanceId;

			evt.processInstanceId	= procInstId;
			evt.updateDBObj();

			dbConnection.createHistory(evt.getDBObj());

			dbConnection.beginTransaction();
			transactionIsOn = true;

			enactmentResult = procType.handleEvent(evt, dbConnection);

			dbConnection.commitTransaction();
			transactionIsOn = false;
		}
		catch(Exception e) {
			if((dbConnection != null) && (transactionIsOn == true)) {
				try {
					dLog.prn(0, "reassignInternal: rolling back for " + e);
					dbConnection.rollbackTransaction();
				}
				catch(Exception ex) {
					dLog.prn(0, "reassignInternal: " + ex);
				}
			}
			
			if((evt != null) && (dbConnection != null)) {
				markEventWithError(evt, e.getMessage(), dbConnection);
			}

			ServerOperationFailed sof = new ServerOperationFailed(10506, e);
			dLog.prn(0, "reassign: " + sof);
			if(e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed)e;
			}
			else {
				throw sof;
			}
		}
		finally {
			cleanUpDBConnection(dbConnection, "reassignInternal");
			if (ac.isLockedForEdit()) {
					ac.unlockForEdit(clientContext);
			}
			post(enactmentResult);
		}
	}

	/**
	 * The ProcessTimerDefinition that is to be deleted will be deleted from the process definition. In addition, if there
	 * are currently active timers (TimedEvents) based on the ProcessTimerDefinition, AND existing OutstandingEvents, which could
	 * cause execution of activities with the process, then these TimedEvent and corresponding OutstandingEvents are queued
	 * for removal.
	 *
	 */	
	public void deleteProcessTimer(long timerDefinitionId,
					       String clientContext)
		throws RemoteException, ServerOperationFailed {
		if(DebugLog.TRACE_INF) 
			dLog.prn("deleteProcessTimer(timerDefinitionId = "+
				 timerDefinitionId+" )");

		DbConnection dbConnection  = null;

		try {
			if (ac.unLockedForEdit ()) {
				throw new ServerOperationFailed (10199, "deleteProcessTimer");
			}

			// ...obtain the current ProcessInstance transaction object
			ProcessInstanceTxn txn = null;
			
			// ...first check that we are in write-mode
			if ((txn = (ProcessInstanceTxn)ac.getTxnForWriteOp (clientContext)) == null) {
				throw new ServerOperationFailed(10006);
			}
			
			// ...now delete the ProcessTimerDefinition itself from the containing ProcessDefinition
			procDef.deleteProcessTimerDefinition (timerDefinitionId, clientContext);
			
			/*
			** Remove any TimerInstance, if exists corresponding to the ProcessTimerDefinition
			*/


			// ...find current timed events
			TimedEvent tEvt = null;
			Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
			if (allTimedEvents != null) {
				while(allTimedEvents.hasMoreElements()) {
					tEvt = (TimedEvent)allTimedEvents.nextElement();
					if (tEvt.timerDefinitionId == timerDefinitionId && tEvt.producerType == WFElement.METATYPE_PROCESS) {
						// Add the TimedEvent to the TimerInstace queue ...but first check that it has not already been set there
						Enumeration enum2 = deletedTimerInstanceQueue.elements();
						boolean found = false;
						while(enum2.hasMoreElements()) {
							if (tEvt.timerInstanceId == ((TimedEvent)enum2.nextElement()).timerInstanceId) {
								if(DebugLog.TRACE_INF)
									dLog.prn("Timer Instance already deleted, id: " + tEvt.timerInstanceId);
								found = true;
								break;
							}
						}
						if (!found) deletedTimerInstanceQueue.append(tEvt);
					}
				}
			} else {
				if (DebugLog.TRACE_INF)  dLog.prn("No entries in TimedEventsQueue");
			}
			// ...find outstanding events (History entries)
			HistoryStruct[] hs = getOutStandingEvents(clientContext);

			// ...queue the outstanding timer events of this ProcessInstance for the timer definition being deleted
			dbConnection = dbAdapter.getConnection();
			for(int i=0; i<hs.length; i++) {
				if (hs[i].eventType.equals("__TimerEvent") && hs[i].consumerType.equals(WFElement.METATYPE_PROCESS)) {
					TimerInstanceStruct tis = dbConnection.getTimerInstance(hs[i].producerId);
					if (tis.timerDefinitionId == timerDefinitionId) {
    						deletedHistoryEventIds.append(new Long(hs[i].historyId)); 
					}
				}
			}



			// ...now mark the ProcessDefinitionInstance as having been modified
			txn.processStructureModified = true;

		}
		catch(Exception e) {
			ServerOperationFailed sof = 
				new ServerOperationFailed(10433, e);
			dLog.prn(0, "deleteProcessTimer: " + sof);
			if(e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed)e;
			}
			else {
				throw sof;
			}
		}
		finally {
			if(dbConnection != null) {
				try {
					svcs.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				catch(Exception db) {
					ServerOperationFailed sof = 
						new ServerOperationFailed(10434, db);
					dLog.prn(0, "deleteProcessTimer: " + sof);
					throw sof;
				}
			}
		}
	}
}
