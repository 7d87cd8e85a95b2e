/*
 * Reads, inserts and rewrites rows of the ArchivedProcessDefinition table (id, label, xmlString).
 * Each method builds its SQL on its first call and stores the PreparedStatement in the shared
 * DbConnectionImpl cache, so later calls only rebind parameters. The Connection from the
 * constructor is used only to prepare those statements. get maps missing text columns to empty
 * strings, while create and update need a non-null xmlString.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessDefinitionStruct;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class DbArchivedProcessDefinition {

    public DebugLog dLog = new DebugLog("DbArchivedProcessDefinition");

    /** the database connection */
    private Connection _connection;

    /** the PreparedStatement cache */
    private DbConnectionImpl _dbConn;

    /**
     * constructor
     * 
     * @param connection the database connection this class should operate on
     * @param dbConn the preparedStatement cache
     */
    public DbArchivedProcessDefinition(Connection connection, DbConnectionImpl dbConn) {
	_connection = connection;
	_dbConn = dbConn;
    }

    /**
     * Looks up one row by id and copies it into a new struct. When no row matches, errorIfMissing
     * decides between throwing and returning the fresh struct with its default field values.
     */
    public ArchivedProcessDefinitionStruct get(long processDefinitionId, boolean errorIfMissing)
	    throws SQLException {
	if (DebugLog.TRACE_INF) {
	    dLog.prn("get(" + processDefinitionId + ")");
	}
	ArchivedProcessDefinitionStruct archivedPDs = new ArchivedProcessDefinitionStruct();
	
	ResultSet rs = null;
	
	// The cache key is the fully qualified class name plus "get", which keeps it apart from the
	// keys of create and update and from other classes sharing the cache.
	String stmtLabel = getClass().getName() + "get";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if (stmt == null) { //create prepared statement
	    StringBuffer sqlString = new StringBuffer(
		    "SELECT id, label, xmlString FROM ArchivedProcessDefinition WHERE id = ?");
	    stmt = _connection.prepareStatement(sqlString.toString());
	    _dbConn.putCache(stmtLabel, stmt, sqlString);
	}

	// fill extracted data into the preparedStatement
	stmt.setLong(1, processDefinitionId);
	rs = stmt.executeQuery();
	boolean rsEmpty = true;
	try {
	// Each row overwrites the struct, so if several rows came back, the last one read would win.
	while (rs.next()) {
	    rsEmpty = false;
	    archivedPDs.id = rs.getLong("id");
	    archivedPDs.label = rs.getString("label");
	    // A null label or xmlString in the database becomes "", so callers of get never see null
	    // in these two fields.
	    if (archivedPDs.label == null) {
		archivedPDs.label = "";
	    }
	    archivedPDs.xmlString = rs.getString("xmlString");
	    if (archivedPDs.xmlString == null)
		archivedPDs.xmlString = "";
	}
	if (rsEmpty && errorIfMissing) {
	    throw new SQLException(ErrorMessage.getErrorString(10533) + " (none found in database)");
	}
	} finally {
	    // Closing here releases the result set even when the missing-row exception is thrown.
	    rs.close();
	}
	return archivedPDs;

    }

    public void create(ArchivedProcessDefinitionStruct archivedPDs) throws SQLException {
	if (DebugLog.TRACE_INF) {
	    dLog.prn("create(archivedPDs)");
	}
	
	String stmtLabel = getClass().getName() + "create";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if (stmt == null) { //create prepared statement
	    StringBuffer sqlString = new StringBuffer("INSERT INTO ArchivedProcessDefinition(");
	    sqlString.append("id, label, xmlString) ");
	    sqlString.append(" VALUES(?,?,?)");
	    stmt = _connection.prepareStatement(sqlString.toString());
	    _dbConn.putCache(stmtLabel, stmt, sqlString);
	}

	// fill extracted data into the preparedStatement
	stmt.setLong(1, archivedPDs.id);
	stmt.setString(2, archivedPDs.label);
	// xmlString must not be null, because length() is called on it. It goes in as characters.
	stmt.setCharacterStream(3, new StringReader(archivedPDs.xmlString), archivedPDs.xmlString.length());

	// and save the new processDefinition

	stmt.executeUpdate();

    }

    public void update(ArchivedProcessDefinitionStruct archivedPDs) throws SQLException {
	if (DebugLog.TRACE_INF) {
	    dLog.prn("update(archivedPDs)");
	}
	
	String stmtLabel = getClass().getName() + "update";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if (stmt == null) { //create prepared statement
	    StringBuffer sqlString = new StringBuffer("UPDATE ArchivedProcessDefinition SET ");
	    sqlString.append("label = ?, xmlString = ? WHERE id = ?");
	    stmt = _connection.prepareStatement(sqlString.toString());
	    _dbConn.putCache(stmtLabel, stmt, sqlString);
	}

	stmt.setString(1, archivedPDs.label);
	// Parameter indexes follow the SQL order: label, then xmlString, then id for the WHERE clause.
	// An id with no row updates nothing and raises no error.
	stmt.setCharacterStream(2, new StringReader(archivedPDs.xmlString), archivedPDs.xmlString.length());
	stmt.setLong(3, archivedPDs.id);

	// and save the archived process Definition
	
	stmt.executeUpdate();

    }

}
