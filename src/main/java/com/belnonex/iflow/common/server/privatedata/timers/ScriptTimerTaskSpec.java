package com.belnonex.iflow.common.server.privatedata.timers;

import java.io.Serializable;

/**
 * Timer task: run the script held in a data item.
 */
public class ScriptTimerTaskSpec implements Serializable
{
    public String scriptField;
}
