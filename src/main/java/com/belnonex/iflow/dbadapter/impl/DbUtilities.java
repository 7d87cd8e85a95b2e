package com.belnonex.iflow.dbadapter.impl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Queries and single-field updates shared by the DbConnection methods: iterator queries over
 * a table, view or join with criteria and order, group counts, date literals for the database,
 * blob and serialized Hashtable I/O, and the table names of the DbObjectTypeEnum kinds.
 * <p>
 * Criteria are SQL fragments built by the callers: field, operator and value are joined as
 * written (the value may be a quoted literal or another column), and criteria are joined by AND.
 */
public class DbUtilities {

	private DebugLog dLog = new DebugLog("DbUtilities");

	private Connection _connection;
	private DbConnectionImpl _dbConn;
	private String dbName;
	private String driverName;

	public DbUtilities(Connection connection, DbConnectionImpl dbConn) {
		_connection = connection;
		_dbConn = dbConn;
	}

	public DbUtilities(Connection connection, DbConnectionImpl dbConn, String dbName, String driverName) {
		this(connection, dbConn);
		this.dbName = dbName;
		this.driverName = driverName;
	}

	/**
	 * Rows of the given columns whose first column is above minimumID (no bound when it is
	 * negative), at most howMany rows, ordered by orderFields or else by the first column.
	 */
	public IteratorSet getIteratorValues(String objects, String[] fields, long minimumID, int howMany,
			OrderByStruct[] orderFields, CriteriaStruct[] filter) throws SQLException {
		return iterate(objects, fields, minimumID, howMany, orderFields, filter, false);
	}

	/**
	 * Rows of the given columns whose first column is below maximumID (no bound when it is
	 * negative), at most howMany rows, ordered by orderFields or else by the first column,
	 * highest first.
	 */
	public IteratorSet getIteratorValuesDescending(String objects, String[] fields, long maximumID, int howMany,
			OrderByStruct[] orderFields, CriteriaStruct[] filter) throws SQLException {
		return iterate(objects, fields, maximumID, howMany, orderFields, filter, true);
	}

	/**
	 * Counts the rows matching the criteria per value of the orderBy field: each row holds the
	 * value and its count.
	 */
	public IteratorSet getGroupCounts(String object, CriteriaStruct[] filters, OrderByStruct orderBy)
			throws SQLException {
		StringBuffer sql = new StringBuffer("SELECT ").append(orderBy.field).append(", COUNT(*) FROM ").append(object);
		appendWhere(sql, filters, null);
		sql.append(" GROUP BY ").append(orderBy.field);
		sql.append(" ORDER BY ").append(orderBy.field).append(orderBy.ascending ? " ASC" : " DESC");
		return query(sql.toString(), null, 0);
	}

	private IteratorSet iterate(String objects, String[] fields, long boundId, int howMany,
			OrderByStruct[] orderFields, CriteriaStruct[] filter, boolean descending) throws SQLException {
		StringBuffer sql = new StringBuffer("SELECT ");
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sql.append(", ");
			sql.append(fields[i]);
		}
		sql.append(" FROM ").append(objects);
		String bound = null;
		if (boundId >= 0)
			bound = fields[0] + (descending ? " < ?" : " > ?");
		appendWhere(sql, filter, bound);
		sql.append(" ORDER BY ");
		if (orderFields == null || orderFields.length == 0) {
			sql.append(fields[0]).append(descending ? " DESC" : " ASC");
		} else {
			for (int i = 0; i < orderFields.length; i++) {
				if (i > 0) sql.append(", ");
				sql.append(orderFields[i].field).append(orderFields[i].ascending ? " ASC" : " DESC");
			}
		}
		return query(sql.toString(), bound == null ? null : new Long(boundId), howMany);
	}

	private void appendWhere(StringBuffer sql, CriteriaStruct[] filter, String bound) {
		String and = " WHERE ";
		if (filter != null) {
			for (int i = 0; i < filter.length; i++) {
				if (filter[i] == null) continue;
				sql.append(and).append('(').append(filter[i].field).append(' ')
					.append(filter[i].sqlOperator).append(' ').append(filter[i].value).append(')');
				and = " AND ";
			}
		}
		if (bound != null)
			sql.append(and).append(bound);
	}

	private IteratorSet query(String sql, Long boundId, int howMany) throws SQLException {
		if (DebugLog.TRACE_INF) dLog.prn("query: " + sql);
		PreparedStatement stmt = _connection.prepareStatement(sql);
		try {
			if (boundId != null)
				stmt.setLong(1, boundId.longValue());
			if (howMany > 0)
				stmt.setMaxRows(howMany);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			Vector rows = new Vector();
			while (rs.next()) {
				ValueElement[] row = new ValueElement[cols];
				for (int c = 1; c <= cols; c++)
					row[c - 1] = toValueElement(rs, c, md.getColumnType(c));
				rows.addElement(row);
			}
			rs.close();
			IteratorSet set = new IteratorSet();
			set.rows = new ValueElement[rows.size()][];
			rows.copyInto(set.rows);
			return set;
		} finally {
			stmt.close();
		}
	}

	/**
	 * A column value as text with its data type code: dates as milliseconds (9), binary data as
	 * UTF-8 text (1), SQL NULL as an empty string.
	 */
	private static ValueElement toValueElement(ResultSet rs, int c, int sqlType) throws SQLException {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return new ValueElement(rs.getObject(c) == null ? "" : String.valueOf(rs.getBoolean(c)), DataTypeEnum.Boolean.value());
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return new ValueElement(nvl(rs.getString(c)), DataTypeEnum.Integer.value());
		case Types.BIGINT:
			return new ValueElement(nvl(rs.getString(c)), DataTypeEnum.Long.value());
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return new ValueElement(nvl(rs.getString(c)), DataTypeEnum.Float.value());
		case Types.DECIMAL:
		case Types.NUMERIC:
			return new ValueElement(nvl(rs.getString(c)), DataTypeEnum.BigDecimal.value());
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			Timestamp ts = rs.getTimestamp(c);
			return new ValueElement(ts == null ? "" : Long.toString(ts.getTime()), DataTypeEnum.Date.value());
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			byte[] b = rs.getBytes(c);
			return new ValueElement(b == null ? "" : new String(b, StandardCharsets.UTF_8), DataTypeEnum.String.value());
		default:
			return new ValueElement(nvl(rs.getString(c)), DataTypeEnum.String.value());
		}
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The time as a date-time literal for this database, ready to stand as a criteria value.
	 */
	public String getDateForDb(long date) {
		String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(date));
		String product = dbName == null ? "" : dbName.toUpperCase();
		if (product.indexOf("ORACLE") >= 0)
			return "TO_TIMESTAMP('" + text + "', 'YYYY-MM-DD HH24:MI:SS.FF3')";
		if (product.indexOf("DB2") >= 0)
			return "TIMESTAMP('" + text + "')";
		return "'" + text + "'";
	}

	/**
	 * Sets a date column, given in milliseconds (-1 for none), of the row whose idField is idValue.
	 */
	public int updateDateField(DbObjectTypeEnum objectType, String idField, long idValue, String fieldName, long millisecs)
			throws SQLException {
		String sql = "UPDATE " + getTableName(objectType) + " SET " + fieldName + " = ? WHERE " + idField + " = ?";
		PreparedStatement stmt = _connection.prepareStatement(sql);
		try {
			if (millisecs < 0)
				stmt.setNull(1, Types.TIMESTAMP);
			else
				stmt.setTimestamp(1, new Timestamp(millisecs));
			stmt.setLong(2, idValue);
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/** Replaces the data set value (longRaw) of a process or activity instance. */
	public int updateBAFDataSetValue(DbObjectTypeEnum objectType, long id, byte[] value) throws SQLException {
		return updateField(objectType, "longRaw", id, value);
	}

	/** Replaces the private data (longRaw) of an activity instance. */
	public int updateBAFPrivateData(DbObjectTypeEnum objectType, long id, byte[] value) throws SQLException {
		return updateField(objectType, "longRaw", id, value);
	}

	public int updatePFSubProcId(DbObjectTypeEnum objectType, long id, long value) throws SQLException {
		return updateField(objectType, "subProcessInstanceId", id, new Long(value));
	}

	public int updatePFSubProcURI(DbObjectTypeEnum objectType, long id, String value) throws SQLException {
		return updateField(objectType, "subProcessInstanceURI", id, value);
	}

	public int updatePFState(DbObjectTypeEnum objectType, long id, int value) throws SQLException {
		return updateField(objectType, "state", id, new Integer(value));
	}

	public int updatePFisHandled(DbObjectTypeEnum objectType, long id, int value) throws SQLException {
		return updateField(objectType, "isHandled", id, new Integer(value));
	}

	/** Sets the closed time in milliseconds; -1 clears it. */
	public int updatePFClosedTime(DbObjectTypeEnum objectType, long id, long value) throws SQLException {
		return updateField(objectType, "closedTime", id, value < 0 ? null : new Timestamp(value));
	}

	/**
	 * UPDATE of one column of the row with the given id in the table of objectType.
	 */
	private int updateField(DbObjectTypeEnum objectType, String column, long id, Object value) throws SQLException {
		String sql = "UPDATE " + getTableName(objectType) + " SET " + column + " = ? WHERE " + getIdColumn(objectType) + " = ?";
		if (DebugLog.TRACE_INF) dLog.prn("updateField: " + sql);
		PreparedStatement stmt = _connection.prepareStatement(sql);
		try {
			if (value instanceof byte[] || (value == null && column.equals("longRaw")))
				setBlobValue(stmt, 1, (byte[]) value);
			else if (value == null)
				stmt.setNull(1, Types.TIMESTAMP);
			else
				stmt.setObject(1, value);
			stmt.setLong(2, id);
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/**
	 * The table that holds the objects of a kind; also the objectType key of its MaxId row.
	 */
	public static String getTableName(DbObjectTypeEnum objectType) {
		switch (objectType) {
		case ProcessTimer:
			return "ProcessTimerDefinition";
		case ActivityTimer:
			return "ActivityTimerDefinition";
		default:
			return objectType.toString();
		}
	}

	/** The key column of the table of a kind. */
	private static String getIdColumn(DbObjectTypeEnum objectType) {
		switch (objectType) {
		case ProcessDataSet:
			return "processInstanceId";
		case ProcessTimer:
		case ActivityTimer:
			return "timerId";
		default:
			String name = objectType.toString();
			return Character.toLowerCase(name.charAt(0)) + name.substring(1) + "Id";
		}
	}

	public static void setBlobValue(PreparedStatement stmt, int index, byte[] value) throws SQLException {
		if (value == null)
			stmt.setNull(index, Types.VARBINARY);
		else
			stmt.setBytes(index, value);
	}

	public static byte[] getBlobValue(Statement stmt, ResultSet rs, String column) throws SQLException {
		return rs.getBytes(column);
	}

	/** A Hashtable as Java serialization bytes. */
	public static byte[] hashtableToBytes(Hashtable table) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(table);
		out.close();
		return bytes.toByteArray();
	}

	/** The Hashtable written by hashtableToBytes; null or empty bytes give an empty Hashtable. */
	public static Hashtable bytesToHashtable(byte[] bytes) throws IOException, ClassNotFoundException {
		if (bytes == null || bytes.length == 0)
			return new Hashtable();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return (Hashtable) in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Runs the statement with the parameters now set; the flag tells definition writes (true)
	 * from instance writes (false).
	 */
	public static int executeBatchSQL(PreparedStatement stmt, boolean definition) throws SQLException {
		return stmt.executeUpdate();
	}

	/** Clears the parameters after the last row, so a cached statement starts clean. */
	public static void clearBatchSQL(PreparedStatement stmt, boolean definition) throws SQLException {
		stmt.clearParameters();
	}
}
