/*
 * Reads and writes single rows of the ProcessType table, keyed by processTypeId, through
 * statements prepared on the given connection and kept in the DbConnectionImpl cache. Each of get,
 * create, update and delete looks up its statement under a label made of the class name plus the
 * method name. It prepares and stores the statement on first use, then binds the parameters and
 * runs it. On read, null text columns become empty strings, and the graphics column goes through
 * DbUtilities in both directions.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTypeStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class DbProcessType
{
	public DebugLog dLog = new DebugLog("DbProcessType");

	/**
	 * Used only to prepare a statement when the cache has none for a label; later calls reuse the
	 * cached statement.
	 */
	private Connection _connection;
	/**
	 * Holds the statement cache shared across calls; labels such as
	 * "com.belnonex.iflow.dbadapter.impl.DbProcessTypeget" keep each method's statement separate.
	 */
	private DbConnectionImpl _dbConn;

	/**
	 * Constructor
	 */
	public DbProcessType(Connection connection, DbConnectionImpl dbConn)
	{
		_connection = connection;
		_dbConn = dbConn;
	}

	/**
	 * Gets the process type data
	 */
	public ProcessTypeStruct get(long processTypeId) throws SQLException
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("get(" + processTypeId + ")");

		// Returned unfilled when no row matches, so callers get this object rather than null or an
		// exception.
		ProcessTypeStruct processType = new ProcessTypeStruct();
		ResultSet rs = null;

			String stmtLabel = getClass().getName() + "get";
			// A cached statement keeps its parameters from earlier use, so each call rebinds all
			// of them before executing.
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer(
						"SELECT  processTypeId, hasInitScript, hasCommitScript, ");
                				sqlString.append("hasProcessOwnerScript, name , description , graphicsAttribute FROM ProcessType ");
                				sqlString.append("WHERE processTypeId = ?");
                				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
				stmt.setLong(1, processTypeId);

				rs = stmt.executeQuery();

			// If several rows matched the id, each would overwrite the struct in turn and the last
			// row's values would remain.
			while (rs.next()) {
				// The id is copied from the argument, not read from the row.
				processType.processTypeId = processTypeId;
				processType.hasInitScript = rs.getBoolean("hasInitScript");
				processType.hasCommitScript = rs.getBoolean("hasCommitScript");
				processType.hasProcessOwnerScript = rs.getBoolean("hasProcessOwnerScript");
				processType.name = rs.getString("name");
                				if(processType.name == null)
					processType.name = "";

				processType.description = rs.getString("description");
				if(processType.description == null)
					processType.description = "";

				// The helper that reads the binary column receives the statement as well as the
				// result set.
				processType.graphicsAttribute = DbUtilities.getBlobValue(stmt, rs,"graphicsAttribute");
			}

			rs.close();

		return processType;
	}

	/**
	 * Insert process type data
	 */
	public void create(ProcessTypeStruct processType) throws SQLException
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("create(processType)");

			String stmtLabel = getClass().getName() + "create";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer(
						"INSERT INTO ProcessType(");
                				sqlString.append("processTypeId, hasInitScript, hasCommitScript, ");
                				sqlString.append("hasProcessOwnerScript, name, description, ");
                				sqlString.append("graphicsAttribute) VALUES(?, ?, ?, ?, ?, ?, ?)");
                				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
				stmt.setLong(1, processType.processTypeId);
				stmt.setBoolean(2, processType.hasInitScript);
				stmt.setBoolean(3, processType.hasCommitScript);
				stmt.setBoolean(4, processType.hasProcessOwnerScript);
				stmt.setString(5, processType.name);
				stmt.setString(6, processType.description);
				// Parameter positions must follow the column list above: the id is first and the
				// graphics value seventh.
				DbUtilities.setBlobValue(stmt, 7, processType.graphicsAttribute);
				stmt.executeUpdate();
	}

	/**
	 * Update process type data
	 */
	public void update(ProcessTypeStruct processType) throws SQLException
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("update(processType)");
			
			String stmtLabel = getClass().getName() + "update";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer(
					"UPDATE ProcessType SET ");
                				sqlString.append("hasInitScript = ?, hasCommitScript = ?, ");
				sqlString.append("hasProcessOwnerScript = ?, name = ?, description = ?, ");
                				// The key is bound last, as parameter 7, because the WHERE clause
                				// follows the six SET columns.
                				sqlString.append("graphicsAttribute = ? WHERE processTypeId = ?");
                				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
            			stmt.setBoolean(1, processType.hasInitScript);
            			stmt.setBoolean(2, processType.hasCommitScript);
            			stmt.setBoolean(3, processType.hasProcessOwnerScript);
            			
            			stmt.setString(4, processType.name);
            			stmt.setString(5, processType.description);
            			DbUtilities.setBlobValue(stmt, 6, processType.graphicsAttribute);
            			
            			stmt.setLong(7, processType.processTypeId);
            			
              			stmt.executeUpdate();
	}

	/**
	 * Delete process type data
	 */
	public void delete(long processTypeId) throws SQLException
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("delete(" + processTypeId + ")");

			String stmtLabel = getClass().getName() + "delete";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer(
						"DELETE FROM ProcessType WHERE processTypeId = ?");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
				stmt.setLong(1, processTypeId);
				// An id with no row affects zero rows and does not throw.
				stmt.executeUpdate();
	}

}
