/*
 * Carries a process instance row as public fields, together with arrays of its activity and arrow
 * instances, custom fields and timers and its data set. The no-argument constructor leaves each of
 * these arrays and the data set null until a caller fills them.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A process instance row with its owners, activities, arrows, data set, custom fields and timers.
 */
public final class ProcessInstanceStruct implements java.io.Serializable
{
    public long processInstanceId;
    public long processDefinitionId;
    public long parentId;
    public int state;
    public String initiator;
    public int priority;
    public long createdTime;
    public String label;
    public String title;
    public String description;
    public byte[] attachments;
    public long closedTime;
    public int sequenceId;
    public String parentProcessURI;
    public String owners;
    public ActivityInstanceStruct[] activities;
    public ArrowInstanceStruct[] arrows;
    public DataSetInstanceStruct dataSet;
    public NameValueStruct[] customFields;
    public TimerInstanceStruct[] timers;

    public ProcessInstanceStruct()
    {
    }
}
