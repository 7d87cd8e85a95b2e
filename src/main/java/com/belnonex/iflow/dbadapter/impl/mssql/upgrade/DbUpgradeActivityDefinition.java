/*
 * Migrates the ActivityDefinition table in place to a layout that packs its script, Java action
 * set, description and binary columns into one serialized longRaw value. The static upgrade method
 * runs the steps in a fixed order: it copies every row into a temporary table, drops and recreates
 * ActivityDefinition, creates the insert and update procedures, rewrites each saved row through
 * the insert procedure, and then drops the temporary table. Reading and writing a row share the
 * subProcessDefinitionIdNull field, so each read must be followed by its own write before the next
 * read.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances exist only inside upgrade, because the constructor is private, and each holds the
 * connection and debug log used by every step.
 */
public class DbUpgradeActivityDefinition
{
    /**
     *  -------------- PART ONE --------------
     *  Backup data in temp table
     */
     
    public void createTempTable() throws SQLException
    {
        StringBuffer sql;
        Statement stmt = null;
        sql = new StringBuffer(512);

        sql.append("CREATE TABLE ");
        sql.append(tempTable);
        sql.append(" ( ");
        sql.append("    [activityDefinitionId]          [udId] NOT NULL , ");
        sql.append("    [subProcessDefinitionId]        [udId] NULL , ");
        sql.append("    [activityTypeId]                [udId] NOT NULL , ");
        sql.append("    [label]                         [udnLabelOld] NOT NULL , ");
        sql.append("    [processDefinitionId]           [udId] NOT NULL , ");
        sql.append("    [role]                          [udnUsernameOld] NULL , ");
        sql.append("    [roleScript]                    [udnScript] NULL , ");
        sql.append("    [graphicDescription]            [udObject] NULL , ");
        sql.append("    [bodyScript]                    [udnScript] NULL , ");
        sql.append("    [epilogueScript]                [udnScript] NULL , ");
        sql.append("    [workAssignmentScript]          [udnScript] NULL , ");
        sql.append("    [posX]                          [udPosition] NOT NULL , ");
        sql.append("    [posY]                          [udPosition] NOT NULL , ");
        sql.append("    [formPath]                      [udObject] NULL , ");
        sql.append("    [privateData]                   [image] NULL , ");
        sql.append("    [description]                   [udnLongDescriptionOld] NULL , ");
        sql.append("    [subProcessDefinitionName]      [udnLabelOld] NULL , ");
        sql.append("    [roleJavaActionSet]             [udnJavaActionSet] NULL , ");
        sql.append("    [bodyJavaActionSet]             [udnJavaActionSet] NULL , ");
        sql.append("    [epilogueJavaActionSet]         [udnJavaActionSet] NULL , ");
        sql.append("    [workAssignmentJavaActionSet]   [udnJavaActionSet] NULL , ");
        sql.append("    PRIMARY KEY  CLUSTERED ");
        sql.append("    ( ");
        sql.append("    [activityDefinitionId] ");
        sql.append("    ) ");
        sql.append("  ) ");
        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        } finally {
            if (stmt != null) stmt.close();
        }
    }
     /**
      * Copies all rows in one INSERT ... SELECT whose two column lists name the same 21 columns in
      * the same order. It must run after createTempTable and before dropOldTable, because once the
      * old table is dropped the temporary table holds the only copy.
      */
     public void backupOldData() throws SQLException
    {
        StringBuffer sql;
        Statement stmt = null;
        sql = new StringBuffer(512);

        sql.append("INSERT INTO ");
        sql.append(tempTable);
        sql.append("  ( ");
        sql.append("    activityDefinitionId, subProcessDefinitionId, activityTypeId, ");
        sql.append("    label, processDefinitionId, role, roleScript, ");
        sql.append("    graphicDescription, bodyScript, epilogueScript, ");
        sql.append("    workAssignmentScript, posX, posY, formPath, ");
        sql.append("    privateData, description, subProcessDefinitionName, ");
        sql.append("    roleJavaActionSet, bodyJavaActionSet, epilogueJavaActionSet, ");
        sql.append("    workAssignmentJavaActionSet ");
        sql.append("  ) ");
        sql.append(" SELECT ");
        sql.append("    activityDefinitionId, subProcessDefinitionId, activityTypeId, ");
        sql.append("    label, processDefinitionId, role, roleScript, ");
        sql.append("    graphicDescription, bodyScript, epilogueScript, ");
        sql.append("    workAssignmentScript, posX, posY, formPath, ");
        sql.append("    privateData, description, subProcessDefinitionName, ");
        sql.append("    roleJavaActionSet, bodyJavaActionSet, epilogueJavaActionSet, ");
        sql.append("    workAssignmentJavaActionSet ");
        sql.append(" FROM ");
        sql.append("    ActivityDefinition ");

        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        } finally {
            if (stmt != null) stmt.close();
        }
    }

    /**
     *  -------------- PART TWO --------------
     *    Drop original table
     */

    public void dropOldTable() throws SQLException
    {
        StringBuffer sql;
        Statement stmt = null;
        sql = new StringBuffer(512);

        sql.append("DROP TABLE ActivityDefinition ");

        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        } finally {
            if (stmt != null) stmt.close();
        }
    }

    /**
     *  -------------- PART THREE --------------
     *    Create new table
     */
    public void createNewTable() throws SQLException
    {
        StringBuffer sql;
        Statement stmt = null;
        sql = new StringBuffer(512);

        sql.append("CREATE TABLE [dbo].[ActivityDefinition] ");
        sql.append("  ( ");
        sql.append("    [activityDefinitionId]          [udId]                  NOT NULL , ");
        sql.append("    [subProcessDefinitionId]        [udId]                  NULL , ");
        sql.append("    [activityTypeId]                [udId]                  NOT NULL , ");
        sql.append("    [label]                         [udnLabel]              NOT NULL , ");
        sql.append("    [processDefinitionId]           [udId]                  NOT NULL , ");
        sql.append("    [role]                          [udnUsername]           NULL , ");
        sql.append("    [longRaw]                       [udObject]              NULL , ");
        sql.append("    [posX]                          [udPosition]            NOT NULL , ");
        sql.append("    [posY]                          [udPosition]            NOT NULL , ");
        sql.append("    [description]                   [udnDescription]        NULL , ");
        sql.append("    [subProcessDefinitionName]      [udnLabel]              NULL , ");
        sql.append("    [flags]                         [udCode]                NULL , ");
        sql.append("    PRIMARY KEY  CLUSTERED ");
        sql.append("    ( ");
        sql.append("    [activityDefinitionId] ");
        sql.append("    ) ");
        sql.append("  ) ");

        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        } finally {
            if (stmt != null) stmt.close();
        }
    }

    /**
     *  -------------- PART FOUR --------------
     *    Upgrade data
     */
    public void upgradeData() throws SQLException
    {
        Long[] dataIds = getOldDataIds();
        ActivityDefinitionStruct ads;

        for (int i = 0; i < dataIds.length; i++) {
            ads = getData_OldFormat(dataIds[i].longValue());
            createData_NewFormat(ads);
        }
    }
    /**
     * Collects the ids in ascending order into a Vector and copies them into a Long array of the
     * same size, so the rows are migrated in id order.
     */
    private Long[] getOldDataIds() throws SQLException
    {
        StringBuffer sql;
        Statement stmt = null;
        ResultSet rs = null;
        sql = new StringBuffer(512);

        sql.append("SELECT activityDefinitionId FROM ");
        sql.append(tempTable);
        sql.append(" ORDER BY activityDefinitionId ASC ");

        Vector vids = new Vector();
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql.toString());

            while (rs.next()) {
                Long id = new Long(rs.getLong("activityDefinitionId"));
                vids.add(id);
            }
        } finally {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
        }

        Long[] actDefIds = new Long[vids.size()];
        vids.copyInto(actDefIds);
        return actDefIds;
    }
    /**
     * Loads one saved row and replaces every NULL string with "" and every NULL binary with a
     * zero-length array. createData_NewFormat relies on this, because it reads the arrays' length
     * and puts every value into a Hashtable, which rejects null values. The flag is also set here
     * and read by the following write.
     */
    private ActivityDefinitionStruct getData_OldFormat(long activityDefId) throws SQLException
    {
        ActivityDefinitionStruct activityDef = new ActivityDefinitionStruct();
        Statement stmt = null;
        ResultSet rs = null;
        
        if (DebugLog.TRACE_INF) dLog.prn("getData_OldFormat(" + activityDefId + ")");

        try {
            stmt = connection.createStatement();

            // The flag is reset first so that a NULL recorded for an earlier row cannot carry over
            // to this one.
            activityDef.dataset                 = null;
            activityDef.timerDefinitions        = null;
            subProcessDefinitionIdNull          = false;

            StringBuffer sqlString = new StringBuffer("SELECT * FROM ");
            sqlString.append(tempTable);
            sqlString.append(" WHERE activityDefinitionId = ");
            sqlString.append(activityDefId);

            rs = stmt.executeQuery(sqlString.toString());

            // activityDefinitionId is the temporary table's primary key, so this loop runs at most
            // once.
            while (rs.next()) {
                activityDef.activityDefinitionId        = activityDefId;
                // getLong returns 0 for SQL NULL, so wasNull records whether subProcessDefinitionId
                // was NULL, and the new table then receives NULL.
                activityDef.subProcessDefinitionId      = rs.getLong("subProcessDefinitionId");
                subProcessDefinitionIdNull              = rs.wasNull();
                activityDef.activityTypeId              = rs.getLong("activityTypeId");
                activityDef.label                       = rs.getString("label");
                if (activityDef.label == null) activityDef.label = "";
                activityDef.processDefinitionId         = rs.getLong("processDefinitionId");
                activityDef.role                        = rs.getString("role");
                if (activityDef.role == null) activityDef.role = "";
                activityDef.roleScript                  = rs.getString("roleScript");
                if (activityDef.roleScript == null) activityDef.roleScript = "";
                activityDef.graphicDescription          = rs.getBytes("graphicDescription");
                if (activityDef.graphicDescription == null) activityDef.graphicDescription = new byte[0];
                activityDef.bodyScript                  = rs.getString("bodyScript");
                if (activityDef.bodyScript == null) activityDef.bodyScript = "";
                activityDef.epilogueScript              = rs.getString("epilogueScript");
                if (activityDef.epilogueScript == null) activityDef.epilogueScript = "";
                activityDef.workAssignmentScript        = rs.getString("workAssignmentScript");
                if (activityDef.workAssignmentScript == null) activityDef.workAssignmentScript = "";
                activityDef.posX                        = rs.getShort("posX");
                activityDef.posY                        = rs.getShort("posY");
                activityDef.formPath                    = rs.getBytes("formPath");
                if (activityDef.formPath == null) activityDef.formPath = new byte[0];
                activityDef.privateData                 = rs.getBytes("privateData");
                if (activityDef.privateData == null) activityDef.privateData = new byte[0];
                activityDef.description                 = rs.getString("description");
                if (activityDef.description == null) activityDef.description = "";
                activityDef.subProcessDefinitionName    = rs.getString("subProcessDefinitionName");
                if (activityDef.subProcessDefinitionName == null) activityDef.subProcessDefinitionName = "";
                activityDef.roleJavaActionSet           = rs.getString("roleJavaActionSet");
                if (activityDef.roleJavaActionSet == null) activityDef.roleJavaActionSet = "";
                activityDef.bodyJavaActionSet           = rs.getString("bodyJavaActionSet");
                if (activityDef.bodyJavaActionSet == null) activityDef.bodyJavaActionSet = "";
                activityDef.epilogueJavaActionSet       = rs.getString("epilogueJavaActionSet");
                if (activityDef.epilogueJavaActionSet == null) activityDef.epilogueJavaActionSet = "";
                activityDef.workAssignmentJavaActionSet = rs.getString("workAssignmentJavaActionSet");
                if (activityDef.workAssignmentJavaActionSet == null) activityDef.workAssignmentJavaActionSet = "";
            }
        }
        finally {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
        }

        return activityDef;
    }
    /**
     * Writes one row through createActivityDefinition. Twelve values go into a Hashtable: the four
     * scripts, the four Java action sets, the description, and the graphic, form path and private
     * data bytes. DbUpgrade.hashtableToBytes serializes it into the longRaw parameter, and the
     * remaining columns are bound directly.
     */
    private void createData_NewFormat(ActivityDefinitionStruct activityDef) throws SQLException
    {
        if (DebugLog.TRACE_INF) dLog.prn("createData_NewFormat(" + activityDef.activityDefinitionId + ")");

        CallableStatement stmt = null;

        try {
            // The placeholders follow the procedure's parameter order: 1 id, 2
            // subProcessDefinitionId, 3 activityTypeId, 4 label, 5 processDefinitionId, 6 role, 7
            // longRaw, 8 posX, 9 posY, 10 description, 11 subProcessDefinitionName, 12 flags.
            stmt = connection.prepareCall("{call createActivityDefinition(?,?, ?,?, ?,?, ?,?, ?,?, ?,?)}");

            Hashtable hashtableIn = new Hashtable();

            hashtableIn.put("roleScript", activityDef.roleScript);
            hashtableIn.put("workAssignmentScript", activityDef.workAssignmentScript);
            hashtableIn.put("bodyScript", activityDef.bodyScript);
            hashtableIn.put("epilogueScript", activityDef.epilogueScript);

            if (activityDef.roleJavaActionSet == null) activityDef.roleJavaActionSet = "";
            hashtableIn.put("roleJavaActionSet", activityDef.roleJavaActionSet);

            if (activityDef.workAssignmentJavaActionSet == null) activityDef.workAssignmentJavaActionSet = "";
            hashtableIn.put("workAssignmentJavaActionSet", activityDef.workAssignmentJavaActionSet);

            if (activityDef.bodyJavaActionSet == null) activityDef.bodyJavaActionSet = "";
            hashtableIn.put("bodyJavaActionSet", activityDef.bodyJavaActionSet);

            if (activityDef.epilogueJavaActionSet == null) activityDef.epilogueJavaActionSet = "";
            hashtableIn.put("epilogueJavaActionSet", activityDef.epilogueJavaActionSet);

            hashtableIn.put("description", activityDef.description);

            // Either branch stores a byte array under the key, so a missing graphic is kept as a
            // zero-length array and never as an absent key. The same holds for formPath and
            // privateData below.
            if (activityDef.graphicDescription.length > 0)
                hashtableIn.put("graphicDescription", activityDef.graphicDescription);
            else
                hashtableIn.put("graphicDescription", new byte[0]);

            if (activityDef.formPath.length > 0)
                hashtableIn.put("formPath", activityDef.formPath);
            else
                hashtableIn.put("formPath", new byte[0]);

            if (activityDef.privateData.length > 0)
                hashtableIn.put("privateData", activityDef.privateData);
            else
                hashtableIn.put("privateData", new byte[0]);

            // the serialized hashtable goes into the longRaw column
            try {
                stmt.setBytes(7, DbUpgrade.hashtableToBytes(hashtableIn));
            } catch (IOException e) {
                dLog.prn(e); 
                String message = "IO error: "+e;
                // The IOException is wrapped in an SQLException with vendor code 99, so upgrade's
                // callers only have to handle SQLException.
                throw new SQLException(message, null, 99);
            }

            stmt.setLong(1, activityDef.activityDefinitionId);
            if (subProcessDefinitionIdNull)
                stmt.setNull(2, java.sql.Types.BIGINT);
            else
                stmt.setLong(2, activityDef.subProcessDefinitionId);
            stmt.setLong(3, activityDef.activityTypeId);
            stmt.setString(4, activityDef.label);
            stmt.setLong(5, activityDef.processDefinitionId);
            stmt.setString(6, activityDef.role);
            stmt.setShort(8, activityDef.posX);
            stmt.setShort(9, activityDef.posY);
            // The description column gets an empty string, while the migrated text travels inside
            // longRaw under the "description" key.
            stmt.setString(10, "");
            // An empty name becomes SQL NULL. For example, a NULL in the old table was read as ""
            // by getData_OldFormat and is written back here as NULL.
            if(activityDef.subProcessDefinitionName != null && activityDef.subProcessDefinitionName.length() > 0){
            	stmt.setString(11,activityDef.subProcessDefinitionName);
            }else{
            	stmt.setNull(11,java.sql.Types.VARCHAR);
            }
            // Every migrated row starts with flags set to 0.
            stmt.setInt(12,0);
            stmt.executeUpdate();
        }
        finally  {
            if (stmt != null) stmt.close();
        }
    }

    /**
     *  -------------- PART FIVE --------------
     *    Drop temp table
     */
    public void dropTempTable() throws SQLException
    {
        StringBuffer sql;
        Statement stmt = null;
        sql = new StringBuffer(512);

        sql.append("DROP TABLE ");
        sql.append(tempTable);

        try {
            stmt = connection.createStatement();
            stmt.execute(sql.toString());
        } finally {
            if (stmt != null) stmt.close();
        }
    }

    /**
     *  Procedures
     */
    public void upgradeProcedures() throws SQLException
    {
        StringBuffer sql;
        Statement stmt = null;

        sql = new StringBuffer(512);
        try {
            sql.append("CREATE procedure createActivityDefinition( ");
            sql.append("    @activityDefinitionId udId, @subProcessDefinitionId udId, ");
            sql.append("    @activityTypeId udId, @label udnLabel, ");
            sql.append("    @processDefinitionId udId, @role udnUsername, ");
            sql.append("    @longRaw udObject, @posX udPosition, ");
            sql.append("    @posY udPosition, @description udnDescription, ");
            sql.append("    @subProcessDefinitionName udnLabel, @flags udCode) ");
            sql.append("    AS ");
            sql.append("INSERT INTO ActivityDefinition ");
            sql.append("    VALUES ( ");
            sql.append("    @activityDefinitionId, @subProcessDefinitionId, ");
            sql.append("    @activityTypeId, @label, @processDefinitionId, ");
            sql.append("    @role, @longRaw, @posX, @posY, @description, ");
            sql.append("    @subProcessDefinitionName, @flags ) ");

            stmt = connection.createStatement();
            stmt.execute(sql.toString());

            // A fresh buffer is needed because the first procedure's text is still in sql. The
            // statement created above is reused for the second execute.
            sql = new StringBuffer(512);
            sql.append("CREATE procedure updateActivityDefinition( ");
            sql.append("    @subProcessDefinitionId udId, @activityTypeId udId, ");
            sql.append("    @label udnLabel, @processDefinitionId udId, @role udnUsername, ");
            sql.append("    @longRaw udObject, @posX udPosition, @posY udPosition, ");
            sql.append("    @description udnDescription,@activityDefinitionId udId, ");
            sql.append("    @subProcessDefinitionName udnLabel, @flags udCode ) ");
            sql.append("  As ");
            sql.append("UPDATE ActivityDefinition SET ");
            sql.append("    subProcessDefinitionId = @subProcessDefinitionId, ");
            sql.append("    activityTypeId = @activityTypeId, ");
            sql.append("    label = @label, ");
            sql.append("    processDefinitionId = @processDefinitionId, ");
            sql.append("    role = @role, ");
            sql.append("    longRaw = @longRaw, ");
            sql.append("    posX = @posX, ");
            sql.append("    posY = @posY, ");
            sql.append("    description = @description, ");
            sql.append("    subProcessDefinitionName = @subProcessDefinitionName, ");
            sql.append("    flags = @flags ");
            sql.append("WHERE ");
            sql.append("    activityDefinitionId = @activityDefinitionId ");
            stmt.execute(sql.toString());
        } finally {
            if (stmt != null) stmt.close();
        } 
	}


    /**
     * Because the method is static synchronized, two threads in the same JVM cannot run the
     * upgrade at the same time. If any step throws, the later steps are skipped and the exception
     * reaches the caller. This method does not undo the work of the earlier steps, so, for
     * example, a failure in upgradeData leaves the new table partly filled and the temporary table
     * in place.
     */
    public static synchronized void upgrade(Connection conn) throws SQLException 
    {
        DbUpgradeActivityDefinition db = new DbUpgradeActivityDefinition(conn);
        db.createTempTable();
        db.backupOldData();
        db.dropOldTable();
        db.createNewTable();
        // the new data is written through the createActivityDefinition procedure
        db.upgradeProcedures();
        db.upgradeData();
        db.dropTempTable();

    }
    /**
     * Creates the debug log used for the trace messages and the IO error message in
     * createData_NewFormat.
     */
    private DbUpgradeActivityDefinition(Connection conn) {
        dLog = new DebugLog("DbUpgradeActivityDefinition");
        connection = conn;
    }

    /**
     * This fixed name is appended directly into the CREATE, INSERT, SELECT and DROP statements of
     * the temporary table.
     */
    private final String tempTable = "ActivityDefinition_tmp";

    private Connection connection = null;
    private DebugLog  dLog        = null;
    /**
     * Holds whether the most recently read row had a NULL subProcessDefinitionId.
     * getData_OldFormat sets it, and createData_NewFormat reads it to bind parameter 2 as NULL.
     */
    private boolean subProcessDefinitionIdNull = false;
}
