/*
 * Maps TimerInstance rows to TimerInstanceStruct objects and back. It covers read, insert, update
 * and delete of single rows by timerInstanceId, bulk deletion by processInstanceId, and a list
 * filtered by handled state. Fixed-shape queries take prepared statements from the
 * DbConnectionImpl cache under labels made of the class name plus the method name, creating and
 * storing them on first use. getByState builds its SQL on a plain Statement for each call, because
 * its IN list varies. The millisecond values are stored as text and parsed back to long, the
 * object types are stored as ints through DbObjectTypeEnum, and event data is stored as a binary
 * column through DbUtilities.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

public class DbTimerInstance {

	public DebugLog dLog = new DebugLog("DbTimerInstance");

	/**
	 * Prepares the cached statements on first use and creates the uncached statement in
	 * getByState.
	 */
	public Connection _connection;
	/**
	 * Supplies the statement cache; each method stores its statement under its own label.
	 */
	private DbConnectionImpl _dbConn;

	/**
	 * Constructor
	 */
	public DbTimerInstance(Connection connection, DbConnectionImpl dbConn) {
		_connection = connection;
		_dbConn = dbConn;
	}

	/**
	 * Removes the single row whose timerInstanceId matches; a missing id affects zero rows without
	 * error.
	 */
	public void delete(long timerId) throws SQLException {

		if (DebugLog.TRACE_INF)
			dLog.prn("deleteTimerInstance("+timerId+")");

		String stmtLabel = getClass().getName() + "delete";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);

		if (stmt == null) {

			StringBuffer sqlString = new StringBuffer(
			"DELETE FROM TimerInstance ");
			sqlString.append("WHERE timerInstanceId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setLong(1, timerId);
		stmt.executeUpdate();
	}



	/**
	 * Gets the timer instance data
	 */
	public TimerInstanceStruct get(long timerId) throws SQLException {

		if (DebugLog.TRACE_INF) {
			dLog.prn("getTimerInstance("+timerId+")");
		}

		// Returned unfilled when no row has this id, rather than null.
		TimerInstanceStruct tis = new TimerInstanceStruct();
		ResultSet rs = null;

		String stmtLabel = getClass().getName() + "get";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);

		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer(
			"SELECT timerInstanceId, timerDefinitionId, ");
			sqlString.append(" realTimeInMillis, deltaTimeInMillis, timerTypeId, eventType, ");
			sqlString.append(" eventCode, eventData, timerTimeStamp, responsible, isHandled, ");
			sqlString.append(" producerType, producerId, consumerType, consumerId, processInstanceId, ");
			sqlString.append(" serverName FROM TimerInstance ");
			sqlString.append(" WHERE timerInstanceId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}

		stmt.setLong(1, timerId);
		rs = stmt.executeQuery();

		// Filters on the key, so at most one matching row is expected; if there were several, the
		// last row's values would remain.
		while (rs.next()) {

			// The helper that reads the binary event data receives the statement as well as the
			// result set.
			tis.eventData = DbUtilities.getBlobValue(stmt, rs,"eventData");
			tis.timerInstanceId = rs.getLong("timerInstanceId");
			tis.timerDefinitionId = rs.getLong("timerDefinitionId");
            			// Stored as text: create writes 1500L as "1500" and this parses it back to
            			// 1500, so a null or non-numeric column throws NumberFormatException.
            			tis.realTimeInMillis = Long.parseLong(rs.getString("realTimeInMillis"));
            			tis.deltaTimeInMillis = Long.parseLong(rs.getString("deltaTimeInMillis"));
			tis.timerTypeId = rs.getLong("timerTypeId");
			tis.eventType = rs.getString("eventType");
			if( tis.eventType == null )
				tis.eventType = new String("");
			tis.eventCode = rs.getInt("eventCode");
			Timestamp timestamp = rs.getTimestamp("timerTimeStamp");
			// Converts to epoch milliseconds, the inverse of new Timestamp(long) in create and
			// update.
			tis.timestamp = timestamp.getTime();
			tis.responsible = rs.getString("responsible");
			if( tis.responsible == null )
				tis.responsible = new String("");
			tis.isHandled = rs.getInt("isHandled");
			// The column holds the int that DbObjectTypeEnum.value() produced on write, and
			// from_int turns it back into the enum.
			tis.producerType = DbObjectTypeEnum.from_int( rs.getInt("producerType") );
			tis.producerId = rs.getInt("producerId");
			tis.consumerType = DbObjectTypeEnum.from_int( rs.getInt("consumerType") );
			tis.consumerId = rs.getInt("consumerId");
			tis.processInstanceId = rs.getLong("processInstanceId");
			tis.serverName = rs.getString("serverName");

		}

		rs.close();
		return tis;
	}

	/**
	 * Insert timer instance data
	 */
	public void create(TimerInstanceStruct timerInstance) throws SQLException {
		if (DebugLog.TRACE_INF)
			dLog.prn("create(TimerInstanceStruct)");

		String stmtLabel = getClass().getName() + "create";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);

		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer(
			"INSERT INTO TimerInstance ");
			sqlString.append(" (timerInstanceId, timerDefinitionId, realTimeInMillis, ");
			sqlString.append(" deltaTimeInMillis, timerTypeId, eventType, eventCode, ");
			sqlString.append(" eventData, timerTimeStamp, responsible, isHandled, producerType, ");
			sqlString.append(" producerId, consumerType, consumerId, processInstanceId, serverName) ");
			sqlString.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ) ");
            
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}

		stmt.setLong(1, timerInstance.timerInstanceId);
        stmt.setLong(2, timerInstance.timerDefinitionId);
        // Written as decimal text to match the Long.parseLong on read in get and getByState.
        stmt.setString(3, new Long(timerInstance.realTimeInMillis).toString());
        stmt.setString(4, new Long(timerInstance.deltaTimeInMillis).toString());
        stmt.setLong(5, timerInstance.timerTypeId);
        stmt.setString(6, timerInstance.eventType);
        stmt.setInt(7, timerInstance.eventCode);
        DbUtilities.setBlobValue(stmt, 8, timerInstance.eventData);
        // timestamp holds epoch milliseconds, which become a JDBC Timestamp for the timerTimeStamp
        // column.
        Timestamp timestamp = new Timestamp(timerInstance.timestamp);
        stmt.setTimestamp(9, timestamp);
        stmt.setString(10, timerInstance.responsible);
        stmt.setInt(11, timerInstance.isHandled);
        // producerType and consumerType must be set, because value() is called on each of them
        // here.
        stmt.setInt(12, timerInstance.producerType.value());
        stmt.setLong(13, timerInstance.producerId);
        stmt.setInt(14, timerInstance.consumerType.value());
        stmt.setLong(15, timerInstance.consumerId);
        stmt.setLong(16, timerInstance.processInstanceId);
        stmt.setString(17, timerInstance.serverName);

		stmt.executeUpdate();
	}


	/**
	 * Update timer instance  data
	 */
	public void update(TimerInstanceStruct timerInstance) throws SQLException {
		if (DebugLog.TRACE_INF)
			dLog.prn("create(ActivityTimerDefinition)");

		String stmtLabel = getClass().getName() + "update";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);

		if (stmt == null) {

			StringBuffer sqlString = new StringBuffer(
			"UPDATE TimerInstance  SET ");
			sqlString.append(" timerDefinitionId = ?, realTimeInMillis = ?, deltaTimeInMillis = ?, ");
			sqlString.append(" timerTypeId = ?, eventType = ?, eventCode = ?, eventData = ?, ");
			sqlString.append(" timerTimeStamp = ?, responsible = ?, isHandled = ?, producerType = ?, ");
			sqlString.append(" producerId = ?, consumerType = ?, consumerId = ?, processInstanceId = ?, ");
			// The key comes last, as parameter 17, after the sixteen SET columns.
			sqlString.append(" serverName = ? WHERE timerInstanceId = ? ");

			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}

		stmt.setLong(1, timerInstance.timerDefinitionId);
        stmt.setString(2, new Long(timerInstance.realTimeInMillis).toString());
        stmt.setString(3, new Long(timerInstance.deltaTimeInMillis).toString());
        stmt.setLong(4, timerInstance.timerTypeId);
        stmt.setString(5, timerInstance.eventType);
        stmt.setInt(6, timerInstance.eventCode);
        DbUtilities.setBlobValue(stmt, 7, timerInstance.eventData);
        Timestamp timestamp = new Timestamp(timerInstance.timestamp);
        stmt.setTimestamp(8, timestamp);
        stmt.setString(9, timerInstance.responsible);
        stmt.setInt(10, timerInstance.isHandled);
        stmt.setInt(11, timerInstance.producerType.value());
        stmt.setLong(12, timerInstance.producerId);
        stmt.setInt(13, timerInstance.consumerType.value());
        stmt.setLong(14, timerInstance.consumerId);
        stmt.setLong(15, timerInstance.processInstanceId);
        stmt.setString(16, timerInstance.serverName);
        stmt.setLong(17, timerInstance.timerInstanceId);

        stmt.executeUpdate();
	}

	/**
	 * Returns a binary stream based on the given String
	 */
	InputStream toStream(String text) throws SQLException {
		InputStream newStream = null;
		try {
			newStream = new ByteArrayInputStream(text.getBytes(
			"UTF-8"));
		} catch (Exception e) {
			// Any failure, including a NullPointerException for null text, is logged at level 0
			// and becomes an SQLException that carries the original exception's text.
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "toStream: " + sof);
			if (e instanceof SQLException)
				throw (SQLException) e;
			throw sof;
		}

		return newStream;
	}

	/**
	 * Removes every timer that belongs to one process instance in a single statement; no matches
	 * is not an error.
	 */
	public void deleteForProcessInstance(long processInstanceId) throws SQLException {

		if (DebugLog.TRACE_INF)
			dLog.prn("deleteTimerInstance("+processInstanceId+")");

		String stmtLabel = getClass().getName() + "deleteForProcessInstance";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);

		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer("DELETE FROM TimerInstance ");
			sqlString.append("WHERE processInstanceId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setLong(1, processInstanceId);
		stmt.executeUpdate();
	}


	/**
	 * states lists the isHandled values to accept, and count caps the number of rows returned when
	 * it is positive; zero or a negative count returns every match.
	 */
	public TimerInstanceStruct[] getByState(final int[] states, final int count) throws SQLException {

		if(DebugLog.TRACE_INF)
		{
			dLog.prn("getByState()");
		}

		Vector vTimerInstance = new Vector();
        Enumeration en = null;
		ResultSet rs = null;
		Statement stmt = null;
		StringBuffer sqlString = null;

		try
		{
			// Not taken from the cache, because the SQL text changes with the states array.
			stmt = _connection.createStatement();
			sqlString = new StringBuffer(
			"SELECT timerInstanceId, timerDefinitionId, ");
			sqlString.append(" realTimeInMillis, deltaTimeInMillis, timerTypeId, eventType, ");
			sqlString.append(" eventCode, eventData, timerTimeStamp, responsible, isHandled, ");
			sqlString.append(" producerType, producerId, consumerType, consumerId, processInstanceId, ");
			sqlString.append(" serverName FROM TimerInstance ");

			// For example, states {1, 3} gives "WHERE isHandled in (1,3)", with commas only
			// between values; an empty array leaves "in ()".
			sqlString.append("WHERE isHandled in (");
			for(int i = 0; i < states.length; i++)
			{
				sqlString.append(states[i]);
				if(i < states.length - 1)
				{
					sqlString.append(",");
				}
			}
			sqlString.append(")");

			// Ordering by id means the count cap keeps the lowest ids.
			sqlString.append(" ORDER BY timerInstanceId ASC");

			rs = stmt.executeQuery(sqlString.toString());
			int iCount = 0;

			while (rs.next())
			{
				TimerInstanceStruct tis = new TimerInstanceStruct();
				tis.eventData = DbUtilities.getBlobValue(stmt, rs,"eventData");
				tis.timerInstanceId = rs.getLong("timerInstanceId");
				tis.timerDefinitionId = rs.getLong("timerDefinitionId");
				tis.realTimeInMillis = Long.parseLong(rs.getString("realTimeInMillis"));
				tis.deltaTimeInMillis = Long.parseLong(rs.getString("deltaTimeInMillis"));
				tis.timerTypeId = rs.getLong("timerTypeId");
				tis.eventType = rs.getString("eventType");
				if( tis.eventType == null )
					tis.eventType = new String("");
				tis.eventCode = rs.getInt("eventCode");
				Timestamp timestamp = rs.getTimestamp("timerTimeStamp");
				tis.timestamp = timestamp.getTime();
				tis.responsible = rs.getString("responsible");
				if( tis.responsible == null )
					tis.responsible = new String("");

				tis.isHandled = rs.getInt("isHandled");
				tis.producerType = DbObjectTypeEnum.from_int( rs.getInt("producerType") );
				tis.producerId = rs.getInt("producerId");
				tis.consumerType = DbObjectTypeEnum.from_int( rs.getInt("consumerType") );
				tis.consumerId = rs.getInt("consumerId");
				tis.processInstanceId = rs.getLong("processInstanceId");
				tis.serverName = rs.getString("serverName");
                				vTimerInstance.addElement(tis);

				iCount++;
                				// With count 2 the loop stops after the second row; a count of 0
                				// or less never triggers the break.
                				if(count > 0 && iCount == count)
                					break;
			}

            			// The vector is copied into an array of its exact size, so the result
            			// holds only the rows read.
            			TimerInstanceStruct[] tiArray = new TimerInstanceStruct[vTimerInstance.size()];
            			vTimerInstance.copyInto(tiArray);

			return tiArray;
		}
		finally
		{
            			// Clearing the vector after copyInto leaves the returned array intact,
            			// because the array holds its own references.
            			if(vTimerInstance != null)
            				vTimerInstance.clear();
			// Closed whether the method returns or throws, because this statement is created on
			// every call, unlike the cached ones.
			if (rs != null) {
				rs.close();
			}

			if( stmt != null )
			{
				stmt.close();
			}
		}
	}

}
