/*
 * Enterprise-side JavaScript object for finding instances of a process definition, optionally
 * narrowed by an activity definition and UDA name/value correlation pairs. It supplies the
 * definition lookup, the element query and the field-name mapping through LookupService and
 * IdlEnumToDBFieldName. The constructor and jsFunction_ methods pass straight to
 * JSProcessLocatorObject.
 */
package com.belnonex.iflow.serveree.impl.jsextension;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.jsextension.JSProcessLocatorObject;
import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.serveree.impl.serverimpl.IdlEnumToDBFieldName;

public class JSProcessLocatorObjectEE extends JSProcessLocatorObject	{

	public String getClassName()
	{
		dLog.prn(2,"getClassName()");
		return "JSProcessLocatorObjectEE";
	}

	/**
	 * The id arrives as a string. A null or non-numeric value makes Long.parseLong throw
	 * NumberFormatException, which is caught and turned into code 10410 with the raw text; for
	 * example, "abc" yields ServerOperationFailed 10410 carrying "abc". A ServerOperationFailed
	 * from LookupService itself is rethrown unchanged.
	 */
	protected BaseProcessDefinitionIntf locateProcessDefinition(String procDefId) throws ServerOperationFailed
	{
		dLog.prn(2,"locateProcessDefinition()");
		try
		{
			long processDefinitionId = Long.parseLong(procDefId);
			return LookupService.getProcessDefinition(processDefinitionId);
		}
		catch (Exception e)
		{
			/* doesn't exist? */
			ServerOperationFailed sof = new ServerOperationFailed(10410, procDefId);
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
	 * The query parts go to LookupService unchanged.
	 */
	protected TWFElementIterator getElementIterator(String dbObjects, CriteriaStruct[] dbSelect, String[] dbProject,
													OrderByStruct[] dbOrderBy, TWFFilter filter
													) throws ServerOperationFailed {
		dLog.prn(2,"getElementIterator()");
		return LookupService.getElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, filter);
	}
	/**
	 * Converts an element type plus numeric field enum into the matching database field name.
	 */
	protected String getFieldName(TWFElementTypeEnum elementTypeEnum, int fieldEnum) throws ServerOperationFailed {
		return IdlEnumToDBFieldName.getFieldName(elementTypeEnum, fieldEnum);
	}

	
	/**
	 * Delegates directly to the base constructor with both ids.
	 */
	public void jsConstructor(String procDefId,String actDefId) throws Exception
    {
        super.jsConstructor(procDefId, actDefId);
    }


    public void jsFunction_setProcDef(String pdId) throws Exception
		{
			super.jsFunction_setProcDef(pdId);
		}

    public void jsFunction_setActDef(String adId) throws Exception
		{
			super.jsFunction_setActDef(adId);
		}

    /**
     * Unlike the other forwarders this one declares no checked exception, matching the base call.
     */
    public void jsFunction_addCorrelationMap(String udaName, String udaValue)
		{
			super.jsFunction_addCorrelationMap(udaName, udaValue);
		}

  	/**
  	 * Returns whatever id array the base locator produces, unchanged.
  	 */
  	public Double[] jsFunction_locateProcessInstances() throws Exception
		{
       	return super.jsFunction_locateProcessInstances();

		}
}
