package com.belnonex.iflow.server.dataobjects;

/**
 * One sort key of a list filter.
 */
public final class OrderByElement implements java.io.Serializable
{
    public int fieldId;
    public boolean ascending;

    public OrderByElement()
    {
    }
}
