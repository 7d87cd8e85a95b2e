/*
 * Records, for one process definition label, the id of its published definition and the id and
 * major and minor version numbers of its latest definition.
 */
package com.belnonex.iflow.dbadapter.dataobjects;

/**
 * The version record of a process definition label.
 */
public final class ProcessDefinitionVersionStruct implements java.io.Serializable
{
    public String label;
    public long publishedProcessDefinitionId;
    public int latestMajorVersion;
    public int latestMinorVersion;
    public long latestProcessDefinitionId;

    public ProcessDefinitionVersionStruct()
    {
    }

    /**
     * Sets all five fields in parameter order; the no-argument constructor instead leaves label
     * null and every id and version number at 0.
     */
    public ProcessDefinitionVersionStruct(String label, long publishedProcessDefinitionId, int latestMajorVersion, int latestMinorVersion, long latestProcessDefinitionId)
    {
        this.label = label;
        this.publishedProcessDefinitionId = publishedProcessDefinitionId;
        this.latestMajorVersion = latestMajorVersion;
        this.latestMinorVersion = latestMinorVersion;
        this.latestProcessDefinitionId = latestProcessDefinitionId;
    }
}
