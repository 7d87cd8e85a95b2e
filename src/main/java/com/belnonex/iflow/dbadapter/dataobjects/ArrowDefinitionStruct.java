package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * An arrow definition between two activity definitions.
 */
public final class ArrowDefinitionStruct implements java.io.Serializable, Cloneable
{
    public long arrowDefinitionId;
    public long arrowTypeId;
    public long processDefinitionId;
    public String label;
    public String description;
    public long srcActivityDefinitionId;
    public long targetActivityDefinitionId;
    public String event;
    public short posX1;
    public short posY1;
    public short posX2;
    public short posY2;
    public byte[] graphicDescription;
    public String viewerScript;
    public String serverScript;
    public String timerSpec;

    public ArrowDefinitionStruct()
    {
    }

    /** A field-by-field copy; arrays and nested structs are shared until the caller replaces them. */
    public ArrowDefinitionStruct cloneStruct()
    {
        try
        {
            return (ArrowDefinitionStruct) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }
}
