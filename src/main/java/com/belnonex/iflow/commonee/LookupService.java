package com.belnonex.iflow.commonee;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;
import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;
import com.belnonex.iflow.server.intf.TWFElementIterator;

/**
 * How the EE script objects find definitions, instances and lists in the server's JVM: definitions
 * and instances through its life-cycle controller, so the engine works on the same objects (their
 * edit locks), lists through its transport factory.
 */
public class LookupService
{
    public static BaseProcessDefinitionIntf getProcessDefinition(long procDefId) throws ServerOperationFailed
    {
        return (BaseProcessDefinitionIntf) ServerEnvServices.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement, procDefId, null);
    }

    public static BaseProcessInstanceIntf getProcessInstance(long procInstId) throws ServerOperationFailed
    {
        return (BaseProcessInstanceIntf) ServerEnvServices.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, procInstId, null);
    }

    public static TWFElementIterator getElementIterator(String dbObjects, CriteriaStruct[] dbSelect, String[] dbProject,
                                                        OrderByStruct[] dbOrderBy, TWFFilter filter) throws ServerOperationFailed
    {
        return TransportFactory.createElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, filter);
    }
}
