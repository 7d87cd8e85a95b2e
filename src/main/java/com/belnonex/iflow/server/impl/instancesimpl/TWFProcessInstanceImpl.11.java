package com.belnonex.iflow.server.impl.instancesimpl;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.Queue;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.common.DataSetValues;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.PINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.SQNotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.WINotificationData;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.server.impl.wfengine.ProcessEventBucket;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import com.belnonex.iflow.utilities.Util;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Process instance element that applies client edits through commit. Edits are guarded by the edit
 * lock and write transaction held in the PIAccessController.
 */
public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable  {


    private boolean isServerRequest = true;

    /**
     * commit reads this queue on a structural change and then sets it to null, so it must be
     * assigned again before the next structural commit on this object.
     */
    private Queue deletedTimerInstanceQueue;

    /**
     * svcs and dbAdapter are transient, so they are null after deserialization until they are
     * assigned again.
     */
    private transient ServerEnvServices svcs;

    private TWFProcessDefinition procDef;

    private long procInstId;

    private DebugLog dLog;

    private transient DbAdapter dbAdapter;

    private PIAccessController ac;


    // Applies a process instance edit: checks the edit lock, copies the edited data into the
    // transaction, updates activities, timers and history, and sends notifications.
    public ProcessInstanceStruct commit(ProcessEditStruct pes, String clientContext) throws RemoteException, ServerOperationFailed {

        // lockReleased is set only in the finally block, where it keeps the lock from being
        // released twice.
        boolean lockReleased = false;
        boolean commitFailed = false;

        // Vector to hold Activity Definition which are used for Analytics-Server.
        Vector<ActivityDefinitionStruct> adDefs = new Vector<ActivityDefinitionStruct>();

        if (DebugLog.TRACE_INF){
            dLog.prn( "commit(clientContext, isServerRequest = " + isServerRequest + " ) ProcessDefChangeState:" + pes.ProcDefModificationState );
        }

        Queue notificationsToSend = new Queue();

        // commit requires the edit lock. Without it the call fails before the edit txn is touched.
        if (!ac.isLockedForEdit()) {
            ServerOperationFailed sof = new ServerOperationFailed(10199, "commit");
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        ProcessInstanceTxn txn = null;
        // With no write txn for this client context, the edit is cancelled before the failure is
        // thrown.
        if ((txn = (ProcessInstanceTxn) ac.getTxnForWriteOp(clientContext)) == null) {
            cancel(clientContext, false);
            ServerOperationFailed sof = new ServerOperationFailed(10006);
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        // update data pinned to the edit txn
        txn.dataSetModified = pes.dataSetModified;
        // These header fields are written into the edit txn before the no-change check, so they
        // are set even when the edit is then cancelled.
        txn.processStructureModified = pes.processStructureModified;
        txn.procInstStruct.label = pes.procInstStruct.label;
        txn.procInstStruct.description = pes.procInstStruct.description;
        txn.procInstStruct.parentProcessURI = pes.procInstStruct.parentProcessURI;

        try {
            // The dataset bytes are decoded as UTF-8 XML. Any exception here, including a missing
            // dataset, becomes error 10431.
            txn.dataItemValues = (NameValueSet) NameValueSet.convertFromXML(new String(pes.procInstStruct.dataSet.value, "UTF-8"));
            // A null attachments array leaves the txn attachments as they were.
            if (pes.attachments != null) {
            	NameValueSet nvs_udas = new NameValueSet();
            	nvs_udas.nameValues = pes.attachments;
            	txn.PIPD.attachments = nvs_udas;
            }
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10431, e);
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        // The maps are rebuilt from the edit struct and keyed by instance id, so a repeated id
        // keeps the last struct.
        txn.activities.clear();
        for (int i = 0; i < pes.procInstStruct.activities.length; i++) {
            ActivityInstanceStruct activityInstance = pes.procInstStruct.activities[i];
            txn.activities.put(new Long(activityInstance.activityInstanceId), activityInstance);
        }

        txn.arrows.clear();
        for (int i = 0; i < pes.procInstStruct.arrows.length; i++) {
            ArrowInstanceStruct arrowInstance = pes.procInstStruct.arrows[i];
            txn.arrows.put(new Long(arrowInstance.arrowInstanceId), arrowInstance);
        }

        Queue modifiedActivities = new Queue();
        Queue newEditEventsQueue = new Queue();
        Queue deletedHistoryEventIds = new Queue();
        
        // With neither flag set, the edit is cancelled and no DB connection is opened.
        if (!txn.dataSetModified && !txn.processStructureModified) {
            // Cancel the edit right now
        	if (DebugLog.TRACE_INF) {
        		dLog.prn("No change on Process Instance, Cancelling the edit.");
        	}
            cancel(clientContext, true);
            return txn.procInstStruct;
        }

        DbConnection dbConnection = null;
        try {

            // A data-only change sets the owners and commits the edit without a DB transaction.
            // The structural block below is then skipped.
            if (txn.dataSetModified && !txn.processStructureModified) {

                String [] myOwners = Util.convertToStringArray(pes.procInstStruct.owners);
                setOwners((String[])myOwners);

        		ac.commitEdit(clientContext);
            }

            if (txn.processStructureModified) {

                // The read txn still holds the pre-edit activities. These are compared against
                // deletedActivityId to find the deleted ones.
                HistoryStruct[] hs = getOutStandingEvents(clientContext);
                ProcessInstanceTxn txnRead = (ProcessInstanceTxn) ac.getReadTxn();

                ActivityInstanceStruct aisOld = null;

                Enumeration actInstsOldEnum = txnRead.activities.elements();
                NotificationInfo ni = null;
                WINotificationData nd = null;
                ActivityDefinitionStruct actDef = null;

                // The DB transaction starts here. If any exception is thrown before
                // commitTransaction, the finally block cancels the edit and rolls the transaction
                // back.
                dbConnection = dbAdapter.getConnection();
                dbConnection.beginTransaction();

                // setting new-ownership in txn
                String[] newOwners = Util.convertToStringArray(pes.procInstStruct.owners);
                setOwners(newOwners);

                String[] responsibles = null;
                while (actInstsOldEnum.hasMoreElements()) {
                    aisOld = (ActivityInstanceStruct) actInstsOldEnum.nextElement();
                    // Analytics data is collected only when an analytics server name is
                    // configured. It is sent only after commitTransaction.
                    if(SystemEnvironment.vAnalyticsServerName!=null && !SystemEnvironment.vAnalyticsServerName.equalsIgnoreCase("")){
                    	// fetch only Completed Activity to Log.
                    	if(procDef.getAllDetails().state == 1 ){
                    		if(aisOld.state == 3)
                    		{
                    			ActivityDefinitionStruct actDefination = procDef.getActivityDefinition(aisOld.activityDefinitionId);
                    			adDefs.addElement(actDefination);
                    		}
                    	}
                    }
                    boolean isActivityDeleted = false;


                    for (int i = 0; i < pes.deletedActivityId.length; i++) {
                        if (pes.deletedActivityId[i] == aisOld.activityInstanceId) {
                            isActivityDeleted = true;
                            break;
                        }
                    }
                    if (isActivityDeleted) {

                        actDef = procDef.getActivityDefinition(aisOld.activityDefinitionId);
                        // A null responsibles array aborts the whole commit. An empty array
                        // deletes no work items and sends no notifications.
                        if ((responsibles = dbConnection.getActivityResponsibles(aisOld.activityInstanceId)) == null) {
                            throw new ServerOperationFailed(10514, "Activity Responsible");
                        }
                        WorkItemStruct wisOld = null;
                        for (int j = 0; j < responsibles.length; j++) {
                            // The work item is read before it is deleted so that its id can go
                            // into the Delete notification.
                            wisOld = dbConnection.getWorkItem(aisOld.activityInstanceId, responsibles[j]);
                            dbConnection.deleteWorkItem(aisOld.activityInstanceId, responsibles[j]);
                            ni = new NotificationInfo();
                            nd = new WINotificationData();
                            nd.eventType = NotificationTypeEnum.Delete.value();
                            nd.eventClass = NotificationClassEnum.WorkItem.value();
                            nd.activityInstanceId = aisOld.activityInstanceId;
                            nd.processInstanceId = aisOld.processInstanceId;
                            nd.activityLabel = actDef.label;
                            nd.processInstanceLabel = txn.procInstStruct.label;
                            nd.processInstanceTitle = txn.procInstStruct.title;
                            nd.workItemId = wisOld.workItemId;
                            nd.responsible = responsibles[j];
                            nd.priority = txn.procInstStruct.priority;
                            ni.data = nd;
                            ni.serializedData = new byte[0];
                            try {
                                ni.serializedData = WINotificationData.convertToByteArray(nd);
                            } catch (IOException io) {
                                throw new ServerOperationFailed(10068, io);
                            }
                            // Notifications are only queued here. They are pushed after the DB
                            // commit and the cleanup succeed, so a failed commit sends none of
                            // them.
                            notificationsToSend.append(ni);
                        }
                        // History events consumed by the deleted activity are collected so they
                        // can be marked below.
                        for (int k = 0; k < hs.length; k++) {
                            if (hs[k].consumerId == aisOld.activityInstanceId) {
                                deletedHistoryEventIds.append(new Long(hs[k].historyId));
                            }
                        }
                    }

                } // end (while)actInstsOldEnum.hasMoreElements())

                // Send Modify notifications for modified activities
                if (pes.modifiedActivityId.length > 0) {
                    for (int i = 0; i < pes.modifiedActivityId.length; i++) {

                        Enumeration actInstsEnum = txn.activities.elements();
                        while (actInstsEnum.hasMoreElements()) {
                            ActivityInstanceStruct ais = (ActivityInstanceStruct) actInstsEnum.nextElement();
                            // modifiedActivityId is matched against the definition id, so every
                            // instance of a modified activity definition is relabelled.
                            if (pes.modifiedActivityId[i] != ais.activityDefinitionId){
                                continue;
                            }
                            // this a modified activity, and the activityInstance struct
                            // now has wrong label information
                            if (pes.procDefStruct != null) {
                                for (int act = 0; act < pes.procDefStruct.activityDefinitions.length; act++) {
                                    if (pes.procDefStruct.activityDefinitions[act].activityDefinitionId == ais.activityDefinitionId) {
                                        ais.activityLabel = pes.procDefStruct.activityDefinitions[act].label;
                                        break;
                                    }
                                }
                            }
                            if ((responsibles = dbConnection.getActivityResponsibles(ais.activityInstanceId)) == null) {
                                throw new ServerOperationFailed(10514, "Activities Responsible");
                            }
                            WorkItemStruct wis = null;
                            for (int j = 0; j < responsibles.length; j++) {

                                wis = dbConnection.getWorkItem(ais.activityInstanceId, responsibles[j]);
                                wis.label = ais.activityLabel;
                                dbConnection.updateWorkItem(wis);

                                /** Alert Web BE that this workItem has been modified */
                                ni = new NotificationInfo();
                                nd = new WINotificationData();
                                nd.eventType = NotificationTypeEnum.Modify.value();
                                nd.eventClass = NotificationClassEnum.WorkItem.value();
                                nd.activityInstanceId = ais.activityInstanceId;
                                nd.processInstanceId = ais.processInstanceId;
                                nd.activityLabel = ais.activityLabel;
                                nd.processInstanceLabel = txn.procInstStruct.label;
                                nd.processInstanceTitle = txn.procInstStruct.title;
                                nd.workItemId = wis.workItemId;
                                nd.timeStamp = wis.createdTime;
                                nd.responsible = responsibles[j];
                                nd.priority = txn.procInstStruct.priority;
                                ni.data = nd;
                                ni.serializedData = new byte[0];
                                try {
                                    ni.serializedData = WINotificationData.convertToByteArray(nd);
                                } catch (IOException io) {
                                    throw new ServerOperationFailed(10068, io);
                                }
                                notificationsToSend.append(ni);
                            }
                        }
                    }
                }

                // 1 commits the changes into the current definition. 2 creates a new definition
                // and migrates this instance's timers and dataset to it. Any other value leaves
                // the definition untouched.
                switch (pes.ProcDefModificationState) {
                    case 1:
                        procDef.commit(pes.procDefStruct, clientContext);
                        break;
                    case 2:
                        dbConnection.createProcessDefinition(pes.procDefStruct);
                        // Since a new process was created, all "timedEvents" for running process will have old ids.
						// need to look up these Ids in pes.timerIdMap and fix the timerDefinitionId in the timedEvent
                        // and its corresponding timerInstance
                        Enumeration timerInstances = this.svcs.te.getAllTimedEvents();
                        TimedEvent te = null;
                        TimerInstanceStruct tis = null;
                        Long newIdLongObject = null;
                        if (timerInstances != null) {
                        	while (timerInstances.hasMoreElements()) {
                        		te = (TimedEvent) timerInstances.nextElement();
                        		if (te.processInstanceId == procInstId) {

                        			// ensure that deleted timerInstances are not getting touched

                        			Enumeration enumeration = deletedTimerInstanceQueue.elements();
                        			boolean found = false;
                        			while (enumeration.hasMoreElements()) {
                        				if (te.timerInstanceId == (((TimedEvent) enumeration.nextElement()).timerInstanceId)) {
                        					found = true;
                        					break;
                        				}
                        			}
                        			if (found) {
                        				continue;
                        			}

                        			tis = dbConnection.getTimerInstance(te.timerInstanceId);
                        			// Both activity timers and process timers map the old
                        			// definition id through timerIdMap, and a missing mapping
                        			// aborts the whole commit. Activity timers also follow the
                        			// chain: with {10→20, 20→30}, old id 10 resolves to 30,
                        			// because the lookup of 30 returns null.
                        			if (te.producerType != WFElement.METATYPE_PROCESS) {
                        				newIdLongObject = (Long) pes.timerIdMap.get(new Long(tis.timerDefinitionId));
                        				if (newIdLongObject == null) {
                        					throw new ServerOperationFailed(10432, "Could not find new id for activity timer  oldId = " + tis.timerDefinitionId);
                        				}

                        				// chase the new timer and if necessary alter newId

                        				Long tmpIdLong = newIdLongObject;
                        				while (tmpIdLong != null) {
                        					tmpIdLong = (Long) pes.timerIdMap.get(newIdLongObject);
                        					if (tmpIdLong != null) {
                        						newIdLongObject = tmpIdLong;
                        					}
                        				}

                        				tis.timerDefinitionId = newIdLongObject.longValue();
                        			} else {
                        				newIdLongObject = (Long) pes.timerIdMap.get(new Long(tis.timerDefinitionId));
                        				if (newIdLongObject == null) {
                        					throw new ServerOperationFailed(10432, "Could not find new id for process timer  oldId = " + tis.timerDefinitionId);
                        				}
                        				tis.timerDefinitionId = newIdLongObject.longValue();
                        			}
                        			dbConnection.updateTimerInstance(tis);
                        			// The in-memory timed event is kept in step with the updated
                        			// DB row.
                        			te.timerDefinitionId = tis.timerDefinitionId;
                        		}
                        	}
                        }
                        // DataSet of the new PD is created
                        DataSetValues dsv = new DataSetValues(pes.procDefStruct.processDefinitionId, "ProcessDefinition");
                        if (pes.procDefStruct.dataset != null) {
                            // This is where the Process Definition is instantiated with default values
                            // of the parameters that were defined
                            NameValueSet nvs = new NameValueSet();
                            for (int i = 0; i < pes.procDefStruct.dataset.elements.length; i++) {
                                nvs.add(pes.procDefStruct.dataset.elements[i].name, pes.procDefStruct.dataset.elements[i].value, pes.procDefStruct.dataset.elements[i].type);
                            }
                            dsv.nvset  = nvs;
                            pes.procDefStruct.dataset.definitionId = pes.procDefStruct.processDefinitionId;
                        }
                        String xmlDataSetVal = DataSetValues.convertToXML(dsv);
                        dbConnection.createDataSetDefinitionValues(pes.procDefStruct.processDefinitionId, xmlDataSetVal);

                        // The instance switches to the definition id sent in pes.procInstStruct.
                        txn.procInstStruct.processDefinitionId = pes.procInstStruct.processDefinitionId;
                        break;
                }

                // chk if any activity was changed to active/completed, and take action
                if (pes.actDeactState != null && pes.actDeactState.length > 0) {
                    for (int i = 0; i < pes.actDeactState.length; i++) {
                        TWFEvent evt = new TWFEvent();
                        evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
                        evt.eventCode = pes.actDeactState[i].state;
                        evt.eventData = WFElement.DEFAULT_BINARY_DATA;
                        evt.timeStamp = System.currentTimeMillis();
                        evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
                        evt.isHandled = 0;
                        evt.producerType = WFElement.METATYPE_PROCESS;
                        evt.producerId = procInstId;
                        evt.consumerType = WFElement.METATYPE_ACTIVITY;
                        evt.consumerId = pes.actDeactState[i].actInstId;
                        evt.processInstanceId = procInstId;
                        evt.eventType = pes.actDeactState[i].eventType;

                        evt.updateDBObj();
                        newEditEventsQueue.append(evt);
                    }
                }

                if (newEditEventsQueue.size() > 0) {
                    // handle these edit activation/deactivation events now
                    ProcessType procType = null;
                    // The process type comes from pes.procDefStruct, so procDefStruct must be
                    // non-null whenever actDeactState has entries.
                    if ((procType = svcs.fe.getProcessTypeObject(pes.procDefStruct.processTypeId)) == null) {
                        throw new ServerOperationFailed(10011, "Could not get process Type object");
                    }
                    procType.handleEditEvents(procInstId, newEditEventsQueue, (ProcessInstanceTxn) txn, dbConnection);
                }

                TimedEvent tEvt  = null;
                // Deleted timers are removed from the timer service and marked in the DB, and the
                // queue is emptied.
                while (deletedTimerInstanceQueue.size() != 0) {
                    tEvt = (TimedEvent) deletedTimerInstanceQueue.remove();
                    svcs.te.removeEvent(tEvt);
                    dbConnection.updatePFisHandled(DbObjectTypeEnum.TimerInstance, tEvt.timerInstanceId, 2);
                }

                if (deletedHistoryEventIds.size() > 0) {

                    // mark all history events in this ProcessEventBucket
                    // which are delete marked.

                    ProcessEventBucket peb = null;
                    if ((peb = (ProcessEventBucket) svcs.fe.bucketTable.get(
                        new Long(procInstId)))
                        == null) {
                        throw new ServerOperationFailed(10435, "Event bucket not found for process instance");
                    }
                    Enumeration enumeration = null;
                    boolean found = false;

                    int qSize = peb.evtQueue.size();
                    TWFEvent event = null;

                    // This rotates the queue exactly once: qSize removals, with survivors appended
                    // back in their original order. Matched events are dropped from the bucket and
                    // marked in the DB.
                    for (int i = 0; i < qSize; i++) {

                        event = (TWFEvent) peb.evtQueue.remove();

                        enumeration = deletedHistoryEventIds.elements();
                        found = false;
                        while (enumeration.hasMoreElements()) {
                            if (event.historyId == ((Long) enumeration.nextElement()).longValue()) {
                                found = true;
                            }
                        }
                        if (!found) {
                            peb.evtQueue.append(event);
                        }
                        else {
                            dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, 2);
                        }
                    }
                }

                // The DB history is also marked, which covers deleted events that are no longer in
                // the in-memory bucket.
                if (deletedHistoryEventIds != null && deletedHistoryEventIds.size() > 0) {
                    // read all events from DB and check whether their id is in the delete queue
                    HistoryStruct[] history = dbConnection.getProcessHistory(procInstId);
                    if (history != null && history.length > 0) {
                        Enumeration enumeration = deletedHistoryEventIds.elements();
                        if (enumeration != null && enumeration.hasMoreElements()) {
                            for (int i = 0; i < history.length; i++) {
                                enumeration = deletedHistoryEventIds.elements();
                                while (enumeration.hasMoreElements()) {
                                    if (history[i].historyId == ((Long) enumeration.nextElement()).longValue()) {
                                        dbConnection.updatePFisHandled(DbObjectTypeEnum.History, history[i].historyId, 2);
                                    }
                                }
                            }
                        }
                    }
                }

 
                
				// save an event in the history to say that the edit
				// was successfully committed.

				TWFEvent evt = new TWFEvent();
				evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
                // This event records the committed edit.
                evt.eventType = "__CommitEdit";
				evt.eventCode = 0;
				evt.eventData = WFElement.DEFAULT_BINARY_DATA;
				evt.timeStamp = new Date().getTime();
				evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
				evt.isHandled = 4;
				evt.producerType = WFElement.METATYPE_PROCESS;
				evt.producerId = procInstId;
				evt.consumerType = WFElement.METATYPE_PROCESS;
				evt.consumerId = procInstId;
				evt.processInstanceId = procInstId;     

				evt.updateDBObj();

				// A failure to write this history row is only logged and does not abort the
				// commit.
				try {
					dbConnection.createHistory(evt.getDBObj());
				} catch (DbOperationFailed dbExp) {
					dLog.prn(0, "Failed to Update yhe History for: " + evt.consumerType);
				}

                // After this point the DB changes are final, but a cleanup error in finally can
                // still throw 10434.
                dbConnection.commitTransaction();
                
               
                
                
                //For sending adDefs to Analytics-Server after the successfully commit changes to DB.
                if(SystemEnvironment.vAnalyticsServerName!=null && !SystemEnvironment.vAnalyticsServerName.equalsIgnoreCase("")){
                	// fetch only Completed Activity to Log.
                	if(procDef.getAllDetails().state == 1 ){
	                	for(int i=0;i<adDefs.size();i++){
	                		afterEditVMEvents(procDef,adDefs.elementAt(i),clientContext);
	                	}
	                	afterEditVMEvents(procDef,null,clientContext);
                	}
                }
                
                // procDef is reloaded so that it refers to the newly created definition.
                if (pes.ProcDefModificationState == 2) {
                    procDef = (TWFProcessDefinition) svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, pes.procDefStruct.processDefinitionId, null);
                }

                ac.commitEdit(clientContext);

            }

        } catch (Exception e) {

            commitFailed = true;
            ServerOperationFailed sof = new ServerOperationFailed(10038, e);
            dLog.prn(0, "commit: " + sof);
            // A ServerOperationFailed is rethrown unchanged; any other exception is wrapped as
            // 10038.
            if (e instanceof ServerOperationFailed) {
                throw(ServerOperationFailed)e;
            } else {
                throw sof;
            }

        } finally {

        	// Each cleanup step has its own try so a failure in one does not skip the rest. Any
        	// collected error is thrown as 10434, and an exception thrown here replaces the one
        	// from the try block.
        	StringBuffer errString = new StringBuffer();
        	try {
        		if (commitFailed) {
        	        cancel(clientContext, true);
        			if (dbConnection != null) {
        				dbConnection.rollbackTransaction();
        			}
        		}
        	} catch (Exception e) {
        		errString.append(e);
        	}

        	try {
        		if (dbConnection != null) {
        			ServerEnvServices.dbAdapter.releaseConnection(dbConnection);
        			dbConnection = null;
        		}
        	} catch (Exception e) {
        		errString.append(e);
        	}

        	try {
            	// The lock is released here only when the commit failed. On success the edit lock
            	// is handled by ac.commitEdit.
            	if (commitFailed && !lockReleased) {
            		ac.unlockForEdit();
            		lockReleased = true;
            	}
        	} catch (Exception e) {
        		errString.append(e);
        	}

        	if (errString.toString().length() > 0) {
        		dLog.prn(0, "commit: "+errString.toString());
        		throw new ServerOperationFailed(10434, errString.toString());
        	}
        }

        txn = null;
        // The read txn supplies the committed state used for the notifications below.
        if ((txn = (ProcessInstanceTxn) ac.getTxnForReadOp(clientContext)) == null) {
            ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        newEditEventsQueue = null;
        deletedTimerInstanceQueue = null;

        modifiedActivities = null;
        deletedHistoryEventIds = null;

        // Now send notificaions to UE
        NotificationInfo ni = null;
        //Send all activity notifications during edit after updating DB .
        while (notificationsToSend.size() != 0) {
            ni = (NotificationInfo) notificationsToSend.remove();
            svcs.nm.push(ni);
        }

        // Notification: NotificationTypeEnum.Modify Class SequenceID
        NotificationInfo sni = new NotificationInfo();
        SQNotificationData snd = new SQNotificationData();
        snd.eventType = NotificationTypeEnum.Modify.value();
        snd.eventClass = NotificationClassEnum.SequenceId.value();
        snd.procInstId = procInstId;
        snd.sequenceId = txn.procInstStruct.sequenceId;
        snd.objectType = NotificationClassEnum.ProcessInstance.value();
        sni.data = snd;
        sni.serializedData = new byte[0];
        try {
            sni.serializedData = SQNotificationData.convertToByteArray(snd);
        } catch (IOException ioExp) {
            ServerOperationFailed exp = new ServerOperationFailed(10068, ioExp);
            dLog.prn(0, "commit: " + exp);
            throw exp;
        }
        svcs.nm.push(sni);


        // Notification: NotificationTypeEnum.Modify Class ProcessInstance
        ni = new NotificationInfo();
        PINotificationData nd = new PINotificationData();
        nd.eventType = NotificationTypeEnum.Modify.value();
        nd.eventClass = NotificationClassEnum.ProcessInstance.value();
        nd.procInstId = procInstId;
        nd.procInstLabel = txn.procInstStruct.label;
        nd.procInstOwner = txn.commaSeparatedOwners;
        nd.procInstState = txn.procInstStruct.state;
        nd.procInstInitiator = txn.procInstStruct.initiator;
        nd.priority = txn.procInstStruct.priority;
        ni.data = nd;
        ni.serializedData = new byte[0];
        try {
            ni.serializedData = PINotificationData.convertToByteArray(nd);
        } catch (IOException io) {
            ServerOperationFailed sof = new ServerOperationFailed(10068, io);
            dLog.prn(0, "commit: " + sof);
            throw sof;
        }

        svcs.nm.push(ni);

        return txn.procInstStruct;
    }

}
