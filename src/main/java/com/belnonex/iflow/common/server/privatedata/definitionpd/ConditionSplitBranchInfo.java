package com.belnonex.iflow.common.server.privatedata.definitionpd;

import java.io.Serializable;

/**
 * One branch of a condition split: the arrow it takes, the value the condition data item is
 * compared with, the comparison operator and whether it is the default branch.
 */
public class ConditionSplitBranchInfo implements Serializable
{
    public String arrowLabel;
    public Object comparisionValue;
    public int comparisionOperandValue;
    public boolean isDefault;

    public ConditionSplitBranchInfo()
    {
    }
}
