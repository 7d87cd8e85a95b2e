package com.seldabex.jturbo.driver;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * ConnectionPoolDataSource implements the javax.sql.ConnectionPoolDataSource.
 * "A ConnectionPoolDataSource object is a factory for PooledConnection 
 * objects.  An object that implements this interface will typically be 
 * registered with a naming service."
 */
public class ConnectionPoolDataSource extends DataSource
    implements javax.sql.ConnectionPoolDataSource {

    /**
     * Attempts to establish a physical database connection
     * that can be used as a pooled connection.
     *
     * @return a PooledConnection object that is a physical
     *      connection to the database that this ConnectionPoolDataSource
     *      represents
     * @exception java.sql.SQLException if a database access error occurs
     */
    public PooledConnection getPooledConnection() throws SQLException {
        // Falls back to the user and password configured on this data source. A null or empty user
        // or a null password is rejected by the data source's getConnection checks before any
        // socket is opened.
        return getPooledConnection(user, password);
    }

    /**
     * Attempts to establish a physical database connection
     * that can be used as a pooled connection.
     *
     * @return a PooledConnection object that is a physical
     *      connection to the database that this ConnectionPoolDataSource
     *      represents
     * @exception java.sql.SQLException if a database access error occurs
     */
    public PooledConnection getPooledConnection(String user, String password)
            throws SQLException {
        // The physical connection is opened first, so a failed login throws before any wrapper
        // exists. The credentials used to open it are then recorded on the wrapper.
        PooledConnectionWrapper pooledConnection = 
            new PooledConnectionWrapper(super.getConnection(user, password));
        pooledConnection.user = user;
        pooledConnection.password = password;
        return pooledConnection;
    }
}
