/*
 * Implements a JDBC ResultSet over rows that arrive as raw column bytes, decoding each cell on
 * demand and, when a server cursor handle is set, moving through the data by sending cursor fetch,
 * update, insert, delete and close requests on the connection. Cells are held in one flat Vector,
 * row-major, and getObject finds a cell from rowIndex and the column count, decodes it by its
 * internal type code in decodeValue, and the typed getters convert that object with the static to*
 * helpers. With cursorHandle zero, navigation only moves rowIndex across the rows already held;
 * otherwise fetchAtPosition caches a block of fetchSize rows and tracks an absolute
 * cursorPosition, while fetchFirstBlock fetches single rows for SERVER_CURSOR_TYPE. Update methods
 * stage encoded parameter bytes per column until insertRow or updateRow writes them into one
 * request, and every request is assembled by buildCursorRequest in one shared buffer, so a request
 * must be sent before the next one is built.
 */
package com.seldabex.jturbo.driver;

import com.seldabex.jturbo.tds.TdsLink;
import com.seldabex.jturbo.tds.TdsConstants;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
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
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds one result's cells plus the cursor bookkeeping; nothing here decodes eagerly, so the cost
 * of conversion is paid per getter call, and a cell read twice is decoded twice.
 */
public class TdsResultSet implements ResultSet {

    /**
     * Compared with the statement's resultSetType; when equal, navigation fetches one row per
     * request through fetchFirstBlock, and getRow and the isBeforeFirst, isAfterLast, isFirst and
     * isLast checks return fixed answers because that path never sets cursorPosition.
     */
    public static final int SERVER_CURSOR_TYPE = 1006;
    public static final int CONCUR_PESSIMISTIC = 1009;
    public static final int CONCUR_OPTIMISTIC = 1010;

    /**
     * Fetch type codes sent as the first integer parameter of each sp_cursorfetch request built
     * here; FETCH_REFRESH is turned into FETCH_ABSOLUTE inside fetchAtPosition after its cache
     * check is skipped.
     */
    private static final int FETCH_FIRST = 1;
    private static final int FETCH_NEXT = 2;
    private static final int FETCH_PREVIOUS = 4;
    private static final int FETCH_LAST = 8;
    private static final int FETCH_ABSOLUTE = 16;
    private static final int FETCH_RELATIVE = 32;
    private static final int FETCH_REFRESH = 128;

    /**
     * Zero means no server cursor: navigation then works only on the rows already held, and
     * insertRow, updateRow and deleteRow refuse; any other value is written as the handle
     * parameter of every cursor request, twice in fetch requests.
     */
    private int cursorHandle = 0;
    /**
     * Row count asked for per block by fetchAtPosition and also the distance it steps back when
     * moving before the cached block; setFetchSize ignores zero and rejects negatives, so through
     * that setter it stays at least one.
     */
    private int fetchSize = 100;
    private int fetchDirection = ResultSet.FETCH_FORWARD;
    /**
     * Replaced wholesale after each cursor fetch by the reply's metadata, so a reference taken
     * before a fetch may describe an older block; close sets it to null.
     */
    public ColumnMetaData metaData = null;
    /**
     * Flat row-major list with one byte[] per column per row, a null element meaning SQL NULL;
     * with 3 columns, rowIndex 2 and column 1 read element 3*2+1-1 = 6, and the row count is
     * always size divided by the column count.
     */
    public Vector rows;
    private String cursorName;
    /**
     * close marks this link as no longer in use whether or not closing the server cursor
     * succeeded.
     */
    private TdsLink tdsConnection = null;
    private TdsStatement statement = null;
    private SQLWarning warnings = null;
    /**
     * Set by getObject and by the decode branches for the latest read and returned by wasNull;
     * getTimestamp and getBytes overwrite it from their own null tests afterwards.
     */
    private boolean lastWasNull = false;
    private boolean closed = false;
    private JTurboConnection connection;
    /**
     * Staged changes for the next insertRow or updateRow: a flag per zero-based column, allocated
     * on the first staging call with the column count of that moment and set to null after a send
     * or by cancelRowUpdates, which makes the next staging allocate both arrays again.
     */
    private boolean[] updatedColumns;
    /**
     * Encoded parameter bytes per zero-based column, read only where the matching flag in
     * updatedColumns is true.
     */
    private byte[][] updatedValues;
    /**
     * Zero-based row within the held rows: -1 is before the first row and a value equal to the
     * held row count is after the last; for cursor results it is cursorPosition minus firstRow,
     * the offset into the current block.
     */
    private int rowIndex = -1;
    /**
     * Total rows reported by the latest cursor fetch, taken from its fourth return value, or -1
     * while unknown; fetchAtPosition answers positions above it as after-last without a request.
     */
    private int rowCount;
    /**
     * Absolute one-based number of the first row in the cached block, from the third return value
     * of the latest fetch; subtracting it from a requested position tells fetchAtPosition whether
     * that row is already held.
     */
    private int firstRow;
    /**
     * Absolute one-based cursor position for non-server cursors: 0 is before-first, -1 is
     * after-last, otherwise the row number that getRow reports.
     */
    private int cursorPosition;
    // Bytes written after the row parameter of an sp_cursor update or insert request.
    static final byte[] cursorTail =
        {0x00, 0x00, 0x27, 0x01, 0x01, 0x20};

    /**
     * Upper-case hex digits indexed by a nibble value 0 to 15; bytesToHex turns the byte 0xAF into
     * "AF" through two lookups in this table.
     */
    static final byte[] HEX_DIGITS = {(byte) '0', (byte) '1', (byte) '2',
        (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C',
        (byte) 'D', (byte) 'E', (byte) 'F'};

    /**
     * Starts with no rows, rowIndex -1 and rowCount -1. cursorHandle is still zero when this runs,
     * so the new metadata is always marked as having no hidden column; setCursorHandle changes
     * that mark later when a handle is assigned.
     */
    public TdsResultSet(TdsLink tdsConnection, TdsStatement statement,
        JTurboConnection connection, Vector resultsVector,
        ColumnMetaData metaData) throws SQLException {

        this.tdsConnection = tdsConnection;
        this.statement = statement;
        this.rows = new Vector();
        this.rowIndex = -1;
        this.rowCount = -1;
        this.metaData = new ColumnMetaData();
        if (cursorHandle == 0)
            this.metaData.setHasHiddenColumn(false);
        else
            this.metaData.setHasHiddenColumn(true);
        this.connection = connection;
    }


    /**
     * Fetches the block that begins at row 1 with an absolute fetch so the cache holds the start
     * of the result, then parks the position before the first row; a following next() asks for
     * position 1 and is answered from that cached block.
     */
    public void resetCursor()
        throws SQLException {

        fetchAtPosition(1, FETCH_ABSOLUTE);
        // The cursor is now positioned before the first row.
        cursorPosition = 0;
        rowIndex = -1;
    }

    public int getCursorHandle() {
        return cursorHandle;
    }

    /**
     * Keeps the metadata's hidden-column mark in step with the handle: a nonzero handle sets it
     * and zero clears it; with no metadata only the handle is stored and getMetaData applies the
     * mark when it builds one.
     */
    public void setCursorHandle(int cursorHandle) {
        this.cursorHandle = cursorHandle;
        if (metaData != null) {
            if (this.cursorHandle == 0)
                metaData.setHasHiddenColumn(false);
            else
                metaData.setHasHiddenColumn(true);
        }
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setCursorName(String cursorName) {
        this.cursorName = cursorName;
    }


    /**
     * Writes two upper-case digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF" and an
     * empty array an empty string. The low nibble is looked up first but appended second, and the
     * shifted value is masked with 0x0F so the sign bits of negative bytes never reach the table
     * index.
     */
    static String bytesToHex(byte[] bytes) {
        StringBuffer s = new StringBuffer(2 * bytes.length);
        char hexValue;
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0x0F;
            hexValue = (char) HEX_DIGITS[v];
            v = (byte) (bytes[j] >>> 4) & 0x0F;
            s.append((char) HEX_DIGITS[v]);
            s.append(hexValue);
        }
        return new String(s);
    }

    public void clearWarnings()
        throws SQLException {

        warnings = null;
    }

    /**
     * Closes the server cursor when one is open, picking the procedure bytes by connection.sql70,
     * then clears local state however the request went. A failure is held in t and rethrown only
     * after closed is set, rows, metaData and statement are dropped and the link is marked not in
     * use, so a failed close still leaves this object closed.
     */
    public void close()
        throws SQLException {

        Throwable t = null;
        try {
            if (cursorHandle != 0) {
                if (connection.sql70) {
                    ByteArrayOutputStream buffer =
                        buildCursorRequest(JTurboConnection.SP_CURSORCLOSE_70, 0);
                    executeCursorRequest(buffer, "sp_cursorclose");
                }
                else {
                    ByteArrayOutputStream buffer =
                        buildCursorRequest(JTurboConnection.SP_CURSORCLOSE, 0);
                    executeCursorRequest(buffer, "sp_cursorclose");
                }
                // Cleared only after the close request returns; when the request throws, the
                // handle keeps its old value.
                cursorHandle = 0;
            }
        }
        catch (Exception e) {
            t = e;
        }
        this.closed = true;
        this.rows = null;
        this.metaData = null;
        this.statement = null;
        tdsConnection.inUse = false;
        if (t != null)
            throw new SQLException(t.getMessage());
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Case-insensitive linear search returning a one-based index; with duplicate names the first
     * match wins, and no match raises an SQLException naming the column. Every by-name getter and
     * updater resolves its index through here.
     */
    public int findColumn(String columnName)
        throws SQLException {

        for (int i = 0; i < this.metaData.columnNames.length; i++) {
            if (metaData.columnNames[i].equalsIgnoreCase(columnName))
                return (i + 1);
        }
        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: No such column " + columnName);
    }

    /**
     * Streams over the decoded value: a String through getBytes with the platform default charset,
     * a byte[] directly; a NULL cell returns null, and any other decoded type such as a number or
     * a Timestamp is refused.
     */
    public InputStream getAsciiStream(int columnIndex)
        throws SQLException {

        Object o = getObject(columnIndex);
        if (o == null) {
            return null;
        }
        else if (o instanceof String) {
            return new ByteArrayInputStream(((String) o).getBytes());
        }
        else if (o instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) o);
        }
        else {
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot convert " +
                o.getClass().getName() + " to InputStream");
        }
    }

    public InputStream getAsciiStream(String columnName)
        throws SQLException {

        return getAsciiStream(findColumn(columnName));
    }

    /**
     * Shared by the getBigDecimal overloads. Double and Float are rounded half up to scale, so 2.5
     * at scale 0 gives 3. BigDecimal values come back unchanged whatever the scale. Other Numbers
     * take their long as the unscaled value, so Integer 123 at scale 2 gives 1.23 while scale 0
     * keeps 123. Strings are trimmed and parsed with their own scale, Boolean gives 1 or 0 at the
     * scale, and null gives null.
     */
    public static BigDecimal toBigDecimal(Object value, int scale)
        throws SQLException {

        Object obj = null;
        BigDecimal bd;
        if (value == null) {
            bd = null;
        }
        else if (value instanceof Double) {
            bd = new BigDecimal(((Double) value).doubleValue()).setScale(
                scale, BigDecimal.ROUND_HALF_UP);
        }
        else if (value instanceof Float) {
            bd = new BigDecimal(((Float) value).doubleValue()).setScale(
                scale, BigDecimal.ROUND_HALF_UP);
        }
        else if (value instanceof BigDecimal) {
            bd = (BigDecimal) value;
        }
        else if (value instanceof Number) {
            bd = BigDecimal.valueOf(((Number) value).longValue(), scale);
        }
        else if (value instanceof String) {
            try {
                bd = new BigDecimal(((String) value).trim());
            }
            catch (NumberFormatException nfe) {
                throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to convert " +
                    value + " to a BigDecimal");
            }
        }
        else if (value instanceof Boolean) {
            int b = ((Boolean) value).booleanValue() ? 1 : 0;
            bd = new BigDecimal(b)
                .setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        else {
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot convert " +
                value.getClass().getName() + " to BigDecimal");
        }
        return bd;
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
        throws SQLException {

        Object value = getObject(columnIndex);
        return toBigDecimal(value, scale);
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
        throws SQLException {

        return getBigDecimal(findColumn(columnName), scale);
    }

    /**
     * Same rules as getAsciiStream; a String cell yields its default-charset bytes, not the hex
     * text that getString gives for binary cells.
     */
    public InputStream getBinaryStream(int columnIndex)
        throws SQLException {

        Object o = getObject(columnIndex);
        if (o == null) {
            return null;
        }
        else if (o instanceof String) {
            return new ByteArrayInputStream(((String) o).getBytes());
        }
        else if (o instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) o);
        }
        else {
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot convert " +
                o.getClass().getName() + " to InputStream");
        }
    }

    public InputStream getBinaryStream(String columnName)
        throws SQLException {

        return getBinaryStream(findColumn(columnName));
    }

    /**
     * Chooses by the column's internal java.sql.Types code, not by the object's class, so the
     * value must be of the class that decodeValue produces for that code. TINYINT, BIGINT and
     * NUMERIC through DOUBLE are cast to Number and tested for nonzero; BIT is cast to Boolean; a
     * mismatched class surfaces as ClassCastException.
     */
    public static boolean toBoolean(Object value, int datatype)
        throws SQLException {

        boolean b;
        switch (datatype) {
            case -6:
            case -5:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                b = (((Number) value).longValue() != 0);
                break;
            case -10:
            case -9:
            case -8:
            case -1:
            case 1:
            case 12:
                // Appending "n" gives an empty string a first character, so "" reads as false
                // instead of failing in charAt. Only a leading Y, y, T or t counts as true, so
                // "yes" and "True" are true while "1" and "0" are both false.
                java.lang.String s = String.valueOf((String) value) + "n";
                char c = s.charAt(0);
                b = c == 'Y' || c == 'y' || c == 't' || c == 'T';
                break;
            case -7:
                b = ((Boolean) value).booleanValue();
                break;
            default:
                throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot convert " +
                    value.getClass().getName() + " to boolean");
        }
        return b;
    }

    /**
     * A NULL cell returns false before the type lookup, so only wasNull tells it apart from a
     * stored false.
     */
    public boolean getBoolean(int columnIndex)
        throws SQLException {

        Object value = getObject(columnIndex);
        if (value == null)
            return false;
        int type =
            ((ColumnMetaData) this.getMetaData())
                .getInternalType(columnIndex);
        return toBoolean(value, type);
    }

    public boolean getBoolean(String columnName)
        throws SQLException {

        return getBoolean(findColumn(columnName));
    }

    /**
     * Narrowing cast of getLong, so out-of-range values wrap: 300 becomes 44 and 128 becomes -128.
     */
    public byte getByte(int columnIndex)
        throws SQLException {

        return (byte) getLong(columnIndex);
    }

    public byte getByte(String columnName)
        throws SQLException {

        return getByte(findColumn(columnName));
    }

    /**
     * Returns a byte[] cell as is or a String's default-charset bytes, and sets lastWasNull
     * itself. For binary columns the array returned is the cell's own element of rows, so changing
     * it changes later reads. Every failure, including the SQLException raised for other types, is
     * rewrapped keeping only its message.
     */
    public byte[] getBytes(int columnIndex)
        throws SQLException {

        try {
            byte[] retval;
            Object o = getObject(columnIndex);
            lastWasNull = false;
            if (o == null) {
                retval = null;
                lastWasNull = true;
            }
            else if (o instanceof byte[]) {
                retval = (byte[]) o;
            }
            else if (o instanceof String) {
                retval = ((String) o).getBytes();
            }
            else {
                throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot convert " +
                    o.getClass().getName() + " to byte[]");
            }
            return retval;
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }


    public byte[] getBytes(String columnName)
        throws SQLException {

        return getBytes(findColumn(columnName));
    }

    public String getCursorName()
        throws SQLException {

        return cursorName;
    }

    /**
     * Built from getTimestamp's millisecond value without removing the time of day, so a datetime
     * cell keeps its hours inside the Date; only Timestamp or parseable String cells convert.
     */
    public Date getDate(int columnIndex)
        throws SQLException {

        java.util.Date x = getTimestamp(columnIndex);
        if (x != null)
            return new Date(x.getTime());
        else
            return null;
    }

    public Date getDate(String columnName)
        throws SQLException {

        return getDate(findColumn(columnName));
    }

    /**
     * Picks the cast from the internal type code: TINYINT and INTEGER expect Integer, BIGINT Long,
     * NUMERIC and DECIMAL BigDecimal, SMALLINT Short, FLOAT and DOUBLE any Number, and the string
     * codes are trimmed and parsed. A wrong object class becomes an SQLException carrying the
     * ClassCastException message.
     */
    public static double toDouble(Object value, int datatype)
        throws SQLException {

        double d;
        try {
            switch (datatype) {
                case -6:
                case 4:
                    d = ((Integer) value).doubleValue();
                    break;
                case -5:
                    d = ((Long) value).doubleValue();
                    break;
                case 2:
                case 3:
                    d = ((BigDecimal) value).doubleValue();
                    break;
                case 5:
                    d = ((Short) value).doubleValue();
                    break;
                case -10:
                case -9:
                case -8:
                case -1:
                case 1:
                case 12:
                    try {
                        d = new Double(((String) value).trim()).
                            doubleValue();
                    }
                    catch (NumberFormatException nfe) {
                        throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to convert " +
                            value + " to a Double");
                    }
                    break;
                // REAL goes through the Float's decimal text, so 0.1f yields 0.1 instead of
                // 0.10000000149011612 from plain widening; if that path throws, the widened value
                // is used.
                case 7:
                    try {
                        d = Double.valueOf(((Float) value).toString());
                                // Convert Float to String first to get the 
                                // intended value.
                    }
                    catch (Exception e) {
                        d = ((Float) value).doubleValue();
                    }
                    break;
                case 6:
                case 8:
                    d = ((Number) value).doubleValue();
                    break;
                case -7:
                    // BIT reads as 1.0 or 0.0.
                    d = ((Boolean) value).booleanValue() ? 1f : 0f;
                    break;
                default:
                    throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot convert " +
                        datatype + " to a Double");
            }
        }
        catch (ClassCastException e) {
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + e.getMessage());
        }
        return d;
    }

    /**
     * A NULL cell gives 0 before any type lookup; wasNull tells it apart from a stored zero.
     */
    public double getDouble(int columnIndex)
        throws SQLException {

        Object value = getObject(columnIndex);
        if (value == null)
            return 0;
        int type =
            ((ColumnMetaData) getMetaData()).getInternalType(
                columnIndex);
        return toDouble(value, type);
    }

    public double getDouble(String columnName)
        throws SQLException {

        return getDouble(findColumn(columnName));
    }

    /**
     * Narrowing of getDouble, so a value beyond float range becomes infinity and extra digits are
     * rounded away.
     */
    public float getFloat(int columnIndex)
        throws SQLException {

        return (float) getDouble(columnIndex);
    }

    public float getFloat(String columnName)
        throws SQLException {

        return getFloat(findColumn(columnName));
    }

    /**
     * The int cast keeps the low 32 bits of getLong: 4294967297 becomes 1.
     */
    public int getInt(int columnIndex)
        throws SQLException {

        return (int) getLong(columnIndex);
    }

    public int getInt(String columnName)
        throws SQLException {

        return getInt(findColumn(columnName));
    }

    public static long toLong(Object value, int datatype)
        throws SQLException {

        long astLong;
        try {
            switch (datatype) {
                case -6:
                case 4:
                    astLong = ((Integer) value).longValue();
                    break;
                case -5:
                    astLong = ((Long) value).longValue();
                    break;
                case 2:
                case 3:
                    if (value instanceof Number)
                        astLong = ((Number) value).longValue();
                    else
                        astLong = java.lang.Long.parseLong(value.toString());
                    break;
                case 5:
                    astLong = ((Short) value).shortValue();
                    break;
                case -10:
                case -9:
                case -8:
                case -1:
                case 1:
                case 12:
                    // Text must be a whole number after trimming: " 42 " gives 42, while "4.5"
                    // fails with an SQLException naming the value.
                    try {
                        astLong = new Long(((String) value).trim()).
                            longValue();
                    }
                    catch (NumberFormatException nfe) {
                        throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to convert " +
                            value + " to a Long");
                    }
                    break;
                case 7:
                case 6:
                    if (value instanceof Double) {
                        astLong = ((Double) value).longValue();
                    }
                    else {
                        astLong = ((Float) value).longValue();
                    }
                    break;
                case 8:
                    astLong = ((Double) value).longValue();
                    break;
                case -7:
                    astLong = ((Boolean) value).booleanValue() ? 1l : 0l;
                    break;
                default:
                    throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot convert " +
                        datatype + " to a long");
            }
        }
        catch (ClassCastException e) {
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + e.getMessage());
        }
        return astLong;
    }


    /**
     * A NULL cell gives 0 before any type lookup, like getDouble.
     */
    public long getLong(int columnIndex)
        throws SQLException {

        Object value = getObject(columnIndex);
        if (value == null)
            return 0;
        int type =
            ((ColumnMetaData) getMetaData()).getInternalType(
                columnIndex);
        return toLong(value, type);
    }

    public long getLong(String columnName)
        throws SQLException {

        return getLong(findColumn(columnName));
    }

    /**
     * Throws once closed; otherwise returns the live metaData object that getObject also reads,
     * building an empty one marked for a hidden column when a cursor handle is set if the field is
     * null.
     */
    public ResultSetMetaData getMetaData()
        throws SQLException {

        if (this.closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (this.metaData == null) {
            this.metaData = new ColumnMetaData();
            if (cursorHandle == 0)
                this.metaData.setHasHiddenColumn(false);
            else
                this.metaData.setHasHiddenColumn(true);
        }
        return this.metaData;
    }


    /**
     * Central read path behind every typed getter. After the closed check and the upper bound
     * check it takes the cell at columns*rowIndex+column-1. Before the first next(), rowIndex -1
     * makes that index negative, and the resulting ArrayIndexOutOfBoundsException is reported as a
     * cursor position error; other decode failures keep only their message.
     */
    public Object getObject(int columnIndex)
        throws SQLException {

        Object retval = null;
        if (this.closed)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (columnIndex > metaData.columnNames.length)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: columnIndex of " + columnIndex +
                    " is greater than number of ResultSet columns: " +
                    metaData.columnNames.length);

        try {
            lastWasNull = false;
            byte[] data = (byte[])
                rows.elementAt(
                    (metaData.columnNames.length * rowIndex) +
                        columnIndex - 1);
            int datatype = metaData.getInternalType(columnIndex);
            // A null cell is SQL NULL, except that when connection.sql70 is set, LONGVARCHAR and
            // type -10 columns return an empty string and leave wasNull false.
            if (data == null) {
                if (connection.sql70
                    && (datatype == Types.LONGVARCHAR
                            || datatype == -10)) {
                        
                    return "";
                }
                lastWasNull = true;
                return null;
            }

            return decodeValue(
                columnIndex, 
                metaData.columnTypes[columnIndex - 1],
                datatype, data,
                metaData.columnScales[columnIndex - 1]);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cursor not in ResultSet Proximity: " +
                    e.toString());
        }
        catch (Exception e2) {
            throw new SQLException(e2.getMessage());
        }
    }

    /**
     * Turns one cell's bytes into a Java object chosen by the internal type code datatype;
     * columnType, the column's raw type code, and scale matter only in the NUMERIC and DECIMAL
     * branch. It calls itself again for -12 cells with the per-row type, and several branches set
     * lastWasNull for zero-length data.
     */
    private Object decodeValue(int columnIndex, int columnType,
        int datatype, byte[] data, int scale)
        throws Exception {

        Object retval = null;
        switch (datatype) {
            case Types.NULL:
                throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: java.sql.Types.NULL Not implemented");
            case Types.NUMERIC:
            case Types.DECIMAL:
                BigInteger bigint = null;
                // For raw type 108 or 106, data[0] is a sign byte and the rest a little-endian
                // magnitude, reversed here into big-endian order: {1, 0x39, 0x30} gives magnitude
                // 0x3039 = 12345, and scale 2 makes 123.45.
                if ((columnType == 108) || (columnType == 106)) {
                    byte[] buffer = new byte[data.length - 1];
                    for (int j = 0; j < buffer.length; j++) {
                        buffer[j] = data[data.length - j - 1];
                    }
                    byte lb = data[0];
                    // Sign byte 0 becomes -1 so {0, 0x39, 0x30} reads as -123.45 at scale 2, sign
                    // byte 1 stays positive, and 0x7F switches to the two's-complement constructor
                    // with no separate sign.
                    if (lb == 0)
                        lb = (byte) 0xFF;

                    if (lb == (byte) 0x7F)
                        bigint = new BigInteger(buffer);
                    else
                        bigint = new BigInteger(lb, buffer);
                    retval = new BigDecimal(bigint, scale);
                }
                else {
                    // Other raw types carry a fixed scale of 4: a four-byte little-endian 12345
                    // becomes 1.2345, and eight bytes are read as two four-byte halves with the
                    // first half as the high one.
                    if (data.length == 4)
                        bigint = BigInteger.valueOf(readInt32LE(data, 0));
                    else
                        if (data.length == 8)
                            bigint = BigInteger.valueOf(
                                readInt64Swapped(data, 0));
                    retval = new BigDecimal(bigint, 4);
                }
                break;
            // Any nonzero first byte is true; empty data gives false with wasNull set.
            case Types.BIT:
                if (data.length == 0) {
                    lastWasNull = true;
                    retval = new Boolean(false);
                }
                else {
                    if (data[0] != 0x00)
                        retval = new Boolean(true);
                    else
                        retval = new Boolean(false);
                }
                break;
            // Read unsigned, so the byte 0xFF becomes 255, not -1; empty data gives 0 with wasNull
            // set.
            case Types.TINYINT:
                if (data.length == 0) {
                    lastWasNull = true;
                    retval = new Integer(0);
                }
                else {
                    retval = new Integer(0xFF & data[0]);
                }
                break;
            // Two bytes, low byte first: {0x34, 0x12} becomes 0x1234 = 4660, and {0xFF, 0xFF}
            // becomes -1 after the short cast.
            case Types.SMALLINT:
                if (data.length == 0) {
                    lastWasNull = true;
                    retval = new Short((short) 0);
                }
                else {
                    retval = new Short(
                        (short) (
                            0x00FF & ((int) data[0])
                                | (0xFF00 & ((int) data[1]) << 8)));
                }
                break;
            // Four bytes, little-endian, each masked so sign bits do not spread: {0x01, 0x00,
            // 0x00, 0x80} is -2147483647.
            case Types.INTEGER:
                retval = new Integer(
                    (0x000000FF & ((int) data[0]))
                        | (0x0000FF00 & (((int) data[1]) << 8))
                        | (0x00FF0000 & (((int) data[2]) << 16))
                        | (0xFF000000 & (((int) data[3]) << 24)));
                break;
            // Eight little-endian bytes through readUnsignedLE, whose top byte keeps its sign, so
            // eight 0xFF bytes give -1.
            case Types.BIGINT:
                retval = new Long(readUnsignedLE(data, 0, 8));
                break;
            // Chosen by length: four bytes give a Float, eight a Double, empty data null with
            // wasNull set, and any other length an error.
            case Types.REAL:
                switch (data.length) {
                    case 0:
                        lastWasNull = true;
                        retval = null;
                        break;
                    case 4:
                        retval =
                            new Float(
                                Float.intBitsToFloat(
                                    readInt32LE(data, 0)));
                        break;
                    case 8:
                        retval =
                            new Double(
                                Double.longBitsToDouble(
                                    readInt64LE(data)));
                        break;
                    default:
                        throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unexpected data received from database.");
                }
                break;
            // Same length rule as REAL, so a DOUBLE column still yields a Float object when the
            // cell holds four bytes.
            case Types.FLOAT:
            case Types.DOUBLE:
                switch (data.length) {
                    case 0:
                        retval = null;
                        lastWasNull = true;
                        break;
                    case 4:
                        retval =
                            new Float(
                                Float.intBitsToFloat(
                                    readInt32LE(data, 0)));
                        break;
                    case 8:
                        retval =
                            new Double(
                                Double.longBitsToDouble(
                                    readInt64LE(data)));
                        break;
                    default:
                        throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unexpected data received from database.");
                }
                break;
            // All three types decode to a Timestamp built from a day count measured against
            // TdsConstants.EPOCH_DAYS_1900 plus a time part. The default zone's raw offset is
            // subtracted so the local clock shows the stored wall time, and one more hour is taken
            // off when the result falls in daylight time.
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                java.util.Date dt = null;
                TimeZone tz = TimeZone.getDefault();
                switch (data.length) {
                    case 0:
                        lastWasNull = true;
                        dt = null;
                        break;
                    // Four-byte form: two unsigned 16-bit little-endian fields, days then minutes;
                    // minutes 90 adds 5,400,000 ms, a time of 01:30.
                    case 4:
                        int days0 = readInt16LE(data, 0);
                        int time0 = readInt16LE(data, 2);
                        long millis0 =
                            tz.getRawOffset() *  - 1l
                                + (days0 - TdsConstants.EPOCH_DAYS_1900) * 24 * 60 * 60 * 1000
                                + time0 * 60 * 1000l;
                        dt = new Timestamp(millis0);
                        if (tz.inDaylightTime(dt))
                            dt.setTime(millis0 - 1l * 60 * 60 * 1000);
                        break;
                    // Eight-byte form: 32-bit days then a 32-bit tick count scaled by 10/3 into
                    // milliseconds with integer division, so 300 ticks add 1000 ms and a single
                    // tick adds 3 ms.
                    case 8:
                        int days = readInt32LE(data, 0);
                        int tix = readInt32LE(data, 4);
                        long millis =
                            tz.getRawOffset() * -1l
                                + (days - TdsConstants.EPOCH_DAYS_1900) * 24 * 60 * 60 * 1000
                                + (tix * 10 / 3);
                        dt = new Timestamp(millis);
                        if (tz.inDaylightTime(dt))
                            dt.setTime(millis - 1l * 60 * 60 * 1000);
                        break;
                    default:
                        throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unexpected data received from database.");
                }
                retval = dt;
                break;
            // Empty data is NULL for LONGVARCHAR but an empty string for CHAR and VARCHAR.
            // Otherwise the bytes decode with connection.charsetName when useCharset is set; the
            // String constructor with 0 maps each byte to the char of the same value, so 0xE9
            // becomes U+00E9.
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                if (data.length == 0) {
                    if (datatype == Types.LONGVARCHAR) {
                        retval = null;
                        lastWasNull = true;
                    }
                    else {
                        retval = "";
                    }
                }
                else {
                    if (connection.useCharset)
                        retval = new String(data, connection.charsetName);
                    else
                        retval = new String(data, 0);
                }
                break;
            // Returns the cell's own array; empty data counts as NULL.
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                retval = (data.length == 0 ? null : data);
                if (retval == null)
                    lastWasNull = true;
                break;
            case Types.OTHER:
                throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: java.sql.Types.OTHER Not implemented");

            // Each row of such a column keeps its raw type, internal type and scale in metaData,
            // looked up with the block-relative rowIndex, and the same bytes are decoded again
            // with those values.
            case -12:
                // the column's type is looked up for the current row
                retval = decodeValue(columnIndex,
                    ((Integer) metaData.variantTypes[columnIndex - 1].
                        elementAt(rowIndex)).intValue(),
                        metaData.getInternalTypeAt(columnIndex, rowIndex),
                            data,
                            metaData.getVectorInt(columnIndex, rowIndex));
                break;

            // Needs at least 8 bytes, else null without setting wasNull. Produces braced
            // upper-case hex: bytes 3 to 0, a hyphen, bytes 5 and 4, a hyphen, bytes 7 and 6, then
            // byte 8 onward in order with hyphens before bytes 8 and 10, which for 16 bytes gives
            // groups of 8-4-4-4-12 digits.
            case -11:
                byte[] guidbytes = data;
                if (guidbytes.length < 8) {
                    retval = null;
                    break;
                }
                StringBuffer guidString = new StringBuffer(40);
                guidString.append("{");
                for (int j = 3; j >= 0; j--) {
                    guidString.append(
                        Integer.toHexString((guidbytes[j] >> 4) & 0x0F)
                            .toUpperCase());
                    guidString.append(Integer.toHexString(guidbytes[j] & 0x0F)
                        .toUpperCase());
                }
                guidString.append('-');
                for (int j = 5; j >= 4; j--) {
                    guidString.append(
                        Integer.toHexString((guidbytes[j] >> 4) & 0x0F)
                            .toUpperCase());
                    guidString.append(Integer.toHexString(guidbytes[j] & 0x0F)
                        .toUpperCase());
                }
                guidString.append('-');
                for (int j = 7; j >= 6; j--) {
                    guidString.append(
                        Integer.toHexString((guidbytes[j] >> 4) & 0x0F)
                            .toUpperCase());
                    guidString.append(Integer.toHexString(guidbytes[j] & 0x0F)
                        .toUpperCase());
                }
                for (int j = 8; j < guidbytes.length; j++) {
                    if (j == 8 || j == 10)
                        guidString.append('-');
                    guidString.append(
                        Integer.toHexString((guidbytes[j] >> 4) & 0x0F)
                            .toUpperCase());
                    guidString.append(Integer.toHexString(guidbytes[j] & 0x0F)
                        .toUpperCase());
                }
                guidString.append("}");
                retval = guidString.toString();
                break;

            // Empty data is NULL for -10 but an empty string for -8 and -9; otherwise each byte
            // pair is one little-endian character.
            case -8:
            case -9:
            case -10:
                if (data.length == 0)
                    if (datatype == -10) {
                        lastWasNull = true;
                        retval = null;
                    }
                    else {
                        retval = "";
                    }
                else {
                    retval = bytesToUnicodeString(data);
                }
                break;

            default:
                throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Unknown datatype " + datatype);
        }
        return retval;
    }


    /**
     * Builds the value from the most significant byte down, multiplying by 256 and adding each
     * lower byte unsigned. The top byte is taken signed, so {0x01, 0x00} with n 2 is 1 while
     * {0xFF, 0xFF} is -1; n 0 gives 0.
     */
    public static long readUnsignedLE(byte[] b, int offset, int n) {

        if (n == 0)
            return 0;
        long result = b[offset + n - 1];
        for (int j = n - 2; j >= 0; j--) {
            result = result * 256 + (b[offset + j] & 0xFF);
        }
        return result;
    }

    /**
     * Two bytes per char, low byte first, so {0x41, 0x00} is "A"; the char cast drops the sign
     * bits of the high byte, and an odd trailing byte is ignored.
     */
    private String bytesToUnicodeString(byte[] b) {

        StringBuffer sb = new StringBuffer(b.length / 2);
        for (int j = 0; j < b.length / 2; j++) {
            sb.append((char) (b[j * 2] & 0xFF | b[j * 2 + 1] << 8));
        }
        return sb.toString();
    }

    public Object getObject(String columnName)
        throws SQLException {

        return getObject(findColumn(columnName));
    }

    public short getShort(int columnIndex)
        throws SQLException {

        return (short) getLong(columnIndex);
    }

    public short getShort(String columnName)
        throws SQLException {

        return getShort(findColumn(columnName));
    }

    /**
     * Backs getString and getCharacterStream: a byte[] becomes hex text via bytesToHex, a Boolean
     * "1" or "0", and other objects their own toString, so a BigDecimal 123.45 reads "123.45" and
     * a Timestamp its toString form.
     */
    public static String toStringValue(Object value)
        throws SQLException {

        if (value == null) {
            return null;
        }
        else if (value instanceof String) {
            return (String) value;
        }
        else if (value instanceof byte[]) {
            return bytesToHex(((byte[]) value));
        }
        else if (value instanceof Boolean) {
            if (((Boolean) value).booleanValue()) {
                return "1";
            }
            else {
                return "0";
            }
        }
        else {
            String val = value.toString();
            // Only a value of exactly one space maps to empty; "  " or " a" pass through
            // unchanged.
            if (val.equals(" "))
                return "";
            else
                return val;

        }
    }

    public String getString(int columnIndex)
        throws SQLException {

        return toStringValue(getObject(columnIndex));
    }

    public String getString(String columnName)
        throws SQLException {

        return getString(findColumn(columnName));
    }

    public Time getTime(int columnIndex)
        throws SQLException {

        java.util.Date x = getTimestamp(columnIndex);
        if (x != null)
            return new java.sql.Time(x.getTime());
        else
            return null;
    }

    public Time getTime(String columnName)
        throws SQLException {

        return getTime(findColumn(columnName));
    }

    /**
     * Accepts only Timestamp objects or Strings in the yyyy-mm-dd hh:mm:ss[.f...] form that
     * Timestamp.valueOf parses; numbers and every other class fail, and all errors are rewrapped
     * keeping only the message.
     */
    public static Timestamp toTimestamp(Object value)
        throws SQLException {

        Timestamp t;
        try {
            if (value == null) {
                t = null;
            }
            else if (value instanceof Timestamp) {
                t = (Timestamp) value;
            }
            else if (value instanceof String) {
                try {
                    t = java.sql.Timestamp.valueOf((String) value);
                }
                catch (Exception e) {
                    throw new SQLException(
                        "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Failed to convert " +
                        value + " to a Timestamp");
                }
            }
            else {
                throw new SQLException(
                    "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Cannot convert " +
                    value.getClass().getName() + " to Timestamp");
            }
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
        return t;
    }


    /**
     * Sets lastWasNull from its own result, since toTimestamp never touches it.
     */
    public Timestamp getTimestamp(int columnIndex)
        throws SQLException {

        Timestamp value = toTimestamp(getObject(columnIndex));
        if (value == null)
            this.lastWasNull = true;
        else
            this.lastWasNull = false;
        return value;
    }

    public Timestamp getTimestamp(String columnName)
        throws SQLException {

        return getTimestamp(findColumn(columnName));
    }

    /**
     * Encodes getString's text as two bytes per char, high byte first, so "A" gives 0x00 0x41, the
     * reverse of the order bytesToUnicodeString reads. A binary cell therefore streams its hex
     * digits, not its bytes.
     */
    public InputStream getUnicodeStream(int columnIndex)
        throws SQLException {

        String s = getString(columnIndex);
        if (s == null) {
            return null;
        }
        int len = s.length();
        byte[] b = new byte[len * 2];
        for (int j = 0; j < len; j++) {
            char c = s.charAt(j);
            b[2 * j] = (byte) (c >> 8);
            b[2 * j + 1] = (byte) c;
        }
        return new ByteArrayInputStream(b);
    }

    public InputStream getUnicodeStream(String columnName)
        throws SQLException {

        return getUnicodeStream(findColumn(columnName));
    }

    public SQLWarning getWarnings()
        throws SQLException {

        return warnings;
    }

    /**
     * Moves a non-server cursor to a one-based absolute position, answering from the cached block
     * when it can and otherwise fetching fetchSize rows with sp_cursorfetch. On a fetch, rows and
     * metaData come from the temporary statement's first result and firstRow and rowCount from its
     * third and fourth return values. It returns true only when firstRow is above zero and the
     * first return value is 0 or 2.
     */
    private boolean fetchAtPosition(int position, int fetchType)
        throws SQLException {

        try {
            int pos = position;
            // A refresh always goes to the server: it skips the cache and boundary checks and is
            // sent as an absolute fetch at the same position.
            if (fetchType == FETCH_REFRESH) {
                fetchType = FETCH_ABSOLUTE;
            }
            else {
                // Cache hit: with firstRow 101 and 100 rows held, position 150 sets rowIndex 49
                // and sends nothing. Before any fetch firstRow is 0 and no rows are held, so this
                // test fails.
                int rs = position - firstRow;
                if (rs >= 0 && rs < getFetchedRowCount()) {
                    cursorPosition = position;
                    rowIndex = rs;
                    return true;
                }
                else if (rowCount != -1 && position > rowCount) {
                    cursorPosition = -1;
                    rowIndex = rowCount;
                    return false;
                }
                else if (position <= 0) {
                    cursorPosition = 0;
                    rowIndex = -1;
                    return false;
                }
                else if (pos < firstRow) {
                    pos = pos - fetchSize + 1;
                    if (pos <= 0)
                        pos = 1;
                }
            }
            ByteArrayOutputStream buffer;
            // Layout after the common header from buildCursorRequest: three integer parameters for
            // fetch type, start row and row count, the 0x80 byte, the procedure bytes again, two
            // zero bytes, the handle again, the fetch option parameter and the cursor defaults
            // twice.
            if (connection.sql70)
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSORFETCH_70, 2);
            else
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSORFETCH, 2);
            // fetch type
            buffer.write(this.statement.buildIntParamOut(fetchType));
            // rownum
            buffer.write(this.statement.buildIntParamOut(pos));
            // nrows
            buffer.write(this.statement.buildIntParamOut(fetchSize));

            buffer.write(0x80);

            if (connection.sql70)
                buffer.write(JTurboConnection.SP_CURSORFETCH_70);
            else
                buffer.write(JTurboConnection.SP_CURSORFETCH);

            buffer.write(0x00);
            buffer.write(0x00);

            buffer.write(this.statement.buildIntParamOut(cursorHandle));

            buffer.write(JTurboConnection.FETCH_OPTION_PARAM);

            buffer.write(getCursorDefaults());
            buffer.write(getCursorDefaults());

            // Emptied before sending; if the request then fails, no rows are held and the next
            // cache check misses.
            rows.removeAllElements();

            // Sent from a new temporary statement while holding the connection's monitor across
            // send and read, the same lock executeCursorRequest takes, with this result set passed
            // to readResponses.
            TdsStatement tempst = (TdsStatement) connection.createStatement();
            tempst.pendingResults = true;

            synchronized (connection) {
                tempst.sendPacket(buffer, "sp_cursorfetch");
                tempst.readResponses(this, true, false);
            }

            // The first result item of the temporary statement supplies both the new block and its
            // column layout, replacing this object's fields.
            TdsResultSet rs =
                (TdsResultSet) tempst.resultItems.elementAt(0);
            this.metaData = rs.metaData;
            this.rows = rs.rows;

            firstRow = ((Integer) tempst.returnValues.elementAt(2)).
                intValue();

            // A negative position, which only FETCH_REFRESH lets through, puts the cursor on the
            // block's last row: firstRow 51 with 100 rows gives 150.
            if (position < 0) {
                cursorPosition = firstRow + (rows.size() / this.metaData.columnNames.length) - 1;
            }
            else {
                cursorPosition = position;
            }

            this.rowIndex = cursorPosition - firstRow;
            // If the requested row is not in the returned block, the position snaps to the block's
            // first row so rowIndex never points outside the held rows.
            if (rowIndex < 0 || rowIndex >= getFetchedRowCount()) {
                this.cursorPosition = firstRow;
                this.rowIndex = 0;
            }
            rowCount =
                ((Integer) tempst.returnValues.elementAt(3)).intValue();

            if (
                firstRow > 0
                    && (
                        ((Integer) tempst.returnValues.elementAt(0)).
                            intValue() == 0
                                || ((Integer) tempst.returnValues.
                                    elementAt(0)).intValue() == 2))
                return true;
            else
                return false;
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    /**
     * Single-row fetch used for SERVER_CURSOR_TYPE: sends the given fetch type and row number with
     * a row count of 1 and option value 256, always replaces the held rows, and sets rowIndex to 0
     * without touching cursorPosition. The result follows the same firstRow and first-return-value
     * test as fetchAtPosition, and next, first, last, previous, absolute and relative hand it
     * straight back to their callers.
     */
    private boolean fetchFirstBlock(int position, int fetchType)
        throws SQLException {

        try {
            ByteArrayOutputStream buffer;

            if (connection.sql70)
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSORFETCH_70, 2);
            else
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSORFETCH, 2);
            // fetch type
            buffer.write(this.statement.buildIntParamOut(fetchType));
            // rownum
            buffer.write(this.statement.buildIntParamOut(position));
            // nrows
            buffer.write(this.statement.buildIntParamOut(1));

            buffer.write(0x80);

            if (connection.sql70)
                buffer.write(JTurboConnection.SP_CURSORFETCH_70);
            else
                buffer.write(JTurboConnection.SP_CURSORFETCH);

            buffer.write(0x00);
            buffer.write(0x00);

            buffer.write(this.statement.buildIntParamOut(cursorHandle));

            buffer.write(this.statement.buildIntParamOut(256));

            buffer.write(getCursorDefaults());
            buffer.write(getCursorDefaults());

            rows.removeAllElements();

            TdsStatement tempst = (TdsStatement) connection.createStatement();
            tempst.pendingResults = true;

            synchronized (connection) {
                tempst.sendPacket(buffer, "sp_cursorfetch");
                tempst.readResponses(this, true, false);
            }

            TdsResultSet rs =
                (TdsResultSet) tempst.resultItems.elementAt(0);
            this.metaData = rs.metaData;
            this.rows = rs.rows;

            firstRow = ((Integer) tempst.returnValues.elementAt(2)).
                intValue();

            this.rowIndex = 0;
            rowCount =
                ((Integer) tempst.returnValues.elementAt(3)).intValue();

            if (
                firstRow > 0
                    && (
                        ((Integer) tempst.returnValues.elementAt(0)).
                            intValue() == 0
                                || ((Integer) tempst.returnValues.
                                    elementAt(0)).intValue() == 2))
                return true;
            else
                return false;
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    /**
     * Cursor results fetch forward: SERVER_CURSOR_TYPE asks the server for the next single row,
     * others go to position getRow()+1, served from the block when cached. Without a cursor,
     * rowIndex stops at the row count: with 2 rows it goes -1, 0, 1, 2 and stays at 2, returning
     * true, true, false, false.
     */
    public boolean next()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                return fetchFirstBlock(0, FETCH_NEXT);
            return fetchAtPosition(getRow() + 1, FETCH_NEXT);
        }
        int size = getFetchedRowCount();
        if (rowIndex < size) {
            rowIndex++;
        }
        if (rowIndex >= size) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Rows held, derived from the flat vector: 12 cells over 3 columns is 4 rows.
     */
    private int getFetchedRowCount()
        throws SQLException {

        return rows.size() / metaData.columnNames.length;
    }

    /**
     * Sends a built request on the owning statement while holding the connection's monitor and
     * reads the replies with this result set passed in; any failure, an SQLException included, is
     * rewrapped with its toString text.
     */
    void executeCursorRequest(ByteArrayOutputStream buffer,
        String cursorProcName)
        throws SQLException {

        try {
            synchronized (connection) {
                statement.pendingResults = true;
                statement.sendPacket(buffer, cursorProcName);
                statement.readResponses(this, true, true);
            }
        }
        catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    /**
     * Common end of every updateX method: refuses CONCUR_READ_ONLY and indexes outside 1 to the
     * column count, then stores the encoded bytes under the zero-based column. Staging the same
     * column twice keeps only the later value.
     */
    private void stageColumnValue(int columnIndex, byte[] value)
        throws SQLException {

        if (statement.resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Update methods are not supported when concurrency is CONCUR_READ_ONLY.");

        if (columnIndex <= 0 || columnIndex > metaData.getColumnCount())
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid column number (" + columnIndex +
                    "). A number between 1 and " + metaData.getColumnCount() + " is valid.");
        columnIndex--;
        try {
            if (updatedColumns == null) {
                updatedColumns = new boolean[metaData.getColumnCount()];
                updatedValues = new byte[updatedColumns.length][];
            }
            updatedColumns[columnIndex] = true;
            updatedValues[columnIndex] = value;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: No Current row");
        }
    }


    /**
     * One buffer shared by every request of this object; buildCursorRequest resets and returns it,
     * so building a second request before sending the first discards the first one's bytes.
     */
    ByteArrayOutputStream requestBuffer =
        new ByteArrayOutputStream(256);

    /**
     * Common header of every cursor request: the procedure bytes, the flag byte, a zero byte and
     * the cursor handle as an integer parameter. Fetches pass flag 2, close, insert, update and
     * delete pass 0, and callers append their own parameters to the returned buffer.
     */
    public ByteArrayOutputStream buildCursorRequest(
        byte[] packetRequester_,
        int flag)
        throws SQLException {

        try {
            requestBuffer.reset();
            requestBuffer.write(packetRequester_);
            requestBuffer.write(flag);
            requestBuffer.write(0x00);
            requestBuffer.write(
                this.statement.buildIntParamOut(
                    cursorHandle));
            return requestBuffer;
        }
        catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    public boolean wasNull()
        throws SQLException {

        return lastWasNull;
    }


    /**
     * Reads b[0] to b[7], least significant first; each byte is masked after widening so sign
     * extension does not leak: {0xFF, 0, 0, 0, 0, 0, 0, 0} is 255.
     */
    public long readInt64LE(byte[] b) {

        return
            (0x00000000000000FFL & b[0])
                | (0x000000000000FF00L & (((long) b[1]) << 8))
                | (0x0000000000FF0000L & (((long) b[2]) << 16))
                | (0x00000000FF000000L & (((long) b[3]) << 24))
                | (0x000000FF00000000L & (((long) b[4]) << 32))
                | (0x0000FF0000000000L & (((long) b[5]) << 40))
                | (0x00FF000000000000L & (((long) b[6]) << 48))
                | (0xFF00000000000000L & (((long) b[7]) << 56));
    }

    /**
     * Reads b[0] to b[7] as two little-endian 32-bit halves, b[0..3] high and b[4..7] low; the
     * masks never overlap, so + acts like |. {0,0,0,0, 1,0,0,0} is 1 and {1,0,0,0, 0,0,0,0} is
     * 4294967296.
     */
    public long readInt64Swapped(byte[] b, int offset) {

        return
            (0x00000000000000FFL & ((long) b[4]))
                + (0x000000000000FF00L & (((long) b[5]) << 8))
                + (0x0000000000FF0000L & (((long) b[6]) << 16))
                + (0x00000000FF000000L & (((long) b[7]) << 24))
                + (0x000000FF00000000L & (((long) b[0]) << 32))
                + (0x0000FF0000000000L & (((long) b[1]) << 40))
                + (0x00FF000000000000L & (((long) b[2]) << 48))
                + (0xFF00000000000000L & (((long) b[3]) << 56));
    }


    /**
     * Four bytes from index j, low byte first: {0x39, 0x30, 0x00, 0x00} is 12345.
     */
    public int readInt32LE(byte[] b, int j) {

        return
            (0x000000FF & ((int) b[j]))
                | (0x0000FF00 & (((int) b[j + 1]) << 8))
                | (0x00FF0000 & (((int) b[j + 2]) << 16))
                | (0xFF000000 & (((int) b[j + 3]) << 24));
    }


    /**
     * Unsigned: {0xFF, 0xFF} gives 65535, unlike the SMALLINT branch of decodeValue, which casts
     * to short.
     */
    public int readInt16LE(byte[] b, int j) {

        return
            0x00FF & ((int) b[j++])
                | (0xFF00 & (((int) b[j++]) << 8));
    }


    /**
     * Appended twice at the end of each fetch request.
     */
    byte[] getCursorDefaults() {

        return JTurboConnection.CURSOR_DEFAULTS;
    }

    /**
     * Reads getString's text, so a binary cell streams its hex digits and NULL gives null.
     */
    public Reader getCharacterStream(int columnIndex)
        throws SQLException {

        String value = getString(columnIndex);
        if (value == null)
            return null;
        return new StringReader(value);

    }

    public Reader getCharacterStream(String columnName)
        throws SQLException {

        return getCharacterStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex)
        throws SQLException {

        return getBigDecimal(columnIndex, 0);
    }

    public BigDecimal getBigDecimal(String columnName)
        throws SQLException {

        return getBigDecimal(findColumn(columnName), 0);
    }

    /**
     * SERVER_CURSOR_TYPE answers false because single-row fetches never set cursorPosition; other
     * cursors test for 0, held rows for rowIndex below 0.
     */
    public boolean isBeforeFirst()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                return false;
            return cursorPosition == 0;
        }
        return rowIndex < 0;

    }

    /**
     * Without a cursor, an empty result counts as after-last even before next is called.
     */
    public boolean isAfterLast()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                return false;
            return cursorPosition == -1;
        }
        int rsCount = getFetchedRowCount();
        return rowIndex >= rsCount || rsCount == 0;
    }

    /**
     * Cursor results test for absolute position 1; held rows test for index 0.
     */
    public boolean isFirst()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                return false;
            return cursorPosition == 1;
        }
        return rowIndex == 0;
    }

    /**
     * Cursor results compare against rowCount, so a position counts as last only when the server's
     * total is known and reached; held rows treat the last index as last, and an empty result
     * never has a last row.
     */
    public boolean isLast()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                return false;
            return cursorPosition == rowCount;
        }
        int rsCount = getFetchedRowCount();
        if (rsCount <= 0) {
            return false;
        }
        else {
            if (rowIndex == rsCount - 1)
                return true;
            else
                return false;
        }
    }

    /**
     * Forward-only results are refused. Cursor results refetch the start, the first row for
     * SERVER_CURSOR_TYPE or the block at row 1 otherwise, then mark before-first, so for the
     * non-server case the following next() reads row 1 from the cache; held rows only reset
     * rowIndex.
     */
    public void beforeFirst()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: The result set type is TYPE_FORWARD_ONLY so ResultSet.beforeFirst() cannot be called");

        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                fetchFirstBlock(0, FETCH_FIRST);
            else
                fetchAtPosition(1, FETCH_ABSOLUTE);
            cursorPosition = 0;
        }
        rowIndex = -1;
    }

    /**
     * Non-server cursors ask for position rowCount+1, which fetchAtPosition answers locally once
     * the total is known; held rows put rowIndex one past the last, or 0 when empty, which
     * isAfterLast also reports as after-last.
     */
    public void afterLast()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: The result set type is TYPE_FORWARD_ONLY so ResultSet.afterLast() cannot be called");
        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                fetchFirstBlock(0, FETCH_LAST);
            else
                fetchAtPosition(rowCount + 1, FETCH_ABSOLUTE);
        }
        else {
            int rsCount = getFetchedRowCount();
            if (rsCount > 0)
                rowIndex = rsCount;
            else
                rowIndex = 0;
        }
    }

    /**
     * Held rows set rowIndex 0 even when empty and return false in that case.
     */
    public boolean first()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: The result set type is TYPE_FORWARD_ONLY so ResultSet.first() cannot be called");

        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                return fetchFirstBlock(0, FETCH_FIRST);
            return fetchAtPosition(1, FETCH_ABSOLUTE);
        }
        rowIndex = 0;
        int rsCount = getFetchedRowCount();
        if (rsCount <= 0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Non-server cursors go to position rowCount, the total from an earlier fetch; held rows pick
     * the last index, or -1 with false when there are none.
     */
    public boolean last()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: The result set type is TYPE_FORWARD_ONLY so ResultSet.last() cannot be called");

        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                return fetchFirstBlock(0, FETCH_LAST);
            return fetchAtPosition(rowCount, FETCH_ABSOLUTE);
        }
        else {
            rowIndex = getFetchedRowCount() - 1;
            if (rowIndex < 0) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    /**
     * One-based: an after-last cursor reports rowCount+1, so previous() from there reaches
     * rowCount; SERVER_CURSOR_TYPE reports -1; held rows report rowIndex+1, making before-first 0.
     */
    public int getRow() {

        if (cursorHandle != 0) {
            if (this.statement.resultSetType != SERVER_CURSOR_TYPE) {
                if (cursorPosition == -1)
                    return rowCount + 1;
                else
                    return cursorPosition;
            }
            else {
                return -1;
            }
        }
        else {
            return rowIndex + 1;
        }
    }

    /**
     * Zero is refused. SERVER_CURSOR_TYPE needs two fetches, jumping to the last or first row and
     * then moving relatively: absolute(-1) is last then relative 0, absolute(3) is first then
     * relative 2. Other cursors turn a negative argument into rowCount+1+rs, so -1 with 50 rows is
     * 50. Held rows count from the end the same way and clamp outside positions to before-first or
     * after-last, returning false.
     */
    public boolean absolute(int rs)
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: The result set type is TYPE_FORWARD_ONLY so ResultSet.absolute() cannot be called");
        if (rs == 0)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet.absolute() cannot be passed 0");

        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE) {
                if (rs < 0) {
                    fetchFirstBlock(0, FETCH_LAST);
                    return fetchFirstBlock(rs + 1, FETCH_RELATIVE);
                }
                else {
                    fetchFirstBlock(0, FETCH_FIRST);
                    return fetchFirstBlock(rs - 1, FETCH_RELATIVE);
                }
            }
            else {
                if (rs < 0) {
                    // rowCount stays -1 until a fetch returns a total, so a negative argument
                    // before that is refused.
                    if (rowCount != -1)
                        return fetchAtPosition(rowCount + 1 + rs, FETCH_ABSOLUTE);
                    else
                        throw new SQLException(
                            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: INTERNAL ERROR - initCursor() must be called before ResultSet.absolute() can be passed a negative value");
                }
                else {
                    return fetchAtPosition(rs, FETCH_ABSOLUTE);
                }
            }
        }
        int fetchedRows = getFetchedRowCount();
        if (rs < 0)
            rowIndex = fetchedRows + rs;
        else
            rowIndex = rs - 1;
        if (rowIndex < 0) {
            rowIndex = -1;
            return false;
        }
        else if (rowIndex >= fetchedRows) {
            rowIndex = fetchedRows;
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Zero returns true at once. Non-server cursors go to getRow()+rows absolutely, so
     * relative(-1) after the end reaches row rowCount; held rows shift rowIndex and clamp as
     * absolute does, e.g. 5 rows at index 1 with relative(10) end at index 5, after-last.
     */
    public boolean relative(int rows)
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: The result set type is TYPE_FORWARD_ONLY so ResultSet.relative() cannot be called");
        if (rows == 0)
            return true;

        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                return fetchFirstBlock(rows, FETCH_RELATIVE);
            return fetchAtPosition(getRow() + rows, FETCH_ABSOLUTE);
        }
        rowIndex += rows;
        if (rowIndex < 0) {
            rowIndex = -1;
            return false;
        }
        int fetchedRows = getFetchedRowCount();
        if (rowIndex >= fetchedRows) {
            rowIndex = fetchedRows;
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Held rows step back and stop at -1, and from after-last land on the last row. Non-server
     * cursors go to getRow()-1, which from row 1 is 0 and is answered as before-first without a
     * request.
     */
    public boolean previous()
        throws SQLException {

        if (closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: The result set type is TYPE_FORWARD_ONLY so ResultSet.previous() cannot be called");
        if (cursorHandle != 0) {
            if (this.statement.resultSetType == SERVER_CURSOR_TYPE)
                return fetchFirstBlock(0, FETCH_PREVIOUS);
            else
                return fetchAtPosition(getRow() - 1, FETCH_ABSOLUTE);
        }
        if (rowIndex >= 0)
            rowIndex--;
        if (rowIndex < 0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Validates and stores the direction; forward-only results accept only FETCH_FORWARD.
     */
    public void setFetchDirection(int direction)
        throws SQLException {

        if (direction != ResultSet.FETCH_FORWARD
            && direction != ResultSet.FETCH_REVERSE
            && direction != ResultSet.FETCH_UNKNOWN)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid value specified for FetchDirection: " +
                direction);
        if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY
            && direction != ResultSet.FETCH_FORWARD)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: The result set type is TYPE_FORWARD_ONLY so fetch direction must be FETCH_FORWARD: " +
                direction);
        fetchDirection = direction;
    }

    public int getFetchDirection()
        throws SQLException {

        return fetchDirection;
    }

    /**
     * Negative sizes are refused and 0 keeps the current size; a new size takes effect on the next
     * block fetch, both as its row count and as the backward step in fetchAtPosition.
     */
    public void setFetchSize(int size)
        throws SQLException {

        if (size < 0)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Invalid size specified for FetchSize: " + size);
        if (size == 0)
            return;
        this.fetchSize = size;
    }

    public int getFetchSize()
        throws SQLException {

        return fetchSize;
    }

    public int getType()
        throws SQLException {

        return this.statement.resultSetType;
    }

    public int getConcurrency()
        throws SQLException {

        return this.statement.resultSetConcurrency;
    }

    /**
     * rowUpdated, rowInserted and rowDeleted return a fixed false.
     */
    public boolean rowUpdated()
        throws SQLException {

        return false;
    }

    public boolean rowInserted()
        throws SQLException {

        return false;
    }

    public boolean rowDeleted()
        throws SQLException {

        return false;
    }

    /**
     * Picks the NULL encoding by the low byte of the column's raw type: NULL_BINARY for 0x2D and
     * 0x22, NULL_CHAR for 0x2F, 0x27 and 0x23, NULL_DATETIME for 0x6F, 0x3D and 0x3A, NULL_DEFAULT
     * for all others; it is then staged like any other value.
     */
    public void updateNull(int columnIndex)
        throws SQLException {

        byte[] value;
        switch ((byte) metaData
            .columnTypes[metaData.toZeroBasedIndex(columnIndex)]) {
            case 0x2D:
            case 0x22:
                value = JTurboConnection.NULL_BINARY;
                break;
            case 0x2F:
            case 0x27:
            case 0x23:
                value = JTurboConnection.NULL_CHAR;
                break;
            case 0x6F:
            case 0x3D:
            case 0x3A:
                value = JTurboConnection.NULL_DATETIME;
                break;
            default:
                value = JTurboConnection.NULL_DEFAULT;
        }
        stageColumnValue(columnIndex, value);
    }

    /**
     * Each typed updater only encodes its value with a TdsStatement builder and stages it; nothing
     * reaches the server until insertRow or updateRow.
     */
    public void updateBoolean(int columnIndex, boolean x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildBitParam(x));
    }


    public void updateByte(int columnIndex, byte x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildIntParam(x));
    }

    public void updateShort(int columnIndex, short x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildIntParamOut(x));
    }

    public void updateInt(int columnIndex, int x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildIntParamOut(x));
    }

    public void updateLong(int columnIndex, long x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildLongParam(x));
    }

    public void updateFloat(int columnIndex, float x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildFloatParam(x));
    }

    public void updateDouble(int columnIndex, double x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildDoubleParam(x));
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildDecimalParam(x));
    }

    /**
     * Encoded with the statement's encodeString, the same encoding updateObject uses for text
     * columns and for unmatched raw types.
     */
    public void updateString(int columnIndex, String x)
        throws SQLException {

        stageColumnValue(columnIndex, this.statement.encodeString(x));
    }

    public void updateBytes(int columnIndex, byte[] x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildBinaryParam(x));
    }

    /**
     * Date, Time and Timestamp values all go through the same buildDateTimeParam.
     */
    public void updateDate(int columnIndex, Date x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildDateTimeParam(x));
    }

    public void updateTime(int columnIndex, Time x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildDateTimeParam(x));
    }

    public void updateTimestamp(int columnIndex, Timestamp x)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.buildDateTimeParam(x));
    }

    /**
     * readStreamParam receives the column's raw type along with the stream and length, whereas
     * updateBinaryStream uses readStreamParamOut and updateCharacterStream uses readReaderParam
     * without a type.
     */
    public void updateAsciiStream(
        int columnIndex,
        InputStream x,
        int length)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.readStreamParam(
                x,
                length,
                metaData
                    .columnTypes[metaData.toZeroBasedIndex(columnIndex)]));
    }

    public void updateBinaryStream(
        int columnIndex,
        InputStream x,
        int length)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.readStreamParamOut(
                x,
                length,
                metaData
                    .columnTypes[metaData.toZeroBasedIndex(columnIndex)]));
    }

    public void updateCharacterStream(
        int columnIndex,
        Reader x,
        int length)
        throws SQLException {

        stageColumnValue(
            columnIndex,
            this.statement.readReaderParam(x, length));
    }

    public void updateObject(int columnIndex, Object x, int scale)
        throws SQLException {

        updateObject(columnIndex, x);
    }

    /**
     * Encodes by the low byte of the column's raw type and stages the result; a null value returns
     * without staging, leaving any earlier staged value for that column in place. Text codes take
     * String.valueOf(x), and other groups use bit, integer, date-time, binary, float or decimal
     * builders, several of them falling back when the object is not the expected class. Any
     * failure, such as a non-Date for a date code, becomes an SQLException with the exception's
     * text.
     */
    public void updateObject(int columnIndex, Object x)
        throws SQLException {

        try {
            if (x == null)
                return;
            byte[] statement;
            switch ((byte) metaData
                .columnTypes[metaData.toZeroBasedIndex(columnIndex)]) {
                case (byte) 0xA7:
                case (byte) 0xAF:
                case (byte) 0xE7:
                case (byte) 0xEF:
                case 0x2F:
                case 0x27:
                case 0x23:
                case 0x63:
                    statement = this.statement.encodeString(String.valueOf(x));
                    break;

                // A Boolean is sent as a bit, a Number as its int value, so 2.9 becomes 2, and
                // anything else as text.
                case 0x32:
                case 0x68:
                    if (x instanceof Boolean)
                        statement =
                            this.statement.buildBitParam(((Boolean) x).booleanValue());
                    else if (x instanceof Number)
                        statement = this.statement.buildIntParamOut(((Number) x).intValue());
                    else
                        statement = this.statement.encodeString(String.valueOf(x));
                    break;

                // Must be a java.util.Date or subclass; other objects fail the cast.
                case 0x3D:
                case 0x3A:
                case 0x6F:
                    statement = this.statement.buildDateTimeParam((java.util.Date) x);
                    break;

                // Numbers are cut to int, so a Long 5000000000 becomes 705032704; other objects go
                // as text.
                case 0x38:
                case 0x34:
                case 0x30:
                case 0x26:
                    if (x instanceof Number)
                        statement = this.statement.buildIntParamOut(((Number) x).intValue());
                    else
                        statement = this.statement.encodeString(String.valueOf(x));
                    break;

                case (byte) 0xA5:
                case (byte) 0xAD:
                case 0x22:
                case 0x25:
                case 0x2D:
                    // A stream is read into a buffer sized by available(); a byte[] is sent
                    // directly, and other objects as their toString bytes in the default charset.
                    if (x instanceof InputStream) {
                        int p = ((InputStream) x).available();
                        byte[] buffer = new byte[p];
                        ((InputStream) x).read(buffer);
                        statement = this.statement.buildBinaryParam(buffer);
                    }
                    else if (x instanceof byte[])
                        statement = this.statement.buildBinaryParam((byte[]) x);
                    else if (x == null)
                        statement = this.statement.buildBinaryParam((byte[]) x);
                    else
                        statement = this.statement.buildBinaryParam(x.toString().getBytes());
                    break;

                case 0x3E:
                case 0x6D:
                case 0x3B:
                    if (x == null) {
                        statement = JTurboConnection.NULL_DEFAULT;
                        break;
                    }
                    // Float keeps float encoding and Double double; other objects are parsed from
                    // their text, so the String "1.5" or an Integer 3 goes as a double.
                    if (x instanceof Float)
                        statement =
                            this.statement.buildFloatParam(((Float) x).floatValue());
                    else if (x instanceof Double)
                        statement =
                            this.statement.buildDoubleParam(((Double) x).doubleValue());
                    else
                        statement =
                            this.statement.buildDoubleParam(
                                (Double.valueOf(x.toString()).doubleValue()));
                    break;

                // Cast straight to BigDecimal, so an Integer or a String here fails.
                case 0x3C:
                case 0x6E:
                case 0x7A:
                    statement = this.statement.buildDecimalParam((BigDecimal) x);
                    break;

                case 0x6A:
                case 0x6C:
                    statement = this.statement.buildDecimalParam((BigDecimal) x);
                    break;

                default:
                    statement = this.statement.encodeString(String.valueOf(x));
            }
            stageColumnValue(columnIndex, statement);
        }
        catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    public void updateNull(String columnName)
        throws SQLException {

        updateNull(findColumn(columnName));
    }

    public void updateBoolean(String columnName, boolean x)
        throws SQLException {

        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(String columnName, byte x)
        throws SQLException {

        updateByte(findColumn(columnName), x);
    }

    public void updateShort(String columnName, short x)
        throws SQLException {

        updateShort(findColumn(columnName), x);
    }

    public void updateInt(String columnName, int x)
        throws SQLException {

        updateInt(findColumn(columnName), x);
    }

    public void updateLong(String columnName, long x)
        throws SQLException {

        updateLong(findColumn(columnName), x);
    }

    public void updateFloat(String columnName, float x)
        throws SQLException {

        updateFloat(findColumn(columnName), x);
    }

    public void updateDouble(String columnName, double x)
        throws SQLException {

        updateDouble(findColumn(columnName), x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x)
        throws SQLException {

        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateString(String columnName, String x)
        throws SQLException {

        updateString(findColumn(columnName), x);
    }

    public void updateBytes(String columnName, byte[] x)
        throws SQLException {

        updateBytes(findColumn(columnName), x);
    }

    public void updateDate(String columnName, Date x)
        throws SQLException {

        updateDate(findColumn(columnName), x);
    }

    public void updateTime(String columnName, Time x)
        throws SQLException {

        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(String columnName, Timestamp x)
        throws SQLException {

        updateTimestamp(findColumn(columnName), x);
    }

    public void updateAsciiStream(
        String columnName,
        InputStream x,
        int length)
        throws SQLException {

        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(
        String columnName,
        InputStream x,
        int length)
        throws SQLException {

        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateCharacterStream(
        String columnName,
        Reader reader,
        int length)
        throws SQLException {

        updateCharacterStream(
            findColumn(columnName),
            reader,
            length);
    }

    public void updateObject(String columnName, Object x)
        throws SQLException {

        updateObject(findColumn(columnName), x);
    }

    public void updateObject(String columnName, Object x, int scale)
        throws SQLException {

        updateObject(findColumn(columnName), x, scale);
    }

    /**
     * Requires an open cursor and refuses TYPE_SCROLL_INSENSITIVE. Each staged column is written
     * as a length byte, a 0x40 byte, an extra zero byte when connection.sql70 is set, the encoded
     * name, then its staged value minus the first byte. With nothing staged the request carries
     * the text INSERT, the statement's statusText and DEFAULT VALUES. Staging is dropped before
     * sending, so after a failed insert the values must be staged again.
     */
    public void insertRow()
        throws SQLException {

        if (this.closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (cursorHandle == 0)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: in insertRow(): ResultSet is read only.");
        if (this.statement.resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: insertRow() cannot be called when type is TYPE_SCROLL_INSENSITIVE.");

        try {
            ByteArrayOutputStream buffer;
            if (connection.sql70)
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSOR_70, 0);
            else
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSOR, 0);

            buffer.write(JTurboConnection.INSERT_OPTYPE);
            buffer.write(JTurboConnection.INSERT_ROWNUM);

            buffer.write(cursorTail);

            if (updatedColumns != null) {
                for (int j = 0; j < updatedColumns.length; j++) {
                    if (updatedColumns[j]) {
                        String cname = metaData.getColumnName(j + 1);
                        // The count includes the 0x40 byte written next: a column named ID gets 3.
                        buffer.write(cname.length() + 1);
                        buffer.write(0x40);
                        if (connection.sql70)
                            buffer.write(0);
                        buffer.write(connection.encodeString(cname));
                        byte[] val = updatedValues[j];
                        // Copying from index 1 leaves out the first byte of each builder's output.
                        buffer.write(val, 1, val.length - 1);
                    }
                }
                updatedColumns = null;
            }
            else {
                buffer.write(
                    this.statement.encodeString(
                        "INSERT "
                            + this.statement.statusText
                            + " DEFAULT VALUES"));
            }
            executeCursorRequest(buffer, "sp_cursor");
        }
        catch (Exception e) {
            throw new SQLException(e.toString());
        }

    }

    /**
     * Targets the row by rowIndex+1, its place in the held block rather than an absolute position,
     * and writes columns the same way as insertRow. The request is sent only when columns are
     * staged, so calling it with nothing staged sends nothing.
     */
    public void updateRow()
        throws SQLException {

        if (this.closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (cursorHandle == 0)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is read only.");

        try {
            ByteArrayOutputStream buffer;

            if (connection.sql70)
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSOR_70, 0);
            else
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSOR, 0);

            buffer.write(JTurboConnection.UPDATE_OPTYPE);

            buffer.write(
                this.statement.buildIntParamOut(
                    rowIndex + 1));
            buffer.write(cursorTail);

            if (updatedColumns != null) {
                for (int j = 0; j < updatedColumns.length; j++) {
                    if (updatedColumns[j]) {
                        String cname = metaData.getColumnName(j + 1);
                        buffer.write(cname.length() + 1);
                        buffer.write(0x40);
                        if (connection.sql70)
                            buffer.write(0);
                        buffer.write(connection.encodeString(cname));
                        byte[] val = updatedValues[j];
                        buffer.write(val, 1, val.length - 1);
                    }
                }
                updatedColumns = null;
                executeCursorRequest(buffer, "sp_cursor");
            }
        }
        catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    /**
     * Also targets rowIndex+1 within the held block and sends at once; this method itself leaves
     * rows and the position unchanged.
     */
    public void deleteRow()
        throws SQLException {

        if (this.closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (cursorHandle == 0)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is read only.");
        if (this.statement.resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: deleteRow() cannot be called when type is TYPE_SCROLL_INSENSITIVE.");

        try {
            ByteArrayOutputStream buffer;

            if (connection.sql70)
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSOR_70, 0);
            else
                buffer =
                    buildCursorRequest(JTurboConnection.SP_CURSOR, 0);
            buffer.write(JTurboConnection.DELETE_OPTYPE);

            buffer.write(
                this.statement.buildIntParamOut(
                    rowIndex + 1));

            executeCursorRequest(buffer, "sp_cursor");
        }
        catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    /**
     * Requires an updatable, scrollable result. The held rows are cleared first;
     * SERVER_CURSOR_TYPE steps back and forward to re-read the current row, other cursors refetch
     * the block at getRow() with FETCH_REFRESH, which bypasses the cache.
     */
    public void refreshRow()
        throws SQLException {

        if (this.closed)
            throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet is closed");
        if (this.statement.resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: ResultSet.refreshRow() is supported only on updatable ResultSet.");
        if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: The result set type is TYPE_FORWARD_ONLY so ResultSet.refreshRow() cannot be called");
        rows.removeAllElements();
        if (this.statement.resultSetType == SERVER_CURSOR_TYPE) {
            fetchFirstBlock(0, FETCH_PREVIOUS);
            fetchFirstBlock(0, FETCH_NEXT);
        }
        else {
            fetchAtPosition(getRow(), FETCH_REFRESH);
        }
    }

    /**
     * Dropping the flags array is enough: the next staged update allocates fresh arrays, so the
     * old values in updatedValues are never sent.
     */
    public void cancelRowUpdates()
        throws SQLException {

        updatedColumns = null;
    }

    public void moveToInsertRow()
        throws SQLException {

    }

    public void moveToCurrentRow()
        throws SQLException {

    }

    /**
     * Returns null once close has run, since close drops the statement.
     */
    public Statement getStatement()
        throws SQLException {

        return statement;
    }

    public Object getObject(int i, Map map)
        throws SQLException {

        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getObject(int i, Map map) not supported");
    }

    public Ref getRef(int i)
        throws SQLException {

        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getRef() not supported");
    }

    /**
     * Blob and Clob both wrap the getBytes result, so a text cell gives its default-charset bytes
     * and a NULL cell passes null to Lob.
     */
    public Blob getBlob(int i)
        throws SQLException {

        return new Lob(getBytes(i));
    }

    public Clob getClob(int i)
        throws SQLException {

        return new Lob(getBytes(i));
    }

    public Array getArray(int i)
        throws SQLException {

        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getArray() not supported");
    }

    public Object getObject(String colName, Map map)
        throws SQLException {

        return getObject(findColumn(colName), map);
    }

    public Ref getRef(String colName)
        throws SQLException {

        return getRef(findColumn(colName));
    }

    public Blob getBlob(String colName)
        throws SQLException {

        return getBlob(findColumn(colName));
    }

    public Clob getClob(String colName)
        throws SQLException {

        return getClob(findColumn(colName));
    }

    public Array getArray(String colName)
        throws SQLException {

        return getArray(findColumn(colName));
    }

    /**
     * Each Calendar overload of getDate, getTime and getTimestamp throws; the plain getters apply
     * the default time zone as decodeValue does.
     */
    public Date getDate(int columnIndex, Calendar cal)
        throws SQLException {

        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getDate(int i, Calendar cal) not supported");
    }

    public Date getDate(String columnName, Calendar cal)
        throws SQLException {

        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getDate(String columnName, Calendar cal) not supported");
    }

    public Time getTime(int columnIndex, Calendar cal)
        throws SQLException {

        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTime(int i, Calendar cal) not supported");
    }

    public Time getTime(String columnName, Calendar cal)
        throws SQLException {

        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTime(String columnName, Calendar cal) not supported");
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal)
        throws SQLException {

        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTimestamp(int i, Calendar cal) not supported");
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
        throws SQLException {

        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getTimestamp(String columnName, Calendar cal) not supported");
    }

    public URL getURL(int columnIndex)
        throws SQLException {

        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getURL() not supported");
    }

    public URL getURL(String columnName)
        throws SQLException {

        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: getURL() not supported");
    }

    public void updateRef(int columnIndex, Ref x)
        throws SQLException {

        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateRef() not supported");
    }

    public void updateRef(String columnName, Ref x)
        throws SQLException {

        throw new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateRef() not supported");
    }

    /**
     * The length passed on is whatever available() reports for the Blob's stream at that moment.
     */
    public void updateBlob(int columnIndex, Blob x)
        throws SQLException {

        try {
            InputStream i = x.getBinaryStream();
            updateBinaryStream(columnIndex, i, i.available());
        }
        catch (Exception e) {
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + e.toString());
        }
    }

    public void updateBlob(String columnName, Blob x)
        throws SQLException {

        updateBlob(findColumn(columnName), x);
    }

    /**
     * The Clob's ASCII stream goes through updateAsciiStream with the column's raw type, its
     * length again taken from available().
     */
    public void updateClob(int columnIndex, Clob x)
        throws SQLException {

        try {
            InputStream i = x.getAsciiStream();
            updateAsciiStream(columnIndex, i, i.available());
        }
        catch (Exception e) {
            throw new SQLException(
                "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " + e.toString());
        }
    }

    public void updateClob(String columnName, Clob x)
        throws SQLException {

        updateClob(findColumn(columnName), x);
    }

    public void updateArray(int columnIndex, Array x)
        throws SQLException {

        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateArray() not supported");
    }

    public void updateArray(String columnName, Array x)
        throws SQLException {

        throw new SQLException(
            "[JTurbo 3.0.1p2 JDBC 2.1 Driver]: updateArray() not supported");
    }

  // JDBC 4 members
  public int getHoldability() throws java.sql.SQLException { return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  /**
   * From here to the end every national-character, row id, XML, typed getObject and long-length or
   * lengthless stream updater throws SQLFeatureNotSupportedException; only isClosed, isWrapperFor
   * and unwrap do work.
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
  public boolean isClosed() throws java.sql.SQLException { return closed; }
  /**
   * True only when this object itself is an instance of iface; no other object is wrapped.
   */
  public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException { return iface.isInstance(this); }
  /**
   * Returns this object cast to iface, otherwise throws naming the requested interface.
   */
  public <T> T unwrap(Class<T> iface) throws java.sql.SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new java.sql.SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a wrapper for " + iface.getName()); }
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
