/*
 * Holds one pending timer as a snapshot with no setters: the id of this timer instance, the id of
 * its definition, a name and the expiry time.
 */
package com.belnonex.iflow.model.workflow;

/**
 * A pending timer of a process or node instance and when it expires (milliseconds).
 */
public class TimerStatus
{
    private long timerInstanceId;
    /**
     * Matches the id that TimerDef.getId returns, while timerInstanceId identifies this pending
     * instance.
     */
    private long timerDefinitionId;
    private String name;
    /**
     * Returned unchanged by getTimerExpirationTime.
     */
    private long expirationTime;

    public TimerStatus(long timerInstanceId, long timerDefinitionId, String name, long expirationTime)
    {
        this.timerInstanceId = timerInstanceId;
        this.timerDefinitionId = timerDefinitionId;
        this.name = name;
        this.expirationTime = expirationTime;
    }

    public long getTimerInstanceId() { return timerInstanceId; }

    public long getTimerDefinitionId() { return timerDefinitionId; }

    public String getName() { return name; }

    public long getTimerExpirationTime() { return expirationTime; }
}
