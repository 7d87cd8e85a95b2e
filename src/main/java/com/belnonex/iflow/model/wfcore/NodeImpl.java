package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.ConditionSpec;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.VotingActivityNode;
import java.awt.Point;
import java.util.Vector;

/**
 * A node of a PlanImpl with its outgoing arrows, timers, scripts, Java action sets, condition
 * rule, sub-process data mappings and triggers. The client's node types map onto the engine's activity
 * types (ActivityTypeEnum) through ENGINE_TYPE.
 */
public class NodeImpl implements VotingActivityNode
{
    /** Engine activity type per client node type (index). */
    static final int[] ENGINE_TYPE = { 0, 1, 2, 9, 3, 5, 4, 6, 8, 7, 10 };

    /**
     * An arrow from this node: label, type and target.
     */
    static class Arrow
    {
        long id = -1;
        String name;
        int type;
        NodeImpl to;
        String description;
    }

    PlanImpl plan;
    long id = -1;
    String name;
    int type;
    String desc, role, roleScript, subPlanName, prologueScript, epilogueScript;
    Point position = new Point(0, 0);
    Vector arrows = new Vector();
    Vector timers = new Vector();
    TimerDefImpl dueDate;
    ConditionSpecImpl conditionSpec;
    JavaActionSet prologueJas, epilogueJas, roleJas;
    Vector mappings = new Vector();
    /** The node's triggers (TriggerDefinitionStruct). */
    Vector triggers = new Vector();

    NodeImpl(PlanImpl plan, String name, int type)
    {
        this.plan = plan;
        this.name = name;
        this.type = type;
    }

    /** The client node type of an engine activity type; -1 for none. */
    static int clientType(long engineType)
    {
        for (int i = 0; i < ENGINE_TYPE.length; i++)
            if (ENGINE_TYPE[i] == engineType)
                return i;
        return -1;
    }

    public long getNodeId() { return id; }
    public String getName() { return name; }
    public int getType() { return type; }
    public Point getPosition() { return position; }
    public void setPosition(Point p) { position = p; }
    public void setDesc(String desc) { this.desc = desc; }
    public void setRole(String role) { this.role = role; }
    public void setSubPlanName(String name) { subPlanName = name; }
    public void setPrologueScript(String script) { prologueScript = script; }
    public void setEpilogueScript(String script) { epilogueScript = script; }

    public void addArrow(String name, int type, Node to)
    {
        Arrow a = new Arrow();
        a.name = name;
        a.type = type;
        a.to = (NodeImpl) to;
        arrows.addElement(a);
    }

    public void addTimer(TimerDef timer) { timers.addElement(timer); }

    public void removeTimer(TimerDef timer) { timers.removeElement(timer); }

    public TimerDef[] getTimers() { return timers(timers); }

    /** The timers held, as an array (a node's, or a plan's process timers). */
    static TimerDef[] timers(Vector timers)
    {
        TimerDef[] list = new TimerDef[timers.size()];
        timers.copyInto(list);
        return list;
    }

    public ConditionSpec getConditionSpec()
    {
        if (conditionSpec == null)
            conditionSpec = new ConditionSpecImpl(null);
        return conditionSpec;
    }

    public void setConditionSpec(ConditionSpec spec) { conditionSpec = (ConditionSpecImpl) spec; }
    public JavaActionSet getPrologueJavaActionSet() { return prologueJas; }
    public void setPrologueJavaActionSet(JavaActionSet set) { prologueJas = set; }
    public JavaActionSet getEpilogueJavaActionSet() { return epilogueJas; }
    public void setEpilogueJavaActionSet(JavaActionSet set) { epilogueJas = set; }
    public JavaActionSet getRoleJavaActionSet() { return roleJas; }
    public void setRoleJavaActionSet(JavaActionSet set) { roleJas = set; }

    public void addDataMappingElement(String parentDataItem, String childDataItem, int direction)
    {
        mappings.addElement(new DataItemMappingElement(parentDataItem, childDataItem, direction));
    }

    public TimerDef getDueDateDef() { return dueDate; }

    /** Sets the due date timer and returns it as the node now holds it. */
    public TimerDef setDueDateDef(TimerDef def)
    {
        dueDate = (TimerDefImpl) def;
        return dueDate;
    }
}
