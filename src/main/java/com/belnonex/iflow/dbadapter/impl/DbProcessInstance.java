/*
 * Reads and writes process instance rows and their owner rows over one JDBC connection, and hands
 * arrows, activities and process data to DbArrowInstance, DbActivityInstance and DbProcessDataSet.
 * Every method except addProcessOwners looks up a prepared statement in the DbConnectionImpl cache
 * under the class name plus a method-specific suffix, prepares and stores it on a miss, then binds
 * and runs it. get, create and update first handle the ProcessInstance row and then call the
 * helper classes, which share this object's connection and cache. Owners are stored one per row
 * but pass in and out of the structs as a comma-separated string.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.utilities.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Package-private and final; each instance keeps the connection and cache it was built with and
 * creates short-lived helper objects per call that share them.
 */
final class DbProcessInstance {
	
	/**
	 * Trace lines are printed only when DebugLog.TRACE_INF is set; failures are logged at level 0
	 * in every catch block.
	 */
	public DebugLog dLog = new DebugLog("DbProcessInstance");
	
	/**
	 * Connection on which statements are prepared and which is passed to every helper object.
	 */
	private Connection _connection;
	/**
	 * Holds the prepared-statement cache keyed by label; this class never closes statements it
	 * puts there.
	 */
	private DbConnectionImpl _dbConn;
	
/**
 * Removes only the ProcessInstance row; owner, arrow, activity and data rows are not touched here.
 * An unknown id affects no rows and raises nothing.
 */
public void delete(long processInstId) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("delete(" + processInstId + ")");
	}

	// The label is the cache key, so it must be unique per SQL text; two methods sharing a label
	// would get each other's statement.
	String stmtLabel = this.getClass().getName() + "delete";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if (stmt == null) {
		StringBuffer sqlString = new StringBuffer("DELETE FROM ProcessInstance WHERE processInstanceId = ?");
		stmt = _connection.prepareStatement(sqlString.toString());
		_dbConn.putCache(stmtLabel, stmt, sqlString);
	}

	stmt.setLong(1, processInstId);
	stmt.executeUpdate();
}

/*
 * This method creates an instance of DbProcessInstance class
 */
public DbProcessInstance(Connection connection, DbConnectionImpl dbConn) {
	// Both references are kept as given and handed to every helper object created by later calls.
	_connection = connection;
	_dbConn = dbConn;
}

/*
 * This method deletes all the owners given a Process Instance Id
 */
public void deleteAllProcessOwners(long processInstanceId) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("deleteAllProcessOwners(" + processInstanceId + ")");
	}
	
	try {
		
		String stmtLabel = this.getClass().getName() + "deleteAllProcessOwners";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer("DELETE FROM ProcessInstanceOwner");
			sqlString.append(" WHERE processInstanceId = ?");
			
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		
		stmt.setLong(1, processInstanceId);
		stmt.executeUpdate();
		
	} catch(Exception e) {
		// Any failure is logged; an SQLException is rethrown unchanged and anything else is
		// wrapped in a new SQLException carrying its toString text, so callers only ever see
		// SQLException. The same pattern recurs in the other methods.
		SQLException sof = new SQLException(e.toString());
		dLog.prn(0, "deleteAllProcessOwners: " + sof);
		if(e instanceof SQLException) {
			throw (SQLException) e;
		} else {
			throw sof;
		}
	}
}
	
/*
 * This method gets the various details of a process instance.
 * The parameter is the processInstanceId.  
 */
public ProcessInstanceStruct get(long processInstId) throws SQLException{

	// Fields not read below keep their defaults; customFields and timers are set to empty arrays
	// rather than left null.
	ProcessInstanceStruct processInst = new ProcessInstanceStruct();
	PreparedStatement stmt;
	ResultSet rs = null;
	if(DebugLog.TRACE_INF) {
		dLog.prn("get(" + processInstId + ")");
	}

	try {
		String stmtLabel = this.getClass().getName() + "getForProcessInstance";
		stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer("SELECT processInstanceId, processDefinitionId, ");
			sqlString.append("parentId, state, initiator, priority, createdTime, label, title, description, ");
			sqlString.append("attachments, closedTime, sequenceId, parentProcessURI FROM ProcessInstance ");
			sqlString.append("WHERE processInstanceId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}

		stmt.setLong(1, processInstId);

		rs = stmt.executeQuery();
		// If several rows match, each one overwrites the struct and the last wins; the flag only
		// records that at least one row came back.
		boolean foundProcInst = (false);

		while (rs.next()) {								// Recover the output parameters.
			processInst.attachments	= DbUtilities.getBlobValue(stmt,rs,"attachments");
			processInst.processInstanceId	= rs.getLong("processInstanceId");
			processInst.processDefinitionId	= rs.getLong("processDefinitionId");
			processInst.parentId			= rs.getLong("parentId");
			processInst.state				= rs.getInt("state");

			processInst.initiator		= rs.getString("initiator");
			if (processInst.initiator == null) processInst.initiator = ""; // Empty string instead of null.
			
			processInst.priority		= rs.getInt("priority");
			Timestamp createdTime		= rs.getTimestamp("createdTime");
			processInst.createdTime		= createdTime.getTime();
			
			Timestamp closedTime		= rs.getTimestamp("closedTime");
			if (closedTime != null) processInst.closedTime = closedTime.getTime();
			else processInst.closedTime = -1;			// -1 marks a missing closed time.

			processInst.label			= rs.getString("label");
			if (processInst.label == null) processInst.label = "";		// Empty string instead of null.

			processInst.title			= rs.getString("title");
			if (processInst.title == null) processInst.title = "";		// Empty string instead of null.

			processInst.description		= rs.getString("description");
			if (processInst.description == null) processInst.description = "";	// Empty string instead of null.
				
			processInst.sequenceId = rs.getInt("sequenceId");
			processInst.parentProcessURI = rs.getString("parentProcessURI");
			if (processInst.parentProcessURI == null) processInst.parentProcessURI = "";

			foundProcInst = true;					// Indicate that we have found the process instance.
		}

		rs.close();						// Close the result set.
		
  		// A missing row is reported as an SQLException built from ErrorMessage text 10114 plus the
  		// id, and the child lookups below are skipped.
  		if (foundProcInst == false) {				// No result returned for this query.
			throw new SQLException(ErrorMessage.getErrorString(10114) + " id : " + processInstId);
  		}

  		// Child data is loaded through separate helper calls on the same connection and cache,
  		// each running its own lookups after the instance query.
  		DbArrowInstance dbArrowInst = new DbArrowInstance(_connection, _dbConn);
  		processInst.arrows = dbArrowInst.getForProcessInstance(processInstId);
  
		DbActivityInstance dbActivityInst = new DbActivityInstance(_connection, _dbConn);
  		processInst.activities = dbActivityInst.getForProcessInstance(processInstId);
  		
  		DbProcessDataSet dbProcDataSet = new DbProcessDataSet(_connection, _dbConn);
  		processInst.dataSet = dbProcDataSet.get(processInstId);
  		
  		NameValueStruct [] fvBag = new NameValueStruct[0];
  		processInst.customFields = fvBag;
  		
		// Owner rows are read by getProcessOwners and joined into one comma-separated string.
		processInst.owners = Util.convertToCommaString(getProcessOwners(processInstId));
		
  	} catch(Exception e) {
  		SQLException sof = new SQLException(e.toString());
		dLog.prn(0, "get: " + sof);
		if(e instanceof SQLException) {
			throw (SQLException) e;
		} else {
			throw sof;
		}
  	}

  	// Timers are not loaded here; callers always receive an empty array.
  	TimerInstanceStruct [] timers = new TimerInstanceStruct[0];
  	processInst.timers=timers;
  	return processInst;
}

/*
 * This method creates a process instance.
 * The parameters are the :
 * 		processInst - process instance.
 */
public void create(ProcessInstanceStruct processInst, boolean isSupportBatchUpdate) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("create(processInst)");
	}

	// The column order in the INSERT fixes the parameter indexes 1 to 14 bound below.
	String stmtLabel = this.getClass().getName() + "create";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if (stmt == null) {
		StringBuffer sqlString = new StringBuffer("INSERT INTO ProcessInstance ");
		sqlString.append(" (processInstanceId, processDefinitionId, parentId, state, ");
		sqlString.append(" initiator, priority, createdTime, label, title, description, ");
		sqlString.append(" attachments, closedTime, sequenceId, parentProcessURI) ");
		sqlString.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

		stmt = _connection.prepareStatement(sqlString.toString());
		_dbConn.putCache(stmtLabel, stmt, sqlString);
	}

	stmt.setLong(1, processInst.processInstanceId);
	stmt.setLong(2, processInst.processDefinitionId);
	stmt.setLong(3, processInst.parentId);
	stmt.setInt(4, processInst.state);
	stmt.setString(5, processInst.initiator);
	stmt.setInt(6, processInst.priority);

	// createdTime is held as epoch milliseconds; get turns it back with getTime.
	java.sql.Timestamp createdTime = new java.sql.Timestamp(processInst.createdTime);
	stmt.setTimestamp(7, createdTime);

	stmt.setString(8, processInst.label);
	stmt.setString(9, processInst.title);
	stmt.setString(10, processInst.description);
	DbUtilities.setBlobValue(stmt,11,processInst.attachments);
	// A new instance is always inserted with a NULL closedTime whatever the struct holds, which
	// get then reads back as -1.
	stmt.setNull(12, java.sql.Types.DATE);
	stmt.setInt(13, processInst.sequenceId);
	stmt.setString(14, processInst.parentProcessURI);
	
	// The instance row is inserted first, then arrows, activities, data set and owners in that
	// order; a failure part way through does not undo earlier inserts within this method.
	stmt.executeUpdate();

	// Create the arrows for this process instance.
	if (processInst.arrows != null && processInst.arrows.length > 0) {
		// Arrows are skipped when null or empty; isSupportBatchUpdate chooses between one create
		// call per arrow and a single array call.
		DbArrowInstance dbArrowInst = new DbArrowInstance(_connection, _dbConn);
		if (isSupportBatchUpdate == false) {
			for (int i=0; i < processInst.arrows.length; i++) {
				ArrowInstanceStruct arrowInst = processInst.arrows[i];
				dbArrowInst.create(arrowInst);
			}
		}else {
			dbArrowInst.create(processInst.arrows);
		}
	}

	// Create the activities and corresponding data for this process instance.
	if(processInst.activities != null){
		// Unlike arrows, an empty activities array still reaches the helper; only null is skipped.
		DbActivityInstance dbActivityInst = new DbActivityInstance(_connection, _dbConn);
		if (isSupportBatchUpdate == false) {
			for (int i=0; i < processInst.activities.length; i++) {
				ActivityInstanceStruct activityInst = processInst.activities[i];
				dbActivityInst.create(activityInst);
			}
		}else {
			dbActivityInst.create(processInst.activities);
		}
	}

  	// Create the process data.
	if (processInst.dataSet != null) {
		DbProcessDataSet dbProcDataSet = new DbProcessDataSet(_connection, _dbConn);
	   	dbProcDataSet.create(processInst.dataSet);
	}
			
	// The comma string is split by Util.convertToStringArray; if that yields an empty array,
	// addProcessOwners returns at once.
	if(processInst.owners!= null) {
		try{
			addProcessOwners(processInst.processInstanceId, Util.convertToStringArray(processInst.owners));
		}catch(Exception e) {
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "create: " + sof);
			if(e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw sof;
			}	
		}
		
	}

}
	
/*
 * This method modifies the various details of a process instance.
 * The parameter is the process instance structure.  
 */
public void update(ProcessInstanceStruct processInst) throws SQLException{
	// Null type and table force the default branch, and batch off means one helper call per arrow
	// and per activity.
	update(processInst, null, null, false);
}
/* Update Process Instance with selected deltas only
 */
public void update(ProcessInstanceStruct processInst, DbObjectTypeEnum consumerType,
				   Hashtable modifiedIdTable, boolean isSupportBatchUpdate) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("update(processInst:" + processInst.processInstanceId + ")");
	}

	boolean inTransaction = false;	
	String stmtLabel = this.getClass().getName() + "update";
	// The UPDATE sets every column except closedTime, so the stored closed time is left as it is;
	// the instance id is bound last because it feeds the WHERE clause.
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if (stmt == null) {
		StringBuffer sqlString = new StringBuffer("UPDATE ProcessInstance SET ");
		sqlString.append(" processDefinitionId = ?,parentId = ?, state = ?, initiator = ?, ");
		sqlString.append(" priority = ?, createdTime = ?, label = ?, title = ?, description = ?, ");
		sqlString.append(" attachments = ?, sequenceId = ?, parentProcessURI = ? ");
		sqlString.append(" WHERE processInstanceId = ? ");
		stmt = _connection.prepareStatement(sqlString.toString());
		_dbConn.putCache(stmtLabel, stmt, sqlString);
	}

	stmt.setLong(1, processInst.processDefinitionId);
	stmt.setLong(2, processInst.parentId);
	stmt.setInt(3, processInst.state);
	stmt.setString(4, processInst.initiator);
	stmt.setInt(5, processInst.priority);

	java.sql.Timestamp createdTime = new java.sql.Timestamp(processInst.createdTime);
	stmt.setTimestamp(6, createdTime);

	stmt.setString(7, processInst.label);
	stmt.setString(8, processInst.title);
	stmt.setString(9, processInst.description);
	DbUtilities.setBlobValue(stmt,10,processInst.attachments);
	stmt.setInt(11, processInst.sequenceId);
	stmt.setString(12, processInst.parentProcessURI);
	stmt.setLong(13, processInst.processInstanceId);

	stmt.executeUpdate();

	DbArrowInstance dbArrowInst = new DbArrowInstance(_connection, _dbConn);
	DbActivityInstance dbActivityInst = new DbActivityInstance(_connection, _dbConn);

	// type stays -1, and the default branch runs, unless both consumerType and modifiedIdTable are
	// given; the Long keys looked up below use the same values as the case labels.
	int type = -1;
	if(consumerType != null && modifiedIdTable != null) type = consumerType.value();
	switch (type) {
		case 3: {
			// Only activities whose ids are listed under key 3 are updated, then arrows listed
			// under key 0. For each listed id the first struct with that id is taken, so the
			// helper gets them in id-list order and ids with no struct are skipped. Example: ids
			// [7, 9] with activities 9, 7, 5 give [7, 9], and activity 5 is not written.
			Vector actIdSet = (Vector)modifiedIdTable.get(new Long(3L));
			if(processInst.activities != null && processInst.activities.length > 0 && actIdSet != null) {
							Vector activityInstVec = new Vector();
				for(int k=0; k<actIdSet .size(); k++) {
						// Entries must be Long objects; any other type fails the cast and escapes
						// as ClassCastException, since this method has no catch.
						long id   = ((Long)actIdSet.get(k)).longValue();	
						for (int i=0; i < processInst.activities.length; i++) {
									ActivityInstanceStruct activityInst = processInst.activities[i];
									if(activityInst.activityInstanceId == id) {
										activityInstVec.addElement(activityInst);
										break;
									}
						}
					}
					// The helper is called only when at least one id matched, and always through
					// its array form whatever isSupportBatchUpdate says.
					if(activityInstVec.size() > 0) {
						ActivityInstanceStruct[] activityInsts = new ActivityInstanceStruct[activityInstVec.size()];
						activityInstVec.copyInto(activityInsts);
						dbActivityInst.update(activityInsts);
					}
			}
		
			// Arrow ids are read from key 0, the same key the case 0 branch reads.
			Vector arrIdSet = (Vector)modifiedIdTable.get(new Long(0L));
			if(processInst.arrows != null && processInst.arrows.length > 0 && arrIdSet != null) {
							Vector arrowInstVec = new Vector();
				for(int k=0; k<arrIdSet .size(); k++) {
						long id   = ((Long)arrIdSet.get(k)).longValue();	
						for (int i=0; i < processInst.arrows.length; i++) {
									ArrowInstanceStruct arrowInst = processInst.arrows[i];
									if(arrowInst.arrowInstanceId == id) {
										arrowInstVec.addElement(arrowInst);
										break;
									}
						}
					}
					if(arrowInstVec.size() > 0) {
						ArrowInstanceStruct[] arrowInsts = new ArrowInstanceStruct[arrowInstVec.size()];
						arrowInstVec.copyInto(arrowInsts);
						dbArrowInst.update(arrowInsts);
					}
			}
		}
		break;
		// Arrows only; activities in the struct are not written in this branch.
		case 0: {
			Vector arrIdSet = (Vector)modifiedIdTable.get(new Long(0L));
			if(processInst.arrows != null && processInst.arrows.length > 0 && arrIdSet != null) {
							Vector arrowInstVec = new Vector();
				for(int k=0; k<arrIdSet .size(); k++) {
						long id   = ((Long)arrIdSet.get(k)).longValue();	
						for (int i=0; i < processInst.arrows.length; i++) {
									ArrowInstanceStruct arrowInst = processInst.arrows[i];
									if(arrowInst.arrowInstanceId == id) {
										arrowInstVec.addElement(arrowInst);
										break;
									}
						}
					}
					if(arrowInstVec.size() > 0) {
						ArrowInstanceStruct[] arrowInsts = new ArrowInstanceStruct[arrowInstVec.size()];
						arrowInstVec.copyInto(arrowInsts);
						dbArrowInst.update(arrowInsts);
					}
			}
		}
		break;
		// Writes every arrow and activity in the struct, per item or in one array call depending
		// on isSupportBatchUpdate.
		default: {
			if (processInst.arrows != null && processInst.arrows.length > 0) {

				if (isSupportBatchUpdate == false) {
					for (int i=0; i < processInst.arrows.length; i++) {
	
						// For each arrow instance.
						ArrowInstanceStruct arrowInst = processInst.arrows[i];
						dbArrowInst.update(arrowInst);
	
	
					}
				}else {
					dbArrowInst.update(processInst.arrows);
				}
			}
			
			if(processInst.activities != null && processInst.activities.length > 0) {
				if (isSupportBatchUpdate == false) {
					for (int i=0; i < processInst.activities.length; i++) {
	
						// For each activity instance.
						ActivityInstanceStruct activityInst = processInst.activities[i];
	
	
						dbActivityInst.update(activityInst);
	
	
					}
				}else {
					dbActivityInst.update(processInst.activities);
				}
			}
		}
	}
	// The data set is updated after whichever branch ran, whenever it is present.
	if (processInst.dataSet != null) {
		DbProcessDataSet dbProcDataSet = new DbProcessDataSet(_connection, _dbConn);
	   	dbProcDataSet.update(processInst.dataSet);
	}
}

/**
 * Cuts responsibles to its first len characters and rebuilds it from all comma tokens but the
 * last, so a name split by the cut is left for the next chunk. Example: "pa,pb,pc" with len 5
 * takes "pa,pb" and returns "pa"; a single token is returned whole as cut. The result has no
 * trailing comma, which is why the caller skips one extra character.
 */
private String getSubstring(String responsibles, int len) {

	String retStr = new String();
	StringBuffer sbres = new StringBuffer();
	String retRes = responsibles.substring(0, len);
	StringTokenizer str = new StringTokenizer(retRes, ",");
	int ires = str.countTokens();

	if (ires != 1) {
		for (int i = 0; i < ires - 2; i++) {
			sbres.append(str.nextToken()).append(",");
		}

		sbres.append(str.nextToken());
	} else {
		sbres.append(str.nextToken());
	}

	retStr = sbres.toString();

	return retStr;

}
 /* 
  * This method adds various owners given the processinstanceId
  */
public void addProcessOwners(long processInstanceId, String[] owners) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("addProcessOwners(" + processInstanceId + ", array of Owners)");
	}
	
	// owners must not be null; a null array fails here with NullPointerException, which is not
	// caught.
	if(owners.length <= 0) return;	// Nothing to do here!
	
	// The flag chooses between a stored procedure that takes one comma string per call and one
	// INSERT per owner.
	if(SystemEnvironment.vDBUseDBProcedures){
		
		StringBuffer tmpStr = new StringBuffer();
		String comma =",";
		for (int i = 0; i < owners.length - 1; i++) {
			// Each owner is trimmed and prefixed with 'p' before joining; the plain INSERT path
			// below stores the names as given.
			tmpStr.append('p').append(owners[i].trim()).append(comma);
		}
		
		tmpStr.append('p').append(owners[owners.length - 1].trim());
		CallableStatement stmt = null;
		try {
			stmt = _connection.prepareCall("{call CreateProcessOwners(?,?)}");
			
			boolean bDone = false;
			String powners = null;
			String respsNext = tmpStr.toString();
			int length = 1000;
			// Pass the owner list to the procedure in chunks of at most 1000 characters.
			while(!bDone) {

				// Each pass sends the longest prefix of whole entries that fits in length
				// characters and keeps the rest after the separating comma. Example with length 5
				// and "pa,pb,pc": the first call gets "pa", and the remainder "pb,pc" fits, so the
				// second and last call sends it.
				powners = respsNext;
				if (powners.length() > length) {
					powners = getSubstring(respsNext, length);
					respsNext = respsNext.substring(powners.length() + 1);
				} else {
					bDone = true;
				}
				stmt.setLong(1, processInstanceId);
				stmt.setString(2, powners);
				DbUtilities.executeBatchSQL(stmt, false);
			}
			// clearBatchSQL runs once after the loop; the statement is closed in finally, so it is
			// never put in the cache.
			DbUtilities.clearBatchSQL(stmt, false);
			
		} catch(Exception e) {
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "addProcessOwners: " + sof);
			if(e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw sof;
			}	
		} finally {
			if (stmt != null) stmt.close();
		}
	} else{
		PreparedStatement stmt = null;
		try {
			// Prepared fresh on each call rather than cached, and closed in finally.
			stmt = _connection.prepareStatement("Insert into ProcessInstanceOwner (processInstanceId, owner) values (?, ?)");
			for(int i=0; i < owners.length; i++) {
				stmt.setLong(1, processInstanceId);
				stmt.setString(2, owners[i]);
				DbUtilities.executeBatchSQL(stmt, false);
			}
			DbUtilities.clearBatchSQL(stmt, false);
		} catch(Exception e) {
			SQLException sof = new SQLException(e.toString());
			dLog.prn(0, "addProcessOwners: " + sof);
			if(e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw sof;
			}
		} finally {
			if (stmt != null) stmt.close();
		}			
	}			
}

/* 
 * This method deletes various owners given the processInstanceId 
 */

public void deleteProcessOwners(long processInstanceId, String[] owners) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("deleteProcessOwners(" + processInstanceId + ", array of Owners)");
	}
	
	if(owners.length <= 0) return;	// Nothing to do here!

	try {
		PreparedStatement stmt = null;
		for(int i=0; i < owners.length; i++) {
			String stmtLabel = this.getClass().getName() + "deleteProcessOwners";
			stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null) {
				StringBuffer sqlString = new StringBuffer("DELETE FROM ProcessInstanceOwner WHERE processInstanceId = ?");
				// Both sides are lowercased, so removal ignores case: owner "Ann" matches a stored
				// "ANN".
				sqlString.append(" AND lower(owner) = ?");
	
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}		
			stmt.setLong(1, processInstanceId);
			stmt.setString(2, owners[i].toLowerCase());
			DbUtilities.executeBatchSQL(stmt, false);
		}
		// The statement belongs to the cache, so it is cleared but left open.
		DbUtilities.clearBatchSQL(stmt, false);
	} catch(Exception e) {
		SQLException sof = new SQLException(e.toString());
		dLog.prn(0, "deleteProcessOwners: " + sof);
		if(e instanceof SQLException) {
			throw (SQLException) e;
		} else {
			throw sof;
		}
	}
}

/* 
 * This method returns various owners given the processinstanceId
 */

public String[] getProcessOwners(long processInstanceId) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("getProcessOwners(" + processInstanceId + ")");
	}
	
	Vector rowVector = new Vector();
	ResultSet rs = null;
	try {
		String stmtLabel = this.getClass().getName() + "getProcessOwners";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer("SELECT owner FROM ProcessInstanceOwner ");
			sqlString.append("WHERE processInstanceId = ?");

			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}	

		stmt.setLong(1, processInstanceId);
		rs = stmt.executeQuery();
		String owner = null;
		while (rs.next()) {	
			owner = new String();
			owner = rs.getString("owner");
			// A NULL owner column becomes an empty string, so the array has exactly one entry per
			// row.
			if(owner == null) {
				rowVector.addElement(new String());
			} else {
				rowVector.addElement(owner);
			}
		}
		rs.close();
	} catch(Exception e) {
		SQLException sof = new SQLException(e.toString());
		dLog.prn(0, "getProcessOwners: " + sof);
		if(e instanceof SQLException) {
			throw (SQLException) e;
		} else {
			throw sof;
		}
	}

			// Entries keep the order the database returned; the query has no ORDER BY.
			String owners [] = new String[rowVector.size()];
			for(int i = 0; i < rowVector.size(); i++) {
				owners[i] = (String)rowVector.elementAt(i);
			}
		
			for(int i = rowVector.size() - 1; i >= 0; i--) {
				rowVector.removeElementAt(i);
			}
			return owners;
}

/*
 * This method counts the active process instances of a process definition.
 * The parameter is the process definition id.
 */
public int getActiveCount(long procDefId) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("getActiveCount(" + procDefId + ")");
	}

	// -1 is returned only if the query yields no row at all.
	int activeCount = -1;
	ResultSet rs = null;

	try {
		String stmtLabel = this.getClass().getName() + "getActiveCount";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer("SELECT count(*) FROM ProcessInstance ");
			sqlString.append(" WHERE processDefinitionId = ?");
			sqlString.append(" AND state NOT in (?,?,?)");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}	

		stmt.setLong(1, procDefId);
		// Instances whose state is 8, 9 or 11 are excluded; every other state counts.
		stmt.setInt(2, 8);
		stmt.setInt(3, 9);
		stmt.setInt(4, 11);
							
		rs = stmt.executeQuery();

		if (rs.next()) {
			activeCount = rs.getInt(1);
		}

		rs.close();
	} catch(Exception e) {
		SQLException sof = new SQLException(e.toString());
		dLog.prn(0, "getActiveCount: " + sof);
		if(e instanceof SQLException) {
			throw (SQLException) e;
		} else {
			throw sof;
		}
	}
	return activeCount;
}
	
public long[] getClosedProcessInstanceIds(long  procDefId) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("getClosedProcessInstanceIds(" + procDefId + ")");
	}

	long[] ids = null;
	Vector vids = new Vector();
	ResultSet rs = null;

	try {
		String stmtLabel = this.getClass().getName() + "getClosedProcessInstanceIds";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			// distinct drops repeated ids; only rows whose state is 8, 9, 10 or 11 are selected.
			StringBuffer sqlString = new StringBuffer("SELECT distinct processInstanceId FROM ProcessInstance ");
			sqlString.append(" WHERE processDefinitionId = ?");
			sqlString.append(" AND state in (?, ?, ?, ?)");
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}

		stmt.setLong(1, procDefId);
		stmt.setInt(2, 8);
		stmt.setInt(3, 9);
		stmt.setInt(4, 10);
		stmt.setInt(5, 11);
							
		rs = stmt.executeQuery();

		while (rs.next()) {
			// The label differs in case from the SELECT list; JDBC lookup of columns by name
			// ignores case.
			vids.add(new Long(rs.getLong("ProcessInstanceId")));
		}

		rs.close();

	} catch(Exception e) {
		SQLException sof = new SQLException(e.toString());
		dLog.prn(0, "getClosedProcessInstanceIds: " + sof);
		if(e instanceof SQLException) {
			throw (SQLException) e;
		} else {
			throw sof;
		}
	}
	// The Vector of Long is copied into a primitive array; no rows give an empty array, never
	// null.
	int iCount = vids.size();
	ids = new long[iCount];
	iCount = 0;
	Enumeration e = vids.elements();
	while(e.hasMoreElements()) {
		ids[iCount] = ((Long)e.nextElement()).longValue();
		iCount++;
	}

	return ids;	
}

/*
 * This method gets the various details of a process for a given definition.  
 */
public ProcessInstanceStruct[] getForProcessDefinition(long procDefId) throws SQLException {
	if(DebugLog.TRACE_INF) {
		dLog.prn("getForProcessDefinition(" + procDefId + ")");
	}

	// Keyed by instance id, so a repeated id keeps the last row, and the returned order follows
	// Hashtable enumeration rather than the query.
	Hashtable processTable = new Hashtable();
	ResultSet rs = null;
	try {
		String stmtLabel = this.getClass().getName() + "getForProcessDefinition";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			// Only id, state, initiator, priority and label are read; other struct fields keep
			// their defaults, and no arrows, activities or data set are loaded.
			StringBuffer sqlString = new StringBuffer("SELECT processInstanceId, state, initiator, priority, label");
			sqlString.append(" FROM ProcessInstance ");
			sqlString.append(" WHERE processDefinitionId = ?");

			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}	

		stmt.setLong(1, procDefId);
							
		rs = stmt.executeQuery();

		while (rs.next()) {
			ProcessInstanceStruct processInst = new ProcessInstanceStruct();

			// Get the process instance structures.
			processInst.processInstanceId	= rs.getLong("processInstanceId");
			processInst.state				= rs.getInt("state");
			processInst.initiator			= rs.getString("initiator");
			if (processInst.initiator == null) processInst.initiator = "";		// Empty string instead of null.
			processInst.priority			= rs.getInt("priority");
			processInst.label				= rs.getString("label");
			if (processInst.label == null) processInst.label  = "";				// Empty string instead of null.

			// Add this process instance structure to the process instance table.
			processTable.put(new Long(processInst.processInstanceId), processInst);
		}
		rs.close();

		int processCount = processTable.size();
		ProcessInstanceStruct[] processInstArray = new ProcessInstanceStruct[processCount];
		Enumeration elements = processTable.elements();
		int i = 0;
		while( elements.hasMoreElements() ) {
			ProcessInstanceStruct piStruct = (ProcessInstanceStruct)elements.nextElement();
			// One owner query runs per instance, after the outer result set has been closed.
			piStruct.owners = Util.convertToCommaString(getProcessOwners(piStruct.processInstanceId));
			processInstArray[i++] = piStruct;
		}

		// Returning inside try means a failure in any owner lookup discards the whole array and
		// surfaces as SQLException.
		return processInstArray;

	} catch(Exception e) {
		SQLException sof = new SQLException(e.toString());
		dLog.prn(0, "getForProcessDefinition: " + sof);
		if(e instanceof SQLException) {
			throw (SQLException) e;
		} else {
			throw sof;
		}
	}
}
}
