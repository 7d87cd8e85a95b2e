/*
 * Provides a one-shot retry for a single work item. The constructor schedules the task on its own
 * Timer to fire after the agent's retry interval in seconds. run hands the work item back to
 * AgentManager.processAgentWorkItem and then cancels that Timer. The retry map, keyed by work-item
 * id as a string, carries the attempt count from one task to its replacement. setNoOfTry sends an
 * escalation email and clears the count once the count reaches the agent's escalation interval.
 */
package com.belnonex.iflow.server.impl.actionagent;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class AgentTimerTask extends TimerTask implements Serializable {

	private DebugLog dLog = new DebugLog("AgentTimerTask");
	private Timer timer;
	private ServerEnvServices svcs;
	private ActionAgent agent;
	private Hashtable retryMap;
	private WorkItemStruct currentWorkItemProcessed;

	/**
	 * Scheduling happens inside the constructor, before AgentManager calls setRetryMap and
	 * setNoOfTry. The agent must therefore be non-null, because startTimer reads its retry
	 * interval.
	 */
	public AgentTimerTask(ActionAgent agent,WorkItemStruct wis, ServerEnvServices svcs) {
		super();
		if (DebugLog.TRACE_INF) dLog.prn("AgentTimerTask(ActionAgent, ServerEnvServices)");
		retryMap = new Hashtable();
		this.agent = agent;
		this.svcs = svcs;
		this.currentWorkItemProcessed = wis;
		startTimer();
	}

	public void run() {
		if (DebugLog.TRACE_INF) dLog.prn("Executing Agent Timer Event for Agent: " + agent.getName());
		   try {
			     // Clears the availability flag that AgentWIListener.push sets before it queues a
			     // notification.
			     agent.updateIsWIAvailable(false);
		        //process the workitem
			   svcs.agentMngr.processAgentWorkItem(currentWorkItemProcessed.responsible,currentWorkItemProcessed.workItemId);
		   } catch (Exception e) {
			    dLog.prnEx(e,"run: " + agent.getName());
		   }
		   finally {
			// Each task owns its Timer, so cancelling it here ends that timer's thread after this
			// single run.
			timer.cancel();
		   }
		   
	}
	
	 public void setNoOfTry(int value, WorkItemStruct wiStruct) {
		 if(DebugLog.TRACE_INF) dLog.prn("setNoOfTry()");
		 retryMap.put(String.valueOf(wiStruct.workItemId), new Integer(value));
		 // Example: with an escalation interval of 3, counts 1 and 2 are stored; count 3 sends the
		 // email and removes the entry, so getNoOfTry returns 0 and counting restarts at 1.
		 if(value >= agent.getEscalationInterval()) {
			 //Email notification.
			 sendMail(wiStruct);
			 retryMap.remove(String.valueOf(wiStruct.workItemId));
		 }
	 }
	 
	 public void setRetryMap(Hashtable map) {
		 if(DebugLog.TRACE_INF) dLog.prn("setRetryMap()");
		 retryMap = map;
	 }
	 
	 public int getNoOfTry(WorkItemStruct wiStruct) {
		 // A work item that has no entry counts as 0 tries.
		 int noOfTry = 0;
		 if(retryMap.containsKey(String.valueOf(wiStruct.workItemId)))
		   noOfTry = ((Integer) retryMap.get(String.valueOf(wiStruct.workItemId))).intValue();
		 return noOfTry;
	 }
	 
	 public Hashtable getRetryMap() {
		 if(DebugLog.TRACE_INF) dLog.prn("getRetryMap()");
		 return retryMap;
	 }
	 
	 public void startTimer() {
			if(DebugLog.TRACE_INF) dLog.prn("startTimer()");
		    timer = new Timer();
		    // Example: a retry interval of 60 schedules the run 60,000 ms after now.
		    long time = System.currentTimeMillis() + (1000L * agent.getRetryInterval());
		    timer.schedule(this,new Date(time));
	 }
	 
	 private void sendMail(WorkItemStruct wiStruct) {
			if(DebugLog.TRACE_INF) dLog.prn("sendMail()");

			try {
		        EmailMessage messageStruct = new EmailMessage();

		        messageStruct.tolist = new String[1];
		        // The configured server address is used as both sender and sole recipient.
		        messageStruct.tolist[0] = SystemEnvironment.vTWFServerEmailAddress;
		        messageStruct.from = SystemEnvironment.vTWFServerEmailAddress;
		        messageStruct.cclist = new String[0];
		        messageStruct.bcclist = new String[0];
		        messageStruct.subject = new String("Agent " + agent.getName() + " for workItem "
		                                           + wiStruct.workItemId + " Failed.");
		        StringBuffer sb = new StringBuffer();

		        sb.append(" Agent Name           : " + agent.getName() + "\n");
		        sb.append(" Work Item Id         : " + wiStruct.workItemId + "\n");
		        sb.append(" Process Id           : " + wiStruct.processInstanceId + "\n");
		        sb.append(" Activity Instance Id : " + wiStruct.activityInstanceId + "\n");
		        // Reports the escalation interval as the failure count, which equals the count
		        // that triggered the email.
		        sb.append(("     has failed " + agent.getEscalationInterval())+ " times." + "\n");
		        

		        messageStruct.message = sb.toString();
		        messageStruct.mimeType = "text/plain";
		        svcs.smtpEmailAdapter.sendEmail(messageStruct);
		      } catch (Exception e) {
		        dLog.prn(0,"Email Notification Failed for : " + agent.getName() + " for workItem "
		                                           + wiStruct.workItemId + " Failed.");
		      }		
	 }
}
