/*
 * Names one ORDER BY column and its direction; the query builders append field as written, then
 * ASC when ascending is true, otherwise DESC.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * One column of an ORDER BY clause.
 */
public final class OrderByStruct implements java.io.Serializable
{
    public String field;
    public boolean ascending;

    public OrderByStruct()
    {
    }

    public OrderByStruct(String field, boolean ascending)
    {
        this.field = field;
        this.ascending = ascending;
    }
}
