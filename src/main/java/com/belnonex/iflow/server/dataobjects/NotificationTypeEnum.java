/*
 * Converts notification kind numbers 0 to 5 to constants and back. from_int returns the constant
 * whose number matches, so 3 gives StateChange, and it throws IllegalArgumentException for any
 * other number, such as 6.
 */
package com.belnonex.iflow.server.dataobjects;

/**
 * Kinds of notification events.
 */
public enum NotificationTypeEnum
{
    Create(0),
    Delete(1),
    Modify(2),
    StateChange(3),
    Lock(4),
    Unlock(5);

    private final int value;

    private NotificationTypeEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static NotificationTypeEnum from_int(int value)
    {
        for (NotificationTypeEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("NotificationTypeEnum: " + value);
    }
}
