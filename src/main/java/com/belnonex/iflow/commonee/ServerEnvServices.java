package com.belnonex.iflow.commonee;

import com.belnonex.iflow.server.impl.serverimpl.Authenticator;

/**
 * The services the EE script objects reach statically: the authenticator of the server that
 * hosts them.
 */
public class ServerEnvServices
{
    public static Authenticator au;
}
