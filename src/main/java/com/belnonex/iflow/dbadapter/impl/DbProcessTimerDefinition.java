package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Performs the lower level SQL operations for reading/writing the timer
 * data to the iFlow database
 */
public class DbProcessTimerDefinition
{
    /**
     * The debug log used in this class.
     */
    public DebugLog dLog = new DebugLog("DBProcessTimerDefinition");

    public Connection _connection;

    private DbConnectionImpl _dbConn;

    /**
     * Constructor for this class
     */
    public DbProcessTimerDefinition(Connection connection, DbConnectionImpl dbConn)
    {
      _connection = connection;
      _dbConn     = dbConn;
    }


    /**
     * Delete a Process Timer Definition.
     * @param timerId the process timer definition key.
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void delete(long timerId) throws java.sql.SQLException
    {
      if (DebugLog.TRACE_INF) {
          dLog.prn("deleteProcessTimerDefinition("+timerId+")");
      }

      String stmtLabel = getClass().getName() + "delete";
      java.sql.PreparedStatement stmt =
          _dbConn.getCache(stmtLabel);
      if (stmt == null) {
        StringBuffer sqlString = new StringBuffer("DELETE FROM ProcessTimerDefinition ");
        sqlString.append("WHERE timerId = ?");

        stmt = _connection.prepareStatement(sqlString.toString());
        _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      stmt.setLong(1, timerId);

      stmt.executeUpdate();
    }


    /**
     * Get a ProcessTimerDefinitionStruct based on the timer definition ID.
     * @param timerId the timer identifier
     * @return the ProcessTimerDefinitionStruct result.
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public ProcessTimerDefinitionStruct get(long timerId) throws java.sql.SQLException
    {
      // The struct exists before the query runs, so an unknown timerId yields an empty struct (IDs
      // 0, strings null) rather than null.
      ProcessTimerDefinitionStruct ptds = new ProcessTimerDefinitionStruct();
      java.sql.ResultSet rs = null;
      if (DebugLog.TRACE_INF) {
        dLog.prn("getProcessTimerDefinition("+ timerId +")");
      }

      String stmtLabel = getClass().getName() + "get";
      java.sql.PreparedStatement stmt =
          _dbConn.getCache(stmtLabel);
      if (stmt == null) {


        StringBuffer sqlString = new StringBuffer("SELECT timerId, processDefinitionId, label, data ");
        sqlString.append("FROM ProcessTimerDefinition ");
        sqlString.append("WHERE timerId = ?");

        stmt = _connection.prepareStatement(sqlString.toString());
        _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      stmt.setLong(1, timerId);
      rs = stmt.executeQuery();
      try {

      // If several rows matched, the values of the last one would win.
      while (rs.next()) {
        java.util.Hashtable hashtableOut = new java.util.Hashtable();
        // get Hashtable
        byte ba[] = DbUtilities.getBlobValue(stmt,rs,"data");
        try
        {
          hashtableOut = DbUtilities.bytesToHashtable(ba);
        }catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0,"get: " + sof);
            if (e instanceof SQLException)
                throw (SQLException) e;
            else
                throw sof;
        }

        ptds.timerDefinitionId = rs.getLong("timerId");
        ptds.processDefinitionId = rs.getLong("processDefinitionId");
        ptds.label = rs.getString("label");
        //from hashtable to struct
        ptds.timerData = (String) hashtableOut.get("timerData");
        // Missing keys become empty strings, so a found row never gives null text fields.
        if(ptds.timerData==null)
        ptds.timerData = new String("");
        ptds.description = (String) hashtableOut.get("description");
        if(ptds.description==null)
        ptds.description = new String("");
      }
      } finally {
        rs.close();
      }

      return ptds;
    }


    /**
     * Create a Process Timer Definition
     * @param procTimerDef the timer definition to be added.
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void create(ProcessTimerDefinitionStruct procTimerDef) throws java.sql.SQLException
    {
      // Delegates to the array form so single and bulk inserts share one cached statement.
      ProcessTimerDefinitionStruct[] procTimerDefs = new ProcessTimerDefinitionStruct[1];
      procTimerDefs[0] = procTimerDef;
      this.create(procTimerDefs);
    }


    /**
     * Create process time definition objects
     * @param procTimerDefs an array of ProcessTimerDefinitionStruct[] to be created
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void create(ProcessTimerDefinitionStruct[] procTimerDefs) throws java.sql.SQLException
    {
      if (DebugLog.TRACE_INF) {
          dLog.prn("create(ProcessTimerDefinition)");
      }
      // Null or empty input writes nothing and prepares no statement.
      if (procTimerDefs == null || procTimerDefs.length <= 0)
        return;

      try
      {
          // create SQL statement
          String stmtLabel = getClass().getName() + "create";
          java.sql.PreparedStatement stmt =
                  _dbConn.getCache(stmtLabel);
          if (stmt == null) {
            StringBuffer sqlString = new StringBuffer("INSERT INTO ProcessTimerDefinition ");
            sqlString.append(" (timerId, processDefinitionId, label, data) ");
            sqlString.append(" VALUES (?, ?, ?, ?) ");

            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
          }

          for (int i = 0; i < procTimerDefs.length; i++)
          {
            ProcessTimerDefinitionStruct procTimerDef = procTimerDefs[i];
            stmt.setLong(1, procTimerDef.timerDefinitionId);
            stmt.setLong(2, procTimerDef.processDefinitionId);
            stmt.setString(3, procTimerDef.label);


            //create the Hashtable and add individual fields
            java.util.Hashtable hashtableIn = new java.util.Hashtable();

            // Hashtable rejects null values with NullPointerException, so description and
            // timerData must be non-null. The catch below turns that into an SQLException.
            hashtableIn.put("description", procTimerDef.description);
            hashtableIn.put("timerData", procTimerDef.timerData);


            //1- Convert Hashtable to byte array
            //2- set byte array to Blob
            byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);
            DbUtilities.setBlobValue(stmt, 4, ba);

            // Called for every element on the same statement, so each element's bound values are
            // handed over before the next element overwrites the parameters.
            DbUtilities.executeBatchSQL(stmt, true);
          }

          // execute batch - if there is something left to be executed
          DbUtilities.clearBatchSQL(stmt, true);
      } catch (Exception e) {
          SQLException sof = new SQLException(e.toString());
          dLog.prn(0,"create: " + sof);
          if (e instanceof SQLException)
              throw (SQLException) e;
          else
              throw sof;
      }
    }

    /**
     * Update a Process Timer Definition
     * @param processTimerDef the process timer definition to be updated.
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void update(ProcessTimerDefinitionStruct processTimerDef) throws java.sql.SQLException
    {
      ProcessTimerDefinitionStruct[] procTimerDefs = new ProcessTimerDefinitionStruct[1];
      procTimerDefs[0] = processTimerDef;
      // Delegates to the array form so single and bulk updates share one cached statement.
      this.update(procTimerDefs);
    }


    /**
     * Update Process
     * @param processTimerDefs an array ProcessTimerDefinitionStruct[] to be updated.
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void update(ProcessTimerDefinitionStruct[] processTimerDefs) throws java.sql.SQLException
    {
      if (DebugLog.TRACE_INF) {
          dLog.prn("update(ProcessTimerDefinition)");
      }

      if (processTimerDefs == null || processTimerDefs.length < 0)
        return;
      try
      {

        // create SQL statement
        String stmtLabel = getClass().getName() + "update";
        java.sql.PreparedStatement stmt =
                _dbConn.getCache(stmtLabel);
        if (stmt == null) {
          StringBuffer sqlString = new StringBuffer("UPDATE ProcessTimerDefinition SET ");
          sqlString.append(" processDefinitionId = ?,label = ?, data = ? ");
          sqlString.append(" WHERE timerId = ? ");

          stmt = _connection.prepareStatement(sqlString.toString());
          _dbConn.putCache(stmtLabel, stmt, sqlString);
        }

        for (int i = 0; i < processTimerDefs.length; i++)
        {
          ProcessTimerDefinitionStruct processTimerDef = processTimerDefs[i];

          // Parameters follow the SQL order, so timerId is bound last, at index 4, for the WHERE
          // clause.
          stmt.setLong(1, processTimerDef.processDefinitionId);
          stmt.setString(2, processTimerDef.label);


          //create the Hashtable and add individual fields
          java.util.Hashtable hashtableIn = new java.util.Hashtable();

          // The same non-null rule as in create applies to both values.
          hashtableIn.put("description", processTimerDef.description);
          hashtableIn.put("timerData", processTimerDef.timerData);


          byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);
          DbUtilities.setBlobValue(stmt, 3, ba);

          stmt.setLong(4, processTimerDef.timerDefinitionId);

          DbUtilities.executeBatchSQL(stmt, true);
        }

        // execute batch - if there is something left to be executed
        DbUtilities.clearBatchSQL(stmt, true);
      } catch (Exception e) {
        SQLException sof = new SQLException(e.toString());

        dLog.prn(0,"update: " + sof);
        if (e instanceof SQLException)
            throw (SQLException) e;
        else
            throw sof;
      }
    }

    /**
     * Get all processTimerDefinition
     * @param procDefId plan definition identifier
     * @return the timer definitions of the plan
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public ProcessTimerDefinitionStruct[] getForProcessDefinition(long procDefId) throws java.sql.SQLException
    {
      if (DebugLog.TRACE_INF) {
          dLog.prn("getForProcessDefinition("+procDefId+")");
      }

      java.sql.ResultSet rs = null;
      // IDs are collected and the result set closed before any get call, so each timer's own query
      // runs after this one has finished. Each timer then costs one more query.
      Vector<Long> timerIds = new Vector<Long>();
      try
      {
          String stmtLabel = getClass().getName() + "getForProcessDefinition";
          java.sql.PreparedStatement stmt =
                  _dbConn.getCache(stmtLabel);
          if (stmt == null) {
            StringBuffer sqlString = new StringBuffer("SELECT timerId ");
            sqlString.append("FROM ProcessTimerDefinition ");
            sqlString.append("WHERE processDefinitionId = ?");

            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
          }
          stmt.setLong(1, procDefId);
          rs = stmt.executeQuery();

          while (rs.next())
          {
              long timerId = rs.getLong("timerId");
              timerIds.addElement(new Long(timerId));
          }
          rs.close();
      } catch (Exception e) {
          SQLException sof = new SQLException(e.toString());
          dLog.prn(0,"getForProcessDefinition: " + sof);
          if (e instanceof SQLException)
              throw (SQLException) e;
          else
              throw sof;
      }
      // The array length equals the number of IDs found, so a plan without timers gives an empty
      // array, not null.
      ProcessTimerDefinitionStruct[] timerDefArray = new ProcessTimerDefinitionStruct[timerIds.size()];
      int i=0;
      for (Enumeration elements = timerIds.elements(); elements.hasMoreElements();) {
                  try
                  {
                      timerDefArray[i++] = get(((Long)elements.nextElement()).longValue());
                  }catch (Exception e) {
                            SQLException sof = new SQLException(e.toString());
                          dLog.prn(0,"getForProcessDefinition: " + sof);
                          if (e instanceof SQLException)
                              throw (SQLException) e;
                          else
                              throw sof;
                  }
      }

      return timerDefArray;
    }



    /**
     * Delete all process timer definitions of a plan definition.
     * @param procDefId plan definition identifier
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void deleteAll(long procDefId) throws java.sql.SQLException
    {
      // Removes every timer row of the plan. No rows matching is not an error.
      if (DebugLog.TRACE_INF) {
          dLog.prn("deleteAll("+procDefId+")");
      }

      String stmtLabel = getClass().getName() + "deleteAll";
      java.sql.PreparedStatement stmt =
              _dbConn.getCache(stmtLabel);
      if (stmt == null) {
        StringBuffer sqlString = new StringBuffer("DELETE FROM ProcessTimerDefinition ");
        sqlString.append("WHERE processDefinitionId = ?");

        stmt = _connection.prepareStatement(sqlString.toString());
        _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      stmt.setLong(1, procDefId);

      stmt.executeUpdate();
    }


    /**
     * Delete the process timers associated with the specified plan version
     * @param processDefinitionId plan definition identifier
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void deleteForProcessDefinition(long processDefinitionId) throws java.sql.SQLException
    {
      if (DebugLog.TRACE_INF) {
          dLog.prn("deleteForProcessDefinition("+processDefinitionId+")");
      }

      // Same DELETE as deleteAll, but cached under its own key, so the connection holds a separate
      // prepared statement for it.
      String stmtLabel = getClass().getName() + "deleteForProcessDefinition";
      java.sql.PreparedStatement stmt =
              _dbConn.getCache(stmtLabel);
      if (stmt == null) {
        StringBuffer sqlString = new StringBuffer("DELETE FROM ProcessTimerDefinition ");
        sqlString.append("WHERE processDefinitionId = ?");

        stmt = _connection.prepareStatement(sqlString.toString());
        _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      stmt.setLong(1, processDefinitionId);

      stmt.executeUpdate();
    }



    /**
     * Convert a string to a stream.
     * @param text the string to be converted
     * @return the the InputStream
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public java.io.InputStream toStream(String text) throws java.sql.SQLException
    {
        // Encodes text as UTF-8. A null text raises NullPointerException, which the catch turns
        // into an SQLException.
        java.io.InputStream newStream = null;
      try
      {
          newStream = new java.io.ByteArrayInputStream(text.getBytes("UTF-8"));
      }catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
          dLog.prn(0,"toStream: " + sof);
          if (e instanceof SQLException)
              throw (SQLException) e;
          else
              throw sof;
      }
      return newStream;
    }

}
