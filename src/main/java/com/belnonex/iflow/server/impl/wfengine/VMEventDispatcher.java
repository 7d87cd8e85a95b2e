/*
 * Runs as a thread that sends VMEvents from the shared queue svcs.fe.cvQueue to the event log
 * server through an EventLogClient. On the first successful connection it replays stored History
 * rows, starting from the server's latest known event, and writes one VMEvent per row whose
 * process definition is published. A connection failure marks the server as down, keeps the unsent
 * event and sleeps, and the next pass builds a new client. Any other event log failure writes a
 * terminating History record and hands the event to the process type. All dispatchers share their
 * static state and serialize on one lock.
 */
package com.belnonex.iflow.server.impl.wfengine;

import com.ralremex.eventlog.EventLogClient;
import com.ralremex.eventlog.EventLogConnectionException;
import com.ralremex.eventlog.EventLogException;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.VMEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.util.Date;

public class VMEventDispatcher extends Thread {
	
	private DebugLog	dLog;
    private DbConnection dbConnection = null;
    
    private EventLogClient elClient;
    /**
     * Static, so a connection failure in any dispatcher makes every dispatcher rebuild its client
     * on its next pass.
     */
    private static boolean isVMServerAlive = false;
    /**
     * Static, so history replay runs once for all dispatchers; it is read and set only while
     * holding lock.
     */
    private static boolean loaded = false;
    /**
     * Used only as a monitor; it serializes replay, queue removal and writing across all
     * dispatchers.
     */
    private static Boolean lock = new Boolean(false);
    /**
     * Assigned by every constructor call, so all instances use the services passed most recently.
     */
    private static ServerEnvServices svcs;
    
    /**
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
    	if (DebugLog.TRACE_INF) dLog.prn("run()");
        VMEvent event = null;
        
        // Counts connection failures since the last successful reconnect. With sleepCount 11,
        // failures 0 to 10 each sleep 60000 ms and the twelfth failure onward sleeps 600000 ms.
        int exceptionCount = 0;
        int sleepCount = 11;
        // Set to true only while loadEvents runs, so the catch block can tell a replay failure
        // from a live write failure.
        boolean replaying = false;
        while (true)
        {
            try
            {
                replaying = false;
                // Set false by a connection failure, so the next pass builds a new client before
                // writing again; a dispatcher without a client of its own also builds one.
                if (! isVMServerAlive || elClient == null)
                {
                    elClient = new EventLogClient(SystemEnvironment.vAnalyticsServerName, SystemEnvironment.vAnalyticsServerPort);
                    // The returned id is where replay starts; loadEvents treats 0 as meaning that
                    // no prior event exists.
                    long historyId =  elClient.getLatestEventId(SystemEnvironment.vTWFServerName);
                    ServerOperationFailed sof = new ServerOperationFailed(21012);
                    sof.setParam(0, SystemEnvironment.vAnalyticsServerName);
                    sof.setParam(1, SystemEnvironment.vAnalyticsServerPort);
                    dLog.prn(-1, sof.getMessage());
                    // This flag is set before replay. If replay then fails with a non-connection
                    // error, loaded stays false, and this block is not entered again until a
                    // connection failure clears the flag.
                    isVMServerAlive = true;
                    
                    synchronized (lock)
                    {
                        // Checked under the lock, so only one dispatcher replays while the others
                        // wait on the lock until it finishes.
                        if (! loaded)
                        {
                            replaying = true;
                            loadEvents(historyId);
                            replaying = false;
                            loaded = true;
                        }
                        // Reached only after a connect (and any replay) succeeds, so the sleep
                        // back-off starts short again.
                        exceptionCount = 0;
                    }
                }
                
                synchronized (lock)
                {
                    // An event left by a connection failure is written again before a new one is taken.
                    if (event == null)
                        event = (VMEvent)svcs.fe.cvQueue.remove();
                    // A null from the queue restarts the loop without writing anything.
                    if (event != null)
                    {
                    	if (DebugLog.TRACE_INF) dLog.prn(event.getXMLString());                    
	                    elClient.writeLogMessage(event.getXMLString(), 0);            
	                    // The event is cleared only after a successful write, so a failed write
	                    // leaves it here for the catch block.
	                    event = null;
                    }
                    else
                    	continue;
                    
                }
            }
            catch(Exception e)
            {
                // Only an event whose write lost the connection is kept for the next pass.
                VMEvent failed = replaying ? null : event;
                // A failure other than a lost connection drops the event so it is not written
                // again. During replay the held event is kept whatever the error type.
                if (!(e instanceof EventLogConnectionException) && ! replaying)
                    event = null;
                if (e instanceof EventLogConnectionException)
                {
                    isVMServerAlive = false;
                    long sleepTime = 1L;
                    if (exceptionCount < sleepCount)
                    {
                        sleepTime = 60000L;
                    }
                    else
                    {
                        sleepTime = 10 * 60000L;
                    }
                    
                    ServerOperationFailed sof = new ServerOperationFailed(21013);
                    sof.setParam(0, SystemEnvironment.vAnalyticsServerName);
                    sof.setParam(1, SystemEnvironment.vAnalyticsServerPort);
                    dLog.prn(0, sof.getMessage());
                    dLog.prn(e);
                    
                    try 
                    {
                        // The sleep happens outside the lock, so other dispatchers keep running.
                        // An interruption only shortens the wait.
                        Thread.sleep(sleepTime);
                        
                    }
                    catch (Exception ne){}
                    
                    exceptionCount++;
                    continue;
                }
                else if (e instanceof EventLogException)
                {
                    dLog.prn(0, 21006, e);
                    // The event is the one whose write failed; a failure during history replay is
                    // only logged.
                    if (failed != null)
                        terminate(failed, e);
                }
                else
                	dLog.prn(e + " VMDispatcher.run()");                
            }
        }
    }
        
    /**
     * Sets up the logger and stores the shared services; the work starts when start() runs run().
     */
    public VMEventDispatcher(ServerEnvServices svcs, int queueId)
    {
        dLog = new DebugLog("VMEventDispatcher");
    	if (DebugLog.TRACE_INF) dLog.prn("VMEventDispatcher()");
    	VMEventDispatcher.svcs = svcs;
	}
    
    /**
     * Replays History rows created after a start time, ordered by createdTime, and writes each
     * converted event straight to elClient. After each row the time criterion moves to that row's
     * timestamp, so each repeated query returns only rows after the last one handled. Exceptions
     * propagate to run.
     */
    private void loadEvents(long historyId) throws Exception
    {
    	if (DebugLog.TRACE_INF) dLog.prn("loadEvents");
        ServerOperationFailed sof = new ServerOperationFailed(21014);
        sof.setParam(0, historyId);
        dLog.prn(-1, sof.getMessage());
        
        DbConnection dbConnection = null;
        String [] cvEvtProject = {"historyId"};
        CriteriaStruct[] cvEvtSelect = null;
        OrderByStruct[] order = {new OrderByStruct("createdTime", true)};
        
        long mSec = 0L;
	    try
	    {
	        dbConnection = svcs.dbAdapter.getConnection();
	        cvEvtSelect = new CriteriaStruct[2];
	        // Only rows whose isHandled is 1 or 6 are selected.
	        cvEvtSelect[0] =  new CriteriaStruct("isHandled = 1", "OR", "isHandled = 6");
	        
	        // With no prior event, the start time is vAnalyticsHistoryDays before now; for
	        // example, 7 days is 604800000 ms back. Otherwise replay starts one minute before the
	        // latest sent event's timestamp, so that event and its neighbours are sent again.
	        if (historyId == 0L)
	        	mSec = System.currentTimeMillis() - SystemEnvironment.vAnalyticsHistoryDays * 24L * 60L * 60L * 1000L;
	        else
	        {
		        TWFEvent evt = new TWFEvent(dbConnection.getHistory(historyId));
		        mSec = evt.timeStamp - 60000L;
	        }
	        String starttime = dbConnection.getDateForDb(mSec);  
	        dLog.prn(-1, "Starting History Date and Time: " + starttime);
	        cvEvtSelect[1] = new CriteriaStruct("createdTime", ">", starttime) ;
	        IteratorSet cvEvtIter = dbConnection.getIteratorValues("History", cvEvtProject, -1, 100, order, cvEvtSelect);
	        
	        // An empty first result is only logged; the loop below then exits at once.
	        if (cvEvtIter.rows.length < 1)
	        {
	            sof = new ServerOperationFailed(21015);
	            sof.setParam(0, starttime);
	            dLog.prn(-1, sof.getMessage());
	        }
	        
	        int iteratir = 1;
	        IteratorElement[] cvEvtElems = null;
	        do
	        {
		        // An empty result set ends the replay loop through the break.
		        if (cvEvtIter.rows.length > 0)
		        {
		            cvEvtElems = new IteratorElement[cvEvtIter.rows.length];
		            for (int i = 0; i < cvEvtIter.rows.length ; i++)
		                cvEvtElems[i] =  new IteratorElement(cvEvtIter.rows[i]);
		        }
		        else
		            break;
		        
		        sof = new ServerOperationFailed(21016);
		        sof.setParam(0, cvEvtElems.length);
		        sof.setParam(1, iteratir);
		        sof.setParam(2, starttime);
		        dLog.prn(-1, sof.getMessage());
		        
		        // The loop stops at the first null element as well as at the end of the array.
		        for (int i = 0; i < cvEvtElems.length && cvEvtElems[i] != null; i++)
		        {
	                historyId = Long.parseLong(cvEvtElems[i].values[0].value);
	                
	                if (i == 0)
	                {
	                    sof = new ServerOperationFailed(21017);
	                    sof.setParam(0, iteratir);
				        sof.setParam(1, i+1);
				        sof.setParam(2, historyId);
				        dLog.prn(-1, sof.getMessage());
	                }
	                    
	                TWFEvent evt = new TWFEvent(dbConnection.getHistory(historyId));
	                // Moving the criterion forward here means a row that throws is still the last
	                // one the next query starts after.
	                starttime = dbConnection.getDateForDb(evt.timeStamp);
	                cvEvtSelect[1] = new CriteriaStruct("createdTime", ">", starttime) ;
	                
	                if (DebugLog.TRACE_INF) dLog.prn("Event type: " + evt.eventType);
	                
	                // The row's process instance is looked up, and its definition decides whether
	                // the row is replayed.
	                TWFProcessInstance procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, evt.processInstanceId, null);
	                TWFProcessDefinition procDef = procInst.getProcessDefinition();
	                
	                ActivityInstanceStruct actInst = null;
	                ActivityDefinitionStruct actDef = null;
	                
	                long pdId = procDef != null ? procDef.getTWFElementId() : 0L;
	                // only these event codes refer to an activity instance
	                if (procDef != null && (evt.eventCode == 1 ||
	                        evt.eventCode == 2 ||
	                        evt.eventCode == 12 ||
	                        evt.eventCode == 10 ||
	                        evt.eventCode == 11))
	                {
	                    actInst = procInst.getActivityInstance(evt.consumerId);
	                    actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);
	                }
	                
	                // Rows of unpublished definitions, or of instances without a definition, write
	                // nothing but still advance the start time.
	                if (procDef != null && 
	                		procDef.getAllDetails().state == ProcessDefinitionStatesEnum.Published.value())
	                {
	                    ProcessType procType =
					            svcs.fe.getProcessTypeObject(0L);
	                    AVLElement[] udas = procType.getExposedFields(procInst, procDef);
	                    VMEvent cvEvent = procType.createVMEvent(evt, udas, pdId, actDef); 
	        	        // createVMEvent may return null, in which case this row writes nothing.
	        	        if (cvEvent != null)
	        	        {
	        	        	if (DebugLog.TRACE_INF) dLog.prn(cvEvent.getXMLString());                    
			                elClient.writeLogMessage(cvEvent.getXMLString(), 0);
	        	        }
	                }
	                
	                // Together with the i == 0 message, this logs the first and last history id of
	                // each batch.
	                if (i == cvEvtElems.length - 1)
	                {
	                    sof = new ServerOperationFailed(21017);
	                    sof.setParam(0, iteratir);
				        sof.setParam(1, i + 1);
				        sof.setParam(2, historyId);
				        dLog.prn(-1, sof.getMessage());
	                }	                    
		        }
		        cvEvtIter = dbConnection.getIteratorValues("History", cvEvtProject, -1, 100, order, cvEvtSelect);
		        // A fresh array sized to the new result set drives the loop test; its elements are
		        // filled at the top of the next pass. For example, results of 100, 37 and then 0
		        // rows give two passes and then stop.
		        cvEvtElems = new IteratorElement[cvEvtIter.rows.length];
		        iteratir++;
	        }
	        while (cvEvtElems.length > 0);	        
	    }
	    finally
	    {
	        // The connection is released even when replay throws. A release failure is only
	        // logged, so the original exception still reaches run.
	        if (dbConnection != null)
	        {
	            try 
	            {
	                svcs.dbAdapter.releaseConnection(dbConnection);
	                dbConnection = null;}
	            catch (Exception e)
	            {
	            	sof = new ServerOperationFailed(10434, e); 
	            	dLog.prn(0, "loadEvents: " + sof.getMessage());
	            }
	        }
	        // The finish message is logged on success and on failure alike.
	        sof = new ServerOperationFailed(21018);
	        dLog.prn(-1, sof.getMessage());
	    }
    }
    
    /**
     * Records a failed event by storing a new History row and asking the process type to terminate
     * with a message naming the event and the exception. Any failure here is only logged, so run
     * continues with the next event.
     */
    private void terminate(VMEvent vmEvent, Exception e)
    {
         DbConnection dbConn = null;
        
        try
        {
            TWFEvent event = vmEvent.getTWFEvent();
            TWFEvent evt = new TWFEvent();
            // The new record gets its own history id and the current time, and it copies the
            // failed event's type, code, responsible, producer, consumer and process instance.
            evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType    = event.eventType;
            evt.eventCode    = event.eventCode;
            evt.eventData    = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp    = new Date().getTime();
            evt.responsible  = event.responsible;
            // Replay selects only isHandled values 1 and 6, so a record marked 3 is never
            // replayed.
            evt.isHandled    = 3;
    
            evt.producerType = event.producerType;
            evt.producerId   = event.producerId;
            evt.consumerType = event.consumerType;
            evt.consumerId   = event.consumerId;
            evt.processInstanceId = event.processInstanceId;
            evt.updateDBObj();
            // The connection is taken only after the record is built, so an earlier exception
            // leaves dbConn null and nothing is released.
            dbConn = svcs.dbAdapter.getConnection();
            dbConn.createHistory(evt.getDBObj());
            
            ProcessType procType =
                svcs.fe.getProcessTypeObject(0L);
            
            String message = "Failed to handle event eventType: "
                + evt.eventType
                + " historyId: "
                + evt.historyId
                + " consumerType: "
                + evt.consumerType
                + " consumerId: "
                + evt.consumerId
                + " reason:\n"
                + e;
    
            // Process type 0 is the same one used for replay conversion.
            procType.terminate(evt, message);
        }
        catch (Exception en)
        {
            dLog.prn(0, "terminate: " + en);
        }
        finally
        {
            if (dbConn != null)
            {
                try {svcs.dbAdapter.releaseConnection(dbConn);
                dbConn = null;}
                catch (Exception de) {dLog.prn(0, 10434, de);}
            }
        }
    }
}
