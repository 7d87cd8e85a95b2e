/*
 * Acts as a push observer that feeds agent work-item notifications into a Queue read by dispatcher
 * threads. start attempts registration, starts vAgentDispatcherThreads AgentWIDispatcher threads,
 * and then queues one PROCESS_ALL marker so that work items already stored are processed. push
 * deserializes each event's bytes into a WINotificationData. It queues the notification only when
 * the responsible name resolves to an agent, and first flags that agent as having a work item
 * available.
 */
package com.belnonex.iflow.server.impl.actionagent;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationEvent;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.notificationimpl.AgentWINFE;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationObserverInfo;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.intf.NotificationPushObserver;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Vector;

/*
 * this is a push observer of notifications of the WorkItem queue for Agents
 */

public class AgentWIListener implements NotificationPushObserver{

	public Queue que;
    private DebugLog dLog = new DebugLog("AgentWIListener");
    private ServerEnvServices svcs;

    public AgentWIListener(ServerEnvServices svcs) {
       this.svcs = svcs;
       que = new Queue();
	}
    
    //Starts the dispatcher threads that continuously loop, processing the queue.

	public void start() {
        try {
        if(DebugLog.TRACE_INF) dLog.prn("start()");
        // The result tells each dispatcher whether to read the queue (true) or to poll every
        // pollingIntervalSec seconds (false).
        boolean result = register();
        int noOfThreads = SystemEnvironment.vAgentDispatcherThreads;
        for(int i=0;i<noOfThreads;i++) {
     	  Thread agentDispatcher =  new Thread (new AgentWIDispatcher(svcs, result,que));
          agentDispatcher.start();
        }
        //Queue a request to process all the work items already in the DB.
          WINotificationData wnd = new WINotificationData();
          // The pair of -1 and PROCESS_ALL is what AgentWIDispatcher checks for before it calls
          // processAllWorkItems. Only one marker is queued, so only one dispatcher runs that scan.
          wnd.workItemId =  -1;
          wnd.responsible = AgentManager.PROCESS_ALL;
          que.append(wnd);
        } catch (Exception e) {
          dLog.prn(0, 11011, e);
          dLog.prnEx(e,"start");
        }
      }
	
	  public void push(NotificationEvent ne) {

        try {
		      ByteArrayInputStream bais = new ByteArrayInputStream(ne.data);
		      ObjectInputStream ois = new ObjectInputStream(bais);
	
		      WINotificationData wnd = (WINotificationData) ois.readObject();
  		      if(DebugLog.TRACE_INF) dLog.prn(" Notification data - " + wnd.toString());
        
        
              // An unknown name triggers an agent-list reload in getActionAgent. Names still
              // unknown are dropped without being queued.
              ActionAgent agent = svcs.agentMngr.getActionAgent(wnd.responsible);
              if(agent != null) {
                agent.updateIsWIAvailable(true);
        	    que.append(wnd);
              }
          
        } catch (Exception e) {
          dLog.prn(0, 11011, e);
          dLog.prnEx(e,"push");
        }
      }
 
      /**
       * Notifications delivered as a Vector are ignored.
       */
      public void push(Vector vEvent) {
      } 
      
      /**
       * this method registers the AgentWIListener with the NotificationManager
       */
      private boolean register() {

        if(DebugLog.TRACE_INF) dLog.prn("register()");

        // When proactive notification is disabled, no registration is attempted and the
        // dispatchers fall back to polling.
        if(!SystemEnvironment.vTWFServerProactiveNotification) {
    	   return false;
        }
    	  
        try {
          //register for agent workitem notifications in the Work Item queue

          NotificationObserverInfo obsInfo = new NotificationObserverInfo();
          obsInfo.eventClass = NotificationClassEnum.WorkItem;
          // Filters work-item notifications with the agent identifier and state 3.
          obsInfo.notificationFilterList.addElement(new AgentWINFE(AgentManager.agentIdentifier, 3));
          obsInfo.corbaObserver = this;
          obsInfo.observerType = 1;
          svcs.nm.register(obsInfo);

        } catch (Exception e) {
          dLog.prn(0, 10526, e);
          dLog.prnEx(e,"register");
          return false;
        }
        return true;
      }

    /**
     * Reports no object id; the setters below discard their arguments.
     */
    public byte[] getObjectId() {
    	return null;
    }

    public void setObjectId(byte[] objectId) {
    }

    public void setObserverId(long observerId) {
    }

    public long getObserverId() {
    	return -1;
    }
}
