package com.seldabex.jturbo.rowset;

import java.sql.SQLException;

/**
 * A row of a cached row set: a stored row or the insert row. Columns are 1-based.
 */
interface BaseRow {

    Object getColumnObject(int column) throws SQLException;

    Object[] getOriginalRow();

    void setColumnObject(int column, Object value, boolean clean);
}
