/*
 * Describes a process type: its name, description, graphics bytes, and flags telling whether it
 * has init, commit and process owner scripts.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * A process type.
 */
public final class ProcessTypeStruct implements java.io.Serializable
{
    public long processTypeId;
    public boolean hasInitScript;
    public boolean hasCommitScript;
    public boolean hasProcessOwnerScript;
    public String name;
    public String description;
    public byte[] graphicsAttribute;

    public ProcessTypeStruct()
    {
    }
}
