/*
 * Drives a sub-process node through its lifecycle. handleEvent loads the process instance, its
 * definition, its enactment transaction and the target activity instance, then branches on the
 * activity's state. In states 0 and 5 it runs the body script and Java actions, picks a
 * sub-process definition, creates and starts a child instance linked to the parent, writes a
 * history entry and puts the activity into waiting. In state 4 it accepts completion, abort or
 * deactivation, copies mapped data back on completion and calls completeSubProcessActivity, which
 * runs the epilogue, fires the obligation arrows and closes the activity. Each path adds
 * state-change notifications to the returned EventSet.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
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

public class SubProcessActivity extends ActivityType {

	private DebugLog dLog = new DebugLog("SubProcessActivity");

	/**
	 * Passes every argument unchanged to ActivityType; this class keeps no state of its own
	 * besides the logger.
	 */
	public SubProcessActivity(String name, int type, String description,
			boolean hasWorkItem, boolean hasBodyScript,
			boolean hasEpilogScript, ServerEnvServices svcs) {
		super( name, type, description, hasWorkItem,
				hasBodyScript, hasEpilogScript, svcs );
	}

	/**
	 * Handle the events for subprocess activity.
	 * @param event - TWFEvent object describing the process instance.
	 * @return EventSet object indicating the consequences of the enactment on objects in memory and in DB.
	 * @throws ServerOperationFailed in case of an error during enactment
	 */
	public EventSet handleEvent( TWFEvent event , DbConnection dbConnection) throws ServerOperationFailed {
		if ( DebugLog.TRACE_INF ) dLog.prn( "handleEvent(event)");
		EventSet enactmentResult = new EventSet();

		TWFProcessInstance procInst = null;
		TWFProcessDefinition procDef = null;
		ProcessInstanceTxn procInstTxn = null;
		ActivityInstanceStruct actInst = null;
		ActivityDefinitionStruct actDef = null;
		ArrowInstanceStruct [] expts = null;
		int i = -1;

		// Any failure inside this block, including the ServerOperationFailed raised here for
		// missing objects or illegal events, is caught at the end and rethrown with code 10456 and
		// the original as its cause.
		try{
			// The instance is fetched by id; a missing instance, definition or enactment
			// transaction aborts before any activity state is touched.
			procInst = (TWFProcessInstance) svcs.lc.getTWFElement( TWFElementTypeEnum.ProcessInstanceElement , event.processInstanceId, null );
			if (procInst == null) throw new ServerOperationFailed(10005, "id : " + event.processInstanceId);

			procDef = procInst.getProcessDefinition();
			if (procDef == null) throw new ServerOperationFailed(10003);
			procInstTxn = (ProcessInstanceTxn) procInst.getTxnForEnactment();
			if ( procInstTxn == null ) throw new ServerOperationFailed( 10005 );

			// Activities in the transaction are keyed by Long activity instance id, so the event's
			// consumerId must name an activity of this instance.
			actInst = (ActivityInstanceStruct)procInstTxn.activities.get( new Long(event.consumerId));
			if ( actInst == null ) throw new ServerOperationFailed( 10015 , "activity Id: " + event.consumerId );
			actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);
			expts = procInst.getExpectations(actInst.activityInstanceId);

			// Finds the first expectation arrow whose label equals the event type; when none
			// matches, i ends equal to expts.length. Example: expectations labelled "Go" and
			// "Stop" with event "Stop" leave i at 1, while event "__Complete" leaves i at 2. The
			// state branches below use i to tell a label event from a built-in one.
			for (i=0;i<expts.length;i++){
				ArrowDefinitionStruct arwDef = null;
				arwDef = procDef.getArrowDefinition(expts[i].arrowDefinitionId);
				if (event.eventType.equals( arwDef.label )){break;}
			}
			switch(actInst.state){
				case 0:
				case 5:
				{
					// In states 0 and 5 the event must either match an expectation label or be one
					// of the two edit events; any other event is rejected.
					if ( !(i<expts.length || event.eventType.equals("__EditActivate") || event.eventType.equals("__EditDeActivate")))
						throw new ServerOperationFailed(10456,"Illegal event : " + event.eventType);

					//Evaluate the body script.
					ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl( procInst, actInst.activityInstanceId );

					// The body script runs only when it is non-blank, and before the body Java
					// action set, which receives the same context object.
					if(actDef.bodyScript != null && actDef.bodyScript.trim().length() > 0)
					  sec.evaluateScript( actDef.bodyScript, ScriptTypesEnum.from_int( 1 ).toString() );

					//Execute Body JavaActionSet.
					if(actDef.bodyJavaActionSet != null && actDef.bodyJavaActionSet.length() > 0) {
						JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec, svcs);
					}

					// The sub-process definition is resolved in two passes: first by
					// subProcessDefinitionName, then, only if that found nothing, by the label of
					// the definition with subProcessDefinitionId. In each pass a published version
					// wins; otherwise a draft whose creator matches the parent definition's owner,
					// ignoring case, is used. subProcId stays -1 when neither pass finds one.
					ProcessDefinitionVersionStruct pdvs=null;
					long subProcId = -1;
					String subProcName = actDef.subProcessDefinitionName;
					if(subProcName != null && subProcName.trim().length() > 0)
					{
						pdvs = dbConnection.getProcessDefinitionVersionStruct(subProcName );
						// A negative published id means there is no published version, so the
						// draft search below is tried instead.
						if(pdvs.publishedProcessDefinitionId >= 0)
						{
							subProcId = pdvs.publishedProcessDefinitionId;
						}
						else
						{
							//choose the last draft in the version history belonging to the defining process' owner
							ProcDefVersionHistoryStruct[] pdvHist = dbConnection.getProcDefVersionHistory(subProcName);
							int totalTemplateCount = 0;
							long latestDraftTemplate = -1;
							if (pdvHist != null )
							{
								ProcessDefinitionStruct pdsParent = procDef.getAllDetails();
								String parentOwner = new String(pdsParent.owner);
								totalTemplateCount = pdvHist.length;
								// Later matching entries overwrite earlier ones, so the last
								// matching draft in the array's order is chosen; with no match
								// latestDraftTemplate stays -1 and subProcId is left unchanged.
								for (int tIndex = 0; tIndex < totalTemplateCount; tIndex++)
								{
									//search for draft definitions with same owner as the parent
									if (pdvHist[tIndex].state == ProcessDefinitionStatesEnum.Draft.value() && parentOwner.equalsIgnoreCase(pdvHist[tIndex].creator))
									{
										latestDraftTemplate = pdvHist[tIndex].procDefId;
									}
								}
								pdvHist=null;
								pdsParent=null;
								if(latestDraftTemplate >= 0)
								{
									subProcId = latestDraftTemplate;
								}
							}
						}
					}
					// The id-based pass runs only when the name pass produced nothing; the stored
					// definition's label is looked up and then handled exactly like a configured
					// name.
					if(actDef.subProcessDefinitionId >= 0 && subProcId < 0)
					{
						ProcessDefinitionStruct pds = dbConnection.getProcessDefinition(actDef.subProcessDefinitionId);
						subProcName = pds.label;

						pdvs=dbConnection.getProcessDefinitionVersionStruct(subProcName);
						if(pdvs.publishedProcessDefinitionId >= 0)
						{
							subProcId = pdvs.publishedProcessDefinitionId;
						}
						else
						{
							//choose the last draft in the version history belonging to the defining process' owner
							ProcDefVersionHistoryStruct[] pdvHist = dbConnection.getProcDefVersionHistory(subProcName);
							int totalTemplateCount = 0;
							long latestDraftTemplate = -1;
							if (pdvHist != null )
							{
								ProcessDefinitionStruct pdsParent = procDef.getAllDetails();
								String parentOwner = new String(pdsParent.owner);
								totalTemplateCount = pdvHist.length;
								for (int tIndex = 0; tIndex < totalTemplateCount; tIndex++)
								{
									//search for draft definitions with same owner as the parent
									if (pdvHist[tIndex].state == ProcessDefinitionStatesEnum.Draft.value() && parentOwner.equalsIgnoreCase(pdvHist[tIndex].creator))
									{
										latestDraftTemplate = pdvHist[tIndex].procDefId;
									}
								}
								pdvHist=null;
								pdsParent=null;
								if(latestDraftTemplate >= 0)
								{
									subProcId = latestDraftTemplate;
								}
							}
						}
					}
					// With no usable sub-process definition no child is created, and the activity
					// is completed at once, running its epilogue and activating its obligations.
					if(subProcId < 0)
					{
						enactmentResult = completeSubProcessActivity(procInst, procInstTxn, actInst, actDef, event, enactmentResult, dbConnection);
						return enactmentResult;
					}

					SubProcessPD privateData = null;
					DataMapping dataMap = null;
					TWFProcessInstance subProcInst = null;

					// Private data holds the SubProcessPD as UTF-8 XML; an empty array means no
					// data mapping, so the child starts without initial data items.
					if (actDef.privateData.length > 0 )
					{
						privateData = (SubProcessPD)SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
						dataMap = privateData.getDataMapping();
					}

					//Initialize sub process
					TWFProcessDefinition subProcDef = (TWFProcessDefinition)svcs.lc.getTWFElement( TWFElementTypeEnum.ProcessDefinitionElement, subProcId , null );
					NameValueStruct [] avlList = null;
					if (dataMap != null )
					{
						//Map parent data into initial data items for subprocess
						avlList = procInst.resolveDataMapping(dataMap, procInst, subProcDef, true);
					}

					// ParentId is the only process field supplied at creation, holding the parent
					// instance id in string form with value type 4.
					ProcessInstanceAVLElement[] procInstAvl = new ProcessInstanceAVLElement[1];
					ProcessInstanceAVLElement procInstAvlElement = new ProcessInstanceAVLElement();
					procInstAvlElement.fieldId = ProcessInstanceFieldsEnum.ParentId;
					ValueElement ve = new ValueElement();
					ve.value = Long.toString(procInstTxn.procInstStruct.processInstanceId);
					ve.type = 4;
					procInstAvlElement.ve = ve;
					procInstAvl[0] = procInstAvlElement;
					subProcInst = subProcDef.createProcessWithData(procInstAvl, null, avlList);
					// The child's id is stored on the activity before start() is called, and set
					// again after the database updates below.
					actInst.subProcessInstanceId = subProcInst.getTWFElementId();
					subProcInst.start();

					//Link created process to this activity

					TWFEvent evt = new TWFEvent();
					evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
					evt.eventType = "Create-Sub-Process" + ':' + actInst.subProcessInstanceId;
					evt.eventCode = HistoryEventCodeEnum.CreateSubProcess.value();
					evt.eventData = WFElement.DEFAULT_BINARY_DATA;
					evt.timeStamp = (new java.util.Date()).getTime();
					evt.responsible = event.responsible;
					evt.isHandled = 4;
					evt.producerType = WFElement.METATYPE_PROCESS;
					evt.producerId = procInstTxn.procInstStruct.processInstanceId;
					evt.consumerType = WFElement.METATYPE_ACTIVITY;
					evt.consumerId = actInst.activityInstanceId;
					evt.processInstanceId = procInstTxn.procInstStruct.processInstanceId;

					// The transaction is flushed, the child id is persisted on the activity
					// instance row and the history record is inserted, all before
					// updateProcessInstance replaces procInstTxn.procInstStruct with its result.
					evt.updateDBObj();
					procInstTxn.updateForEnactment( dbConnection );
					dbConnection.updatePFSubProcId(DbObjectTypeEnum.ActivityInstance ,	event.consumerId, subProcInst.getTWFElementId() );
					dbConnection.createHistory(evt.getDBObj());
					//Update enactment variables related to ProcessInstanceStruct
					procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstTxn.procInstStruct, dbConnection, true,
							(DbObjectTypeEnum.ActivityInstance), event.consumerId, 4 );

					// The replaced struct has its own activity array; the entry matching this
					// activity instance id gets the child id and WaitingOnSubProcess, mirroring
					// the change made to actInst just below. This loop reuses i, whose expectation
					// index is no longer needed.
					for (i=0;i<procInstTxn.procInstStruct.activities.length;i++){
							if (procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId){
								procInstTxn.procInstStruct.activities[i].subProcessInstanceId = subProcInst.getTWFElementId();
								procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.WaitingOnSubProcess.value();
								break;
							}
					}

					actInst.subProcessInstanceId = subProcInst.getTWFElementId();
					actInst.state = ActivityInstanceStatesEnum.WaitingOnSubProcess.value();

					// The notification reports the activity's new waiting state; serializedData is
					// built from the same AINotificationData object kept in data.
					NotificationInfo ni = null;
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
					break;
				}

				// In state 4 an event that matches an expectation label is treated as a repeat: it
				// is logged, its history row is marked with isHandled 2, and nothing else changes.
				case 4:
					if (i<expts.length) {
						dLog.prn(1 , "Received duplicate event: " + event.eventType +  ", id: "  + event.producerId);
						event.isHandled = 2;
						dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
						break;
					}

					// Only completion, sub-process abort and edit deactivation are accepted while
					// the activity waits.
					if (!(event.eventType.equals("__Complete") || event.eventType.equals("__SubProcessAbort") || event.eventType.equals("__EditDeActivate")))
						throw new ServerOperationFailed(10456,"Illegal event : " + event.eventType);
					// Deactivation closes the activity without running the epilogue, activating
					// obligations or copying any sub-process data back.
					if (event.eventType.equals("__EditDeActivate"))
						{
						actInst.state = ActivityInstanceStatesEnum.AisClosed.value();
						//Update enactment variables related to ProcessInstanceStruct
						procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstTxn.procInstStruct, dbConnection, true,
								(DbObjectTypeEnum.ActivityInstance), event.consumerId, 5 );
						event.isHandled = 1;
						dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);

						NotificationInfo notinfo = null;
						notinfo = new NotificationInfo();
						AINotificationData aindata = new AINotificationData();
						aindata.eventType = NotificationTypeEnum.StateChange.value();
						aindata.eventClass = NotificationClassEnum.ActivityInstance.value();
						aindata.activityInstanceId = actInst.activityInstanceId;
						aindata.processInstanceId = actInst.processInstanceId;
						aindata.activityInstanceState = actInst.state;
					    notinfo.data = aindata;
						notinfo.serializedData = new byte[0];
				      	notinfo.serializedData = AINotificationData.convertToByteArray(aindata);
						enactmentResult.addNotificationEvent(notinfo);
						break;
					}

					// Data flows back only on __Complete; an abort skips the mapping but still
					// completes the activity through the same call below.
					if (!event.eventType.equals("__SubProcessAbort")) {
						TWFProcessInstance subProcInst = null;
						// The child is loaded by the id saved on the activity when it was created,
						// so the mapping reads from that instance.
						subProcInst = (TWFProcessInstance)svcs.lc.getTWFElement( TWFElementTypeEnum.ProcessInstanceElement, actInst.subProcessInstanceId , null );

						SubProcessPD privateData = null;
						DataMapping dataMap = null;
						NameValueStruct [] avlList = null;

						if (actDef.privateData.length != 0 )
						{
							privateData = (SubProcessPD)SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
							dataMap = privateData.getDataMapping();

							if (dataMap != null )
							{
								//Map subprocess data back into the parent's data items
								avlList = procInst.resolveDataMapping(dataMap, subProcInst, procInst.getProcessDefinition(), false);
							}
						}

						if (avlList != null )
						{
							//Only on complete, not on subprocess abort
							for (int j=0;j<avlList.length;j++){
								// Each mapped name-value pair is written by name into the
								// transaction's data item values before completion runs.
								procInstTxn.dataItemValues.modify(avlList[j].name, avlList[j].ve.value);
							}
						}
					}
					enactmentResult = completeSubProcessActivity(procInst, procInstTxn, actInst, actDef, event, enactmentResult, dbConnection);
					break;

				// Any other activity state is rejected.
				default: throw new ServerOperationFailed(10456 , "Activity state unknown");
				}
		} catch(Exception e){
			// The exception is logged, then rethrown wrapped with code 10456 and the original as
			// cause, including failures already wrapped by completeSubProcessActivity.
			ServerOperationFailed sof = new ServerOperationFailed(10456 , e);
			dLog.prn(0, "handleEvent: "+sof );
			throw sof;
		}

		return enactmentResult;
	}

	/* Methods implemented or deriving from ActivityType class */

	public int getMetaType(){
		return (WFElement.METATYPE_ACTIVITY.value());
	}

	public int getType(){
		return (getActivityType().value());
	}

	/**
	 * Identifies this handler as the SubProcessNode activity type; getType returns the int value
	 * of this enum.
	 */
	public ActivityTypeEnum getActivityType(){
		return ActivityTypeEnum.SubProcessNode;
	}

	/**
	 * Completes the enactment for the subprocess activity.
	 * @return EventSet object indicating the consequences of the enactment on objects in memory and in DB.
	 * @throws ServerOperationFailed in case of errors during the enactment
	 */
    private EventSet completeSubProcessActivity(TWFProcessInstance procInst, ProcessInstanceTxn procInstTxn,
               ActivityInstanceStruct actInst, ActivityDefinitionStruct actDef,
               TWFEvent event, EventSet enactmentResult, DbConnection dbConnection) throws ServerOperationFailed
    {
    	// Reached from both the no-definition shortcut and the completion path of handleEvent; it
    	// changes actInst and procInstTxn and appends to the EventSet passed in, which it also
    	// returns.
    	if ( DebugLog.TRACE_INF ) dLog.prn( "completeSubProcessActivity()");
    	ArrowInstanceStruct[] oblgs = null;

    	try
    	{
	    	//Evaluate and execute epilogue script
	    	ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl( procInst, actInst.activityInstanceId );
	    	// The epilogue script runs first if non-blank, then the epilogue Java action set with
	    	// the same context, both before any outgoing arrow fires.
	    	if(actDef.epilogueScript != null && actDef.epilogueScript.trim().length() > 0)
	    	{
	    		sec.evaluateScript( actDef.epilogueScript, ScriptTypesEnum.from_int( 2 ).toString() );
	    	}
	    	//Execute epilogue JavaActionSet
	    	if(actDef.epilogueJavaActionSet!= null && actDef.epilogueJavaActionSet.length() > 0)
	    	{
	    		JavaActionEngine.executeJavaActionSet( actDef.epilogueJavaActionSet, sec, svcs );
	    	}

	       //Activate all the obligations.
	       oblgs = procInst.getObligations( actInst.activityInstanceId);
	       for( int i=0;i<oblgs.length;i++ )
	       {
	           TWFEvent evt = new TWFEvent();
	           evt.eventType = "__Activate";
	           evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
	           evt.eventData = WFElement.DEFAULT_BINARY_DATA;
	           evt.timeStamp = (new Date()).getTime();
	           evt.responsible = "__process";
	           evt.isHandled = 0;
	           evt.producerType = WFElement.METATYPE_ACTIVITY;
	           evt.producerId = event.consumerId;
	           evt.consumerType = WFElement.METATYPE_ARROW;
	           evt.consumerId = oblgs[i].arrowInstanceId;
	           evt.processInstanceId = event.processInstanceId;
	           ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(), "Arrow", false, true, true, svcs);
	           arrwType.handleEvent( evt,dbConnection, enactmentResult);
	           enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(evt.consumerId));
	       }

	       // The transaction is written only after all arrows are handled, then
	       // updateProcessInstance runs with final argument 5, the same value the deactivation
	       // path passes when closing.
	       procInstTxn.updateForEnactment( dbConnection );
	       //Update enactment variables related to ProcessInstanceStruct
	       procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstTxn.procInstStruct, dbConnection, true,
						(DbObjectTypeEnum.ActivityInstance), event.consumerId, 5 );

	       // The triggering event's history row is marked with isHandled 1 in the database.
	       event.isHandled = 1;
	    	dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);

	    	// The activity is set to AisClosed both in the matching entry of the replaced struct
	    	// and on actInst, so the notification below reports the closed state.
	    	for (int i=0;i<procInstTxn.procInstStruct.activities.length;i++){
					if (procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId){
							procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
							break;
					}
			}
	      	actInst.state = ActivityInstanceStatesEnum.AisClosed.value();

	      	NotificationInfo notinfo;
	      	notinfo = new NotificationInfo();
	      	AINotificationData aindata = new AINotificationData();
			aindata.eventType = NotificationTypeEnum.StateChange.value();
			aindata.eventClass = NotificationClassEnum.ActivityInstance.value();
			aindata.activityInstanceId = actInst.activityInstanceId;
			aindata.processInstanceId = actInst.processInstanceId;
			aindata.activityInstanceState = actInst.state;
		    notinfo.data = aindata;
		    notinfo.serializedData = new byte[0];
		    notinfo.serializedData = AINotificationData.convertToByteArray(aindata);
			enactmentResult.addNotificationEvent(notinfo);
    	}
    	catch( Exception e )
    	{
    		// Failures are logged and rethrown with code 10511; when called from handleEvent they
    		// are wrapped once more with code 10456.
    		ServerOperationFailed sof = new ServerOperationFailed( 10511, e);
    		dLog.prn(0, "completeSubProcessActivity: "+sof );
    		throw sof;
    	}
    	return enactmentResult;
    }

   /**
    * Adds no checks beyond the validation in ActivityType.
    */
   public boolean validateDefinition( ProcessDefinitionStruct procDefStruct,long actDefId ) throws ServerOperationFailed{
       return super.validateDefinition(procDefStruct, actDefId);

   }
}
