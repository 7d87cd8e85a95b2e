/*
 * Wraps one version record from the database adapter and exposes its fields read-only through
 * getters that read the wrapped record on each call.
 */
package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.dbadapter.dataobjects.ProcDefVersionHistoryStruct;

/**
 * One version of a plan as the server lists it.
 */
public class PlanVersionHistoryElement
{
    private ProcDefVersionHistoryStruct s;

    public PlanVersionHistoryElement(ProcDefVersionHistoryStruct s)
    {
        this.s = s;
    }

    public long getPlanId() { return s.procDefId; }

    public int getMajorVersion() { return s.majorVersion; }

    public int getMinorVersion() { return s.minorVersion; }

    /**
     * The owner reported here is the creator field of the record.
     */
    public String getOwner() { return s.creator; }

    public int getState() { return s.state; }

    public String getVersionComment() { return s.versionComment; }

    public String getParentVersion() { return s.parentVersion; }

    /**
     * Returned as the raw long stored in the record.
     */
    public long getCreationTime() { return s.creationTime; }
}
