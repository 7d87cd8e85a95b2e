package com.belnonex.iflow.commonee;

import com.belnonex.iflow.server.impl.memorymgmt.LifeCycleController;
import com.belnonex.iflow.server.impl.serverimpl.Authenticator;

/**
 * The services the EE script objects reach statically: the authenticator and the life-cycle
 * controller (the definitions and instances the engine works on) of the server that hosts them.
 */
public class ServerEnvServices
{
    public static Authenticator au;

    public static LifeCycleController lc;
}
