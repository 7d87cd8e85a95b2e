package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * An archived process definition as XML.
 */
public final class ArchivedProcessDefinitionStruct implements java.io.Serializable
{
    public long id;
    public String label;
    public String xmlString;

    public ArchivedProcessDefinitionStruct()
    {
    }
}
