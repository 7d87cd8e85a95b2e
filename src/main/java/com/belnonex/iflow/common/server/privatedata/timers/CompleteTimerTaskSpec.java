package com.belnonex.iflow.common.server.privatedata.timers;

import java.io.Serializable;

/**
 * Timer task: complete the activity with the choice held in a data item (for a voting activity, the voting result).
 */
public class CompleteTimerTaskSpec implements Serializable
{
    public String votingChoiceField;
}
