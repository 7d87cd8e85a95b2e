package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * The data set (user defined attributes) of a process or activity definition.
 */
public final class DataSetDefinitionStruct implements java.io.Serializable
{
    public long definitionId;
    public DataSetDefinitionElementStruct[] elements;

    public DataSetDefinitionStruct()
    {
    }
}
