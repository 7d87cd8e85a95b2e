package com.belnonex.iflow.server.dataobjects;

import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;

/**
 * One row of a list, its values in the projected field order.
 */
public final class IteratorElement implements java.io.Serializable
{
    public ValueElement[] values;

    public IteratorElement()
    {
    }

    public IteratorElement(ValueElement[] values)
    {
        this.values = values;
    }
}
