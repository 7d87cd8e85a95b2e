/*
 * Rebuilds the ProcessType table on SQL Server, keeping the same seven columns but giving name and
 * description new types. The constructor is private, so instances come only from the static
 * upgrade method. It runs createTempTable, backupOldData, dropOldTable, createNewTable,
 * upgradeProcedures, upgradeData and dropTempTable in that order on one connection. Rows go out to
 * a temp table and come back one at a time through the createProcessType procedure, which must
 * exist before upgradeData runs.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTypeStruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

public class DbUpgradeProcessType
{
    /**
     * Holding-table name used by every step that touches the backup copy; all of them must agree
     * on it.
     */
    private final String tempTable = "ProcessType_tmp";
    private Connection connection = null;
    private DebugLog dLog = null;

    /**
     * The holding table keeps the old name and description types, so the INSERT ... SELECT in
     * backupOldData copies values without conversion; CREATE TABLE fails if a table of this name
     * is already present.
     */
    public void createTempTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);

        sql.append("CREATE TABLE ");
        sql.append(tempTable);
        sql.append(" ( ");
        sql.append("    [processTypeId]             [udId] NOT NULL , ");
        sql.append("    [hasInitScript]             [udBoolean] NOT NULL , ");
        sql.append("    [hasCommitScript]           [udBoolean] NOT NULL , ");
        sql.append("    [hasProcessOwnerScript]     [udBoolean] NOT NULL , ");
        sql.append("    [name]                      [udnLabelOld] NOT NULL , ");
        sql.append("    [description]               [udnLongDescriptionOld] NULL , ");
        sql.append("    [graphicsAttribute]         [udObject] NULL , ");
        sql.append("    PRIMARY KEY  CLUSTERED ");
        sql.append("    ( ");
        sql.append("        [processTypeId] ");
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
            if (stmt != null) stmt.close();

        }
    }

    /**
     * Copies all seven columns of every old row; the column lists on the INSERT and SELECT sides
     * must stay in the same order, since values pair up by position.
     */
    public void backupOldData() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);

        sql.append("INSERT INTO ");
        sql.append(tempTable);
        sql.append("  ( ");
        sql.append("    processTypeId, hasInitScript, hasCommitScript, ");
        sql.append("    hasProcessOwnerScript, name, description, graphicsAttribute ");
        sql.append("  ) ");
        sql.append(" SELECT ");
        sql.append("    processTypeId, hasInitScript, hasCommitScript, ");
        sql.append("    hasProcessOwnerScript, name, description, graphicsAttribute ");
        sql.append(" FROM ");
        sql.append("    ProcessType ");

        Statement stmt = null;
        try
        {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
    }

    /**
     * From this drop until dropTempTable the temp table holds the only copy of the process types,
     * and nothing here opens a transaction, so a throw in a later step leaves it behind.
     */
    public void dropOldTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);

        sql.append("DROP TABLE ProcessType ");

        Statement stmt = null;
        try
        {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Only the name and description types differ from the old layout; the column order must match
     * the positional VALUES list in createProcessType.
     */
    public void createNewTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);

        sql.append("CREATE TABLE [dbo].[ProcessType] ");
        sql.append("  ( ");
        sql.append("    [processTypeId]             [udId] NOT NULL , ");
        sql.append("    [hasInitScript]             [udBoolean] NOT NULL , ");
        sql.append("    [hasCommitScript]           [udBoolean] NOT NULL , ");
        sql.append("    [hasProcessOwnerScript]     [udBoolean] NOT NULL , ");
        sql.append("    [name]                      [udnLabel] NOT NULL , ");
        sql.append("    [description]               [udnDescription] NULL , ");
        sql.append("    [graphicsAttribute]         [udObject] NULL , ");
        sql.append("    PRIMARY KEY  CLUSTERED ");
        sql.append("    ( ");
        sql.append("        [processTypeId] ");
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
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Each id from getOldDataIds is read back from the temp table and reinserted through the
     * procedure; with an empty temp table the array is empty and no calls are made.
     */
    public void upgradeData() throws SQLException
    {
        Long[] dataIds = getOldDataIds();
        for (int i=0; i<dataIds.length; i++)
        {
            ProcessTypeStruct processType = getData_OldFormat(dataIds[i].longValue());

            createData_NewFormat(processType);
        }
    }

    /**
     * Ids come back in ascending order, and the reader and statement are closed before the caller
     * starts inserting.
     */
    private Long[] getOldDataIds() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);
        sql.append("SELECT processTypeId FROM ");
        sql.append(tempTable);
        sql.append(" ORDER BY processTypeId ASC ");

        Vector vids = new Vector();

        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql.toString());

            while(rs.next())
            {
                Long id = new Long(rs.getLong("processTypeId"));
                vids.add(id);
            }
        }
        finally
        {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
        }

        Long [] procTypIds = new Long[vids.size()];
        vids.copyInto(procTypIds);

        return procTypIds;
    }

    /**
     * The id stored in the struct comes from the argument, not the column. If no row matches, the
     * loop body never runs and every field, processTypeId included, keeps its default value.
     */
    private ProcessTypeStruct getData_OldFormat(long processTypeId) throws SQLException
    {
        ProcessTypeStruct processType = new ProcessTypeStruct();
        Statement stmt = null;
        ResultSet rs = null;

        if (DebugLog.TRACE_INF) dLog.prn("getData_OldFormat("+processTypeId+")");

        try
        {
            stmt = connection.createStatement();
            StringBuffer sqlString = new StringBuffer("SELECT * FROM ");
            sqlString.append(tempTable);
            sqlString.append(" WHERE processTypeId = ");
            sqlString.append(processTypeId);
            rs = stmt.executeQuery(sqlString.toString());
            while (rs.next())
            {
                processType.processTypeId = processTypeId;
                processType.hasInitScript = rs.getBoolean("hasInitScript");
                processType.hasCommitScript = rs.getBoolean("hasCommitScript");
                processType.hasProcessOwnerScript = rs.getBoolean("hasProcessOwnerScript");
                processType.name = rs.getString("name");
                // Nulls are replaced here: name and description become empty strings and a null
                // graphicsAttribute a zero-length array, so createData_NewFormat can read its
                // length without a null check.
                if (processType.name == null)
                    processType.name = "";
                processType.description = rs.getString("description");
                if (processType.description == null)
                    processType.description = "";
                processType.graphicsAttribute = rs.getBytes("graphicsAttribute");
                if (processType.graphicsAttribute == null)
                    processType.graphicsAttribute = new byte[0];
            }
            return processType;
        }
        finally
        {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();

        }
    }

    private void createData_NewFormat(ProcessTypeStruct processType) throws SQLException
    {
        if (DebugLog.TRACE_INF) dLog.prn("createData_NewFormat("+processType.processTypeId+")");

        CallableStatement stmt = null;
        try
        {
            // Parameters 1 to 7 follow the parameter order of createProcessType as declared in
            // upgradeProcedures.
            stmt = connection.prepareCall("{call createProcessType(?, ?, ?, ?, ?, ?, ?)}" );

            stmt.setLong(1, processType.processTypeId);
            stmt.setBoolean(2, processType.hasInitScript);
            stmt.setBoolean(3, processType.hasCommitScript);
            stmt.setBoolean(4, processType.hasProcessOwnerScript);
            stmt.setString(5, processType.name);
            stmt.setString(6, processType.description);

            // A zero-length array is written as SQL NULL, whether it came from a NULL column or
            // from stored empty bytes. So a row holding 0 bytes of graphicsAttribute ends up NULL
            // in the new table.
            if (processType.graphicsAttribute.length > 0)
                stmt.setBytes(7, processType.graphicsAttribute);
            else
                stmt.setNull(7, Types.LONGVARBINARY);

            stmt.executeUpdate();
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Called last by upgrade, only after every row has been reinserted; it fails if the holding
     * table is already gone.
     */
    public void dropTempTable() throws SQLException
    {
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
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Both procedures are created on one Statement. updateProcessType takes processTypeId last,
     * after the six data values, unlike createProcessType, so its callers must bind the id in
     * position 7.
     */
    public void upgradeProcedures() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);

        Statement stmt = null;

        try
        {
            sql.append("CREATE procedure createProcessType( ");
            sql.append("    @processTypeId udId, @hasInitScript udBoolean, ");
            sql.append("    @hasCommitScript udBoolean, @hasProcessOwnerScript udBoolean, ");
            sql.append("    @name udnLabel, @description udnDescription, ");
            sql.append("    @graphicsAttribute udObject ) ");
            sql.append("    AS ");
            sql.append("INSERT INTO ProcessType ");
            sql.append("    VALUES ( ");
            sql.append("    @processTypeId, @hasInitScript, @hasCommitScript, ");
            sql.append("    @hasProcessOwnerScript, @name, @description, @graphicsAttribute ) ");

            stmt = connection.createStatement();
            stmt.execute(sql.toString());

            sql = new StringBuffer(512);

            sql.append("CREATE procedure updateProcessType( ");
            sql.append("    @hasInitScript udBoolean, @hasCommitScript udBoolean, ");
            sql.append("    @hasProcessOwnerScript udBoolean, @name udnLabel, ");
            sql.append("    @description udnDescription, @graphicsAttribute udObject, ");
            sql.append("    @processTypeId udId ) ");
            sql.append("  As ");
            sql.append("UPDATE ProcessType SET ");
            sql.append("    hasInitScript = @hasInitScript, ");
            sql.append("    hasCommitScript = @hasCommitScript, ");
            sql.append("    hasProcessOwnerScript = @hasProcessOwnerScript, ");
            sql.append("    name = @name, ");
            sql.append("    description = @description, ");
            sql.append("    graphicsAttribute = @graphicsAttribute  ");
            sql.append("WHERE ");
            sql.append("    processTypeId = @processTypeId ");

            stmt.execute(sql.toString());
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Synchronized on the class, so concurrent calls in one JVM run one after another. There is no
     * rollback: an exception from any step stops the remaining steps and leaves the database as
     * that step left it.
     */
    public static synchronized void upgrade(Connection conn) throws SQLException
    {
        DbUpgradeProcessType db = new DbUpgradeProcessType(conn);

        db.createTempTable();
        db.backupOldData();
        db.dropOldTable();
        db.createNewTable();
        db.upgradeProcedures();
        db.upgradeData();
        db.dropTempTable();
    }

    /**
     * Builds a DebugLog for the trace lines and keeps the caller's connection, which every step
     * uses and none closes.
     */
    private DbUpgradeProcessType(Connection conn)
    {
        dLog = new DebugLog("DbUpgradeProcessType");
        connection = conn;
    }
}
