/*
 * Stores each user profile as one row of the UserProfile table, keyed by userProfileId, whose
 * userProfile column holds a Java-serialized Hashtable of profile field names to string values.
 * create and update build that Hashtable from the ProfileElementStruct array and serialize it into
 * the blob, or write SQL NULL for an empty profile. get reads the blob back and deserializes it
 * into a fresh array. Every method takes its prepared statement from the DbConnectionImpl cache
 * under a per-method label, preparing it on first use. delete and the single-id form of get match
 * ids case-insensitively by lower-casing both sides, while update matches the id exactly.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProfileElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.UserProfileStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DbUserProfile {

    public DebugLog dLog = new DebugLog("DbUserProfile");
    
    
    /**
     * Used only to prepare statements when the cache has none; _dbConn holds the cache.
     */
    public Connection _connection;
    private DbConnectionImpl _dbConn;


    /**
     * Deletes the rows whose lower-cased id equals the lower-cased argument. userProfileId must be
     * non-null.
     */
    public void delete(String userProfileId) throws SQLException {

        if (DebugLog.TRACE_INF)
            dLog.prn("delete(" + userProfileId + ")");
        
        
        String stmtLabel = this.getClass().getName() + "delete";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
        	StringBuffer sqlString = new StringBuffer("DELETE FROM UserProfile ");
        	sqlString.append("WHERE lower(userProfileId) = ?");
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }

        stmt.setString(1, userProfileId.toLowerCase());
        
        stmt.executeUpdate();
    }

    /**
     * Looks up a profile in one of two ways, chosen by how many comma-separated tokens
     * userProfileId has. With one token it reads the row with that id, compared in lower case.
     * With two or more it reads every row and returns the first whose stored "pin" entry equals
     * the second token of the last pair; for example, "addr,1234" searches for pin "1234". Returns
     * null when no row qualifies.
     */
    public UserProfileStruct get(String userProfileId) throws SQLException {

        if (DebugLog.TRACE_INF)
            dLog.prn("get(" + userProfileId + ")");
        
        StringTokenizer st = new StringTokenizer(userProfileId, ",");
        int countTokens = st.countTokens();
        
		// The boolean in the label keeps the two query shapes under separate cache entries, ending
		// in "gettrue" and "getfalse".
		String stmtLabel = this.getClass().getName() + "get" + (countTokens >= 2);
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer();
			if (countTokens >= 2)
				sqlString.append("SELECT userProfileId, userProfile FROM UserProfile ");
			else {
				sqlString.append("SELECT userProfile FROM UserProfile ");
				sqlString.append("WHERE lower(userProfileId) = ?");
			}
			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}

        // Only the single-id query has a placeholder, so only that one is bound.
        if (countTokens < 2)
            stmt.setString(1, userProfileId.toLowerCase());
        ResultSet rs = null;
        String userId="";
        String pinNumber="";
        String smsAddress="";
        
        
        if (countTokens>=2) {
        	rs = stmt.executeQuery();
	        // Tokens are read in pairs, address then pin, and only the last pair's values remain
	        // after the loop.
	        while (st.hasMoreTokens()) 
	        {
	        	smsAddress=st.nextToken();
	        	pinNumber=st.nextToken();
	        }
		} else {
			rs = stmt.executeQuery();
		}
		
        ByteArrayInputStream bais = null;
        
        boolean foundRecord = false;
        byte[] userProfileTemp = null;
        Hashtable fieldValues = new Hashtable();
        ObjectInputStream ois = null;

        // Rows arrive in whatever order the database returns them, since the query has no ORDER
        // BY, and the scan stops at the first pin match.
        if (countTokens>=2) {
	        while (rs.next()) 
	        {
	        	try
	            {
	        		userProfileTemp = DbUtilities.getBlobValue(stmt, rs, "userProfile");
	            }
	            
	            catch (Exception e) 
	            {
	                // Any failure is logged and rethrown. An SQLException is rethrown as it is;
	                // anything else is wrapped in a new SQLException carrying its text.
	                SQLException sof = new SQLException(e.toString());
	                dLog.prn(0, "get: " + sof);
	                if (e instanceof SQLException) throw (SQLException)e;
	                
	                throw sof;
	            }
	            
	            // Rows with a null blob have no pin and are skipped.
	            if (userProfileTemp == null)
	                continue;
	            bais = new ByteArrayInputStream(userProfileTemp);
	            
	            try 
	            {
	                ois = new ObjectInputStream(bais);
	                fieldValues = (Hashtable) ois.readObject();
	            } 
	            catch (Exception e) 
	            {
	                SQLException sof = new SQLException(e.toString());
	                dLog.prn(0, "get: " + sof);
	                if (e instanceof SQLException) throw (SQLException)e;
	                
	                throw sof;
	            }
	            
	            Enumeration enumeration = null;
	            
	            enumeration = fieldValues.keys();
	            
	            String pin = "";
	            while(enumeration.hasMoreElements())
	            {
	            	enumeration.nextElement();
	            }
	            
	            // fieldValues keeps the last deserialized map, so after a match it holds that
	            // row's fields, and the matching row's id is added under "uid".
	            Object pinObj = fieldValues.get("pin");
	            
	            if (pinObj != null)
	            {
	            	pin = (String) pinObj;
	            	
	            	if (pin.equals(pinNumber))
	            	{
		            	foundRecord = true;
		                // Column 1 is userProfileId, the first column of the SELECT list.
		                userId = rs.getString(1);
		                
		                fieldValues.put("uid",userId);
		                break;
	            	}
	            }
	            else
	            {
	            	if (DebugLog.TRACE_INF)
	            		dLog.prn("pin is not found = "  + pin);
	            }
	        }
        } else {
        			// Every returned row sets foundRecord, and bais ends up on the blob of the
        			// last row whose blob was non-null.
        			while (rs.next()) 
        	        {
        	        	foundRecord = true;
        	        	userProfileTemp = DbUtilities.getBlobValue(stmt, rs, "userProfile");

        	        	if (userProfileTemp != null)
        	        		bais = new ByteArrayInputStream(userProfileTemp);
        	        }
        			}
        rs.close();
        
        if (!foundRecord)
            return null;

        // In pin mode the returned id is the stored one. In single-id mode it is the argument as
        // given, not lower-cased.
        UserProfileStruct userProfile = new UserProfileStruct();
        if (countTokens>=2) {
        userProfile.userProfileId = userId;
        } else 
        userProfile.userProfileId = userProfileId;

        try {
        	int size=-1;
        	// In pin mode the map is already deserialized. A found row with a null blob leaves
        	// fieldValues empty, which gives a zero-length profile. In the remaining case the blob
        	// is deserialized here.
        	if (countTokens>=2 || bais == null)
        		size =fieldValues.size();
        	else {
                ois = new ObjectInputStream(bais);
                fieldValues = (Hashtable) ois.readObject();
            	size = fieldValues.size();
        	}
            ProfileElementStruct[] nameValueArray = new ProfileElementStruct[size];

            // Elements are created first so the fill loop can assign their fields. Pairs follow
            // the Hashtable's enumeration order, which is not sorted.
            for (int i = 0; i < size; i++) {
                nameValueArray[i] = new ProfileElementStruct();
            }
            Enumeration keys = fieldValues.keys();
            for (int i = 0; i < size && keys.hasMoreElements(); i++) {
                nameValueArray[i].fieldName = (String) keys.nextElement();
                // A non-String key or value throws ClassCastException, which the catch below turns
                // into an SQLException.
                nameValueArray[i].value = (String) fieldValues.get(nameValueArray[i].fieldName);
            }
            userProfile.profile = nameValueArray;

            // ois is non-null whenever bais is, because each path that sets bais before this point
            // also opens ois on it.
            if (bais != null) {
                bais.close();
                ois.close();
            }
        } catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "get: " + sof);
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw sof;
        }

        if (userProfile.profile == null) {
            userProfile.profile = new ProfileElementStruct[0];
        }

        return userProfile;
    }

    /**
     * Inserts a new row. userProfile.profile must be non-null. A duplicate fieldName keeps the
     * last value, and a null fieldName or value makes Hashtable.put throw NullPointerException.
     * The id is stored as given, while delete and get compare it in lower case.
     */
    public void create(UserProfileStruct userProfile) throws SQLException {

        if (DebugLog.TRACE_INF)
            dLog.prn("create(userProfile)");


        Hashtable htbl = new Hashtable();
        String name = null;
        for (int i = 0; i < userProfile.profile.length; i++) {
            htbl.put(userProfile.profile[i].fieldName, userProfile.profile[i].value);
        }
        
        String stmtLabel = this.getClass().getName() + "create";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
        	StringBuffer sqlString = new StringBuffer("INSERT INTO UserProfile ");
            sqlString.append(" (userProfileId, userProfile) ");
            sqlString.append(" VALUES (?, ?) ");
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        stmt.setString(1, userProfile.userProfileId);
        // An empty profile stores SQL NULL instead of a serialized empty map, and get then returns
        // a zero-length profile for that row.
        if (userProfile.profile.length > 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(htbl);
                byte[] ba = baos.toByteArray();
                DbUtilities.setBlobValue(stmt, 2, ba);
                baos.close();
                oos.close();
            } catch (Exception e) {
                SQLException sof = new SQLException(e.toString());
                dLog.prn(0, "create: " + sof);
                if (e instanceof SQLException)
                    throw (SQLException) e;
                throw sof;
            }
        } else {
            stmt.setNull(2, java.sql.Types.LONGVARBINARY);
        }

        stmt.executeUpdate();

    }



    /**
     * Replaces the blob of the row whose userProfileId equals the given id exactly. The Hashtable
     * rules are the same as in create, and an empty profile sets the column to NULL. No row is
     * inserted when the id matches nothing.
     */
    public void update(UserProfileStruct userProfile) throws SQLException {

        if (DebugLog.TRACE_INF)
            dLog.prn("update(userProfile)");

        Hashtable htbl = new Hashtable();
        String name = null;
        for (int i = 0; i < userProfile.profile.length; i++) {
            htbl.put(userProfile.profile[i].fieldName, userProfile.profile[i].value);
        }
        
        String stmtLabel = this.getClass().getName() + "update";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
        	StringBuffer sqlString = new StringBuffer("UPDATE UserProfile SET ");
            sqlString.append(" userProfile = ? WHERE userProfileId = ? ");
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }

        if (userProfile.profile.length > 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(htbl);
                byte[] ba = baos.toByteArray();
                DbUtilities.setBlobValue(stmt, 1, ba);
                baos.close();
                oos.close();
            } catch (Exception e) {
                SQLException sof = new SQLException(e.toString());
                dLog.prn(0, "update: " + sof);
                if (e instanceof SQLException)
                    throw (SQLException) e;
                throw sof;
            }
        } else {
            stmt.setNull(1, java.sql.Types.LONGVARBINARY);
        }
        // The id is bound last because its placeholder comes second, after the blob.
        stmt.setString(2, userProfile.userProfileId);

        stmt.executeUpdate();

    }


   

    public DbUserProfile(Connection connection, DbConnectionImpl dbConn) {

        _connection = connection;
        _dbConn = dbConn;
    }

}
