/*
 * Rebuilds the SQL Server ProcessDefinition table in a new layout while keeping its rows. The
 * static upgrade method runs the steps in a fixed order on one shared Connection: it copies every
 * row into a temporary table, drops and recreates ProcessDefinition, creates the stored
 * procedures, then reads each saved row back and inserts it through the createProcessDefinition
 * procedure. On the way, the script, form and Java action set columns are packed into one longRaw
 * value, and NULLs become empty strings, empty byte arrays or zero. If any step throws, the later
 * steps do not run.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

public class DbUpgradeProcessDefinition {

  /**
   * Name of the holding table shared by every method, so the table created, filled, read and
   * dropped is always the same one.
   */
  private final String tempTable = "ProcessDefinition_tmp";
  /**
   * Set once by the constructor and used by every step; this class never closes it, so the caller
   * keeps ownership of the connection.
   */
  private Connection connection = null;
  /**
   * Used only for trace output when DebugLog.TRACE_INF is set, and for logging the IOException in
   * createData_NewFormat.
   */
  private DebugLog dLog = null;

  /**
   * Creates a temporary table to hold data from the old table to be migrated.
   */
  public void createTempTable() throws SQLException {
    // Lists the same 23 columns that backupOldData selects, so its INSERT ... SELECT maps column
    // for column; the primary key means a duplicate processDefinitionId in the old data makes the
    // copy fail.
    StringBuffer sql = new StringBuffer(512);
    sql.append("CREATE TABLE ");
    sql.append(tempTable);
    sql.append("  ( ");
    sql.append("    [processDefinitionId]       [udId] NOT NULL , ");
    sql.append("    [label]                     [udnLabelOld] NOT NULL , ");
    sql.append("    [processTypeId]             [udId] NOT NULL , ");
    sql.append("    [initScript]                [udnScript] NULL , ");
    sql.append("    [templateIdentifier]        [udnDescriptionOld] NULL , ");
    sql.append("    [owner]                     [udnUsernameOld] NOT NULL , ");
    sql.append("    [processOwnerScript]        [udnScript] NULL , ");
    sql.append("    [title]                     [udnTitle] NULL , ");
    sql.append("    [description]               [udnLongDescriptionOld] NULL , ");
    sql.append("    [commitScript]              [udnScript] NULL , ");
    sql.append("    [formPath]                  [udObject] NULL , ");
    sql.append("    [state]                     [udCode] NOT NULL , ");
    sql.append("    [processOwnerRole]          [udnLabelOld] NULL , ");
    sql.append("    [majorVersion]              [int] NULL , ");
    sql.append("    [minorVersion]              [int] NULL , ");
    sql.append("    [parentVersion]             [varchar] (16) NULL , ");
    sql.append("    [versionComment]            [udnDescriptionOld] NULL , ");
    sql.append("    [creationTime]              [udDate] NULL , ");
    sql.append("    [organization]              [udnLabelOld] NULL , ");
    sql.append("    [initJavaActionSet]         [udnJavaActionSet] NULL , ");
    sql.append("    [commitJavaActionSet]       [udnJavaActionSet] NULL , ");
    sql.append("    [processOwnerJavaActionSet] [udnJavaActionSet] NULL , ");
    sql.append("    [sequenceId]                [int] NULL , ");
    sql.append("    PRIMARY KEY  CLUSTERED  ");
    sql.append("    ( ");
    sql.append("    [processDefinitionId] ");
    sql.append("    ) ");
    sql.append("  ) ");

    Statement stmt = null;

    try {
      stmt = connection.createStatement();
      stmt.execute(sql.toString());
    }
    finally {
      if (stmt != null){
        stmt.close();
      }
    }
  }

  /**
   * Takes all data from the original ProcessDefinition table and
   * write it to the temporary table that was created.
   */
  public void backupOldData() throws SQLException {

    // Copies rows in one server-side INSERT ... SELECT, so no row data passes through Java here;
    // it must run after createTempTable and before dropOldTable.
    StringBuffer sql = new StringBuffer(512);
    sql.append("INSERT INTO ");
    sql.append(tempTable);
    sql.append("  ( ");
    sql.append("    processDefinitionId, label, processTypeId, initScript, templateIdentifier, ");
    sql.append("    owner, processOwnerScript, title, description, commitScript, formPath, ");
    sql.append("    state, processOwnerRole, majorVersion, minorVersion, parentVersion, ");
    sql.append("    versionComment, creationTime, organization, initJavaActionSet, ");
    sql.append("    commitJavaActionSet, processOwnerJavaActionSet, sequenceId ");
    sql.append("  ) ");
    sql.append(" SELECT ");
    sql.append("    processDefinitionId, label, processTypeId, initScript, templateIdentifier, ");
    sql.append("    owner, processOwnerScript, title, description, commitScript, formPath, ");
    sql.append("    state, processOwnerRole, majorVersion, minorVersion, parentVersion, ");
    sql.append("    versionComment, creationTime, organization, initJavaActionSet, ");
    sql.append("    commitJavaActionSet, processOwnerJavaActionSet, sequenceId ");
    sql.append(" FROM  ");
    sql.append("    ProcessDefinition");

    Statement stmt = null;

    try {
      stmt = connection.createStatement();
      stmt.execute(sql.toString());
    }
    finally {
      if (stmt != null){
        stmt.close();
      }
    }
  }

  /**
   * After this succeeds, the old rows exist only in the temporary table until upgradeData has
   * copied them back.
   */
  public void dropOldTable() throws SQLException {
    StringBuffer sql = new StringBuffer(512);
    sql.append("DROP TABLE ProcessDefinition");

    Statement stmt = null;

    try {
      stmt = connection.createStatement();
      stmt.execute(sql.toString());
    }
    finally {
      if (stmt != null){
        stmt.close();
      }
    }
  }

  /**
   * Creates a new ProcessDefinition table.
   */
  public void createNewTable() throws SQLException {
    // Compared with the holding table, initScript, processOwnerScript, commitScript, formPath and
    // the three Java action set columns are gone and their values travel inside longRaw; flags is
    // new, and sequenceId becomes NOT NULL.
    StringBuffer sql = new StringBuffer(512);

    sql.append("CREATE TABLE [dbo].[ProcessDefinition] ");
    sql.append("  ( ");
    sql.append("    [processDefinitionId]       [udId]              NOT NULL , ");
    sql.append("    [label]                     [udnLabel]          NOT NULL , ");
    sql.append("    [processTypeId]             [udId]              NOT NULL , ");
    sql.append("    [templateIdentifier]        [udnDescription]    NULL , ");
    sql.append("    [owner]                     [udnLabel]          NOT NULL , ");
    sql.append("    [title]                     [udnTitle]          NULL , ");
    sql.append("    [description]               [udnDescription]    NULL , ");
    sql.append("    [longRaw]                   [udObject]          NULL , ");
    sql.append("    [state]                     [udCode]            NOT NULL , ");
    sql.append("    [processOwnerRole]          [udnUsername]       NULL , ");
    sql.append("    [majorVersion]              [udCode]            NULL , ");
    sql.append("    [minorVersion]              [udCode]            NULL , ");
    sql.append("    [parentVersion]             [udnLabel]          NULL , ");
    sql.append("    [versionComment]            [udnDescription]    NULL , ");
    sql.append("    [creationTime]              [udDate]            NULL , ");
    sql.append("    [organization]              [udnDescription]    NULL , ");
    sql.append("    [flags]                     [udCode]            NULL , ");
    sql.append("    [sequenceId]                [udCode]            NOT NULL, ");
    sql.append("    PRIMARY KEY  CLUSTERED ");
    sql.append("    ( ");
    sql.append("        [processDefinitionId] ");
    sql.append("    ) ");
    sql.append("  )");

    Statement stmt = null;

    try {
      stmt = connection.createStatement();
      stmt.execute(sql.toString());
    }
    finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /**
   * Reads data from the temporary table and writes it into the newer
   * version of the ProcessDefinition table.
   * @throws java.sql.SQLException
   */
  public void upgradeData() throws SQLException {
    // Loads the whole id list before reading any row, so the ResultSet from getOldDataIds is
    // closed before the per-row queries and inserts start; on an empty holding table the array is
    // empty and nothing is inserted.
    Long[] dataIds = getOldDataIds();
    for (int i = 0; i < dataIds.length; i++) {
      // Each iteration reads one row and writes it at once, so an exception partway leaves the
      // rows before it in the new table and the rest only in the holding table.
      ProcessDefinitionStruct processDef = getData_OldFormat(dataIds[i]);
      createData_NewFormat(processDef);
    }
  }

  /**
   * Fetches the identifiers of all rows in the temporary table.
   * @return List of data IDs (primary keys)
   * @see     #getData_OldFormat
   * @see     #createData_NewFormat
   */
  private Long[] getOldDataIds() throws SQLException {
    // Ascending order means rows are re-inserted in id order; for ids 7, 3 and 12 the inserts run
    // for 3, then 7, then 12.
    StringBuffer sql = new StringBuffer(512);
    sql.append("SELECT processDefinitionId FROM ");
    sql.append(tempTable);
    sql.append(" ORDER BY processDefinitionId ASC");

    Vector vids = new Vector();
    // statement object
    Statement stmt = null;

    // object to store the result
    ResultSet rs = null;

    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql.toString());

      // loop through records
      while (rs.next() == true) {
        // getLong returns 0 for a SQL NULL, but the column is the NOT NULL primary key, so each id
        // read here is a real key.
        Long id = new Long(rs.getLong("processDefinitionId"));
        vids.add(id);
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    }
    // Copies the Vector into a typed array so callers get Long[] rather than raw Objects.
    Long[] ids = new Long[vids.size()];
    vids.copyInto(ids);

    return ids;
  }

  /**
   * Selects data from the legacy table.
   * This method queries the database to return the legacy row as a struct.
   *
   * @param processDefId  the processdefinition Id identifying the row
   * @return              a ProcessDefinitionStruct filled from the row;
   *                      left unfilled if no row matches
   */
  private ProcessDefinitionStruct getData_OldFormat(long processDefId) throws SQLException {
    // Created before the query, so if no row matches, the caller receives this default-valued
    // struct and createData_NewFormat will insert it.
    ProcessDefinitionStruct processDef = new ProcessDefinitionStruct();
    // statement object
    Statement stmt = null;
    // object to store the result
    ResultSet rs = null;
    if (DebugLog.TRACE_INF) {
      dLog.prn(new StringBuffer("getData_OldFormat(").append(processDefId).append(")").toString());
    }
    try {
      stmt = connection.createStatement();

      // The id is a long appended as digits, so the SQL text holds only a number.
      StringBuffer sqlString = new StringBuffer("SELECT * FROM ");
      sqlString.append(tempTable);
      sqlString.append(" WHERE processDefinitionId = ");
      sqlString.append(processDefId);

      rs = stmt.executeQuery(sqlString.toString());

      // loop through records
      while (rs.next() == true) {
        // Takes the id from the argument rather than the row; inside the loop the two are equal.
        processDef.processDefinitionId = processDefId;
        processDef.label               = rs.getString("label");
        // Each NULL string is turned into "" here, so createData_NewFormat can bind or store every
        // string field without null checks of its own.
        if (processDef.label == null) {
          processDef.label             = "";
        }
        processDef.processTypeId       = rs.getLong("processTypeId");
        processDef.initScript          = rs.getString("initScript");
        if (processDef.initScript == null) {
          processDef.initScript        = "";
        }
        processDef.templateIdentifier  = rs.getString("templateIdentifier");
        if (processDef.templateIdentifier == null) {
          processDef.templateIdentifier = "";
        }
        // NULL formPath becomes a zero-length array, which lets createData_NewFormat read
        // formPath.length without a null check.
        processDef.formPath            = rs.getBytes("formPath");
        if (processDef.formPath == null) {
          processDef.formPath          = new byte[0];
        }
        processDef.state               = rs.getInt("state");
        processDef.owner               = rs.getString("owner");
        if (processDef.owner == null) {
          processDef.owner             = "";
        }
        processDef.processOwnerScript          = rs.getString("processOwnerScript");
        if (processDef.processOwnerScript == null) {
          processDef.processOwnerScript           = "";
        }
        processDef.title               = rs.getString("title");
        if (processDef.title == null) {
          processDef.title             = "";
        }
        processDef.description         = rs.getString("description");
        if (processDef.description == null) {
          processDef.description       = "";
        }
        processDef.processOwnerRole    = rs.getString("processOwnerRole");
        if (processDef.processOwnerRole == null) {
          processDef.processOwnerRole      = "";
        }
        processDef.commitScript        = rs.getString("commitScript");
        if (processDef.commitScript == null) {
          processDef.commitScript      = "";
        }
        // getInt returns 0 for a SQL NULL, so a row with no majorVersion or minorVersion is
        // carried over as version 0.
        processDef.majorVersion        = rs.getInt("majorVersion");
        processDef.minorVersion        = rs.getInt("minorVersion");
        processDef.parentVersion       = rs.getString("parentVersion");
        if (processDef.parentVersion == null) {
          processDef.parentVersion     = "";
        }
        processDef.versionComment      = rs.getString("versionComment");
        if (processDef.versionComment == null) {
          processDef.versionComment    = "";
        }
        // A NULL creation time becomes 0 milliseconds, which createData_NewFormat turns back into
        // a Timestamp at the epoch rather than a NULL; a row created at 1000 ms keeps 1000.
        Timestamp timestamp            = rs.getTimestamp("creationTime");
        if (timestamp == null) {
          processDef.creationTime      = 0;
        } else {
          processDef.creationTime      = timestamp.getTime();
        }
        processDef.organization        = rs.getString("organization");
        if (processDef.organization == null) {
          processDef.organization      = "";
        }
        processDef.initJavaActionSet   = rs.getString("initJavaActionSet");
        if (processDef.initJavaActionSet == null) {
          processDef.initJavaActionSet = "";
        }
        processDef.commitJavaActionSet = rs.getString("commitJavaActionSet");
        if (processDef.commitJavaActionSet == null) {
          processDef.commitJavaActionSet = "";
        }
        processDef.processOwnerJavaActionSet = rs.getString("processOwnerJavaActionSet");
        if (processDef.processOwnerJavaActionSet == null) {
          processDef.processOwnerJavaActionSet = "";
        }
        // A NULL sequenceId reads as 0, which satisfies the NOT NULL sequenceId column of the new
        // table.
        processDef.sequenceId          = rs.getInt("sequenceId");
      }
      return processDef;
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /**
   * Inserts the data into the new table.
   * @param  processDef  the row read from the temporary table
   * @throws java.sql.SQLException
   */
  private void createData_NewFormat(ProcessDefinitionStruct processDef) throws SQLException {
    if (DebugLog.TRACE_INF) {
      dLog.prn(new StringBuffer("createData_NewFormat(").append(processDef.processDefinitionId).append(")").toString());
    }
    CallableStatement stmt = null;

    try {
      // The 18 placeholders line up with the parameter list of createProcessDefinition in
      // upgradeProcedures: 1 id, 2 type id, 3 label, through 17 flags and 18 sequenceId.
      stmt = connection.prepareCall("{call createProcessDefinition(?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?)}");

      // Collects the values that no longer have their own column; the map is turned into the bytes
      // stored in longRaw.
      Hashtable hashtableIn = new Hashtable();
      hashtableIn.put("initScript", processDef.initScript);
      hashtableIn.put("commitScript", processDef.commitScript);
      hashtableIn.put("processOwnerScript", processDef.processOwnerScript);
      // getData_OldFormat has already replaced NULLs, so these checks matter only for a struct
      // built elsewhere.
      if (processDef.initJavaActionSet == null) {
        processDef.initJavaActionSet = "";
      }
      hashtableIn.put("initJavaActionSet", processDef.initJavaActionSet);
      if (processDef.commitJavaActionSet == null) {
        processDef.commitJavaActionSet = "";
      }
      hashtableIn.put("commitJavaActionSet", processDef.commitJavaActionSet);
      if (processDef.processOwnerJavaActionSet == null) {
        processDef.processOwnerJavaActionSet = "";
      }
      hashtableIn.put("processOwnerJavaActionSet", processDef.processOwnerJavaActionSet);
      hashtableIn.put("description", processDef.description);
      // Both branches store a byte array, so the formPath entry is always present; an empty one is
      // stored as a fresh zero-length array.
      if (processDef.formPath.length > 0) {
        hashtableIn.put("formPath", processDef.formPath);
      } else {
        hashtableIn.put("formPath", new byte[0]);
      }
      // The value set for parameter 8, the longRaw slot, comes from DbUpgrade.hashtableToBytes;
      // its IOException is caught below.
      stmt.setBytes(8, DbUpgrade.hashtableToBytes(hashtableIn));

      // JDBC parameters can be set in any order before the call runs, so binding 8 first does not
      // shift the others.
      stmt.setLong(1, processDef.processDefinitionId);
      stmt.setLong(2, processDef.processTypeId);
      stmt.setString(3, processDef.label);
      stmt.setString(4, processDef.owner);
      stmt.setString(5, processDef.title);
      stmt.setString(6, ""); // description is kept in longRaw
      stmt.setString(7, processDef.templateIdentifier);
      stmt.setInt(9, processDef.state);
      stmt.setString(10, processDef.processOwnerRole);
      stmt.setInt(11, processDef.majorVersion);
      stmt.setInt(12, processDef.minorVersion);
      stmt.setString(13, processDef.parentVersion);
      stmt.setString(14, processDef.versionComment);
      // A creationTime of 0 gives the epoch here, not NULL, so rows that had no creation time get
      // a non-null date in the new table.
      Timestamp timeCreated = new Timestamp(processDef.creationTime);
      stmt.setTimestamp(15, timeCreated);
      stmt.setString(16, processDef.organization);
      // flags has no source in the old table, so every migrated row starts with 0.
      stmt.setInt(17, 0);
      stmt.setInt(18, processDef.sequenceId);

      stmt.executeUpdate();
    } catch (IOException e) {
      dLog.prn(e);
      throw new SQLException(e.getMessage());
    }
    finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /**
   * Drops the temporary table this class has created and used.
   */
  public void dropTempTable() throws SQLException {
    // Runs last in upgrade, after every row has been re-inserted; if an earlier step throws, this
    // is not reached and the holding table stays in place.
    StringBuffer sql = new StringBuffer(512);
    sql.append("DROP TABLE ");
    sql.append(tempTable);

    Statement stmt = null;

    try {
      stmt = connection.createStatement();
      stmt.execute(sql.toString());
    }
    finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  public void upgradeProcedures() throws SQLException {
    // The three CREATE PROCEDURE statements are run as separate executes on one Statement because
    // SQL Server needs each CREATE PROCEDURE to be alone in its batch.
    StringBuffer sql = new StringBuffer(512);

    Statement stmt = null;

    try {
      // create procedure createProcessDefinition
      sql.append("CREATE procedure createProcessDefinition( ");
      sql.append("    @processDefinitionId udId, @processTypeId udId, ");
      sql.append("    @label udnLabel, @owner udnLabel, @title udnTitle, ");
      sql.append("    @description udnDescription, @templateIdentifier udnDescription, ");
      sql.append("    @longRaw udObject, @state udCode, @processOwnerRole udnUsername, ");
      sql.append("    @majorVersion udCode, @minorVersion udCode, @parentVersion udnLabel, ");
      sql.append("    @versionComment udnDescription, @creationTime udDate, ");
      sql.append("    @organization udnDescription, @flags udCode, @sequenceId udCode) ");
      sql.append(" As  ");
      // The VALUES list follows the column order of the new table (id, label, type id, ...), not
      // the parameter order, which puts processTypeId before label; changing either table columns
      // or this list requires changing the other.
      sql.append("    INSERT into ProcessDefinition values ( ");
      sql.append("    @processDefinitionId, @label, @processTypeId, ");
      sql.append("    @templateIdentifier, @owner, @title, @description, ");
      sql.append("    @longRaw, @state, @processOwnerRole, @majorVersion, ");
      sql.append("    @minorVersion, @parentVersion, @versionComment, ");
      sql.append("    @creationTime, @organization, @flags, @sequenceId)");

      stmt = connection.createStatement();
      stmt.execute(sql.toString());

      // create procedure updateProcessDefinition
      sql = new StringBuffer(512);
      sql.append("CREATE procedure updateProcessDefinition( ");
      sql.append("    @p_processDefinitionId udId, ");
      sql.append("    @p_processTypeId udId, ");
      sql.append("    @p_label udnLabel, ");
      sql.append("    @p_owner udnLabel, ");
      sql.append("    @p_title udnTitle, ");
      sql.append("    @p_description udnDescription, ");
      sql.append("    @p_templateIdentifier udnDescription, ");
      sql.append("    @p_longRaw udObject, ");
      sql.append("    @p_state udCode, ");
      sql.append("    @p_processOwnerRole udnUsername, ");
      sql.append("    @p_majorVersion udCode, ");
      sql.append("    @p_minorVersion udCode, ");
      sql.append("    @p_parentVersion udnLabel, ");
      sql.append("    @p_versionComment udnDescription, ");
      sql.append("    @p_creationTime udDate, ");
      sql.append("    @p_organization udnDescription, ");
      sql.append("    @p_flags udCode, ");
      sql.append("    @p_sequenceId udCode) ");
      sql.append("As ");
      sql.append("BEGIN ");
      sql.append("    update ");
      sql.append("        ProcessDefinition ");
      sql.append("    set ");
      sql.append("        label = @p_label, ");
      sql.append("        processTypeId = @p_processTypeId, ");
      sql.append("        owner = @p_owner, ");
      sql.append("        title = @p_title, ");
      sql.append("        description = @p_description, ");
      sql.append("        templateIdentifier = @p_templateIdentifier, ");
      sql.append("        longRaw = @p_longRaw, ");
      sql.append("        state = @p_state, ");
      sql.append("        processOwnerRole = @p_processOwnerRole, ");
      sql.append("        majorVersion = @p_majorVersion, ");
      sql.append("        minorVersion = @p_minorVersion, ");
      sql.append("        parentVersion = @p_parentVersion, ");
      sql.append("        versionComment = @p_versionComment, ");
      sql.append("        creationTime = @p_creationTime, ");
      sql.append("        organization = @p_organization, ");
      sql.append("        flags = @p_flags, ");
      sql.append("        sequenceId = @p_sequenceId ");
      sql.append("    WHERE ");
      // Updates at most one row because processDefinitionId is the primary key; every column other
      // than the key is overwritten, so callers must pass all values, not just the ones that
      // changed.
      sql.append("\t    processDefinitionId = @p_processDefinitionId ");
      sql.append("END ");

      stmt.execute(sql.toString());

      // create procedure updateProcDefWithVersion
      sql = new StringBuffer(512);
      sql.append("create procedure updateProcDefWithVersion( ");
      sql.append("@label udnLabel,  @processDefinitionId udId, ");
      sql.append("@majorVersion udCode, @minorVersion udCode, ");
      sql.append("@parentVersion udnLabel, @versionComment udnDescription, ");
      sql.append("@creationTime udDate) As ");
      sql.append("    update ProcessDefinition ");
      sql.append("    set majorVersion = @majorVersion, ");
      sql.append("        minorVersion = @minorVersion, ");
      sql.append("        parentVersion = @parentVersion, ");
      sql.append("        versionComment = @versionComment, ");
      sql.append("        creationTime = @creationTime ");
      sql.append("    WHERE processDefinitionId = @processDefinitionId ");
      // Matching on label as well as id means a call whose label differs from the stored one
      // updates no row and raises no error.
      sql.append("        AND label = @label ");

      stmt.execute(sql.toString());
    }
    finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /**
   * synchronized on the class keeps two upgrades in this JVM from running the destructive steps at
   * the same time.
   */
  public static synchronized void upgrade(Connection conn) throws SQLException {
    DbUpgradeProcessDefinition db = new DbUpgradeProcessDefinition(conn);
    db.createTempTable();
    db.backupOldData();
    db.dropOldTable();
    // Runs after dropOldTable, because the new table reuses the same name.
    db.createNewTable();
    // Must precede upgradeData, since each row is inserted through the createProcessDefinition
    // procedure created here.
    db.upgradeProcedures();
    db.upgradeData();
    db.dropTempTable();
  }

  public DbUpgradeProcessDefinition(Connection conn) {
    // The debug log is created here, so every instance has one before any step that traces or logs
    // runs.
    dLog =  new DebugLog("DbUpgradeProcessDefinition");
    connection = conn;
  }
}
