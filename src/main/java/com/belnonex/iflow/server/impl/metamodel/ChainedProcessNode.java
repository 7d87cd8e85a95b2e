/*
 * Runs the enactment step for an activity that chains into another process. When an event arrives
 * for an activity instance in state 0 or 5, handleEvent loads the process instance, its definition
 * and its enactment transaction. It runs the body script and Java actions, resolves the target
 * process definition, creates and starts a child instance linked to the parent, and writes a
 * history record. It then runs the epilogue, sends an __Activate event through an Arrow handler to
 * each outgoing obligation, persists the transaction and closes the activity. Finally it queues a
 * state-change notification in the returned EventSet.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ChainedProcessPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.util.Date;

public class ChainedProcessNode extends ActivityType{
	/**
	 * Trace and error output for this class; handleEvent and the three handler stubs write their
	 * failures here before throwing.
	 */
	private DebugLog dLog = new DebugLog("ChainedProcessNode");
	
	/**
	 * Passes every argument straight to ActivityType, which keeps the shared services as svcs,
	 * used throughout handleEvent.
	 */
	public ChainedProcessNode(String name, int type, String description, 
			boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript,
			ServerEnvServices svcs){
		super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript, svcs);
	}
	
	/**
	 * The lookups run in a fixed order: instance, then its definition, then its enactment
	 * transaction, then the activity instance inside that transaction. Each step needs the one
	 * before it and throws if its result is null.
	 */
	public EventSet handleEvent(TWFEvent event, DbConnection dbConnection) throws ServerOperationFailed{
		if(DebugLog.TRACE_INF)dLog.prn("handleEvent(event)");
		EventSet enactmentResult = new EventSet();
		TWFProcessInstance procInst = null;
		TWFProcessDefinition procDef = null;
		ProcessInstanceTxn procInstTxn = null;
		ActivityInstanceStruct actInst = null;
		ActivityDefinitionStruct actDef = null;
		ArrowInstanceStruct[] expts = null;
		int i = -1;

		try{
		// The lifecycle lookup fetches the process instance by the event's processInstanceId; a
		// missing instance aborts with code 10005 and the id.
		if( (procInst=(TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId, null)) == null ){
			throw new ServerOperationFailed(10005, "id : " + event.processInstanceId);
		}
		if((procDef = procInst.getProcessDefinition()) == null)
			throw new ServerOperationFailed(10003);
		if( (procInstTxn=(ProcessInstanceTxn)procInst.getTxnForEnactment()) == null )
			throw new ServerOperationFailed(10005);

		// The transaction's activities map is keyed by the boxed activity instance id, so the
		// event's consumerId must name an activity already loaded into this transaction.
		if( (actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId))) == null)
			throw new ServerOperationFailed(10015, "activity Id: " + event.consumerId);

		actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);
		expts = procInst.getExpectations(actInst.activityInstanceId);
		// The loop below leaves i at the index of the first expectation arrow whose label equals
		// the event type, or at expts.length when none matches, and the state check relies on that
		// value.
		ArrowDefinitionStruct arwDef = null;

		// look for the supported event
		for(i = 0; i < expts.length; i++){
			arwDef = procDef.getArrowDefinition(expts[i].arrowDefinitionId);
			if (event.eventType.equals(arwDef.label))
				break;
		}
		
		switch(actInst.state){
			case 0:
			case 5:
				// An unmatched event is rejected unless it is __EditActivate, which is let through
				// without any expectation arrow.
				if(i >= expts.length && !event.eventType.equals("__EditActivate"))
					throw new ServerOperationFailed(10456, "Illegal event : " + event.eventType);
				// One enactment context serves both the body and the epilogue, so values set by
				// body scripts or actions are visible to the epilogue.
				ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.activityInstanceId);
				
				// Perform expressions in the body script
				if (actDef.bodyScript != null && actDef.bodyScript.trim().length() > 0)
						sec.evaluateScript(actDef.bodyScript, ((ScriptTypesEnum.from_int(1)).toString()));
				// perform java-actions in the body
				if(actDef.bodyJavaActionSet != null && actDef.bodyJavaActionSet.length() > 0)
						JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec, svcs);
				
				ProcessDefinitionVersionStruct pdvs = null;
				long subProcId = -1;
				// The target process is resolved by name first. A published version wins;
				// otherwise the draft created by the parent definition's owner is used, compared
				// without regard to case.
				String subProcName = actDef.subProcessDefinitionName;
				if(subProcName != null && subProcName.trim().length() > 0){
					pdvs = dbConnection.getProcessDefinitionVersionStruct(subProcName);
					if(pdvs.publishedProcessDefinitionId >= 0 ){
						subProcId = pdvs.publishedProcessDefinitionId;
					} else {// not yet published: use the parent owner's latest draft
						ProcDefVersionHistoryStruct[] pdvHist = 
								dbConnection.getProcDefVersionHistory(subProcName);
						int totalTemplateCount = 0;
						long latestDraftTemplate = -1;
						if( pdvHist != null) {
							ProcessDefinitionStruct pdsParent = procDef.getAllDetails();
							String parentOwner = new String(pdsParent.owner);
							totalTemplateCount = pdvHist.length;
							// When several drafts match, the last one in the history array is
							// kept. For example, drafts with ids 7 and 9 by the same owner, listed
							// in that order, give subProcId 9.
							for( int tIndex = 0; tIndex < totalTemplateCount; tIndex++){
								if (pdvHist[tIndex].state == 
									ProcessDefinitionStatesEnum.Draft.value() && 
										parentOwner.equalsIgnoreCase(pdvHist[tIndex].creator) )
									latestDraftTemplate = pdvHist[tIndex].procDefId; 
							}
							pdvHist = null;
							pdsParent = null;
							if( latestDraftTemplate >= 0 )
								subProcId = latestDraftTemplate;
						}
					}
				}
				// The numeric definition id is a fallback used only when the name gave no process.
				// Its label is then resolved the same way, so id 42 with label X ends on X's
				// published version or the owner's draft.
				if ( actDef.subProcessDefinitionId >= 0 && subProcId < 0){
					ProcessDefinitionStruct pds = dbConnection.getProcessDefinition(actDef.subProcessDefinitionId);
					subProcName = pds.label;
					pdvs = dbConnection.getProcessDefinitionVersionStruct(subProcName);
					if(pdvs.publishedProcessDefinitionId >= 0 ){
						subProcId = pdvs.publishedProcessDefinitionId;
					} else {// not yet published: use the parent owner's latest draft
						ProcDefVersionHistoryStruct[] pdvHist = 
								dbConnection.getProcDefVersionHistory(subProcName);
						int totalTemplateCount = 0;
						long latestDraftTemplate = -1;
						if( pdvHist != null) {
							ProcessDefinitionStruct pdsParent = procDef.getAllDetails();
							String parentOwner = new String(pdsParent.owner);
							totalTemplateCount = pdvHist.length;
							for( int tIndex = 0; tIndex < totalTemplateCount; tIndex++){
								if (pdvHist[tIndex].state == 
									ProcessDefinitionStatesEnum.Draft.value() && 
										parentOwner.equalsIgnoreCase(pdvHist[tIndex].creator) )
									latestDraftTemplate = pdvHist[tIndex].procDefId; 
							}
							pdvHist = null;
							pdsParent = null;
							if( latestDraftTemplate >= 0 )
								subProcId = latestDraftTemplate;
						}
					}
				}
				// If neither path found a process, no child instance is created, but the epilogue,
				// obligations and closing below still run.
				if (subProcId >= 0){
					ChainedProcessPD privateData = null;
					DataMapping dataMap = null;
					// The data mapping comes from the activity's private data, read as UTF-8 XML.
					// With empty private data, dataMap stays null and the child gets no mapped
					// values.
					if (actDef.privateData.length > 0){
						privateData = (ChainedProcessPD)ChainedProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
						dataMap = privateData.getDataMapping();
					}
					// start sub-process
					TWFProcessDefinition chProcDef = 
						(TWFProcessDefinition)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, subProcId, null);
					// create the sub-process
					TWFProcessInstance chProcInst = null;

					NameValueStruct[] avlList = null;
					if ( dataMap != null)
						avlList = 
							procInst.resolveDataMapping(dataMap, procInst, chProcDef, true);

					// A single field entry sets the child's ParentId to this instance's id,
					// written as a decimal string, so the child can be traced back to the parent.
					ProcessInstanceAVLElement[] procInstAvl = 
							new ProcessInstanceAVLElement[1];
					// set the parentInstanceId here
					ProcessInstanceAVLElement procInstAvlElement = new ProcessInstanceAVLElement();
					procInstAvlElement.fieldId = ProcessInstanceFieldsEnum.ParentId;
					ValueElement ve = new ValueElement();
					ve.value = Long.toString(procInstTxn.procInstStruct.processInstanceId);
					ve.type = 4;
					procInstAvlElement.ve = ve;
					procInstAvl[0] = procInstAvlElement;
					// the sub process carries the ParentProcessInstanceId
					chProcInst = 
						chProcDef.createProcessWithData(procInstAvl, null, avlList);
					// The new child id is stored on the activity instance three times: in the
					// database, in the transaction's struct array and on actInst. This keeps later
					// reads of the transaction consistent with the stored row.
					dbConnection.updatePFSubProcId(DbObjectTypeEnum.ActivityInstance, event.consumerId, chProcInst.getTWFElementId());
					for (i=0; i<procInstTxn.procInstStruct.activities.length; i++){
						if (procInstTxn.procInstStruct.activities[i].activityInstanceId ==
							actInst.activityInstanceId){
							procInstTxn.procInstStruct.activities[i].subProcessInstanceId = 
							chProcInst.getTWFElementId();
							break;
						}
					}
					actInst.subProcessInstanceId = 
						chProcInst.getTWFElementId();
					// start the created process
					chProcInst.start();

					//make a history entry
					TWFEvent evt = new TWFEvent();
					// The history record takes a fresh History id from the object id factory and
					// names the child id in its event type. Its producer is this process instance
					// and its consumer is this activity.
					evt.historyId = 
						svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
					evt.eventType = "Create-Sub-Process:" + actInst.subProcessInstanceId;
					evt.eventCode = HistoryEventCodeEnum.CreateSubProcess.value();
					evt.eventData = WFElement.DEFAULT_BINARY_DATA;
					evt.timeStamp = (new Date()).getTime();
					evt.responsible = event.responsible;
					evt.isHandled = 4;
					evt.producerType = WFElement.METATYPE_PROCESS;
					evt.producerId = procInstTxn.procInstStruct.processInstanceId;
					evt.consumerType = WFElement.METATYPE_ACTIVITY;
					evt.consumerId = actInst.activityInstanceId;
					evt.processInstanceId = procInstTxn.procInstStruct.processInstanceId;
					evt.updateDBObj();
					dbConnection.createHistory(evt.getDBObj());
				}

				// get the obligations
				ArrowInstanceStruct[] oblgs = null;
				// Obligations are read before the epilogue runs, so the arrows activated below are
				// those recorded at this point.
				oblgs = procInst.getObligations(actInst.activityInstanceId);

				// Perform expressions in the epilogue script
				if (actDef.epilogueScript != null && actDef.epilogueScript.trim().length() > 0)
						sec.evaluateScript(actDef.epilogueScript, ((ScriptTypesEnum.from_int(2)).toString()));

				// perform java-actions in the epilogue
				if(actDef.epilogueJavaActionSet != null && actDef.epilogueJavaActionSet.length() > 0){
					if(DebugLog.TRACE_INF)dLog.prn("Evaluating epilogue JavaActionSet : " + actDef.epilogueJavaActionSet);
					JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet, sec, svcs);
				}

				// Pass along obligations
				for(i = 0; i < oblgs.length; i++){	
					// build the activate event and hand it to the arrow type
					TWFEvent evt = new TWFEvent();
					evt.eventType = "__Activate";
					evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
					evt.eventData = WFElement.DEFAULT_BINARY_DATA;
					evt.timeStamp = (new Date()).getTime();
					evt.responsible = "__process";
					evt.isHandled = 0;
					evt.producerType = WFElement.METATYPE_ACTIVITY;
					evt.producerId = event.consumerId;// activityId
					evt.consumerType = WFElement.METATYPE_ARROW;
					evt.consumerId = oblgs[i].arrowInstanceId;
					evt.processInstanceId = event.processInstanceId;
					// Each obligation arrow is handled at once by a new Arrow handler, which adds
					// its own results to the same enactmentResult. The arrow's id is then marked
					// as modified.
					ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(), "Arrow", false, true, true, svcs );
					arrwType.handleEvent(evt, dbConnection,enactmentResult);
					enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(evt.consumerId) );
				}

				// update the procInstTxn
				procInstTxn.updateForEnactment(dbConnection);

				// now that the obligations have been processed, 
				//it is safe to set the activity to closed state
				procInstTxn.procInstStruct = 
					svcs.updateProcessInstance( 
					procInstTxn.procInstStruct,
					dbConnection,
					true, 
					DbObjectTypeEnum.ActivityInstance,
					event.consumerId,
					ActivityInstanceStatesEnum.AisClosed.value());
				// After the stored close, the same closed state is set on the transaction's struct
				// array and on actInst, so the in-memory copies match the database.
				event.isHandled = 1;
				for(i = 0; i < procInstTxn.procInstStruct.activities.length; i++){
					if ( procInstTxn.procInstStruct.activities[i].activityInstanceId == 
						actInst.activityInstanceId){
						procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
						break;//from for
					}
				}
				actInst.state = ActivityInstanceStatesEnum.AisClosed.value();
				// For __EditActivate the updated activity is put back into the transaction map,
				// and the transaction is also installed for read operations.
				if (event.eventType.equals("__EditActivate")){
					procInstTxn.activities.put(new Long(actInst.activityInstanceId), actInst);
					procInst.setTxnForReadOp(procInstTxn);
				}
				// notify listeners of the activity state change
				NotificationInfo ni = null;
				// The notification carries both the data object and its serialized byte form, and
				// reports the activity's new closed state.
				ni = new NotificationInfo();
				AINotificationData aind = new AINotificationData();
				aind.eventType = NotificationTypeEnum.StateChange.value();
				aind.eventClass = NotificationClassEnum.ActivityInstance.value();
				aind.activityInstanceId = actInst.activityInstanceId;
				aind.processInstanceId = actInst.processInstanceId;
				aind.activityInstanceState = actInst.state;
				ni.data = aind;
				ni.serializedData = new byte[0];
				ni.serializedData = AINotificationData.convertToByteArray(aind);
				enactmentResult.addNotificationEvent(ni);

				return enactmentResult;
			// Any other activity state is refused. Like every failure here, it is caught below and
			// rethrown.
			default:
				throw new ServerOperationFailed(10456, "state unknown");
		}
		}catch(Exception e){
			// Every exception, including a ServerOperationFailed thrown above with its own code,
			// is wrapped in a new ServerOperationFailed with code 10456 and logged before it
			// leaves the method.
			ServerOperationFailed sof = new ServerOperationFailed(10456, e);
			dLog.prn(0, "handleEvent: " + sof);
			throw sof;
		}
	}
	
	/**
	 * Marks this element as an activity for callers that dispatch on meta type.
	 */
	public int getMetaType(){
		return WFElement.METATYPE_ACTIVITY.value();
	}
	
	/**
	 * The numeric type is derived from getActivityType, so the two always agree.
	 */
	public int getType(){
		return getActivityType().value();
	}
	
	public ActivityTypeEnum getActivityType(){
		return ActivityTypeEnum.ChainedProcessNode;
	}
	
	/**
	 * This state handler always logs and throws code 10066; this activity has no running-state
	 * processing.
	 */
	private TWFEvent[] handleRunning(TWFEvent event, TWFProcessInstance procInst,
			TWFProcessDefinition procDef, ActivityInstanceStruct actInst,
			ProcessInstanceTxn procInstTxn, TWFEvent[] eventsToSend) throws ServerOperationFailed{
		ServerOperationFailed sof = new ServerOperationFailed(10066, "handleRunning");
		dLog.prn(0, "handleRunning: " + sof);
		throw sof;
	}
	
	/**
	 * Always logs and throws code 10066, so a completed-state event gets no handling here.
	 */
	private TWFEvent[] handleCompleted(TWFEvent event, TWFProcessInstance procInst,
			TWFProcessDefinition procDef, ActivityInstanceStruct actInst,
			ProcessInstanceTxn procInstTxn, TWFEvent[] eventsToSend) throws ServerOperationFailed{
		ServerOperationFailed sof = new ServerOperationFailed(10066, "handleCompleted");
		dLog.prn(0, "handleCompleted: " + sof);
		throw sof;
	}
	
	/**
	 * Always logs and throws code 10066 instead of deactivating the activity.
	 */
	private TWFEvent[] Deactivate(TWFEvent event, TWFProcessInstance procInst,
			TWFProcessDefinition procDef, ActivityInstanceStruct actInst,
			ProcessInstanceTxn procInstTxn, TWFEvent[] eventsToSend) throws ServerOperationFailed{
		ServerOperationFailed sof = new ServerOperationFailed(10066, "deactivate");
		dLog.prn(0, "Deactivate: " + sof);
		throw sof;
	}
	
	/**
	 * Adds no checks of its own; it returns the ActivityType result for the given definition and
	 * activity id.
	 */
	public boolean validateDefinition(ProcessDefinitionStruct procDefStruct, long actDefId)
	throws ServerOperationFailed{
		return super.validateDefinition(procDefStruct, actDefId);
	}
}
