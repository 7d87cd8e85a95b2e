/*
 * Rebuilds the ProcessInstanceOwner table, which pairs owner names with process instance ids, so
 * that it uses the new username type and a primary key led by processInstanceId. upgrade runs a
 * fixed sequence. It copies the rows into a holding table with the old type, drops and recreates
 * the real table and creates the createProcessOwners procedure. It then copies the rows back with
 * one INSERT ... SELECT and drops the holding table. All steps share the constructor's Connection
 * and close only their own statements.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DbUpgradeProcessInstanceOwner {

	private final String tempTable = "ProcessInstanceOwner_tmp";

	/**
	 * Upgrades the table, its data and its stored procedures
	 * @param conn database connection
	 * @throws SQLException
	 */
	public static synchronized void upgrade(Connection conn) throws SQLException {

		// If any step throws, the later steps do not run; a failure after dropOldTable leaves the
		// owners only in the holding table.
		DbUpgradeProcessInstanceOwner db = new DbUpgradeProcessInstanceOwner(conn);
		db.createTempTable();
		db.backupOldData();
		db.dropOldTable();
		db.createNewTable();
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
		// Keyed on (owner, processInstanceId) with the old username type, mirroring the existing
		// table so the copy in backupOldData fits without conversion.
		sql.append("CREATE TABLE ")
			.append(tempTable)
			.append("  ( ")
			.append("    [owner]                 [udnUsernameOld] NOT NULL , ")
			.append("    [processInstanceId]     [udId] NOT NULL , ")
			.append("    PRIMARY KEY  CLUSTERED  ")
			.append("    ( ")
			.append("        [owner], ")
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
		sql.append("INSERT INTO ")
			.append(tempTable)
			.append("  ( ")
			.append("    owner, processInstanceId ")
			.append("  ) ")
			.append(" SELECT ")
			.append("    owner, processInstanceId")
			.append(" FROM  ")
			.append("    ProcessInstanceOwner");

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
		sql.append("DROP TABLE ProcessInstanceOwner");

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
		// The key now leads with processInstanceId, so rows are clustered by instance rather than
		// by owner.
		sql.append("CREATE TABLE [dbo].[ProcessInstanceOwner] ")
			.append("  ( ")
			.append("    [owner]                 [udnUsername] NOT NULL , ")
			.append("    [processInstanceId]     [udId] NOT NULL , ")
			.append("    PRIMARY KEY  CLUSTERED  ")
			.append("    ( ")
			.append("        [processInstanceId], ")
			.append("        [owner] ")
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

		// Rows go back in a single set-based copy, since the two columns map one to one and no
		// per-row handling is needed.
		StringBuffer sql = new StringBuffer(512);
		sql.append("INSERT INTO ")
			.append("ProcessInstanceOwner")
			.append("  ( ")
			.append("    owner, processInstanceId ")
			.append("  ) ")
			.append(" SELECT ")
			.append("    owner, processInstanceId")
			.append(" FROM  ")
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
	 * Drop the temporary table
	 * @throws SQLException
	 */
	public void dropTempTable() throws SQLException {

		StringBuffer sql = new StringBuffer(512);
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
			// createProcessOwners splits @p_owners on commas and inserts one row per piece, each
			// piece starting two positions after the preceding comma, or at position 2 for the
			// first. Example with 'xab,xcd' (length 7): the first comma is at 4. The loop inserts
			// SUBSTRING from 2 for 2 characters, giving 'ab', and finds no further comma. Since 4
			// < 7, it inserts from 6, giving 'cd'. With no comma at all, one row gets everything
			// from position 2 on.
			sql.append("CREATE PROCEDURE createProcessOwners( ")
				.append("@p_processInstanceId udId, @p_owners nvarchar(1000)) As ")
				.append("DECLARE @lastIndex int, @startIndex int, @endIndex int, @len int ")
				.append("SELECT @lastIndex = 0, @startIndex = 1, @endIndex = 0 ")
				.append("SELECT @startIndex = CHARINDEX(',', @p_owners, @startIndex) ")
				.append("SELECT @len = LEN(@p_owners) ")
				.append("if (@startIndex = 0) ")
				.append("BEGIN ")
				.append("\t\tinsert into ")
				.append("\t\t\tProcessInstanceOwner ")
				.append("\t\tvalues ")
				.append("\t\t\t(SUBSTRING(@p_owners, @startIndex+2, @len), ")
				.append("\t\t\t @p_processInstanceId) ")
				.append("END ")
				.append("ELSE ")
				.append("BEGIN ")
				.append("\twhile (@startIndex > 0) ")
				.append("\tBEGIN ")
				.append("\t\tSELECT @endIndex = CHARINDEX(',', @p_owners, @startIndex+1) ")
				.append("\t\tinsert into ")
				.append("\t\t\tProcessInstanceOwner ")
				.append("\t\tvalues ")
				.append("\t\t\t(SUBSTRING(@p_owners, @lastIndex+2, (@startIndex - @lastIndex-2)), ")
				.append("\t\t\t @p_processInstanceId) ")
				.append("\t\tSELECT @lastIndex = @startIndex ")
				.append("\t\tif (@endIndex > 0) ")
				.append("\t\tBEGIN ")
				.append("\t\t\tSELECT @startIndex = @endIndex ")
				.append("\t\t\tSELECT @endIndex = 0 ")
				.append("\t\tEND ")
				.append("\t\tELSE ")
				.append("\t\tBEGIN ")
				.append("\t\t\tif (@startIndex < @len) ")
				.append("\t\t\tBEGIN ")
				.append("\t\t\t\tinsert into ")
				.append("\t\t\t\t\tProcessInstanceOwner ")
				.append("\t\t\t\tvalues ")
				.append("\t\t\t\t\t(SUBSTRING(@p_owners, @startIndex+2, @len), ")
				.append("\t\t\t\t\t @p_processInstanceId) ")
				.append("\t\t\tEND ")
				.append("\t\t\tSELECT @startIndex = 0 ")
				.append("\t\tEND ")
				.append("\tEND ")
				.append("END ");

			// CREATE PROCEDURE is issued without a prior drop, so this step needs that no
			// procedure named createProcessOwners exists yet.
			stmt = connection.createStatement();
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
	private DebugLog dLog = null;

	public DbUpgradeProcessInstanceOwner(Connection conn) {
		dLog = new DebugLog("DbUpgradeProcessInstanceOwner");
		connection = conn;
	}

}
