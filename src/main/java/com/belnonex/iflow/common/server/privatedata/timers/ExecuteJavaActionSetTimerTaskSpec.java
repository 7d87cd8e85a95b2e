package com.belnonex.iflow.common.server.privatedata.timers;

import java.io.Serializable;

/**
 * Timer task: run the Java action set held in a data item.
 */
public class ExecuteJavaActionSetTimerTaskSpec implements Serializable
{
    public String javaActionSetField;
}
