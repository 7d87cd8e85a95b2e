package com.belnonex.iflow.server.dataobjects;

/**
 * Types of data set (UDA) values: 0 boolean, 1 string, 2 int, 3 float, 4 long, 8 decimal,
 * 9 date in milliseconds.
 */
public enum DataSetTypesEnum
{
    BooleanType(0),
    StringType(1),
    IntegerType(2),
    FloatType(3),
    LongType(4),
    BigDecimalType(8),
    DateType(9);

    private final int value;

    private DataSetTypesEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static DataSetTypesEnum from_int(int value)
    {
        for (DataSetTypesEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("DataSetTypesEnum: " + value);
    }
}
