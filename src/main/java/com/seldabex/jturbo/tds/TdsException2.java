package com.seldabex.jturbo.tds;

/**
 * TdsException2 is thrown when a done packet read from the server is not of
 * the kind the reader expected.
 */
public class TdsException2
    extends TdsException
{
    public TdsException2(String msg)
    {
        super(msg);
    }
}
