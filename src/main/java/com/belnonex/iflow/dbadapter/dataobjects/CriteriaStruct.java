package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * One condition of a query: field, SQL operator and value (a literal or another column).
 */
public final class CriteriaStruct implements java.io.Serializable
{
    public String field;
    public String sqlOperator;
    public String value;

    public CriteriaStruct()
    {
    }

    public CriteriaStruct(String field, String sqlOperator, String value)
    {
        this.field = field;
        this.sqlOperator = sqlOperator;
        this.value = value;
    }

    public String toString()
    {
        return field + " " + sqlOperator + " " + value;
    }
}
