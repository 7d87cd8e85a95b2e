package com.belnonex.iflow.server.dataobjects;

/**
 * One selection criterion of a list filter: field id, operator and value.
 */
public final class SelectElement implements java.io.Serializable
{
    public int fieldId;
    public String operation;
    public String value;

    public SelectElement()
    {
    }
}
