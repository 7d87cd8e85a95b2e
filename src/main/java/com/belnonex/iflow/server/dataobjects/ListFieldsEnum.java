package com.belnonex.iflow.server.dataobjects;

/**
 * Field ids of the work-item list views (WorkItemListView, WorkItemUdaListView); the
 * field-name map turns them into the views' column names.
 */
public enum ListFieldsEnum
{
    LfProcessDefinitionId(0),
    LfProcessInstanceId(1),
    LfWorkItemId(14),
    LfWorkItemActivityInstanceId(15),
    LfWorkItemState(16),
    LfWorkItemLabel(19),
    LfUdaName(20),
    LfUdaBooleanValue(21),
    LfUdaStringValue(22),
    LfUdaIntValue(23),
    LfUdaFloatValue(24),
    LfUdaLongValue(25);

    private final int value;

    private ListFieldsEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ListFieldsEnum from_int(int value)
    {
        for (ListFieldsEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("ListFieldsEnum: " + value);
    }

    /**
     * The field holding a UDA value of the given data set type: 0 boolean, 1 string and 8
     * BigDecimal as text, 2 int, 3 float, 4 long and 9 date in milliseconds; -1 for any other.
     */
    public static int getUdaValueColumnFromType(int udaType)
    {
        switch (udaType) {
        case 0: return LfUdaBooleanValue.value;
        case 1:
        case 8: return LfUdaStringValue.value;
        case 2: return LfUdaIntValue.value;
        case 3: return LfUdaFloatValue.value;
        case 4:
        case 9: return LfUdaLongValue.value;
        default: return -1;
        }
    }
}
