/*
 * Reads and writes rows of the ActivityInstance table through JDBC, together with the WorkItem
 * rows and ActivityDefinition label and type that belong to an activity. Every method first asks
 * the DbConnectionImpl for a PreparedStatement cached under this class's name plus a per-operation
 * label. Only when none is cached does it prepare one on the Connection and store it back, so each
 * SQL text is built once per label and later calls just rebind parameters. The read methods map
 * rows into ActivityInstanceStruct objects and then call one of the two getAdField overloads to
 * copy in the definition's label and type id. A due date stored as NULL reads back as -1, and any
 * negative due date is written as NULL, so -1 survives a round trip.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Package-private; callers supply an open Connection and the DbConnectionImpl whose statement
 * cache is shared by every method here.
 */
final class DbActivityInstance {
    
   /**
    * Logger for trace lines and for the level-0 error lines written before an exception is
    * rethrown.
    */
   public DebugLog dLog = new DebugLog("DbActivityInstance");
   
   /**
    * Column name for the due-date timestamp, spliced into each statement that reads or writes the
    * due date so they all refer to the same column.
    */
   private static final String DUE_DATE_TIME_COL_NAME = "dueDateExpireTime";
   
   /**
    * Only keeps both references; no statement is prepared until a method first needs it.
    */
   public   DbActivityInstance(Connection connection, DbConnectionImpl dbConn)
   {
      _connection = connection;
      _dbConn = dbConn;
   }
   /**
   * Delete the given activity.
   * @param activityInstId the identifier of the activity
   */
   public void   delete(
      long               activityInstId)
      throws    SQLException
   
   {
   	if(DebugLog.TRACE_INF) dLog.prn("delete(" + activityInstId + ")");
      // Any exception other than SQLException is logged and rethrown as a new SQLException
      // carrying its toString text, while an SQLException is logged and rethrown unchanged. The
      // same pattern guards every other try block in this class.
      try {
         String stmtLabel = (getClass().getName()+"delete");
         // The cache key is the class name plus "delete"; on a miss the statement is prepared once
         // and stored, so later calls only rebind the id.
         PreparedStatement stmt = _dbConn.getCache(stmtLabel);
         if (stmt == null) {
            StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityInstance WHERE activityInstanceId = ?");
	    
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
         }
	 
         stmt.setLong(1,activityInstId);
         // Deleting an id with no row affects zero rows and raises no error; WorkItem rows for the
         // activity are not touched by this method.
         stmt.executeUpdate();
      } catch (Exception e) {
         SQLException sof = new SQLException(e.toString());
         dLog.prn(0,"delete: " + sof);
         if (e instanceof SQLException)
         {
            throw (SQLException)e;
         }
         else
         {
            throw sof;
         }
      }
   }
   /**
   * Delete all associated activities of the given process.
   * @param processInstId the identifier of the process instance
   */
   public void   deleteForProcessInstance(
      long         processInstId)
      throws    SQLException
   {
   	if(DebugLog.TRACE_INF) dLog.prn("deleteForProcessInstance(" + processInstId + ")");
      try {
         // WorkItem rows are deleted first and ActivityInstance rows second, each with its own
         // cached statement. If the first delete throws, the method exits and the activity rows
         // stay in place.
         String stmtLabel = (getClass().getName()+"deleteForProcessInstanceWorkItem");
         PreparedStatement stmt = _dbConn.getCache(stmtLabel);
         if (stmt == null) {
            // delete from table WorkItem
            StringBuffer sqlString = new StringBuffer("DELETE FROM WorkItem");
            sqlString.append(" WHERE processInstanceId = ?");
	    
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
         }
         stmt.setLong(1,processInstId);
         stmt.executeUpdate();
      } catch (Exception e) {
         SQLException sof = new SQLException(e.toString());
         dLog.prn(0,"deleteForProcessInstance: " + sof);
         if (e instanceof SQLException)
         {
            throw (SQLException)e;
         }
         else
         { 
            throw sof;
         }
      }
      // Reached only after the WorkItem delete has succeeded.
      try {
         String stmtLabel = (getClass().getName()+"deleteForProcessInstanceActivity");
         PreparedStatement stmt = _dbConn.getCache(stmtLabel);
         if (stmt == null) {
            // delete from table ActivityInstance
            StringBuffer sqlString = new StringBuffer("DELETE FROM ActivityInstance");
            sqlString.append(" WHERE processInstanceId = ?");
	    
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
         }
         stmt.setLong(1,processInstId);
         stmt.executeUpdate();
      } catch (Exception e) {
         SQLException sof = new SQLException(e.toString());
         dLog.prn(0,"deleteForProcessInstance: " + sof);
         if (e instanceof SQLException)
         {
            throw (SQLException)e;
         }
         else
         { 
            throw sof;
         }
      }
      
   }
   /**
   * Get the information about an activity.
   * @param activityInstId the activity to get information about
   * @return a structure with the activity's information
   */
   public ActivityInstanceStruct   get(
      long                                activityInstId)
      throws    SQLException
   {
      // The struct is returned even when no row matches the id; in that case this method sets only
      // dataSet, customFields and timers before the definition lookup.
      ActivityInstanceStruct activityInst = new ActivityInstanceStruct();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      StringBuffer sqlString = null;
   	if(DebugLog.TRACE_INF) dLog.prn("get(" + activityInstId + ")");
      
      try {
         // dataSet and customFields are always filled with empty content, since neither is read
         // from the table.
         activityInst.dataSet     = 
            new DataSetInstanceStruct(activityInstId, new byte[0]);
             
         NameValueStruct[] dummyFieldValues=new NameValueStruct[0];
         activityInst.customFields = dummyFieldValues;
         
         String stmtLabel = (getClass().getName()+"get");
         stmt = _dbConn.getCache(stmtLabel);
         if (stmt == null) {
            sqlString = new StringBuffer("SELECT state, processInstanceId,");
            sqlString.append(" subProcessInstanceId, activityDefinitionId,");
            sqlString.append(" longRaw, subProcessInstanceURI, "+DUE_DATE_TIME_COL_NAME);
            sqlString.append(" FROM ActivityInstance ");
            sqlString.append(" WHERE activityInstanceId = ?");
	    
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
         }
         stmt.setLong(1,activityInstId);
         rs=stmt.executeQuery();
          
         // activityInstanceId selects the row, so at most one row is expected; if several came
         // back, the last row's values would remain.
         while(rs.next()) {
            activityInst.activityInstanceId = activityInstId;
            activityInst.state   = rs.getInt("state");
            activityInst.processInstanceId   = rs.getLong("processInstanceId");
            activityInst.subProcessInstanceId   = rs.getLong("subProcessInstanceId");
            activityInst.activityDefinitionId   = rs.getLong("activityDefinitionId");
            // privateData comes from the longRaw column via DbUtilities; attachments are not read
            // from this table and are always empty.
            activityInst.privateData = DbUtilities.getBlobValue(stmt, rs, "longRaw");
            activityInst.attachments = new byte[0];
            activityInst.subProcessInstanceURI = rs.getString("subProcessInstanceURI");
            Timestamp dd = rs.getTimestamp(DUE_DATE_TIME_COL_NAME);
            // wasNull is checked right after getTimestamp because it reports on the last column
            // read. A NULL due date becomes -1; otherwise the epoch milliseconds are kept, so a
            // timestamp one second after the epoch gives 1000.
            if (rs.wasNull())
            {
               activityInst.dueDateExpirationTime=-1;
            }    
            else
            {
               activityInst.dueDateExpirationTime=dd.getTime();
            }
         }
         rs.close();
      } catch (Exception e) {
         SQLException sof = new SQLException(e.toString());
         dLog.prn(0,"get: " + sof);
         if (e instanceof SQLException)
         {
            throw (SQLException)e;
         }
         else
         {
            throw sof;
         }
      }
      // Timers are set outside the try block, so they are present only after a successful read.
      // The definition label and type are then looked up by the struct's activityDefinitionId.
      activityInst.timers=new TimerInstanceStruct[0];
      return getAdField(activityInst);
   }
   /**
   * This creates an activity instance.
   * @param activityInst struct with the information of the activity to
   * create
   */
   public void  create(ActivityInstanceStruct activityInst)
      throws    SQLException
   {
   	// Unlike the read methods, this one catches and wraps nothing; a failing prepare or insert
   	// throws straight to the caller.
   	if(DebugLog.TRACE_INF) dLog.prn("create(activityInst)");
      PreparedStatement stmt = null;
      StringBuffer sqlString = null;
      
      String stmtLabel = (getClass().getName()+"createOne");
      stmt = _dbConn.getCache(stmtLabel);
      if (stmt == null) {
         sqlString = new StringBuffer(" INSERT INTO ActivityInstance ");
         sqlString.append("( activityInstanceId, state, processInstanceId, activityDefinitionId, ");
         sqlString.append(" longRaw, subProcessInstanceId, " +
                           "subProcessInstanceURI, "+DUE_DATE_TIME_COL_NAME + " )");
         sqlString.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
	    
         stmt = _connection.prepareStatement(sqlString.toString());
         _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      // Parameters follow the column list above: 1 id, 2 state, 3 process, 4 definition, 5 longRaw
      // blob, 6 subprocess id, 7 subprocess URI, 8 due date.
      stmt.setLong(1, activityInst.activityInstanceId);
      stmt.setInt(2,  activityInst.state); 
      stmt.setLong(3, activityInst.processInstanceId);
      stmt.setLong(4, activityInst.activityDefinitionId);
      DbUtilities.setBlobValue(stmt, 5,activityInst.privateData); 
      stmt.setLong(6,activityInst.subProcessInstanceId);
      stmt.setString(7,activityInst.subProcessInstanceURI);
      // Any negative value, not only -1, is stored as NULL; zero or more is stored as a Timestamp
      // of those milliseconds.
      if (activityInst.dueDateExpirationTime<0)
      {
         stmt.setNull(8,Types.TIMESTAMP);
      }    
      else
      {
         stmt.setTimestamp(8,new Timestamp(activityInst.dueDateExpirationTime));
      }
      stmt.executeUpdate();
      
      return; 
   }
    
   public void  create(ActivityInstanceStruct activityInstArray[])
      throws    SQLException
   {
   	if(DebugLog.TRACE_INF) dLog.prn("create(activityInst)");
      PreparedStatement stmt = null;
      StringBuffer sqlString = null;
      
      // Uses its own cache label even though the SQL matches the single-row insert, so the two
      // overloads hold separate prepared statements.
      String stmtLabel = (getClass().getName()+"createMultiple");
      stmt = _dbConn.getCache(stmtLabel);
      if (stmt == null) {
         sqlString = new StringBuffer(" INSERT INTO ActivityInstance ");
         sqlString.append("( activityInstanceId, state, processInstanceId, activityDefinitionId, ");
         sqlString.append(" longRaw, subProcessInstanceId, " +
                           "subProcessInstanceURI, "+DUE_DATE_TIME_COL_NAME + " )");
         sqlString.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
	    
         stmt = _connection.prepareStatement(sqlString.toString());
         _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      // The statement is prepared and cached before this check, so an empty array still fills the
      // cache entry; a null array throws NullPointerException here.
      if(activityInstArray.length <= 0)
          return;

      for(int i=0;i < activityInstArray.length;i++)
      {
        ActivityInstanceStruct activityInst = activityInstArray[i];
        stmt.setLong(1, activityInst.activityInstanceId);
        stmt.setInt(2,  activityInst.state); 
        stmt.setLong(3, activityInst.processInstanceId);
        stmt.setLong(4, activityInst.activityDefinitionId);
        DbUtilities.setBlobValue(stmt, 5,activityInst.privateData); 
        stmt.setLong(6,activityInst.subProcessInstanceId);
        stmt.setString(7,activityInst.subProcessInstanceURI);
        if (activityInst.dueDateExpirationTime<0)
        {
            stmt.setNull(8,Types.TIMESTAMP);
        }    
        else
        {
            stmt.setTimestamp(8,new Timestamp(activityInst.dueDateExpirationTime));
        }
        // Called once per element right after its eight parameters are bound, before the next
        // element rebinds the same statement; clearBatchSQL follows once after the loop.
        DbUtilities.executeBatchSQL(stmt, false);
      }
      DbUtilities.clearBatchSQL(stmt, false);
      return; 
   }

   /**
    * Update an existing activity instance in the database.
    * Use with caution.
    * @param activityInst the activity instance to update
    */
   public void update(ActivityInstanceStruct activityInst)
      throws SQLException
   {
      if(DebugLog.TRACE_INF) dLog.prn("update(activityInst:" + activityInst.activityInstanceId + ")");
      PreparedStatement stmt = null;
      StringBuffer sqlString = null;
      
      // Shares the cache label "update" with the array overload, so whichever runs first prepares
      // the statement that both use. The two SQL texts must therefore keep the same parameter
      // order.
      String stmtLabel = (getClass().getName()+"update");
      stmt = _dbConn.getCache(stmtLabel);
      if (stmt == null) {
         sqlString = new StringBuffer("UPDATE ActivityInstance SET ");
         sqlString.append(" state = ?, processInstanceId = ?, subProcessInstanceId = ?, activityDefinitionId = ?, ");
         sqlString.append(" longRaw = ?, subProcessInstanceURI = ?, ");
         sqlString.append(DUE_DATE_TIME_COL_NAME + " = ?");
         sqlString.append(" WHERE activityInstanceId = ? ");
	    
         stmt = _connection.prepareStatement(sqlString.toString());
         _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      
      // SET values take positions 1 to 7 and the WHERE id is 8, unlike the insert, where the id is
      // position 1.
      stmt.setInt(1,  activityInst.state); 
      stmt.setLong(2, activityInst.processInstanceId);
      stmt.setLong(3,activityInst.subProcessInstanceId);
      stmt.setLong(4, activityInst.activityDefinitionId);
      DbUtilities.setBlobValue(stmt, 5,activityInst.privateData); 
      stmt.setString(6,activityInst.subProcessInstanceURI);
      // This due-date line is printed on every call, outside the TRACE_INF check used by the other
      // trace lines.
      dLog.prn("update - due date here is:"+activityInst.dueDateExpirationTime);
      if (activityInst.dueDateExpirationTime<0)
      {
         stmt.setNull(7,Types.TIMESTAMP);
      }    
      else
      {
         stmt.setTimestamp(7,new Timestamp(activityInst.dueDateExpirationTime));
      }
      stmt.setLong(8,activityInst.activityInstanceId);
      // An id with no matching row updates nothing and raises no error.
      stmt.executeUpdate();      
   }
   
    /**
    * Update multiple existing activity instance in the database.
    * Use with caution.
    * @param activityInstArray the activity instances to update
    */
   public void update(ActivityInstanceStruct[] activityInstArray)
      throws SQLException
   {
   	if(DebugLog.TRACE_INF) dLog.prn("update(activityInst[])");
      PreparedStatement stmt = null;
      StringBuffer sqlString = null;
      
      // Same cache key as the single-row update; this SQL text differs only in spacing, so either
      // prepared form binds correctly here.
      String stmtLabel = (getClass().getName()+"update");
      stmt = _dbConn.getCache(stmtLabel);
      if (stmt == null) {
         sqlString = new StringBuffer("UPDATE ActivityInstance SET ");
         sqlString.append(" state = ?, processInstanceId = ?, subProcessInstanceId = ?, ");
         sqlString.append(
            " activityDefinitionId = ?,longRaw = ?, subProcessInstanceURI=?, ");
         sqlString.append(DUE_DATE_TIME_COL_NAME + " = ?");
         sqlString.append(" WHERE activityInstanceId = ? ");
	    
         stmt = _connection.prepareStatement(sqlString.toString());
         _dbConn.putCache(stmtLabel, stmt, sqlString);
      }
      
      // As in the batch insert, preparation happens before the empty check.
      if(activityInstArray.length <= 0)
          return;

      for(int i=0;i < activityInstArray.length;i++)
      {       
        ActivityInstanceStruct activityInst = activityInstArray[i];
        stmt.setInt(1,  activityInst.state); 
        stmt.setLong(2, activityInst.processInstanceId);
        stmt.setLong(3,activityInst.subProcessInstanceId);
        stmt.setLong(4, activityInst.activityDefinitionId);
        DbUtilities.setBlobValue(stmt, 5,activityInst.privateData); 
        stmt.setString(6,activityInst.subProcessInstanceURI);
        if (activityInst.dueDateExpirationTime<0)
        {
           stmt.setNull(7,Types.TIMESTAMP);
        }    
        else
        {
           stmt.setTimestamp(7,new Timestamp(activityInst.dueDateExpirationTime));
        }
        stmt.setLong(8,activityInst.activityInstanceId);
        // Per-element hand-off to DbUtilities after binding, followed by a single clearBatchSQL
        // once all elements are processed.
        DbUtilities.executeBatchSQL(stmt, false);
      }   
      DbUtilities.clearBatchSQL(stmt, false);
      return ; 
   }

   /**
   * Get the responsibles for the given activity from the WorkItem table.
   * @param activityInstId the activity in question
   * @return the responsibles of the activity
   */
   public String[]   getResponsibles(
      long                  activityInstId)
      throws    SQLException
   {
      if(DebugLog.TRACE_INF) dLog.prn("getResponsibles(" + activityInstId + ")");
      // Rows are gathered in a Vector because their count is unknown until the ResultSet is
      // exhausted.
      Vector rowVector = new Vector();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      StringBuffer sqlString = null;
      
      try {
         String stmtLabel = (getClass().getName()+"getResponsibles");
         stmt = _dbConn.getCache(stmtLabel);
         if (stmt == null) {
            sqlString = new StringBuffer("SELECT responsible FROM WorkItem ");
            sqlString.append("WHERE activityInstanceId = ?");
	    
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
         }
         stmt.setLong(1,activityInstId);
         rs=stmt.executeQuery();
         while(rs.next()) {
            // A NULL responsible column yields a null entry in the result.
            String responsible = new String();
            responsible = rs.getString("responsible");
            rowVector.addElement(responsible);
         }            
         rs.close();
      } catch (Exception e) {
         SQLException sof = new SQLException(e.toString());
         dLog.prn(0,"getResponsibles: " + sof);
         if (e instanceof SQLException)
         {
            throw (SQLException)e;
         }
         else
         {
            throw sof;
         }
      }
      // Copies in row order; an activity with no WorkItem rows gives an empty array, not null.
      String[] responsibles = new String[rowVector.size()];
      for (int i = 0; i < rowVector.size(); i++)
      {
         responsibles[i] = (String)rowVector.elementAt(i);
      }
      // Empties the Vector after the copy; the returned array holds the same String references.
      for (int i = rowVector.size()-1; i >= 0; i--)
      {
         rowVector.removeElementAt(i);
      }
      return responsibles;
   }

   /**
   * Get the information about all activities for the process.
   * @param processInstId the process to get information about
   * @return a array with activity structs
   */
   public ActivityInstanceStruct[]   getForProcessInstance(
      long                                processInstId)
      throws    SQLException
   {
   	ResultSet rs = null;
      ActivityInstanceStruct[] activityInstArray;      
      // Keyed by activityDefinitionId, not activityInstanceId. A later row with the same
      // definition replaces the earlier one here; activityList keeps every instance for the
      // result.
      Hashtable activityTable = new Hashtable();
      Vector activityList = new Vector();
      PreparedStatement stmt = null;
      StringBuffer sqlString = null;
      // This initial struct is replaced on the first row and never reaches the result.
      ActivityInstanceStruct activityInst = new ActivityInstanceStruct();

   	if(DebugLog.TRACE_INF) dLog.prn("getForProcessInstance(" + processInstId + ")");


      try {
         String stmtLabel = (getClass().getName()+"getForProcessInstance");
         stmt = _dbConn.getCache(stmtLabel);
         if (stmt == null) {
            sqlString = new StringBuffer("SELECT state, activityInstanceId,");
            sqlString.append(" subProcessInstanceId, activityDefinitionId,");
            sqlString.append(" longRaw, subProcessInstanceURI, "+DUE_DATE_TIME_COL_NAME);
            sqlString.append(" FROM ActivityInstance");
            sqlString.append(" WHERE processInstanceId = ?");
	    
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
         }
         stmt.setLong(1,processInstId);
         rs=stmt.executeQuery();
         // One shared empty array serves as customFields for every struct built below.
         NameValueStruct[] dummyFieldValues=new NameValueStruct[0];



         // Each row becomes a new struct with empty timers, attachments and dataSet, and its
         // processInstanceId is taken from the argument rather than the row.
         while(rs.next()) {
            activityInst = new ActivityInstanceStruct();
			activityInst.timers=new TimerInstanceStruct[0];
			activityInst.customFields=dummyFieldValues;
            activityInst.processInstanceId = processInstId;
               
            activityInst.privateData= DbUtilities.getBlobValue(stmt, rs, "longRaw");
            activityInst.attachments = new byte[0];
         
            activityInst.activityInstanceId = rs.getLong("activityInstanceId");
            activityInst.dataSet     = 
               new DataSetInstanceStruct(activityInst.activityInstanceId, new byte[0]);
            activityInst.state = rs.getInt("state");
            activityInst.subProcessInstanceId = rs.getLong("subProcessInstanceId");
            activityInst.activityDefinitionId = rs.getLong("activityDefinitionId");
            activityInst.subProcessInstanceURI = rs.getString("subProcessInstanceURI");
            Timestamp dd = rs.getTimestamp(DUE_DATE_TIME_COL_NAME);
            if (rs.wasNull())
            {
               activityInst.dueDateExpirationTime=-1;
            }    
            else
            {
               activityInst.dueDateExpirationTime=dd.getTime();
            }
            // The same object goes into both the map and the list, so the definition fields that
            // getAdField writes through the map are visible in the list.
            activityTable.put(new Long(
               activityInst.activityDefinitionId), activityInst);
            activityList.addElement(activityInst);
            // Runs once per row over every definition id gathered so far. With rows for
            // definitions 7, 9, 7 it queries IN(7), then IN(7,9) twice; the first instance of 7 is
            // filled in the first two passes before the third row replaces it in the map, so every
            // listed instance ends up with its label.
            activityTable = getAdField(activityTable);
         }
         rs.close();
      } catch (Exception e) {
         SQLException sof = new SQLException(e.toString());
         dLog.prn(0,"getForProcessInstance: " + sof);
         if (e instanceof SQLException)
         {
            throw (SQLException)e;
         }
         else
         {
            throw sof;
         }
      }
      // The array follows the query's row order.
      int actCount = activityList.size();
      activityInstArray = new ActivityInstanceStruct[actCount];
      Enumeration elements = activityList.elements();
      int i = 0;
      while (elements.hasMoreElements())
      {
         activityInstArray[i] = (ActivityInstanceStruct)
            elements.nextElement();
         i++;
      }
      return activityInstArray;
   }
   /* 
   * This method adds the ActivityDefinition table field (label & 
   * activitytypeid) to a hashtable.
   * @param activityTable a hashtable containing activityInstStructs, the
   * key should be the activityDefinitionId
   * @return hashtable with the added fields.
   */
   private Hashtable   getAdField(
      Hashtable   activityTable)
      throws   SQLException
   {
      ResultSet rs=null;
      PreparedStatement stmt = null;
      StringBuffer sqlString = null;
      long actDefId;
      ActivityInstanceStruct activityInst;
   
      try {
         // The table's size sets both the number of IN placeholders and the cache label, so one
         // prepared statement is cached per distinct size, such as the label ending in
         // "getAdField3" with three placeholders for three ids.
         int size = activityTable.size();
         String stmtLabel = (getClass().getName()+"getAdField"+size);
         stmt = _dbConn.getCache(stmtLabel);
         if (stmt == null) {
            sqlString = new StringBuffer("SELECT activityDefinitionId, label, activityTypeId");
            sqlString.append(" FROM ActivityDefinition ");
            sqlString.append("WHERE activityDefinitionId IN ( ");
            // For size 3 the loop appends "?, ?, ?)", adding the closing parenthesis only with the
            // last placeholder.
            for ( int i = 0; i < size; i++)
            {
               sqlString.append("?");
               if ( i < ( size-1))
               {
                  sqlString.append(", ");
               }
               else
               {
                  sqlString.append(")");
               }
            }

            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
         }

         // Keys are bound in the Hashtable's enumeration order, which is unspecified, but an IN
         // list does not depend on order; each Long key is unboxed to the id bound at position i.
         Enumeration key = activityTable.keys();
         for (int i = 1; i <= size; i++)
         {
            long id = (Long) key.nextElement();
            stmt.setLong(i,id);
         }
         
         rs=stmt.executeQuery();
   
         while(rs.next())
         {
            // Each returned id was bound into the IN list, so the lookup finds a struct; the put
            // stores the same object back under the same key.
            actDefId = rs.getLong("activityDefinitionId");
            activityInst = (ActivityInstanceStruct)activityTable.get(
               new Long(actDefId));
            // Fields are written onto the struct itself, which the caller also holds in its list,
            // so the change is visible outside the returned table.
            activityInst.activityLabel = rs.getString("label");
            activityInst.typeId = rs.getLong("activityTypeId");
            activityTable.put(new Long(actDefId), activityInst);
         }
         rs.close();
      } catch (Exception e) {
         SQLException sof = new SQLException(e.toString());
         dLog.prn(0,"getAdField: " + sof);
         if (e instanceof SQLException)
         {
            throw (SQLException)e;
         }
         else
         {
            throw sof;
         }
      }
      return activityTable;
   }
    /* 
   * This method adds the ActivityDefinition table field (label & 
   * activitytypeid) to a ActivityInstanceStruct.
   * @param actInstStruct a ActivityInstance struct
   * @return ActivityInstanceStruct with the added fields.
   */
   private ActivityInstanceStruct   getAdField(
      ActivityInstanceStruct actInstStruct)
      throws   SQLException
   {
      ResultSet rs=null;
      PreparedStatement stmt = null;
      StringBuffer sqlString = null;
   
      try {
         // A fixed label suffices because this overload always binds exactly one id.
         String stmtLabel = (getClass().getName()+"getAdFieldStruct");
         stmt = _dbConn.getCache(stmtLabel);
         if (stmt == null) {
            sqlString = new StringBuffer("SELECT activityDefinitionId, label, activityTypeId");
            sqlString.append(" FROM ActivityDefinition ");
            sqlString.append("WHERE activityDefinitionId = ?");
	  
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
         }

         stmt.setLong(1,actInstStruct.activityDefinitionId);
         
         rs=stmt.executeQuery();
         
         // If no definition row exists, activityLabel and typeId keep whatever values the struct
         // already had.
         while(rs.next())
         {
            actInstStruct.activityLabel = rs.getString("label");
            actInstStruct.typeId = rs.getLong("activityTypeId");
         }
         rs.close();
      } catch (Exception e) {
         SQLException sof = new SQLException(e.toString());
         dLog.prn(0,"getAdField: " + sof);
         if (e instanceof SQLException)
         {
            throw (SQLException)e;
         }
         else
         {
            throw sof;
         }
      } 
      // Returns the argument itself, modified in place.
      return actInstStruct;
   }
   /**
    * Used only to prepare statements on a cache miss.
    */
   private Connection _connection;
   /**
    * Holds the prepared-statement cache that every method consults before preparing anything.
    */
   private DbConnectionImpl _dbConn;
}
