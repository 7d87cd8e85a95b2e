package com.belnonex.iflow.model.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Rows read from the server (history), each a Hashtable of field code (Integer) to value.
 */
public class IflowEnumeration implements Enumeration
{
    private Vector rows;
    private int next = 0;

    public IflowEnumeration(Vector rows)
    {
        this.rows = rows;
    }

    public boolean hasMoreElements()
    {
        return next < rows.size();
    }

    public Object nextElement()
    {
        return (Hashtable) rows.elementAt(next++);
    }
}
