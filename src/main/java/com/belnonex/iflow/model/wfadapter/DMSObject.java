package com.belnonex.iflow.model.wfadapter;

/**
 * A document or folder of the DMS.
 */
public interface DMSObject
{
    public String getName();
}
