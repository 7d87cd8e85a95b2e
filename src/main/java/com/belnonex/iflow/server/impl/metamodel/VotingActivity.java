/*
 * Handles the events of a voting activity on top of Activity. handleEvent takes a choice event for
 * a running instance, marks the matching work item Voted with that arrow label and queues a work
 * item state change notification. Once every work item of the activity is Voted, it calls decide.
 * handleTimerEvent lets the activity timer type resolve the timer's task; a choice it returns goes
 * to decide, and otherwise a follow-up timer event is built and registered. decide picks the
 * arrow, either from the given choice or by counting votes, and hands it to commitChoice under a
 * rewritten event type, restoring the event's own type afterwards.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.common.StringWrapper;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.impl.timerfactoryimpl.ActivityTimerType;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;

/**
 * A work-item activity whose assignees vote on its outgoing arrows. A choice made on one of its
 * work items is a vote: the work item keeps the choice and goes to state Voted. When no work item
 * is left to vote, the arrow with the most votes is taken (on a tie, the first of them in
 * obligation order). A timer's complete task takes the choice its data item names at once, or,
 * when the item is empty, the votes cast so far.
 */
public class VotingActivity extends Activity {

  private DebugLog dLog = new DebugLog("VotingActivity");

  public VotingActivity(String name, int type, String description, boolean hasWorkItem, boolean hasBodyScript, boolean hasEpilogScript, ServerEnvServices svcs) {
    super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript, svcs);
  }

  /**
   * Votes are recorded here; every other event is handled as by a plain activity.
   */
  public EventSet handleEvent(TWFEvent event, DbConnection dbConnection) throws ServerOperationFailed {
    if (DebugLog.TRACE_INF)
      dLog.prn("handleEvent(event)");

    // Event types that begin with two underscores, such as the __TimerEvent built in
    // handleTimerEvent, go to Activity unchanged and are never counted as votes.
    if (event.eventType.startsWith("__"))
      return super.handleEvent(event, dbConnection);

    EventSet enactmentResult = new EventSet();
    try {
      // A missing process instance or a missing enactment transaction ends the event with a
      // ServerOperationFailed before any work item is read.
      TWFProcessInstance procInst = (TWFProcessInstance)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId, null);
      if (procInst == null)
        throw new ServerOperationFailed(10409, "process id : " + event.processInstanceId);
      TWFProcessDefinition procDef = procInst.getProcessDefinition();
      ProcessInstanceTxn procInstTxn = (ProcessInstanceTxn)procInst.getTxnForEnactment();
      if (procInstTxn == null)
        throw new ServerOperationFailed(10005);
      // The activity instance is looked up in the transaction's activities table under the event's
      // consumer id, boxed as a Long.
      ActivityInstanceStruct actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId));
      // Outside the running state the event takes the plain activity's path (duplicates, errors).
      if (actInst == null || actInst.state != ActivityInstanceStatesEnum.AisRunning.value())
        return super.handleEvent(event, dbConnection);

      // The event type is "<arrow label>:<work item id>", as the instance posts a choice.
      int colon = event.eventType.lastIndexOf(":");
      // For "approve:4711" the label is "approve"; with no colon the whole type is taken as the
      // label.
      String label = colon != -1 ? event.eventType.substring(0, colon) : event.eventType;
      // Only labels of the activity's obligation arrows count as votes, so any other label is
      // refused before the work item is touched.
      if (choiceArrowIndex(procInst, procDef, actInst, label) < 0)
        throw new ServerOperationFailed(10456, "Illegal event : " + label);

      WorkItemStruct wi = null;
      try {
        // With "approve:4711" the work item 4711 is read. With "approve" alone, colon is -1, so
        // substring(0) yields "approve", the parse fails, and the work item is looked up by
        // activity instance and responsible instead.
        wi = dbConnection.getWorkItemWIId(Long.parseLong(event.eventType.substring(colon + 1)));
      } catch (NumberFormatException nfe) {
        wi = dbConnection.getWorkItem(actInst.activityInstanceId, event.responsible);
      }
      if (wi == null)
        throw new ServerOperationFailed(10517, "work item of " + event.responsible);
      // A second vote on the same work item overwrites the earlier choice, because state and
      // choice are set again regardless of the previous state.
      wi.state = WorkItemStatesEnum.Voted.value();
      wi.choice = label;
      dbConnection.updateWorkItem(wi);

      // Each vote adds one work item StateChange notification, carrying the Voted state, to the
      // returned event set.
      NotificationInfo ni = new NotificationInfo();
      WINotificationData nd = new WINotificationData();
      nd.eventType = NotificationTypeEnum.StateChange.value();
      nd.eventClass = NotificationClassEnum.WorkItem.value();
      nd.workItemId = wi.workItemId;
      nd.workItemState = wi.state;
      nd.activityInstanceId = actInst.activityInstanceId;
      nd.activityLabel = wi.label;
      nd.processInstanceId = actInst.processInstanceId;
      nd.processInstanceLabel = procInstTxn.procInstStruct.label;
      nd.processInstanceTitle = procInstTxn.procInstStruct.title;
      nd.responsible = wi.responsible;
      nd.timeStamp = new Date().getTime();
      nd.priority = procInstTxn.procInstStruct.priority;
      ni.data = nd;
      ni.serializedData = WINotificationData.convertToByteArray(nd);
      enactmentResult.addNotificationEvent(ni);

      // The vote is decided only when no work item of the activity is in a state other than Voted.
      // A single open item returns just the notification; an empty array falls through to decide.
      WorkItemStruct[] wis = dbConnection.getActivityWorkItems(actInst.activityInstanceId);
      for (int i = 0; i < wis.length; i++) {
        if (wis[i].state != WorkItemStatesEnum.Voted.value())
          return enactmentResult;
      }
      // A null choice makes decide count the recorded votes.
      return decide(event, null, procInst, procDef, actInst, enactmentResult, dbConnection);
    } catch (ServerOperationFailed sof) {
      dLog.prn(0, "handleEvent: " + sof);
      throw sof;
    } catch (Exception e) {
      // Any other exception is wrapped as ServerOperationFailed 10456 and logged before it is
      // rethrown.
      ServerOperationFailed sof = new ServerOperationFailed(10456, e);
      dLog.prn(0, "handleEvent: " + sof);
      throw sof;
    }
  }

  /**
   * A fired timer runs its tasks as for a plain activity; a complete task then decides the vote.
   */
  protected EventSet handleTimerEvent(TWFEvent event, TWFProcessInstance procInst, TWFProcessDefinition procDef,
      ActivityInstanceStruct actInst, ProcessInstanceTxn procInstTxn, EventSet enactmentResult,
      DbConnection dbConnection) throws ServerOperationFailed, RemoteException {
    try {
      // The current values of all process data set elements are read by name and passed to the
      // timer type, so that it resolves its task against the instance's data.
      DataSetDefinitionElementStruct[] elems = procDef.getProcessDataSetDefinition().elements;
      String[] eleNames = new String[elems.length];
      for (int k = 0; k < eleNames.length; k++)
        eleNames[k] = elems[k].name;
      NameValueStruct[] avl = procInst.getProcessDataSetElements(eleNames);

      ActivityTimerType tt = (ActivityTimerType)svcs.te.timerTypes.get(new Long(TimerTypeEnum.ActivityTimer.value()));
      TimerInstanceStruct tis = dbConnection.getTimerInstance(event.producerId);
      ActivityTimerDefinitionStruct atds = null;
      // The timer definition comes from svcs.lc first and is read from the database only when that
      // gives null.
      if ((atds = svcs.lc.getActivityTimerElement(tis.timerDefinitionId)) == null)
        atds = dbConnection.getActivityTimerDefinition(tis.timerDefinitionId);

      StringWrapper votingChoice = new StringWrapper();
      // The timer type writes a choice into the wrapper when its task decides the vote. Any
      // non-null string, "(none)" included, ends the activity through decide instead of scheduling
      // another timer.
      TimedEvent tEvt = tt.resolveTimerTask(atds, avl, event, "VotingActivity", votingChoice, enactmentResult);
      if (votingChoice.getString() != null)
        return decide(event, votingChoice.getString(), procInst, procDef, actInst, enactmentResult, dbConnection);

      // Otherwise a returned next event is filled in as a new __TimerEvent produced by this
      // activity instance and consumed by a fresh timer instance id. It is then stored, registered
      // with svcs.te and added to the result.
      if (tEvt != null && atds != null) {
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
        // The responsible of the follow-up event is the activity instance id as text, not a user
        // name.
        tEvt.responsible = Long.toString(actInst.activityInstanceId);
        tEvt.processInstanceId = actInst.processInstanceId;
        tEvt.updateDBObject();
        svcs.te.createTimerInstance(tEvt, dbConnection);
        enactmentResult.addTimedEvent(tEvt);
      }
      return enactmentResult;
    } catch (ServerOperationFailed sof) {
      throw sof;
    } catch (Exception e) {
      ServerOperationFailed sof = new ServerOperationFailed(10456, e);
      dLog.prn(0, "handleTimerEvent: " + sof);
      throw sof;
    }
  }

  /**
   * Completes the activity on the given choice, or, when it is null or "(none)", on the arrow with
   * the most votes. With no vote cast the activity stays open.
   */
  private EventSet decide(TWFEvent event, String choice, TWFProcessInstance procInst, TWFProcessDefinition procDef,
      ActivityInstanceStruct actInst, EventSet enactmentResult, DbConnection dbConnection) throws Exception {
    // Each Voted work item adds one vote to the obligation arrow whose label equals its choice,
    // and the arrow with the highest count becomes the choice.
    if (choice == null || choice.equals("(none)")) {
      ArrowInstanceStruct[] oblgs = procInst.getObligations(actInst.activityInstanceId);
      int[] votes = new int[oblgs.length];
      // If two obligation arrows share a label, the later index replaces the earlier one in this
      // table, so all votes for that label count for the later arrow.
      Hashtable labels = new Hashtable();
      for (int i = 0; i < oblgs.length; i++)
        labels.put(procDef.getArrowDefinition(oblgs[i].arrowDefinitionId).label, new Integer(i));
      WorkItemStruct[] wis = dbConnection.getActivityWorkItems(actInst.activityInstanceId);
      for (int i = 0; i < wis.length; i++) {
        // Work items that are not Voted, and choices that match no obligation label, add nothing.
        Integer idx = (wis[i].state == WorkItemStatesEnum.Voted.value() && wis[i].choice != null) ? (Integer)labels.get(wis[i].choice) : null;
        if (idx != null)
          votes[idx.intValue()]++;
      }
      int best = -1;
      for (int i = 0; i < votes.length; i++) {
        // The strict greater-than keeps the first of equally voted arrows: for votes {0,2,2} best
        // ends at 1, and for {0,0,0} it stays -1.
        if (votes[i] > 0 && (best < 0 || votes[i] > votes[best]))
          best = i;
      }
      // With no counted vote nothing is committed, and only what the caller already collected is
      // returned.
      if (best < 0) {
        dLog.prn(1, "decide: no vote cast on activity " + actInst.activityInstanceId);
        return enactmentResult;
      }
      choice = procDef.getArrowDefinition(oblgs[best].arrowDefinitionId).label;
    }

    ProcessInstanceTxn procInstTxn = (ProcessInstanceTxn)procInst.getTxnForEnactment();
    String eventType = event.eventType;
    // While commitChoice runs, the event type reads "<label>:<activity instance id>", for example
    // "approve:42". The finally block puts the caller's type back even when the commit throws.
    event.eventType = choice + ":" + actInst.activityInstanceId;
    try {
      return commitChoice(procInst, procDef, actInst, procInstTxn,
          (com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn)procDef.getTxnForReadOp(null),
          event, enactmentResult, dbConnection);
    } finally {
      event.eventType = eventType;
    }
  }

  // Index of the obligation arrow with this label, or -1.
  private int choiceArrowIndex(TWFProcessInstance procInst, TWFProcessDefinition procDef, ActivityInstanceStruct actInst, String label)
      throws Exception {
    // Labels are compared exactly with equals, and the index of the first obligation whose arrow
    // definition matches is returned.
    ArrowInstanceStruct[] oblgs = procInst.getObligations(actInst.activityInstanceId);
    for (int i = 0; i < oblgs.length; i++) {
      ArrowDefinitionStruct arwDef = procDef.getArrowDefinition(oblgs[i].arrowDefinitionId);
      if (label.equals(arwDef.label))
        return i;
    }
    return -1;
  }
}
