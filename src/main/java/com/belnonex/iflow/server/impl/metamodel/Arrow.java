/*
 * Handles the plain arrow kind of process-model element. When an event is addressed to an arrow
 * instance, it looks up the owning process instance, that instance's definition and its enactment
 * transaction, then the arrow instance and its definition. It writes an Activate history event
 * from the arrow to the arrow's target activity instance and adds that event to the caller's
 * EventSet. It then rejects definitions that carry a server script, updates the arrow's entry in
 * the transaction's process-instance struct and flags the incoming event as handled.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.util.Date;

public class Arrow extends ArrowType {
	
	/**
	 * Logger created in the constructor and used for trace and error output of this class.
	 */
	private DebugLog dLog;
	
    public Arrow(
        String arwName,
        int type,
        String arwDescription,
        boolean isTimer,
        boolean hasViewerScript,
        boolean hasServerScript,
	    ServerEnvServices svcs) {
        
	        super(	arwName,
	                type,
	                arwDescription,
	                isTimer,
	                hasViewerScript,
	                hasServerScript,
	                svcs);
	        dLog = new DebugLog("Arrow");
    }
    
    /**
     * Handles the event, collecting the resulting events in a new EventSet.
     */
    public EventSet handleEvent(TWFEvent processEvent, DbConnection dbConn) throws ServerOperationFailed {
	    // Convenience overload: a fresh EventSet is used, so the result holds only the events
	    // produced by this one arrow.
	    EventSet enactmentResult = new EventSet();
	    return handleEvent(processEvent, dbConn, enactmentResult);			
    }
    
    /**
     * Appends to the supplied enactmentResult and returns that same object, so a caller can gather
     * events from several elements in one set.
     */
    public EventSet handleEvent(TWFEvent processEvent, DbConnection dbConn, EventSet enactmentResult) throws ServerOperationFailed {
	    if (DebugLog.TRACE_INF)
	        dLog.prn("handleEvent(event)");
	        
	    try {
		    TWFProcessInstance parentPI;
            // The event's processInstanceId must resolve to a live process instance element,
            // otherwise error 10005 carries the id.
            if ((parentPI = (TWFProcessInstance) svcs.lc.getTWFElement( TWFElementTypeEnum.ProcessInstanceElement
	                                                                , processEvent.processInstanceId
																	, null)) == null) {
	            ServerOperationFailed sof = new ServerOperationFailed( 10005
	                    											 , "id:"+processEvent.processInstanceId);
	            throw sof;
	        }

            TWFProcessDefinition parentPD;
            if ((parentPD = parentPI.getProcessDefinition()) == null) {
	            ServerOperationFailed sof = new ServerOperationFailed( 10003);
	            throw sof;
	        }
	        
	        ProcessInstanceTxn parentTxn;
	        if ((parentTxn = (ProcessInstanceTxn) parentPI.getTxnForEnactment()) == null) {
	            ServerOperationFailed sof = new ServerOperationFailed( 10005);
	            throw sof;
	        }

	        ArrowInstanceStruct arwInstStruct = null;
	        // Arrow instances in the transaction are keyed by a Long id, and the event's
	        // consumerId is used as that key, so it must be the arrow instance id.
	        if ((arwInstStruct = (ArrowInstanceStruct)parentTxn.arrows.get(new Long(processEvent.consumerId))) == null) {
	            ServerOperationFailed sof = new ServerOperationFailed( 10021
	                    											 , "id:"+processEvent.consumerId);
	            throw sof;
	        }
	        
	        ArrowDefinitionStruct arwDefStruct = null;
	        arwDefStruct = parentPD.getArrowDefinition(arwInstStruct.arrowDefinitionId);
	                
            //Now create the history event for the successful arrow operation
	        TWFEvent evt = new TWFEvent();
	        // A new History object id is drawn for each call, so a repeated event yields a second
	        // history record with a different id.
	        evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
	        evt.eventType = arwDefStruct.label;
	        evt.eventCode = HistoryEventCodeEnum.Activate.value();
	        evt.eventData = WFElement.DEFAULT_BINARY_DATA;
	        evt.timeStamp = (new java.util.Date()).getTime();
	        // The fixed responsible value marks the entry as produced by the process itself rather
	        // than by a user.
	        evt.responsible = "__process";
	        evt.isHandled = 0;
	        evt.producerType = WFElement.METATYPE_ARROW;
	        evt.producerId = processEvent.consumerId;
	        evt.consumerType = WFElement.METATYPE_ACTIVITY;
	        // The new event's consumer is the arrow's target activity instance, which hands
	        // control on to that activity.
	        evt.consumerId = arwInstStruct.targetActivityInstanceId;
	        evt.processInstanceId = processEvent.processInstanceId;
	        evt.updateDBObj();
	        // The history row is written to the database and the same event is added to the
	        // result.
	        dbConn.createHistory(evt.getDBObj());
	        enactmentResult.addEnactmentEvent(evt);
	        
	        //Arrows with a server script are rejected
	        if (arwDefStruct.serverScript != null && arwDefStruct.serverScript.trim().length() > 0) {
	            // This is thrown inside the try, so the catch below rethrows it as 10456 wrapping
	            // it; the history row and result event above are already produced at that point.
	            throw new ServerOperationFailed(10464);
        	}
        	
	        //Mark the arrow instance as executed
        	for(int i = 0 ; i < parentTxn.procInstStruct.arrows.length ; i++) {
	        	// Only the first entry with a matching arrowInstanceId is changed; if none
	        	// matches, the struct is left as it was.
	        	if (parentTxn.procInstStruct.arrows[i].arrowInstanceId == arwInstStruct.arrowInstanceId) {
	        	    parentTxn.procInstStruct.arrows[i].state = 5;
	        		break;
	        	}
        	}
        	    
	        //Mark the incoming event as handled
        	processEvent.isHandled = 1;
	    }
	    catch (Exception e) {
	        // Every failure, including the ServerOperationFailed errors thrown above, surfaces as
	        // error 10456 with the original exception as its cause.
	        ServerOperationFailed sof = new ServerOperationFailed( 10456, e);
	        dLog.prn(0, "handleEvent: " + sof);
	        throw sof;
	    }
	    
	    return enactmentResult;
    }

    
    /* (non-Javadoc)
     * @see WFElement#getMetaType()
     */
    public int getMetaType() {
        return WFElement.METATYPE_ARROW.value();
    }

    /* (non-Javadoc)
     * @see WFElement#getType()
     */
    public int getType() {
        return getArrowType().value();
    }

    /* (non-Javadoc)
     * @see com.belnonex.iflow.server.impl.metamodel.ArrowType#getArrowType()
     */
    public ArrowTypeEnum getArrowType() {
        return ArrowTypeEnum.Arrow;
    }

    /**
     * Adds no checks of its own: the parent throws on an invalid label, so any value returned here
     * is true.
     */
    public boolean validateDefinition(ProcessDefinitionStruct procDefStruct, long arwDefId) throws ServerOperationFailed {
        boolean valid = super.validateDefinition(procDefStruct, arwDefId);
        
        return valid;
    }
    
}
