/*
 * Maps stored notification class numbers 0 to 4 to constants and back. value() gives the number,
 * and from_int scans the constants and throws IllegalArgumentException for any number outside 0 to
 * 4.
 */
package com.belnonex.iflow.server.dataobjects;

/**
 * Classes of notification events.
 */
public enum NotificationClassEnum
{
    ProcessDefinition(0),
    ProcessInstance(1),
    ActivityInstance(2),
    WorkItem(3),
    SequenceId(4);

    private final int value;

    private NotificationClassEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static NotificationClassEnum from_int(int value)
    {
        for (NotificationClassEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("NotificationClassEnum: " + value);
    }
}
