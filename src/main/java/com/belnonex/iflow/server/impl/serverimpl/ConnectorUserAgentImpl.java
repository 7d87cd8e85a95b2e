package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.ConnectorUserAgent;

/**
 * The agent of a connector (such as the SMS connector) that acts on work items for users.
 */
public class ConnectorUserAgentImpl extends UserAgentImpl implements ConnectorUserAgent
{
    public ConnectorUserAgentImpl(String name, String password, ServerEnvServices svcs, long clientId)
    {
        super(name, password, svcs, clientId);
        dLog = new DebugLog("ConnectorUserAgentImpl");
    }
}
