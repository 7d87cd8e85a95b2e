/*
 * Describes a work-item change. Besides the ids of the activity instance and process instance, it
 * carries the labels of the activity, instance and definition, the instance title, the template,
 * the responsible and a timestamp. toString lists every field for logging.
 */
package com.belnonex.iflow.server.impl.notificationimpl;

/**
 * A change of a work item.
 */
public class WINotificationData extends NotificationData
{
    public int eventClass;
    public long workItemId;
    public long workItemState;
    public long activityInstanceId;
    public String activityLabel;
    public long processInstanceId;
    public String processInstanceLabel;
    public String processInstanceTitle;
    public String processDefinitionLabel;
    public String templateIdentifier;
    public String responsible;
    public long timeStamp;
    public int priority;

    public WINotificationData()
    {
    }

    public String toString()
    {
        // The fields follow the inherited eventType in declaration order. Null strings appear as
        // "null".
        return "WINotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "workItemId=" + workItemId + ", " + "workItemState=" + workItemState + ", " + "activityInstanceId=" + activityInstanceId + ", " + "activityLabel=" + activityLabel + ", " + "processInstanceId=" + processInstanceId + ", " + "processInstanceLabel=" + processInstanceLabel + ", " + "processInstanceTitle=" + processInstanceTitle + ", " + "processDefinitionLabel=" + processDefinitionLabel + ", " + "templateIdentifier=" + templateIdentifier + ", " + "responsible=" + responsible + ", " + "timeStamp=" + timeStamp + ", " + "priority=" + priority + "]";
    }
}
