package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.server.intf.BaseProcessInstanceIntf;

/**
 * An EE-hosted ProcessInstance as the EE script objects cast it.
 */
public interface ProcessInstanceER extends BaseProcessInstanceIntf
{
}
