package com.belnonex.iflow.server.impl.instancesimpl;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerStatusAtt;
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
import java.util.Hashtable;

/**
 * TWFProcessInstanceImpl is the server implementation of the TWFProcessInstance.
 */
public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable
{
    private ObjectIDFactory dbObjectIDFactory;
    /**
     * Transient fields are not serialized, so after deserialization dbAdapter is null until
     * reassigned.
     */
    private transient DbAdapter dbAdapter;
    
    private PIAccessController ac;
    private DebugLog dLog;

    // associated process instance id in the DB
    private long procInstId;
    private TWFProcessDefinition procDef;

    /**
     * timed events of deleted timer instances; these timers are
     * left out of the timer lists
     */
    private Queue deletedTimerInstanceQueue = null;

    /**
     * ids (Longs) of deleted history events; these events are
     * left out of the timer lists
     */
    private Queue deletedHistoryEventIds = null;

    /**
     * Reference to <code>ServerEnvServices</code> instance.
     */
    transient private ServerEnvServices svcs;

    /**
     * Get all the timers for this process
     */
    public TimerStatusAtt[] getProcessTimers(String pClientContext)
	throws RemoteException, ServerOperationFailed {

	if (DebugLog.TRACE_INF) dLog.prn("getProcessTimers()");
		
        TimerStatusAtt[] resultTS = null;
        Hashtable timerTable = new Hashtable();
		
	// collect the timer events among the outstanding history events

	TimedEvent tEvt = null;
	DbConnection dbConnection = null;
		
	try {
	    HistoryStruct[] hs = getOutStandingEvents(pClientContext);

	    // get a database connection
	    dbConnection = dbAdapter.getConnection();

	    for (int i = 0; i < hs.length; i++)
		{
		    // if it's a timer event
		    if (hs[i].eventType.equals("__TimerEvent"))
			{
			    TimerStatusAtt ts = new TimerStatusAtt();
			    ts.timerInstanceId = hs[i].producerId;
								
			    TimerInstanceStruct tis = dbConnection.getTimerInstance(ts.timerInstanceId);
			    // todo: add expiration time of timer

			    ProcessTimerDefinitionStruct ptds = null;
			   
			    {
				ptds = procDef.getProcessTimerDefinition(tis.timerDefinitionId, pClientContext);
				ts.timerDefinitionId = ptds.timerDefinitionId;
			    }
												
			    ts.sourceType = hs[i].consumerType;
			    ts.sourceId = hs[i].consumerId;
			    ts.description = ptds.description;
			    ts.label = ptds.label;
								
			    // check if this has been deleted
			    boolean deleted = false;
			    Enumeration deletedIdEnum;
                if (deletedHistoryEventIds != null) {
                    deletedIdEnum = deletedHistoryEventIds.elements();
                    while (deletedIdEnum.hasMoreElements()) {
                        if (hs[i].historyId == ((Long)deletedIdEnum.nextElement()).longValue()) {
                            //found : is deleted
                            deleted = true;
                        }
                    }
                }
								
			    if (!deleted) {
				// Keyed by timer instance id, so one timer instance appears at most once in the
				// result, however many history events name it.
				timerTable.put(new Long(ts.timerInstanceId), ts);
			    }
			}
		}
			
	    // Scheduled timers are read second, so an entry for a timer instance already taken from
	    // the history replaces the earlier one in timerTable. That later entry also carries
	    // expirationTime, which the history-derived entries leave unset.
	    Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
	    // When the timer service has no timed events, only the timers found among the outstanding
	    // history events are returned.
	    if (allTimedEvents == null) 
		{
		    TimerStatusAtt[] ts = new TimerStatusAtt[timerTable.size()];
		    // put all the values of the timerTable into our array
		    Enumeration timerEnum = timerTable.elements();
		    int count = 0;
		    while (timerEnum.hasMoreElements()) 
			{
			    ts[count] = (TimerStatusAtt)timerEnum.nextElement();
			    count++;
			}
		    return ts;
		}
			
	    Queue timerEventQueueTemp=new Queue();
	    boolean deleted = false;
	    Enumeration deletedEnum;
		
	    while (allTimedEvents.hasMoreElements())
		{
		    tEvt = (TimedEvent)allTimedEvents.nextElement();
				
		    // getAllTimedEvents lists timed events of every process, so only process-level timers
		    // belonging to this instance are kept.
		    if (tEvt.producerType.equals(WFElement.METATYPE_PROCESS))
			if (tEvt.processInstanceId == procInstId)
			    {
				timerEventQueueTemp.append(tEvt);
				// convert TimedEvent into TimerStatusAtt
				TimerStatusAtt ts = new TimerStatusAtt();
				ts.timerInstanceId = tEvt.timerInstanceId;
				
				ProcessTimerDefinitionStruct ptds = null;					   
				ptds = procDef.getProcessTimerDefinition(tEvt.timerDefinitionId, pClientContext);
				ts.timerDefinitionId = tEvt.timerDefinitionId;
				
				ts.expirationTime = tEvt.realTimeInMillis;
				ts.sourceType = tEvt.producerType;
				ts.sourceId = tEvt.producerId;
				ts.description = ptds.description;
				ts.label = ptds.label;
														
				// check if this has been deleted
				deleted = false;
                // A null queue means nothing has been deleted yet. Scheduled timers are matched by
                // timer instance id, while history events above are matched by history id.
                if (deletedTimerInstanceQueue != null) {
                    deletedEnum = deletedTimerInstanceQueue.elements();
                    while (deletedEnum.hasMoreElements()) {
                        // found : is deleted
                        if (tEvt.timerInstanceId == ((TimedEvent)deletedEnum.nextElement()).timerInstanceId) {
                            deleted = true;
                        }
                    }
                }
				
				// put into the hashtable
				if (!deleted) {
				    timerTable.put(new Long(ts.timerInstanceId), ts);
				}
			    }
		}

	    // Hashtable gives no iteration order, so the order of the returned timers is unspecified.
	    resultTS = new TimerStatusAtt[timerTable.size()];
	    // put all the values of the timerTable into our array
	    Enumeration timerEnum = timerTable.elements();
	    int count = 0;
	    while (timerEnum.hasMoreElements()) 
		{
		    resultTS[count] = (TimerStatusAtt)timerEnum.nextElement();
		    count++;
		}
	    return resultTS;
	}
        catch(Exception e)
	{
	    ServerOperationFailed sof = new ServerOperationFailed(10432, e);
	    dLog.prn(0,"getProcessTimers: "+sof);
	    // A ServerOperationFailed keeps its own code. Any other exception is wrapped with code
	    // 10432.
	    if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
	}
        finally
	{
            if (dbConnection != null)
		{
		    // release the connection
		    try 
			{
			    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
			    dbConnection = null;
			}
		    catch (Exception ex)
			{
			    // A throw from finally replaces both the pending return value and any exception
			    // from the try block, so a release failure always surfaces as 10434.
			    ServerOperationFailed sof = new ServerOperationFailed(10434, ex);
			    dLog.prn(0,"getProcessTimers: "+sof);
			    throw sof;
			}
		}
	}
    }
	
    /**
     * deletes an activity timer definition and its timer instances.
     *
     * @exception RemoteException
     * @exception ServerOperationFailed
     *			<UL>
     * 				<LI> 10199 if the process is not locked for edit
     * 				<LI> 10006 if no write transaction is available
     *       		</UL>.
     */
    public void deleteActivityTimer(long activityDefinitionId, long timerDefinitionId, String pClientContext)
	throws RemoteException, ServerOperationFailed
    {
	if (DebugLog.TRACE_INF) dLog.prn("deleteActivityTimer(activityDefinitionId = "+activityDefinitionId+", timerDefinitionId = "+timerDefinitionId+" )");
		
	// requires the process to be locked for edit
	if (ac.unLockedForEdit())
	    {
		ServerOperationFailed sof = new ServerOperationFailed(10199, "deleteActivityTimer");
		dLog.prn(0,"deleteActivityTimer: "+sof);
		throw sof;
	    }
		
	// get the write transaction
	ProcessInstanceTxn txn = null;
	if ((txn =(ProcessInstanceTxn)ac.getTxnForWriteOp(pClientContext)) == null)
	    {
		ServerOperationFailed sof = new ServerOperationFailed(10006);
		dLog.prn(0,"deleteActivityTimer: "+sof);
		throw sof;
	    }
		
	// delete the timer definition from the process definition
	procDef.deleteActivityTimerDefinition(activityDefinitionId, timerDefinitionId, pClientContext);
				
	// delete the instances of this timer definition
	deleteInstOfActTimerDef(activityDefinitionId,timerDefinitionId,txn, pClientContext);
	// Set only after both deletions have returned without throwing.
	txn.processStructureModified = true;
    }

    /**
     * get all timer status for an activity instance
     * 
     * <OL>
     * <LI> does NOT require a txn
     * <LI> does NOT set txn modification bit
     * </OL>
     */
	public TimerStatusAtt[] getActivityTimers(long activityInstanceId, String pClientContext) 
		throws RemoteException, ServerOperationFailed {
	
		if (DebugLog.TRACE_INF) dLog.prn("getActivityTimers(activityInstanceId = "+activityInstanceId+" )");
	
		// NO changes so no transaction for writing nor reading required
      
        TimerStatusAtt[] resultTS = null;
		// resolve activityInstanceID to ActivityID
		ActivityInstanceStruct ais = null;
		ais = getActivityInstance(activityInstanceId);

        procDef.getActivityDefinition(ais.activityDefinitionId);

        Hashtable timerTable = new Hashtable();
		
		DbConnection dbConnection = null;
	try {
	    boolean deleted = false;
	    Enumeration deletedIdEnum;
	    Enumeration deletedEnum;
	    dbConnection = dbAdapter.getConnection();
	    // get all history events of this process 
	    HistoryStruct[] hs = dbConnection.getProcessHistory(procInstId);
    
	    // scan all events for consume type activity, and 
	    // locate a timer event for the specified activity
	    for (int i=0; i < hs.length; i++)
		{
		    // if it's a timer event
		    if (hs[i].eventType.equals("__TimerEvent") &&
			hs[i].consumerType.equals(WFElement.METATYPE_ACTIVITY) &&
			hs[i].consumerId == activityInstanceId)
			{
			
			    // get TimerInstanceStruct for our purpose
			    TimerInstanceStruct tis = dbConnection.getTimerInstance(hs[i].producerId);
								
			    // Here the timer definition is read from the database. The scheduled-event loop
			    // below reads it through procDef instead.
			    ActivityTimerDefinitionStruct atds = dbConnection.getActivityTimerDefinition(tis.timerDefinitionId);

			    // skip due date timers
			    if (!atds.isDueDate)
				{
				    TimerStatusAtt ts = new TimerStatusAtt();
				    ts.timerInstanceId = hs[i].producerId;
				    ts.timerDefinitionId = atds.timerDefinitionId;
				    ts.sourceType = hs[i].consumerType;
				    ts.sourceId = hs[i].consumerId;
				    ts.description = atds.description;
				    ts.label = atds.label;
				    ts.expirationTime = tis.realTimeInMillis;
									
				    // check if this has been deleted
				    deleted = false;
                    if (deletedHistoryEventIds != null) {
                        deletedIdEnum = deletedHistoryEventIds.elements();
                        while (deletedIdEnum.hasMoreElements()) {
                            //found : is deleted
                            if (hs[i].historyId==((Long)deletedIdEnum.nextElement()).longValue()) {
                                deleted = true;
                            }
                        }
                    }
				
				    // put into the hashtable
				    if (!deleted) {
					timerTable.put(new Long(ts.timerInstanceId), ts);
				    }
				}
			}
		}

	    // same procedure for the scheduled timed events of the activity
	    Enumeration allActivityTimedEvents = svcs.te.getAllActivityTimedEvents(activityInstanceId);				
	    if (allActivityTimedEvents == null) 
		{
		    TimerStatusAtt[] ts = new TimerStatusAtt[timerTable.size()];
		    // put all the values of the timerTable into our array
		    Enumeration timerEnum = timerTable.elements();
		    int count = 0;
		    while (timerEnum.hasMoreElements()) 
			{
			    ts[count++] = (TimerStatusAtt)timerEnum.nextElement();
			}
		    return ts;
		}
			
	    int count = 0;
    
	    TimedEvent tEvt;
				
	    while (allActivityTimedEvents.hasMoreElements())
		{
		    tEvt = (TimedEvent)allActivityTimedEvents.nextElement();
		    // The events come from a per-activity lookup, but process instance, producer type and
		    // producer id are still checked before one is reported.
		    if ((tEvt.processInstanceId == procInstId) &&
			tEvt.producerType.equals(WFElement.METATYPE_ACTIVITY) &&
			tEvt.producerId == activityInstanceId)
			{
			    ActivityTimerDefinitionStruct atds = procDef.getActivityTimerDefinition(ais.activityDefinitionId, 
												    tEvt.timerDefinitionId,
                                                                                                    pClientContext);
			    if (!atds.isDueDate)
				{
				    TimerStatusAtt ts = new TimerStatusAtt();
				    ts.timerInstanceId = tEvt.timerInstanceId;
				    ts.timerDefinitionId = tEvt.timerDefinitionId;
				    ts.expirationTime = tEvt.realTimeInMillis;
				    ts.sourceType = tEvt.producerType;
				    ts.sourceId = tEvt.producerId;
				    ts.description = atds.description;
				    ts.label = atds.label;
						
				    // check if this has been deleted
				    deleted = false;
                    // Scheduled events are matched against deleted timer instances, while history
                    // events above are matched against deleted history ids.
                    if (deletedTimerInstanceQueue != null) {
                        deletedEnum = deletedTimerInstanceQueue.elements();
                        while (deletedEnum.hasMoreElements()) {
                            // found : is deleted
                            if (tEvt.timerInstanceId == ((TimedEvent)deletedEnum.nextElement()).timerInstanceId) {
                                deleted = true;
                            }
                        }
                    }
								
				    // put into the hashtable
				    if (!deleted) {
					timerTable.put(new Long(ts.timerInstanceId), ts);
				    }
				}
			}
		}
		
	    resultTS = new TimerStatusAtt[timerTable.size()];
																								
	    // put all the values of the timerTable into our array
	    Enumeration timerEnum = timerTable.elements();
	    count = 0;
	    while (timerEnum.hasMoreElements()) 
		{
		    resultTS[count] = (TimerStatusAtt)timerEnum.nextElement();
		    count++;
		}
	    return resultTS;
	}
        catch(Exception e)
	{
	    // Same wrapping as in getProcessTimers, but with code 10454. A release failure in finally
	    // still overrides with 10434.
	    ServerOperationFailed sof = new ServerOperationFailed(10454, e);
	    dLog.prn(0,"getActivityTimers: "+sof);
	    if(e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
	}
        finally
	{
            if (dbConnection != null)
		{
		    // release the connection
		    try 
			{
			    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
			    dbConnection = null;
			}
		    catch (Exception ex)
			{
			    ServerOperationFailed sof = new ServerOperationFailed(10434, ex);
			    dLog.prn(0,"getActivityTimers: "+sof);
			    throw sof;
			}
		}
	}
    }

    /**
     * deletes a process timer instance.
     */
    public void deleteProcessTimerInstance(long timerInstanceId, String pClientContext)
	throws RemoteException, ServerOperationFailed
    {
	if (DebugLog.TRACE_INF) dLog.prn("deleteProcessTimerInstance(timerInstanceId = "+timerInstanceId+" )");
		
	// delete the timer instance
	deleteTimerInstance(timerInstanceId, pClientContext);
    }

    /**
     * returns the process definition of this process instance
     */
    public TWFProcessDefinition getProcessDefinition() 
	throws RemoteException, ServerOperationFailed
    {
	if (DebugLog.TRACE_INF) dLog.prn("getProcessDefinition()");
		
	return procDef;
    }

    /**
     * returns TWFElementTypeEnum.ProcessInstanceElement
     * and thus enables the client to decide that this is
     * a process instance
     */
    public TWFElementTypeEnum getTWFElementType() 
	throws RemoteException
    {
	return TWFElementTypeEnum.ProcessInstanceElement;
    }

    /**
     * returns the id of this process instance
     */
    public long getTWFElementId() 
	throws RemoteException
    {
	return procInstId;
    }


    /**
     * returns the state of this TWFProcessInstance
     *
     * @return the ProcessInstanceStatesEnum value of the state
     */
    public long getState() 
	throws RemoteException, ServerOperationFailed
    {
	if (DebugLog.TRACE_INF) dLog.prn("getState()");
		
	// Always uses the read transaction without a client context.
	ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
	return txn.procInstStruct.state;
    }

    /**
     * starts the process instance by writing and handling a start event
     *
     * @throws RemoteException
     * @throws ServerOperationFailed
     *
     */

	private void start(String pClientContext, boolean pIsInternalRequest) 
		throws RemoteException, ServerOperationFailed {
	
		if (DebugLog.TRACE_INF) dLog.prn("start()");
		
		ProcessInstanceTxn txn = null;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
		TWFEvent evt = null;
        EventSet enactmentResult = null;
	
		// Called outside the try block, so a failure to lock propagates directly without the
		// unlock and error marking below.
		ac.lockForEdit(pClientContext, "start");
        try	{
			// Internal requests have no client context, so both process instance and definition
			// transactions are fetched without one.
			if (!pIsInternalRequest) {
				txn = (ProcessInstanceTxn)ac.getTxnForReadOp(pClientContext);
			} else {
				// internal: no client context
				txn = (ProcessInstanceTxn)ac.getTxnForReadOp();
			}
			if (txn == null)
			{
                ServerOperationFailed sof = new ServerOperationFailed(10005);
                throw sof;
			}
			// A second start of a running instance is refused with 10011. 10011 is also used when
			// the process type cannot be resolved.
			if (txn.procInstStruct.state == ProcessInstanceStatesEnum.PisRunning.value()) {
				ServerOperationFailed sof = new ServerOperationFailed(10011);
				throw sof;
			}
	
			ProcessDefinitionTxn procDefTxn = null;	
			if (!pIsInternalRequest) {
				procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(pClientContext);
			} else {
				procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(null);
			}	

			ProcessType procType = null;
			if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
				ServerOperationFailed sof = new ServerOperationFailed(10011, "Could not get process Type object");
				throw sof;
			}
										
	    	// create TWFEvent object
	    	evt = new TWFEvent();
	    	
	    	// set properties of the event object
	    	evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
			// Start
			evt.eventType="__Start";
			evt.eventCode= HistoryEventCodeEnum.Start.value();
	    	evt.eventData = WFElement.DEFAULT_BINARY_DATA;
	    	evt.timeStamp = new Date().getTime();
			if (!pIsInternalRequest) {
				evt.responsible = svcs.au.getClientLoginNameFromContext(pClientContext);
			} else {
				// internal: the initiator is responsible
				evt.responsible = txn.procInstStruct.initiator;
			}
	    	evt.isHandled = 0;
	    	
	    	evt.producerType = WFElement.METATYPE_PROCESS;
	    	evt.producerId = procInstId;
	    	
	    	evt.consumerType = WFElement.METATYPE_PROCESS;
	    	evt.consumerId = procInstId;
	    	evt.processInstanceId = procInstId;
	    	
	    	// update the DB object of the event and write it to the database
	    	evt.updateDBObj();

            dbConnection = ServerEnvServices.dbAdapter.getConnection();
        	// The start event is written before the transaction begins, so the row stays even when
        	// handleEvent is rolled back. That is why the catch block marks it with an error.
        	dbConnection.createHistory(evt.getDBObj());

            // now start our process
            dbConnection.beginTransaction();
            transactionIsOn = true;
            // enactmentResult is assigned only if handleEvent returns. On any earlier failure it
            // is still null when posted in finally.
            enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
        }
        catch(Exception e)	{
            if (dbConnection != null)
            {
                if (transactionIsOn)
                {
                    try
                    {
						dLog.prn(0,"start: rolling back for "+e);
                        // A rollback failure is only logged, so the original exception is the one
                        // rethrown.
                        dbConnection.rollbackTransaction();
                    }
                    catch (Exception ex)
                    {
                        dLog.prn(0,"start: "+ex);
                    }
                }
            }

		    // mark event as erroneous so that we don't try to process it
		    // again and again
		    if (evt != null && dbConnection != null)
		    {
			    markEventWithError(evt, e.getMessage(), dbConnection);
		    }

		// The lock is released here and checked again in finally. The isLockedForEdit guard keeps
		// the second unlock from running.
		if (ac.isLockedForEdit()) ac.unlockForEdit(pClientContext);
		ServerOperationFailed sof = new ServerOperationFailed(10013, e);
		dLog.prn(0,"start: "+sof);
		if(e instanceof ServerOperationFailed)
                    throw (ServerOperationFailed)e;
                else
                    throw sof;
        }
	finally	{
                // Cleanup and unlock run before post, so the outstanding events are posted with
                // the connection and edit lock already released.
                cleanUpDBConnection(dbConnection, "start");
		if (ac.isLockedForEdit()) ac.unlockForEdit(pClientContext);
				
		// post the outstanding events
		post(enactmentResult);
	}
    }

}
