package com.belnonex.iflow.serveree.intf;

import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;

/**
 * An EE-hosted ProcessDefinition as the EE script objects cast it.
 */
public interface ProcessDefinitionER extends BaseProcessDefinitionIntf
{
}
