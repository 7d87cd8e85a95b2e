package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitBranchInfo;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitDPD;
import com.belnonex.iflow.model.workflow.ConditionSpec;

/**
 * The rule of a condition node, held as the server's ConditionSplitDPD: per arrow label the
 * comparison operator, the value and whether it is the default branch.
 */
public class ConditionSpecImpl implements ConditionSpec
{
    ConditionSplitDPD dpd;

    public ConditionSpecImpl(ConditionSplitDPD dpd)
    {
        this.dpd = dpd == null ? new ConditionSplitDPD() : dpd;
    }

    public String getConditionAttribute() { return dpd.conditionAttribute; }

    public void setConditionAttribute(String dataItemName) { dpd.conditionAttribute = dataItemName; }

    /** Sets the branch of an arrow, replacing an earlier one for the same arrow. */
    public void setCondBranchSpecInfo(String arrowName, int operator, String value, boolean isDefault)
    {
        ConditionSplitBranchInfo bi = null;
        for (int i = 0; i < dpd.branchInfos.size(); i++)
            if (((ConditionSplitBranchInfo) dpd.branchInfos.elementAt(i)).arrowLabel.equals(arrowName))
                bi = (ConditionSplitBranchInfo) dpd.branchInfos.elementAt(i);
        if (bi == null) {
            bi = new ConditionSplitBranchInfo();
            bi.arrowLabel = arrowName;
            dpd.branchInfos.addElement(bi);
        }
        bi.comparisionOperandValue = operator;
        bi.comparisionValue = value;
        bi.isDefault = isDefault;
    }
}
