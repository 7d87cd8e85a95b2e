package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Access to the DataSetDefinitionValues table, keyed by process definition id. Each statement is
 * prepared once and then kept in the DbConnectionImpl cache under the class name plus the method
 * name. A cached statement is reused with new parameters, so each label must always map to exactly
 * one SQL text.
 */
public class DbDataSetDefinitionValues {
	public DebugLog dLog = new DebugLog("DBDataSetDefinitionValues");
	public Connection _connection;
	private DbConnectionImpl _dbConn;

	public DbDataSetDefinitionValues(Connection connection,DbConnectionImpl dbConn) {
		_connection = connection;
		_dbConn = dbConn;		
	}
	
	/**
	 * Method for deleting a dataSetDefinitionValues from a given processDefinition
	 * 
	 * @param	procDefId processdefinitionid
	 * 
	 * @exception 	SQLException/RuntimeException Various errors occurred
	 */
	public void delete(long procDefId) throws SQLException {
		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "delete(" + procDefId + ")" ); 
        
		// Establish a statement
		String stmtLabel = getClass ().getName ( ) + "delete";
		PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
		if ( null == stmt )
		{
		    StringBuffer sqlString = new StringBuffer ( "DELETE FROM DataSetDefinitionValues " );
		    sqlString.append ( "WHERE processDefinitionid = ?" );
		    stmt = _connection.prepareStatement ( sqlString.toString ( ) );
		    _dbConn.putCache ( stmtLabel, stmt, sqlString );
		}
		// Set the parameters
		stmt.setLong(1, procDefId);

		// Execute the statement
		stmt.executeUpdate();
	}


	/**
	 * Method for deleting dataSetDefinitionValues
	 * 
	 * @param	procDefId processdefinitionid
	 * 
	 * @exception 	SQLException/RuntimeException Various errors occurred
	 */
	public void deleteForProcessDefinition(long procDefId) throws SQLException {
		// Same as delete: removes every row stored for the definition.
		delete(procDefId);
	}


	/**
	 * Method for getting the dataSetDefinitionValues data of a process definition
	 * 
	 * @param	procDefId processdefinitionid
	 * 
	 * @return 	the stored data string, empty if none
	 * 
	 * @exception 	SQLException Various errors occurred
	 */
	public String get(long procDefId) throws SQLException {
		DataSetDefinitionStruct def = new DataSetDefinitionStruct();
		ResultSet rs = null;

		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "get(" + procDefId + ")" ); 

		try {       
			String stmtLabel = getClass ().getName ( ) + "get";
			PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
			if ( null == stmt )
			{
			    StringBuffer sqlString = new StringBuffer ( "SELECT data FROM DataSetDefinitionValues " );
			    sqlString.append ( "WHERE processDefinitionId = ?" );
			    stmt = _connection.prepareStatement ( sqlString.toString ( ) );
			    _dbConn.putCache ( stmtLabel, stmt, sqlString );
			}
			// Set the parameters
			stmt.setLong(1, procDefId);

			// Execute the statement
			rs = stmt.executeQuery();

			// Read all values
			String data = new String("");
			// If several rows match, each one overwrites data, so the last row read wins. No rows
			// leaves the empty string.
			while (rs.next()) {
				Hashtable hashtableOut = new Hashtable();
				// The blob holds a serialized Hashtable, not the raw text. The text sits under key
				// "data" as UTF-8 bytes, which is how create and update write it.
				byte[] ba = DbUtilities.getBlobValue(stmt, rs, "data");
				hashtableOut = DbUtilities.bytesToHashtable(ba);

				Object obj = hashtableOut.get("data");
				// A missing key gives "" rather than null. A value of any type other than String
				// or byte[] leaves data as it was.
				if (obj == null) {
					data = new String("");
				} else if (obj instanceof String) {
					data = (String) obj;
				} else if (obj instanceof byte[]) {
					data = new String((byte[]) obj, "UTF-8"); // The data-string was encoded to UTF-8 when it was put into the hashtable
				}
			}
			rs.close();

			return data;
		}
		catch (Exception e) {
			// A non-SQL failure, such as a decoding error, is logged and wrapped in an
			// SQLException that carries only its toString text. An SQLException is logged and
			// rethrown unchanged.
			SQLException sof = new SQLException (e.toString());
			dLog.prn ( 0, "get: " + sof );
			if ( rs != null )
			    try { rs.close(); } catch (SQLException ignore) { }
			if ( e instanceof SQLException )
			    throw (SQLException) e;
			throw sof;
		}
	}

	/**
	 *  Method for writing the dataSetDefinitionValues of a process definition
	 *    
	 * @param	procDefId processdefinitionid
	 * @param	data the data string to store
	 * 
	 * @exception 	SQLException Various errors occurred
	 */
	public void create(long procDefId, String data) throws SQLException {
		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "create(data, procDefId)" ); 

		try {
		    String stmtLabel = getClass ().getName ( ) + "create";
		    PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
		    if ( null == stmt )
		    {
		        StringBuffer sqlString = new StringBuffer ( "INSERT INTO DataSetDefinitionValues  " );
		        sqlString.append ( " (data, processDefinitionId) VALUES (?, ?)" ); 
			    stmt = _connection.prepareStatement ( sqlString.toString ( ) );
			    _dbConn.putCache ( stmtLabel, stmt, sqlString );
		    }

			Hashtable hashtableIn = new Hashtable();
			// create and update must use the same encoding as get: UTF-8 bytes under key "data",
			// with the serialized table stored as the blob. A null data throws here, and the error
			// is wrapped into an SQLException.
			hashtableIn.put("data", data.getBytes("UTF-8")); // encode the data as UTF-8
			byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);

			// Set parameters
				DbUtilities.setBlobValue(stmt, 1, ba);
			 // Parameter indexes follow the column list, with data first and id second.
			 stmt.setLong(2, procDefId);

			// Execute statement
			 stmt.executeUpdate();
		}
		catch (Exception e) {
			SQLException sof = new SQLException (e.toString());
			dLog.prn ( 0, "create: " + sof );
			if ( e instanceof SQLException )
			    throw (SQLException) e;
			throw sof;
		}
	}



	/**
	 *  Method for updating the dataSetDefinitionValues of a process definition
	 *    
	 * @param	procDefId processdefinitionid
	 * @param	data the data string to store
	 * 
	 * @exception 	SQLException Various errors occurred
	 */
	public void update(long procDefId, String data) throws SQLException {
		// Check if tracing is turned on 
		if (DebugLog.TRACE_INF) 
			dLog.prn ( "update(procDefId, data)" ); 

		try {
		    String stmtLabel = getClass ().getName ( ) + "update";
		    PreparedStatement stmt = _dbConn.getCache ( stmtLabel );
		    if ( null == stmt )
		    {
		        StringBuffer sqlString = new StringBuffer ( " UPDATE DataSetDefinitionValues SET " );
			    sqlString.append ( " data = ? WHERE processDefinitionId = ? " );
	            stmt = _connection.prepareStatement ( sqlString.toString ( ) );
			    _dbConn.putCache ( stmtLabel, stmt, sqlString );
			}
			
			Hashtable hashtableIn = new Hashtable();
			// Same encoding as create. Only existing rows change, and updating zero rows is not
			// reported.
			hashtableIn.put("data", data.getBytes("UTF-8")); // encode the data as UTF-8
			byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);

			// Set parameters
				DbUtilities.setBlobValue(stmt, 1, ba);
			stmt.setLong(2, procDefId);

			// Execute statement
			 stmt.executeUpdate();
		}
		catch (Exception e) {
			SQLException sof = new SQLException (e.toString());
			dLog.prn ( 0, "update: " + sof );
			if ( e instanceof SQLException )
			    throw (SQLException) e;
	    	throw sof;
		}
	}

	/**
	 * Wraps the UTF-8 bytes of a string in an input stream
	 * @param str the string to convert
	 * @return a stream over the UTF-8 encoded string
	 */
	public InputStream toStream (String str) throws SQLException {
		ByteArrayInputStream bi = null;
		try {
			// The only failure expected here is a null str. That error reaches the caller as an
			// SQLException.
			bi = new ByteArrayInputStream(str.getBytes("UTF-8"));// encode the data as UTF-8
			return bi;
		}
		catch (Exception e) {
			SQLException sof = new SQLException (e.toString());
			dLog.prn ( 0, "toStream: " + sof );
			if ( e instanceof SQLException )
				throw (SQLException) e;
			throw sof;
		}
	}
}
