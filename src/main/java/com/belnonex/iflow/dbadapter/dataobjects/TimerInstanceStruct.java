/*
 * Carries a timer instance row: its definition and type ids, the real and delta times in
 * milliseconds, and the event it raises, using the same event, responsible, handled, producer and
 * consumer fields as a history row.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A timer instance row: the event it fires and who produces and consumes it.
 */
public final class TimerInstanceStruct implements java.io.Serializable
{
    public long timerInstanceId;
    public long timerDefinitionId;
    public long realTimeInMillis;
    public long deltaTimeInMillis;
    public long timerTypeId;
    public String eventType;
    public int eventCode;
    public byte[] eventData;
    public long timestamp;
    public String responsible;
    public int isHandled;
    public DbObjectTypeEnum producerType;
    public long producerId;
    public DbObjectTypeEnum consumerType;
    public long consumerId;
    public long processInstanceId;
    public String serverName;

    public TimerInstanceStruct()
    {
    }
}
