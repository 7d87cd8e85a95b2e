package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * One version in the history of a process definition label.
 */
public final class ProcDefVersionHistoryStruct implements java.io.Serializable
{
    public long procDefId;
    public int majorVersion;
    public int minorVersion;
    public String parentVersion;
    public long creationTime;
    public String creator;
    public String versionComment;
    public int state;

    public ProcDefVersionHistoryStruct()
    {
    }
}
