/*
 * Keeps a table of ActionAgent objects by name, loaded from ActionAgentParser, and runs agent work
 * items through it. For a work item in state 3, processWorkItem locks the process instance for the
 * responsible agent, invokes the agent, commits the edit, and matches any returned choice to an
 * outgoing arrow label. An empty or null choice schedules an AgentTimerTask that later calls
 * processAgentWorkItem again; pending tasks are kept in timerList by work-item id, and each
 * replacement task inherits the retry map and count of the one it replaces. A failure after the
 * lock is obtained records a MakeChoice history event and asks process type 0 to terminate.
 */
package com.belnonex.iflow.server.impl.actionagent;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.LegacyIEC;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.util.Date;
import java.util.Hashtable;

public class AgentManager {
	
	   /**
	    * Passed, together with state 3, to the work-item notification filter that
	    * AgentWIListener.register installs.
	    */
	   public static final String agentIdentifier = "@";
	   public static final String businessMethod = "invokeService";
	   /**
	    * AgentWIDispatcher sleeps this many seconds, multiplied by 1000 to give 300,000 ms,
	    * between full scans when it has no notification queue.
	    */
	   public static final int pollingIntervalSec = 300;
	   public static final String agentDir = "agents";
	   public static final String configFileName = "agentsConfig.xml";
	   /**
	    * Queued with workItemId -1 by AgentWIListener.start; a dispatcher that sees this pair runs
	    * processAllWorkItems instead of handling a single item.
	    */
	   public static final String PROCESS_ALL = "_" + "processAll";
	   
	   private DebugLog dLog;
	   /**
	    * Maps agent name to ActionAgent; reloads add or overwrite entries but never remove them.
	    */
	   private Hashtable agentList;
	   /**
	    * Set only by startWIListener, so at most one listener is started per manager.
	    */
	   public boolean isListenerStarted = false;
	   private ServerEnvServices svcs;
	   private ActionAgentParser agentParser;
	   /**
	    * Created on first use; maps a work-item id (Long) to the AgentTimerTask still pending for
	    * it.
	    */
	   private Hashtable timerList;
	   
	  public AgentManager(ServerEnvServices svcs) throws Exception {
           dLog = new DebugLog("AgentManager");
            if (DebugLog.TRACE_INF) dLog.prn("AgentManager()");       
       
        this.svcs = svcs;
        agentList = new Hashtable();
        agentParser = new ActionAgentParser();
        // Agents are loaded eagerly, but the listener is not started here; getActionAgent starts
        // it on a cache miss.
        updateAgentList();

    }   	
	  
	 public void processAllWorkItems() throws Exception {
		 
		 if (DebugLog.TRACE_INF) dLog.prn("processAllWorkItems()");
		 // Processes the items on the calling thread. A ServerOperationFailed from the lock step
		 // in processWorkItem is not caught there, so it ends this loop for the remaining items.
		 WorkItemStruct[] wiStruct = getWiListForAllAgent("All Agents");
		 
		 for(int i=0;i<wiStruct.length;i++) {
			 processWorkItem(wiStruct[i]);
		 }
		 dLog.prn(-1, "Completed processing of all the WorkItems for agent at the Server startup");
	 }
	 
	 private void updateAgentList() throws Exception {
	   // Replaces entries with the same name and adds new ones; agents no longer returned by the
	   // parser stay in the table.
	   ActionAgent[] agentArray = agentParser.getAllActionAgents();
	   for(int i=0;i<agentArray.length;i++) {
		   agentList.put(agentArray[i].getName(), agentArray[i]);
	   }
	 }
	 
	 public ActionAgent getActionAgent(String agentName) throws Exception {
	  // Every lookup of an unknown name triggers a full reload. If the name is still absent
	  // afterwards, null is returned.
	  if(agentList.get(agentName) == null) {
			updateAgentList();
			//start the listener if it is not running yet, now that the agent list may have changed.
			if(!isListenerStarted) {
				startWIListener();
			}
	  }
	   return (ActionAgent)agentList.get(agentName);
	 }
	 
	 /** Whether the name is a loaded agent's; reloads nothing. */
	 public boolean isActionAgent(String agentName) {
	   return agentList.containsKey(agentName);
	 }

	 public void startWIListener() throws Exception {
	   // With no agents loaded, no listener is started; a later cache miss in getActionAgent tries
	   // again.
	   if(agentList.isEmpty()) return;
	   if(isListenerStarted) return;
	   AgentWIListener agentListener = new AgentWIListener(svcs);
	   agentListener.start();
	   isListenerStarted = true;
	 }  	
	 
	  /**
	   * Reads the work item by id on a pooled connection, releases the connection in finally, then
	   * hands the item to processWorkItem. A null result is only logged there.
	   */
	  public void processAgentWorkItem(String agentName,long workItemId) throws Exception {

		 if (DebugLog.TRACE_INF) dLog.prn("processWorkItemForAgent(" + agentName + ", " + workItemId + ")");
		 
		 DbConnection dbConnection = null;
		   WorkItemStruct wiStruct = null;
		 try {	 
		     //get the workitem
		     dbConnection = ServerEnvServices.dbAdapter.getConnection();
		     wiStruct = dbConnection.getWorkItemWIId(workItemId);
		 } finally {
		  try {
			       // A release failure is logged under 10434 and not rethrown, so it never hides
			       // the lookup result or its exception.
			       ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
			       dbConnection = null;
		  }catch (Exception e) {
		        dLog.prn(0, 10434, e);
		 }
		}
		 
		 processWorkItem(wiStruct);		 
		 
	}
	  
	  public void processWorkItem(WorkItemStruct wiStruct) throws Exception {

	  // Only state 3 is handled, which the log message calls the active state; any other state is
	  // logged and skipped without an exception.
	  if(wiStruct == null || wiStruct.state != 3) {
	   dLog.prn("WorkItem is null or is not in active state");
	   return;
	  }
		  
	 if (DebugLog.TRACE_INF) dLog.prn("processWorkItem(" + wiStruct.responsible + ", " + wiStruct.workItemId + ")");
	
    //lock the process instance for edit on behalf of the responsible agent
    TWFProcessInstance procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, wiStruct.processInstanceId, null);
    // Requests the edit lock in the name of the responsible agent; the result is checked
    // separately below.
    procInst.connectorEnactmentEdit(wiStruct.responsible,true);
      
    //check if we have got the lock, retrying a few times
	boolean piLocked = procInst.isLockedForEdit(wiStruct.responsible); 
	int lockRetryCount = 0;
    // Up to 6 more attempts, 10 seconds apart, so a lock held elsewhere blocks this thread for
    // about 60 seconds. This throw is outside the try below, so terminate is not called for it.
    while(lockRetryCount < 6 && !piLocked) {
     lockRetryCount++;
     Thread.sleep(10000);
	 procInst.connectorEnactmentEdit(wiStruct.responsible,true);
	 piLocked = procInst.isLockedForEdit(wiStruct.responsible); 
    }
	    
	if(!piLocked) {
	     throw new ServerOperationFailed(10043, "processWorkItem("+ wiStruct.responsible + ")");     
	}
	
	String choice = null;
	boolean needTimer = false;
	ActionAgent agent = null;
	
     try {
       // Binds the enactment context to the work item's activity instance; the agent receives it
       // wrapped in a LegacyIEC.
       ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, wiStruct.activityInstanceId);
	   agent = getActionAgent(wiStruct.responsible);
	   // This is thrown inside the try, so an unknown agent leads to terminate with the error
	   // message.
	   if(agent == null) throw new ServerOperationFailed(19700, " :Agent("+ wiStruct.responsible + ")" +  "Not Found");     
	   
	   choice = agent.invoke(agent, new LegacyIEC(sec)); 
	   
	   // The edit is committed before the choice is examined, so it is committed both when a
	   // choice is made and when a retry is scheduled.
	   procInst.commitEditForEnactment(wiStruct.responsible,null);
       if(choice == null || choice.length() == 0)
	     needTimer = true;
	   else
	     makeChoice(wiStruct.responsible,wiStruct,choice,procInst);
       
       //Timer for escalation, every workitem without a choice gets its own timer to retry and check for escalation.
      //An existing timer for the workitem is cancelled and replaced.
  	   if(timerList == null) timerList = new Hashtable();
  	   AgentTimerTask task = null;
  	   Hashtable retryMap = new Hashtable();
  	   int tryCount = 0;
  	   // Example: the first pass without a choice finds no task and sets the new count to 1. The
  	   // next pass finds that task, cancels it, reads 1 and sets 2, and so on until
  	   // AgentTimerTask.setNoOfTry reaches the escalation interval.
  	   if(agent != null && timerList.containsKey(new Long(wiStruct.workItemId))) {
  		   task = (AgentTimerTask)timerList.get(new Long(wiStruct.workItemId));
  		   if(task != null) {
  			 task.cancel();
  			 retryMap = task.getRetryMap();
  			 tryCount = task.getNoOfTry(wiStruct);
  			 timerList.remove(new Long(wiStruct.workItemId));
  			 task = null;
  		   }
  	   }

  	   if(needTimer) {
  	   //Create a separate timer and make an entry in the global timerList.
  		 task = new AgentTimerTask(agent, wiStruct, svcs);
  		 task.setRetryMap(retryMap);
  		 task.setNoOfTry(tryCount + 1, wiStruct);
  		 timerList.put(new Long(wiStruct.workItemId), task);
  	   } else {
  		   // A choice was made, so this work item's retry count is dropped from the map. The map
  		   // is a new, empty one unless it was taken from a cancelled task.
  		   retryMap.remove(String.valueOf(wiStruct.workItemId));
  		   if(timerList.containsKey(new Long(wiStruct.workItemId)))
  		     timerList.remove(new Long(wiStruct.workItemId));
  	   }

     } catch(Exception e) {
    	   String message = "Failed to process action agent: " + wiStruct.responsible + " WorkitemId: "
    	   + wiStruct.workItemId  + " activityInstanceId:" + wiStruct.activityInstanceId + " :" + e;
    	   dLog.prn(0, message);
    	   // Also runs when makeChoice fails; choice then holds the agent's answer, and the
    	   // history event records it.
    	   terminate(wiStruct.responsible,choice,wiStruct,message);
     }
	}
	  
    private WorkItemStruct[] getWiListForAllAgent(String agentName) throws Exception {
       if (DebugLog.TRACE_INF) dLog.prn("getWiListForAgent(" + agentName + ")");
       DbConnection dbConnection = null;
       WorkItemStruct[] wiStruct = null;
       try {
        // Only work items in state 3 are requested.
        int[] states = {3};
      	dbConnection = ServerEnvServices.dbAdapter.getConnection();
        wiStruct = dbConnection.getAgentWorkItems(agentName, states);
       } finally {
  		  try {
  			       ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
  			       dbConnection = null;
  		  }catch (Exception e) {
  		        dLog.prn(0, 10434, e);
  		 }
  	   }
      return wiStruct;
    }
	  
   /**
    * this is called if a valid choice is returned from the invoke
    * @param agentName
    * @param wiStruct
    * @param choice
    * @param procInst
    * @throws ServerOperationFailed
    */
	private void makeChoice(String agentName,WorkItemStruct wiStruct, String choice, TWFProcessInstance procInst)
	throws ServerOperationFailed {
 	 if (DebugLog.TRACE_INF) dLog.prn("makeChoice(" + agentName +")");
 	 try {
 	            long arrowId = -1;           
                ArrowInstanceStruct[] aiStruct = procInst.getChoiceArrowInstances(wiStruct.activityInstanceId,null);
 	    
 	            for (int i = 0; i<aiStruct.length; i++) {
 	      	      // Labels are compared case-insensitively, and the first matching arrow wins.
 	      	      if (aiStruct[i].label.equalsIgnoreCase(choice)) {
 	                 arrowId = aiStruct[i].arrowInstanceId;
 	                 break;
 	              }
 	            }
 	            // No arrow matched the label, so the call fails with code 18106 and the choice as
 	            // its parameter.
 	            if (arrowId == -1) {
 	                ServerOperationFailed sof = new ServerOperationFailed (18106);
 	                sof.setParam(0,choice);
 	                throw sof;
 	            }
 	            // When the server configuration requires acceptance, the work item is accepted for
 	            // the agent before the choice is made.
 	            if(SystemEnvironment.vTWFServerAcceptRequired) {
 	                procInst.acceptWorkItem(wiStruct.workItemId,agentName);
 	            }
 	            procInst.makeChoice(wiStruct.workItemId, arrowId,agentName, 0L);
 	 } catch (Exception e) {
 	      ServerOperationFailed sof = new ServerOperationFailed(10022,e);
 	      dLog.prn(0, "makeChoice: "+sof);
 	      // Both paths log the wrapped 10022 form. A ServerOperationFailed, such as 18106, is
 	      // rethrown unchanged; any other exception is rethrown as the 10022 wrapper.
 	      if(e instanceof com.belnonex.iflow.common.exceptions.ServerOperationFailed)
 	      	throw (ServerOperationFailed)e;
 	      else 
 	        throw sof;
 	 } 
 	}
	  
	/**
	 * Builds a MakeChoice history event from the process instance to the activity instance and
	 * stores it with a pooled connection. It then passes the event and the error message to
	 * terminate on process type 0. Every exception is logged and swallowed.
	 */
	private void terminate(String agentName,String choice,WorkItemStruct wis,String errorMessage){
	 DbConnection dbConnection = null;
	 try {
      //write a choice to the history.		
       TWFEvent evt = new TWFEvent();
       evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
       // Example: a null choice for work item 42 gives "null:42".
       evt.eventType = choice + ":" + wis.workItemId;       
       evt.eventCode = HistoryEventCodeEnum.MakeChoice.value();
       evt.eventData = WFElement.DEFAULT_BINARY_DATA;
       evt.timeStamp = ((new Date()).getTime());
       evt.responsible = wis.responsible;
       evt.isHandled = 3;
       evt.producerType = WFElement.METATYPE_PROCESS;
       evt.producerId = wis.processInstanceId;
       evt.consumerType = WFElement.METATYPE_ACTIVITY;
       evt.consumerId = wis.activityInstanceId;
       evt.processInstanceId = wis.processInstanceId;
       evt.updateDBObj();
       //Persist the event. 
  	   dbConnection = ServerEnvServices.dbAdapter.getConnection(); 
       dbConnection.createHistory(evt.getDBObj());

      // Released here on success; the finally block releases only when an exception left the
      // connection held.
      ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
      dbConnection = null;
        
      ProcessType procType = svcs.fe.getProcessTypeObject(0L);
      procType.terminate(evt,errorMessage);

    } catch (Exception e) {
  	  dLog.prn(0, "terminate: "+ e);
  	} finally {
       if(dbConnection != null) {
         try {
          ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
          dbConnection = null;
         } catch (Exception db) {
           dLog.prn(0, 10434, db);
         }
       }
     }
	}
	
}
