/*
 * Reads and writes one binary payload per activity instance in the ActivityDataSet table: insert,
 * update, fetch, delete by activity instance, and delete by process instance. Each method looks up
 * its PreparedStatement in the cache of the shared DbConnectionImpl. The key is the class name
 * plus the method name, and the statement is prepared on the JDBC connection only on a miss. Later
 * calls reuse that statement and must rebind every parameter. Blob reads and writes go through
 * DbUtilities. get, create and deleteForProcessInstance log failures and rethrow them as
 * SQLException.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbActivityDataSet {
	public DebugLog dLog = new  DebugLog("DBActivityDataSet");
	
	private String sqlString;

//DbActivityDataSet setup
	private Connection _connection;
	private DbConnectionImpl _dbConn;

	// DataSetInstance (member)
	private DataSetInstanceStruct dataSet;

	
	
	
	/**
	 * Delete the dataSet
	 * @param activityInstId  Contains the ID of the activity instance whose data is deleted
	 * @exception SQLException 
	 */
	public void delete(long activityInstId) throws SQLException
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("delete("+activityInstId+")");

		// The class name is joined directly to the method name, as in
		// com.belnonex.iflow.dbadapter.impl.DbActivityDataSetdelete, keeping it apart from this
		// class's other keys.
		String stmtLabel = getClass().getName() + "delete";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
			StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityDataSet ");
			sqlString.append("WHERE activityInstanceId = ?");

			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
			
		}

		
		// Bound on every call because the cached statement may still hold the previous call's
		// value; there is no try block here, so a failure propagates without being logged.
		stmt.setLong(1,activityInstId);
		stmt.executeUpdate();
	}

	/**
	 * Constructs a new DbActivityDataSet
	 * @param connection the initialized JDBC connection, DbConnectionImpl
	 */
	public DbActivityDataSet(Connection connection,DbConnectionImpl dbConn)
	{
		_connection = connection;
		_dbConn = dbConn;
		
	}

	
	/**
	 * get the dataSet of a specific activity instance ID
	 * @param activityInstId  Contains the ID of the dataSet be collected
	 * @return the dataSet
	 * @exception SQLException 
	 */	
	 public DataSetInstanceStruct get(long activityInstId) throws java.sql.SQLException
	 {
         // Created before the query so a lookup with no matching row still returns an object, one
         // whose fields this method never sets.
         DataSetInstanceStruct dataSet = new DataSetInstanceStruct();
	     ResultSet rs = null;
	     if (DebugLog.TRACE_INF)
	        dLog.prn("get("+activityInstId+")");
	     try
	     {
			 	String stmtLabel = getClass().getName() + "get";
		        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		        if (stmt == null)
				{
			           StringBuffer sqlString = new StringBuffer("SELECT longRaw FROM ActivityDataSet ");
			           sqlString.append("WHERE activityInstanceId = ?");

			           stmt = _connection.prepareStatement(sqlString.toString());
					_dbConn.putCache(stmtLabel, stmt, sqlString);
					
	             }

	         stmt.setLong(1, activityInstId);
	         rs = stmt.executeQuery();

		         // If several rows share the ID, each overwrites the fields and the last row read
		         // wins; the ID is copied only when at least one row exists.
		         while (rs.next())
		         {
		             dataSet.value = DbUtilities.getBlobValue(stmt, rs, "longRaw");
		             dataSet.instanceId = activityInstId;
		         }

	     }
	     catch (Exception e)
	     {
	         // A non-SQL failure is wrapped using its toString() text, while a SQLException is
	         // logged and rethrown unchanged, keeping its SQL state and error code.
	         SQLException sof = new SQLException(e.toString());
	         dLog.prn(0,"get: " + sof);
	         if (e instanceof SQLException)
	             throw (SQLException) e;
	         else
	             throw sof;
	     }
	     finally
	     {
	         if (rs != null)
	         {
	             // Runs on success and failure alike; a close error is swallowed so it cannot
	             // replace the returned result or the original exception.
	             try { rs.close(); } catch (SQLException ignore) { }
	         }
	     }

		 return dataSet;
	    }
	
	
	 

		/**
		 * Delete the dataSet with a process instance ID
		 * @param processInstId  Contains the ID of the process instance whose data is deleted
		 * @exception SQLException 
		 */
		public void deleteForProcessInstance(long processInstId) throws SQLException
		{
			if (DebugLog.TRACE_INF)
				dLog.prn("deleteForProcessInstance("+processInstId+")");
			try
			{
				String stmtLabel = getClass().getName() + "deleteForProcessInstance";
				PreparedStatement stmt = _dbConn.getCache(stmtLabel);
				if (stmt == null)
				{
					StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityDataSet ");
					// The subquery collects every activity instance of the process from
					// ActivityInstance, so all their data sets go in one statement; a process with
					// no instances deletes nothing.
					sqlString.append("WHERE activityInstanceId IN (SELECT activityInstanceId FROM ActivityInstance WHERE processInstanceId = ?)");
					stmt = _connection.prepareStatement(sqlString.toString());
					_dbConn.putCache(stmtLabel, stmt, sqlString);
				}

				
				stmt.setLong(1,processInstId);
				stmt.executeUpdate();
			}
		     catch (Exception e)
		     {
		         SQLException sof = new SQLException(e.toString());
		         dLog.prn(0,"deleteForProcessInstance: " + sof);
		         if (e instanceof SQLException)
		             throw (SQLException) e;
		         else
		             throw sof;
		     }

		}


		/**
		 * Creates DataSet
		 * @param dataSet
		 * @exception SQLException 
		 */
		public void create(DataSetInstanceStruct dataSet) throws SQLException
		{
			int i = 1;

			if (DebugLog.TRACE_INF)
				dLog.prn("create(dataSet)");

		     try
		     {
					String stmtLabel =  getClass().getName() + "create" ;
					PreparedStatement stmt = _dbConn.getCache(stmtLabel);
					

					
					if (stmt == null)
					{
				           StringBuffer sqlString = new StringBuffer("INSERT INTO ActivityDataSet ");
						sqlString.append(" (activityInstanceId, longRaw) ");
						sqlString.append(" values(?, ?) ");	

						stmt = _connection.prepareStatement(sqlString.toString());
						_dbConn.putCache(stmtLabel, stmt, sqlString);
				     }

					 // Parameter order must follow the column list: i is 1 for activityInstanceId,
					 // then 2 for the longRaw blob.
					 stmt.setLong(i++, dataSet.instanceId);
					DbUtilities.setBlobValue(stmt,i++, dataSet.value);
					stmt.executeUpdate();
				}
			    catch (Exception e)
			    {
			        SQLException sof = new SQLException(e.toString());
			        dLog.prn(0,"create: " + sof);
			        if (e instanceof SQLException)
			            throw (SQLException) e;
			        else
			            throw sof;
			    }
		
	  }


		/**
		 * Updates DataSet
		 * @param dataSet
		 * @exception SQLException
		 */
		public void update(DataSetInstanceStruct dataSet) throws SQLException
		{
			int i = 1;
		
			if (DebugLog.TRACE_INF)
				dLog.prn("update(dataSet)");

			String stmtLabel =  getClass().getName() + "update" ;
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null)
			{
		           StringBuffer sqlString = new StringBuffer("UPDATE ActivityDataSet SET ");
			
					sqlString.append(" longRaw = ? WHERE activityInstanceId = ?");
				
				 
					stmt = _connection.prepareStatement(sqlString.toString());
					_dbConn.putCache(stmtLabel, stmt, sqlString);
					  
			}
			
				// Here the blob is parameter 1 and the ID parameter 2, matching SET longRaw = ?
				// WHERE activityInstanceId = ?; if no row has the ID, nothing changes and no error
				// is raised.
				DbUtilities.setBlobValue(stmt, i++, dataSet.value);
				stmt.setLong(i++, dataSet.instanceId);
				stmt.executeUpdate();
		 }


				
}
