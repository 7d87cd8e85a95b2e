/*
 * Reads and writes rows of the ArrowDefinition table as ArrowDefinitionStruct objects over a JDBC
 * connection. Each method builds its SQL text only the first time it is called. The prepared
 * statement is then cached in the DbConnectionImpl under a label made of the class name plus the
 * method name, and later calls reuse it. The struct fields graphicDescription, viewerScript,
 * serverScript and timerSpec are packed into a Hashtable, turned into bytes by DbUtilities and
 * stored in the single longRaw column; prepareArrowDefStruct reverses this when rows are read
 * back. The single-item create and update wrap their argument in a one-element array and delegate
 * to the array versions.
 */
package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds two views of the same database: the raw Connection, used only to prepare statements, and
 * the DbConnectionImpl, which keeps those prepared statements so they are shared across calls.
 */
final class DbArrowDefinition {

    /**
     * Logger used in two ways: call traces, printed only when DebugLog.TRACE_INF is set, and error
     * lines printed through prn at level 0 just before an exception is rethrown.
     */
    public DebugLog             dLog      = new DebugLog("DBArrowDefinition");
    private Connection          _connection;
    private DbConnectionImpl _dbConn;

    /**
     * Delete an arrow definition for the given arrow-definition identifier.
     * 
     * @param arrowDefId
     * @throws SQLException
     */
    public void delete(long arrowDefId) throws SQLException {
        // Traces the call with its id so a delete can be matched to the row it targeted.
        if (DebugLog.TRACE_INF) {
            dLog.prn("delete(" + arrowDefId + ")");
        }
        try {
            // prepare the SQL statement
            String stmtLabel = getClass().getName() + "delete";
            // Because the cached statement is shared by every call that uses this label, its
            // parameter must be set again on each call before it is executed.
            PreparedStatement stmt = _dbConn.getCache(stmtLabel);
            if (stmt == null) {
                StringBuffer sqlString = new StringBuffer("DELETE FROM ArrowDefinition WHERE arrowDefinitionId = ?");
                stmt = _connection.prepareStatement(sqlString.toString());
                // The SQL text is cached along with the statement under the same label, so later
                // lookups skip both building the string and preparing it.
                _dbConn.putCache(stmtLabel, stmt, sqlString);
            }
            // set prepareStatement values
            stmt.setLong(1, arrowDefId);
            // The affected-row count is ignored, so deleting an id that has no row completes
            // without any error.
            stmt.executeUpdate();
        } catch (Exception e) {
            // The wrapper is built before the type is checked. An SQLException is rethrown
            // unchanged, keeping its own state and vendor code. Any other exception is replaced by
            // an SQLException that carries only its toString text.
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "delete: " + sof);
            if (e instanceof SQLException) {
                throw ((SQLException) e);
            }
            throw sof;
        }
        return;
    }

    /**
     * Construct a database arrow definition object
     * @param connection the database connection.
     * @param dbConn the DbConnectionImpl instance
     */
    public DbArrowDefinition(Connection connection, DbConnectionImpl dbConn) {
        _connection = connection;
        _dbConn = dbConn;
    }

    /**
     * return the arrow definition for the given ArrowDefinition identifier
     * 
     * @param arrowDefId
     * @return ArrowDefinitionStruct
     * @throws SQLException
     */
    public ArrowDefinitionStruct get(long arrowDefId) throws SQLException {
        // Stays null when no row matches, which is what get returns for an unknown id.
        ArrowDefinitionStruct arrowDef = null;
        ResultSet rs = null;
        if (DebugLog.TRACE_INF) {
            dLog.prn("get(" + arrowDefId + ")");
        }
        PreparedStatement stmt = null;
        try {
            // prepare the SQL statement
            String stmtLabel = getClass().getName() + "get";
            stmt = _dbConn.getCache(stmtLabel);
            if (stmt == null) {
                StringBuffer sqlString = new StringBuffer("SELECT arrowDefinitionId, arrowTypeId, ");
                sqlString.append("processDefinitionId, label, longRaw, description, srcActivityDefinitionId,");
                sqlString.append("targetActivityDefinitionId, event, posX1, posY1, posX2, posY2");
                sqlString.append(" FROM ArrowDefinition WHERE arrowDefinitionId = ?");
                stmt = _connection.prepareStatement(sqlString.toString());
                _dbConn.putCache(stmtLabel, stmt, sqlString);
            }
            stmt.setLong(1, arrowDefId);
            // The result set is read after the try block, so a failure in next or close is not
            // logged here and propagates directly as SQLException.
            rs = stmt.executeQuery();
        } catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "get: " + sof);
            if (e instanceof SQLException) {
                throw ((SQLException) e);
            }
            throw sof;
        }

        // Only the first row is turned into a struct; any further rows with the same id are
        // ignored.
        if (rs.next()) {
            arrowDef = prepareArrowDefStruct(stmt, rs);
        }
        rs.close();
        return arrowDef;
    }

    /**
     * Expects rs to be positioned on a row. The statement is passed along because
     * DbUtilities.getBlobValue takes it together with the result set when reading the longRaw
     * column.
     */
    private ArrowDefinitionStruct prepareArrowDefStruct(PreparedStatement stmt,
                                                        ResultSet rs)
                                                                     throws SQLException {
        try {
            ArrowDefinitionStruct arrowDef = new ArrowDefinitionStruct();
            // This empty table is replaced two lines later by the one decoded from the blob.
            Hashtable hashtableOut = new Hashtable();
            byte[] ba = DbUtilities.getBlobValue(stmt, rs, "longRaw");
            // The decoded table supplies the four packed fields; a key that is missing yields
            // null, which the checks below turn into an empty value.
            hashtableOut = DbUtilities.bytesToHashtable(ba);
            arrowDef.arrowDefinitionId = rs.getLong("arrowDefinitionId");
            arrowDef.arrowTypeId = rs.getLong("arrowTypeId");
            arrowDef.processDefinitionId = rs.getLong("processDefinitionId");
            arrowDef.label = rs.getString("label");

            // Null strings and a null graphicDescription are turned into "" or an empty array, so
            // callers of get and getForProcessDefinition never receive null in these fields.
            if (arrowDef.label == null)
                arrowDef.label = "";

            // If the stored value under a key has another type, the cast throws
            // ClassCastException, which the handler below turns into an SQLException carrying its
            // text.
            arrowDef.graphicDescription = (byte[]) hashtableOut.get("graphicDescription");
            if (arrowDef.graphicDescription == null)
                arrowDef.graphicDescription = new byte[0];
            arrowDef.viewerScript = (String) hashtableOut.get("viewerScript");
            if (arrowDef.viewerScript == null)
                arrowDef.viewerScript = "";
            arrowDef.serverScript = (String) hashtableOut.get("serverScript");
            if (arrowDef.serverScript == null)
                arrowDef.serverScript = "";
            arrowDef.timerSpec = (String) hashtableOut.get("timerSpec");
            if (arrowDef.timerSpec == null)
                arrowDef.timerSpec = "";

            arrowDef.description = rs.getString("description");
            if (arrowDef.description == null)
                arrowDef.description = "";
            arrowDef.srcActivityDefinitionId = rs.getLong("srcActivityDefinitionId");
            arrowDef.targetActivityDefinitionId = rs.getLong("targetActivityDefinitionId");
            arrowDef.event = rs.getString("event");
            if (arrowDef.event == null)
                arrowDef.event = "";
            // Under JDBC, getShort returns 0 when the column is SQL NULL, so a missing coordinate
            // reads as 0.
            arrowDef.posX1 = rs.getShort("posX1");
            arrowDef.posY1 = rs.getShort("posY1");
            arrowDef.posX2 = rs.getShort("posX2");
            arrowDef.posY2 = rs.getShort("posY2");
            return arrowDef;
        } catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
            // The log line says "get" even when this helper is reached from
            // getForProcessDefinition.
            dLog.prn(0, "get: " + sof);
            if (e instanceof SQLException) {
                throw ((SQLException) e);
            }
            throw sof;
        }
    }

    /**
     * Delete all arrow definitions for a process definition.
     * 
     * @param processDefId
     * @throws SQLException
     */
    public void deleteForProcessDefinition(long processDefId) throws SQLException {
        if (DebugLog.TRACE_INF) {
            dLog.prn("deleteForProcessDefinition(" + processDefId + ")");
        }
        try {
            // prepare the SQL statement
            String stmtLabel = getClass().getName() + "deleteForProcessDefinition";
            PreparedStatement stmt = _dbConn.getCache(stmtLabel);
            if (stmt == null) {
                // Removes every arrow row of the process in one statement; a process with no
                // arrows affects zero rows without error.
                StringBuffer sqlString = new StringBuffer("DELETE FROM ArrowDefinition WHERE processDefinitionId = ?");
                stmt = _connection.prepareStatement(sqlString.toString());
                _dbConn.putCache(stmtLabel, stmt, sqlString);
            }
            // set prepareStatement values
            stmt.setLong(1, processDefId);
            stmt.executeUpdate();
        } catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "deleteForProcessDefinition: " + sof);
            if (e instanceof SQLException) {
                throw ((SQLException) e);
            }
            throw sof;
        }
        return;
    }

    public void create(ArrowDefinitionStruct arrowDef) throws SQLException {
        if (DebugLog.TRACE_INF) {
            dLog.prn("create(arrowDef)");
        }
        // Delegating to the array version means one item goes through the same cached statement
        // and batch handling as many items.
        ArrowDefinitionStruct[] arrowDefs = new ArrowDefinitionStruct[1];
        arrowDefs[0] = arrowDef;
        create(arrowDefs);
    }

    /**
     * Create a set of arrow definitions.
     * 
     * @param arrowDefs
     * @throws SQLException
     */
    public void create(ArrowDefinitionStruct[] arrowDefs) throws SQLException {
        if (DebugLog.TRACE_INF) {
            dLog.prn("create(arrowDefs)");
        }
        try {
            // A null or empty array returns at once, before any statement is looked up or
            // prepared.
            if (arrowDefs != null && arrowDefs.length > 0) {
                // prepare SQL statement
                String stmtLabel = getClass().getName() + "create";
                PreparedStatement stmt = _dbConn.getCache(stmtLabel);
                if (stmt == null) {
                    StringBuffer sqlString = new StringBuffer("INSERT INTO ArrowDefinition  ");
                    sqlString.append(" ( arrowDefinitionId, arrowTypeId, processDefinitionId, label, ");
                    sqlString.append(" longRaw, description, srcActivityDefinitionId, targetActivityDefinitionId, ");
                    sqlString.append(" event, posX1, posY1, posX2, posY2) ");
                    // The thirteen placeholders follow the column order above, and the setters
                    // below fill them by that same position: 1 is the id and 5 is longRaw.
                    sqlString.append(" VALUES (?, ?, ? ,? , ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                    stmt = _connection.prepareStatement(sqlString.toString());
                    _dbConn.putCache(stmtLabel, stmt, sqlString);
                }
                for (int i = 0; i < arrowDefs.length; i++) {
                    // set prepareStatement values
                    ArrowDefinitionStruct arrowDef = arrowDefs[i];
                    Hashtable hashtableIn = new Hashtable();
                    // graphicDescription must not be null, because its length is read here; a
                    // NullPointerException raised at this point reaches the outer handler and
                    // becomes an SQLException.
                    if (arrowDef.graphicDescription.length > 0) {
                        hashtableIn.put("graphicDescription", arrowDef.graphicDescription);
                    } else {
                        hashtableIn.put("graphicDescription", new byte[0]);
                    }
                    // Hashtable.put throws NullPointerException on a null value, so viewerScript,
                    // serverScript and timerSpec must all be non-null before create is called.
                    hashtableIn.put("viewerScript", (Object) arrowDef.viewerScript);
                    hashtableIn.put("serverScript", (Object) arrowDef.serverScript);
                    hashtableIn.put("timerSpec", (Object) arrowDef.timerSpec);
                    stmt.setLong(1, arrowDef.arrowDefinitionId);
                    stmt.setLong(2, arrowDef.arrowTypeId);
                    stmt.setLong(3, arrowDef.processDefinitionId);
                    stmt.setString(4, arrowDef.label);
                    try {
                        // This inner handler logs the packing failure as "create" and rethrows.
                        // The outer handler then catches the same exception and logs it a second
                        // time.
                        byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);
                        DbUtilities.setBlobValue(stmt, 5, ba);
                    } catch (Exception e) {
                        SQLException sof = new SQLException(e.toString());
                        dLog.prn(0, "create: " + sof);
                        if (e instanceof SQLException) {
                            throw ((SQLException) e);
                        }
                        throw sof;
                    }
                    stmt.setString(6, arrowDef.description);
                    stmt.setLong(7, arrowDef.srcActivityDefinitionId);
                    stmt.setLong(8, arrowDef.targetActivityDefinitionId);
                    stmt.setString(9, arrowDef.event);
                    stmt.setShort(10, arrowDef.posX1);
                    stmt.setShort(11, arrowDef.posY1);
                    stmt.setShort(12, arrowDef.posX2);
                    stmt.setShort(13, arrowDef.posY2);
                    // Called once per struct, after all thirteen parameters of that struct have
                    // been set, so each row is handed to DbUtilities before the next struct
                    // overwrites the shared parameters.
                    DbUtilities.executeBatchSQL(stmt, true);
                }
                // Runs once after the loop, on the same statement the loop used. It is skipped if
                // any row throws, because the exception leaves the loop first.
                DbUtilities.clearBatchSQL(stmt, true);
            }
        } catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "create: " + sof);
            if (e instanceof SQLException) {
                throw ((SQLException) e);
            }
            throw sof;
        }
        return;
    }

    /**
     * Update an ArrowDefinition with the values in the supplied ArrowDefinitionStruct
     * 
     * @param arrowDef
     * @throws SQLException
     */
    public void update(ArrowDefinitionStruct arrowDef) throws SQLException {
        if (DebugLog.TRACE_INF) {
            dLog.prn("update(arrowDef)");
        }
        // Same wrapping as the single create: one struct becomes a one-element array for the array
        // version.
        ArrowDefinitionStruct[] arrowDefs = new ArrowDefinitionStruct[1];
        arrowDefs[0] = arrowDef;
        update(arrowDefs);
    }

    /**
     * Update a set of arrow definitions.
     * 
     * @param arrowDefs
     * @throws SQLException
     */
    public void update(ArrowDefinitionStruct[] arrowDefs) throws SQLException {
        if (DebugLog.TRACE_INF) {
            dLog.prn("update(arrowDefs)");
        }
        try {
            if (arrowDefs != null && arrowDefs.length > 0) {
                // prepare SQL statement
                String stmtLabel = getClass().getName() + "update";
                PreparedStatement stmt = _dbConn.getCache(stmtLabel);
                if (stmt == null) {
                    StringBuffer sqlString = new StringBuffer("UPDATE ArrowDefinition SET ");
                    sqlString.append(" arrowTypeId = ?, processDefinitionId = ?, label = ?, ");
                    sqlString.append(" longRaw = ?, description = ?, srcActivityDefinitionId = ?, ");
                    sqlString.append(" targetActivityDefinitionId = ?, event = ?, posX1 = ?, ");
                    // Unlike the insert, the id is the last placeholder, number 13, because it
                    // belongs to the WHERE clause; positions 1 to 12 are the columns that are
                    // changed.
                    sqlString.append(" posY1 = ?, posX2 = ?, posY2 = ? WHERE arrowDefinitionId = ?");
                    stmt = _connection.prepareStatement(sqlString.toString());
                    _dbConn.putCache(stmtLabel, stmt, sqlString);
                }
                for (int i = 0; i < arrowDefs.length; i++) {
                    // set prepareStatement values
                    ArrowDefinitionStruct arrowDef = arrowDefs[i];
                    Hashtable hashtableIn = new Hashtable();
                    // The same non-null preconditions as in create apply to graphicDescription and
                    // to the three script and timer strings stored in the table.
                    if (arrowDef.graphicDescription.length > 0) {
                        hashtableIn.put("graphicDescription", arrowDef.graphicDescription);
                    } else {
                        hashtableIn.put("graphicDescription", new byte[0]);
                    }
                    hashtableIn.put("viewerScript", (Object) arrowDef.viewerScript);
                    hashtableIn.put("serverScript", (Object) arrowDef.serverScript);
                    hashtableIn.put("timerSpec", (Object) arrowDef.timerSpec);
                    stmt.setLong(1, arrowDef.arrowTypeId);
                    stmt.setLong(2, arrowDef.processDefinitionId);
                    stmt.setString(3, arrowDef.label);
                    try {
                        byte[] ba = DbUtilities.hashtableToBytes(hashtableIn);
                        // Here the packed bytes go to position 4, because arrowTypeId now takes
                        // position 1.
                        DbUtilities.setBlobValue(stmt, 4, ba);
                    } catch (Exception e) {
                        SQLException sof = new SQLException(e.toString());
                        dLog.prn(0, "update: " + sof);
                        if (e instanceof SQLException) {
                            throw ((SQLException) e);
                        }
                        throw sof;
                    }
                    stmt.setString(5, arrowDef.description);
                    stmt.setLong(6, arrowDef.srcActivityDefinitionId);
                    stmt.setLong(7, arrowDef.targetActivityDefinitionId);
                    stmt.setString(8, arrowDef.event);
                    stmt.setShort(9, arrowDef.posX1);
                    stmt.setShort(10, arrowDef.posY1);
                    stmt.setShort(11, arrowDef.posX2);
                    stmt.setShort(12, arrowDef.posY2);
                    // set the "where" value
                    stmt.setLong(13, arrowDef.arrowDefinitionId);
                    // Each struct is passed on as soon as its parameters are set, the same way as
                    // in create.
                    DbUtilities.executeBatchSQL(stmt, true);
                }
                DbUtilities.clearBatchSQL(stmt, true);
            }
        } catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "update: " + sof);
            if (e instanceof SQLException) {
                throw ((SQLException) e);
            }
            throw sof;
        }
        return;
    }

    /**
     * Return all the ArrowDefinitions for a ProcessDefinition
     * 
     * @param processDefId the identifier for the ProcessDefinition
     * @return ArrowDefinitionStruct[] array of ArrowDefinitions
     * @throws SQLException
     */
    public ArrowDefinitionStruct[] getForProcessDefinition(long processDefId) throws SQLException {

        ResultSet rs = null;
        // Rows are collected here first because their number is unknown until the result set has
        // been read to its end.
        Vector arrowDefVec = new Vector();
        Enumeration elements = null;

        if (DebugLog.TRACE_INF) {
            dLog.prn("getForProcessDefinition(" + processDefId + ")");
        }
        PreparedStatement stmt = null;
        try {
            // prepare SQL statement
            String stmtLabel = getClass().getName() + "getForProcessDefinition";
            stmt = _dbConn.getCache(stmtLabel);
            if (stmt == null) {
                StringBuffer sqlString = new StringBuffer("SELECT arrowDefinitionId, arrowTypeId, ");
                sqlString.append("processDefinitionId, label, longRaw, description, srcActivityDefinitionId,");
                sqlString.append("targetActivityDefinitionId, event, posX1, posY1, posX2, posY2");
                // The outer query keeps rows whose arrowDefinitionId appears among the ids of the
                // rows that belong to the given process.
                sqlString.append(" FROM ArrowDefinition WHERE arrowDefinitionId IN (");
                sqlString.append(" SELECT arrowDefinitionId FROM ArrowDefinition ");
                sqlString.append("WHERE processDefinitionId = ?)");

                stmt = _connection.prepareStatement(sqlString.toString());
                _dbConn.putCache(stmtLabel, stmt, sqlString);
            }

            stmt.setLong(1, processDefId);
            rs = stmt.executeQuery();

            // Each row is converted while the cursor still rests on it, using the same blob
            // decoding as get.
            while (rs.next())
                arrowDefVec.addElement(prepareArrowDefStruct(stmt, rs));
            // The result set is closed here inside the try, unlike in get, so a failure while
            // closing is logged with this method's name.
            rs.close();

            // The array is sized from the vector, so a process with no arrows yields a zero-length
            // array and never null.
            ArrowDefinitionStruct[] arrowDefArray = new ArrowDefinitionStruct[arrowDefVec.size()];
            int i = 0;
            // Copies in vector order, which is the order in which the rows came back from the
            // query.
            for (elements = arrowDefVec.elements(); elements.hasMoreElements();)
                arrowDefArray[i++] = (ArrowDefinitionStruct) elements.nextElement();

            return arrowDefArray;

        } catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "getForProcessDefinition: " + sof);
            if (e instanceof SQLException) {
                throw ((SQLException) e);
            }
            throw sof;
        }
    }

    /**
     * Encodes the string as UTF-8 bytes and wraps them in an in-memory stream. A null str throws
     * NullPointerException, which is rethrown as an SQLException carrying its text.
     */
    InputStream toStream(String str) throws SQLException {

        InputStream newStream = null;
        try {
            newStream = new ByteArrayInputStream(str.getBytes("UTF-8"));
        } catch (Exception e) {
            SQLException sof = new SQLException(e.toString());
            dLog.prn(0, "toStream: " + sof);
            if (e instanceof SQLException) {
                throw ((SQLException) e);
            }
            throw sof;
        }
        return newStream;
    }
}
