package com.belnonex.iflow.model.workflow;

/**
 * A named, typed value (data item): type names BOOLEAN, STRING, INTEGER, FLOAT, LONG,
 * BIGDECIMAL, DATE.
 */
public interface DataItem
{
    public String getName();

    public String getValue();

    public String getType();
}
