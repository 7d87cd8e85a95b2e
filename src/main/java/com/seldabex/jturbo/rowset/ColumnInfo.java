/*
 * Plain per-column fields with no logic. It is Serializable, so adding, removing or retyping a
 * field changes its serialized form.
 */
package com.seldabex.jturbo.rowset;

import java.io.Serializable;

/**
 * What RowSetMetaDataImpl holds for one column.
 */
class ColumnInfo implements Serializable {

    boolean autoIncrement;
    boolean caseSensitive;
    boolean currency;
    boolean searchable;
    boolean signed;
    String catalogName;
    String columnName;
    String label;
    String schemaName;
    String tableName;
    String typeName;
    int displaySize;
    int nullable;
    int precision;
    int scale;
    int type;
}
