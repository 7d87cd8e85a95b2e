/*
 * Writes the user-defined attribute values of a process instance into the UdaValues table, one row
 * per attribute name. Both methods fetch a prepared statement from the DbConnectionImpl cache by a
 * label, preparing and caching it on first use. They then bind each NameValueStruct and pass the
 * statement to DbUtilities once per element, with a final clear call after the loop. The numeric
 * type code of each value picks which one of the intValue, longValue, floatValue, stringValue or
 * booleanValue columns receives it. For each handled code, the other value columns get zero or an
 * empty string.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DbUdaValues {

    public DebugLog dLog = new DebugLog("DbUdaValues");
    /**
     * _connection only prepares statements when the cache has none; _dbConn serves as the
     * statement cache keyed by label.
     */
    private Connection _connection;
    private DbConnectionImpl _dbConn;
    
    private String sqlString;

    public DbUdaValues(Connection connection, DbConnectionImpl dbConn) {

        _connection = connection;
        _dbConn = dbConn;
    }

    /**
     * Inserts one row per element of udaArray for processInstanceId. udaArray must be non-null. An
     * empty array returns after the statement is prepared and cached, without calling DbUtilities
     * at all.
     */
    public void create(long processInstanceId, NameValueStruct[] udaArray) throws SQLException {

        if (DebugLog.TRACE_INF)
            dLog.prn("create(" + processInstanceId + ", udaArray");


        String stringValue="";
        Integer intValue=null;
        Long longValue=null;
        Float floatValue=null;
        Boolean booleanValue=null;
        String udaType="";
        
        // The label includes the method name, so create and update keep separate cached
        // statements; a later call reuses the cached one and skips preparing.
        String stmtLabel = this.getClass().getName() + "create";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
        	StringBuffer sqlString = new StringBuffer("INSERT INTO UdaValues ");
            sqlString.append(" (processInstanceId, udaName, udaType, intValue, longValue, ");
            sqlString.append(" floatValue, stringValue, booleanValue) ");
            sqlString.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?) ");
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
        }
        if (udaArray.length <= 0)
            return;

        for (int i = 0; i < udaArray.length; i++) {
            NameValueStruct uda = udaArray[i];
            // Parameters 1 to 3 are bound for every element before the switch, and the type code
            // is stored as it is in udaType.
            stmt.setLong(1, processInstanceId);
            stmt.setString(2, uda.name);
            stmt.setInt(3, uda.ve.type);
             
                // Codes 1 and 8 store text, 2 an int, 3 a float, 4 and 9 a long, and 0 a boolean
                // as 1 or 0. For example, type 2 with value "42" binds intValue 42, longValue 0,
                // floatValue 0, stringValue "" and booleanValue 0. Unparsable text throws
                // NumberFormatException, which is unchecked and is not turned into SQLException.
                switch(uda.ve.type){
                case 0:
                	stmt.setInt(4, 0);
                	stmt.setLong(5, 0);
                	stmt.setFloat(6,0);
                	stmt.setString(7,"");
                	// Any value other than "true" in any letter case, such as "yes" or "1", stores
                	// 0. A null value throws NullPointerException here.
                	if(uda.ve.value.equalsIgnoreCase("true"))
                		stmt.setInt(8, 1);
                	else
                		stmt.setInt(8, 0);
                	
                	break;
                
                case 1:
                	stmt.setInt(4, 0);
                	stmt.setLong(5, 0);
                	stmt.setFloat(6,0);
                	stmt.setString(7,uda.ve.value);
                	stmt.setInt(8, 0);
                	break;
                case 2:
                	stmt.setInt(4, Integer.parseInt(uda.ve.value));
                	stmt.setLong(5, 0);
                	stmt.setFloat(6,0);
                	stmt.setString(7,"");
                	stmt.setInt(8, 0);
                	break;
                case 3:
                	stmt.setInt(4, 0);
                	stmt.setLong(5, 0);
                	stmt.setFloat(6,Float.parseFloat(uda.ve.value));
                	stmt.setString(7,"");
                	stmt.setInt(8, 0);
                	break;
                case 4:
                	stmt.setInt(4, 0);
                	stmt.setLong(5, Long.parseLong(uda.ve.value));
                	stmt.setFloat(6,0);
                	stmt.setString(7,"");
                	stmt.setInt(8, 0);
                	break;   
                case 8:
                	stmt.setInt(4, 0);
                	stmt.setLong(5, 0);
                	stmt.setFloat(6,0);
                	stmt.setString(7,uda.ve.value);
                	stmt.setInt(8, 0);
                	break;
                case 9:
                	stmt.setInt(4, 0);
                	stmt.setLong(5, Long.parseLong(uda.ve.value));
                	stmt.setFloat(6,0);
                 	stmt.setString(7,"");
                	stmt.setInt(8, 0);
                	break;
                }
        
            // Called once per element, only after all eight parameters of that element are bound.
            DbUtilities.executeBatchSQL(stmt,false);
                } 
        // Runs once after the loop and is not reached when the array is empty.
        DbUtilities.clearBatchSQL(stmt,false);
    }

    /**
     * Updates the value columns of existing rows, matched by processInstanceId and udaName.
     * udaType is not in the SET list, so the stored type code stays unchanged. The empty-array and
     * type-code rules are the same as in create, with the value parameters moved to positions 1 to
     * 5.
     */
    public void update(long processInstanceId, NameValueStruct[] udaArray) throws SQLException {

        
        if (DebugLog.TRACE_INF)
            dLog.prn("update(" + processInstanceId + ", udaArray");

        String stmtLabel = this.getClass().getName() + "update";
        PreparedStatement stmt = _dbConn.getCache(stmtLabel);
        if (stmt == null) {
        	StringBuffer sqlString = new StringBuffer("UPDATE UdaValues SET  ");
            sqlString.append(" intValue = ?, longValue = ?, floatValue = ?, stringValue = ?, ");
            sqlString.append(" booleanValue = ? WHERE processInstanceId = ? AND udaName = ? ");
            stmt = _connection.prepareStatement(sqlString.toString());
            _dbConn.putCache(stmtLabel, stmt, sqlString);
            
        }

        if (udaArray.length <= 0)
            return;

        for (int i = 0; i < udaArray.length; i++) 
        {
            NameValueStruct uda = udaArray[i];
           
            // Same mapping as create: type 4 with "123" sets longValue 123 and resets the other
            // four value columns to 0 or the empty string.
            switch(uda.ve.type){
            case 0:{
            	stmt.setInt(1, 0);
            	stmt.setLong(2, 0);
            	stmt.setFloat(3,0);
            	stmt.setString(4,"");
            	if(uda.ve.value.equalsIgnoreCase("true"))
            		stmt.setInt(5, 1);
            	else
            		stmt.setInt(5, 0);
            	
            	break;
            }
            case 1:{
            	stmt.setInt(1, 0);
            	stmt.setLong(2, 0);
            	stmt.setFloat(3,0);
            	stmt.setString(4,uda.ve.value);
            	stmt.setInt(5, 0);
            	break;
            }
            case 2:{
            	stmt.setInt(1, Integer.parseInt(uda.ve.value));
            	stmt.setLong(2, 0);
            	stmt.setFloat(3,0);
            	stmt.setString(4,"");
            	stmt.setInt(5, 0);
            	break;
            }
            case 3:{
            	stmt.setInt(1, 0);
            	stmt.setLong(2, 0);
            	stmt.setFloat(3,Float.parseFloat(uda.ve.value));
            	stmt.setString(4,"");
            	stmt.setInt(5, 0);
            	break;
            }
            case 4:{
            	stmt.setInt(1, 0);
            	stmt.setLong(2, Long.parseLong(uda.ve.value));
            	stmt.setFloat(3,0);
            	stmt.setString(4,"");
            	stmt.setInt(5, 0);
            	break;   
            }
            case 8:{
            	stmt.setInt(1, 0);
            	stmt.setLong(2, 0);
            	stmt.setFloat(3,0);
            	stmt.setString(4,uda.ve.value);
            	stmt.setInt(5, 0);
            	break;
            }
            case 9:{
            	stmt.setInt(1, 0);
            	stmt.setLong(2, Long.parseLong(uda.ve.value));
            	stmt.setFloat(3,0);
             	stmt.setString(4,"");
            	stmt.setInt(5, 0);
            	break;
            }
            }
            // The WHERE keys are bound after the switch, at positions 6 and 7. An element whose
            // name matches no row for this instance changes nothing.
            stmt.setLong(6, processInstanceId);
            stmt.setString(7, uda.name);
       
               
               DbUtilities.executeBatchSQL(stmt,false);
            
        } 
        
        DbUtilities.clearBatchSQL(stmt,false);
    }

}
