/*
 * Migrates the MS SQL WorkItem table to a new layout in which workItemId is the first column and
 * responsible, label and choice use the udnLabel type, keeping its rows. The static upgrade method
 * builds one instance around a Connection and runs the steps in a fixed order. Existing rows are
 * copied into a temporary table, and WorkItem is dropped and recreated. The stored procedures are
 * then created, and each saved row is re-inserted through the createWorkItem procedure before the
 * temporary table is dropped. Every step uses the shared connection and the fixed temporary table
 * name, and each closes its own statement.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class DbUpgradeWorkItem {

	/**
	 * Create temporary table (before update)
	 */
	public void createTempTable()
	throws SQLException {

		// The column set matches createNewTable except for the order and for responsible, label
		// and choice, which use the Old domain types here; workItemId stays the clustered primary
		// key.
		StringBuffer sql = new StringBuffer(512);

		sql.append("CREATE TABLE ");
		sql.append(tempTable);
		sql.append("  ( ");
		sql.append("    [activityInstanceId]    [udId] NOT NULL , ");
		sql.append("    [responsible]           [udnUsernameOld] NOT NULL , ");
		sql.append("    [state]                 [udCode] NOT NULL , ");
		sql.append("    [createdTime]           [udDate] NOT NULL , ");
		sql.append("    [priority]              [udCode] NOT NULL , ");
		sql.append("    [label]                 [udnLabelOld] NOT NULL , ");
		sql.append("    [processInstanceId]     [udId] NOT NULL , ");
		sql.append("    [workItemId]            [udId] NOT NULL , ");
		sql.append("    [choice]                [udnLabelOld] NULL , ");
		sql.append("    PRIMARY KEY  CLUSTERED  ");
		sql.append("    ( ");
		sql.append("    [workItemId] ");
		sql.append("    ) ");
		sql.append("  ) ");

		//Now do query
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally {
			if (stmt != null) stmt.close();
		}
	}

	/**
	 * Backup old data
	 */
	public void backupOldData()
	throws SQLException {

		StringBuffer sql = new StringBuffer(512);

		// Both column lists are named, so the copy does not depend on WorkItem's physical column
		// order, and every existing row is copied.
		sql.append("INSERT INTO ");
		sql.append(tempTable);
		sql.append("  ( ");
		sql.append("    activityInstanceId, responsible, state, createdTime, ");
		sql.append("    priority, label, processInstanceId, workItemId, choice ");
		sql.append("  ) ");
		sql.append(" SELECT ");
		sql.append("    activityInstanceId, responsible, state, createdTime, ");
		sql.append("    priority, label, processInstanceId, workItemId, choice ");
		sql.append(" FROM  ");
		sql.append("    WorkItem");

		//Now do query
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally {
			if (stmt != null) stmt.close();
		}
	}

	/**
	 * Drop old table
	 */
	public void dropOldTable()
	throws SQLException {

		StringBuffer sql = new StringBuffer(512);

		// This must run only after backupOldData has succeeded, since the rows then exist only in
		// the temporary table.
		sql.append("DROP TABLE WorkItem");

		//Now do query
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally {
			if (stmt != null) stmt.close();
		}
	}

	/**
	 * Create new table
	 */
	public void createNewTable()
	throws SQLException {

		StringBuffer sql = new StringBuffer(512);

		// workItemId comes first because the createWorkItem procedure inserts with a positional
		// VALUES list and no column names, so this order must match its parameter order.
		sql.append("CREATE TABLE [dbo].[WorkItem] ");
		sql.append("  ( ");
		sql.append("    [workItemId]            [udId]      NOT NULL , ");
		sql.append("    [activityInstanceId]    [udId]      NOT NULL , ");
		sql.append("    [responsible]           [udnLabel]  NOT NULL , ");
		sql.append("    [state]                 [udCode]    NOT NULL , ");
		sql.append("    [createdTime]           [udDate]    NOT NULL , ");
		sql.append("    [priority]              [udCode]    NOT NULL , ");
		sql.append("    [label]                 [udnLabel]  NOT NULL , ");
		sql.append("    [processInstanceId]     [udId]      NOT NULL , ");
		sql.append("    [choice]                [udnLabel]  NULL , ");
		sql.append("    PRIMARY KEY  CLUSTERED ");
		sql.append("    ( ");
		sql.append("        [workItemId] ");
		sql.append("    ) ");
		sql.append("  )");

		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally {
			if (stmt != null) stmt.close();
		}
	}

	/**
	 * Upgrade Data
	 */
	public void upgradeData()
	throws SQLException {
		// Get Ids of WorkItem data
		Long[] dataIds = getOldDataIds();

		// Each id costs one SELECT and one procedure call; an empty temporary table means no calls
		// at all.
		for (int i = 0; i < dataIds.length; i++) {

			// Get data in old format
			WorkItemStruct workItem = getData_OldFormat(dataIds[i]);

			// Recreate data in new format after upgrade
			createData_NewFormat(workItem);
		}
	}

	private Long[] getOldDataIds()
	throws SQLException {

		StringBuffer sql = new StringBuffer(512);

		// Ids are read in ascending order, so rows are re-inserted in workItemId order.
		sql.append("SELECT workItemId FROM ");
		sql.append(tempTable);
		sql.append(" ORDER BY workItemId ASC");

		Vector vids = new Vector();
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				Long id = new Long(rs.getLong("workItemId"));
				vids.add(id);
			}
		}
		finally {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}

		// The Vector holds Long objects, and copyInto fills an array of exactly its size.
		Long[] ids = new Long[vids.size()];
			vids.copyInto(ids);
		return ids;
	}

	private WorkItemStruct getData_OldFormat(Long workItemId)
	throws SQLException {

		Statement stmt = null;
		ResultSet rs = null;

		if (DebugLog.TRACE_INF) {
			dLog.prn("getData_OldFormat(" + workItemId + ")");
		}
		// If no row matches the id, this blank struct is returned as it is.
		WorkItemStruct workItem = new WorkItemStruct();

		StringBuffer sqlString = new StringBuffer("SELECT * FROM ");
		sqlString.append(tempTable);
		sqlString.append(" WHERE workItemId = ");
		// The id is appended straight into the SQL text; it is a Long read from the same table by
		// getOldDataIds.
		sqlString.append(workItemId);

		try {

			stmt = connection.createStatement();
			rs = stmt.executeQuery(sqlString.toString());

			// workItemId is the primary key, so at most one row comes back.
			while (rs.next()) {
				workItem = new WorkItemStruct();

				workItem.activityInstanceId = rs.getLong("activityInstanceId");
				workItem.responsible = rs.getString("responsible");
				// A null responsible or label is turned into an empty string, because the new
				// columns are NOT NULL; choice is left as read, since its column allows NULL.
				if(workItem.responsible == null) {
					workItem.responsible = "";
				}
				workItem.state = rs.getInt("state");
				Timestamp createdTime  = rs.getTimestamp("createdTime");
				// The timestamp is stored as epoch milliseconds and is converted back in
				// createData_NewFormat; the column is NOT NULL.
				workItem.createdTime = createdTime.getTime();
				workItem.priority = rs.getInt("priority");
				workItem.label = rs.getString("label");
				if(workItem.label == null) {
					workItem.label = "";
				}
				workItem.processInstanceId  = rs.getLong("processInstanceId");
				workItem.workItemId = rs.getLong("workItemId");
				workItem.choice = rs.getString("choice");
			}

			return workItem;
		}
		finally {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}
	}

	private void createData_NewFormat(WorkItemStruct workItem)
	throws SQLException {
		if (DebugLog.TRACE_INF) {
			dLog.prn("createData_NewFormat(" + workItem.workItemId + ")");
		}

		CallableStatement stmt = null;

		try {
			// The procedure exists only after upgradeProcedures has run, which is why upgrade
			// calls that first; the parameter indexes follow the procedure's parameter order.
			stmt = connection.prepareCall("{call createWorkItem(?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			stmt.setLong(1, workItem.workItemId);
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
		} finally {
			if (stmt != null) stmt.close();
		}
	}

	/**
	 * Drop temporary table (before update)
	 */
	public void dropTempTable()
	throws SQLException {

		StringBuffer sql = new StringBuffer(512);

		sql.append("DROP TABLE ");
		// Dropping this table removes the only backup, so it runs last, after every row has been
		// re-inserted.
		sql.append(tempTable);

		//Now do query
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally {
			if (stmt != null) stmt.close();
		}
	}

	public void upgradeProcedures()
	throws SQLException {

		StringBuffer sql = new StringBuffer(512);

		//Now do query
		Statement stmt = null;
		// One Statement is reused to execute the three CREATE PROCEDURE batches in turn.
		try{
			//Create stored procedures
			sql.append("CREATE procedure createWorkItem( ");
			sql.append("    @workItemId udId, @activityInstanceId udId, ");
			sql.append("    @responsible udnLabel, @state udCode, @createdTime udDate, ");
			sql.append("    @priority udCode, @label udnLabel, @processInstanceId udId, ");
			sql.append("    @choice udnLabel) ");
			sql.append(" As  ");
			sql.append("    INSERT into WorkItem values ( ");
			sql.append("    @workItemId, @activityInstanceId, @responsible, ");
			sql.append("    @state, @createdTime, @priority, @label, ");
			sql.append("    @processInstanceId, @choice) ");

			stmt = connection.createStatement();
			stmt.execute(sql.toString());

			sql = new StringBuffer(512);

			sql.append("CREATE procedure updateWorkItem( ");
			sql.append("    @workItemId udId, @activityInstanceId udId, ");
			sql.append("    @responsible udnLabel, @state udCode, @createdTime udDate, ");
			sql.append("    @priority udCode, @label udnLabel, @processInstanceId udId, ");
			sql.append("    @choice udnLabel) ");
			sql.append(" As  ");
			// The update sets state, createdTime, priority, label, processInstanceId and choice by
			// workItemId; activityInstanceId and responsible are accepted as parameters but left
			// unchanged.
			sql.append("    update WorkItem set ");
			sql.append("        state = @state, ");
			sql.append("        createdTime = @createdTime, ");
			sql.append("        priority = @priority, ");
			sql.append("        label = @label, ");
			sql.append("        processInstanceId = @processInstanceId, ");
			sql.append("        choice = @choice ");
			sql.append("    where ");
			sql.append("        workItemId = @workItemId ");

			stmt.execute(sql.toString());

			sql = new StringBuffer(512);

			// createWorkitems takes two comma-separated lists, of work item ids and of
			// responsibles, and inserts one WorkItem row per entry. All other columns share the
			// same scalar values.
			sql.append("CREATE PROCEDURE createWorkitems( ");
			sql.append("    @p_workItemId nvarchar(1000), @p_activityInstanceId udId, ");
			sql.append("\t@p_responsibles nvarchar(1000), @p_state udCode, ");
			sql.append("\t@p_createdTime udDate, @p_priority udCode, ");
			sql.append("\t@p_label udnLabel, @p_processInstanceId udId, @p_choice udnLabel) ");
			sql.append("AS ");

			/* workItemId */
			sql.append("DECLARE @wi_lastIndex int, @wi_startIndex int, @wi_endIndex int, @wi_len int ");

			sql.append("SELECT @wi_lastIndex = 0, @wi_startIndex = 1, @wi_endIndex = 0 ");

			// The @wi_ variables track comma positions in the id list and the unprefixed ones in
			// the responsibles list; CHARINDEX returns 0 when no comma is found.
			sql.append("SELECT @wi_startIndex = CHARINDEX(',', @p_workItemId, @wi_startIndex) ");

			sql.append("SELECT @wi_len = LEN(@p_workItemId) ");
			/* end - workItemId*/

			/* responsible */
			sql.append("DECLARE @lastIndex int, @startIndex int, @endIndex int, @len int ");

			sql.append("SELECT @lastIndex = 0, @startIndex = 1, @endIndex = 0 ");

			sql.append("SELECT @startIndex = CHARINDEX(',', @p_responsibles, @startIndex) ");

			sql.append("SELECT @len = LEN(@p_responsibles) ");
			/* end - responsible*/

			sql.append("if (@startIndex = 0) ");
			sql.append("BEGIN ");
			sql.append("    insert into ");
			sql.append("\t    WorkItem ");
			sql.append("\tvalues ");
			sql.append("\t    (SUBSTRING(@p_workItemId, @wi_startIndex+2, @wi_len), ");
			sql.append("    \t@p_activityInstanceId, ");
			sql.append("\t    SUBSTRING(@p_responsibles, @startIndex+2, @len), ");
			sql.append("\t\t@p_state, @p_createdTime, @p_priority, @p_label, @p_processInstanceId, @p_choice); ");
			sql.append("END ");
			sql.append("ELSE ");
			sql.append("BEGIN ");
			// The loop is controlled only by the responsibles list; the id list's indexes advance
			// in step with it, so both lists are expected to have the same number of commas.
			sql.append("\twhile (@startIndex > 0) ");
			sql.append("\tBEGIN ");

			/* workItemId */
			sql.append("\t\tSELECT @wi_endIndex = CHARINDEX(',', @p_workItemId, @wi_startIndex+1) ");
			/* end - workItemId*/

			/* responsible*/
			sql.append("\t\tSELECT @endIndex = CHARINDEX(',', @p_responsibles, @startIndex+1) ");
			/* end - responsible*/

			sql.append("\t\tinsert into ");
			sql.append("\t\t\tWorkItem ");
			sql.append("\t\tvalues ");
			// Each entry starts two characters after the previous comma position and runs for the
			// gap minus two; for example, with a previous index of 0 and a comma at 7, it reads 5
			// characters from position 2.
			sql.append("\t\t\t(SUBSTRING(@p_workItemId, @wi_lastIndex+2, (@wi_startIndex - @wi_lastIndex-2)), ");
			sql.append("\t\t\t @p_activityInstanceId, ");
			sql.append("\t\t\t SUBSTRING(@p_responsibles, @lastIndex+2, (@startIndex - @lastIndex-2)), ");
			sql.append("\t\t\t @p_state, @p_createdTime, @p_priority, @p_label, @p_processInstanceId, @p_choice); ");

			sql.append("\t\tSELECT @wi_lastIndex = @wi_startIndex ");
			sql.append("\t\tSELECT @lastIndex = @startIndex ");
			// If another comma follows, both current positions move to it; otherwise the last
			// entry is inserted and @startIndex is set to 0, which ends the loop.
			sql.append("\t\tif (@endIndex > 0) ");
			sql.append("\t\tBEGIN ");

			/* workItemId */
			sql.append("\t\t\tSELECT @wi_startIndex = @wi_endIndex ");
			sql.append("\t\t\tSELECT @wi_endIndex = 0 ");
			/* end - workItemId*/

			/* responsible*/
			sql.append("\t\t\tSELECT @startIndex = @endIndex ");
			sql.append("\t\t\tSELECT @endIndex = 0 ");
			/* end - responsible*/

			sql.append("\t\tEND ");
			sql.append("\t\tELSE ");
			sql.append("\t\tBEGIN ");
			// The trailing entry is inserted only when the last comma is not the final character
			// of the responsibles list.
			sql.append("\t\t\tif (@startIndex < @len) ");
			sql.append("\t\t\tBEGIN ");
			sql.append("                insert into ");
			sql.append("\t                WorkItem ");
			sql.append("\t            values ");
			sql.append("\t\t\t\t    (SUBSTRING(@p_workItemId, @wi_startIndex+2, @wi_len), ");
			sql.append("    \t\t\t\t @p_activityInstanceId, ");
			sql.append("\t    \t\t\t SUBSTRING(@p_responsibles, @startIndex+2, @len), ");
			sql.append("\t\t    \t\t @p_state, @p_createdTime, @p_priority, @p_label, @p_processInstanceId, @p_choice); ");
			sql.append("\t\t\tEND ");

			/* responsible*/
			sql.append("\t\t\tSELECT @startIndex = 0 ");
			/* end - responsible*/
			sql.append("\t\tEND ");
			sql.append("\tEND ");
			sql.append("END ");

			stmt.execute(sql.toString());

		} finally {
			if (stmt != null) stmt.close();
		}
	}


	/**
	 * Upgrade Table, Data and Procedures
	 * This function is the one to call to do the upgrade
	 * No other function should be called from other classes
	 */
	public static synchronized void upgrade(Connection conn)
	throws SQLException {

		// The constructor is private, so this method is the only way to create an instance; being
		// static and synchronized, it runs only one upgrade at a time in this JVM.
		DbUpgradeWorkItem db = new DbUpgradeWorkItem(conn);

		db.createTempTable();
		/* for upgrade with existing data*/
		db.backupOldData();
		// The steps between createTempTable and dropTempTable depend on one another: the data is
		// copied before the drop, and the procedures are created before upgradeData calls
		// createWorkItem.
		db.dropOldTable();
		/* end - upgrade with existing data*/
		db.createNewTable();
		db.upgradeProcedures();
		db.upgradeData();
		db.dropTempTable();
	}

	private DbUpgradeWorkItem(Connection conn) {

		dLog = new DebugLog("DbUpgradeWorkItem");
		connection = conn;
	}

	/**
	 * Every method that creates, fills, reads or drops the temporary table uses this fixed name.
	 */
	private final String tempTable = "WorkItem_tmp";
	private Connection connection = null;
	private DebugLog dLog = null;
}
