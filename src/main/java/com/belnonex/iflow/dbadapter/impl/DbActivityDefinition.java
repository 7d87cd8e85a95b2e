/*
 * Reads and writes the ActivityDefinition table and coordinates the child records of each
 * activity: dataset, timer and trigger definitions, each handled by its own helper object built on
 * the same connection. Scalar columns map directly to fields of ActivityDefinitionStruct. Scripts,
 * Java action sets, the description and the byte arrays are packed into one Hashtable that is
 * serialized into the longRaw column. Each SQL statement is prepared once, kept in the
 * DbConnectionImpl cache under the class name plus a method tag, and then reused. Deletes remove
 * child records before activity rows, while create and update write all activity rows first and
 * child records afterwards.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Package-private data-access helper whose instances hold no state beyond the two connection
 * references, so a new one can be built per operation, as deleteForProcessDefinition does.
 */
final class DbActivityDefinition
{
	/**
	 * Debug Logging Utility
	 */
	public DebugLog dLog = new DebugLog("DbActivityDefinition");

	/**
	 * JDBC connection used to prepare statements; it is passed on unchanged to every helper object
	 * this class creates.
	 */
	private Connection _connection;
	/**
	 * Owner of the prepared-statement cache consulted before each statement is prepared; it is
	 * shared with the helper objects, so they use the same cache.
	 */
	private DbConnectionImpl _dbConn;

	/**
	 * Deletes an ActivityDefinition and its related data from the database.
	 *
	 * @param activityDefId the ID of the activity definition to delete
	 * @exception SQLException if an error occurs
	 */
	public void delete(long activityDefId) throws SQLException
	{
		// The TRACE_INF check keeps the trace string from being built when tracing is off.
		if (DebugLog.TRACE_INF) dLog.prn("delete("+activityDefId + ")");

		//delete the activity's datasets
		DbActivityDataSetDefinition dbActivityDataSetDef =
				new DbActivityDataSetDefinition(_connection,_dbConn);
		// Child rows go first and the ActivityDefinition row last; the dataset helper is given the
		// table name plus the activity id.
		dbActivityDataSetDef.deleteFor("ActivityDataSetDefinition", activityDefId);

		//delete the activity's timers
		DbActivityTimerDefinition dbActivityTimerDef =
				new DbActivityTimerDefinition(_connection,_dbConn);
		dbActivityTimerDef.deleteForActivityDefinition(activityDefId);

		//delete the activity's triggers
		DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection,_dbConn);
		dbTriggerDef.deleteForActivityDefinition(activityDefId);

		// delete activity
		String stmtLabel = getClass().getName() + "delete";
		// The cache key is the runtime class name followed by "delete", so each method has its own
		// slot; a null return means this statement has not yet been prepared on this cache.
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
			StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityDefinition ");
			sqlString.append("WHERE activityDefinitionId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			// Once the statement is stored, later calls skip prepareStatement and only rebind the
			// parameter.
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setLong(1,activityDefId);
		// The update count is not checked, so deleting an id with no row completes without error.
		stmt.executeUpdate();
	}

	/**
	 * Constructor.
	 *
	 * @param connection database connection
	 */
	public DbActivityDefinition(Connection connection, DbConnectionImpl dbConn)
	{
		// Both references are kept as given; nothing is opened or validated here.
		this._connection = connection;
		this._dbConn = dbConn;
	}

	/**
	 * Deletes every activity of a process definition, with all their datasets, timers and
	 * triggers, and then the activity rows themselves, in an order that needs the activity rows to
	 * still exist while their ids are looked up.
	 */
	public void deleteForProcessDefinition(long processDefId) throws SQLException
	{
		if (DebugLog.TRACE_INF) dLog.prn("deleteForProcessDefinition("+processDefId + ")");

		//delete the activity's datasets
		DbActivityDataSetDefinition dbActivityDataSetDef =
				new DbActivityDataSetDefinition(_connection,_dbConn);
		// Datasets are removed in one call keyed by process id, while timers and triggers below
		// are removed per activity id.
		dbActivityDataSetDef.deleteForProcessDefinition(processDefId);

		DbActivityDefinition dbActDef = new DbActivityDefinition(_connection,_dbConn);
		// The activity list must be read before the DELETE at the end, since once those rows are
		// gone the ids needed for the timer and trigger deletes can no longer be found. Each
		// element is a full get, so this also reads every activity's blob and children.
		ActivityDefinitionStruct[] actDefStruct = dbActDef.getForProcessDefinition(processDefId);

		DbActivityTimerDefinition dbActTimerDef =
			new DbActivityTimerDefinition(_connection,_dbConn);
		DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection,_dbConn);

		//delete the activity's timer definitions and triggers
		for(int i=0; i<actDefStruct.length; i++)
		{
			// delete the activity's timer definition
			dbActTimerDef.deleteForActivityDefinition(actDefStruct[i].activityDefinitionId);

			// For example, a process with activities 11 and 12 issues the timer and trigger
			// deletes for 11, then for 12, and only then the one process-wide activity delete.
			dbTriggerDef.deleteForActivityDefinition(actDefStruct[i].activityDefinitionId);
		}

		// delete activities
		String stmtLabel = getClass().getName() + "deleteForProcessDefinition";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
			StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityDefinition ");
			sqlString.append("WHERE processDefinitionId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		// One statement removes all activity rows of the process; zero matching rows is not an
		// error.
		stmt.setLong(1,processDefId);
		stmt.executeUpdate();
	}

	/**
	 * Reads an activity definition from the database.
	 *
	 * @param activityDefId the ID of the activity definition to read
	 * @return the activity definition
	 * @exception SQLException if an error occurs
	 */
	public ActivityDefinitionStruct get(long activityDefId) throws SQLException
	{
		// Builds the struct from three child reads plus one row of ActivityDefinition.
		if (DebugLog.TRACE_INF) dLog.prn("get(" + activityDefId + ")");

		ActivityDefinitionStruct activityDef = new ActivityDefinitionStruct();

		ResultSet rs = null;
		try
		{

			// get the dataset definitions
			DbActivityDataSetDefinition dbActivityDataSetDef =
					new DbActivityDataSetDefinition(_connection,_dbConn);
			// Child collections are read before the main row, so they are filled even when no
			// ActivityDefinition row matches the id.
			activityDef.dataset = dbActivityDataSetDef.get(activityDefId);

			// get the activity's timer definitions
			DbActivityTimerDefinition dbTimerDef =
					new DbActivityTimerDefinition(_connection,_dbConn);
			ActivityTimerDefinitionStruct[] timerDefs =
					dbTimerDef.getForActivityDefinition(activityDefId);
			// A null result from a helper becomes an empty array, so callers can iterate timers
			// and triggers without null checks.
			if(timerDefs==null)
				activityDef.timerDefinitions = new ActivityTimerDefinitionStruct[0];
			else
				activityDef.timerDefinitions = timerDefs;

			// get the activity's trigger definitions
			DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection,_dbConn);
			TriggerDefinitionStruct[] triggerDefs =
					dbTriggerDef.getForActivityDefinition(activityDefId);
			if(triggerDefs==null)
				activityDef.triggerDefinitions = new TriggerDefinitionStruct[0];
			else
				activityDef.triggerDefinitions = triggerDefs;

			// get activity definition
			String stmtLabel = getClass().getName() + "get";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null)
			{
				// The longRaw column holds the serialized Hashtable written by create and update;
				// the other columns are read directly.
				StringBuffer sqlString = new StringBuffer("SELECT subProcessDefinitionId, activityTypeId, ");
				sqlString.append("label, processDefinitionId, activityRole, longRaw, posX, ");
				sqlString.append("posY, subProcessDefinitionName, customNodeType, subProcessDefinitionURI ");
				sqlString.append("FROM ActivityDefinition WHERE activityDefinitionId = ?");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
			stmt.setLong(1,activityDefId);
			rs = stmt.executeQuery();

			Hashtable hashtableOut;
			// If no row matches, the loop body never runs and the struct comes back with only the
			// child collections set; if several rows matched, the last one would win.
			while(rs.next())
			{
				hashtableOut = new Hashtable();
				// The blob is decoded back into a Hashtable whose keys are the ones create and
				// update put into it.
				hashtableOut =
					DbUtilities.bytesToHashtable(DbUtilities.getBlobValue(stmt, rs, "longRaw"));

				// The id comes from the argument, not from the row, since the query does not
				// select it.
				activityDef.activityDefinitionId = activityDefId;
				activityDef.subProcessDefinitionId = rs.getLong("subProcessDefinitionId");
				activityDef.activityTypeId = rs.getLong("activityTypeId");
				activityDef.label = rs.getString("label");
				// Missing strings, whether from a NULL column or an absent Hashtable key, are
				// normalized to "", and missing byte arrays to empty arrays, so callers get no
				// nulls from these fields.
				if(activityDef.label==null)
					activityDef.label = "";
				activityDef.processDefinitionId = rs.getLong("processDefinitionId");
				activityDef.role = rs.getString("activityRole");
				if (activityDef.role == null)
					activityDef.role = "";
				// The casts assume the stored values have the types create and update put there:
				// String for scripts, action sets and description, and byte[] for
				// graphicDescription, formPath and privateData. Any other type throws
				// ClassCastException, which is reported as SQLException.
				activityDef.roleScript = (String)hashtableOut.get("roleScript");
				if (activityDef.roleScript == null)
					activityDef.roleScript = "";
				activityDef.graphicDescription = (byte[])hashtableOut.get("graphicDescription");
				if(activityDef.graphicDescription == null)
					activityDef.graphicDescription = new byte[0];
				activityDef.bodyScript =(String)hashtableOut.get("bodyScript");
				if(activityDef.bodyScript==null)
					activityDef.bodyScript ="";
				activityDef.epilogueScript = (String)hashtableOut.get("epilogueScript");
				if(activityDef.epilogueScript==null)
					activityDef.epilogueScript = "";
				activityDef.workAssignmentScript = (String)hashtableOut.get("workAssignmentScript");
				if(activityDef.workAssignmentScript==null)
					activityDef.workAssignmentScript = "";
				activityDef.roleJavaActionSet = (String)hashtableOut.get("roleJavaActionSet");
				if(activityDef.roleJavaActionSet==null)
					activityDef.roleJavaActionSet = "";
				activityDef.bodyJavaActionSet = (String)hashtableOut.get("bodyJavaActionSet");
				if(activityDef.bodyJavaActionSet==null)
					activityDef.bodyJavaActionSet = "";
				activityDef.epilogueJavaActionSet =  (String)hashtableOut.get("epilogueJavaActionSet");
				if(activityDef.epilogueJavaActionSet==null)
					activityDef.epilogueJavaActionSet = "";
				activityDef.workAssignmentJavaActionSet =  (String)hashtableOut.get("workAssignmentJavaActionSet");
				if(activityDef.workAssignmentJavaActionSet==null)
					activityDef.workAssignmentJavaActionSet = "";
				// posX and posY are read as shorts, matching the setShort calls in create and
				// update.
				activityDef.posX = rs.getShort("posX");
				activityDef.posY = rs.getShort("posY");
				activityDef.formPath = (byte[])hashtableOut.get("formPath");
				if(activityDef.formPath==null)
					activityDef.formPath = new byte[0];
				activityDef.privateData = (byte[])hashtableOut.get("privateData");
				if(activityDef.privateData==null)
					activityDef.privateData = new byte[0];
				activityDef.description = (String) hashtableOut.get("description");
				if(activityDef.description==null)
					activityDef.description = "";
				activityDef.subProcessDefinitionName = rs.getString("subProcessDefinitionName");
				if(activityDef.subProcessDefinitionName == null)
					activityDef.subProcessDefinitionName = "";
				activityDef.customNodeType = rs.getString("customNodeType");
				// customNodeType is the one string kept as null when the column is NULL, in line
				// with create and update, which write NULL when the field is null.
				if(rs.wasNull())
					activityDef.customNodeType = null;
				activityDef.subProcessDefinitionURI = rs.getString("subProcessDefinitionURI");
				if(activityDef.subProcessDefinitionURI == null)
					activityDef.subProcessDefinitionURI = "";
			}
			rs.close();
			return activityDef;
		}
		catch (Exception e)
		{
			// The wrapper is built for every failure so its text can be logged. An SQLException is
			// rethrown unchanged; any other exception, such as a ClassCastException from the blob,
			// is thrown as the wrapper, which carries only e.toString().
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "get: " + sof);

			if (e instanceof SQLException)
				throw (SQLException)e;
			else
				throw sof;
		}
	}

	/**
	 * Creates a new activity definition in the database.
	 *
	 * @param activityDef the activity definition to create
	 * @exception SQLException if an error occurs
	 */
	public void create(ActivityDefinitionStruct activityDef) throws SQLException
	{
		//create an array of this object
		ActivityDefinitionStruct[] activityDefs = new ActivityDefinitionStruct[1];
		// Wraps the single definition in a one-element array so the batch path below handles both
		// forms.
		activityDefs[0] = activityDef;
		create(activityDefs);
	}
	/**
	 * Inserts each definition as one ActivityDefinition row, then creates its timers, dataset and
	 * triggers. graphicDescription, formPath, privateData, the four scripts and description must
	 * be non-null, since the length checks and Hashtable.put reject null, and the resulting
	 * NullPointerException reaches the caller as SQLException.
	 */
	public void create(ActivityDefinitionStruct[] activityDefs) throws SQLException
	{
		ActivityDefinitionStruct activityDef = null;
		if (DebugLog.TRACE_INF) dLog.prn("create(activityDef)");

		try
		{
			// insert new activity definition
			String stmtLabel = getClass().getName() + "create";
			// The statement is fetched or prepared before the empty-array check, so even an empty
			// call leaves it in the cache.
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null)
			{
				// The 13 placeholders map in order to the listed columns; longRaw is the seventh
				// and is bound through DbUtilities.setBlobValue rather than a plain setter.
				StringBuffer sqlString = new StringBuffer("INSERT INTO ActivityDefinition(");
				sqlString.append("activityDefinitionId, subProcessDefinitionId, activityTypeId, label,");
				sqlString.append(" processDefinitionId, activityRole, longRaw, posX, posY,");
				sqlString.append(" description, subProcessDefinitionName, customNodeType, subProcessDefinitionURI)");
				sqlString.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}

			// An empty array returns early, with nothing written and no child helpers created.
			if (activityDefs.length <= 0)
				return;

			for(int k=0; k<activityDefs.length; k++)
			{
				activityDef = activityDefs[k];

				Hashtable hashtableIn = new Hashtable();
				hashtableIn.put("roleScript",activityDef.roleScript);
				hashtableIn.put("workAssignmentScript",activityDef.workAssignmentScript);
				hashtableIn.put("bodyScript",activityDef.bodyScript);
				hashtableIn.put("epilogueScript",activityDef.epilogueScript);
				// Null Java action sets are replaced by "" in the caller's struct itself, not only
				// in the Hashtable, so this call changes the struct.
				if(activityDef.roleJavaActionSet==null)
					activityDef.roleJavaActionSet="";
				hashtableIn.put("roleJavaActionSet",activityDef.roleJavaActionSet);
				if(activityDef.workAssignmentJavaActionSet==null)
					activityDef.workAssignmentJavaActionSet="";
				hashtableIn.put("workAssignmentJavaActionSet",activityDef.workAssignmentJavaActionSet);
				if(activityDef.bodyJavaActionSet==null)
					activityDef.bodyJavaActionSet="";
				hashtableIn.put("bodyJavaActionSet",activityDef.bodyJavaActionSet);
				if(activityDef.epilogueJavaActionSet==null)
					activityDef.epilogueJavaActionSet="";
				hashtableIn.put("epilogueJavaActionSet",activityDef.epilogueJavaActionSet);
				hashtableIn.put("description", activityDef.description);

				// An empty array is stored as a new empty array, so get reads back an empty array
				// rather than finding no key.
				if (activityDef.graphicDescription.length > 0)
					hashtableIn.put("graphicDescription", activityDef.graphicDescription);
				else
					hashtableIn.put("graphicDescription", new byte[0]);

				if(activityDef.formPath.length>0)
					hashtableIn.put("formPath",activityDef.formPath);
				else
					hashtableIn.put("formPath",new byte[0]);
				if(activityDef.privateData.length>0)
					hashtableIn.put("privateData",activityDef.privateData);
				else
					hashtableIn.put("privateData",new byte[0]);

				// The Hashtable now holds the twelve keys get reads back: four scripts, four Java
				// action sets, description, graphicDescription, formPath and privateData.
				byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);
				DbUtilities.setBlobValue(stmt, 7, ba);

				stmt.setLong(1,activityDef.activityDefinitionId);
				stmt.setLong(2,activityDef.subProcessDefinitionId);
				stmt.setLong(3,activityDef.activityTypeId);
				stmt.setString(4,activityDef.label);
				stmt.setLong(5,activityDef.processDefinitionId);
				stmt.setString(6,activityDef.role);
				stmt.setShort(8,activityDef.posX);
				stmt.setShort(9,activityDef.posY);
				// The description column always gets "", because the real description travels
				// inside the longRaw blob.
				stmt.setString(10,"");
				// A null or empty subProcessDefinitionName is stored as SQL NULL, and get turns
				// NULL back into "", so both cases read back as "".
				if ((activityDef.subProcessDefinitionName != null) &&
					(activityDef.subProcessDefinitionName.length() > 0))
					stmt.setString(11, activityDef.subProcessDefinitionName);
				else
					stmt.setNull(11, Types.VARCHAR);
				// A null customNodeType is written as SQL NULL; any other value is written as
				// given.
				if (activityDef.customNodeType == null)
					stmt.setNull(12, Types.VARCHAR);
				else
					stmt.setString(12, activityDef.customNodeType);
				if ((activityDef.subProcessDefinitionURI != null) &&
					(activityDef.subProcessDefinitionURI.length() > 0))
					stmt.setString(13, activityDef.subProcessDefinitionURI);
				else
					stmt.setNull(13, Types.VARCHAR);

				// Each fully bound row is handed to DbUtilities.executeBatchSQL before the next
				// definition rebinds the parameters.
				DbUtilities.executeBatchSQL(stmt, true);
			}
			// Called once, after all rows and before any child records are written.
			DbUtilities.clearBatchSQL(stmt, true);

			// Child records are written in a second pass, so every activity row has been handed
			// over before any timer, dataset or trigger is created.
			for(int k=0; k<activityDefs.length; k++)
			{
				// get activity from array
				activityDef = activityDefs[k];

				// add timer definitions
				if(activityDef.timerDefinitions!=null)
				{
					DbActivityTimerDefinition dbTimerDef =
							new DbActivityTimerDefinition(_connection,_dbConn);
					// A null or empty timer array writes nothing, and the same holds for triggers
					// below; a non-null dataset is always passed on.
					if(activityDef.timerDefinitions.length>0)
						dbTimerDef.create(activityDef.timerDefinitions);
				}

				// add dataset definitions
				if(activityDef.dataset!=null)
				{
					DbActivityDataSetDefinition dbActivityDataSetDef =
							new DbActivityDataSetDefinition(_connection,_dbConn);
					dbActivityDataSetDef.create(activityDef.dataset);
				}

				// add trigger definition
				if ( activityDef.triggerDefinitions != null)
				{
					DbTriggerDefinition dbTriggerDef =
							new DbTriggerDefinition(_connection,_dbConn);
					if(activityDef.triggerDefinitions.length>0)
						dbTriggerDef.create(activityDef.triggerDefinitions);
				}
			}
		}
		catch (Exception e)
		{
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "create: " + sof);

			if (e instanceof SQLException)
				throw (SQLException)e;
			else
				throw sof;
		}
	}

	/**
	 * Updates an activity definition in the database.
	 *
	 * @param activityDef the activity definition to update
	 * @exception SQLException if an error occurs
	 */
	public void update(ActivityDefinitionStruct activityDef) throws SQLException
	{
		// Same one-element array wrapping as the single-definition create.
		ActivityDefinitionStruct[] activityDefs = new ActivityDefinitionStruct[1];
		activityDefs[0] = activityDef;
		update(activityDefs);
	}
	/**
	 * Rewrites each existing row matched by activityDefinitionId and then updates its children;
	 * the same non-null requirements on scripts, description and byte arrays as in create apply
	 * here.
	 */
	public void update(ActivityDefinitionStruct[] activityDefs) throws SQLException
	{
		if (DebugLog.TRACE_INF) dLog.prn("update(activityDef)");

		ActivityDefinitionStruct activityDef = null;
		try
		{
			// prepare statement for updating an activity definition
			String stmtLabel = getClass().getName() + "update";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null)
			{
				// Unlike the insert, this statement also sets flags, and activityDefinitionId is
				// the fourteenth parameter, used only in the WHERE clause.
				StringBuffer sqlString = new StringBuffer("UPDATE ActivityDefinition SET ");
				sqlString.append(" subProcessDefinitionId = ?, activityTypeId = ?, label = ?, ");
				sqlString.append(" processDefinitionId = ?,  activityRole = ?, longRaw = ?, posX = ?, ");
				sqlString.append(" posY = ?, description = ?,  subProcessDefinitionName = ?, ");
				sqlString.append(" flags = ?, customNodeType = ?, subProcessDefinitionURI = ? ");
				sqlString.append(" WHERE activityDefinitionId = ? ");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}

			// As in create, the statement is cached before an empty array returns.
			if (activityDefs.length <= 0)
				return;

			for(int k=0; k<activityDefs.length; k++)
			{
				// get activity from array
				activityDef = activityDefs[k];

				// The Hashtable gets the same twelve keys as in create; the order of the puts
				// makes no difference to a Hashtable.
				Hashtable hashtableIn = new Hashtable();
				hashtableIn.put("roleScript",activityDef.roleScript);
				hashtableIn.put("bodyScript",activityDef.bodyScript);
				if(activityDef.roleJavaActionSet==null)
					activityDef.roleJavaActionSet="";
				hashtableIn.put("roleJavaActionSet",activityDef.roleJavaActionSet);
				if(activityDef.bodyJavaActionSet==null)
					activityDef.bodyJavaActionSet="";
				hashtableIn.put("bodyJavaActionSet",activityDef.bodyJavaActionSet);
				if(activityDef.epilogueJavaActionSet==null)
					activityDef.epilogueJavaActionSet="";
				hashtableIn.put("epilogueJavaActionSet",activityDef.epilogueJavaActionSet);
				if(activityDef.workAssignmentJavaActionSet==null)
					activityDef.workAssignmentJavaActionSet="";
				hashtableIn.put("workAssignmentJavaActionSet",activityDef.workAssignmentJavaActionSet);
				hashtableIn.put("description",activityDef.description);

				if (activityDef.graphicDescription.length > 0)
					hashtableIn.put("graphicDescription", activityDef.graphicDescription);
				else
					hashtableIn.put("graphicDescription", new byte[0]);

				hashtableIn.put("epilogueScript",activityDef.epilogueScript);
				hashtableIn.put("workAssignmentScript",activityDef.workAssignmentScript);
				if(activityDef.formPath.length>0)
					hashtableIn.put("formPath",activityDef.formPath);
				else
					hashtableIn.put("formPath",new byte[0]);
				if(activityDef.privateData.length>0)
					hashtableIn.put("privateData",activityDef.privateData);
				else
					hashtableIn.put("privateData",new byte[0]);

				stmt.setLong(1,activityDef.subProcessDefinitionId);
				stmt.setLong(2,activityDef.activityTypeId);
				stmt.setString(3,activityDef.label);
				stmt.setLong(4,activityDef.processDefinitionId);
				stmt.setString(5,activityDef.role);
				// Here the blob is the sixth parameter, matching longRaw's place in the SET list.
				byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);
				DbUtilities.setBlobValue(stmt, 6, ba);
				stmt.setShort(7,activityDef.posX);
				stmt.setShort(8,activityDef.posY);
				// As in create, the description column is set to "" because the description lives
				// in the blob.
				stmt.setString(9, "");
				// subProcessDefinitionName here, and subProcessDefinitionURI below, are bound as
				// they are, without the mapping of "" to NULL that create applies.
				stmt.setString(10,activityDef.subProcessDefinitionName);

				// flags is reset to 0 on every update.
				stmt.setInt(11, 0);

				if (activityDef.customNodeType == null)
					stmt.setNull(12, Types.VARCHAR);
				else
					stmt.setString(12, activityDef.customNodeType);
				stmt.setString(13, activityDef.subProcessDefinitionURI);

				// set condition
				stmt.setLong(14,activityDef.activityDefinitionId);

				// The update count is not checked, so a definition whose id has no row changes
				// nothing and raises no error.
				DbUtilities.executeBatchSQL(stmt, true);
			}

			DbUtilities.clearBatchSQL(stmt, true);

			// Children are updated only after all activity rows. Timers and triggers are passed on
			// only when non-null and non-empty, and a dataset whenever it is non-null; children
			// that are skipped are left as they are in the database.
			for(int k=0; k<activityDefs.length; k++)
			{
				// get activity from array
				activityDef = activityDefs[k];

				// update timer definitions
				if(activityDef.timerDefinitions!=null)
				{
					DbActivityTimerDefinition dbTimerDef =
							new DbActivityTimerDefinition(_connection,_dbConn);
					if(activityDef.timerDefinitions.length>0)
						dbTimerDef.update(activityDef.timerDefinitions);
				}

				// update dataset definitions
				if(activityDef.dataset!=null)
				{
					DbActivityDataSetDefinition dbActivityDataSetDef =
							new DbActivityDataSetDefinition(_connection,_dbConn);
					dbActivityDataSetDef.update(activityDef.dataset);
				}

				// update trigger definitions
				if ( activityDef.triggerDefinitions != null)
				{
					DbTriggerDefinition dbTriggerDef =
							new DbTriggerDefinition(_connection,_dbConn);
					if(activityDef.triggerDefinitions.length>0)
						dbTriggerDef.update(activityDef.triggerDefinitions);
				}
			}
		}
		catch (Exception e)
		{
			// Failures follow the same wrap-or-rethrow rule as in get.
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "get: " + sof);

			if (e instanceof SQLException)
				throw (SQLException)e;
			else
				throw sof;
		}
	}

	/**
	 * Reads all activity definitions assigned to a process definition.
	 *
	 * @param processDefId the ID of the process definition
	 * @return the array of activity definitions
	 * @exception SQLException if an error occurs
	 */
	public ActivityDefinitionStruct[] getForProcessDefinition(long processDefId)
	throws SQLException
	{
		ResultSet rs = null;
		// Collects the ids first as Long objects, since a Vector cannot hold primitive longs.
		Vector activityIds = new Vector();

		if (DebugLog.TRACE_INF) dLog.prn("getForProcessDefinition("+processDefId + ")");

		try
		{
			String stmtLabel = getClass().getName() + "getForProcessDefinition";
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null)
			{
				StringBuffer sqlString = new StringBuffer("SELECT activityDefinitionId FROM ActivityDefinition ");
				sqlString.append("WHERE processDefinitionId = ?");
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}

			// read all activity ids of a process from the database
			stmt.setLong(1,processDefId);
			// The query has no ORDER BY, so the returned array follows the order in which the
			// database yields rows.
			rs = stmt.executeQuery();
			while (rs.next())
				activityIds.addElement(new Long(rs.getLong("activityDefinitionId")));
			// The id result set is closed before any get call, so it is not open while get runs
			// its own queries on the same connection.
			rs.close();

			// read all activities from the database
			ActivityDefinitionStruct[] activityDefArray
					= new ActivityDefinitionStruct[activityIds.size()];
			int i=0;
			// Each Long is unboxed to call get(long); a process with three activities costs one id
			// query plus three full gets, each with its own child reads.
			for(Enumeration elements=activityIds.elements(); elements.hasMoreElements(); )
				activityDefArray[i++] = get(((Long)elements.nextElement()));

			return activityDefArray;
		}
		catch (Exception e)
		{
			// Same wrap-or-rethrow rule as in get.
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "getForProcessDefinition: " + sof);

			if (e instanceof SQLException)
				throw (SQLException)e;
			else
				throw sof;
		}
	}

}
