package com.belnonex.iflow.server.dataobjects;

/**
 * A list filter in field ids: selection, projected fields and sort order.
 */
public final class TWFFilter implements java.io.Serializable
{
    public SelectElement[] select;
    public int[] project;
    public OrderByElement[] orderBy;

    public TWFFilter()
    {
    }
}
