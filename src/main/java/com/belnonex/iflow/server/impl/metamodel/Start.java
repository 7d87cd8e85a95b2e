/*
 * Enacts the start node of a workflow process when it receives an event. It loads the process
 * instance, its definition and this activity instance, then runs the definition's init script and
 * Java action set in one enactment context. Next it builds and stores one timer event per process
 * timer definition, resolved against the current process data, and activates every outgoing arrow.
 * Only then does it hand the timers to the timer engine, close the start activity and set the
 * process to running. Arrows and timers both add their effects to one EventSet, which goes back to
 * the caller.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.timerfactoryimpl.ProcessTimerType;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.util.Date;

/**
 * Activity type for a process's start node; the constructor passes every flag and the shared
 * services straight to ActivityType.
 */
public class Start extends ActivityType {

	private DebugLog dLog = new DebugLog("Start");

	public Start(String name,int id, String description,
			boolean hasWorkItem, boolean hasScript,
			boolean allowEpilogScript, ServerEnvServices svcs){
		super(name, id, description, hasWorkItem, hasScript,
				allowEpilogScript, svcs);
	}
	// This method is called when the activity changes state
	public EventSet handleEvent(TWFEvent event,DbConnection dbConnection) throws ServerOperationFailed{
		if(DebugLog.TRACE_INF) dLog.prn("handleEvent(event)");
		// Collects modified ids and timed events from arrow handling and timer setup; it is
		// returned only if every step succeeds.
		EventSet enactmentResult = new EventSet();
		TWFProcessInstance procInst = null;
		TWFProcessDefinition procDef = null;
		ProcessInstanceTxn procInstTxn = null;
		ProcessDefinitionTxn procDefTxn = null;
		ActivityInstanceStruct actInst = null;
		try{
			// get the process instance, its definition and the activity instance
			
			procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,event.processInstanceId,null);
			if(procInst == null ) throw new ServerOperationFailed(10005,"id : "+event.processInstanceId);
			procDef = procInst.getProcessDefinition();
			procInstTxn = (ProcessInstanceTxn)procInst.getTxnForEnactment();
			procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForEnactment();
			// The event's consumerId is this start activity's instance id, and the transaction's
			// activities map is keyed by that id as a Long.
			actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId));	
			if(procDef == null) throw new ServerOperationFailed(10003);				
			if(procInstTxn == null) throw new ServerOperationFailed(10005);
			if(procDefTxn == null) throw new ServerOperationFailed(10003);
			if(actInst == null) throw new ServerOperationFailed(10015,"activity Id: "+event.consumerId);

			//Create a server enactment context needed for evaluating scripts and java action sets
			ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst,actInst.activityInstanceId);
			
			// Run the initial script and the initial java action set of the process definition
			if(procDefTxn.procDefStruct.initScript != null && procDefTxn.procDefStruct.initScript.trim().length()>0)
				sec.evaluateScript(procDefTxn.procDefStruct.initScript,ScriptTypesEnum.from_int(0).toString());
			// The action set runs only when its string is non-empty, after the init script, using
			// the same context sec.
			if(procDefTxn.procDefStruct.initJavaActionSet != null && procDefTxn.procDefStruct.initJavaActionSet.length()>0)	
				JavaActionEngine.executeJavaActionSet(procDefTxn.procDefStruct.initJavaActionSet,sec,svcs);

			
			// Stays null when the definition has no timers, so the registration loop after arrow
			// activation is skipped.
			TimedEvent[] allTimerEvents = null;
			// handle Timer events if any exist
			if(procDefTxn.procDefStruct.timerDefinitions.length > 0){
				// Reads the names of every process data element, then fetches their current values
				// once, so each timer definition below resolves against the same data.
				DataSetDefinitionStruct sourceDataSet = procDef.getProcessDataSetDefinition();
                DataSetDefinitionElementStruct[] sourceDataSetElems = sourceDataSet.elements;
                String[] eleNames = new String[sourceDataSetElems.length];
                for (int k=0;k<eleNames.length;k++)
                	eleNames[k] = sourceDataSetElems[k].name;
                NameValueStruct[] avl = procInst.getProcessDataSetElements(eleNames);
				allTimerEvents = new TimedEvent[procDefTxn.procDefStruct.timerDefinitions.length];
				for(int j=0;j<procDefTxn.procDefStruct.timerDefinitions.length;j++){
					ProcessTimerType tt = (ProcessTimerType)svcs.te.timerTypes.get(new Long(TimerTypeEnum.ProcessTimer.value()));
					TimedEvent tEvt = tt.resolveTimerTime(procDefTxn.procDefStruct.timerDefinitions[j], avl);
					// Each timer gets a new database id, which also becomes its consumerId, so the
					// event is addressed to its own timer instance.
					tEvt.timerInstanceId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.TimerInstance);
					tEvt.timerDefinitionId = procDefTxn.procDefStruct.timerDefinitions[j].timerDefinitionId;
					tEvt.eventType = "__TimerEvent";
					tEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
					tEvt.producerType = WFElement.METATYPE_PROCESS;
					tEvt.producerId = event.processInstanceId;
					tEvt.consumerType = WFElement.METATYPE_TIMERTYPE;
					tEvt.consumerId = tEvt.timerInstanceId;
					tEvt.isHandled = 0;
					tEvt.timestamp = new Date().getTime();
					tEvt.responsible = (new Long(event.processInstanceId)).toString();
					tEvt.processInstanceId=event.processInstanceId;
					// Timer events are stored before any arrow fires, but reach the timer engine
					// only after all arrows are handled.
					tEvt.updateDBObject();
					allTimerEvents[j] = tEvt;
				}
			}
			ArrowInstanceStruct [] arwInsts;
			// Obligations are the arrow instances leaving this activity. A null result aborts
			// enactment, while an empty array activates no arrows.
			if ((arwInsts = procInst.getObligations(event.consumerId)) == null)
				throw new ServerOperationFailed(10018, "Could not get Obligations");

			for (int i=0; i<arwInsts.length;i++){
				// Builds an __Activate event from this activity to the arrow, keeping the incoming
				// event's responsible party and process instance.
				TWFEvent evt = new TWFEvent();
				evt.eventType = "__Activate";
				evt.eventCode = HistoryEventCodeEnum.Activate.value();
				evt.eventData = WFElement.DEFAULT_BINARY_DATA;
				evt.timeStamp = new java.util.Date().getTime();
				evt.responsible = event.responsible;
				evt.isHandled = 0;
				evt.producerType = WFElement.METATYPE_ACTIVITY;
				evt.producerId = event.consumerId;
				evt.consumerType = WFElement.METATYPE_ARROW;
				evt.consumerId = arwInsts[i].arrowInstanceId;
				evt.processInstanceId = event.processInstanceId;
				// A new Arrow handler is built for each arrow, and each one writes into the shared
				// enactmentResult.
				ArrowType arrwType = new Arrow("Arrow",
						ArrowTypeEnum.Arrow.value(),
						"Arrow", false, true, true, svcs);

				arrwType.handleEvent(evt, dbConnection,enactmentResult);
				enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(evt.consumerId));
			}
			
			// Registers each stored timer with the timer engine on this connection and also
			// reports it in the result.
			if(allTimerEvents != null){
				for(int i=0;i<allTimerEvents.length;i++){
					svcs.te.createTimerInstance(allTimerEvents[i], dbConnection);
					enactmentResult.addTimedEvent(allTimerEvents[i]);
				}
			}

			// The activity state lives both in the struct array and in the activities map entry
			// actInst; both are set to closed to keep them in step.
			for(int i=0;i<procInstTxn.procInstStruct.activities.length;i++){
				if(procInstTxn.procInstStruct.activities[i].activityInstanceId == event.consumerId)
				    procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
			}
			actInst.state = ActivityInstanceStatesEnum.AisClosed.value();				
			
			// Starting the process moves the instance to running once its start activity is
			// closed.
			procInstTxn.procInstStruct.state = ProcessInstanceStatesEnum.PisRunning.value();	
			return enactmentResult;
		}catch(Exception e){
			// Any exception, including the ServerOperationFailed codes thrown above, is rethrown
			// as code 10456 wrapping the original, and logged at level 0 first.
			ServerOperationFailed sof = new ServerOperationFailed(10456, e);
			dLog.prn(0,"handleEvent: "+sof);
			throw sof;
		}
	}
	// the meta type 
	public int getMetaType(){
		return WFElement.METATYPE_ACTIVITY.value();
	}
	// the type
	public int getType(){
		return ActivityTypeEnum.StartNode.value();
	}
	//get the activity type
	public ActivityTypeEnum getActivityType(){
		return ActivityTypeEnum.StartNode;
	}
	// validate the definition
	public boolean validateDefinition(ProcessDefinitionStruct procDefStruct,long actDefId) throws ServerOperationFailed{
		// Adds no start-specific checks; the result is whatever the base validation returns.
		return super.validateDefinition(procDefStruct,actDefId);
	}

}
