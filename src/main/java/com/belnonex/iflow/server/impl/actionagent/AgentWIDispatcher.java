package com.belnonex.iflow.server.impl.actionagent;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;

/**
 * This Agent WorkItem Dispatcher processes the Agent WorkItems.
 * It runs on its own thread of execution and takes work item notifications from the queue,
 * or polls for work items when no queue is set.
 */
public class AgentWIDispatcher implements Runnable {

  private ServerEnvServices svcs;
  private Queue que;
  private DebugLog dLog;
  
  /**
   * The queue is kept only when registration succeeded. With a null queue run() falls back to
   * polling.
   */
  public AgentWIDispatcher (ServerEnvServices svcs,boolean isRegistered, Queue que) {
    this.svcs = svcs;
    this.dLog = new DebugLog("AgentWIDispatcher");
    if(isRegistered)
      this.que = que; 
    
  }
  
  /**
   * Interruptions are swallowed, so the sleep may end early without notice.
   */
  private void sleepWithoutWorries(int milliseconds) {
	    try {
	      Thread.sleep(milliseconds);
	    } catch (Exception e) {
	    }
	  }
  
  /**
   * Main loop body:
   * 1. Take the next notification from the queue.
   * 2. Process all work items, or the notified work item if its agent is available.
   * 3. If there is no queue, process all work items and sleep for the polling interval.
   */
  public void run() 
  {
    // Never exits; each failed pass is logged and followed by a one-second pause, which keeps
    // errors from spinning the thread.
    while (true) 
	{
      try {
        if(que != null) {
          WINotificationData wnd = (WINotificationData) que.remove();
          if(wnd != null) {
            // Startup request queued by AgentWIListener.start() to sweep all existing agent work
            // items.
            if(wnd.workItemId == -1 && wnd.responsible.equals(AgentManager.PROCESS_ALL)) {
          	  dLog.prn(-1, "Processing all workitems queued for Agents.");
          	  svcs.agentMngr.processAllWorkItems();
          	  continue;	
            }
          	//ignore delete notification
          	if(wnd.eventType == NotificationTypeEnum.Delete.value())
          	  continue;
          	  
              //then, if the agent handling the received workitem is available, process this wi only..
          	  ActionAgent agent = svcs.agentMngr.getActionAgent(wnd.responsible);
        	  // Processes only when updateIsWIAvailable(false) returns true; push() sets the flag
        	  // to true before queueing.
        	  if(agent.updateIsWIAvailable(false))
        	    svcs.agentMngr.processAgentWorkItem(wnd.responsible,wnd.workItemId);
         }
        }
        else {
          //if this thread got created because proactive notifications are disabled then sleep and process
          //every 300 seconds
          svcs.agentMngr.processAllWorkItems();
          sleepWithoutWorries(AgentManager.pollingIntervalSec * 1000); //sleep                	  
        }
      } catch (Exception e) {
        dLog.prnEx(e,"run()");
        sleepWithoutWorries(1000); //sleep
      }
    }
  }
 }
