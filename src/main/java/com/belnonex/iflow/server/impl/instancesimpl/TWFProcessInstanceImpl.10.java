package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.DataSetTypesEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.impl.serverimpl.TWFTransaction;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

// This file shows part 10 of 13 of TWFProcessInstanceImpl: the data mapping resolution,
// timer instance deletion, access checks, lock and transaction delegation, and the edit operation.
// Members used here and declared elsewhere in the class:
//   public ProcessInstanceStruct getAllDetails(String clientContext) throws RemoteException, ServerOperationFailed
//   public HistoryStruct[] getOutStandingEvents(String clientContext) throws RemoteException, ServerOperationFailed
//   public long getState() throws RemoteException, ServerOperationFailed
//   public String[] getOwners() throws RemoteException, ServerOperationFailed
//   private String getInitiator() throws RemoteException, ServerOperationFailed
//   public String[] getMembers(String roleName) throws RemoteException, ServerOperationFailed
//   private boolean isOwnerOrAssignee(String name) throws RemoteException, ServerOperationFailed
//   private boolean isOwnerOrAcceptedAssignee(String name) throws RemoteException, ServerOperationFailed
public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable {

	/**
	 * This holds the timed events staged for deletion during an edit, unique by timerInstanceId.
	 * It is replaced by edit().
	 */
	private Queue deletedTimerInstanceQueue;
	/**
	 * This holds the history ids, as Long, staged for deletion alongside the timer instances. It
	 * is replaced by edit().
	 */
	private Queue deletedHistoryEventIds;
	/**
	 * Transient fields are null after deserialization until they are set again.
	 */
	private transient ServerEnvServices svcs;
	private TWFProcessDefinition procDef;
	private long procInstId;
	private DebugLog dLog;
	private transient DbAdapter dbAdapter;
	private PIAccessController ac;
	private boolean isServerRequest = true;

    /** Convert a DataMapping obj with Name-Ids of elements as components
        to an AVL with Name-Value pair components using the Source/target DataSetDefinitions
        of the Processes as required.

    @param dataMap The DataMapping object consists of a vector of direction mapping source-target.
    @param srcProcInst Source Process Instance if mapping Source -> Target
    @param tgtProcDef Target Process Definition if mapping Source -> Target
    @param mapToSubProc Mapping from Source Process Instance to Target Sub Proc Process Definition if true.
    @return A NameValueStruct[] with components having target name-value(source value by evaluation) pairs.
    @exception ServerOperationFailed Error Occurred.
    @exception RemoteException Communication error.
   */
    public NameValueStruct[] resolveDataMapping(DataMapping dataMap,
        TWFProcessInstance srcProcInst,
        TWFProcessDefinition tgtProcDef,
		  boolean mapToSubProc
        )
        throws RemoteException, ServerOperationFailed {
        
        NameValueStruct[] retAVL = null;
        Vector dataMapElemList = dataMap.getDataMappingElements();
        String[] sourceNames = new String[dataMapElemList.size()];
        String[] targetNames = new String[dataMapElemList.size()];
        NameValueStruct[] sourceAVL = null;
        NameValueStruct[] targetAVL = null;
        DataSetDefinitionElementStruct[] sourceDataSetElems = null;
        DataSetDefinitionElementStruct[] targetDataSetElems = null;

        ServerOperationFailed sof = null;
        
        int i = 0;
        for (i = 0; i < dataMapElemList.size(); i++) {
            sourceNames[i] = ((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName;
            targetNames[i] = ((DataMappingElement) dataMapElemList.elementAt(i)).targetDataSetElementName;
        }
        TWFProcessDefinition srcProcDef = srcProcInst.getProcessDefinition();
        DataSetDefinitionStruct sourceDataSet = srcProcDef.getProcessDataSetDefinition();
        sourceDataSetElems = sourceDataSet.elements;

        DataSetDefinitionStruct targetDataSet = tgtProcDef.getProcessDataSetDefinition();
        targetDataSetElems = targetDataSet.elements;
		
		  // With no target elements this returns null before any name or type validation is done.
		  if ( targetDataSetElems.length == 0 )
		  	 return retAVL;
			  
        int j = 0;
		
		  // Mapping from a parent instance into a subprocess is strict. Both names of every
		  // mapping must exist, and their type codes must be equal, or error 10438 is thrown
		  // before any value is read.
		  if ( mapToSubProc )
		  {
				int srcDataElemType = 0;
				int trgtDataElemType = 0;
				for (i = 0; i < dataMapElemList.size(); i++) {					   
					 for (j = 0; j < sourceDataSetElems.length; j++) {
						  if (((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName.equals(sourceDataSetElems[j].name)) {
								srcDataElemType = sourceDataSetElems[j].type;
								break;
						  }	
					 }			  
					 // j reaches the array length only when the search loop ended without a break,
					 // that is, when the name is absent from the definition.
					 if ( j == sourceDataSetElems.length )
					 {
					     sof = new ServerOperationFailed(10438, "While mapping from Parent Process to SubProcess '" + 
										  ((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName + "' could not be found.");
					     dLog.prn(0, "resolveDataMapping: " + sof );
					     throw sof;						  
					 }
					 
					 for (j = 0; j < targetDataSetElems.length; j++) {
						  if (((DataMappingElement) dataMapElemList.elementAt(i)).targetDataSetElementName.equals(targetDataSetElems[j].name)) {
								trgtDataElemType = targetDataSetElems[j].type;
								break;
						  }
					 }
					 if ( j == targetDataSetElems.length )
					 {
					     sof = new ServerOperationFailed(10438, "While mapping from Parent Process to SubProcess '" + 
										  ((DataMappingElement) dataMapElemList.elementAt(i)).targetDataSetElementName + "' could not be found.");
					     dLog.prn(0, "resolveDataMapping: " + sof );
					     throw sof;
					 }
																		  
					 if (srcDataElemType != trgtDataElemType) {
					     sof = new ServerOperationFailed(10438, "While mapping from Parent Process to SubProcess '" + 
										  ((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName + "' source type " + DataSetTypesEnum.from_int(srcDataElemType).toString() + " does not match target " + DataSetTypesEnum.from_int(trgtDataElemType).toString());
					     dLog.prn(0, "resolveDataMapping: " + sof );
					     throw sof;
					 }
				}
				
				sourceAVL = srcProcInst.getProcessDataSetElements(sourceNames);		 
				boolean check = false;				
				Vector temp = new Vector();
				// Each mapping index j is also the index into sourceNames, targetNames and
				// dataMapElemList, which were filled in that same order. Only mappings flagged
				// fromSource are copied. The matching value is renamed in place to the target
				// name, so a later mapping with the same source name cannot match that entry
				// again.
				for (j=0 ; j<sourceNames.length;j++){
					 for(int k=0;k<sourceAVL.length;k++){
						  if(sourceAVL[k].name.equals(sourceNames[j])){
								if(((DataMappingElement) dataMapElemList.elementAt(j)).fromSource){
									 sourceAVL[k].name=targetNames[j];
									 temp.addElement(sourceAVL[k]);
									 check = true;
									 break;
								}
						  }		 
					 }			
				}
				
				retAVL= new NameValueStruct[temp.size()];
				for(int k=0;k<temp.size();k++){
					 retAVL[k]=(NameValueStruct)temp.elementAt(k);
				}
				// When no mapping was selected this returns null rather than an empty array, so
				// callers must handle both.
				if(check)
					 return retAVL;
				else
					 return null;
		  }	
		  else	
		  {
				// This is the reverse direction, so the roles of the names swap. Target names are
				// looked up in the source instance's definition and source names in the target
				// definition. A name that is not found raises no error here. The type variable
				// then keeps its value from the previous mapping, or 0 on the first.
				int srcDataElemType = 0;
				int trgtDataElemType = 0;
				
				for (i = 0; i < dataMapElemList.size(); i++) {
					 
					 for (j = 0; j < sourceDataSetElems.length; j++) {
						  if (((DataMappingElement) dataMapElemList.elementAt(i)).targetDataSetElementName.equals(sourceDataSetElems[j].name)) {
								srcDataElemType = sourceDataSetElems[j].type;
								break;
						  }
					 }
					 for (j = 0; j < targetDataSetElems.length; j++) {
						  if (((DataMappingElement) dataMapElemList.elementAt(i)).sourceDataSetElementName.equals(targetDataSetElems[j].name)) {
								trgtDataElemType = targetDataSetElems[j].type;
								break;
						  }
					 }
					 if (srcDataElemType != trgtDataElemType) {
					     sof = new ServerOperationFailed(10438, "Data mapping source type does not match target type.");
					     dLog.prn(0, "resolveDataMapping: " + sof );
					     throw sof;
					 }
				}	
				// Values are read from srcProcInst by target name and renamed to the source name,
				// only for mappings flagged fromTarget. For a mapping a -> b this returns the
				// value of b under the name a; the other branch returns the value of a under the
				// name b.
				sourceAVL = srcProcInst.getProcessDataSetElements(targetNames);
				Vector temp = new Vector();
				boolean check = false;
				for (j=0;j<targetNames.length;j++){
					 for(int k=0;k<sourceAVL.length;k++){
						  if(sourceAVL[k].name.equals(targetNames[j])){
								if(((DataMappingElement) dataMapElemList.elementAt(j)).fromTarget){
									 sourceAVL[k].name=sourceNames[j];
									 temp.addElement(sourceAVL[k]);
									 check = true;
									 break;
								}
						  }
					 }	 
				}	
				retAVL = new NameValueStruct[temp.size()];
				for(int k=0;k<temp.size();k++){
					 retAVL[k]=(NameValueStruct)temp.elementAt(k);
				}
				if(check)
					 return retAVL;
				else
					 return null;
		  }
    }
    
    private void deleteInstOfActTimerDef(long activityDefinitionId, long timerDefinitionId, ProcessInstanceTxn txn, String clientContext) throws ServerOperationFailed, RemoteException {
        if(DebugLog.TRACE_INF)
            dLog.prn("deleteInstanceOfActivityTimerDef(actDefId = " + activityDefinitionId + ", " +
                            "timerDefId = " + timerDefinitionId + " )");

		  // Delete those timers if present in the queue as well as in History table.
        // Get all the TimeInstances for this TimerDefId and MetatypeName "Activity".
        TimedEvent tEvt = null;
        // This collects every queued timed event for this timer definition whose producer is an
        // Activity. Entries are de-duplicated by timerInstanceId.
        Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
		  if(allTimedEvents != null){
			   while (allTimedEvents.hasMoreElements()) {
				   tEvt = (TimedEvent) allTimedEvents.nextElement();
				   if ((tEvt.timerDefinitionId == timerDefinitionId) &&
				   (tEvt.producerType == WFElement.METATYPE_ACTIVITY)) {
					  // Check if already in this list / vector.
					  boolean found = false;
					  Enumeration deletedEvents = deletedTimerInstanceQueue.elements();
					  while (deletedEvents.hasMoreElements()) {
						  TimedEvent temp = (TimedEvent) deletedEvents.nextElement();
						  if (tEvt.timerInstanceId ==  temp.timerInstanceId) {
							  found = true;
							  break;
						  }
					  }
					  if (!found) {
						  deletedTimerInstanceQueue.append(tEvt);
					  }
				   }
			   }
		  }
		  else					  
		  		if (DebugLog.TRACE_INF)
		  			dLog.prn("No entries in TimedEventsQueue");

        // Get Activity Instance Id.
        long actInstId = 0;
        // This takes the first activity with the given definition id. actInstId stays 0 if none
        // matches.
        for (int i = 0 ; i < txn.procInstStruct.activities.length; i ++) {
            if (txn.procInstStruct.activities[i].activityDefinitionId == activityDefinitionId) {
                actInstId = txn.procInstStruct.activities[i].activityInstanceId;
                break;
            }
        }

        HistoryStruct[] hs = null;
        hs = getOutStandingEvents(clientContext);
        DbConnection dbConnection = null;
        try {
            dbConnection = dbAdapter.getConnection();
            // Only "__TimerEvent" history entries consumed by this activity instance are staged.
            // Their producerId is a timer instance id, which is loaded to compare its definition
            // id.
            for (int i=0; i<hs.length; i++) {
                // Check for event type and Activity / Instance.
                if (hs[i].eventType.equals("__TimerEvent") && hs[i].consumerType.equals(WFElement.METATYPE_ACTIVITY) &&
                    hs[i].consumerId == actInstId) {
                    // Check for TimerInstance for TimerInstanceId = historyEvent.producerId.
                    TimerInstanceStruct tis = dbConnection.getTimerInstance(hs[i].producerId);
                    if (tis.timerDefinitionId == timerDefinitionId) {
                        deletedHistoryEventIds.append(new Long(hs[i].historyId));
                    }
                }
            }
        } catch (Exception e) {
            // A ServerOperationFailed is rethrown unchanged, and any other exception is wrapped as
            // 10433. The wrapper is logged in both cases.
            ServerOperationFailed sof = new ServerOperationFailed(10433, e);
            dLog.prn(0, "deleteInstOfActTimerDef: " + sof );
            		if(e instanceof ServerOperationFailed)
            			throw (ServerOperationFailed) e;
            		else
             		throw sof;
        } finally {
            if (dbConnection != null) {
                try {
                    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
                    dbConnection = null;
                } catch (Exception db) {
                    // An exception thrown here from finally replaces any exception already leaving
                    // the try block.
                    ServerOperationFailed sof = new ServerOperationFailed(10434, db);
                    dLog.prn(0, "deleteInstOfActTimerDef: " + sof );
                    throw sof;
                }
            }
        }
    }

    private void deleteTimerInstance(long timerInstanceId, String clientContext) throws ServerOperationFailed, RemoteException {
        if(DebugLog.TRACE_INF)
            dLog.prn("deleteTimerInstance(timerInstanceId = " + timerInstanceId + " )");

        // Timer deletion is allowed only while the instance is locked for edit (10199) and a write
        // transaction exists for the client (10006).
        if (ac.unLockedForEdit()) {
            ServerOperationFailed sof = new ServerOperationFailed(10199, "deleteTimerInstance");
            dLog.prn(0, "deleteTimerInstance: " + sof );
            throw sof;
        }

        ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn) ac.getTxnForWriteOp(clientContext)) == null) {
            ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, "deleteTimerInstance: " + sof );
            throw sof;
        }

        // Check if already deleted from the TimerEvent queue.
        TimedEvent tEvt = null;
		Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
		// With no queued timed events this returns early. Nothing is then added to
		// deletedHistoryEventIds and processStructureModified stays unset.
		if(allTimedEvents == null) {
	        if(DebugLog.TRACE_INF)
	          	dLog.prn("No entries in TimedEventsQueue");
    	    return;
		}
        while (allTimedEvents.hasMoreElements()) {
            tEvt = (TimedEvent) allTimedEvents.nextElement();

            if (tEvt.timerInstanceId == timerInstanceId) {

                // Check if timer instance is already deleted.
                boolean found = false;
                // The queue is created lazily here because it is only set up by edit().
                // deleteInstOfActTimerDef has no such null check.
                if (deletedTimerInstanceQueue != null) {
                    Enumeration deletedEvents = deletedTimerInstanceQueue.elements();
            while (deletedEvents.hasMoreElements()) {
                        TimedEvent temp = (TimedEvent) deletedEvents.nextElement();
                        if (tEvt.timerInstanceId == temp.timerInstanceId) {
                            found = true;
                    if (DebugLog.TRACE_INF)
                        dLog.prn("Timer Instance already deleted, id: "  + tEvt.timerInstanceId);
                            break;
                    }
                }
                }
                if (!found) {
                    if (deletedTimerInstanceQueue == null)
                        deletedTimerInstanceQueue = new Queue();
                    deletedTimerInstanceQueue.append(tEvt);
                }
            }
        }

        // Get the corresponding HistoryId and append that to the deletedHistoryEventIds queue.
        // Get out standing Events.
        HistoryStruct[] hs = getOutStandingEvents(clientContext);
        for (int i = 0; i < hs.length; i++) {
            // History events are matched on producerId alone, without checking the event type or
            // consumer.
            if (hs[i].producerId == timerInstanceId) {
                // Append to the deletedHistoryEventIds.
                deletedHistoryEventIds.append(new Long(hs[i].historyId));
            }
        }
        // Deletions are only staged in the two queues. This flag marks the write transaction as
        // having a structural change.
        txn.processStructureModified = true;
    }


    /*
     * access control
     */

   /**
    * Determine if the token user has access permission to this Process Instance.
    *
    * @param name token User name.
    * @return true if token user has access permission, false if not.
    * @exception ServerOperationFailed Error occured.
    * @exception RemoteException communication error.
    */
    public boolean hasAccessPermission(String name) throws RemoteException, ServerOperationFailed {
        if (isOwnerOrAssignee(name))
            return true;

        // In state 3 the initiator also has access, compared without regard to case.
        if ((getState() == 3L) &&
            (getInitiator().equalsIgnoreCase(name)))
            return true;

        String owners[];
        int i = 0;
		  ServerEnvServices svcs = this.svcs;
        // Members of the admin role always have access, compared without regard to case.
        owners = getMembers(SystemEnvironment.vTWFAdminRole);
        for (i = 0; i < owners.length; i++) {
            if (owners[i].equalsIgnoreCase(name))
                return true;
        }

        return false;
    }

    /**
     * Methods to support enactment transactions
     */

   /**
    * Returns the enactment transaction of this Process Instance from the access controller.
    *
    * @return TWFTransaction
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public TWFTransaction getTxnForEnactment() throws RemoteException, ServerOperationFailed
    {
        return ac.getTxnForEnactment();
    }

   /**
    * Get the current read transaction for this process instance.
    *
    * @return TWFTransaction current read transaction.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public TWFTransaction getTxnForReadOp() throws RemoteException, ServerOperationFailed {
        return ac.getTxnForReadOp();
    }

   /**
    * Set the current read transaction for this process instance.
    *
    * @param readTxn current read transaction.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public void setTxnForReadOp(TWFTransaction readTxn) throws RemoteException, ServerOperationFailed {
        ac.setReadTxn(readTxn);
    }

   /**
    * Lock this ProcessInstance for enactment through the access controller.
    *
    * @return result of the access controller's lock.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public boolean lockForEnactment( ) throws RemoteException, ServerOperationFailed
    {
      return ac.lockForEnactment( );
    }

   /**
    * Lock this ProcessInstance for enactment in the given client context
    * through the access controller.
    *
    * @param _context client context.
    * @return result of the access controller's lock.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public boolean lockForEnactment(String _context) throws RemoteException, ServerOperationFailed
    {
      return ac.lockForEnactment(_context );
    }

   /**
    * release the lock for enactment
    *
    * @return result of the access controller's unlock.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public boolean unlockForEnactment( ) throws RemoteException, ServerOperationFailed
    {
      return ac.unlockForEnactment();
    }

   /**
    * Checks whether name is in the adminRole. (Without regard to this process instance)
    *
    * @param name name of the user in whose context the role is checked.
    * @return boolean.
    * @exception RemoteException communication error.
    * @exception ServerOperationFailed Error Occurred.
    */
    public boolean isAdminUser(String name) throws RemoteException, ServerOperationFailed {
        String adminUsers[];
        boolean flg = false;
        int i;
        ServerEnvServices svcs = this.svcs;
        adminUsers = getMembers(SystemEnvironment.vTWFAdminRole);
        // A null or empty admin role yields false. The loop does not stop at a match, but the
        // result is the same.
        if ((adminUsers == null) || (adminUsers.length <= 0))
            return flg;
        for (i = 0; i < adminUsers.length; i++) {
            if (adminUsers[i].equalsIgnoreCase(name))
                flg = true;
        }
        return flg;
    }

     /**
  * Push it to the edit mode. So locks it so that nobody else works
  * with it.
  * @param clientContext Client context from which we have identification
  * information such as loginname.
  * @param editProcessDef If set to true will allow editing the Process Definition as well.
  * @exception ServerOperationFailed Error in call remote
  * @exception RemoteException Server Exception
  * @return Sequence Id of the current state of process instance.
  */
    public int edit(String clientContext, boolean editProcessDef) throws RemoteException, ServerOperationFailed
    {
        if(DebugLog.TRACE_INF)
            dLog.prn("edit(clientContext, isServerRequest = " + isServerRequest + " )");

		  String ownerAssignee = this.svcs.au.getClientLoginNameFromContext(clientContext);
		  ServerEnvServices svcs = this.svcs;
		  // With the security switch on, only a listed owner may edit (10504). Otherwise an owner,
		  // an accepted assignee or an admin-role member may edit (10505). All name comparisons
		  // ignore case.
		  if(SystemEnvironment.vSecuritySwitch)
		  {
			  String[] owners = this.getOwners();
			  boolean isOwner = false;
			  for(int i = 0; i < owners.length; i++)
			  {
				  if(ownerAssignee.equalsIgnoreCase(owners[i]))
				  {
					  isOwner = true;
					  break;
				  }
			  }
			  if(!isOwner)
			  {
				  	ServerOperationFailed sof = new ServerOperationFailed(10504, ownerAssignee);
	                dLog.prn(0, "edit: " + sof );
	                throw sof;
			  }
		  }
		  else
		  {
			  if((!isOwnerOrAcceptedAssignee(ownerAssignee)) && (!isAdminUser(ownerAssignee)))
			  {
		  			ServerOperationFailed sof = new ServerOperationFailed(10505, ownerAssignee);
		  			dLog.prn(0, "edit: " + sof );
		  			throw sof;
			  }
		  }
        //Take a lock for edit to work.
        ac.lockForEdit(clientContext, "edit");

        int notifySeqId = 0;
        // Get the allDetails of the process Instance & initialise the deleted timer and history queues.
        ProcessInstanceStruct pis = null;
        pis = getAllDetails(clientContext);
        if (pis.state == ProcessInstanceStatesEnum.PisSuspend.value()) {
        	ServerOperationFailed sof = new ServerOperationFailed(10035, "suspended Process cannot be edited");
        	dLog.prn(0, "edit: " + sof );
        	throw sof;
      	}
      	
        try{
     	   if(editProcessDef)
     		   procDef.editForProcessInstance(clientContext);
          // Fresh queues discard any deletions staged in an earlier edit session.
          deletedTimerInstanceQueue = new Queue();
        	deletedHistoryEventIds = new Queue();
        	
		   ProcessInstanceTxn txn1 = null;
		   // The Lock notification needs the read transaction's label, owners, state and priority.
		   // Without that transaction this fails with 10005, which the catch wraps as 10072.
		   if ((txn1 = (ProcessInstanceTxn) ac.getTxnForReadOp(clientContext)) == null) {
		   		ServerOperationFailed sof = new ServerOperationFailed(10005);
		   		throw sof;
		   }

	    	 NotificationInfo ni = new NotificationInfo();
			 PINotificationData nd = new PINotificationData();
			 nd.eventType = NotificationTypeEnum.Lock.value();
			 nd.eventClass = NotificationClassEnum.ProcessInstance.value();
			 nd.procInstId = procInstId;
			 nd.procInstLabel = txn1.procInstStruct.label;
			 nd.procInstOwner = txn1.commaSeparatedOwners;
			 nd.procInstState = txn1.procInstStruct.state;
			 nd.priority = txn1.procInstStruct.priority;
			 ni.data = nd;
			 ni.serializedData = new byte[0];
			 ni.serializedData = PINotificationData.convertToByteArray(nd);
	      	 svcs.nm.push(ni);
	      	 
         	// Return the current transaction sequence id.
			   notifySeqId = pis.sequenceId;
			   return notifySeqId;
        }
        catch(Exception e){
		  // Rollback cancels both the definition edit and the instance edit, even when
		  // editProcessDef was false. A failure while cancelling is only logged, so the unlock
		  // below still runs.
		  try {
			   procDef.cancel(clientContext);
			   ac.cancelEdit(clientContext);
		  } catch (Exception e1) {
			   dLog.prn(0,"edit: " + e1);

		  }
		  ac.unlockForEdit();
		  // Every exception from the try, including a ServerOperationFailed, is rethrown wrapped
		  // as 10072.
		  ServerOperationFailed sof = new ServerOperationFailed(10072, e);
		  dLog.prn(0, "edit: " + sof );
		  throw sof;
        }
		  
    }
    
}
