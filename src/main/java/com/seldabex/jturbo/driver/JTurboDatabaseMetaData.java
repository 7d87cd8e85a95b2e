/*
 * Answers each question in one of two ways: a constant or a value read from the connection's
 * fields (server version, sql70 flag, host, port, properties), or a result set from call() or
 * query(), which run a statement on that same connection. The catalog procedures take their
 * arguments table first, then schema, then catalog, so each caller reorders the JDBC arguments
 * before passing them. Attribute, function, pseudo-column, super-table, super-type and UDT
 * queries, and client info properties, throw SQLFeatureNotSupportedException.
 */
package com.seldabex.jturbo.driver;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Metadata of a JTurbo connection. Fixed facts about SQL Server and the driver are answered here;
 * catalog queries run the server's catalog stored procedures (sp_tables, sp_columns, ...) with the
 * caller's patterns as parameters.
 */
public class JTurboDatabaseMetaData implements java.sql.DatabaseMetaData {

  /**
   * Every result set here is read over this connection, and the server facts come from its fields,
   * so the answers describe the server it is connected to.
   */
  private final JTurboConnection connection;

  public JTurboDatabaseMetaData(JTurboConnection connection) {
    this.connection = connection;
  }

  /**
   * Builds the JDBC call escape with one '?' per argument, e.g. call("sp_pkeys", "T", null, null)
   * prepares {call sp_pkeys(?,?,?)}. Each argument is bound as VARCHAR, so a null argument is sent
   * as a typed NULL.
   */
  private ResultSet call(String procedure, Object... args) throws SQLException {
    StringBuffer sql = new StringBuffer("{call ").append(procedure).append('(');
    for (int i = 0; i < args.length; i++) sql.append(i == 0 ? "?" : ",?");
    CallableStatement cs = connection.prepareCall(sql.append(")}").toString());
    for (int i = 0; i < args.length; i++) cs.setObject(i + 1, args[i], java.sql.Types.VARCHAR);
    return cs.executeQuery();
  }

  /**
   * Runs fixed SQL with no parameters on a fresh statement of the connection.
   */
  private ResultSet query(String sql) throws SQLException {
    return connection.createStatement().executeQuery(sql);
  }

  /**
   * Renders the types for sp_tables as a quoted, comma-separated list: {"TABLE","VIEW"} becomes
   * 'TABLE','VIEW'. A null array stays null and is bound as a NULL argument; an empty array gives
   * the empty string.
   */
  private static String tableTypes(String[] types) {
    if (types == null) return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < types.length; i++) sb.append(i == 0 ? "'" : ",'").append(types[i]).append('\'');
    return sb.toString();
  }

  /**
   * bestRowSession maps to "T"; bestRowTemporary, bestRowTransaction and any other value map to
   * "C".
   */
  private static String scopeCode(int scope) {
    return scope == bestRowSession ? "T" : "C";
  }

  public boolean allProceduresAreCallable() throws SQLException { return true; }
  public boolean allTablesAreSelectable() throws SQLException { return true; }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
  /**
   * rowDeleted is reported to detect no deletion, whatever the result set type passed in.
   */
  public boolean deletesAreDetected(int type) throws SQLException { return false; }
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
  public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
  /**
   * The unsupported methods throw SQLFeatureNotSupportedException, a subclass of SQLException, so
   * callers catching SQLException also see them.
   */
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getAttributes() not supported"); }
  /**
   * Arguments follow sp_special_columns: table, owner, qualifier, then "R", the scope code from
   * scopeCode, and "U" for nullable true or "O" for false.
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { return call("sp_special_columns", table, schema, catalog, "R", scopeCode(scope), nullable ? "U" : "O"); }
  public String getCatalogSeparator() throws SQLException { return "."; }
  public String getCatalogTerm() throws SQLException { return "database"; }
  /**
   * Reads every database name from master..sysdatabases, aliased TABLE_CAT, the column name JDBC
   * callers read, in name order.
   */
  public ResultSet getCatalogs() throws SQLException { return query("select name TABLE_CAT from master..sysdatabases order by name"); }
  public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getClientInfoProperties() not supported"); }
  /**
   * Column name patterns are passed unchanged; matching is left to the procedure.
   */
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { return call("sp_column_privileges", table, schema, catalog, columnNamePattern); }
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { return call("sp_columns", tableNamePattern, schemaPattern, catalog, columnNamePattern); }
  public Connection getConnection() throws SQLException { return connection; }
  /**
   * sp_fkeys takes the primary-key table's name, owner and qualifier, then the foreign-key
   * table's; here the parent triple fills the first three and the foreign triple the last three.
   */
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { return call("sp_fkeys", parentTable, parentSchema, parentCatalog, foreignTable, foreignSchema, foreignCatalog); }
  /**
   * Read from the connection's serverMajorVersion and serverMinorVersion fields, the same numbers
   * getDatabaseProductVersion joins.
   */
  public int getDatabaseMajorVersion() throws SQLException { return connection.serverMajorVersion; }
  public int getDatabaseMinorVersion() throws SQLException { return connection.serverMinorVersion; }
  /**
   * The product name depends only on the connection's jtServer flag.
   */
  public String getDatabaseProductName() throws SQLException { return connection.jtServer ? "JTurbo Server" : "Microsoft SQL Server"; }
  /**
   * Joins the three version fields with dots, e.g. 8, 0 and 194 give "8.0.194".
   */
  public String getDatabaseProductVersion() throws SQLException { return connection.serverMajorVersion + "." + connection.serverMinorVersion + "." + connection.serverRevision; }
  /**
   * READ_COMMITTED is reported as the default, and supportsTransactionIsolationLevel accepts it
   * along with every level but NONE.
   */
  public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_READ_COMMITTED; }
  public int getDriverMajorVersion() { return DriverVersion.getMajorVersion(); }
  public int getDriverMinorVersion() { return DriverVersion.getMinorVersion(); }
  public String getDriverName() throws SQLException { return "JTurbo 3.0.1p2 JDBC 2.1 Driver"; }
  public String getDriverVersion() throws SQLException { return "3.0.1p2"; }
  /**
   * Exported keys fill only the primary-key half of sp_fkeys with this table, leaving the foreign
   * half null; getImportedKeys below does the opposite.
   */
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return call("sp_fkeys", table, schema, catalog, null, null, null); }
  /**
   * Characters besides letters, digits and underscore that may appear in unquoted names.
   */
  public String getExtraNameCharacters() throws SQLException { return "#@$"; }
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getFunctionColumns() not supported"); }
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getFunctions() not supported"); }
  public String getIdentifierQuoteString() throws SQLException { return "\""; }
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return call("sp_fkeys", null, null, null, table, schema, catalog); }
  /**
   * The fourth argument, the index name, is null; unique maps to "Y" or "N" and approximate to "Q"
   * or "E".
   */
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { return call("sp_statistics", table, schema, catalog, null, unique ? "Y" : "N", approximate ? "Q" : "E"); }
  public int getJDBCMajorVersion() throws SQLException { return 2; }
  public int getJDBCMinorVersion() throws SQLException { return 1; }
  /**
   * Length limits depend on the sql70 flag: 8000 bytes for literals and 128 characters for names
   * when it is set, else 255 and 30.
   */
  public int getMaxBinaryLiteralLength() throws SQLException { return connection.sql70 ? 8000 : 255; }
  public int getMaxCatalogNameLength() throws SQLException { return connection.sql70 ? 128 : 30; }
  public int getMaxCharLiteralLength() throws SQLException { return connection.sql70 ? 8000 : 255; }
  public int getMaxColumnNameLength() throws SQLException { return connection.sql70 ? 128 : 30; }
  /**
   * Per JDBC, 0 means no limit or an unknown one; this holds for each method here that returns 0.
   */
  public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
  /**
   * Unlike the name and literal lengths, these caps are the same whatever the sql70 flag says.
   */
  public int getMaxColumnsInIndex() throws SQLException { return 16; }
  public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
  public int getMaxColumnsInSelect() throws SQLException { return 4096; }
  public int getMaxColumnsInTable() throws SQLException { return 1024; }
  public int getMaxConnections() throws SQLException { return 0; }
  public int getMaxCursorNameLength() throws SQLException { return connection.sql70 ? 128 : 30; }
  public int getMaxIndexLength() throws SQLException { return 900; }
  public int getMaxProcedureNameLength() throws SQLException { return connection.sql70 ? 128 : 30; }
  public int getMaxRowSize() throws SQLException { return 8060; }
  public int getMaxSchemaNameLength() throws SQLException { return connection.sql70 ? 128 : 30; }
  public int getMaxStatementLength() throws SQLException { return 0; }
  public int getMaxStatements() throws SQLException { return 0; }
  public int getMaxTableNameLength() throws SQLException { return connection.sql70 ? 128 : 30; }
  public int getMaxTablesInSelect() throws SQLException { return 256; }
  public int getMaxUserNameLength() throws SQLException { return connection.sql70 ? 128 : 30; }
  /**
   * The function lists are comma-separated JDBC escape function names, each a fixed string.
   */
  public String getNumericFunctions() throws SQLException { return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE"; }
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { return call("sp_pkeys", table, schema, catalog); }
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { return call("sp_sproc_columns", procedureNamePattern, schemaPattern, catalog, columnNamePattern); }
  public String getProcedureTerm() throws SQLException { return "stored procedure"; }
  /**
   * Procedure and schema patterns, like table ones, are passed to the procedure untouched.
   */
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { return call("sp_stored_procedures", procedureNamePattern, schemaPattern, catalog); }
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getPseudoColumns() not supported"); }
  /**
   * Matches supportsResultSetHoldability, which accepts only this holdability.
   */
  public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
  /**
   * Comma-separated, as DatabaseMetaData defines the keyword list.
   */
  public String getSQLKeywords() throws SQLException { return "BREAK,BROWSE,BULK,CHECKPOINT,CLUSTERED,COMPUTE,CONTAINS,CONTAINSTABLE,DATABASE,DBCC,DENY,DISK,DISTRIBUTED,DUMMY,DUMP,ERRLVL,EXIT,FILE,FILLFACTOR,FREETEXT,FREETEXTTABLE,FUNCTION,HOLDLOCK,IDENTITY_INSERT,IDENTITYCOL,IF,KILL,LINENO,LOAD,NOCHECK,NONCLUSTERED,OFF,OFFSETS,OPENDATASOURCE,OPENQUERY,OPENROWSET,OPENXML,OVER,PERCENT,PLAN,PRINT,PROC,RAISERROR,READTEXT,RECONFIGURE,REPLICATION,RESTORE,RETURN,ROWCOUNT,ROWGUIDCOL,RULE,SAVE,SETUSER,SHUTDOWN,STATISTICS,TEXTSIZE,TOP,TRAN,TRIGGER,TRUNCATE,TSEQUAL,UPDATETEXT,USE,WAITFOR,WHILE,WRITETEXT"; }
  public int getSQLStateType() throws SQLException { return sqlStateSQL99; }
  /**
   * Schemas are called owners here, and getSchemas reads them from sysusers.
   */
  public String getSchemaTerm() throws SQLException { return "owner"; }
  /**
   * Each parameter is bound twice so that "? is null or" can drop a filter: a null catalog lists
   * the owners regardless of database, and a non-null one matches only when it equals db_name(),
   * the current database, so any other catalog gives no rows. The pattern uses LIKE with a
   * backslash escape, the character getSearchStringEscape reports; e.g. null and "d%" list the
   * owners whose names start with d.
   */
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    java.sql.PreparedStatement ps = connection.prepareStatement("select distinct name TABLE_SCHEM, null TABLE_CATALOG from sysusers where (? is null or db_name() = ?) and (? is null or name like ? escape '\\') order by name");
    ps.setString(1, catalog);
    ps.setString(2, catalog);
    ps.setString(3, schemaPattern);
    ps.setString(4, schemaPattern);
    return ps.executeQuery();
  }
  /**
   * Same query without the filters, listing every name in sysusers of the current database.
   */
  public ResultSet getSchemas() throws SQLException { return query("select distinct name TABLE_SCHEM, null TABLE_CATALOG from sysusers order by name"); }
  public String getSearchStringEscape() throws SQLException { return "\\"; }
  public String getStringFunctions() throws SQLException { return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE"; }
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getSuperTables() not supported"); }
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getSuperTypes() not supported"); }
  public String getSystemFunctions() throws SQLException { return "DATABASE,IFNULL,USER"; }
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return call("sp_table_privileges", tableNamePattern, schemaPattern, catalog); }
  /**
   * Needs no table: three constant rows joined by union, which also removes duplicates.
   */
  public ResultSet getTableTypes() throws SQLException { return query("select 'SYSTEM TABLE' TABLE_TYPE union select 'TABLE' union select 'VIEW'"); }
  /**
   * The types array goes through tableTypes, so a null array passes a NULL type filter.
   */
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException { return call("sp_tables", tableNamePattern, schemaPattern, catalog, tableTypes(types)); }
  public String getTimeDateFunctions() throws SQLException { return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR"; }
  /**
   * Takes no arguments, so call() prepares {call sp_datatype_info()} with nothing bound.
   */
  public ResultSet getTypeInfo() throws SQLException { return call("sp_datatype_info"); }
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw new SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getUDTs() not supported"); }
  public String getURL() throws SQLException { return "jdbc:JTurbo://" + connection.host + ":" + connection.port + "/" + connection.properties.getProperty("database"); }
  /**
   * Read from the connection's properties; null when that key is absent.
   */
  public String getUserName() throws SQLException { return connection.properties.getProperty("user"); }
  /**
   * Version columns use column type "V" with fixed scope "C" and nullable "O", so scope and
   * nullability are not caller choices here.
   */
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { return call("sp_special_columns", table, schema, catalog, "V", "C", "O"); }
  public boolean insertsAreDetected(int type) throws SQLException { return false; }
  /**
   * With getCatalogSeparator's ".", a qualified name starts with the catalog, e.g. db.owner.table.
   */
  public boolean isCatalogAtStart() throws SQLException { return true; }
  /**
   * Asks the connection on each call rather than caching the answer.
   */
  public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
  /**
   * Only interfaces or classes this object itself is an instance of count; no wrapped object is
   * consulted.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
  public boolean locatorsUpdateCopy() throws SQLException { return false; }
  /**
   * Concatenating null with a non-null value is reported to yield null.
   */
  public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
  public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
  public boolean nullsAreSortedAtStart() throws SQLException { return false; }
  public boolean nullsAreSortedHigh() throws SQLException { return false; }
  /**
   * Nulls sort low: first in ascending order and last in descending, unlike AtStart or AtEnd,
   * which ignore the direction.
   */
  public boolean nullsAreSortedLow() throws SQLException { return true; }
  /**
   * Only scroll-sensitive result sets see updates and deletes, their own or others'; inserts are
   * visible to no type.
   */
  public boolean othersDeletesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
  public boolean othersUpdatesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean ownDeletesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
  public boolean ownUpdatesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
  public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
  /**
   * Unquoted and quoted identifiers alike are stored in mixed case, while
   * supportsMixedCaseIdentifiers reports false, meaning names compare without regard to case.
   */
  public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
  public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
  public boolean supportsANSI92FullSQL() throws SQLException { return false; }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
  public boolean supportsAlterTableWithAddColumn() throws SQLException { return true; }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
  public boolean supportsBatchUpdates() throws SQLException { return true; }
  public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return true; }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return true; }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { return true; }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { return true; }
  public boolean supportsColumnAliasing() throws SQLException { return true; }
  public boolean supportsConvert() throws SQLException { return false; }
  public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
  public boolean supportsCoreSQLGrammar() throws SQLException { return true; }
  public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return true; }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
  public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
  public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
  public boolean supportsFullOuterJoins() throws SQLException { return true; }
  public boolean supportsGetGeneratedKeys() throws SQLException { return true; }
  public boolean supportsGroupBy() throws SQLException { return true; }
  public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
  public boolean supportsGroupByUnrelated() throws SQLException { return true; }
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { return true; }
  public boolean supportsLikeEscapeClause() throws SQLException { return true; }
  public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
  public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
  public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
  /**
   * One result at a time: supportsMultipleResultSets is true, but an earlier result cannot stay
   * open while the next is read.
   */
  public boolean supportsMultipleOpenResults() throws SQLException { return false; }
  public boolean supportsMultipleResultSets() throws SQLException { return true; }
  public boolean supportsMultipleTransactions() throws SQLException { return true; }
  public boolean supportsNamedParameters() throws SQLException { return false; }
  public boolean supportsNonNullableColumns() throws SQLException { return true; }
  /**
   * Cursors do not survive commit or rollback, while statements do.
   */
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
  public boolean supportsOrderByUnrelated() throws SQLException { return true; }
  public boolean supportsOuterJoins() throws SQLException { return true; }
  /**
   * Positioned updates and deletes are reported unsupported, while SELECT FOR UPDATE is reported
   * supported.
   */
  public boolean supportsPositionedDelete() throws SQLException { return false; }
  public boolean supportsPositionedUpdate() throws SQLException { return false; }
  /**
   * Any type supportsResultSetType accepts may be read-only or updatable, e.g. TYPE_FORWARD_ONLY
   * with CONCUR_UPDATABLE gives true; any other concurrency value gives false.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE); }
  public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  /**
   * The three standard types are accepted; any other int gives false.
   */
  public boolean supportsResultSetType(int type) throws SQLException { return (type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE || type == ResultSet.TYPE_SCROLL_SENSITIVE); }
  public boolean supportsSavepoints() throws SQLException { return true; }
  public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { return true; }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return true; }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { return true; }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { return true; }
  public boolean supportsSelectForUpdate() throws SQLException { return true; }
  public boolean supportsStatementPooling() throws SQLException { return false; }
  /**
   * The {? = call ...} form of stored functions is reported unsupported, while stored procedures
   * are supported.
   */
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
  public boolean supportsStoredProcedures() throws SQLException { return true; }
  public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
  public boolean supportsSubqueriesInExists() throws SQLException { return true; }
  public boolean supportsSubqueriesInIns() throws SQLException { return true; }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
  public boolean supportsTableCorrelationNames() throws SQLException { return true; }
  /**
   * Any level but TRANSACTION_NONE counts as supported, e.g. TRANSACTION_SERIALIZABLE gives true.
   */
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level != Connection.TRANSACTION_NONE; }
  public boolean supportsTransactions() throws SQLException { return true; }
  public boolean supportsUnion() throws SQLException { return true; }
  public boolean supportsUnionAll() throws SQLException { return true; }
  /**
   * Returns this for any class it is an instance of, e.g. DatabaseMetaData.class; otherwise throws
   * an SQLException naming the class.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a wrapper for " + iface.getName()); }
  public boolean updatesAreDetected(int type) throws SQLException { return false; }
  public boolean usesLocalFilePerTable() throws SQLException { return false; }
  public boolean usesLocalFiles() throws SQLException { return false; }
}
