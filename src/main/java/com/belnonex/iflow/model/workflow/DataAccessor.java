package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;

/**
 * An object whose data items are read and changed inside startEdit/commitEdit.
 */
public interface DataAccessor
{
    public void startEdit() throws ModelException;

    public void commitEdit() throws ModelException;

    public DataItemRef[] getDataItems();
}
