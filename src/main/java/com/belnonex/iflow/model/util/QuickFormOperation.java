package com.belnonex.iflow.model.util;

/**
 * One piece of a parsed QuickForm template: literal text (opCode 1) or a {{token}} with its
 * parameter (2 Field, 3 Input, 4 Select, 5 unknown token, 6 TextArea, 7 Hidden).
 */
public class QuickFormOperation
{
    public int opCode;
    public String paramValue;

    public QuickFormOperation(int opCode, String paramValue)
    {
        this.opCode = opCode;
        this.paramValue = paramValue;
    }
}
