package com.belnonex.iflow.server.dataobjects;

/**
 * How a timer's time is given; the values are those the timer types switch on.
 */
public enum TimerTimeSpecEnum
{
    RelativeTimer(0),
    AbsoluteTimer(1),
    PeriodicTimer(2),
    BusinessPeriodicTimer(3),
    BusinessRelativeTimer(4);

    private final int value;

    private TimerTimeSpecEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static TimerTimeSpecEnum from_int(int value)
    {
        for (TimerTimeSpecEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("TimerTimeSpecEnum: " + value);
    }
}
