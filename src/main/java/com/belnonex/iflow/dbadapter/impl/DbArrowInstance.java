/*
 * Reads and writes rows of the ArrowInstance table over one JDBC connection, mapping each row to
 * an ArrowInstanceStruct. Every method follows the same pattern. It looks up a prepared statement
 * in the DbConnectionImpl cache under the class name plus a per-method label, prepares and stores
 * the statement on a miss, binds parameters and then executes. Reads and deletes come in a
 * single-row form by arrowInstanceId and a whole-process form by processInstanceId, while inserts
 * and updates come in a single-struct form and an array form. Statements are prepared on the
 * connection and stored in the cache holder, so both constructor arguments must belong together.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

final class DbArrowInstance {
	/**
	 * Trace logger. Trace calls are guarded by DebugLog.TRACE_INF, so the message string is only
	 * built when tracing is on, while the catch blocks log failures at level 0 without that guard.
	 */
	public DebugLog dLog = new DebugLog("DbArrowInstance");	
	private Connection _connection;
	/**
	 * Holder of the prepared-statement cache, so later calls with the same label skip preparing
	 * the SQL again.
	 */
	private DbConnectionImpl _dbConn;

	/**
	 * Create a DbArrowInstance object.
	 * All SQL statements are executed on the connection that is passed to this method
	 * @param connection for the database.
	 * @param dbConn holds the prepared statement cache.
	*/
	
	public DbArrowInstance(Connection connection, DbConnectionImpl dbConn) {
		_connection = connection;
		_dbConn = dbConn;
	}
	
	
	/**
		The delete method deletes an arrowInstance entry from the database table.
	     @param arrowInstId, arrowInstance ID for deletion
	*/

public void delete(long arrowInstId) throws SQLException {
		if (DebugLog.TRACE_INF) dLog.prn("delete(" + arrowInstId + ")"); 

		// The label joins the full class name with a method name, so this class's cache entries
		// cannot collide with those of other classes sharing the same DbConnectionImpl.
		String stmtLabel = getClass().getName() + "delete" ;
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
		// On a cache miss the statement is prepared once and stored along with its SQL text; on a
		// hit only the parameters are rebound.
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer();
		    sqlString.append("DELETE FROM ArrowInstance WHERE arrowInstanceId = ?");
		    stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setLong(1, arrowInstId);
		stmt.executeUpdate();
	}

	  /**
	   * Load an arrow instance from a database by Id
	   * @param long arrowInstId
	   * @return ArrowInstanceStruct
	   */
	
	public ArrowInstanceStruct get(long arrowInstId)throws SQLException{
		// The struct is created before the query, so when no row matches the id the caller gets a
		// struct with default field values rather than null.
		ArrowInstanceStruct arrowInst = new ArrowInstanceStruct();
		ResultSet rs = null; 
		if (DebugLog.TRACE_INF) dLog.prn("get(" + arrowInstId + ")");
		
		String stmtLabel = getClass().getName() + "get" ;
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer();
			sqlString.append("SELECT arrowInstanceId, state, processInstanceId, arrowDefinitionId, "); 
			sqlString.append("srcActivityInstanceId, targetActivityInstanceId, label FROM ArrowInstance ");
			sqlString.append("WHERE arrowInstanceId = ?");	    
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setLong(1, arrowInstId);
		
		rs = stmt.executeQuery();
		
		// The id is copied from the argument rather than read from the row; if several rows came
		// back, each pass overwrites the fields and the last row wins.
		while (rs.next()) {
			arrowInst.arrowInstanceId = arrowInstId;
			arrowInst.state = rs.getInt("state");
			arrowInst.processInstanceId = rs.getLong("processInstanceId");
			arrowInst.arrowDefinitionId = rs.getLong("arrowDefinitionId");
			arrowInst.srcActivityInstanceId = rs.getLong("srcActivityInstanceId");
			arrowInst.targetActivityInstanceId = rs.getLong("targetActivityInstanceId");
			arrowInst.label = rs.getString("label");
			// A NULL label column becomes an empty string, so callers can use label without a null
			// check.
			if (arrowInst.label == null) {arrowInst.label = "";}
		}
		// Only the result set is closed here; the statement stays open because it lives on in the
		// cache.
		rs.close();
		return arrowInst;
	}	

	
	public void deleteForProcessInstance(long processInstId) throws SQLException
	{
		if (DebugLog.TRACE_INF) dLog.prn("deleteForProcessInstance(" + processInstId + ")"); 
		
		try {
			String stmtLabel = getClass().getName() + "deleteForProcessInstance" ;
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer();
			    sqlString.append("DELETE FROM ArrowInstance WHERE processInstanceId = ?");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
			stmt.setLong(1, processInstId);
			stmt.executeUpdate();
		} catch(Exception e) {
			// Any failure is logged at level 0. An SQLException is rethrown unchanged, while any
			// other exception is replaced by a new SQLException whose message is the original's
			// toString(), so callers only ever see SQLException.
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "deleteForProcessInstance: " + sof);
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw sof;
		}
	}

	/**
	 * Create an arrow instance.
	 * @param arrowInst the arrow instance to be created
	 * @throws SQLException 
	 */
 
    public void create(ArrowInstanceStruct arrowInst) throws SQLException {
			if (DebugLog.TRACE_INF) dLog.prn("create(arrowInst)"); 
			
			try {
				String stmtLabel = getClass().getName() + "create" ;
				PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
				if (stmt == null) {
					StringBuffer sqlString = new StringBuffer();
					sqlString.append("INSERT INTO ArrowInstance(");
					sqlString.append(" arrowInstanceId, processInstanceId, arrowDefinitionId, ");
					sqlString.append("state, srcActivityInstanceId, targetActivityInstanceId, label)");
					sqlString.append(" VALUES(?, ?, ?, ?, ?, ?, ?)");
					stmt = _connection.prepareStatement(sqlString.toString());
					_dbConn.putCache(stmtLabel, stmt, sqlString);
				}
				stmt.setLong(1, arrowInst.arrowInstanceId);
				stmt.setLong(2, arrowInst.processInstanceId);
				stmt.setLong(3, arrowInst.arrowDefinitionId);
				stmt.setInt(4, arrowInst.state);	
				stmt.setLong(5, arrowInst.srcActivityInstanceId);
				stmt.setLong(6, arrowInst.targetActivityInstanceId);
				stmt.setString(7, arrowInst.label);
				stmt.executeUpdate();
			} catch(Exception e) {
				SQLException sof = new SQLException(e.toString());
				dLog.prn(0, "create: " + sof);
				if (e instanceof SQLException)
					throw (SQLException) e;
				else
					throw sof;
			}
		}
   
    
    

    public void create(ArrowInstanceStruct[] arrowInstArray) throws SQLException 
	{
		if (DebugLog.TRACE_INF) dLog.prn("create(arrowInst)"); 

		// A null or empty array does nothing: no statement is prepared and no error is raised.
		if (arrowInstArray != null && arrowInstArray.length > 0) {
			try {
				// The label createMany gives the array insert its own cache entry, separate from
				// the single-row create, even though the SQL text is the same.
				String stmtLabel = getClass().getName() + "createMany" ;
				PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
				if (stmt == null) {
					StringBuffer sqlString = new StringBuffer();
					sqlString.append("INSERT INTO ArrowInstance(");
					sqlString.append(" arrowInstanceId, processInstanceId, arrowDefinitionId, ");
					sqlString.append("state, srcActivityInstanceId, targetActivityInstanceId, label)");
					sqlString.append(" VALUES(?, ?, ?, ?, ?, ?, ?)");
					stmt = _connection.prepareStatement(sqlString.toString());
					_dbConn.putCache(stmtLabel, stmt, sqlString);
				}
				// Parameters are rebound for every element and DbUtilities.executeBatchSQL is
				// called once per element; clearBatchSQL is called on the same statement after the
				// loop.
				for (int i=0; i<arrowInstArray.length; i++) {
					ArrowInstanceStruct arrowInst = arrowInstArray[i];
					stmt.setLong(1, arrowInst.arrowInstanceId);
					stmt.setLong(2, arrowInst.processInstanceId);
					stmt.setLong(3, arrowInst.arrowDefinitionId);
					stmt.setInt(4, arrowInst.state);	
					stmt.setLong(5, arrowInst.srcActivityInstanceId);
					stmt.setLong(6, arrowInst.targetActivityInstanceId);
					stmt.setString(7, arrowInst.label);
					DbUtilities.executeBatchSQL (stmt, false);
				}
				DbUtilities.clearBatchSQL (stmt, false);
			} catch(Exception e) {
				SQLException sof = new SQLException(e.toString());
				dLog.prn(0, "create: " + sof);
				if (e instanceof SQLException)
					throw (SQLException) e;
				else
					throw sof;
			}
		}
	}
    
    
    
    
    
    
    /**
	 * Update an arrow instance.
	 * @param arrowInst the arrow instance to be updated
	 * @throws SQLException 
	 */
 
    
    public void update(ArrowInstanceStruct arrowInst) throws SQLException {
			if (DebugLog.TRACE_INF) dLog.prn("update(arrowInst:" + arrowInst.arrowInstanceId + ")"); 
						
			String stmtLabel = getClass().getName() + "update" ;
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer();
				sqlString.append("UPDATE ArrowInstance SET ");
				sqlString.append("processInstanceId = ?, arrowDefinitionId = ?, ");
				sqlString.append("state = ?, srcActivityInstanceId = ?, ");
				sqlString.append("targetActivityInstanceId = ?, label = ? ");
				sqlString.append("WHERE arrowInstanceId = ?");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
			// Bind order follows the SQL text: the six SET columns come first, then the id for the
			// WHERE clause as parameter 7. Reordering the SQL without reordering these calls would
			// write values into the wrong columns.
			stmt.setLong(1, arrowInst.processInstanceId);
			stmt.setLong(2, arrowInst.arrowDefinitionId);
			stmt.setInt(3, arrowInst.state);
			stmt.setLong(4, arrowInst.srcActivityInstanceId);
			stmt.setLong(5, arrowInst.targetActivityInstanceId);
			stmt.setString(6, arrowInst.label);
			stmt.setLong(7, arrowInst.arrowInstanceId);
			stmt.executeUpdate();
	}
		

	public void update (ArrowInstanceStruct[] arrowInstArray) throws SQLException {
		if (DebugLog.TRACE_INF) dLog.prn("create(arrowInst)"); 
		
		// Unlike the array create, this method has no catch block, so a non-SQL runtime exception
		// escapes without being wrapped or logged.
		if (arrowInstArray != null && arrowInstArray.length > 0) {
            // This SQL text ends with a trailing space and uses its own label, so it is cached
            // apart from the single-row update.
            String stmtLabel = getClass().getName() + "updateArrows" ;
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer();
				sqlString.append("UPDATE ArrowInstance SET ");
				sqlString.append("processInstanceId = ?, arrowDefinitionId = ?, ");
				sqlString.append("state = ?, srcActivityInstanceId = ?, ");
				sqlString.append("targetActivityInstanceId = ?, label = ? ");
				sqlString.append("WHERE arrowInstanceId = ? ");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
				for (int i=0; i<arrowInstArray.length; i++) {
					ArrowInstanceStruct arrowInst = arrowInstArray[i];
					stmt.setLong(1, arrowInst.processInstanceId);
					stmt.setLong(2, arrowInst.arrowDefinitionId);
					stmt.setInt(3, arrowInst.state);
					stmt.setLong(4, arrowInst.srcActivityInstanceId);
					stmt.setLong(5, arrowInst.targetActivityInstanceId);
					stmt.setString(6, arrowInst.label);
					stmt.setLong(7, arrowInst.arrowInstanceId);
					DbUtilities.executeBatchSQL (stmt, false);
				}
				DbUtilities.clearBatchSQL (stmt, false);
			}
	}		
	
	
    /**
     * Get all arrow instances of a process instance.
     * @param long processInstId
     * @return ArrowInstanceStruct[]
     * @throws SQLException 
     *
    */
   

    public ArrowInstanceStruct[] getForProcessInstance(long processInstId) throws SQLException {
    	if (DebugLog.TRACE_INF) dLog.prn("getForProcessInstance(" + processInstId + ")"); 
		ArrowInstanceStruct arrowInstArray[] = null;
		ResultSet rs = null;
		Vector arrows = new Vector();

		try {
			String stmtLabel = getClass().getName() + "getForProcessInstance" ;
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);		
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer();
				sqlString.append("SELECT ");
				// processInstanceId is not selected, because every returned row matches the
				// argument, which is copied into each struct below.
				sqlString.append(" arrowInstanceId, state, arrowDefinitionId, ");
				sqlString.append(" srcActivityInstanceId, targetActivityInstanceId, label ");
				sqlString.append(" FROM ArrowInstance ");
				sqlString.append(" WHERE processInstanceId = ?");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
			stmt.setLong(1, processInstId);
			rs = stmt.executeQuery();

			while (rs.next()) {
				ArrowInstanceStruct arrowInst = new ArrowInstanceStruct();

				arrowInst.processInstanceId = processInstId;
				arrowInst.arrowInstanceId = rs.getLong("arrowInstanceId");
				arrowInst.state = rs.getInt("state");
				arrowInst.arrowDefinitionId = rs.getLong("arrowDefinitionId");
				arrowInst.srcActivityInstanceId = rs.getLong("srcActivityInstanceId");
				arrowInst.targetActivityInstanceId = rs.getLong("targetActivityInstanceId");
				arrowInst.label = rs.getString("label");
				if (arrowInst.label == null) {arrowInst.label = "";}
				// Rows are collected in the order the result set returns them; the query has no
				// ORDER BY, so that order is up to the database.
				arrows.addElement (arrowInst);
			}
			rs.close();
		} catch(Exception e) {
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "getForProcessInstance: " + sof);
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw sof;
		}
		
		if (arrows == null || arrows.size() < 0) {
			return arrowInstArray;
		}
		else {
			// The Vector is copied into an array of exactly its size, so no matching rows gives an
			// empty array, not null. For example, three fetched rows fill indexes 0, 1 and 2 in
			// fetch order.
			arrowInstArray = new ArrowInstanceStruct[arrows.size()];
			int i=0;
			for (Enumeration elements = arrows.elements(); elements.hasMoreElements();) {
				ArrowInstanceStruct arrowInst = (ArrowInstanceStruct) elements.nextElement();
				arrowInstArray[i++] = arrowInst;
			}
			return arrowInstArray;
		}
	}
}
