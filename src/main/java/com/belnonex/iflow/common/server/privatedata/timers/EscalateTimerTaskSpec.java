package com.belnonex.iflow.common.server.privatedata.timers;

import java.io.Serializable;

/**
 * Timer task: reassign the activity to the users and groups held in data items.
 */
public class EscalateTimerTaskSpec implements Serializable
{
    public String nameListField;
    public String groupListField;
}
