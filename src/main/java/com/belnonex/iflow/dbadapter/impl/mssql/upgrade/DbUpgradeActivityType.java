/*
 * Migrates the SQL Server ActivityType table to new column types by staging its rows in a
 * temporary table, then dropping and recreating the table. It then recreates the insert and update
 * stored procedures and writes each staged row back through createActivityType. The static upgrade
 * method is the only entry point and runs the steps in a fixed order. Every step issues its own
 * statements on the one Connection the instance holds. None of them commits or rolls back, so how
 * much of a half-finished run persists depends on how that connection is configured.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTypeStruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

public class DbUpgradeActivityType {
	/**
	 * Staging table name, shared by createTempTable, backupOldData, getOldDataIds,
	 * getData_OldFormat and dropTempTable.
	 */
	private final String tempTable = "ActivityType_tmp";
	private Connection connection = null;
	private DebugLog dLog = null;
	
	public void createTempTable() throws SQLException {
		StringBuffer sql = new StringBuffer(512);
		sql.append("CREATE TABLE ");
		sql.append(tempTable);
		sql.append(" ( ");
		sql.append("    [activityTypeId]            [udId]                      NOT NULL , ");
		sql.append("    [hasBodyScript]             [udBoolean]                 NOT NULL , ");
		sql.append("    [hasWorkAssignmentScript]   [udBoolean]                 NOT NULL , ");
		sql.append("    [hasEpilogueScript]         [udBoolean]                 NOT NULL , ");
		// Name and description use the Old user-defined types here, while createNewTable declares
		// udnLabel and udnDescription; the other five columns and the clustered key are the same
		// in both.
		sql.append("    [name]                      [udnLabelOld]               NOT NULL , ");
		sql.append("    [description]               [udnLongDescriptionOld]     NULL , ");
		sql.append("    [graphicsAttribute]         [udObject]              NULL , ");
		sql.append("    PRIMARY KEY  CLUSTERED ");
		sql.append("    ( ");
		sql.append("        [activityTypeId] ");
		sql.append("    ) ");
		sql.append("  ) ");
		
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
	}

	/**
	 * Copies every ActivityType row into the staging table in one INSERT ... SELECT. It must run
	 * after createTempTable and before dropOldTable, because once the table is dropped the staging
	 * table holds the only copy of the rows.
	 */
	public void backupOldData() throws SQLException {
		StringBuffer sql = new StringBuffer(512);
		sql.append("INSERT INTO ");
		sql.append(tempTable );
		sql.append("  ( ");
		sql.append("    activityTypeId, hasBodyScript, hasWorkAssignmentScript, ");
		sql.append("    hasEpilogueScript, name, description, graphicsAttribute ");
		sql.append("  ) ");
		sql.append(" SELECT ");
		sql.append("    activityTypeId, hasBodyScript, hasWorkAssignmentScript, ");
		sql.append("    hasEpilogueScript, name, description, graphicsAttribute ");
		sql.append(" FROM ");
		sql.append("    ActivityType ");
		
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
	}
	
	public void dropOldTable() throws SQLException {
		StringBuffer sql = new StringBuffer(512);
		sql.append("DROP TABLE ActivityType ");
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
	}
	
	public void createNewTable() throws SQLException {

		StringBuffer sql = new StringBuffer(512);
		sql.append("CREATE TABLE [dbo].[ActivityType] ");
		sql.append("  ( ");
		sql.append("    [activityTypeId]            [udId]              NOT NULL , ");
		sql.append("    [hasBodyScript]             [udBoolean]         NOT NULL , ");
		sql.append("    [hasWorkAssignmentScript]   [udBoolean]         NOT NULL , ");
		sql.append("    [hasEpilogueScript]         [udBoolean]         NOT NULL , ");
		sql.append("    [name]                      [udnLabel]          NOT NULL , ");
		sql.append("    [description]               [udnDescription]    NULL , ");
		sql.append("    [graphicsAttribute]         [udObject]          NULL , ");
		sql.append("    PRIMARY KEY  CLUSTERED ");
		sql.append("    ( ");
		sql.append("        [activityTypeId] ");
		sql.append("    ) ");
		sql.append("  ) ");
		
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
	}
	
	/**
	 * Needs upgradeProcedures to have run first, since each row is written through the
	 * createActivityType procedure. Rows are copied one at a time with one SELECT and one call
	 * each, so three staged rows cost 1 + 3 × 2 statements.
	 */
	public void upgradeData() throws SQLException {
		Long[] dataIds = getOldDataIds();
		for(int i=0;i<dataIds.length;i++)
		{
			ActivityTypeStruct ads= getData_OldFormat(dataIds[i]);
			createData_NewFormat(ads);
		}
	}
	
	private Long[] getOldDataIds() throws SQLException
	{
		StringBuffer sql = new StringBuffer(512);
		sql.append("SELECT activityTypeId FROM ");
		sql.append(tempTable);
		// Ascending order makes the rows go back into the new table in key order.
		sql.append(" ORDER BY activityTypeId ASC ");
		
		Vector vids = new Vector();
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next())
			{
				Long id = new Long(rs.getLong("activityTypeId"));
				vids.add(id);
			}
		}
		finally
		{
			if(rs != null)
				rs.close();
			if(stmt != null)
				stmt.close();
		}
		// An empty staging table gives a zero-length array, and upgradeData then writes nothing.
		Long[] actDefIds = new Long[vids.size()];
		vids.copyInto(actDefIds);
		return actDefIds;
		
	}

	private ActivityTypeStruct getData_OldFormat(long activityTypeId) throws SQLException
	{
		ActivityTypeStruct activityType = new ActivityTypeStruct();

		Statement stmt = null;
		ResultSet rs = null;
		if(DebugLog.TRACE_INF) dLog.prn("getData_OldFormat(" + activityTypeId + ")");
		try
		{
			stmt = connection.createStatement();
			StringBuffer sqlString = new StringBuffer("SELECT * FROM ");
			sqlString.append(tempTable);
			sqlString.append(" WHERE activityTypeId = ");
			// The id is a Java long appended as a number, so the WHERE clause gets a plain numeric
			// literal.
			sqlString.append(activityTypeId);
	
			rs = stmt.executeQuery(sqlString.toString());
			
			// activityTypeId is the staging table's primary key, so at most one row matches. If
			// none matches, the struct comes back without any field read from the table.
			while (rs.next())
			{
				activityType.activityTypeId = activityTypeId;
				activityType.hasBodyScript = rs.getBoolean("hasBodyScript");
				activityType.hasWorkAssignmentScript = rs.getBoolean("hasWorkAssignmentScript");
				activityType.hasEpilogueScript = rs.getBoolean("hasEpilogueScript");
				activityType.name = rs.getString("name");
				// SQL NULL name and description become empty strings, so the new table receives ""
				// rather than NULL for them.
				if(activityType.name==null)
					activityType.name = "";
				activityType.description = rs.getString("description");
				if(activityType.description==null)
					activityType.description = "";
				activityType.graphicsAttribute = rs.getBytes("graphicsAttribute");
				// A NULL blob becomes an empty array so that createData_NewFormat can test its
				// length without a null check.
				if(activityType.graphicsAttribute==null)
					activityType.graphicsAttribute = new byte[0];
			}

			return activityType;
		}
		finally
		{
			if(rs != null)
				rs.close();
			if(stmt != null)
				stmt.close();
		}
	}
	
	private void createData_NewFormat(ActivityTypeStruct activityType) throws SQLException
	{
		if(DebugLog.TRACE_INF) dLog.prn("createData_NewFormat(" + activityType.activityTypeId + ")");

		CallableStatement stmt = null;
		try
		{
			// The seven placeholders follow the parameter order declared for createActivityType in
			// upgradeProcedures.
			stmt = connection.prepareCall("{call createActivityType(?, ?, ?, ?, ?, ?, ?)}");
			stmt.setLong(1, activityType.activityTypeId);
			stmt.setBoolean(2, activityType.hasBodyScript);
			stmt.setBoolean(3, activityType.hasWorkAssignmentScript);
			stmt.setBoolean(4, activityType.hasEpilogueScript);
			stmt.setString(5, activityType.name);
			stmt.setString(6, activityType.description);
			// An empty array is sent as SQL NULL, so a NULL graphicsAttribute comes back as NULL.
			// A stored zero-length blob is also written as NULL.
			if(activityType.graphicsAttribute.length>0)
				stmt.setBytes(7, activityType.graphicsAttribute);
			else
				stmt.setNull(7, Types.LONGVARBINARY);
			stmt.executeUpdate();
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}

	}
	
	public void dropTempTable() throws SQLException {
		StringBuffer sql = new StringBuffer(512);
		sql.append("DROP TABLE ");
		sql.append(tempTable);

		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.execute(sql.toString());
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
	}

	/**
	 * Creates two procedures through one reused Statement. The INSERT in createActivityType has no
	 * column list, so its VALUES order must match the column order in createNewTable.
	 * updateActivityType takes activityTypeId last, unlike createActivityType, so callers must
	 * bind it as parameter 7.
	 */
	public void upgradeProcedures() throws SQLException {
		StringBuffer sql = new StringBuffer(512);
		Statement stmt = null;
		try
		{
			sql.append("CREATE procedure createActivityType( ");
			sql.append("    @activityTypeId udId, @hasBodyScript udBoolean, ");
			sql.append("    @hasWorkAssignmentScript udBoolean, @hasEpilogueScript udBoolean, ");
			sql.append("    @name udnLabel, @description udnDescription, @graphicsAttribute udObject) ");
			sql.append("    AS ");
			sql.append("INSERT INTO ActivityType ");
			sql.append("    VALUES ( ");
			sql.append("    @activityTypeId, @hasBodyScript, @hasWorkAssignmentScript, ");
			sql.append("    @hasEpilogueScript, @name, @description, @graphicsAttribute ) ");
			stmt = connection.createStatement();
			stmt.execute(sql.toString());

			sql = new StringBuffer(512);
			sql.append("CREATE procedure updateActivityType( ");
			sql.append("    @hasBodyScript udBoolean, @hasWorkAssignmentScript udBoolean, ");
			sql.append("    @hasEpilogueScript udBoolean, @name udnLabel, @description udnDescription, ");
			sql.append("    @graphicsAttribute udObject, @activityTypeId udId ) ");
			sql.append("  As ");
			sql.append("UPDATE ActivityType SET ");
			sql.append("    hasBodyScript = @hasBodyScript, ");
			sql.append("    hasWorkAssignmentScript = @hasWorkAssignmentScript, ");
			sql.append("    hasEpilogueScript = @hasEpilogueScript, ");
			sql.append("    name = @name, ");
			sql.append("    description = @description, ");
			sql.append("    graphicsAttribute = @graphicsAttribute ");
			sql.append("WHERE ");
			sql.append("    activityTypeId = @activityTypeId ");

			stmt.execute(sql.toString());
		}
		finally
		{
			if(stmt != null)
				stmt.close();
		}
	}

	/**
	 * Being a static synchronized method, it locks the class, so concurrent calls within one JVM
	 * run one after another. If a step throws, the later steps are skipped, including dropping the
	 * staging table.
	 */
	public synchronized static void upgrade(java.sql.Connection conn) throws SQLException
	{
		DbUpgradeActivityType db = new DbUpgradeActivityType(conn);
		db.createTempTable();
		db.backupOldData();
		db.dropOldTable();
		db.createNewTable();
		db.upgradeProcedures();
		db.upgradeData();
		db.dropTempTable();
	}	

	/**
	 * Private, so instances are made only by upgrade; the connection is used as given and is never
	 * closed here.
	 */
	private DbUpgradeActivityType(java.sql.Connection conn) {
		dLog = new DebugLog("DbUpgradeActivityType");
		connection = conn;
	}
}
