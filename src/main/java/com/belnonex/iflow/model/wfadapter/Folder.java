package com.belnonex.iflow.model.wfadapter;

import com.belnonex.iflow.model.util.ModelException;

/**
 * A folder of the DMS.
 */
public interface Folder extends DMSObject
{
    public DMSObject[] getContents() throws ModelException;
}
