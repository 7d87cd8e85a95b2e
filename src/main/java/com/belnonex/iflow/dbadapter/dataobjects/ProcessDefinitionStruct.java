/*
 * Holds a whole process definition as public fields: identity, label and version numbers, the
 * init, commit and process owner scripts and Java action sets, and nested arrays of activity,
 * arrow, timer and trigger definitions with the data set and custom fields. cloneStruct gives a
 * shallow copy through Object.clone.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A process definition with its scripts, activities, arrows, timers, triggers and data set.
 */
public final class ProcessDefinitionStruct implements java.io.Serializable, Cloneable
{
    public long processDefinitionId;
    public String label;
    public long processTypeId;
    public String templateIdentifier;
    public String owner;
    public String title;
    public String description;
    public int state;
    public String processOwnerRole;
    public int majorVersion;
    public int minorVersion;
    public String parentVersion;
    public String versionComment;
    public long creationTime;
    public String organization;
    public int sequenceId;
    public String initScript;
    public String commitScript;
    public String processOwnerScript;
    public String initJavaActionSet;
    public String commitJavaActionSet;
    public String processOwnerJavaActionSet;
    public byte[] formPath;
    public ActivityDefinitionStruct[] activityDefinitions;
    public ArrowDefinitionStruct[] arrowDefinitions;
    public ProcessTimerDefinitionStruct[] timerDefinitions;
    public TriggerDefinitionStruct[] triggerDefinitions;
    public DataSetDefinitionStruct dataset;
    public NameValueStruct[] customFields;

    public ProcessDefinitionStruct()
    {
    }

    /** A field-by-field copy; arrays and nested structs are shared until the caller replaces them. */
    public ProcessDefinitionStruct cloneStruct()
    {
        try
        {
            // Object.clone copies each field's value, so the copy's formPath bytes, nested arrays
            // and dataset are the same objects as in the original; a change to an element through
            // either struct shows in both.
            return (ProcessDefinitionStruct) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Object.clone throws this only for classes that do not implement Cloneable, and this
            // class does, so the checked exception is wrapped in an Error and cloneStruct declares
            // no exceptions.
            throw new InternalError(e.toString());
        }
    }
}
