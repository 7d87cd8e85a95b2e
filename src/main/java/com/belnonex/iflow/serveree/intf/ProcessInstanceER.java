package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;

/**
 * An EE-hosted ProcessInstance as the EE script objects cast it; the server's TWFProcessInstance is one.
 */
public interface ProcessInstanceER extends BaseProcessInstanceIntf
{
}
