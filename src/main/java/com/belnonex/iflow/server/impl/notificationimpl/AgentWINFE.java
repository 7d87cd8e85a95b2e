package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.Serializable;

/**
 * Work item notification filter of the action agents: passes work items in the given state
 * whose responsible starts with the agent identifier.
 */
public class AgentWINFE implements Serializable
{
    public String agentIdentifier;
    public long workItemState;

    public AgentWINFE(String agentIdentifier, long workItemState)
    {
        this.agentIdentifier = agentIdentifier;
        this.workItemState = workItemState;
    }

    public boolean accept(WINotificationData data)
    {
        return data.workItemState == workItemState && data.responsible != null
            && data.responsible.startsWith(agentIdentifier);
    }
}
