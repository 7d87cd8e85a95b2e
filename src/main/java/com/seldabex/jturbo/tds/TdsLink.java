package com.seldabex.jturbo.tds;

import java.io.IOException;
import java.util.Vector;

/**
 * The link that a connection's statements share: the logged-on session that
 * carries the protocol, the flag of the one request open on it, and the
 * handles registered on it.
 */
public class TdsLink
{
    public TdsSession protocol;
    public TdsSession connection;
    public boolean inUse = false;
    public Vector handles = new Vector();

    public TdsLink(TdsSession session)
    {
        this.protocol = session;
        this.connection = session;
    }

    public void disconnect() throws IOException
    {
        handles.removeAllElements();
        protocol.close();
    }
}
