/*
 * Strips and later rebuilds the key constraints of a SQL Server workflow schema over one JDBC
 * connection. It registers a bigint-based alias type, drops primary key, foreign key and default
 * constraints, drops stored procedures and named indexes, and can re-add primary and foreign keys
 * under fixed names. Each step is a T-SQL batch built in a StringBuffer and sent with one
 * Statement.execute call. Each create, drop or add sits behind a lookup in systypes, sysobjects or
 * sysindexes, so a missing table or object is skipped rather than raising an error. The add batch
 * needs the old keys gone first, since a table holds one primary key and constraint names must be
 * unique.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;


/**
 * Holds no state beyond the connection and a logger, so one instance can run its batches in any
 * order the caller chooses. The add step succeeds only on tables whose previous keys were removed
 * first.
 */
public class DbChangeUdId2UdIdBigInt {
    /**
     * Logger created per instance in the constructor and tagged with the class name.
     */
    private DebugLog dLog = null;
    /**
     * JDBC connection that all three batches run on. No method here opens, commits or closes it,
     * so autocommit mode, transaction boundaries and lifetime belong to whoever passes it in.
     */
    private Connection connection = null;
    /**
     * Stores the connection as given, with no null check. A null connection shows up only later,
     * as a NullPointerException at the first createStatement call.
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
        // Declared outside the try so the finally block can close whichever statement is current
        // when an exception leaves the method.
        Statement stmt = null;
        try {
            sql.append("/* END Deleting all the constraints */ ");
            // The systypes lookup makes type creation repeatable: on a second run the name is
            // already present, so sp_addtype is skipped instead of failing on a duplicate type
            // name.
            sql.append("if NOT exists (select * from systypes where name = N'udIdBigInt') ");
            // Registers udIdBigInt as an alias of bigint with NOT NULL. Any column later declared
            // with this type rejects NULL inserts unless the column definition overrides
            // nullability.
            sql.append("exec sp_addtype N'udIdBigInt', N'bigInt', N'not null' ");

            sql.append("/* END Create a new UDT */ ");

            // The type batch runs on its own statement and finishes before the drop batch starts,
            // so the type exists even if a later constraint drop fails.
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
            // Closed right away because the variable is reassigned below. If the next
            // createStatement throws, the finally block closes this already closed statement
            // again, which JDBC defines as having no effect.
            stmt.close();

            // A fresh statement carries the constraint-drop batch. It stays open until the finally
            // block closes it.
            stmt = connection.createStatement();
            sql = new StringBuffer();
            sql.append("/* START Deleting all the constraints */ ");

            // The whole drop sequence is one BEGIN ... END batch, so the two variables below are
            // declared once and shared by every block. Each block overwrites them before use.
            sql.append("BEGIN ");
            // Receives the catalog name of the constraint about to be dropped. SQL Server
            // identifiers can be up to 128 characters, which fits in 255.
            sql.append("    DECLARE @ConstraintName nvarchar(255) ");
            // Holds the ALTER TABLE text built for sp_executesql. Example: the prefix 'ALTER TABLE
            // dbo.ActivityDataSet DROP constraint ' is 48 characters, so with a 128-character name
            // the text reaches 176. The longest prefix, for ProcessDataSetDefinition, is 57
            // characters and gives at most 185, under the 255 limit.
            sql.append("    DECLARE @SQLString nvarchar(255) ");

            // In sysobjects, xtype 'PK' marks a primary key, 'F' a foreign key and 'D' a default
            // constraint, each linked to its table by parent_obj. If the table does not exist,
            // object_id returns NULL, nothing matches, and the block is skipped.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDataSet]')) ");
            sql.append("        BEGIN ");
            // A SELECT that assigns a variable keeps only one value when several rows match. Each
            // block therefore drops at most one constraint; for primary keys that is enough,
            // because a table has at most one.
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDataSet]') ");
            // DROP CONSTRAINT takes an identifier, not a variable, so the name read from the
            // catalog is spliced into a string and run as dynamic SQL.
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDataSet DROP constraint ' + @ConstraintName ");
            // Only this first block prints its statement. PRINT sends an informational message to
            // the client and changes no data.
            sql.append("            PRINT @SQLString ");
            // sp_executesql runs the built statement in its own scope. The enclosing batch
            // continues with the next block afterwards.
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // Like ActivityDataSet, this table gets only a primary key dropped here. The add step
            // later restores a composite key on name and activityDefinitionId.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDataSetDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDataSetDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDataSetDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ArchivedProcessDefinition has only a primary key in this schema, so one block
            // removes it completely.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArchivedProcessDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // Repeats the ArchivedProcessDefinition check. After the block above has dropped the
            // key, the exists test here is false and nothing runs.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ArchivedProcessDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArchivedProcessDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ArchivedProcessInstance, ActiveUser, ElementLock, LockRecord and FileRecord are
            // handled with primary key blocks only. The add step likewise gives them a primary key
            // and no foreign key.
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

            // WorkItem's own primary key is not referenced by any foreign key that the add step
            // creates, so it can be dropped before WorkItem's foreign key.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[WorkItem]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[WorkItem]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.WorkItem DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // WorkItem's foreign key points at ProcessInstance. It must be gone before the
            // ProcessInstance primary key block further down, because SQL Server refuses to drop a
            // primary key that a foreign key still references.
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

            // ProcInstAccess's foreign key is on its id column and targets ProcessInstance, so it
            // too has to be dropped before that table's primary key.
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

            // ArrowInstance's foreign key to ProcessInstance is dropped here, still ahead of the
            // ProcessInstance primary key.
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

            // UdaValues' foreign key to ProcessInstance. Its composite primary key, on
            // processInstanceId and udaName, is dropped in the block just above.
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

            // ProcessInstanceOwner's foreign key to ProcessInstance is removed before the parent
            // key.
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

            // ProcessDataSet's foreign key to ProcessInstance. Its primary key is on the same
            // column, one row per process instance.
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

            // ActivityInstance's foreign key to ProcessInstance. ActivityInstance's own primary
            // key was dropped just above and is not a foreign key target in this schema.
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

            // History's foreign key to ProcessInstance is removed, keeping ahead of the
            // ProcessInstance primary key drop.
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

            // TimerInstance's foreign key to ProcessInstance is removed here.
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

            // JsPiHandle's foreign key, on its id column, targets ProcessInstance. It is the last
            // of the ProcessInstance children, so the parent key can go next.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[JsPiHandle]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[JsPiHandle]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.JsPiHandle DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // By this point every foreign key that the add step aims at ProcessInstance has been
            // dropped: those of WorkItem, ProcInstAccess, ArrowInstance, UdaValues,
            // ProcessInstanceOwner, ProcessDataSet, ActivityInstance, History, TimerInstance and
            // JsPiHandle. Moving this block above any of them would make that primary key drop
            // fail.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ProcessInstance's own foreign key points at ProcessDefinition. It is dropped here,
            // well before the ProcessDefinition primary key near the end of the batch.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessInstance]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessInstance]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessInstance DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // TriggerDefinition's primary key; its foreign key is handled by the next block.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[TriggerDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[TriggerDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.TriggerDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // The add step names TriggerDefinition's foreign key PK_TrgDef_PdId. This block finds
            // it by xtype 'F', not by name, so the PK_ prefix does not matter here.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[TriggerDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[TriggerDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.TriggerDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ProcessTimerDefinition's primary key is on timerId; the following block drops its
            // foreign key to ProcessDefinition.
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

            // ArrowDefinition carries two foreign keys in the add step, FK_ArwDef_atid and
            // FK_ArwDef_PdId. Because each block drops only one name, this block runs twice.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArrowDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // Second pass for ArrowDefinition. With two foreign keys, the first pass drops one,
            // this pass finds and drops the other, and a third identical block would see none left
            // and skip.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ArrowDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ArrowDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ArrowType's primary key is referenced only by ArrowDefinition, whose two foreign
            // keys were removed by the blocks above, so this drop can now succeed.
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

            // ProcessDataSetDefinition's key is composite, on name and processDefinitionId. Its
            // foreign key to ProcessDefinition follows.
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

            // Drops one default constraint on ProcessDataSetDefinition. As with the other blocks,
            // if the table has two defaults only one is removed per run.
            sql.append("     if exists (SELECT name FROM sysobjects WHERE xtype='D' AND parent_obj = object_id(N'[dbo].[ProcessDataSetDefinition]')) ");
            sql.append("          BEGIN ");
            sql.append("              SELECT @ConstraintName = name FROM sysobjects WHERE xtype='D' AND parent_obj = object_id(N'[dbo].[ProcessDataSetDefinition]') ");
            sql.append("              SET @SQLString =  N'ALTER TABLE dbo.ProcessDataSetDefinition DROP constraint ' + @ConstraintName ");
            sql.append("              EXECUTE sp_executesql @SQLString ");
            sql.append("          END ");

            // DataSetDefinitionValues has both its primary key and its foreign key on
            // processDefinitionId. Both are dropped before the ProcessDefinition key.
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

            // ActivityTimerDefinition's foreign key targets ActivityDefinition. It is dropped in
            // the next block, ahead of ActivityDefinition's primary key.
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

            // ActivityDefinition's primary key is dropped after ActivityTimerDefinition's foreign
            // key, the only key the add step points at it.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ActivityDefinition has two foreign keys in the add step, FK_ActDef_ActTyId and
            // FK_ActDef_PdId. This first pass drops one of them.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // Second pass for ActivityDefinition, which removes the remaining foreign key so that
            // both ActivityType and ProcessDefinition are free of references.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ActivityDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ActivityDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ActivityType's primary key can go now that both ActivityDefinition foreign keys are
            // gone.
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

            // ProcDefAccess's primary key and its foreign key from id to ProcessDefinition are
            // dropped next.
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

            // ProcessDefinition's primary key comes near the end because eight tables point at it
            // in the add step: ProcessInstance, ActivityDefinition, ArrowDefinition,
            // DataSetDefinitionValues, ProcDefAccess, ProcessDataSetDefinition,
            // ProcessTimerDefinition and TriggerDefinition. All of their foreign keys are dropped
            // above.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='PK' AND parent_obj = object_id(N'[dbo].[ProcessDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ProcessDefinition's own foreign key to ProcessType has to be removed before
            // ProcessType's primary key in the next pair of blocks.
            sql.append("    if exists (SELECT name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessDefinition]')) ");
            sql.append("        BEGIN ");
            sql.append("            SELECT @ConstraintName = name FROM sysobjects WHERE xtype='F' AND parent_obj = object_id(N'[dbo].[ProcessDefinition]') ");
            sql.append("            SET @SQLString =  N'ALTER TABLE dbo.ProcessDefinition DROP constraint ' + @ConstraintName ");
            sql.append("            EXECUTE sp_executesql @SQLString ");
            sql.append("        END ");

            // ProcessType is the root of the reference chain, so its primary key is dropped last.
            // Nothing references it once the ProcessDefinition foreign key is gone.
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


            // The whole drop sequence goes to the server as one batch through a single execute
            // call. The method catches nothing, so an error that JDBC reports propagates after the
            // finally block closes the statement.
            stmt.execute(sql.toString());
        } finally {
            // Closes the drop statement on success and on failure alike; the connection itself
            // stays open.
            if ( stmt != null )
                stmt.close();
        }

    }


	
	/**
	 * Removes all the stored procedures and the indexes, where they exist.
	 * 
	 * @throws SQLException
	 */
	private void dropProceduresAndIndexes() throws SQLException
	{
		// One buffer collects both the procedure drops and the index drops, so they all travel in
		// a single batch.
		StringBuffer sql = new StringBuffer();
		// Kept null until the batch is built, so the finally block closes it only if
		// createStatement succeeded.
		Statement stmt = null;
		try {
			/* Remove all the procedures */
			sql.append("/* START Remove all the Procedures */ ");
			// Each procedure is dropped only when object_id finds it and OBJECTPROPERTY confirms
			// it is a procedure. A missing name, or an object of another kind with that name,
			// makes the test false and the drop is skipped without error. The batch covers 58
			// procedures: 28 create procedures, getDBDate, getMaxId and 28 update procedures.
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createActivityDataSet]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createActivityDataSet] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createActivityDataSetDef]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createActivityDataSetDef] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createActivityDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createActivityDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createActivityInstance]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createActivityInstance] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createActivityTimerDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createActivityTimerDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createActivityType]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createActivityType] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createArchivedProcDef]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createArchivedProcDef] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createArchivedProcInst]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createArchivedProcInst] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createArrowDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createArrowDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createArrowInstance]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createArrowInstance] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createArrowType]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createArrowType] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createDataSetDefValues]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createDataSetDefValues] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createElementLock]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createElementLock] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createHistory]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createHistory] ");
			// createProcDefVersion is dropped here. Its update counterparts, updateProcDefVersion
			// and updateProcDefWithVersion, appear in the update group below.
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createProcDefVersion]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createProcDefVersion] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createProcessDataSet]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createProcessDataSet] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createProcessDataSetDef]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createProcessDataSetDef] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createProcessDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createProcessDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createProcessInstance]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createProcessInstance] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createProcessOwners]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createProcessOwners] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createProcessTimerDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createProcessTimerDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createProcessType]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createProcessType] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createTimerInstance]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createTimerInstance] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createTriggerDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createTriggerDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createUdaValues]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createUdaValues] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createUserProfile]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createUserProfile] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createWorkItem]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createWorkItem] ");
			// createWorkitems is looked up by its own name, separate from createWorkItem two
			// entries earlier. Under a case-insensitive collation both tests resolve to the same
			// object: the first drops it and the second then finds nothing.
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createWorkitems]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createWorkitems] ");
			// getDBDate and getMaxId sit between the create and update groups. Since each drop
			// stands alone, their position in the batch does not affect the result.
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[getDBDate]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[getDBDate] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[getMaxId]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[getMaxId] ");
			// The update procedures follow the same guarded pattern, one if-exists test and one
			// drop per name.
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateActivityDataSet]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateActivityDataSet] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateActivityDataSetDef]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateActivityDataSetDef] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateActivityDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateActivityDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateActivityInstance]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateActivityInstance] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateActivityTimerDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateActivityTimerDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateActivityType]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateActivityType] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateArchivedProcDef]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateArchivedProcDef] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateArchivedProcInst]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateArchivedProcInst] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateArrowDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateArrowDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateArrowInstance]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateArrowInstance] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateArrowType]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateArrowType] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateDataSetDefValues]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateDataSetDefValues] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateElementLock]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateElementLock] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateHistory]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateHistory] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateProcDefVersion]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateProcDefVersion] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateProcDefWithVersion]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateProcDefWithVersion] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateProcessDataSet]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateProcessDataSet] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateProcessDataSetDef]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateProcessDataSetDef] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateProcessDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateProcessDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateProcessInstance]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateProcessInstance] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateProcessTimerDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateProcessTimerDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateProcessType]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateProcessType] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateTimerInstance]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateTimerInstance] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateTriggerDefinition]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateTriggerDefinition] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateUdaValues]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateUdaValues] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateUserProfile]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateUserProfile] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateWorkItem]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateWorkItem] ");
			// updateWorkItemState ends the procedure list. Every drop in the list has the same
			// guard, so a database with only some of these procedures is handled without errors.
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateWorkItemState]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateWorkItemState] ");
			sql.append("/* END remove all the Procedures */ ");
			
			/* Remove all the indexes */
			sql.append("/* START all the Indexes */ ");
			// Index lookups check sysindexes by name alone, and the drop uses the Table.index form
			// that names the owning table. The batch covers 9 indexes on ArrowInstance, History,
			// ActivityInstance, TimerInstance and WorkItem.
			sql.append("if exists (select name from sysindexes where name = 'arrins_piid_idx') ");
			sql.append("drop index ArrowInstance.arrins_piid_idx ");
			sql.append("if exists (select name from sysindexes where name = 'history_piid_idx') ");
			sql.append("drop index History.history_piid_idx ");
			sql.append("if exists (select name from sysindexes where name = 'actins_piid_idx') ");
			sql.append("drop index ActivityInstance.actins_piid_idx ");
			sql.append("if exists (select name from sysindexes where name = 'timins_piid_idx') ");
			sql.append("drop index TimerInstance.timins_piid_idx ");
			sql.append("if exists (select name from sysindexes where name = 'worins_piid_idx') ");
			sql.append("drop index WorkItem.worins_piid_idx ");
			// WorkItem has two of the listed indexes, worins_piid_idx and workitem_act_resp_idx.
			// Each has its own test, so one can be present without the other.
			sql.append("if exists (select name from sysindexes where name = 'workitem_act_resp_idx') ");
			sql.append("drop index WorkItem.workitem_act_resp_idx ");
			sql.append("if exists (select name from sysindexes where name = 'arrins_srcact_idx') ");
			sql.append("drop index ArrowInstance.arrins_srcact_idx ");			
			// History has three listed indexes, history_piid_idx, history_ishandled_idx and
			// History_srvr_idx. Each is looked up separately.
			sql.append("if exists (select name from sysindexes where name = 'history_ishandled_idx') ");
			sql.append("drop index History.history_ishandled_idx ");
			sql.append("if exists (select name from sysindexes where name = 'History_srvr_idx') ");
			sql.append("drop index History.History_srvr_idx ");
			sql.append("/* END Remove all the Indexes */ ");
			// The statement is created only after the full text is assembled, so nothing reaches
			// the server until the batch is complete.
			stmt = connection.createStatement();
			stmt.execute(sql.toString());

			// Sends the identical batch a second time. Because each drop sits behind an existence
			// test, the second run finds those objects already gone and drops nothing further.
			stmt.execute(sql.toString());
			
		
		} finally {
			
			// Closes the statement whether the batch succeeded or threw.
			if(stmt != null)
				stmt.close();
		}
	}

	


    /**
     * to add primarty & forginkey constraints
     */
    private void alterTablesToAddConstraints() throws SQLException {
        // Every primary and foreign key is added in one batch, in parent-before-child order,
        // because a foreign key can only reference a table that already has a matching primary
        // key.
        StringBuffer sql = new StringBuffer();

        // Null until the batch is built, so the finally block skips closing it if building the
        // text fails.
        Statement stmt = null;
        try {
            sql.append("/* START to adding all the primary & forign key constraints */ ");
            // Each table is touched only if sysobjects lists it as a user table. When the table is
            // missing the ALTER is skipped; without a BEGIN ... END, the if governs only that
            // single ALTER statement.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessType]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ProcessType " +
                       "ADD CONSTRAINT PK_ProcType_Id PRIMARY KEY CLUSTERED (processTypeId) ");

            // The type tables come first, ProcessType above and ActivityType and ArrowType here,
            // because ProcessDefinition, ActivityDefinition and ArrowDefinition reference them
            // further down.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActivityType]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ActivityType " +
                       "ADD CONSTRAINT PK_ActType_Id PRIMARY KEY CLUSTERED (activityTypeId) ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ArrowType]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ArrowType " +
                       "ADD CONSTRAINT PK_ArwType_Id PRIMARY KEY CLUSTERED (arrowTypeId) ");

            // ProcessDefinition gets its primary key and then a foreign key to ProcessType, which
            // already has its key from the first statement. ON DELETE CASCADE means deleting a
            // ProcessType row deletes its ProcessDefinition rows too.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessDefinition]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessDefinition " +
                       "ADD CONSTRAINT PK_ProcDef_PiId " +
                       "PRIMARY KEY CLUSTERED (processDefinitionId) " +
                       "    ALTER TABLE dbo.ProcessDefinition " +
                       "ADD CONSTRAINT FK_ProcDef_PdId " +
                       "FOREIGN KEY (processTypeId) REFERENCES ProcessType (processTypeId) ON DELETE CASCADE " +
                       "END ");

            // ProcessInstance links to ProcessDefinition with cascade. Deleting a
            // ProcessDefinition row thus removes its ProcessInstance rows, which in turn remove
            // their WorkItem, History, TimerInstance and other child rows keyed to ProcessInstance
            // below.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessInstance]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessInstance " +
                       "ADD CONSTRAINT PK_ProcIns_PiId " +
                       "PRIMARY KEY CLUSTERED (processInstanceId) " +
                       "    ALTER TABLE dbo.ProcessInstance " +
                       "ADD CONSTRAINT FK_ProcIns_PiId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                       "END ");

            // ActiveUser gets a primary key on id only. Adding it fails if id holds duplicates or
            // NULLs, since a primary key demands unique, non-null values.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActiveUser]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ActiveUser " +
                       "ADD CONSTRAINT PK_ActUsers_Id PRIMARY KEY CLUSTERED (id) ");

            // ActivityDataSet's key on activityInstanceId allows at most one row per activity
            // instance. No foreign key is added for it here.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActivityDataSet]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ActivityDataSet " +
                       "ADD CONSTRAINT PK_ActDSet_ActId PRIMARY KEY CLUSTERED (activityInstanceId) ");

            // The composite key on name and activityDefinitionId lets one activity definition own
            // several named entries, but never two with the same name.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActivityDataSetDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ActivityDataSetDefinition " +
                       "ADD CONSTRAINT PK_ActDSetDef_Id PRIMARY KEY CLUSTERED (name, activityDefinitionId) ");

            // ActivityDefinition links to both ActivityType and ProcessDefinition, each already
            // keyed above. These are the two foreign keys that the drop batch handles with two
            // passes.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActivityDefinition]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ActivityDefinition " +
                       "ADD CONSTRAINT PK_ActDef_Id " +
                       "PRIMARY KEY CLUSTERED (activityDefinitionId) " +
                       "    ALTER TABLE dbo.ActivityDefinition " +
                       "ADD CONSTRAINT FK_ActDef_ActTyId " +
                       "FOREIGN KEY (activityTypeId) REFERENCES ActivityType (activityTypeId) ON DELETE CASCADE " +
                       "    ALTER TABLE dbo.ActivityDefinition " +
                       "ADD CONSTRAINT FK_ActDef_PdId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                       "END ");

            // ActivityInstance cascades from ProcessInstance, whose primary key was added at the
            // ProcessInstance step. Adding the foreign key checks existing rows, so an
            // ActivityInstance row whose processInstanceId has no matching ProcessInstance makes
            // it fail.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActivityInstance]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                               "BEGIN " +
                               "    ALTER TABLE dbo.ActivityInstance " +
                               "ADD CONSTRAINT PK_ActInst_ActId " +
                               "PRIMARY KEY CLUSTERED (activityInstanceId) " +
                               "    ALTER TABLE dbo.ActivityInstance " +
                               "ADD CONSTRAINT FK_ActInst_PiId " +
                               "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // ActivityTimerDefinition is keyed on timerId and must follow ActivityDefinition,
            // whose primary key its foreign key references.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActivityTimerDefinition]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ActivityTimerDefinition " +
                       "ADD CONSTRAINT PK_ActTiDef_Id " +
                       "PRIMARY KEY CLUSTERED (timerId) " +
                       "    ALTER TABLE dbo.ActivityTimerDefinition " +
                       "ADD CONSTRAINT FK_ActTiDef_Id " +
                       "FOREIGN KEY (activityDefinitionId) REFERENCES ActivityDefinition (activityDefinitionId) ON DELETE CASCADE " +
                       "END ");

            // The two archive tables get primary keys on id and no foreign keys, so archived rows
            // do not depend on the live ProcessDefinition or ProcessInstance rows.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ArchivedProcessDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ArchivedProcessDefinition " +
                               "ADD CONSTRAINT PK_ArcProcDef_Id PRIMARY KEY CLUSTERED (id) ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ArchivedProcessInstance]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ArchivedProcessInstance " +
                               "ADD CONSTRAINT PK_ArcProcIns_Id PRIMARY KEY CLUSTERED (id) ");

            // ArrowDefinition references ArrowType and ProcessDefinition, both keyed earlier in
            // this batch, so both foreign keys can be created here.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ArrowDefinition]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ArrowDefinition " +
                       "ADD CONSTRAINT PK_ArwDef_adiId " +
                       "PRIMARY KEY CLUSTERED (arrowDefinitionId) " +
                       "    ALTER TABLE dbo.ArrowDefinition " +
                       "ADD CONSTRAINT FK_ArwDef_atid " +
                       "FOREIGN KEY (arrowTypeId) REFERENCES ArrowType (arrowTypeId) ON DELETE CASCADE " +
                       "    ALTER TABLE dbo.ArrowDefinition " +
                       "ADD CONSTRAINT FK_ArwDef_PdId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                       "END ");

            // ArrowInstance cascades from ProcessInstance like the other per-instance tables.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ArrowInstance]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                               "BEGIN " +
                               "    ALTER TABLE dbo.ArrowInstance " +
                               "ADD CONSTRAINT PK_ArwInst_Id " +
                               "PRIMARY KEY CLUSTERED (arrowInstanceId) " +
                               "    ALTER TABLE dbo.ArrowInstance " +
                               "ADD CONSTRAINT FK_ArwInst_PiId " +
                               "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // The primary key and the foreign key are both on processDefinitionId, so each process
            // definition has at most one row here, and every row must match an existing
            // definition.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[DataSetDefinitionValues]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.DataSetDefinitionValues " +
                       "ADD CONSTRAINT PK_DtSetDefVal_PdId " +
                       "PRIMARY KEY CLUSTERED (processDefinitionId) " +
                       "    ALTER TABLE dbo.DataSetDefinitionValues " +
                       "ADD CONSTRAINT FK_DtSetDefVal_PdId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                               "END ");

            // ElementLock's key is the pair of type and elementId, so the same elementId can
            // appear once per type.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ElementLock]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ElementLock " +
                               "ADD CONSTRAINT PK_ElmLk_ty PRIMARY KEY CLUSTERED (type, elementId) ");

            // FileRecord is keyed on id alone, with no reference to other tables.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[FileRecord]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "    ALTER TABLE dbo.FileRecord " +
                               "ADD CONSTRAINT PK_FileRcd_Id PRIMARY KEY CLUSTERED (id) ");

            // History is keyed on historyId and cascades from ProcessInstance. Deleting an
            // instance removes its history rows as well.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[History]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.History " +
                       "ADD CONSTRAINT PK_History_HiId PRIMARY KEY CLUSTERED (historyId) " +
                       "    ALTER TABLE dbo.History ADD CONSTRAINT FK_History_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // JsPiHandle uses id as both its primary key and its foreign key to ProcessInstance,
            // so each process instance has at most one handle row, and each handle's id must equal
            // an existing processInstanceId.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[JsPiHandle]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.JsPiHandle " +
                       "ADD CONSTRAINT PK_JsPiHdl_Id PRIMARY KEY CLUSTERED (id) " +
                       "    ALTER TABLE dbo.JsPiHandle ADD CONSTRAINT FK_JsPiHdl_PiId " +
                       "FOREIGN KEY (id) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // LockRecord is keyed on id with no foreign key.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[LockRecord]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.LockRecord " +
                               "ADD CONSTRAINT PK_LockRecd_Id PRIMARY KEY CLUSTERED (id) ");

            // ProcDefAccess uses the same one-to-one pattern as JsPiHandle, but against
            // ProcessDefinition: id is both its primary key and its reference to
            // processDefinitionId.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcDefAccess]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcDefAccess " +
                       "ADD CONSTRAINT PK_ProcDefAccess_Id PRIMARY KEY CLUSTERED (id) " +
                       "    ALTER TABLE dbo.ProcDefAccess ADD CONSTRAINT FK_ProcDefAccess_PdId " +
                       "FOREIGN KEY (id) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                               "END ");

            // ProcessDataSet is keyed and linked on processInstanceId, giving at most one data set
            // row per process instance.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessDataSet]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessDataSet " +
                       "ADD CONSTRAINT PK_ProcDtSet_PiId PRIMARY KEY CLUSTERED (processInstanceId) " +
                       "    ALTER TABLE dbo.ProcessDataSet ADD CONSTRAINT FK_ProcDtSet_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // ProcessDataSetDefinition's composite key on name and processDefinitionId allows
            // several named entries per process definition, each cascading away with its
            // definition.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessDataSetDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessDataSetDefinition " +
                       "ADD CONSTRAINT PK_ProcDSDef_PdId PRIMARY KEY CLUSTERED (name, processDefinitionId) " +
                       "    ALTER TABLE dbo.ProcessDataSetDefinition ADD CONSTRAINT FK_ProcDSDef_PdId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                               "END ");

            // The key on owner and processInstanceId lets one instance have several owners, but
            // lists each owner only once per instance.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessInstanceOwner]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessInstanceOwner " +
                       "ADD CONSTRAINT PK_ProcInstOwner_PiId PRIMARY KEY CLUSTERED (owner, processInstanceId) " +
                       "    ALTER TABLE dbo.ProcessInstanceOwner ADD CONSTRAINT FK_ProcInstOwner_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // ProcessTimerDefinition is keyed on timerId and cascades from ProcessDefinition.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessTimerDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessTimerDefinition " +
                       "ADD CONSTRAINT PK_ProcTDef_TmId PRIMARY KEY CLUSTERED (timerId) " +
                       "    ALTER TABLE dbo.ProcessTimerDefinition ADD CONSTRAINT FK_ProcTDef_PdId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                               "END ");

            // ProcInstAccess uses id as both its key and its link to ProcessInstance, the same
            // one-to-one shape as JsPiHandle.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcInstAccess]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcInstAccess " +
                       "ADD CONSTRAINT PK_ProcInstAccess_Id PRIMARY KEY CLUSTERED (id) " +
                       "    ALTER TABLE dbo.ProcInstAccess ADD CONSTRAINT FK_ProcInstAccess_PiId " +
                       "FOREIGN KEY (id) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // TimerInstance is keyed on timerInstanceId and cascades from ProcessInstance.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[TimerInstance]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.TimerInstance " +
                       "ADD CONSTRAINT PK_TimerInst_TmInsId PRIMARY KEY CLUSTERED (timerInstanceId) " +
                       "    ALTER TABLE dbo.TimerInstance ADD CONSTRAINT FK_TimerInst_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // The foreign key here is named PK_TrgDef_PdId despite being a foreign key. Constraint
            // names must be unique per schema, and it does not clash with PK_TrgDef_Id.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[TriggerDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.TriggerDefinition " +
                       "ADD CONSTRAINT PK_TrgDef_Id PRIMARY KEY CLUSTERED (id) " +
                       "    ALTER TABLE dbo.TriggerDefinition ADD CONSTRAINT PK_TrgDef_PdId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                               "END ");

            // UdaValues is keyed on processInstanceId and udaName, so each instance holds one
            // value per udaName.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[UdaValues]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.UdaValues " +
                       "ADD CONSTRAINT PK_UdaVals_PiId PRIMARY KEY CLUSTERED (processInstanceId, udaName) " +
                       "    ALTER TABLE dbo.UdaValues ADD CONSTRAINT FK_UdaVals_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // WorkItem, keyed on workItemId, is the last table added. Like every per-instance
            // table it cascades from ProcessInstance.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[WorkItem]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.WorkItem " +
                       "ADD CONSTRAINT PK_WrkItm_WiId PRIMARY KEY CLUSTERED (workItemId) " +
                       "    ALTER TABLE dbo.WorkItem ADD CONSTRAINT FK_WrkItm_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            sql.append("/* END to adding all the primary & forign key constraints */ ");

            // Runs the whole add batch at once. Running it twice without dropping first fails,
            // because the fixed constraint names and the one-primary-key rule would be broken.
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        }
        finally {
            // Closes the statement only if it was created, and leaves the shared connection open
            // for the caller.
            if (stmt != null) {
                stmt.close();
            }
        }
    }

}
