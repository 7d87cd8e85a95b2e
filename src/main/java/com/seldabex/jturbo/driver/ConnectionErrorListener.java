package com.seldabex.jturbo.driver;

import java.sql.SQLException;

/**
 * Told by the packet stream when the connection to the server fails.
 */
public interface ConnectionErrorListener
{
    void onConnectionError(SQLException e);
}
