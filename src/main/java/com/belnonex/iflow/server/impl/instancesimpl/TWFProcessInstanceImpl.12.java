package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.globalnotification.EmailMessage;
import com.belnonex.iflow.server.impl.metamodel.EventSet;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.VMEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

/**
 * Implementation of the server TWFProcessInstance interface.
 */
public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable {
    private TWFProcessDefinition procDef;
    private long procInstId;

    /**
     * Marked transient, so this field is null in a deserialized copy until it is set again.
     */
    private transient ServerEnvServices svcs;
    private DebugLog dLog;
    private ObjectIDFactory dbObjectIDFactory;
    /**
     * Also transient. The connection in recordWorkTime is taken from this field, but it is handed
     * back through the static ServerEnvServices.dbAdapter.
     */
    private transient DbAdapter dbAdapter;
    private PIAccessController ac;

    @Override
    public void cancel (final String clientContext, boolean cancelProcessDefEdit) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("cancel(clientContext)");
        //If the process instance isn't locked for edit by this client
        if (ac.getTxnForWriteOp(clientContext) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, "cancel: " + sof);
            throw sof;
        }

        //Also cancel the process definition edit if requested
        if (cancelProcessDefEdit) {
            procDef.cancel (clientContext);
        }

        // The edit is cancelled before the read transaction is fetched. From here on the
        // notification data comes from the read view, so a missing read transaction fails with
        // 10005 even though the edit is already gone.
        ac.cancelEdit (clientContext);

        //A read transaction is needed for the notification data
        ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp (clientContext)) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "cancel: " + sof);
            throw sof;
        }

        //notification
        final NotificationInfo ni = new NotificationInfo();
        final PINotificationData nd = new PINotificationData();
        nd.eventType    = NotificationTypeEnum.Unlock.value();
        nd.eventClass    = NotificationClassEnum.ProcessInstance.value();

        //copy the data into the data structure
        nd.procInstId     = procInstId;
        nd.procInstLabel         = txn.procInstStruct.label;
        nd.procInstOwner         = txn.commaSeparatedOwners;
        nd.procInstState         = txn.procInstStruct.state;
        nd.procInstInitiator      = txn.procInstStruct.initiator;
        nd.priority                 = txn.procInstStruct.priority;

        ni.data = nd;
        ni.serializedData=new byte[0];
        try {
            // On success this replaces the empty placeholder. If serialization fails, nothing is
            // pushed and the caller gets 10068.
            ni.serializedData = PINotificationData.convertToByteArray(nd);
        } catch (IOException io) {
            final ServerOperationFailed sof = new ServerOperationFailed(10068, io);
            dLog.prn(0, "cancel: " + sof);
            throw sof;
        }
        svcs.nm.push (ni);
    }

    /**
     * Record the work time on the activity directly, as a start work and a suspend work history event
     * spanning the given duration.
     * @param activityInstanceId The ID of the activity instance for the activity to be handled.
     * @param clientContext The client context.
     * @param duration The duration for which the work was performed.
     * @throws RemoteException
     * @throws ServerOperationFailed
     */
    public void recordWorkTime(long activityInstanceId, String clientContext, long duration) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("recordWorkTime(activityInstanceId = " + activityInstanceId + " duration" + duration + ")");
        ProcessDefinitionTxn procDefTxn = null;
        DbConnection dbConnection = null;
        WorkItemStruct wis = null;

        try {
            procDefTxn = (ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
            // ignore activities with no duration, and process definitions with a read
            // transaction that are not in state 1.
            if (duration>0 && (procDefTxn == null || procDefTxn.procDefStruct.state == 1)) {
                //Get a database connection for this operation.
                dbConnection = dbAdapter.getConnection();
                //read the work item of the current user
                wis = dbConnection.getWorkItem(activityInstanceId, svcs.au.getClientLoginNameFromContext(clientContext));
                
                // read the activity instance struct
                ActivityInstanceStruct ais = null;
                ais = getActivityInstance(activityInstanceId);
                
                // read the activity definition struct
                ActivityDefinitionStruct actDef = null;
                actDef = procDef.getActivityDefinition(ais.activityDefinitionId);
                
                // create work item start event
                TWFEvent evt = new TWFEvent();
                evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
                // The start and suspend events both carry the same work item ID suffix, which
                // pairs them.
                evt.eventType = "__StartWork:" + wis.workItemId;
                evt.eventCode = HistoryEventCodeEnum.StartWork.value();
                evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                // The start event is back-dated by duration in milliseconds, since Date.getTime()
                // is in milliseconds. For duration 90000 the start is stamped 90 seconds before
                // the suspend event.
                evt.timeStamp = new Date().getTime()-duration;
                evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
                evt.isHandled    = 6;
                evt.producerType = WFElement.METATYPE_PROCESS;
                evt.producerId   = procInstId;
                evt.consumerType = WFElement.METATYPE_ACTIVITY;
                evt.consumerId   = wis.activityInstanceId;
                evt.processInstanceId = procInstId;
                evt.updateDBObj();

                dbConnection.createHistory(evt.getDBObj());

                // create work item suspend event
                TWFEvent evt1 = new TWFEvent();
                evt1.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
                evt1.eventType = "__SuspendWork:" + wis.workItemId;
                evt1.eventCode = HistoryEventCodeEnum.StopWork.value();
                evt1.eventData = WFElement.DEFAULT_BINARY_DATA;
                // A second clock read, so the gap between the two stamps can be a few milliseconds
                // longer than duration.
                evt1.timeStamp = new Date().getTime();
                evt1.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
                evt1.isHandled    = 6;
                evt1.producerType = WFElement.METATYPE_PROCESS;
                evt1.producerId   = procInstId;
                evt1.consumerType = WFElement.METATYPE_ACTIVITY;
                evt1.consumerId   = wis.activityInstanceId;
                evt1.processInstanceId = procInstId;
                evt1.updateDBObj();
                dbConnection.createHistory(evt1.getDBObj());
                // Analytics (VM) events are built only when an analytics server name is
                // configured. The history rows above are written either way.
                if (SystemEnvironment.vAnalyticsServerName != null) {
                    // get the process type object
                    ProcessType procType = svcs.fe.getProcessTypeObject(0L);
                    // get the user defined attributes
                    AVLElement [] udas = procType.getExposedFields(this, procDef);
					long pdId = procDef.getTWFElementId();
                    // create the VM event for the start event
                    VMEvent cvEvent = procType.createVMEvent(evt, udas, pdId, actDef);
                    // post event only if not null
                    if (cvEvent != null) {
                        svcs.fe.postVMEvent(cvEvent);
                    }
                    // create the VM event for the suspend event
                    cvEvent = procType.createVMEvent(evt1, udas, pdId, actDef);
                    // post event only if not null
                    if (cvEvent != null) {
                        svcs.fe.postVMEvent(cvEvent);
                    }
                }
            }
        } catch(Exception e) {
            final ServerOperationFailed sof2 = new ServerOperationFailed(21002, e);
            dLog.prn(0, "recordWorkTime: " + sof2);
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof2;
        } finally {
            // A failure to release the connection is only logged, so it never replaces an
            // exception already on its way out of the try block.
            if (dbConnection != null) {
                try {
                    ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
                    dbConnection = null;
                } catch (final Exception db) {
                    final ServerOperationFailed sof = new ServerOperationFailed(10434, db);
                    dLog.prn(0, "recordWorkTime: " + sof);
                }
            }
        }
    }

    /**
     * Returns null for null input, otherwise always the same EventSet it was given. Events go out
     * in this order: enactment, VM, timed, notifications. Each vector must hold only its expected
     * type, or the cast throws ClassCastException.
     */
    private EventSet post (EventSet enactmentResult) throws ServerOperationFailed, RemoteException {
        if (enactmentResult == null) return null;
        //Post it to all those that should accept this event
        final Vector enctmentEvents = enactmentResult.getEnactmentEvents();
        final Vector vmEvents       = enactmentResult.getVmEvents();
        final Vector ntfxEvents   = enactmentResult.getNotificationEvents();
        final Vector timedeEvents   = enactmentResult.getTimedEvents();

        //enactment events
        if (enctmentEvents.size() > 0) {
            for (int i = 0; i < enctmentEvents.size(); i++) {
                final TWFEvent evt = (TWFEvent) enctmentEvents.elementAt(i);
                svcs.fe.postEvent (evt);
            }
        }

        if (vmEvents.size() > 0) {
            for (int i = 0; i < vmEvents.size(); i++) {
                final VMEvent evt = (VMEvent) vmEvents.elementAt(i);
                svcs.fe.postVMEvent (evt);
            }
        }
        if (timedeEvents.size() > 0) {
            for (int i = 0; i < timedeEvents.size(); i++) {
                final TimedEvent evt = (TimedEvent) timedeEvents.elementAt(i);
                svcs.te.postEvent (evt);
            }
        }
        if (ntfxEvents.size() > 0) {
            for (int i = 0; i < ntfxEvents.size(); i++) {
                final NotificationInfo notifyEvt = (NotificationInfo) ntfxEvents.elementAt(i);
                svcs.nm.push (notifyEvt);
            }
            return enactmentResult;
        } else {
            return enactmentResult;
        }
    }

    /**
     * Builds a VM event only. The TWFEvent is never written to history. Nothing happens unless the
     * process definition is in state 1.
     */
    private void afterEditVMEvents (TWFProcessDefinition procDef, ActivityDefinitionStruct actDef, String clientContext) throws ServerOperationFailed, RemoteException {
        //Post a VM event when the process definition is in state 1
        if (procDef.getAllDetails().state == 1) {
        	long pdId = procDef.getTWFElementId();
            //create the event
            TWFEvent evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            // Event code 2 is used when an activity definition is given, and code 6 for a
            // process-level edit.
            if (actDef != null)
                evt.eventCode = 2;
            else
                evt.eventCode = 6;
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled    = 6;
            evt.producerId   = procInstId;
            evt.processInstanceId = procInstId;
            // get the process type object
            ProcessType procType = svcs.fe.getProcessTypeObject(0L);

            // get the user defined attributes
            AVLElement [] udas = procType.getExposedFields(this, procDef);

            // create the VM event
            VMEvent cvEvent = procType.createVMEvent(evt, udas, pdId, actDef);

            // post event only if not null
            if (cvEvent != null) {
                svcs.fe.postVMEvent(cvEvent);
            }
        }
    }


    /**
     * Never throws. Any failure, including a missing enactment transaction, is only logged.
     */
    private void markEventWithError (TWFEvent event, String message, DbConnection dbConn) {
        try {
            ProcessInstanceTxn procInstTxn = (ProcessInstanceTxn) getTxnForEnactment();

            //Store the message in the process exception data item, if it exists
            if (((ProcessInstanceTxn)procInstTxn).dataItemValues.get("_ProcessException") != null) {
                ((ProcessInstanceTxn)procInstTxn).dataItemValues.modify("_ProcessException", message, 1);
                ((ProcessInstanceTxn)procInstTxn).dataSetModified = true;
                ((ProcessInstanceTxn)procInstTxn).updateForEnactment(dbConn);
            }
            // The event data becomes the serialized string "ERR:" + message, and isHandled becomes
            // 3.
            String errorMessage = "ERR:" + message;
            event.eventData = this.convertObjectToByteArray(errorMessage);
            event.isHandled    = 3;
            dbConn.updateHistory(event.getDBObj());
            // get the process type object
            svcs.fe.getProcessTypeObject(0L);
        } catch (Exception e) {
            dLog.prn (e);
        }
    }

    private byte[] convertObjectToByteArray(Object obj) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj);
        // Closing the ByteArrayOutputStream first has no effect on its contents. toByteArray must
        // still follow oos.close(), which flushes the object stream's buffered bytes.
        baos.close();
        oos.close();
        return baos.toByteArray();
    }

    public ProcessDefinitionStruct getProcessDefinitionDetails() throws RemoteException, ServerOperationFailed {
        return (procDef.getAllDetails());
    }


	@Override
    public void sendEmail(EmailMessage emailMsgStruct) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("sendEmail() ");

        try {
        	// With no email adapter configured, the call does nothing and no error is raised.
        	if (svcs.gna.emailAdapter!=null)
        		svcs.gna.emailAdapter.sendEmail(emailMsgStruct);

        } catch (final Exception e) {
            final ServerOperationFailed sof = new ServerOperationFailed(19613, e);
            dLog.prn(0, "sendEmail: " + sof.getMessage());
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        }
    }

	@Override
    public void setProcessOwners(String[] users) throws RemoteException, ServerOperationFailed {
        try {
                ProcessDefinitionStruct procDefStruct = getProcessDefinitionDetails();
                String[] resultUsersList = null;
              
                // A blank owner role counts as no role. When a role is set, only the given users
                // who are also members of that role become owners.
                if( procDefStruct.processOwnerRole!=null && !(procDefStruct.processOwnerRole.trim().length()==0)){
						String [] usersFromRole = getMembers(procDefStruct.processOwnerRole);
						resultUsersList = getRoleNRoleScriptIntersection(usersFromRole,users);
					}
                else
			     	 resultUsersList = users;
                   
                setOwners(resultUsersList);

        } catch (final Exception e) {
            final ServerOperationFailed sof = new ServerOperationFailed(10601, e);
            dLog.prn(0, "setProcessOwners: " + sof.getMessage());
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        }
    }
     
    
    
	@Override
    public void setActivityInterSctionAssignees(long activityId, String[] assignees) throws RemoteException,ServerOperationFailed {
       // Side effect: procDef is replaced with the instance's current process definition.
       if (DebugLog.TRACE_INF) dLog.prn("setActivityInterSctionAssignees( activityId = "+activityId+", assignees = "+assignees+")");
        try {
			String[] roleList = null;
            String[] intersectionList = null;
			ActivityInstanceStruct actInst = getActivityInstance(activityId);
			this.procDef = getProcessDefinition();
            ActivityDefinitionStruct actDef = this.procDef.getActivityDefinition(actInst.activityDefinitionId);

			// With a non-blank activity role, the assignees are narrowed to those the role already
			// allows. A blank role passes the given list unchanged, so a null list fails below and
			// surfaces as 10604.
			if(actDef.role != null && !(actDef.role.trim().length()==0)) {
				roleList = getActivityAssignees(activityId);
				intersectionList = getRoleNRoleScriptIntersection(roleList,assignees);
			}
			else
				intersectionList = assignees;
			
			// If narrowing leaves nobody, the activity goes to the process owners rather than
			// staying unassigned.
			if(intersectionList.length==0) {
				if (DebugLog.TRACE_INF) dLog.prn("Role and Role script intersection is empty, assigning the activity to owners");
				intersectionList=getOwners();
			}
          setActivityAssignees(activityId,intersectionList);
        } catch (final Exception e) {
            final ServerOperationFailed sof = new ServerOperationFailed(10604, e);
            dLog.prn(0, "setActivityAssignees: " + sof.getMessage());
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        }
    }
    
	@Override
    public void setProcessName(String name) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("setProcessName( name )");

        //If the process instance hasn't been marked for edit
        if (ac.unLockedForEdit()) {
            throw new ServerOperationFailed(10199, "setProcessName");
        }
        ProcessInstanceTxn procInstTxn;
        if ((procInstTxn = (ProcessInstanceTxn) ac.getTxnForWriteOp()) == null) {
            throw new ServerOperationFailed(10006);
        }
        // Only the write transaction's copy is changed here.
        procInstTxn.procInstStruct.label = name;
    }
    
	@Override
    public void setProcessTitle(String title) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("setProcessTitle( title )");

        //If the process instance hasn't been marked for edit
        if (ac.unLockedForEdit()) {
            throw new ServerOperationFailed(10199, "setProcessTitle");
        }
        ProcessInstanceTxn procInstTxn;
        if ((procInstTxn = (ProcessInstanceTxn) ac.getTxnForWriteOp()) == null) {
            throw new ServerOperationFailed(10006);
        }
        procInstTxn.procInstStruct.title = title;
    }
	@Override
    public void setProcessDescription(String description) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("setProcessDescription( description )");

        //If the process instance hasn't been marked for edit
        if (ac.unLockedForEdit()) {
            throw new ServerOperationFailed(10199, "setProcessDescription");
        }
        ProcessInstanceTxn procInstTxn;
        if ((procInstTxn = (ProcessInstanceTxn) ac.getTxnForWriteOp()) == null) {
            throw new ServerOperationFailed(10006);
        }
        procInstTxn.procInstStruct.description = description;
    }
	@Override
    public void setProcessPriority(int priority) throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("setProcessPriority( priority )");

        //If the process instance hasn't been marked for edit
        if (ac.unLockedForEdit()) {
            throw new ServerOperationFailed(10199, "setProcessPriority");
        }
        ProcessInstanceTxn procInstTxn;
        if ((procInstTxn = (ProcessInstanceTxn) ac.getTxnForWriteOp()) == null) {
            throw new ServerOperationFailed(10006);
        }
        procInstTxn.procInstStruct.priority = priority;
    }

	@Override
    public String getProcessName() {
        if (DebugLog.TRACE_INF) dLog.prn("getProcessName()");
        ProcessInstanceTxn txn = null;
        // Read failures are swallowed. The exception is built only for the log, and callers get an
        // empty string rather than an error.
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp()) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessName: " + sof);
            return ("");
        }
        return (txn.procInstStruct.label);
    }
	@Override
    public String getProcessTitle() {
        if (DebugLog.TRACE_INF) dLog.prn("getProcessTitle()");
        ProcessInstanceTxn txn = null;
        // Same rule as getProcessName: with no read transaction the result is "".
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp()) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessTitle: " + sof);
            return ("");
        }
        return (txn.procInstStruct.title);
    }
	@Override
    public String getProcessDescription() {
        if (DebugLog.TRACE_INF) dLog.prn("getProcessDescription()");
        ProcessInstanceTxn txn = null;
        // Same rule as getProcessName: with no read transaction the result is "".
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp()) == null) {
            final ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "getProcessDescription: " + sof);
            return ("");
        }
        return (txn.procInstStruct.description);
    }

 }
