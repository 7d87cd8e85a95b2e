package com.belnonex.iflow.server.impl.common;

/**
 * Constants of the server.
 */
public class ServerConstants
{
    /** Initiator and responsible of what the server itself starts or does. */
    public static final String SERVER_OWNED = "__Server";
}
