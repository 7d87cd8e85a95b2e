package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProfileElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.UserProfileStruct;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class upgrades the UserProfile table and its stored procedures
 *   in the database.
 */
public class DbUpgradeUserProfile {
	
	/**
	 * Do the upgrade work of the UserProfile table.
	 */
	public static synchronized void upgrade( Connection conn )
	  throws SQLException
	{
		// Declare and define the upgrade object on which all work is carried out...
		DbUpgradeUserProfile db = new DbUpgradeUserProfile( conn );
		// Need to know how much is stored in the table as
		// different actions are required, depending on whether
		// table is empty or not:-
		int rowCount = db.countDataRows();
		// An empty table has nothing to preserve. The work table, the backup and the data
		// conversion are skipped, and only the schema is replaced.
		if (rowCount > 0) {        // old data to be preserved
			db.createTempTable();	   // Create and initialise the work table...
			
			db.backupOldData();			   // Backup the current contents of the data tables...
									   // Drop and recreate the required tables...
			db.dropOldTable();			   // Drop the old table...
			db.createNewTable();		   // and create a new one...
									   // Besides creating tables any schema changes (table alterations, procedural
									   //  changes, and so on) should also be performed here...
			db.upgradeProcedures();	   // Update procedures of the entity...
			
	        // Next do whatever operation we have to do to upgrade the data...
			db.upgradeData();			   // Data upgrading...
			db.dropTempTable();			   // Cleanup once the data and procedural changes are carried out
		}
		else {                      // nothing to preserve (simpler)
			db.dropOldTable();            // Drop the old table...
			db.createNewTable();          // and create a new one...
			db.upgradeProcedures();	      // Update procedures of the entity...
		}
	}
	/**
	 * Count number of rows currently in the database.
	 */ 
	public int countDataRows() throws SQLException {
        java.sql.Statement   stmt = null;
        java.sql.ResultSet   rs = null;
        int count = 0;

        try {
            stmt = connection.createStatement();
            // count(*) returns a single row. If none came back, 0 is reported and upgrade takes
            // the empty-table path.
            rs = stmt.executeQuery("SELECT count(*) FROM " + tableName);
            if (rs.next()) {
                count = rs.getInt(1);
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
        return count;
	}
	/**
	 * DbUpgradeUserProfile constructor
	 */
	public DbUpgradeUserProfile( Connection conn ) {
		super();
		dLog = new DebugLog("DbUpgradeUserProfile");
		connection = conn;
	}

	//- createTempTable -----------------------------------------------------------
	/**
	 * This method creates the temporary table needed during the upgrade work.
	 */
	public void createTempTable()	throws SQLException
	{
		// First construct the SQL needed to create a table in the temporary file area...

        StringBuffer sql = new StringBuffer(512);

        sql.append( "CREATE TABLE " );
        sql.append(tempTable);
        sql.append("  ( ");
        // In the old layout the key uses udnDescriptionOld and the data column is named profile.
        // The new table switches to udnUsername and userProfile.
        sql.append("    [userProfileId]     [udnDescriptionOld] NOT NULL , ");			// PK
        sql.append("    [profile]           [image] NULL , ");	// User profile details
        sql.append("    PRIMARY KEY  CLUSTERED  ");
        sql.append("    ( ");
        sql.append("    [userProfileId] ");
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
	public void backupOldData() throws SQLException
	{
		// First construct the SQL needed to store the data in the temporary area...

        StringBuffer sql = new StringBuffer(512);

		sql.append( "INSERT INTO " );
		sql.append(tempTable);
		sql.append("  ( ");
		// Column lists are given on both sides, and the work table keeps the old column name
		// profile.
		sql.append( "    userProfileId, profile ");
		sql.append( "  ) ");
		sql.append( " SELECT " );
		sql.append( "    userProfileId, profile ");
		sql.append( " FROM  ");
		sql.append( "    " + tableName);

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
	 * This method drops the current database table.
	 */
	public void dropOldTable() throws SQLException
	{
		// First construct the SQL needed to drop the old table...

        StringBuffer sql = new StringBuffer(512);

        // When the table was not empty, the old rows exist only in the work table after this.
        sql.append( "DROP TABLE " + tableName );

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
	 * This method creates the new format table.
	 */
	public void createNewTable() throws SQLException
	{
		// First construct the SQL needed to create a table...

        StringBuffer sql = new StringBuffer(512);

		sql.append( "CREATE TABLE [dbo].[" + tableName + "] " );
		sql.append( "  ( " );
		sql.append( "    [userProfileId]         [udnUsername]   NOT NULL , " );	// PK
		sql.append( "    [userProfile]           [udObject]      NULL , " );		// User profile details
		sql.append( "    PRIMARY KEY  CLUSTERED " );
		sql.append( "    ( " );
		sql.append( "        [userProfileId] " );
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
	public void upgradeData() throws SQLException
	{
		// Get the entire set of record IDS for the data set from the old data table...

		String[] dataIds = getOldDataIds();

		// Next we traverse the IDs found and extract the data from the old table,
		//  upgrade it into the new format, and write it back to the main datastore...

		for (int i=0; i<dataIds.length; i++)
		{
			// Extract the old format data from the store...
			UserProfileStruct data = getData_OldFormat( dataIds[i] );
			// If no old data exists the upgrading of this object should be skipped
			if (data != null)
			{
				// Create the new format data from the old one...
				createData_NewFormat( data );
			}
		}
	}

	//- getOldDataIds --------------------------------------------------------------------
	/**
	 * This gets the list of key values for the data sets in the work table.
	 */
	private String[] getOldDataIds() throws SQLException
	{
        StringBuffer sql = new StringBuffer(512);

		// Keys are read back in ascending order. An empty result gives an empty array, so
		// upgradeData writes nothing.
		sql.append( "SELECT userProfileId FROM " );
		sql.append(tempTable);
		sql.append( " ORDER BY userProfileId ASC");

		Vector vids = new Vector();

        java.sql.Statement       stmt = null;
        java.sql.ResultSet       rs = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql.toString());
            while (rs.next()) {
                String id = rs.getString("userProfileId");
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
		String[] ids = new String[vids.size()];
		vids.copyInto(ids);
		return ids;
	}

	//- getData_OldFormat -------------------------------------------------------------------
	/**
	 * This method gets an old format data from the data store. A key made of two or more
	 *   comma separated tokens is looked up by the pin number it contains.
	 */
	private UserProfileStruct getData_OldFormat(String userProfileId) throws SQLException
	{
		java.sql.Statement       stmt = null;
		java.sql.ResultSet       rs = null;
		
		if (DebugLog.TRACE_INF)
		{
			dLog.prn("get(" + userProfileId + ")");
		}
		// Retrieve the actual data object from the "BLOB" column...

		byte[]      userProfileTemp = null;
		UserProfileStruct userProfile = new UserProfileStruct();
		StringBuffer sqlString = new StringBuffer();
		String userId = "";
		String pinNumber = "";
		String smsAddress = "";

		try {
			/*
			 * A key with two or more comma separated tokens holds an SMS address and a pin
			 * number; all records are then searched for a profile with a matching pin.
			 * Otherwise the key is looked up directly.
			 */
			StringTokenizer st = new StringTokenizer(userProfileId, ",");
			// Only the token count decides which lookup is used. For example, "a,b" gives two
			// tokens and "abc" gives one.
			int countTokens = st.countTokens();
			
			if (countTokens >= 2 )
			{
				// smsAddress comes before pinNumber in the key
				while (st.hasMoreTokens())
				{
					// Tokens are taken in pairs, so the last pair wins: "a,b,c,d" leaves
					// smsAddress "c" and pinNumber "d". With an odd count of three or more, the
					// second nextToken of the last pass throws NoSuchElementException, which the
					// catch below turns into an SQLException.
					smsAddress = st.nextToken();
					pinNumber = st.nextToken();
				}
				// There is no WHERE clause. The match is made on the pin inside each serialised
				// profile, so every row of the work table is read.
				sqlString.append( "SELECT userProfileId, profile FROM " );
				sqlString.append(tempTable);
			}
			else
			{
				sqlString.append( "SELECT profile FROM " );
				sqlString.append(tempTable);

				sqlString.append(" WHERE userProfileId = ?");
			}

			if (countTokens >= 2 )
			{
				stmt = this.connection.createStatement();

				rs = stmt.executeQuery(sqlString.toString());
			}
			else
			{
				// The key is bound as a parameter rather than spliced into the SQL. Assigning it
				// to stmt lets the finally block close it.
				java.sql.PreparedStatement pstmt = this.connection.prepareStatement(sqlString.toString());
				stmt = pstmt;
				pstmt.setString(1, userProfileId);

				rs = pstmt.executeQuery();
			}

			ByteArrayInputStream bais = null;
			boolean foundRecord = false;

			Hashtable fieldValues = new Hashtable();
			ObjectInputStream ois = null;

			if (countTokens >= 2 )
			{
				while (rs.next())
				{
					// The profile is stored as serialised raw data, so it is read as a byte array
					userProfileTemp = rs.getBytes("profile");
					if (userProfileTemp == null)
					{
						continue;
					}
					bais = new ByteArrayInputStream(userProfileTemp);

					ois = new ObjectInputStream(bais);

					// First read data into the hash table...

					fieldValues = (Hashtable)ois.readObject();

					Enumeration enumeration = null;

					/* Now we need to look through the data to see if we have a valid pin number
					 * matching the one in the key.
					 */
					Object pinObj = fieldValues.get("pin");
					String pin = "";
					if (pinObj != null)
					{
						pin = (String)pinObj;
						// The first row in result order whose "pin" equals the key's pin wins.
						// That row's own userProfileId, not the comma key, becomes the new key and
						// is also stored as the field "uid".
						if(pin.equals(pinNumber))
						{	// End Up with the first valid result
							foundRecord = true;
							userId = rs.getString(1);
							fieldValues.put("uid",userId);
							break;
						}
					}
				}
			}
			else
			{
				while (rs.next())
				{
					userProfileTemp = rs.getBytes("profile");
					if (userProfileTemp != null)
					{
						bais = new ByteArrayInputStream(userProfileTemp);
					}
					foundRecord = true;
				}
			}
			/**
			 * If it is not found then it does not exist
			 */
			if(!foundRecord)
			{
				// A null result makes upgradeData skip this key, so no row is written for it.
				return null;
			}

			if (countTokens >= 2 )
			{
				userProfile.userProfileId = userId;
			}
			else
			{
				userProfile.userProfileId = userProfileId;
			}

			int size = -1;
			if (countTokens >= 2 )
			{
				// In the pin path the hashtable was already read inside the loop. Only the direct
				// path still has to deserialise it.
				size = fieldValues.size();
			}
			else
			{
				if (bais != null)
				{
					ois = new ObjectInputStream(bais);
					fieldValues = (Hashtable)ois.readObject();
				}
				size = fieldValues.size();
			}

			// There is one element per hashtable entry, filled in the hashtable's enumeration
			// order, which is unspecified.
			ProfileElementStruct nameValueArray[] = new ProfileElementStruct[size];
			for (int i=0;i<size;i++){
				nameValueArray[i] = new ProfileElementStruct();
			}

			Enumeration keys = fieldValues.keys();

			for (int i=0; i<size; i++){
				if(keys.hasMoreElements()){
					nameValueArray[i].fieldName = (String)keys.nextElement();
					// A value that is not a String throws ClassCastException here, and the catch
					// below turns it into an SQLException.
					nameValueArray[i].value = (String)fieldValues.get(nameValueArray[i].fieldName);
				}
			}

			userProfile.profile = nameValueArray;

			if (bais != null) bais.close();
			if (ois != null) ois.close();


			if (userProfile.profile == null)
			{
				userProfile.profile = new ProfileElementStruct[0];
			}
		}catch(Exception e){
			// SQLException passes through unchanged. Any other failure, whether in deserialising,
			// casting or tokenising, is logged and rethrown as an SQLException carrying only its
			// message.
			if(e instanceof SQLException)
			{
				throw (SQLException)e;
			}
			dLog.prn(e);
			throw new SQLException(e.getMessage());
		}finally{
			if (rs	!= null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}

		return userProfile;
	}


	//- createData_NewFormat -------------------------------------------------------------
	/**
	 * This method converts the data from the old to the new format.
	 */
	private void createData_NewFormat(UserProfileStruct userProfile)
	  throws SQLException
	{
        if (DebugLog.TRACE_INF) dLog.prn("createData_NewFormat(" + userProfile.userProfileId + ")");

		// Create db format and stream it out
		Hashtable<String, String> htbl = new Hashtable<String, String>();
        String                    name = null;

		for (int i=0; i<userProfile.profile.length; i++) {
			// If a field name repeats, the last value is kept.
			htbl.put(userProfile.profile[i].fieldName, userProfile.profile[i].value);
        }

    	java.sql.CallableStatement	stmt  = null;
    	java.io.ByteArrayOutputStream baos = null;
    	java.io.ObjectOutputStream    oos = null;
       	try {
            stmt = connection.prepareCall("{call createUserProfile(?,?)}");
            
            stmt.setString(1, userProfile.userProfileId);
            // An empty profile is stored as SQL NULL rather than as a serialised empty hashtable.
            if (userProfile.profile.length > 0) {
            	baos = new java.io.ByteArrayOutputStream();
            	oos = new java.io.ObjectOutputStream(baos); 
            	oos.writeObject(htbl);
                stmt.setBytes(2, baos.toByteArray());
            }
            else {
                stmt.setNull(2, java.sql.Types.LONGVARBINARY);
            }
            stmt.executeUpdate();
        }
        catch (java.io.IOException e) {
            dLog.prn(e);
            throw new SQLException(e.getMessage());
        }
        finally {
            if (baos != null) {
            	try {
					baos.close();
				}
            	catch (java.io.IOException ioe) {
            		dLog.prn(ioe);
				}
            }
        	if (oos != null) {
           		try {
					oos.close();
				}
        		catch (java.io.IOException ioe) {
               		dLog.prn(ioe);
				}
            }
        	if (stmt != null) {
                stmt.close();
        	}
        }
		
	}

	//- dropTempTable --------------------------------------------------------------------
	/**
	 * This method drops the temporary table needed during the upgrade work.
	 */
	public void dropTempTable()	throws SQLException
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
            sql.append("CREATE procedure createUserProfile( ");
            sql.append("    @userProfileId udnUsername, @userProfile udObject) ");
            sql.append(" As  ");
            // There is no column list, so values go in by position. createNewTable must keep
            // userProfileId first and userProfile second.
            sql.append("    INSERT into userProfile values ( ");
            sql.append("    @userProfileId, @userProfile)");
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
            
            sql = new StringBuffer(512);            
            sql.append("CREATE procedure updateUserProfile( ");
            sql.append("    @userProfileId udnUsername, @userProfile udObject) ");
            sql.append(" As  ");
            // Only the profile column is replaced. The key selects the row and is never changed.
            sql.append("    update userProfile set ");
            sql.append("        userProfile = @userProfile ");
            sql.append("    where ");
            sql.append("        userProfileId = @userProfileId ");
            stmt.execute(sql.toString());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }				
	}
	/**
	 * This name is shared by createTempTable, backupOldData, the readers and dropTempTable. A
	 * leftover table of this name from an earlier run makes createTempTable fail.
	 */
	private final String tempTable = "UserProfile_tmp";
	private static final String tableName = "UserProfile";
	
	private Connection connection = null;
	private DebugLog dLog = null;
}
