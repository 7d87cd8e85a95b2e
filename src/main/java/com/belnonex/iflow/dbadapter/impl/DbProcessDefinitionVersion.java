package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;


/**
 * Performs the lower level SQL operations for reading/writing
 * the plan version name to the iFlow DB.
 */
public final class DbProcessDefinitionVersion {

  /**
   * The debug log where information is logged.
   */
  public DebugLog dLog = new DebugLog("DbProcessDefinitionVersion");

  private java.sql.Connection _connection;

  private DbConnectionImpl _dbConn;

  /**
   * Constructor for this class.
   */
  public DbProcessDefinitionVersion(java.sql.Connection connection, DbConnectionImpl dbConn) {
    _connection = connection;
    _dbConn     = dbConn;
  }

    /**
     * Get a ProcessDefinitionVersion based on the plan version name.
     * Based on plan version name as a String object
     * @param procDefName the plan name.
     * @return the ProcessDefinitionVersionStruct result.
     * @throw SQLException if a SQL exception occurs.
     * @see java.sql.SQLException
     */
    public ProcessDefinitionVersionStruct get(String procDefName) throws java.sql.SQLException {
        if (DebugLog.TRACE_INF) {
            dLog.prn("get("+procDefName+")");
        }

        ProcessDefinitionVersionStruct pdVer = null;
        java.sql.ResultSet rs = null;

        // The cache key is the class name plus a per-method suffix. Each statement needs its own
        // suffix, since a shared key would hand back a statement prepared with other SQL.
        String stmtLabel = getClass().getName() + "getName";
        java.sql.PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {

          StringBuffer sqlString = new StringBuffer("SELECT label, publishedProcessDefinitionId, " +
                "latestMajorVersion, ");
          sqlString.append(" latestMinorVersion, latestProcessDefinitionId FROM ProcessDefinitionVersion " +
                "WHERE label = ?");

          stmt = _connection.prepareStatement(sqlString.toString());
          _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        // The name is bound as given, e.g. a'b is bound as a'b.
        stmt.setString(1, procDefName);
        rs = stmt.executeQuery();

        // Only the first row is read. With no matching label the method returns null.
        if (rs.next()) {
          pdVer = new ProcessDefinitionVersionStruct();
          pdVer.label =  rs.getString("label");
          pdVer.publishedProcessDefinitionId = rs.getLong("publishedProcessDefinitionId");
          pdVer.latestMajorVersion = rs.getInt("latestMajorVersion");
          pdVer.latestMinorVersion = rs.getInt("latestMinorVersion");
          pdVer.latestProcessDefinitionId = rs.getLong("latestProcessDefinitionId");
        }
        rs.close();

        return pdVer;
    }


    /**
     * Get a ProcessDefinitionVersion based on a plan definition identifier.
     * @param procDefId  plan definition identifier.
     * @return the ProcessDefinitionVersionStruct result.
     * @throw SQLException if a SQL exception occurs.
     * @see java.sql.SQLException
     */
    public ProcessDefinitionVersionStruct get(long procDefId) throws java.sql.SQLException {
        if (DebugLog.TRACE_INF) {
            dLog.prn("get("+procDefId+")");
        }

        ProcessDefinitionVersionStruct pdVer = null;
        java.sql.ResultSet rs = null;

        String stmtLabel = getClass().getName() + "getId";
        java.sql.PreparedStatement stmt =
                _dbConn.getCache(stmtLabel);
        if (stmt == null) {

          StringBuffer sqlString = new StringBuffer("SELECT label, publishedProcessDefinitionId, " +
                "latestMajorVersion, ");
          sqlString.append(" latestMinorVersion, latestProcessDefinitionId ");
          // The label is reached through ProcessDefinition, so nothing is found once the row for
          // procDefId is gone. Only the first matching version row is used.
          sqlString.append(" FROM ProcessDefinitionVersion WHERE label in ");
          sqlString.append("( SELECT label from ProcessDefinition where processDefinitionId = ?)");

          stmt = _connection.prepareStatement(sqlString.toString());
          _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        stmt.setLong(1, procDefId);
        rs = stmt.executeQuery();

        if (rs.next()) {
          pdVer = new ProcessDefinitionVersionStruct();
          pdVer.label =  rs.getString("label");
          pdVer.publishedProcessDefinitionId = rs.getLong("publishedProcessDefinitionId");
          pdVer.latestMajorVersion = rs.getInt("latestMajorVersion");
          pdVer.latestMinorVersion = rs.getInt("latestMinorVersion");
          pdVer.latestProcessDefinitionId = rs.getLong("latestProcessDefinitionId");
        }
        rs.close();

        return pdVer;
    }

    /**
     * Create a Process Definition Version
     * @param pdVer the Process Definition Version to be added to the database.
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void create(ProcessDefinitionVersionStruct pdVer) throws java.sql.SQLException
    {
        if (DebugLog.TRACE_INF) {
            dLog.prn("create(ProcessDefinitionVersionStruct)");
        }

        String stmtLabel = getClass().getName() + "create";
        java.sql.PreparedStatement stmt =
                _dbConn.getCache(stmtLabel);
        if (stmt == null) {

          StringBuffer sqlString = new StringBuffer("INSERT INTO ProcessDefinitionVersion ");
          sqlString.append("(label, publishedProcessDefinitionId, " +
                "latestMajorVersion, latestMinorVersion, latestProcessDefinitionId) ");
          sqlString.append(" VALUES (?, ?, ?, ?, ?) ");

          stmt = _connection.prepareStatement(sqlString.toString());
          _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        stmt.setString(1, pdVer.label);
        stmt.setLong(2, pdVer.publishedProcessDefinitionId);
        stmt.setInt(3, pdVer.latestMajorVersion);
        stmt.setInt(4, pdVer.latestMinorVersion);
        stmt.setLong(5, pdVer.latestProcessDefinitionId);

        stmt.executeUpdate();
    }

    /**
     * Update a Process Definition Version
     * @param pdVer the Process Definition Version to be updated
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void update(ProcessDefinitionVersionStruct pdVer) throws java.sql.SQLException
    {
        if (DebugLog.TRACE_INF) {
            dLog.prn("update(ProcessDefinitionVersion)");
        }

        String stmtLabel = getClass().getName() + "update";
        java.sql.PreparedStatement stmt =
                _dbConn.getCache(stmtLabel);
        if (stmt == null) {
          StringBuffer sqlString = new StringBuffer("UPDATE ProcessDefinitionVersion SET ");
          sqlString.append(" publishedProcessDefinitionId = ?, latestMajorVersion = ?, ");
          sqlString.append(" latestMinorVersion = ?, latestProcessDefinitionId = ? ");
          sqlString.append("WHERE label = ?");

          stmt = _connection.prepareStatement(sqlString.toString());
          _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        // Parameters follow the SQL text: the four values first, then the label last for the WHERE
        // clause.
        stmt.setLong(1, pdVer.publishedProcessDefinitionId);
        stmt.setInt(2, pdVer.latestMajorVersion);
        stmt.setInt(3, pdVer.latestMinorVersion);
        stmt.setLong(4, pdVer.latestProcessDefinitionId);
        stmt.setString(5, pdVer.label);

        stmt.executeUpdate();


    }

    /**
     * delete a Process Definition Version
     * @param procDefName  plan definition name
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void delete(String procDefName) throws java.sql.SQLException
    {
        if (DebugLog.TRACE_INF) {
            dLog.prn("delete("+procDefName+")");
        }

        String stmtLabel = getClass().getName() + "delete";
        java.sql.PreparedStatement stmt =
                _dbConn.getCache(stmtLabel);
        if (stmt == null) {

          StringBuffer sqlString = new StringBuffer("DELETE FROM ProcessDefinitionVersion WHERE label = ?");

          stmt = _connection.prepareStatement(sqlString.toString());
          _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        stmt.setString(1, procDefName);

        stmt.executeUpdate();
    }

    /**
     * Update the Process Definition Version when a Process Definition version is
     * going to be deleted
     * @param planId  plan definition identifier
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    public void updateForDelete(long planId) throws java.sql.SQLException
    {
        // Acts only when planId is the latest plan of its version row. It must run before the
        // ProcessDefinition row of planId is removed, because both lookups reach the label through
        // that row.
        if (DebugLog.TRACE_INF) {
            dLog.prn("updateForDelete(" + planId +")");
        }

        ProcessDefinitionVersionStruct pdVer = null;
        try {
          // A failed lookup is treated like a missing version row, and the method then changes
          // nothing.
          pdVer = get(planId);
        }
        catch (java.sql.SQLException se) {
          //Exception ignored
          pdVer = null;
        }

        //Check if the pdVer is not null and planIds are the same
        if(pdVer != null && pdVer.latestProcessDefinitionId == planId) {
          //Determine the previous 'latest' process definition ID
          long prevProcDefId = getPreviousLatestProcDefId(planId);

    			// -1 means no earlier plan with this label exists outside the excluded state, so
    			// the version row itself goes.
    			if( prevProcDefId == -1 ) {
    				//No more plans. Delete the process definition version
    				delete( pdVer.label );
    			} else {
            //Still some plans in the database. Update the process definition version
    				pdVer.latestProcessDefinitionId = prevProcDefId;
            //Decrement major version by 1
    				pdVer.latestMajorVersion--;
    				// Only latestProcessDefinitionId and latestMajorVersion change.
    				// latestMinorVersion and publishedProcessDefinitionId are written back as
    				// read.
    				update( pdVer );
    			}
        }
    }

    /**
     * Get the previous 'latest' process definition ID when a plan is about to be deleted
     * @param procDefId  plan definition identifier
     * @return the previous latest process definition ID
     * @throw SQLException if an SQL error occurs.
     * @see java.sql.SQLException
     */
    private long getPreviousLatestProcDefId(long procDefId) throws java.sql.SQLException
    {
      // Returns the highest ID below procDefId that shares its label, e.g. IDs 3, 7 and 9 with
      // procDefId 9 give 7. Returns -1 when there is none.
      if (DebugLog.TRACE_INF) {
          dLog.prn("getPreviousLatestProcDefId(" + procDefId +")");
      }

      long prevProcDefId = -1;
      java.sql.ResultSet rs = null;

      String stmtLabel = getClass().getName() + "getPreviousLatestProcDefId";
      java.sql.PreparedStatement stmt =
              _dbConn.getCache(stmtLabel);
      if (stmt == null) {

        StringBuffer sqlString = new StringBuffer("SELECT MAX(processDefinitionId) FROM ProcessDefinition " +
              "WHERE label in ");
        sqlString.append("( SELECT label from ProcessDefinition where processDefinitionId = ?)");
        sqlString.append(" AND processDefinitionId < ?");
        sqlString.append(" AND state != ?");

        stmt = _connection.prepareStatement(sqlString.toString());
        _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      stmt.setLong(1, procDefId);
      stmt.setLong(2, procDefId);
      // plans in this state are excluded
      stmt.setInt(3, 2);
      rs = stmt.executeQuery();

      // MAX over no rows still yields one row holding NULL, which getLong reads as 0. wasNull maps
      // that to -1 so it cannot pass for an ID.
      if (rs.next()) {
        prevProcDefId = rs.getLong(1);
        if(rs.wasNull()) {
          prevProcDefId = -1;
        }
      }
      rs.close();

      return prevProcDefId;
    }

}
