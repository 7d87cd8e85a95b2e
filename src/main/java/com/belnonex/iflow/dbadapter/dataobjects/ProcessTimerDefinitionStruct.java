/*
 * Holds a timer definition tied to a process definition by processDefinitionId, with its label,
 * description and timer data text.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A timer defined on a process.
 */
public final class ProcessTimerDefinitionStruct implements java.io.Serializable
{
    public long timerDefinitionId;
    public long processDefinitionId;
    public String label;
    public String description;
    public String timerData;

    public ProcessTimerDefinitionStruct()
    {
    }
}
