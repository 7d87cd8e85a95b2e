/*
 * Describes one arrow instance of a process instance: its definition, state, label, and the source
 * and target activity instances it joins.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * An arrow instance row.
 */
public final class ArrowInstanceStruct implements java.io.Serializable
{
    public long arrowInstanceId;
    public long processInstanceId;
    public long arrowDefinitionId;
    public int state;
    public long srcActivityInstanceId;
    public long targetActivityInstanceId;
    public String label;

    public ArrowInstanceStruct()
    {
    }
}
