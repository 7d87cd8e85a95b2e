/*
 * Reads and writes work item rows over JDBC, writing to the WorkItem table and reading full
 * records from WorkItemView into WorkItemStruct objects. Most methods build their SQL once,
 * prepare it on the connection and store it in the DbConnectionImpl cache under the class name
 * plus a per-method tag; later calls fetch it from there and rebind every parameter. Reads replace
 * null text columns with empty strings, and single-row lookups throw SQLException when nothing
 * matches. Bulk creation gives each responsible its own row; one variant either batches plain
 * INSERTs or, when stored procedures are enabled, calls CreateWorkItems with comma-joined id and
 * responsible lists cut into chunks of at most 1000 characters.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.StringTokenizer;
import java.util.Vector;

public final class DbWorkItem {
	/**
	 * Shared by all instances; trace lines are written only when DebugLog.TRACE_INF is set, while
	 * not-found and failure messages are written at level 0 regardless.
	 */
	public static DebugLog dLog = new DebugLog("DbWorkItem");

	// db connection
	private Connection _connection;

	/**
	 * Holds the statement cache; getCache returns null for a label not stored yet, which is the
	 * signal to build and prepare the SQL and then putCache it.
	 */
	private DbConnectionImpl _dbConn;
	
	/**
	 * Nothing is prepared here; each statement is prepared lazily on the first call that needs it.
	 */
	public DbWorkItem(Connection connection, DbConnectionImpl dbConn) {
		_connection = connection;
		_dbConn = dbConn;
	}
		 
	/**
	 * Inserts a single row taking every column, including workItemId, from the struct; createdTime
	 * is held as epoch milliseconds and sent as a Timestamp.
	 */
	public void create(WorkItemStruct workItem) throws SQLException {

			if (DebugLog.TRACE_INF) dLog.prn("create(workItem)");

			// The cache is keyed only by this label, so each label must map to exactly one SQL
			// text; create(workItem, responsibles) uses a different label for the same INSERT.
			String stmtLabel = this.getClass().getName() + "create";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		      	StringBuffer sqlString = new StringBuffer("INSERT INTO WorkItem ");
				sqlString.append(" (workItemId, activityInstanceId, responsible, state, ");
				sqlString.append(" createdTime, priority, label, processInstanceId, choice) ");
		        sqlString.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
	     	// The cached statement keeps earlier bindings, so all nine parameters are set again on
	     	// every call.
	     	stmt.setLong(1,workItem.workItemId);
	    	stmt.setLong(2, workItem.activityInstanceId);
			stmt.setString(3, workItem.responsible);
			stmt.setInt(4, workItem.state);			
			Timestamp createdTime = new Timestamp(workItem.createdTime);
			stmt.setTimestamp(5, createdTime);
	    	stmt.setLong(6, workItem.priority);
	    	stmt.setString(7, workItem.label);
	    	stmt.setLong(8, workItem.processInstanceId);
	    	stmt.setString(9, workItem.choice);
	    	stmt.executeUpdate();

	    	return;
	}
																					
	/**
	 * Overwrites every column except workItemId for rows with the given id; the row count from
	 * executeUpdate is ignored, so an unknown id changes nothing and raises nothing.
	 */
	public void update(WorkItemStruct workItem) throws SQLException {

			if (DebugLog.TRACE_INF) dLog.prn("update(id = " + workItem.workItemId + ")");

			String stmtLabel = this.getClass().getName() + "update";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		     	StringBuffer sqlString = new StringBuffer("UPDATE WorkItem SET ");
				sqlString.append(" state = ?, createdTime = ?, priority = ?, ");
		   	    sqlString.append(" label = ?, activityInstanceId = ?, processInstanceId = ?, choice = ? ,");
		   	    sqlString.append(" responsible = ? WHERE workItemId = ? ");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
			stmt.setInt(1, workItem.state);
			Timestamp createdTime = new Timestamp(workItem.createdTime);
			stmt.setTimestamp(2, createdTime);
			stmt.setLong(3, workItem.priority);
			stmt.setString(4, workItem.label);
			stmt.setLong(5, workItem.activityInstanceId);
			stmt.setLong(6, workItem.processInstanceId);
			stmt.setString(7, workItem.choice);
			stmt.setString(8, workItem.responsible);
			stmt.setLong(9, workItem.workItemId);
			stmt.executeUpdate();

	    	return;
	}

	/**
	 * Delete the work items of an activity instance for the given responsible,
	 * or all of them if the responsible is "*".
	 */
	
	public void delete(long activityInstanceId, String responsible) throws SQLException {

			// The responsible must not be null, because equals("*") is called on it before any SQL
			// runs.
			if (DebugLog.TRACE_INF) dLog.prn("delete(actInstId = " + activityInstanceId + " resp = " + responsible + ")");

			// The boolean suffix gives two cached statements: "deletetrue" filters by responsible
			// and "deletefalse" removes every row of the activity instance. For responsible "r1"
			// the SQL has two parameters; for "*" it has one. Neither collides with the plain
			// "delete" label of delete(long).
			String stmtLabel = this.getClass().getName() + "delete" + (!responsible.equals("*"));
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		      	StringBuffer sqlString = new StringBuffer("DELETE FROM WorkItem WHERE activityInstanceId = ?");

		  		if (!responsible.equals("*")) {
		  			sqlString.append(" AND responsible = ?");
		  		}
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
	     	stmt.setLong(1, activityInstanceId);

	  		// Binds the second parameter only when the SQL built under the same condition contains
	  		// it.
	  		if (!responsible.equals("*")) {	
	  			stmt.setString(2, responsible);
	  		}
	  		
	  		stmt.executeUpdate();				
		return;
	}

	public void delete(long workItemId) throws SQLException {

		if (DebugLog.TRACE_INF) dLog.prn("delete(id = " + workItemId + ")");

		String stmtLabel = this.getClass().getName() + "delete";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if(stmt == null) {
		  	StringBuffer sqlString = new StringBuffer("DELETE FROM WorkItem WHERE workItemId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
     	stmt.setLong(1, workItemId);
  		stmt.executeUpdate();				
		return;
	}

	
	/**
	 * Matching is case-insensitive because the column is lowered in SQL and the argument is
	 * lowered here. If several rows match, each one overwrites the same struct, so the last row
	 * returned wins. When no row matches, the exception is logged and thrown.
	 */
	public WorkItemStruct get(long activityInstanceId, String responsible) throws SQLException {

			if (DebugLog.TRACE_INF) dLog.prn("get(actInstId = " + activityInstanceId + " resp = " + responsible + ")");

			WorkItemStruct workItem = new WorkItemStruct();	
			ResultSet rs = null;
			// The struct is created up front, so this flag, not a null check, tells whether any
			// row was read.
			boolean isResultSetEmpty = true;

			String stmtLabel = this.getClass().getName() + "getResponsible";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		    	StringBuffer sqlString = new StringBuffer("SELECT workItemId, activityInstanceId, responsible, ");
		        sqlString.append("state, label, createdTime, priority, processInstanceId, choice, processInstanceLabel, ");
		        sqlString.append("processInstanceTitle, processDefinitionLabel, templateIdentifier FROM WorkItemView ");
		        sqlString.append(" WHERE activityInstanceId = ? ");
		        sqlString.append(" AND lower(responsible) = ? ");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
	     	stmt.setLong(1, activityInstanceId);
	    	// Lowercased to match lower(responsible) in the query, so "R1" and "r1" find the same
	    	// row.
	    	stmt.setString(2, responsible.toLowerCase());

	    	rs = stmt.executeQuery();
			while (rs.next()) {
				isResultSetEmpty = false;

				workItem.activityInstanceId = rs.getLong("activityInstanceId");
				workItem.responsible = rs.getString("responsible");
				// These null-to-empty replacements mean the struct's text fields from this query
				// are never null; createdTime is read without such a guard and must be present.
				if (workItem.responsible == null) workItem.responsible = "";
				workItem.state = rs.getInt("state");
				Timestamp createdTime = rs.getTimestamp("createdTime");
				workItem.createdTime = createdTime.getTime();
				workItem.priority = rs.getInt("priority");
				workItem.label = rs.getString("label");
				if (workItem.label == null) workItem.label = "";
				workItem.processInstanceId = rs.getLong("processInstanceId");
				workItem.workItemId = rs.getLong("workItemId");
				workItem.choice = rs.getString("choice");
				if (workItem.choice == null) workItem.choice = "";

				workItem.processInstanceLabel = rs.getString("processInstanceLabel");
				if (workItem.processInstanceLabel == null) workItem.processInstanceLabel = "";
				workItem.processDefinitionLabel = rs.getString("processDefinitionLabel");
				if (workItem.processDefinitionLabel == null) workItem.processDefinitionLabel = "";
				workItem.templateIdentifier = rs.getString("templateIdentifier");
				if (workItem.templateIdentifier == null) workItem.templateIdentifier = "";
				workItem.processInstanceTitle = rs.getString("processInstanceTitle");
				if (workItem.processInstanceTitle == null) workItem.processInstanceTitle = "";
			}

			if (isResultSetEmpty) {
				SQLException sof = new SQLException("WorkItem not found for actInstId = " + activityInstanceId +
						" assignee = " + responsible);
				dLog.prn(0, "get: " + sof);
				throw sof;
			}
			rs.close();
			return workItem;
	}

	/**
	 * Returns the row for one id. Rows created for several responsibles can share an id, and then
	 * the last row read is returned.
	 */
	public WorkItemStruct get(long workItemId) throws SQLException {

			if (DebugLog.TRACE_INF) dLog.prn("get(id = " + workItemId + ")");

			// Stays null until a row is read, which is how the not-found case is detected after
			// the loop.
			WorkItemStruct workItem = null;	
			ResultSet rs = null;

			String stmtLabel = this.getClass().getName() + "get";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		      	StringBuffer sqlString = new StringBuffer("SELECT workItemId, activityInstanceId, responsible, ");
		        sqlString.append("state, label, createdTime, priority, processInstanceId, choice, processInstanceLabel, ");
		        sqlString.append("processInstanceTitle, processDefinitionLabel, templateIdentifier FROM WorkItemView ");
		        sqlString.append(" WHERE workItemId = ?");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
	     	stmt.setLong(1, workItemId);
	    	rs = stmt.executeQuery();
			while (rs.next()) {
				workItem = new WorkItemStruct();
				workItem.activityInstanceId = rs.getLong("activityInstanceId");
				workItem.responsible = rs.getString("responsible");
				if (workItem.responsible == null) workItem.responsible = "";
				workItem.state = rs.getInt("state");
				Timestamp createdTime = rs.getTimestamp("createdTime");
				workItem.createdTime = createdTime.getTime();
				workItem.priority = rs.getInt("priority");
				workItem.label = rs.getString("label");
				if (workItem.label == null) workItem.label = "";
				workItem.processInstanceId = rs.getLong("processInstanceId");
				workItem.workItemId = rs.getLong("workItemId");
				workItem.choice = rs.getString("choice");
				if (workItem.choice == null) workItem.choice = "";

				workItem.processInstanceLabel = rs.getString("processInstanceLabel");
				if (workItem.processInstanceLabel == null) workItem.processInstanceLabel = "";
				workItem.processDefinitionLabel = rs.getString("processDefinitionLabel");
				if (workItem.processDefinitionLabel == null) workItem.processDefinitionLabel = "";
				workItem.templateIdentifier = rs.getString("templateIdentifier");
				if (workItem.templateIdentifier == null) workItem.templateIdentifier = "";

				workItem.processInstanceTitle = rs.getString("processInstanceTitle");
				if (workItem.processInstanceTitle == null) workItem.processInstanceTitle = "";
			}
			// Here the result set is closed before the not-found check, so it is closed on both
			// paths.
			rs.close();

			if (workItem == null) {
				// The message text is looked up through ErrorMessage and the id is appended.
				SQLException sof = new SQLException(ErrorMessage.getErrorString(10439)
						+ " id = " + workItemId);
				dLog.prn(0, "get: " + sof);
				throw sof;
			}

			return workItem;
	}

	/* Get the  workItemIds of an activity */
	public long[] getWorkItemIds(long workItemId) throws SQLException {

			if (DebugLog.TRACE_INF) dLog.prn("getWorkItemIds(workItemId = " + workItemId + ")");

			// Returns the ids of every row in the same activity instance as the given work item,
			// itself included; an unknown id yields an empty array. For item 5 in an activity
			// holding items 5, 6 and 7 the result is {5, 6, 7}, in no guaranteed order since the
			// query has no ORDER BY.
			Vector IdsVect = new Vector();
			long idsArray[] = null;
			ResultSet rs = null;
			String stmtLabel = this.getClass().getName() + "getWorkItemIds";

			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
				// The subquery finds the activity instance of the given item, and the outer query
				// lists all ids in it.
				StringBuffer sqlString = new StringBuffer("SELECT workItemId FROM WorkItem ");
				sqlString.append("WHERE activityInstanceId in (SELECT activityInstanceId FROM ");
				sqlString.append("WorkItem WHERE workItemId = ?");
				sqlString.append(")");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}

			stmt.setLong(1, workItemId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				IdsVect.addElement(new Long(rs.getLong("workItemId")));
			}
			// Copies the boxed Vector entries into a primitive array of the exact size.
			idsArray = new long[IdsVect.size()];
			for (int i = 0; i < IdsVect.size(); i++) {
				idsArray[i] = ((Long)IdsVect.elementAt(i)).longValue();
			}
			rs.close();
			return idsArray;
	}
	
	
	/* Get the all work items of an activity */
	public WorkItemStruct[] getActivityWorkItems(long actInstId) throws SQLException {

			if (DebugLog.TRACE_INF) dLog.prn("getActivityWorkItems(actInstId =  " + actInstId + ")");
			
			// Collects every WorkItemView row of the activity instance into an array; with no rows
			// the result is an empty array, not null.
			Vector tmpVector = new Vector();
			WorkItemStruct[] workItemList = null;
			ResultSet rs = null;

			String stmtLabel = this.getClass().getName() + "getActivityWorkItems";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		     	StringBuffer sqlString = new StringBuffer("SELECT workItemId, activityInstanceId, responsible, ");
		        sqlString.append("state, label, createdTime, priority, processInstanceId, choice, processInstanceLabel, ");
		        sqlString.append("processInstanceTitle, processDefinitionLabel, templateIdentifier FROM WorkItemView ");
		        sqlString.append("WHERE activityInstanceId = ?");
		        stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
	     	stmt.setLong(1, actInstId);
	     	rs = stmt.executeQuery();

	     	while (rs.next()) {
				WorkItemStruct workItem = new WorkItemStruct();
				workItem.activityInstanceId = rs.getLong("activityInstanceId");
				workItem.responsible = rs.getString("responsible");
				if (workItem.responsible == null) workItem.responsible = "";
				workItem.state = rs.getInt("state");
				Timestamp createdTime = rs.getTimestamp("createdTime");
				workItem.createdTime = createdTime.getTime();
				workItem.priority = rs.getInt("priority");
				workItem.label = rs.getString("label");
				if (workItem.label == null) workItem.label = "";
				workItem.processInstanceId = rs.getLong("processInstanceId");
				workItem.workItemId = rs.getLong("workItemId");
				workItem.choice = rs.getString("choice");
				if (workItem.choice == null) workItem.choice = "";

				workItem.processInstanceLabel = rs.getString("processInstanceLabel");
				if (workItem.processInstanceLabel == null) workItem.processInstanceLabel = "";
				workItem.processDefinitionLabel = rs.getString("processDefinitionLabel");
				if (workItem.processDefinitionLabel == null) workItem.processDefinitionLabel = "";
				workItem.templateIdentifier = rs.getString("templateIdentifier");
				if (workItem.templateIdentifier == null) workItem.templateIdentifier = "";
				workItem.processInstanceTitle = rs.getString("processInstanceTitle");
				if (workItem.processInstanceTitle == null) workItem.processInstanceTitle = "";

				tmpVector.addElement(workItem);
			}
			int tmpVectorSize = tmpVector.size();
			workItemList = new WorkItemStruct[tmpVectorSize];
			for (int i = 0; i < tmpVectorSize; i++) {
				workItemList[i] = (WorkItemStruct) tmpVector.elementAt(i);
			}
			tmpVector = null;
			rs.close();
			return workItemList;
	}

	/**
	 * Get all agent work items (responsible starting with "@") in the given states
	 */
	public WorkItemStruct[] getAgentWorkItems(String agentName, int states[]) throws SQLException {

		// The agent name appears only in the trace line; rows are selected by the "@" prefix and
		// the state list alone.
		if (DebugLog.TRACE_INF) dLog.prn("getAgentWorkItems(agentName =  " + agentName + ")");
		
		Vector tmpVector = new Vector();
		WorkItemStruct[] workItemList = null;
		ResultSet rs = null;

		// The SQL is built fresh and not cached, since the IN list changes with the number of
		// states.
		StringBuffer sqlString = new StringBuffer("SELECT workItemId, activityInstanceId, responsible, ");
		sqlString.append("state, label, createdTime, priority, processInstanceId, choice, processInstanceLabel, ");
		sqlString.append("processInstanceTitle, processDefinitionLabel, templateIdentifier FROM WorkItemView ");
		// LIKE '@%' matches every responsible that starts with "@".
		sqlString.append("WHERE responsible LIKE '");
		sqlString.append("@%");
		sqlString.append("' AND state IN (");
		// States are ints, so they are appended directly; {1, 3} gives "state IN (1,3)". The array
		// must not be empty, or the SQL becomes "state IN ()".
		for (int i = 0; i < states.length; i++) {
			sqlString.append(states[i]);
			if (i < states.length - 1) sqlString.append(",");
		}
		sqlString.append(")");
		// Sorting by workItemId makes the result order stable across calls.
		sqlString.append(" ORDER BY workItemId ASC");

		Statement stmt = null;
		// A plain Statement is created per call, and the finally block closes it even when the
		// query or the row mapping throws.
		stmt = _connection.createStatement();
		try {
		rs = stmt.executeQuery(sqlString.toString());


     	while (rs.next()) {
			WorkItemStruct workItem = new WorkItemStruct();
			workItem.activityInstanceId = rs.getLong("activityInstanceId");
			workItem.responsible = rs.getString("responsible");
			if (workItem.responsible == null) workItem.responsible = "";
			workItem.state = rs.getInt("state");
			Timestamp createdTime = rs.getTimestamp("createdTime");
			workItem.createdTime = createdTime.getTime();
			workItem.priority = rs.getInt("priority");
			workItem.label = rs.getString("label");
			if (workItem.label == null) workItem.label = "";
			workItem.processInstanceId = rs.getLong("processInstanceId");
			workItem.workItemId = rs.getLong("workItemId");
			workItem.choice = rs.getString("choice");
			if (workItem.choice == null) workItem.choice = "";

			workItem.processInstanceLabel = rs.getString("processInstanceLabel");
			if (workItem.processInstanceLabel == null) workItem.processInstanceLabel = "";
			workItem.processDefinitionLabel = rs.getString("processDefinitionLabel");
			if (workItem.processDefinitionLabel == null) workItem.processDefinitionLabel = "";
			workItem.templateIdentifier = rs.getString("templateIdentifier");
			if (workItem.templateIdentifier == null) workItem.templateIdentifier = "";
			workItem.processInstanceTitle = rs.getString("processInstanceTitle");
			if (workItem.processInstanceTitle == null) workItem.processInstanceTitle = "";

			tmpVector.addElement(workItem);
		}
		int tmpVectorSize = tmpVector.size();
		workItemList = new WorkItemStruct[tmpVectorSize];
		for (int i = 0; i < tmpVectorSize; i++) {
			workItemList[i] = (WorkItemStruct) tmpVector.elementAt(i);
		}
		tmpVector = null;
		rs.close();
		} finally {
			stmt.close();
		}
		return workItemList;
	}
	
	
	/* Get the  work item states of a process */
	public int[] getProcessWIStates(long processInstanceId, String responsible) throws SQLException {

			if (DebugLog.TRACE_INF) {
		        dLog.prn("getProcessWIStates(procInstInst = " + processInstanceId + " resp = " + responsible + ")");
			}
			// Returns the state of every row of the process instance whose responsible matches
			// case-insensitively, one entry per row and duplicates kept; an empty array means no
			// matching row.
			Vector wiStatesVect = new Vector();
			int wiStatesArray[] = null;
			ResultSet rs = null;

			String stmtLabel = this.getClass().getName() + "getProcessWIStates";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		     	StringBuffer sqlString = new StringBuffer("SELECT state FROM WorkItem ");
	        	sqlString.append("WHERE processInstanceId = ?");
	            sqlString.append(" AND lower(responsible) = ?");
	            stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
	     	stmt.setLong(1, processInstanceId);
    		stmt.setString(2, responsible.toLowerCase());
	     	rs = stmt.executeQuery();

	     	while (rs.next()) {
				wiStatesVect.addElement(new Integer(rs.getInt("state")));
			}

			wiStatesArray = new int[wiStatesVect.size()];

			for (int i = 0; i < wiStatesVect.size(); i++) {
				wiStatesArray[i] = ((Integer)wiStatesVect.elementAt(i)).intValue();
			}
			rs.close();
			return wiStatesArray;
	}
	
	/* Get the  work item states of an activity */
	public int[] getActivityWIStates(long activityInstanceId) throws SQLException {

			if (DebugLog.TRACE_INF) dLog.prn("getActivityWIStates(actInstId =  " + activityInstanceId + ")");
			
			// Returns the state of every row of the activity instance, one entry per row; an empty
			// array means the activity has no work items.
			Vector wiStatesVect = new Vector();
			int wiStatesArray[] = null;
			ResultSet rs = null;

			String stmtLabel = this.getClass().getName() + "getActivityWIStates";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		     	StringBuffer sqlString = new StringBuffer("SELECT state FROM WorkItem ");
	        	sqlString.append("WHERE activityInstanceId = ?");
	        	stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
	     	stmt.setLong(1, activityInstanceId);
	     	rs = stmt.executeQuery();

	     	while (rs.next()) {
				wiStatesVect.addElement(new Integer(rs.getInt("state")));
			}

			wiStatesArray = new int[wiStatesVect.size()];

			for (int i = 0; i < wiStatesVect.size(); i++) {
				wiStatesArray[i] = ((Integer)wiStatesVect.elementAt(i)).intValue();
			}
			rs.close();
			return wiStatesArray;
	}

	
	/**
	 * Get state of a work item
	 */
	public int getState(long workItemId) throws SQLException {

		if (DebugLog.TRACE_INF) dLog.prn("getState(workItemId = " + workItemId + ")");

		// Returns 0 when no row has this id, so a stored state 0 cannot be told apart from a
		// missing item; with several rows the last one read wins.
		int wiState = 0;
		ResultSet rs = null;

		String stmtLabel = this.getClass().getName() + "getState";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if(stmt == null) {
			StringBuffer sqlString = new StringBuffer("SELECT state FROM WorkItem ");
			sqlString.append("WHERE workItemId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}

		stmt.setLong(1, workItemId);
		rs = stmt.executeQuery();
		while (rs.next()) {
			wiState = rs.getInt("state");
		}
		rs.close();

		return wiState;
	}

	/**
	 * Update the state of a work item
	 */
	
	public void updateState(long workItemId, int state) throws SQLException {

		if (DebugLog.TRACE_INF) dLog.prn("updateState(workItemId = " + workItemId + ")");

		// Sets the state of every row carrying this id, which includes all responsible rows that
		// share it.
		String stmtLabel = this.getClass().getName() + "updateState";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if(stmt == null) {
	        StringBuffer sqlString = new StringBuffer("UPDATE WorkItem SET state = ? WHERE workItemId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
     	stmt.setInt(1, state);
    	stmt.setLong(2, workItemId);
  		stmt.executeUpdate();				
		return;
	}

	
	
	/**
	 * Update the state for all work items of an activity
	 */
	public void updateWIStates(long actInstId, int curSt, int newSt) throws SQLException {

			if (DebugLog.TRACE_INF) dLog.prn("updateWIStates(actInstId =  " + actInstId + " curSt = " + curSt + " newSt = " + newSt + ")");
			
			// A curSt of -1 means any current state. The boolean suffix keeps two cached
			// statements: with curSt 2 and newSt 5 only rows in state 2 become 5, while with curSt
			// -1 every row of the activity becomes 5.
			String stmtLabel = this.getClass().getName() + "updateWIStates" + (curSt != -1);
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		     	StringBuffer sqlString = new StringBuffer("UPDATE WorkItem SET ");
				sqlString.append("state = ?");
		        sqlString.append(" WHERE activityInstanceId = ?");
				if (curSt != -1) sqlString.append(" AND state = ?");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
	    	stmt.setInt(1, newSt);
			stmt.setLong(2, actInstId);
			// The third parameter exists only in the statement that has the state filter.
			if (curSt != -1)  stmt.setInt(3, curSt);
			stmt.executeUpdate();				
			return;
	}
	

	
	/** 
	 * Inserts one work item row per responsible, all sharing the id of the
	 * given work item.
	 */	
	
	public void create(WorkItemStruct workItem, String[] responsibles) throws SQLException {

			// Writes one row per responsible, all carrying the same workItemId and the other
			// fields of the struct; the struct itself is not changed.
			if (DebugLog.TRACE_INF) dLog.prn("create(workItem, responsible)");
			
			String stmtLabel = this.getClass().getName() + "createWorkItems1";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if(stmt == null) {
		      	StringBuffer sqlString = new StringBuffer("INSERT INTO WorkItem ");
				sqlString.append(" (workItemId, activityInstanceId, responsible, state, ");
				sqlString.append(" createdTime, priority, label, processInstanceId, choice) ");
		        sqlString.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
			// An empty array returns after the statement has been prepared and cached, so no row
			// is written and clearBatchSQL is not called.
			if (responsibles.length <= 0) return;
				for (int j = 0; j < responsibles.length; j++) {
					
					  stmt.setLong(1,workItem.workItemId);
			    	  stmt.setLong(2, workItem.activityInstanceId);
					  stmt.setString(3, responsibles[j]);
					  stmt.setInt(4, workItem.state);			
					  Timestamp createdTime = new Timestamp(workItem.createdTime);
					  stmt.setTimestamp(5, createdTime);
			    	  stmt.setLong(6, workItem.priority);
			    	  stmt.setString(7, workItem.label);
			    	  stmt.setLong(8, workItem.processInstanceId);
			    	  stmt.setString(9, workItem.choice);
			    	  // Each row is handed to DbUtilities.executeBatchSQL after its parameters are
			    	  // bound, and clearBatchSQL runs once after the loop.
			    	  DbUtilities.executeBatchSQL(stmt, false);
				}
			DbUtilities.clearBatchSQL(stmt, false); 
	}
		

	

	/**
	 * Cuts both comma lists to at most len characters and returns the same number of whole leading
	 * entries from each. With more than one token it keeps all but the last, which may have been
	 * cut mid-entry. With "w1,w22,w333" and len 8 the cut is "w1,w22,w", three tokens, and
	 * "w1,w22" is returned. With a single token that token is returned as cut.
	 */
	private String[] getSubstring(String wiIds, String responsibles, int len) {
		String retStr[] = new String[2];
		StringBuffer sbwid = new StringBuffer();
		StringBuffer sbres = new StringBuffer();
		String retWid = wiIds.substring(0, Math.min(len, wiIds.length()));
		String retRes = responsibles.substring(0, Math.min(len, responsibles.length()));
		StringTokenizer stw = new StringTokenizer(retWid, ",");
		int iwid = stw.countTokens();
		StringTokenizer str = new StringTokenizer(retRes, ",");
		int ires = str.countTokens();
		// Using the smaller count keeps ids and responsibles paired one-to-one in the returned
		// chunk.
		int itoks = iwid < ires ? iwid:ires;
		if( itoks != 1 ) {
			for (int i = 0; i < itoks - 2; i++) {
				sbwid.append(stw.nextToken()).append(",");
				sbres.append(str.nextToken()).append(",");
			}
			sbwid.append(stw.nextToken());
			sbres.append(str.nextToken());
		}
		else {
			sbwid.append(stw.nextToken());
			sbres.append(str.nextToken()); 
		}
		retStr[0] = sbwid.toString();
		retStr[1] = sbres.toString();
		return retStr;
	}


	/**
	 * The id at index j goes with the responsible at index j, so wiIdArray needs at least as many
	 * entries as responsiblesArray. SystemEnvironment.vDBUseDBProcedures chooses between batched
	 * INSERTs and the CreateWorkItems procedure.
	 */
	public void create(WorkItemStruct workItem, String[] wiIdArray, String[] responsiblesArray) throws SQLException {

			if (DebugLog.TRACE_INF) dLog.prn("create(WorkItemStruct, String[], String[] ");
	
			if ( ! SystemEnvironment.vDBUseDBProcedures ) {
				PreparedStatement stmt = null;
				try {
				  StringBuffer sqlString = new StringBuffer("INSERT INTO WorkItem ");
		          sqlString.append(" (workItemId, activityInstanceId, responsible, state, ");
		          sqlString.append(" createdTime, priority, label, processInstanceId, choice) ");
		          sqlString.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ");
		          // Prepared per call and not cached, then closed in the finally block.
		          stmt = _connection.prepareStatement(sqlString.toString());
		          // An empty responsibles array returns here; the finally block still closes the
		          // statement.
		          if (responsiblesArray.length <= 0) return;
					for (int j = 0; j < responsiblesArray.length; j++) {
						// newwi is the same object as workItem, so after the loop the caller's
						// struct holds the last id and responsible.
						WorkItemStruct newwi = workItem;
						// A non-numeric id throws NumberFormatException, which the SQLException
						// handler below does not log.
						newwi.workItemId = Long.parseLong(wiIdArray[j]);
						newwi.responsible = responsiblesArray[j];
						  stmt.setLong(1,newwi.workItemId);
				    	  stmt.setLong(2, newwi.activityInstanceId);
						  stmt.setString(3, newwi.responsible);
						  stmt.setInt(4, newwi.state);			
						  Timestamp createdTime = new Timestamp(newwi.createdTime);
						  stmt.setTimestamp(5, createdTime);
				    	  stmt.setLong(6, newwi.priority);
				    	  stmt.setString(7, newwi.label);
				    	  stmt.setLong(8, newwi.processInstanceId);
				    	  stmt.setString(9, newwi.choice);
				    	  DbUtilities.executeBatchSQL(stmt, false);
					}
				DbUtilities.clearBatchSQL(stmt, false);
				}
				catch (SQLException e) {
					dLog.prn(0, "create: " + e);
					throw e;
				}	
				finally {if (stmt != null) stmt.close();}
	    	}
			else {
				// Builds two parallel lists: ids {"11","12"} with responsibles {"r1","r2"} give
				// "w11,w12" and "wr1,wr2".
				StringBuffer wiIdsBuffer = new StringBuffer();
				StringBuffer wiRespBuffer = new StringBuffer();			
				
		        for (int j = 0; j < responsiblesArray.length; j++) {
		            // The prefix makes every entry non-empty, so StringTokenizer, which skips
		            // empty tokens, counts ids and responsibles alike even when a responsible is
		            // empty.
		            wiIdsBuffer.append( "w");  // each id and responsible is prefixed with "w"
		            wiRespBuffer.append("w");
		            wiIdsBuffer.append( wiIdArray[j]);
		            wiRespBuffer.append( responsiblesArray[j]);
		            if (j < responsiblesArray.length - 1) {
		            wiIdsBuffer.append(",");
		            wiRespBuffer.append(",");
		            }
		        }
				CallableStatement stmt=null;
				try {
			    // The nine parameters follow the INSERT column order, except that the first and
			    // third take the joined id and responsible lists.
			    stmt = _connection.prepareCall ("{call CreateWorkItems(?, ?, ?, ?, ?, ?, ?, ?, ? )}");				
				// Split the wi ids and responsibles into chunks where they are too long (>1000).
			    // If the strings are not longer than 1000 no split is made.
					boolean bDone = false;
					String wiIds = wiIdsBuffer.toString();
					String responsibles = wiRespBuffer.toString();	
					String wiIdsNext = wiIds;
					String respsNext = responsibles;
					int length = 1000;
					while ( !bDone ) {
						wiIds = wiIdsNext;
						responsibles = respsNext;
							// While either string is longer than the limit, getSubstring takes a
							// leading chunk of whole entries from both. The last round sends
							// whatever remains unchanged and ends the loop.
							if ( wiIds.length() > length || responsibles.length() > length ) {
								String shortStrs[] = new String[2];
								shortStrs = getSubstring(wiIds, responsibles, length);
								wiIds = shortStrs[0];
								responsibles = shortStrs[1];
								// The extra character skips the comma after the chunk, so the
								// remainder starts at the next entry.
								wiIdsNext = wiIdsNext.substring(wiIds.length() + 1);
								respsNext = respsNext.substring(responsibles.length() + 1);						
							}
							else bDone = true; 
			stmt.setString(1, wiIds);
			stmt.setLong(2, workItem.activityInstanceId);			
			stmt.setString(3,responsibles);
			stmt.setInt(4, workItem.state);	
			Timestamp createdTime = new Timestamp(workItem.createdTime);
			stmt.setTimestamp(5, createdTime);
			stmt.setLong(6, workItem.priority);
			stmt.setString(7, workItem.label);
			stmt.setLong(8, workItem.processInstanceId);
			stmt.setString(9, workItem.choice);
			// Each chunk is passed to executeBatchSQL on its own, and clearBatchSQL runs once
			// after the last chunk.
			DbUtilities.executeBatchSQL(stmt, false);
				}
			DbUtilities.clearBatchSQL(stmt, false);
				}
			catch (SQLException e) {
				// Failures are logged at level 0 and rethrown unchanged; the finally block closes
				// the callable statement.
				dLog.prn(0, "create: " + e);
				throw e;
			}	
			finally {if (stmt != null) stmt.close();}
		   }
     }
	

	
/*-----------------------------------------------------------------------------
| Delete all work items for the specified activity instance.
|----------------------------------------------------------------------------*/
public void deleteWorkItems(long activityInstanceId) throws SQLException {

	// Runs the same SQL as delete(activityInstanceId, "*") but under its own label, so it gets a
	// separately cached statement.
	if (DebugLog.TRACE_INF) dLog.prn("deleteWorkItems(actInstId = " + activityInstanceId + ")");

	String stmtLabel = this.getClass().getName() + "deleteWorkItems";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if(stmt == null) {
      	StringBuffer sqlString = new StringBuffer("DELETE FROM WorkItem WHERE activityInstanceId = ?");
		stmt = _connection.prepareStatement(sqlString.toString());
		_dbConn.putCache(stmtLabel, stmt, sqlString);
	}
 	stmt.setLong(1, activityInstanceId);
 	stmt.executeUpdate();				
	return;
	}

/*-----------------------------------------------------------------------------
| Delete all work items for the specified process instance.
|----------------------------------------------------------------------------*/
	
public void deleteForProcessInstance(long processInstanceId) throws SQLException {

	// Removes every row of the process instance, across all of its activities and responsibles.
	if (DebugLog.TRACE_INF) dLog.prn("deleteForProcessInstance(procInstId = " + processInstanceId + ")");

	String stmtLabel = this.getClass().getName() + "deleteForProcessInstance";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if(stmt == null) {
      	StringBuffer sqlString = new StringBuffer("DELETE FROM WorkItem WHERE processInstanceId = ?");
		stmt = _connection.prepareStatement(sqlString.toString());
		_dbConn.putCache(stmtLabel, stmt, sqlString);
	}
 	stmt.setLong(1, processInstanceId);
	stmt.executeUpdate();				
	return;
	}	
}
