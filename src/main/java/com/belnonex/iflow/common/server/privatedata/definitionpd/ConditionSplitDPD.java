package com.belnonex.iflow.common.server.privatedata.definitionpd;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.server.privatedata.PrivateDataXML;
import java.io.Serializable;
import java.util.Vector;

/**
 * The private data of a condition split node: the data item tested, its branches
 * (ConditionSplitBranchInfo) and whether more than one branch may be taken.
 */
public class ConditionSplitDPD implements Serializable
{
    public String conditionAttribute;
    public Vector branchInfos = new Vector();
    public boolean activateMultipleArrows;

    public String getConditionAttribute()
    {
        return conditionAttribute;
    }

    public Vector getAllBranchInfos()
    {
        return branchInfos;
    }

    public boolean getActivateMultipleArrows()
    {
        return activateMultipleArrows;
    }

    public static Object convertFromXML(String xml) throws PrivateDataException
    {
        return PrivateDataXML.fromXML(xml);
    }

    public static String convertToXML(ConditionSplitDPD pd) throws PrivateDataException
    {
        return PrivateDataXML.toXML(pd);
    }
}
