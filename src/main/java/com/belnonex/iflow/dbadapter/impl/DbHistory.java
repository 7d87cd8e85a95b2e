/*
 * Reads and writes rows of the History table and turns them into or out of HistoryStruct objects.
 * The constructor must run first, since every method uses the connection and the DbConnectionImpl
 * it stores. Each method except getByState looks up a prepared statement in the DbConnectionImpl
 * cache under the class name plus a method suffix, prepares and caches it on first use, binds
 * parameters and executes it. The readers replace a null eventType or responsible with "" and map
 * stored producer and consumer type numbers through DbObjectTypeEnum.from_int. getByState builds
 * its SQL text anew on each call and is the only reader that fetches serverName, which create and
 * update always write as "".
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public final class DbHistory {
	public DebugLog dLog = new DebugLog("DBHistory");
	/**
	 * Used only to prepare or create statements; statements that get cached are kept by _dbConn,
	 * not by this object.
	 */
	private Connection _connection;
	private DbConnectionImpl _dbConn;

	/************************************************************************
	 * 
	 * Method deleting a history 
	 * 
	 * @param	historyId	long
	 * @exception 	Various errors occurred
	 * 
	 ************************************************************************/
	public void delete(long historyId) throws SQLException {
		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "delete(" + historyId + ")" ); 
		// The label depends only on the class and method, not on the instance or the id, so one
		// cached statement serves every call and only its parameter changes.
		String stmtLabel = getClass ().getName ( ) + "delete";
		PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
		if ( null == stmt )
		{
		    // The update count is discarded, so an id that matches no row passes silently.
		    StringBuffer sqlString = new StringBuffer ( "DELETE FROM History WHERE historyId = ?" );
		    stmt = _connection.prepareStatement ( sqlString.toString() );
		    _dbConn.putCache ( stmtLabel, stmt, sqlString );
		}
		// Set the parameters
		stmt.setLong(1, historyId);

		// Execute the statement
		stmt.executeUpdate();
	}

	/**
	 * Both arguments are stored unchecked; a null dbConn shows up only as a NullPointerException
	 * on the first cache lookup.
	 */
	public DbHistory(Connection connection,DbConnectionImpl dbConn) {
		_connection = connection;
		// Connection wrapper holding the prepared statement cache
		_dbConn = dbConn;
	}

	/************************************************************************
	 * 
	 * Method for getting historydata 
	 * 
	 * @param	historyId	long
	 * @return 	HistoryStruct
	 * @exception 	Various errors occurred
	 * 
	 ************************************************************************/
	public HistoryStruct get(long historyId) throws SQLException {
		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "get(" + historyId + ")" ); 

		// Created before the query so that a missing row still yields a struct: with no match it
		// keeps its default field values and historyId is not set. If several rows matched, the
		// fields of the last row would win.
		HistoryStruct history = new HistoryStruct();

		ResultSet rs = null;

		String stmtLabel = getClass ().getName ( ) + "get";
		PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
		if ( null == stmt )
		{
		    StringBuffer sqlString = new StringBuffer ( "SELECT eventData, eventCode, eventType," );
		    sqlString.append ( " createdTime, responsible, isHandled, producerType," );
		    sqlString.append ( " producerId, consumerType, consumerId, processInstanceId" );
	         sqlString.append ( " FROM History WHERE historyId = ?" );
		    stmt = _connection.prepareStatement ( sqlString.toString ( ) );
		    _dbConn.putCache ( stmtLabel, stmt, sqlString );
		}
		// Set the parameters
		stmt.setLong(1, historyId);

		// Execute the statement
		rs = stmt.executeQuery();
		// The try opens only after executeQuery succeeds, so rs is never null in the finally; a
		// failure while preparing or executing leaves nothing to close.
		try {

		// Read all values
		while (rs.next()) {
			// Read history
			history.eventData = DbUtilities.getBlobValue(stmt, rs, "eventData");

			// Taken from the argument rather than the row, since the WHERE clause makes them
			// equal.
			history.historyId = historyId;
			history.eventCode = rs.getInt("eventCode");

			history.eventType = rs.getString("eventType");
			if (history.eventType == null) history.eventType = "";

			java.sql.Timestamp timestamp = rs.getTimestamp("createdTime");
			history.timestamp = timestamp.getTime();

			history.responsible = rs.getString("responsible");
			if (history.responsible == null) history.responsible = "";
			history.isHandled = rs.getInt("isHandled");
			// from_int reverses the value() mapping that create and update use when writing these
			// columns.
			history.producerType =  DbObjectTypeEnum.from_int(rs.getInt("producerType"));
			history.producerId = rs.getInt("producerId");
			history.consumerType =  DbObjectTypeEnum.from_int(rs.getInt("consumerType"));
			history.consumerId = rs.getInt("consumerId");
			history.processInstanceId = rs.getLong("processInstanceId");
		}
		} finally {
			rs.close();
		}

		return history;
	}

	/************************************************************************
	 * 
	 * Method for getting historydata according to a processinstance 
	 * 
	 * @param	processInstId	long
	 * @return 	HistoryStruct[]
	 * @exception 	SQLException Various errors occurred
	 * 
	 ************************************************************************/
	public HistoryStruct[] getForProcessInstance(long processInstId) throws SQLException {
		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "getForProcessInstance(" + processInstId + ")" ); 

		ResultSet rs = null;
		HistoryStruct[] historyArray = null;

		Vector histories = new Vector();
		HistoryStruct history = null;

        // Any failure is logged; an SQLException is rethrown unchanged, while any other exception
        // is rethrown as a new SQLException carrying its toString text.
        try {
            String stmtLabel = getClass ().getName ( ) + "getForProcessInstance";
            PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
            if ( null == stmt )
            {
	            StringBuffer sqlString = new StringBuffer ( "SELECT eventData, historyId, eventCode, eventType," );
	            sqlString.append ( " createdTime, responsible, isHandled, producerType," );
	            sqlString.append ( " producerId, consumerType, consumerId, processInstanceId" );
	            sqlString.append ( " FROM History WHERE processInstanceId = ?" );
			    stmt = _connection.prepareStatement ( sqlString.toString ( ) );
			    _dbConn.putCache ( stmtLabel, stmt, sqlString );
		    }
            // Set the parameters
            stmt.setLong(1, processInstId);

            // Execute the statement
            rs = stmt.executeQuery();

            // Read all values
            while (rs.next()) {
            	history = new HistoryStruct();
            	// Filled from the argument, which the WHERE clause guarantees matches the row, so
            	// the column is never read here.
            	history.processInstanceId = processInstId;

                // Read history
    			history.eventData = DbUtilities.getBlobValue(stmt, rs, "eventData");

                history.historyId = rs.getLong("historyId");
                history.eventCode = rs.getInt("eventCode");

                history.eventType = rs.getString("eventType");
				if (history.eventType == null) history.eventType = "";

				java.sql.Timestamp timestamp = rs.getTimestamp("createdTime");
                history.timestamp = timestamp.getTime();

                history.responsible = rs.getString("responsible");
                if (history.responsible == null) history.responsible = "";
                history.isHandled = rs.getInt("isHandled");
                history.producerType =  DbObjectTypeEnum.from_int(rs.getInt("producerType"));
                history.producerId = rs.getInt("producerId");
                history.consumerType =  DbObjectTypeEnum.from_int(rs.getInt("consumerType"));
                history.consumerId = rs.getInt("consumerId");

                histories.addElement(history);
            }
            // Closing again in the finally is harmless, because closing an already closed JDBC
            // ResultSet has no effect.
            rs.close();
        }
        catch (Exception e) {
			SQLException sof = new SQLException (e.toString());
			dLog.prn ( 0, "getForProcessInstance: " + sof );
            if ( e instanceof SQLException )
                throw (SQLException) e;
            throw sof;
        }
        finally {
            if (rs != null) rs.close();
        }

        // Now prepare to return an array of structs...
        historyArray = new HistoryStruct[histories.size()];
        int i = 0;
        Enumeration elements = histories.elements();
        while (elements.hasMoreElements()) {
            // Elements come back in the order the rows were read; the query has no ORDER BY, so
            // that order is whatever the database returns.
            historyArray[i++] = (HistoryStruct)elements.nextElement();
        }

		return historyArray;
	}

	/************************************************************************
	 * 
	 * Method for writing historydata 
	 * 
	 * @param	history	HistoryStruct
	 * @exception 	SQLException Various errors occurred
	 * 
	 ************************************************************************/
	public void create(HistoryStruct history) throws SQLException {
		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "create(history)" ); 
        
		String stmtLabel = getClass ().getName ( ) + "create";
		PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
		if ( null == stmt )
		{
		    // The placeholders follow the column list: historyId is 1, eventData 4, createdTime 5
		    // and serverName 13.
		    StringBuffer sqlString = new StringBuffer ( "INSERT INTO History " );
		    sqlString.append ( " (historyId, eventCode, eventType, eventData, createdTime, " );
		    sqlString.append ( " responsible, isHandled, producerType, producerId, consumerType, " );
		    sqlString.append ( " consumerId, processInstanceId, serverName ) " );
		    sqlString.append ( " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  ?, ?, ? )" );
		    stmt = _connection.prepareStatement ( sqlString.toString ( ) );
		    _dbConn.putCache ( stmtLabel, stmt, sqlString );
		}
		// Set parameters
		stmt.setLong(1, history.historyId);
		stmt.setInt(2, history.eventCode);
		stmt.setString(3, history.eventType);

		// The blob is written through DbUtilities so the get methods can read it back with
		// getBlobValue.
		DbUtilities.setBlobValue(stmt, 4, history.eventData);

		// history.timestamp holds milliseconds since the epoch, the same value the readers produce
		// with getTime().
		java.sql.Timestamp timestamp = new java.sql.Timestamp(history.timestamp);
		stmt.setTimestamp(5, timestamp);

		stmt.setString(6, history.responsible);
		stmt.setInt(7, history.isHandled);
		// producerType and consumerType must be set on the struct, since value() is called on each
		// of them.
		stmt.setInt(8, history.producerType.value());
		stmt.setLong(9, history.producerId);
		stmt.setInt(10, history.consumerType.value());
		stmt.setLong(11, history.consumerId);
		stmt.setLong(12, history.processInstanceId);
		// serverName is always stored as an empty string.
		stmt.setString(13, "");

		// Execute statement
		stmt.executeUpdate();
	}

	/************************************************************************
	 * 
	 * Method for updating history
	 * 
	 * @param	history
	 * 
	 * @exception 	SQLException Various errors occurred
	 * 
	 ************************************************************************/
	public void update(HistoryStruct history) throws SQLException {
		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "update(history)" ); 

		String stmtLabel = getClass ().getName ( ) + "update";
		PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
		if ( null == stmt )
		{
		    // Placeholder order differs from create: eventType is 1 and eventCode 2, and historyId
		    // moves to 13 for the WHERE clause, so binding indices must be changed together with
		    // this text.
		    StringBuffer sqlString = new StringBuffer ( " UPDATE History SET " );
		    sqlString.append ( " eventType = ?, eventCode = ?, eventData = ?, " );
		    sqlString.append ( " createdTime = ?,  responsible = ?, isHandled = ?, " );
		    sqlString.append ( " producerType = ?, producerId = ?, consumerType = ?, " );
		    sqlString.append ( " consumerId = ?, processInstanceId = ?, serverName = ? " );
		    sqlString.append ( " WHERE historyId = ? " );
			stmt = _connection.prepareStatement ( sqlString.toString ( ) );
			_dbConn.putCache ( stmtLabel, stmt, sqlString );
		}
		// Set the parameters
		stmt.setString(1, history.eventType);
		stmt.setInt(2, history.eventCode);

		DbUtilities.setBlobValue(stmt, 3, history.eventData);

		java.sql.Timestamp timestamp = new java.sql.Timestamp(history.timestamp);
		stmt.setTimestamp(4, timestamp);

		stmt.setString(5, history.responsible);
		stmt.setInt(6, history.isHandled);
		stmt.setInt(7, history.producerType.value());
		stmt.setLong(8, history.producerId);
		stmt.setInt(9, history.consumerType.value());
		stmt.setLong(10, history.consumerId);
		stmt.setLong(11, history.processInstanceId);
		// Any serverName already in the row is overwritten with "".
		stmt.setString(12, "");
		stmt.setLong(13, history.historyId);

		// Execute statement
		stmt.executeUpdate();
	}

	/************************************************************************
	 * 
	 * Method for deleting a history for a specified processInstance
	 * 
	 * @param	processInstanceId	long
	 * @exception 	SQLException Various errors occurred
	 ************************************************************************/
	public void deleteForProcessInstance(long processInstanceId) throws SQLException {
		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "delete(" + processInstanceId + ")" ); 

		String stmtLabel = getClass ().getName ( ) + "deleteForProcessInstance";
		PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
		if ( null == stmt )
		{
		    // Removes every History row of the process instance in one statement; zero matches is
		    // not an error.
		    StringBuffer sqlString = new StringBuffer ( "DELETE FROM History WHERE processInstanceId = ?" );
		    stmt = _connection.prepareStatement ( sqlString.toString ( ) );
		    _dbConn.putCache ( stmtLabel, stmt, sqlString );
		}
		// Set the parameters
		stmt.setLong(1, processInstanceId);

		// Execute the statement
		stmt.executeUpdate();		
	}

	/**
	 * Method to read all events whose isHandled value is one of the passed
	 * values
	 * 
	 * @param	states	The isHandled values 
	 * @param	count		Max rows to read 0 = all.
	 * 
	 * @return 	array of HistoryStruct
	 * 
	 * @exception 	Various errors occurred
	 */
	public HistoryStruct[] getByState(int[] states, int count) throws SQLException {
        if (DebugLog.TRACE_INF) 
			dLog.prn ( "getByState()" ); 
        
		Vector vHistory = new Vector();
		HistoryStruct[] resultA = null;
		Enumeration elements = null;
		ResultSet rs = null;
		Statement stmt = null;
		StringBuffer sqlString = null;

		// There is no catch, so any exception propagates to the caller, while the finally still
		// closes the result set and statement.
		try {
			// Establish a statement
			stmt = _connection.createStatement();

			//Prepare the SQL-string postfix with the required values
	    	sqlString = new StringBuffer ( "SELECT eventData, historyId, eventCode, eventType, " );
			sqlString.append ( " createdTime, responsible, isHandled, producerType, producerId, " );		
			sqlString.append ( " consumerType, consumerId, processInstanceId, serverName " );
			sqlString.append ( " FROM History " );
			sqlString.append ( "WHERE isHandled in (" );

			// Commas go between entries only. For states {0, 2} the clause becomes "WHERE
			// isHandled in (0,2)"; an empty array leaves "in ()". Since the entries are ints, only
			// digits and minus signs enter the SQL text.
			for (int i = 0; i < states.length; i++) {
				sqlString.append( states[i] );
				if (i < states.length-1 ) {
					sqlString.append(",");
				}
			}
			sqlString.append(")");
			// Sorting by historyId means a count limit keeps the rows with the lowest ids.
			sqlString.append(" ORDER BY historyId ASC"); // FIFO 
			rs = stmt.executeQuery(sqlString.toString());

			int iCnt = 0;
			while (rs.next()) {
				// Read eventData
				byte[] data= DbUtilities.getBlobValue(stmt, rs, "eventData");

				// Read the row
				HistoryStruct hist = new HistoryStruct();
				hist.eventData = data;
				hist.historyId = rs.getLong("historyId");
				hist.eventCode = rs.getInt("eventCode");

				hist.eventType = rs.getString("eventType");
				if (hist.eventType == null) hist.eventType = "";

				java.sql.Timestamp timestamp = rs.getTimestamp("createdTime");
				hist.timestamp = timestamp.getTime();

				hist.responsible = rs.getString("responsible");
				if (hist.responsible == null) hist.responsible = "";

				hist.isHandled = rs.getInt("isHandled");
				hist.producerType =  DbObjectTypeEnum.from_int(rs.getInt("producerType"));
				hist.producerId = rs.getInt("producerId");
				hist.consumerType =  DbObjectTypeEnum.from_int(rs.getInt("consumerType"));
				hist.consumerId = rs.getInt("consumerId");
				hist.processInstanceId = rs.getLong("processInstanceId");
				hist.serverName = rs.getString("serverName");

				vHistory.addElement(hist);

				iCnt++;

				// A count of 0 or less reads every matching row; with count 3 and ten matching
				// rows, the loop stops after the third row.
				if ( count >0 && iCnt == count ) {
					break;
				}
			}
			//Create the return array
			HistoryStruct[] historyDataA = new HistoryStruct[vHistory.size()];

			// The array is filled before the finally clears the Vector; clearing removes only the
			// Vector's references, so the returned structs are unaffected.
			vHistory.copyInto(historyDataA);
			resultA = historyDataA; //To be returned
		}
		finally {
			if (vHistory != null) {
				vHistory.clear();
			}
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}

		// resultA is assigned just before the try ends, and any exception skips this line, so a
		// normal return is never null.
		return resultA;
	}
}
