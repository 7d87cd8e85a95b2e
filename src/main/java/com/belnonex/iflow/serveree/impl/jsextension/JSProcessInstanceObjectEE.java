/*
 * Enterprise-side JavaScript object for one process instance. It extends JSProcessInstanceObject
 * and overrides its protected lookups: instances through LookupService, element queries through
 * LookupService, internal contexts through ActiveUsers, and column names through
 * IdlEnumToDBFieldName. The jsFunction_ methods pass straight to the base class. makeChoice also
 * sends the notifications, enactments and SQ notifications queued on the instance in procInst to
 * every registered TriggerFiredListener. Lookup failures surface as ServerOperationFailed.
 */
package com.belnonex.iflow.serveree.impl.jsextension;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.jsextension.JSProcessInstanceObject;
import com.belnonex.iflow.server.impl.serverimpl.TriggerFiredListener;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.serveree.impl.serverimpl.ActiveUsers;
import com.belnonex.iflow.serveree.impl.serverimpl.IdlEnumToDBFieldName;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.ProcessInstanceIntf;

import java.util.Iterator;
import java.util.Vector;

public class JSProcessInstanceObjectEE extends JSProcessInstanceObject	{
	
	public String getClassName()
	{
		dLog.prn(2,"getClassName()");
		return "JSProcessInstanceObjectEE";
	}
	/**
	 * Resolves the id through LookupService. A ServerOperationFailed from the lookup is rethrown
	 * unchanged, so its own code is kept. Any other exception becomes code 10409 carrying the id.
	 * The generic error is built and logged at level 0 in both cases, together with the original
	 * exception's trace.
	 */
	protected BaseProcessInstanceIntf locateProcessInstance(long processInstanceId) throws ServerOperationFailed	{
		dLog.prn(2,"locateProcessInstance()");
		try
		{
			return LookupService.getProcessInstance(processInstanceId);
		}
		catch (Exception e)
		{
			/* doesn't exist? */
			ServerOperationFailed sof = new ServerOperationFailed(10409,Long.toString(processInstanceId));
			dLog.prn(0,"locateProcessInstance: " + sof.getMessage());
			dLog.prn(e);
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
	 * Passes every query part to LookupService unchanged; no extra filtering or ordering is
	 * applied here.
	 */
	protected TWFElementIterator getElementIterator(String dbObjects, CriteriaStruct[] dbSelect, String[] dbProject,
													OrderByStruct[] dbOrderBy, TWFFilter filter
													) throws ServerOperationFailed {
		dLog.prn(2,"getElementIterator()");
		return LookupService.getElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, filter);
	}

	/**
	 * The name selects which internal context string ActiveUsers returns.
	 */
	protected String getServerInternalContext(String someName) throws ServerOperationFailed	{
		return ActiveUsers.getServerInternalContext(someName);
	}
	/**
	 * Maps an element type and a numeric field enum to a database field name.
	 */
	protected String getFieldName(TWFElementTypeEnum elementTypeEnum, int fieldEnum) throws ServerOperationFailed {
		return IdlEnumToDBFieldName.getFieldName(elementTypeEnum, fieldEnum);
	}

    /**
     * These overrides only call the base implementation, with the same arguments and results.
     */
    public Double jsFunction_getProcInstId() {
    	return super.jsFunction_getProcInstId();
    }
    public void jsFunction_setProcInst(String procInstId) throws Exception
    {
        super.jsFunction_setProcInst(procInstId);
    }

    public void jsFunction_makeChoice(Double activityDefinitionId, String choiceName)throws Exception
	{
    	// The base choice runs first; if it throws, nothing is forwarded to the listeners.
    	super.jsFunction_makeChoice(activityDefinitionId, choiceName);
		// post Event to EventVector
    	ProcessInstanceER pi = (ProcessInstanceER) procInst;
    	// No vme vector is forwarded here, so that slot is null.
    	updateEventVector(((ProcessInstanceIntf)pi).getNotificationsToPost(), ((ProcessInstanceIntf)pi).getEnactmentsToPost(), null, ((ProcessInstanceIntf)pi).getSQNotificationsToPost());
	}// makeChoice()

   	//XXX TODO: This function is repeat in all EE JS Extentions.. either create JavaScriptObjectCommonEE and implement this functional there
    // 			or create a static method in LookupService 
   	private void updateEventVector(Vector ntfx, Vector enact, Vector vme, Vector sqntfx) {
   		// Each listener in lstnrs receives the same four Vector objects, in iteration order. With
   		// no listeners nothing happens.
   		if (lstnrs.size() > 0) {
   			Iterator itr= lstnrs.iterator();
		    while(itr.hasNext()) {
				TriggerFiredListener lstnr = (TriggerFiredListener)itr.next();
				//add ProcessInstanceIntf Notifications to TriggerFiredListener EventVector
				lstnr.updateEventVector(ntfx, enact, vme, sqntfx);
			}
		}
	}
   		
}
