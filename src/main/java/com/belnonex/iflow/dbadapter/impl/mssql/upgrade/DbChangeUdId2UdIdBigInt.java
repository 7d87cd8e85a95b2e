package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Upgrade step for the Microsoft SQL Server schema, run over a JDBC connection supplied by the
 * caller. The class never opens, commits or closes that connection; the caller owns it along with
 * its transaction settings.
 */
public class DbChangeUdId2UdIdBigInt {
    private DebugLog dLog = null;
    private Connection connection = null;
    /**
     * The connection is stored without a check. A null connection fails with a
     * NullPointerException at the first createStatement.
     */
    public DbChangeUdId2UdIdBigInt(Connection con){
        dLog = new DebugLog("DbChangeUdId2UdIdBigInt");
        connection = con;
    }

    /**
     * Creates the udIdBigInt type if it does not exist yet, then drops the primary key,
     * foreign key and default constraints found on the workflow tables.
     */
    private void removeConstraints() throws SQLException {
        StringBuffer sql = new StringBuffer();
        Statement stmt = null;
        try {
            sql.append("/* END Deleting all the constraints */ ");
            // sp_addtype raises an error when the type name already exists, so this systypes check
            // keeps a second run of the upgrade from failing at this step.
            sql.append("if NOT exists (select * from systypes where name = N'udIdBigInt') ");
            // The alias type is based on bigint and carries NOT NULL, so columns declared with
            // udIdBigInt are non-nullable unless a column overrides this.
            sql.append("exec sp_addtype N'udIdBigInt', N'bigInt', N'not null' ");

            sql.append("/* END Create a new UDT */ ");

            // The type is created in its own statement, ahead of the constraint batch. Once this
            // execute returns, the type exists even if the later batch fails, subject to the
            // commit mode the caller set on the connection.
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
            // This close is needed because stmt is reassigned at the next createStatement, and the
            // finally block only reaches whatever stmt refers to at the end. If the execute just
            // above throws, stmt still refers to this statement and the finally block closes it.
            stmt.close();

            // If this createStatement throws, stmt still refers to the statement already closed
            // above, and the finally block closes it a second time. JDBC defines closing an
            // already closed Statement as having no effect.
            stmt = connection.createStatement();
            sql = new StringBuffer();
            sql.append("/* START Deleting all the constraints */ ");

            // SQL Server will not drop a primary key while a foreign key on another table still
            // references it. A table whose key is referenced must therefore be handled after every
            // table whose foreign keys point at it. The list ends with the definition and type
            // tables, and any table added here needs a position that keeps this order.
            sql.append("BEGIN ");
            // Both variables are declared once for the whole batch and shared by every block. The
            // existence check in each block guarantees that the SELECT finds a row and assigns
            // @ConstraintName before the drop, so a drop never uses a name left over from an
            // earlier block.
            sql.append("    DECLARE @ConstraintName nvarchar(255) ");
            sql.append("    DECLARE @SQLString nvarchar(255) ");

            // Every block follows one pattern: look in sysobjects for a constraint of the given
            // kind on the table, read its name, and drop it with dynamic SQL. The existence check
            // skips a table that has no such constraint, so a run over a partly stripped schema
            // still completes. When the table itself is absent, object_id yields NULL, the
            // parent_obj comparison matches no row, and the block is skipped as well.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDataSet]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDataSet]') ");
            // ALTER TABLE does not accept a variable for the constraint name, so the statement is
            // built as a string and run with sp_executesql. The name is read from the catalog
            // because it does not have to be known in advance. Size check: the longest prefix in
            // this batch, for ActivityDataSetDefinition or ArchivedProcessDefinition, is 58
            // characters. Adding a constraint name of up to 128 characters gives 186, which fits
            // in the 255 of @SQLString.
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDataSet DROP constraint ' + @ConstraintName ");
            // Only this block prints its statement. PRINT produces an informational message and
            // has no effect on which constraint is dropped.
            sql.append("            PRINT @SQLString ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDataSetDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDataSetDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDataSetDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArchivedProcessDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArchivedProcessDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArchivedProcessInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActiveUser]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActiveUser]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActiveUser DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ElementLock]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ElementLock]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ElementLock DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[LockRecord]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[LockRecord]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.LockRecord DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[FileRecord]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[FileRecord]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.FileRecord DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[WorkItem]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[WorkItem]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.WorkItem DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // In sysobjects, xtype 'PK' selects primary keys, 'F' selects foreign keys and 'D'
            // selects default constraints. Each table is checked for its primary key first, then
            // its foreign keys.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[WorkItem]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[WorkItem]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.WorkItem DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcInstAccess]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcInstAccess]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcInstAccess DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcInstAccess]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcInstAccess]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcInstAccess DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArrowInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArrowInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArrowInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArrowInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[UdaValues]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[UdaValues]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.UdaValues DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[UdaValues]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[UdaValues]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.UdaValues DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessInstanceOwner]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessInstanceOwner]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessInstanceOwner DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessInstanceOwner]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessInstanceOwner]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessInstanceOwner DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessDataSet]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessDataSet]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessDataSet DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessDataSet]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessDataSet]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessDataSet DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[History]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[History]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.History DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[History]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[History]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.History DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[TimerInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[TimerInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.TimerInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[TimerInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[TimerInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.TimerInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[JsPiHandle]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[JsPiHandle]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.JsPiHandle DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[JsPiHandle]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[JsPiHandle]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.JsPiHandle DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[TriggerDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[TriggerDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.TriggerDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[TriggerDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[TriggerDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.TriggerDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("     if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessTimerDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessTimerDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessTimerDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessTimerDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessTimerDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessTimerDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArrowDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArrowDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArrowDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArrowType]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArrowType]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArrowType DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowType]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowType]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArrowType DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessDataSetDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessDataSetDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessDataSetDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessDataSetDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessDataSetDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessDataSetDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ProcessDataSetDefinition is the only table whose default constraints ('D') are
            // looked up and dropped. The default constraints on every other table stay in place.
            sql.append("     if exists (SELECT name FROM sysobjects WHERE xtype='D' AND parent_obj = object_id(N'[dbo].[ProcessDataSetDefinition]')) ");
            sql.append("          BEGIN ");
            sql.append("              SELECT @ConstraintName = name FROM sysobjects WHERE xtype='D' AND parent_obj = object_id(N'[dbo].[ProcessDataSetDefinition]') ");
            sql.append("              SET @SQLString =  N'ALTER TABLE dbo.ProcessDataSetDefinition DROP constraint ' + @ConstraintName ");
            sql.append("              EXECUTE sp_executesql @SQLString ");
            sql.append("          END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[DataSetDefinitionValues]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[DataSetDefinitionValues]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.DataSetDefinitionValues DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[DataSetDefinitionValues]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[DataSetDefinitionValues]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.DataSetDefinitionValues DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityTimerDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityTimerDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityTimerDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityTimerDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityTimerDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityTimerDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityType]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityType]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityType DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityType]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityType]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityType DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("     if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcDefAccess]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcDefAccess]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcDefAccess DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcDefAccess]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcDefAccess]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcDefAccess DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessType]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessType]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessType DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessType]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessType]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessType DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            sql.append("END ");
            sql.append("/* END Deleting all the constraints */ ");


            // The DECLARE and the whole IF chain go to the server in one call because T-SQL
            // variables live only within a single batch. Splitting the text across several execute
            // calls would lose @ConstraintName and @SQLString. An error raised anywhere in the
            // batch reaches Java as an SQLException, and the finally block still closes the
            // statement.
            stmt.execute(sql.toString());
        } finally {
            // stmt is null only when the first createStatement fails. In every other path it
            // refers to the last Statement that was created.
            if ( stmt != null )
                stmt.close();
        }

    }

}
