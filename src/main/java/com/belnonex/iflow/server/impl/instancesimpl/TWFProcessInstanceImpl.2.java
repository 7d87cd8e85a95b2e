package com.belnonex.iflow.server.impl.instancesimpl;

import com.belnonex.iflow.common.AsapUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbAdapter;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.metamodel.EventSet;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.VMEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class TWFProcessInstanceImpl
                implements TWFProcessInstance, TWFElement, Serializable {

    /**
     * Server environment services.
     */
    private transient ServerEnvServices svcs;

    /**
    * reference to the associated TWFProcessDefinition
    */
    private TWFProcessDefinition procDef;

    /**
    * ProcessInstanceId
    */
    private long                 procInstId;

    /**
    * dLog - DebugLog
    */
    private DebugLog             dLog;

    /**
    * Factory  for DBObject id's
    */
    private ObjectIDFactory       dbObjectIDFactory;

    /**
    * DbAdapter for database interactions
    */
    private transient DbAdapter       dbAdapter;

    /**
    * Access controller used for per-instance edit locking.
    */
    private PIAccessController ac;

    /**
     * Makes a choice. this routine moves the params to another method
     * but only after some basic checking
     */
    public void makeChoice(long workItemId, long arrowId, String clientContext, long duration)
    throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("makeChoice(" + "workItemId = "+ workItemId + ", arrowId = " + arrowId + " )" + this.ac.isLockedForEdit());

        DbConnection dbConnection = null;
        WorkItemStruct wis = null;
        EventSet enactmentResult = null;
        // lock This process instance to avoid others possibly editing it.
        this.ac.lockForEdit(clientContext,"makeChoice");

        try {

            // Connect to the database
            dbConnection = dbAdapter.getConnection();

            // Get the workitem struct for the specified workItemID
            wis = dbConnection.getWorkItemWIId(workItemId);

            // Check if there are any assignees on the activity instance
            int i = 0;
            String[] names=null;
            try {
                names = this.getActivityAssignees(wis.activityInstanceId);
                if (names==null || names.length == 0) {
                    ServerOperationFailed sof = new ServerOperationFailed(10437);
                    sof.setParam(0,"ActivityInstanceId = "+wis.activityInstanceId);
                    sof.setParam(1,"WorkItemID = "+workItemId);
                    sof.setParam(2,"no assignees");
                    throw sof;
                }
            } catch (Exception e) {
                ServerOperationFailed sof = new ServerOperationFailed(10437,e);
                sof.setParam(0,"ActivityInstanceId = "+wis.activityInstanceId);
                sof.setParam(1,"WorkItemID = "+workItemId);
                dLog.prn(0,"makeChoice: "+sof);
                if (e instanceof ServerOperationFailed)
                    throw (ServerOperationFailed) e;
                else
                    throw sof;
            }

            // Check if current user is the responsible for the workitem
            if (!wis.responsible.startsWith("@") && !wis.responsible.equalsIgnoreCase (svcs.au.getClientLoginNameFromContext(clientContext))) {
                // current user is NOT the responsible for the workitem
                ServerOperationFailed sof = new ServerOperationFailed(10000,svcs.au.getClientLoginNameFromContext(clientContext));
                throw sof;
            }

            // the current user must be in the assignment list
            for (i=0; i<names.length; i++) {
                // if we find current user in assignment list, break out of loop
                if (names[i].equalsIgnoreCase(svcs.au.getClientLoginNameFromContext(clientContext))) {
                    break;
                }
            }
            if (i >= names.length) {
                // current user is NOT in the assignment list of the activity
                ServerOperationFailed sof = new ServerOperationFailed(10000,svcs.au.getClientLoginNameFromContext(clientContext));
                dLog.prn(0,"makeChoice: "+sof);
                throw sof;
            }

            // release the DB Connection before making the choice
            if (dbConnection != null) {
                this.svcs.dbAdapter.releaseConnection(dbConnection);
                dbConnection = null;
            }
            enactmentResult = domakeChoice(workItemId, -1, arrowId, clientContext, duration);

        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10022,e);
            dLog.prn(0,"makeChoice: "+sof);
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        } finally {
            // if an exception occured dbConnection may still be open
            cleanUpDBConnection(dbConnection, "doMakeChoice");
            if (this.ac.isLockedForEdit()) {
                this.ac.unlockForEdit(clientContext);
            }

            // POST NEXT EVENTS
            post(enactmentResult);
        } // finally
    }

    /**
     * Makes a choice without the assignee checks of makeChoice.
     * When an activity instance id other than -1 is given, the event
     * records the caller together with the responsible user of the workitem.
     */
    public void connectormakeChoice(long workItemId, long activityInstanceId, long arrowId, String clientContext)
    throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("connectormakeChoice("+"workItemId = " + workItemId + ", arrowId = " + arrowId + ")" + this.ac.isLockedForEdit());

        EventSet enactmentResult = null;
        // lock This process instance to avoid others possibly editing it.
        this.ac.lockForEdit(clientContext,"connectormakeChoice");

        try {
            enactmentResult = domakeChoice(workItemId, activityInstanceId, arrowId, clientContext, -1);
        } finally {
            if (this.ac.isLockedForEdit()) {
                this.ac.unlockForEdit(clientContext);
            }
            // POST EVENTS
            post(enactmentResult);
        } // finally
    }


     /**
      * Completes the parent process's activity instance associated with a sub process.
      * The data items returned by the sub process are mapped back into the process
      * instance and a completion event is recorded and handled.
      *
      * @param niId activity instance id of the parent activity.
      * @param option completion option.
      * @param dataItemProperties data items returned by the sub process.
      * @param clientContext client specific data.
      * @exception RemoteException when something breaks on network communication
      * @exception ServerOperationFailed when the operation could not be perfomed
      */

    public void subProcessCompleted(
                    long niId,
                    String option,
                    Properties dataItemProperties,
                    String clientContext)
                throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("piSubProcessCompleted(activityInstanceId = " + niId + ", option = " + option + ")");
        EventSet enactmentResult = null;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;

        try {
            this.ac.lockForEdit(clientContext, "subProcessCompleted");

            ProcessInstanceTxn procInstTxn = (ProcessInstanceTxn)getTxnForEnactment();
            if (procInstTxn == null) {
                throw new ServerOperationFailed(10005);
            }

            // Retreive activity-struct
            ActivityInstanceStruct actInst = null;
            if ((actInst = (ActivityInstanceStruct) procInstTxn.activities.get(new Long(niId))) == null) {
                throw new ServerOperationFailed(10015,
                                                "activity Id: " + niId);
            }

            ActivityDefinitionStruct actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);

            // Get private data
            SubProcessPD privateData = null;
            DataMapping dataMap = null;
            if (actDef.privateData.length > 0) {
                privateData = (SubProcessPD) SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
                dataMap = privateData.getDataMapping();
            }

            java.util.Vector dataMapElemList = dataMap.getDataMappingElements();

            //
            //Loop over returned data items from subflow and populate local variable in piTxn.
            //
            String[] sourceNames = new String[dataMapElemList.size()];
            String[] targetNames = new String[dataMapElemList.size()];
            for ( int i=0; i<dataMapElemList.size(); i++) {
                sourceNames[i] = ((DataMappingElement)dataMapElemList.elementAt(i)).sourceDataSetElementName;
                targetNames[i] = ((DataMappingElement)dataMapElemList.elementAt(i)).targetDataSetElementName;
            }

            Vector temp = new Vector();
            NameValueStruct tempNvs=null;
            Enumeration returnedDataItems = dataItemProperties.keys();

            while (returnedDataItems.hasMoreElements()) {
                String dataItemName = (String)returnedDataItems.nextElement();
                if (dataItemName.startsWith("_custom"))
                {
                    // custom data items are taken over unchanged
                    tempNvs = new NameValueStruct();
                    tempNvs.name = dataItemName;
                    tempNvs.ve.value = (String)dataItemProperties.get(dataItemName);
                    temp.add(tempNvs);
                    continue;
                }
                for ( int j = 0; j<targetNames.length; j++) {
                    if (dataItemName.equals( targetNames[j] ) && ((DataMappingElement)dataMapElemList.elementAt(j)).fromTarget == true) {
                        tempNvs = new NameValueStruct();
                        tempNvs.name = sourceNames[j];
                        tempNvs.ve.value = (String)dataItemProperties.get( dataItemName );
                        // convert the XSD date value when the parent data item has value type 9
                        NameValueStruct piDataItem = procInstTxn.dataItemValues.get( sourceNames[j] );
                        if (piDataItem != null && piDataItem.ve.type == 9) {
                            tempNvs.ve.value = AsapUtils.convXsdDateToIflowDate( tempNvs.ve.value);
                        }

                        temp.add( tempNvs );
                    }
                }
            }

            for (int k = 0; k < temp.size(); k++) {
                NameValueStruct nvs = (NameValueStruct)temp.elementAt(k);
                // store the mapped value in the process instance
                procInstTxn.dataItemValues.modify( nvs.name, nvs.ve.value );
            }

            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
            evt.eventType = "__Complete:" + option;
            evt.eventCode = HistoryEventCodeEnum.MakeChoice.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new java.util.Date().getTime();
            evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = procInstTxn.procInstStruct.processInstanceId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = niId;
            evt.processInstanceId = procInstTxn.procInstStruct.processInstanceId;
            evt.updateDBObj();
            dbConnection = ServerEnvServices.dbAdapter.getConnection();
            dbConnection.createHistory(evt.getDBObj());

            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(clientContext);

            if ((procType = svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null)
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");

            dbConnection.beginTransaction();

            transactionIsOn = true;

            // Process the event.
            enactmentResult = procType.handleEvent(evt, dbConnection,true);

            dbConnection.commitTransaction();
            transactionIsOn = false;

        } // try
        catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0,"subProcessCompleted: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0,"subProcessCompleted: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            ServerOperationFailed sof = new ServerOperationFailed(10022, e);
            dLog.prn(0,"subProcessCompleted: " + sof);
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        } finally {
            // if an exception occured dbConnection may still be open
            cleanUpDBConnection(dbConnection, "subProcessCompleted");
            if (this.ac.isLockedForEdit()) {
                this.ac.unlockForEdit(clientContext);
            }

            // POST EVENTS
            post(enactmentResult);
        } // finally
    }

    /**
    * Performs the choice on the workitem within a database transaction.
    * The resulting events are returned; posting them is left to the caller.
    */
    private EventSet domakeChoice(
                    long workItemId,
                    long activityInstanceId,
                    long arrowId,
                    String clientContext,
                    long duration)
                throws RemoteException, ServerOperationFailed {
        if (DebugLog.TRACE_INF) dLog.prn("domakeChoice(" + "workItemId = " + workItemId + ", arrowId = " + arrowId + ")" + this.ac.isLockedForEdit());
        boolean isSuperUser = false;

        if (activityInstanceId != -1)
        {
            isSuperUser = true;
        }

        EventSet enactmentResult = null;

        WorkItemStruct wis = null;
        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;

        try {
            // Connect to the database
            dbConnection = dbAdapter.getConnection();

            // Get the workitemstruct
            wis = dbConnection.getWorkItemWIId(workItemId);

            // Throw exception if workitem is in a WaitingForSubProcess state
            if (wis.state == com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum.WaitingForSubProcess.value()) {
                throw new ServerOperationFailed(10515, "id: " + wis.workItemId);
            }

            // If the server requires workitems to be accepted, only state 8 is allowed;
            // otherwise states 8, 3 and 15 are allowed.
            if (SystemEnvironment.vTWFServerAcceptRequired) {
                if (wis.state != 8) {
                    throw new ServerOperationFailed(10502,
                                                    "State = " + WorkItemStatesEnum.from_int(wis.state).toString());
                }
            } else {
                if (wis.state != 8 &&
                                wis.state != 3 &&
                                wis.state != 15) {
                    throw new ServerOperationFailed(10502,
                                                    "State = " + WorkItemStatesEnum.from_int(wis.state).toString());
                }
            }

            ActivityInstanceStruct ais = null;

            // get the activity instance, throwing an exception if not in the right state
            ais = getActivityInstance(wis.activityInstanceId);
            if (ais.state != 3) {
                throw new ServerOperationFailed(10551,
                                                "Id " + wis.activityInstanceId + ", State = " +
                                                ActivityInstanceStatesEnum.from_int(ais.state).toString());

            }

            ProcessInstanceTxn txn = (ProcessInstanceTxn)this.ac.getTxnForWriteOp(clientContext);
            if (txn == null) {
                txn = (ProcessInstanceTxn)this.ac.getTxnForReadOp(clientContext);
            }
            if (txn == null) {
                throw new ServerOperationFailed(10005);
            }

            ArrowInstanceStruct arrowInst = (ArrowInstanceStruct)txn.arrows.get( new Long(arrowId) );
            if (arrowInst == null) {
                throw new ServerOperationFailed(10016,
                                                "Arrow instance ID: " + arrowId);
            }

            if (arrowInst.srcActivityInstanceId != wis.activityInstanceId) {
                throw new ServerOperationFailed(10020,
                                                "Arrow : " + arrowId + ", Activity: " + activityInstanceId);
            }
            ArrowDefinitionStruct arwDef = null;

            // Get arrow definition
            arwDef = procDef.getArrowDefinition(arrowInst.arrowDefinitionId);

            ProcessType procType = null;
            ProcessDefinitionTxn procDefTxn = null;
            procDefTxn = (ProcessDefinitionTxn) procDef.getTxnForReadOp(clientContext);
            if ((procType = this.svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId)) == null) {
                throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");
            }

            // Prepare and store making choice event

            evt = new TWFEvent();
            evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);

            String remoteUserName = "(" + wis.responsible + ")";
            evt.eventType = arwDef.label + ":" + wis.workItemId;
            evt.eventCode = HistoryEventCodeEnum.MakeChoice.value();
            evt.eventData = WFElement.DEFAULT_BINARY_DATA;
            evt.timeStamp = new java.util.Date().getTime();

            //Update History Table
            if (isSuperUser) {
                evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext) + remoteUserName;
            } else
                evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
            evt.isHandled = 0;
            evt.producerType = WFElement.METATYPE_PROCESS;
            evt.producerId = this.procInstId;
            evt.consumerType = WFElement.METATYPE_ACTIVITY;
            evt.consumerId = wis.activityInstanceId;
            evt.processInstanceId = this.procInstId;
            evt.updateDBObj();

            // With a duration, also record a StartWork event dated back by that duration
            if (duration > 0 && procDefTxn != null && procDefTxn.procDefStruct.state
                   == 1) {
                ActivityDefinitionStruct actDef = null;
                actDef = procDef.getActivityDefinition(ais.activityDefinitionId);

                TWFEvent evt1 = new TWFEvent();
                evt1.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
                evt1.eventType = "__StartWork:" + wis.workItemId;
                evt1.eventCode = HistoryEventCodeEnum.StartWork.value();
                evt1.eventData = WFElement.DEFAULT_BINARY_DATA;
                //subtrace the duration from the end time so we consume the duration
                evt1.timeStamp = new java.util.Date().getTime() - duration;

                evt1.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
                evt1.isHandled = 6;
                evt1.producerType = WFElement.METATYPE_PROCESS;
                evt1.producerId = this.procInstId;
                evt1.consumerType = WFElement.METATYPE_ACTIVITY;
                evt1.consumerId = wis.activityInstanceId;
                evt1.processInstanceId = this.procInstId;
                evt1.updateDBObj();

                //Update History Table
                dbConnection.createHistory(evt1.getDBObj());
                if (SystemEnvironment.vAnalyticsServerName != null) {
                    AVLElement[] udas = procType.getExposedFields(this, this.procDef);
                    long pdId = this.procDef.getTWFElementId();
                    VMEvent cvEvent = procType.createVMEvent(evt1, udas, pdId, actDef);
                    if (cvEvent != null)
                        this.svcs.fe.postVMEvent(cvEvent);

                } // if

            }

            dbConnection.createHistory(evt.getDBObj());

            // begin the transaction.
            dbConnection.beginTransaction();
            transactionIsOn = true;

            // Process the event. 
            enactmentResult = procType.handleEvent( evt, dbConnection );
            dbConnection.commitTransaction();
            transactionIsOn = false;

        } catch (Exception e) {
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0,"doMakeChoice: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception ex) {
                    dLog.prn(0,"doMakeChoice: " + ex);
                }
            }
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }
            ServerOperationFailed sof = new ServerOperationFailed(10022, e);
            dLog.prn(0,"domakeChoice: " + sof);
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw sof;
        } finally {
            // if an exception occured dbConnection may still be open
            cleanUpDBConnection(dbConnection, "doMakeChoice");
        } // finally
        return enactmentResult;
    } //doMakeChoice

}
