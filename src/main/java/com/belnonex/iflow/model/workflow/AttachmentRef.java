package com.belnonex.iflow.model.workflow;

/**
 * An attachment of a process instance: its name and the server-side path of its file.
 */
public class AttachmentRef
{
    private String name;
    private String path;

    public AttachmentRef(String name, String path)
    {
        this.name = name;
        this.path = path;
    }

    public String getName() { return name; }

    public String getPath() { return path; }
}
