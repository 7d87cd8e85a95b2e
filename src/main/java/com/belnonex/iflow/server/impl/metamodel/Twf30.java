package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.AsapUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.archiving.ArchivedProcInstStruct;
import com.belnonex.iflow.common.server.archiving.ProcessInstance;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.impl.timerfactoryimpl.ArchiveTimerTask;
import com.belnonex.iflow.server.impl.timerfactoryimpl.ProcessTimerType;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Base64;

/**
 * Class to hold all the information and logic pertaining to a 3.0 Process Type
 */
public class Twf30 extends ProcessType implements Serializable {
    /**
     * Debug logger used by every method here; trace output is guarded by DebugLog.TRACE_INF, while
     * failures are always printed at level 0 before being rethrown.
     */
    private DebugLog dLog;

    /**
     * Namespace URIs, element prefixes and xmlns attribute names read only by sendAsapComplete;
     * each prefix already ends in a colon, so it is prepended directly to a local name such as
     * "Envelope" or a data item name.
     */
    String soapUri = "http://schemas.xmlsoap.org/soap/envelope/";
    String soapPrefix = "env:";
    String soapNSattr = "xmlns:env";
    String asapUri = "http://www.oasis-open.org/asap/0.9/asap.xsd";
    String asapPrefix = "as:";
    String asapNSattr = "xmlns:as";
    String iflowNSPrefix = "pd:";
    String iflowNSattr = "xmlns:pd";
	
	/**
	 * Creates the process type and loads its Activity and Arrow Types.
	 */
	 public Twf30(String name, int type, String description, boolean hasInitScript,
                 boolean hasCommitScript, boolean hasProcessOwnerScript, ServerEnvServices svcs) {
		// activityTypes and arrowTypes are not declared in this class, so they are inherited
		// fields; they are assigned here and must exist before loadActivities and loadArrows run,
		// because both only put into them.
		super(name, type, description, hasInitScript, hasCommitScript, hasProcessOwnerScript, svcs);
		dLog = new DebugLog("Twf30");

        // Create the Activity-Type map and Arrow-Type map
		activityTypes = new Hashtable<Long,ActivityType>();
		arrowTypes = new Hashtable<Long,ArrowType>();

		//Load the Activity and Arrow Types into the Maps
		loadActivities();
		loadArrows();
	 }
	 
	 /**
	  * Returns the metatype of this object.
	  */
	 public int getMetaType() {
	 	// Reports the process metatype from the same WFElement constant that handleEvent compares
	 	// event.consumerType against when it routes process-level events.
	 	return WFElement.METATYPE_PROCESS.value();
	 }
	 
	 /**
	 * returns the Type of this object
	 */
    public int getType() {
        // getType and getProcessType both return the type id handed to the constructor.
        return type;
    }
	 
    /**
	* returns the Type of this object
	*/
    public int getProcessType() {
        return type;
    }
    
	/**
	* Loads all the Activity Types in to the Map
	*/
	public void loadActivities() {

		// System Activity Types

		activityTypes.put(new Long(ActivityTypeEnum.StartNode.value()),
			new Start("Start", ActivityTypeEnum.StartNode.value(),
					 "Start", false, false, false, svcs));

		// The Start entry above and this Exit entry are built with all three script flags false,
		// while every node type registered below gets true for all three. Each entry is a single
		// handler instance that handleEvent reuses for every activity of that type, in every
		// instance of this process type.
		activityTypes.put(new Long(ActivityTypeEnum.ExitNode.value()),
			new Exit("Exit", ActivityTypeEnum.ExitNode.value(),
					 "Exit", false, false, false, svcs));

		activityTypes.put(new Long(ActivityTypeEnum.ActivityNode.value()),
			new Activity("Activity", ActivityTypeEnum.ActivityNode.value(),
					 "Activity", true, true, true, svcs));

		activityTypes.put(new Long(ActivityTypeEnum.AndJoinNode.value()),
			new AndJoin("AndJoin", ActivityTypeEnum.AndJoinNode.value(),
					 "AndJoin", true, true, true, svcs));

		activityTypes.put(new Long(ActivityTypeEnum.AndSplitNode.value()),
			new AndSplit("AndSplit", ActivityTypeEnum.AndSplitNode.value(),
					 "AndSplit", true, true, true, svcs));

		activityTypes.put(new Long(ActivityTypeEnum.ConditionSplitNode.value()),
			new ConditionSplit("ConditionSplit", ActivityTypeEnum.ConditionSplitNode.value(),
					 "ConditionSplit", true, true, true, svcs));


		activityTypes.put(new Long(ActivityTypeEnum.SubProcessNode.value()),
			new SubProcessActivity("SubProcessActivity", ActivityTypeEnum.SubProcessNode.value(),
					 "SubProcessActivity", true, true, true, svcs));

		activityTypes.put(new Long(ActivityTypeEnum.ChainedProcessNode.value()),
			new ChainedProcessNode("ChainedProcessNode", ActivityTypeEnum.ChainedProcessNode.value(),
					 "ChainedProcessNode", true, true, true, svcs));

		activityTypes.put(new Long(ActivityTypeEnum.DelayNode.value()),
			new DelayNode("DelayNode", ActivityTypeEnum.DelayNode.value(),
					 "DelayNode", true, true, true, svcs));

		activityTypes.put(new Long(ActivityTypeEnum.VotingActivityNode.value()),
			new VotingActivity("VotingActivity", ActivityTypeEnum.VotingActivityNode.value(),
					 "VotingActivity", true, true, true, svcs));

		// The description differs from the name here, but lookups in this class use only the key
		// taken from the enum.
		activityTypes.put(new Long(ActivityTypeEnum.RemoteSubProcessNode.value()),
			new RemoteSubProcess("RemoteSubProcess", ActivityTypeEnum.RemoteSubProcessNode.value(),
					 "RemoteSubProcessNode", true, true, true, svcs));

}

	/**
	* Loads all the Arrow Types in to the Map
	*/
	public void loadArrows() {

		// The only system Arrow Type


		arrowTypes.put(new Long(ArrowTypeEnum.Arrow.value()),
			new Arrow("Arrow", ArrowTypeEnum.Arrow.value(),
					 "Arrow", false, true, true, svcs));
	}

	/**
	* This method is called to validate a Process definition and
	* reports if the Process definition is valid
	* 
	* @param procDefStruct the process definition that should be validated
	*/

	public String validateDefinition(ProcessDefinitionStruct procDefStruct) throws ServerOperationFailed {

		// Problems are collected into one message instead of stopping at the first. Every append
		// also clears validationPassed, so the result is empty exactly when validation passed. A
		// type-specific validator that returns false without throwing still produces a non-empty
		// result: the "Validation: " prefix on its own.
		String validateMsg = new String();
		boolean validationPassed = true;
		int count = 0;
		// check for valis label
		if(procDefStruct.label.trim().length() == 0) {
			validateMsg += "template name cannot be null.";
			validationPassed = false;
		}

		boolean startFound = false;
		boolean exitFound = false;
		//check for Valid Activites
		count = procDefStruct.activityDefinitions.length;
		ActivityType actType;
		for(int i = 0; i < count; i++) {
			// An unregistered type id leaves actType null; the type-specific check below is then
			// skipped, because validationPassed has just been set false.
			if((actType = (ActivityType) activityTypes.get(new Long(procDefStruct.activityDefinitions[i].activityTypeId))) == null) {
				validateMsg += "Invalid Activity Type for Activity : " + procDefStruct.activityDefinitions[i].label;
				validationPassed = false;
			}

			// is there atleast one start node
			if(procDefStruct.activityDefinitions[i].activityTypeId == 0L) {
				startFound = true;
			}
			// is there atleast one exit node
			if(procDefStruct.activityDefinitions[i].activityTypeId == 1L) {
				exitFound = true;
			}

			try {
				// Once any check has failed, the type-specific validation is skipped for this
				// element and for every later activity and arrow. Later problems then surface only
				// as unregistered types or as a missing start or exit node.
				if (validationPassed == true) {
				// use the type specific method
				validationPassed = actType.validateDefinition(procDefStruct,procDefStruct.activityDefinitions[i].activityDefinitionId);
				}
			} catch(ServerOperationFailed sof) {
				// The exception's toString is appended as is, with no separator before the next
				// message.
				validateMsg += sof;
				validationPassed = false;
			}
		}

		if(!startFound) {
			validateMsg += "No START node found. ";
			validationPassed = false;
		}
		if(!exitFound) {
			validateMsg += "No EXIT node found. ";
			validationPassed = false;
		}
		//check for valid arrows
		count = procDefStruct.arrowDefinitions.length;
		ArrowType arwType;
		for(int i = 0; i < count; i++) {
			if((arwType = (ArrowType) arrowTypes.get(new Long(procDefStruct.arrowDefinitions[i].arrowTypeId))) == null) {
				validateMsg += "Invalid ArrowType for Arrow : " + procDefStruct.arrowDefinitions[i].label;
				validationPassed = false;
			}

			try {
				if (validationPassed == true) {
				// use the type specific method
					validationPassed = arwType.validateDefinition(procDefStruct, procDefStruct.arrowDefinitions[i].arrowDefinitionId);
				}
			} catch(ServerOperationFailed sof) {
				validateMsg += sof;
				validationPassed = false;
			}
		}
		// The prefix is added once, after all checks, so a failed run always starts with
		// "Validation: ".
		if(!validationPassed) {
			validateMsg = "Validation: " + validateMsg;
		}
		return validateMsg;
	}


//-------------------Enactment related Methods---------------------------------------------------//

	/**
	 * This method is called to execute a TWFEvent.
	 * @param event The TWFEvent to be executed.
	 * @param dbConn A Database Connection to be used
	 * @throws ServerOperationFailed During any server specific errors.
	 */
    public EventSet handleEvent(TWFEvent event, DbConnection dbConn) throws ServerOperationFailed, RemoteException {

		// Delegates with backGroundProcess false, so a failure is only rethrown and the instance
		// is not moved to the exception state through terminate.
		if (DebugLog.TRACE_INF) {
			dLog.prn("handleEvent(event)");
		}

		// In normal cases, NOT handling event in background mode.
		return this.handleEvent(event, dbConn, false);
    }


	/**
	 * This method is called to execute a TWFEvent.
	 * @param event The TWFEvent to be executed.
	 * @param dbConnection A Database Connection to be used; if null, a new connection is opened
	 * @param backGroundProcess If true, a failure terminates the process instance.
	 * @throws ServerOperationFailed During any server specific errors.
	 */
    public EventSet handleEvent(TWFEvent event, DbConnection dbConnection, boolean backGroundProcess) throws ServerOperationFailed, RemoteException {

		// Records whether this call opened its own connection; only then does the normal path
		// commit, the catch roll back and finally release it. The early-return branches for
		// completed and suspended instances below commit in both cases.
		boolean newConn = false;
		if (DebugLog.TRACE_INF) {
			dLog.prn("handleEvent(event,dbConn,backGroundProcess)");
		}
       	dLog.prn(2, "backGroundProcess = " + backGroundProcess);
        // Starts empty and is replaced by whatever an activity or arrow handler returns; the
        // process-level routines receive it and append to it.
        EventSet enactmentResult = new EventSet();
        TWFProcessInstance procInst = null;
        TWFProcessDefinition procDef = null;
        ActivityInstanceStruct actInst = null;
		ActivityDefinitionStruct actDef = null;
		ActivityType actType = null;
		try {
			// if  connection is not passed use new connection
			if(dbConnection == null) {
				// A connection opened here gets its own transaction, which this method commits or
				// rolls back itself.
				dbConnection = ServerEnvServices.dbAdapter.getConnection();
				dbConnection.beginTransaction();
				newConn = true;
			}

            // Resolve event's process instance
            if ((procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,event.processInstanceId, null)) == null) {
					throw new ServerOperationFailed(10409);
		    }

			// Check for Last Process State. If the process is already Completed / Aborted then return
			long pState = 0;
			pState = procInst.getState();
			// A completed or aborted instance accepts only __Archive, which archives and deletes
			// it. Any other event is marked 2 in its history row and dropped. Both branches commit
			// and return null instead of an EventSet, so callers must accept a null result.
			if ((pState == ProcessInstanceStatesEnum.PisCompleted.value()) || (pState == ProcessInstanceStatesEnum.PisAborted.value())) {
				// If the event is Archive then call the Archive function, otherwise do nothing, just return.
				if ("__Archive".equals(event.eventType)) {
					// Call the archive function
					archiveProcInst(procInst,dbConnection);
					// Commit transaction, release resources and return
					dbConnection.commitTransaction();
					return null;
				} else {
					// Just return.
					event.isHandled = 2;
					dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
					dbConnection.commitTransaction();
					return null;
				}
			} else if (pState == ProcessInstanceStatesEnum.PisSuspend.value()) {
				// if event is timer, DONT_EXECUTE. Set handled as 5
				if ("__TimerEvent".equals(event.eventType)) {
					event.isHandled = 5;
					dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
					dbConnection.commitTransaction();
					return null;
				} else if (!"__Resume".equals(event.eventType)) {
					// DONT EXECUTE AND SET ERROR MESSAGE
					event.isHandled = 3;
					// The mark is written before the throw; on a self-opened connection the catch
					// below rolls it back together with everything else.
					dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
					throw new ServerOperationFailed(10554, "Only resume operation is allowed on a suspended process.");
				}
			}

            // Get the process definition
            procDef = procInst.getProcessDefinition();
            if (procDef == null) {
                throw new ServerOperationFailed(10003, "process Definition");
            }
            // Call the Event Handler of Relevant Type

            // (a) If Activity
            if (event.consumerType.equals(WFElement.METATYPE_ACTIVITY)) {
				// Resolve the Activity referred to in the consumer
				actInst = procInst.getActivityInstance(event.consumerId);
				actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);
                if ((actType = (ActivityType)activityTypes.get(new Long(actDef.activityTypeId))) == null) {
                    throw new ServerOperationFailed(10015, "activity type");
                }
                enactmentResult = actType.handleEvent(event, dbConnection);
                enactmentResult.addModifiedIds(WFElement.METATYPE_ACTIVITY, new Long(event.consumerId));
            }
            // (b) If Arrow
            else if (event.consumerType.equals(WFElement.METATYPE_ARROW)) {
            	ArrowInstanceStruct arwInst = null;
                ArrowDefinitionStruct arwDef = null;
                ArrowType arwType = null;
				// Resolve the Arrow referred to in the consumer
				 arwInst = procInst.getArrowInstance(event.consumerId);
				 arwDef = procDef.getArrowDefinition(arwInst.arrowDefinitionId);
                if ((arwType = (ArrowType)arrowTypes.get(new Long(arwDef.arrowTypeId))) == null) {
                    throw new ServerOperationFailed(10016, "arrow type");
                }
                enactmentResult = arwType.handleEvent(event, dbConnection);
                enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(event.consumerId));
            }
            // (c) If Process
            else if (event.consumerType.equals(WFElement.METATYPE_PROCESS)) {
				
				// if it is a Timer Event, then reset the timer
				if (event.eventType.equals("__TimerEvent")) {

				    // Get The Current Values for the DSes
				    String[] eleNames = null;
					NameValueStruct[] avl = null;
					// Get the Process Data Set Definition OutSide the  loop
					DataSetDefinitionStruct sourceDataSet = procDef.getProcessDataSetDefinition();
					DataSetDefinitionElementStruct[] sourceDataSetElems = sourceDataSet.elements;
					eleNames = new String[sourceDataSetElems.length];
					for (int k = 0; k < eleNames.length; k++) {
						eleNames[k] = sourceDataSetElems[k].name;
					}
					// Get the process data items
					avl = procInst.getProcessDataSetElements(eleNames);
					// NOte this is only for process timers.
					// Get the ProcessTimerType
					ProcessTimerType tt = null;
					// The process timer type is looked up in the timer engine's map by the
					// ProcessTimer enum value boxed as Long.
					tt = (ProcessTimerType)svcs.te.timerTypes.get(new Long(TimerTypeEnum.ProcessTimer.value()));
					// Resolve the Timer Task
					ProcessTimerDefinitionStruct ptds = null;
					// For a timer event, producerId holds the timer instance id. The timer
					// definition is taken from the svcs.lc cache first and read from the database
					// only when the cache has none.
					TimerInstanceStruct tis = dbConnection.getTimerInstance(event.producerId);
					if ((ptds = svcs.lc.getProcessTimerElement(tis.timerDefinitionId)) == null)
						ptds = dbConnection.getProcessTimerDefinition(tis.timerDefinitionId);
					TimedEvent tEvt = tt.resolveTimerTask(ptds, avl, event);
					if (tEvt != null) {
						// The follow-up timer gets a fresh timer instance id, which is also its
						// consumerId. The process instance is its producer and, as a string, its
						// responsible. It is written by createTimerInstance and added to the
						// result's timed events.
						tEvt.timerInstanceId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.TimerInstance);
						tEvt.timerDefinitionId = ptds.timerDefinitionId;
						tEvt.eventType = "__TimerEvent";
						tEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
						tEvt.producerType = WFElement.METATYPE_PROCESS;
						tEvt.producerId = event.processInstanceId;
						tEvt.consumerType = WFElement.METATYPE_TIMERTYPE;
						tEvt.consumerId = tEvt.timerInstanceId;
						tEvt.isHandled = 0;
						tEvt.timestamp = new java.util.Date().getTime();
						tEvt.responsible = new Long(event.processInstanceId).toString();
						tEvt.processInstanceId = event.processInstanceId;
						
						// After the Timed Event has been resolved, update the DBObject
						tis = tEvt.updateDBObject();
						// Create Timer Instance
						svcs.te.createTimerInstance(tEvt, dbConnection);
						// add the timed event to the enactmentResult
						enactmentResult.addTimedEvent(tEvt);
					}
				}
				
                // The two if-chains are independent, but every event type matches at most one
                // branch in them; other process events, such as a plain __TimerEvent, get only the
                // timer handling above. __Close is matched by prefix because the event type may
                // carry ":" and an exit node name, which the observer notifications in endProcess
                // read back.
                if (event.eventType.equals("__Start")) {
                    enactmentResult = start(event, enactmentResult, dbConnection);
                }
                else if (event.eventType.startsWith("__Close")) {
                    enactmentResult = close(event, enactmentResult, dbConnection);
                }
                else if (event.eventType.equals("__Abort")) {
                	enactmentResult = abort(event, enactmentResult, dbConnection);
                }

                if (event.eventType.equals("__Suspend")) {
                    enactmentResult = suspend(event, enactmentResult, dbConnection);
                }
                else if (event.eventType.equals("__Resume")) {
                    enactmentResult = resume(event, enactmentResult, dbConnection);
                }
                else if (event.eventType.equals("__Complete")) {
					// __Complete and __SubProcessAbort reach a parent instance from a finished
					// child; both go to handleSubProcessCloseEvent, and only the aborted flag
					// differs.
					enactmentResult = handleSubProcessCloseEvent(event, enactmentResult, dbConnection, false);
                }
				else if (event.eventType.equals("__SubProcessAbort")) {
					enactmentResult = handleSubProcessCloseEvent(event, enactmentResult, dbConnection, true);
                }

            }

            // Validate transactions and
            // Update Process Instance
			ProcessInstanceTxn procInstTxn = null;
            // Every successful dispatch, process-level ones included, ends here. The instance is
            // persisted through its enactment transaction with the modified ids gathered above,
            // then the in-memory edit is committed. A missing transaction raises 10005, and the
            // catch then cancels the edit.
            procInstTxn = (ProcessInstanceTxn) procInst.getTxnForEnactment();
            if (procInstTxn == null) {
                throw new ServerOperationFailed(10005);
            }
            procInstTxn.updateForEnactment(dbConnection, event.consumerType, enactmentResult.getModifiedIds());

            // Execute in Post Commit Mode
            procInst.commitEditForEnactment(null, null);
			// A history row that a handler has already marked 2, 3 or 5 keeps that mark; any other
			// event is recorded as handled (1).
			if ((event.isHandled != 2) &&
				(event.isHandled != 3) &&
				(event.isHandled != 5)) {
				dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, 1);
			}

			//Commit the transactions if we are using a new db connection
	        if(newConn) {
					dbConnection.commitTransaction();
			}
			//  Check whether the Process Definition is in Define Phase, then
			// Do Not push events to ViewManager
			ServerEnvServices svcs = this.svcs;
			// Analytics events are built only when an analytics server name is configured and the
			// definition is published. The values passed are the data items flagged as dimension
			// or measure. actDef is still null for arrow and process events, which createVMEvent
			// treats as activity type -1.
			if (SystemEnvironment.vAnalyticsServerName != null) {
				if ((procDef != null) && (procDef.getAllDetails().state == ProcessDefinitionStatesEnum.Published.value())) {
					// map contextual dimensions
					AVLElement[] udas = getExposedFields(procInst, procDef);
					long pdId = procDef.getTWFElementId();
					// make call to vm manager
					VMEvent cvEvent = createVMEvent(event, udas, pdId,actDef);					
					if (cvEvent != null)
						enactmentResult.addVmEvent(cvEvent);
				}
			}

			/* Add the SeqNo. Change Notification */
			NotificationInfo ni = new NotificationInfo();
			SQNotificationData nd = new SQNotificationData();
			nd.eventType = NotificationTypeEnum.Modify.value();
			nd.eventClass = NotificationClassEnum.SequenceId.value();
			nd.procInstId = event.processInstanceId;
			// Get the new Sequence Number
			nd.sequenceId = procInst.getAllDetails(null).sequenceId;
			nd.objectType = NotificationClassEnum.ProcessInstance.value();
			// Set the object in NotificationInfo
			ni.data = nd;
			ni.serializedData = new byte[0];
			ni.serializedData = SQNotificationData.convertToByteArray(nd);
			enactmentResult.addNotificationEvent(ni);

			return enactmentResult;

        } catch (Exception e) {
            // On any failure the message records the event type, history id, consumer and cause. A
            // self-opened connection is rolled back and the in-memory edit is cancelled. In
            // background mode, terminate then moves the instance to the exception state in a
            // separate transaction, and any failure of terminate is appended to the message before
            // 10456 is thrown.
            String message = "Failed to handle event" + " eventType: " + event.eventType + " historyId: " + event.historyId + " consumerType: " + event.consumerType + " consumerId: " + event.consumerId + " reason:\n" + e;
            if (newConn) {
                try {
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0, "handleEvent: " + ex);
                }
            }
			if (procInst != null) {
				procInst.cancelEditForEnactment(null);
			}

			if(backGroundProcess) {
				try {
					this.terminate(event, message);
				} catch (Exception te) {
					message += "::"+ te;
				}
			}
			dLog.prn(0, "handleEvent: " + message);
            throw new ServerOperationFailed(10456, message);
        } finally {
			// Only a self-opened connection is released. A release failure is thrown as 10434, and
			// under Java rules it replaces any exception already leaving the try or catch.
			try {
				if( (dbConnection != null) && newConn) {
					ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
			} catch (Exception db) {
				dLog.prn(0, "handleEvent: " + db);
				throw new ServerOperationFailed(10434, db);
			}
		}
    }

	/**
	 * Starts an instance. Each activity instance whose definition is a Start node is activated by
	 * a synthetic __Activate event, which a Start handler runs at once; the results are merged in
	 * and the event is recorded in history. The instance is then set to running and a state-change
	 * notification is added. Any error that is not a ServerOperationFailed is wrapped as 10456.
	 */
	private EventSet start(TWFEvent event, EventSet enactmentResult, DbConnection dbConnection) throws ServerOperationFailed, RemoteException {

		if (DebugLog.TRACE_INF) {
			dLog.prn("start(event)");
		}

		// Get the process instance
		TWFProcessInstance procInst = null;
		TWFProcessDefinition procDef = null;
		ProcessInstanceTxn txn = null;
		try {
		    // Resolve event's process instance
			procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,event.processInstanceId, null);

            // Get all details of the process
            txn = (ProcessInstanceTxn)procInst.getTxnForEnactment();
			procDef = procInst.getProcessDefinition();
			if (procDef == null) {
            	ServerOperationFailed sof = new ServerOperationFailed(10005);
            	throw sof;
			}

        	// Activate the start nodes
            ActivityInstanceStruct[] ais = txn.procInstStruct.activities;
			for (int i = 0; i < ais.length; i++) {
				// Get the Activity Definition and check for Start Activities
				ActivityDefinitionStruct ad = null;
				ad = procDef.getActivityDefinition(ais[i].activityDefinitionId);
				if (ad.activityTypeId  == ActivityTypeEnum.StartNode.value()) {
					// Create an Event of Activate
					TWFEvent evt = new TWFEvent();
					evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
					evt.eventType = "__Activate";
					evt.eventCode = HistoryEventCodeEnum.Activate.value();
					evt.eventData = WFElement.DEFAULT_BINARY_DATA;
					evt.timeStamp = new java.util.Date().getTime();
					evt.responsible = event.responsible;
					evt.isHandled = 0;
					evt.producerType = WFElement.METATYPE_PROCESS;
					evt.producerId = event.processInstanceId;
					evt.consumerType = WFElement.METATYPE_ACTIVITY;
					evt.consumerId = ais[i].activityInstanceId;
					evt.processInstanceId = event.processInstanceId;

					// Activate the Start Activity
					ActivityType tmpActType = new Start("Start", ActivityTypeEnum.StartNode.value(), "Start", false, false, false, svcs);
					EventSet tmpResult = tmpActType.handleEvent(evt, dbConnection);

					enactmentResult.addModifiedIds(WFElement.METATYPE_ACTIVITY, new Long(evt.consumerId));
					enactmentResult = upDateEventSet(enactmentResult, tmpResult);
					// The activate event is written to history only after it has run, with
					// isHandled already 1, so its row is created as handled.
					evt.isHandled = 1;
					// Update hisstory
					evt.updateDBObj();
					dbConnection.createHistory(evt.getDBObj());
				}
			}
			// Set the process to the RUNNING state
			txn.procInstStruct.state = ProcessInstanceStatesEnum.PisRunning.value();

			/* Add Change Notification */
			NotificationInfo ni = new NotificationInfo();
			PINotificationData nd = new PINotificationData();
			nd.eventType = NotificationTypeEnum.StateChange.value();
			nd.eventClass = NotificationClassEnum.ProcessInstance.value();
			nd.procInstId = txn.procInstStruct.processInstanceId;
			nd.procInstLabel = txn.procInstStruct.label;
			nd.procInstOwner = txn.commaSeparatedOwners;
			nd.procInstState = txn.procInstStruct.state;
			nd.procInstInitiator = txn.procInstStruct.initiator;
			nd.priority = txn.procInstStruct.priority;
			// Set the object in NotificationInfo
			ni.data = nd;
			ni.serializedData = new byte[0];
			ni.serializedData = PINotificationData.convertToByteArray(nd);
			enactmentResult.addNotificationEvent(ni);
       	    return enactmentResult;
		} catch (Exception e) {
            dLog.prn(0, "start: " + e);
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed)e;
            }
            throw new ServerOperationFailed(10456, e);
        }
	}

	/**
	 * Normal completion: endProcess with the completed state.
	 */
	private EventSet close(TWFEvent event, EventSet enactmentResult, DbConnection dbConnection) throws ServerOperationFailed, RemoteException {

		// Update Process State
		return endProcess(event, ProcessInstanceStatesEnum.PisCompleted.value(), enactmentResult, dbConnection);
	}

	/**
	 * Aborts the event's instance and, breadth first, every sub-process instance reachable through
	 * activities waiting on a sub-process. Each round handles the current list and gathers the
	 * next generation into tempProcessesToAbort, until a round finds none. Example: if P waits on
	 * child C and C waits on G, round one aborts P and queues C, round two aborts C and queues G,
	 * round three aborts G and ends.
	 */
	private EventSet abort(TWFEvent event, EventSet enactmentResult, DbConnection dbConnection) throws ServerOperationFailed, RemoteException {

		if (DebugLog.TRACE_INF) {
			dLog.prn("abort(event) : " + event.eventType);
		}

		// Get the process instance
		TWFProcessInstance procInst = null;
		int activityEndState = ActivityInstanceStatesEnum.AisAborted.value();
		int processEndState = ProcessInstanceStatesEnum.PisAborted.value();
		long parentProcInstId = event.processInstanceId;

		try {
		    // Resolve event's process instance
		    if ((procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,event.processInstanceId, null)) == null) {
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			throw sof;
		    }
			Vector processesToAbort = new Vector();
			processesToAbort.addElement(procInst);
			Vector tempProcessesToAbort; 
			while (processesToAbort.size() > 0) {
				tempProcessesToAbort = new Vector();
				for (int j = 0; j < processesToAbort.size(); j++) {
					// Get the process instance
					procInst = (TWFProcessInstance)processesToAbort.elementAt(j);
					// The instance named by the event is neither locked nor unlocked here. Only
					// descendants are locked, each one unlocked after its own update, and a failed
					// lock raises 10019.
					if (procInst.getTWFElementId() != parentProcInstId) {
						if (!procInst.lockForEnactment()) {
							ServerOperationFailed sof = new ServerOperationFailed(10019, "lock process for enactment");
    						throw sof;
						}
					}
					ProcessInstanceTxn procInstTxn;

					if((procInstTxn = (ProcessInstanceTxn) procInst.getTxnForEnactment()) == null) {
						ServerOperationFailed sof = new ServerOperationFailed(10005);
    					throw sof;
					}
					ProcessInstanceStruct procInstStruct = procInstTxn.procInstStruct;
					TWFProcessDefinition procDef = null;
					if ((procDef = procInst.getProcessDefinition(null)) == null) {
						ServerOperationFailed sof = new ServerOperationFailed(10003, "process Definition");
						throw sof;
					}

					// create change notification
					NotificationInfo ni = null;
					WINotificationData nd = null;
					AINotificationData aind = null;
					ActivityDefinitionStruct actDef = null;
					String []responsibles = null;
					// update activities  to aborted state
					for(int i = 0; i < procInstStruct.activities.length; ++i) {
						// if the activity is in completed and aborted state no need to set again
						if((procInstStruct.activities[i].state == ActivityInstanceStatesEnum.AisClosed.value()) ||
								(procInstStruct.activities[i].state == 6)) {
							continue;
						}
						else {  // Check if there is any sub process instance running for this actievity
							// Only an activity in WaitingOnSubProcess with a positive sub-process
							// id queues a child for the next round, and that child must resolve or
							// 10074 is raised.
							if(procInstStruct.activities[i].state == ActivityInstanceStatesEnum.WaitingOnSubProcess.value()) {
								long subProcInstId = procInstStruct.activities[i].subProcessInstanceId;
								// if sub proce inst id is greater than zero the abort the subprocess instance
								if (subProcInstId > 0) {
									TWFProcessInstance subProcInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, subProcInstId, null);
									if (subProcInst == null) {
										ServerOperationFailed sof = new ServerOperationFailed(10074, "subProcess");
										throw sof;
									}
									// Add the sub process instance to recipients
									tempProcessesToAbort.addElement(subProcInst);
								}
							}
							//Activity Aborted status set
							procInstStruct.activities[i].state = activityEndState;
							ActivityInstanceStruct actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(procInstStruct.activities[i].activityInstanceId));
							if (actInst == null) {
								ServerOperationFailed sof = new ServerOperationFailed(10015, "Could not find the activity");
								throw sof;
							}
							actInst.state = activityEndState;

							procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstStruct, dbConnection, true, DbObjectTypeEnum.ActivityInstance, actInst.activityInstanceId,  activityEndState);

							ni = new NotificationInfo();
							aind = new AINotificationData();
							aind.eventType = NotificationTypeEnum.StateChange.value();
							aind.eventClass = NotificationClassEnum.ActivityInstance.value();
							aind.activityInstanceId = actInst.activityInstanceId;
							aind.processInstanceId = actInst.processInstanceId;
							aind.activityInstanceState = actInst.state;
							ni.data = aind;
							ni.serializedData = new byte[0];
							ni.serializedData = AINotificationData.convertToByteArray(aind);
							enactmentResult.addNotificationEvent(ni);

							// add workitem delete
							actDef = procDef.getActivityDefinition(actInst.activityDefinitionId, null);
							// Each responsible's work item is fetched before it is deleted, so
							// that the Delete notification can carry the work item id. A null
							// responsible list raises 10018, while an empty one deletes nothing.
							if ((responsibles = dbConnection.getActivityResponsibles(actInst.activityInstanceId)) == null) {
								ServerOperationFailed sof = new ServerOperationFailed(10018, "Activity Responsibles");
								throw sof;
							}
							// for all responsible associated with the workitem delete the workitem
							for(int k = 0; k < responsibles.length; ++k) {
								WorkItemStruct wiStruct = dbConnection.getWorkItem(actInst.activityInstanceId, responsibles[k]);
								dbConnection.deleteWorkItem(actInst.activityInstanceId, responsibles[k]);
								/* Add Change Notification */
								ni = new NotificationInfo();
								nd = new WINotificationData();
								nd.eventType = NotificationTypeEnum.Delete.value();
								nd.eventClass = NotificationClassEnum.WorkItem.value();
								nd.activityInstanceId = actInst.activityInstanceId;
								nd.processInstanceId = actInst.processInstanceId;
								nd.workItemId = wiStruct.workItemId;
								nd.activityLabel = actDef.label;
								nd.processInstanceLabel = procInstTxn.procInstStruct.label;
								nd.processInstanceTitle = procInstTxn.procInstStruct.title;
								nd.responsible = responsibles[k];
								nd.priority = procInstTxn.procInstStruct.priority;
								ni.data = nd;
								ni.serializedData = new byte[0];
								ni.serializedData = WINotificationData.convertToByteArray(nd);
								enactmentResult.addNotificationEvent(ni);
							}
						}
					}
		
	                // Update Process Instance
					procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstStruct, dbConnection, true, DbObjectTypeEnum.ProcessInstance, procInstStruct.processInstanceId, processEndState);

					// Set Status
	                event.isHandled = 1;
					// Process timers produced by this instance are only marked 2 in the timer
					// instance table; unlike in endProcess, they are not removed from svcs.te.
					Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
					// Update Timer Instances to through out
					while ((allTimedEvents != null) && (allTimedEvents.hasMoreElements())) {
						TimedEvent tEvt = (TimedEvent)allTimedEvents.nextElement();
						if ((tEvt.producerId == procInstTxn.procInstStruct.processInstanceId) &&
							(tEvt.eventCode == TimerTypeEnum.ProcessTimer.value())) {
							  dbConnection.updatePFisHandled(DbObjectTypeEnum.TimerInstance, tEvt.timerInstanceId, 2);
						}
					}
					// set the closed time
					procInstTxn.procInstStruct.state = processEndState;
					procInstTxn.procInstStruct.closedTime = System.currentTimeMillis();
					dbConnection.updatePFClosedTime(DbObjectTypeEnum.ProcessInstance, procInstTxn.procInstStruct.processInstanceId, procInstTxn.procInstStruct.closedTime);

					// Change Notification
					NotificationInfo procNi = new NotificationInfo(); 
					PINotificationData procNd = new PINotificationData();
					procNd.eventType = NotificationTypeEnum.StateChange.value();
					procNd.eventClass = NotificationClassEnum.ProcessInstance.value();
					procNd.procInstId = procInstTxn.procInstStruct.processInstanceId;
					procNd.procInstLabel = procInstTxn.procInstStruct.label;
					procNd.procInstOwner = procInstTxn.commaSeparatedOwners;
					procNd.procInstState = procInstTxn.procInstStruct.state;
					procNd.procInstInitiator = procInstTxn.procInstStruct.initiator;
					procNd.priority = procInstTxn.procInstStruct.priority;
					// Set the object in NotificationInfo
					procNi.data = procNd;
					procNi.serializedData = new byte[0];
					procNi.serializedData = PINotificationData.convertToByteArray(procNd);
					enactmentResult.addNotificationEvent(procNi);

					if (procInst.getTWFElementId() != parentProcInstId) {
						procInst.unlockForEnactment();
					}

					// Each aborted instance that has a parent (parentId >= 0) gets a
					// __SubProcessAbort event addressed to the parent instance. The event is
					// stored in history as pending and returned as an enactment event; in the
					// parent, handleEvent routes it to handleSubProcessCloseEvent.
					if (procInstStruct.parentId >= 0)	{
						// Create another TWF event for the parent Activity
						TWFEvent evt = new TWFEvent();
						evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
						evt.eventType = "__SubProcessAbort";
						evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
						evt.eventData = WFElement.DEFAULT_BINARY_DATA;
						evt.timeStamp = new java.util.Date().getTime();
						evt.responsible = event.responsible;
						evt.isHandled = 0;
						evt.producerType = WFElement.METATYPE_PROCESS;
						evt.producerId = event.processInstanceId;
						evt.consumerType = WFElement.METATYPE_PROCESS;
						evt.consumerId = procInstStruct.parentId;
						evt.processInstanceId = procInstStruct.parentId;

						evt.updateDBObj();
						dbConnection.createHistory(evt.getDBObj());
						enactmentResult.addEnactmentEvent(evt);
					}
				}
				// continue with the sub processes collected in this round
				processesToAbort = tempProcessesToAbort;
			}
       	    return enactmentResult;
		} catch (Exception e) {
            dLog.prn(0, "abort: " + e);
			// Only the instance taken from the list last is unlocked on failure, and only when it
			// is a descendant.
			if (procInst != null && procInst.getTWFElementId() != parentProcInstId) {
				procInst.unlockForEnactment();
			}
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed)e;
            }
            throw new ServerOperationFailed(10456, e);
        }
	}

	/**
	 * Runs in the parent instance. It finds the parent activity, waiting on a sub-process, whose
	 * stored sub-process instance id equals the event's producer. That activity's type handler
	 * then gets a new __Complete or __SubProcessAbort event, chosen by the aborted flag, and the
	 * handler's results are merged.
	 */
	private EventSet handleSubProcessCloseEvent(TWFEvent event, EventSet enactmentResult, DbConnection dbConnection, boolean aborted) throws ServerOperationFailed, RemoteException {

		if (DebugLog.TRACE_INF) {
			dLog.prn("handleSubProcessCloseEvent(event)");
		}

		// Get the process instance
		TWFProcessInstance procInst = null;
		try {
		    // Here event.consumerId is the parent instance id; abort and endProcess set both
		    // consumerId and processInstanceId to the parent.
		    procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,event.consumerId, null);

            TWFProcessDefinition procDef = null;
	        procDef = procInst.getProcessDefinition();
    	    if (procDef == null) {
        	    ServerOperationFailed sof = new ServerOperationFailed(10005);
            	throw sof;
	        }

		    // Get the event producer
			ProcessInstanceTxn procInstTxn = null;
			procInstTxn = (ProcessInstanceTxn) procInst.getTxnForEnactment();
			if (procInstTxn == null) {
				ServerOperationFailed sof = new ServerOperationFailed(10003, "ProcessInstanceTxn");
				throw sof;
			}

			// Activities are filtered on their cached state first, and only those waiting on a
			// sub-process are re-read from the database to compare subProcessInstanceId; the first
			// match wins. Example: with A running and B waiting on child 42, a producerId of 42
			// re-reads only B and sets subProcActId to B's id; with no match it stays -1.
			long subProcActId = -1;
			Hashtable activities = procInstTxn.activities;
			Enumeration enumeration = activities.elements();
			while(enumeration.hasMoreElements()) {
				ActivityInstanceStruct actInstStruct = (ActivityInstanceStruct) enumeration.nextElement();
				if (actInstStruct.state != ActivityInstanceStatesEnum.WaitingOnSubProcess.value()) {
					continue;
				}
				actInstStruct = dbConnection.getActivityInstance(actInstStruct.activityInstanceId);
				if (actInstStruct.subProcessInstanceId != event.producerId) {
					continue;
				}
				subProcActId = actInstStruct.activityInstanceId;
				break;
			}

	        // Call the Event Handler of Relevant Type
    	    ActivityInstanceStruct actInst = null;
        	ActivityDefinitionStruct actDef = null;
	        ActivityType actType = null;

			// If no active subprocess activity found, ignore the event.
			if (subProcActId < 0) {
				dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
        	    return enactmentResult;
			}

			actInst = procInst.getActivityInstance(subProcActId);
	        actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);

    	    if ((actType = (ActivityType)activityTypes.get(new Long(actDef.activityTypeId))) == null) {
        	    ServerOperationFailed sof = new ServerOperationFailed(10073, "activity type");
            	throw sof;
	        }

			dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);

			// The new activity event is written to history as pending before it is handled, then
			// marked 1 afterwards unless the handler set it to 2, 3 or 5.
			TWFEvent evt = new TWFEvent();
			evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
			if (aborted) {
				evt.eventType = "__SubProcessAbort";
			} else {
				evt.eventType = "__Complete";
			}
			evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
			evt.eventData = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = new java.util.Date().getTime();
			evt.responsible = event.responsible;
			evt.isHandled = 0;
			evt.producerType = WFElement.METATYPE_PROCESS;
			evt.producerId = event.consumerId;
			evt.consumerType = WFElement.METATYPE_ACTIVITY;
			evt.consumerId = subProcActId;
			evt.processInstanceId = event.consumerId;
			evt.updateDBObj();
			dbConnection.createHistory(evt.getDBObj());

	        EventSet tmpResult = actType.handleEvent(evt, dbConnection);

			enactmentResult = upDateEventSet(enactmentResult, tmpResult);

			// Mark the event handled unless it was not to be executed
			if ((evt.isHandled != 2) &&
				(evt.isHandled != 3) &&
				(evt.isHandled != 5) ) {
				dbConnection.updatePFisHandled(DbObjectTypeEnum.History, evt.historyId, 1);
			}

            return enactmentResult;
		} catch (Exception e) {
            dLog.prn(0, "handleSubProcessCloseEvent: " + e);
			// This method never locks the instance; the unlock runs only when the consumer
			// instance differs from the event's instance id.
			if (procInst != null && procInst.getTWFElementId() != event.processInstanceId) {
				procInst.unlockForEnactment();
			}
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed)e;
            }
            throw new ServerOperationFailed(10456, e);
        }
	}

	/**
	 * Suspend and resume share this walk. The event's instance and, breadth first, every
	 * sub-process instance referenced by one of its active activities have their activities, work
	 * items and process state moved to target states chosen from the event type, with a
	 * notification for each change.
	 */
	private EventSet changeProcessState(TWFEvent event, EventSet enactmentResult, DbConnection dbConnection) throws ServerOperationFailed, RemoteException {
		if (DebugLog.TRACE_INF) {
			dLog.prn("changeProcessState(event) : " + event.eventType);
		}

		// Get the process instance
		TWFProcessInstance procInst = null;
		boolean rollback = false;
		int newProcessState = -1;
		int newRunningActivityState = -1;
		int newWorkItemState = -1;
		int newSubProcessActivityState = -1;

		// Resume targets: running process, running activities, active work items, and
		// WaitingOnSubProcess for activities that have a child. Suspend targets: suspended process
		// and work items, and state 11 for both kinds of activity. Any other event type leaves
		// every target at -1.
		if (event.eventType.equals("__Resume")) {
			newProcessState = ProcessInstanceStatesEnum.PisRunning.value();
			newRunningActivityState = ActivityInstanceStatesEnum.AisRunning.value();
			newWorkItemState = WorkItemStatesEnum.Active.value();
			newSubProcessActivityState = ActivityInstanceStatesEnum.WaitingOnSubProcess.value();
		} else if (event.eventType.equals("__Suspend")) {
			newProcessState = ProcessInstanceStatesEnum.PisSuspend.value();
			newRunningActivityState = 11;
			newWorkItemState = WorkItemStatesEnum.Suspended.value();
			newSubProcessActivityState = 11;
		}

		long parentProcInstId = event.processInstanceId;

		try {
		    // Resolve event's process instance
		    if ((procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,event.processInstanceId, null)) == null) {
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			throw sof;
		    }
			Vector processesToHandle = new Vector();
			processesToHandle.addElement(procInst);
			Vector tempProcesses;
			while (processesToHandle.size() > 0) {
				tempProcesses = new Vector();
				for (int j = 0; j < processesToHandle.size(); j++) {
					// Get the process instance
					procInst = (TWFProcessInstance)processesToHandle.elementAt(j);
					// Locking follows abort: descendants are locked and unlocked one at a time,
					// the event's own instance is not, and a failed lock raises 10019.
					if (procInst.getTWFElementId() != parentProcInstId) {
						if (!procInst.lockForEnactment()) {
							ServerOperationFailed sof = new ServerOperationFailed(10019, "enactment");
    						throw sof;
						}
					}

					ProcessInstanceTxn procInstTxn;
					if((procInstTxn = (ProcessInstanceTxn) procInst.getTxnForEnactment()) == null) {
						ServerOperationFailed sof = new ServerOperationFailed(10005);
    					throw sof;
					}

					ProcessInstanceStruct procInstStruct = procInstTxn.procInstStruct;

					TWFProcessDefinition procDef = null;
					if ((procDef = procInst.getProcessDefinition(null)) == null) {
						ServerOperationFailed sof = new ServerOperationFailed(10003, "Process Definition");
						throw sof;
					}

					// create change notification
					NotificationInfo ni = null;
					WINotificationData nd = null;
					AINotificationData aind = null;
					ActivityDefinitionStruct actDef = null;
					String []responsibles = null;
					// update activities state
					for (int i = 0; i < procInstStruct.activities.length; ++i) {
						// if the activity is in not InitialState/Completed/Aborted state changed it's state
						if((procInstStruct.activities[i].state != ActivityInstanceStatesEnum.AisClosed.value()) &&
								(procInstStruct.activities[i].state != 6) &&
								(procInstStruct.activities[i].state != ActivityInstanceStatesEnum.Initial.value())) {
							ActivityInstanceStruct actInst;
							// check if the activity has a sub process running, if so, put the sub process in the list of process to handle
							if(procInstStruct.activities[i].subProcessInstanceId != -1L) {
								TWFProcessInstance subProcInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, procInstStruct.activities[i].subProcessInstanceId, null);
								if (subProcInst == null) {
									ServerOperationFailed sof = new ServerOperationFailed(10074, "subProcess");
									throw sof;
								}
								tempProcesses.addElement(subProcInst);
								procInstStruct.activities[i].state = newSubProcessActivityState;

								// if sub process then get the activity associated with it
								actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(procInstStruct.activities[i].activityInstanceId));
								if (actInst == null) {
									ServerOperationFailed sof = new ServerOperationFailed(10015, "Could not find the activity");
									throw sof;
								}
								actInst.state = newSubProcessActivityState;
							}
							//if there is no sub process running then
							else {
								procInstStruct.activities[i].state = newRunningActivityState;
								// if not sub process then get the activity associated with it
								actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(procInstStruct.activities[i].activityInstanceId));
								if (actInst == null) {
									ServerOperationFailed sof = new ServerOperationFailed(10015, "Could not find the activity");
									throw sof;
								}

								// now set the state of the activity
								actInst.state = newRunningActivityState;
							}
							// now call the update for the activity instance
							procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstStruct, dbConnection, true, DbObjectTypeEnum.ActivityInstance, actInst.activityInstanceId,  actInst.state);

							// notify activity state change
							ni = new NotificationInfo();
							aind = new AINotificationData();
							aind.eventType = NotificationTypeEnum.StateChange.value();
							aind.eventClass = NotificationClassEnum.ActivityInstance.value();
							aind.activityInstanceId = actInst.activityInstanceId;
							aind.processInstanceId = actInst.processInstanceId;
							aind.activityInstanceState = actInst.state;
							ni.data = aind;
							ni.serializedData = new byte[0];
							ni.serializedData = AINotificationData.convertToByteArray(aind);
							enactmentResult.addNotificationEvent(ni);

							// now handle the workitem associated with that activity
							if ((responsibles = dbConnection.getActivityResponsibles(actInst.activityInstanceId)) == null) {
								ServerOperationFailed sof = new ServerOperationFailed(10018, "Activity Responsibles");
								throw sof;
							}
							// for all responsible associated with the workitem change the workitem state
							for (int k = 0; k < responsibles.length; ++k) {
								WorkItemStruct wiStruct = dbConnection.getWorkItem(actInst.activityInstanceId, responsibles[k]);
								dbConnection.setWorkItemState(wiStruct.workItemId, newWorkItemState);

								/* Add Change Notification */
								ni = new NotificationInfo();
								nd = new WINotificationData();
								nd.eventType = NotificationTypeEnum.StateChange.value();
								nd.eventClass = NotificationClassEnum.WorkItem.value();
								nd.activityInstanceId = actInst.activityInstanceId;
								nd.processInstanceId = actInst.processInstanceId;
								nd.workItemId = wiStruct.workItemId;
								nd.workItemState = newWorkItemState;
								nd.activityLabel = wiStruct.label;
								nd.processInstanceLabel = procInstTxn.procInstStruct.label;
								nd.processInstanceTitle = procInstTxn.procInstStruct.title;
								nd.responsible = responsibles[k];
								nd.priority = procInstTxn.procInstStruct.priority;
								ni.data = nd;
								ni.serializedData = new byte[0];
								ni.serializedData = WINotificationData.convertToByteArray(nd);
								enactmentResult.addNotificationEvent(ni);
							}
						}
					}

					// now call the update for the Process instance
					procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstStruct, dbConnection, true, DbObjectTypeEnum.ProcessInstance, procInstStruct.processInstanceId, newProcessState);

					// on resume, re-post the timer events held back while suspended
					if(event.eventType.equals("__Resume")) {
						HistoryStruct[] procEvents = dbConnection.getProcessHistory(procInstStruct.processInstanceId);
						for(int l = 0; l < procEvents.length; ++l) {
							if(procEvents[l].isHandled == 5) {
								dbConnection.updatePFisHandled(DbObjectTypeEnum.History, procEvents[l].historyId, 0);
								enactmentResult.addEnactmentEvent(new TWFEvent(procEvents[l]));
							}
						}
					}

					// set the Process Instance state
					procInstTxn.procInstStruct.state = newProcessState;

					NotificationInfo procNi = new NotificationInfo();
					PINotificationData procNd = new PINotificationData();
					procNd.eventType = NotificationTypeEnum.StateChange.value();
					procNd.eventClass = NotificationClassEnum.ProcessInstance.value();
					procNd.procInstId = procInstTxn.procInstStruct.processInstanceId;
					procNd.procInstLabel = procInstTxn.procInstStruct.label;
					procNd.procInstOwner = procInstTxn.commaSeparatedOwners;
					procNd.procInstState = procInstTxn.procInstStruct.state;
					procNd.procInstInitiator = procInstTxn.procInstStruct.initiator;
					procNd.priority = procInstTxn.procInstStruct.priority;

					// Set the object in NotificationInfo
					procNi.data = procNd;
					procNi.serializedData = new byte[0];
					procNi.serializedData = PINotificationData.convertToByteArray(procNd);
					enactmentResult.addNotificationEvent(procNi);

					// The descendant is released only after its process state and notification are
					// done.
					if (procInst.getTWFElementId() != parentProcInstId) {
						procInst.unlockForEnactment();
					}
				}
				// continue with the sub processes collected in this round
				processesToHandle = tempProcesses;
			}
       	    return enactmentResult;
		} catch (Exception e) {
            dLog.prn(0, "changeProcessState: " + e);
			if ((procInst != null) && (procInst.getTWFElementId() != parentProcInstId)) {
				procInst.unlockForEnactment();
			}
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed)e;
            }
            throw new ServerOperationFailed(10456, e);
        }
	}

	private EventSet suspend(TWFEvent event, EventSet enactmentResult, DbConnection dbConnection) throws ServerOperationFailed, RemoteException {
			if (DebugLog.TRACE_INF) {
				dLog.prn("suspend(), processInstanceId : " + event.processInstanceId);
			}
			// Only logs and delegates; changeProcessState picks its target states from
			// event.eventType.
			return changeProcessState(event, enactmentResult, dbConnection);
	}

	private EventSet resume(TWFEvent event, EventSet enactmentResult, DbConnection dbConnection) throws ServerOperationFailed, RemoteException {
			if (DebugLog.TRACE_INF) {
				dLog.prn("resume(), processInstanceId : " + event.processInstanceId);
			}
			// Same delegation as suspend; the __Resume event type selects the running targets.
			return changeProcessState(event, enactmentResult, dbConnection);
	}

	/**
	 * Handles the queued edit events of a process instance: on an edit activate event a non-running
	 * process is set back to running, then all queued events are recorded in the history and posted.
	 */

	public void handleEditEvents (long procInstId, Queue editEventQueue, ProcessInstanceTxn procInstTxn,  DbConnection dbConnection) throws ServerOperationFailed {
		// procInstTxn must be the open transaction of the instance named by procInstId. Only the
		// first __EditActivate in the queue restarts the instance. The queue is then drained in
		// order, each event written to history and posted to svcs.fe; a history failure raises
		// 10435 and leaves the remaining events queued.
		if (DebugLog.TRACE_INF) {
			dLog.prn("handleEditEvents");
		}

		TWFEvent event = null;
		// The restart applies only when the instance is not running; a running instance just has
		// its queue drained.
		if (procInstTxn.procInstStruct.state != ProcessInstanceStatesEnum.PisRunning.value()) {

			for (Enumeration enumeration  = editEventQueue.elements(); enumeration.hasMoreElements();) {
				event = (TWFEvent)enumeration.nextElement();
				if (event.eventType.equals ("__EditActivate")) {
					// set edited activities back to the initial state
					for (int i = 0; i < procInstTxn.procInstStruct.activities.length; i ++) {
						if (procInstTxn.procInstStruct.activities[i].state == 10) {
							procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.Initial.value();
						}
					}
					ActivityInstanceStruct activityInstance = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId));
					if (activityInstance.state == 10) {
						activityInstance.state = ActivityInstanceStatesEnum.Initial.value();
						procInstTxn.activities.put(new Long(activityInstance.activityInstanceId), activityInstance);
					}

					try {
						// Only an instance in the exception state 10 has _ProcessException cleared
						// to an empty value and its data set flagged modified, which undoes what
						// terminate wrote.
						if (procInstTxn.procInstStruct.state == 10) {
							// Clear the process exception if there is one
							if (procInstTxn.dataItemValues.get("_ProcessException") != null) {					
								procInstTxn.dataItemValues.modify("_ProcessException","",1);
							}
							procInstTxn.dataSetModified = true;
						}
						// The running state is persisted and also set on the returned struct; any
						// failure here becomes 10434.
						procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstTxn.procInstStruct, dbConnection, true, DbObjectTypeEnum.ProcessInstance, event.processInstanceId, ProcessInstanceStatesEnum.PisRunning.value());
						procInstTxn.procInstStruct.state = ProcessInstanceStatesEnum.PisRunning.value();
					} catch(Exception e){
						ServerOperationFailed sof = new ServerOperationFailed(10434,e);
						dLog.prn(0, "handleEditEvents: " + sof);
						throw sof;
					}
					// Later __EditActivate events in the queue do not repeat the restart, but they
					// are still posted with the rest.
					break;
				}
			}
		}

		while (editEventQueue.size() != 0) {
			event = (TWFEvent)editEventQueue.remove();
			try {
				dbConnection.createHistory(event.getDBObj());
			} catch(Exception e){
				ServerOperationFailed sof = new ServerOperationFailed(10435,e);
				dLog.prn(0, "handleEditEvents: " + sof);
				throw sof;
			}
			svcs.fe.postEvent(event);
		}
	}

	/** This method ends the Process and marks the process state to processEndState.
	 * @param event The TWFEvent to be executed.
	 * @param processEndState The state the process is set to.
	 * @param dbConnection A Database Connection to be used.
	 * @throws ServerOperationFailed During any server specific errors.
	 */

	private EventSet endProcess(TWFEvent event, int processEndState, EventSet enactmentResult, DbConnection dbConnection) throws ServerOperationFailed, RemoteException {

		if (DebugLog.TRACE_INF) {
			dLog.prn("endProcess(event, processEndState) : " + event.eventType + ", " + processEndState);
		}

		// Get the process instance
		TWFProcessInstance procInst = null;
		TWFProcessDefinition procDef = null;
		int activityEndState = ActivityInstanceStatesEnum.AisClosed.value();
		try {
		    // Resolve event's process instance
		    if ((procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,event.processInstanceId, null)) == null) {
			ServerOperationFailed sof = new ServerOperationFailed(10005);
			throw sof;
		    }
			// Get all details of the process
			ProcessInstanceTxn procInstTxn = null;
			procInstTxn = (ProcessInstanceTxn)procInst.getTxnForEnactment();
			if (procInstTxn == null) {
				ServerOperationFailed sof = new ServerOperationFailed(10005);
				throw sof;
			}
			ProcessInstanceStruct procInstStruct = procInstTxn.procInstStruct;

			procDef = procInst.getProcessDefinition();
			if (procDef == null) {
				ServerOperationFailed sof = new ServerOperationFailed(10536, "process definition");
				throw sof;
			}

			// create change notification
			NotificationInfo ni = null;
			WINotificationData nd = null;
			AINotificationData aind = null;
			ActivityDefinitionStruct actDef = null;
			String []responsibles = null;
			// update activities to completed state
			for(int i = 0; i < procInstStruct.activities.length; ++i) {
				// if the activity is completed, aborted or in its initial state no need to set it
				if((procInstStruct.activities[i].state == ActivityInstanceStatesEnum.AisClosed.value()) ||
						(procInstStruct.activities[i].state == 6)  ||
						(procInstStruct.activities[i].state == ActivityInstanceStatesEnum.Initial.value())
						){
					continue;
				}
				else {
					// Check if there is any sub process instance running for this actievity
					if(procInstStruct.activities[i].state == ActivityInstanceStatesEnum.WaitingOnSubProcess.value()) {
						long subProcInstId = procInstStruct.activities[i].subProcessInstanceId;
					if (subProcInstId > 0) {
						TWFProcessInstance subProcInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, subProcInstId, null);
							if (subProcInst == null) {
								ServerOperationFailed sof = new ServerOperationFailed(10074, "subProcess");
								throw sof;
							}
							if (subProcInst.getState() != ProcessInstanceStatesEnum.PisCompleted.value()) {
								subProcInst.abort();
							}
						}
					}
				// Running activities go back to the initial state, all others to the completed state
				boolean bSetToInitial = false;
				if (procInstStruct.activities[i].state == ActivityInstanceStatesEnum.AisRunning.value()) {
					procInstStruct.activities[i].state = ActivityInstanceStatesEnum.Initial.value();
					bSetToInitial = true;
				} else {
					procInstStruct.activities[i].state = activityEndState;
				}
				ActivityInstanceStruct actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(procInstStruct.activities[i].activityInstanceId));
				if (actInst == null) {
					ServerOperationFailed sof = new ServerOperationFailed(10015, "Could not find the activity");
					throw sof;
				}
				if (bSetToInitial) {
					actInst.state = ActivityInstanceStatesEnum.Initial.value();
				} else {
					actInst.state = activityEndState;
				}

				if (bSetToInitial) {
					bSetToInitial = false;
					procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstStruct, dbConnection, true, DbObjectTypeEnum.ActivityInstance, actInst.activityInstanceId,  0);
				} else {
					procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstStruct, dbConnection, true, DbObjectTypeEnum.ActivityInstance, actInst.activityInstanceId,  activityEndState);
				}

				ni = new NotificationInfo();
				aind = new AINotificationData();
				aind.eventType = NotificationTypeEnum.StateChange.value();
				aind.eventClass = NotificationClassEnum.ActivityInstance.value();
				aind.activityInstanceId = actInst.activityInstanceId;
				aind.processInstanceId = actInst.processInstanceId;
				aind.activityInstanceState = actInst.state;
				ni.data = aind;
				ni.serializedData = new byte[0];
				ni.serializedData = AINotificationData.convertToByteArray(aind);
				enactmentResult.addNotificationEvent(ni);

				// add workitem delete
				actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);

				if ((responsibles = dbConnection.getActivityResponsibles(actInst.activityInstanceId)) == null) {
					ServerOperationFailed sof = new ServerOperationFailed(10018, "Activity Responsibles");
					throw sof;
				}
				// for all responsible associated with the workitem delete the workitem
				for(int j = 0; j < responsibles.length; ++j) {
					WorkItemStruct wiStruct = dbConnection.getWorkItem(actInst.activityInstanceId, responsibles[j]);
					dbConnection.deleteWorkItem(actInst.activityInstanceId, responsibles[j]);
						/* Add Change Notification */
					ni = new NotificationInfo();
					nd = new WINotificationData();
					nd.eventType = NotificationTypeEnum.Delete.value();
					nd.eventClass = NotificationClassEnum.WorkItem.value();
					nd.activityInstanceId = actInst.activityInstanceId;
					nd.processInstanceId = actInst.processInstanceId;
					nd.workItemId = wiStruct.workItemId;
					nd.activityLabel = actDef.label;
					nd.processInstanceLabel = procInstTxn.procInstStruct.label;
					nd.processInstanceTitle = procInstTxn.procInstStruct.title;
					nd.responsible = responsibles[j];
					nd.priority = procInstTxn.procInstStruct.priority;
					ni.data = nd;
					ni.serializedData = new byte[0];
					ni.serializedData = WINotificationData.convertToByteArray(nd);
					enactmentResult.addNotificationEvent(ni);
					}
				}
			}
          	// Set the status to processed
          	event.isHandled = 1;
			// Process URI section for external linkage
			if(procInstStruct.parentProcessURI != null && procInstStruct.parentProcessURI.trim().length() != 0) {
				// This is linked to a external process instance, see if we have a observer
				int index = procInstStruct.parentProcessURI.indexOf(",");
				// tokenize the list
				StringTokenizer st = new StringTokenizer(procInstStruct.parentProcessURI, ",");
				while(st.hasMoreTokens()) {
					// SWAP and ASAP observers are supported
					String uri = st.nextToken();
					dLog.prn(1, "Observer URI = " + uri);
					if(uri.startsWith("swap:")) {
						// A failure in either call is thrown out of endProcess, so handleEvent
						// treats the whole event as failed.
						sendSwapComplete(uri.substring(5), procInstStruct, procInstTxn,event);
					} else if(uri.startsWith("asap:")) {
						sendAsapComplete(uri.substring(5), procInstStruct, procInstTxn, procDef, event);
					}
				}
			}
            // Create another TWF event for the parent Activity
			else if (procInstStruct.parentId >= 0)	{
				TWFEvent evt = new TWFEvent();
				evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
				if( processEndState == ProcessInstanceStatesEnum.PisCompleted.value())
					evt.eventType = "__Complete";
				else
					evt.eventType = "__SubProcessAbort";
				evt.eventCode = WFElement.DEFAULT_EVENT_CODE;
				evt.eventData = WFElement.DEFAULT_BINARY_DATA;
				evt.timeStamp = new java.util.Date().getTime();
				evt.responsible = event.responsible;
				evt.isHandled = 0;
				evt.producerType = WFElement.METATYPE_PROCESS;
				evt.producerId = event.processInstanceId;
				evt.consumerType = WFElement.METATYPE_PROCESS;
				evt.consumerId = procInstStruct.parentId;
				evt.processInstanceId = procInstStruct.parentId;
				evt.updateDBObj();
				dbConnection.createHistory(evt.getDBObj());
				enactmentResult.addEnactmentEvent(evt);
			}

			// Update Process Instance
			procInstTxn.procInstStruct.state = processEndState;

			/* Add Change Notification */
			NotificationInfo procNi = new NotificationInfo();
			PINotificationData procNd = new PINotificationData();
			procNd.eventType = NotificationTypeEnum.StateChange.value();
			procNd.eventClass = NotificationClassEnum.ProcessInstance.value();
			procNd.procInstId = procInstTxn.procInstStruct.processInstanceId;
			procNd.procInstLabel = procInstTxn.procInstStruct.label;
			procNd.procInstOwner = procInstTxn.commaSeparatedOwners;
			procNd.procInstState = procInstTxn.procInstStruct.state;
			procNd.procInstInitiator = procInstTxn.procInstStruct.initiator;
			procNd.priority = procInstTxn.procInstStruct.priority;
			// Set the object in NotificationInfo
			procNi.data = procNd;
			procNi.serializedData = new byte[0];
			procNi.serializedData = PINotificationData.convertToByteArray(procNd);
			enactmentResult.addNotificationEvent(procNi);

			// Every timed event of this instance, of any kind, is removed from the timer engine
			// and its timer instance marked 1.
			Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
			// Update Timer Instances to through out
			while ((allTimedEvents != null) && (allTimedEvents.hasMoreElements())) {
				TimedEvent tEvt = (TimedEvent)allTimedEvents.nextElement();
				if (tEvt.processInstanceId == procInstTxn.procInstStruct.processInstanceId) {
					svcs.te.removeEvent(tEvt);
					dbConnection.updatePFisHandled(DbObjectTypeEnum.TimerInstance, tEvt.timerInstanceId, 1);
				}
			}

			// Auto-archiving applies only to completed instances, and only when it is enabled. An
			// __Archive history row is created and an ArchiveTimerTask started with it; an
			// __Archive event reaching handleEvent for a completed instance is routed to
			// archiveProcInst.
			if (SystemEnvironment.vAutoProcessArchive && (processEndState == ProcessInstanceStatesEnum.PisCompleted.value())) {
			    // register a timer task to trigger the Archive Event for this process
			    TWFEvent archiveEvt = new TWFEvent();
			    archiveEvt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
			    archiveEvt.eventType = "__Archive";
			    archiveEvt.eventCode = WFElement.DEFAULT_EVENT_CODE;
			    archiveEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
			    archiveEvt.timeStamp = new java.util.Date().getTime();
			    archiveEvt.responsible = event.responsible;
			    archiveEvt.isHandled = 0;
			    archiveEvt.producerType = WFElement.METATYPE_PROCESS;
				archiveEvt.producerId = event.processInstanceId;
			    archiveEvt.consumerType = WFElement.METATYPE_PROCESS;
			    archiveEvt.consumerId = procInstStruct.processInstanceId;
			    archiveEvt.processInstanceId = procInstStruct.processInstanceId;
			    archiveEvt.updateDBObj();
			    dbConnection.createHistory(archiveEvt.getDBObj());

			    ArchiveTimerTask arcTmer = new ArchiveTimerTask(archiveEvt, svcs);
			    arcTmer.startTimer();
			}
            return enactmentResult;
       	} catch (Exception e) {
            dLog.prn(0, "endProcess: " + e);
			if (e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed) e;
			}
            throw new ServerOperationFailed(10456, e);
        }
	}

	//asap method
	private void sendAsapComplete(String uri, ProcessInstanceStruct procInstStruct, ProcessInstanceTxn procInstTxn, TWFProcessDefinition procDef, TWFEvent event) throws ServerOperationFailed {
		HttpURLConnection conn = null;
		try {
			// create connection to uri
			URL url = new URL(uri);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Accept", "text/xml");
			// setup basic auth
			Base64.Encoder encoder = Base64.getEncoder();
			// HTTP Basic authentication sends "user:password" encoded as UTF-8 and then Base64,
			// after the word "Basic".
			String userPass = SystemEnvironment.vSwapLinkageUserName + ":" + SystemEnvironment.vSwapLinkagePassword;
			String base64UserPass = encoder.encodeToString(userPass.getBytes("UTF-8"));
			conn.setRequestProperty("Authorization", "Basic " + base64UserPass);

			// conn update
			conn.setRequestProperty("SOAPAction", "");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestMethod("POST");

			// Output must be enabled before getOutputStream is used for the POST body.
			conn.setDoOutput(true);

			// create the document to send the same
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setNamespaceAware(true);

			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.newDocument();

			// create header tags
			Element envelopeTag = doc.createElementNS(soapUri, soapPrefix + "Envelope");
			envelopeTag.setAttribute(asapNSattr, asapUri);
			envelopeTag.setAttribute(soapNSattr, soapUri);
			doc.appendChild(envelopeTag);

		// request tags
			Element headerTag = doc.createElement(soapPrefix + "Header");
			envelopeTag.appendChild(headerTag);

			Element requestTag = doc.createElementNS(asapUri, asapPrefix + "Request");
			headerTag.appendChild(requestTag);

			// sender URI. This will be our URI for this process
			String serverName = SystemEnvironment.vTWFServerName;
			// The sender key is the configured base URL plus ProcInst.jsp with this instance id;
			// the same value is reused below as the InstanceKey.
			String senderUri = SystemEnvironment.vTWFServerEMailBaseURL + "ProcInst.jsp?pid=" + procInstStruct.processInstanceId;
			// create the sender key element
			Element senderKeyTag = doc.createElement(asapPrefix + "SenderKey");
			senderKeyTag.appendChild(doc.createTextNode(senderUri));
			requestTag.appendChild(senderKeyTag);

			// Add the receiver key. This is the ProcessInstance URI passed by client
			Element receiverKeyTag = doc.createElement(asapPrefix + "ReceiverKey");
			receiverKeyTag.appendChild(doc.createTextNode(uri));
			requestTag.appendChild(receiverKeyTag);

			// Set oresponse required
			Element responseRequiredTag = doc.createElement(asapPrefix + "ResponseRequired");
			responseRequiredTag.appendChild(doc.createTextNode("Yes"));
			requestTag.appendChild(responseRequiredTag);

		// create the body and sub tags
			Element bodyTag = doc.createElement(soapPrefix + "Body");
			envelopeTag.appendChild(bodyTag);

			// CompleteRq~
			Element completedRqTag = doc.createElementNS(asapUri, asapPrefix + "CompletedRq");
			bodyTag.appendChild(completedRqTag);

			// The instance key is the same as the sender key
			Element instanceKeyTag = doc.createElement(asapPrefix + "InstanceKey");
			instanceKeyTag.appendChild(doc.createTextNode(senderUri));
			completedRqTag.appendChild(instanceKeyTag);

			// Result Data Schema set to local process server
			ProcessDefinitionStruct pds = procDef.getAllDetails();
			// The ResultData element declares the pd prefix with this definition's result data
			// schema address, so every data item element below is written as pd:name.
			String rdsUri = getResultDataSchemaUri(pds.processDefinitionId);

			Element resultDataTag = doc.createElement(asapPrefix + "ResultData");
			resultDataTag.setAttribute(iflowNSattr, rdsUri);
			completedRqTag.appendChild(resultDataTag);

			// Add the process data elements to plan
			DataSetDefinitionElementStruct[] planDataItems = pds.dataset.elements;
			// Data item names come from the definition's data set and their values from the
			// transaction; values of type 9 are passed through AsapUtils.convIflowDateToXsdDate
			// before being written.
			for (int i = 0; i < planDataItems.length; i++) {
				// Get the current value for this data item
				String dataItemName = planDataItems[i].name;
				NameValueStruct nvs = procInstTxn.dataItemValues.get(dataItemName);
				Element dataItemTag = doc.createElement(iflowNSPrefix + dataItemName);
				// Convert the date to correct format
				String dataItemValue = nvs.ve.value;
				if (nvs.ve.type ==  9) {
					dataItemValue = AsapUtils.convIflowDateToXsdDate(dataItemValue);
				}
				dataItemTag.appendChild(doc.createTextNode(dataItemValue));
				resultDataTag.appendChild(dataItemTag);
			}

			 // now we add the option here
			int exitNodeNameIndex = event.eventType.indexOf(":");
			if (exitNodeNameIndex >= 0 && event.eventType.length() >= exitNodeNameIndex+2) {
				String exitNodeName = event.eventType.substring(exitNodeNameIndex+1);
				Element optionTag = doc.createElement(iflowNSPrefix + "_Option");
				optionTag.appendChild(doc.createTextNode(exitNodeName));
				resultDataTag.appendChild(optionTag);
			} else {
				// Exception as we dont have a Exit Node Name
				ServerOperationFailed sof = new ServerOperationFailed(18106, "Process end event missing exit node name");
				throw sof;
			}
			dLog.prn(1, "Sending ASAP Completed Request", doc);
			DOMSource docSource = new DOMSource(doc);
			// An identity Transformer writes the document to the request body; try-with-resources
			// closes the stream before getInputStream sends the request and reads the reply.
			try (OutputStream out = conn.getOutputStream()) {
				StreamResult outResult = new StreamResult(out);
				// makes the call
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				transformer.transform(docSource, outResult);
			}
			// read the output
			DocumentBuilderFactory docFactory2 = DocumentBuilderFactory.newInstance();
			docFactory2.setNamespaceAware(true);
			// do not resolve external entities in the response
			docFactory2.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory2.setExpandEntityReferences(false);
			DocumentBuilder builder2 = docFactory2.newDocumentBuilder();
			Document result;
			try (InputStream in = conn.getInputStream()) {
				result = builder2.parse(in);
			}
			dLog.prn(1, "Received ASAP Completed Response", result);
			Element resultRoot = result.getDocumentElement();
			
			return;
		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10093, e);
			sof.setParam(0, uri);
			sof.setParam(1, SystemEnvironment.vSwapLinkageUserName);
			dLog.prn(0, "sendSubProcessComplete: " + e);
			throw sof;
		} finally {
			// The connection is disconnected on success and on failure alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Builds the context data schema address from the configured base URL and a definition id; for
	 * id 7 it ends in "contextData.jsp?pdid=7".
	 */
	public String getContextDataSchemaUri(long planId) throws Exception {
		// Form the Context Data Schema URI
		String serverName = SystemEnvironment.vTWFServerName;
		return SystemEnvironment.vTWFServerEMailBaseURL + "contextData.jsp?pdid=" + planId;
	}
	
	/**
	 * Same pattern with resultData.jsp; sendAsapComplete puts this address on the ResultData
	 * element.
	 */
	public String getResultDataSchemaUri(long planId) throws Exception {
		// Form the Result Data Schema URI
		String serverName = SystemEnvironment.vTWFServerName;
		return SystemEnvironment.vTWFServerEMailBaseURL + "resultData.jsp?pdid=" + planId;
	}
	
	// swap method
	private void sendSwapComplete(String uri, ProcessInstanceStruct procInstStruct, ProcessInstanceTxn procInstTxn, TWFEvent event) throws ServerOperationFailed {
	HttpURLConnection conn = null;
	try {
		// create connection to uri
		URL url = new URL(uri);
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Accept", "text/xml");
		// setup basic auth
		Base64.Encoder encoder = Base64.getEncoder();
		String userPass = SystemEnvironment.vSwapLinkageUserName + ":" + SystemEnvironment.vSwapLinkagePassword;
		String base64UserPass = encoder.encodeToString(userPass.getBytes("UTF-8"));
		conn.setRequestProperty("Authorization", "Basic " + base64UserPass);

		// conn update
		conn.setRequestMethod("POST");

		conn.setDoOutput(true);
		//Creating the request in XML

		// create the document to send the same
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = docFactory.newDocumentBuilder();
		Document doc = builder.newDocument();

		// create header tags
		Element swapTag = doc.createElement("swap");
		doc.appendChild(swapTag);

		Element methodTag = doc.createElement("method");
		methodTag.appendChild(doc.createTextNode("COMPLETE"));
		swapTag.appendChild(methodTag);

		Element processInfoTag = doc.createElement("processInfo");
		swapTag.appendChild(processInfoTag);

		Element subjectTag = doc.createElement("subject");
		subjectTag.appendChild(doc.createTextNode(procInstStruct.label));
		processInfoTag.appendChild(subjectTag);

		Element descriptionTag = doc.createElement("description");
		descriptionTag.appendChild(doc.createTextNode(procInstStruct.description));
		processInfoTag.appendChild(descriptionTag);

		Element priorityTag = doc.createElement("priority");
		String strPriority = new Integer(procInstStruct.priority).toString();
		priorityTag.appendChild(doc.createTextNode(strPriority));
		processInfoTag.appendChild(priorityTag);

		Element resultDataTag = doc.createElement("resultData");
		swapTag.appendChild(resultDataTag);

		// Create custom attributes and send them back
		NameValueStruct[] nvs = procInstTxn.dataItemValues.getAll();
		// Now add each of the Application Data Items to the XML Request
		for (int i = 0; i < nvs.length; i++) {
			// If this is a custom attribute we send it back as a processInfo element
			if(nvs[i].name.startsWith("_custom")) {
				Element customAttributeTag = doc.createElement(nvs[i].name.substring(1));
				customAttributeTag.appendChild(doc.createTextNode(nvs[i].ve.value));
				processInfoTag.appendChild(customAttributeTag);
			} else if(!nvs[i].name.equals("_globalKey")) {
				// Add data item as child to resultDataTag
				Element dataItemTag = doc.createElement(nvs[i].name);
				dataItemTag.appendChild(doc.createTextNode(nvs[i].ve.value));
				resultDataTag.appendChild(dataItemTag);
    		}
		}
		// See if there was a option name tacked on the event here
		int exitNodeNameIndex = event.eventType.indexOf(":");
		// The exit node name rule matches sendAsapComplete, but here the option element sits
		// directly under swap rather than inside resultData.
		if (exitNodeNameIndex >= 0 && event.eventType.length() >= exitNodeNameIndex+2) {
			String exitNodeName = event.eventType.substring(exitNodeNameIndex+1);
			Element optionTag = doc.createElement("option");
			optionTag.appendChild(doc.createTextNode(exitNodeName));
			swapTag.appendChild(optionTag);
		} else {
			ServerOperationFailed sof = new ServerOperationFailed(18106, "Process end event missing exit node name");
			throw sof;
		}
		dLog.prn(1, "Sending SWAP Complete Request", doc);

		DOMSource docSource = new DOMSource(doc);
		try (OutputStream out = conn.getOutputStream()) {
			StreamResult outResult = new StreamResult(out);
			// makes the call
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(docSource, outResult);
		}

		// read the output
		DocumentBuilderFactory docFactory2 = DocumentBuilderFactory.newInstance();
		// do not resolve external entities in the response
		docFactory2.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory2.setExpandEntityReferences(false);
		DocumentBuilder builder2 = docFactory2.newDocumentBuilder();
		Document result;
		try (InputStream in = conn.getInputStream()) {
			result = builder2.parse(in);
		}
		dLog.prn(1, "Received SWAP Complete Response", result);
		Element resultRoot = result.getDocumentElement();

		//parse the exception from resultData xml
		Element exception = AsapUtils.getNamedChildElement(resultRoot, "exception");
		if (exception != null) {
			throwExceptionFromSwap(exception, procInstStruct.parentProcessURI, SystemEnvironment.vSwapLinkageUserName);
		}

		return;
	} catch (Exception e) {
		ServerOperationFailed sof = new ServerOperationFailed(10093, e);
		sof.setParam(0, uri);
		sof.setParam(1, SystemEnvironment.vSwapLinkageUserName);
		dLog.prn(0, "sendSubProcessComplete: " + e);
		throw sof;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Always throws 10091, with parameters 0 to 3 set to the parent process URI, the linkage user,
	 * and the code and msg child values of the reply's exception element.
	 */
	private void throwExceptionFromSwap(Element exception, String throwingURI, String swapLinkageUser) throws ServerOperationFailed {
	// Some error occured in SWAP here
	String exceptionCode = AsapUtils.getChildTagValue(exception, "code");
	String exceptionMessage = AsapUtils.getChildTagValue(exception, "msg");

	ServerOperationFailed sof = null;
	sof = new ServerOperationFailed(10091);
	sof.setParam(0, throwingURI);
	sof.setParam(1, swapLinkageUser);
	sof.setParam(2, exceptionCode);
	sof.setParam(3, exceptionMessage);

	throw sof;
	}

	/**
	 * Merges oldES into newES and returns newES. Enactment, timed and notification events are
	 * appended in their list order; modified ids under key 3 are re-added as ActivityType ids and
	 * those under key 0 as ArrowType ids, and other keys are not copied. Callers pass the
	 * accumulating result as newES and a handler's fresh result as oldES.
	 */
	private EventSet upDateEventSet(EventSet newES, EventSet oldES) throws ServerOperationFailed, RemoteException {

		Vector enctmentEvents = oldES.getEnactmentEvents();
		Vector ntfxEvents = oldES.getNotificationEvents();
		Vector timedEvents = oldES.getTimedEvents();
			
		if (enctmentEvents != null) {
			for (int i = 0; i < enctmentEvents.size(); i++) {	
				newES.addEnactmentEvent((TWFEvent)(enctmentEvents.elementAt(i)));
			}
		}

		if (timedEvents != null) {
			for (int i = 0; i < timedEvents.size(); i++) {
				newES.addTimedEvent((TimedEvent)(timedEvents.elementAt(i)));
			}
		}

		if (ntfxEvents != null) {
			for (int i = 0; i < ntfxEvents.size(); i++) {
				newES.addNotificationEvent((NotificationInfo)(ntfxEvents.elementAt(i)));
			}
		}

		Hashtable oldModifiedIdTable = oldES.getModifiedIds();

		if((oldModifiedIdTable != null) && (!oldModifiedIdTable.isEmpty())) {
			Vector oldActIdSet = (Vector)(oldModifiedIdTable.get(new Long(3L)));

			if(oldActIdSet != null) {
				for(int i = 0; i < oldActIdSet.size(); i++) {
					newES.addModifiedIds(DbObjectTypeEnum.ActivityType, (Long)(oldActIdSet.elementAt(i)));
				}
			}

			Vector oldArrIdSet = (Vector)(oldModifiedIdTable.get(new Long(0L)));

			if(oldArrIdSet != null) {
				for(int i = 0; i < oldArrIdSet.size(); i++)	{
					newES.addModifiedIds(DbObjectTypeEnum.ArrowType, (Long)(oldArrIdSet.elementAt(i)));
				}
			}
		}
	    return newES;
	}


	/**
	 * Hands a result out after commit: enactment events go to svcs.fe, timed events to svcs.te and
	 * notifications to svcs.nm, each list in order. A null result returns null, and in this class
	 * only terminate calls it.
	 */
	private EventSet post(EventSet enactmentResult) throws ServerOperationFailed, RemoteException {
		// Post All List Of Events
		// Runs all events in the Post Commit Mode.

		// If the enactmentResult is NULL, do nothing and return
		if (enactmentResult == null) {
			return null;
		}
		Vector enctmentEvents = enactmentResult.getEnactmentEvents();
		Vector ntfxEvents = enactmentResult.getNotificationEvents();
		Vector timedeEvents = enactmentResult.getTimedEvents();

        // Keep in same order
		if (enctmentEvents.size() > 0) {
			for (int i = 0; i < enctmentEvents.size(); i++) {
				svcs.fe.postEvent((TWFEvent)(enctmentEvents.elementAt(i)));
			}
		}

        // Spawn timer threads here
		if (timedeEvents.size() > 0) {
			for (int i = 0; i < timedeEvents.size(); i++) {
				svcs.te.postEvent((TimedEvent)(timedeEvents.elementAt(i)));
			}
		}

		if (ntfxEvents.size() > 0) {
			for (int i = 0; i < ntfxEvents.size(); i++) {
				svcs.nm.push((NotificationInfo)(ntfxEvents.elementAt(i)));
			}
			return enactmentResult;
		}
		return enactmentResult;
	}


	/** This method is called when some failure occurs during the event execution.
	 *	It sets the running activities and the process to the exception state and
	 *	records the error message in the failed event.
	 * @param event The failed TWFEvent.
	 * @param message The error message.
	 * @throws ServerOperationFailed During any server specific errors.
	 */

	public void terminate(TWFEvent event, String message) throws ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("terminate(TWFEvent, TWFProcessInstance) for failed event HistoryId: " + event.historyId);
		}

		DbConnection dbConnection = null;
        EventSet enactmentResult = new EventSet();

		// Get the process instance
		TWFProcessInstance procInst = null;
		// Mark process state as exception
		int newProcessState = 10;
		// Mark all activities to exception
		int newRunningActivityState = 10;
		// allow ahead
		boolean proceed = true;
		// Set once the unlock after commit has run, so finally does not unlock a second time.
		boolean released = false;

		try {
			// open the connection
			dbConnection = ServerEnvServices.dbAdapter.getConnection();
			dbConnection.beginTransaction();

			// get process instance
		    if ((procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,event.processInstanceId, null)) == null) {
				throw new ServerOperationFailed(10409);
		    }
			// lock the process for terminate
			if (!procInst.lockForEnactment())  {
				dLog.prn("Failed to get Lock to Terminate Process for failed event HistoryId: " + event.historyId);
			}

			// Validate transactions and
			ProcessInstanceTxn procInstTxn = null;
            procInstTxn = (ProcessInstanceTxn) procInst.getTxnForEnactment();
			if (procInstTxn == null) {
				dLog.prn(0, "terminate: Could not get ProcessInstanceTxn");
				proceed = false;
			}

			if (proceed) {
				ProcessInstanceStruct procInstStruct = procInstTxn.procInstStruct;
				// Update process state
				for(int i = 0; i < procInstStruct.activities.length; ++i) {
					// Activities that are running, waiting on a sub-process, or are the failed
					// event's consumer move to state 10 and lose all their work items.
					if (procInstStruct.activities[i].state == ActivityInstanceStatesEnum.AisRunning.value() ||
						procInstStruct.activities[i].state == ActivityInstanceStatesEnum.WaitingOnSubProcess.value() || 
						procInstStruct.activities[i].activityInstanceId == event.consumerId) {
						procInstStruct.activities[i].state = newRunningActivityState;
						ActivityInstanceStruct actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(procInstStruct.activities[i].activityInstanceId));
						actInst.state = newRunningActivityState;

						// StateChange Notification
						NotificationInfo aiNi = new NotificationInfo();
						// Set the object in NotificationInfo
						AINotificationData aind = new AINotificationData();
						aind.eventType = NotificationTypeEnum.StateChange.value();
						aind.eventClass = NotificationClassEnum.ActivityInstance.value();
						aind.activityInstanceId = actInst.activityInstanceId;
						aind.processInstanceId = actInst.processInstanceId;
						aind.activityInstanceState = actInst.state;
						aiNi.data = aind;
						aiNi.serializedData = new byte[0];
						aiNi.serializedData = AINotificationData.convertToByteArray(aind);
						enactmentResult.addNotificationEvent(aiNi);
					
						// get all work items of this activity instance,
						// delete them and send the notification
						WorkItemStruct[] wiStruct = dbConnection.getActivityWorkItems(actInst.activityInstanceId);
						dbConnection.deleteActivityWorkItems(actInst.activityInstanceId);
						for(int j = 0; j < wiStruct.length; ++j) {
							NotificationInfo wiNi = new NotificationInfo();
							WINotificationData wiNd = new WINotificationData();
							wiNd.eventType = NotificationTypeEnum.Delete.value();
							wiNd.eventClass = NotificationClassEnum.WorkItem.value();
							wiNd.activityInstanceId = wiStruct[j].activityInstanceId;
							wiNd.processInstanceId = wiStruct[j].processInstanceId;
							wiNd.workItemId = wiStruct[j].workItemId;
							wiNd.activityLabel = wiStruct[j].label;
							wiNd.processInstanceLabel = wiStruct[j].processInstanceLabel;
							wiNd.processInstanceTitle = wiStruct[j].processInstanceTitle;
							wiNd.responsible = wiStruct[j].responsible;
							wiNd.priority = wiStruct[j].priority;
							wiNi.data = wiNd;
							wiNi.serializedData = new byte[0];
							wiNi.serializedData = WINotificationData.convertToByteArray(wiNd);
							enactmentResult.addNotificationEvent(wiNi);
						}
					}
				}

				// Set the process instance varibale _ProcessException to the error massage
				procInstTxn.procInstStruct.state = newProcessState;
				// _ProcessException receives the message only when that data item already exists,
				// and only then is the data set flagged modified.
				if (procInstTxn.dataItemValues.get("_ProcessException") != null) {
					procInstTxn.dataItemValues.modify("_ProcessException",message,1);
					procInstTxn.dataSetModified = true;
				}

				procInstTxn.procInstStruct.state = newProcessState;

				// event for notification about the process instance state change
				NotificationInfo piNi = new NotificationInfo();
				// Set the object in NotificationInfo
				PINotificationData piNd = new PINotificationData();
				piNd.eventType = NotificationTypeEnum.StateChange.value();
				piNd.eventClass = NotificationClassEnum.ProcessInstance.value();
				piNd.procInstId = procInstTxn.procInstStruct.processInstanceId;
				piNd.procInstLabel = procInstTxn.procInstStruct.label;
				piNd.procInstOwner = procInstTxn.commaSeparatedOwners;
				piNd.procInstState = procInstTxn.procInstStruct.state;
				piNd.procInstInitiator = procInstTxn.procInstStruct.initiator;
				piNd.priority = procInstTxn.procInstStruct.priority;
				piNi.data = piNd;
				piNi.serializedData = new byte[0];
				piNi.serializedData = PINotificationData.convertToByteArray(piNd);
				enactmentResult.addNotificationEvent(piNi);

				// Update Process Instance
				procInstTxn.updateForEnactment(dbConnection);

			}

			// (b) update the event
			String errorMessage = "ERR:" + message;
			// eventData is replaced by the Java serialization of "ERR:" plus the message; for the
			// message "timeout" that is the serialized String "ERR:timeout". isHandled 3 is a
			// value handleEvent does not overwrite.
			event.eventData = convertObjectToByteArray(errorMessage);
			event.isHandled = 3;
			dbConnection.updateHistory(event.getDBObj());

			// Commit, release and unlock happen before any notification is pushed, so
			// notifications go out only for committed state.
			dbConnection.commitTransaction();
			ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
			dbConnection = null;
			// (c) commit and release
			procInst.unlockForEnactment();
			released = true;

			// notify a modify to the server
			// Add the SeqNo. Change Notification
			NotificationInfo sni = new NotificationInfo();
			SQNotificationData snd = new SQNotificationData();
			snd.eventType = NotificationTypeEnum.Modify.value();
			snd.eventClass = NotificationClassEnum.SequenceId.value();
			snd.procInstId = procInst.getTWFElementId();
			// Get the new Sequence Number
			snd.sequenceId = procInst.getAllDetails(null).sequenceId;
			snd.objectType = NotificationClassEnum.ProcessInstance.value();
			// Set the object in NotificationInfo
			sni.data = snd;
			sni.serializedData = SQNotificationData.convertToByteArray(snd);
			svcs.nm.push(sni);
	    	// The activity, work item and process notifications collected above are pushed only
	    	// now, after the commit.
	    	post(enactmentResult);
		} catch (Exception e) {
			dLog.prn(0, "terminate: " + ErrorMessage.getErrorString(10077) + e);
            throw new ServerOperationFailed(10077, e);
		} finally {
			// After success dbConnection is null and released is true, so nothing happens here.
			// After a failure the connection is released without a commit, and the instance is
			// unlocked.
			try {
				if( dbConnection != null) {
					ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
					dbConnection = null;
				}
				// (c) commit and release
				if(procInst != null && !released) {
					procInst.unlockForEnactment();
				}
			} catch (Exception db) {
				dLog.prn(0, "handleEvent: " + db);
			}
		}
	}
	/**
	 * Java object serialization; closing ByteArrayOutputStream has no effect, and oos.close()
	 * flushes the buffered bytes before toByteArray reads them.
	 */
	private byte[] convertObjectToByteArray(Object obj) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj);
        baos.close();
		oos.close();
		return baos.toByteArray();
    }

	/**
	*  This method is used to create XML representation of the process instance, store it in the database
	*  and delete the process instance.
	*/
	private String archiveProcInst(TWFProcessInstance procInst, DbConnection dbConnection) throws RemoteException, ServerOperationFailed {
		if (DebugLog.TRACE_INF) {
			dLog.prn("archiveProcInst(processInstanceId = " + procInst.getTWFElementId() + ")");
		}
		ProcessInstanceStruct pis = null;
		pis = procInst.getAllDetails(null);

		ArchivedProcessInstanceStruct apis = new ArchivedProcessInstanceStruct();
		apis.id = pis.processInstanceId;
		apis.processDefinitionId = pis.processDefinitionId;
		apis.timeCreated = pis.createdTime;
		apis.label = pis.label;

		HistoryStruct[] historySet = null;
		try {
			historySet = dbConnection.getProcessHistory(pis.processInstanceId);
		} catch (DbOperationFailed db) {
			ServerOperationFailed sof = new ServerOperationFailed(10531,db);
			dLog.prn(0, "archiveProcInst: " + sof.getMessage());
			throw sof;
		}

		// time completed
		apis.timeCompleted = 0;
		for (int i = 0; i < historySet.length; i++) {
			if(historySet[i].isHandled == 1) {
				// set the time of completion of process from the last handled exit event
				if(historySet[i].eventCode == HistoryEventCodeEnum.Exit.value()) {
					apis.timeCompleted = historySet[i].timestamp;
				}
			}
		}

		TimedEvent[] unHandledTimerEventsArray = null;
		Vector unHandledTimerEventsVect = new Vector();

		// Timed events that svcs.te still holds for this instance are stored in the archive with
		// it.
		Enumeration allTimedEvents = svcs.te.getAllTimedEvents();
		// Collect the timed events
		if (allTimedEvents != null) {
			while (allTimedEvents.hasMoreElements()) {
				TimedEvent tEvt = (TimedEvent)allTimedEvents.nextElement();
				if (tEvt.processInstanceId == pis.processInstanceId) {
					unHandledTimerEventsVect.addElement(tEvt);
				}
			}
		}

		// convert vector to array
		unHandledTimerEventsArray = new TimedEvent[unHandledTimerEventsVect.size()];
		unHandledTimerEventsVect.copyInto(unHandledTimerEventsArray);

		// get process def
		TWFProcessDefinition procDef = null;
		ProcessDefinitionStruct pds = null;
		procDef = procInst.getProcessDefinition();
		pds = procDef.getAllDetails(null);

		// now create the final archive struct which will be updated to the database
		ArchivedProcInstStruct api = new ArchivedProcInstStruct(pis, pds, historySet, unHandledTimerEventsArray);

		// now create the XML to be stored in the database
		try	{
			apis.xmlString = ProcessInstance.convertToXML(api);
		} catch(Exception pde) {
			ServerOperationFailed sof = new ServerOperationFailed(10532,pde);
			dLog.prn(0, "archiveProcInst: " + sof.getMessage());
			throw sof;
		}

		try	{
			dbConnection.createArchivedProcessInstance(apis);
		} catch (DbOperationFailed db) {
			ServerOperationFailed sof = new ServerOperationFailed(10532, db);
			dLog.prn(0, "archiveProcInst: " + sof.getMessage());
			throw sof;
		}

		// finally delete the process instance from the db and runtime tables.
		deleteProcessInstance(pis, dbConnection);

		return apis.xmlString;
	}

	/**
	*  This method is used to delete a process instance from the db and runtime tables.
	*/
	private void deleteProcessInstance(ProcessInstanceStruct procInstStruct, DbConnection dbConnection) throws RemoteException, ServerOperationFailed{
		if (DebugLog.TRACE_INF) dLog.prn("deleteProcessInstance(procInstId = " + procInstStruct.processInstanceId + " )");

		try {
			// delete the Process record and any related history records
			dbConnection.deleteProcessInstance(procInstStruct.processInstanceId);

			// Notify the deletion to the Server
			NotificationInfo ni = null;
			/* Add Change Notification */
			ni = new NotificationInfo();
			PINotificationData pind = new PINotificationData();
			pind.eventType = NotificationTypeEnum.Delete.value();
			pind.eventClass = NotificationClassEnum.ProcessInstance.value();
			pind.procInstId = procInstStruct.processInstanceId;
			pind.procInstLabel = procInstStruct.label;
			pind.procInstOwner = procInstStruct.owners;
			pind.procInstState = procInstStruct.state;
			pind.procInstInitiator = procInstStruct.initiator;
			pind.priority = procInstStruct.priority;
			// Set the object in NotificationInfo
			ni.data = pind;
			ni.serializedData = new byte[0];
			ni.serializedData = PINotificationData.convertToByteArray(pind);
			svcs.nm.push(ni);
			svcs.lc.removeTWFElement(TWFElementTypeEnum.ProcessInstanceElement, procInstStruct.processInstanceId);
		} catch(Exception e)	{
			if (e instanceof ServerOperationFailed) {
				throw (ServerOperationFailed)e;
			}
			ServerOperationFailed sof =  new ServerOperationFailed(10407, "deleteProcessInstance: " + e);
			dLog.prn(0, "deleteProcessInstance: " + sof.getMessage());
			throw sof;
		}
	}

	/**
	 * Maps the event code, and for codes 1 and 2 also the activity type id, to an analytics event
	 * name: 0 WORKFLOWCREATE, 1 ARRIVEACTIVITY for types 2 or 10 and otherwise null, 2
	 * COMPLETEACTIVITY for type 2 or SUSPENDACTIVITY for type 10, 6 WORKFLOWTERMINATE, 10
	 * BEGINACTIVITY, 11 SUSPENDACTIVITY, 12 COMPLETEACTIVITY, and any other code null. For code 2
	 * with any other type, a VMEvent is still built with a null name.
	 */
	public VMEvent createVMEvent(TWFEvent event, AVLElement[] udas, long pDefId, 
							ActivityDefinitionStruct actDef) 
						throws ServerOperationFailed, RemoteException {
		VMEvent cvEvent = null;
		String eventType = null;
		long aDefId = -1;
		long activityTypeId = -1;
		if (actDef != null) {
			aDefId = actDef.activityDefinitionId;
			activityTypeId = actDef.activityTypeId;
		}

		switch (event.eventCode) {
			case 0:
				eventType = "WORKFLOWCREATE";
				break;
			case 1:
				if ((activityTypeId == 10L) 
					|| (activityTypeId == 2L)) {
					eventType = "ARRIVEACTIVITY";
					break;
				} else {
					return cvEvent;
				}
			case 2:
				if (activityTypeId == 2L) {
					eventType = "COMPLETEACTIVITY";
				} else if (activityTypeId == 10L)  {
					eventType = "SUSPENDACTIVITY";
				}
				break;
			case 6:
				eventType = "WORKFLOWTERMINATE";
				break;
			case 10: 
				eventType = "BEGINACTIVITY";
				break;
			case 11: 
				eventType = "SUSPENDACTIVITY";
				break;
			case 12: 
				eventType = "COMPLETEACTIVITY";
				break;
			default:
				return cvEvent;
		}
		cvEvent = new VMEvent(event, udas, pDefId, aDefId, eventType);
		return cvEvent;
	}
    
	/**
	 * Reads the current values of the process data items flagged as dimension or measure, then
	 * copies each returned name and value into an AVLElement. The value objects are shared with
	 * the returned pairs rather than copied, and with no flagged items an empty name list is
	 * requested.
	 */
	public AVLElement[] getExposedFields(TWFProcessInstance procInst, TWFProcessDefinition procDef) 
						throws ServerOperationFailed, RemoteException {

        DataSetDefinitionStruct sourceDataSet = procDef.getProcessDataSetDefinition();
    	DataSetDefinitionElementStruct[] sourceDataSetElems = sourceDataSet.elements;
        Vector eleNames = new Vector();
    	for (int k = 0; k < sourceDataSetElems.length; k++) {
    		if (sourceDataSetElems[k].isDimension || sourceDataSetElems[k].isMeasure) {
    			eleNames.add(sourceDataSetElems[k].name);
    		}
    	}
        String[] exposedNames = new String[eleNames.size()];
        eleNames.copyInto(exposedNames);
    	// Get process data items
        NameValueStruct[] nvStruct = procInst.getProcessDataSetElements(exposedNames);
        AVLElement[] udas = new AVLElement[nvStruct.length];
        for (int i = 0; i < nvStruct.length; i++ ) {
        	udas[i] = new AVLElement();
        	udas[i].name = nvStruct[i].name;
        	udas[i].ve = nvStruct[i].ve;
        }       	
    return udas;
    }
    
}
