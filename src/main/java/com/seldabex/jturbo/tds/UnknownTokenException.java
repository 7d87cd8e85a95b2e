package com.seldabex.jturbo.tds;

/**
 * UnknownTokenException is thrown when the server sends a token the session
 * does not know.
 */
public class UnknownTokenException
    extends TdsException
{
    public UnknownTokenException(byte token)
    {
        super("Unknown token 0x" + Integer.toHexString(token & 0xff));
    }
}
