package com.belnonex.iflow.model.workflow;

/**
 * An arrow of a process instance: its label (the choice that takes it) and its state.
 */
public class ArrowInstance
{
    private long id;
    private String name;
    private int state;

    public ArrowInstance(long id, String name, int state)
    {
        this.id = id;
        this.name = name;
        this.state = state;
    }

    public long getId() { return id; }

    public String getName() { return name; }

    public int getState() { return state; }
}
