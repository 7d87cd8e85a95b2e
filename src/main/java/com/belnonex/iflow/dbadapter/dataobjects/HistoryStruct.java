/*
 * Carries one history event as public fields: the event code, type and data, who is responsible,
 * whether it has been handled, and which kind and id of object produced and consumes it.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A history (event) row.
 */
public final class HistoryStruct implements java.io.Serializable
{
    public long historyId;
    public int eventCode;
    public String eventType;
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

    public HistoryStruct()
    {
    }
}
