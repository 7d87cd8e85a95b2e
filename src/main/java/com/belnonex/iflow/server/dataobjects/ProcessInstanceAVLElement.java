package com.belnonex.iflow.server.dataobjects;

import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;

/**
 * A process instance field set at creation: the field and its value.
 */
public final class ProcessInstanceAVLElement implements java.io.Serializable
{
    public ProcessInstanceFieldsEnum fieldId;
    public ValueElement ve;

    public ProcessInstanceAVLElement()
    {
    }
}
