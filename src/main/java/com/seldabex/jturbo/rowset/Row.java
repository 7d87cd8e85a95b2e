package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

//******************************************************************************
//  A Row object holds the data for a given row of rowset data.  Each column
//  has an original (virgin) value and, once updated, a changed (dirty) value.
//  If the column is dirty we return the changed data.  If not dirty we return
//  the original data element.
//******************************************************************************
class Row implements BaseRow, Serializable, Cloneable {

    // Original row values
    private Object[] virginData;

    private Object[] dirtyData;

    private BitSet dirtySet;
    private boolean dirty;

    // Have we been deleted, updated or inserted?
    private boolean deleted;
    private boolean updated;
    private boolean inserted;


    public Row (int columnCount) {
        virginData = new Object[columnCount];
        dirtyData = new Object[columnCount];
        dirtySet = new BitSet(columnCount);
        dirty = false;
    }

    public Row (int columnCount, Object[] source) {
        int i;
        virginData = new Object[columnCount];
        for (i = 0; i < columnCount; i++) {
            virginData[i] = source[i];
        }
        dirtyData = new Object[columnCount];
        dirtySet = new BitSet(columnCount);
        dirty = false;
    }

    /**
     * Return the values of the row
     *
     * @return Object[]
     */
    public Object[] getOriginalRow() {
        return (virginData);
    }

    /**
     * Clear the deleted flag
     */
    public void clearDeleted() {
        deleted = false;
    }

    /**
     * Clear the updated flag and discard all changed column values
     */
    public void clearUpdated() {
        int i;
        updated = false;

        for (i = 0; i < dirtyData.length; i++) {
            dirtyData[i] = null;
            dirtySet.clear(i);
        }
    }

    /**
     * isColumnDirty:
     * <P>
     * Query whether a column is dirty, that is whether it has been updated.
     * The column is a 1-based index.
     *
     */
    private boolean isColumnDirty (int column) {
        return (dirtySet.get(column - 1));
    }

    /**
     * getColumnObject:
     * <P>
     * Return the data at the specified column.  If the column is dirty the
     * changed data is returned, otherwise the virgin data.
     *
     */
    public Object getColumnObject (int column) throws SQLException {
        Object obj = null;
        if (isColumnDirty(column)) {
            obj = dirtyData[column - 1];
        } else {
            obj = virginData[column - 1];
        }
        return (obj);
    }

    /**
     * Return the deleted flag
     *
     * @return boolean
     */
    public boolean getDeleted() {
        return (deleted);
    }

    /**
     * Return the inserted flag
     *
     * @return boolean
     */
    public boolean getInserted() {
        return (inserted);
    }

    /**
     * Return the updated flag
     *
     * @return boolean
     */
    public boolean getUpdated() {
        return (updated);
    }

    /**
     * setColumnDirty:
     * <P>
     *  Set the column as dirty in this row.  Use to record which columns have
     *  been updated.  The column is a 0-based array index.
     *
     */
    private void setColumnDirty (int column) {
        dirtySet.set(column);
    }

    /**
     * setColumnObject:
     * <P>
     * Set the column value.  When clean is false the virgin data is set;
     * otherwise the changed data is set and the column is marked dirty.
     *
     */
    public void setColumnObject (int column, Object obj, boolean clean) {
        if (clean == false) {
            virginData[column - 1] = obj;
        } else {
            dirtyData[column - 1] = obj;
            setColumnDirty(column - 1);
        }
    }

    /**
     * Set the deleted flag
     */
    public void setDeleted() {
        deleted = true;
        dirty = true;
    }

    /**
     * Set the inserted flag
     */
    public void setInserted() {
        inserted = true;
        dirty = true;
    }

    /**
     * Set the updated flag if any column is dirty
     */
    public void setUpdated() {
        int column, limit;
        for (column = 1, limit = virginData.length; column <= limit; column++) {
            if (isColumnDirty(column)) {
                updated = true;
                dirty = true;
                return;
            }
        }
    }
}
