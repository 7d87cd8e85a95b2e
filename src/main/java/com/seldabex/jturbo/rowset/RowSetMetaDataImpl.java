/*
 * Stores metadata for each rowset column in an array of ColumnInfo entries and answers the
 * RowSetMetaData queries from it. setColumnCount must be called first, because until then the
 * array is empty and every indexed setter or getter fails. Column arguments are 1-based and map to
 * slot i - 1. getColumnClassName works from getColumnType, which translates the stored internal
 * type, so class names follow the translated type.
 */
package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.RowSetMetaData;

/**
 * <P>
 * <B>Note:</B> This class can be used to simulate metadata for local
 * rowset processing.
 *
 */
public class RowSetMetaDataImpl implements RowSetMetaData, Serializable {

    /**
     * Stays empty until setColumnCount runs, so an indexed access before then raises
     * ArrayIndexOutOfBoundsException rather than NullPointerException.
     */
    private ColumnInfo[] columnInfo = new ColumnInfo[0];

    /**
     * setColumnCount keeps this equal to columnInfo.length, and getColumnCount returns it as is.
     */
    private int columnCount = 0;


    /** Creates a new instance of RowSetMetaDataImpl */
    public RowSetMetaDataImpl() {
    }

    /**
     * As with every indexed setter here, a column outside 1..columnCount throws
     * ArrayIndexOutOfBoundsException rather than SQLException; column 0 maps to index -1.
     */
    public void setAutoIncrement (int i, boolean b) throws SQLException {
        columnInfo[i - 1].autoIncrement = b;
    }

    public void setCaseSensitive (int i, boolean b) throws SQLException {
        columnInfo[i - 1].caseSensitive = b;
    }

    public void setCatalogName (int i, String s) throws SQLException {
        columnInfo[i - 1].catalogName = s;
    }

    /**
     * Replaces the whole array, so values set earlier for any column are lost; call it before the
     * per-column setters. A negative count throws NegativeArraySizeException, and zero leaves no
     * columns.
     */
    public void setColumnCount (int i) throws SQLException {
        columnCount = i;

        // Reset columnInfo array
        columnInfo = new ColumnInfo[columnCount];

        // Initialize columnInfo array
        for (int x = 0; x < columnCount; x++) {
            // Each slot gets a fresh ColumnInfo so the setters can assign fields directly; without
            // this loop every setter would throw NullPointerException.
            columnInfo[x] = new ColumnInfo();
        }
    }

    public void setColumnDisplaySize (int i, int n) throws SQLException {
        columnInfo[i - 1].displaySize = n;
    }

    public void setColumnLabel (int i, String s) throws SQLException {
        columnInfo[i - 1].label = s;
    }

    public void setColumnName (int i, String s) throws SQLException {
        columnInfo[i - 1].columnName = s;
    }

    public void setColumnType (int i, int n) throws SQLException {
        columnInfo[i - 1].type = n;
    }

    public void setColumnTypeName (int i, String s) throws SQLException {
        columnInfo[i - 1].typeName = s;
    }

    public void setCurrency (int i, boolean b) throws SQLException {
        columnInfo[i - 1].currency = b;
    }

    public void setNullable (int i, int n) throws SQLException {
        columnInfo[i - 1].nullable = n;
    }

    public void setPrecision (int i, int n) throws SQLException {
        columnInfo[i - 1].precision = n;
    }

    public void setScale (int i, int n) throws SQLException {
        columnInfo[i - 1].scale = n;
    }

    public void setSchemaName (int i, String s) throws SQLException {
        columnInfo[i - 1].schemaName = s;
    }

    public void setSearchable (int i, boolean b) throws SQLException {
        columnInfo[i - 1].searchable = b;
    }

    public void setSigned (int i, boolean b) throws SQLException {
        columnInfo[i - 1].signed = b;
    }

    /**
     * setTableName: a null name is stored as an empty string
     *
     */
    public void setTableName (int i, String s) throws SQLException {
        // After setTableName(i, null), getTableName returns an empty string rather than null.
        if (s != null) {
            columnInfo[i - 1].tableName = s;
        } else {
            columnInfo[i - 1].tableName = "";
        }
    }

    public String getCatalogName (int i) throws SQLException {
        return (columnInfo[i - 1].catalogName);
    }

    /**
     * Works from the translated type, not the stored one: for a stored type of -9, getColumnType
     * gives Types.VARCHAR, so this returns java.lang.String.
     */
    public String getColumnClassName (int i) throws SQLException {

        switch (getColumnType(i)) {

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // "[B" is the JVM class name of byte[], the same string that
                // byte[].class.getName() returns.
                return ("[B");

            case Types.NUMERIC:
            case Types.DECIMAL:
                return ("java.math.BigDecimal");

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return ("java.lang.String");

            case Types.BIT:
                return ("java.lang.Boolean");

            case Types.TINYINT:
                return ("java.lang.Byte");

            case Types.SMALLINT:
                return ("java.lang.Short");

            case Types.INTEGER:
                return ("java.lang.Integer");

            case Types.BIGINT:
                return ("java.lang.Long");

            case Types.REAL:
                return ("java.lang.Float");

            case Types.FLOAT:
            case Types.DOUBLE:
                return ("java.lang.Double");

            case Types.STRUCT:
                return ("java.sql.Struct");

            case Types.ARRAY:
                return ("java.sql.Array");

            case Types.BLOB:
                return ("java.sql.Blob");

            case Types.CLOB:
                return ("java.sql.Clob");

            case Types.REF:
                return ("java.sql.Ref");

            case Types.DATE:
                return ("java.sql.Date");

            case Types.TIME:
                return ("java.sql.Time");

            case Types.TIMESTAMP:
                return ("java.sql.Timestamp");
        }

        // Reached for any type without a case, such as Types.OTHER or Types.NULL; getColumnType is
        // called again only to put the value into the message.
        throw (new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
            "getColumnClassName() was passed an unknown data type: " +
            getColumnType(i)));
    }

    public int getColumnCount() throws SQLException {
        return (columnCount);
    }

    public int getColumnDisplaySize (int i) throws SQLException {
        return (columnInfo[i - 1].displaySize);
    }

    public String getColumnLabel (int i) throws SQLException {
        return (columnInfo[i - 1].label);
    }

    public String getColumnName (int i) throws SQLException {
        return (columnInfo[i - 1].columnName);
    }

    /**
     * getColumnType: maps the driver's internal types -8 to -11 onto
     * standard JDBC types; all other types are returned unchanged
     *
     */
    public int getColumnType (int i) throws SQLException {
        int internalType = getColumnInternalType(i);
        // Both -11 and -8 come back as Types.CHAR, so the mapping cannot be reversed; code that
        // needs the stored value must call getColumnInternalType.
        switch (internalType) {
            case -11:
                return Types.CHAR;
            case -10:
                return Types.LONGVARCHAR;
            case -9:
                return Types.VARCHAR;
            case -8:
                return Types.CHAR;
        }
        // Every other value, including standard ones such as Types.INTEGER (4), passes through
        // unchanged.
        return (internalType);
    }

    /**
     * Returns the value exactly as given to setColumnType, without the translation that
     * getColumnType applies.
     */
    public int getColumnInternalType (int i) throws SQLException {
        return (columnInfo[i - 1].type);
    }

    public String getColumnTypeName (int i) throws SQLException {
        return (columnInfo[i - 1].typeName);
    }

    public int getPrecision (int i) throws SQLException {
        return (columnInfo[i - 1].precision);
    }

    public int getScale (int i) throws SQLException {
        return (columnInfo[i - 1].scale);
    }

    public String getSchemaName (int i) throws SQLException {
        return (columnInfo[i - 1].schemaName);
    }

    public String getTableName (int i) throws SQLException {
        return (columnInfo[i - 1].tableName);
    }

    public boolean isAutoIncrement (int i) throws SQLException {
        return (columnInfo[i - 1].autoIncrement);
    }

    public boolean isCaseSensitive (int i) throws SQLException {
        return (columnInfo[i - 1].caseSensitive);
    }

    public boolean isCurrency (int i) throws SQLException {
        return (columnInfo[i - 1].currency);
    }

    /**
     * Returns false for every column without touching the array, so it never throws, even for an
     * index outside 1..columnCount.
     */
    public boolean isDefinitelyWritable (int i) throws SQLException {
        return (false);
    }

    public int isNullable (int i) throws SQLException {
        return (columnInfo[i - 1].nullable);
    }

    /**
     * Always false, just as isWritable is always true, whatever the setters stored, so no column
     * can be reported as read-only.
     */
    public boolean isReadOnly (int i) throws SQLException {
        return (false);
    }

    public boolean isSearchable (int i) throws SQLException {
        return (columnInfo[i - 1].searchable);
    }

    public boolean isSigned (int i) throws SQLException {
        return (columnInfo[i - 1].signed);
    }

    public boolean isWritable (int i) throws SQLException {
        return (true);
    }

  // JDBC 4 members
  public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException { return iface.isInstance(this); }
  /**
   * Only this object itself can be unwrapped: if it is not an instance of iface, an SQLException
   * naming that interface is thrown instead of returning null.
   */
  public <T> T unwrap(Class<T> iface) throws java.sql.SQLException { if (iface.isInstance(this)) return iface.cast(this); throw new java.sql.SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: Not a wrapper for " + iface.getName()); }
}
