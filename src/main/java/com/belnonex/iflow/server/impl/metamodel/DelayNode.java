/*
 * Drives a workflow activity that can hold a process until a timer fires. When activated, it runs
 * the body script and Java actions. It then either finishes at once or, if timer definitions
 * exist, schedules timers and waits in a running state. handleEvent is the single entry point: it
 * loads the process instance, its definition, the enactment transaction and the activity instance,
 * then dispatches on the activity state. A fired timer goes first through handleTimerEvent, which
 * runs the timer task and cancels the activity's other timers, and then through completeDelayNode,
 * which runs the epilogue, closes the activity and sends activation events down each outgoing
 * obligation arrow. Every state change is written both to the transaction's activity array and to
 * the activity instance object, and is reported as a state-change notification in the returned
 * EventSet.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.timerfactoryimpl.ActivityTimerType;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Activity handler that keeps no per-instance data of its own; everything it works on is looked up
 * again from the process instance and its transaction on each event.
 */
public class DelayNode extends ActivityType
{

    /**
     * Logger used at level 0 for wrapped failures and at level 1 for the duplicate-event notice.
     */
    private DebugLog dLog = new DebugLog("DelayNode");

    /**
     * Passes the descriptive flags and the services object straight to ActivityType; svcs supplies
     * the element cache, timer engine and object-ID factory used throughout this class.
     */
    public DelayNode(String name, int type, String description, boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript, ServerEnvServices svcs)
    {
        super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript, svcs);
    }

    public EventSet handleEvent(TWFEvent event, DbConnection dbConnection) throws ServerOperationFailed, RemoteException
    {
        if ( DebugLog.TRACE_INF )
        {
            dLog.prn("handleEvent()");
        }
        EventSet enactmentResult = new EventSet();

        TWFProcessInstance procInst = null;
        TWFProcessDefinition procDef = null;
        ProcessInstanceTxn procInstTxn = null;
        ActivityInstanceStruct actInst = null;
        ActivityDefinitionStruct actDef = null;
        ArrowInstanceStruct expts[] = null;
        // Also serves as the result of the expectation search below: afterwards it holds the index
        // of the matching expectation, or expts.length when none matched.
        int i = -1;

        try
        {
            procInst = (TWFProcessInstance) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId, null);
            if ( procInst == null ) { throw new ServerOperationFailed(10456, "process id : " + event.processInstanceId); }
            procDef = procInst.getProcessDefinition();
            procInstTxn = (ProcessInstanceTxn) procInst.getTxnForEnactment();
            // The activity instance comes from the transaction's activity map, keyed by the
            // event's consumer id boxed as a Long.
            actInst = (ActivityInstanceStruct) procInstTxn.activities.get(new Long(event.consumerId));

            if ( procDef == null ) { throw new ServerOperationFailed(10003); }

            if ( procInstTxn == null ) { throw new ServerOperationFailed(10005); }

            if ( actInst == null ) { throw new ServerOperationFailed(10015, "activity Id: " + event.consumerId); }

            actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);
            // Expectations are the incoming arrow instances this activity instance is waiting on.
            expts = procInst.getExpectations(actInst.activityInstanceId);

            // checking whether the Event is expected on Activity Instance or not:
            for ( i = 0; i < expts.length; i++ )
            {
                ArrowDefinitionStruct arwDef = null;
                arwDef = procDef.getArrowDefinition(expts[i].arrowDefinitionId);
                // Matching compares the arrow label with the event type; with three expectations
                // where only the second label equals the event type, the loop stops at i = 1, and
                // with no match i ends at 3.
                if ( event.eventType.equals(arwDef.label) )
                {
                    break;
                }
            }

            switch (actInst.state)
            {
                // States 0 and 5 share one branch by falling through, and both treat the event as
                // an activation.
                case 0:

                case 5:

                    // A timer event arriving in these states is not enacted: its history record
                    // gets handled flag 2, and null rather than an EventSet is returned, so
                    // callers must accept null.
                    if ( event.eventType.equals("__TimerEvent") )
                    {
                        event.isHandled = 2;
                        dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
                        return null;
                    }
                    // Only an event that matches an expectation, or an explicit __EditActivate,
                    // may activate the node; anything else is rejected and then rewrapped by the
                    // catch block below.
                    if ( !(i < expts.length) && !(event.eventType.equals("__EditActivate")) )
                    {
                        ServerOperationFailed sof = new ServerOperationFailed(10456, "Illegal event : " + event.eventType);
                        throw sof;
                    }

                    // Context bound to this process and activity instance, shared by the body
                    // script and the body Java actions.
                    ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.activityInstanceId);

                    // Execute body script, if not empty
                    if ( actDef.bodyScript != null && actDef.bodyScript.trim().length() > 0 )
                    {
                        // The body uses script type 1 and runs before the Java action set;
                        // completeDelayNode uses type 2 for the epilogue.
                        sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).toString());
                    }

                    // Execute body Java action set, if not empty
                    if ( actDef.bodyJavaActionSet != null && actDef.bodyJavaActionSet.length() > 0 )
                    {
                        JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec, svcs);
                    }

                    // With timer definitions, the node goes to running and waits for a timer;
                    // without any, control falls through to completeDelayNode and the node closes
                    // within this same event.
                    if ( actDef.timerDefinitions.length > 0 )
                    {
                        TimedEvent allTimerEvents[] = null;

                        // Resolve timer times
                        DataSetDefinitionStruct sourceDataSet = procDef.getProcessDataSetDefinition();
                        DataSetDefinitionElementStruct sourceDataSetElems[] = sourceDataSet.elements;
                        String eleNames[] = new String[sourceDataSetElems.length];
                        for ( int k = 0; k < eleNames.length; k++ )
                        {
                            eleNames[k] = sourceDataSetElems[k].name;
                        }
                        NameValueStruct avl[] = procInst.getProcessDataSetElements(eleNames);
                        // The array is sized for every definition, but only the first k slots are
                        // filled because resolveTimerTime may return null; three definitions with
                        // the middle one unresolved leave k = 2 and a null last slot.
                        allTimerEvents = new TimedEvent[actDef.timerDefinitions.length];
                        int k = 0;
                        for ( int j = 0; j < actDef.timerDefinitions.length; j++ )
                        {
                            TimedEvent tEvt = null;
                            ActivityTimerType tt = (ActivityTimerType) svcs.te.timerTypes.get(new Long(TimerTypeEnum.ActivityTimer.value()));
                            tEvt = tt.resolveTimerTime(actDef.timerDefinitions[j], avl, "DelayNode");

                            if ( tEvt != null )
                            {
                                // Each resolved timer gets a fresh timer instance id, which also
                                // becomes its consumer id; the producer is this activity, and
                                // responsible holds the activity instance id as text.
                                tEvt.timerInstanceId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.TimerInstance);
                                tEvt.timerDefinitionId = actDef.timerDefinitions[j].timerDefinitionId;
                                tEvt.eventType = "__TimerEvent";
                                tEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
                                tEvt.producerType = WFElement.METATYPE_ACTIVITY;
                                tEvt.producerId = actInst.activityInstanceId;
                                tEvt.consumerType = WFElement.METATYPE_TIMERTYPE;
                                tEvt.consumerId = tEvt.timerInstanceId;
                                tEvt.isHandled = 0;
                                tEvt.timestamp = new java.util.Date().getTime();
                                tEvt.responsible = new Long(actInst.activityInstanceId).toString();
                                tEvt.processInstanceId = actInst.processInstanceId;
                                // Persisted here, before the timer engine registers the event in
                                // the next loop.
                                tEvt.updateDBObject();
                                allTimerEvents[k++] = tEvt;
                            }
                        } // end of for(int j = 0; j < actDef.timerDefinitions.length; j++ )

                        // Only the k resolved events are registered and added to the result; if
                        // none resolved, no timer is created, but the state change below still
                        // happens.
                        for ( int k1 = 0; k1 < k; k1++ )
                        {
                            svcs.te.createTimerInstance(allTimerEvents[k1], dbConnection);
                            enactmentResult.addTimedEvent(allTimerEvents[k1]);
                        }

                        // i is reused here because the expectation index is no longer needed; the
                        // transaction's array entry and actInst are both set to running so the two
                        // agree.
                        for ( i = 0; i < procInstTxn.procInstStruct.activities.length; i++ )
                        {
                            if ( procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId )
                            {
                                procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisRunning.value();
                                break;
                            }
                        }// end of for(i = 0; i <
                         // procInstTxn.procInstStruct.activities.length; i++ )

                        actInst.state = ActivityInstanceStatesEnum.AisRunning.value();

                        // Update the Notification Processor
                        // with respect to the Overall Objects State.
                        NotificationInfo ni = null;
                        // The notification carries the new state both as an object and as
                        // serialized bytes; the empty array is replaced at once by the conversion
                        // result.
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
                        // Returns early, because completion waits for a timer event.
                        return enactmentResult;
                    } // end of if(actDef.timerDefinitions.length > 0 )

                    enactmentResult = completeDelayNode(procInst, procInstTxn, actInst, actDef, event, enactmentResult, dbConnection);
                    return enactmentResult;

                // State 3 handles the events that arrive while the node waits on its timers.
                case 3:

                    // An event that matches an expectation is treated as a repeated activation: it
                    // is logged and answered with an empty result rather than an error.
                    if ( i < expts.length )
                    {
                        dLog.prn(1, "Received duplicate event: " + event.eventType + ", id: " + event.producerId);
                        return enactmentResult;
                    }

                    // Only a timer firing or __EditDeActivate is accepted in this state.
                    if ( !(event.eventType.equals("__TimerEvent")) && !(event.eventType.equals("__EditDeActivate")) )
                    {
                        ServerOperationFailed sof = new ServerOperationFailed(10456, "Illegal event : " + event.eventType);
                        throw sof;
                    }

                    else
                    {

                        // Deactivation closes the node without running the epilogue or activating
                        // any outgoing arrow.
                        if ( event.eventType.equals("__EditDeActivate") )
                        {
                            // Deactivate all the Timers associated with this Activity

                            Enumeration allActivityTimedEvents = svcs.te.getAllActivityTimedEvents(actInst.activityInstanceId);
                            if ( allActivityTimedEvents != null )
                            {
                                while (allActivityTimedEvents.hasMoreElements())
                                {
                                    TimedEvent tEvt = (TimedEvent) allActivityTimedEvents.nextElement();
                                    if ( tEvt.producerId == actInst.activityInstanceId && tEvt.eventCode == TimerTypeEnum.ActivityTimer.value() )
                                    {
                                        svcs.te.removeEvent(tEvt);
                                    }
                                }// end of while(allActivityTimedEvents.hasMoreElements())

                            } // end of if(allActivityTimedEvents != null)

                            for ( i = 0; i < procInstTxn.procInstStruct.activities.length; i++ )
                            {
                                if ( procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId )
                                {
                                    procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
                                    break;
                                }
                            }
                            actInst.state = ActivityInstanceStatesEnum.AisClosed.value();
                            // Update the Notification
                            // Processor with respect to the Overall Objects
                            // State.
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
                            return enactmentResult;

                        } // end of if(event.eventType.equals(

                        // The timer task runs before completion, so whatever it adds to
                        // enactmentResult is added before the epilogue runs and before the close
                        // notification and arrow events.
                        handleTimerEvent(event, procInst, procDef, actInst, procInstTxn, dbConnection, enactmentResult);

                        enactmentResult = completeDelayNode(procInst, procInstTxn, actInst, actDef, event, enactmentResult, dbConnection);
                        return enactmentResult;
                    }

                // Any other state value rejects every event.
                default:
                    ServerOperationFailed sof = new ServerOperationFailed(10456, "DelayNode state unknown");
                    throw sof;

            } // end of switch(actInst.state)

        }// end of try
        catch (Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10456, e);
            dLog.prn(0, "handleEvent: " + sof);
            throw sof;
        }

    } // end of public EventSet handleEvent(
    

    /**
     * Reports the generic activity meta type.
     */
    public int getMetaType()
    {
        return WFElement.METATYPE_ACTIVITY.value();
    } // end of public int getMetaType() {

    public int getType()
    {
        return getActivityType().value();
    } // end of public int getType() {

    /**
     * Returns ActivityNode, whose value getType passes on.
     */
    public ActivityTypeEnum getActivityType()
    {
        return ActivityTypeEnum.ActivityNode;
    } // end of public ActivityTypeEnum getActivityType() {

    private TWFEvent[] handleRunning(TWFEvent event, TWFProcessInstance procInst, TWFProcessDefinition procDef, ActivityInstanceStruct actInst, ProcessInstanceTxn procInstTxn, TWFEvent[] eventsToSend)
        throws ServerOperationFailed
    {
        
        ServerOperationFailed sof = new ServerOperationFailed(10066, "handleRunning");
        dLog.prn(0, "handleRunning: " + sof);
        throw sof;
    } // end of private TWFEvent[] handleRunning(

    private TWFEvent[] handleCompleted(TWFEvent event, TWFProcessInstance procInst, TWFProcessDefinition procDef, ActivityInstanceStruct actInst, ProcessInstanceTxn procInstTxn, TWFEvent[] eventsToSend)
        throws ServerOperationFailed
    {

        ServerOperationFailed sof = new ServerOperationFailed(10066, "handleCompleted");
        dLog.prn(0, "handleCompleted: " + sof);
        throw sof;
    } // end of private TWFEvent[] handleCompleted(

    private TWFEvent[] Deactivate(TWFEvent event, TWFProcessInstance procInst, TWFProcessDefinition procDef, ActivityInstanceStruct actInst, ProcessInstanceTxn procInstTxn, TWFEvent[] eventsToSend)
        throws ServerOperationFailed
    {

        ServerOperationFailed sof = new ServerOperationFailed(10066, "deactivate");
        dLog.prn(0, "Deactivate: " + sof);
        throw sof;
    } // end of private TWFEvent[] Deactivate(

    /**
     * Runs the task of the timer that fired, resolving it against current process data, and then
     * cancels every remaining activity timer of this instance. Any failure is rewrapped with code
     * 10456.
     */
    private void handleTimerEvent(TWFEvent event, TWFProcessInstance procInst, TWFProcessDefinition procDef, ActivityInstanceStruct actInst, ProcessInstanceTxn procInstTxn, DbConnection dbConnection, EventSet enactmentResult)
        throws ServerOperationFailed, RemoteException
    {

        ActivityDefinitionStruct actDef1 = null;
        String eleNames[] = null;
        NameValueStruct avl[] = null;

        try
        {
            DataSetDefinitionStruct sourceDataSet = procDef.getProcessDataSetDefinition();
            DataSetDefinitionElementStruct sourceDataSetElems[] = sourceDataSet.elements;
            eleNames = new String[sourceDataSetElems.length];
            for ( int k = 0; k < eleNames.length; k++ )
            {
                eleNames[k] = sourceDataSetElems[k].name;
            }
            avl = procInst.getProcessDataSetElements(eleNames);
            actDef1 = procDef.getActivityDefinition(actInst.activityDefinitionId);
            ActivityTimerType tt = (ActivityTimerType) svcs.te.timerTypes.get(new Long(TimerTypeEnum.ActivityTimer.value()));

            ActivityTimerDefinitionStruct atds = null;
            // The timer instance is loaded by the event's producer id; its definition comes from
            // the svcs.lc cache first and from the database only when the cache returns null.
            TimerInstanceStruct tis = dbConnection.getTimerInstance(event.producerId);
            if ( (atds = svcs.lc.getActivityTimerElement(tis.timerDefinitionId)) == null )
                atds = dbConnection.getActivityTimerDefinition(tis.timerDefinitionId);
            // resolveTimerTask receives the data values, the firing event and the shared
            // enactmentResult, into which it can add its own results.
            tt.resolveTimerTask(atds, avl, event, "DelayNode", null, enactmentResult);

            // After one timer fires, all other activity timers of this instance are cancelled;
            // with two timers defined, the first to fire removes the second, so the node completes
            // only once.
            Enumeration allActivityTimedEvents = svcs.te.getAllActivityTimedEvents(actInst.activityInstanceId);
            if ( allActivityTimedEvents != null )
            {
                while (allActivityTimedEvents.hasMoreElements())
                {
                    TimedEvent tEvt = (TimedEvent) allActivityTimedEvents.nextElement();
                    if ( tEvt.producerId == actInst.activityInstanceId && tEvt.eventCode == TimerTypeEnum.ActivityTimer.value() )
                    {
                        svcs.te.removeEvent(tEvt);
                    }
                }// end of while(allActivityTimedEvents.hasMoreElements())

            } // end of if(allActivityTimedEvents != null)

        }// end of try
        catch (Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10456, e);
            dLog.prn(0, "handleTimerEvent: " + sof);
            throw sof;
        }
    } // end of private void handleTimerEvent(

    /**
     * Finishes the node in a fixed order: it builds one activation event per obligation arrow,
     * runs the epilogue, closes the activity, adds the state notification and then enacts each
     * arrow event. Any failure is rewrapped with code 10447.
     */
    private EventSet completeDelayNode(TWFProcessInstance procInst, ProcessInstanceTxn procInstTxn, ActivityInstanceStruct actInst, ActivityDefinitionStruct actDef, TWFEvent event,
        EventSet enactmentResult, DbConnection dbConnection)
        throws ServerOperationFailed, RemoteException
    {

        if ( DebugLog.TRACE_INF )
            dLog.prn("completeDelayNode()");

        ArrowInstanceStruct oblgs[] = null;
        int i;
        Vector arrowEvents = new Vector();
        try
        {
            // Populate arrowEvents (array of TWFEvents)
            oblgs = procInst.getObligations(actInst.activityInstanceId);
            for ( i = 0; i < oblgs.length; i++ )
            {
                TWFEvent evt = new TWFEvent();
                evt.eventType = "__Activate";
                evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                evt.timeStamp = new java.util.Date().getTime();
                evt.responsible = "__process";
                evt.isHandled = 0;
                evt.producerType = WFElement.METATYPE_ACTIVITY;
                evt.producerId = event.consumerId;
                evt.consumerType = WFElement.METATYPE_ARROW;
                evt.consumerId = oblgs[i].arrowInstanceId;
                evt.processInstanceId = event.processInstanceId;
                arrowEvents.add(evt);
            }

            // The epilogue runs after the arrow events are built but before any of them is
            // enacted; script type 2 marks it as epilogue.
            ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.activityInstanceId);

            // Execute Epilogue script, if not empty
            if ( actDef.epilogueScript != null && actDef.epilogueScript.trim().length() > 0 )
            {
                sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
            }

            // Execute Epilogue Java action set, if not empty
            if ( actDef.epilogueJavaActionSet != null && actDef.epilogueJavaActionSet.length() > 0 )
            {
                JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet, sec, svcs);
            }

            // Closing is written both to the transaction's activity array and to actInst, the same
            // pair of updates made on activation and deactivation.
            for ( i = 0; i < procInstTxn.procInstStruct.activities.length; i++ )
            {
                if ( procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId )
                {
                    procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
                    break;
                }
            }
            actInst.state = ActivityInstanceStatesEnum.AisClosed.value();
            // Update the Notification Processor with
            // respect to the activity instance State.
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

            // Each arrow event is enacted at once by a new Arrow handler that shares
            // enactmentResult, and the arrow instance id is recorded as modified; this runs after
            // the close notification has been added.
            for ( int k = 0; k < arrowEvents.size(); k++ )
            {
                TWFEvent aevt = (TWFEvent) arrowEvents.get(k);
                ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(), "Arrow", false, true, true, svcs);
                arrwType.handleEvent(aevt, dbConnection, enactmentResult);
                enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(aevt.consumerId));
            }

        }// end of try
        catch (Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10447, e);
            dLog.prn(0, "completeDelayNode: " + sof);
            throw sof;
        }

        return enactmentResult;
    } // end of private EventSet completeDelayNode(TWFProcessInstance

    /**
     * Adds no checks beyond those of ActivityType.
     */
    public boolean validateDefinition(ProcessDefinitionStruct procDefStruct, long actDefId) throws ServerOperationFailed
    {
        return super.validateDefinition(procDefStruct,actDefId);
    }// end of public boolean validateDefinition(ProcessDefinitionStruct procDefStruct, long actDefId)

}// end of class DelayNode
