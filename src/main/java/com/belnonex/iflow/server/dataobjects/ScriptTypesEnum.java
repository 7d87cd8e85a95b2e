/*
 * Gives each script kind a number from 0 to 6, here equal to declaration order. from_int still
 * matches on value, so reordering the constants keeps stored numbers valid, and an unknown number
 * throws IllegalArgumentException.
 */
package com.belnonex.iflow.server.dataobjects;

/**
 * Script kinds, by the number the engine passes to from_int.
 */
public enum ScriptTypesEnum
{
    InitScript(0),
    BodyScript(1),
    EpilogueScript(2),
    RoleScript(3),
    CommitScript(4),
    ProcessOwnerScript(5),
    TimerScript(6);

    private final int value;

    private ScriptTypesEnum(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }

    public static ScriptTypesEnum from_int(int value)
    {
        for (ScriptTypesEnum e : values())
            if (e.value == value)
                return e;
        throw new IllegalArgumentException("ScriptTypesEnum: " + value);
    }
}
