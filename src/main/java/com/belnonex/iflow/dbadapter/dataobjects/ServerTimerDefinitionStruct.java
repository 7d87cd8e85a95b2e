/*
 * Holds a timer definition tied to a server by serverId, with its label, description and timer
 * data text.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A timer defined on a server.
 */
public final class ServerTimerDefinitionStruct implements java.io.Serializable
{
    public long timerDefinitionId;
    public long serverId;
    public String label;
    public String description;
    public String timerData;

    public ServerTimerDefinitionStruct()
    {
    }
}
