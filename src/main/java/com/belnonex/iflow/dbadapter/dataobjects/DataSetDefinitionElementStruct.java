/*
 * Describes one data set attribute: its name, int type code, value string, dimension and measure
 * flags, and cube names and aggregates as strings.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * One attribute of a data set definition.
 */
public final class DataSetDefinitionElementStruct implements java.io.Serializable
{
    public String name;
    public int type;
    public String value;
    public boolean isDimension;
    public boolean isMeasure;
    public String cubeNames;
    public String aggregates;

    public DataSetDefinitionElementStruct()
    {
    }
}
