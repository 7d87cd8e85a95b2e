/*
 * Wraps one activity instance record from the server and answers questions about it from two
 * sources. Runtime facts (ids, label, state, due date, outgoing arrows, timer status) come from
 * the record or its process instance. Design facts (description, role, condition, mappings, Java
 * action sets, timer definitions) come from the node whose id is the record's activityDefinitionId
 * in the process instance's plan. When that plan or node cannot be found, those design getters
 * answer null or an empty array.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.ArrowInstance;
import com.belnonex.iflow.model.workflow.ConditionSpec;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.FormRef;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.TimerStatus;
import com.belnonex.iflow.model.workflow.VotingActivityNodeInstance;
import com.belnonex.iflow.model.workflow.VotingRule;
import java.util.Date;
import java.util.Vector;

/**
 * A node instance (activity instance) of a ProcessInstanceImpl; what its node defines (role,
 * description, condition, Java action sets, timers) comes from the instance's plan.
 */
public class NodeInstanceImpl implements VotingActivityNodeInstance
{
    ProcessInstanceImpl pi;
    ActivityInstanceStruct ais;

    NodeInstanceImpl(ProcessInstanceImpl pi, ActivityInstanceStruct ais)
    {
        this.pi = pi;
        this.ais = ais;
    }

    private NodeImpl node()
    {
        // planOrNull may give no plan, and getNode gives null for an unknown id; either way every
        // design lookup answers null or empty.
        PlanImpl plan = pi.planOrNull();
        return plan == null ? null : (NodeImpl) plan.getNode(ais.activityDefinitionId);
    }

    public long getNodeId() { return ais.activityDefinitionId; }

    public long getNodeInstanceId() { return ais.activityInstanceId; }

    public String getName() { return ais.activityLabel; }

    public String getDesc()
    {
        NodeImpl n = node();
        return n == null ? null : n.desc;
    }

    /**
     * An engine type missing from NodeImpl.ENGINE_TYPE gives -1.
     */
    public int getType() { return NodeImpl.clientType(ais.typeId); }

    /** The state the server holds now (the instance's details read again). */
    public int getState()
    {
        // Reads the process instance's node instances again and adopts the record with the same
        // activityInstanceId, so the other getters also see the newer values afterwards. If none
        // matches, the old record's state is returned.
        NodeInstance[] now = pi.getNodeInstances();
        for (int i = 0; i < now.length; i++)
            if (now[i].getNodeInstanceId() == ais.activityInstanceId)
                ais = ((NodeInstanceImpl) now[i]).ais;
        return ais.state;
    }

    public String getRole()
    {
        NodeImpl n = node();
        return n == null ? null : n.role;
    }

    public ProcessInstance getProcessInstance() { return pi; }

    public ConditionSpec getConditionSpec()
    {
        NodeImpl n = node();
        return n == null ? null : n.conditionSpec;
    }

    public DataItemMappingElement[] getDataMappingElements()
    {
        NodeImpl n = node();
        // The mappings are copied into a new array, so callers cannot change the node's list
        // through it.
        DataItemMappingElement[] list = new DataItemMappingElement[n == null ? 0 : n.mappings.size()];
        if (n != null)
            n.mappings.copyInto(list);
        return list;
    }

    /** The forms of the node; the plan API stores none. */
    public FormRef[] getForms() { return new FormRef[0]; }

    public ArrowInstance[] getOutgoingArrowInstances()
    {
        Vector v = new Vector();
        // Arrow instances are kept on the process instance record; an arrow belongs here when its
        // source activity instance id is this one's. A null list gives an empty result.
        ArrowInstanceStruct[] arrows = pi.pis.arrows == null ? new ArrowInstanceStruct[0] : pi.pis.arrows;
        for (int i = 0; i < arrows.length; i++)
            if (arrows[i].srcActivityInstanceId == ais.activityInstanceId)
                v.addElement(new ArrowInstance(arrows[i].arrowInstanceId, arrows[i].label, arrows[i].state));
        ArrowInstance[] list = new ArrowInstance[v.size()];
        v.copyInto(list);
        return list;
    }

    public JavaActionSet getPrologueJavaActionSet()
    {
        NodeImpl n = node();
        return n == null ? null : n.prologueJas;
    }

    public JavaActionSet getRoleJavaActionSet()
    {
        NodeImpl n = node();
        return n == null ? null : n.roleJas;
    }

    public TimerStatus[] getStatusOfTimers() throws ModelException
    {
        try {
            // Asks the server on each call, passing the session's context; nothing is cached.
            return ProcessInstanceImpl.timerStatus(pi.proxy.handle.getActivityTimers(ais.activityInstanceId, pi.session.context()));
        } catch (Exception e) {
            throw WFSessionImpl.fail(e, "timers of node instance " + ais.activityInstanceId);
        }
    }

    public TimerDef[] getTimers()
    {
        NodeImpl n = node();
        return n == null ? new TimerDef[0] : n.getTimers();
    }

    /** The rule of a choice of a voting node: the arrow of that name. */
    public VotingRule getVotingRule(String choice)
    {
        // Only the arrow name is matched, exactly and case-sensitively; no matching arrow gives
        // null.
        ArrowInstance[] out = getOutgoingArrowInstances();
        for (int i = 0; i < out.length; i++)
            if (out[i].getName().equals(choice))
                return new VotingRule(out[i].getName());
        return null;
    }

    public Date getDueDate()
    {
        // Zero or a negative time means no due date; otherwise the value is taken as milliseconds
        // since the epoch.
        return ais.dueDateExpirationTime <= 0 ? null : new Date(ais.dueDateExpirationTime);
    }
}
