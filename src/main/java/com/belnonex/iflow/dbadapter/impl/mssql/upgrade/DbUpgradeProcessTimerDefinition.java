/*
 * Rebuilds the ProcessTimerDefinition table in a new layout on SQL Server through one JDBC
 * connection. The static upgrade method runs the steps in a fixed order. It copies every old row
 * into a temp table, drops and recreates the real table, and creates the insert and update
 * procedures. It then writes each backed-up row back through createProcessTimerDefinition, folding
 * description and timerData into one serialized data value, and drops the temp table. The steps
 * share only the connection and the temp table name, and each one relies on what the earlier ones
 * created.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class DbUpgradeProcessTimerDefinition
{
    /**
     * Holding-table name shared by createTempTable, backupOldData, getOldDataIds,
     * getData_OldFormat and dropTempTable; all five must agree on it.
     */
    private final String tempTable = "ProcessTimerDefinition_tmp";
    private Connection connection = null;
    private DebugLog dLog = null;

    /**
     * The holding table keeps the old column types (the Old label and description types and ntext
     * timerData), so backupOldData can copy rows unchanged; CREATE TABLE fails if a table of this
     * name already exists.
     */
    public void createTempTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);
        sql.append("CREATE TABLE ");
        sql.append(tempTable);
        sql.append("  ( ");
        sql.append("    [timerId]               [int] NOT NULL , ");
        sql.append("    [processDefinitionId]   [udId] NOT NULL , ");
        sql.append("    [label]                 [udnLabelOld] NOT NULL , ");
        sql.append("    [description]           [udnLongDescriptionOld] NULL , ");
        sql.append("    [timerData]             [ntext] NULL , ");
        sql.append("    PRIMARY KEY  CLUSTERED  ");
        sql.append("    ( ");
        sql.append("    [timerId] ");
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
     * Copies every row of the old table with one INSERT ... SELECT; it must run before
     * dropOldTable, because after that the temp table holds the only copy of the data.
     */
    public void backupOldData() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);

        sql.append("INSERT INTO ");
        sql.append(tempTable);
        sql.append("  ( ");
        sql.append("    timerId, processDefinitionId, label, description, timerData ");
        sql.append("  ) ");
        sql.append(" SELECT ");
        sql.append("    timerId, processDefinitionId, label, description, timerData ");
        sql.append(" FROM  ");
        sql.append("    ProcessTimerDefinition");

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
     * No transaction is opened in this class, so once this drop succeeds, a throw in any later
     * step leaves the rows only in the temp table.
     */
    public void dropOldTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);

        sql.append("DROP TABLE ProcessTimerDefinition");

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
     * The new layout replaces description and timerData with a single data column; the column
     * order must match the positional VALUES list in createProcessTimerDefinition.
     */
    public void createNewTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);

        sql.append("CREATE TABLE [dbo].[ProcessTimerDefinition] ");
        sql.append("  ( ");
        sql.append("    [timerId]                   [udId]      NOT NULL , ");
        sql.append("    [processDefinitionId]       [udId]      NOT NULL , ");
        sql.append("    [label]                     [udnLabel]  NOT NULL , ");
        sql.append("    [data]                      [udObject]  NULL , ");
        sql.append("    PRIMARY KEY  CLUSTERED ");
        sql.append("    ( ");
        sql.append("        [timerId] ");
        sql.append("    ) ");
        sql.append("  )");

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
     * Moves rows one at a time, reading each old row and inserting it through the stored
     * procedure, so upgradeProcedures must have run first; an empty temp table gives an empty
     * array and no calls.
     */
    public void upgradeData() throws SQLException
    {
        Long[] dataIds = getOldDataIds();
        for (int i=0; i<dataIds.length; i++)
        {
            ProcessTimerDefinitionStruct ads = getData_OldFormat(dataIds[i].longValue());

            createData_NewFormat(ads);
        }
    }

    /**
     * Ids come back in ascending order, so rows are recreated in id order, and the reader is fully
     * read and closed before any insert starts.
     */
    private Long[] getOldDataIds() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);
        sql.append("SELECT timerId FROM ");
        sql.append(tempTable);
        sql.append(" ORDER BY timerId ASC");

        Vector vids = new Vector();

        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql.toString());

            while(rs.next())
            {
                Long id = new Long(rs.getLong("timerId"));
                vids.add(id);
            }
        }
        finally
        {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
        }

        Long [] timerIds = new Long[vids.size()];
        vids.copyInto(timerIds);

        return timerIds;
    }

    /**
     * The primary key means at most one row matches; if none does, the loop body never runs and
     * the struct keeps its default field values.
     */
    private ProcessTimerDefinitionStruct getData_OldFormat(long timerId) throws SQLException
    {
        ProcessTimerDefinitionStruct ptds = new ProcessTimerDefinitionStruct();

        Statement stmt = null;
        ResultSet rs = null;

        if (DebugLog.TRACE_INF) dLog.prn("getData_OldFormat("+timerId+")");

        try
        {
            stmt = connection.createStatement();
            StringBuffer sqlString = new StringBuffer("SELECT * FROM ");
            sqlString.append(tempTable);
            sqlString.append(" WHERE timerId = ");
            sqlString.append(timerId);

            rs = stmt.executeQuery(sqlString.toString());
            while (rs.next())
            {
                ptds.timerDefinitionId = rs.getLong("timerId");
                ptds.processDefinitionId = rs.getLong("processDefinitionId");
                ptds.label = rs.getString("label");
                ptds.description = rs.getString("description");
                // Null description and timerData become empty strings because createData_NewFormat
                // puts them into a Hashtable, whose put throws NullPointerException on a null
                // value.
                if (ptds.description == null) ptds.description = new String("");
                ptds.timerData = rs.getString("timerData");
                if (ptds.timerData == null) ptds.timerData = new String("");
            }
            return ptds;
        }
        finally
        {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
        }
    }

    private void createData_NewFormat(ProcessTimerDefinitionStruct procTimerDef) throws SQLException
    {
        if (DebugLog.TRACE_INF) dLog.prn("createData_NewFormat("+procTimerDef.timerDefinitionId+")");

        CallableStatement stmt = null;
        try
        {
            stmt = connection.prepareCall("{call createProcessTimerDefinition(?, ?, ?, ?)}" );

            // The two old columns travel together under the keys description and timerData, turned
            // into bytes by DbUpgrade.hashtableToBytes for parameter 4; code reading the data
            // column back must use the same keys.
            Hashtable hashtableIn = new Hashtable();
            hashtableIn.put("description", procTimerDef.description);
            hashtableIn.put("timerData", procTimerDef.timerData);

            stmt.setBytes(4, DbUpgrade.hashtableToBytes(hashtableIn));
            stmt.setLong(1, procTimerDef.timerDefinitionId);
            stmt.setLong(2, procTimerDef.processDefinitionId);
            stmt.setString(3, procTimerDef.label);

            stmt.executeUpdate();
        }
        catch(IOException e)
        {
            dLog.prn(e);
            throw new SQLException(e.getMessage());
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
    }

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
     * createProcessTimerDefinition is the procedure upgradeData calls;
     * updateProcessTimerDefinition matches rows on timerId and sets all four columns. Both run on
     * one Statement.
     */
    public void upgradeProcedures() throws SQLException
    {
        StringBuffer sql = new StringBuffer(512);
        Statement stmt = null;

        try
        {
            sql.append("CREATE procedure createProcessTimerDefinition( ");
            sql.append("    @timerId udId, @processDefinitionId udId, ");
            sql.append("    @label udnLabel, @data udObject) ");
            sql.append(" As  ");
            sql.append("    INSERT into ProcessTimerDefinition values ( ");
            sql.append("    @timerId, @processDefinitionId, @label, @data)");

            stmt = connection.createStatement();
            stmt.execute(sql.toString());

            sql = new StringBuffer(512);

            sql.append("CREATE procedure updateProcessTimerDefinition( ");
            sql.append("    @timerId udId, @processDefinitionId udId, ");
            sql.append("    @label udnLabel, @data udObject) ");
            sql.append(" As  ");
            sql.append("    update ProcessTimerDefinition set ");
            sql.append("        timerId = @timerId, ");
            sql.append("        processDefinitionId = @processDefinitionId, ");
            sql.append("        label = @label, ");
            sql.append("        data = @data ");
            sql.append("    where timerId = @timerId");

            stmt.execute(sql.toString());
        }
        finally
        {
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Synchronized on the class, so two threads in one JVM cannot run this upgrade at once. An
     * exception from any step stops the rest. For example, a throw inside upgradeData leaves the
     * new table partly filled and the temp table still in place.
     */
    public static synchronized void upgrade(Connection conn) throws SQLException
    {
        DbUpgradeProcessTimerDefinition db = new DbUpgradeProcessTimerDefinition(conn);

        db.createTempTable();
        db.backupOldData();
        db.dropOldTable();
        db.createNewTable();
        db.upgradeProcedures();
        db.upgradeData();
        db.dropTempTable();
    }

    public DbUpgradeProcessTimerDefinition(Connection conn)
    {
        dLog = new DebugLog("DbUpgradeProcessTimerDefinition");
        connection = conn;
    }
}
