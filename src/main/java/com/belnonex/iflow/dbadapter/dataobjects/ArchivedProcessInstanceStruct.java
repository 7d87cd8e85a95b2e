/*
 * Holds an archived process instance as XML, with its id, label, definition id, and creation and
 * completion times as long values.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * An archived process instance as XML.
 */
public final class ArchivedProcessInstanceStruct implements java.io.Serializable
{
    public long id;
    public String label;
    public long processDefinitionId;
    public long timeCreated;
    public long timeCompleted;
    public String xmlString;

    public ArchivedProcessInstanceStruct()
    {
    }
}
