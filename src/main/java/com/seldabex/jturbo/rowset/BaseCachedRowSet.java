/*
 * Implements a disconnected, scrollable, updatable JDBC RowSet that keeps every row in memory as
 * Row objects in a Vector, with a zero-based cursor where -1 means before the first row and
 * rowCount means after the last. Data enters through populate, which drains a ResultSet and
 * rebuilds the column metadata, or through execute, which hands the rowset to a RowSetReader;
 * acceptChanges hands it to a RowSetWriter. Prepared-statement parameters are kept in inputParams
 * by position, some wrapped in small Object arrays, and getParams returns them as an array. The
 * typed getters that return data read through getObject and convert according to the internal
 * column type held in RowSetMetaDataImpl, while the update methods that store values write into
 * the cached row or a separate insert row, chosen by the isUpdate flag. Cursor moves, row changes
 * and whole-set changes are announced to registered listeners.
 */
package com.seldabex.jturbo.rowset;

import com.seldabex.jturbo.driver.ColumnMetaData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetInternal;
import javax.sql.RowSetListener;
import javax.sql.RowSetMetaData;
import javax.sql.RowSetReader;
import javax.sql.RowSetWriter;

/**
 * Serves both as the RowSetInternal view passed to readers and writers (getParams, getConnection,
 * getOriginal, getOriginalRow, setMetaData) and as the RowSet the application scrolls and edits.
 */
public class BaseCachedRowSet implements RowSetInternal, RowSet,
        Serializable, Cloneable {
    // Connection Information
    private String username;

    private String password;

    /**
     * connect tries url first; dataSourceName is looked up through JNDI only when url is null, and
     * one of the two must be set.
     */
    private String url = null;

    private String dataSourceName = null;

    /**
     * Only stored, returned and copied into the rowsets built by getOriginal and getOriginalRow;
     * no method in this class runs it.
     */
    private String command = null;

    /**
     * Parameter values by zero-based position, that is the JDBC parameter index minus one. Simple
     * values are stored directly, while typed nulls, calendar-qualified times, streams and typed
     * objects are stored as Object arrays whose length and element classes tell them apart.
     */
    private Vector inputParams = new Vector();

    /**
     * Applied, together with isReadOnly, to each connection that connect opens; a connection
     * already stored in the connection field does not receive it.
     */
    private int transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;

    private boolean isReadOnly = false;

    /**
     * Concurrency and type are only recorded and reported through getConcurrency and getType; the
     * cursor and update logic in this class behaves the same whatever they hold.
     */
    private int rsConcur = ResultSet.CONCUR_UPDATABLE;

    private int rsType = ResultSet.TYPE_SCROLL_SENSITIVE;

    private boolean isEscapeProcessing = true;

    /**
     * Query timeout, field size and row limits are stored and reported only; zero is the JDBC
     * convention for no limit, and populate copies every row of its source regardless of maxRows.
     */
    private int queryTimeout = 0;

    private int maxFieldSize = 0;

    private int maxRows = 0;

    /**
     * Transient, so a deserialized rowset starts with null here. In this class the field is
     * assigned only on the copies built by getOriginal and getOriginalRow.
     */
    private transient Connection connection = null;

    /**
     * Notified in registration order by the three event helpers. addRowSetListener does not check
     * for duplicates, so a listener added twice hears each event twice, and removeRowSetListener
     * drops only its first occurrence.
     */
    private Vector listeners = new Vector();

    /**
     * A single event object, created in the constructor with this rowset as its source, is reused
     * for every notification of every kind.
     */
    private RowSetEvent event;

    // Members needed to store data
    protected Vector rows = new Vector();

    /**
     * Zero-based cursor: -1 is before the first row, rowCount is after the last, and values 0 to
     * rowCount-1 address rows.elementAt directly.
     */
    protected int currentRow = -1;

    protected int rowCount = 0;

    /**
     * Set by getObject, through which every data-returning typed getter reads, so wasNull reports
     * on the most recent column read of any kind.
     */
    private boolean lastGetWasNull = false;

    /**
     * Decides which row getCurrentRow returns, the cached row under the cursor or the insert row,
     * and is passed unchanged as the last argument of setColumnObject by the update methods.
     */
    protected boolean isUpdate = true; // false if on insert row

    /**
     * Built lazily by moveToInsertRow and then reused on every later visit, since nothing in this
     * class sets it back to null. Stays null if the metadata reported no columns when
     * moveToInsertRow ran.
     */
    private InsertRow insertRow = null;

    private String tableName;

    /**
     * execute calls reader.readData and acceptChanges calls writer.writeData, each passing this
     * rowset; this class has no setter for them, and both must be non-null before those calls or a
     * NullPointerException follows.
     */
    protected RowSetReader reader;

    protected RowSetWriter writer;

    /**
     * Starts as an empty RowSetMetaDataImpl. getBoolean, getDouble and getLong cast it to
     * RowSetMetaDataImpl to read the internal column type, so replacing it through setMetaData
     * with any other implementation makes those getters throw ClassCastException.
     */
    protected RowSetMetaData metaData = new RowSetMetaDataImpl();

    /**
     * Only prepares the shared event object; the rowset has no rows and no columns until populate
     * or execute fills it.
     */
    public BaseCachedRowSet() throws SQLException {
        event = new RowSetEvent(this);
    }

    /**
     * Returns the stored field rather than opening anything; connect returns the connections it
     * opens without storing them here.
     */
    public Connection getConnection() throws SQLException {
        return connection;
    }

    /**
     * Builds a new rowset holding the original values of every cached row, positioned before the
     * first row. Settings are assigned by reference, so inputParams, metaData, reader and writer
     * are the same objects as in this rowset; adding or clearing parameters through one shows in
     * the other.
     */
    public ResultSet getOriginal() throws SQLException {
        BaseCachedRowSet brs = new BaseCachedRowSet();

        // Copy all the previous data
        brs.inputParams = this.inputParams;
        brs.command = this.command;
        brs.rsConcur = this.rsConcur;
        brs.rsType = this.rsType;
        brs.maxFieldSize = this.maxFieldSize;
        brs.maxRows = this.maxRows;
        brs.transactionIsolationLevel = this.transactionIsolationLevel;
        brs.isReadOnly = this.isReadOnly;
        brs.url = this.url;
        brs.dataSourceName = this.dataSourceName;
        brs.connection = this.connection;
        brs.isEscapeProcessing = this.isEscapeProcessing;
        brs.currentRow = -1;
        brs.rowCount = this.getRowCount();
        brs.reader = this.reader;
        brs.writer = this.writer;
        brs.metaData = this.metaData;

        // Copy all of the original rows
        int cols = metaData.getColumnCount();

        for (int i = 0; i < this.getRowCount(); i++) {
            Row rOrig = (Row) rows.elementAt(i);
            Row r = new Row(cols, rOrig.getOriginalRow());
            brs.rows.addElement(r);
        }

        return brs;
    }

    /**
     * Same settings copy as getOriginal, but the result holds one row: the original values of the
     * row getCurrentRow returns. That call throws when the cursor is before the first or after the
     * last row, and on the insert row it yields the insert row.
     */
    public ResultSet getOriginalRow() throws SQLException {
        BaseCachedRowSet brs = new BaseCachedRowSet();

        // Copy all the previous data
        brs.inputParams = this.inputParams;
        brs.command = this.command;
        brs.rsConcur = this.rsConcur;
        brs.rsType = this.rsType;
        brs.maxFieldSize = this.maxFieldSize;
        brs.maxRows = this.maxRows;
        brs.transactionIsolationLevel = this.transactionIsolationLevel;
        brs.isReadOnly = this.isReadOnly;
        brs.url = this.url;
        brs.dataSourceName = this.dataSourceName;
        brs.connection = this.connection;
        brs.isEscapeProcessing = this.isEscapeProcessing;
        brs.currentRow = -1;
        brs.rowCount = this.getRowCount();
        brs.reader = this.reader;
        brs.writer = this.writer;
        brs.metaData = this.metaData;

        // Copy the original row
        int cols = metaData.getColumnCount();

        BaseRow r2 = this.getCurrentRow();
        Row r = new Row(cols, r2.getOriginalRow());
        brs.rows.addElement(r);
        // Overwrites the count set earlier from this rowset, so the copy reports exactly one row.
        brs.rowCount = brs.rows.size();

        return brs;
    }

    /**
     * Returns a new array in parameter order, element 0 for JDBC parameter 1; its elements are the
     * same objects held in inputParams, including the Object arrays used for typed nulls, streams
     * and calendar values.
     */
    public Object[] getParams() throws SQLException {
        Object[] params = new Object[inputParams.size()];

        inputParams.copyInto(params);

        return params;
    }

    public void setMetaData(RowSetMetaData md) throws SQLException {
        // Replaces the metadata wholesale; the next populate replaces it again with a freshly
        // built RowSetMetaDataImpl.
        this.metaData = md;
    }

    // RowSet methods
    public void addRowSetListener(RowSetListener listener) {
        listeners.addElement(listener);
    }

    public void removeRowSetListener(RowSetListener listener) {
        listeners.removeElement(listener);
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String name) throws SQLException {
        dataSourceName = name;
    }

    public String getUrl() throws SQLException {
        return url;
    }

    public void setUrl(String url) throws SQLException {
        this.url = url;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) throws SQLException {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) throws SQLException {
        this.username = username;
    }

    public int getTransactionIsolation() {
        return transactionIsolationLevel;
    }

    public void setTransactionIsolation(int level) throws SQLException {
        transactionIsolationLevel = level;
    }

    public Map getTypeMap() throws SQLException {
        // Always null. setTypeMap, like several unsupported methods below, throws the unchecked
        // UnsupportedOperationException, which escapes callers that catch only SQLException.
        return null;
    }

    public void setTypeMap(Map map) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setTypeMap()");
    }

    // PreparedStatement overrides
    public void execute() throws SQLException {
        // readData receives this rowset; listeners hear rowSetChanged only after readData returns
        // normally, so a failed read sends no event.
        reader.readData(this);
        rowSetChangedEvent();
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) throws SQLException {
        this.command = command;
    }

    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    public void setMaxFieldSize(int max) throws SQLException {
        maxFieldSize = max;
    }

    public int getMaxRows() throws SQLException {
        return maxRows;
    }

    public void setMaxRows(int max) throws SQLException {
        maxRows = max;
    }

    public boolean getEscapeProcessing() throws SQLException {
        return isEscapeProcessing;
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        isEscapeProcessing = enable;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean value) throws SQLException {
        isReadOnly = value;
    }

    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        queryTimeout = seconds;
    }

    public void setConcurrency(int concurrency) throws SQLException {
        rsConcur = concurrency;
    }

    public void setType(int type) throws SQLException {
        rsType = type;
    }

    public void clearParameters() throws SQLException {
        // Needed before reusing parameter positions, because the setters insert at a position
        // rather than replace what is already there.
        inputParams.removeAllElements();
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // A typed null is stored as the two-element array {null, sqlType}; the three-argument form
        // appends the type name as a third element.
        Object[] p = new Object[2];

        p[0] = null;
        p[1] = new Integer(sqlType);

        // Vector.add(index, element) inserts and shifts later entries, so parameters must be set
        // in ascending order from 1 without gaps: setting index 3 while one parameter exists
        // throws ArrayIndexOutOfBoundsException, and setting the same index twice leaves two
        // entries.
        inputParams.add(parameterIndex - 1, p);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName)
            throws SQLException {
        Object[] p = new Object[3];

        p[0] = null;
        p[1] = new Integer(sqlType);
        p[2] = typeName;

        inputParams.add(parameterIndex - 1, p);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Primitive values are boxed into their wrapper objects and stored at position index minus
        // one under the same ordering rule as every other setter.
        inputParams.add(parameterIndex - 1, new Boolean(x));
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        inputParams.add(parameterIndex - 1, new Byte(x));
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        inputParams.add(parameterIndex - 1, new Short(x));
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        inputParams.add(parameterIndex - 1, new Integer(x));
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        inputParams.add(parameterIndex - 1, new Long(x));
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        inputParams.add(parameterIndex - 1, new Float(x));
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        inputParams.add(parameterIndex - 1, new Double(x));
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x)
            throws SQLException {
        // Reference values are stored as given; a null passed here is stored as a plain null
        // element, unlike the {null, sqlType} array that setNull stores.
        inputParams.add(parameterIndex - 1, x);
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        inputParams.add(parameterIndex - 1, x);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        inputParams.add(parameterIndex - 1, x);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        inputParams.add(parameterIndex - 1, x);
    }

    public void setDate(int parameterIndex, Date x, Calendar cal)
            throws SQLException {
        // Calendar variants store {value, calendar}; setTime and setTimestamp use the same
        // two-element shape, so only the class of the first element tells the three apart.
        Object[] p = new Object[2];
        p[0] = x;
        p[1] = cal;

        inputParams.add(parameterIndex - 1, p);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        inputParams.add(parameterIndex - 1, x);
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
            throws SQLException {
        Object[] p = new Object[2];
        p[0] = x;
        p[1] = cal;

        inputParams.add(parameterIndex - 1, p);
    }

    public void setTimestamp(int parameterIndex, Timestamp x)
            throws SQLException {
        inputParams.add(parameterIndex - 1, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
            throws SQLException {
        Object[] p = new Object[2];
        p[0] = x;
        p[1] = cal;

        inputParams.add(parameterIndex - 1, p);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        // The stream is stored unread, together with its declared length; nothing here checks that
        // length against the stream. The third element is the only difference from the shape
        // setBinaryStream stores.
        Object[] p = new Object[3];

        p[0] = x;
        p[1] = new Integer(length);
        p[2] = new Integer(0); // ASCII stream marker

        inputParams.add(parameterIndex - 1, p);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        Object[] p = new Object[3];

        p[0] = x;
        p[1] = new Integer(length);
        p[2] = new Integer(1); // binary stream marker

        inputParams.add(parameterIndex - 1, p);
    }

    public void setArray(int i, Array x) throws SQLException {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setArray() not supported");
    }

    public void setBlob(int i, Blob x) throws SQLException {
        // Blob and Clob values are stored as given, with no copy of their content, under the same
        // positional insertion rule as the other setters.
        inputParams.add(i - 1, x);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length)
            throws SQLException {
        // Stored as {reader, length}, a two-element shape shared with the calendar setters and the
        // typed setObject, so the element classes distinguish them.
        Object[] p = new Object[2];

        p[0] = reader;
        p[1] = new Integer(length);

        inputParams.add(parameterIndex - 1, p);
    }

    public void setClob(int i, Clob x) throws SQLException {
        inputParams.add(i - 1, x);
    }

    public void setRef(int i, Ref x) throws SQLException {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setRef() not supported");
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        inputParams.add(parameterIndex - 1, x);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
            throws SQLException {
        // Stored as {value, targetSqlType}; the four-argument form appends the scale, giving
        // {value, targetSqlType, scale}.
        Object[] p = new Object[2];
        p[0] = x;
        p[1] = new Integer(targetSqlType);

        inputParams.add(parameterIndex - 1, p);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType,
            int scale) throws SQLException {
        Object[] p = new Object[3];
        p[0] = x;
        p[1] = new Integer(targetSqlType);
        p[2] = new Integer(scale);

        inputParams.add(parameterIndex - 1, p);
    }

    // Results Return Methods
    public int findColumn(String columnName) throws SQLException {
        // Linear, case-insensitive scan of metadata column names that returns the first 1-based
        // match; columns whose name is null are skipped and labels are not consulted. With
        // duplicate names, e.g. two columns called ID, the lower index is returned.
        int count = metaData.getColumnCount();

        for (int i = 1; i <= count; i++) {
            String cn = metaData.getColumnName(i);

            if (cn != null) {
                if (columnName.equalsIgnoreCase(cn)) {
                    return i;
                }
            }
        }

        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Column name not found");
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {

        // Only String values produce a stream, encoded with the platform default charset by
        // String.getBytes(); null and every other stored class return null, so only wasNull tells
        // SQL NULL apart from a non-String value.
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return null;
        } else if (obj instanceof String) {
            return new ByteArrayInputStream(((String) obj).getBytes());
        } else {
            return null;
        }
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
        // The result depends on the stored class. Double and Float go through a binary double and
        // are rounded half-up to the requested scale: a stored 2.675 is really 2.67499999…, so
        // scale 2 gives 2.67. An existing BigDecimal and a parsed String ignore the scale
        // argument.
        Object obj = getObject(columnIndex);
        BigDecimal bd = null;

        if (obj == null) {
            bd = null;
        } else if (obj instanceof Double) {
            bd = new BigDecimal(((Double) obj).doubleValue())
                    .setScale(scale, BigDecimal.ROUND_HALF_UP);
        } else if (obj instanceof Float) {
            bd = new BigDecimal(((Float) obj).doubleValue())
                    .setScale(scale, BigDecimal.ROUND_HALF_UP);
        } else if (obj instanceof BigDecimal) {
            bd = (BigDecimal) obj;
        } else if (obj instanceof Number) {
            // longValue drops any fraction, and the scale then places the decimal point instead of
            // rounding: Integer 1234 with scale 2 gives 12.34, Long 5 with scale 3 gives 0.005,
            // and with scale 0, as in the one-argument forms, 1234 stays 1234.
            bd = BigDecimal.valueOf(((Number) obj).longValue(), scale);
        } else if (obj instanceof String) {
            try {
                bd = new BigDecimal((String) obj);
            } catch (NumberFormatException e) {
                throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: "
                                + e.getMessage());
            }
        }

        // A stored class not matched above, such as Timestamp or byte[], leaves bd null and
        // returns null without throwing.
        return bd;
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
            throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName), 0);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return getBigDecimal(columnIndex, 0);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // Strings are encoded with the platform default charset; any other non-null value is cast
        // to byte[], so another stored class ends in ClassCastException rather than SQLException.
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return null;
        } else if (obj instanceof String) {
            return new ByteArrayInputStream(((String) obj).getBytes());
        } else {
            return new ByteArrayInputStream((byte[]) obj);
        }
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        // Conversion is chosen by the internal column type from metaData, and the stored object
        // must also have the class that type expects, otherwise SQLException. A null value returns
        // false with wasNull set, and a BIT column must hold a Boolean.
        Object obj = getObject(columnIndex);
        boolean b = false;

        if (obj != null) {
            // How the data is conveted depends on the type used for storage
            switch (((RowSetMetaDataImpl) metaData)
                    .getColumnInternalType(columnIndex)) {
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.INTEGER:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.SMALLINT:
            case Types.TINYINT:
                if (obj instanceof Number) {
                    // intValue truncates first, so a DOUBLE 0.5 reads false and 2.0 reads true; a
                    // BIGINT above the int range keeps only its low 32 bits, so 4294967296 reads
                    // false.
                    b = ((Number) obj).intValue() != 0;
                } else {
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid data type found");
                }

                break;

            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR: {
                if (obj instanceof String) {
                    String s = (String) obj;
                    // Appending guarantees that charAt(0) exists: an empty string becomes "n" and
                    // reads false. Only a first character of Y, y, T or t gives true, so "yes" and
                    // "True" are true while "1", " Y" and "on" are false.
                    s += "n"; // hack for empty strings
                    char ch = s.charAt(0);
                    b = (ch == 'Y') || (ch == 'y') || (ch == 't') || (ch == 'T');
                } else {
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid data type found");
                }
            }

                break;

            case Types.BIT:
                if (obj instanceof Boolean) {
                    b = ((Boolean) obj).booleanValue();
                } else {
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid data type found");
                }

                break;

            default:
                // DATE, TIMESTAMP, binary and every other internal type outside the cases above
                // cannot be read as a boolean.
                throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unable to convert column to boolean");
            }
        }

        return b;
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(int columnIndex) throws SQLException {
        // Narrows getLong's result to its low 8 bits: a stored 300 comes back as 44 and 200 as
        // -56.
        return (byte) getLong(columnIndex);
    }

    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        // Only a stored byte[] is returned. Every failure inside the try, including the
        // not-a-byte-array case and a bad cursor position reported by getObject, is rethrown as a
        // new SQLException built from the caught message.
        byte[] b = null;

        try {
            Object obj = getObject(columnIndex);

            if (obj == null) {
                b = null;
            } else if (obj instanceof byte[]) {
                b = (byte[]) obj;
            } else {
                throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unable to convert column "
                                + columnIndex
                                + " from "
                                + obj.getClass().getName()
                                + " to byte[]");
            }
        } catch (Exception ex) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: "
                            + ex.getMessage());
        }

        return b;
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Built on getString, so byte arrays arrive as their bytesToString text and Booleans as
        // "1" or "0".
        String col = getString(columnIndex);

        return (col == null) ? null : new StringReader(col);
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    public String getCursorName() throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getCursorName()");
    }

    public Date getDate(int columnIndex) throws SQLException {
        // Goes through getTimestamp, so only values stored as Timestamp convert; the Date is built
        // from the full millisecond value, so the time of day is carried along.
        java.util.Date original = getTimestamp(columnIndex);

        return (original != null) ? new Date(original.getTime()) : null;
    }

    public Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    public double getDouble(int columnIndex) throws SQLException {
        // Casts the stored object to the class expected for the internal column type: Long for
        // BIGINT, Integer for BIT and the small integer types, BigDecimal for DECIMAL and NUMERIC,
        // Double for DOUBLE and FLOAT, Float for REAL. A mismatched class becomes SQLException
        // through the ClassCastException handler; null returns 0.
        Object obj = getObject(columnIndex);
        double d = 0;

        if (obj == null) {
            d = 0;
        } else {
            try {
                // How the data is conveted depends on the type used for storage
                switch (((RowSetMetaDataImpl) metaData)
                        .getColumnInternalType(columnIndex)) {
                case Types.BIGINT:
                    d = ((Long) obj).doubleValue();

                    break;

                case Types.BIT:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    d = ((Integer) obj).doubleValue();

                    break;

                case Types.CHAR:
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                    try {
                        // Parses with Double's rules, which trim surrounding whitespace: " 1.5e3 "
                        // gives 1500.0 and "NaN" gives NaN, while "abc" becomes SQLException.
                        d = new Double((String) obj).doubleValue();
                    } catch (NumberFormatException e) {
                        throw new SQLException(
                                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: "
                                        + e.getMessage());
                    }

                    break;

                case Types.DECIMAL:
                case Types.NUMERIC:
                    d = ((BigDecimal) obj).doubleValue();

                    break;

                case Types.DOUBLE:
                case Types.FLOAT:
                    d = ((Double) obj).doubleValue();

                    break;

                case Types.REAL:
                    d = ((Float) obj).doubleValue();

                    break;

                default:
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown Data Type");
                }
            } catch (ClassCastException e) {
                throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + e.getMessage());
            }
        }

        return d;
    }

    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    public float getFloat(int columnIndex) throws SQLException {
        // Narrows the double result: values beyond float range become infinity and precision drops
        // to about seven significant digits.
        float f = (float) getDouble(columnIndex);

        return f;
    }

    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    public int getInt(int columnIndex) throws SQLException {
        // Casts getLong's result to its low 32 bits: a BIGINT 4294967297 reads as 1.
        int i = (int) getLong(columnIndex);

        return i;
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(int columnIndex) throws SQLException {
        // Conversion follows the internal column type, as in getDouble, but there is no
        // ClassCastException handler here, so a stored object of an unexpected class reaches the
        // caller as ClassCastException. A null value returns 0 with wasNull set.
        Object obj = getObject(columnIndex);
        long l = 0;

        if (obj == null) {
            l = 0;
        } else {
            // How the data is conveted depends on the type used for storage
            switch (((RowSetMetaDataImpl) metaData)
                    .getColumnInternalType(columnIndex)) {
            case Types.BIGINT:
                l = ((Long) obj).longValue();

                break;

            case Types.BIT:
                // BIT is read from the first byte of a byte[]: any non-zero first byte gives 1. An
                // empty array throws ArrayIndexOutOfBoundsException.
                byte b = ((byte[]) obj)[0];
                l = (b != 0) ? 1 : 0;

                break;

            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                try {
                    // Surrounding spaces are trimmed first, so " 42 " gives 42, but a decimal text
                    // such as "4.2" fails to parse and becomes SQLException.
                    l = new Long(((String) obj).trim()).longValue();
                } catch (NumberFormatException e) {
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: "
                                    + e.getMessage());
                }

                break;

            case Types.DECIMAL:
            case Types.NUMERIC:
                // Numbers truncate toward zero, e.g. 12.99 gives 12 and -12.99 gives -12; any
                // other object must print as a plain integer for Long.parseLong.
                if (obj instanceof Number) {
                    l = ((Number) obj).longValue();
                } else {
                    l = Long.parseLong(obj.toString());
                }

                break;

            case Types.FLOAT:
            case Types.REAL:
                // Either boxed floating type is accepted for FLOAT and REAL, and longValue
                // truncates: 3.9 gives 3 and -3.9 gives -3.
                if (obj instanceof Double) {
                    l = ((Double) obj).longValue();
                } else {
                    l = ((Float) obj).longValue();
                }

                break;

            case Types.DOUBLE:
                l = ((Double) obj).longValue();

                break;

            case Types.INTEGER:
            case Types.TINYINT:
                // INTEGER and TINYINT require an Integer, whereas SMALLINT below accepts any
                // Number, so a Short works for SMALLINT but not for TINYINT.
                l = ((Integer) obj).intValue();

                break;

            case Types.SMALLINT:
                l = ((Number) obj).longValue();

                break;

            default:
                throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown Data Type");
            }
        }

        return l;
    }

    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // Returns the rowset's own metadata object, not a copy; populate later installs a new
        // object, leaving previously returned references describing the old columns.
        return metaData;
    }

    public Object getObject(int columnIndex) throws SQLException {
        // Every data-returning typed getter reads through here, so the cursor check in
        // getCurrentRow and the wasNull flag apply to all of them; on the insert row the value
        // comes from the insert row.
        Object obj = getCurrentRow().getColumnObject(columnIndex);

        lastGetWasNull = (obj == null) ? true : false;

        return obj;
    }

    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    public short getShort(int columnIndex) throws SQLException {
        return (short) getLong(columnIndex);
    }

    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    /**
     * Lookup table indexed by a 4-bit value, 0 to 15, in bytesToString.
     */
    private static final byte[] asciiArray = { 0x30, 0x31, 0x32, 0x33, 0x34,
            0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };

    /**
     * Produces two characters per byte, high four bits first, each taken from asciiArray: a 3-byte
     * array gives a 6-character string and an empty array an empty string.
     */
    private static String bytesToString(byte[] buffer) {
        StringBuffer sb = new StringBuffer(2 * buffer.length);
        char nibble1, nibble2;
        byte octet;

        for (int i = 0; i < buffer.length; i++) {
            octet = buffer[i];
            nibble2 = (char) asciiArray[octet & 0x0F];
            // The byte is widened to int with sign extension before the unsigned shift and then
            // narrowed back; the following & 0x0F keeps only what were bits 4 to 7 of the
            // original, so a byte 0xF3 yields indexes 15 then 3.
            octet >>>= 4;
            nibble1 = (char) asciiArray[octet & 0x0F];
            sb.append(nibble1);
            sb.append(nibble2);
        }

        return new String(sb);
    }

    /**
     * Null stays null and Strings are returned unchanged, even a single space, because the String
     * branch comes first. Booleans become "1" or "0"; for other classes a toString of exactly one
     * space becomes the empty string, while longer blank results are kept.
     */
    private static String convertToString(Object obj) throws SQLException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        } else if (obj instanceof byte[]) {
            return bytesToString((byte[]) obj);
        } else if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? "1" : "0";
        } else {
            return obj.toString().equals(" ") ? "" : obj
                    .toString();
        }
    }

    public String getString(int columnIndex) throws SQLException {
        // Works for any stored class through convertToString; e.g. a BigDecimal prints through its
        // toString and a Timestamp in the JDBC escape form produced by Timestamp.toString.
        Object obj = getObject(columnIndex);
        String s = convertToString(obj);

        return s;
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public Time getTime(int columnIndex) throws SQLException {
        // Like getDate, built on getTimestamp, so only Timestamp values convert; the Time keeps
        // the date part of the milliseconds as well.
        java.util.Date original = getTimestamp(columnIndex);

        return (original != null) ? new Time(original.getTime()) : null;
    }

    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Only a stored Timestamp is accepted, with no conversion from Date or String. All
        // failures inside the try, including a bad cursor position, are rewrapped as a new
        // SQLException.
        try {
            Object obj = getObject(columnIndex);

            if (obj == null) {
                return null;
            } else if (obj instanceof Timestamp) {
                return (Timestamp) obj;
            } else {
                throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unable to convert column to Timestamp ");
            }
        } catch (Exception ex) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: "
                            + ex.getMessage());
        }
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // Writes each char of getString as two bytes, high byte first: "Ab" (0x0041, 0x0062)
        // becomes 00 41 00 62, so the stream is twice the string length.
        String col = getString(columnIndex);

        if (col == null) {
            return null;
        } else {
            int size = col.length();
            byte buffer[] = new byte[size * 2];

            for (int i = 0; i < size; i++) {
                char ch = col.charAt(i);

                buffer[2 * i] = (byte) (ch >> 8);
                buffer[2 * i + 1] = (byte) ch;
            }

            return new ByteArrayInputStream(buffer);
        }
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(findColumn(columnName));
    }

    public SQLWarning getWarnings() throws SQLException {
        // The warning and fetch-tuning methods below throw the unchecked
        // UnsupportedOperationException rather than SQLException.
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getWarnings()");
    }

    public void clearWarnings() {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: clearWarnings()");
    }

    /**
     * Does nothing.
     */
    public void close() throws SQLException {}

    public int getType() throws SQLException {
        return rsType;
    }

    public int getConcurrency() throws SQLException {
        return rsConcur;
    }

    public int getFetchSize() throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getFetchSize()");
    }

    public int getFetchDirection() throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getFetchDirection()");
    }

    public void setFetchDirection(int dir) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setFetchDirection()");
    }

    public Statement getStatement() throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getStatement()");
    }

    public void setFetchSize(int size) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setFetchSize()");
    }

    // To help with navigation
    public boolean next() throws SQLException {
        // Moves forward only while a later row exists; when it returns false the cursor is not
        // moved. A while (next()) loop from before the first row visits indexes 0 to rowCount-1;
        // with no rows, -1 < -1 is false and it returns false at once.
        if (currentRow < (rowCount - 1)) {
            ++currentRow;
            cursorMovedEvent();

            return true;
        } else {
            return false;
        }
    }

    public boolean previous() throws SQLException {
        // From index 0 or before the first row it returns false without moving; from the
        // after-last position, index rowCount, it moves to the last row.
        if (currentRow > 0) {
            --currentRow;
            cursorMovedEvent();

            return true;
        } else {
            return false;
        }
    }

    public boolean last() throws SQLException {
        // last and first throw on an empty rowset instead of returning false; whenever they
        // return, the result is true.
        if (rowCount > 0) {
            currentRow = rowCount - 1;
            cursorMovedEvent();

            return rowCount > 0;
        } else {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Rowcount is less than "
                            + "1. Cannot perform last() operation");
        }
    }

    public boolean first() throws SQLException {
        if (rowCount > 0) {
            currentRow = 0;
            cursorMovedEvent();

            return rowCount > 0;
        } else {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Rowcount is less than "
                            + "1. Cannot perform first() operation");
        }
    }

    public boolean absolute(int row) throws SQLException {
        // Positive row n addresses index n-1, and negative row counts back from the end at index
        // rowCount+row: with 5 rows, -1 gives index 4, -5 index 0, -6 before first, and 6 after
        // last. afterLast and beforeFirst fire their own event, so listeners then get two
        // cursorMoved events.
        if (row == 0) { // row starts at 1 not 0
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid operation: "
                            + "absolute.");
        }

        if (row > 0) {
            if (row > rowCount) {
                afterLast();
            } else {
                currentRow = row - 1; // currentRow starts at 0
            }
        } else {
            if ((rowCount + row) < 0) {
                beforeFirst();
            } else {
                currentRow = rowCount + row;
            }
        }

        cursorMovedEvent();

        return !isAfterLast() && !isBeforeFirst();
    }

    public boolean relative(int rows) throws SQLException {
        // Must start on a row. With 5 rows at index 3, relative(2) sets index 5, which is the
        // after-last value, and returns false, while relative(3) calls afterLast; from index 1,
        // relative(-2) goes before the first row. A zero move returns true and fires no event.
        if (rowCount < 1 || isBeforeFirst() || isAfterLast()) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid operation: "
                            + "relative");
        }

        if (rows == 0) {
            return true;
        }

        if (rows > 0) {
            if ((currentRow + rows) > rowCount) {
                afterLast();
            } else {
                currentRow += rows;
            }
        } else {
            if ((currentRow + rows) < 0) {
                beforeFirst();
            } else {
                currentRow += rows;
            }
        }

        cursorMovedEvent();

        return !isAfterLast() && !isBeforeFirst();
    }

    public void beforeFirst() throws SQLException {
        currentRow = -1;
        cursorMovedEvent();
    }

    public void afterLast() throws SQLException {
        // Uses rowCount at call time; if insertRow then runs from here, the new row is appended at
        // that same index, so the cursor ends up addressing the new row.
        currentRow = rowCount;
        cursorMovedEvent();
    }

    public int getRowCount() throws SQLException {
        // Counts every cached row, including rows flagged by deleteRow.
        return rowCount;
    }

    public int getRow() {
        // Returns the 1-based row number, so the first row is 1 and before-first is 0.
        int rowNum = currentRow + 1;

        // After the last row currentRow equals rowCount, so this returns rowCount+1, e.g. 6 for 5
        // rows.
        return rowNum;
    }

    /**
     * Shared row accessor for getters, updates and row-state methods. On the insert row it returns
     * insertRow without a range check, which is null if moveToInsertRow found no columns;
     * otherwise the index is checked against rows.size(), so before first, after last and empty
     * rowsets give SQLException.
     */
    private BaseRow getCurrentRow() throws SQLException {
        if (!isUpdate) {
            return insertRow;
        }

        if (currentRow < 0 || currentRow >= rows.size()) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not on a "
                            + "valid row - " + currentRow);
        }

        return (Row) rows.elementAt(currentRow);
    }

    // To determine where we are in the resultset
    public boolean isBeforeFirst() throws SQLException {
        // Position tests compare the cursor with the sentinels only and ignore row flags, so a row
        // marked deleted can still be first or last.
        return currentRow == -1;
    }

    public boolean isAfterLast() throws SQLException {
        return currentRow == rowCount;
    }

    public boolean isFirst() throws SQLException {
        return currentRow == 0;
    }

    public boolean isLast() throws SQLException {
        return currentRow == (rowCount - 1);
    }

    // For Insert row functionality
    public void moveToInsertRow() throws SQLException {
        // The insert row is built once with the column count at that moment and then reused; the
        // cached cursor index is left untouched, which is the position moveToCurrentRow returns
        // to.
        if (insertRow == null) {
            int ccount = metaData.getColumnCount();

            if (ccount > 0) {
                insertRow = new InsertRow(ccount);
            }
        }

        isUpdate = false;
    }

    public void moveToCurrentRow() throws SQLException {
        // Only flips the flag; the cursor index never changed while on the insert row, so the same
        // cached row is current again.
        isUpdate = true;
    }

    // For Update row functionality
    public void refreshRow() throws SQLException {
        // Calls the same clearUpdated as cancelRowUpdates and clearRowUpdated; no data source is
        // contacted and no event is fired.
        Row r = (Row) getCurrentRow();

        r.clearUpdated();
    }

    public void insertRow() throws SQLException {
        if (isUpdate) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Must call moveToInsertRow() "
                            + "before calling insertRow()");
        }

        // The insert row judges, against the metadata, whether it may be inserted; a refusal gives
        // SQLException and leaves rows and rowCount unchanged.
        if (!insertRow.isOkayToInsert(metaData)) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Insert row failed");
        }

        // Copy the data from the InsertRow to a new Row
        Row r = new Row(metaData.getColumnCount(), insertRow.getOriginalRow());
        // This flag is what rowInserted reports for the new row.
        r.setInserted();

        // Determine where to insert the new row
        int rnum = rowCount; // Insert at end

        // On a valid row the new row goes in at the cursor index, pushing the current row and
        // later ones down: with 3 rows and the cursor on index 1, the new row becomes index 1, old
        // rows 1 and 2 move to 2 and 3, and rowCount becomes 4. The cursor index stays 1,
        // addressing the new row; before first or after last, the row is appended.
        if ((currentRow < rowCount) && (currentRow >= 0)) {
            rnum = currentRow; // Insert here
        }

        rows.add(rnum, r);
        ++rowCount;

        rowChangedEvent();
    }

    public void updateRow() throws SQLException {
        // Marks the current row updated and fires rowChanged; the column values were already
        // passed to setColumnObject by the update methods, so this call only sets the flag and
        // notifies.
        if (!isUpdate) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: UpdateRow called "
                            + "while on insert row, call moveToCurrentRow() first");
        }

        Row r = (Row) getCurrentRow();

        r.setUpdated();
        rowChangedEvent();
    }

    public void cancelRowUpdates() throws SQLException {
        // cancelRowUpdates, clearRowUpdated and refreshRow all end in clearUpdated, and unlike
        // updateRow and deleteRow they fire no rowChanged event.
        Row r = (Row) getCurrentRow();

        r.clearUpdated();
    }

    public void clearRowUpdated() throws SQLException {
        Row r = (Row) getCurrentRow();

        r.clearUpdated();
    }

    public boolean rowUpdated() throws SQLException {
        // rowUpdated, rowInserted and rowDeleted refuse the insert row, then read the matching
        // flag of the cached row under the cursor.
        if (!isUpdate) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid "
                            + "Operation on insert row");
        }

        Row r = (Row) getCurrentRow();

        return r.getUpdated();
    }

    public boolean rowInserted() throws SQLException {
        if (!isUpdate) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid "
                            + "Operation on insert row");
        }

        Row r = (Row) getCurrentRow();

        return r.getInserted();
    }

    public boolean rowDeleted() throws SQLException {
        if (!isUpdate) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid "
                            + "Operation on insert row");
        }

        Row r = (Row) getCurrentRow();

        return r.getDeleted();
    }

    public void deleteRow() throws SQLException {
        // Only flags the row: it stays in rows, rowCount is unchanged, and navigation still visits
        // it. rowChanged is fired after the flag is set.
        Row r = (Row) getCurrentRow();

        r.setDeleted();
        rowChangedEvent();
    }

    // Update column methods
    public void updateAsciiStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        // The update methods that store values follow this pattern: the value goes to the row
        // getCurrentRow selects, and isUpdate is true for a cached row and false for the insert
        // row. The length argument is not used; the stream object itself is stored.
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, x, isUpdate);
    }

    public void updateAsciiStream(String columnName, InputStream x, int length)
            throws SQLException {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x)
            throws SQLException {
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, x, isUpdate);
    }

    public void updateBigDecimal(String columnName, BigDecimal x)
            throws SQLException {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length)
            throws SQLException {}

    public void updateBinaryStream(String columnName, InputStream x, int length)
            throws SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        // Primitives are boxed before storing; getBoolean on a BIT column reads such a Boolean
        // back.
        Boolean b = new Boolean(x);
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, b, isUpdate);
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        Byte b = new Byte(x);
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, b, isUpdate);
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        updateByte(findColumn(columnName), x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, x, isUpdate);
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        updateBytes(findColumn(columnName), x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length)
            throws SQLException {}

    public void updateCharacterStream(String columnName, Reader reader,
            int length) throws SQLException {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, x, isUpdate);
    }

    public void updateDate(String columnName, Date x) throws SQLException {
        updateDate(findColumn(columnName), x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        Double d = new Double(x);
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, d, isUpdate);
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        updateDouble(findColumn(columnName), x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        Float f = new Float(x);
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, f, isUpdate);
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        updateFloat(findColumn(columnName), x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        Integer i = new Integer(x);
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, i, isUpdate);
    }

    public void updateInt(String columnName, int x) throws SQLException {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        Long l = new Long(x);
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, l, isUpdate);
    }

    public void updateLong(String columnName, long x) throws SQLException {
        updateLong(findColumn(columnName), x);
    }

    public void updateNull(int columnIndex) throws SQLException {}

    public void updateNull(String columnName) throws SQLException {
        updateNull(findColumn(columnName));
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, x, isUpdate);
    }

    public void updateObject(int columnIndex, Object x, int scale)
            throws SQLException {
        updateObject(columnIndex, x); // Ignore scale
    }

    public void updateObject(String columnName, Object x) throws SQLException {
        updateObject(findColumn(columnName), x);
    }

    public void updateObject(String columnName, Object x, int scale)
            throws SQLException {
        updateObject(findColumn(columnName), x, scale);
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        Short s = new Short(x);
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, s, isUpdate);
    }

    public void updateShort(String columnName, short x) throws SQLException {
        updateShort(findColumn(columnName), x);
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, x, isUpdate);
    }

    public void updateString(String columnName, String x) throws SQLException {
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, x, isUpdate);
    }

    public void updateTime(String columnName, Time x) throws SQLException {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x)
            throws SQLException {
        BaseRow r = getCurrentRow();

        r.setColumnObject(columnIndex, x, isUpdate);
    }

    /**
     * Reflects only the latest getObject call, including those made inside typed getters; it is
     * false before any read.
     */
    public boolean wasNull() throws SQLException {
        return lastGetWasNull;
    }

    public void updateTimestamp(String columnName, Timestamp x)
            throws SQLException {
        updateTimestamp(findColumn(columnName), x);
    }

    // Unsupported JDBC 2.0 methods
    public Array getArray(int i) throws SQLException {
        // The Array, Blob, Clob, Ref and Calendar getters throw the unchecked
        // UnsupportedOperationException, while the matching update methods below throw
        // SQLException.
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getArray()");
    }

    public Array getArray(String colName) throws SQLException {
        return getArray(findColumn(colName));
    }

    public Blob getBlob(int i) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getBlob()");
    }

    public Blob getBlob(String colName) throws SQLException {
        return getBlob(findColumn(colName));
    }

    public Clob getClob(int i) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getClob()");
    }

    public Clob getClob(String colName) throws SQLException {
        return getClob(findColumn(colName));
    }

    public Object getObject(int i, Map map) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getObject(int i, Map map)");
    }

    public Date getDate(int i, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getDate(int i, Calendar cal)");
    }

    public Date getDate(String colName, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getDate(String columnName, Calendar cal)");
    }

    public Time getTime(int i, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTime(int i, Calendar cal)");
    }

    public Time getTime(String colName, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTime(String columnName, Calendar cal)");
    }

    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTimestamp(int i, Calendar cal)");
    }

    public Timestamp getTimestamp(String colName, Calendar cal)
            throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTimestamp(String columnName, Calendar cal)");
    }

    public Object getObject(String i, Map map) throws SQLException {
        // The name is resolved first, so an unknown column gives SQLException from findColumn
        // before the unsupported error is reached.
        return getObject(findColumn(i), map);
    }

    public Ref getRef(int i) throws SQLException {
        throw new UnsupportedOperationException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getRef()");
    }

    public Ref getRef(String colName) throws SQLException {
        return getRef(findColumn(colName));
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateRef() not supported");
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateRef() not supported");
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateClob() not supported");
    }

    public void updateClob(String columnName, Clob x) throws SQLException {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateClob() not supported");
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBlob() not supported");
    }

    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBlob() not supported");
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {

        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateArray() not supported");
    }

    public void updateArray(String columnName, Array x) throws SQLException {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateArray() not supported");
    }

    public URL getURL(int columnIndex) throws SQLException
            {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getURL() not supported");
    }

    public URL getURL(String columnName) throws SQLException
            {
        throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getURL() not supported");
    }

    // Implementation specific for CachedRowSet
    public Connection connect() throws SQLException {
        // A stored connection is returned untouched. Otherwise both credentials are required, url
        // through DriverManager is preferred over a JNDI DataSource named by dataSourceName, and
        // the new connection is returned without being stored, so each such call opens another
        // connection that the caller has to close.
        Connection conn = this.connection;

        if (conn != null) {
            return connection;
        } else {
            // a username is required to connect
            if (username == null) {
                throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Please set a user name");
            }

            if (password == null) {
                throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Please set a password");
            }

            if (url != null) {
                conn = DriverManager.getConnection(url, username, password);
            } else if (dataSourceName != null) {
                // try the JNDI method
                try {
                    InitialContext ic = new InitialContext();
                    // A name that resolves to something other than a DataSource fails with
                    // ClassCastException; only NamingException is turned into SQLException.
                    DataSource ds = (DataSource) ic.lookup(dataSourceName);

                    conn = ds.getConnection(username, password);
                } catch (NamingException e) {
                    throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unable to connect. "
                                    + e.getMessage());
                }
            } else {
                throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Please set a URL or "
                                + "Data Source Name");
            }
        }

        // Reached only for a newly opened connection, since a stored one was returned above; the
        // isolation and read-only settings in force at this call are the ones applied.
        conn.setTransactionIsolation(transactionIsolationLevel);
        conn.setReadOnly(isReadOnly);

        return conn;
    }

    public void acceptChanges() throws SQLException {
        // The cursor index is saved before and restored after writeData, because the writer
        // receives this rowset and can move its cursor; the insert-row check comes first, so the
        // writer is never called while the insert row is current.
        int original = currentRow;

        if (!isUpdate) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform this operation "
                            + "while on insert row, call moveToCurrentRow() first");
        }

        boolean writeSuccess = writer.writeData(this);

        currentRow = original;

        if (writeSuccess) {
            throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot perform AcceptChanges");
        }
    }

    // Implementation specific for CachedRowSet
    public void setTableName(String name) {
        tableName = name;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Clears existing rows and repopulates with the data in ResultSet.
     */
    public void populate(ResultSet rs) throws SQLException {
        // Old rows and the cursor are discarded before reading, so if the source throws midway the
        // rowset keeps only the rows read so far together with the old metadata.
        rows.removeAllElements();
        currentRow = -1;

        ResultSetMetaData md = rs.getMetaData();
        int colCount = md.getColumnCount();

        rowCount = 0;

        // The source is read forward to its end and not closed here. Each value is copied through
        // getObject with 1-based indexes into a new Row, passing false as the last argument, the
        // same value the update methods pass on the insert row.
        while (rs.next()) {
            ++rowCount;

            Row row = new Row(colCount);

            for (int i = 0; i < colCount; i++) {
                row.setColumnObject(i + 1, rs.getObject(i + 1), false);
            }

            rows.addElement(row);
        }

        // Metadata is rebuilt after the rows, so rowSetChanged fires only once both are in place.
        populateMetaData(md, colCount);
        rowSetChangedEvent();
    }

    protected void populateMetaData(ResultSetMetaData md, int colCount)
            throws SQLException {

        // A fresh object is created, so anyone holding the previous metadata from getMetaData or a
        // getOriginal copy keeps the old column description.
        metaData = new RowSetMetaDataImpl();

        metaData.setColumnCount(colCount);

        for (int i = 1; i <= colCount; i++) {
            metaData.setCatalogName(i, md.getCatalogName(i));
            metaData.setSchemaName(i, md.getSchemaName(i));
            metaData.setTableName(i, md.getTableName(i));
            metaData.setColumnName(i, md.getColumnName(i));

            // The internal type recorded here is what getBoolean, getDouble and getLong switch on.
            // Other drivers' metadata gives its JDBC type.
            if( md instanceof RowSetMetaDataImpl ) {               
                metaData.setColumnType(i,
                        ((RowSetMetaDataImpl)md).getColumnInternalType(i));            
            } else if( md instanceof ColumnMetaData ) {
                metaData.setColumnType(i,
                        ((ColumnMetaData)md).getInternalType(i));                
            } else {
                // For other drivers the standard JDBC type becomes the internal type, so the casts
                // in getBoolean, getDouble and getLong must match the classes that driver's
                // getObject returned.
                metaData.setColumnType(i, md.getColumnType(i));
            }
            metaData.setColumnTypeName(i, md.getColumnTypeName(i));
            metaData.setColumnDisplaySize(i, md.getColumnDisplaySize(i));
            metaData.setColumnLabel(i, md.getColumnLabel(i));
            metaData.setAutoIncrement(i, md.isAutoIncrement(i));
            metaData.setCaseSensitive(i, md.isCaseSensitive(i));
            metaData.setCurrency(i, md.isCurrency(i));
            metaData.setNullable(i, md.isNullable(i));
            metaData.setSigned(i, md.isSigned(i));
            metaData.setSearchable(i, md.isSearchable(i));
            metaData.setPrecision(i, md.getPrecision(i));
            metaData.setScale(i, md.getScale(i));
        }
    }

    // Private methods for firing RowSetEvents
    private void cursorMovedEvent() {
        // Listeners are called synchronously in registration order with the shared event; an
        // exception from one skips the rest and propagates out of the navigation call, after the
        // cursor has already moved.
        for (int i = 0; i < listeners.size(); i++) {
            RowSetListener listener = (RowSetListener) listeners.elementAt(i);

            listener.cursorMoved(event);
        }
    }

    private void rowChangedEvent() {
        for (int i = 0; i < listeners.size(); i++) {
            RowSetListener listener = (RowSetListener) listeners.elementAt(i);

            listener.rowChanged(event);
        }
    }

    /**
     * Being protected, it can be called by subclasses as well; execute and populate call it after
     * their data is in place.
     */
    protected void rowSetChangedEvent() {
        for (int i = 0; i < listeners.size(); i++) {
            RowSetListener listener = (RowSetListener) listeners.elementAt(i);

            listener.rowSetChanged(event);
        }
    }

  // JDBC 4 members
  public int getHoldability() throws java.sql.SQLException { return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  /**
   * getHoldability reports a fixed value, since the rows live in memory. The JDBC 4 stream,
   * national-character, RowId, SQLXML and typed getObject methods throw
   * SQLFeatureNotSupportedException, a checked SQLException subtype, unlike the older unsupported
   * methods that throw UnsupportedOperationException.
   */
  public java.io.Reader getNCharacterStream(String columnLabel) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNCharacterStream() not supported"); }
  public java.io.Reader getNCharacterStream(int columnIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNCharacterStream() not supported"); }
  public java.sql.NClob getNClob(String columnLabel) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNClob() not supported"); }
  public java.sql.NClob getNClob(int columnIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNClob() not supported"); }
  public String getNString(String columnLabel) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNString() not supported"); }
  public String getNString(int columnIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getNString() not supported"); }
  public <T> T getObject(String columnLabel, Class<T> type) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getObject() not supported"); }
  public <T> T getObject(int columnIndex, Class<T> type) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getObject() not supported"); }
  public java.sql.RowId getRowId(String columnLabel) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getRowId() not supported"); }
  public java.sql.RowId getRowId(int columnIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getRowId() not supported"); }
  public java.sql.SQLXML getSQLXML(String columnLabel) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getSQLXML() not supported"); }
  public java.sql.SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getSQLXML() not supported"); }
  /**
   * Always false, consistent with close doing nothing, so the rowset stays usable after close.
   */
  public boolean isClosed() throws java.sql.SQLException { return false; }
  /**
   * isWrapperFor and unwrap only recognise types this object itself implements, with no wrapped
   * delegate: unwrap(RowSet.class) returns this, while unwrap(Connection.class) throws
   * SQLException.
   */
  public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException { return iface.isInstance(this); }
  /**
   * Named parameters are not supported at all, and the index-based stream setters without a length
   * throw as well; only the int-length index forms earlier store a stream.
   */
  public void setAsciiStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setAsciiStream() not supported"); }
  public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setAsciiStream() not supported"); }
  public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setAsciiStream() not supported"); }
  public void setBigDecimal(String parameterName, java.math.BigDecimal x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBigDecimal() not supported"); }
  public void setBinaryStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBinaryStream() not supported"); }
  public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBinaryStream() not supported"); }
  public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBinaryStream() not supported"); }
  public void setBlob(String parameterName, java.sql.Blob x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setBlob(String parameterName, java.io.InputStream inputStream) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setBlob(String parameterName, java.io.InputStream inputStream, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setBlob(int parameterIndex, java.io.InputStream inputStream) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setBlob(int parameterIndex, java.io.InputStream inputStream, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBlob() not supported"); }
  public void setBoolean(String parameterName, boolean x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBoolean() not supported"); }
  public void setByte(String parameterName, byte x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setByte() not supported"); }
  public void setBytes(String parameterName, byte[] x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setBytes() not supported"); }
  public void setCharacterStream(String parameterName, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setCharacterStream() not supported"); }
  public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setCharacterStream() not supported"); }
  public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setCharacterStream() not supported"); }
  public void setClob(String parameterName, java.sql.Clob x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setClob(String parameterName, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setClob(String parameterName, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setClob(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setClob(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setClob() not supported"); }
  public void setDate(String parameterName, java.sql.Date x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setDate() not supported"); }
  public void setDate(String parameterName, java.sql.Date x, java.util.Calendar cal) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setDate() not supported"); }
  public void setDouble(String parameterName, double x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setDouble() not supported"); }
  public void setFloat(String parameterName, float x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setFloat() not supported"); }
  public void setInt(String parameterName, int x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setInt() not supported"); }
  public void setLong(String parameterName, long x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setLong() not supported"); }
  public void setNCharacterStream(String parameterName, java.io.Reader value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNCharacterStream() not supported"); }
  public void setNCharacterStream(String parameterName, java.io.Reader value, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNCharacterStream() not supported"); }
  public void setNCharacterStream(int parameterIndex, java.io.Reader value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNCharacterStream() not supported"); }
  public void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNCharacterStream() not supported"); }
  public void setNClob(String parameterName, java.sql.NClob value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNClob(String parameterName, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNClob(String parameterName, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNClob(int parameterIndex, java.sql.NClob value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNClob(int parameterIndex, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNClob(int parameterIndex, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNClob() not supported"); }
  public void setNString(String parameterName, String value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNString() not supported"); }
  public void setNString(int parameterIndex, String value) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNString() not supported"); }
  public void setNull(String parameterName, int sqlType) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNull() not supported"); }
  public void setNull(String parameterName, int sqlType, String typeName) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setNull() not supported"); }
  public void setObject(String parameterName, Object x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setObject() not supported"); }
  public void setObject(String parameterName, Object x, int targetSqlType) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setObject() not supported"); }
  public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setObject() not supported"); }
  public void setRowId(String parameterName, java.sql.RowId x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setRowId() not supported"); }
  public void setRowId(int parameterIndex, java.sql.RowId x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setRowId() not supported"); }
  public void setSQLXML(String parameterName, java.sql.SQLXML xmlObject) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setSQLXML() not supported"); }
  public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setSQLXML() not supported"); }
  public void setShort(String parameterName, short x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setShort() not supported"); }
  public void setString(String parameterName, String x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setString() not supported"); }
  public void setTime(String parameterName, java.sql.Time x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setTime() not supported"); }
  public void setTime(String parameterName, java.sql.Time x, java.util.Calendar cal) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setTime() not supported"); }
  public void setTimestamp(String parameterName, java.sql.Timestamp x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setTimestamp() not supported"); }
  public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar cal) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setTimestamp() not supported"); }
  /**
   * setURL is refused even by index, while setObject stores any object, URLs included, under the
   * positional rule.
   */
  public void setURL(int parameterIndex, java.net.URL x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: setURL() not supported"); }
  public <T> T unwrap(Class<T> iface) throws java.sql.SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new java.sql.SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a wrapper for " + iface.getName()); }
  /**
   * The JDBC 4 update overloads without a length or with a long length all throw; among stream
   * updates only the int-length updateAsciiStream forms store anything.
   */
  public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateAsciiStream() not supported"); }
  public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateAsciiStream() not supported"); }
  public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateAsciiStream() not supported"); }
  public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateAsciiStream() not supported"); }
  public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBinaryStream() not supported"); }
  public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBinaryStream() not supported"); }
  public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBinaryStream() not supported"); }
  public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBinaryStream() not supported"); }
  public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBlob() not supported"); }
  public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBlob() not supported"); }
  public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBlob() not supported"); }
  public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateBlob() not supported"); }
  public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateCharacterStream() not supported"); }
  public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateCharacterStream() not supported"); }
  public void updateCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateCharacterStream() not supported"); }
  public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateCharacterStream() not supported"); }
  public void updateClob(String columnLabel, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateClob() not supported"); }
  public void updateClob(String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateClob() not supported"); }
  public void updateClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateClob() not supported"); }
  public void updateClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateClob() not supported"); }
  public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNCharacterStream() not supported"); }
  public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNCharacterStream() not supported"); }
  public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNCharacterStream() not supported"); }
  public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNCharacterStream() not supported"); }
  public void updateNClob(String columnLabel, java.sql.NClob nClob) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNClob() not supported"); }
  public void updateNClob(String columnLabel, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNClob() not supported"); }
  public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNClob() not supported"); }
  public void updateNClob(int columnIndex, java.sql.NClob nClob) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNClob() not supported"); }
  public void updateNClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNClob() not supported"); }
  public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNClob() not supported"); }
  public void updateNString(String columnLabel, String nString) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNString() not supported"); }
  public void updateNString(int columnIndex, String nString) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateNString() not supported"); }
  public void updateRowId(String columnLabel, java.sql.RowId x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateRowId() not supported"); }
  public void updateRowId(int columnIndex, java.sql.RowId x) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateRowId() not supported"); }
  public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateSQLXML() not supported"); }
  public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws java.sql.SQLException { throw new java.sql.SQLFeatureNotSupportedException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateSQLXML() not supported"); }
}
