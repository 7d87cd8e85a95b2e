package com.belnonex.iflow.server.dataobjects;

/**
 * States of an activity instance, in the state numbering the engine stores (3 running,
 * 4 waiting on a sub-process, which Activity handles as state 4, 5 closed, 11 aborted).
 */
public enum ActivityInstanceStatesEnum
{
    Initial(0),
    AisRunning(3),
    AisClosed(5),
    AisAborted(11),
    WaitingOnSubProcess(4);

    private final int value;

    private ActivityInstanceStatesEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ActivityInstanceStatesEnum from_int(int value)
    {
        for (ActivityInstanceStatesEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("ActivityInstanceStatesEnum: " + value);
    }
}
