package com.belnonex.iflow.server.intf;

/**
 * An action agent's service class: called with the work item's enactment context and the
 * agent's config file.
 */
public interface ActionAgentIntf
{
    public String invokeService(IflowEnactmentContextIntf iec, String configFileName) throws Exception;
}
