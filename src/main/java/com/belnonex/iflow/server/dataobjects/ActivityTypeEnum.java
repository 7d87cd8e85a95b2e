package com.belnonex.iflow.server.dataobjects;

/**
 * Node types of a plan; the values are the activity type ids stored with each activity
 * definition (Start 0, Exit 1; the instance code tests 10 for the voting activity).
 */
public enum ActivityTypeEnum
{
    StartNode(0),
    ExitNode(1),
    ActivityNode(2),
    AndJoinNode(3),
    AndSplitNode(4),
    ConditionSplitNode(5),
    SubProcessNode(6),
    ChainedProcessNode(7),
    DelayNode(8),
    RemoteSubProcessNode(9),
    VotingActivityNode(10);

    private final int value;

    private ActivityTypeEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ActivityTypeEnum from_int(int value)
    {
        for (ActivityTypeEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("ActivityTypeEnum: " + value);
    }
}
