/*
 * Migrates the MS SQL DataSetDefinitionValues table from an ntext data column to a udObject
 * column. Rows are copied to a scratch table, the table is dropped and recreated, its create and
 * update procedures are defined, and each row's text is re-encoded and inserted through
 * createDataSetDefValues. The static upgrade method runs these steps in order over one shared
 * connection. A failure stops the sequence and leaves DataSetDefinitionValues_tmp holding the
 * copied rows.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class DbUpgradeDataSetDefinitionValues {
	/**
	 * Scratch table that holds the old rows while the real table is replaced.
	 */
	private final String tempTable = "DataSetDefinitionValues_tmp";
	private Connection connection = null;
	private DebugLog dLog = null;

public void createTempTable() throws SQLException {
	StringBuffer sql = new StringBuffer(512);
	sql.append("CREATE TABLE ");
	sql.append(tempTable);
	sql.append("  ( ");
	// Keeps the old ntext type so the backup copy needs no conversion; processDefinitionId stays
	// the primary key.
	sql.append("    [data]                  [ntext] NOT NULL , ");
	sql.append("    [processDefinitionId]   [udId] NOT NULL , ");
	sql.append("    PRIMARY KEY  CLUSTERED ");
	sql.append("    ( ");
	sql.append("        [processDefinitionId] ");
	sql.append("    ) ");
	sql.append("  ) ");

	Statement stmt = null;
	try {
		stmt = connection.createStatement();
  		stmt.execute(sql.toString());
	} 
	finally {
		if (stmt != null) { stmt.close(); }
	}
}

/**
 * Copies every row into the scratch table on the server side; this must come before dropOldTable.
 */
public void backupOldData() throws SQLException {
    StringBuffer sql = new StringBuffer(512);
    sql.append("INSERT INTO ");
    sql.append(tempTable);
    sql.append("  ( ");
    sql.append("    data, processDefinitionId ");
    sql.append("  ) ");
    sql.append(" SELECT ");
    sql.append("    data, processDefinitionId ");
    sql.append(" FROM  ");
    sql.append("    DataSetDefinitionValues");

    Statement stmt = null;
    try {
          stmt = connection.createStatement();
          stmt.execute(sql.toString());
    } finally {
          if (stmt != null)  { stmt.close(); }
    }
}

public void dropOldTable() throws SQLException {
	StringBuffer sql = new StringBuffer(512);
	sql.append("DROP TABLE DataSetDefinitionValues");

	Statement stmt = null;
	try {
    	stmt = connection.createStatement();
    	stmt.execute(sql.toString());
    } finally {
    	if (stmt != null)  { stmt.close(); }
    }
}

public void createNewTable() throws SQLException {
	StringBuffer sql = new StringBuffer(512);
	sql.append("CREATE TABLE [dbo].[DataSetDefinitionValues] ");
	sql.append("  ( ");
	// data comes first, and createDataSetDefValues inserts without a column list, so its parameter
	// order must follow this column order.
	sql.append("    [data]                  [udObject]  NOT NULL , ");
	sql.append("    [processDefinitionId]   [udId]      NOT NULL , ");
	sql.append("    PRIMARY KEY  CLUSTERED ");
	sql.append("    ( ");
	sql.append("        [processDefinitionId] ");
	sql.append("    ) ");
	sql.append("  )");
	
	Statement stmt = null;
	try {
		  stmt = connection.createStatement();
		  stmt.execute(sql.toString());
	} finally {
		  if (stmt != null)  { stmt.close(); }
	}
}

/**
 * Declares Exception because createData_NewFormat encodes text with String.getBytes("UTF-8"),
 * which declares UnsupportedEncodingException. Ids are processed in ascending order, with one
 * select and one insert per row.
 */
public void upgradeData()
throws Exception {
	Long[] dataIds = getOldDataIds();
	
	for (int i = 0; i < dataIds.length; ++i) {
		String data = getData_OldFormat(dataIds[i].longValue());
		createData_NewFormat(dataIds[i].longValue(), data);
	}
}

/**
 * An empty scratch table yields a zero-length array, and upgradeData then does nothing.
 */
private Long[] getOldDataIds() throws SQLException {
	StringBuffer sql = new StringBuffer(512);
	sql.append("SELECT processDefinitionId FROM ");
	sql.append(tempTable);
	sql.append(" ORDER BY processDefinitionId ASC");
	
	Vector vids = new Vector();

	Statement stmt = null;
	ResultSet rs = null;
	  
	try {
		stmt = connection.createStatement();
		rs = stmt.executeQuery(sql.toString());
		
		while (rs.next()) {
			Long id = new Long(rs.getLong("processDefinitionId"));
			vids.add(id);
		}
	}
	finally {
		if (rs != null) { rs.close(); }
		if (stmt != null) { stmt.close(); }		  
	}
	
	Long Ids[] = new Long[vids.size()];
	vids.copyInto(Ids);
	return Ids;
}

/**
 * Returns the data text for one id, or the empty string if no row matches. The primary key allows
 * at most one row, so the loop keeps that row's value.
 */
private String getData_OldFormat(long procDefId) throws SQLException {
	DataSetDefinitionStruct getDefStruct = new DataSetDefinitionStruct();

	if (DebugLog.TRACE_INF) {
		dLog.prn( "get(" + procDefId + ")" );
	}
	Statement stmt = null;
	ResultSet rs = null;
	
	// Read the old data from the temporary table
	stmt = connection.createStatement();
	StringBuffer sqlString = new StringBuffer("SELECT data FROM ");
	sqlString.append(tempTable);
	sqlString.append(" WHERE processDefinitionId = ");
	sqlString.append(procDefId);
	
	String data = new String("");

	try {
		rs = stmt.executeQuery( sqlString.toString() );
	  
		while ( rs.next() ) {
			data = rs.getString("data");
		}
		return data;
	} finally {
	  if (rs != null)  { rs.close(); }    
	  if (stmt != null)  { stmt.close(); }
	}

}

//CreateData
private void createData_NewFormat(long procDefId, String data)
throws Exception {
	// The trace line includes the full data text.
	if (DebugLog.TRACE_INF) {
		dLog.prn("createData_NewFormat(" +  procDefId + ", " + data + ")");
	}
	
	CallableStatement stmt = null;
	stmt = connection.prepareCall ("{call createDataSetDefValues(?,?)}");
	// The text is encoded as UTF-8 bytes and stored in a Hashtable under the key "data". The
	// Hashtable is passed to DbUpgrade.hashtableToBytes, and the resulting bytes are bound as the
	// first parameter, with the id second, matching the procedure.
	Hashtable hashtableIn = new Hashtable ();
 	
	try {
	
		hashtableIn.put ("data", data.getBytes ("UTF-8"));
		stmt.setBytes (1, DbUpgrade.hashtableToBytes(hashtableIn));
		stmt.setLong (2, procDefId);
		stmt.executeUpdate ();
	} finally {
	  if (stmt != null) { stmt.close (); }
	}
}

public void dropTempTable() throws SQLException {
	StringBuffer sql = new StringBuffer(512);
	sql.append("DROP TABLE ");
	sql.append(tempTable);

	Statement stmt = null;
	try {
  		stmt = connection.createStatement();
  		stmt.execute(sql.toString());
	} finally {
		if (stmt != null)  { stmt.close(); }
	}	
}

/**
 * Defines the insert and update procedures for the new table, each sent as a separate execute on
 * one Statement.
 */
public void upgradeProcedures () throws SQLException {
	StringBuffer sql = new StringBuffer(512);
	Statement stmt = null;
	
	try {
		sql.append("CREATE procedure createDataSetDefValues( ");
		sql.append("    @data udObject, @processDefinitionId udId) ");
		sql.append(" As  ");
		sql.append("    INSERT into DataSetDefinitionValues values ( ");
		sql.append("    @data, @processDefinitionId)");
		stmt = connection.createStatement();
		stmt.execute(sql.toString());
		
		sql = new StringBuffer(512);
		// updateDataSetDefValues replaces only data, keyed by processDefinitionId.
		sql.append("CREATE procedure updateDataSetDefValues( ");
		sql.append("    @data udObject, @processDefinitionId udId) ");
		sql.append(" As  ");
		sql.append("    update DataSetDefinitionValues set ");
		sql.append("        data = @data ");
		sql.append("    WHERE processDefinitionId = @processDefinitionId");
		stmt.execute(sql.toString());
		
	} finally {
		if (stmt != null) { stmt.close(); }		
	}
}

/**
 * Synchronized on the class, so upgrades in one JVM do not interleave.
 */
public synchronized static void upgrade(java.sql.Connection conn) throws Exception {
	DbUpgradeDataSetDefinitionValues db = new DbUpgradeDataSetDefinitionValues(conn);
	
	db.createTempTable();
	db.backupOldData();
	db.dropOldTable();
	db.createNewTable();
	db.upgradeProcedures();
	// Runs after upgradeProcedures because each row is inserted through createDataSetDefValues.
	db.upgradeData();
	// Runs last, so the backup survives any failure in an earlier step.
	db.dropTempTable();
}

public DbUpgradeDataSetDefinitionValues(Connection conn) {
	dLog = new DebugLog("DbUpgradeDataSetDefinitionValues");
	connection = conn;
}

}
