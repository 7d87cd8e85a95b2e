/*
 * Maps stored instance state numbers to constants. The numbers are sparse (0, 7, 8, 11, 12), so
 * from_int matches on value, not ordinal: from_int(7) is PisRunning though its ordinal is 1, and 9
 * throws IllegalArgumentException.
 */
package com.belnonex.iflow.server.dataobjects;

/**
 * States of a process instance (7 running, 8 completed, 11 aborted, 12 suspended).
 */
public enum ProcessInstanceStatesEnum
{
    Created(0),
    PisRunning(7),
    PisCompleted(8),
    PisAborted(11),
    PisSuspend(12);

    private final int value;

    private ProcessInstanceStatesEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ProcessInstanceStatesEnum from_int(int value)
    {
        for (ProcessInstanceStatesEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("ProcessInstanceStatesEnum: " + value);
    }
}
