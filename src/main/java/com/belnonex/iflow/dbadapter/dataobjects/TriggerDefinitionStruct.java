package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A trigger of a process (activityDefinitionId -1) or of an activity.
 */
public final class TriggerDefinitionStruct implements java.io.Serializable, Cloneable
{
    public long id;
    public int typeId;
    public long processDefinitionId;
    public long activityDefinitionId;
    public int state;
    public String label;
    public String description;
    public String conditions;
    public String actions;
    public String hint;

    public TriggerDefinitionStruct()
    {
    }

    /** A field-by-field copy; arrays and nested structs are shared until the caller replaces them. */
    public TriggerDefinitionStruct cloneStruct()
    {
        try
        {
            return (TriggerDefinitionStruct) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }
}
