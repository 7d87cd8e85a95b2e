package com.belnonex.iflow.server.dataobjects;

/**
 * Process instance fields that a creator may set through ProcessInstanceAVLElement; the
 * values are the field ids the instance constructor switches on.
 */
public enum ProcessInstanceFieldsEnum
{
    ParentId(1),
    Priority(4),
    Initiator(5),
    Label(6),
    Title(7),
    Description(8),
    ParentProcessURI(10);

    private final int value;

    private ProcessInstanceFieldsEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ProcessInstanceFieldsEnum from_int(int value)
    {
        for (ProcessInstanceFieldsEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("ProcessInstanceFieldsEnum: " + value);
    }
}
