package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * The rows of an iterator query; each row holds one value per requested column.
 */
public final class IteratorSet implements java.io.Serializable
{
    public ValueElement[][] rows;

    public IteratorSet()
    {
    }
}
