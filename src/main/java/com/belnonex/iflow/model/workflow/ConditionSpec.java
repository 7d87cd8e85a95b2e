package com.belnonex.iflow.model.workflow;

/**
 * The rule of a condition node: the data item tested and, per outgoing arrow, the operator,
 * the value compared and whether it is the default branch.
 */
public interface ConditionSpec
{
    public String getConditionAttribute();

    public void setConditionAttribute(String dataItemName);

    public void setCondBranchSpecInfo(String arrowName, int operator, String value, boolean isDefault);
}
