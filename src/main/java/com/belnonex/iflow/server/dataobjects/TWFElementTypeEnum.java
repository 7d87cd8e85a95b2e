package com.belnonex.iflow.server.dataobjects;

/**
 * The kinds of server elements that the life cycle controller caches and the field-name map
 * knows; ListFieldsEnum names the list views.
 */
public enum TWFElementTypeEnum
{
    ProcessDefinitionElement(0),
    ProcessInstanceElement(1),
    ListFieldsEnum(2);

    private final int value;

    private TWFElementTypeEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static TWFElementTypeEnum from_int(int value)
    {
        for (TWFElementTypeEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("TWFElementTypeEnum: " + value);
    }
}
