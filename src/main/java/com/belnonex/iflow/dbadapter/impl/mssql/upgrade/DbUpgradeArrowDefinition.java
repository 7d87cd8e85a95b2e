/*
 * Migrates the ArrowDefinition table in an MSSQL database from an old column layout to a new one
 * in which graphicDescription, viewerScript, serverScript and timerSpec are packed into a single
 * longRaw column. The static upgrade method runs a fixed sequence on one shared connection. It
 * copies every row into ArrowDefinition_tmp, drops and recreates ArrowDefinition, and creates the
 * insert and update procedures. It then reads each saved row by id, reinserts it through
 * createArrowDefinition, and finally drops the temp table. No method here commits or rolls back,
 * so a failure partway leaves in place whatever the earlier steps already did.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class DbUpgradeArrowDefinition 
{

    /**
     * Builds the temp table with the old column names and old types (udnLabelOld,
     * udnLongDescriptionOld), so that the column-for-column INSERT ... SELECT in backupOldData
     * lines up with it. CREATE TABLE fails if the table already exists, for example after an
     * earlier run stopped before dropTempTable.
     */
    public void createTempTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer( 512 ) ;
        sql.append    ( "CREATE TABLE " ) ;
            sql.append( tempTable ) ;        
        sql.append    ( "  ( " ) ;
        sql.append    ( "    [arrowDefinitionId]             [udId] NOT NULL , " ) ;
        sql.append    ( "    [arrowTypeId]                   [udId] NOT NULL , " ) ;
        sql.append    ( "    [processDefinitionId]           [udId] NOT NULL , " ) ;
        sql.append    ( "    [label]                         [udnLabelOld] NOT NULL , " ) ;
        sql.append    ( "    [graphicDescription]            [udObject] NULL , " ) ;
        sql.append    ( "    [viewerScript]                  [udnScript] NULL , " ) ;
        sql.append    ( "    [serverScript]                  [udnScript] NULL , " ) ;
        sql.append    ( "    [timerSpec]                     [udnScript] NULL , " ) ;
        sql.append    ( "    [description]                   [udnLongDescriptionOld] NULL , " ) ;        
        sql.append    ( "    [srcActivityDefinitionId]       [udId] NOT NULL , " ) ;
        sql.append    ( "    [targetActivityDefinitionId]    [udId] NOT NULL , " ) ;
        sql.append    ( "    [event]                         [udnLabelOld] NULL , " ) ;
        sql.append    ( "    [posX1]                         [udPosition] NOT NULL , " ) ;
        sql.append    ( "    [posY1]                         [udPosition] NOT NULL , " ) ;
        sql.append    ( "    [posX2]                         [udPosition] NOT NULL , " ) ;
        sql.append    ( "    [posY2]                         [udPosition] NOT NULL , " ) ;
        sql.append    ( "    PRIMARY KEY  CLUSTERED  " ) ;
        sql.append    ( "    ( " ) ;
        sql.append    ( "    [arrowDefinitionId] " ) ;
        sql.append    ( "    ) " ) ;
        sql.append    ( "  ) " ) ;
 
        // The statement is closed in the finally block, so it is released even when execute
        // throws; the exception still propagates to the caller.
        Statement stmt = null ;

        try {
            stmt = connection.createStatement() ;
            stmt.execute( sql.toString() ) ;
        } finally {
            if ( stmt != null  )
            stmt.close() ;
        }        
    }
    
    /**
     * Copies all rows of ArrowDefinition into the temp table in one INSERT ... SELECT, with both
     * column lists in the same order so each value lands in its own column. This must run after
     * createTempTable and before dropOldTable, because the drop removes the only other copy of the
     * data.
     */
    public void backupOldData() throws SQLException
    {
        StringBuffer sql = new StringBuffer( 512 ) ;
            sql.append( "INSERT INTO "          ) ;
            sql.append( tempTable ) ;        
            sql.append( "  ( "                   ) ;
            sql.append( "    arrowDefinitionId, arrowTypeId, processDefinitionId, label, "                     ) ;
            sql.append( "    graphicDescription, viewerScript, serverScript, timerSpec, "                        ) ;
            sql.append( "    description, srcActivityDefinitionId, targetActivityDefinitionId, "                 ) ;
            sql.append( "    event, posX1, posY1, posX2, posY2 "                           ) ;
            sql.append( "  ) "                  ) ;
            sql.append( " SELECT "              ) ;
            sql.append( "    arrowDefinitionId, arrowTypeId, processDefinitionId, label, "                     ) ;
            sql.append( "    graphicDescription, viewerScript, serverScript, timerSpec, "                        ) ;
            sql.append( "    description, srcActivityDefinitionId, targetActivityDefinitionId, "                 ) ;
            sql.append( "    event, posX1, posY1, posX2, posY2 "                           ) ;
            sql.append( " FROM  "                       ) ;
            sql.append( "    ArrowDefinition" ) ;

        Statement stmt = null ;

        try {
            stmt = connection.createStatement() ;
            stmt.execute( sql.toString() ) ;
        } finally {
            if ( stmt != null  )
            stmt.close() ;
        }        
    }    
    
    /**
     * Drops the old table outright; from this point on, the rows exist only in the temp table.
     */
    public void dropOldTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer( 512 ) ;
        sql.append    ( "DROP TABLE ArrowDefinition" ) ;

        Statement stmt = null ;

        try {
            stmt = connection.createStatement() ;
            stmt.execute( sql.toString() ) ;
        } finally {
            if ( stmt != null  )
            stmt.close() ;
        }
    }    
    
    /**
     * In the new layout, the four old script and graphic columns are replaced by one longRaw
     * column, and label, description and event use udnLabel and udnDescription. The column order
     * here must match the positional INSERT in createArrowDefinition, which lists no column names.
     */
    public void createNewTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer( 512 ) ;
            sql.append( "CREATE TABLE [dbo].[ArrowDefinition] " ) ; 
            sql.append( "  ( "          ) ;
            sql.append( "    [arrowDefinitionId]             [udId]              NOT NULL , " ) ;
            sql.append( "    [arrowTypeId]                   [udId]              NOT NULL , " ) ;
            sql.append( "    [processDefinitionId]           [udId]              NOT NULL , " ) ;
            sql.append( "    [label]                         [udnLabel]          NOT NULL , " ) ;
            sql.append( "    [longRaw]                       [udObject]          NULL , "     ) ;
            sql.append( "    [description]                   [udnDescription]    NULL , "     ) ;
            sql.append( "    [srcActivityDefinitionId]       [udId]              NOT NULL , " ) ;
            sql.append( "    [targetActivityDefinitionId]    [udId]              NOT NULL , " ) ;
            sql.append( "    [event]                         [udnLabel]          NULL , "     ) ;
            sql.append( "    [posX1]                         [udPosition]        NOT NULL , " ) ;
            sql.append( "    [posY1]                         [udPosition]        NOT NULL , " ) ;
            sql.append( "    [posX2]                         [udPosition]        NOT NULL , " ) ;
            sql.append( "    [posY2]                         [udPosition]        NOT NULL ," ) ;
            sql.append( "    PRIMARY KEY  CLUSTERED "  ) ;
            sql.append( "    ( "              ) ;
            sql.append( "        [arrowDefinitionId] " ) ;
            sql.append( "    ) "            ) ;
            sql.append( "  )"    ) ;

        Statement stmt = null ;

        try {
            stmt = connection.createStatement() ;
            stmt.execute( sql.toString() ) ;
        } finally {
            if ( stmt != null  )
            stmt.close() ;
        }
    }
    
    /**
     * Moves rows one at a time: all ids are read first, then each row is read from the temp table
     * and written through the stored procedure, so upgradeProcedures must already have run. An
     * empty temp table yields a zero-length array, and nothing is written.
     */
    public void upgradeData() throws SQLException
    {
        ArrowDefinitionStruct ads ;
        
        Long[] dataIds =  getOldDataIds() ;
        
        for ( int i=0; i<dataIds.length; i++ )
        {
            ads = getData_OldFormat(  dataIds[i].longValue() ) ;
            createData_NewFormat( ads ) ;
        }    
    }

    /**
     * Collects the ids into a Vector and copies them into an array of the same size. The ascending
     * order means rows are reinserted in id order; for example, stored ids 7, 3 and 12 come back
     * as [3, 7, 12].
     */
    private Long[] getOldDataIds() throws SQLException
    {
        StringBuffer sql = new StringBuffer( 512 ) ;
            sql.append( "SELECT arrowDefinitionId FROM ") ;
            sql.append( tempTable ) ;
            sql.append( " ORDER BY arrowDefinitionId ASC" ) ;
            
        Vector vids = new Vector() ;
        Long id ;
        Statement stmt    = null ;
        ResultSet rs      = null ;

        try {
            stmt = connection.createStatement() ;
            rs   = stmt.executeQuery( sql.toString() ) ;
            while ( rs.next() ) {
                id = new Long( rs.getLong("arrowDefinitionId") ) ;
                vids.add( id ) ;
            }
        } finally {
            if ( rs   != null ) rs.close() ;
            if ( stmt != null ) stmt.close() ;
        }

        Long[] arrowIds = new Long[ vids.size() ] ;
        vids.copyInto( arrowIds ) ;
        return arrowIds ;
    }

 
    /**
     * Fills a struct from the temp-table row with the given id. Null string columns become "", and
     * a null graphicDescription becomes an empty array. This lets createData_NewFormat read
     * .length and put every value into a Hashtable, which rejects null values, without further
     * checks.
     */
    private ArrowDefinitionStruct getData_OldFormat( long arrowDefId ) throws SQLException
    {   
        ArrowDefinitionStruct arrowDef = new ArrowDefinitionStruct() ;

        Statement stmt     = null ;
        ResultSet rs       = null ;
        StringBuffer sqlString = null ;

        // Tracing happens only when the static DebugLog.TRACE_INF flag is set, so the string is
        // not built otherwise.
        if ( DebugLog.TRACE_INF ) {
            dLog.prn( "getData_OldFormat("+ arrowDefId +")" ) ;
        }            
            
        try {
            //Read the old-format row from the temporary table
            stmt = connection.createStatement() ;
            // The id is appended straight into the SQL text; it is a long, so only digits and an
            // optional minus sign can appear.
            sqlString = new StringBuffer( "SELECT * FROM " ) ;
                sqlString.append( tempTable ) ;
            sqlString.append( " WHERE arrowDefinitionId = ") ;
            sqlString.append( arrowDefId ) ;
            rs = stmt.executeQuery( sqlString.toString() ) ;

            //Only one return value exists
            while( rs.next() )
            {
                // The id is taken from the argument rather than the column; the two are equal
                // because the WHERE clause matched on it.
                arrowDef.arrowDefinitionId    = arrowDefId ;
                arrowDef.arrowTypeId          = rs.getLong( "arrowTypeId" ) ;
                arrowDef.processDefinitionId  = rs.getLong("processDefinitionId") ;
                arrowDef.label                = rs.getString("label") ;
                if (arrowDef.label == null){
                    arrowDef.label = "";
                }
                arrowDef.graphicDescription   = rs.getBytes("graphicDescription") ;
                if ( arrowDef.graphicDescription == null) {
                	arrowDef.graphicDescription = new byte[ 0 ];
                }
                arrowDef.viewerScript         = rs.getString("viewerScript") ;
                if (arrowDef.viewerScript == null){
                    arrowDef.viewerScript = "";
                }
                arrowDef.serverScript         = rs.getString("serverScript") ;
                if (arrowDef.serverScript == null){
                    arrowDef.serverScript = "";
                }                
                arrowDef.timerSpec            = rs.getString("timerSpec") ;
                if (arrowDef.timerSpec == null){
                    arrowDef.timerSpec = "";
                }
                arrowDef.description          = rs.getString("description") ;
                if (arrowDef.description == null){
                    arrowDef.description = "";
                }
                arrowDef.srcActivityDefinitionId     =  rs.getLong("srcActivityDefinitionId") ;
                arrowDef.targetActivityDefinitionId  =  rs.getLong("targetActivityDefinitionId") ;
                arrowDef.event                       =  rs.getString("event") ;
                if (arrowDef.event == null){
                    arrowDef.event = "";
                }
                // Positions are read as short, matching the setShort calls used when the row is
                // written back.
                arrowDef.posX1                =  rs.getShort("posX1") ;
                arrowDef.posY1                =  rs.getShort("posY1") ;
                arrowDef.posX2                =  rs.getShort("posX2") ;
                arrowDef.posY2                =  rs.getShort("posY2") ;
            }
        } finally {
            if ( rs   != null ) rs.close() ;
            if ( stmt != null ) stmt.close() ;
        }
        return arrowDef;
    }

    private void createData_NewFormat( ArrowDefinitionStruct arrowDef) throws SQLException
    {
        if ( DebugLog.TRACE_INF ) {
            dLog.prn( "createData_NewFormat("+ arrowDef.arrowDefinitionId +")" ) ;
        }            
            
        CallableStatement stmt = null ;
        
        try {
            // The thirteen placeholders correspond one to one with the createArrowDefinition
            // parameters created in upgradeProcedures.
            stmt = 
            connection.prepareCall("{call createArrowDefinition(?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?)}");
            
            //This is the 'long_raw' parameter
            java.util.Hashtable hashtableIn = new java.util.Hashtable();
            // Both branches store a byte array, so the graphicDescription key is present in every
            // serialized Hashtable; an empty array is replaced by a fresh empty one.
            if (arrowDef.graphicDescription.length > 0){
            	hashtableIn.put( "graphicDescription", arrowDef.graphicDescription ) ;
            } else {
                hashtableIn.put( "graphicDescription", new byte[0] ) ;            	
            }
            // These three strings are never null here, because getData_OldFormat turned nulls into
            // "".
            hashtableIn.put( "viewerScript",       arrowDef.viewerScript ) ;
            hashtableIn.put( "serverScript",       arrowDef.serverScript ) ;
            hashtableIn.put( "timerSpec",          arrowDef.timerSpec ) ;
            try {
                // Parameter 5 is set before the others; JDBC parameters can be set in any order
                // before executeUpdate.
                stmt.setBytes( 5, DbUpgrade.hashtableToBytes( hashtableIn ) ) ;
            } catch ( IOException e )
            {
              // An IOException from serialization is logged and rethrown as an SQLException
              // carrying only its message, so callers deal with a single exception type.
              dLog.prn( e ) ;
              throw new SQLException( e.getMessage() ) ;
            }
            
            stmt.setLong(   1 , arrowDef.arrowDefinitionId ) ;
            stmt.setLong(   2 , arrowDef.arrowTypeId ) ;
            stmt.setLong(   3 , arrowDef.processDefinitionId ) ;
            stmt.setString( 4 , arrowDef.label ) ;
            stmt.setString( 6 , arrowDef.description ) ;
            stmt.setLong  ( 7 , arrowDef.srcActivityDefinitionId ) ;
            stmt.setLong  ( 8 , arrowDef.targetActivityDefinitionId ) ;
            stmt.setString( 9 , arrowDef.event ) ;
            stmt.setShort(  10, arrowDef.posX1 ) ;
            stmt.setShort(  11, arrowDef.posY1 ) ;
            stmt.setShort(  12, arrowDef.posX2 ) ;
            stmt.setShort(  13, arrowDef.posY2 ) ;

            stmt.executeUpdate() ;

        } finally {
            if ( stmt != null  )
            stmt.close() ;
        }
    }    
        
    /**
     * Drops the temp table; upgrade calls this only after every row has been reinserted, so the
     * saved copy is removed last.
     */
    public void dropTempTable() throws SQLException
    {
        StringBuffer sql = new StringBuffer( 512 ) ;
        sql.append( "DROP TABLE " );
            sql.append( tempTable ) ;        

        Statement stmt = null ;

        try {
            stmt = connection.createStatement() ;
            stmt.execute( sql.toString() ) ;
        } finally {
            if ( stmt != null  )
            stmt.close() ;
        }
    }
    
    
    public void upgradeProcedures() throws SQLException
    {
        StringBuffer sql = new StringBuffer( 512 );
        Statement stmt = null ;

        try {
            sql.append( "CREATE procedure createArrowDefinition( "       ) ;
            sql.append( "    @arrowDefinitionId udId, @arrowTypeId udId, ") ;
            sql.append( "    @processDefinitionId udId, @label udnLabel, " ) ;
            sql.append( "    @longRaw udObject, @description udnDescription, " );
            sql.append( "    @srcActivityDefinitionId udId, " );
            sql.append( "    @targetActivityDefinitionId udId, @event udnLabel, " ) ;
            sql.append( "    @posX1 udPosition, @posY1 udPosition, " ) ;
            sql.append( "    @posX2 udPosition, @posY2 udPosition) " );
            sql.append( " As  ") ;
            sql.append( "    INSERT into ArrowDefinition values ( " ) ;
            sql.append( "    @arrowDefinitionId, @arrowTypeId, @processDefinitionId, " );
            sql.append( "    @label, @longRaw, @description, @srcActivityDefinitionId, " );
            sql.append( "    @targetActivityDefinitionId, @event, @posX1, @posY1, " );
            sql.append( "    @posX2, @posY2)" );

            // The statement is created only after the first SQL text is fully built, and it is
            // reused for the second procedure.
            stmt = connection.createStatement() ;
            stmt.execute( sql.toString() ) ;

            // A new buffer starts the second procedure; each CREATE PROCEDURE must be the first
            // statement in its batch, so the two are sent with separate execute calls.
            sql = new StringBuffer(512) ;
            sql.append( "CREATE procedure updateArrowDefinition( " ) ;
            sql.append( "    @arrowTypeId udId, @processDefinitionId udId, " ) ;
            sql.append( "    @label udnLabel, @longRaw udObject,@description udnDescription, " ) ;
            sql.append( "    @srcActivityDefinitionId udId, @targetActivityDefinitionId udId, " ) ;
            sql.append( "    @event udnLabel, @posX1 udPosition, @posY1 udPosition, " ) ;
            sql.append( "    @posX2 udPosition, @posY2 udPosition, @arrowDefinitionId udId) " ) ;
            sql.append( " As  " ) ;
            sql.append( "    update ArrowDefinition set " )  ;
            sql.append( "        arrowTypeId = @arrowTypeId, " ) ;
            sql.append( "        processDefinitionId = @processDefinitionId, " ) ;
            sql.append( "        label = @label, " ) ;
            sql.append( "        longRaw = @longRaw, " ) ;
            sql.append( "        description = @description, " );
            sql.append( "        srcActivityDefinitionId = @srcActivityDefinitionId, " ) ;
            sql.append( "        targetActivityDefinitionId = @targetActivityDefinitionId, " ) ;
            sql.append( "        event = @event, " ) ;
            sql.append( "        posX1 = @posX1, " ) ;
            sql.append( "        posY1 = @posY1, " ) ;
            sql.append( "        posX2 = @posX2, " ) ;
            sql.append( "        posY2 = @posY2  " ) ;
            sql.append( "    where arrowDefinitionId = @arrowDefinitionId" ) ;

            stmt.execute( sql.toString() ) ;
        } finally {
            if ( stmt != null  )
            stmt.close() ;
        }

    }
    
    
    //Upgrade routine

    public static synchronized void upgrade( java.sql.Connection conn) throws SQLException
    {
        // Each step depends on the one before it: backup before drop, new table and procedures
        // before reinsertion, and temp-table drop last. The method is static synchronized, so
        // within one JVM two threads cannot run the migration at the same time.
        DbUpgradeArrowDefinition db = new DbUpgradeArrowDefinition( conn ) ; 
        db.createTempTable() ;
        db.backupOldData() ;
        db.dropOldTable() ;
        db.createNewTable() ;
        db.upgradeProcedures() ;
        db.upgradeData() ;
        db.dropTempTable() ;
    }    
    

    
    
    
    /**
     * Stores the given connection for every step to use; this class never opens or closes it.
     */
    public DbUpgradeArrowDefinition( java.sql.Connection conn)
    {
        dLog    = new DebugLog( "DbUpgradeArrowDefinition" ) ;
        connection = conn ;
    } 

    
    /**
     * The temp-table name is fixed, so two migrations running against the same database at once
     * would collide on it.
     */
    private final String tempTable = "ArrowDefinition_tmp" ;

    /**
     * This connection is shared by every SQL method in the class and must be set before any step
     * runs; only the constructor assigns it.
     */
    private Connection connection  = null ;
    private DebugLog dLog   = null ;
}
