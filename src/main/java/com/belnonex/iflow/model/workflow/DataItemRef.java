package com.belnonex.iflow.model.workflow;

/**
 * A data item whose value can be set (written back on commitEdit).
 */
public interface DataItemRef extends DataItem
{
    public void setValue(String value);
}
