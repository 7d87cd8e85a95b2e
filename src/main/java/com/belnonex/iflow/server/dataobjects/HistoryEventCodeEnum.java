package com.belnonex.iflow.server.dataobjects;

/**
 * Codes of the events written to the history. The analytics events read them as
 * Twf30.createVMEvent and VMEventDispatcher do: 0 process created, 1 activity reached, 2 choice
 * made (a vote on a voting activity), 6 process ended, 10 and 11 work started and stopped.
 */
public enum HistoryEventCodeEnum
{
    Start(0),
    Activate(1),
    MakeChoice(2),
    Accept(3),
    Decline(4),
    Reassign(5),
    Exit(6),
    CreateSubProcess(7),
    SuspendWorkItem(8),
    ResumeWorkItem(9),
    StartWork(10),
    StopWork(11);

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
