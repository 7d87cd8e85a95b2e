/*
 * Keeps the element list of an activity definition's data set in ActivityDataSetDefinition, one
 * row per element with its name and integer type. get rebuilds a DataSetDefinitionStruct from
 * those rows and gives each element a default value string chosen by its type. create adds one row
 * per element. update, given at least one element, deletes the definition's rows and inserts the
 * new ones. Every method fetches or prepares its PreparedStatement through the cache of the shared
 * DbConnectionImpl, keyed by class and method name, and rebinds all parameters on each call.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class DbActivityDataSetDefinition {
	public DebugLog dLog = new  DebugLog("DBActivityDataSetDefinition");
	
	private String sqlString;

//DbActivityDataSetDefinition setup
	private Connection _connection;
	private DbConnectionImpl _dbConn;

	// DataSetDefinition (member)
	private DataSetDefinitionStruct dataSet;
    /**
     * Overwritten by both get and create; each get builds a fresh array and hands it to the struct
     * it returns, so a later call replaces the field but not an array a caller already holds.
     */
    private DataSetDefinitionElementStruct[] elements;
	// DataSetInstance (member)
	public DataSetInstanceStruct DataSetInstanceStruct;

	/**
	 * Delete the DataSetDefinition from a specific ID
	 * @param activityDefId  Contains the ID of the DataSetDefinition be deleted
	 * @exception SQLException 
	 */
	public void delete(long activityDefId) throws SQLException
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("delete("+activityDefId+")");

		// Removes every row of the definition in one statement; an ID with no rows deletes nothing
		// and raises no error. update relies on this to clear old elements.
		String stmtLabel = getClass().getName() + "delete";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null)
		{
			StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityDataSetDefinition ");
			sqlString.append("WHERE activityDefinitionId = ?");

			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
			
		}

		
		stmt.setLong(1,activityDefId);
		stmt.executeUpdate();
	}

	/**
	 * Delete the rows of the given table for a specific activity definition ID
	 * @param definition  the name of the table to delete from
	 * @param id  Contains the activity definition ID of the rows be deleted
	 * @exception SQLException 
	 */
	public void deleteFor(String definition,long id) throws SQLException
	{
		if (DebugLog.TRACE_INF)
			dLog.prn("deleteFor(definition, " +id+")");
		try
		{
			// The table name is part of the key, so each table gets its own cached statement. With
			// the method name alone, the statement prepared for the first table would be reused
			// for every later one.
			String stmtLabel = getClass().getName() + "deleteFor" + definition;
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			if (stmt == null)
			{
		           StringBuffer sqlString = new StringBuffer("DELETE FROM ");
			
				// Appended as SQL text rather than bound, since a placeholder cannot stand for a
				// table name; the named table must have an activityDefinitionId column.
				sqlString.append(definition);
				sqlString.append(" WHERE activityDefinitionId = ?");
			
				stmt = _connection.prepareStatement(sqlString.toString());
				_dbConn.putCache(stmtLabel, stmt, sqlString);
			}
			
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
	     catch (Exception e)
	     {
	         SQLException sof = new SQLException(e.toString());
	         dLog.prn(0,"deleteFor: " + sof);
	         if (e instanceof SQLException)
	             throw (SQLException) e;
	         else
	             throw sof;
	     }	    
	}

	/**
	 * Constructs a new DbActivityDataSetDefinition
	 * @param connection the initialized JDBC connection, DbConnectionImpl
	 */
	public DbActivityDataSetDefinition(Connection connection,DbConnectionImpl dbConn)
	{
		_connection = connection;
		_dbConn = dbConn;
		
	}

	
	/**
	 * get the DataSetDefinition of a specific ID
	 * @param activityDefId  Contains the ID of the DataSetDefinition be collected
	 * @return the DataSetDefinition
	 * @exception SQLException 
	 */	
	 public DataSetDefinitionStruct get(long activityDefId) throws java.sql.SQLException
	 {
         DataSetDefinitionStruct dataSetDef = new DataSetDefinitionStruct();
	     ResultSet rs = null;
         // Rows are gathered here first because their count is unknown until the result set is
         // exhausted; the array is sized from this Vector afterwards.
         Vector dataList = new Vector();
         if (DebugLog.TRACE_INF)
             dLog.prn("get("+activityDefId+")");
	     try
	     {
		        String stmtLabel = getClass().getName() + "get";
		        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		        if (stmt == null)
				{
			           StringBuffer sqlString = new StringBuffer("SELECT name, type FROM ActivityDataSetDefinition ");
			           sqlString.append("WHERE activityDefinitionId = ?");

			           stmt = _connection.prepareStatement(sqlString.toString());
					_dbConn.putCache(stmtLabel, stmt, sqlString);
					
	             }

	         stmt.setLong(1, activityDefId);
	         rs = stmt.executeQuery();

	         while (rs.next())
	         {
	        	 DataSetDefinitionElementStruct dsde =new DataSetDefinitionElementStruct();
	        	 
	        	 dsde.name = rs.getString("name");
	        	 dsde.type = rs.getInt("type");
	 			String anyValue = null;
	 			
				// default value for the element's type
				switch(dsde.type) {
					// Type codes 0 to 4 give the strings "false", "", "0", "0.0" (from 0f) and "0"
					// (from 0L); any other code leaves anyValue null, so that element's value is
					// null.
					case 0:
							anyValue=String.valueOf(false);
							break;
					case 1:
							anyValue="";
							break;
					case 2:
							anyValue=String.valueOf(0);
							break;
					case 3:
							anyValue=String.valueOf(0f);
							break;
					case 4:
							anyValue=String.valueOf(0L);
							break;
					default :
						break;
						
								                        
				}
	        	 
				dsde.value=anyValue;
				 
	        	 dataList.addElement(dsde);

	          }

	         // This close runs only when the loop finishes without an exception; there is no
	         // finally block in this method.
	         rs.close();

	          // Copies the Vector into an array in row order; with no rows the array has length 0
	          // rather than being null.
	          elements = new DataSetDefinitionElementStruct[dataList.size()];
              int j = 0;
              for(Enumeration e = dataList.elements(); e.hasMoreElements();)
	          {
	    	          elements[j] = (DataSetDefinitionElementStruct)e.nextElement();
	                  j++;
	          }

	          
	          // Set even when no rows were found, so an unknown definition ID yields a struct
	          // carrying that ID and an empty elements array.
	          dataSetDef.definitionId = activityDefId;
              dataSetDef.elements = elements;
	     }

	     catch (Exception e)
	     {
	         SQLException sof = new SQLException(e.toString());
	         dLog.prn(0,"get: " + sof);
	         if (e instanceof SQLException)
	             throw (SQLException) e;
	         else
	             throw sof;
	     }

		 return dataSetDef;
	    }
	
	 

		/**
		 * Delete the DataSetDefinitions of a specific process definition ID
		 * @param processDefId  Contains the ID of the process definition whose DataSetDefinitions are deleted
		 * @exception SQLException 
		 */
		public void deleteForProcessDefinition(long processDefId) throws SQLException
		{
			if (DebugLog.TRACE_INF)
				dLog.prn("deleteForProcessDefinition("+processDefId+")");
			try
			{
				String stmtLabel = getClass().getName() + "deleteForProcessDefinition";
				PreparedStatement stmt = _dbConn.getCache(stmtLabel);
				if (stmt == null)
				{
			           StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityDataSetDefinition ");
				
					// The subquery takes every activity definition of the process definition from
					// ActivityDefinition, removing all their element rows at once.
					sqlString.append("WHERE activityDefinitionId IN ( SELECT activityDefinitionId FROM ActivityDefinition WHERE processDefinitionId = ?)");
				
					stmt = _connection.prepareStatement(sqlString.toString());
					_dbConn.putCache(stmtLabel, stmt, sqlString);
					

				}
				
				stmt.setLong(1, processDefId);
				stmt.executeUpdate();
			}
		     catch (Exception e)
		     {
		         SQLException sof = new SQLException(e.toString());
		         dLog.prn(0,"deleteForProcessDefinition: " + sof);
		         if (e instanceof SQLException)
		             throw (SQLException) e;
		         else
		             throw sof;
		     }
		}


		/**
		 * Creates DataSetDefinition
		 * @param dataSetDef
		 * @exception SQLException 
		 */
		public void create(DataSetDefinitionStruct dataSetDef) throws SQLException
		{
			int i;
			int numOfElements;

			if (DebugLog.TRACE_INF)
				dLog.prn("create(dataSetDef)");
		     // Reading length on the next line requires dataSetDef.elements to be non-null, or a
		     // NullPointerException is thrown before any database call.
		     elements = dataSetDef.elements;
		     numOfElements = elements.length;

		     String stmtLabel =  getClass().getName() + "create" ;
			 PreparedStatement stmt = _dbConn.getCache(stmtLabel);
				

				
				if (stmt == null)
				{
			           StringBuffer sqlString = new StringBuffer("INSERT INTO ActivityDataSetDefinition ");
				
					sqlString.append(" (name, type, activityDefinitionId) ");
					sqlString.append(" values(?, ?, ?) ");	

					stmt = _connection.prepareStatement(sqlString.toString());
					_dbConn.putCache(stmtLabel, stmt, sqlString);
			     }
			 // The statement is prepared and cached even for an empty element list, which then
			 // inserts nothing.
			 if(numOfElements <= 0)
			 {
				 return;
			 }
	        for (i = 0; i < numOfElements; i++)
	        {
			    // All three parameters are rebound for each element before the statement goes to
			    // DbUtilities.executeBatchSQL; DbUtilities.clearBatchSQL runs once after the last
			    // element.
			    stmt.setString(1, elements[i].name);
			    stmt.setLong(2, elements[i].type);
			    stmt.setLong(3, dataSetDef.definitionId);
			    DbUtilities.executeBatchSQL(stmt,false);
        	}
	        
	        DbUtilities.clearBatchSQL(stmt,false);
	  	  }


		/**
		 * Updates DataSetDefinition
		 * @param dataSetDef
		 * @exception SQLException
		 */
		public void update(DataSetDefinitionStruct dataSetDef) throws SQLException
		{
		
		
			if (DebugLog.TRACE_INF)
				dLog.prn("update(dataSetDef)");

			String stmtLabel =  getClass().getName() + "update" ;
			PreparedStatement stmt = _dbConn.getCache(stmtLabel);
			// Same INSERT text as create but under its own key, so the two methods hold separate
			// cached statements.
			if (stmt == null)
			{
		           StringBuffer sqlString = new StringBuffer("INSERT INTO ActivityDataSetDefinition ");

					sqlString.append(" (name, type, activityDefinitionId) values(?, ?, ?) ");
				
				 
					stmt = _connection.prepareStatement(sqlString.toString());
					_dbConn.putCache(stmtLabel, stmt, sqlString);
					  
			}
			
			// An empty element list returns before delete runs, so the definition's stored rows
			// stay as they were.
			if(dataSetDef.elements.length <= 0)
			{
				return;
			}
			
			// Deleting first makes the inserts a full replacement: with elements a and b stored
			// and a new list holding only c, only c remains.
			delete(dataSetDef.definitionId);
			for(int i=0 ; i < dataSetDef.elements.length ; i++ )
			{
				DataSetDefinitionElementStruct dataSetElement = dataSetDef.elements[i];
				String dataElementName = dataSetElement.name;
				int dataElementType = dataSetElement.type;
				long dataSetDefId = dataSetDef.definitionId;
				
			stmt.setString(1, dataElementName);
			stmt.setLong(2, dataElementType);
			stmt.setLong(3, dataSetDefId);
			DbUtilities.executeBatchSQL(stmt,false);
			}
			DbUtilities.clearBatchSQL(stmt,false);
	}



				
}
