package com.belnonex.iflow.model.workflow;

/**
 * An activity node: work items for its role, with a due date timer.
 */
public interface ActivityNode extends Node
{
    public TimerDef getDueDateDef();

    public TimerDef setDueDateDef(TimerDef def);
}
