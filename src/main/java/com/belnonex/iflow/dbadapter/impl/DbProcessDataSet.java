/*
 * Reads, inserts, replaces and deletes the one stored value kept for each process instance in the
 * ProcessDataSet table, keyed by processInstanceId. Each method works the same way. It looks for a
 * prepared statement in the DbConnectionImpl cache under the class name plus a method suffix. On
 * first use it prepares that statement on the held Connection and caches it. It then binds its
 * parameters and executes. Cached statements are reused across calls, so each method rebinds every
 * parameter before it executes. The caller supplies both connection objects, and nothing here
 * commits or closes them.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * this class reads and writes the raw data set value of a process instance
 * in the ProcessDataSet table, using the connection passed in by the caller.
 */
public class DbProcessDataSet {

	public DebugLog dLog = new DebugLog("DBProcessDataSet");

	private DataSetInstanceStruct dataSet;

	private Connection _connection;
	/**
	 * Statement cache shared with other callers; a later call with the same label gets back the
	 * statement prepared and stored earlier instead of preparing the SQL again.
	 */
	private DbConnectionImpl _dbConn;
	private String sqlString;

	/**
	 * Creates a new instance of processDataSet
	 */
	public DbProcessDataSet(Connection connection, DbConnectionImpl dbConn)
	{
		this._connection = connection; // keep a handle on the jdbc connection
		this._dbConn = dbConn;
	}

	public DataSetInstanceStruct get(long processInstId)
		throws SQLException
	{
		DataSetInstanceStruct dataSet = new DataSetInstanceStruct();
		ResultSet rs = null;
        if (DebugLog.TRACE_INF)
        {
       	   dLog.prn( "get("+processInstId+")");
        }

		// The label joins the class name and the method suffix, so each SQL text here has its own
		// cache slot on the DbConnectionImpl.
		String stmtLabel = getClass().getName() + "get";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString
				= new StringBuffer( "SELECT longRaw FROM ProcessDataSet ");
			sqlString.append( "WHERE processInstanceId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());

			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
        stmt.setLong(1, processInstId);
		rs = stmt.executeQuery();
		// instanceId is filled before any row is read, so when no row matches the caller still
		// gets a struct carrying the requested id, with value left as the struct's default.
		dataSet.instanceId = processInstId;

		// One row per instance is expected; if several match, each one overwrites value and the
		// last row read wins.
		while (rs.next()) {
			// The column is read through DbUtilities, which is given both the statement and the
			// result set, rather than straight from rs.
			dataSet.value = DbUtilities.getBlobValue(stmt, rs, "longRaw");
		}
		rs.close();

		return dataSet;
	}

    public void delete( long processInstId )  throws SQLException {
        if (DebugLog.TRACE_INF)
        {
       	   dLog.prn( "delete("+processInstId+")");
        }

		String stmtLabel = getClass().getName() + "delete";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer( "DELETE FROM ProcessDataSet ");
			sqlString.append( "WHERE processInstanceId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());

			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
    	stmt.setLong( 1, processInstId );
    	// A DELETE that matches no row affects zero rows and raises no error.
    	stmt.executeUpdate();
    }

    /**
     * Cleans up all process data sets for a process instance
     *
     * @param processInstId The process instance whose data sets are removed
     * @exception SQLException if the delete fails
     */
    public void deleteForProcessInstance(long processInstId) throws SQLException
    {
        if (DebugLog.TRACE_INF) {
            dLog.prn("deleteForProcessInstance(" + processInstId + ")");
        }

        try {
            String stmtLabel = getClass().getName() + "deleteForProcessInstance";
            PreparedStatement stmt = _dbConn.getCache(stmtLabel);
            if (stmt == null) {
                StringBuffer sqlString = new StringBuffer("DELETE FROM ProcessDataSet WHERE processInstanceId = ?");
                stmt = _connection.prepareStatement(sqlString.toString());

                _dbConn.putCache(stmtLabel, stmt, sqlString);
            }

		    stmt.setLong(1, processInstId);
		    stmt.executeUpdate();

        } catch (Exception e) {
			SQLException sof = new SQLException(e.toString());
		    dLog.prn(0, "deleteForProcessInstance: " + sof);
		    if (e instanceof SQLException) {
			    throw (SQLException)e;
		    } else {
                throw sof;
		    }
        }

    }

    public void create(DataSetInstanceStruct dataSet)throws  SQLException
    {
        if (DebugLog.TRACE_INF)
        {
       	   dLog.prn( "create(dataSet)");
        }

		String stmtLabel = getClass().getName() + "create";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer( " INSERT INTO ProcessDataSet (longRaw, processInstanceId) ");
			sqlString.append( " VALUES (?, ?)");
			stmt = _connection.prepareStatement(sqlString.toString());

			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		// The value is bound at position 1 and the instance id at 2, matching the column order in
		// the INSERT list; no existing row is checked for first.
		DbUtilities.setBlobValue(stmt, 1, dataSet.value);
		stmt.setLong(2, dataSet.instanceId);
		stmt.executeUpdate();
    }
	public void update(DataSetInstanceStruct dataSet)throws  SQLException
    {
        if (DebugLog.TRACE_INF)
        {
       	   dLog.prn( "update(dataSet)");
        }

		String stmtLabel = getClass().getName() + "update";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer( "UPDATE ProcessDataSet SET ");
			sqlString.append( " longRaw = ? WHERE processInstanceId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());

			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		DbUtilities.setBlobValue(stmt, 1, dataSet.value);
		stmt.setLong(2, dataSet.instanceId);
		// Only the row whose processInstanceId equals dataSet.instanceId is changed; if none
		// exists the UPDATE affects nothing and no row is created.
		stmt.executeUpdate();
    }


}
