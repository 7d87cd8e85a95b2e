/*
 * Rebuilds the ProcessInstance table in SQL Server with new column types while keeping its rows.
 * The static upgrade method runs a fixed sequence. It copies all rows into a holding table that
 * uses the old column types, then drops and recreates ProcessInstance with the new types and
 * replaces the two stored procedures. It then replays each saved row through the new
 * createProcessInstance procedure and drops the holding table. Every step runs SQL on the one
 * Connection given to the constructor and closes its own statement, and each step relies on tables
 * or procedures the previous one left behind.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

public class DbUpgradeProcessInstance {

	/**
	 * Name of the holding table; createTempTable, backupOldData, getOldDataIds, getData_OldFormat
	 * and dropTempTable all build their SQL from it, so changing it here keeps them in step.
	 */
	private final String tempTable = "ProcessInstance_tmp";

	/**
	 * Upgrades the table, its data and its stored procedures
	 * @param conn database connection
	 * @throws SQLException
	 */
	public static synchronized void upgrade(Connection conn) throws SQLException {

		// Because the method is static synchronized, concurrent callers in the same JVM run the
		// whole sequence one at a time.
		DbUpgradeProcessInstance db = new DbUpgradeProcessInstance(conn);
		db.createTempTable();
		db.backupOldData();
		db.dropOldTable();
		db.createNewTable();
		// Procedures are recreated before upgradeData because it inserts every row by calling
		// createProcessInstance. If any step throws, the later steps do not run, so a failure
		// after dropOldTable leaves the rows only in the holding table.
		db.upgradeProcedures();
		db.upgradeData();
		db.dropTempTable();
	}

	/**
	 * Create a temporary table in database
	 * @throws SQLException
	 */
	public void createTempTable() throws SQLException {

		StringBuffer sql = new StringBuffer(512);
		// The holding table uses the Old user-defined types so the INSERT ... SELECT in
		// backupOldData accepts the existing values unchanged; sequenceId is plain int here.
		sql.append("CREATE TABLE ")
			.append(tempTable)
			.append("  ( ")
			.append("    [processInstanceId]         [udId] NOT NULL , ")
			.append("    [processDefinitionId]       [udId] NOT NULL , ")
			.append("    [parentId]                  [udId] NOT NULL , ")
			.append("    [state]                     [udCode] NOT NULL , ")
			.append("    [initiator]                 [udnUsernameOld] NOT NULL , ")
			.append("    [priority]                  [udCode] NOT NULL , ")
			.append("    [createdTime]               [udDate] NOT NULL , ")
			.append("    [label]                     [udnLabelOld] NOT NULL , ")
			.append("    [title]                     [udnTitleOld] NULL , ")
			.append("    [description]               [udnLongDescriptionOld] NULL , ")
			.append("    [attachments]               [udObject] NULL , ")
			.append("    [closedTime]                [udDate] NULL , ")
			.append("    [sequenceId]                [int] NULL , ")
			.append("    PRIMARY KEY  CLUSTERED ")
			.append("    ( ")
			.append("        [processInstanceId] ")
			.append("    ) ")
			.append("  ) ");

		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Backup existing data
	 * @throws SQLException
	 */
	public void backupOldData() throws SQLException {

		StringBuffer sql = new StringBuffer(512);
		// Names the columns on both sides, so the copy does not depend on the column order of the
		// existing table; closedTime is copied here but never read back by upgradeData.
		sql.append("INSERT INTO ")
			.append(tempTable)
			.append("  ( ")
			.append("    processInstanceId, processDefinitionId, parentId, state, ")
			.append("    initiator, priority, createdTime, label, title, description, ")
			.append("    attachments, closedTime, sequenceId ")
			.append("  ) ")
			.append(" SELECT ")
			.append("    processInstanceId, processDefinitionId, parentId, state, ")
			.append("    initiator, priority, createdTime, label, title, description, ")
			.append("    attachments, closedTime, sequenceId ")
			.append(" FROM  ")
			.append("    ProcessInstance");

		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Drop existing table
	 * @throws SQLException
	 */
	public void dropOldTable() throws SQLException {

		StringBuffer sql = new StringBuffer(512);
		// Reached only after backupOldData returned, because an exception there stops upgrade
		// before this point.
		sql.append("DROP TABLE ProcessInstance");

		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Create a new table
	 * @throws SQLException
	 */
	public void createNewTable() throws SQLException {

		StringBuffer sql = new StringBuffer(512);
		// Same columns as before, but initiator, label, title and description take the new types
		// and sequenceId becomes udCode. createProcessInstance inserts by position, so this column
		// order must match its values list.
		sql.append("CREATE TABLE [dbo].[ProcessInstance] ")
			.append("  ( ")
			.append("    [processInstanceId]         [udId] NOT NULL , ")
			.append("    [processDefinitionId]       [udId] NOT NULL , ")
			.append("    [parentId]                  [udId] NOT NULL , ")
			.append("    [state]                     [udCode] NOT NULL , ")
			.append("    [initiator]                 [udnUsername] NOT NULL , ")
			.append("    [priority]                  [udCode] NOT NULL , ")
			.append("    [createdTime]               [udDate] NOT NULL , ")
			.append("    [label]                     [udnLabel] NOT NULL , ")
			.append("    [title]                     [udnTitle] NULL , ")
			.append("    [description]               [udnDescription] NULL , ")
			.append("    [attachments]               [udObject] NULL , ")
			.append("    [closedTime]                [udDate] NULL , ")
			.append("    [sequenceId]                [udCode] NULL , ")
			.append("    PRIMARY KEY  CLUSTERED ")
			.append("    ( ")
			.append("        [processInstanceId] ")
			.append("    ) ")
			.append("  )");

		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Read old table data and copy to new table
	 * @throws SQLException
	 */
	public void upgradeData() throws SQLException {

		// Rows are moved one at a time: each id from the holding table is read back into a
		// ProcessInstanceStruct and inserted through createProcessInstance. With no rows the loop
		// does nothing.
		Long[] dataIds = getOldDataIds();
		for (int i = 0; i < dataIds.length; i++) {
			ProcessInstanceStruct processInst = getData_OldFormat(dataIds[i]);
			createData_NewFormat(processInst);
		}
	}

	private Long[] getOldDataIds() throws SQLException {

		// Ascending order makes rows replay into the new table in id order.
		StringBuffer sql = new StringBuffer(512);
		sql.append("SELECT processInstanceId FROM ")
			.append(tempTable)
			.append(" ORDER BY processInstanceId ASC");

		Vector vids = new Vector();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				Long id = new Long(rs.getLong("processInstanceId"));
				vids.add(id);
			}

		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}

		// The raw Vector is copied into an array of exactly its size; an empty result yields a
		// zero-length array.
		Long[] ids = new Long[vids.size()];
		vids.copyInto(ids);
		return ids;
	}

	/**
	 * Reads one row by id, appended as a number to the SQL text. Because processInstanceId is the
	 * primary key, the loop fills the struct from at most one row; if none matches, the struct is
	 * returned as newly constructed.
	 */
	private ProcessInstanceStruct getData_OldFormat(long processInstanceId) throws SQLException {

		ProcessInstanceStruct processInst = new ProcessInstanceStruct();
		Statement stmt = null;
		ResultSet rs = null;

		if (DebugLog.TRACE_INF) {
			dLog.prn("getData_OldFormat(" + processInstanceId + ")");
		}

		try {
			stmt = connection.createStatement();

			StringBuffer sqlString = new StringBuffer("SELECT * FROM ");
			sqlString.append(tempTable);
			sqlString.append(" WHERE processInstanceId = ");
			sqlString.append(processInstanceId);

			rs = stmt.executeQuery(sqlString.toString());
			while (rs.next()) {
				processInst.processInstanceId = rs.getLong("processInstanceId");
				processInst.processDefinitionId = rs.getLong("processDefinitionId");
				processInst.parentId = rs.getLong("parentId");
				processInst.state = rs.getInt("state");
				processInst.initiator = rs.getString("initiator");
				// Null strings become "" and null attachments an empty array, so
				// createData_NewFormat can use the values without null checks.
				if (processInst.initiator == null) {
					processInst.initiator = "";
				}
				processInst.priority = rs.getInt("priority");
				Timestamp createdTime = rs.getTimestamp("createdTime");
				// createdTime is NOT NULL in the holding table, so getTimestamp returns a value
				// here and getTime yields epoch milliseconds.
				processInst.createdTime = createdTime.getTime();
				processInst.label = rs.getString("label");
				if (processInst.label == null) {
					processInst.label = "";
				}
				processInst.title = rs.getString("title");
				if (processInst.title == null) {
					processInst.title = "";
				}
				processInst.description = rs.getString("description");
				if (processInst.description == null) {
					processInst.description = "";
				}
				processInst.attachments = rs.getBytes("attachments");
				if (processInst.attachments == null) {
					processInst.attachments = new byte[0];
				}
				// getInt returns 0 for an SQL NULL, so a null sequenceId reaches the new table as
				// 0. closedTime is not read at all.
				processInst.sequenceId = rs.getInt("sequenceId");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}

		return processInst;
	}

	private void createData_NewFormat(ProcessInstanceStruct processInst) throws SQLException {

		if (DebugLog.TRACE_INF) {
			dLog.prn("createData_NewFormat(" + processInst.processInstanceId + ")");
		}

		CallableStatement stmt = null;
		try {
			// Twelve parameters in the order the procedure declares them; closedTime is not among
			// them because the procedure writes null for it.
			stmt = connection.prepareCall("{call createProcessInstance(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			stmt.setLong(1, processInst.processInstanceId);
			stmt.setLong(2, processInst.processDefinitionId);
			stmt.setLong(3, processInst.parentId);
			stmt.setInt(4, processInst.state);
			stmt.setString(5, processInst.initiator);
			stmt.setInt(6, processInst.priority);
			Timestamp createdTime = new Timestamp(processInst.createdTime);
			stmt.setTimestamp(7, createdTime);
			stmt.setString(8, processInst.label);
			stmt.setString(9, processInst.title);
			stmt.setString(10, processInst.description);
			// The empty array that getData_OldFormat substitutes for a null column is turned back
			// into SQL NULL, so rows without attachments stay null after the move.
			if (processInst.attachments.length > 0) {
				stmt.setBytes(11, processInst.attachments);
			} else {
				stmt.setNull(11, Types.LONGVARBINARY);
			}
			stmt.setInt(12, processInst.sequenceId);
			stmt.executeUpdate();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Drop the temporary table
	 * @throws SQLException
	 */
	public void dropTempTable() throws SQLException {

		StringBuffer sql = new StringBuffer(512);
		// Last step of upgrade, reached only when every row has been replayed.
		sql.append("DROP TABLE ")
			.append(tempTable);

		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Upgrade the stored procedures for the new table
	 * @throws SQLException
	 */
	public void upgradeProcedures() throws SQLException {

		StringBuffer sql = new StringBuffer(512);
		Statement stmt = null;
		try {
			// createProcessInstance inserts by position into ProcessInstance with null in the
			// closedTime slot, so its values list depends on the column order set in
			// createNewTable.
			sql.append("create procedure createProcessInstance( ")
				.append("    @processInstanceId udId, @processDefinitionId udId, ")
				.append("    @parentId udId,  @state udCode, @initiator udnUsername, ")
				.append("    @priority udCode, @createdTime udDate, @label udnLabel, ")
				.append("    @title udnTitle, @description udnDescription, ")
				.append("    @attachments udObject, @sequenceId udCode) ")
				.append(" As ")
				.append("    insert into ProcessInstance values ( ")
				.append("        @processInstanceId, @processDefinitionId, ")
				.append("        @parentId, @state, @initiator, @priority, @createdTime, ")
				.append("        @label, @title, @description, @attachments, null, @sequenceId) ");

			stmt = connection.createStatement();
			// Each procedure is dropped only if object_id finds it, so this also works when either
			// is absent; CREATE PROCEDURE fails if the name already exists.
			stmt.execute("if object_id('createProcessInstance') is not null drop procedure createProcessInstance");
			stmt.execute("if object_id('updateProcessInstance') is not null drop procedure updateProcessInstance");
			stmt.execute(sql.toString());

			sql = new StringBuffer(512);
			// updateProcessInstance sets every column except closedTime and processInstanceId,
			// locating the row by @processInstanceId.
			sql.append("create procedure updateProcessInstance( ")
				.append("    @processDefinitionId udId, @parentId udId, ")
				.append("    @state udCode, @initiator udnUsername, @priority udCode, ")
				.append("    @createdTime udDate, @label udnLabel, @title udnTitle, ")
				.append("    @description udnDescription, @attachments udObject, ")
				.append("    @processInstanceId udId, @sequenceId udCode) ")
				.append(" As ")
				.append("    update ProcessInstance ")
				.append("        set processDefinitionId = @processDefinitionId, ")
				.append("        parentId = @parentId, ")
				.append("        state = @state, ")
				.append("        initiator = @initiator, ")
				.append("        priority = @priority, ")
				.append("        createdTime = @createdTime, ")
				.append("        label = @label, ")
				.append("        title = @title, ")
				.append("        description = @description, ")
				.append("        attachments = @attachments, ")
				.append("        sequenceId = @sequenceId ")
				.append("    WHERE processInstanceId = @processInstanceId ");

			stmt.execute(sql.toString());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Shared by every step; no method here closes it, so the caller keeps ownership.
	 */
	private Connection connection = null;
	/**
	 * Used only when DebugLog.TRACE_INF is set, to trace per-row reads and inserts.
	 */
	private DebugLog dLog = null;

	public DbUpgradeProcessInstance(Connection conn) {
		dLog = new DebugLog("DbUpgradeProcessInstance");
		connection = conn;
	}

}
