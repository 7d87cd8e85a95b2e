package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class DbUpgradeActivityTimerDefinition {

    /**
     * Creates a table 'ActivityTimerDefinition_tmp' to hold all the data from the previous configuration.
     * 
     * @throws SQLException
     */
    public void createTempTable() throws SQLException{
            
        //assemble the statement
        StringBuffer sql = new StringBuffer(512);
        
        // Column names match those backupOldData selects from ActivityTimerDefinition. The types
        // udnLabelOld and udnLongDescriptionOld must already exist in the database.
        sql.append("CREATE TABLE "+tempTable+"  ( ");
        sql.append("    [timerId]               [int] NOT NULL ,");
        sql.append("    [activityDefinitionId]  [udId] NOT NULL ,");
        sql.append("    [label]                 [udnLabelOld] NOT NULL ,");
        sql.append("    [description]           [udnLongDescriptionOld] NULL ,");
        sql.append("    [timerData]             [ntext] NULL ,");
        sql.append("    PRIMARY KEY  CLUSTERED");
        sql.append("    (");
        sql.append("        [timerId]");
        sql.append("    )");
        sql.append("  ) ");
        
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
        sql.append("    timerId, activityDefinitionId, label, description, timerData");
        sql.append("  ) " );
        sql.append(" SELECT ");
        sql.append("    timerId, activityDefinitionId, label, description, timerData");
        sql.append(" FROM  ");
        sql.append("    ActivityTimerDefinition");
    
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
        
        sql.append("DROP TABLE ActivityTimerDefinition");
        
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
        
        // In the new layout, timerId becomes udId, label becomes nullable udnLabel, and one data
        // column replaces description and timerData.
        sql.append("CREATE TABLE [dbo].[ActivityTimerDefinition] ");
        sql.append("  ( ");
        sql.append("    [timerId]               [udId]      NOT NULL ,");
        sql.append("    [activityDefinitionId]  [udId]      NOT NULL ,");
        sql.append("    [label]                 [udnLabel]  NULL ,");
        sql.append("    [data]                  [udObject]  NULL ,");
        sql.append("    PRIMARY KEY  CLUSTERED");
        sql.append("    (");
        sql.append("        [timerId]");
        sql.append("    )");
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
        
        // All ids are read, and their statement closed, before the loop starts. An empty table
        // yields a zero-length array and nothing is written.
        Long [] dataIds = getOldDataIds();
        
        for (int i=0;i<dataIds.length;i++){
            
            //get the data in the old format
            ActivityTimerDefinitionStruct ads = getData_OldFormat(dataIds[i].longValue());
            
            //write the old format data in the new format
            createData_NewFormat(ads);
        }
    }
    
    /**
     * Retrieves all the activityTimerDefinition timerIds.
     * 
     * @return
     * @throws SQLException
     */
    private Long[] getOldDataIds() throws SQLException{
        //assemble the statement
        StringBuffer sql = new StringBuffer(512);
        
        sql.append("SELECT timerId FROM ");
        sql.append(tempTable);
        // Ascending order means rows go into the new table in key order.
        sql.append(" ORDER BY timerId ASC");
        
        //create a dynamic vector to hold the activityTimerDefinition timerIds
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
                
                id = new Long(rs.getLong("timerId"));
                vids.add(id);
            }   
        }finally{
            
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
            
        }
        
        //copy the ids into the array to be returned
        Long[] timerIds = new Long[vids.size()];
        vids.copyInto(timerIds);
        
        return timerIds;
    }
    
    /**
     * Reads the data in the old database format
     *
     * @param timerId
     * @return atds
     * @throws SQLException
     */
    private ActivityTimerDefinitionStruct getData_OldFormat( long timerId ) throws SQLException {
        ActivityTimerDefinitionStruct atds = new ActivityTimerDefinitionStruct();
        
        Statement stmt = null;
        ResultSet rs = null;
        StringBuffer sqlString;
        
        if (DebugLog.TRACE_INF)
            dLog.prn("getData_OldFormat("+timerId+")");
        
        try {
            //get a statement
            stmt = connection.createStatement();
            
            //assemble the string
            sqlString = new StringBuffer("SELECT * FROM ");
            sqlString.append(tempTable);
            sqlString.append(" WHERE timerId = ");
            // timerId is a long, so it is appended without quoting.
            sqlString.append(timerId);
            
            //execute the query
            rs = stmt.executeQuery(sqlString.toString());
            
            // timerId comes from getOldDataIds and is the primary key, so at most one row matches.
            // If none matches, every field keeps its default.
            while(rs.next()){
                // timerId is int in the temp table; getLong reads it into the long field.
                atds.timerDefinitionId = rs.getLong("timerId");
                atds.activityDefinitionId = rs.getLong("activityDefinitionId");
                atds.label = rs.getString("label");
                atds.description = rs.getString("description");
                // NULL description and timerData become empty strings so they can be put in a
                // Hashtable. label is left as read, since the old column is NOT NULL.
                if (atds.description == null)
                    atds.description = new String("");
                atds.timerData = rs.getString("timerData");
                if (atds.timerData == null)
                    atds.timerData = new String("");
            }
    
        } finally {
            if (rs != null)
                rs.close();
            
            if (stmt != null)
                stmt.close();
        }
        return atds;
    }
    
    /**
     * Writes the data in the new database format.
     * 
     * @param actTimerDef
     * @throws SQLException
     */
    private void createData_NewFormat(ActivityTimerDefinitionStruct actTimerDef) throws SQLException {
        
        if (DebugLog.TRACE_INF)
            dLog.prn("createData_NewFormat("+actTimerDef.timerDefinitionId+")");
        
        CallableStatement stmt = null;
        
        try {
            stmt = connection.prepareCall("{call createActivityTimerDefinition(?, ?, ?, ?)}");
                       
            // Parameters follow the procedure signature: timerId, activityDefinitionId, label,
            // data.
            stmt.setLong(1,actTimerDef.timerDefinitionId);
            stmt.setLong(2,actTimerDef.activityDefinitionId);
            stmt.setString(3,actTimerDef.label);
            
            // Hashtable rejects null values, which is why getData_OldFormat swaps NULL strings for
            // empty ones.
            Hashtable hashtableIn = new Hashtable();
            
            hashtableIn.put("description", actTimerDef.description);
            hashtableIn.put("timerData", actTimerDef.timerData);
            
            // data takes the place of the old description and timerData columns. Both are
            // serialized together in one Hashtable under those keys, with an empty string standing
            // for a NULL column.
            stmt.setBytes(4,DbUpgrade.hashtableToBytes(hashtableIn));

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
            sql.append("CREATE procedure createActivityTimerDefinition( ");
            sql.append("    @timerId udId, @activityDefinitionId udId, ");
            sql.append("    @label udnLabel, @data udObject)  ");
            sql.append(" AS  ");
            // This positional INSERT relies on createNewTable's column order: timerId,
            // activityDefinitionId, label, data. Here that order matches the parameter order.
            sql.append("    INSERT INTO ActivityTimerDefinition VALUES ");
            sql.append("    (@timerId, @activityDefinitionId, @label, @data)");
            
            //get a statement
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
            
            //create new update procedure
            sql = new StringBuffer(512);
            sql.append("CREATE procedure updateActivityTimerDefinition( ");
            sql.append("    @timerId udId, @activityDefinitionId udId, ");
            // The update procedure takes the same parameters in the same order as the create
            // procedure and matches the row by timerId.
            sql.append("    @label udnLabel, @data udObject) ");
            sql.append(" AS  ");
            sql.append("    UPDATE ActivityTimerDefinition set ");
            sql.append("        activityDefinitionId = @activityDefinitionId, ");
            sql.append("        label = @label, ");
            sql.append("        data = @data ");
            sql.append("    where timerId = @timerId");
            
            stmt.execute(sql.toString());
            
        }finally{
            if (stmt != null)
                stmt.close();
        }
    }
    
    /**
     * Performs the upgrade of ActivityTimerDefinition.
     * 
     * @param conn
     * @throws SQLException
     */
    public static synchronized void upgrade(Connection conn) throws SQLException{
        // The order is required. The temp table is filled before the old table is dropped. The new
        // table and createActivityTimerDefinition must exist before upgradeData calls that
        // procedure. The temp table is read by upgradeData, so it is dropped last. No transaction
        // is begun here. If a step throws, the later steps are skipped, and after dropOldTable,
        // ActivityTimerDefinition_tmp holds the only copy of the rows.
        DbUpgradeActivityTimerDefinition db = new DbUpgradeActivityTimerDefinition(conn);
    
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
    public DbUpgradeActivityTimerDefinition(Connection conn){
        dLog = new DebugLog("DbUpgradeActivityTimerDefinition");
        connection = conn;
    }
    
    private Connection connection = null;
    
    private final String tempTable = "ActivityTimerDefinition_tmp";
    
    private DebugLog dLog = null;
}
