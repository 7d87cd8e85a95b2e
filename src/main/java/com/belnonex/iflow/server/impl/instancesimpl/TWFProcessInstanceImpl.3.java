package com.belnonex.iflow.server.impl.instancesimpl;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.MapElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.definitionsimpl.ProcessDefinitionTxn;
import com.belnonex.iflow.server.impl.metamodel.EventSet;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;
import com.belnonex.iflow.server.impl.metamodel.WFElement;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ActivityInfo;
import com.belnonex.iflow.server.impl.serverimpl.ObjectIDFactory;
import com.belnonex.iflow.server.impl.serverimpl.TWFElement;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;
import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class TWFProcessInstanceImpl implements TWFProcessInstance, TWFElement, Serializable
{
	/** Services */
    private transient ServerEnvServices svcs;

    /** Members */
    private TWFProcessDefinition procDef;
    private long procInstId;
    private DebugLog dLog;
    private ObjectIDFactory dbObjectIDFactory;
    
    private PIAccessController ac;




    public synchronized long subProcessWorkItem(long subProcDefId, long actInstId, MapElement[] dataMap, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
		if (DebugLog.TRACE_INF) dLog.prn("subProcessWorkItem(subProcDefId = "+subProcDefId+", actInstId = "+actInstId+" )");

		long retValue=0;
		
		String name = null; 
		name = svcs.au.getClientLoginNameFromContext(clientContext);

        String[] names = null;

        names = getActivityAssignees(actInstId);

        DbConnection dbConnection = null;
        boolean transactionIsOn = false;
        TWFEvent evt = null;
        EventSet enactmentResult = null;

		ac.lockForEdit(clientContext, "subProcessWorkItem");
    	try 
    	{    		
    		//assignee check
    		int i=0;
    		for (i = 0; i < names.length && !(names[i].equalsIgnoreCase(name)); i++) 
    		{}
    		if (i >= names.length) 
    			throw new ServerOperationFailed(10550, "user is not part of Assignees");

    		TWFProcessInstance subProcInst = null;
            WorkItemStruct newWi = null;
            
    		dbConnection = ServerEnvServices.dbAdapter.getConnection();
            newWi = dbConnection.getWorkItem(actInstId, svcs.au.getClientLoginNameFromContext(clientContext));
            if (newWi != null &&
                    SystemEnvironment.vTWFServerAcceptRequired && newWi.state != WorkItemStatesEnum.Accepted.value())
    			throw new ServerOperationFailed(10516, "not Accepted");
            if (newWi == null)
                throw new ServerOperationFailed(10517, "not found");
            newWi = null;

    		ProcessInstanceTxn txn = null;
    		if(ac.isLockedForEdit())
        		txn = (ProcessInstanceTxn)ac.getTxnForWriteOp(clientContext);    		
    		else
        		txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext);
    		if (txn == null)
    			throw new ServerOperationFailed(10005, svcs.au.getClientLoginNameFromContext(clientContext));

			//check the activity instance
			ActivityInstanceStruct actInst = (ActivityInstanceStruct)txn.activities.get(new Long(actInstId));
            if (actInst.typeId == 10L) {
                throw new ServerOperationFailed(10607, String.valueOf(actInstId));
            }
            if (actInst.state != 3) {
                throw new ServerOperationFailed(10518, String.valueOf(actInstId));
            }

			TWFProcessDefinition subProcDef = null;
			subProcDef  = TransportFactory.createProcessDefinition(null,  0, null, subProcDefId, null);  
    		
    		//need datamap
  			
  			DataMapping map = null;			
  			Vector vec = new Vector();

  			for (i = 0; i < dataMap.length; i++) 
  			{
  				DataMappingElement mapElement = new DataMappingElement();
  				mapElement.sourceDataSetElementName = dataMap[i].sourceDataSetElementName;
  				mapElement.fromSource = dataMap[i].fromSource;      
  				mapElement.targetDataSetElementName = dataMap[i].targetDataSetElementName;
  				mapElement.fromTarget = dataMap[i].fromTarget;
  				vec.addElement(mapElement);
  			}
  			map = new DataMapping(vec);
		
			// Resolve the data to pass to the sub process
			
			NameValueStruct [] avlList=null, attachmentList=null;
			
			avlList=resolveDataMapping(map, this, subProcDef, true);
			
		
    		ValueElement ve = new ValueElement();
    		ve.value = Long.toString(txn.procInstStruct.processInstanceId);
    		ve.type = 4;
    		
    		ProcessInstanceAVLElement[] procInstAvl=new ProcessInstanceAVLElement[2];
    		
    		ProcessInstanceAVLElement procInstAvlElement = new ProcessInstanceAVLElement();
    		procInstAvlElement.fieldId = ProcessInstanceFieldsEnum.ParentId;
    		procInstAvlElement.ve = ve;
    		procInstAvl[0]=procInstAvlElement;
    		
    		ValueElement ve1 = new ValueElement();
    		ve1.value = svcs.au.getClientLoginNameFromContext(clientContext);
    		ve1.type = 1;
    		
    		ProcessInstanceAVLElement procInstAvlElement1 = new ProcessInstanceAVLElement();
    		procInstAvlElement1.fieldId = ProcessInstanceFieldsEnum.Initiator;
    		procInstAvlElement1.ve = ve1;
    		procInstAvl[1]=procInstAvlElement1;
    		
    		subProcInst = null;
    		subProcInst = subProcDef.createProcessWithData(procInstAvl,avlList,attachmentList, clientContext);
			
    		//connect parent activity with sub process. Make the sub process id as sub process id for the activity
			dbConnection.updatePFSubProcId(DbObjectTypeEnum.ActivityInstance, actInstId, subProcInst.getTWFElementId());
    	for (i = 0;  i < txn.procInstStruct.activities.length;  i++)
{
  if (txn.procInstStruct.activities[i].activityInstanceId == actInstId)
  {
    txn.procInstStruct.activities[i].subProcessInstanceId = subProcInst.getTWFElementId();
    break;
  }
}

			actInst.subProcessInstanceId = subProcInst.getTWFElementId();
			subProcInst.start(clientContext);

			evt = new TWFEvent();
			evt.historyId = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
			evt.eventType = new StringBuffer().append("Create-Sub-Process:").append (actInst.subProcessInstanceId).toString();
			evt.eventCode = HistoryEventCodeEnum.CreateSubProcess.value();
			evt.eventData = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = new Date().getTime();
			evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
			evt.isHandled = 4;
			evt.producerType = WFElement.METATYPE_PROCESS;
			evt.producerId = txn.procInstStruct.processInstanceId;
			evt.consumerType = WFElement.METATYPE_ACTIVITY;
			evt.consumerId = actInst.activityInstanceId;
			evt.processInstanceId = txn.procInstStruct.processInstanceId;
			evt.updateDBObj();
	
			dbConnection.createHistory(evt.getDBObj());
			
			if(txn.PIPD.processInfo==null) 
				txn.PIPD.processInfo=new Hashtable();
			
            ActivityInfo actInfo = null;
            actInfo = (ActivityInfo)txn.PIPD.processInfo.get(new Long(actInstId));
			if(actInfo!=null)
			{
				actInfo.dataMap=map;
			}
			else	
				actInfo=new ActivityInfo(actInstId, null,null, map);
				
			txn.PIPD.processInfo.put(new Long(actInstId),actInfo);
			
			ProcessType procType = null;
			ProcessDefinitionTxn procDefTxn = null;
			procDefTxn =(ProcessDefinitionTxn)procDef.getTxnForReadOp(clientContext);
			
			if((procType=svcs.fe.getProcessTypeObject(procDefTxn.procDefStruct.processTypeId))==null)
				throw new ServerOperationFailed(10012, "Could not get ProcessTypeObject");

			evt = new TWFEvent();
			evt.historyId = dbObjectIDFactory.getDBObjectID(DbObjectTypeEnum.History);
			evt.eventType = "__SubProcessEvent";
			evt.eventCode = 0;
			evt.eventData = WFElement.DEFAULT_BINARY_DATA;
			evt.timeStamp = new Date().getTime();
			evt.responsible = svcs.au.getClientLoginNameFromContext(clientContext);
			evt.isHandled = 0;
			evt.producerType = WFElement.METATYPE_PROCESS;
			evt.producerId = procInstId;
			evt.consumerType = WFElement.METATYPE_ACTIVITY;
			evt.consumerId = actInstId;
			evt.processInstanceId = procInstId;
			evt.updateDBObj();
			ac.addToEventIdQueue(evt.historyId);

			dbConnection.createHistory(evt.getDBObj());
            dbConnection.beginTransaction();
            transactionIsOn = true;
			enactmentResult = procType.handleEvent(evt, dbConnection);
            dbConnection.commitTransaction();
            transactionIsOn = false;
            retValue=subProcInst.getTWFElementId();
		}
		catch (Exception e) 
		{
            if (dbConnection != null && transactionIsOn) {
                try {
                    dLog.prn(0, "subProcessWorkitem: rolling back for " + e);
                    dbConnection.rollbackTransaction();
                } catch (Exception e1) {
                    dLog.prn(0, "subProcessWorkitem: " + e1);
                }
            }

            /* move event to error state */
            if (evt != null && dbConnection != null) {
                markEventWithError(evt, e.getMessage(), dbConnection);
            }

            ServerOperationFailed sof = new ServerOperationFailed(10517, e);
            dLog.prn(0, "subProcessWorkItem: " + sof);
            if (e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed) e;
            }
            throw sof;
		}
		finally
		{
	        cleanUpDBConnection(dbConnection, "subProcessWorkItem");
			if(ac.isLockedForEdit())
				ac.unlockForEdit(clientContext);
			post(enactmentResult);
		}
		
		return retValue;
    }





    public void setProcessDataSetElements(
                             NameValueStruct [] attributeValueList,
                             String clientContext
                           ) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) {
            dLog.prn("setProcessDataSetElements(attributeVauleList, clientContext)");
        }
        setProcessDataSetElements(attributeValueList, clientContext, false);
    }



    private void setProcessDataSetElements(
                             NameValueStruct [] attributeValueList,
                             String clientContext, boolean isServerRequest
                           ) throws java.rmi.RemoteException, ServerOperationFailed
    {
		if (DebugLog.TRACE_INF) dLog.prn("setProcessDataSetElements()");

		if(ac.unLockedForEdit())
		{
			ServerOperationFailed sof = new ServerOperationFailed(10199, "setProcessDataSetElements");
		    dLog.prn(0, "setProcessDataSetElements: " + sof);
			throw sof;
		}
		ProcessInstanceTxn txn = null;
        if (!isServerRequest) {
            if (ac.isLockedForEdit()) {
                txn = (ProcessInstanceTxn) ac.getTxnForWriteOp();
            } else {
                txn = (ProcessInstanceTxn) ac.getTxnForEnactment(clientContext);
            }
        } else {
             txn = (ProcessInstanceTxn) ac.getTxnForWriteOp();
        }
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
		    dLog.prn(0, "setProcessDataSetElements: " + sof);
			throw sof;
		}

		for(int i=0; i<attributeValueList.length; i++)
		{
            NameValueStruct nv = txn.dataItemValues.get(attributeValueList[i].name);
            if (nv.ve.type != attributeValueList[i].ve.type)
			{
				ServerOperationFailed sof = new ServerOperationFailed(10045, "TYPE mismatch : Original type = "+nv.ve.type+", att type = "+attributeValueList[i].ve.type);
			    dLog.prn(0, "setProcessDataSetElements: " + sof);
				throw sof;
			}
			new String(attributeValueList[i].ve.value);

			txn.dataItemValues.modify(attributeValueList[i].name, attributeValueList[i].ve.value);
		}
		txn.dataSetModified = true;
	}


    public String getOneProcessDataSetElement(String attribName) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("getOneProcessDataSetElement("+attribName+")");

        NameValueStruct nv = null;

        ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForEnactment();
        if(txn == null)
        {
			ServerOperationFailed sof = new ServerOperationFailed(10005);
		    dLog.prn(0, "getOneProcessDataSetElement: " + sof);
			throw sof;
        }
		nv = txn.dataItemValues.get(attribName);
        return nv.ve.value;

	}


	/**
     * Get attachments
     * @return Attachment name/file path pairs
     */
    public NameValueStruct [] getAttachments(String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("getAttachments()");

		ProcessInstanceTxn txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext);
		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
		    dLog.prn(0, "getAttachments: " + sof);
			throw sof;
		}

		NameValueStruct[] nvs=null;

		if(txn.PIPD.attachments != null)
            nvs = txn.PIPD.attachments.getAll();
       	else
            nvs = new NameValueStruct[0];

        return nvs;
    }


	/**
     * Add attachment
     * @param attachmentName Identifies attachment
     * @param attachmentPath Full attachment path to file
     */
    public void addAttachment(String attachmentName, String attachmentPath, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
		if (DebugLog.TRACE_INF) dLog.prn("addAttachment()");

		if(ac.unLockedForEdit())
		{
			ServerOperationFailed sof = new ServerOperationFailed(10199, "addAttachment");
		    dLog.prn(0, "addAttachment: " + sof);
			throw sof;
		}
		ProcessInstanceTxn txn = null;
		if(ac.isLockedForEdit())
			txn = (ProcessInstanceTxn)ac.getTxnForWriteOp();
		else
			txn = (ProcessInstanceTxn)ac.getTxnForEnactment(clientContext);

		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
		    dLog.prn(0, "addAttachment: " + sof);
			throw sof;
		}

        txn.PIPD.attachments.add(attachmentName, attachmentPath, 1);
		txn.dataSetModified = true;
    }



	/**
     * Delete an attachment
     * @param attachmentName Attachment name (i.e. reference ID)
     */
    public void deleteAttachment(String attachmentName,String clientContext)
      throws java.rmi.RemoteException, ServerOperationFailed
    {
		if (DebugLog.TRACE_INF) dLog.prn("deleteAttachment()");

		if(ac.unLockedForEdit())
        {
			ServerOperationFailed sof = new ServerOperationFailed(10199, "deleteAttachment");
		    dLog.prn(0, "deleteAttachment: " + sof);
			throw sof;
		}
		ProcessInstanceTxn txn = null;
		if(ac.isLockedForEdit())
			txn = (ProcessInstanceTxn)ac.getTxnForWriteOp();
		else
			txn = (ProcessInstanceTxn)ac.getTxnForEnactment(clientContext);

		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
		    dLog.prn(0, "deleteAttachment: " + sof);
			throw sof;
		}

        txn.PIPD.attachments.delete(attachmentName);
		txn.dataSetModified = true;
    }



	/**
     * Modify attachment
     * @param attachmentName Identifies attachment
     * @param attachmentPath Full attachment path to file
     */
    public void modifyAttachment(String attachmentName, String attachmentPath, String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
		if (DebugLog.TRACE_INF) dLog.prn("modifyAttachment()");

		if(ac.unLockedForEdit())
		{
			ServerOperationFailed sof = new ServerOperationFailed(10199, "modifyAttachment");
		    dLog.prn(0, "modifyAttachment: " + sof);
			throw sof;
		}
		ProcessInstanceTxn txn = null;
		if(ac.isLockedForEdit())
			txn = (ProcessInstanceTxn)ac.getTxnForWriteOp();
		else
			txn = (ProcessInstanceTxn)ac.getTxnForEnactment(clientContext);

		if(txn == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10006);
		    dLog.prn(0, "modifyAttachment: " + sof);
			throw sof;
		}

        txn.PIPD.attachments.modify(attachmentName, attachmentPath, 1);
		txn.dataSetModified = true;
    }

	/**
     * Acquires exclusive access to the process instance for enactment.
     * The caller must be the owner, an accepted assignee or an admin user.
     * 
	 * @param clientContext the user CONTEXT
     * @return the sequence id of the process instance
     */
    public int editForEnactment(String clientContext) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("editForEnactment()"+ac.isLockedForEdit());

        return startEnactmentEdit(clientContext, false);
	}

    /**
     * Acquires exclusive access to the process instance for enactment.
     * For a remote request the user check is skipped.
     * 
	 * @param clientContext the user CONTEXT
     * @param remoteRequest whether the request comes from a remote connector
     */
    public void connectorEnactmentEdit(String clientContext, boolean remoteRequest) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("connectorEnactmentEdit()"+ac.isLockedForEdit());
        startEnactmentEdit(clientContext, remoteRequest);
    }

    private int startEnactmentEdit(String clientContext, boolean remoteRequest) throws java.rmi.RemoteException, ServerOperationFailed
    {
        if (DebugLog.TRACE_INF) dLog.prn("startEnactmentEdit()"+ac.isLockedForEdit());

        // check if current user is the owner, an accepted assignee or an admin
        String loginName = svcs.au.getClientLoginNameFromContext(clientContext);

        if( !remoteRequest && 
        	!isOwnerOrAcceptedAssignee(svcs.au.getClientLoginNameFromContext(clientContext))
            && !isAdminUser(loginName) )
        {
            ServerOperationFailed sof = new ServerOperationFailed(10505, svcs.au.getClientLoginNameFromContext(clientContext));
            dLog.prn(0, "startEnactmentEdit: " + sof);
            throw sof;
        }

        ac.lockForEdit(clientContext, "editForEnactment");

        // return the current sequence id
		ProcessInstanceTxn txn = null;
        if ((txn = (ProcessInstanceTxn)ac.getTxnForReadOp(clientContext)) == null)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10005);
            dLog.prn(0, "startEnactmentEdit: " + sof);
			throw sof;
		}
        return txn.procInstStruct.sequenceId;
    }


}
