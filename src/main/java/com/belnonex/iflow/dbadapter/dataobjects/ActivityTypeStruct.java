/*
 * Describes an activity type: its name, description and graphics bytes, plus flags for body,
 * work-assignment and epilogue scripts.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * An activity type.
 */
public final class ActivityTypeStruct implements java.io.Serializable
{
    public long activityTypeId;
    public boolean hasBodyScript;
    public boolean hasWorkAssignmentScript;
    public boolean hasEpilogueScript;
    public String name;
    public String description;
    public byte[] graphicsAttribute;

    public ActivityTypeStruct()
    {
    }
}
