/*
 * Carries one activity definition: its ids, label, role, per-phase scripts and their Java action
 * set counterparts, layout position, opaque byte payloads, timers, triggers and data set. It can
 * also copy itself shallowly.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * An activity definition with its scripts, timers, triggers and data set.
 */
public final class ActivityDefinitionStruct implements java.io.Serializable, Cloneable
{
    public long activityDefinitionId;
    public long subProcessDefinitionId;
    public String subProcessDefinitionName;
    public String subProcessDefinitionURI;
    public long activityTypeId;
    public String label;
    public long processDefinitionId;
    public String role;
    public String roleScript;
    public String roleJavaActionSet;
    public String bodyScript;
    public String bodyJavaActionSet;
    public String epilogueScript;
    public String epilogueJavaActionSet;
    public String workAssignmentScript;
    public String workAssignmentJavaActionSet;
    public byte[] graphicDescription;
    /**
     * posX and posY are shorts, so positions are limited to -32768..32767.
     */
    public short posX;
    public short posY;
    public byte[] formPath;
    public byte[] privateData;
    public String description;
    public String customNodeType;
    public ActivityTimerDefinitionStruct[] timerDefinitions;
    public TriggerDefinitionStruct[] triggerDefinitions;
    public DataSetDefinitionStruct dataset;

    /**
     * Every field starts at its Java default: null references and zero numbers.
     */
    public ActivityDefinitionStruct()
    {
    }

    /** A field-by-field copy; arrays and nested structs are shared until the caller replaces them. */
    public ActivityDefinitionStruct cloneStruct()
    {
        try
        {
            return (ActivityDefinitionStruct) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so super.clone does not throw here; the catch only
            // turns the checked exception into an error.
            throw new InternalError(e.toString());
        }
    }
}
