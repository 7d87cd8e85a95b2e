/*
 * Resolves activity timers: it turns a timer definition's XML data into an ActivityTimer and works
 * out when the timer should fire. It also runs the timer's tasks when a timer event arrives for an
 * activity instance. resolveTimerTime computes the first firing time from values in the name/value
 * array avl. resolveTimerTask looks up the process instance, its transaction and the activity
 * instance named by the event. It then runs each task spec (script, voting choice, Java action
 * set, escalation, mail) and returns the next firing for periodic timer types. Work item and
 * activity notifications collect in the caller's EventSet, while mail notifications are pushed at
 * once through svcs.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.timers.ActivityTimer;
import com.belnonex.iflow.common.server.privatedata.timers.CompleteTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.EscalateTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ExecuteJavaActionSetTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.ScriptTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.SendMailTimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TimerTimeSpecEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.common.StringWrapper;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.metamodel.EventSet;
import com.belnonex.iflow.server.impl.metamodel.JavaActionEngine;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.TimerNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Timer type for activity and delay-node timers; the services reference is kept on this class as
 * well as passed to TimerType.
 */
public class ActivityTimerType extends TimerType implements Serializable
{
    /**
     * Marked transient, so it is not written when the object is serialized; both resolve methods
     * reach the lifecycle, directory, database and notification services through it.
     */
    public transient ServerEnvServices svcs;
    public ActivityTimerDefinitionStruct timerDefStruct;

    public ActivityTimerType(ServerEnvServices svcs) {
        super(svcs);
        this.svcs = svcs;

        // Both resolve methods log errors at level 0 and traces at level 2 through this log,
        // tagged ActivityTimerType.
        dLog = new DebugLog("ActivityTimerType");
    }

    /**
     * Convenience form that treats the timer as belonging to an ordinary activity node.
     */
    public TimedEvent resolveTimerTime(ActivityTimerDefinitionStruct timerDef, NameValueStruct avl[]) throws ServerOperationFailed {
        return resolveTimerTime(timerDef, avl, "Activity");
    }

    /**
     * Builds the TimedEvent for the first firing. The timer spec names a field, timeField, whose
     * value in avl drives the time; timerType picks how that value is read (0 relative, 1
     * absolute, 2 periodic, 3 business periodic, 4 business relative, per the enum ids set in each
     * case). realTimeInMillis is an epoch time and deltaTimeInMillis the gap from now. Node types
     * other than Activity and DelayNode give null.
     */
    public TimedEvent resolveTimerTime(ActivityTimerDefinitionStruct timerDef, NameValueStruct avl[], String nodeType) throws ServerOperationFailed {
        dLog.prn(2, "resolveTimerTime(): nodeType = " + nodeType);

        // These defaults matter: if the spec is not a TimerTimeSpec, timerType stays -1 and no
        // case runs, so the event comes back with realTimeInMillis 0. The same happens when no avl
        // entry carries the field name.
        long time = 0;
        String timerUDA = "";
        int timerType = -1;
        TimedEvent te = new TimedEvent();

        try {
            if (!nodeType.equals("Activity") && !nodeType.equals("DelayNode"))
                return null;

            // Any exception from parsing the XML, reading avl or parsing numbers is caught at the
            // end of the method and reported as a ServerOperationFailed.
            ActivityTimer at = ActivityTimer.convertATFromXML(timerDef.timerData);

            if (at.timeSpec instanceof TimerTimeSpec) {
                timerUDA = at.timeSpec.timeField;
                timerType = at.timeSpec.timerType;
            }

            switch (timerType) {
                case 0:
                    // The loop does not stop at the first match, so if avl holds the name more
                    // than once, the last entry's value wins.
                    for (int i = 0; i < avl.length; i++) {
                        if (avl[i].name.equals(timerUDA)) {
                            // The value must be a plain decimal long; text such as "1h" throws
                            // NumberFormatException, which the catch below rewraps with timerUDA
                            // as parameter 0.
                            long relTime = Long.parseLong(avl[i].ve.value);
                            Date d = new Date();
                            long now = d.getTime();
                            // Relative timer: the value is a delay in milliseconds added to the
                            // current time. For example, value 60000 at now = 1,000,000 gives
                            // realTime 1,060,000 and delta 60000.
                            time = relTime + now;

                            te.timerTypeId       = TimerTimeSpecEnum.RelativeTimer.value();
                            te.deltaTimeInMillis = relTime;
                        }
                    }
                    break;

                case 1:
                    for (int i = 0; i < avl.length; i++) {
                        if (avl[i].name.equals(timerUDA)) {
                            // Absolute timer: the value already is the epoch time to fire at. The
                            // delta is taken against now and is negative when that time has
                            // passed, e.g. absTime 900 at now 1000 gives -100.
                            long absTime = Long.parseLong(avl[i].ve.value);
                            time = absTime;

                            te.timerTypeId = TimerTimeSpecEnum.AbsoluteTimer.value();
                            Date d = new Date();
                            long now = d.getTime();
                            te.deltaTimeInMillis = (absTime - now);
                        }
                    }

                    break;

                case 2:
                    for (int i = 0; i < avl.length; i++) {
                        if (avl[i].name.equals(timerUDA)) {
                            // The first firing of a periodic timer uses the same arithmetic as a
                            // relative one; later periods are computed again in resolveTimerTask.
                            long perTime = Long.parseLong(avl[i].ve.value);
                            Date d = new Date();
                            long now = d.getTime();
                            time = perTime + now;

                            te.timerTypeId       = TimerTimeSpecEnum.PeriodicTimer.value();
                            te.deltaTimeInMillis = perTime;
                        }
                    }
                    break;

                case 3:
                    for (int i = 0; i < avl.length; i++) {
                        if (avl[i].name.equals(timerUDA)) {
                            // Business periodic timer: the value is an expression that
                            // BusinessCalendar evaluates from now. It uses the calendar whose name
                            // getCalendarName finds for the __businessCalendar entry, with
                            // calendars read from SystemEnvironment.calendarDir.
                            String expression = avl[i].ve.value;
                            String calUDA = "__businessCalendar";
                            String calName = getCalendarName(avl, calUDA);
                            long now = new Date().getTime();
                            time = BusinessCalendar.computeTimerTime(now, expression, calName, SystemEnvironment.calendarDir);

                            te.timerTypeId = TimerTimeSpecEnum.BusinessPeriodicTimer.value();

                            // A computed time earlier than now is rejected with error 20011.
                            // Because that is already a ServerOperationFailed, the catch rethrows
                            // it unchanged rather than wrapping it.
                            if (time < now) {
                                ServerOperationFailed sof = new ServerOperationFailed(20011);

                                dLog.prn(0, "resolveTimerTime: " + sof);
                                throw sof;
                            }
                            te.deltaTimeInMillis = (time - now);
                        }
                    }

                    break;

                case 4:
                    for (int i = 0; i < avl.length; i++) {
                        if (avl[i].name.equals(timerUDA)) {
                            String calUDA = "__businessCalendar";
                            String expression = avl[i].ve.value;
                            String calName = getCalendarName(avl, calUDA);
                            long now = new Date().getTime();
                            // Business relative timer: computed like the periodic one, but with no
                            // check against now, so a past result yields a negative delta.
                            time = BusinessCalendar.computeTimerTime(now, expression, calName, SystemEnvironment.calendarDir);

                            long diff = (time - now);

                            te.timerTypeId = TimerTimeSpecEnum.BusinessRelativeTimer.value();
                            te.deltaTimeInMillis = (time - now);
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            // Every failure is logged as a 20004 error naming the timer field, but only
            // non-ServerOperationFailed exceptions are replaced by it. Errors such as 20011 reach
            // the caller with their own code.
            ServerOperationFailed sof = new ServerOperationFailed(20004, e);

            sof.setParam(0, timerUDA);
            dLog.prn(0, "resolveTimerTime: " + sof);
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed)e;
            else
                throw sof;
        }

        // The event code always marks an activity timer, whatever timer type was resolved.
        te.realTimeInMillis = time;
        te.eventCode        = TimerTypeEnum.ActivityTimer.value();

        return te;
    }

    /**
     * Convenience form for ordinary activity nodes with no voting-choice output.
     */
    public TimedEvent resolveTimerTask(ActivityTimerDefinitionStruct timerDef, NameValueStruct avl[], TWFEvent event, EventSet enactmentResult)
        throws ServerOperationFailed, RemoteException
    {
        return resolveTimerTask(timerDef, avl, event, "Activity", null, enactmentResult);
    }

    /**
     * Runs every task of the timer when its event fires, then computes the next periodic firing.
     * The event's processInstanceId selects the process instance, and its consumerId is the key of
     * the activity instance in the transaction. votingChoiceWrapper is an output slot for a
     * complete task. enactmentResult collects work item and activity notifications. Returns null
     * unless the timer type is periodic (2) or business periodic (3).
     */
    public TimedEvent resolveTimerTask(ActivityTimerDefinitionStruct timerDef, NameValueStruct avl[], TWFEvent event,
                                       String nodeType, StringWrapper votingChoiceWrapper, EventSet enactmentResult /* out */)
        throws ServerOperationFailed, RemoteException
    {
        // Declared outside the try so the finally block can release it; only the escalation task
        // opens a connection.
        DbConnection dbConnection = null;

        try
        {
            TWFProcessInstance procInst = null;
            TWFProcessDefinition procDef = null;
            TWFEvent[] eventsToSend = null;

            ProcessInstanceTxn procInstTxn = null;

            // Each lookup that comes back null stops the whole method with its own error code
            // before any task runs.
            if( (procInst = (TWFProcessInstance) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement,
                        event.processInstanceId, null)) == null)
                throw new ServerOperationFailed(10005,
                        "Did not find process instance");

            procDef = procInst.getProcessDefinition();
            if (procDef == null)
                throw new ServerOperationFailed(10003,
                        "Did not find process Definition");

            // The transaction holds the activity instances and the current data item values. The
            // tasks below use avl only to match field names and read the actual values from this
            // transaction.
            procInstTxn = (ProcessInstanceTxn) procInst.getTxnForEnactment();
            if ( procInstTxn == null ) {
                throw new ServerOperationFailed( 10005,
                        "Could not get ProcessInstanceTxn" );
            }

            ActivityInstanceStruct actInst;

            // Activities are keyed by a Long built from the event's consumerId, so the event must
            // carry the activity instance id there.
            if ((actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId))) == null)
                throw new ServerOperationFailed(10015,
                                                "Could not find the activity");


            ActivityDefinitionStruct actDef = null;

            actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);

            ActivityTimer at = null;

            at = ActivityTimer.convertATFromXML(timerDef.timerData);
            if (at == null)
                throw new ServerOperationFailed(10436, timerDef.timerData);

            // Tasks run in array order, each tested by a separate if. An exception from any task
            // ends the loop, and the tasks after it do not run.
            for (int i = 0 ; i < at.tasks.length; i++)
            {
                if (at.tasks[i] instanceof ScriptTimerTaskSpec)
                {
                    String script = null;

                    for (int j = 0 ; j < avl.length ; j++)
                    {
                        if (avl[j].name.equals(((ScriptTimerTaskSpec)at.tasks[i]).scriptField))
                        {
                            // The script text comes from the transaction's data values under the
                            // matching name, not from avl's own value.
                            script = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
                        }
                    }

                    // Null, empty or whitespace-only scripts are skipped; otherwise the script
                    // runs in a context bound to this process instance and activity instance.
                    if (script != null && !script.trim().equals(""))
                    {
                        ServerEnactmentContextImpl sec =
                            new ServerEnactmentContextImpl(procInst, actInst.activityInstanceId);

                        sec.evaluateScript(script, ScriptTypesEnum.from_int(6).toString());
                    }
                }

                if (at.tasks[i] instanceof CompleteTimerTaskSpec)
                {
                    String _votingChoice = null;

                    for (int j = 0 ; j < avl.length ; j++)
                    {
                        if (avl[j].name.equals(((CompleteTimerTaskSpec)at.tasks[i]).votingChoiceField))
                        {
                            // Only the first matching entry is used. If no wrapper was passed, the
                            // value is read and the loop ends without storing it.
                            _votingChoice = procInstTxn.dataItemValues.get(avl[j].name).ve.value;

                            if (votingChoiceWrapper == null)
                                break;

                            // An empty or null choice is reported as "(none)" so the caller can
                            // tell that a choice field existed but held nothing.
                            if (_votingChoice != null && _votingChoice.length() > 0)
                                votingChoiceWrapper.setString(_votingChoice);
                            else
                                votingChoiceWrapper.setString("(none)");

                            break;
                        }
                    }
                }

                if (at.tasks[i] instanceof ExecuteJavaActionSetTimerTaskSpec)
                {
                    String javaActionSet = null;

                    for (int j = 0 ; j < avl.length ; j++)
                    {
                        if (avl[j].name.equals(((ExecuteJavaActionSetTimerTaskSpec)at.tasks[i]).javaActionSetField))
                        {
                            javaActionSet = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
                        }
                    }

                    // The context is built even when the action set is empty; the engine runs only
                    // for a non-empty action set name.
                    ServerEnactmentContextImpl sec =
                        new ServerEnactmentContextImpl(procInst, actInst.activityInstanceId);

                    if (javaActionSet != null && javaActionSet.length() > 0)
                        JavaActionEngine.executeJavaActionSet(javaActionSet, sec, svcs);
                }

                if (at.tasks[i] instanceof EscalateTimerTaskSpec)
                {
                    // Escalation needs work items and assignees, so on any node type other than
                    // Activity (for example DelayNode) it fails with 10454.
                    if (!nodeType.equals("Activity"))
                        throw new ServerOperationFailed(10454,
                                                        "Wrong task specified on the Node of Type: " + nodeType);

                    // Used as a set keyed by user name, so users named directly and users found
                    // through groups collapse into one entry each. For example, the names "a, b"
                    // plus a group returning {b, c} give {a, b, c}.
                    Hashtable usersList = new Hashtable();

                    String tempStr = "";

                    // get the value of escalation name and group list
                    for (int j = 0 ; j < avl.length ; j++)
                    {
                        // Direct names are trimmed before use. If one entry matched both the name
                        // list field and the group list field, only this branch would run, because
                        // of the else-if.
                        if (avl[j].name.equals(((EscalateTimerTaskSpec)at.tasks[i]).nameListField))
                        {
                            String val = procInstTxn.dataItemValues.get(avl[j].name).ve.value;

                            if (val != null && val.trim().length() > 0)
                            {
                                StringTokenizer stUser = null;
                                stUser = new StringTokenizer(val, ",");
                                while (stUser.hasMoreTokens()) {
                                    tempStr = (stUser.nextToken()).trim();
                                    usersList.put(tempStr, tempStr);
                                }
                            }
                        }
                        else if (avl[j].name.equals(((EscalateTimerTaskSpec)at.tasks[i]).groupListField))
                        {
                            String val = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
                            if (val != null && val.trim().length() > 0)
                            {
                                StringTokenizer stGroup = null;
                                stGroup = new StringTokenizer(val, ",");
                                while (stGroup.hasMoreTokens())
                                {
                                    // Group names are passed to the directory untrimmed, together
                                    // with the process instance id, and every user returned joins
                                    // the set.
                                    tempStr = stGroup.nextToken();
                                    String[] userArr = svcs.dirSession.getUserList(tempStr, event.processInstanceId);
                                    for (int m=0; m < userArr.length; m++) {
                                        usersList.put(userArr[m], userArr[m]);
                                    }
                                }
                            }
                        }
                    }

                    // This check comes before any work item is touched, so an empty escalation
                    // list leaves the existing assignments in place.
                    if (usersList.size() == 0)
                        throw new ServerOperationFailed(10454,
                            "EscalateTimerTaskSpec- Escalation Users/Group list is empty ");

                    //remove all active work items
                    String[] listOfAssignees = procInst.getActivityAssignees(actInst.activityInstanceId);

                    // The order of the new assignees follows the Hashtable's key enumeration,
                    // which is not the order the names were given in.
                    String[] arrayOfNames = new String[usersList.size()];

                    Enumeration enumeration = usersList.keys();

                    int num = 0;
                    while (enumeration.hasMoreElements())
                    {
                        arrayOfNames[num++] =(String) enumeration.nextElement();
                    }

                    dbConnection = svcs.dbAdapter.getConnection();

                    //remove all work items associated with the activity
                    WorkItemStruct wis[] = new WorkItemStruct[listOfAssignees.length];

                    // Each current assignee's work item is read before it is deleted; the read
                    // copy in wis supplies the id and responsible user for the Delete
                    // notifications below.
                    for (int m=0; m < listOfAssignees.length; m++)
                    {
                        wis[m] = dbConnection.getWorkItem(actInst.activityInstanceId, listOfAssignees[m]);
                        dbConnection.deleteWorkItem(actInst.activityInstanceId, listOfAssignees[m]);
                    }

                    // One Delete notification per removed work item, added to the caller's
                    // EventSet rather than pushed directly.
                    for (int n=0; n<wis.length; n++)
                    {
                        NotificationInfo ni = null;
                        WINotificationData nd = null;

                        ni = new NotificationInfo();

                        nd = new WINotificationData();

                        nd.eventType = NotificationTypeEnum.Delete.value();

                        nd.eventClass = NotificationClassEnum.WorkItem.value();

                        nd.activityInstanceId = actInst.activityInstanceId;

                        nd.processInstanceId = actInst.processInstanceId;

                        nd.workItemId  = wis[n].workItemId ;

                        nd.activityLabel = actDef.label;

                        nd.processInstanceLabel = procInstTxn.procInstStruct.label;

                        nd.processInstanceTitle = procInstTxn.procInstStruct.title;

                        nd.timeStamp = System.currentTimeMillis();

                        nd.responsible   = wis[n].responsible;

                        nd.priority = procInstTxn.procInstStruct.priority;

                        nd.processDefinitionLabel = procInstTxn.procInstStruct.label;

                        ni.data = nd;

                        ni.serializedData = new byte[0];
                        ni.serializedData = WINotificationData.convertToByteArray(nd);
                        enactmentResult.addNotificationEvent(ni);
                    }

                    //create new work items
                    WorkItemStruct wiStruct[] = new WorkItemStruct[arrayOfNames.length];

                    // One new Active work item per escalation user, each with a fresh id from the
                    // object id factory and created on the same connection. Its creation time is
                    // also used as the notification timestamp.
                    for (int loop=0; loop<arrayOfNames.length; loop++)
                    {
                        String responsible = arrayOfNames[loop];

                        long workItemCreateTime = 0L;

                        workItemCreateTime = System.currentTimeMillis();

                        WorkItemStruct wi = new WorkItemStruct();

                        wi.workItemId =
                            svcs.dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.WorkItem);

                        wi.activityInstanceId = actInst.activityInstanceId;

                        wi.responsible = responsible;

                        wi.state = WorkItemStatesEnum.Active.value();

                        wi.createdTime = workItemCreateTime;

                        wi.priority = procInstTxn.procInstStruct.priority;

                        wi.label = actDef.label;

                        wi.processInstanceId = procInstTxn.procInstStruct.processInstanceId;

                        wi.processInstanceLabel = "";

                        wi.processInstanceTitle = "";

                        wi.processDefinitionLabel = "";

                        wi.templateIdentifier = "";

                        // The database row is written before the Create notification is queued, so
                        // a failure here leaves no notification for that user.
                        dbConnection.createWorkItem(wi);

                        wiStruct[loop] = wi;


                        NotificationInfo ni = null;
                        WINotificationData nd = null;

                        ni = new NotificationInfo();

                        nd = new WINotificationData();

                        nd.eventType = NotificationTypeEnum.Create.value();

                        nd.eventClass = NotificationClassEnum.WorkItem.value();

                        nd.activityInstanceId = actInst.activityInstanceId;

                        nd.processInstanceId = actInst.processInstanceId;

                        nd.workItemId  = wiStruct[loop].workItemId ;

                        nd.workItemState = 3L;

                        nd.activityLabel = actDef.label;

                        nd.processInstanceLabel = procInstTxn.procInstStruct.label;

                        nd.processInstanceTitle = procInstTxn.procInstStruct.title;

                        nd.timeStamp = workItemCreateTime;

                        nd.responsible   = responsible;

                        nd.priority = wi.priority;

                        ni.data = nd;

                        ni.serializedData = new byte[0];
                        ni.serializedData = WINotificationData.convertToByteArray(nd);
                        enactmentResult.addNotificationEvent(ni);
                    }

                    // A non-negative subProcessInstanceId means the activity is waiting on a
                    // subprocess. The subprocess is aborted, and the activity is persisted as
                    // running through the same connection; this write replaces the transaction's
                    // process instance struct.
                    if (actInst.subProcessInstanceId >= 0)
                    {
                        TWFProcessInstance subProcInst = null;

                        if( (subProcInst = (TWFProcessInstance) svcs.lc.getTWFElement(
                                    TWFElementTypeEnum.ProcessInstanceElement,
                                    actInst.subProcessInstanceId, null)) == null)
                        {
                            throw new ServerOperationFailed(10005,
                                    "Did not find process in LCC");
                        }

                        subProcInst.abort();

                        // record the activity as running again in the process instance
                        procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstTxn.procInstStruct,
                                dbConnection, true, DbObjectTypeEnum.ActivityInstance, actInst.activityInstanceId,
                                ActivityInstanceStatesEnum.AisRunning.value());
                    }

                    // an activity with a subprocess is set back to running
                    // so that it is de-blocked

                    if (actInst.subProcessInstanceId >= 0)
                    {
                        // first in current array
                        for (int j=0; j<procInstTxn.procInstStruct.activities.length; j++)
                        {
                            if (procInstTxn.procInstStruct.activities[j].activityInstanceId
                                    == actInst.activityInstanceId)
                            {
                                procInstTxn.procInstStruct.activities[j].state =
                                    ActivityInstanceStatesEnum.AisRunning.value();

                                break;
                            }
                        }

                        // now in the actInst Struct
                        actInst.state = ActivityInstanceStatesEnum.AisRunning.value();

                        // finally push a notification event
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
                    }
                    //change assignees
                    procInst.setActivityAssignees(actInst.activityInstanceId, arrayOfNames);
                }

                if (at.tasks[i] instanceof SendMailTimerTaskSpec)
                {
                    // Every field starts empty, and the subject starts with a fixed prefix. These
                    // defaults stand whenever the spec names a field absent from avl.
                    String mailFrom     = new String("");
                    String mailTo       = new String("");
                    String ccTo         = new String("");
                    String bccTo        = new String("");
                    String body         = new String("");
                    String subject	= new String("From IFLOW: ");


                    for (int j = 0 ; j < avl.length ; j++)
                    {
            		// Address fields are matched without regard to case, but body and subject
            		// field names must match exactly.
            		if (avl[j].name.equalsIgnoreCase(((SendMailTimerTaskSpec)at.tasks[i]).mailFromField))
            		{
            			mailFrom = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
            		}
            		if (avl[j].name.equalsIgnoreCase(((SendMailTimerTaskSpec)at.tasks[i]).mailToField))
            		{
            			mailTo = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
            		}
            		if (avl[j].name.equalsIgnoreCase(((SendMailTimerTaskSpec)at.tasks[i]).ccToField))
            		{
            			ccTo = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
            		}
            		if (avl[j].name.equalsIgnoreCase(((SendMailTimerTaskSpec)at.tasks[i]).bccToField))
            		{
            			bccTo = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
            		}
            		if (avl[j].name.equals(((SendMailTimerTaskSpec)at.tasks[i]).mailBodyField))
            		{
            			body = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
            		}

            		if (avl[j].name.equals(((SendMailTimerTaskSpec)at.tasks[i]).mailSubjectField))
            		{
            			subject = procInstTxn.dataItemValues.get(avl[j].name).ve.value;
            		}
            }

                    //check if mailFrom is specified
                    if (mailFrom.equals(""))
                            throw new ServerOperationFailed(18610,"mailFrom  must be specified. mailFrom :" + mailFrom);
                    //check if mailTo, ccTo or bccTo is specified
                    if (mailTo.equals("") && ccTo.equals("") && bccTo.equals(""))
                            throw new ServerOperationFailed(18611,"mailTo or mailCc or mailBcc  must be specified.");


                    NotificationInfo ni = new NotificationInfo();
                    TimerNotificationData tini = new TimerNotificationData();

                    tini.eventType = 5;
                    tini.eventType = 6;

                    tini.mailFrom = mailFrom;
                    tini.mailTo = mailTo;
                    tini.ccTo = ccTo;
                    tini.bccTo = bccTo;
                    tini.body = body;
                    tini.subject = subject;

                    ni.data = tini;
                    byte[] sd = new byte[0];
                    sd = TimerNotificationData.convertToByteArray(tini);
                    ni.serializedData = sd;

                    // Unlike the work item notifications, the mail notification is not added to
                    // enactmentResult; it is handed straight to svcs.gna.
                    svcs.gna.push(ni);
                }

            }

            // compute the next run for periodic timers
            TimedEvent te = null ;
            // Only periodic (2) and business periodic (3) timers get a next event; every other
            // type, or a spec that is not a TimerTimeSpec, returns null.
            String timerUDA = "";
            int timerType = -1;

            if (at.timeSpec instanceof TimerTimeSpec) {
                timerUDA = at.timeSpec.timeField;
                timerType = at.timeSpec.timerType;
            }

            switch (timerType) {
                case 2:
                    te = new TimedEvent();
                    for (int i = 0; i < avl.length; i++) {
                        if (avl[i].name.equals(timerUDA)) {
                            // The period is read from the transaction's current data values, not
                            // from avl. For example, a value of 3600000 at now T gives realTime
                            // T+3600000 and delta 3600000.
                            long perTime = Long.parseLong(procInstTxn.dataItemValues.get(avl[i].name).ve.value);

                            Date d = new Date();

                            long now = d.getTime();
                            perTime += now;

                            te.realTimeInMillis = perTime;
                            te.timerTypeId = TimerTimeSpecEnum.PeriodicTimer.value();
                            te.eventCode = TimerTypeEnum.ActivityTimer.value();

                            te.deltaTimeInMillis = perTime - now;
                        }
                    }
                    break;

                case 3:

                    // The event is created before the search, so if no avl entry matches, an event
                    // with default field values is returned.
                    te = new TimedEvent();

                    for (int i = 0; i < avl.length; i++) {
                        if (avl[i].name.equals(timerUDA)) {
                            String expression = procInstTxn.dataItemValues.get(avl[i].name).ve.value;

                            String calUDA = "__businessCalendar";

                            String calName = getCalendarName(avl, calUDA);

                            long now = new Date().getTime();

                            long perTime = BusinessCalendar.computeTimerTime(now, expression, calName, SystemEnvironment.calendarDir);

                            // As in resolveTimerTime, a business time that is already past fails
                            // with 20011 instead of scheduling the next period.
                            if (perTime < now) {
                                ServerOperationFailed sof = new ServerOperationFailed(20011);

                                dLog.prn(0, "resolveTimerTask: " + sof);
                                throw sof;
                            }

                            te.realTimeInMillis = perTime;
                            te.timerTypeId = TimerTimeSpecEnum.BusinessPeriodicTimer.value();
                            te.eventCode = TimerTypeEnum.ActivityTimer.value();
                            te.deltaTimeInMillis = (perTime - now);
                        }
                    }

                    break;

            }

            return te;
        } catch( Exception e ) {
            // Failures are logged as 10454. Errors already of type ServerOperationFailed, such as
            // the lookup and validation errors above, keep their own codes.
            ServerOperationFailed sof = new ServerOperationFailed( 10454, e );

            dLog.prn( 0, "resolveTimerTask: " + sof );
            if( e instanceof ServerOperationFailed )
                throw (ServerOperationFailed) e;
            else
                throw sof;
        } finally {
            // The connection is released on every path. A failure to release it is only logged, so
            // it never replaces the method's result or its original exception.
            if( dbConnection != null ) {
                try {
                    svcs.dbAdapter.releaseConnection( dbConnection );
                    dbConnection = null;
                } catch( Exception f ) {
                    ServerOperationFailed sof = new ServerOperationFailed( 10434, f );

                    dLog.prn( 0, "resolveTimerTask: " + sof );
                }
            }
        }
    }

}
