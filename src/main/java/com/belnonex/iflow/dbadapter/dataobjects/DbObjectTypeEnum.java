package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * The kinds of stored objects. The int values are kept in the History and TimerInstance
 * producerType/consumerType columns; ArrowType is 0 and ActivityType is 3, the keys the
 * process instance update uses for arrows and activities.
 */
public enum DbObjectTypeEnum
{
    ArrowType(0),
    ArrowDefinition(1),
    ArrowInstance(2),
    ActivityType(3),
    ActivityDefinition(4),
    ActivityInstance(5),
    ProcessType(6),
    ProcessInstance(7),
    ProcessDataSet(8),
    ProcessTimer(9),
    ActivityTimer(10),
    TimerType(11),
    TimerInstance(12),
    History(13),
    WorkItem(14);

    private final int value;

    private DbObjectTypeEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static DbObjectTypeEnum from_int(int value)
    {
        for (DbObjectTypeEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("DbObjectTypeEnum: " + value);
    }
}
