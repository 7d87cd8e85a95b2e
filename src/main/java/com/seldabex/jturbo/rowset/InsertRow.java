package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.BitSet;

import javax.sql.RowSetMetaData;

//******************************************************************************
//  An InsertRow object holds the data for the row that is added when the
//  RowSet is modified using the insertRow method.
//******************************************************************************
class InsertRow implements BaseRow, Serializable, Cloneable {

    // The data that was inserted
    private Object[] virginData;

    // Use this set to find out if a value has been given for a column
    private BitSet dirtySet;

    private int columnCount;

    public InsertRow (int columnCount) {
        virginData = new Object[columnCount];
        dirtySet = new BitSet(columnCount);
        this.columnCount = columnCount;
    }

    public Object getColumnObject (int column) throws SQLException {
        if (dirtySet.get(column - 1) == false) {
            throw (new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                "No value found in this column"));
        }
        return (virginData[column - 1]);
    }

    public Object[] getOriginalRow() {
        return (virginData);
    }

    public boolean isOkayToInsert (RowSetMetaData metaData) throws SQLException {
        for (int i = 0; i < columnCount; i++) {
            if ((dirtySet.get(i) == false) &&
                (metaData.isNullable(i + 1) == ResultSetMetaData.columnNoNulls)) {
                throw (new SQLException("[JTurbo 3.0.1p2 JDBC 2.1 Driver]: " +
                    "The column " + metaData.getColumnName(i + 1) +
                    " cannot be assigned null"));
            }
        }
        return (true);
    }

    public void setColumnObject (int column, Object value, boolean virgin) {
        virginData[column - 1] = value;
        if (virgin == false) {
            dirtySet.set(column - 1);
        }
    }

}
