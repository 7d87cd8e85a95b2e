package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.util.Date;

/**
 *Exit class extends {@link ActivityType} abstract class.
 **/

public class Exit extends ActivityType
{
	/**
	 * Exit handles the last step of a process: it closes its activity and sends a close event to
	 * the process instance.
	 */
	private DebugLog dLog = new DebugLog("Exit");

	/**
	 * Constructor
	 *
	 * @param name name of the activity type.
	 * @param type type of the activity type.
	 * @param description description of the activity type.
	 * @param hasWorkItem true if the activity type will have a work item attached
	 *        to it during enactment.
	 * @param hasBodyScript true if the activity type has body script defined for it.
	 * @param hasEpilogScript true if the activity type has epilog script defined for it.
	 * @param svcs reference to the ServerEnvServices set by the server
	 */

	public Exit(String name,
		        int type,
		        String description,
		        boolean hasWorkItem,
		        boolean hasBodyScript,
		        boolean hasEpilogScript,
		        ServerEnvServices svcs)
	{
		super(name,type,description,hasWorkItem,hasBodyScript,hasEpilogScript,svcs);
	}

	/**
	 * Validates the incoming event against the activity's expectations, runs the
	 * process commit script and java actions, records the close event, stores the
	 * process close time and marks the activity instance as closed.
	 *
	 * @param event the event attached to the activity
	 * @param dbConnection connection used to write history and close time
	 *
	 * @return EventSet, set of events that results on completion of this activity
	 *
	 * @exception ServerOperationFailed if any step of the handling fails.
	 */

	public EventSet handleEvent(TWFEvent event, DbConnection dbConnection) throws ServerOperationFailed
	{
		if(dLog.TRACE_INF) dLog.prn("handleEvent(event)");
		// A new result set is built for each call, so events from one call never carry into
		// another.
		EventSet enactmentResult = new EventSet();
		TWFProcessInstance procInst = null;
		TWFProcessDefinition procDef = null;
		ProcessInstanceTxn procInstTxn = null;
		ProcessDefinitionTxn procDefTxn = null;
		ActivityInstanceStruct actInst = null;
		ActivityDefinitionStruct actDef = null;
		ArrowInstanceStruct [] expts = null;
		int i=0;
		try
		{
			// Get the process instance, its definition, their transactions and the
			// activity instance addressed by the event.

			procInst = (TWFProcessInstance) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId, null);
			if (procInst == null)
			{
				throw(new ServerOperationFailed(10005,"id : " + event.processInstanceId));
			}

			procDef = procInst.getProcessDefinition();

			procInstTxn = (ProcessInstanceTxn)procInst.getTxnForEnactment();
			procDefTxn  = (ProcessDefinitionTxn)procDef.getTxnForEnactment();

			// Activities in the transaction are keyed by activity instance id as a Long, and the
			// event's consumerId is that id.
			actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId));
			if(procDef == null)
				throw(new ServerOperationFailed(10003));

			if(procInstTxn == null)
				throw(new ServerOperationFailed(10005));

			if(procDefTxn == null)
				throw(new ServerOperationFailed(10003));

			if(actInst == null)
				throw(new ServerOperationFailed(10015,"activity Id: "+event.consumerId));

			actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);

			// Validate the incoming Event

			expts = procInst.getExpectations(actInst.activityInstanceId);

			// After this loop, i is the index of the first expectation whose arrow label equals
			// the event type. i equals expts.length only when nothing matched.
			for(i=0;i<expts.length;++i)
			{
				ArrowDefinitionStruct arwDef = null;

				arwDef = procDef.getArrowDefinition(expts[i].arrowDefinitionId);

				if(event.eventType.equals(arwDef.label))
				{
					break;
				}
				
			}

			// "__EditActivate" is accepted even when no expected arrow carries that label. Any
			// other unmatched type is rejected before scripts run or state changes.
			if(i>=expts.length && !event.eventType.equals("__EditActivate"))
				throw(new ServerOperationFailed(10456,"Illegal event : "+event.eventType));

			// Run the process commit script

			ServerEnactmentContextImpl sec =
					new ServerEnactmentContextImpl(procInst,actInst.activityInstanceId);

			// A null commit script or one with only blanks is skipped.
			if(procDefTxn.procDefStruct.commitScript != null &&
			   procDefTxn.procDefStruct.commitScript.trim().length()>0)
			{
				sec.evaluateScript(procDefTxn.procDefStruct.commitScript,
				   ScriptTypesEnum.from_int(4).toString());
			}

            // Run Server JavaActions
            if (procDefTxn.procDefStruct.commitJavaActionSet != null &&
                    procDefTxn.procDefStruct.commitJavaActionSet.length() > 0)
            {
                com.belnonex.iflow.server.impl.metamodel.JavaActionEngine.executeJavaActionSet(
                        procDefTxn.procDefStruct.commitJavaActionSet, sec, svcs);
            }


			// Mark Event as Handled
			event.isHandled = 1;


			// Generate __Close
			TWFEvent evt = new TWFEvent();
			// Each close event gets a fresh history id from the object id factory.
			evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
			// For an activity labelled "Review", the type becomes "__Close:Review".
			evt.eventType = "__Close:"+actInst.activityLabel;
			evt.eventCode = HistoryEventCodeEnum.Exit.value();
			evt.eventData =	WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = new Date().getTime();
			evt.responsible = "__process";
			evt.isHandled = 0;
			// The event flows from this activity (producer) to its process instance (consumer).
			evt.producerType = WFElement.METATYPE_ACTIVITY;
			evt.producerId = event.consumerId;
			evt.consumerType = WFElement.METATYPE_PROCESS;
			evt.consumerId = event.processInstanceId;
			evt.processInstanceId = event.processInstanceId;
			// Called after every field is set and before getDBObj is read for the history write.
			evt.updateDBObj();


			// Save the close event in History
			dbConnection.createHistory(evt.getDBObj());

			// The close event is both written to history and returned, so the caller can pass it
			// to the process instance.
			enactmentResult.addEnactmentEvent(evt);

			// Update procInstTxn for close time
			// Local Copy
			procInstTxn.procInstStruct.closedTime = System.currentTimeMillis();

			/**
			 *Store the closed time of the ProcessInstance Object
			 */
			dbConnection.updatePFClosedTime(DbObjectTypeEnum.ProcessInstance, evt.consumerId, procInstTxn.procInstStruct.closedTime);


			// Mark this activity inst as Closed
			for(i=0;i<procInstTxn.procInstStruct.activities.length;++i)
				if(procInstTxn.procInstStruct.activities[i].activityInstanceId
					== actInst.activityInstanceId)
						procInstTxn.procInstStruct.activities[i].state =
					ActivityInstanceStatesEnum.AisClosed.value();

			// The state is set both in the instance struct's activity array above and on actInst.
			// Both copies read AisClosed afterwards.
			actInst.state = ActivityInstanceStatesEnum.AisClosed.value();

			/**
			 *Activity Instance State Changed
			 */
			NotificationInfo ni=new NotificationInfo();

			AINotificationData aind=new AINotificationData();
			aind.eventType= NotificationTypeEnum.StateChange.value();
			aind.eventClass= NotificationClassEnum.ActivityInstance.value();

			aind.activityInstanceId = actInst.activityInstanceId;
			aind.processInstanceId = actInst.processInstanceId;
			aind.activityInstanceState = actInst.state;
			ni.data=aind;
			ni.serializedData = new byte[0];
			// The notification carries the new state both as an object and as bytes.
			ni.serializedData = AINotificationData.convertToByteArray(aind);

			enactmentResult.addNotificationEvent(ni);
			return enactmentResult;
		}
		catch(Exception e)
		{
			// Every failure, including the ServerOperationFailed thrown above, is rewrapped with
			// code 10456 and the original as cause. Callers therefore see only that code.
			ServerOperationFailed sof = new ServerOperationFailed(10456,e);
			dLog.prn(0,"handleEvent :"+sof);
			throw sof;
		}
	}


	/**
	 * Returns the metatype, denoted by the static variable associated with
	 * 		{@link com.belnonex.iflow.server.impl.metamodel.WFElement}
	 *
	 * @return int metatype of this activity
	 */

	public int getMetaType()
	{
		return WFElement.METATYPE_ACTIVITY.value();
	}

	/**
	 * Returns the type, denoted by the activity type enum of this activity
	 *
	 * @return int type of this activity
	 */

	public int getType()
	{
		return getActivityType().value();
	}

	/**
	 * Returns the type, denoted by the static variable associated with
	 * 		{@link com.belnonex.iflow.server.dataobjects.ActivityTypeEnum}
	 *
	 * @return ActivityTypeEnum activity type of this activity
	 */

	public ActivityTypeEnum getActivityType()
	{
		// Exit always reports ExitNode, and getType returns that enum's value.
		return ActivityTypeEnum.ExitNode;
	}

	/**
	 * Calls the same function in ActivityType.
	 */

	public boolean validateDefinition(ProcessDefinitionStruct procDefStruct,
		   long actDefId)throws ServerOperationFailed
	{
		return super.validateDefinition(procDefStruct,actDefId);
	}
}
