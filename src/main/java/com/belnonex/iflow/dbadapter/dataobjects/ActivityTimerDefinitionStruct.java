/*
 * Describes one timer defined on an activity, linked by activityDefinitionId, with its timer data
 * kept as a string and a due-date flag.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A timer defined on an activity.
 */
public final class ActivityTimerDefinitionStruct implements java.io.Serializable
{
    public long timerDefinitionId;
    public long activityDefinitionId;
    public String label;
    public String description;
    public String timerData;
    public boolean isDueDate;

    public ActivityTimerDefinitionStruct()
    {
    }
}
