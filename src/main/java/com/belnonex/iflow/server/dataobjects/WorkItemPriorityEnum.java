/*
 * Maps stored priority numbers to constants, where a smaller number goes with a higher priority
 * (High 4, Medium 8, Low 12). from_int throws IllegalArgumentException for numbers in between,
 * such as 6.
 */
package com.belnonex.iflow.server.dataobjects;

/**
 * Work item priorities; 8 is the medium priority a new instance gets.
 */
public enum WorkItemPriorityEnum
{
    Low(12),
    Medium(8),
    High(4);

    private final int value;

    private WorkItemPriorityEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static WorkItemPriorityEnum from_int(int value)
    {
        for (WorkItemPriorityEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("WorkItemPriorityEnum: " + value);
    }
}
