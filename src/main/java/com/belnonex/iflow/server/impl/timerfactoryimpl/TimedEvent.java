package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import java.io.Serializable;

/**
 * A timer instance as the timer engine keeps it: the timer twin of TWFEvent, due at
 * realTimeInMillis, with deltaTimeInMillis the period of a periodic timer. eventCode holds the
 * TimerTypeEnum value (server, process or activity timer), timerTypeId the TimerTimeSpecEnum
 * value.
 */
public class TimedEvent implements Serializable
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

    public TimerInstanceStruct timerInstanceStruct;

    public TimedEvent()
    {
    }

    public TimedEvent(TimerInstanceStruct tis)
    {
        timerInstanceStruct = tis;
        timerInstanceId = tis.timerInstanceId;
        timerDefinitionId = tis.timerDefinitionId;
        realTimeInMillis = tis.realTimeInMillis;
        deltaTimeInMillis = tis.deltaTimeInMillis;
        timerTypeId = tis.timerTypeId;
        eventType = tis.eventType;
        eventCode = tis.eventCode;
        eventData = tis.eventData;
        timestamp = tis.timestamp;
        responsible = tis.responsible;
        isHandled = tis.isHandled;
        producerType = tis.producerType;
        producerId = tis.producerId;
        consumerType = tis.consumerType;
        consumerId = tis.consumerId;
        processInstanceId = tis.processInstanceId;
    }

    /** Copies the event's fields into its TimerInstanceStruct (made on first use) and returns it. */
    public TimerInstanceStruct updateDBObject()
    {
        if (timerInstanceStruct == null) timerInstanceStruct = new TimerInstanceStruct();
        TimerInstanceStruct tis = timerInstanceStruct;
        tis.timerInstanceId = timerInstanceId;
        tis.timerDefinitionId = timerDefinitionId;
        tis.realTimeInMillis = realTimeInMillis;
        tis.deltaTimeInMillis = deltaTimeInMillis;
        tis.timerTypeId = timerTypeId;
        tis.eventType = eventType;
        tis.eventCode = eventCode;
        tis.eventData = eventData;
        tis.timestamp = timestamp;
        tis.responsible = responsible;
        tis.isHandled = isHandled;
        tis.producerType = producerType;
        tis.producerId = producerId;
        tis.consumerType = consumerType;
        tis.consumerId = consumerId;
        tis.processInstanceId = processInstanceId;
        return tis;
    }
}
