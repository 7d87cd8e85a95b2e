/*
 * Pairs each definition state with its stored number, so from_int(1) returns Published. Any number
 * other than 0 or 1 throws IllegalArgumentException rather than returning null.
 */
package com.belnonex.iflow.server.dataobjects;

/**
 * States of a process definition: 0 draft, 1 published.
 */
public enum ProcessDefinitionStatesEnum
{
    Draft(0),
    Published(1);

    private final int value;

    private ProcessDefinitionStatesEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ProcessDefinitionStatesEnum from_int(int value)
    {
        for (ProcessDefinitionStatesEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("ProcessDefinitionStatesEnum: " + value);
    }
}
