package com.seldabex.jturbo.tds;

/**
 * UnexpectedDonePacketException is thrown when a done packet read from the server is not of
 * the kind the reader expected.
 */
public class UnexpectedDonePacketException
    extends TdsException
{
    public UnexpectedDonePacketException(String msg)
    {
        super(msg);
    }
}
