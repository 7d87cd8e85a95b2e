/*
 * Turns process timer definitions into concrete firing times and carries out the timer's tasks
 * when it fires. resolveTimerTime parses the timer XML and finds the attribute named by the time
 * spec in the name/value list. It reads that value as milliseconds or as a business-calendar
 * expression, depending on the timer type. resolveTimerTask loads the process instance and its
 * enactment transaction, then runs each script, Java action set and mail task in array order. For
 * periodic and business periodic timers it then computes the next firing time. Both methods
 * rethrow a ServerOperationFailed unchanged and wrap any other exception.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.timers.ExecuteJavaActionSetTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ProcessTimer;
import com.belnonex.iflow.common.server.privatedata.timers.ScriptTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.SendMailTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerTimeSpecEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.TimerNotificationData;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.io.Serializable;
import java.util.Date;

/**
 * Timer type for process timers: resolves the timer time and executes the timer tasks.
 *  
 */
public class ProcessTimerType extends TimerType implements Serializable{
	/**
	 * Transient, so it is null after deserialization, and both resolve methods dereference it only
	 * through resolveTimerTask.
	 */
	public transient ServerEnvServices svcs = null; // The environment services

	static int count = 0;

	public ProcessTimerDefinitionStruct timerDefStruct;
	
		public ProcessTimerType(ServerEnvServices svcs){
				super(svcs);
				this.svcs=svcs;
				dLog=new DebugLog("ProcessTimerType");
  			}
	/**
	 * Returns the absolute firing time in realTimeInMillis and the distance from now in
	 * deltaTimeInMillis. When no attribute matches the time field, both stay at zero.
	 */
	public TimedEvent resolveTimerTime(ProcessTimerDefinitionStruct timerDef, NameValueStruct[] avl)
		throws ServerOperationFailed{
			long time=0;
			String timerUDA="";
			int timerType=-1;
			TimedEvent te=new TimedEvent();
			try{
				ProcessTimer pt=ProcessTimer.convertPTFromXML(timerDef.timerData);
				// If timeSpec is not a TimerTimeSpec, timerType stays -1 and the default branch
				// runs. The result then has realTimeInMillis 0 with only eventCode set.
				if(pt.timeSpec instanceof TimerTimeSpec){
					timerUDA = pt.timeSpec.timeField;
					timerType= pt.timeSpec.timerType;
				}
				switch (timerType) {
						case 0: // relative timer
							{
								// Every matching entry is processed, so if several share the name
								// the last one wins. Example: value "60000" at now = 1000000 gives
								// time 1060000 and delta 60000.
								for (int i=0; i<avl.length;i++) {
									if (avl[i].name.equals(timerUDA)){
										long relTime=Long.parseLong(avl[i].ve.value);
										Date d=new Date();
										long now=d.getTime();
										time=relTime+now;
										te.timerTypeId=TimerTimeSpecEnum.RelativeTimer.value();
										te.deltaTimeInMillis=relTime;
									}
								}
								break;
							}
						case 1: // absolute timer
							{
								for (int i=0; i<avl.length;i++) {
									if (avl[i].name.equals(timerUDA)){
										// The value is taken as an absolute time in epoch
										// milliseconds. A past value gives a negative delta, e.g.
										// 5000 at now = 8000 gives -3000.
										long absTime=Long.parseLong(avl[i].ve.value);
										time=absTime;
										te.timerTypeId=TimerTimeSpecEnum.AbsoluteTimer.value();
										Date d=new Date();
										long now=d.getTime();
										te.deltaTimeInMillis=absTime-now;
									}
								}
								break;
							}
						case 2: // periodic timer
							{
								for (int i=0; i<avl.length;i++) {
									if (avl[i].name.equals(timerUDA)){
										long perTime= Long.parseLong(avl[i].ve.value);
										Date d=new Date();
										long now=d.getTime();
										time=perTime+now;
										te.timerTypeId=TimerTimeSpecEnum.PeriodicTimer.value();
										te.deltaTimeInMillis=perTime;
									}
								}
								break;
							}
						case 3: // business periodic timer
							{
								for (int i=0; i<avl.length;i++) {
									if (avl[i].name.equals(timerUDA)){
										String expression = avl[i].ve.value;
										String cal_special="__businessCalendar";
										String calName=getCalendarName(avl,cal_special);
										long now = (new Date()).getTime();
										time = BusinessCalendar.computeTimerTime(now, expression,calName,SystemEnvironment.calendarDir);
										// A business periodic time earlier than now fails with
										// 20011. The catch below rethrows it unchanged because it
										// is already a ServerOperationFailed.
										if(time < now) {
											ServerOperationFailed sof = new ServerOperationFailed(20011);
											dLog.prn(0,"resolveTimerTime: "+sof);
											throw sof;
										}													
										te.timerTypeId=TimerTimeSpecEnum.BusinessPeriodicTimer.value();
										te.deltaTimeInMillis=time-now;
									}
								}
								break;
							}
						case 4: // business relative timer
							{
								for (int i=0; i<avl.length;i++) {                                                                         
										if (avl[i].name.equals(timerUDA)){
											String expression = avl[i].ve.value;
											String cal_special="__businessCalendar";
											String calName=getCalendarName(avl,cal_special);
											long now = (new Date()).getTime();
											// Unlike the periodic case, there is no check against
											// now here, so the delta can be negative.
											time = BusinessCalendar.computeTimerTime(now, expression,calName,SystemEnvironment.calendarDir);
											te.timerTypeId=TimerTimeSpecEnum.BusinessRelativeTimer.value();
											te.deltaTimeInMillis=time-now;
										}
								}
								break;
							}
							default:
								break;	
							}
				}
				catch(Exception e){
					// Non-ServerOperationFailed errors, such as a NumberFormatException from
					// parseLong, are reported as 20004 with the time field name as parameter 0.
					ServerOperationFailed sof = new ServerOperationFailed(20004,e);
					sof.setParam(0, timerUDA);
					dLog.prn(0,"resolveTimerTime: "+sof);
					if(e instanceof ServerOperationFailed) 
					throw (ServerOperationFailed)e;
					else	
					throw sof;
				}
				te.realTimeInMillis=time;
				te.eventCode=TimerTypeEnum.ProcessTimer.value();

				return te;
  			}

	/**
	 * Runs the fired timer's tasks against the event's process instance and returns the next
	 * TimedEvent for periodic or business periodic timers. It returns null for every other timer
	 * type.
	 */
	public TimedEvent resolveTimerTask(ProcessTimerDefinitionStruct timerDef, NameValueStruct[] avl, TWFEvent event)
                                                throws ServerOperationFailed{

		if (DebugLog.TRACE_INF) dLog.prn("resolveTimerTask()");
			TWFProcessInstance procInst = null;
			TWFProcessDefinition procDef = null;
			TWFEvent[] eventsToSend = null;

			try{
                // A missing instance fails with 10005, and a missing definition fails with 10003,
                // before any task runs.
                procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId , null);
                if (procInst == null) {
                    throw new ServerOperationFailed(10005, "Did not find process instance");
                }
                procDef = procInst.getProcessDefinition();
                if (procDef == null) {
                    throw new ServerOperationFailed(10003, "Did not find process Definition");
                }
                ProcessInstanceTxn procInstTxn = null;
                // start a txn for processing the event.
                procInstTxn = (ProcessInstanceTxn)procInst.getTxnForEnactment();
                if (procInstTxn == null) {
                    throw new ServerOperationFailed(10005,
                                                    "Could not get ProcessInstanceTxn");
                }
                // create context for evaluating script and executing javaActionSet
                ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, -1L);
			ProcessTimer pt = null;
			pt=ProcessTimer.convertPTFromXML(timerDef.timerData);
			// Tasks run in array order. An exception from one skips the remaining tasks and the
			// next-time calculation.
			for (int i=0;i<pt.tasks.length;i++) {
				if(pt.tasks[i] instanceof ScriptTimerTaskSpec){
					String script = null;
					// The script is the value of the last avl entry whose name exactly matches
					// scriptField. An absent or blank script is skipped.
					for(int j=0; j<avl.length; j++){
						if (avl[j].name.equals(((ScriptTimerTaskSpec)pt.tasks[i]).scriptField)){
							script = avl[j].ve.value;
						}
					}
					if(script != null && !(script.trim()).equals("")){
						sec.evaluateScript(script,ScriptTypesEnum.from_int(6).toString());
					}
				}
				if(pt.tasks[i] instanceof ExecuteJavaActionSetTimerTaskSpec){
					String javaActionSet = null;
					for(int j=0; j<avl.length; j++){
						if (avl[j].name.equals(((ExecuteJavaActionSetTimerTaskSpec)pt.tasks[i]).javaActionSetField)){
							javaActionSet = avl[j].ve.value;
						}
					}
					if (javaActionSet != null) {
						if(javaActionSet.length() > 0) {
                            // get the process definition Txn
							ProcessDefinitionTxn procDefTxn = null;
							// The action set runs only if a read transaction on the process
							// definition can be obtained; otherwise 10006 is thrown. An empty
							// action-set string is skipped.
							if ((procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(null)) == null) {
                                throw new ServerOperationFailed(10006,
                                        "Could not get ProcessDefinitionTxn for read");
							}
							JavaActionEngine.executeJavaActionSet(javaActionSet,sec,svcs);
						}
					}
			}
			if(pt.tasks[i] instanceof SendMailTimerTaskSpec){

				// These defaults stand when no attribute matches, so the subject falls back to
				// "From IFLOW:".
				String mailFrom = new String("");
				String mailTo = new String("");
				String ccTo = new String("");
				String bccTo = new String ("");
				String body = new String("");
				String subject = new String("From IFLOW:");

				for(int j=0; j<avl.length; j++){

				 // Address fields match attribute names case-insensitively, while body and subject
				 // below match exactly. Each value comes from the instance transaction under the
				 // avl entry's name.
				 if(avl[j].name.equalsIgnoreCase(((SendMailTimerTaskSpec)pt.tasks[i]).mailFromField)){
						mailFrom = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
					}

					if(avl[j].name.equalsIgnoreCase(((SendMailTimerTaskSpec)pt.tasks[i]).mailToField)){
                        mailTo = (procInstTxn.dataItemValues.get(avl[j].name)).ve.value;
                    }

					if (avl[j].name.equalsIgnoreCase(((SendMailTimerTaskSpec)pt.tasks[i]).ccToField)){
							ccTo = (procInstTxn.dataItemValues.get(avl[j].name)).ve.value;
					}

					if (avl[j].name.equalsIgnoreCase(((SendMailTimerTaskSpec)pt.tasks[i]).bccToField)){
							bccTo = (procInstTxn.dataItemValues.get(avl[j].name)).ve.value;
					}

					if (avl[j].name.equals(((SendMailTimerTaskSpec)pt.tasks[i]).mailBodyField)){
							body = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
					}

					if (avl[j].name.equals(((SendMailTimerTaskSpec)pt.tasks[i]).mailSubjectField)){
							subject = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
					}
				}

				// A sender is required, plus at least one of to, cc or bcc. Otherwise 18610 or
				// 18611 is thrown before anything is pushed.
				if (mailFrom.equals(""))
					throw new ServerOperationFailed(18610,"mailFrom  must be specified. mailFrom :"+mailFrom);
				if(mailTo.equals("") && ccTo.equals("") && bccTo.equals(""))
					throw new ServerOperationFailed(18611, "mailTo or mailCc or mailBcc  must be specified.");

					NotificationInfo ni = new NotificationInfo();
					TimerNotificationData tini = new TimerNotificationData();
					tini.eventType = 5;
					tini.eventType = 6;
					tini.mailFrom = mailFrom;
					tini.mailTo = mailTo;
					tini.ccTo = ccTo;
					tini.bccTo = bccTo;
					tini.body = body;
					tini.subject = subject;
					ni.data = tini;
					byte[] sd = new byte[0];
					// The notification carries both the data object and its serialized bytes when
					// pushed to svcs.gna.
					sd = TimerNotificationData.convertToByteArray(tini);
					ni.serializedData = sd;
					svcs.gna.push(ni);
				}
			}	

			TimedEvent te=null;
			String timerUDA="";
			int timerType=-1;
				// Only types 2 and 3 produce a next firing. Relative, absolute and business
				// relative timers leave te null.
				if(pt.timeSpec instanceof TimerTimeSpec){
				timerUDA = pt.timeSpec.timeField;
				timerType= pt.timeSpec.timerType;
			}
			switch (timerType) {
				case 2: // periodic timer
					{
						te = new TimedEvent();
						for (int j=0; j<avl.length;j++) {
							if (avl[j].name.equals(timerUDA)){
								// Example: value "900000" gives realTimeInMillis now + 900000.
								// deltaTimeInMillis is not set here, unlike in resolveTimerTime.
								long perTime= Long.parseLong(avl[j].ve.value);
								Date d=new Date();
								long now=d.getTime();
								perTime=perTime+now;
								te.realTimeInMillis=perTime;
								te.timerTypeId=TimerTimeSpecEnum.PeriodicTimer.value();
								te.eventCode=TimerTypeEnum.ProcessTimer.value();
							}
						}
						break;
					}
				case 3: // business periodic timer
					{
						te = new TimedEvent();
						for (int j=0; j<avl.length;j++) {
							if (avl[j].name.equals(timerUDA)){
								String expression = avl[j].ve.value;
								String cal_special="__businessCalendar";
								String calName=getCalendarName(avl,cal_special);
								long now = (new Date()).getTime();
								long perTime = BusinessCalendar.computeTimerTime(now, expression,calName,SystemEnvironment.calendarDir);
								// As in resolveTimerTime, a computed business time before now
								// fails with 20011.
								if(perTime < now) {
									ServerOperationFailed sof = new ServerOperationFailed(20011);
									dLog.prn(0,"resolveTimerTask: "+sof);
									throw sof;
								}	
								te.realTimeInMillis=perTime;
								te.timerTypeId=TimerTimeSpecEnum.BusinessPeriodicTimer.value();
								te.eventCode=TimerTypeEnum.ProcessTimer.value();
							}
						}
						break;
					}
				default:
					break;
				}	

				return te;
  			}
			catch(Exception e){
                // Other exceptions are wrapped as 10432. A ServerOperationFailed raised above,
                // such as 10005, 18610 or 20011, keeps its own code.
                ServerOperationFailed sof = new ServerOperationFailed(10432,e);
                dLog.prn(0,"resolveTimerTask: "+sof);
				if(e instanceof ServerOperationFailed)
					throw (ServerOperationFailed)e;
				else	
					throw sof;		
			}
	}
}
