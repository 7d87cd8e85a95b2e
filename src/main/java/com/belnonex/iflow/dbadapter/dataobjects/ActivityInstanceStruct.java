/*
 * Carries one activity instance: its ids, state, owning process instance and sub-process instance,
 * label, opaque byte payloads, data set values, custom name/value fields, timers and due-date
 * expiration time.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * An activity instance row with its data set, custom fields and timers.
 */
public final class ActivityInstanceStruct implements java.io.Serializable
{
    public long activityInstanceId;
    public int state;
    public long processInstanceId;
    public long subProcessInstanceId;
    public String subProcessInstanceURI;
    public long activityDefinitionId;
    public String activityLabel;
    public long typeId;
    public byte[] privateData;
    public byte[] attachments;
    public DataSetInstanceStruct dataSet;
    public NameValueStruct[] customFields;
    public TimerInstanceStruct[] timers;
    public long dueDateExpirationTime;

    public ActivityInstanceStruct()
    {
    }
}
