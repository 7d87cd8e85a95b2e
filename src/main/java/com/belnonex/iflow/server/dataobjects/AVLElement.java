package com.belnonex.iflow.server.dataobjects;

import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;

/**
 * A named data set (UDA) value as handed to and from clients.
 */
public final class AVLElement implements java.io.Serializable
{
    public String name;
    public ValueElement ve;

    public AVLElement()
    {
    }
}
