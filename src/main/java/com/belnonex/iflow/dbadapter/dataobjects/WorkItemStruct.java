package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A work item row; the last four fields come from the work item view.
 */
public final class WorkItemStruct implements java.io.Serializable
{
    public long workItemId;
    public long activityInstanceId;
    public String responsible;
    public int state;
    public long createdTime;
    public int priority;
    public String label;
    public long processInstanceId;
    public String choice;
    public String processInstanceLabel;
    public String processInstanceTitle;
    public String processDefinitionLabel;
    public String templateIdentifier;

    public WorkItemStruct()
    {
    }
}
