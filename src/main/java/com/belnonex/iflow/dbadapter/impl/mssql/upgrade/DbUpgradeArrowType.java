/*
 * Migrates the MS SQL ArrowType table to a new column layout. It copies the rows into a scratch
 * table, drops and recreates ArrowType, defines its create and update procedures, and reinserts
 * each row through createArrowType. The static upgrade method runs these steps in the only order
 * that works: backup before the drop, table and procedures before the reinsertion, and the scratch
 * table dropped last. All steps share the one connection given to the private constructor. If any
 * step throws, the later steps are skipped and ArrowType_tmp keeps the copied rows.
 */
package com.belnonex.iflow.dbadapter.impl.mssql.upgrade;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowTypeStruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

public class DbUpgradeArrowType {
	/**
	 * Name of the scratch table that holds the old rows while ArrowType is dropped and recreated;
	 * every step that writes or reads the backup uses it.
	 */
	private final String tempTable = "ArrowType_tmp";
	private Connection connection = null;
	private DebugLog dLog = null;	

		
/**
 * Mirrors the old ArrowType layout so the INSERT ... SELECT in backupOldData can copy rows column
 * for column. Creation fails if a table of this name already exists, for example when an earlier
 * run stopped before dropTempTable.
 */
public void createTempTable () throws SQLException { 
		StringBuffer sql = new StringBuffer(512);
		sql.append("CREATE TABLE ");
		sql.append(tempTable);
		sql.append(" ( ");
		sql.append("    [arrowTypeId]           [udId] NOT NULL , ");
		sql.append("    [hasViewerScript]       [udBoolean] NOT NULL , ");
		sql.append("    [hasServerScript]       [udBoolean] NOT NULL , ");
		sql.append("    [isTimer]               [udBoolean] NOT NULL , ");
		sql.append("    [name]                  [udnLabelOld] NOT NULL , ");		// udnLabel -> udnLabelOld
		sql.append("    [description]           [udnLongDescriptionOld] NULL , ");  // udnDescription -> udnLongDescriptionOld
		sql.append("    [graphicsAttribute]     [udObject] NULL , ");
		sql.append("    PRIMARY KEY  CLUSTERED ");
		sql.append("    ( ");
		sql.append("        [arrowTypeId] ");
		sql.append("    ) ");
		sql.append("  ) ");

		Statement stmt = null;
		try {
			stmt = connection.createStatement ();
			stmt.execute (sql.toString ());
			
		} finally {
			if (stmt != null)  { stmt.close (); }
		}
	}

/**
 * Copies every ArrowType row into the scratch table in one server-side statement with matching
 * column lists; it must run before dropOldTable or the rows are lost.
 */
public void backupOldData () throws SQLException { 
	    StringBuffer sql = new StringBuffer(512);
		sql.append("INSERT INTO ");
		sql.append(tempTable);
		sql.append("  ( ");
		sql.append("    arrowTypeId, hasViewerScript, hasServerScript, ");
		sql.append("    isTimer, name, description, graphicsAttribute ");
		sql.append("  ) ");
		sql.append(" SELECT ");
		sql.append("    arrowTypeId, hasViewerScript, hasServerScript, ");
		sql.append("    isTimer, name, description, graphicsAttribute ");		
		sql.append(" FROM ");
		sql.append("    ArrowType ");
		
		Statement stmt = null;
		try {
			stmt = connection.createStatement ();
			stmt.execute (sql.toString ());
		} finally {
			if (stmt != null)  { stmt.close (); }
		}
	}

public void dropOldTable () throws SQLException { 
    	StringBuffer sql = new StringBuffer(512);
		sql.append("DROP TABLE ArrowType ");
		
		Statement stmt = null;
		try {
			stmt = connection.createStatement ();
			stmt.execute (sql.toString ());
		} finally {
			if (stmt != null)  { stmt.close (); }
		}		
	}

/**
 * Has the same columns in the same order as the scratch table, but name and description take
 * udnLabel and udnDescription. The column order matters because createArrowType inserts by
 * position without a column list.
 */
public void createNewTable () throws SQLException { 
	    StringBuffer sql = new StringBuffer(512);
		sql.append("CREATE TABLE [dbo].[ArrowType] ");
		sql.append("  ( ");
		sql.append("    [arrowTypeId]           [udId] NOT NULL , ");
		sql.append("    [hasViewerScript]       [udBoolean] NOT NULL , ");
		sql.append("    [hasServerScript]       [udBoolean] NOT NULL , ");
		sql.append("    [isTimer]               [udBoolean] NOT NULL , ");
		sql.append("    [name]                  [udnLabel] NOT NULL , ");	
		sql.append("    [description]           [udnDescription] NULL , ");
		sql.append("    [graphicsAttribute]     [udObject] NULL , ");
		sql.append("    PRIMARY KEY  CLUSTERED ");
		sql.append("    ( ");
		sql.append("        [arrowTypeId] ");
		sql.append("    ) ");
		sql.append("  ) ");
		
		Statement stmt = null;
		try {
			stmt = connection.createStatement ();
			stmt.execute (sql.toString ());
		} finally {
			if (stmt != null)  { stmt.close (); }
		}
	}

/**
 * Reads the backed-up ids, then loads each row and writes it back through createArrowType, one
 * call per row. createNewTable and upgradeProcedures must already have run. The ids arrive sorted
 * ascending, so rows are reinserted in id order.
 */
public void upgradeData()
throws SQLException {
	Long[] dataIds = getOldDataIds();
	for (int i = 0; i < dataIds.length; ++i) {
		ArrowTypeStruct arrowType = getData_OldFormat(dataIds[i].longValue());
		createData_NewFormat(arrowType);
	}
}


/**
 * Collects ids in a Vector and copies them into an array. An empty scratch table gives a
 * zero-length array, so upgradeData then inserts nothing.
 */
private Long[] getOldDataIds()
throws SQLException {
	StringBuffer sql = new StringBuffer(512);
    sql.append("SELECT arrowTypeId FROM ");
    sql.append(tempTable);
    sql.append(" ORDER BY arrowTypeId ASC ");
	
    Vector vids = new Vector();

    Statement stmt = null;
    ResultSet rs = null;
    
    try {
    	stmt = connection.createStatement();
	    rs = stmt.executeQuery(sql.toString());

    	while (rs.next()) {
    		Long id = new Long (rs.getLong("arrowTypeId"));
    		vids.add(id);
    	}
    }
    finally {
	  // The result set is closed before the statement that produced it.
	  if (rs != null)  { rs.close (); }
	  if (stmt != null)  { stmt.close (); }		  
    }
    
    Long arrDefIds[] = new Long[vids.size()];
    vids.copyInto(arrDefIds);
    return arrDefIds;
}

/**
 * Loads one backed-up row into a struct. arrowTypeId is the primary key, so the loop body runs at
 * most once. With no matching row, the struct comes back as its no-argument constructor left it.
 */
private ArrowTypeStruct getData_OldFormat(long arrowTypeId)
throws SQLException {
	ArrowTypeStruct arrowType  = new ArrowTypeStruct ();
	Statement stmt = null;
	ResultSet rs = null;

	if (DebugLog.TRACE_INF) {
		dLog.prn ("getData_OldFormat(" + arrowTypeId + ")");
	}
	try {
		stmt = connection.createStatement ();
		StringBuffer sqlString = new StringBuffer ("SELECT * FROM ");
		sqlString.append(tempTable);
		sqlString.append(" WHERE arrowTypeId = ");
		sqlString.append(arrowTypeId);
	
		rs = stmt.executeQuery (sqlString.toString ());
	
		while (rs.next ()) {
			arrowType.arrowTypeId = arrowTypeId;
			arrowType.hasViewerScript = rs.getBoolean("hasViewerScript");
			arrowType.hasServerScript = rs.getBoolean("hasServerScript");
			arrowType.isTimer = rs.getBoolean("isTimer");
			arrowType.name = rs.getString("name");
			arrowType.description = rs.getString("description");
			// A NULL description becomes an empty string and a NULL graphicsAttribute an empty
			// array, so createData_NewFormat can read the array length without a null check.
			if (arrowType.description == null) {
				arrowType.description = new String();
			}
			arrowType.graphicsAttribute = rs.getBytes("graphicsAttribute");
			if (arrowType.graphicsAttribute == null) {
		    	arrowType.graphicsAttribute = new byte[0];
			}
		}
		return arrowType;
	} finally {
	  if (rs != null)  { rs.close (); }
	  if (stmt != null)  { stmt.close (); }
	}
}


/**
 * Binds the seven fields in the parameter order createArrowType declares and runs one insert.
 */
private void createData_NewFormat(ArrowTypeStruct arrowType)
throws SQLException {
	if (DebugLog.TRACE_INF) {
		dLog.prn ("createData_NewFormat(" + arrowType.arrowTypeId + ")");
	}
	CallableStatement stmt  = null;
	try {
		stmt = connection.prepareCall ("{call createArrowType(?, ?, ?, ?, ?, ?, ?)}");

		stmt.setLong (1, arrowType.arrowTypeId);
		stmt.setBoolean (2, arrowType.hasViewerScript);
		stmt.setBoolean (3, arrowType.hasServerScript);
		stmt.setBoolean (4, arrowType.isTimer);
		stmt.setString (5, arrowType.name);
		stmt.setString (6, arrowType.description);
		// A non-empty array is bound as bytes. An empty array, whether it came from a stored NULL
		// or a stored zero-length value, is bound as SQL NULL of type LONGVARBINARY, so a
		// zero-length value ends up as NULL in the new table.
		if (arrowType.graphicsAttribute.length > 0) {
			stmt.setBytes (7, arrowType.graphicsAttribute);
		}
		else {
			stmt.setNull (7, Types.LONGVARBINARY);
		}

		stmt.executeUpdate ();
		
	} finally {
	  if (stmt != null) { stmt.close (); }
	}
}
	
public void dropTempTable () throws SQLException { 
		StringBuffer sql = new StringBuffer(512);
		sql.append("DROP TABLE ");
		sql.append(tempTable);
		
		Statement stmt = null;
		try {
			stmt = connection.createStatement ();
			stmt.execute (sql.toString ());
		} finally {
			if (stmt != null)  { stmt.close (); }
		}		
	}

/**
 * Creates createArrowType and updateArrowType against the new table. Each CREATE procedure is sent
 * as its own execute on one shared Statement.
 */
public void upgradeProcedures ()
throws SQLException {
	StringBuffer sql = new StringBuffer (512);
	Statement stmt = null;
	
	try { 
		//Create createArrowType
	    sql.append("CREATE procedure createArrowType( ");
		sql.append("    @arrowTypeId udId, @hasViewerScript udBoolean, @hasServerScript udBoolean, ");
		sql.append("    @isTimer udBoolean, @name udnLabel, @description udnDescription, ");
		sql.append("    @graphicsAttribute udObject ) ");
		sql.append("    AS ");		
		sql.append("INSERT INTO ArrowType ");
		// The INSERT lists no columns, so the parameters map by position to the table's column
		// order.
		sql.append("    VALUES ( ");
		sql.append("    @arrowTypeId, @hasViewerScript, @hasServerScript, @isTimer, ");
		sql.append("    @name, @description, @graphicsAttribute ) ");
		
		stmt = connection.createStatement();
		stmt.execute(sql.toString());

		//Create updateArrowType
    	sql = new StringBuffer(512);
		sql.append("CREATE procedure updateArrowType( ");
		sql.append("    @hasViewerScript udBoolean, @hasServerScript udBoolean, ");
		sql.append("    @isTimer udBoolean, @name udnLabel, @description udnDescription, ");
		// updateArrowType takes the id last, as the WHERE key, so callers must bind it as the
		// seventh parameter.
		sql.append("    @graphicsAttribute udObject, @arrowTypeId udId ) ");
		sql.append("  As ");
		sql.append("UPDATE ArrowType SET ");
		sql.append("    hasViewerScript = @hasViewerScript, ");
		sql.append("    hasServerScript = @hasServerScript, ");
		sql.append("    isTimer = @isTimer, ");
		sql.append("    name = @name, ");
		sql.append("    description = @description, ");
		sql.append("    graphicsAttribute = @graphicsAttribute ");
		sql.append("WHERE ");
		sql.append("    arrowTypeId = @arrowTypeId ");
		
		stmt.execute(sql.toString());
		
	} finally {
		if (stmt != null) { stmt.close(); }
	}
}

/**
 * Synchronized on the class, so two upgrades in the same JVM cannot interleave their DDL steps.
 */
public synchronized static void upgrade(java.sql.Connection conn) throws SQLException {
	DbUpgradeArrowType db = new DbUpgradeArrowType(conn);
	
	db.createTempTable();
	db.backupOldData();
	db.dropOldTable();
	db.createNewTable();
	db.upgradeProcedures();
	db.upgradeData();
	// The scratch table is dropped only after every row has been reinserted; an exception in an
	// earlier step leaves it in place with the backup.
	db.dropTempTable();
}

private DbUpgradeArrowType(java.sql.Connection conn) {
	dLog = new DebugLog("DbUpgradeArrowType");
	connection = conn;
}
	
}
