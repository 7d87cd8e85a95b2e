/*
 * Runs an AND-join node: the activity instance waits until isAllHandled reports that the producers
 * recorded so far cover the arrow instance ids of all its expectations. Each event is matched
 * against the labels of the instance's expectation arrows. The set of handled producers lives in
 * an AndJoinIPD, stored as UTF-8 XML in the instance's privateData and written to the database
 * while the join is still waiting. When the set is complete, the epilogue script and the Java
 * action set run, each obligation arrow receives an __Activate event through an Arrow handler, and
 * the instance closes. Any state change is reported as a notification in the returned EventSet.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.instancepd.AndJoinIPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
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

public class AndJoin extends ActivityType
{
    private DebugLog dLog = null;

    public AndJoin(String name,
                   int type,
                   String description,
                   boolean hasWorkItem,
                   boolean hasBodyScript,
                   boolean hasEpilogScript,
                   ServerEnvServices svcs)
    {
        super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript, svcs);
        dLog = new DebugLog("AndJoin");
    }

    /**
     * Processes one event addressed to this join instance; event.consumerId is the activity
     * instance id, looked up in the enactment transaction. Any exception, including the
     * ServerOperationFailed codes thrown inside, is caught at the end and rethrown as code 10456
     * wrapping it.
     */
    public EventSet handleEvent( TWFEvent event, DbConnection dbConnection )
        throws ServerOperationFailed
    {
    if (DebugLog.TRACE_INF) dLog.prn("handleEvent(event)");
    EventSet enactmentResult = new EventSet();
    try
    {
        TWFProcessInstance procInst = null;
        TWFProcessDefinition procDef = null;
        ProcessInstanceTxn procInstTxn = null;
        ActivityInstanceStruct actInst = null;
        ActivityDefinitionStruct actDef = null;
        ArrowInstanceStruct[] expts = null;
        int i = 0;

        // A null result from the element lookup ends the call before anything is changed.
        if ((procInst = (TWFProcessInstance) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId, null)) == null)
        {

            throw new ServerOperationFailed(10005, new StringBuffer().append("id : ").append(event.processInstanceId).toString());
        }
        procDef = procInst.getProcessDefinition();

            procInstTxn =  (ProcessInstanceTxn)procInst.getTxnForEnactment();

            // actInst is the object held in the transaction's activities map under a Long key, so
            // the state and privateData changes below are made on that object.
            actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId));

        if ( procDef == null )
        {
            throw new ServerOperationFailed(10003);
        }
        if ( procInstTxn == null )
        {
            throw new ServerOperationFailed(10005);
        }
        if ( actInst == null ) {
            throw new ServerOperationFailed(10015, new StringBuffer().append("activity Id: ").append(event.consumerId).toString());
        }

        actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);
        expts = procInst.getExpectations(actInst.activityInstanceId);
        // Leaves i at the index of the first expectation whose arrow label equals the event type,
        // or at expts.length when none matches. The switch below uses this as its 'event is
        // expected' test.
        for (i = 0; i < expts.length; i++)
        {
            ArrowDefinitionStruct arwDef = null;
            arwDef = procDef.getArrowDefinition( expts[i].arrowDefinitionId);
            if ( event.eventType.equals(arwDef.label) )
                break;
        }
        AndJoinIPD privateData = null;
        byte[] byteArray = null;
        long[] allArrowIds = null;
        // Kept so that a notification is sent only when the state really changes.
        int actInstOrigState = actInst.state;
        switch (actInst.state)
        {
            // In states 0 and 5 a fresh handled-set is started, ignoring any earlier privateData,
            // and the producer is recorded. __EditReset is accepted here as well and is then
            // treated like a normal arrival.
            case 0:
            case 5:
                if (i < expts.length
                    || event.eventType.equals("__EditReset") )
                {
                    privateData = new AndJoinIPD();
                }
                else
                {
                    throw new ServerOperationFailed(10456, new StringBuffer().append("Illegal event : ").append(event.eventType).toString());
                }
                privateData.addHandled( event.producerId );
                break;
            // In state 3 the stored XML is parsed and the new producer is added. The exception is
            // __EditReset: it clears privateData, closes the instance and returns at once with
            // only a state-change notification, without running the epilogue or activating any
            // arrows.
            case 3:
                if (i < expts.length
                    || event.eventType.equals("__EditReset") )
                {
                    if ( event.eventType.equals("__EditReset") )
                    {
                        byteArray = new byte[0];
                        event.isHandled = 1;
                        actInst.privateData = byteArray;
                        actInst.state = ActivityInstanceStatesEnum.AisClosed.value();

                        NotificationInfo  ni = new NotificationInfo();
                        AINotificationData  aind = new AINotificationData();
                        aind.eventType=NotificationTypeEnum.StateChange.value();
                        aind.eventClass=NotificationClassEnum.ActivityInstance.value();
                        aind.activityInstanceId=actInst.activityInstanceId;
                        aind.processInstanceId=actInst.processInstanceId;
                        aind.activityInstanceState=actInst.state;
                        ni.data=aind;
                        ni.serializedData=new byte[0];
                        ni.serializedData = AINotificationData.convertToByteArray(aind);
                        enactmentResult.addNotificationEvent(ni);
                        return (enactmentResult);
                    }
                    else
                    {
                        byteArray = actInst.privateData;
                                privateData = (AndJoinIPD)AndJoinIPD.convertFromXML(new String(byteArray,"UTF-8"));
                        privateData.addHandled( event.producerId );
                    }
                }
                else
                    throw new ServerOperationFailed(10456, new StringBuffer().append("Illegal event : ").append(event.eventType).toString());
                break;
        }

        // isAllHandled checks the recorded producers against this list of the expectations' arrow
        // instance ids.
        allArrowIds = new long[expts.length];
        for ( i = 0; i < expts.length; i++)
            allArrowIds[i] = expts[i].arrowInstanceId;

        if ( privateData.isAllHandled(allArrowIds) )
        {
            byteArray = new byte[0];
                    // The epilogue script runs before the Java action set, and both run before any
                    // arrow is activated, in a context bound to this activity instance. Each of
                    // them is skipped when it is null or empty.
                    ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst,actInst.activityInstanceId);
                    if (actDef.epilogueScript != null && actDef.epilogueScript.trim().length() > 0 )
            {
                                sec.evaluateScript( actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString() );
            }
                    if (actDef.epilogueJavaActionSet != null && actDef.epilogueJavaActionSet.length() > 0 )
            {
                                JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet,sec,svcs);
            }

                    ArrowInstanceStruct[] oblgs = null;
                    oblgs = procInst.getObligations(actInst.activityInstanceId);

                    // Each obligation arrow gets its own __Activate event produced by this
                    // activity. A new Arrow handler processes it into the same enactmentResult,
                    // and the arrow's id is then recorded as modified.
                    for (i = 0; i < oblgs.length; i++)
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
                ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(),"Arrow",false,true,true,svcs);
                arrwType.handleEvent( evt, dbConnection, enactmentResult );
                enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(evt.consumerId) );
            }
            // On completion privateData becomes an empty array and the state becomes closed;
            // unlike the waiting branch, nothing is written through dbConnection here.
            event.isHandled = 1;
            actInst.privateData = byteArray;
            actInst.state = ActivityInstanceStatesEnum.AisClosed.value();
        }
        else
        {
            // Still waiting: the updated set is stored as UTF-8 XML both in the database and on
            // the in-memory instance, and the state is set to running.
            byteArray = AndJoinIPD.convertToXML(privateData).getBytes("UTF-8");
            event.isHandled = 1;
            dbConnection.updateBAFPrivateData( DbObjectTypeEnum.ActivityInstance,
                                        event.consumerId,
                                        byteArray );
            actInst.privateData = byteArray;
            actInst.state = ActivityInstanceStatesEnum.AisRunning.value();
        }

        // An event that leaves the state the same as it was on entry produces no notification.
        if(actInst.state != actInstOrigState)
        {
            NotificationInfo  ni = new NotificationInfo();
            AINotificationData  aind = new AINotificationData();
            aind.eventType=NotificationTypeEnum.StateChange.value();
            aind.eventClass=NotificationClassEnum.ActivityInstance.value();
            aind.activityInstanceId=actInst.activityInstanceId;
            aind.processInstanceId=actInst.processInstanceId;
            aind.activityInstanceState=actInst.state;
            ni.data=aind;
            ni.serializedData=new byte[0];
            ni.serializedData = AINotificationData.convertToByteArray(aind);
            enactmentResult.addNotificationEvent(ni);
        }

        return (enactmentResult);
    } catch (Exception e) {
        // Every failure, including the specific codes above, is logged and then surfaces as code
        // 10456 with the original exception attached.
        ServerOperationFailed sof = new ServerOperationFailed(10456, e);
        dLog.prn(0, new StringBuffer().append("handleEvent: ").append(sof).toString());
        throw sof;
    }
    }

    /**
     * The meta type is fixed as the activity meta type, and getType is taken from the AndJoinNode
     * enum value.
     */
    public int getMetaType()
    {
        return(WFElement.METATYPE_ACTIVITY.value());
    }

    public int getType()
    {
        return(getActivityType().value());
    }

    public ActivityTypeEnum getActivityType()
   {
        return (ActivityTypeEnum.AndJoinNode);
    }

    /**
     * Adds no checks of its own to the base definition check.
     */
    public boolean validateDefinition(ProcessDefinitionStruct procDefStruct,
                                    long actDefId)
            throws ServerOperationFailed
    {
        return super.validateDefinition(procDefStruct, actDefId);
    }

}
