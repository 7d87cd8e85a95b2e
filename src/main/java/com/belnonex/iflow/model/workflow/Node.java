/*
 * Declares what a plan node offers: a type code from the constants below, an id, name and
 * position, and setters for role, sub-plan, scripts and data mappings. Arrows are added from the
 * source node to a target node, and a node can hold timers, a condition and three Java action sets
 * (prologue, epilogue and role).
 */
package com.belnonex.iflow.model.workflow;

import java.awt.Point;

/**
 * A node of a plan. Types: 0 start, 1 exit, 2 activity, 3 remote sub-process, 4 AND (join),
 * 5 condition, 6 OR (passes on every outgoing arrow), 7 sub-process, 8 delay, 9 chained
 * process, 10 voting activity.
 */
public interface Node
{
    /**
     * The codes are not declared in numeric order: REMOTE_SUBPROCESS is 3 and CHAINED_PROCESS is
     * 9, so never derive a code from the position of a constant.
     */
    public static final int START = 0;
    public static final int EXIT = 1;
    public static final int ACTIVITY = 2;
    public static final int CHAINED_PROCESS = 9;
    public static final int AND = 4;
    public static final int CONDITION = 5;
    public static final int OR = 6;
    public static final int SUBPROCESS = 7;
    public static final int DELAY = 8;
    public static final int REMOTE_SUBPROCESS = 3;
    public static final int VOTING = 10;

    public long getNodeId();

    public String getName();

    public int getType();

    public Point getPosition();

    public void setPosition(Point p);

    public void setDesc(String desc);

    public void setRole(String role);

    public void setSubPlanName(String name);

    public void setPrologueScript(String script);

    public void setEpilogueScript(String script);

    /**
     * The arrow runs from this node to the node given; its type is an int here, while
     * Plan.addArrow takes a long.
     */
    public void addArrow(String name, int type, Node to);

    public void addTimer(TimerDef timer);

    public void removeTimer(TimerDef timer);

    public TimerDef[] getTimers();

    public ConditionSpec getConditionSpec();

    public void setConditionSpec(ConditionSpec spec);

    public JavaActionSet getPrologueJavaActionSet();

    public void setPrologueJavaActionSet(JavaActionSet set);

    public JavaActionSet getEpilogueJavaActionSet();

    public void setEpilogueJavaActionSet(JavaActionSet set);

    public JavaActionSet getRoleJavaActionSet();

    public void setRoleJavaActionSet(JavaActionSet set);

    /**
     * direction takes the DataItemMappingElement codes: 1 into the sub-process, 2 back, 3 both.
     */
    public void addDataMappingElement(String parentDataItem, String childDataItem, int direction);
}
