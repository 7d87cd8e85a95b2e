package com.belnonex.iflow.common.server.privatedata.timers;

import java.io.Serializable;

/**
 * When a timer fires: its kind (TimerTimeSpecEnum value) and the data item that holds the time.
 */
public class TimerTimeSpec implements Serializable
{
    public int timerType;
    public String timeField;
}
