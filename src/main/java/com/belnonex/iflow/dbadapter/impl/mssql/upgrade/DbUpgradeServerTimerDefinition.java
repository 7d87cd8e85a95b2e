package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ServerTimerDefinitionStruct;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class upgrades the ServerTimerDefinition table and its stored procedures
 *   in the database.
 */
public class DbUpgradeServerTimerDefinition {

	/**
	 * Do the upgrade work of the ServerTimerDefinition table.
	 */
	public static synchronized void upgrade( Connection conn )
	  throws SQLException
	{
		// Declare and define the upgrade object on which all work is carried out...
		DbUpgradeServerTimerDefinition db = new DbUpgradeServerTimerDefinition( conn );

		// The order matters. The work table must exist before backupOldData copies into it, and
		// the copy must finish before dropOldTable removes the only other copy of the rows.
		db.createTempTable();			// Create and initialise the work table...
		// If either drop fails, the upgrade ends here. The work table exists by then, but no rows
		// have been copied yet.
		db.dropProcedures();
		db.backupOldData();				// Backup the current contents of the data tables...

		// Drop and recreate the required tables...
		db.dropOldTable();			// Drop the old table...
		// The new table must exist before upgradeData writes rows into it. Its columns differ from
		// the work table, which keeps the old layout.
		db.createNewTable();		// and create a new one...

		// Besides creating tables any schema changes (table alterations, procedural
		//  changes, and so on) should also be performed here...
		db.upgradeProcedures();		// Update procedures of the entity...

        // Next do whatever operation we have to do to upgrade the data...
		db.upgradeData();			// Data upgrading...

		// Cleanup once the data and procedural changes are carried out...
		db.dropTempTable();			// Drop the temporary table...
	}

	/**
	 * DbUpgradeServerTimerDefinition constructor.
	 */
	public DbUpgradeServerTimerDefinition( Connection conn ) {
		super();
		dLog = new DebugLog("DbUpgradeServerTimerDefinition");

		connection = conn;
	}

	//- createTempTable -----------------------------------------------------------
	/**
	 * This method creates the temporary table needed during the upgrade work.
	 */
	public void createTempTable()
	  throws SQLException
	{
		// First construct the SQL needed to create a table in the temporary file area...

        StringBuffer sql = new StringBuffer(512);

        // The table name is fixed. If a table of that name already exists, for instance after an
        // interrupted run, the CREATE fails and the upgrade stops before any data is touched.
        sql.append( "CREATE TABLE " );
        sql.append(tempTable);
        sql.append("  ( ");
        sql.append("    [timerId]       [udId] NOT NULL , ");			// PK
        sql.append("    [serverId]      [udId] NOT NULL , ");			// FK
        sql.append("    [label]         [udnLabel] NOT NULL , ");		// The timer identification...
        sql.append("    [description]   [udnLongDescription] NULL , ");	// Optional description field...
        // In the old layout description and timerData are separate columns. The new table holds
        // them only inside the serialised data column.
        sql.append("    [timerData]     [ntext] NULL , ");	// opaque (extra) data...
        sql.append("    PRIMARY KEY  CLUSTERED  ");
        sql.append("    ( ");
        sql.append("    [timerId] ");
        sql.append("    ) ");
        sql.append("  ) ");

        // Finally commit the work to the server...

        java.sql.Statement stmt = null;
        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
	}

	//- backupOldData -------------------------------------------------------------
	/**
	 * This method backs up the current persistent data to the backup table...
	 */
	public void backupOldData()
	  throws SQLException
	{
		// First construct the SQL needed to store the data in the temporary area...

        StringBuffer sql = new StringBuffer(512);

		// The column lists are named on both sides, so the copy does not depend on the column
		// order of either table.
		sql.append( "INSERT INTO " );
		sql.append(tempTable);
		sql.append("  ( ");
		sql.append( "    timerId, serverId, label, description, timerData ");
		sql.append( "  ) ");
		sql.append( " SELECT " );
		sql.append( "    timerId, serverId, label, description, timerData ");
		sql.append( " FROM  ");
		sql.append( "    ServerTimerDefinition");

		// Finally commit the work to the server...

        java.sql.Statement stmt = null;
        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
	}

	//- dropOldTable -------------------------------------------------------------
	/**
	 * This method drops the ServerTimerDefinition database table.
	 */
	public void dropOldTable()
	  throws SQLException
	{
		// First construct the SQL needed to drop the old table...

        StringBuffer sql = new StringBuffer(512);

        // Once this runs the rows survive only in the work table, which is why backupOldData comes
        // first.
        sql.append( "DROP TABLE ServerTimerDefinition" );

		// Finally commit the work to the server...

        java.sql.Statement stmt = null;
        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
	}

	//- createNewTable -------------------------------------------------------------
	/**
	 * This method creates the new format ServerTimerDefinition table.
	 */
	public void createNewTable()
	  throws SQLException
	{
		// First construct the SQL needed to create the new table...

        StringBuffer sql = new StringBuffer(512);

		sql.append( "CREATE TABLE [dbo].[ServerTimerDefinition] " );
		sql.append( "  ( " );
		sql.append( "    [timerId]           [udId]      NOT NULL , " );	// PK
		// Unlike the old layout, serverId may be null here.
		sql.append( "    [serverId]          [udId]      NULL , " );		// FK
		sql.append( "    [label]             [udnLabel]  NOT NULL , " );	// The timer identification...
		sql.append( "    [data]              [udObject]  NULL ," );		// opaque (extra) data...
		sql.append( "    PRIMARY KEY  CLUSTERED " );
		sql.append( "    ( " );
		sql.append( "        [timerId] " );
		sql.append( "    ) " );
		sql.append( "  )" );

		// Finally commit the work to the server...

        java.sql.Statement stmt = null;
        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
	}

	//- upgradeData -------------------------------------------------------------
	/**
	 * This method upgrades the data in question from the old to the new format.
	 */
	public void upgradeData()
	  throws SQLException
	{
		// Get the entire set of record IDs for the timer definitions from the
		//  old data table...

		Long[] dataIds = getOldDataIds();

		// Next we traverse the IDs found and extract the data from the old table,
		//  upgrade it into the new format, and write it back to the main datastore...

		for (int i=0; i<dataIds.length; i++)
		{
			// Extract the old format data from the store...

			ServerTimerDefinitionStruct serverTimerDef = getData_OldFormat(dataIds[i].longValue());

			// Create the new format data from the old one...

			createData_NewFormat( serverTimerDef );
		}
	}

	//- getOldDataIds ------------------------------------------------------
	/**
	 * This gets the list of key values for the timer definitions in the work table.
	 */
	private Long[] getOldDataIds()
	  throws SQLException
	{
        StringBuffer sql = new StringBuffer(512);

        // Ascending key order fixes the order in which rows are rewritten. An empty old table
        // yields an empty array, and upgradeData then writes nothing.
        sql.append( "SELECT timerId FROM " );
        sql.append(tempTable);
        sql.append( " ORDER BY timerId ASC");

		Vector vids = new Vector();

        java.sql.Statement stmt = null;
        java.sql.ResultSet rs = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql.toString());
            while (rs.next()) {
                Long id = new Long(rs.getLong("timerId"));
                vids.add(id);
            }
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
		Long[] timerIds = new Long[vids.size()];
		vids.copyInto(timerIds);
		return timerIds;
	}

	//- getData_OldFormat ---------------------------------------------------
	/**
	 * This method gets an old format timer definition from the work table.
	 */
	private ServerTimerDefinitionStruct getData_OldFormat( long timerId )
	  throws SQLException
	{
        java.sql.Statement          stmt    = null;
        java.sql.ResultSet          rs      = null;

        if (DebugLog.TRACE_INF) dLog.prn("getData_OldFormat(" + timerId + ")");

		// First initialise the output object, then construct the SQL query needed
		//  to retrieve a single (known) object from the internal work table...

        ServerTimerDefinitionStruct stds = new ServerTimerDefinitionStruct();
        StringBuffer                sqlString;

		// Then we retrieve the data (providing they exist)...

		try {
			// Next we build the query based on the timer ID (the primary key of the
			//  work table). In the table no foreign key BLOBs exist so we do the deed
			//  in one pass...
	
			sqlString = new StringBuffer("SELECT * FROM ");
			sqlString.append(tempTable);
			// timerId is a long, so it is appended as a plain number without quoting.
			sqlString.append(" WHERE timerId = ");
			sqlString.append(timerId);
	
			// With the SQL constructed the only thing remaining is to fetch the data...
	
            stmt = this.connection.createStatement();
            rs = stmt.executeQuery(sqlString.toString());
			// The key comes from getOldDataIds on this same table and is its primary key, so at
			// most one row matches.
			while (rs.next()) {
				stds.timerDefinitionId  = rs.getLong("timerId");
				stds.serverId           = rs.getLong("serverId");
				stds.label              = rs.getString("label");
				stds.description        = rs.getString("description");
	
				// The timer data column may be null; an empty string is stored instead...
	
				stds.timerData = rs.getString("timerData");
				// timerData is never null after this, which createData_NewFormat relies on when it
				// calls length().
				if (stds.timerData == null) {
					stds.timerData = new String("");
				}
			}
		}
		finally {
			if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
		}

		// Finally - return the data or an empty object (depending on what has been
		//  found)...

		return stds;
	}

	//- createData_NewFormat -------------------------------------------------------------
	/**
	 * This method converts the data from the old to the new format.
	 */
	private void createData_NewFormat(ServerTimerDefinitionStruct serverTimerDef)
	  throws SQLException
	{
        if (DebugLog.TRACE_INF) dLog.prn("createData_NewFormat(" + serverTimerDef.timerDefinitionId + ")");

		// Build the opaque data according to the new format, i.e. a serialised
		//  hash table with the old field values (empty strings instead of missing values)...

		Hashtable hashtableIn = new Hashtable();

        // Null and empty descriptions both become "", so the hashtable always holds both keys.
        if (serverTimerDef.description != null && serverTimerDef.description.length() > 0) {
			hashtableIn.put("description", serverTimerDef.description);
		} else {
			hashtableIn.put("description", new String(""));
		}
		
		if (serverTimerDef.timerData.length() > 0) {
			hashtableIn.put("timerData", serverTimerDef.timerData);
		} else {
			hashtableIn.put("timerData", new String(""));
		}
				
		// Finally commit the work to the server...

        java.sql.CallableStatement stmt = null;
        try {
            stmt = connection.prepareCall("{call createServerTimerDefinition(?, ?, ?, ?)}");
            // The description and the timer data have no columns of their own in the new table.
            // They travel only inside this serialised hashtable.
            stmt.setBytes(4, DbUpgrade.hashtableToBytes(hashtableIn));
            stmt.setLong(1, serverTimerDef.timerDefinitionId);
            stmt.setLong(2, serverTimerDef.serverId);
            stmt.setString(3, serverTimerDef.label);
            stmt.executeUpdate();
        }
        catch (java.io.IOException e) {
            dLog.prn(e);
            // Only SQLException leaves this method. The IOException is logged, and only its
            // message is kept.
            throw new SQLException(e.getMessage());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
	}

	//- dropTempTable ---------------------------------------------------------------------
	/**
	 * This method drops the temporary table needed during the upgrade work.
	 */
	public void dropTempTable()
	  throws SQLException
	{
		// First construct the SQL needed to drop the temporary table...

        StringBuffer sql = new StringBuffer(512);

        sql.append( "DROP TABLE ");
        sql.append(tempTable);

		// Then execute the work to the server...

        java.sql.Statement stmt = null;
        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
	}

	//- dropProcedures --------------------------------------------------------------------
	/**
	 * This method drops existing procedures.
	 */
	public void dropProcedures()
	  throws SQLException
	{
        StringBuffer sql = new StringBuffer(512);
        java.sql.Statement stmt = null;
        
        try {
            // Both drops share one Statement. If the first drop fails, the second is never
            // attempted.
            sql.append("drop procedure createServerTimerDefinition");
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
            
            sql = new StringBuffer(512);            
            sql.append("drop procedure updateServerTimerDefinition");
            stmt.execute(sql.toString());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }				
	}
	
	//- upgradeProcedures --------------------------------------------------------------------
	/**
	 * This method upgrades existing procedures.
	 */
	public void upgradeProcedures()
	  throws SQLException
	{
        StringBuffer sql = new StringBuffer(512);
        java.sql.Statement stmt = null;
        
        try {
            sql.append("CREATE procedure createServerTimerDefinition( ");
    		sql.append("    @timerId udId, @serverId udId, @label udnLabel, @data udObject) ");
    		sql.append(" As  ");
    		// There is no column list, so the values are matched by position to timerId, serverId,
    		// label and data as laid out in createNewTable. That column order must stay in step.
    		sql.append("    INSERT into ServerTimerDefinition values ( ");
    		sql.append("    @timerId, @serverId, @label, @data)");
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
            
            sql = new StringBuffer(512);            
            sql.append("CREATE procedure updateServerTimerDefinition( ");
            sql.append("    @timerId udId, @serverId udId, @label udnLabel, @data udObject) ");
            sql.append(" As  ");
            // Every non-key column is overwritten, so callers must pass the full row, not just the
            // changed fields.
            sql.append("    update ServerTimerDefinition set ");
            sql.append("        serverId = @serverId, ");
            sql.append("        label = @label, ");
            sql.append("        data = @data ");
            sql.append("    where timerId = @timerId");
            stmt.execute(sql.toString());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }				
	}
	
	/**
	 * This name is shared by createTempTable, backupOldData, the readers and dropTempTable.
	 */
	private final String tempTable = "ServerTimerDefinition_tmp";

	private Connection connection = null;
	private DebugLog dLog = null;
}
