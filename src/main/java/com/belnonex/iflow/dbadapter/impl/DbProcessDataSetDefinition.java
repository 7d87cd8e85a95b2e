/*
 * Saves and loads the element definitions of a process data set, one ProcessDataSetDefinition row
 * per named element under a process definition id. get turns rows into a DataSetDefinitionStruct,
 * gives each element a default value chosen by its type code, and restores dimension or measure
 * flags from a packed attributes number. create and update work the other way, packing those flags
 * into that number through DataAttributes. Statements are cached on the DbConnectionImpl under
 * class-name-plus-method labels and rebound on each use, and both write methods hand every bound
 * element to DbUtilities batch helpers. The elements field is written by both get and create, each
 * overwriting it with the array it last handled.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DataAttributes;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

/**
 * this class manages the  definition of  processdatasets.
 */
public class DbProcessDataSetDefinition {

	public DebugLog dLog = new DebugLog("DBProcessDataSetDefinition");

	private DataSetDefinitionStruct dataSet;

	/**
	 * Written by get and create, each time with the whole array it handled; no other method of
	 * this class reads it.
	 */
	private DataSetDefinitionElementStruct[] elements;

	private Connection _connection;
	/**
	 * Statement cache consulted before preparing, so each method's SQL is prepared on _connection
	 * only when its label is not cached yet.
	 */
	private DbConnectionImpl _dbConn;
	private String sqlString;

	/**
	 * Creates a new instance of processDataSet
	 */
	public DbProcessDataSetDefinition(Connection connection,
		DbConnectionImpl dbConn)
	{
		this._connection = connection; // keep a handle on the jdbc connection
		this._dbConn = dbConn; // store a handle on the connection
	}

	public DataSetDefinitionStruct get(long processDefId)
		throws SQLException
	{
		DataSetDefinitionStruct dataSetDef = new DataSetDefinitionStruct();
		ResultSet rs = null;
		Vector dataList = new Vector();
        if (DebugLog.TRACE_INF)
        {
       	   dLog.prn( "get("+processDefId+")");
        }

		String stmtLabel = getClass().getName() + "get";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString = new StringBuffer("SELECT ");
			sqlString.append(" name, type, attributes, cubeNames, aggregates ");
			sqlString.append(" FROM ProcessDataSetDefinition ");
			sqlString.append(" WHERE processDefinitionId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());

			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
		stmt.setLong(1, processDefId);
		rs = stmt.executeQuery();
		while (rs.next()) {
			DataSetDefinitionElementStruct dsde
				= new DataSetDefinitionElementStruct();
			dsde.name = rs.getString("name");
			dsde.type = rs.getInt("type");
             String anyValue=null;
			// default value for each element type
			switch(dsde.type)
			{
	                case  0:
						{anyValue=String.valueOf(false);break;}
					case  1:
						{anyValue="";break;}
					case  2:
						{anyValue=String.valueOf(0);break;}
					case  3:
						{anyValue=String.valueOf(0f);break;}
					case  4:
						{anyValue=String.valueOf(0L);break;}
			}
			dsde.value=anyValue;
			long attribs = rs.getLong("attributes");
			// attributes is decoded by DataAttributes, and the dimension test runs first, so once
			// isDimension holds the measure test is never made. A dimension loads both cubeNames
			// and aggregates, a measure only cubeNames, and a plain element neither.
			if (DataAttributes.isDimension(attribs)) {
                dsde.isDimension = true;
                dsde.cubeNames = rs.getString("cubeNames");
                dsde.aggregates = rs.getString("aggregates");	
            } else if (DataAttributes.isMeasure(attribs)) {
				dsde.isMeasure = true;
				dsde.cubeNames = rs.getString("cubeNames");
            }
			dataList.addElement(dsde);
		}

		rs.close();

		// Copies the Vector into a typed array in the order the query returned rows; zero matching
		// rows gives an empty array rather than null.
		elements = new DataSetDefinitionElementStruct[dataList.size()];
		int j = 0;
		Enumeration e = dataList.elements();
		while (e.hasMoreElements()) {
			elements[j] = (DataSetDefinitionElementStruct) e.nextElement();
			j++;
		}

		// definitionId is set from the argument even when no rows matched.
		dataSetDef.definitionId = processDefId;
		dataSetDef.elements = elements;

		return dataSetDef;
	}


    /**
     * Runs the same DELETE as deleteForProcessDefinition under a different cache label, but
     * without its logging or exception wrapping.
     */
    public void delete( long processDefId )  throws SQLException {
        if (DebugLog.TRACE_INF)
        {
       	   dLog.prn( "delete("+processDefId+")");
        }

		String stmtLabel = getClass().getName() + "delete";
		PreparedStatement stmt = _dbConn.getCache(stmtLabel);
		if (stmt == null) {
			StringBuffer sqlString
				= new StringBuffer( "DELETE FROM ProcessDataSetDefinition ");
			sqlString.append( "WHERE processDefinitionId = ?");
			stmt = _connection.prepareStatement(sqlString.toString());

			_dbConn.putCache(stmtLabel, stmt, sqlString);
		}
    	stmt.setLong( 1, processDefId );
    	stmt.executeUpdate();
    }

    /**
     * Cleans up all process data set definitions for a given process definition
     *
     * @param processDefId The process definition whose data set definitions are removed
     * @exception SQLException if the delete fails
     */
    public void deleteForProcessDefinition( long processDefId ) throws SQLException
    {
        if (DebugLog.TRACE_INF) {
       	      dLog.prn( "deleteForProcessDefinition("+processDefId+")");
        }
        try {


            String stmtLabel = getClass().getName() + "deleteForProcessDefinition";
            PreparedStatement stmt = _dbConn.getCache(stmtLabel);
            if (stmt == null) {
                StringBuffer sqlString = new StringBuffer("DELETE FROM ProcessDataSetDefinition WHERE processDefinitionId = ?");
                stmt = _connection.prepareStatement(sqlString.toString());

                   _dbConn.putCache(stmtLabel, stmt, sqlString);
            }

	        stmt.setLong(1, processDefId);
	        stmt.executeUpdate();
	    } catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
	        dLog.prn(0, "deleteForProcessDefinition: " + sof);
	        if (e instanceof SQLException) {
		        throw (SQLException)e;
	        } else {
                throw sof;
	        }
        }
    }

    public void create(DataSetDefinitionStruct dataSetDef) throws SQLException
    {
        if (DebugLog.TRACE_INF)
        {
       	   dLog.prn( "create(dataSetDef)");
        }
        // Reading length throws NullPointerException when elements is null, before any statement
        // is looked up or prepared.
        elements = dataSetDef.elements;
        int numOfElements = elements.length;
        String stmtLabel = getClass().getName() + "create";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);

		if (stmt == null) {
            StringBuffer sqlString = new StringBuffer(" INSERT INTO ProcessDataSetDefinition ");
            sqlString.append(" (name, type, processDefinitionId, attributes, cubeNames, aggregates) ");
            sqlString.append(" VALUES (?, ?, ?, ?, ?, ?) ");

			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
        }

		// The statement is prepared and cached before this check, so even a call with no elements
		// leaves it in the cache for later calls.
		if (numOfElements <= 0) {
			return;
		}

        for (int i = 0; i < numOfElements ; i++ ) {
            DataSetDefinitionElementStruct dataSetElement = elements[i];
            // attributes restarts at zero for every element, so flag bits never carry over from
            // the previous element.
            long attributes = 0;

            stmt.setString(1, dataSetElement.name);
            stmt.setLong(2, dataSetElement.type);
            stmt.setLong(3, dataSetDef.definitionId);
            // Columns 5 and 6 are reset to NULL for every element because the cached statement
            // keeps earlier bindings; without this a plain element would inherit the previous
            // element's cubeNames or aggregates.
            stmt.setNull(5, Types.VARCHAR);
            stmt.setNull(6, Types.VARCHAR);

            // Example: an element with isDimension true, cubeNames "c1" and aggregates null stores
            // setDimensionAttribute(0), "c1" and a NULL aggregates. The same element marked only
            // isMeasure stores setMeasureAttribute(0), and aggregates stays NULL even if set. With
            // both flags true only the dimension branch runs.
            if (dataSetElement.isDimension || dataSetElement.isMeasure) {
                if (dataSetElement.cubeNames != null) {
                    stmt.setString(5, dataSetElement.cubeNames);
                }

                if (dataSetElement.isDimension) {
                    attributes = DataAttributes.setDimensionAttribute(attributes);
                    if (dataSetElement.aggregates != null) {
                        stmt.setString(6, dataSetElement.aggregates);
                    }
                } else { //measure
                     attributes = DataAttributes.setMeasureAttribute(attributes);
                }
            }
            stmt.setLong(4, attributes);
            
            // Each fully bound element goes to DbUtilities.executeBatchSQL with false before the
            // next element's values are bound over it.
            DbUtilities.executeBatchSQL(stmt, false);
        }
        // Clear the batch for reuse
        DbUtilities.clearBatchSQL(stmt, false);
    }

    /**
     * Rows are matched by processDefinitionId and name, so an element whose name has no stored row
     * changes nothing and is not inserted, and a name cannot be renamed through this method.
     */
    public void update(DataSetDefinitionStruct dataSetDef) throws SQLException
    {
        if (DebugLog.TRACE_INF)
        {
       	   dLog.prn( "update(dataSetDef)");
        }

		String stmtLabel = getClass().getName() + "update";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);

		if (stmt == null) {
            StringBuffer sqlString = new StringBuffer("UPDATE ProcessDataSetDefinition SET  ");
            sqlString.append(" type = ?, attributes = ?, cubeNames = ?, aggregates = ? ");
            sqlString.append(" WHERE processDefinitionId = ? AND name = ? ");

			stmt = _connection.prepareStatement(sqlString.toString());
			_dbConn.putCache(stmtLabel, stmt, sqlString);
        }

		// A null elements array throws NullPointerException here, after the statement has already
		// been prepared and cached.
		if (dataSetDef.elements.length <= 0) {
			return;
		}

        for (int i = 0; i < dataSetDef.elements.length; i++) {
            DataSetDefinitionElementStruct dataSetElement = dataSetDef.elements[i];
            long attributes = 0;

            stmt.setLong(1, dataSetElement.type);
            // Columns 3 and 4 are cleared for each element for the same reason as in create: the
            // reused statement would otherwise keep the previous element's cubeNames or
            // aggregates.
            stmt.setNull(3, Types.VARCHAR);
            stmt.setNull(4, Types.VARCHAR);

            if (dataSetElement.isDimension || dataSetElement.isMeasure) {
                if (dataSetElement.cubeNames != null) {
                    stmt.setString(3, dataSetElement.cubeNames);
                }

                if (dataSetElement.isDimension) {
                    attributes = DataAttributes.setDimensionAttribute(attributes);
                    if (dataSetElement.aggregates != null) {
                        stmt.setString(4, dataSetElement.aggregates);
                    }
                } else { //measure
                     attributes = DataAttributes.setMeasureAttribute(attributes);
                }
            }
            stmt.setLong(2, attributes);

            // The WHERE parameters come last, at positions 5 and 6, because they follow the four
            // SET columns in the SQL text.
            stmt.setLong(5, dataSetDef.definitionId);
            stmt.setString(6, dataSetElement.name);

            DbUtilities.executeBatchSQL(stmt, false);
        }

        // Clear the batch for reuse
        DbUtilities.clearBatchSQL(stmt, false);
    }



}
