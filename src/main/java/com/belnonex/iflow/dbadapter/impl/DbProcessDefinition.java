/*
 * Maps process definitions to rows of the ProcessDefinition table and to the child records stored
 * with them, all through one JDBC connection. Each query is looked up by a label in the
 * DbConnectionImpl statement cache, and is prepared and stored there only on a miss, so later
 * calls reuse the same PreparedStatement. Scripts, Java action sets, the description and the form
 * path have no columns of their own. They are packed as a Hashtable into the longRaw blob, which
 * create and update encode and get decodes. Arrow, activity, timer, dataset and trigger
 * definitions go to their own Db helper classes, each built on the same connection and cache.
 * Update uses the sequenceId column as a version counter, so a caller must pass back the
 * sequenceId it last read.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
 * Instances keep only the logger, the connection and the statement cache. A new helper object is
 * built for each child table on every call that needs it.
 */
final class DbProcessDefinition {
    /**
     * Failure messages are logged at level 0 and are issued without any guard. Entry traces are
     * issued only when DebugLog.TRACE_INF is set.
     */
    public DebugLog dLog = new DebugLog("DBProcessDefinition");
    /**
     * Used to prepare a statement only when the cache has none under the label, and passed to
     * every child helper.
     */
    private Connection _connection;
    /**
     * Holds the prepared statements, keyed by the class name plus an operation suffix. Every child
     * helper gets it too, so they share one cache.
     */
    private DbConnectionImpl _dbConn;
    
    /**
     * Delete the record with the specified processDefId
     *
     * @param processDefId ID of the record to delete
     */
    public void delete(long processDefId) 
                                        throws SQLException {
                
        if(DebugLog.TRACE_INF) dLog.prn("delete(" + processDefId + ")");
        
        //needed for checking if there are more versions
        String stmtLabel = getClass().getName()+"deleteGet";
        // The label must be read before the row is removed, because the version check after the
        // delete looks up other definitions by that label.
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
            StringBuffer sqlString = new StringBuffer
                ("Select label from ProcessDefinition where processDefinitionId = ?");
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        stmt.setLong(1, processDefId);
        ResultSet rs = stmt.executeQuery();
        String procDefName = null;
        // If no row has this id, procDefName stays null and is still bound as the label in the
        // count query below.
        if (rs.next()) {
            procDefName = rs.getString("label");
        }
        rs.close();
                
        stmtLabel = getClass().getName()+"delete";
        stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
            StringBuffer sqlString = new StringBuffer
                ("DELETE FROM ProcessDefinition WHERE processDefinitionId = ?");
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        stmt.setLong(1, processDefId); 
        // Only the ProcessDefinition row is removed here. This method does not delete child arrow,
        // activity, timer, dataset or trigger records.
        stmt.executeUpdate();

        //now check if any other process definitions with this label remain
        stmtLabel = getClass().getName()+"deleteVersionCheck";
        stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
            StringBuffer sqlString = new StringBuffer
                ("Select count(*) from ProcessDefinition where label = ?");
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        // Example: labels "X" at versions 1.0 and 1.1. Deleting 1.0 leaves a count of 1, so the
        // version record stays. Deleting 1.1 afterwards gives 0, and the version record goes too.
        stmt.setString(1, procDefName); 
        rs = stmt.executeQuery();
        int tCount = 0;
        if (rs.next()) {
            tCount = rs.getInt(1);
        }
        rs.close();

        // The shared version record is removed only when this was the last definition carrying the
        // label.
        if (tCount == 0) {//no more ProcessDefinitions left?
            //then delete the process definition version as well
            DbProcessDefinitionVersion dbProcDefVer =
                new DbProcessDefinitionVersion(_connection, _dbConn);
            try{
                dbProcDefVer.delete(procDefName);
            }catch(Exception e){
                SQLException sof = new SQLException(e.toString());
                dLog.prn(0, "delete: " + sof);
                if(e instanceof SQLException) throw ((SQLException)e);
                else throw(sof);
            }
        }
    }
    
    /**
     * Only stores both references. No statement is prepared until a method first needs it.
     */
    public DbProcessDefinition(Connection connection, DbConnectionImpl dbConn)
    {
        _connection = connection;
        _dbConn = dbConn;
    }
    
    /**
     *
     * Returns the processDefinitionIds of the database
     *
     * @return arrays of ids of contained process definition
     * @throws SQLException if a database access error occurs
     */
    public long[] getIds() throws SQLException {
        if(DebugLog.TRACE_INF) dLog.prn("getIds()");
        
        // This placeholder is always replaced once the query has run.
        long[] ids = new long[0];
        Vector vIds = new Vector();
        ResultSet rs = null;

        String stmtLabel = getClass().getName()+"getIds";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
            StringBuffer sqlString = new StringBuffer("SELECT processDefinitionId ");
            sqlString.append("FROM ProcessDefinition ");
            // The ORDER BY makes the returned array ascending by id.
            sqlString.append("ORDER BY processDefinitionId ASC ");
            
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        rs = stmt.executeQuery();
        while (rs.next()) {
            long id = rs.getLong("processDefinitionId");
            vIds.addElement(new Long(id));
        }
        rs.close();
        // Copies the Vector of Long objects into a primitive array. An empty table yields a
        // zero-length array, not null.
        ids = new long[vIds.size()];
        int idx = 0;
        for (Enumeration e = vIds.elements(); e.hasMoreElements();){
            Long lid = (Long)e.nextElement();
            ids[idx++] = lid.longValue();
        }
        return ids;
    }
    
    /**
     *
     * Returns the process definition entity with the given id
     *
     * @param processDefId process definition id
     * @return ProcessDefinitionStruct process definition to return
     * @throws SQLException if a database access error occurs
     */
    public ProcessDefinitionStruct get(long processDefId) throws SQLException {
        if(DebugLog.TRACE_INF) dLog.prn("get(" + processDefId + ")");
        
        ProcessDefinitionStruct processDef = new ProcessDefinitionStruct();
        ResultSet rs = null;
    
        // Child definitions are loaded before the main row is read. They are attached even when no
        // ProcessDefinition row has this id.
        DbArrowDefinition dbArrowDef = new DbArrowDefinition(_connection, _dbConn);
        processDef.arrowDefinitions = dbArrowDef.getForProcessDefinition(processDefId);

        DbActivityDefinition dbActivityDef = new DbActivityDefinition(_connection, _dbConn);
        processDef.activityDefinitions = dbActivityDef.getForProcessDefinition(processDefId);

        DbProcessDataSetDefinition dbProcDataSetDef = new DbProcessDataSetDefinition(_connection, _dbConn);
        processDef.dataset = dbProcDataSetDef.get(processDefId);
        
        DbProcessTimerDefinition dbTimerDef = new DbProcessTimerDefinition(_connection, _dbConn);
        ProcessTimerDefinitionStruct[] timerDefs = dbTimerDef.getForProcessDefinition(processDefId);
        
        // A null result from the helper becomes an empty array, so callers can iterate without a
        // null check. Triggers below are handled the same way.
        if (timerDefs == null){
            processDef.timerDefinitions = new ProcessTimerDefinitionStruct[0];
        }else{
            processDef.timerDefinitions = timerDefs;
        }
        
        DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection, _dbConn);
        TriggerDefinitionStruct[] triggerDefs = dbTriggerDef.getForProcessDefinition(processDefId);
        if(triggerDefs == null) {
            processDef.triggerDefinitions = new TriggerDefinitionStruct[0];
        } else {
            processDef.triggerDefinitions = triggerDefs;
        }

        //customFields
        NameValueStruct[] fvBag = new NameValueStruct[0];
        // Custom fields are never stored in this table, so every returned struct carries an empty
        // array.
        processDef.customFields = fvBag;

        String stmtLabel = getClass().getName()+"get";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
            StringBuffer sqlString = new StringBuffer("SELECT processDefinitionId, label, processTypeId, ");
            sqlString.append("templateIdentifier, owner, title, description, longRaw, state, processOwnerRole, ");
            sqlString.append("majorVersion, minorVersion, parentVersion, versionComment, creationTime, ");
            // The flags column is selected but never copied into the struct.
            sqlString.append("organization, flags, sequenceId  FROM ProcessDefinition ");
            sqlString.append("WHERE processDefinitionId = ?");
            
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        stmt.setLong(1, processDefId);
        rs = stmt.executeQuery();
        
        // Every matching row is copied into the same struct. With no match, the struct comes back
        // with only the child arrays and custom fields set by this method.
        while (rs.next()) {
            
            Hashtable hashtableOut = new Hashtable();
            // The blob holds the serialized Hashtable written by create or update. The keys read
            // below must match the ones put there.
            byte[] ba = DbUtilities.getBlobValue(stmt, rs, "longRaw");

            try{
                // A decoding failure that is not an SQLException is logged and rethrown as one.
                hashtableOut = DbUtilities.bytesToHashtable(ba);
            }catch(Exception e){
                SQLException sof = new SQLException(e.toString());
                dLog.prn(0, "get: " + sof);
                if(e instanceof SQLException) throw ((SQLException)e);
                else throw(sof);
            }

            // The id is taken from the argument rather than the row.
            processDef.processDefinitionId = processDefId;
            processDef.label = rs.getString("label");
            // Null string columns are turned into empty strings here and in the lines that follow,
            // so callers never see null text fields.
            if (processDef.label == null) processDef.label = "";
            processDef.processTypeId = rs.getLong("processTypeId");
            processDef.templateIdentifier = rs.getString("templateIdentifier");
            if (processDef.templateIdentifier == null) processDef.templateIdentifier = "";
            // The form path comes from the blob as raw bytes. A missing entry becomes a
            // zero-length array.
            processDef.formPath = (byte[])hashtableOut.get("formPath");
            if (processDef.formPath == null) processDef.formPath = new byte[0];
            processDef.initScript = (String)hashtableOut.get("initScript");
            if (processDef.initScript == null) processDef.initScript = "";
            processDef.processOwnerScript = (String)hashtableOut.get("processOwnerScript");
            if (processDef.processOwnerScript == null) processDef.processOwnerScript = "";
            processDef.commitScript = (String)hashtableOut.get("commitScript");
            if (processDef.commitScript == null) processDef.commitScript = "";
            processDef.initJavaActionSet = (String)hashtableOut.get("initJavaActionSet");
            if (processDef.initJavaActionSet == null) processDef.initJavaActionSet = "";
            processDef.processOwnerJavaActionSet = (String)hashtableOut.get("processOwnerJavaActionSet");
            if (processDef.processOwnerJavaActionSet == null) processDef.processOwnerJavaActionSet = "";
            processDef.commitJavaActionSet = (String)hashtableOut.get("commitJavaActionSet");
            if (processDef.commitJavaActionSet == null) processDef.commitJavaActionSet = "";
            
            processDef.processOwnerRole = rs.getString("processOwnerRole");
            if (processDef.processOwnerRole == null) processDef.processOwnerRole = "";
            // The description comes from the blob. create and update always write an empty string
            // to the description column.
            processDef.description = (String)hashtableOut.get("description");
            if (processDef.description == null) processDef.description = "";
            processDef.state = rs.getInt("state");
            processDef.owner = rs.getString("owner");
            if (processDef.owner == null) processDef.owner = "";
            processDef.title = rs.getString("title");
            if (processDef.title == null) processDef.title = "";
            //versioning
            processDef.majorVersion = rs.getInt("majorVersion");
            processDef.minorVersion = rs.getInt("minorVersion");
            processDef.parentVersion = rs.getString("parentVersion");
            if (processDef.parentVersion == null) processDef.parentVersion = "";
            processDef.versionComment = rs.getString("versionComment");           
            if (processDef.versionComment == null) processDef.versionComment = "";
                
            // A null creationTime becomes 0. Otherwise it is converted to epoch milliseconds, the
            // same unit create and update pass to new Timestamp.
            Timestamp timestamp = rs.getTimestamp("creationTime");
            if (timestamp == null) {
                processDef.creationTime = 0L;
            }
            else {
                processDef.creationTime = timestamp.getTime();
            }
            
            processDef.organization = rs.getString("organization");
            if (processDef.organization == null) processDef.organization = "";
            processDef.sequenceId = rs.getInt("sequenceId");
        }
        rs.close();
        
        return processDef;
        
    }//end get(id)

    /**
     *
     * Returns the process definition with the given name and version
     *
     * @param procDefName name of the process definition to be returned
     * @param majorVersion major version
     * @param minorVersion minor version
     * @return ProcessDefinitionStruct process definition to return
     * @throws SQLException if a database access error occurs
     */
    public ProcessDefinitionStruct get(String procDefName, int majorVersion,
                                       int minorVersion) 
                                        throws SQLException {
                                        
        // Stays -1 when no row matches the label and version.
        long pdVerId = -1;
        if(DebugLog.TRACE_INF) dLog.prn("get(" + procDefName +
                                        "," + majorVersion +
                                        "," + minorVersion + ")");
                           
        String stmtLabel = getClass().getName()+"getByLabel";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
            StringBuffer sqlString = new StringBuffer("SELECT processDefinitionId FROM ProcessDefinition ");
            sqlString.append("WHERE label = ?");
            sqlString.append(" AND majorVersion = ?");
            sqlString.append(" AND minorVersion = ?");
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        stmt.setString(1, procDefName);
        stmt.setInt(2, majorVersion);
        stmt.setInt(3, minorVersion);
        ResultSet rs = stmt.executeQuery();         
        // Only the first matching row is used if several share the label and version.
        if(rs.next()) {
            pdVerId = rs.getLong("processDefinitionId");
        } else {
            dLog.prn(1, "No matching processDefinition found!");
        }
        rs.close();

        // The result always comes from get(long). With no match, get is called with -1.
        return get(pdVerId);
    }//end get(name, major, minor)

    /**
     *
     * Create a process definition within the given database
     *
     * @param processDef ProcessDefinitionStruct's fields' values are copied
     * @throws SQLException if a database access error occurs
     */
    public void create(ProcessDefinitionStruct processDef)
                        throws SQLException {
        if(DebugLog.TRACE_INF) dLog.prn("create(processDef)");
        
        // Any exception in the whole create, including the child inserts, reaches the single catch
        // below.
        try {
            String stmtLabel = getClass().getName()+"create";
            PreparedStatement stmt = _dbConn.getCache(stmtLabel);
            if (stmt == null) {
                StringBuffer sqlString = new StringBuffer("INSERT INTO ProcessDefinition ");
                sqlString.append(" (processDefinitionId, label, processTypeId,  templateIdentifier, ");
                sqlString.append(" owner, title, description, longRaw, state, processOwnerRole, majorVersion, ");
                sqlString.append(" minorVersion, parentVersion, versionComment, creationTime,  organization, ");
                sqlString.append(" flags, sequenceId ) ");
                sqlString.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                stmt = _connection.prepareStatement(sqlString.toString());
                _dbConn.putCache(stmtLabel, stmt, sqlString);
            }
            
            //scripts, java action sets, description and formPath are stored in longRaw
            Hashtable hashtableIn = new Hashtable();
            // Hashtable rejects null values, so initScript, commitScript, processOwnerScript and
            // description must be non-null. A null raises NullPointerException, which the catch
            // turns into an SQLException.
            hashtableIn.put("initScript", processDef.initScript);
            hashtableIn.put("commitScript", processDef.commitScript);
            hashtableIn.put("processOwnerScript", processDef.processOwnerScript);
            // Null action sets are replaced with empty strings. The replacement is written back
            // into the caller's struct, not only into the blob.
            if (processDef.initJavaActionSet == null) processDef.initJavaActionSet = "";
            hashtableIn.put("initJavaActionSet", processDef.initJavaActionSet);
            if (processDef.commitJavaActionSet == null) processDef.commitJavaActionSet = "";
            hashtableIn.put("commitJavaActionSet", processDef.commitJavaActionSet);
            if (processDef.processOwnerJavaActionSet == null) processDef.processOwnerJavaActionSet = "";
            hashtableIn.put("processOwnerJavaActionSet", processDef.processOwnerJavaActionSet);
            hashtableIn.put("description", processDef.description);
            // formPath must be non-null, because its length is read. An empty one is stored as a
            // fresh zero-length array.
            if(processDef.formPath.length > 0) {
                hashtableIn.put("formPath", processDef.formPath);
            } else {
                hashtableIn.put("formPath", new byte[0]);
            }
            // The id comes from the caller; this insert does not generate one.
            stmt.setLong(1, processDef.processDefinitionId);
            stmt.setString(2, processDef.label);
            stmt.setLong(3, processDef.processTypeId);
            stmt.setString(4, processDef.templateIdentifier);
            stmt.setString(5, processDef.owner);
            stmt.setString(6, processDef.title);
            // The description column is always blank, because the real description travels in the
            // blob.
            stmt.setString(7, "");//old style desc
            //long rawing...
            byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);
            // The encoded Hashtable fills the longRaw parameter, position 8.
            DbUtilities.setBlobValue(stmt, 8, ba);        
            stmt.setInt(9, processDef.state);
            stmt.setString(10, processDef.processOwnerRole);
            stmt.setInt(11, processDef.majorVersion);
            stmt.setInt(12, processDef.minorVersion);
            stmt.setString(13, processDef.parentVersion);
            stmt.setString(14, processDef.versionComment);
            // creationTime is in epoch milliseconds. A value of 0 stores the epoch itself, which
            // get reads back as 0.
            Timestamp timeCreated = new Timestamp(processDef.creationTime);
            stmt.setTimestamp(15, timeCreated);
            stmt.setString(16, processDef.organization);
            // Flags are always written as 0.
            stmt.setLong(17, 0);//flags
            stmt.setInt(18, processDef.sequenceId);
            // The main row is inserted before any child record.
            stmt.executeUpdate();
            
            // Child sets are created in this order: activities, arrows, timers, dataset, triggers.
            // A null or empty array skips its helper entirely. The dataset is created whenever it
            // is non-null.
            if (processDef.activityDefinitions != null) {
                DbActivityDefinition dbActivityDef = new DbActivityDefinition(_connection, _dbConn);
                if (processDef.activityDefinitions.length > 0) {
                    dbActivityDef.create(processDef.activityDefinitions);
                }
            }
            if (processDef.arrowDefinitions != null) {
                DbArrowDefinition dbArrowDef = new DbArrowDefinition(_connection, _dbConn);
                if (processDef.arrowDefinitions.length > 0) {
                    dbArrowDef.create(processDef.arrowDefinitions);
                }
            }
            if (processDef.timerDefinitions != null) {
                DbProcessTimerDefinition dbTimerDef = new DbProcessTimerDefinition(_connection, _dbConn);
                if (processDef.timerDefinitions.length > 0) {
                    dbTimerDef.create(processDef.timerDefinitions);
                }
            }
            if (processDef.dataset != null) {
                DbProcessDataSetDefinition dbProcDataSetDef = new DbProcessDataSetDefinition(_connection, _dbConn);
                dbProcDataSetDef.create(processDef.dataset);
            }
            
            if (processDef.triggerDefinitions != null) {
                DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection, _dbConn);
                if(processDef.triggerDefinitions.length > 0) {
                    dbTriggerDef.create(processDef.triggerDefinitions);
                }
            }
            
        }catch(Exception e){
            // An SQLException is rethrown unchanged. Anything else is logged and wrapped, so
            // create throws only SQLException.
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "create: " + sof);
            if(e instanceof SQLException) throw ((SQLException)e);
            else throw(sof);

        }
    }//end create

    /**
     *
     * Updates a process definition within the given database
     *
     * @param processDef ProcessDefinitionStruct's fields' values are copied
     * @throws SQLException if a database access error occurs
     */
    public void update(ProcessDefinitionStruct processDef)
                        throws SQLException {
        
        if(DebugLog.TRACE_INF) dLog.prn("update(processDef)");
        
        try {
            // This query uses a different parameter order from create: the SET columns first, then
            // the id and the expected sequenceId in the WHERE clause.
            String stmtLabel = getClass().getName()+"update";
            PreparedStatement stmt = _dbConn.getCache(stmtLabel);
            if (stmt == null) {
                StringBuffer sqlString = new StringBuffer(" UPDATE ProcessDefinition SET ");
                sqlString.append(" label = ?, processTypeId = ?, owner = ?, title = ?, description = ?, ");
                sqlString.append(" templateIdentifier = ?, longRaw = ?, state = ?, ");
                sqlString.append(" processOwnerRole = ? , majorVersion = ?, minorVersion = ?, ");
                sqlString.append(" parentVersion = ?, versionComment = ?, creationTime = ?, ");
                sqlString.append(" organization = ?, flags = ?, sequenceId = ? ");
                sqlString.append("WHERE processDefinitionId = ?  ");
                // The row is written only while it still has the sequenceId the caller read.
                sqlString.append(" AND sequenceId = ? ");
                stmt = _connection.prepareStatement(sqlString.toString());
                _dbConn.putCache(stmtLabel, stmt, sqlString);
            }
            
            // Builds the same blob layout as create. The keys must stay in step with the ones get
            // reads, and the same non-null rules apply.
            Hashtable hashtableIn = new Hashtable();
            hashtableIn.put("initScript", processDef.initScript);
            hashtableIn.put("commitScript", processDef.commitScript);
            hashtableIn.put("processOwnerScript", processDef.processOwnerScript);
            if (processDef.initJavaActionSet == null) processDef.initJavaActionSet = "";
            hashtableIn.put("initJavaActionSet", processDef.initJavaActionSet);
            if (processDef.commitJavaActionSet == null) processDef.commitJavaActionSet = "";
            hashtableIn.put("commitJavaActionSet", processDef.commitJavaActionSet);
            if (processDef.processOwnerJavaActionSet == null) processDef.processOwnerJavaActionSet = "";
            hashtableIn.put("processOwnerJavaActionSet", processDef.processOwnerJavaActionSet);
            hashtableIn.put("description", processDef.description);
            // As in create, formPath must be non-null, and an empty one is stored as a fresh
            // zero-length array.
            if(processDef.formPath.length > 0) {
                hashtableIn.put("formPath", processDef.formPath);
            } else {
                hashtableIn.put("formPath", new byte[0]);
            }
            
            stmt.setString(1, processDef.label);
            stmt.setLong(2, processDef.processTypeId);
            stmt.setString(3, processDef.owner);
            stmt.setString(4, processDef.title);
            // Keeps the description column blank, as create does.
            stmt.setString(5, "");//old style desc
            stmt.setString(6, processDef.templateIdentifier);
            //put into the long raw stream
            byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);
            DbUtilities.setBlobValue(stmt, 7, ba);              
            stmt.setInt(8, processDef.state);
            stmt.setString(9, processDef.processOwnerRole);
            stmt.setInt(10, processDef.majorVersion);
            stmt.setInt(11, processDef.minorVersion);
            stmt.setString(12, processDef.parentVersion);
            stmt.setString(13, processDef.versionComment);
            Timestamp timestamp = new Timestamp(processDef.creationTime);
            stmt.setTimestamp(14, timestamp);
            stmt.setString(15, processDef.organization);
            stmt.setLong(16, 0);//flags
            // Example: the caller read sequenceId 4. The row is written with 5 only while it still
            // holds 4. The caller's struct keeps 4, so a second update with the same struct
            // matches no row.
            stmt.setInt(17, processDef.sequenceId + 1);
            stmt.setLong(18, processDef.processDefinitionId); 
            //the sequenceId the caller read, for the check in the WHERE clause
            stmt.setInt(19, processDef.sequenceId); 
            // No row updated: the id has no row, or another update came first. Nothing below runs.
            if (stmt.executeUpdate() == 0)
                throw new SQLException("processDefinition " + processDef.processDefinitionId + " changed or missing");
            
            // Child updates run only after the main row has changed. Arrows are updated before
            // activities here, the reverse of the order in create.
            if (processDef.arrowDefinitions != null) {
                DbArrowDefinition dbArrowDef = new DbArrowDefinition(_connection, _dbConn);
                if (processDef.arrowDefinitions.length > 0) {
                    dbArrowDef.update(processDef.arrowDefinitions);
                }
            }
            if (processDef.activityDefinitions != null) {
                DbActivityDefinition dbActivityDef = new DbActivityDefinition(_connection, _dbConn);
                if (processDef.activityDefinitions.length > 0) {
                    dbActivityDef.update(processDef.activityDefinitions);
                }
            }
            // Each timer definition is sent to the helper separately. An empty array makes no
            // calls.
            if (processDef.timerDefinitions != null){
                DbProcessTimerDefinition dbTimerDef = new DbProcessTimerDefinition(_connection, _dbConn);
                for (int i = 0; i < processDef.timerDefinitions.length; i++){
                    ProcessTimerDefinitionStruct timerDef = processDef.timerDefinitions[i];
                    dbTimerDef.update(timerDef);
                }
            }
            
            if (processDef.dataset != null){
                DbProcessDataSetDefinition dbProcDataSetDef = new DbProcessDataSetDefinition(_connection, _dbConn);
                // An SQLException from the dataset update passes through unchanged. Any other
                // exception is wrapped before it reaches the outer catch.
                try{
                    dbProcDataSetDef.update(processDef.dataset);
                }catch(Exception e){
                    SQLException sof = new SQLException(e.toString());
                    dLog.prn(0, "update: " + sof);
                    if(e instanceof SQLException) throw ((SQLException)e);
                    else throw(sof);
                }
            }
            if (processDef.triggerDefinitions != null){
                DbTriggerDefinition dbTriggerDef = new DbTriggerDefinition(_connection, _dbConn);
                if(processDef.triggerDefinitions.length > 0) {
                    dbTriggerDef.update(processDef.triggerDefinitions);
                }
            }

        }catch(Exception e){
            // An SQLException from the main update or a child helper is rethrown as is. Any other
            // exception is logged and wrapped.
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "create: " + sof);
            if(e instanceof SQLException) throw ((SQLException)e);
            else throw(sof);
        
        }
    }//end update
    
    /**
     * Wraps the UTF-8 bytes of the string in an in-memory stream. Any exception from the
     * conversion, including a null argument, is rethrown as SQLException.
     */
    private InputStream toStream(String str) throws SQLException {
        InputStream newStream = null;
        
        try{
            newStream = new ByteArrayInputStream(str.getBytes("UTF-8"));
        }catch(Exception e){
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "toStream: " + sof);
            if(e instanceof SQLException) throw ((SQLException)e);
            else throw(sof);
        }
        
        return newStream;
    }//end toStream(String)
    
    
    /**
     * Replaces each occurrence of one character with a string. Splitting is done by
     * StringTokenizer, which skips empty tokens, so a run of that character becomes a single
     * separator, and a leading occurrence is dropped.
     */
    private String replace(String source, char oldchar, String newStr)
    {
        StringBuffer result = new StringBuffer();
        char oldStr[] = {oldchar};
        
        // The single character becomes the tokenizer's only delimiter.
        StringTokenizer st = new StringTokenizer(source,
                                                 new String(oldStr));
        // A source made up only of the character, or an empty source, has zero tokens and is
        // returned unchanged by the else branch.
        int iToks = st.countTokens();
        
        if (iToks != 0)
        {
            int lastOldChar = source.lastIndexOf(new String(oldStr));
            int srcLength = source.length();
            for(int i = 0; i < iToks; i++)
            {
                result.append(st.nextToken());
                // The new string is appended between tokens, but not after the last one.
                if(i < (iToks - 1))
                    result.append(newStr);
                else
                {
                    // A trailing occurrence is restored here. Example: replacing the quote in
                    // "a'b'" with two quotes gives tokens "a" and "b". Their separator is added,
                    // and the last index 3 equals length minus 1, so the result is "a''b''".
                    if(lastOldChar == (srcLength - 1))
                        result.append(newStr);
                }
            } // for
        }
        else
        {
            // No tokens means no text outside the delimiter, so the source is copied as is.
            result.append(source);
        }
    
        return result.toString();
    }
}
