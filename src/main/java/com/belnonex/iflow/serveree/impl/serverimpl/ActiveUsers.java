package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.ServerEnvServices;

/**
 * The EE objects' view of the logged-in clients: internal server contexts come from the
 * server's authenticator.
 */
public class ActiveUsers
{
    public static String getServerInternalContext(String name) throws ServerOperationFailed
    {
        if (ServerEnvServices.au == null)
            throw new ServerOperationFailed(10012, "no authenticator");
        return ServerEnvServices.au.getServerInternalContext(name);
    }
}
