package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class DbUpgradeActivityInstance {

    /**
     * Creates a table 'ActivityInstance_tmp' to hold all the data from the previous configuration.
     * 
     * @throws SQLException
     */
    public void createTempTable() throws SQLException{
            
        //assemble the statement
        StringBuffer sql = new StringBuffer(512);
        
        // Column names match those backupOldData selects from ActivityInstance, so the INSERT ...
        // SELECT copies rows unchanged. The user-defined types udId, udCode and udObject must
        // already exist in the database.
        sql.append( "CREATE TABLE "+tempTable+"  ( ");
        sql.append( "    [activityInstanceId] [udId] NOT NULL , " );
        sql.append( "    [state] [udCode] NOT NULL , " );
        sql.append( "    [processInstanceId] [udId] NOT NULL , " );
        sql.append( "    [activityDefinitionId] [udId] NOT NULL , " );
        sql.append( "    [privateData] [udObject] NULL , " );
        sql.append( "    [attachments] [udObject] NULL , " );
        sql.append( "    [subProcessInstanceId] [int] NULL , " );
        sql.append( "    PRIMARY KEY  CLUSTERED  " ); 
        sql.append( "    ( " );
        sql.append( "    [activityInstanceId] " );
        sql.append( "    ) " );
        sql.append( "  ) " );
        
        Statement stmt = null;
        
        try{
            //get a statement
            stmt = connection.createStatement();
            
            //execute the statement
            stmt.execute(sql.toString());
        }finally{
            // Closed in finally so a failed execute still releases the statement.
            if (stmt != null)
                stmt.close();
        }
    }
    
    /**
     * Inserts all the data from the previous configuration into the Temp table.
     * 
     * @throws SQLException
     */
    public void backupOldData() throws SQLException{
        
        //assemble the statement
        StringBuffer sql = new StringBuffer(512);
        
        // Columns are named on both sides, so the copy does not depend on the column order of
        // either table.
        sql.append("INSERT INTO "+tempTable);  
        sql.append("  ( " );
        sql.append("    activityInstanceId, state, processInstanceId, ");
        sql.append("    activityDefinitionId, privateData, attachments, subProcessInstanceId ");
        sql.append("  ) " );
        sql.append(" SELECT ");
        sql.append("    activityInstanceId, state, processInstanceId, ");
        sql.append("    activityDefinitionId, privateData, attachments, subProcessInstanceId ");
        sql.append(" FROM  ");
        sql.append("    ActivityInstance");
    
        Statement stmt = null;
        
        try{
            //get a statement
            stmt = connection.createStatement();
        
            //execute the statement
            stmt.execute(sql.toString());
        }finally{
            if (stmt != null)
                stmt.close();
        }
    }
    
    /**
     * Drop the old table.
     * 
     * @throws SQLException
     */
    public void dropOldTable() throws SQLException{
        //assemble the statement
        StringBuffer sql = new StringBuffer(512);
        
        sql.append("DROP TABLE ActivityInstance");
        
        Statement stmt = null;
        
        try{
            //get a statement
            stmt = connection.createStatement();
        
            //execute the statement
            stmt.execute(sql.toString());
        }finally{
            if (stmt != null)
                stmt.close();
        }
    }
    
    /**
     * Create the new table.
     * 
     * @throws SQLException
     */
    public void createNewTable() throws SQLException{
        //assemble the statement
        StringBuffer sql = new StringBuffer(512);
        
        // In the new layout, one longRaw column replaces privateData and attachments, and
        // subProcessInstanceId changes from int to udId.
        sql.append("CREATE TABLE [dbo].[ActivityInstance] ");
        sql.append("  ( ");
        sql.append("    [activityInstanceId]    [udId]      NOT NULL , ");
        sql.append("    [state]                 [udCode]    NOT NULL , ");
        sql.append("    [processInstanceId]     [udId]      NOT NULL , ");
        sql.append("    [activityDefinitionId]  [udId]      NOT NULL , ");
        sql.append("    [longRaw]               [udObject]  NULL , ");
        sql.append("    [subProcessInstanceId]  [udId]      NULL , ");
        sql.append("    PRIMARY KEY  CLUSTERED ");
        sql.append("    ( ");
        sql.append("        [activityInstanceId] ");
        sql.append("    ) ");
        sql.append("  )");
        
        Statement stmt = null;
        
        try{
            //get a statement
            stmt = connection.createStatement();
        
            //execute the statement
            stmt.execute(sql.toString());
        }finally{
            if (stmt != null)
                stmt.close();
        }
    }
    
    /**
     * Upgrades the data in the new table, data read from old format, persisted in new format.
     * 
     * @throws SQLException
     */
    public void upgradeData() throws SQLException{
        
        // All ids are read, and their statement closed, before the loop starts, so no result set
        // is left open across the per-row query and insert. An empty table yields a zero-length
        // array and nothing is written.
        Long [] dataIds = getOldDataIds();
        
        for (int i=0;i<dataIds.length;i++){
            
            //get the data in the old format
            ActivityInstanceStruct ads = getData_OldFormat(dataIds[i].longValue());
            
            //write the old format data in the new format
            createData_NewFormat(ads);
        }
    }
    
    /**
     * Retrieves all the activityInstance ids.
     * 
     * @return
     * @throws SQLException
     */
    private Long[] getOldDataIds() throws SQLException{
        //assemble the statement
        StringBuffer sql = new StringBuffer(512);
        
        sql.append("SELECT activityInstanceId FROM ");
        sql.append(tempTable);
        // Ascending order means rows go into the new table in key order.
        sql.append(" ORDER BY activityInstanceId ASC");
        
        //create a dynamic vector to hold the activityInstance ids
        Vector vids = new Vector();
        
        Statement stmt = null;
        ResultSet rs = null;
        Long id;
        
        try{
            //get a statement
            stmt = connection.createStatement();
            
            //execute the query
            rs = stmt.executeQuery(sql.toString());
            
            while (rs.next()){
                
                id = new Long(rs.getLong("activityInstanceId"));
                vids.add(id);
            }   
        }finally{
            
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
            
        }
        
        //copy the ids into the array to be returned
        Long[] actInstIds = new Long[vids.size()];
        vids.copyInto(actInstIds);
        
        return actInstIds;
    }
    
    /**
     * Reads the data in the old database format
     *
     * @param actInstId
     * @return activityInst
     * @throws SQLException
     */
    private ActivityInstanceStruct getData_OldFormat( long actInstId ) throws SQLException {
        ActivityInstanceStruct activityInst = new ActivityInstanceStruct();
        
        Statement stmt = null;
        ResultSet rs = null;
        StringBuffer sqlString;
        
        if (DebugLog.TRACE_INF)
            dLog.prn("getData_OldFormat("+actInstId+")");
        
        try {
            //get a statement
            stmt = connection.createStatement();
            
            //assemble the string
            sqlString = new StringBuffer("SELECT * FROM ");
            sqlString.append(tempTable);
            sqlString.append(" WHERE activityInstanceId = ");
            // actInstId is a long, so it is appended without quoting.
            sqlString.append(actInstId);
            
            //execute the query
            rs = stmt.executeQuery(sqlString.toString());
            
            //retrieve the data if any
            NameValueStruct[] dummyFieldValues = new NameValueStruct[]{};
            // The temp table has no columns for custom fields or a data set, so both get empty
            // placeholders.
            activityInst.customFields = dummyFieldValues;
            activityInst.dataSet = new DataSetInstanceStruct(actInstId, new byte[]{});
            // The id comes from getOldDataIds and is the primary key, so at most one row matches.
            // If none matches, only customFields and dataSet are set and the other fields keep
            // their defaults.
            while ( rs.next() ) {
                activityInst.attachments = rs.getBytes("attachments");
                // NULL blobs become empty arrays, so createData_NewFormat can read their length
                // and store them in a Hashtable.
                if (activityInst.attachments == null)
                    activityInst.attachments = new byte[]{};
                activityInst.privateData = rs.getBytes("privateData");
                if (activityInst.privateData == null)
                    activityInst.privateData = new byte[]{};
                activityInst.activityInstanceId = actInstId;
                activityInst.state = rs.getInt("state");
                activityInst.processInstanceId = rs.getLong("processInstanceId");
                // getLong returns 0 for SQL NULL, so a row with no sub-process is written with
                // subProcessInstanceId 0 rather than NULL.
                activityInst.subProcessInstanceId = rs.getLong("subProcessInstanceId");
                activityInst.activityDefinitionId = rs.getLong("activityDefinitionId");
            }
                    
        } finally {
            if (rs != null)
                rs.close();
            
            if (stmt != null)
                stmt.close();
        }
        return activityInst;
    }
    
    /**
     * Writes the data in the new database format.
     * 
     * @param activityInst
     * @throws SQLException
     */
    private void createData_NewFormat(ActivityInstanceStruct activityInst) throws SQLException {
        
        if (DebugLog.TRACE_INF)
            dLog.prn("createData_NewFormat("+activityInst.activityInstanceId+")");
        
        CallableStatement stmt = null;
        
        try {
            // Parameters follow the procedure signature (id, state, processInstanceId,
            // subProcessInstanceId, activityDefinitionId, longRaw), not the table's column order.
            stmt = connection.prepareCall("{call createActivityInstance(?,?,?,?,?,?)}");
                       
            // Hashtable rejects null values, which is why getData_OldFormat turns NULL columns
            // into empty arrays before this point.
            Hashtable hashtableIn = new Hashtable();

            if (activityInst.privateData.length > 0)
                hashtableIn.put("privateData", activityInst.privateData);
            else
                hashtableIn.put("privateData", new byte[]{});
            
            if (activityInst.attachments.length > 0)
                hashtableIn.put("attachments", activityInst.attachments);
            else
                hashtableIn.put("attachments", new byte[]{});
            
            // longRaw takes the place of the old privateData and attachments columns. Both are
            // packed into one serialized Hashtable under those keys. Both keys are always present,
            // holding an empty array when the old column was NULL.
            stmt.setBytes(6,DbUpgrade.hashtableToBytes(hashtableIn));
            
            stmt.setLong(1,activityInst.activityInstanceId);
            stmt.setInt(2,activityInst.state);
            stmt.setLong(3,activityInst.processInstanceId);
            stmt.setLong(4,activityInst.subProcessInstanceId);
            stmt.setLong(5,activityInst.activityDefinitionId);
            
            stmt.executeUpdate();
        }catch (IOException e) {
            dLog.prn(e);
            // Wrapping keeps the method throwing only SQLException. Only the IOException's message
            // is carried over.
            throw new SQLException(e.getMessage());
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }
    
    /**
     * Drops the tempTable.
     * 
     * @throws SQLException
     */
    public void dropTempTable() throws SQLException{
        //assemble the statement
        StringBuffer sql = new StringBuffer(512);
        
        sql.append("DROP TABLE ");
        sql.append(tempTable);
        
        Statement stmt = null;
        
        try{
            //get a statement
            stmt = connection.createStatement();
        
            //execute the statement
            stmt.execute(sql.toString());
        }finally{
            if (stmt != null)
                stmt.close();
        }
    }

    
    /**
     * Re-creates/alters the required stored procedures.
     * 
     * @throws SQLException
     */
    public void upgradeProcedures() throws SQLException{
        StringBuffer sql = new StringBuffer(512);
        
        Statement stmt = null;
        
        try{
            //create the create procedure
            sql.append("CREATE procedure createActivityInstance( ");
            sql.append("    @activityInstanceId udId, @state udCode, ");
            sql.append("    @processInstanceId udId, @subProcessInstanceId udId, ");
            sql.append("    @activityDefinitionId udId, @longRaw udObject) ");
            sql.append(" As  ");
            // This positional INSERT relies on createNewTable's column order: id, state,
            // processInstanceId, activityDefinitionId, longRaw, subProcessInstanceId. That differs
            // from the parameter order, so reordering either the columns or these values breaks
            // the mapping.
            sql.append("    INSERT into ActivityInstance values ( ");
            sql.append("    @activityInstanceId, @state, @processInstanceId, ");
            sql.append("    @activityDefinitionId, @longRaw, @subProcessInstanceId)");
            
            //get a statement
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
            
            //create new update procedure
            sql = new StringBuffer(512);
            sql.append("CREATE procedure updateActivityInstance( ");
            sql.append("    @state udCode, @processInstanceId udId, ");
            sql.append("    @subProcessInstanceId udId, @activityDefinitionId udId, ");
            sql.append("    @longRaw udObject, @activityInstanceId udId) ");
            sql.append(" As  ");
            sql.append("    update ActivityInstance set ");
            sql.append("        state = @state, ");
            sql.append("        processInstanceId = @processInstanceId, ");
            sql.append("        subProcessInstanceId = @subProcessInstanceId, ");
            sql.append("        activityDefinitionId = @activityDefinitionId, ");
            sql.append("        longRaw = @longRaw ");
            sql.append("    WHERE activityInstanceId = @activityInstanceId");
            
            stmt.execute(sql.toString());
            
        }finally{
            if (stmt != null)
                stmt.close();
        }
    }
    
    /**
     * Performs the upgrade of ActivityInstance.
     * 
     * @param conn
     * @throws SQLException
     */
    public static synchronized void upgrade(Connection conn) throws SQLException{
        // The order is required. The temp table must hold the rows before the old table is
        // dropped. The new table and createActivityInstance must exist before upgradeData calls
        // that procedure. upgradeData reads the temp table, so it is dropped last. No transaction
        // is begun here. If a step throws, the later steps are skipped, and once dropOldTable has
        // run, ActivityInstance_tmp holds the only copy of the rows. Being static synchronized,
        // two runs in one JVM cannot interleave.
        DbUpgradeActivityInstance db = new DbUpgradeActivityInstance(conn);
    
        //create the temp table to hold the old data
        db.createTempTable();
        
        //backup the data into the temp table
        db.backupOldData();
        
        //drop the old table
        db.dropOldTable();
        
        //create the new table
        db.createNewTable();
        
        //create/alter procedures
        db.upgradeProcedures();
        
        //convert the old data into the new format
        db.upgradeData();
        
        //drop the temp table
        db.dropTempTable();
        
    }
    
    /**
     * Constructor.
     * 
     * @param conn
     */
    public DbUpgradeActivityInstance(Connection conn){
        dLog = new DebugLog("DbUpgradeActivityInstance");
        connection = conn;
    }
    
    private Connection connection = null;
    
    private final String tempTable = "ActivityInstance_tmp";
    
    private DebugLog dLog = null;
}
