/*
 * Enterprise-side JavaScript object that starts new process instances from a process definition.
 * It overrides the base definition lookup with LookupService. It also overrides the start step,
 * which runs under the "iflowTrigger" internal context from ActiveUsers. After a start, the
 * notifications and enactments queued on the definition go to every registered
 * TriggerFiredListener, followed by those queued on the new instance and its SQ notifications. The
 * constructor and the remaining jsFunction_ methods only delegate to JSProcessInstantiatorObject.
 */
package com.belnonex.iflow.serveree.impl.jsextension;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstantiatorObject;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredListener;
import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import com.belnonex.iflow.serveree.impl.serverimpl.ActiveUsers;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionER;
import com.belnonex.iflow.serveree.intf.ProcessDefinitionIntf;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceIntf;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

public class JSProcessInstantiatorObjectEE extends JSProcessInstantiatorObject{

	public String getClassName()
	{
		dLog.prn(2,"getClassName()");
		return "JSProcessInstantiatorObjectEE";
	}

	/**
	 * A ServerOperationFailed from the lookup is rethrown as is. Any other exception becomes code
	 * 10410 with the id as text. Only the generic error's message is logged here, not the caught
	 * exception's trace.
	 */
	protected BaseProcessDefinitionIntf locateProcessDefinition(long procDefId) throws ServerOperationFailed
	{
		dLog.prn(2,"locateProcessDefinition()");

		try
		{
			return LookupService.getProcessDefinition(procDefId);
		}
		catch (Exception e)
		{
			ServerOperationFailed sof = new ServerOperationFailed(10410, String.valueOf(procDefId));
			dLog.prn(0,"locateProcessInstance: " + sof.getMessage());

			//
			// Rethrow a ServerOperationFailed as is; anything else is
			// reported as the generic lookup failure.
			//
			if (e instanceof ServerOperationFailed)
				throw (ServerOperationFailed)e;
			else
				throw sof;
		}
	}

	/**
	 * Starts the instance with the process attribute list, UDA values and attachments. The
	 * "iflowTrigger" context is fetched once for the log line and again for the actual call.
	 */
	protected BaseProcessInstanceIntf startProcessWithData(BaseProcessDefinitionIntf pDef, ProcessInstanceAVLElement[] piavl,NameValueStruct[] udaAvl, NameValueStruct[] attachments) throws RemoteException, ServerOperationFailed {
		dLog.prn(2,"startProcessWithData()");
		dLog.prn(2,"startProcessWithData() - procDef is:" + pDef);
		dLog.prn(2,"startProcessWithData() - ServerEnvServices.au is:" + ServerEnvServices.au);
		dLog.prn(2,"startProcessWithData() - ServerEnvServices.au.getServerInternalContext is:" + ActiveUsers.getServerInternalContext("iflowTrigger"));
		// pDef and the returned instance must implement the EE interfaces, otherwise these casts
		// throw ClassCastException before any listener is notified.
		ProcessInstanceER pi = (ProcessInstanceER)pDef.startNewProcessWithData(piavl,udaAvl,attachments,ActiveUsers.getServerInternalContext("iflowTrigger"));
		ProcessDefinitionER pd = (ProcessDefinitionER) pDef;

    	// Definition events reach listeners before instance events. From the definition only
    	// notifications and enactments are sent, so the last two slots are null.
    	updateEventVector(((ProcessDefinitionIntf)pd).getNotificationsToPost(), ((ProcessDefinitionIntf)pd).getEnactmentsToPost(), null, null);

    	updateEventVector(((ProcessInstanceIntf)pi).getNotificationsToPost(), ((ProcessInstanceIntf)pi).getEnactmentsToPost(), null, ((ProcessInstanceIntf)pi).getSQNotificationsToPost());
		return pi;
	}

	/**
	 * These overrides only forward to JSProcessInstantiatorObject with the same arguments.
	 */
	public void jsConstructor(Double procDefId) throws Exception
    {
    	super.jsConstructor(procDefId);
    }

    public Double jsFunction_getProcDefId()
    {
        return super.jsFunction_getProcDefId();
    }

    public void jsFunction_setProcDef(String pdId) throws Exception
    {
        super.jsFunction_setProcDef(pdId);
    }

    public void jsFunction_startNewProcess() throws Exception
    {
    	super.jsFunction_startNewProcess();
    }

    //XXX TODO: This function is repeat in all EE JS Extentions.. either create JavaScriptObjectCommonEE and implement this functional there
    // 			or create a static method in LookupService
	private void updateEventVector (Vector ntfx, Vector enact, Vector vme, Vector sqntfx) {
		// Same routine as in JSProcessInstanceObjectEE: each listener in lstnrs gets the same four
		// vectors, in iteration order. Nothing happens when lstnrs is empty.
		if (lstnrs.size() > 0) {
			Iterator itr= lstnrs.iterator();
		    while(itr.hasNext()) {
				TriggerFiredListener lstnr = (TriggerFiredListener)itr.next();
				//add Notifications to TriggerFiredListener EventVector
				lstnr.updateEventVector(ntfx, enact, vme, sqntfx);
			}
		}
	}

}
