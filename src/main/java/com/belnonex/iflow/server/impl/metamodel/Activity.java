/*
 * Drives one activity instance of a running workflow process through its life cycle by reacting to
 * the events addressed to it. handleEvent loads the process instance, its definition, their
 * transactions and the activity record, then branches on the activity's stored state value. State
 * values 0 and 5 activate the activity: body scripts run, timers are set, responsibles are
 * resolved and work items are created. State value 3 handles work-item actions (suspend, resume,
 * read, accept, decline, reassign), hand-over to a child process, timers, deactivation, and
 * finally the user's choice, which closes the activity and fires the next arrow. State value 4
 * takes data back from a finished child process. Every path adds timed events and notifications to
 * one EventSet that the caller receives, and all exceptions leave as ServerOperationFailed code
 * 10456.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.IflowException;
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
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ActivityInfo;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.impl.timerfactoryimpl.ActivityTimerType;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.utilities.Util;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is responsible for the processing related to the activity elements.
 */
public class Activity extends ActivityType{

  /**
   * Per-instance logger; every handler writes its wrapped failure to it at level 0 before
   * rethrowing, and the trace lines print only when DebugLog.TRACE_INF is set.
   */
  private DebugLog dLog = new DebugLog("Activity");

  /**
   * Constructor method
   * @param name String
   * @param type int
   * @param description String
   * @param hasWorkItem boolean
   * @param hasBodyScript boolean
   * @param hasEpilogScript boolean
   * @param svcs ServerEnvServices
   */
  public Activity(String name, int type, String description, boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript, ServerEnvServices svcs) {
    // All flags and the services bundle go to ActivityType; the svcs field used throughout this
    // class (lc, te, dirSession, the object ID factory) comes from there.
    super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript, svcs);
  }


  /**
   * Handle of the events.
   * @param event TWFEvent
   * @param dbConnection DbConnection
   * @return EventSet
   */
  public EventSet handleEvent(TWFEvent event, DbConnection dbConnection) throws ServerOperationFailed{

    // Entry point for every event whose consumer is an activity instance. It resolves the
    // enactment context, decides whether the event is expected, and dispatches on the instance
    // state; helper methods get the already resolved context objects and the same EventSet, so
    // they add to one result rather than building separate ones.
    if(DebugLog.TRACE_INF)
      dLog.prn("handleEvent(event)");

    // Collects everything the caller must act on after this call: new timers and notifications. It
    // is returned empty when a timer event reaches a closed activity.
    EventSet enactmentResult = new EventSet();

    // Enactment context attributes
    TWFProcessInstance procInst=null;
    TWFProcessDefinition procDef=null;
    ProcessInstanceTxn procInstTxn=null;
    ProcessDefinitionTxn procDefTxn=null;

    ActivityInstanceStruct actInst=null;
    ActivityDefinitionStruct actDef=null;
    ArrowInstanceStruct[] expts= null;
    // Shared loop index: after the expectation scan it holds the position of the matching
    // expectation, or expts.length when none matched. The state branches test that value before
    // they reuse i as a plain counter.
    int i = -1;

    try{
      // get all the enactment context attributes
      procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId, null);
      // A missing instance is reported with its id; like every other exception in this try block,
      // it is rewrapped by the outer catch as code 10456 with this exception as its cause.
      if(procInst ==null){
        throw new ServerOperationFailed(10409, "process id : "+ event.processInstanceId);
      }

      procDef = procInst.getProcessDefinition();
      if(procDef ==null){
        throw new ServerOperationFailed(10410, "process definition");
      }

      // Changes to the activity state and due date are written to this enactment transaction's
      // procInstStruct, while the definition transaction below is only read for labels and
      // template data.
      procInstTxn = (ProcessInstanceTxn)procInst.getTxnForEnactment();
      if (procInstTxn==null)
        throw new ServerOperationFailed(10005);

      // Needed only for procDefStruct's templateIdentifier and label in the work-item
      // notifications.
      procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(null);
      if (procDefTxn == null)
        throw new ServerOperationFailed(10005);

      // The transaction keeps activity records keyed by a Long of the activity instance id, so
      // event.consumerId must be an activity instance id belonging to this process instance.
      actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId));
      if(actInst == null){
        throw new ServerOperationFailed(10015, "activity Id: " + event.consumerId);
      }

      // if the activity instance is closed and the event is a timer event, mark the history
      // entry as handled with a value other than 0
      if(actInst.state==ActivityInstanceStatesEnum.AisClosed.value() && event.eventType.equals("__TimerEvent")) {
        // A timer can still fire after its activity has closed. The history row is marked with 2
        // rather than the 1 that other paths set, so it counts as processed but can be told apart
        // from events that were really acted on.
        event.isHandled = 2; // use 2 as the unused value
        dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
        return enactmentResult;
      }

      // Get activity definition object.
      actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);

      // Check if the event is legal
      expts = procInst.getExpectations(actInst.activityInstanceId);
      ArrowDefinitionStruct arwDef = null;
      // Looks for an expected arrow whose label equals the full event type. Example: expectations
      // labelled "Submit" and "Reject" with event "Reject" stop the loop at i = 1; event "Approve"
      // leaves i = 2, which equals expts.length and means no match.
      for(i = 0; i<expts.length; i++){
        arwDef = procDef.getArrowDefinition(expts[i].arrowDefinitionId);
        if(event.eventType.equals(arwDef.label))
          break;
      }

      // Branches on the raw state integer: 0 and 5 share the activation path, 3 and 4 have their
      // own paths, and any other value is rejected with 10080.
      switch(actInst.state){
        case 0:
        case 5: {
          // An activation must match an expectation, except for reassign and edit-activate events,
          // which are allowed through even when no arrow carries their label.
          if (i >= expts.length &&!event.eventType.startsWith("__Reassign") && !event.eventType.equals("__EditActivate"))
            throw new ServerOperationFailed(10456, "Illegal event : " + event.eventType);

          // Evaluate bodyscript.
          ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.activityInstanceId);
          // The enactment context is bound to this process and activity instance, and the same
          // context object is reused below for the role script and the Java action sets, so all of
          // them act on the same instance.
          if(actDef.bodyScript!=null && actDef.bodyScript.trim().length()>0){
            sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).toString());
          }
          //Execute Bodyscript of java action type.
          if (actDef.bodyJavaActionSet != null && actDef.bodyJavaActionSet.length() > 0) {
            // Java actions run after the textual body script, so they see any data that script has
            // changed.
            JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec, svcs);
          }

          // Check if timer is defined for this activity
          actInst.dueDateExpirationTime = -1; //initialize.
          // Reset to -1 first so the activity keeps -1 when no due-date timer exists; it is
          // overwritten only when a timer flagged isDueDate is created.
          if(actDef.timerDefinitions.length > 0){
            // get all the process data vars needed to resolve the timer times
            DataSetDefinitionStruct sourceDataSet = procDef.getProcessDataSetDefinition();
            DataSetDefinitionElementStruct[] sourceDataSetElems = sourceDataSet.elements;
            String eleNames[] = new String[sourceDataSetElems.length];
            for(int k=0;k<eleNames.length;k++){
              eleNames[k] = sourceDataSetElems[k].name;
            }
            // Fetches the current values of every element in the process data set, because a timer
            // expression may refer to any of them.
            NameValueStruct[] avl = procInst.getProcessDataSetElements(eleNames);

            for(int j=0; j<actDef.timerDefinitions.length; j++){
              // The activity timer type is looked up afresh for each timer definition in the timer
              // engine's registry, keyed by a Long of TimerTypeEnum.ActivityTimer's value.
              ActivityTimerType tt = (ActivityTimerType)svcs.te.timerTypes.get(new Long(TimerTypeEnum.ActivityTimer.value()));
              // Computes the concrete firing time from the timer definition and the data values.
              // The returned event then gets a new timer instance id, which also serves as its
              // consumer id, and this activity as its producer.
              TimedEvent tEvt = tt.resolveTimerTime(actDef.timerDefinitions[j], avl);
              tEvt.timerInstanceId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.TimerInstance);
              tEvt.timerDefinitionId = actDef.timerDefinitions[j].timerDefinitionId;
              tEvt.eventType = "__TimerEvent";
              tEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
              tEvt.producerType = WFElement.METATYPE_ACTIVITY;
              tEvt.producerId = actInst.activityInstanceId;
              tEvt.consumerType = WFElement.METATYPE_TIMERTYPE;
              tEvt.consumerId = tEvt.timerInstanceId;
              tEvt.isHandled = 0;
              tEvt.timestamp = new Date().getTime();
              tEvt.responsible = new Long(actInst.activityInstanceId).toString();
              tEvt.processInstanceId = actInst.processInstanceId;

              // The event fields are written into its stored form before the engine registers the
              // timer instance.
              tEvt.updateDBObject(); //update InstanceData
              svcs.te.createTimerInstance(tEvt, dbConnection);
              // For a due-date timer the firing time is copied both to actInst and to the matching
              // entry in procInstStruct.activities, which is found by activity instance id, so
              // both views of the activity show the same deadline. With several due-date timers,
              // the last one processed wins.
              if(actDef.timerDefinitions[j].isDueDate) {
                actInst.dueDateExpirationTime = tEvt.realTimeInMillis;
                for(int k=0; k<procInstTxn.procInstStruct.activities.length; k++) {
                  if(procInstTxn.procInstStruct.activities[k].activityInstanceId==actInst.activityInstanceId) {
                    procInstTxn.procInstStruct.activities[k].dueDateExpirationTime = tEvt.realTimeInMillis;
                    dLog.prn("just updated " + procInstTxn.procInstStruct.activities[k].activityInstanceId);
                    break;
                  }
                }
              }

              // Each created timer is also reported to the caller through the result.
              enactmentResult.addTimedEvent(tEvt);
            }
          }

          // locate responsible
          String[] responsibles = null;
          int rLength = 0;
          // Role path: members of the role are the starting assignees. When no role is named, only
          // a role script or Java action set can supply assignees.
          if(actDef.role!=null && actDef.role.trim().length()!=0){
            // Get participants from procinst for role.
            responsibles = procInst.getMembers(actDef.role);

            // When the responsibles are not message responsibles,
            // restrict them to the allowed users list.
            if(responsibles!=null && responsibles.length>0 && !responsibles[0].startsWith("@")){
              // Names beginning with "@" are passed through unchanged; any other list is cut down
              // to the users in the directory session's allowed list, which may leave it empty.
              responsibles = getAllowedRespList(responsibles, actDef.role);
            }

            // If role does not have any participants, then the process instance owners are the responsibles for the workitem.
            if(responsibles == null || responsibles.length == 0){
              // An empty role, or one emptied by the allowed-list filter, falls back to the
              // process instance owners.
              responsibles = Util.convertToStringArray(procInstTxn.procInstStruct.owners);
            }

            // set this as the responsibles in processInfo
            procInst.setActivityAssignees(actInst.activityInstanceId, responsibles);

            // The assignees are stored before the role script runs so the script starts from them;
            // the list is then read back, so whatever the script left as assignees becomes the
            // responsibles.
            if(actDef.roleScript != null && actDef.roleScript.trim().length()>0) {
              // evaluate the script
              sec.evaluateScript(actDef.roleScript, ScriptTypesEnum.from_int(3).toString());
              // this means the role script was executed.
              responsibles = procInst.getActivityAssignees(actInst.activityInstanceId);
            }

            // Execute java action set.
            if (actDef.roleJavaActionSet != null && actDef.roleJavaActionSet.length() > 0) {
              JavaActionEngine.executeJavaActionSet(actDef.roleJavaActionSet, sec, svcs);
              // Read back again because the Java action set may have replaced the assignees set by
              // the role or by the script.
              responsibles = procInst.getActivityAssignees(actInst.activityInstanceId);
            }
          }
          else{
            // Without a role, responsibles start as null and stay null unless a role script or
            // role Java action set runs and a non-null assignee list is read back.
            if(actDef.roleScript != null && actDef.roleScript.trim().length()>0){
              //evaluate the script
              sec.evaluateScript(actDef.roleScript, ScriptTypesEnum.from_int(3).toString());
              //this means the role script was executed
              responsibles = procInst.getActivityAssignees(actInst.activityInstanceId);
            }
            // Execute java action set
            if (actDef.roleJavaActionSet != null && actDef.roleJavaActionSet.length() > 0) {
              JavaActionEngine.executeJavaActionSet(actDef.roleJavaActionSet, sec, svcs);
              responsibles = procInst.getActivityAssignees(actInst.activityInstanceId);
            }

            if(responsibles == null){
              // Neither a role nor a role script or action produced assignees, so activation stops
              // with 10117 naming the activity label.
              throw new ServerOperationFailed(10117, actDef.label);
            }
          }

          // If responsibles is null or zero length, make the process owner as responsible.
          if(responsibles == null || responsibles.length<=0){
            // A non-null but empty list also falls back to the owners here, so the loop below
            // always has at least the owners to work with when owners exist.
            responsibles = Util.convertToStringArray(procInstTxn.procInstStruct.owners);
          }
          // Stored again so the process instance records the final list, including any owner
          // fallback.
          procInst.setActivityAssignees(actInst.activityInstanceId, responsibles);
          rLength = responsibles.length;

          // Create a workitem for the responsible.
          WorkItemStruct wi = new WorkItemStruct();
          long workItemCreateTime = System.currentTimeMillis();

          // Both arrays are indexed by responsible position: workItemIds[j] and wiStruct[j] belong
          // to responsibles[j], and the notifications below rely on that pairing.
          String[] workItemIds=new String[rLength];
          WorkItemStruct[] wiStruct = new WorkItemStruct[responsibles.length];

          // Builds one Active work item per responsible with a fresh database id, all sharing one
          // creation time and the process instance priority. The label comes from the activity
          // instance rather than the definition.
          for (int j=0; j<rLength; j++){
            // set the attributes of the workitem
            wi = new WorkItemStruct();
            wi.workItemId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.WorkItem);
            wi.activityInstanceId = actInst.activityInstanceId;
            wi.responsible = responsibles[j];
            wi.state = WorkItemStatesEnum.Active.value();
            wi.createdTime = workItemCreateTime;
            wi.priority = procInstTxn.procInstStruct.priority;
            wi.label = actInst.activityLabel;
            wi.processInstanceId = procInst.getTWFElementId();
            wi.processInstanceLabel = "";
            wi.processInstanceTitle = "";
            wi.processDefinitionLabel = "";
            wi.templateIdentifier = "";
            wi.responsible = responsibles[j];
            // The batch create below receives the last struct built, as the template, together
            // with the parallel id and responsible arrays, so the ids reserved here are the ones
            // stored.
            workItemIds[j] = Long.toString(wi.workItemId);
            wiStruct[j] = wi;
          }

          // Create the workItems for the activity.
          dbConnection.createWorkItem(wi, workItemIds, responsibles);

          // Acknowledge the arrival event.
          event.isHandled = 1;

          // Change activity
          for(i=0; i<procInstTxn.procInstStruct.activities.length; i++){
            // Marks the matching activity record in the process instance struct as running and
            // stops at the first match; actInst is set separately just after, so both records
            // agree.
            if(procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId){
              procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisRunning.value();
              break;
            }
          }
          actInst.state = ActivityInstanceStatesEnum.AisRunning.value();


          // notification structure
          NotificationInfo ni = null;
          WINotificationData nd = null;

          // Sends one Create notification per responsible. Example: responsibles u1 and u2 yield
          // two notifications carrying wiStruct[0] and wiStruct[1] ids, both stamped with
          // workItemCreateTime.
          for(i=0;i<responsibles.length;i++){
            ni = new NotificationInfo();
            nd = new WINotificationData();
            nd.eventType = NotificationTypeEnum.Create.value();
            nd.eventClass = NotificationClassEnum.WorkItem.value();
            nd.activityInstanceId = actInst.activityInstanceId;
            nd.processInstanceId = actInst.processInstanceId;
            nd.workItemId = wiStruct[i].workItemId;
            nd.activityLabel = actDef.label;
            nd.processInstanceLabel = procInstTxn.procInstStruct.label;
            nd.processInstanceTitle = procInstTxn.procInstStruct.title;
            nd.timeStamp = workItemCreateTime;
            nd.responsible = responsibles[i];
            nd.workItemState = wi.state;
            nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
            nd.processDefinitionLabel = procDefTxn.procDefStruct.label;
            nd.priority = procInstTxn.procInstStruct.priority;

            ni.data = nd;
            ni.serializedData = new byte[0];
            // The empty array assigned just before is replaced at once by the serialized form of
            // nd, so receivers get nd both as an object and as bytes.
            ni.serializedData = WINotificationData.convertToByteArray(nd);

            enactmentResult.addNotificationEvent(ni);
          }

          // After the work-item notifications, one activity-level StateChange notification carries
          // the new running state.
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
        // State value 3 checks the event type in order (timer, subprocess, suspend, resume, read,
        // accept, decline, reassign, edit-deactivate); an event matching none of them is treated
        // as the user's choice and handed to commitChoice.
        case 3:

          // In this state, an event whose label still matches an expectation has already been
          // processed, so it is acknowledged with no further effect.
          if(i < expts.length){
            // Duplicate event. Acknowledge, but take no action.
            event.isHandled = 1;
            break;
          }

          if(event.eventType.equals("__TimerEvent")){
            // Delegates to handleTimerEvent, which replaces enactmentResult with the EventSet it
            // returns, so whatever it adds is kept.
            enactmentResult = handleTimerEvent(event,procInst, procDef, actInst, procInstTxn, enactmentResult, dbConnection);
            break;
          }

          // the activity is handed over to a child process instance
          if(event.eventType.equals("__SubProcessEvent")) {
            //Update the ProcessInstance with the current contents of it's dataset.
            dbConnection.updateBAFDataSetValue(DbObjectTypeEnum.ProcessDataSet,
                procInstTxn.procInstStruct.processInstanceId, procInstTxn.procInstStruct.dataSet.value);

            // The parent's data set is written to the database first, so the child process can
            // read current values; then the work item of the user who started the child is loaded
            // by activity id and responsible.
            WorkItemStruct newWi = dbConnection.getWorkItem(actInst.activityInstanceId, event.responsible);

            // Only that user's work item is kept, marked as waiting for the subprocess.
            newWi.state = WorkItemStatesEnum.WaitingForSubProcess.value();
            dbConnection.updateWorkItem(newWi);

            // Delete all the other workitems for the activity.
            String[] responsibles = null;
            // Ids and states are captured before any deletion so the Delete notifications below
            // can still report each removed item's previous state.
            long[] wiIds = dbConnection.getActivityWorkItemIds(newWi.workItemId);
            int[] states = new int[wiIds.length];
            for (int l = 0; l < wiIds.length; l++) {
              states[l] = dbConnection.getWorkItemState(wiIds[l]);
            }
            // A null responsible list aborts with 10018 before any work item is deleted.
            responsibles =  dbConnection.getActivityResponsibles(actInst.activityInstanceId);
            if (responsibles ==  null) {
              throw new ServerOperationFailed(10018,
                  "Activity Responsibles");
            }

            // Compared case-insensitively, so the initiator's item survives even when its stored
            // name differs only in case.
            for (int j = 0; j < responsibles.length; j++) {
              if (!responsibles[j].equalsIgnoreCase(event.responsible)) {
                dbConnection.deleteWorkItem(actInst.activityInstanceId, responsibles[j]);
              }
            }

            //Set only this workItem as responsible
            String resp[] = new String[1];
            resp[0] = event.responsible;

            // The initiator becomes the sole assignee.
            procInst.setActivityAssignees(actInst.activityInstanceId, resp);

            //Send appropriate notifications
            WINotificationData nd = null;
            NotificationInfo ni = null;

            // One StateChange notification for the kept work item, carrying its new waiting state.
            ni = new NotificationInfo();
            nd = new WINotificationData();
            nd.eventType = NotificationTypeEnum.StateChange.value();
            nd.eventClass = NotificationClassEnum.WorkItem.value();
            nd.activityInstanceId = newWi.activityInstanceId;
            nd.processInstanceId = newWi.processInstanceId;
            nd.workItemId = newWi.workItemId;
            nd.activityLabel = newWi.label;
            nd.processInstanceLabel = procInstTxn.procInstStruct.label;
            nd.processInstanceTitle = procInstTxn.procInstStruct.title;
            nd.timeStamp = System.currentTimeMillis();
            nd.responsible = newWi.responsible;
            nd.workItemState = newWi.state;
            nd.priority = procInstTxn.procInstStruct.priority;
            nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
            nd.processDefinitionLabel = procDefTxn.procDefStruct.label;

            ni.data = nd;
            ni.serializedData = new byte[0];
            ni.serializedData = WINotificationData.convertToByteArray(nd);

            enactmentResult.addNotificationEvent(ni);

            // Sends Delete notifications for every responsible except the initiator. This takes
            // wiIds[m] and states[m] at the same position as responsibles[m], so it relies on both
            // database lists being returned in the same order.
            for(int m=0; m<responsibles.length; m++) {
              if(!responsibles[m].equalsIgnoreCase(event.responsible)){
                //a notification should be sent only for the deleted WorkItems
                //which belong to the original responsibles and not the
                //workItem which has replaced the original
                ni = new NotificationInfo();
                nd = new WINotificationData();
                nd.eventType = NotificationTypeEnum.Delete.value();
                nd.eventClass = NotificationClassEnum.WorkItem.value();
                nd.activityInstanceId = actInst.activityInstanceId;
                nd.processInstanceId = actInst.processInstanceId;
                nd.workItemId = wiIds[m];
                nd.activityLabel = newWi.label;
                nd.processInstanceLabel = procInstTxn.procInstStruct.label;
                nd.processInstanceTitle = procInstTxn.procInstStruct.title;
                nd.timeStamp = System.currentTimeMillis();
                nd.responsible = responsibles[m];
                nd.workItemState = states[m];
                nd.priority = procInstTxn.procInstStruct.priority;
                nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
                nd.processDefinitionLabel = procDefTxn.procDefStruct.label;

                ni.data = nd;
                ni.serializedData = new byte[0];
                ni.serializedData = WINotificationData.convertToByteArray(nd);

                enactmentResult.addNotificationEvent(ni);
              }
            }


            //Change state of the activity.
            for(i=0; i<procInstTxn.procInstStruct.activities.length; i++){
              // The activity moves to the WaitingOnSubProcess state in both the process instance
              // struct and actInst, and an activity-level notification reports the new state.
              if(procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId){
                procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.WaitingOnSubProcess.value();
                break;
              }
            }
            actInst.state = ActivityInstanceStatesEnum.WaitingOnSubProcess.value();

            // notification structure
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

          // The event type has the form "__Suspend...:<workItemId>". Example: "__Suspend:42"
          // yields 42. A missing or non-numeric id throws NumberFormatException, which the outer
          // catch wraps as 10456.
          if(event.eventType.startsWith("__Suspend")){
            long workItemId =new Long(event.eventType.substring(event.eventType.indexOf(":")+1,
                event.eventType.length())).longValue();

            WorkItemStruct wis =null;
            WorkItemStruct[] wisarray =null;
            int[] newWIState =null;
            int m=0;

            // get workitem
            wis = dbConnection.getWorkItemWIId(workItemId);
            // Only Active, Read or Accepted items may be suspended; otherwise 10541 reports the id
            // and the state name.
            if(wis.state!=WorkItemStatesEnum.Active.value() && wis.state!=WorkItemStatesEnum.Read.value() && wis.state!=WorkItemStatesEnum.Accepted.value()){
              throw new ServerOperationFailed(10541,
                  " workItemId : " + workItemId +
                  " state : " + WorkItemStatesEnum.from_int(wis.state).toString());
            }

            // update the state of all the workitems of the activity to suspended state.
            dbConnection.setActivityWIStates(actInst.activityInstanceId, -1, WorkItemStatesEnum.Suspended.value());
            // Suspension covers the whole activity: every work item of the activity instance is
            // updated in one call, then re-read so each notification carries the stored state of
            // its item.
            wisarray = dbConnection.getActivityWorkItems(actInst.activityInstanceId);

            // Acknowledge event.
            event.isHandled = 1;

            // notification structure
            NotificationInfo ni = null;
            WINotificationData nd = null;

            // The activity and process ids and the label come from the suspended item, while the
            // ids, responsibles and states come from each re-read item.
            for(m=0;m<wisarray.length;m++){
              ni = new NotificationInfo();
              nd = new WINotificationData();
              nd.eventType = NotificationTypeEnum.StateChange.value();
              nd.eventClass = NotificationClassEnum.WorkItem.value();
              nd.activityInstanceId = wis.activityInstanceId;
              nd.processInstanceId = wis.processInstanceId;
              nd.workItemId = wisarray[m].workItemId ;
              nd.activityLabel = wis.label;
              nd.processInstanceLabel = procInstTxn.procInstStruct.label;
              nd.processInstanceTitle = procInstTxn.procInstStruct.title;
              nd.timeStamp = System.currentTimeMillis();
              nd.responsible = wisarray[m].responsible;
              nd.workItemState = wisarray[m].state;
              nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
              nd.processDefinitionLabel = procDefTxn.procDefStruct.label;
              nd.priority = procInstTxn.procInstStruct.priority;

              ni.data = nd;
              ni.serializedData = new byte[0];
              ni.serializedData = WINotificationData.convertToByteArray(nd);

              enactmentResult.addNotificationEvent(ni);
            }


            break;
          }

          // Resume mirrors suspend: the named item must be Suspended (otherwise 10036), and then
          // all of the activity's work items are set to Active in one call.
          if(event.eventType.startsWith("__Resume")){

            long workItemId =new Long(event.eventType.substring(event.eventType.indexOf(":")+1,
                event.eventType.length())).longValue();

            WorkItemStruct wis =null;
            WorkItemStruct[] wisarray =null;
            int[] newWIState =null;
            int m=0;

            // get workitem
            wis = dbConnection.getWorkItemWIId(workItemId);
            if(wis.state!=WorkItemStatesEnum.Suspended.value()){
              throw new ServerOperationFailed(10036,
                  " workItemId : " + workItemId);
            }

            // update the state of all the workitems of the activity to active state.
            dbConnection.setActivityWIStates(actInst.activityInstanceId, -1, WorkItemStatesEnum.Active.value());
            // Re-read after the update so each StateChange notification reports the state actually
            // stored.
            wisarray = dbConnection.getActivityWorkItems(actInst.activityInstanceId);

            // notification structure
            NotificationInfo ni = null;
            WINotificationData nd = null;

            for(m=0;m<wisarray.length;m++){
              ni = new NotificationInfo();
              nd = new WINotificationData();
              nd.eventType = NotificationTypeEnum.StateChange.value();
              nd.eventClass = NotificationClassEnum.WorkItem.value();
              nd.activityInstanceId = wis.activityInstanceId;
              nd.processInstanceId = wis.processInstanceId;
              nd.workItemId = wisarray[m].workItemId;
              nd.activityLabel = wis.label;
              nd.processInstanceLabel = procInstTxn.procInstStruct.label;
              nd.processInstanceTitle = procInstTxn.procInstStruct.title;
              nd.timeStamp = System.currentTimeMillis();
              nd.responsible = wisarray[m].responsible;
              nd.workItemState = wisarray[m].state;
              nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
              nd.processDefinitionLabel = procDefTxn.procDefStruct.label;
              nd.priority = procInstTxn.procInstStruct.priority;

              ni.data = nd;
              ni.serializedData = new byte[0];
              ni.serializedData = WINotificationData.convertToByteArray(nd);

              enactmentResult.addNotificationEvent(ni);
            }

            break;

          }

          // Read affects only the named work item, which must be Active (otherwise 10558).
          if(event.eventType.startsWith("__Read")){
            long workItemId =new Long(event.eventType.substring(event.eventType.indexOf(":")+1,
                event.eventType.length())).longValue();
            WorkItemStruct wis =null;

            // get workitem
            wis = dbConnection.getWorkItemWIId(workItemId);
            if(wis.state!=WorkItemStatesEnum.Active.value()){
              throw new ServerOperationFailed(10558,"Id = " + workItemId);
            }

            // update the state of the workitem to read
            dbConnection.setWorkItemState(workItemId, WorkItemStatesEnum.Read.value());

            // Acknowledge event.
            event.isHandled = 1;

            // notification structure
            NotificationInfo ni = null;
            WINotificationData nd = null;

            ni = new NotificationInfo();
            nd = new WINotificationData();
            nd.eventType = NotificationTypeEnum.StateChange.value();
            nd.eventClass = NotificationClassEnum.WorkItem.value();
            nd.activityInstanceId = wis.activityInstanceId;
            nd.processInstanceId = wis.processInstanceId;
            nd.workItemId = wis.workItemId;
            nd.activityLabel = wis.label;
            nd.processInstanceLabel = procInstTxn.procInstStruct.label;
            nd.processInstanceTitle = procInstTxn.procInstStruct.title;
            nd.timeStamp = System.currentTimeMillis();
            nd.responsible = wis.responsible;
            // The notification reports Read directly rather than re-reading the item after
            // setWorkItemState.
            nd.workItemState = WorkItemStatesEnum.Read.value();

            ni.data = nd;
            ni.serializedData = new byte[0];
            ni.serializedData = WINotificationData.convertToByteArray(nd);

            enactmentResult.addNotificationEvent(ni);

            break;

          }
          if(event.eventType.startsWith("__Accept")){
            // The work-item id is parsed inside handleAccept from the same "__Accept...:<id>"
            // form.
            enactmentResult = handleAccept(actInst, procInstTxn, procDefTxn, event, enactmentResult, dbConnection);
            break;
          }
          if(event.eventType.startsWith("__Decline")){
            // Decline needs the process instance and definition as well, because it can hand the
            // work to the owners.
            enactmentResult = handleDecline(procInst, procDef, actInst, procInstTxn,
                procDefTxn, event, enactmentResult, dbConnection);
            break;
          }
          // Reassign replaces every current work item of the activity with one new Active item per
          // name in the list after the first ':'.
          if(event.eventType.startsWith("__Reassign")){
            //event type is of the form "__Reassign...:<r1>,<r2>,..,<rn>"
            String newAssignees = event.eventType.substring(event.eventType.indexOf(":")+1,
                event.eventType.length());

            long workItemCreateTime = 0;
            WorkItemStruct[] oldWisarray = null;

            WorkItemStruct wis = null;
            int m=0;

            //Create n (based on the number of new assignees) new workItems
            //and assign them to the new responsibles.
            WorkItemStruct[] wiStruct = null;

            //Get the New set of Assignees to a String[]
            StringTokenizer st  = new StringTokenizer(newAssignees,",");
            // Example: "__Reassign:u1,u2" gives newAssignees "u1,u2" and the array {u1, u2}. Empty
            // tokens are skipped by StringTokenizer, so "u1,,u2" also gives two names, and text
            // with no names gives an empty array and no new items.
            String[] newSetOfAssignees = new String[st.countTokens()];
            for(m=0; m<newSetOfAssignees.length; m++)
              newSetOfAssignees[m] = st.nextToken();

            //Get a list of the current set of workItems.
            oldWisarray = dbConnection.getActivityWorkItems(actInst.activityInstanceId);

            //Delete the current set of workItems
            dbConnection.deleteActivityWorkItems(event.consumerId);

            // The old items were read before they were deleted by activity id, so the Delete
            // notifications below can still name them and report their last states.
            wiStruct = new WorkItemStruct[newSetOfAssignees.length] ;
            // Each item gets its own id and creation time and is created one at a time. The label
            // comes from the activity definition, and the activity id from event.consumerId.
            for (m=0; m<newSetOfAssignees.length  ; m++ ) {
              WorkItemStruct wi = new WorkItemStruct();
              wi.workItemId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.WorkItem);
              wi.activityInstanceId = event.consumerId;
              wi.responsible = newSetOfAssignees[m];
              wi.state = WorkItemStatesEnum.Active.value();
              workItemCreateTime = System.currentTimeMillis();
              wi.createdTime = workItemCreateTime;
              wi.priority = procInstTxn.procInstStruct.priority;
              wi.label = actDef.label;
              wi.processInstanceId = actInst.processInstanceId;
              wi.processInstanceLabel = "";
              wi.processInstanceTitle = "";
              wi.processDefinitionLabel = "";
              wi.templateIdentifier = "";
              dbConnection.createWorkItem(wi);
              wiStruct[m] = wi;
            }

            //Mark the event as handled so that we don't end up processing the event repeatedly.
            event.isHandled = 1;

            // Assignees are replaced directly in the ActivityInfo kept in the transaction's
            // process info, keyed by activity instance id, rather than through
            // setActivityAssignees.
            ActivityInfo actInfo = (ActivityInfo)procInstTxn.PIPD.processInfo.get(new Long(actInst.activityInstanceId));
            actInfo.assignees =  newSetOfAssignees;

            // notification structure
            NotificationInfo ni = null;
            WINotificationData nd = null;

            //Delete the current set of WINotifications
            for(m=0;m<oldWisarray.length;m++){
              // One Delete notification for each removed item, followed by one Create notification
              // for each new item.
              ni = new NotificationInfo();
              nd = new WINotificationData();
              nd.eventType = NotificationTypeEnum.Delete.value();
              nd.eventClass = NotificationClassEnum.WorkItem.value();
              nd.activityInstanceId = actInst.activityInstanceId;
              nd.processInstanceId = actInst.processInstanceId;
              nd.workItemId = oldWisarray[m].workItemId;
              nd.activityLabel = actDef.label;
              nd.processInstanceLabel = procInstTxn.procInstStruct.label;
              nd.processInstanceTitle = procInstTxn.procInstStruct.title;
              nd.timeStamp = System.currentTimeMillis();
              nd.responsible = oldWisarray[m].responsible;
              nd.workItemState = oldWisarray[m].state;
              nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
              nd.processDefinitionLabel = procDefTxn.procDefStruct.label;
              nd.priority = procInstTxn.procInstStruct.priority;

              ni.data = nd;
              ni.serializedData = new byte[0];
              ni.serializedData = WINotificationData.convertToByteArray(nd);

              enactmentResult.addNotificationEvent(ni);
            }

            //Add workItem Creates here
            for(m=0;m<wiStruct.length;m++){
              // wiStruct[m] and newSetOfAssignees[m] share an index, so each Create notification
              // pairs the right id with its responsible.
              ni = new NotificationInfo();
              nd = new WINotificationData();
              nd.eventType = NotificationTypeEnum.Create.value();
              nd.eventClass = NotificationClassEnum.WorkItem.value();
              nd.activityInstanceId = actInst.activityInstanceId;
              nd.processInstanceId = actInst.processInstanceId;
              nd.workItemId = wiStruct[m].workItemId;
              nd.activityLabel = actDef.label;
              nd.processInstanceLabel = procInstTxn.procInstStruct.label;
              nd.processInstanceTitle = procInstTxn.procInstStruct.title;
              nd.timeStamp = System.currentTimeMillis();
              nd.responsible = newSetOfAssignees[m];
              nd.workItemState = WorkItemStatesEnum.Active.value();
              nd.priority = procInstTxn.procInstStruct.priority;
              nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
              nd.processDefinitionLabel = procDefTxn.procDefStruct.label;
              ni.data = nd;
              ni.serializedData = new byte[0];
              ni.serializedData = WINotificationData.convertToByteArray(nd);
              enactmentResult.addNotificationEvent(ni);
            }

            break;
          }
          // Edit-deactivate closes the activity without a choice; no arrow is activated.
          if(event.eventType.equals("__EditDeActivate")) {
            enactmentResult = deactivate( actInst, actDef, procInstTxn, event,  enactmentResult, dbConnection);
            break;
          }
          // Any other event is taken as the user's choice of an outgoing arrow. commitChoice
          // checks it against the obligations and rejects it with 10456 when none matches.
          enactmentResult = commitChoice(procInst, procDef, actInst, procInstTxn, procDefTxn, event, enactmentResult, dbConnection);
          break;

        // State value 4 accepts three kinds of event: a duplicate, a timer or edit-deactivate, and
        // otherwise the return of the child process, whose mapped data is copied back into this
        // process.
        case 4: {

          // As in state 3, an event that matches an expectation is logged as a duplicate,
          // acknowledged and ignored.
          if(i < expts.length) {
            dLog.prn(1, "handleEvent: Received duplicate event: " + event.eventType + ", id: " + event.producerId);
            event.isHandled = 1;
            break;
          }

          if(event.eventType.equals("__TimerEvent")){
            enactmentResult = handleTimerEvent(event,procInst, procDef, actInst, procInstTxn, enactmentResult, dbConnection);
            break;
          }

          //Delete any pending Timers for this Activity ID
          if (event.eventType.equals("__EditDeActivate")) {
            enactmentResult = deactivate( actInst, actDef, procInstTxn, event,  enactmentResult, dbConnection);
            break;
          }

          // Receiving from a child process.
          ActivityInfo actInfo = null;
          // ActivityInfo holds the data map that links the child process data to this process's
          // data, and is keyed by the activity instance id.
          actInfo = (ActivityInfo)procInstTxn.PIPD.processInfo.get(new Long(event.consumerId));

          if (actInfo == null) {
            throw new ServerOperationFailed(10015, "Activity info could not be found");
          }

          TWFProcessInstance subProcInst = null;
          // The child instance is looked up by the subProcessInstanceId stored on the activity
          // record.
          subProcInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, actInst.subProcessInstanceId, null);

          // Copy the mapped data elements of the child process.
          NameValueStruct[] avlList = null;

          // Resolves the mapping from the child's values into name/value pairs for this process; a
          // null result leaves this process's data unchanged.
          avlList = procInst.resolveDataMapping(actInfo.dataMap, subProcInst, procInst.getProcessDefinition(), false);

          if (avlList!=null) {
            // Each mapped value overwrites the named item in the transaction's data values; the
            // set is assigned back to the transaction afterwards.
            NameValueSet nvs = procInstTxn.dataItemValues;
            for (int j=0; j<avlList.length; j++) {
              nvs.modify(avlList[j].name, avlList[j].ve.value);
            }

            procInstTxn.dataItemValues = nvs;
          }

          // Acknowledge event.
          event.isHandled = 1;

          // The child's initiator identifies which of this activity's work items belongs to the
          // user who started the child.
          ProcessInstanceTxn subTxn = (ProcessInstanceTxn)subProcInst.getTxnForReadOp();
          WorkItemStruct newWi = dbConnection.getWorkItem(actInst.activityInstanceId, subTxn.procInstStruct.initiator);

          //change state of this workitem to Accepted
          newWi.state = WorkItemStatesEnum.Accepted.value();
          // That work item moves to Accepted, and the activity returns to running in both the
          // struct and actInst, followed by a StateChange notification for each.
          dbConnection.updateWorkItem(newWi);

          //Send notification for the workItem State change
          WINotificationData nd = null;
          NotificationInfo ni = null;

          ni = new NotificationInfo();
          nd = new WINotificationData();
          nd.eventType = NotificationTypeEnum.StateChange.value();
          nd.eventClass = NotificationClassEnum.WorkItem.value();
          nd.activityInstanceId = newWi.activityInstanceId;
          nd.processInstanceId = newWi.processInstanceId;
          nd.workItemId = newWi.workItemId;
          nd.activityLabel = newWi.label;
          nd.processInstanceLabel = procInstTxn.procInstStruct.label;
          nd.processInstanceTitle = procInstTxn.procInstStruct.title;
          nd.timeStamp = System.currentTimeMillis();
          nd.responsible = newWi.responsible;
          nd.workItemState = newWi.state;
          nd.priority = procInstTxn.procInstStruct.priority;
          nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
          nd.processDefinitionLabel = procDefTxn.procDefStruct.label;

          ni.data = nd;
          ni.serializedData = new byte[0];
          ni.serializedData = WINotificationData.convertToByteArray(nd);

          enactmentResult.addNotificationEvent(ni);

          // Change activity
          for(i=0; i<procInstTxn.procInstStruct.activities.length; i++){
            if(procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId){
              procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisRunning.value();
              break;
            }
          }
          actInst.state = ActivityInstanceStatesEnum.AisRunning.value();

          // notification structure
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
        default:

          // Any state value other than 0, 3, 4 or 5 is rejected.
          throw new ServerOperationFailed(10080, "Activity state unknown");
      }
    }catch(Exception e){
      // Every exception, including the ServerOperationFailed codes thrown above, is wrapped once
      // more as 10456 with the original as its cause, so callers always get that outer code.
      ServerOperationFailed sof = new ServerOperationFailed(10456, e);
      dLog.prn(0, "handleEvent: " + sof);
      throw sof;
    }

    return enactmentResult;
  }

  protected EventSet handleAccept(ActivityInstanceStruct actInst, ProcessInstanceTxn procInstTxn,
      ProcessDefinitionTxn procDefTxn, TWFEvent event,
      EventSet enactmentResult, DbConnection dbConnection
      ) throws ServerOperationFailed, RemoteException{

    // Accepting one work item claims the activity: all other Active or Read items become Inactive,
    // and the accepted item becomes Accepted.
    try{

      // The id follows the first ':' in the event type, for example "__Accept:42" gives 42.
      long workItemId =new Long(event.eventType.substring(event.eventType.indexOf(":")+1,
          event.eventType.length())).longValue();
      WorkItemStruct wis =null;
      WorkItemStruct[] wisarray =null;
      int[] newWIState =null;
      int m=0;

      // get workitem
      wis = dbConnection.getWorkItemWIId(workItemId);
      // Accepting an item that is already Accepted fails with 10541; an Inactive item, one whose
      // activity was claimed by someone else, fails with 10558.
      if(wis.state==WorkItemStatesEnum.Accepted.value()){
        throw new ServerOperationFailed(10541,
            "Id = " + workItemId);
      }

      if(wis.state==WorkItemStatesEnum.Inactive.value()){
        throw new ServerOperationFailed(10558, "Id: "+workItemId);
      }

      // get all workitems of the activity
      wisarray = dbConnection.getActivityWorkItems(actInst.activityInstanceId);

      // A previously Declined item may be accepted again only when no other item of the activity
      // is Accepted; otherwise this also fails with 10541.
      if(wis.state==WorkItemStatesEnum.Declined.value()) {
        boolean test=false;
        for(m=0; m<wisarray.length; m++) {
          if(wisarray[m].state==WorkItemStatesEnum.Accepted.value()) {
            test=true;
            break;
          }
        }
        if(test) {
          throw new ServerOperationFailed(10541, "Id = " + workItemId);
        }
      }
      // move the other active or read workitems to state 4 and mark this workitem as accepted
      dbConnection.setActivityWIStates(actInst.activityInstanceId, WorkItemStatesEnum.Active.value(), WorkItemStatesEnum.Inactive.value());
      // Active and Read items are moved to Inactive in two bulk updates before the chosen item is
      // set to Accepted, so the chosen item ends Accepted even if it was Active or Read.
      dbConnection.setActivityWIStates(actInst.activityInstanceId, WorkItemStatesEnum.Read.value(), WorkItemStatesEnum.Inactive.value());
      dbConnection.setWorkItemState(workItemId, WorkItemStatesEnum.Accepted.value());

      // Predicts each item's new state from the snapshot taken before the updates, instead of
      // re-reading. Example: items in states Active, Read and Declined, where the Declined item is
      // accepted, become Inactive, Inactive and Accepted.
      newWIState = new int[wisarray.length];
      for(m=0; m<wisarray.length; m++) {
        if(wisarray[m].state==WorkItemStatesEnum.Active.value() ||
           wisarray[m].state==WorkItemStatesEnum.Read.value()){
          newWIState[m] = WorkItemStatesEnum.Inactive.value();
        }
        else{
          newWIState[m] = wisarray[m].state;
        }
        if(wisarray[m].workItemId == workItemId)
          newWIState[m] = WorkItemStatesEnum.Accepted.value();
      }

      // Acknowledge event.
      event.isHandled = 1;

      // notification structure
      NotificationInfo ni = null;
      WINotificationData nd = null;

      for(m=0;m<wisarray.length;m++){
        // Only items whose predicted state differs from the snapshot get a StateChange
        // notification.
        if(newWIState[m] == wisarray[m].state) {
          continue;
        }
        ni = new NotificationInfo();
        nd = new WINotificationData();
        nd.eventType = NotificationTypeEnum.StateChange.value();
        nd.eventClass = NotificationClassEnum.WorkItem.value();
        nd.activityInstanceId = wis.activityInstanceId;
        nd.processInstanceId = wis.processInstanceId;
        nd.workItemId = wisarray[m].workItemId;
        nd.activityLabel = wis.label;
        nd.processInstanceLabel = procInstTxn.procInstStruct.label;
        nd.processInstanceTitle = procInstTxn.procInstStruct.title;
        nd.timeStamp = System.currentTimeMillis();
        nd.responsible = wisarray[m].responsible;
        nd.workItemState = newWIState[m];
        nd.priority = procInstTxn.procInstStruct.priority;
        nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
        nd.processDefinitionLabel = procDefTxn.procDefStruct.label;

        ni.data = nd;
        ni.serializedData = new byte[0];
        ni.serializedData = WINotificationData.convertToByteArray(nd);

        enactmentResult.addNotificationEvent(ni);
      }

    }catch(Exception e){
      ServerOperationFailed sof = new ServerOperationFailed(10456, e);
      dLog.prn(0, "handleAccept: " + sof);
      throw sof;
    }

    return enactmentResult;
  }

  protected EventSet handleDecline(TWFProcessInstance procInst, TWFProcessDefinition procDef,
      ActivityInstanceStruct actInst, ProcessInstanceTxn procInstTxn, ProcessDefinitionTxn procDefTxn,
      TWFEvent event, EventSet enactmentResult,
      DbConnection dbConnection
      ) throws ServerOperationFailed, RemoteException{

    // Declining marks one work item Declined. If that item was Accepted, the items made Inactive
    // are reactivated; if every item ends up Declined, the work goes to the process owners.
    try{
      // The id is parsed from the text after the first ':' in the event type, as in accept.
      long workItemId =new Long(event.eventType.substring(event.eventType.indexOf(":")+1,
          event.eventType.length())).longValue();
      WorkItemStruct wis =null;
      WorkItemStruct[] wisarray =null;
      long[] wiIds =null;
      boolean flag=true;
      String[] owners = null;
      int[] newWIState = null;
      Vector ownersWithNoWorkitems = null;
      int m=0;
      WorkItemStruct[] ownerWorkitems = null;

      // get workitem
      wis = dbConnection.getWorkItemWIId(workItemId);
      // Declining twice fails with 10542, and declining an Inactive item fails with 10558.
      if(wis.state==WorkItemStatesEnum.Declined.value()){
        throw new ServerOperationFailed(10542,
            "Id = " + workItemId);
      }

      if(wis.state==WorkItemStatesEnum.Inactive.value()){
        throw new ServerOperationFailed(10558, "Id = " + workItemId);
      }

      // get all workitems of the activity
      wisarray = dbConnection.getActivityWorkItems(actInst.activityInstanceId);

      // set the other workitems back and mark this workitem as declined
      if(wis.state == WorkItemStatesEnum.Accepted.value())
        dbConnection.setActivityWIStates(actInst.activityInstanceId, WorkItemStatesEnum.Inactive.value(), WorkItemStatesEnum.Active.value());
      // Inactive items are reactivated only when the declined item was the Accepted one; otherwise
      // only the named item changes.
      dbConnection.setWorkItemState(workItemId, WorkItemStatesEnum.Declined.value());

      // Predicts the new states from the snapshot. Example: Accepted, Inactive and Inactive, with
      // the first declined, becomes Declined, Active and Active; any Inactive item is predicted as
      // Active even when the bulk update was skipped.
      newWIState = new int[wisarray.length];
      for(m=0; m<wisarray.length; m++) {
        if(wisarray[m].state==WorkItemStatesEnum.Inactive.value() ){
          newWIState[m] = WorkItemStatesEnum.Active.value();
        }else
          newWIState[m] = wisarray[m].state;
        if(wisarray[m].workItemId == workItemId)
          newWIState[m] = WorkItemStatesEnum.Declined.value();
      }

      // If all the work items are in declined state then
      for(m=0; m<wisarray.length; m++){
        // flag stays true only when every predicted state is Declined, meaning no one is left to
        // work on the activity.
        if(newWIState[m] != WorkItemStatesEnum.Declined.value()){
          flag=false;
          break;
        }
      }

      // Every owner gets an Active item: an owner who already has an item of this activity has it
      // reactivated, and an owner without one is listed so a new item can be created.
      if(flag) {
        owners = procInst.getOwners();

        ownersWithNoWorkitems = new Vector();
        boolean foundOwner = false;
        int n=0;
        int ownerWorkitemsIndex = 0;
        // Sized to the number of owners. Each owner is matched to at most one existing item,
        // case-insensitively, and the rest get new items, so the array ends with exactly one entry
        // per owner; entries for reactivated items come first.
        ownerWorkitems = new WorkItemStruct[owners.length];
        for(m=0; m<owners.length; m++){
          foundOwner = false;
          for(n=0; n<wisarray.length; n++){
            if(owners[m].equalsIgnoreCase(wisarray[n].responsible)){
              dbConnection.setWorkItemState(wisarray[n].workItemId, WorkItemStatesEnum.Active.value());
              ownerWorkitems[ownerWorkitemsIndex++] = wisarray[n];
              newWIState[n] = WorkItemStatesEnum.Active.value();
              foundOwner = true;
              break;
            }
          }

          // If the owner doesn't exist in responsibles list then a new workitem is created for him
          if(!foundOwner){
            ownersWithNoWorkitems.addElement(owners[m]);
          }
        }

        long workItemCreateTime = System.currentTimeMillis();
        // New items for owners without one share this activity's label and process instance id and
        // use the process priority.
        for(m=0; m<ownersWithNoWorkitems.size(); m++){
          // create workitem for owners with no workitems.
          WorkItemStruct wi = new WorkItemStruct();
          wi.workItemId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.WorkItem);
          wi.activityInstanceId = wis.activityInstanceId;
          wi.responsible = (String)ownersWithNoWorkitems.elementAt(m);
          wi.state = WorkItemStatesEnum.Active.value();
          workItemCreateTime = System.currentTimeMillis();
          wi.createdTime = workItemCreateTime;
          wi.priority = procInstTxn.procInstStruct.priority;
          wi.label = wis.label;
          wi.processInstanceId = wis.processInstanceId;
          wi.processInstanceLabel = "";
          wi.processInstanceTitle = "";
          wi.processDefinitionLabel = "";
          wi.templateIdentifier = "";
          dbConnection.createWorkItem(wi);
          ownerWorkitems[ownerWorkitemsIndex++] = wi;
        }

        // The current assignees are kept, and only the owners who received new items are appended,
        // so an owner who already held an item is not added twice.
        Vector responsiblesVect = new Vector();
        String[] responsibles = procInst.getActivityAssignees(actInst.activityInstanceId);
        for(n=0; n<responsibles.length; n++)
          responsiblesVect.addElement(responsibles[n]);

        for(n=0; n<ownersWithNoWorkitems.size(); n++)
          responsiblesVect.addElement(ownersWithNoWorkitems.elementAt(n));

        responsibles = new String[responsiblesVect.size()];
        responsiblesVect.copyInto(responsibles);

        procInst.setActivityAssignees(wis.activityInstanceId, responsibles);
      }

      // Acknowledge event.
      event.isHandled = 1;

      // notification structure
      NotificationInfo ni = null;
      WINotificationData nd = null;

      // When the work was handed to the owners, notifications are sent for the owner items, then
      // Create notifications for all owner items, before the per-item StateChange notifications
      // below.
      if(flag){
        for(m=0; m<ownersWithNoWorkitems.size(); m++){
          WorkItemStruct wit = ownerWorkitems[m];
          ni = new NotificationInfo();
          nd = new WINotificationData();
          nd.eventType = NotificationTypeEnum.Delete.value();
          nd.eventClass = NotificationClassEnum.WorkItem.value();
          nd.activityInstanceId = wit.activityInstanceId;
          nd.processInstanceId = wit.processInstanceId;
          nd.workItemId = ownerWorkitems[m].workItemId;
          nd.workItemId = wit.workItemId;
          nd.activityLabel = wit.label;
          nd.processInstanceLabel = procInstTxn.procInstStruct.label;
          nd.processInstanceTitle = procInstTxn.procInstStruct.title;
          nd.timeStamp = System.currentTimeMillis();
          nd.responsible = ownerWorkitems[m].responsible;
          nd.workItemState = WorkItemStatesEnum.Active.value();
          nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
          nd.processDefinitionLabel = procDefTxn.procDefStruct.label;

          ni.data = nd;
          ni.serializedData = new byte[0];
          ni.serializedData = WINotificationData.convertToByteArray(nd);

          enactmentResult.addNotificationEvent(ni);
        }

        for(m=0; m<owners.length; m++){
          ni = new NotificationInfo();
          nd = new WINotificationData();
          nd.eventType = NotificationTypeEnum.Create.value();
          nd.eventClass = NotificationClassEnum.WorkItem.value();
          nd.activityInstanceId = wis.activityInstanceId;
          nd.processInstanceId = wis.processInstanceId;
          nd.workItemId = ownerWorkitems[m].workItemId;
          nd.activityLabel = wis.label;
          nd.processInstanceLabel = procInstTxn.procInstStruct.label;
          nd.processInstanceTitle = procInstTxn.procInstStruct.title;
          nd.timeStamp = System.currentTimeMillis();
          nd.responsible = ownerWorkitems[m].responsible;
          nd.workItemState = WorkItemStatesEnum.Active.value();
          nd.priority = procInstTxn.procInstStruct.priority;

          ni.data = nd;
          ni.serializedData = new byte[0];
          ni.serializedData = WINotificationData.convertToByteArray(nd);

          enactmentResult.addNotificationEvent(ni);
        }
      }

      // StateChange notifications go only to items whose predicted state differs from the
      // snapshot; this also covers owner items reactivated from Declined.
      for(m=0;m<wisarray.length;m++){

        if(newWIState[m] == wisarray[m].state) {
          continue;
        }
        ni = new NotificationInfo();
        nd = new WINotificationData();
        nd.eventType = NotificationTypeEnum.StateChange.value();
        nd.eventClass = NotificationClassEnum.WorkItem.value();
        nd.activityInstanceId = wis.activityInstanceId;
        nd.processInstanceId = wis.processInstanceId;
        nd.workItemId = wisarray[m].workItemId;
        nd.activityLabel = wis.label;
        nd.processInstanceLabel = procInstTxn.procInstStruct.label;
        nd.processInstanceTitle = procInstTxn.procInstStruct.title;
        nd.timeStamp = System.currentTimeMillis();
        nd.responsible = wisarray[m].responsible;
        nd.workItemState = newWIState[m];

        nd.priority = procInstTxn.procInstStruct.priority;
        nd.templateIdentifier = procDefTxn.procDefStruct.templateIdentifier;
        nd.processDefinitionLabel = procDefTxn.procDefStruct.label;

        ni.data = nd;
        ni.serializedData = new byte[0];
        ni.serializedData = WINotificationData.convertToByteArray(nd);

        enactmentResult.addNotificationEvent(ni);

      }

    }catch(Exception e){
      ServerOperationFailed sof = new ServerOperationFailed(10456, e);
      dLog.prn(0, "handleDecline: " + sof);
      throw sof;
    }

    return enactmentResult;
  }

  /**
   * Get the type of the definition/instance
   * @return int
   */
  public int getMetaType() {
    // Identifies this element as an activity to generic element handling.
    return WFElement.METATYPE_ACTIVITY.value();
  }

  /**
   * Get the type of the definition/instance
   * @return int
   */
  public int getType() {
    // Reports the numeric value of ActivityTypeEnum.ActivityNode, the value returned by
    // getActivityType.
    return this.getActivityType().value();
  }

  /**
   * Get the type of the definition/instance
   * @return ActivityTypeEnum
   */
  public ActivityTypeEnum getActivityType() {
    // Plain activity node; this type value is what getType reports for this class.
    return ActivityTypeEnum.ActivityNode;
  }

  protected EventSet deactivate(ActivityInstanceStruct actInst, ActivityDefinitionStruct actDef,
      ProcessInstanceTxn procInstTxn, TWFEvent event,
      EventSet enactmentResult,
      DbConnection dbConnection
      ) throws ServerOperationFailed, RemoteException {

    // Closes the activity without a choice: its work items and activity timers are removed, it is
    // marked AisClosed, and no arrow is activated.
    if(DebugLog.TRACE_INF)
      dLog.prn("deactivate(activityInstanceid = " + actInst.activityInstanceId + " )");

    WorkItemStruct[] wiStruct = null;

    try{
      // delete the workItems and any timers related to this activity
      wiStruct = deleteWorkItems(actInst, dbConnection);

      // Timers are removed whether or not the definition declares any, unlike in commitChoice.
      deleteTimerEvents(actInst, dbConnection);

      // Change activity (on the facade proc inst)
      for(int i=0; i<procInstTxn.procInstStruct.activities.length; i++){
        // Marks the matching record in procInstStruct.activities as closed; actInst is set
        // separately right after, keeping both in step.
        if(procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId){
          procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
          break; // need not go thro all items
        }
      }
      actInst.state = ActivityInstanceStatesEnum.AisClosed.value();

      // One timestamp is shared by all Delete notifications of this call.
      long workItemCompleteTime = System.currentTimeMillis();
      // notification
      NotificationInfo ni = null;
      WINotificationData nd = null;
      // One Delete notification per removed work item, using the state each item had before
      // deletion.
      for(int i=0;i<wiStruct.length;i++)
      {
        ni = new NotificationInfo();
        nd = new WINotificationData();
        nd.eventType = NotificationTypeEnum.Delete.value();
        nd.eventClass = NotificationClassEnum.WorkItem.value();
        nd.activityInstanceId = actInst.activityInstanceId;
        nd.processInstanceId = actInst.processInstanceId;
        nd.workItemId = wiStruct[i].workItemId;
        nd.activityLabel = actDef.label;
        nd.processInstanceLabel = procInstTxn.procInstStruct.label;
        nd.processInstanceTitle = procInstTxn.procInstStruct.title;
        nd.timeStamp = workItemCompleteTime;
        nd.responsible = wiStruct[i].responsible;
        nd.workItemState = wiStruct[i].state;
        nd.priority = procInstTxn.procInstStruct.priority;
        ni.data = nd;
        ni.serializedData = new byte[0];
        ni.serializedData = WINotificationData.convertToByteArray(nd);
        enactmentResult.addNotificationEvent(ni);
      }
      // The final notification reports the closed activity state.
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

    }catch(Exception e){
      ServerOperationFailed sof = new ServerOperationFailed(10456, e);
      dLog.prn(0, "deactivate: " + sof);
      throw sof;
    }

    return enactmentResult;
  }

  protected EventSet commitChoice(TWFProcessInstance procInst, TWFProcessDefinition procDef,
      ActivityInstanceStruct actInst, ProcessInstanceTxn procInstTxn, ProcessDefinitionTxn procDefTxn,
      TWFEvent event, EventSet enactmentResult,
      DbConnection dbConnection
      ) throws ServerOperationFailed, RemoteException {

    // Completes the activity for the chosen outgoing arrow: it validates the choice, runs epilogue
    // scripts, removes work items and timers, closes the activity and activates the chosen arrow
    // through the Arrow handler.
    ArrowInstanceStruct[] expts = null;
    ArrowDefinitionStruct arwDef = null;

    String eventtype= null;

    try{

      // Everything from the last ':' on is dropped before matching. Example: "Approve:note"
      // becomes "Approve", and "a:b:c" becomes "a:b"; a type without ':' is used whole.
      if(event.eventType.lastIndexOf(":")!=-1){
        eventtype = event.eventType.substring(0, event.eventType.lastIndexOf(":"));
      }else{
        eventtype = event.eventType;
      }

      ArrowInstanceStruct[] oblgs = null;

      int i=0;
      long choiceArwInstId = 0;
      // search for the arrow instance that corresponds to the event.
      // the part of the event type after the last ':' is ignored
      oblgs = procInst.getObligations(actInst.activityInstanceId);
      // Obligations are the arrows this activity may choose; the first one whose label equals the
      // trimmed type supplies the arrow instance to activate.
      for(i=0; i<oblgs.length; i++) {
        arwDef = procDef.getArrowDefinition(oblgs[i].arrowDefinitionId);
        if(eventtype.equals(arwDef.label)) {
          choiceArwInstId = oblgs[i].arrowInstanceId;
          break;
        }
      }

      // If the event is legal
      if(i < oblgs.length || event.eventType.equals("__EditActivate")) {
        // __EditActivate is accepted without a matching obligation; then choiceArwInstId stays 0
        // and that is the consumer id of the activate event.
        ; // Do nothing
      }
      else{
        throw new ServerOperationFailed(10456, "Illegal event : " + eventtype);
      }

      // Prepare for the activation of the next arrow
      TWFEvent aevt = new TWFEvent();
      // The activation event for the chosen arrow is built first; it is handed to the Arrow
      // handler only after the activity has been closed.
      aevt.eventType = "__Activate";
      aevt.eventCode = HistoryEventCodeEnum.Activate.value();
      aevt.eventData = WFElement.DEFAULT_BINARY_DATA;
      aevt.timeStamp = new Date().getTime();
      aevt.responsible = event.responsible;
      aevt.isHandled = 0;
      aevt.producerType = WFElement.METATYPE_ACTIVITY;
      aevt.producerId = event.consumerId;
      aevt.consumerType = WFElement.METATYPE_ARROW;
      aevt.consumerId = choiceArwInstId;
      aevt.processInstanceId = event.processInstanceId;

      // Evaluate epilog script.
      ActivityDefinitionStruct actDef1 = null;
      actDef1 = procDef.getActivityDefinition(actInst.activityDefinitionId);

      // The responsible of the event is recorded as the activity's actor before the epilogue
      // scripts run.
      procInst.setActivityActor(event.responsible, event.consumerId);

      ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst, actInst.activityInstanceId);
      // The epilogue script runs, then the epilogue Java action set, both with a context bound to
      // this activity instance, and both before the work items are deleted.
      if(actDef1.epilogueScript!=null && actDef1.epilogueScript.trim().length()>0){
        sec.evaluateScript(actDef1.epilogueScript, ScriptTypesEnum.from_int(2).toString());
      }

      //Execute Epilogue of java action type.
      if (actDef1.epilogueJavaActionSet != null && actDef1.epilogueJavaActionSet.length() > 0) {
        JavaActionEngine.executeJavaActionSet(actDef1.epilogueJavaActionSet, sec, svcs);
      }

      WorkItemStruct[] wiStruct = null;
      long workItemCompleteTime = System.currentTimeMillis();
      // Deletion returns the removed items so the notifications can still report their ids,
      // responsibles and former states.
      wiStruct = deleteWorkItems(actInst, dbConnection);

      // Timers are removed only when the definition declares at least one.
      if(actDef1.timerDefinitions.length>0) {
        deleteTimerEvents(actInst, dbConnection);
      }

      // Change activity
      for(i=0; i<procInstTxn.procInstStruct.activities.length; i++){
        // Closes the matching record in procInstStruct.activities; actInst is set separately right
        // after, keeping both in step.
        if(procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId){
          procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
          break;
        }
      }
      actInst.state = ActivityInstanceStatesEnum.AisClosed.value();

      // notification
      NotificationInfo ni = null;
      WINotificationData nd = null;

      // One Delete notification per removed work item, all stamped with the time taken before the
      // items were deleted.
      for(i=0;i<wiStruct.length;i++)
      {
        ni = new NotificationInfo();
        nd = new WINotificationData();
        nd.eventType = NotificationTypeEnum.Delete.value();
        nd.eventClass = NotificationClassEnum.WorkItem.value();
        nd.activityInstanceId = actInst.activityInstanceId;
        nd.processInstanceId = actInst.processInstanceId;
        nd.workItemId = wiStruct[i].workItemId;
        nd.activityLabel = actDef1.label;
        nd.processInstanceLabel = procInstTxn.procInstStruct.label;
        nd.processInstanceTitle = procInstTxn.procInstStruct.title;
        nd.timeStamp = workItemCompleteTime;
        nd.responsible = wiStruct[i].responsible;
        nd.workItemState = wiStruct[i].state;
        nd.priority = procInstTxn.procInstStruct.priority;

        ni.data = nd;
        ni.serializedData = new byte[0];
        ni.serializedData = WINotificationData.convertToByteArray(nd);

        enactmentResult.addNotificationEvent(ni);
      }

      // Activity-level notification for the closed state, added before the arrow's own results.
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

      // A new Arrow handler processes the activation now, within this call, and adds its events to
      // the same result.
      ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(),  "Arrow", false, true, true, svcs);
      arrwType.handleEvent(aevt, dbConnection, enactmentResult);

      // The activated arrow's id is reported to the caller as modified.
      enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(aevt.consumerId));

    }catch(Exception e){
      ServerOperationFailed sof = new ServerOperationFailed(10456, e);
      dLog.prn(0, "commitChoice: " + sof);
      throw sof;
    }

    return enactmentResult;
  }

  /**
   * method to handle the __TimerEvent. Resolve the timer to be created, and create it.
   * @param event TWFEvent
   * @param procInst TWFProcessInstance
   * @param procDef TWFProcessDefinition
   * @param actInst ActivityInstanceStruct
   * @param procInstTxn ProcessInstanceTxn
   * @param enactmentResult EventSet
   * @param dbConnection DbConnection
   * @return EventSet
   * @throws ServerOperationFailed
   */
  protected EventSet handleTimerEvent(TWFEvent event, TWFProcessInstance procInst, TWFProcessDefinition procDef,
      ActivityInstanceStruct actInst, ProcessInstanceTxn procInstTxn, EventSet enactmentResult,
      DbConnection dbConnection) throws ServerOperationFailed, RemoteException {

    ActivityDefinitionStruct actDef1 = null;
    String[] eleNames = null;

    // Handles a fired activity timer by asking the timer type whether a follow-up timer is due
    // and, if so, creating it.
    try {
      // need access to resolve data from/to DataSetDefinition
      DataSetDefinitionStruct sourceDataSet = procDef.getProcessDataSetDefinition();
      DataSetDefinitionElementStruct[] sourceDataSetElems = sourceDataSet.elements;
      eleNames = new String[sourceDataSetElems.length];
      for(int k=0;k<eleNames.length;k++){
        eleNames[k] = sourceDataSetElems[k].name;
      }

      NameValueStruct[] avl = null;
      // All process data values are loaded so the timer expressions can be resolved against
      // current data.
      avl = procInst.getProcessDataSetElements(eleNames);

      actDef1 = procDef.getActivityDefinition(actInst.activityDefinitionId);
      ActivityTimerType tt = (ActivityTimerType)svcs.te.timerTypes.get(new Long(TimerTypeEnum.ActivityTimer.value()));

      ActivityTimerDefinitionStruct atds = null;

      // For timer events the producer id is the timer instance id, which leads to the timer
      // definition.
      TimerInstanceStruct tis = dbConnection.getTimerInstance(event.producerId);
      // The definition is taken from the lifecycle service first and read from the database only
      // when that returns null.
      if ((atds = svcs.lc.getActivityTimerElement(tis.timerDefinitionId))==null)
        atds = dbConnection.getActivityTimerDefinition(tis.timerDefinitionId);

      // resolveTimerTask handles the fired timer and may add to the result; a null return means no
      // further timer, and then the result is returned without a new timer.
      TimedEvent tEvt = tt.resolveTimerTask(atds, avl, event, enactmentResult);
      if (tEvt!=null && atds!=null) {
        tEvt.timerInstanceId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.TimerInstance);
        tEvt.timerDefinitionId = atds.timerDefinitionId;
        tEvt.eventType = "__TimerEvent";
        tEvt.eventData = WFElement.DEFAULT_BINARY_DATA;
        tEvt.producerType = WFElement.METATYPE_ACTIVITY;
        tEvt.producerId = actInst.activityInstanceId;
        tEvt.consumerType = WFElement.METATYPE_TIMERTYPE;
        tEvt.consumerId = tEvt.timerInstanceId;
        tEvt.isHandled = 0;
        tEvt.timestamp = new Date().getTime();
        tEvt.responsible = new Long(actInst.activityInstanceId).toString();
        tEvt.processInstanceId = actInst.processInstanceId;

        // The stored form built from the new event replaces tis before the engine registers the
        // timer instance.
        tis = tEvt.updateDBObject();

        svcs.te.createTimerInstance(tEvt, dbConnection);

        // Each follow-up timer is added to the result, just as the timers created on activation
        // are.
        enactmentResult.addTimedEvent(tEvt);

      }
      return enactmentResult;

    }catch(Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(10456, e);
      dLog.prn(0, "handleTimerEvent: " + sof);
      throw sof;
    }

  }

  // remove the activity timers of this activity from the timer engine
  // and mark their timer instances as handled.
  protected void deleteTimerEvents(ActivityInstanceStruct actInst, DbConnection dbConnection) throws ServerOperationFailed {

    // Removes this activity's activity timers from the timer engine and marks each stored timer
    // instance as handled with 1.
    if(DebugLog.TRACE_INF)
      dLog.prn("deleteTimerEvents(activityInstanceId = " + actInst.activityInstanceId + " )");

    Enumeration allActivityTimedEvents = svcs.te.getAllActivityTimedEvents(actInst.activityInstanceId);
    TimedEvent tEvt = null;
    // A null enumeration from the engine means there is nothing to remove.
    if(allActivityTimedEvents==null)
      return;
    while(allActivityTimedEvents.hasMoreElements()) {
      tEvt = (TimedEvent)allActivityTimedEvents.nextElement();
      // Only events produced by this activity instance with the activity-timer event code are
      // removed; any others in the enumeration are skipped.
      if(tEvt.producerId==actInst.activityInstanceId && tEvt.eventCode==TimerTypeEnum.ActivityTimer.value()) {
        try {
          // Removal from the engine comes before the database update; a failure at either step
          // throws 10456, and timers already processed stay removed.
          svcs.te.removeEvent(tEvt);
        } catch (IflowException e) {
          ServerOperationFailed sof = new ServerOperationFailed(10456, "id : " + tEvt.timerInstanceId);
          dLog.prn(0, "deleteTimerEvents: " + sof);
          throw sof;
        }

        try {
          dbConnection.updatePFisHandled(DbObjectTypeEnum.TimerInstance, tEvt.timerInstanceId, 1);
        } catch (Exception e1) {
          ServerOperationFailed sof = new ServerOperationFailed(10456, "delete timer event");
          dLog.prn(0, "deleteTimerEvents: " + sof);
          throw sof;
        }

      }
    }
  }

  // delete all workitems of actInst.activityInstanceId and return them.
  protected WorkItemStruct[] deleteWorkItems(ActivityInstanceStruct actInst, DbConnection dbConnection) throws ServerOperationFailed {

    if(DebugLog.TRACE_INF)
      dLog.prn("deleteWorkItems(activityInstanceId = " + actInst.activityInstanceId + " )");

    WorkItemStruct[] wis = null;

    try{

      // The items are read before the bulk delete so the caller can send notifications for them;
      // any failure becomes 10514 with the activity id.
      wis = dbConnection.getActivityWorkItems(actInst.activityInstanceId);

      dbConnection.deleteAllWorkItemsAIID(actInst.activityInstanceId);

    }catch(Exception e){
      ServerOperationFailed sof = new ServerOperationFailed(10514, "id = " + actInst.activityInstanceId);
      dLog.prn(0, "deleteWorkItems: " + sof);
      throw sof;
    }

    return wis;
  }



  /**
   * Validate the definition of the activity.
   * @param procDefStruct ProcessDefinitionStruct
   * @param actDefId long
   * @return boolean
   * @exception ServerOperationFailed
   */
  public boolean validateDefinition(ProcessDefinitionStruct procDefStruct, long actDefId) throws ServerOperationFailed {

    // Adds no checks of its own; validation is left to ActivityType.
    return super.validateDefinition(procDefStruct, actDefId);
  }

  /**
   * Checks whether roles users belong to the allowed user list of the directory session.
   * @param origUsers String[] the original user names.
   * @param roleName String the role name.
   * @return String[] the user names of allowed list.
   * @throws Exception
   */
  private String[] getAllowedRespList(String[] origUsers, String roleName) throws Exception{

    if(DebugLog.TRACE_INF)
      dLog.prn("getAllowedRespList(origUsers, roleName)");

    // If allowed users list not specified just return
    // all the roles users.
    Vector newUsersList = new Vector();
    // When the directory session gives no allowed-user table, the original list is returned
    // unchanged.
    Hashtable userListTable = svcs.dirSession.getAllowedUsersList();
    if(userListTable!=null){
      String[] newUsers = null;

      String userDN = null;
      for(int i=0; i<origUsers.length; i++){
        // Table keys are looked up in lower case, but the original spelling is kept. Example:
        // {"Alice","Bob"} with only "alice" in the table gives {"Alice"}.
        userDN = (String)userListTable.get(origUsers[i].toLowerCase());
        // user found in allowed user list. add him to resulting array.
        if(userDN!=null)
          newUsersList.addElement(origUsers[i]);
      }
      newUsers = new String[newUsersList.size()];
      newUsersList.copyInto(newUsers);

      // Users not in the table are dropped, so the result may be empty; handleEvent then falls
      // back to the owners.
      origUsers = newUsers;
    }

    return origUsers;
  }

}
