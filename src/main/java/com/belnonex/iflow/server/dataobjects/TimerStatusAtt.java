package com.belnonex.iflow.server.dataobjects;

import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;

/**
 * The state of one running timer as shown to clients.
 */
public final class TimerStatusAtt implements java.io.Serializable
{
    public long timerInstanceId;
    public long timerDefinitionId;
    public DbObjectTypeEnum sourceType;
    public long sourceId;
    public String label;
    public String description;
    public long expirationTime;

    public TimerStatusAtt()
    {
    }
}
