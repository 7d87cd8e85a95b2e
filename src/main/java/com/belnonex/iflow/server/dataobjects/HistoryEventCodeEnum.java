package com.belnonex.iflow.server.dataobjects;

/**
 * Codes of the events written to the history.
 */
public enum HistoryEventCodeEnum
{
    Start(1),
    Activate(2),
    Accept(3),
    Decline(4),
    Reassign(5),
    MakeChoice(6),
    Exit(7),
    CreateSubProcess(8),
    SuspendWorkItem(9),
    ResumeWorkItem(10),
    StartWork(11),
    StopWork(12);

    private final int value;

    private HistoryEventCodeEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static HistoryEventCodeEnum from_int(int value)
    {
        for (HistoryEventCodeEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("HistoryEventCodeEnum: " + value);
    }
}
