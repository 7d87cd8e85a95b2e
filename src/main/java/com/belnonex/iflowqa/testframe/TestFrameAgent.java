package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.server.intf.ActionAgentIntf;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

/**
 * The server-side action agent ActionAgentTest's plan names (@TestFrameAgent in
 * agents/agentsConfig.xml): it needs no data items and answers the work item's first choice, so
 * the plan's activity completes and its instance closes.
 */
public class TestFrameAgent implements ActionAgentIntf
{
    public String invokeService(IflowEnactmentContextIntf iec, String configFileName) throws Exception
    {
        return iec.getChoices()[0];
    }
}
