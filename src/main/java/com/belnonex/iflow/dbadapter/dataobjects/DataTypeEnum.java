package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * The data types of user defined attributes, by the type codes stored in UdaValues.udaType.
 */
public enum DataTypeEnum
{
    Boolean(0),
    String(1),
    Integer(2),
    Float(3),
    Long(4),
    BigDecimal(8),
    Date(9);

    private final int value;

    private DataTypeEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static DataTypeEnum from_int(int value)
    {
        for (DataTypeEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("DataTypeEnum: " + value);
    }
}
