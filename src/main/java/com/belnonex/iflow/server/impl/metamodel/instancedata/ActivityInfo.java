package com.belnonex.iflow.server.impl.metamodel.instancedata;

import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import java.io.Serializable;

/**
 * What an instance keeps per activity instance: its assignees, the user who acts on it and,
 * for a sub-process started from a work item, the data mapping back.
 */
public class ActivityInfo implements Serializable
{
    public long activityInstanceId;
    public String[] assignees;
    public String actor;
    public DataMapping dataMap;

    ActivityInfo()
    {
    }

    public ActivityInfo(long activityInstanceId, String[] assignees, String actor)
    {
        this.activityInstanceId = activityInstanceId;
        this.assignees = assignees;
        this.actor = actor;
    }

    public ActivityInfo(long activityInstanceId, String[] assignees, String actor, DataMapping dataMap)
    {
        this(activityInstanceId, assignees, actor);
        this.dataMap = dataMap;
    }
}
