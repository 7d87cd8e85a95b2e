/*
 * Runs an AND-split node: one accepted event closes the activity instance and sends an __Activate
 * event to each of its obligation arrows. The instance must be in the Initial or AisClosed state.
 * The event must match the label of one of its expectation arrows or be __EditActivate. Before the
 * arrows fire, the epilogue script and then the Java action set run in a context bound to the
 * instance. Each arrow is handled by an Arrow handler that writes into the same EventSet, which is
 * then returned.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.util.Date;

public class AndSplit extends ActivityType
{
    private DebugLog dLog = null;

    public AndSplit(String name,
                    int type,
                    String description,
                    boolean hasWorkItem,
                    boolean hasBodyScript,
                    boolean hasEpilogScript,
                    ServerEnvServices svcs)
    {
        super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript, svcs);
        dLog = new DebugLog("AndSplit");
    }

    /**
     * Looks up, in this order, the process instance, its definition, the enactment transaction and
     * the activity instance (event.consumerId), and throws a specific code when one is missing.
     * The catch at the end turns every failure, these included, into code 10456 wrapping the
     * cause.
     */
    public EventSet handleEvent( TWFEvent event, DbConnection dbConnection )
            throws ServerOperationFailed
    {
    if (DebugLog.TRACE_INF) dLog.prn("handleEvent(event)");
        EventSet enactmentResult = new EventSet();
        TWFProcessInstance procInst = null;
        TWFProcessDefinition procDef = null;
        ProcessInstanceTxn procInstTxn = null;
        ActivityInstanceStruct actInst = null;
        ActivityDefinitionStruct actDef = null;
        ArrowInstanceStruct[] expts = null;
        int i = -1;
        try
        {

            if ((procInst = (TWFProcessInstance) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId, null)) == null)
            {
                throw new ServerOperationFailed(10005, new StringBuffer().append("id : ").append(event.processInstanceId).toString());
            }
            procDef = procInst.getProcessDefinition();
            if ( procDef == null ) {
                throw new ServerOperationFailed(10003);
            }

            procInstTxn =  (ProcessInstanceTxn)procInst.getTxnForEnactment();

            if ( procInstTxn == null ) {
                throw new ServerOperationFailed(10005);
            }


            if ( (actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId))) == null ) {
                throw new ServerOperationFailed(10015, new StringBuffer().append("activity Id: ").append(event.consumerId).toString());
            }
            actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);
            expts = procInst.getExpectations(actInst.activityInstanceId);

            // Leaves i below expts.length only when some expectation arrow's label equals the
            // event type.
            for (i = 0; i < expts.length; i++)
            {
                ArrowDefinitionStruct arwDef = null;
                arwDef = procDef.getArrowDefinition(expts[i].arrowDefinitionId);
                if ( event.eventType.equals(arwDef.label) )
                    break;
            }

            // An instance that is already closed is accepted again, so the same node can fire more
            // than once; any other state is rejected before any script runs.
            if ( (actInst.state != ActivityInstanceStatesEnum.Initial.value()) && (actInst.state != ActivityInstanceStatesEnum.AisClosed.value() ))
            {
                throw new ServerOperationFailed(10456, "can handle only Initial state");
            }

            // __EditActivate is accepted even when no expectation matches, for example on a split
            // whose expts array is empty.
            if (i < expts.length
                || event.eventType.equals("__EditActivate") )
            {
                ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst,actInst.activityInstanceId);
                // The epilogue runs only when the script is not blank after trimming, and it
                // always runs before the Java action set.
                if (actDef.epilogueScript != null &&
                    actDef.epilogueScript.trim().length() > 0 )
                    {
                        sec.evaluateScript( actDef.epilogueScript, "Activity Epilogue Script" );
                    }
                if (actDef.epilogueJavaActionSet != null &&
                    actDef.epilogueJavaActionSet.length() > 0 )
                    {
                        JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet,sec,svcs);
                    }
                ArrowInstanceStruct[] oblgs = null;
                oblgs = procInst.getObligations(actInst.activityInstanceId);
                // Each obligation arrow gets a new __Activate event from this activity, handled at
                // once by a new Arrow handler into enactmentResult, and its id is then recorded as
                // modified. With three obligations, three events are handled in array order before
                // the instance closes.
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
            }
            else
                throw new ServerOperationFailed(10456, new StringBuffer().append("Illegal event : ").append(event.eventType).toString());

            // The split has no waiting state: it is marked handled and closed after a single
            // event, and no private data is kept.
            event.isHandled = 1;

            // The closed state is written to the matching entry of procInstStruct.activities as
            // well as to actInst from the activities map, so that both read closed; only the first
            // match is changed.
            for (i = 0; i < procInstTxn.procInstStruct.activities.length; i++ )
            {
                if ( procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId){
                    procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
                    break;
                }
            }
            actInst.state = ActivityInstanceStatesEnum.AisClosed.value();
            return(enactmentResult);
        }
        catch ( Exception e )
        {
            // The failure is logged and rethrown as 10456; changes already made to the instance or
            // to arrows before it are not undone here.
            ServerOperationFailed sof = new ServerOperationFailed(10456, e);
            dLog.prn(0, new StringBuffer().append("handleEvent: ").append(sof).toString());
            throw sof;
        }
    }

    /**
     * The meta type is fixed as the activity meta type, and getType is taken from the AndSplitNode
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
        return (ActivityTypeEnum.AndSplitNode);
    }

    /**
     * Uses the base definition check unchanged.
     */
    public boolean validateDefinition(ProcessDefinitionStruct procDefStruct,
                                    long actDefId)
            throws ServerOperationFailed
    {
        return super.validateDefinition(procDefStruct, actDefId);
    }

}
