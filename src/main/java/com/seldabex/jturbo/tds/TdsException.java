package com.seldabex.jturbo.tds;

/**
 * TdsException is thrown when a protocol level exception occurs communicating
 * with the database server.
 */
public class TdsException
    extends Exception
{
    public TdsException(String msg)
    {
        super(msg);
    }
}
