package com.belnonex.iflow.dbadapter.intf;

import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Extends Remote, so every method has to declare RemoteException to be exported over RMI. Each
 * connection taken from getConnection is itself a Remote object and has to go back through
 * releaseConnection.
 */
public interface DbAdapter extends Remote {

    public void connect(String nameServer, String dbName, String userName, String password) throws RemoteException, DbOperationFailed;

    public void disconnect() throws RemoteException, DbOperationFailed;

    public long getMaxId(DbObjectTypeEnum objectType, short nodeId) throws RemoteException, DbOperationFailed;
    
    /**
     * Get the current number of available connections to the database.
     * @throws RemoteException
     * @throws DbOperationFailed
     * @return The number of available connections.
     */
    public int getAvail() throws RemoteException, DbOperationFailed;

    /**
     * Get the number of used database connections
     * @throws RemoteException
     * @throws DbOperationFailed
     * @return The number of used connections.
    */
    public int getActive() throws RemoteException, DbOperationFailed;

    /**
     * Gets a new connection from the database connection pool.
     * This connection is checked out of the connection pool,
     * and should be returned when it is no longer needed.
     *
     * @throws RemoteException
     * @throws DbOperationFailed
     * @return A new database connection.
     */
    public DbConnection getConnection() throws RemoteException, DbOperationFailed;

    /**
     * Releases the database connection, and returns it to the pool
     * for re-use.
     *
     * This method should be used by clients of this
     * Database Adapter in a finally clause to ensure that no connection is left checked out.
     *
     * @param dbCon  The connection to be returned to the pool
     * @throws RemoteException
     * @throws DbOperationFailed
     */
    public void releaseConnection(DbConnection dbCon) throws RemoteException, DbOperationFailed;
    
    /**
     * Checks to see if the database adapter is set up and ready for use.
     * @return True, if the database adapter is ready for use, otherwise false.
     * @throws RemoteException
     * @throws DbOperationFailed
     */
    public boolean isReady() throws RemoteException, DbOperationFailed;

    /**
     * This is the only method here that declares just RemoteException, so callers changing debug
     * settings never have to handle DbOperationFailed.
     */
    public void setDebugLevel(int level, String prefix, String filename) throws RemoteException;
}
