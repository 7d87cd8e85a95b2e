/*
 * Maps the stored arrow type number to its constant. 0 is the only value, so from_int throws
 * IllegalArgumentException for any other number.
 */
package com.belnonex.iflow.server.dataobjects;

/**
 * Arrow types; a plan has one kind of arrow.
 */
public enum ArrowTypeEnum
{
    Arrow(0);

    private final int value;

    private ArrowTypeEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ArrowTypeEnum from_int(int value)
    {
        for (ArrowTypeEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("ArrowTypeEnum: " + value);
    }
}
