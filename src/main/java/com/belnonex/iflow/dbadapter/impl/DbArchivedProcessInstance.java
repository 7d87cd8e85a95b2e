/*
 * Reads, inserts and rewrites rows of the ArchivedProcessInstance table, which holds id, label,
 * owning process definition id, creation and completion times and the XML text. Each method
 * prepares its SQL on first use and keeps the statement in the shared DbConnectionImpl cache under
 * the class name plus the method name. Times are held in the struct as epoch milliseconds and
 * converted to and from java.sql.Timestamp at the JDBC boundary. get always throws when the id is
 * absent, and create and update need a non-null xmlString.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.dbadapter.dataobjects.ArchivedProcessInstanceStruct;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Implementation of the ArchivedProcessInstance database abstraction object. It provides access to
 * the ArchivedProcessInstance database.
 */
public final class DbArchivedProcessInstance {

    public DebugLog dLog = new DebugLog("DbArchivedProcessInstance");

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
    public DbArchivedProcessInstance(Connection connection, DbConnectionImpl dbConn) {
	_connection = connection;
	_dbConn = dbConn;
    }

    /**
     * There is no errorIfMissing flag here. An id with no row always ends in an SQLException
     * carrying error 10534 after the result set is closed.
     */
    public ArchivedProcessInstanceStruct get(long processInstanceId) throws SQLException {
	if (DebugLog.TRACE_INF) {
	    dLog.prn("get(" + processInstanceId + ")");
	}
	ArchivedProcessInstanceStruct archivedPIs = new ArchivedProcessInstanceStruct();
	
	ResultSet rs = null;

	String stmtLabel = getClass().getName() + "get";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if (stmt == null) { //create prepared statement
	    // The two fragments join with no space after the comma
	    // ("processDefinitionId,timeCreated"), which SQL accepts.
	    StringBuffer sqlString = new StringBuffer("SELECT id, label, processDefinitionId,");
	    sqlString.append("timeCreated, timeCompleted, xmlString FROM ArchivedProcessInstance WHERE id = ?");
	    stmt = _connection.prepareStatement(sqlString.toString());
	    _dbConn.putCache(stmtLabel, stmt, sqlString);
	}

	// fill extracted data into the preparedStatement
	stmt.setLong(1, processInstanceId);
	rs = stmt.executeQuery();
	try {
	boolean rsEmpty = true;
	// Each row overwrites the struct, so with several rows the last one read would win. Null label
	// and xmlString become "".
	while (rs.next()) {
	    rsEmpty = false;
	    archivedPIs.id = rs.getLong("id");
	    archivedPIs.label = rs.getString("label");
	    if (archivedPIs.label == null) {
		archivedPIs.label = "";
	    }
	    archivedPIs.processDefinitionId = rs.getLong("processDefinitionId");
	    // getTime turns each Timestamp into milliseconds since the epoch, the unit the struct
	    // stores for both times.
	    Timestamp timeCreated = rs.getTimestamp("timeCreated");
	    archivedPIs.timeCreated = timeCreated.getTime();
	    Timestamp timeCompleted = rs.getTimestamp("timeCompleted");
	    archivedPIs.timeCompleted = timeCompleted.getTime();
	    archivedPIs.xmlString = rs.getString("xmlString");
	    if (archivedPIs.xmlString == null)
		archivedPIs.xmlString = "";
	}
	if (rsEmpty) {
	    throw new SQLException(ErrorMessage.getErrorString(10534) + " (none found in database)");
	}
	} finally {
	    // Closed in finally, so the result set is released whether a row was copied or the
	    // missing-row exception was thrown.
	    rs.close();
	}
	return archivedPIs;

    }

    public void create(ArchivedProcessInstanceStruct archivedPIs) throws SQLException {
	if (DebugLog.TRACE_INF) {
	    dLog.prn("create(archivedPIs)");
	}
	
	String stmtLabel = getClass().getName() + "create";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if (stmt == null) { //create prepared statement
	    StringBuffer sqlString = new StringBuffer("INSERT INTO ArchivedProcessInstance(");
	    sqlString.append("id, label, processDefinitionId, timeCreated, timeCompleted, xmlString) ");
	    sqlString.append(" VALUES(?, ?, ?, ?, ?, ?)");
	    stmt = _connection.prepareStatement(sqlString.toString());
	    _dbConn.putCache(stmtLabel, stmt, sqlString);
	}

	// fill extracted data into the preparedStatement
	stmt.setLong(1, archivedPIs.id);
	stmt.setString(2, archivedPIs.label);
	stmt.setLong(3, archivedPIs.processDefinitionId);
	// The stored millisecond values are wrapped in Timestamp objects for setTimestamp. For
	// example, a timeCreated of 1000 is stored as one second after the epoch.
	Timestamp timeCreated = new Timestamp(archivedPIs.timeCreated);
	stmt.setTimestamp(4, timeCreated);
	Timestamp timeCompleted = new Timestamp(archivedPIs.timeCompleted);
	stmt.setTimestamp(5, timeCompleted);
	// xmlString must not be null, because length() is called on it. It goes in as characters.
	stmt.setCharacterStream(6, new StringReader(archivedPIs.xmlString), archivedPIs.xmlString.length());

	// and save the new processInstance

	stmt.executeUpdate();

    }

    public void update(ArchivedProcessInstanceStruct archivedPIs) throws SQLException {
	if (DebugLog.TRACE_INF) {
	    dLog.prn("update(archivedPIs)");
	}

	String stmtLabel = getClass().getName() + "update";
	PreparedStatement stmt = _dbConn.getCache(stmtLabel);
	if (stmt == null) { //create prepared statement
	    StringBuffer sqlString = new StringBuffer("UPDATE ArchivedProcessInstance SET ");
	    sqlString.append("label = ?, processDefinitionId = ?, timeCreated = ?, ");
	    sqlString.append("timeCompleted = ?, xmlString = ? WHERE id = ?");
	    stmt = _connection.prepareStatement(sqlString.toString());
	    _dbConn.putCache(stmtLabel, stmt, sqlString);
	}

	// The bindings mirror create, but each index shifts down by one because id moves to the last
	// placeholder in the WHERE clause.
	stmt.setString(1, archivedPIs.label);
	stmt.setLong(2, archivedPIs.processDefinitionId);
	Timestamp timeCreated = new Timestamp(archivedPIs.timeCreated);
	stmt.setTimestamp(3, timeCreated);
	Timestamp timeCompleted = new Timestamp(archivedPIs.timeCompleted);
	stmt.setTimestamp(4, timeCompleted);
	stmt.setCharacterStream(5, new StringReader(archivedPIs.xmlString), archivedPIs.xmlString.length());
	// id binds last because it fills the WHERE placeholder. An id with no matching row changes
	// nothing and raises no error.
	stmt.setLong(6, archivedPIs.id);

	// and save the archived process Instance

	stmt.executeUpdate();

    }

}
