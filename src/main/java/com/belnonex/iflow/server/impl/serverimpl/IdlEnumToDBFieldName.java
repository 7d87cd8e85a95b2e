/*
 * Resolves a numeric list field to a column name by converting the number with
 * ListFieldsEnum.from_int and switching on the constant. Only the ListFieldsEnum element type is
 * accepted. Any other type, a number that from_int rejects with IllegalArgumentException, or a
 * constant the switch does not name ends in ServerOperationFailed 10012, which carries the type
 * and the number.
 */
package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;

/**
 * Maps the field ids of the list views to the column names of config/schema.sql's views.
 */
public class IdlEnumToDBFieldName
{
    public static String getFieldName(TWFElementTypeEnum elementTypeEnum, int fieldEnum) throws ServerOperationFailed
    {
        if (elementTypeEnum == TWFElementTypeEnum.ListFieldsEnum) {
            try {
                // A constant with no case here leaves the switch without returning and reaches the
                // throw below.
                switch (ListFieldsEnum.from_int(fieldEnum)) {
                case LfProcessDefinitionId: return "processDefinitionId";
                case LfProcessInstanceId: return "processInstanceId";
                case LfWorkItemId: return "workItemId";
                case LfWorkItemActivityInstanceId: return "workItemActivityInstanceId";
                case LfWorkItemState: return "workItemState";
                case LfWorkItemLabel: return "workItemLabel";
                case LfUdaName: return "udaName";
                case LfUdaBooleanValue: return "udaBooleanValue";
                case LfUdaStringValue: return "udaStringValue";
                case LfUdaIntValue: return "udaIntValue";
                case LfUdaFloatValue: return "udaFloatValue";
                case LfUdaLongValue: return "udaLongValue";
                }
            } catch (IllegalArgumentException e) {
                // falls through to the error below
            }
        }
        // For example, a field number of 99 gives the message "<elementTypeEnum> field 99".
        throw new ServerOperationFailed(10012, elementTypeEnum + " field " + fieldEnum);
    }
}
