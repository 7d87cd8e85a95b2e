package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Upgrade step for a SQL Server schema. The connection field must be set to an open connection
 * before any method runs, because the statement is created from it directly.
 */
public class DbChangeUdId2UdIdBigInt {
	private Connection connection = null;

	
	/**
	 * Removes all the stored procedures and the indexes, where they exist.
	 * 
	 * @throws SQLException
	 */
	private void dropProceduresAndIndexes() throws SQLException
	{
		// Every statement is appended to one buffer and sent to the server as a single batch. Each
		// fragment ends with a space so the next one does not run into it; keep that trailing
		// space when adding entries.
		StringBuffer sql = new StringBuffer();
		Statement stmt = null;
		try {
			/* Remove all the procedures */
			sql.append("/* START Remove all the Procedures */ ");
			// object_id returns NULL for a name that does not exist, so the test is false and the
			// drop is skipped. Requiring IsProcedure = 1 means an object of another kind with the
			// same name is never dropped by this line. Because every drop is guarded, the batch
			// also runs against a database where some of these procedures are already gone.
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
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[createWorkitems]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[createWorkitems] ");
			// The procedures are not only the create/update pairs. getDBDate and getMaxId are
			// removed as well, so anything that calls them fails until they are created again.
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[getDBDate]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[getDBDate] ");
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[getMaxId]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[getMaxId] ");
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
			sql.append("if exists (select * from sysobjects where id = object_id(N'[dbo].[updateWorkItemState]') and OBJECTPROPERTY(id, N'IsProcedure') = 1) ");
			sql.append("drop procedure [dbo].[updateWorkItemState] ");
			sql.append("/* END remove all the Procedures */ ");
			
			/* Remove all the indexes */
			sql.append("/* START all the Indexes */ ");
			// The test looks up the index name in sysindexes across all tables, but the drop names
			// one table. Each index name listed here must therefore exist only on the table it is
			// dropped from; otherwise the test passes and the drop fails, which raises an
			// SQLException for the whole call.
			sql.append("if exists (select name from sysindexes where name = 'arrins_piid_idx') ");
			// This uses the Table.index form of drop index. Each check and drop pair must use the
			// same index name, or the guard no longer covers the drop.
			sql.append("drop index ArrowInstance.arrins_piid_idx ");
			sql.append("if exists (select name from sysindexes where name = 'history_piid_idx') ");
			sql.append("drop index History.history_piid_idx ");
			sql.append("if exists (select name from sysindexes where name = 'actins_piid_idx') ");
			sql.append("drop index ActivityInstance.actins_piid_idx ");
			sql.append("if exists (select name from sysindexes where name = 'timins_piid_idx') ");
			sql.append("drop index TimerInstance.timins_piid_idx ");
			sql.append("if exists (select name from sysindexes where name = 'worins_piid_idx') ");
			sql.append("drop index WorkItem.worins_piid_idx ");
			sql.append("if exists (select name from sysindexes where name = 'workitem_act_resp_idx') ");
			sql.append("drop index WorkItem.workitem_act_resp_idx ");
			sql.append("if exists (select name from sysindexes where name = 'arrins_srcact_idx') ");
			sql.append("drop index ArrowInstance.arrins_srcact_idx ");			
			sql.append("if exists (select name from sysindexes where name = 'history_ishandled_idx') ");
			sql.append("drop index History.history_ishandled_idx ");
			// The test is a string comparison, so the name must be written exactly as it was
			// created if the collation is case sensitive.
			sql.append("if exists (select name from sysindexes where name = 'History_srvr_idx') ");
			sql.append("drop index History.History_srvr_idx ");
			sql.append("/* END Remove all the Indexes */ ");
			// This method begins no transaction of its own. If a statement in the batch fails, the
			// SQLException leaves this method, and drops earlier in the batch may already have
			// taken effect.
			stmt = connection.createStatement();
			stmt.execute(sql.toString());

			stmt.execute(sql.toString());
			
		
		} finally {
			
			// stmt is still null if createStatement threw, so it is closed only when it was
			// created. Closing it in finally releases it on both the success and the failure path.
			if(stmt != null)
				stmt.close();
		}
	}

	
}
