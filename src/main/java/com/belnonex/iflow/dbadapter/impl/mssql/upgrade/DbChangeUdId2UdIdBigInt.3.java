package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Adds the primary and foreign key constraints of the workflow tables on MS SQL Server by one
 * T-SQL batch. Each table is altered only if it exists.
 */
public class DbChangeUdId2UdIdBigInt {

    /**
     * alterTablesToAddConstraints creates its statement from this field and does not check it
     * first.
     */
    private Connection connection = null;

    /**
     * to add primarty & forginkey constraints
     */
    private void alterTablesToAddConstraints() throws SQLException {
        // All ALTER statements go to the server as one batch in a single execute call. A missing
        // table is skipped. A table that already has one of these constraint names, or already has
        // a clustered index, makes its ALTER fail. The batch opens no transaction of its own, so
        // how much stays applied after a failure depends on the connection's commit mode.
        StringBuffer sql = new StringBuffer();

        Statement stmt = null;
        try {
            // Every fragment ends with a space because the pieces are joined with no separator,
            // and T-SQL needs none between statements. Dropping a trailing space fuses the last
            // token with the next IF.
            sql.append("/* START to adding all the primary & forign key constraints */ ");
            // Order matters in this script. A FOREIGN KEY can reference only a column that already
            // has a primary key or unique constraint. So ProcessType, ActivityType and ArrowType
            // get their keys first, and ProcessDefinition, ProcessInstance and ActivityDefinition
            // get theirs before any block that references them. Moving a block below one of its
            // dependents makes that dependent's ALTER fail. IsUserTable = 1 lets the check pass
            // only for a user table, so a view or other object with the same name is skipped.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessType]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ProcessType " +
                       "ADD CONSTRAINT PK_ProcType_Id PRIMARY KEY CLUSTERED (processTypeId) ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActivityType]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ActivityType " +
                       "ADD CONSTRAINT PK_ActType_Id PRIMARY KEY CLUSTERED (activityTypeId) ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ArrowType]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ArrowType " +
                       "ADD CONSTRAINT PK_ArwType_Id PRIMARY KEY CLUSTERED (arrowTypeId) ");

            // BEGIN ... END puts the primary key and the foreign key under one existence check.
            // Without it, the IF would govern only the first ALTER, and the foreign key would run
            // even when the table is absent. The check covers only this table: if
            // ProcessDefinition exists but ProcessType does not, the foreign key fails.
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

            // ON DELETE CASCADE chains here. Deleting a ProcessType removes its ProcessDefinition
            // rows, which removes their ProcessInstance rows. Through the blocks below, that also
            // removes activity, arrow, history, timer, work item, owner, access and data rows of
            // those instances.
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

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActiveUser]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ActiveUser " +
                       "ADD CONSTRAINT PK_ActUsers_Id PRIMARY KEY CLUSTERED (id) ");

            // Only a primary key is added here, so at most one row exists per activityInstanceId.
            // No foreign key from this script ties these rows to ActivityInstance.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActivityDataSet]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ActivityDataSet " +
                       "ADD CONSTRAINT PK_ActDSet_ActId PRIMARY KEY CLUSTERED (activityInstanceId) ");

            // The composite key allows one row per name within an activity definition. This script
            // adds no foreign key to ActivityDefinition here.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ActivityDataSetDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ActivityDataSetDefinition " +
                       "ADD CONSTRAINT PK_ActDSetDef_Id PRIMARY KEY CLUSTERED (name, activityDefinitionId) ");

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

            // ActivityInstance references ProcessInstance, which gets its primary key in an
            // earlier block.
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

            // This block must stay below ActivityDefinition, whose primary key it references.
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

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ArchivedProcessDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ArchivedProcessDefinition " +
                               "ADD CONSTRAINT PK_ArcProcDef_Id PRIMARY KEY CLUSTERED (id) ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ArchivedProcessInstance]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ArchivedProcessInstance " +
                               "ADD CONSTRAINT PK_ArcProcIns_Id PRIMARY KEY CLUSTERED (id) ");

            // ArrowDefinition references both ArrowType and ProcessDefinition, so it must stay
            // below both blocks.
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

            // The primary key is the foreign key column, so each process definition has at most
            // one row here.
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

            // The composite key allows at most one row per elementId for each type.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ElementLock]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.ElementLock " +
                               "ADD CONSTRAINT PK_ElmLk_ty PRIMARY KEY CLUSTERED (type, elementId) ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[FileRecord]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "    ALTER TABLE dbo.FileRecord " +
                               "ADD CONSTRAINT PK_FileRcd_Id PRIMARY KEY CLUSTERED (id) ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[History]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.History " +
                       "ADD CONSTRAINT PK_History_HiId PRIMARY KEY CLUSTERED (historyId) " +
                       "    ALTER TABLE dbo.History ADD CONSTRAINT FK_History_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // id is both the primary key and the foreign key to ProcessInstance. So each process
            // instance has at most one JsPiHandle row, and deleting the instance deletes it.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[JsPiHandle]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.JsPiHandle " +
                       "ADD CONSTRAINT PK_JsPiHdl_Id PRIMARY KEY CLUSTERED (id) " +
                       "    ALTER TABLE dbo.JsPiHandle ADD CONSTRAINT FK_JsPiHdl_PiId " +
                       "FOREIGN KEY (id) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[LockRecord]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "ALTER TABLE dbo.LockRecord " +
                               "ADD CONSTRAINT PK_LockRecd_Id PRIMARY KEY CLUSTERED (id) ");

            // id is both the primary key and the foreign key to ProcessDefinition. This gives at
            // most one access row per process definition.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcDefAccess]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcDefAccess " +
                       "ADD CONSTRAINT PK_ProcDefAccess_Id PRIMARY KEY CLUSTERED (id) " +
                       "    ALTER TABLE dbo.ProcDefAccess ADD CONSTRAINT FK_ProcDefAccess_PdId " +
                       "FOREIGN KEY (id) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                               "END ");

            // The primary key is the foreign key column, so each process instance has at most one
            // data set row.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessDataSet]')" +
                       " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessDataSet " +
                       "ADD CONSTRAINT PK_ProcDtSet_PiId PRIMARY KEY CLUSTERED (processInstanceId) " +
                       "    ALTER TABLE dbo.ProcessDataSet ADD CONSTRAINT FK_ProcDtSet_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            // The composite key allows one row per name within a process definition.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessDataSetDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessDataSetDefinition " +
                       "ADD CONSTRAINT PK_ProcDSDef_PdId PRIMARY KEY CLUSTERED (name, processDefinitionId) " +
                       "    ALTER TABLE dbo.ProcessDataSetDefinition ADD CONSTRAINT FK_ProcDSDef_PdId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                               "END ");

            // The composite key lets one instance have several owners, each listed once.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessInstanceOwner]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessInstanceOwner " +
                       "ADD CONSTRAINT PK_ProcInstOwner_PiId PRIMARY KEY CLUSTERED (owner, processInstanceId) " +
                       "    ALTER TABLE dbo.ProcessInstanceOwner ADD CONSTRAINT FK_ProcInstOwner_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcessTimerDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcessTimerDefinition " +
                       "ADD CONSTRAINT PK_ProcTDef_TmId PRIMARY KEY CLUSTERED (timerId) " +
                       "    ALTER TABLE dbo.ProcessTimerDefinition ADD CONSTRAINT FK_ProcTDef_PdId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                               "END ");

            // id is both the primary key and the foreign key to ProcessInstance. This gives at
            // most one access row per process instance.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[ProcInstAccess]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.ProcInstAccess " +
                       "ADD CONSTRAINT PK_ProcInstAccess_Id PRIMARY KEY CLUSTERED (id) " +
                       "    ALTER TABLE dbo.ProcInstAccess ADD CONSTRAINT FK_ProcInstAccess_PiId " +
                       "FOREIGN KEY (id) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[TimerInstance]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.TimerInstance " +
                       "ADD CONSTRAINT PK_TimerInst_TmInsId PRIMARY KEY CLUSTERED (timerInstanceId) " +
                       "    ALTER TABLE dbo.TimerInstance ADD CONSTRAINT FK_TimerInst_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[TriggerDefinition]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.TriggerDefinition " +
                       "ADD CONSTRAINT PK_TrgDef_Id PRIMARY KEY CLUSTERED (id) " +
                       "    ALTER TABLE dbo.TriggerDefinition ADD CONSTRAINT PK_TrgDef_PdId " +
                       "FOREIGN KEY (processDefinitionId) REFERENCES ProcessDefinition (processDefinitionId) ON DELETE CASCADE " +
                               "END ");

            // The composite key allows one value per udaName for each process instance.
            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[UdaValues]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.UdaValues " +
                       "ADD CONSTRAINT PK_UdaVals_PiId PRIMARY KEY CLUSTERED (processInstanceId, udaName) " +
                       "    ALTER TABLE dbo.UdaValues ADD CONSTRAINT FK_UdaVals_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[WorkItem]')" +
                               " and OBJECTPROPERTY(id, N'IsUserTable') = 1) " +
                       "BEGIN " +
                       "    ALTER TABLE dbo.WorkItem " +
                       "ADD CONSTRAINT PK_WrkItm_WiId PRIMARY KEY CLUSTERED (workItemId) " +
                       "    ALTER TABLE dbo.WorkItem ADD CONSTRAINT FK_WrkItm_PiId " +
                       "FOREIGN KEY (processInstanceId) REFERENCES ProcessInstance (processInstanceId) ON DELETE CASCADE " +
                               "END ");

            sql.append("/* END to adding all the primary & forign key constraints */ ");

            // The whole script is built before any statement exists. The connection field must
            // already hold an open connection here.
            stmt = connection.createStatement();
            // The returned flag is ignored; these ALTER statements produce no result set. A server
            // error surfaces as SQLException to the caller.
            stmt.execute(sql.toString());
        }
        finally {
            // stmt is still null when createStatement threw, so close runs only for a created
            // statement.
            if (stmt != null) {
                stmt.close();
            }
        }
    }

}
