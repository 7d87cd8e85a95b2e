/*
 * Maps the timer owner numbers 0 server, 1 process and 2 activity to constants. from_int loops
 * over values() and throws IllegalArgumentException for any other number, such as 3.
 */
package com.belnonex.iflow.server.dataobjects;

/**
 * Owners of a timer: the server, a process or an activity.
 */
public enum TimerTypeEnum
{
    ServerTimer(0),
    ProcessTimer(1),
    ActivityTimer(2);

    private final int value;

    private TimerTypeEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static TimerTypeEnum from_int(int value)
    {
        for (TimerTypeEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("TimerTypeEnum: " + value);
    }
}
