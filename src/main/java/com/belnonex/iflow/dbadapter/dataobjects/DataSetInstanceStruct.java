package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * The data set values of a process or activity instance.
 */
public final class DataSetInstanceStruct implements java.io.Serializable
{
    public long instanceId;
    public byte[] value;

    public DataSetInstanceStruct()
    {
    }

    public DataSetInstanceStruct(long instanceId, byte[] value)
    {
        this.instanceId = instanceId;
        this.value = value;
    }
}
