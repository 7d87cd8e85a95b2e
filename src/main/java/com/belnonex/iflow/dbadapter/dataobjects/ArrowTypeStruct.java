/*
 * Describes an arrow type: its name, description and graphics bytes, plus flags for viewer script,
 * server script and timer arrows.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * An arrow type.
 */
public final class ArrowTypeStruct implements java.io.Serializable
{
    public long arrowTypeId;
    public boolean hasViewerScript;
    public boolean hasServerScript;
    public boolean isTimer;
    public String name;
    public String description;
    public byte[] graphicsAttribute;

    public ArrowTypeStruct()
    {
    }
}
