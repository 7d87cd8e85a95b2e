/*
 * Maps stored work item state numbers to constants, including 16 waiting for a sub-process and 17
 * voted. from_int matches on value, so numbers in the gaps, such as 5 or 7, throw
 * IllegalArgumentException.
 */
package com.belnonex.iflow.server.dataobjects;

/**
 * States of a work item (3 active, 4 inactive, 6 declined, 8 accepted, 14 suspended,
 * 15 read).
 */
public enum WorkItemStatesEnum
{
    Active(3),
    Inactive(4),
    Declined(6),
    Accepted(8),
    Suspended(14),
    Read(15),
    WaitingForSubProcess(16),
    Voted(17);

    private final int value;

    private WorkItemStatesEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static WorkItemStatesEnum from_int(int value)
    {
        for (WorkItemStatesEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("WorkItemStatesEnum: " + value);
    }
}
