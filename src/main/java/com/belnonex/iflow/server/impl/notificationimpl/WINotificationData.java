package com.belnonex.iflow.server.impl.notificationimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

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

    /**
     * The serialized form that observers read back with an ObjectInputStream.
     */
    public static byte[] convertToByteArray(WINotificationData data) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(data);
        oos.close();
        return bos.toByteArray();
    }

    public String toString()
    {
        return "WINotificationData[" + "eventType=" + eventType + ", " + "eventClass=" + eventClass + ", " + "workItemId=" + workItemId + ", " + "workItemState=" + workItemState + ", " + "activityInstanceId=" + activityInstanceId + ", " + "activityLabel=" + activityLabel + ", " + "processInstanceId=" + processInstanceId + ", " + "processInstanceLabel=" + processInstanceLabel + ", " + "processInstanceTitle=" + processInstanceTitle + ", " + "processDefinitionLabel=" + processDefinitionLabel + ", " + "templateIdentifier=" + templateIdentifier + ", " + "responsible=" + responsible + ", " + "timeStamp=" + timeStamp + ", " + "priority=" + priority + "]";
    }
}
