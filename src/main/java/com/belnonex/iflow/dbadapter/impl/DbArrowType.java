/*
 * Reads and writes rows of the ArrowType table, mapping each row to an ArrowTypeStruct. The
 * graphicsAttribute column is moved in and out through DbUtilities blob helpers. Each method takes
 * its prepared statement from the DbConnectionImpl cache under the class name plus a method label,
 * preparing and caching it on first use, then binds parameters and executes. Single rows are
 * addressed by arrowTypeId, while deleteForProcessType removes every row with a given
 * processTypeId.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowTypeStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class DbArrowType {
	public DebugLog dLog = new DebugLog("DbArrowType");	
	private Connection _connection;
	/**
	 * Holder of the prepared-statement cache shared with other classes; labels are prefixed with
	 * this class's name to keep entries distinct.
	 */
	private DbConnectionImpl _dbConn;

	/**
	 * Create a DbArrowType object.
	 * All SQL statements are executed on the connection that is passed to this method
	 * @param connection for the database.
	 * @param dbConn holds the prepared statement cache.
	*/
	
	public DbArrowType(Connection connection, DbConnectionImpl dbConn ) {
		_connection = connection;
		_dbConn = dbConn;
	}
	
	
	/**
		The delete method deletes an arrow type entry from the database table.
	     @param arrowTypeId, arrowType ID for deletion
	*/

	public void delete (long arrowTypeId) throws SQLException 
	{
		if (DebugLog.TRACE_INF) dLog.prn("delete(" + arrowTypeId + ")"); 
		
		String stmtLabel = getClass().getName() + "delete" ;
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer();
		    sqlString.append("DELETE FROM ArrowType WHERE arrowTypeId = ?");
		    stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setLong(1, arrowTypeId);
		stmt.executeUpdate();
	}

	
	/**
	   * Load an arrow type from a database by Id
	   * @param long arrowTypeId
	   * @return ArrowTypeStruct
	 */
	public ArrowTypeStruct get (long arrowTypeId) throws SQLException 
	{
		if (DebugLog.TRACE_INF) dLog.prn("get(" + arrowTypeId + ")"); 
		// The struct is created before the query, so an unknown id yields a struct with default
		// values rather than null.
		ArrowTypeStruct arrowType = new ArrowTypeStruct();
		ResultSet rs = null;
		
		String stmtLabel = getClass().getName() + "get" ;
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer();
			sqlString.append("SELECT  arrowTypeId, hasViewerScript, hasServerScript, ");
			sqlString.append("isTimer, name, description, graphicsAttribute FROM ArrowType ");
			sqlString.append("WHERE arrowTypeId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setLong(1, arrowTypeId);
		rs = stmt.executeQuery();
		
		while (rs.next()) {
			arrowType.arrowTypeId =  arrowTypeId;
			arrowType.hasViewerScript = rs.getBoolean("hasViewerScript");
			arrowType.hasServerScript = rs.getBoolean("hasServerScript");
			arrowType.isTimer = rs.getBoolean("isTimer");
			arrowType.name = rs.getString("name");
			arrowType.description = rs.getString("description");
			// Only description gets an empty-string default when the column is NULL; name stays
			// null in that case.
			if (arrowType.description == null) {arrowType.description = new String();}
			// The blob is read through DbUtilities.getBlobValue, which is given the statement as
			// well as the result set; create and update write it with the matching setBlobValue.
			arrowType.graphicsAttribute = DbUtilities.getBlobValue (stmt, rs, "graphicsAttribute");
		}
		rs.close();
		return arrowType;	
	}

		
	
	public void deleteForProcessType(long processTypeId) throws SQLException
	{
		if (DebugLog.TRACE_INF) dLog.prn("deleteForProcessType(" + processTypeId + ")"); 
		
		try {
			String stmtLabel = getClass().getName() + "deleteForProcessType" ;
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer();
			    // One statement removes all arrow types of the process type; zero matching rows is
			    // not an error.
			    sqlString.append("DELETE FROM ArrowType WHERE processTypeId = ?");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
			stmt.setLong(1, processTypeId);
			stmt.executeUpdate();
		} catch(Exception e) {
			// Failures are logged at level 0. An SQLException is rethrown as is, and any other
			// exception is wrapped in a new SQLException carrying its toString().
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "deleteForProcessType: " + sof);
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw sof;
		}
	}

	
	/**
	 * Create an arrow type.
	 * @param arrowType to be created
	 */
	public void create(ArrowTypeStruct arrowType) throws SQLException 
	{
		if (DebugLog.TRACE_INF) dLog.prn("create(arrowType)"); 

		String stmtLabel = getClass().getName() + "create" ;
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer();
			sqlString.append("INSERT INTO ArrowType(");
			sqlString.append("arrowTypeId, hasViewerScript, hasServerScript, ");
			sqlString.append("isTimer, name, description, graphicsAttribute) ");
			sqlString.append("VALUES(?,?,?,?,?,?,?)");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setLong(1, arrowType.arrowTypeId);
		stmt.setBoolean(2, arrowType.hasViewerScript);
		stmt.setBoolean(3, arrowType.hasServerScript);
		stmt.setBoolean(4, arrowType.isTimer);
		stmt.setString(5, arrowType.name);
		stmt.setString(6, arrowType.description);
		// Parameter 7 is the blob, bound through DbUtilities.setBlobValue rather than a setter
		// called on the statement directly.
		DbUtilities.setBlobValue (stmt, 7, arrowType.graphicsAttribute);
		stmt.executeUpdate();
	}

	  
	/**
	 * Update an arrow type
	 * @param arrowType to be updated
	 */
	public void update(ArrowTypeStruct arrowType) throws SQLException 
	{
		if (DebugLog.TRACE_INF) dLog.prn("update(arrowType)"); 

		String stmtLabel = getClass().getName() + "update" ;
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer();
			sqlString.append("UPDATE ArrowType SET ");
			sqlString.append("hasViewerScript = ?, hasServerScript = ?, isTimer= ?, ");
			sqlString.append("name = ?, description = ?, graphicsAttribute = ? ");
			sqlString.append("WHERE arrowTypeId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setBoolean(1, arrowType.hasViewerScript);
		stmt.setBoolean(2, arrowType.hasServerScript);
		stmt.setBoolean(3, arrowType.isTimer);
		stmt.setString(4, arrowType.name);
		stmt.setString(5, arrowType.description);
		DbUtilities.setBlobValue (stmt, 6, arrowType.graphicsAttribute);
		// The id is bound last because it fills the WHERE placeholder that follows the six SET
		// columns.
		stmt.setLong(7, arrowType.arrowTypeId);
		stmt.executeUpdate();
	}
}
