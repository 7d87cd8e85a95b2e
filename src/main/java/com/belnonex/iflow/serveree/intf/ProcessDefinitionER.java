package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;

/**
 * An EE-hosted ProcessDefinition as the EE script objects cast it; the server's TWFProcessDefinition is one.
 */
public interface ProcessDefinitionER extends BaseProcessDefinitionIntf
{
}
