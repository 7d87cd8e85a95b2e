package com.belnonex.iflow.model.workflow;

/**
 * A form of a node: its label and path.
 */
public class FormRef
{
    private String name;
    private String path;

    public FormRef(String name, String path)
    {
        this.name = name;
        this.path = path;
    }

    public String getName() { return name; }

    public String getPath() { return path; }
}
