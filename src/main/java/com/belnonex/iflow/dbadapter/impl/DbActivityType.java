/*
 * Maps ActivityTypeStruct to rows of the ActivityType table keyed by activityTypeId, with delete,
 * get, create and update each running one statement. Like DbActivityTimerDefinition, each method
 * looks up its prepared statement in the DbConnectionImpl cache under the class name plus a method
 * suffix. It prepares the statement on the constructor's Connection and stores it only on a miss.
 * The graphicsAttribute column is a blob moved as raw bytes through DbUtilities, while the three
 * script flags, name and description are plain columns.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTypeStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class DbActivityType {
    public DebugLog dLog = new DebugLog("DbActivityType");
    private Connection _connection;
    /**
     * Cache holding one prepared statement per method label; a null from getCache triggers
     * prepare-and-store.
     */
    private DbConnectionImpl _dbConn;
    
    /**
     * Deletes the type row with this id. The update count is ignored, so an unknown id is a silent
     * no-op.
     */
    public void delete(long activityTypeId) throws SQLException {
    	if(DebugLog.TRACE_INF) {
	    	dLog.prn("delete(" + activityTypeId + ")" );
        }
        
        String stmtLabel = getClass().getName() + "delete";
    
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	    if (stmt == null) {
	        StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityType WHERE activityTypeId = ?");
	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel,stmt,sqlString);
	    }   

        stmt.setLong(1,activityTypeId);
        stmt.executeUpdate();
    }

    /**
     * Only stores the connection and cache; nothing is prepared until a method first runs.
     */
    public DbActivityType (Connection connection, DbConnectionImpl dbConn) {
        _connection = connection;
        _dbConn = dbConn;
    }

    /**
     * Loads one type by id. Without a matching row the struct comes back as constructed, with
     * activityTypeId not filled in, because that field is only set inside the loop.
     */
    public ActivityTypeStruct get(long activityTypeId) throws SQLException {
        ActivityTypeStruct activityType = new ActivityTypeStruct();
        ResultSet rs = null;

        if(DebugLog.TRACE_INF) {
	    	dLog.prn("get(" + activityTypeId + ")" );
        }
        
        String stmtLabel = getClass().getName() + "get";
    
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	    if (stmt == null) {
	        StringBuffer sqlString = new StringBuffer("SELECT  hasBodyScript, hasWorkAssignmentScript, ");
	        sqlString.append("hasEpilogueScript, name, description, graphicsAttribute FROM ActivityType ");
	        sqlString.append("WHERE activityTypeId = ?");
	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel,stmt,sqlString);
	    }   

        stmt.setLong(1, activityTypeId);      
        rs = stmt.executeQuery();

        // Each row overwrites every field, so if several rows matched, the last one read would
        // win.
        while (rs.next()) {
            activityType.activityTypeId = activityTypeId;
            activityType.hasBodyScript = rs.getBoolean("hasBodyScript");
            activityType.hasWorkAssignmentScript = rs.getBoolean("hasWorkAssignmentScript");
            activityType.hasEpilogueScript = rs.getBoolean("hasEpilogueScript");
            activityType.name = rs.getString("name");
            // A null name or description is replaced with "", so callers get empty strings rather
            // than null for these two fields.
            if(activityType.name == null)
            	activityType.name = "";
            activityType.description = rs.getString("description");
            if(activityType.description == null)
                activityType.description = "";
            // The blob is kept as raw bytes with no unpacking, unlike the Hashtable stored in the
            // timer data column.
            activityType.graphicsAttribute = DbUtilities.getBlobValue(stmt, rs, "graphicsAttribute");
        }
        rs.close();
        
        return activityType;
    }
    
    /**
     * Single-row insert with seven parameters bound in the order of the column list, id first. It
     * runs with executeUpdate directly rather than through the batch helpers the timer class uses.
     */
    public void create(ActivityTypeStruct activityType) throws SQLException {
        if (DebugLog.TRACE_INF) dLog.prn("create(activityType)");
        
        String stmtLabel = getClass().getName() + "create";
    
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	    if (stmt == null) {
	        StringBuffer sqlString = new StringBuffer("INSERT INTO ActivityType(");  
	        sqlString.append("activityTypeId, hasBodyScript, ");
	        sqlString.append("hasWorkAssignmentScript, hasEpilogueScript, ");
	        sqlString.append("name, description, graphicsAttribute) ");
	        sqlString.append("VALUES(?,?,?,?,?,?,?)");
	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel,stmt,sqlString);
	    }   

        stmt.setLong(1,activityType.activityTypeId);
        stmt.setBoolean(2,activityType.hasBodyScript);
        stmt.setBoolean(3,activityType.hasWorkAssignmentScript);
        stmt.setBoolean(4,activityType.hasEpilogueScript);
        stmt.setString(5,activityType.name);
        stmt.setString(6,activityType.description);
        // Written through the same DbUtilities blob helper that update uses for this column.
        DbUtilities.setBlobValue(stmt, 7,activityType.graphicsAttribute);
        
        stmt.executeUpdate();
    }

    /**
     * Overwrites every non-key column of the row with this id; no matching row means nothing
     * changes.
     */
    public void update(ActivityTypeStruct activityType) throws SQLException {
        if (DebugLog.TRACE_INF) dLog.prn("update(activityType)");
        
        String stmtLabel = getClass().getName() + "update";
    
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	    if (stmt == null) {
	        StringBuffer sqlString = new StringBuffer("UPDATE ActivityType SET ");  
	        sqlString.append("hasBodyScript = ?, ");
	        sqlString.append("hasWorkAssignmentScript = ?, hasEpilogueScript = ?, ");
	        sqlString.append("name = ?, description = ?, graphicsAttribute= ? ");
	        sqlString.append("WHERE activityTypeId = ?");
	        stmt = _connection.prepareStatement(sqlString.toString());
	        _dbConn.putCache(stmtLabel,stmt,sqlString);
	    }   

        stmt.setBoolean(1,activityType.hasBodyScript);
        stmt.setBoolean(2,activityType.hasWorkAssignmentScript);
        stmt.setBoolean(3,activityType.hasEpilogueScript);
        stmt.setString(4,activityType.name);
        stmt.setString(5,activityType.description);
        DbUtilities.setBlobValue(stmt, 6,activityType.graphicsAttribute);
        // The id is bound last, as parameter 7, because the WHERE clause follows the six SET
        // values.
        stmt.setLong(7,activityType.activityTypeId);
        
        stmt.executeUpdate();
    }    
}
