package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ActivityInfo;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.utilities.Util;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

// Process-instance operations for owners, members, activity assignees and actors,
// data set elements, and access checks.
public class TWFProcessInstanceImpl
implements TWFProcessInstance, TWFElement, Serializable
{
	private transient ServerEnvServices svcs;
	private long procInstId;
	private DebugLog dLog;
	/**
	 * Owner names as last written by setOwners.
	 */
	private String[] ownersArray;
	private PIAccessController ac;

	private void modifyWIPriority(ProcessInstanceStruct pis) throws ServerOperationFailed
	{
		String[] responsibles = null;
		WorkItemStruct wis = null;
		NotificationInfo ni = new NotificationInfo();
		WINotificationData nd = null;
		Queue notificationsToSend = new Queue();
		DbConnection dbs = null;

		try
		{ 	
			ActivityInstanceStruct[] ais = pis.activities;

			if(ais != null && ais.length > 0)
			{
				dbs = svcs.dbAdapter.getConnection();
				for(int i = 0; i < ais.length; i++)
				{
					if((responsibles = dbs.getActivityResponsibles(ais[i].activityInstanceId)) == null)
						throw new ServerOperationFailed(10514, "Activities Responsible");

					long aId = ais[i].activityInstanceId;

					for(int j = 0; j < responsibles.length; j++)
					{
						// Every responsible of every activity has its work item set to the process
						// priority, one notification per work item.
						wis = dbs.getWorkItem(aId, responsibles[j]);

						wis.priority = pis.priority;

						dbs.updateWorkItem(wis);

						ni = new NotificationInfo();
						nd = new WINotificationData();
						nd.eventType = NotificationTypeEnum.Modify.value();
						nd.eventClass = NotificationClassEnum.WorkItem.value();
						nd.activityInstanceId = aId;
						nd.processInstanceId = pis.processInstanceId;
						nd.activityLabel = ais[i].activityLabel;
						nd.processInstanceLabel = pis.label;
						nd.processInstanceTitle = pis.title;
						nd.workItemId = wis.workItemId;
						nd.timeStamp = wis.createdTime;
						nd.responsible = responsibles[j];
						nd.priority = pis.priority;
						ni.data = nd;
						ni.serializedData = new byte[0];

						try
						{
							ni.serializedData = WINotificationData.convertToByteArray(nd);
						}
						catch(IOException io)
						{
							throw new ServerOperationFailed(10068, io);
						}

						notificationsToSend.append(ni);
					}
				}
			}

			// Notifications are queued and pushed only after every work item has been updated and
			// serialized, so a failure anywhere in the loop sends none of them.
			while(notificationsToSend.size() != 0)
			{
				ni = (NotificationInfo)notificationsToSend.remove();
				svcs.nm.push(ni);
			}
		}
		catch(Exception e)
		{
			ServerOperationFailed sof =
				new ServerOperationFailed(10071, e);
			dLog.prn(0, "modifiyValues: " + sof);
			// A ServerOperationFailed already raised (10514, 10068) is rethrown unchanged. Only
			// other exceptions are wrapped as 10071.
			if(e instanceof ServerOperationFailed)
				throw (ServerOperationFailed)e;
			throw sof;
		}
		finally
		{
			// An exception thrown while releasing the connection in this finally block replaces
			// any exception already propagating from the try.
			if(dbs != null)
			{
				try
				{
					svcs.dbAdapter.releaseConnection(dbs);
					dbs = null;
				}
				catch(Exception db)
				{
					ServerOperationFailed sof =
						new ServerOperationFailed(10434, db);
					dLog.prn(0, "getObligations: " + sof);
					throw sof;
				}
			} 
		}

	}

	public void setOwners(String[] users)
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setOwners(String[] users)");

		ProcessInstanceTxn procInstTxn;
		DbConnection dbConnection = null;

		try
		{
			// Editing is refused with 10199 while the instance is not locked for edit.
			if(ac.unLockedForEdit())
			{
				throw new ServerOperationFailed(10199, "setOwners");
			}

			procInstTxn = (ProcessInstanceTxn)(ac.getTxnForWriteOp());
			if(procInstTxn != null)
			{
				long processInstanceId = procInstTxn.procInstStruct.processInstanceId;
				dbConnection = svcs.dbAdapter.getConnection();
				// The delete and the add run inside one database transaction, so the owner list is
				// replaced as a whole.
				dbConnection.beginTransaction();
				//first delete all the existing owners for the given process instance.
				dbConnection.deleteAllProcessOwners(processInstanceId);
				//add the newly given owners for the process instance.
				dbConnection.addProcessOwners(processInstanceId, users);
				//cache the owners.
				ownersArray = new String[users.length];
				for(int i=0; i < users.length; i++)
				{
					ownersArray[i] = new String(users[i]);
				}
				dbConnection.commitTransaction();
				// The owners string on the process struct is updated only after the commit
				// succeeds.
				procInstTxn.procInstStruct.owners = Util.convertToCommaString(ownersArray);
			}
			else
			{
				throw new ServerOperationFailed(10006);
			}
		}
		catch(Exception e)
		{
			ServerOperationFailed sof = null;
			sof = new ServerOperationFailed(10601, e);
			dLog.prn(0, "setOwners: " + sof);
			if(e instanceof ServerOperationFailed)
				throw (ServerOperationFailed)e;
			throw sof;
		}
		finally
		{
			if(dbConnection != null)
			{
				try
				{
					svcs.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				catch(Exception db)
				{
					ServerOperationFailed sof =
						new ServerOperationFailed(10434, db);
					dLog.prn(0, "setOwners: " + sof);
					throw sof;
				}
			} 
		}
	}


	/**
		 * Retrieves the initiator of the Process.
		 * @return the username of the process initiator
		 * @exception java.rmi.RemoteException on RMI/Network related problems
		 * @exception ServerOperationFailed on operational errors
		 * */
	private String getInitiator() 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("getInitiator()");	

		ProcessInstanceTxn procInstTxn;
		//get the transaction for a read operation.
		procInstTxn = (ProcessInstanceTxn)(ac.getTxnForReadOp());
		if(procInstTxn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "getInitiator: " + sof);
			throw sof;
		}

		return procInstTxn.procInstStruct.initiator;
	}

	public String[] getMembers(String roleName) throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("getMembers(" + roleName + ")");

		String names[] = null;

		try
		{
			// The agent lookup runs only for names starting with "@", which must name a registered
			// action agent.
			if((roleName.startsWith("@")) && (svcs.agentMngr.getActionAgent(roleName) == null))
			{
				ServerOperationFailed sof = new ServerOperationFailed(10113, roleName);
				throw sof;
			}
			names = svcs.dirSession.getUserList(roleName, this.procInstId);
			if(names == null)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10113, roleName);
				throw sof;
			}
		}
		catch(Exception e)
		{
			// Every failure, including the 10113 raised above, leaves as 10603.
			ServerOperationFailed sof = new ServerOperationFailed(10603, e);
			dLog.prn(0, "getMembers: " + sof);
			throw sof;
		}

		return names;
	}

	public void setActivityAssignees(long activityId, String[] assignees) 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setActivityAssignees(long activityId, String assignees[])");
		
		if(ac.unLockedForEdit())
		{
			ServerOperationFailed sof = new ServerOperationFailed(10199, "setActivityAssignees");
			dLog.prn(0, "setActivityAssignees: "+sof);
			throw sof;
		}

		//get the transaction for a write operation.
		ProcessInstanceTxn txn = null;
		txn = (ProcessInstanceTxn)(ac.getTxnForWriteOp());
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
			dLog.prn(0, "setActivityAssignees: "+sof);
			throw sof;
		}
		if(txn.PIPD.processInfo == null)
		{
			txn.PIPD.processInfo = new Hashtable();
		}
		String[] assigneesArray = new String[assignees.length];
		for(int i = 0; i < assignees.length; i++)
		{
			assigneesArray[i] = new String(assignees[i]);
		}
		ActivityInfo actInfo = null;
		// An existing entry keeps its other fields, including the actor, and only its assignees
		// are replaced. A missing entry is created with a null third field.
		actInfo = (ActivityInfo)txn.PIPD.processInfo.remove(new Long(activityId));
		if(actInfo != null)
			actInfo.assignees = assigneesArray;
		else
			actInfo = new ActivityInfo(activityId, assigneesArray, null);
		txn.PIPD.processInfo.put(new Long(activityId), actInfo);
		// Marks the transaction so the changed process structure is picked up with it.
		txn.processStructureModified = true;
	}

	public String[] getActivityAssignees(long activityId) 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("getActivityAssignees(" + activityId + ")");	

		String[] assigneesArray = new String[0];
		//use the write transaction if it holds this activity, else the read transaction.
		ProcessInstanceTxn txn = (ProcessInstanceTxn)(ac.getTxnForWriteOp());
		if((txn == null) || (txn.PIPD.processInfo == null) || 
			(txn.PIPD.processInfo.get(new Long(activityId)) == null))
		{

			txn = (ProcessInstanceTxn)(ac.getTxnForReadOp());
		}
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "getActivityAssignees: "+sof);
			throw sof;
		}
		if(txn.PIPD.processInfo != null)
		{
			ActivityInfo actInfo = null;
			actInfo = (ActivityInfo)txn.PIPD.processInfo.get(new Long(activityId));
			if(actInfo != null)
				assigneesArray = actInfo.assignees;
		}

		// Returns an empty array when there is no entry. When there is one, the stored array
		// itself is returned, not a copy.
		return assigneesArray;	
	}

	public void setActivityActor (String actor, long activityId) 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF){
			dLog.prn("setActivityActor(String actor, long activityId)");
		}

		// Uses the read transaction, with no edit-lock check. A map created just below is empty,
		// so the lookup then always fails with 10437. The actor is set only on an entry that
		// already exists.
		ProcessInstanceTxn txn = null;
		txn = (ProcessInstanceTxn)(ac.getTxnForReadOp());

		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "setActivityActor: " + sof);
			throw sof;
		}
		if(txn.PIPD.processInfo == null)
		{
			txn.PIPD.processInfo = new Hashtable();
		}
		ActivityInfo actInfo = null;
		actInfo = (ActivityInfo)txn.PIPD.processInfo.get(new Long(activityId));

		if(actInfo != null)
			actInfo.actor = actor;
		else{
			ServerOperationFailed sof = new ServerOperationFailed(10437, "Requested activity could not be found - ID: " + activityId);

			dLog.prn(0, "setActivityActor: " + sof);
			throw sof;
		}
	}

	public String getActivityActor (long activityId) 
	throws RemoteException, ServerOperationFailed
	{
		String actor = null;
		ActivityInfo actInfo = null;
		ProcessInstanceTxn txn = null;
		txn = (ProcessInstanceTxn)(ac.getTxnForReadOp());
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "getActivityActor: " + sof);
			throw sof;
		}
		// Returns null when there is no entry for the activity or no actor set on it.
		if((txn.PIPD != null) && (txn.PIPD.processInfo != null))
		{
			actInfo = (ActivityInfo)txn.PIPD.processInfo.get(new Long(activityId));

			if(actInfo != null)
				actor = actInfo.actor;
		}
		return actor;
	}

	/**
	       * Retrieves the  current Activity Name of the Process given Activity ID.
	       * @return Activity Name of the Process given Activity Instance 
	       * @exception java.rmi.RemoteException on RMI/Network related problems
	       * @exception ServerOperationFailed on operational errors
	       * */
	public String getActivityName (long activityId) 
	throws RemoteException, ServerOperationFailed
	{
		String activityName = null;
		ActivityInstanceStruct ais = getActivityInstance(activityId);
		activityName = ais.activityLabel;
		return activityName;
	}

	/**
	       * Sets the value of a UDA Element of the Process.
       * <br><b>NOTES : - Data Type "null" because no cast has to be done.
	 *        - UDA must exist <-> no new UDA can be created.</b>
	 * @param attribName Name of UDA
	       * @param attribValue New Value of UDA
	       * @exception java.rmi.RemoteException on RMI/Network related problems
	       * @exception ServerOperationFailed on operational errors
	       * */
	public void setOneProcessDataSetElement (String attribName, String attribValue) 
	throws RemoteException, ServerOperationFailed
	{
		// The type passed here shows up only in the failure log, because the three-argument
		// overload converts by the type stored on the existing element, never by the type given.
		setOneProcessDataSetElement(attribName, "null", attribValue);
	}

	/**
	       * Sets the value of a UDA Element of the Process.
       * <br><b>NOTES : - UDA must exist <-> no new UDA can be created.</b>
	 * @param attribName Name of UDA
	       * @param attribType Type of UDA
	       * @param attribValue New Value of UDA
	       * @exception java.rmi.RemoteException on RMI/Network related problems
	       * @exception ServerOperationFailed on operational errors
	       * */
	public void setOneProcessDataSetElement(String attribName, String attribType, String attribValue)
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("setOneProcessDataSetElement("+attribName+", "+attribType+", "+attribValue+")");	

		Object value;

		//get the transaction for enactment.
		ProcessInstanceTxn txn = (ProcessInstanceTxn)(ac.getTxnForEnactment());
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
			dLog.prn(0, "setOneProcessDataSetElement: "+sof);
			throw sof;
		}

		try
		{
			NameValueSet nvs = NameValueSet.convertFromByteArray(txn.procInstStruct.dataSet.value);
			NameValueStruct nv = nvs.get(attribName);
			if(nv == null)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10090," UDA not Exists or Type dose not match");
				throw sof;
			}

			//normalize the value according to the UDA's stored type
			switch (nv.ve.type)
			{
			case 0 :
				value = new Boolean(attribValue);
				attribValue =value.toString();
				break;
			case 2 :
				value = new Integer(attribValue);
				attribValue =value.toString();
				break;
			case 3 :
				value = new Float(attribValue);
				attribValue =value.toString();
				break;
			case 4 :
				value = new Long(attribValue);
				attribValue =value.toString();
				break;
			case 8 :
				value = new BigDecimal(attribValue);
				attribValue =value.toString();
				break;
			case 9 :
				attribValue = getTimeForDateType(attribValue);
				break;
			};
			// The change is staged in the transaction's data item values and flagged, not written
			// into the serialized data set that was decoded above.
			txn.dataItemValues.modify(attribName, attribValue, nv.ve.type);
			txn.dataSetModified = true;
		}
		catch(Exception e)
		{
			dLog.prn(0, "Data type and Data mismatch udaName = "+attribName+" udaType = "+attribType+" udaValue= "+attribValue);

			ServerOperationFailed sof = new ServerOperationFailed(10090, e);
			sof.setParam(0, attribName);
			throw sof;
		}
	}

	private boolean isProcessOwnerOrAdminUser(String userId)
	throws RemoteException, ServerOperationFailed
	{
		// Owner and admin names are compared ignoring case. Admins are the members of the
		// configured admin role, and a failure to resolve that role propagates as 10603.
		String[] procOwners = getOwners();
		boolean flag = false;
		if((procOwners != null) && (procOwners.length > 0))
		{
			for(int i = 0; i < procOwners.length; i++)
			{
				if(procOwners[i].equalsIgnoreCase(userId))
				{
					flag = true;
				}
			}
		}
		if(flag == false)
		{
			ServerEnvServices svcs = this.svcs;
			String roleName = SystemEnvironment.vTWFAdminRole;
			String[] adminUsers = getMembers(roleName);
			if((adminUsers != null) && (adminUsers.length > 0))
			{
				for(int i = 0; i < adminUsers.length; i++)
				{
					if(adminUsers[i].equalsIgnoreCase(userId))
					{
						flag = true;
					}
				}
			}
		}
		return flag;
	}

	private boolean isOwnerOrAssignee(String userId) 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("isOwnerOrAssignee()");	

		boolean flag = false;
		//check if the given user is assignee to any activity
		long[] actIds = getActiveActivities(); 
		if(actIds.length > 0)
		{
			for (int i = 0; i < actIds.length; i++)
			{
				String[] actAssignees = getActivityAssignees(actIds[i]);
				for(int j = 0; j < actAssignees.length; j++)
				{
					if(userId.equalsIgnoreCase(actAssignees[j]))
					{
						flag = true;
						break;
					}
				}
				if(flag)
					break;
			}
		} 
		//if user was not an assignee
		if(!flag)
		{
			//check if the given user is an owner for the process instance
			String[] owners = getOwners();
			for(int i = 0; i < owners.length; i++)
			{
				if(userId.equalsIgnoreCase(owners[i]))
					return true;
			} 
		} 
		return flag;
	}

	private boolean isOwnerOrAcceptedAssignee(String userId)
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("isOwnerOrAcceptedAssignee(name = " + userId + " )");	

		//check if the given user is an owner for the process instance
		String[] owners = getOwners();
		for(int i = 0; i < owners.length; i++)
		{
			if(userId.equalsIgnoreCase(owners[i]))
				return true;
		} 

		int[] processWIstates = null;

		DbConnection dbConnection = null;
		try
		{
			dbConnection = svcs.dbAdapter.getConnection();
			processWIstates = dbConnection.getProcessWorkItemStates(procInstId, userId);
			// On success the connection is released here and cleared, so the finally block
			// releases it only after a failure.
			svcs.dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
		}
		catch(Exception ex)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10521, ex);
			dLog.prn(0, "isOwnerOrAcceptedAssignee: " + sof);
			throw sof;
		}
		finally
		{
			if(dbConnection != null)
			{
				try
				{
					svcs.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				catch(Exception db)
				{
					ServerOperationFailed sof =
						new ServerOperationFailed(10434, db);
					dLog.prn(0, "getOwners: " + sof);
					throw sof;
				}
			}
		}

		if(processWIstates.length <= 0)
		{
			if(DebugLog.TRACE_INF)
				dLog.prn("isOwnerOrAcceptedAssignee: User Not Owner or Assignee");
			return false;  // user is not owner or assignee
		}			
		else
		{
			//if accepting is not required, a work item in any state is enough
			if(!SystemEnvironment.vTWFServerAcceptRequired)
			{
				return true;
			}
			//otherwise at least one accepted work item is needed
			for (int n = 0; n < processWIstates.length; n++)
			{

				if(processWIstates[n]== 8)
					return true;
			} 
			return false; //user is not an owner and his work items are not accepted
		}

	}

	public long[] getActiveActivities() 
	throws RemoteException, ServerOperationFailed
	{
		if(DebugLog.TRACE_INF)
			dLog.prn("getActiveActivities()");	

		long[] activeActInstIds = null;
		ProcessInstanceTxn txn = null;

		txn = (ProcessInstanceTxn)(ac.getTxnForReadOp());
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			dLog.prn(0, "getActiveActivities: "+sof);
			throw sof;
		}

		Vector actVec = new Vector();
		ActivityInstanceStruct[] activities = txn.procInstStruct.activities;
		for(int i=0; i<activities.length; i++)
		{
			// Only activities in states 3 or 11 count as active.
			if((activities[i].state == 3)
				|| (activities[i].state == 11))
			{
				actVec.addElement(new Long(activities[i].activityInstanceId));
			}
		}

		if(actVec.size() > 0)
		{
			activeActInstIds = new long[actVec.size()];
			for (int i=0; i<actVec.size(); i++)
			{
				activeActInstIds[i] = ((Long)actVec.elementAt(i)).longValue();
			}
			return activeActInstIds;
		}
		else
		{
			// Never returns null. With no active activity the result is an empty array.
			activeActInstIds = new long[0];
			return activeActInstIds;
		}
	}

}
