/*
 * Reads and writes rows of the ActivityTimerDefinition table, where each row is one timer keyed by
 * timerId and grouped by activityDefinitionId. Each method builds its SQL once, prepares it on the
 * shared Connection, and stores it in the DbConnectionImpl cache under the class name plus a
 * method suffix; a later call that finds it in the cache only rebinds parameters. The description
 * and timerData strings are not columns of their own: they are packed into a Hashtable, serialized
 * into the data blob by DbUtilities, and unpacked again by get. The array forms of create and
 * update run every element through one statement, and the single-object forms just wrap their
 * argument in a one-slot array.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DbActivityTimerDefinition
{
  /**
   * Trace and error output; each TRACE_INF check skips building the trace string when tracing is
   * off.
   */
  public DebugLog dLog = new DebugLog("DBActivityTimerDefinition");
  /**
   * Used only to prepare a statement on a cache miss; every execution then goes through the
   * prepared statement.
   */
  public Connection  _connection;
  /**
   * Statement cache; getCache returning null is the signal to prepare the SQL and register it with
   * putCache.
   */
  private DbConnectionImpl _dbConn;
  
  public DbActivityTimerDefinition(Connection connection, DbConnectionImpl dbConn)
  {
    _connection = connection;
    _dbConn = dbConn;
  }
  
  /**
   * Deletes the timer row with this id. The update count is ignored, so an id with no row passes
   * without error.
   */
  public void delete(long timerId) throws SQLException {
    if(DebugLog.TRACE_INF) {
      dLog.prn("deleteActivityTimerDefinition(" + timerId + ")");
    }
    // The label keys the statement cache, so each distinct SQL text needs its own suffix. Here it
    // is "com.belnonex.iflow.dbadapter.impl.DbActivityTimerDefinitiondelete".
    String stmtLabel = getClass().getName() + "delete";
    
    // On a miss the statement is built, prepared and stored, so only the first call per cache pays
    // for preparing it.
    PreparedStatement stmt = _dbConn.getCache(stmtLabel);
    if (stmt == null) {
      StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityTimerDefinition ");
      sqlString.append("WHERE timerId = ?");
      stmt = _connection.prepareStatement(sqlString.toString());
      _dbConn.putCache(stmtLabel, stmt, sqlString);
    }   
    stmt.setLong(1, timerId);
    stmt.executeUpdate();
  }
  
  /**
   * Loads one timer by id. With no matching row it returns the freshly constructed struct
   * untouched, and if several rows matched, the last one wins because each pass overwrites every
   * field.
   */
  public ActivityTimerDefinitionStruct get(long timerId) throws SQLException {
    if(DebugLog.TRACE_INF) {
      dLog.prn("getActivityTimerDefinition(" + timerId + ")");
    }
    ActivityTimerDefinitionStruct atds = new ActivityTimerDefinitionStruct();
    
    ResultSet rs = null;
    String stmtLabel = getClass().getName() + "get";
    PreparedStatement stmt = _dbConn.getCache(stmtLabel);
    if (stmt == null) {
      StringBuffer sqlString = new StringBuffer("SELECT timerId, activityDefinitionId, label, data, ");
      sqlString.append(IS_DUE_DATE_TIMER_COL_NAME);
      sqlString.append(" FROM ActivityTimerDefinition ");
      sqlString.append(" WHERE timerId = ?");
      stmt = _connection.prepareStatement(sqlString.toString());
      _dbConn.putCache(stmtLabel, stmt, sqlString);
    }
    stmt.setLong(1, timerId);
    rs = stmt.executeQuery();
    
    while(rs.next()) {
      Hashtable hashtableOut = new Hashtable();
      // The data column must hold bytes that bytesToHashtable can turn back into a Hashtable, as
      // written by create or update.
      byte[] bytes = DbUtilities.getBlobValue(stmt, rs, "data");
      
      // Log an error if the blob cannot be converted back to a hashtable.
      try {
        hashtableOut = DbUtilities.bytesToHashtable(bytes);
      } catch (Exception e) {
        // Whatever the cause, the error is logged at level 0. An SQLException is then rethrown as
        // is, and any other exception is replaced by an SQLException carrying its toString text,
        // so callers only see SQLException; every catch below follows this pattern.
        SQLException sof = new SQLException(e.toString());
        this.dLog.prn(0, "get: " + sof);
        if (e instanceof SQLException) {
          throw (SQLException)e;
        }
        throw sof;
      }

      atds.timerDefinitionId     = rs.getLong("timerId");
      atds.activityDefinitionId = rs.getLong("activityDefinitionId");
      atds.label = rs.getString("label");
      // Missing keys come back as empty strings; for example, a blob holding only timerData yields
      // description "".
      atds.description = (String)hashtableOut.get("description");
      if(atds.description == null) atds.description = new String("");
      atds.timerData = (String)hashtableOut.get("timerData");
      if(atds.timerData == null) atds.timerData = new String("");
      // The column name comes from the constant, so the SELECT, INSERT and UPDATE all refer to the
      // same flag column.
      atds.isDueDate = (rs.getBoolean(IS_DUE_DATE_TIMER_COL_NAME));
    }
    rs.close();
    return atds;
  }
  
  /**
   * Wraps the struct in a one-slot array so single and bulk inserts share one code path.
   */
  public void create(ActivityTimerDefinitionStruct actTimerDef) throws SQLException {
    ActivityTimerDefinitionStruct actTimerDefs[] = new ActivityTimerDefinitionStruct[1];
    actTimerDefs[0] = actTimerDef;
    this.create(actTimerDefs);
  }

  public void create(ActivityTimerDefinitionStruct actTimerDefs[]) throws SQLException {
    if(DebugLog.TRACE_INF) {
      dLog.prn("create(ActivityTimerDefinition)");
    }
    // A null or empty array is a no-op, and no statement is prepared or cached.
    if((actTimerDefs == null) || (actTimerDefs.length<=0)) {
      return;
    }
    try {
      String stmtLabel = getClass().getName() + "create";
      PreparedStatement stmt = _dbConn.getCache(stmtLabel);

      if(stmt == null) {
        StringBuffer sqlString = new StringBuffer("INSERT INTO ActivityTimerDefinition ");
        sqlString.append(" (timerId, activityDefinitionId, label, data, ");
        sqlString.append(IS_DUE_DATE_TIMER_COL_NAME).append(" ) ");
        // Bind order is timerId, activityDefinitionId, label, the data blob, then the due-date
        // flag.
        sqlString.append(" VALUES (?, ?, ?, ?, ?) ");
        stmt = _connection.prepareStatement(sqlString.toString());
        _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
  
      for (int i = 0; i < actTimerDefs.length; i++) {
        ActivityTimerDefinitionStruct actTimerDef = actTimerDefs[i];    
        stmt.setLong(1, actTimerDef.timerDefinitionId);
        stmt.setLong(2, actTimerDef.activityDefinitionId);
        stmt.setString(3, actTimerDef.label);
        
        // Hashtable.put rejects null values, so a null description or timerData throws
        // NullPointerException here, and the outer catch turns it into an SQLException.
        Hashtable hashtableIn = new Hashtable();
        hashtableIn.put("description", actTimerDef.description);
        hashtableIn.put("timerData", actTimerDef.timerData); 
        byte ba[] = DbUtilities.hashtableToBytes(hashtableIn);
        DbUtilities.setBlobValue(stmt, 4, ba);   
        stmt.setBoolean(5, actTimerDef.isDueDate);
        // Each element goes to executeBatchSQL right after its parameters are bound, and
        // clearBatchSQL runs once after the loop.
        DbUtilities.executeBatchSQL(stmt, true);
      }
      DbUtilities.clearBatchSQL(stmt, true); 
    } catch (Exception e) {
      SQLException sof = new SQLException(e.toString());
      this.dLog.prn(0, "create: " + sof);
      if (e instanceof SQLException) {
        throw (SQLException)e;
      }
      throw sof;
    }
  }

  public void update(ActivityTimerDefinitionStruct actTimerDef) throws SQLException {
    ActivityTimerDefinitionStruct actTimerDefs[] = new ActivityTimerDefinitionStruct[1];
    actTimerDefs[0] = actTimerDef;
    this.update(actTimerDefs);
  }
  
  /**
   * Same flow as the bulk create, but with an UPDATE keyed by timerId; an element whose timerId
   * matches no row changes nothing.
   */
  public void update(ActivityTimerDefinitionStruct actTimerDefs[]) throws SQLException {
    if(DebugLog.TRACE_INF) {
      dLog.prn("create(ActivityTimerDefinition)");
    }
    if((actTimerDefs == null) || (actTimerDefs.length<=0)) {
      return;
    }
    try {
      String stmtLabel = getClass().getName() + "update";
      PreparedStatement stmt = _dbConn.getCache(stmtLabel);
      
      if(stmt == null) {
        StringBuffer sqlString = new StringBuffer("UPDATE ActivityTimerDefinition SET ");
        sqlString.append("activityDefinitionId = ?, label = ?, data = ?, ");
        // timerId is bound last, as parameter 5, after the SET values, whereas the INSERT binds it
        // first.
        sqlString.append(IS_DUE_DATE_TIMER_COL_NAME).append(" = ? WHERE timerId = ?");
        stmt = _connection.prepareStatement(sqlString.toString());
        _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      for (int i = 0; i < actTimerDefs.length; i++) {
        ActivityTimerDefinitionStruct actTimerDef = actTimerDefs[i];
        stmt.setLong(1, actTimerDef.activityDefinitionId);
        stmt.setString(2, actTimerDef.label);
        // Blob packing has its own catch. An SQLException thrown from it reaches the outer catch,
        // which logs it again and rethrows it unchanged.
        try {
          Hashtable hashtableIn = new Hashtable();
          hashtableIn.put("description", actTimerDef.description);
          hashtableIn.put("timerData", actTimerDef.timerData);
          byte ba[] = DbUtilities.hashtableToBytes(hashtableIn);
          DbUtilities.setBlobValue(stmt, 3, ba);
        } catch (Exception e) {
          SQLException sof = new SQLException(e.toString());
          this.dLog.prn(0, "get: " + sof);
          if (e instanceof SQLException) {
            throw (SQLException)e;
          }
          throw sof;
        }
        stmt.setBoolean(4, actTimerDef.isDueDate);
        stmt.setLong(5, actTimerDef.timerDefinitionId);                       
        DbUtilities.executeBatchSQL(stmt, true);
      }
      DbUtilities.clearBatchSQL(stmt, true); 
    } catch (Exception e) {
      SQLException sof = new SQLException(e.toString());
      this.dLog.prn(0, "update: " + sof);
      if (e instanceof SQLException) {
        throw (SQLException)e;
      }
      throw sof;
    }
  }
  
  /**
   * Works in two steps: it collects the matching timer ids, closes the result set, then loads each
   * id with get. So n timers cost 1 + n queries, the array follows the order the ids came back,
   * and no match yields a zero-length array.
   */
  public ActivityTimerDefinitionStruct [] getForActivityDefinition(long actDefId) throws SQLException {
    ResultSet rs = null;
    Vector<Long> timerIds = new Vector<Long> ();
    if(DebugLog.TRACE_INF) {
      dLog.prn("getForProcessDefinition(" + actDefId + ")");
    }
    try {
      String stmtLabel = getClass().getName() + "getForActivityDefinition";
      PreparedStatement stmt = _dbConn.getCache(stmtLabel);
      if (stmt == null) {
        StringBuffer sqlString = new StringBuffer("SELECT timerId FROM ActivityTimerDefinition ");
        sqlString.append("WHERE activityDefinitionId = ?");
        stmt = _connection.prepareStatement(sqlString.toString());
        _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      stmt.setLong(1, actDefId);
      
      rs = stmt.executeQuery();
      
      while(rs.next()) {
        timerIds.addElement(new Long(rs.getLong("timerId")));
      }
      rs.close();
      
      // Sized from the collected ids, so the loop below fills every slot.
      ActivityTimerDefinitionStruct[] timerDefArray = new ActivityTimerDefinitionStruct[timerIds.size()];
      int i = 0;
      for(Enumeration<Long> elements = timerIds.elements(); elements.hasMoreElements();) {
        timerDefArray[i++] = get(elements.nextElement().longValue());
      }
      return timerDefArray;

    } catch (Exception e) {
      SQLException sof = new SQLException(e.toString());
      this.dLog.prn(0, "getForActivityDefinition: " + sof);
      if (e instanceof SQLException) {
        throw (SQLException)e;
      }
      throw sof;
    }
  }

  /**
   * Removes every timer of one activity definition in a single statement; matching zero rows is
   * not an error.
   */
  public void deleteForActivityDefinition(long actDefId) throws SQLException {
    if(DebugLog.TRACE_INF) {
      dLog.prn("deleteForActivityDefinition(" + actDefId + ")");
    }
    
    String stmtLabel = getClass().getName() + "deleteForActivityDefinition";

    PreparedStatement stmt = _dbConn.getCache(stmtLabel);
    if (stmt == null) {
      StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityTimerDefinition ");
      sqlString.append("WHERE activityDefinitionId = ?");
      stmt = _connection.prepareStatement(sqlString.toString());
      _dbConn.putCache(stmtLabel, stmt, sqlString);
    }
    stmt.setLong(1, actDefId);
    stmt.executeUpdate();
  }

  /**
   * Wraps the string's UTF-8 bytes in an in-memory stream, so "é" becomes a two-byte stream. A
   * null str raises NullPointerException, which reaches the caller as an SQLException.
   */
  public InputStream toStream(String str) throws SQLException {
    InputStream newStream = null;
    try {
      newStream = new ByteArrayInputStream(str.getBytes("UTF-8"));
    } catch (Exception e) {
      SQLException sof = new SQLException(e.toString());
      this.dLog.prn(0, "toStream: " + sof);
      if (e instanceof SQLException) {
        throw (SQLException)e;
      }
      throw sof;
    }
    return newStream;
  }
  
  /**
   * Name of the boolean due-date column, shared by the get, create and update SQL.
   */
  private static final String IS_DUE_DATE_TIMER_COL_NAME = "isDueDate";

}
