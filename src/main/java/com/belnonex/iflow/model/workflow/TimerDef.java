package com.belnonex.iflow.model.workflow;

/**
 * A timer of a node (or the due date of an activity): when it fires (type and the data item or
 * expression holding the time) and its actions.
 */
public interface TimerDef
{
    public long getId();
    public String getName();
    public void setName(String name);
    public String getDescription();
    public void setDescription(String desc);
    public String getTime();
    public void setTime(String time);
    public int getType();
    public void setType(int type);
    public void addTimerAction(TimerAction action);
    public TimerAction[] getTimerActions();
}
